/*
 * Holds the metadata of one item as Gson reads it from a JSON object. Each field is bound to a
 * JSON key by @SerializedName, except videoUrl, which is matched by its field name. Most values
 * keep the JSON's own text form. Counts, sizes and flags become int, the two timestamps become
 * nullable Long, and the albums and thumbUrl values are read into nested Album and ThumbUrl
 * objects. The getters and setters only read and write the fields, with no checks or conversion,
 * so any rule about a value's format lies with whoever produces the JSON and with callers.
 */
package com.velviro.gadget.mypt.dto.nis;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ItemInfo {
    /**
     * The text fields keep the JSON value unparsed. When a key is missing or null the field stays
     * null, so a caller that formats or parses it must check for null first. Gson also accepts a
     * JSON number for a String field and stores its text.
     */
    @SerializedName("activeDLighting")
    private String activeDLighting;
    @SerializedName("address")
    private String address;
    @SerializedName("afAreaMode")
    private String afAreaMode;
    /**
     * The JSON key is albums but the field is albumList, and only this annotation links them. An
     * absent key leaves the list null, not empty.
     */
    @SerializedName("albums")
    private List<Album> albumList;
    /**
     * Altitude, direction and the latitude and longitude values are strings, so no range or sign
     * check happens here; a caller needing a number must parse it.
     */
    @SerializedName("altitude")
    private String altitude;
    @SerializedName("caption")
    private String caption;
    /**
     * captionFlg and the other int fields default to 0 when their key is absent, so 0 cannot be
     * told apart from a missing value.
     */
    @SerializedName("captionFlg")
    private int captionFlg;
    @SerializedName("comment")
    private String comment;
    @SerializedName("digitalImageProgramMode")
    private String digitalImageProgramMode;
    @SerializedName("direction")
    private String direction;
    /**
     * dispLatitude, dispLongitude and dispLensName are separate keys beside latitude, longitude
     * and lensName. Nothing here derives one from the other, so each must be set on its own.
     */
    @SerializedName("dispLatitude")
    private String dispLatitude;
    @SerializedName("dispLensName")
    private String dispLensName;
    @SerializedName("dispLongitude")
    private String dispLongitude;
    /**
     * duration is kept as text, so its unit and format are whatever the JSON carries.
     */
    @SerializedName("duration")
    private String duration;
    @SerializedName("exposureBiasValue")
    private String exposureBiasValue;
    @SerializedName("exposureTime")
    private String exposureTime;
    @SerializedName("fNumber")
    private String fNumber;
    @SerializedName("fileName")
    private String fileName;
    /**
     * fileSize is an int, so a value above 2147483647 cannot be stored in it, and Gson's parse of
     * the whole object fails rather than clamping the value.
     */
    @SerializedName("fileSize")
    private int fileSize;
    @SerializedName("flash")
    private String flash;
    @SerializedName("focalLength")
    private String focalLength;
    @SerializedName("iso")
    private String iso;
    /**
     * itemId is text, like ItemStatus.itemId and the ids split from
     * ItemsCommonResponse.itemIdList, so comparisons need String.equals rather than ==.
     */
    @SerializedName("itemId")
    private String itemId;
    @SerializedName("itemType")
    private String itemType;
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("lensName")
    private String lensName;
    @SerializedName("lensUrl")
    private String lensUrl;
    @SerializedName("like")
    private String like;
    @SerializedName("longitude")
    private String longitude;
    @SerializedName("make")
    private String make;
    @SerializedName("meteringMode")
    private String meteringMode;
    @SerializedName("model")
    private String model;
    @SerializedName("modelUrl")
    private String modelUrl;
    /**
     * The three nmsMov int values each default to 0 when absent, so a width or height of 0 may
     * mean a missing key rather than a real size.
     */
    @SerializedName("nmsMovFileSize")
    private int nmsMovFileSize;
    @SerializedName("nmsMovHeight")
    private int nmsMovHeight;
    @SerializedName("nmsMovWidth")
    private int nmsMovWidth;
    @SerializedName("nmsPara")
    private String nmsPara;
    /**
     * The org-prefixed keys are stored next to exposureTime, focalLength and fNumber as
     * independent strings, and no setter keeps a pair in step.
     */
    @SerializedName("orgExposureTime")
    private String orgExposureTime;
    @SerializedName("orgFocalLength")
    private String orgFocalLength;
    @SerializedName("orgfNumber")
    private String orgfNumber;
    /**
     * orient and rating are plain ints with no range check, so any integer in the JSON is kept as
     * it is.
     */
    @SerializedName("orient")
    private int orient;
    @SerializedName("pcBaseName")
    private String pcBaseName;
    @SerializedName("pcFullName")
    private String pcFullName;
    @SerializedName("pcQuickSetting")
    private String pcQuickSetting;
    @SerializedName("placeName")
    private String placeName;
    @SerializedName("rating")
    private int rating;
    /**
     * The JSON keys res_h and res_w use underscores while the fields are named resH and resW; only
     * these annotations connect them.
     */
    @SerializedName("res_h")
    private int resH;
    @SerializedName("res_w")
    private int resW;
    /**
     * shotDate and uploadDate are boxed Long, so an absent or null key yields null rather than 0.
     * Unboxing them into a long without a check throws NullPointerException.
     */
    @SerializedName("shotDate")
    private Long shotDate;
    @SerializedName("shotDateChangeFlg")
    private int shotDateChangeFlg;
    @SerializedName("shotDateFlg")
    private int shotDateFlg;
    @SerializedName("tag")
    private String tag;
    /**
     * thumbUrl is read as a nested ThumbUrl object, so the JSON value under this key must be an
     * object; a plain string there makes Gson's parse fail.
     */
    @SerializedName("thumbUrl")
    private ThumbUrl thumbUrl;
    @SerializedName("uploadDate")
    private Long uploadDate;
    private String videoUrl;
    @SerializedName("view")
    private String view;
    @SerializedName("voiceMemo")
    private String voiceMemo;
    @SerializedName("whiteBalance")
    private String whiteBalance;

    /**
     * Gson reads and writes the fields directly, not through these accessors. The accessor names,
     * including getfNumber and setfNumber, therefore have no effect on the JSON keys.
     */
    public String getActiveDLighting() {
        return activeDLighting;
    }

    public String getAddress() {
        return address;
    }

    public String getAfAreaMode() {
        return afAreaMode;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes entries also changes this
     * object's list.
     */
    public List<Album> getAlbumList() {
        return albumList;
    }

    public String getAltitude() {
        return altitude;
    }

    public String getCaption() {
        return caption;
    }

    public int getCaptionFlg() {
        return captionFlg;
    }

    public String getComment() {
        return comment;
    }

    public String getDigitalImageProgramMode() {
        return digitalImageProgramMode;
    }

    public String getDirection() {
        return direction;
    }

    public String getDispLatitude() {
        return dispLatitude;
    }

    public String getDispLensName() {
        return dispLensName;
    }

    public String getDispLongitude() {
        return dispLongitude;
    }

    public String getDuration() {
        return duration;
    }

    public String getExposureBiasValue() {
        return exposureBiasValue;
    }

    public String getExposureTime() {
        return exposureTime;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getFlash() {
        return flash;
    }

    public String getFocalLength() {
        return focalLength;
    }

    public String getIso() {
        return iso;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLensName() {
        return lensName;
    }

    public String getLensUrl() {
        return lensUrl;
    }

    public String getLike() {
        return like;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getMake() {
        return make;
    }

    public String getMeteringMode() {
        return meteringMode;
    }

    public String getModel() {
        return model;
    }

    public String getModelUrl() {
        return modelUrl;
    }

    public int getNmsMovFileSize() {
        return nmsMovFileSize;
    }

    public int getNmsMovHeight() {
        return nmsMovHeight;
    }

    public int getNmsMovWidth() {
        return nmsMovWidth;
    }

    public String getNmsPara() {
        return nmsPara;
    }

    public String getOrgExposureTime() {
        return orgExposureTime;
    }

    public String getOrgFocalLength() {
        return orgFocalLength;
    }

    public String getOrgfNumber() {
        return orgfNumber;
    }

    public int getOrient() {
        return orient;
    }

    public String getPcBaseName() {
        return pcBaseName;
    }

    public String getPcFullName() {
        return pcFullName;
    }

    public String getPcQuickSetting() {
        return pcQuickSetting;
    }

    public String getPlaceName() {
        return placeName;
    }

    public int getRating() {
        return rating;
    }

    public int getResH() {
        return resH;
    }

    public int getResW() {
        return resW;
    }

    public Long getShotDate() {
        return shotDate;
    }

    public int getShotDateChangeFlg() {
        return shotDateChangeFlg;
    }

    public int getShotDateFlg() {
        return shotDateFlg;
    }

    public String getTag() {
        return tag;
    }

    public ThumbUrl getThumbUrl() {
        return thumbUrl;
    }

    public Long getUploadDate() {
        return uploadDate;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getView() {
        return view;
    }

    public String getVoiceMemo() {
        return voiceMemo;
    }

    public String getWhiteBalance() {
        return whiteBalance;
    }

    public String getfNumber() {
        return fNumber;
    }

    /**
     * Each setter stores its argument without validation or copying, and none of them touches
     * another field.
     */
    public void setActiveDLighting(String activeDLighting) {
        this.activeDLighting = activeDLighting;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAfAreaMode(String afAreaMode) {
        this.afAreaMode = afAreaMode;
    }

    /**
     * Stores the caller's list by reference, so later changes to that list show through
     * getAlbumList.
     */
    public void setAlbumList(List<Album> albumList) {
        this.albumList = albumList;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCaptionFlg(int captionFlg) {
        this.captionFlg = captionFlg;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDigitalImageProgramMode(String digitalImageProgramMode) {
        this.digitalImageProgramMode = digitalImageProgramMode;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setDispLatitude(String dispLatitude) {
        this.dispLatitude = dispLatitude;
    }

    public void setDispLensName(String dispLensName) {
        this.dispLensName = dispLensName;
    }

    public void setDispLongitude(String dispLongitude) {
        this.dispLongitude = dispLongitude;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setExposureBiasValue(String exposureBiasValue) {
        this.exposureBiasValue = exposureBiasValue;
    }

    public void setExposureTime(String exposureTime) {
        this.exposureTime = exposureTime;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setFlash(String flash) {
        this.flash = flash;
    }

    public void setFocalLength(String focalLength) {
        this.focalLength = focalLength;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLensName(String lensName) {
        this.lensName = lensName;
    }

    public void setLensUrl(String lensUrl) {
        this.lensUrl = lensUrl;
    }

    public void setLike(String like) {
        this.like = like;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public void setMeteringMode(String meteringMode) {
        this.meteringMode = meteringMode;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModelUrl(String modelUrl) {
        this.modelUrl = modelUrl;
    }

    public void setNmsMovFileSize(int nmsMovFileSize) {
        this.nmsMovFileSize = nmsMovFileSize;
    }

    public void setNmsMovHeight(int nmsMovHeight) {
        this.nmsMovHeight = nmsMovHeight;
    }

    public void setNmsMovWidth(int nmsMovWidth) {
        this.nmsMovWidth = nmsMovWidth;
    }

    public void setNmsPara(String nmsPara) {
        this.nmsPara = nmsPara;
    }

    public void setOrgExposureTime(String orgExposureTime) {
        this.orgExposureTime = orgExposureTime;
    }

    public void setOrgFocalLength(String orgFocalLength) {
        this.orgFocalLength = orgFocalLength;
    }

    public void setOrgfNumber(String orgfNumber) {
        this.orgfNumber = orgfNumber;
    }

    public void setOrient(int orient) {
        this.orient = orient;
    }

    public void setPcBaseName(String pcBaseName) {
        this.pcBaseName = pcBaseName;
    }

    public void setPcFullName(String pcFullName) {
        this.pcFullName = pcFullName;
    }

    public void setPcQuickSetting(String pcQuickSetting) {
        this.pcQuickSetting = pcQuickSetting;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setResH(int resH) {
        this.resH = resH;
    }

    public void setResW(int resW) {
        this.resW = resW;
    }

    /**
     * Accepts null, which leaves the item with no shot date.
     */
    public void setShotDate(Long shotDate) {
        this.shotDate = shotDate;
    }

    public void setShotDateChangeFlg(int shotDateChangeFlg) {
        this.shotDateChangeFlg = shotDateChangeFlg;
    }

    public void setShotDateFlg(int shotDateFlg) {
        this.shotDateFlg = shotDateFlg;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Stores the ThumbUrl object by reference rather than a copy.
     */
    public void setThumbUrl(ThumbUrl thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setUploadDate(Long uploadDate) {
        this.uploadDate = uploadDate;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setView(String view) {
        this.view = view;
    }

    public void setVoiceMemo(String voiceMemo) {
        this.voiceMemo = voiceMemo;
    }

    public void setWhiteBalance(String whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    public void setfNumber(String fNumber) {
        this.fNumber = fNumber;
    }
}
