package com.velviro.gadget.mypt.dto.nis;

import java.util.List;

import o0.c_2;

/**
 * Plain holder for one item's details. Each getter returns its field as stored and each setter
 * stores its argument with no check or conversion. Camera readings such as exposure time,
 * f-number, focal length, ISO and coordinates are all kept as String, so any parsing is up to
 * callers.
 */
public class ItemInfo {
    @c_2("activeDLighting")
    private String activeDLighting;
    @c_2("address")
    private String address;
    @c_2("afAreaMode")
    private String afAreaMode;
    @c_2("albums")
    private List<Album> albumList;
    @c_2("altitude")
    private String altitude;
    @c_2("caption")
    private String caption;
    /**
     * The int fields (captionFlg, fileSize, orient, rating, resH, resW and the flags) read 0 when
     * never set. A stored 0 looks the same as an unset value.
     */
    @c_2("captionFlg")
    private int captionFlg;
    @c_2("comment")
    private String comment;
    @c_2("digitalImageProgramMode")
    private String digitalImageProgramMode;
    @c_2("direction")
    private String direction;
    @c_2("dispLatitude")
    private String dispLatitude;
    @c_2("dispLensName")
    private String dispLensName;
    @c_2("dispLongitude")
    private String dispLongitude;
    @c_2("duration")
    private String duration;
    @c_2("exposureBiasValue")
    private String exposureBiasValue;
    @c_2("exposureTime")
    private String exposureTime;
    @c_2("fNumber")
    private String fNumber;
    @c_2("fileName")
    private String fileName;
    /**
     * fileSize is an int, so the largest size it can hold is 2147483647, just under 2 GiB. A
     * larger size cannot be stored here.
     */
    @c_2("fileSize")
    private int fileSize;
    @c_2("flash")
    private String flash;
    @c_2("focalLength")
    private String focalLength;
    @c_2("iso")
    private String iso;
    @c_2("itemId")
    private String itemId;
    @c_2("itemType")
    private String itemType;
    @c_2("latitude")
    private String latitude;
    @c_2("lensName")
    private String lensName;
    @c_2("lensUrl")
    private String lensUrl;
    @c_2("like")
    private String like;
    @c_2("longitude")
    private String longitude;
    @c_2("make")
    private String make;
    @c_2("meteringMode")
    private String meteringMode;
    @c_2("model")
    private String model;
    @c_2("modelUrl")
    private String modelUrl;
    /**
     * Like fileSize, this is an int and is capped at 2147483647.
     */
    @c_2("nmsMovFileSize")
    private int nmsMovFileSize;
    @c_2("nmsMovHeight")
    private int nmsMovHeight;
    @c_2("nmsMovWidth")
    private int nmsMovWidth;
    @c_2("nmsPara")
    private String nmsPara;
    @c_2("orgExposureTime")
    private String orgExposureTime;
    @c_2("orgFocalLength")
    private String orgFocalLength;
    /**
     * The string keeps the lowercase f of "orgfNumber", which matches getOrgfNumber and
     * setOrgfNumber.
     */
    @c_2("orgfNumber")
    private String orgfNumber;
    @c_2("orient")
    private int orient;
    @c_2("pcBaseName")
    private String pcBaseName;
    @c_2("pcFullName")
    private String pcFullName;
    @c_2("pcQuickSetting")
    private String pcQuickSetting;
    @c_2("placeName")
    private String placeName;
    @c_2("rating")
    private int rating;
    /**
     * The annotation strings "res_h" and "res_w" differ from the field names resH and resW. Keep
     * them as written when renaming.
     */
    @c_2("res_h")
    private int resH;
    @c_2("res_w")
    private int resW;
    /**
     * shotDate is a boxed Long, so it stays null until set. Unboxing it into a long while null
     * throws NullPointerException.
     */
    @c_2("shotDate")
    private Long shotDate;
    @c_2("shotDateChangeFlg")
    private int shotDateChangeFlg;
    @c_2("shotDateFlg")
    private int shotDateFlg;
    @c_2("tag")
    private String tag;
    @c_2("thumbUrl")
    private ThumbUrl thumbUrl;
    /**
     * Like shotDate, uploadDate is a boxed Long and may be null.
     */
    @c_2("uploadDate")
    private Long uploadDate;
    private String videoUrl;
    @c_2("view")
    private String view;
    @c_2("voiceMemo")
    private String voiceMemo;
    @c_2("whiteBalance")
    private String whiteBalance;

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
     * Returns the stored list itself, not a copy, so changes made through it show up in this
     * object. It is null until setAlbumList is called.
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

    /**
     * May return null, so check the result before unboxing it.
     */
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

    /**
     * Null until setThumbUrl is called.
     */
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

    /**
     * Named getfNumber with a lowercase f to follow the field fNumber. Callers must use this exact
     * spelling.
     */
    public String getfNumber() {
        return fNumber;
    }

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
     * Keeps the caller's list reference, so later changes to that list also show up here.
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
     * Accepts null, and getShotDate then returns null.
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

    /**
     * Named setfNumber with a lowercase f to follow the field fNumber.
     */
    public void setfNumber(String fNumber) {
        this.fNumber = fNumber;
    }
}
