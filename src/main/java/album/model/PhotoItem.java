/*
 * Holds one album photo or video for display. It is built from a database cursor row, from a
 * service Item, or as a bare key from a MediaItem, and applyInfo later fills in the detailed
 * shooting information. The numeric type code is parsed into FileType, MediaKind.fromFileType maps
 * that to a photo, video, NMS or SnapBridge kind, and the is* predicates branch on these two
 * values. Coordinates and direction use NaN to mean unset, and toItem turns NaN back into null
 * when it writes an Item. The nested enums translate camera codes such as white balance or focus
 * mode into string resource ids for display.
 */
package album.model;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.NisDatabase;
import com.velviro.gadget.mypt.dto.nis.Album;
import com.velviro.gadget.mypt.dto.nis.Item;
import com.velviro.gadget.mypt.dto.nis.ItemInfo;
import com.velviro.gadget.mypt.dto.nis.ThumbUrl;

import java.util.List;

import app.model.ApiConstants;
import app.model2.MediaItem;

import com.google.android.gms.maps.model.LatLng;
import app.util2.HtmlEntities;
import app.util2.UrlUtil;

/**
 * Constructors set the list-level fields, while the shooting details stay null or zero until
 * applyInfo accepts an ItemInfo with a matching id.
 */
public class PhotoItem {
    private String itemId;
    /**
     * Stays Jpeg when the cursor has no rows or the MediaItem constructor is used;
     * FileType.fromCode also falls back to Jpeg for unknown codes.
     */
    private FileType fileType = FileType.Jpeg;
    private String title;
    /**
     * Set from captionFlg == 1, so a stored 2 counts as false. It picks the caption over the file
     * name in getDisplayFileName.
     */
    private boolean captionFlag;
    private String nmsPara;
    /**
     * NaN marks an unset value. The cursor and Item constructors replace it only when the source
     * string is non-null, and hasLocation, getLatLng and toItem all test for NaN.
     */
    private Float latitude = Float.NaN;
    private Float longitude = Float.NaN;
    private Float directionDegrees = Float.NaN;
    private int resH;
    private int resW;
    /**
     * Stays null under the MediaItem constructor or an empty cursor, and toItem writes null as
     * None.
     */
    private Orientation orientation;
    private ThumbUrl thumbUrl;
    /**
     * Boxed; set by the cursor and Item constructors, overwritten by applyInfo, and unboxed by
     * getShotDate.
     */
    private Long shotDate;
    private Long uploadDate;
    private int rating;
    private String fileExt;
    /**
     * Both full constructors derive this from fileType; the MediaItem constructor picks it from
     * the read-only and movie flags instead.
     */
    private MediaKind mediaKind = MediaKind.Photo;
    /**
     * isShotDateFlagSet compares this to exactly 1.
     */
    private int shotDateFlg;

    /**
     * True only after applyInfo has seen a matching item id; getDisplayTitle switches on it.
     */
    private boolean infoLoaded = false;
    private String voiceMemo;
    private String fileName;
    private String caption;
    private int captionFlg;
    private String duration;

    private int fileSize;
    private String iso;

    private int nmsMovFileSize;

    private int nmsMovHeight;

    private int nmsMovWidth;

    /**
     * Only applyInfo sets this; it stays 0 before then, which isDateUnchanged reads as unchanged.
     */
    private int shotDateChangeFlg;

    private String tag;

    private String comment;

    /**
     * Only setUrl assigns this; getSphereMovieUri passes it as the movie address.
     */
    private String url;

    private String view;

    private String like;

    private String address;

    /**
     * Display text from ItemInfo, kept apart from the float latitude and longitude that
     * hasLocation and getLatLng use.
     */
    private String dispLatitude;

    private String dispLongitude;
    private String altitude;

    /**
     * Text form from ItemInfo, separate from the numeric directionDegrees read at construction.
     */
    private String direction;

    private String placeName;

    private String make;

    private String model;

    private String modelUrl;

    private String lensName;

    private String dispLensName;

    private String lensUrl;

    private String focalLength;

    private String orgFocalLength;

    private String fNumber;

    private String orgFNumber;

    private String exposureTime;

    private String orgExposureTime;

    private String exposureBiasValue;

    private String meteringMode;

    private String flash;

    private String whiteBalance;

    private String activeDLighting;

    private String pcFullName;

    private String pcBaseName;

    private String pcQuickSetting;

    private String digitalImageProgramMode;

    private String afAreaMode;

    private List<Album> albumList;

    /**
     * Reads every remaining row from the cursor's current position, so with several rows the last
     * row's values win, and with no rows all defaults stay. Each column index is the ItemColumn
     * ordinal, so the query must return columns in that enum's order. The cursor is not closed
     * here.
     */
    public PhotoItem(Cursor itemCursor) {
        while (itemCursor.moveToNext()) {
            this.itemId = itemCursor.getString(NisDatabase.ItemColumn.itemId.ordinal());
            // A null type code throws NullPointerException inside fromCode's string switch; an
            // unknown code gives Jpeg.
            this.fileType = FileType.fromCode(itemCursor.getString(NisDatabase.ItemColumn.itemType.ordinal()));
            this.title = itemCursor.getString(NisDatabase.ItemColumn.title.ordinal());
            this.captionFlag = 1 == itemCursor.getInt(NisDatabase.ItemColumn.captionFlg.ordinal());
            this.nmsPara = itemCursor.getString(NisDatabase.ItemColumn.nmsPara.ordinal());
            // A null column keeps the previous value, either NaN or an earlier row's value. A
            // non-numeric string makes parseFloat throw NumberFormatException.
            if (itemCursor.getString(NisDatabase.ItemColumn.latitude.ordinal()) != null) {
                this.latitude = Float.parseFloat(itemCursor.getString(NisDatabase.ItemColumn.latitude.ordinal()));
            }

            if (itemCursor.getString(NisDatabase.ItemColumn.longitude.ordinal()) != null) {
                this.longitude = Float.parseFloat(itemCursor.getString(NisDatabase.ItemColumn.longitude.ordinal()));
            }

            if (itemCursor.getString(NisDatabase.ItemColumn.direction.ordinal()) != null) {
                this.directionDegrees = Float.parseFloat(itemCursor.getString(NisDatabase.ItemColumn.direction.ordinal()));
            }

            this.resH = itemCursor.getInt(NisDatabase.ItemColumn.resH.ordinal());
            this.resW = itemCursor.getInt(NisDatabase.ItemColumn.resW.ordinal());
            this.orientation = Orientation.fromValue(itemCursor.getInt(NisDatabase.ItemColumn.orient.ordinal()));

            this.shotDate = itemCursor.getLong(NisDatabase.ItemColumn.shotDate.ordinal());
            this.shotDateFlg = itemCursor.getInt(NisDatabase.ItemColumn.shotDateFlg.ordinal());
            this.uploadDate = itemCursor.getLong(NisDatabase.ItemColumn.uploadDate.ordinal());

            this.rating = itemCursor.getInt(NisDatabase.ItemColumn.rating.ordinal());
            this.fileExt = itemCursor.getString(NisDatabase.ItemColumn.fileExt.ordinal());

            // Must come after fileType is assigned above, because the kind is derived from it.
            this.mediaKind = MediaKind.fromFileType(this.fileType);
        }
    }

    /**
     * Sets only the key and perhaps the media kind, so fileType stays Jpeg, thumbUrl stays null
     * and the coordinates stay NaN. A read-only movie becomes Video, any other read-only item
     * becomes NMS, and a writable item stays Photo.
     */
    public PhotoItem(MediaItem item) {
        this.itemId = item.getKey();
        if (item.isReadOnly()) {
            this.mediaKind = item.isMovie() ? MediaKind.Video : MediaKind.NMS;
        }
    }

    /**
     * Maps a service Item field by field, like the cursor constructor. It also takes the ThumbUrl,
     * which the cursor path never sets. Null coordinate or direction strings leave NaN;
     * non-numeric ones throw NumberFormatException.
     */
    public PhotoItem(Item item) {
        this.itemId = item.getItemId();
        this.fileType = FileType.fromCode(item.getItemType());
        this.title = item.getTitle();
        this.captionFlag = 1 == item.getCaptionFlg();
        this.nmsPara = item.getNmsPara();

        if (item.getLatitude() != null) {
            this.latitude = Float.parseFloat(item.getLatitude());
        }

        if (item.getLongitude() != null) {
            this.longitude = Float.parseFloat(item.getLongitude());
        }

        if (item.getDirection() != null) {
            this.directionDegrees = Float.parseFloat(item.getDirection());
        }

        this.resH = item.getResH();
        this.resW = item.getResW();
        this.orientation = Orientation.fromValue(item.getOrient());
        // Only this constructor copies a ThumbUrl, so items built any other way need setThumbUrl
        // before getImageUrl is called.
        this.thumbUrl = item.getThumbUrl();

        this.shotDate = item.getShotDate();
        this.uploadDate = item.getUploadDate();
        this.rating = item.getRating();
        this.fileExt = item.getFileExt();

        // Derived only after fileType is set above.
        this.mediaKind = MediaKind.fromFileType(this.fileType);
        this.shotDateFlg = item.getShotDateFlg();
    }

    /**
     * The service item this was built from, as PhotoItem(Item) reads it: the reverse mapping,
     * for storing the item again. Unset coordinates and direction (NaN) give null.
     */
    public Item toItem() {
        Item item = new Item();
        item.setItemId(itemId);
        // Writes the ordinal as the type code. fromCode maps codes 0 to 18 to constants declared
        // in that same order, so Mp4, ordinal 14, is written as "14" and read back as Mp4.
        // Reordering FileType would break this round trip.
        item.setItemType(String.valueOf(fileType.ordinal()));
        item.setTitle(title);
        item.setCaptionFlg(captionFlag ? 1 : 0);
        item.setNmsPara(nmsPara);
        // String.valueOf on a Float gives decimal text, e.g. 35.5 becomes "35.5", which the Item
        // constructor parses back with parseFloat.
        item.setLatitude(latitude.isNaN() ? null : String.valueOf(latitude));
        item.setLongitude(longitude.isNaN() ? null : String.valueOf(longitude));
        item.setDirection(directionDegrees.isNaN() ? null : String.valueOf(directionDegrees));
        item.setResH(resH);
        item.setResW(resW);
        // A null orientation, as left by the MediaItem constructor, is written as None, whose
        // value is 0.
        item.setOrient(orientation != null ? orientation.getValue() : Orientation.None.getValue());
        item.setThumbUrl(thumbUrl);
        item.setShotDate(shotDate);
        item.setUploadDate(uploadDate);
        item.setRating(rating);
        item.setFileExt(fileExt);
        item.setShotDateFlg(shotDateFlg);
        return item;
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

    public String getNmsPara() {
        return nmsPara;
    }

    public String getPcBaseName() {
        return pcBaseName;
    }

    public String getPcFullName() {
        return pcFullName;
    }

    /**
     * Both null and the placeholder "-" become an empty string; any other value passes through
     * unchanged.
     */
    public String getPcQuickSetting() {
        return pcQuickSetting == null || pcQuickSetting.equals("-") ? "" : pcQuickSetting;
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

    public Orientation getOrientation() {
        return orientation;
    }

    public String getDigitalImageProgramMode() {
        return digitalImageProgramMode;
    }

    /**
     * Unboxes shotDate, so it returns whatever the last constructor or applyInfo stored.
     */
    public long getShotDate() {
        return shotDate;
    }

    /**
     * Fills the sphere photo template with the print-size image address, forced to https, and the
     * language tag. The null orientation is never read here, because getImageUrl leaves out the
     * rotation query for sphere items.
     */
    public Uri getSpherePhotoUri() {
        return UrlUtil.buildUri(ApiConstants.UrlTemplate.SPHERE_PHOTO, UrlUtil.forceHttps(getImageUrl(ImageSize.Print, null)), UrlUtil.getLanguageTag());
    }

    /**
     * Fills the sphere movie template with the url from setUrl, the print-size image address and
     * the language tag. Unlike the photo form, neither address is forced to https.
     */
    public Uri getSphereMovieUri() {
        return UrlUtil.buildUri(ApiConstants.UrlTemplate.SPHERE_MOVIE, getUrl(), getImageUrl(ImageSize.Print, null), UrlUtil.getLanguageTag());
    }

    public String getTag() {
        return tag;
    }

    public ThumbUrl getThumbUrl() {
        return thumbUrl;
    }

    /**
     * Uses the caption when captionFlag is set, and otherwise the playback file name, which is
     * rewritten to .mov for NMS items.
     */
    public String getDisplayFileName() {
        return this.captionFlag ? this.getCaption() : this.getPlaybackFileName();
    }

    public long getUploadDate() {
        return uploadDate;
    }

    public String getUrl() {
        return url;
    }

    public String getViewCount() {
        return view;
    }

    public String getWhiteBalance() {
        return whiteBalance;
    }

    /**
     * False when either coordinate is NaN, or when both are exactly zero, so (0, 0) counts as no
     * location. Latitude 0 with longitude 10 still counts. getLatLng, by contrast, does return a
     * position for (0, 0).
     */
    public boolean hasLocation() {
        return !(Float.isNaN(this.latitude) || Float.isNaN(this.longitude)) &&
                (!((this.latitude == 0f) && (this.longitude == 0f)));
    }

    /**
     * The stored position, or null when a coordinate is unset.
     */
    public LatLng getLatLng() {
        return (Float.isNaN(this.latitude) || Float.isNaN(this.longitude)) ? null : new LatLng(this.latitude, this.longitude);
    }

    /**
     * Direction of the shot in degrees, NaN when unset.
     */
    public float getDirectionDegrees() {
        return this.directionDegrees;
    }

    public boolean isInfoLoaded() {
        return infoLoaded;
    }

    public boolean isVideo() {
        return this.mediaKind == MediaKind.Video;
    }

    public boolean isDateUnchanged() {
        return shotDateChangeFlg == 0;
    }

    public boolean isMpo() {
        return fileType == FileType.Mpo;
    }

    /**
     * Photo, SnapBridge and NMS count as image-like, and only Video does not. NMS is therefore
     * both image-like and streamed.
     */
    public boolean isImageLike() {
        switch (this.mediaKind) {
            case Photo:
            case SnapBridge:
            case NMS:
                return true;
            default:
                return false;
        }
    }

    public boolean isNms() {
        return this.mediaKind == MediaKind.NMS;
    }

    /**
     * Rules out the streamed kinds (Video, NMS), MPO files and the four sphere types. For example,
     * Jpg_Thumb_Sphere is SnapBridge and not streamed, but isSphere still makes this false.
     */
    public boolean isPlainPhoto() {
        return !this.isStreamed() && !this.isMpo() && !this.isSphere();
    }

    /**
     * Tests equality with 1 rather than a single bit, so a flag value of 3 gives false.
     */
    public boolean isShotDateFlagSet() {
        return 0x00000001 == this.shotDateFlg;
    }

    public String getActiveDLighting() {
        return activeDLighting;
    }

    /**
     * Lists the same four types that MediaKind.fromFileType maps to SnapBridge.
     */
    public boolean isThumbType() {
        switch (fileType) {
            case Jpg_Thumb:
            case Jpg_LikedThumb:
            case Jpg_Thumb_Sphere:
            case Jpg_Linkedthumb_Sphere:
                return true;
            default:
                return false;
        }
    }

    public String getAfAreaMode() {
        return afAreaMode;
    }

    /**
     * Jpg_Thumb_Sphere and Jpg_Linkedthumb_Sphere are also thumb types, so isThumbType and
     * isSphere can both be true for one item.
     */
    public boolean isSphere() {
        switch (this.fileType) {
            case Jpg_Sphere:
            case Mp4_Sphere:
            case Jpg_Thumb_Sphere:
            case Jpg_Linkedthumb_Sphere:
                return true;
            default:
                return false;
        }
    }

    public String getAltitude() {
        return altitude;
    }

    public boolean isStreamed() {
        switch (this.mediaKind) {
            case Video:
            case NMS:
                return true;
            default:
                return false;
        }
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Accepts the info only when its item id equals this item's id; TextUtils.equals treats two
     * nulls as equal. On a mismatch it clears infoLoaded but keeps the fields from any earlier
     * successful call, so getDisplayTitle falls back to the title. On a match it overwrites
     * captionFlag, shotDate, shotDateFlg, orientation and rating, which the constructors had set.
     */
    public void applyInfo(ItemInfo param) {
        if (!TextUtils.equals(this.itemId, param.getItemId())) {
            this.infoLoaded = false;
            return;
        }

        this.infoLoaded = true;
        // captionFlag and captionFlg come from the same value: a 1 gives true here and is kept as
        // 1 in captionFlg below.
        this.captionFlag = 1 == param.getCaptionFlg();
        this.voiceMemo = param.getVoiceMemo();
        this.fileName = param.getFileName();
        // Caption, tag and comment go through named-entity unescaping; every other text field is
        // stored as received.
        this.caption = HtmlEntities.unescapeNamedEntities(param.getCaption());
        this.captionFlg = param.getCaptionFlg();
        this.duration = param.getDuration();
        this.fileSize = param.getFileSize();

        this.nmsMovFileSize = param.getNmsMovFileSize();

        this.nmsMovHeight = param.getNmsMovHeight();

        this.nmsMovWidth = param.getNmsMovWidth();

        this.shotDate = param.getShotDate();
        this.shotDateFlg = param.getShotDateFlg();

        this.shotDateChangeFlg = param.getShotDateChangeFlg();

        this.tag = HtmlEntities.unescapeNamedEntities(param.getTag());
        this.comment = HtmlEntities.unescapeNamedEntities(param.getComment());
        // An orient value outside 0 to 8 becomes None.
        this.orientation = Orientation.fromValue(param.getOrient());

        this.view = param.getView();

        this.rating = param.getRating();

        this.like = param.getLike();

        this.address = param.getAddress();

        this.dispLatitude = param.getDispLatitude();

        this.dispLongitude = param.getDispLongitude();

        this.altitude = param.getAltitude();

        this.direction = param.getDirection();

        this.placeName = param.getPlaceName();

        this.make = param.getMake();

        this.model = param.getModel();

        this.modelUrl = param.getModelUrl();

        this.lensName = param.getLensName();

        this.dispLensName = param.getDispLensName();

        this.lensUrl = param.getLensUrl();

        this.focalLength = param.getFocalLength();

        this.orgFocalLength = param.getOrgFocalLength();

        this.fNumber = param.getfNumber();

        this.orgFNumber = param.getOrgfNumber();

        this.exposureTime = param.getExposureTime();

        this.orgExposureTime = param.getOrgExposureTime();

        this.exposureBiasValue = param.getExposureBiasValue();

        this.meteringMode = param.getMeteringMode();

        this.iso = param.getIso();

        this.flash = param.getFlash();

        this.whiteBalance = param.getWhiteBalance();

        this.activeDLighting = param.getActiveDLighting();

        this.pcFullName = param.getPcFullName();

        this.pcBaseName = param.getPcBaseName();

        this.pcQuickSetting = param.getPcQuickSetting();

        this.digitalImageProgramMode = param.getDigitalImageProgramMode();

        this.afAreaMode = param.getAfAreaMode();

        this.albumList = param.getAlbumList();
    }

    public String getComment() {
        return comment;
    }

    /**
     * Unknown values become None through fromValue.
     */
    public void setOrientation(int orientation) {
        this.orientation = Orientation.fromValue(orientation);
    }

    public boolean isCaptionFlag() {
        return captionFlag;
    }

    /**
     * Supplies the addresses that getImageUrl and the sphere URIs read; items built from a cursor
     * or a MediaItem have none until this is called.
     */
    public void setThumbUrl(ThumbUrl thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getDirection() {
        return direction;
    }

    /**
     * Supplies the movie address that getSphereMovieUri reads; nothing else in this class sets
     * url.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getDispLatitude() {
        return dispLatitude;
    }

    public String getDispLongitude() {
        return dispLongitude;
    }

    /**
     * Before a matching applyInfo this returns the title from construction. Afterwards it returns
     * the caption or the playback file name, even if that value is null.
     */
    public String getDisplayTitle() {
        return infoLoaded ? getDisplayFileName() : title;
    }

    public String getExposureBiasValue() {
        return exposureBiasValue;
    }

    public String getExposureTime() {
        return exposureTime;
    }

    public String getFNumber() {
        return fNumber;
    }

    /**
     * Upper-cases the extension, so "jpg" gives "JPG"; null gives an empty string.
     */
    public String getFileExt() {
        return fileExt != null ? fileExt.toUpperCase() : "";
    }

    /**
     * For NMS items, everything from the last dot onward is replaced with .mov, so "clip.nms"
     * gives "clip.mov". Other kinds return fileName unchanged, and so does a null name.
     */
    public String getPlaybackFileName() {
        return isNms() && fileName != null ? fileName.substring(0, fileName.lastIndexOf('.')) + ".mov" : fileName;
    }

    /**
     * Widens the stored int to long, so sizes are still limited to the int range.
     */
    public long getFileSize() {
        return fileSize;
    }

    public String getFlash() {
        return flash;
    }

    public String getFocalLength() {
        return focalLength;
    }

    public String getItemId() {
        return itemId;
    }

    /**
     * Picks the ThumbUrl address for the size and, for non-sphere items, appends the orientation's
     * ordinal as a rot query; Right gives "?rot=6". The ordinal equals the orientation value
     * because the constants are declared 0 to 8 in order. Original returns null. thumbUrl must be
     * set, and for non-sphere items orientation must be non-null.
     */
    public String getImageUrl(ImageSize size, Orientation orientation) {
        String query = isSphere() ? "" : "?rot=" + orientation.ordinal();

        switch (size) {
            case Thumbnail:
                return thumbUrl.getUrl160120() + query;
            case Small:
                return thumbUrl.getUrl320240() + query;
            case Medium:
                return thumbUrl.getUrl640480() + query;
            case Large:
                return thumbUrl.getUrl1024768() + query;
            case Print:
                return thumbUrl.getUrl16001200() + query;
            default:
                return null;
        }
    }

    public String getIso() {
        return iso;
    }

    public String getLensName() {
        return lensName;
    }

    public String getLikeCount() {
        return like;
    }

    /**
     * Only the first five sizes have a ThumbUrl address in getImageUrl; Original has none there.
     */
    public enum ImageSize {
        Thumbnail(0),   // 160x120
        Small(1),       // 320x240
        Medium(2),      // 640x480
        Large(3),       // 1024x768
        Print(4),       // 1600x1200
        Original(5);

        private int value;

        private ImageSize(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants. Any number outside 0 to 5 gives Original, for which
         * getImageUrl returns null.
         */
        public static ImageSize fromValue(int value) {
            for (ImageSize size : ImageSize.values()) {
                if (size.getValue() == value) {
                    return size;
                }
            }

            return Original;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Values match declaration order, so value and ordinal agree; getImageUrl relies on the
     * ordinal when it builds the rot query.
     */
    public enum Orientation {
        None(0),
        Normal(1),
        MirrorHorizontal(2),
        UpsideDown(3),
        MirrorVertical(4),
        MirrorHorizontalAndRotateLeft(5),
        Right(6),
        MirrorHorizontalAndRotateRight(7),
        Left(8);

        private int value;

        private Orientation(int value) {
            this.value = value;
        }

        /**
         * Unknown values, such as 9 or -1, fall back to None rather than failing.
         */
        public static Orientation fromValue(int value) {
            for (Orientation dir : Orientation.values()) {
                if (dir.getValue() == value) {
                    return dir;
                }
            }

            return None;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Groups the file types into the four kinds that the is* predicates switch on.
     */
    private enum MediaKind {
        Photo,
        Video,
        NMS,
        SnapBridge;

        /**
         * Four video types, one NMS type and four thumb types are mapped explicitly. Everything
         * else, including Mpo, Tiff and Jpeg_Wav, becomes Photo.
         */
        static MediaKind fromFileType(FileType fileType) {
            switch (fileType) {
                case Mp4:
                case Mp4_Sphere:
                case Avi:
                case Mov:
                    return MediaKind.Video;
                case Nms:
                    return MediaKind.NMS;
                case Jpg_Thumb:
                case Jpg_LikedThumb:
                case Jpg_Thumb_Sphere:
                case Jpg_Linkedthumb_Sphere:
                    return MediaKind.SnapBridge;
                default:
                    return MediaKind.Photo;
            }
        }
    }

    /**
     * Declaration order is the stored code: each trailing number equals the constant's ordinal,
     * and toItem writes that ordinal out as the type code.
     */
    private enum FileType {
        Jpeg,                          // 0
        Tiff,                          // 1
        Nef,                           // 2
        Nrw,                           // 3
        Avi,                           // 4
        Mov,                           // 5
        Mpo,                           // 6
        Nms,                           // 7
        Jpeg_Wav,                      // 8
        Tiff_NoThumb,                  // 9
        Nef_NoThumb,                   // 10
        Nrw_NoThumb,                   // 11
        Jpg_Thumb,                     // 12
        Jpg_LikedThumb,                // 13
        Mp4,                           // 14
        Jpg_Sphere,                    // 15
        Mp4_Sphere,                    // 16
        Jpg_Thumb_Sphere,              // 17
        Jpg_Linkedthumb_Sphere;        // 18

        /**
         * Matches exact decimal text, so " 7", "07" or any code above 18 falls back to Jpeg. A
         * null code throws NullPointerException, because a Java string switch calls hashCode on
         * its argument.
         */
        static FileType fromCode(String code) {
            switch (code) {
                case "0":
                    return Jpeg;
                case "1":
                    return Tiff;
                case "2":
                    return Nef;
                case "3":
                    return Nrw;
                case "4":
                    return Avi;
                case "5":
                    return Mov;
                case "6":
                    return Mpo;
                case "7":
                    return Nms;
                case "8":
                    return Jpeg_Wav;
                case "9":
                    return Tiff_NoThumb;
                case "10":
                    return Nef_NoThumb;
                case "11":
                    return Nrw_NoThumb;
                case "12":
                    return Jpg_Thumb;
                case "13":
                    return Jpg_LikedThumb;
                case "14":
                    return Mp4;
                case "15":
                    return Jpg_Sphere;
                case "16":
                    return Mp4_Sphere;
                case "17":
                    return Jpg_Thumb_Sphere;
                case "18":
                    return Jpg_Linkedthumb_Sphere;
                default:
                    return Jpeg;
            }
        }
    }

    /**
     * Code "4" has no entry, so fromCode returns null for it.
     */
    public enum MeteringMode {
        Average("1", R.string.average),
        CenterWeightedAverage("2", R.string.center_weighited_metering),
        Spot("3", R.string.spot_metering),
        Pattern("5", R.string.matrix_metering);

        private String code;
        private int nameResId;

        MeteringMode(String code, int nameResId) {
            this.code = code;
            this.nameResId = nameResId;
        }

        /**
         * The match is exact and case-sensitive. Unknown codes return null, and so does a null
         * code, since every constant's code is a non-null literal; callers must handle a missing
         * label.
         */
        public static MeteringMode fromCode(String code) {
            for (MeteringMode c : MeteringMode.values()) {
                if (c.getCode().equals(code)) {
                    return c;
                }
            }

            return null;
        }

        public String getCode() {
            return this.code;
        }

        public int getNameResId() {
            return this.nameResId;
        }
    }

    /**
     * Accepts both numeric codes and upper-case names; "0" and "AUTO" share the same string
     * resource.
     */
    public enum WhiteBalance {
        WhiteBalanceAuto("0", R.string.wb_auto),
        WhiteBalanceManual("1", R.string.wb_manual),
        Auto("AUTO", R.string.wb_auto),
        Auto1("AUTO1", R.string.wb_auto1),
        Auto2("AUTO2", R.string.wb_auto2),
        Auto0("AUTO0", R.string.info_white_balance_auto),
        NaturalAuto("NATURAL AUTO", R.string.info_white_balance_natural_auto),
        Incandescent("INCANDESCENT", R.string.wb_incandescent),
        Fluorescent("FLUORESCENT", R.string.wb_fluorescent),
        Sunny("SUNNY", R.string.wb_sunny),
        Flash("FLASH", R.string.wb_flash),
        Shade("SHADE", R.string.wb_shade2),
        Cloudy("CLOUDY", R.string.wb_cloudy),
        SodiumLamp("SODIUM LAMP", R.string.wb_sodiumlamp),
        WarmWhtFl("WARM WHT FL", R.string.wb_warmwhtfl),
        WhiteFl("WHITE FL", R.string.wb_whitefl),
        CoolWhtFl("COOL WHT FL", R.string.wb_coolwhtfl),
        DayWhiteFl("DAY WHITE FL", R.string.wb_daywhitefl),
        DaylightFl("DAYLIGHT FL", R.string.wb_daylightfl),
        MercuryLamp("MERCURY LAMP", R.string.wb_mercurylamp),
        Preset("PRESET", R.string.wb_preset),
        Preset0("PRESET0", R.string.wb_preset0),
        Preset1("PRESET1", R.string.wb_preset1),
        Preset2("PRESET2", R.string.wb_preset2),
        Preset3("PRESET3", R.string.wb_preset3),
        Preset4("PRESET4", R.string.wb_preset4),
        Underwater("UNDERWATER", R.string.wb_underwater);

        private String code;
        private int nameResId;

        WhiteBalance(String code, int nameResId) {
            this.code = code;
            this.nameResId = nameResId;
        }

        /**
         * Linear and case-sensitive: "auto" returns null while "AUTO" returns Auto, and a null
         * argument also returns null.
         */
        public static WhiteBalance fromCode(String code) {
            for (WhiteBalance w : WhiteBalance.values()) {
                if (w.getCode().equals(code)) {
                    return w;
                }
            }

            return null;
        }

        public String getCode() {
            return this.code;
        }

        public int getNameResId() {
            return this.nameResId;
        }
    }

    /**
     * Several codes share one label, e.g. "00_80" and "01_80" both give single_point_af, so a
     * label cannot be mapped back to a single code.
     */
    public enum FocusMode {
        SinglePoint00("00_80", R.string.single_point_af),
        SinglePoint01("01_80", R.string.single_point_af),
        AutoArea00("00_81", R.string.auto_area_af),
        AutoArea01("01_81", R.string.auto_area_af),
        SubjectTracking0082("00_82", R.string.subject_tracking_af),
        SubjectTracking0182("01_82", R.string.subject_tracking_af),
        SubjectTracking0104("01_04", R.string.subject_tracking_af),
        FacePriority0083("00_83", R.string.face_priority_af),
        FacePriority0183("01_83", R.string.face_priority_af),
        FacePriority0103("01_03", R.string.face_priority_af),
        Single("00_00", R.string.single_af),
        Dynamic("00_01", R.string.dynamic_area_af),
        Dynamic_9("00_04", R.string.dynamic_area_af_9_points),
        Dynamic_21("00_05", R.string.dynamic_area_af_21_points),
        Dynamic_51("00_06", R.string.dynamic_area_af_51_points),
        GroupArea("00_0d", R.string.group_area_af),
        Contrast("01_00", R.string.contrast_detect_auto_focus),
        Pinpoint00("00_c0", R.string.pinpoint_af),
        Pinpoint01("01_c0", R.string.pinpoint_af),
        Pinpoint02("02_c0", R.string.pinpoint_af),
        SinglePointAf00("00_c1", R.string.mode_single_point_af),
        SinglePointAf01("01_c1", R.string.mode_single_point_af),
        SinglePointAf02("02_c1", R.string.mode_single_point_af),
        Dynamic00("00_c2", R.string.dynamic_af),
        Dynamic01("01_c2", R.string.dynamic_af),
        Dynamic02("02_c2", R.string.dynamic_af),
        WideAreaAfS00("00_c3", R.string.wide_area_af_s),
        WideAreaAfS01("01_c3", R.string.wide_area_af_s),
        WideAreaAfS02("02_c3", R.string.wide_area_af_s),
        WideAreaAfL00("00_c4", R.string.wide_area_af_l),
        WideAreaAfL01("01_c4", R.string.wide_area_af_l),
        WideAreaAfL02("02_c4", R.string.wide_area_af_l),
        AutoAreaAf00("00_c5", R.string.mode_auto_area_af),
        AutoAreaAf01("01_c5", R.string.mode_auto_area_af),
        AutoAreaAf02("02_c5", R.string.mode_auto_area_af),
        AutoAreaAfFaceDetection00("00_c6", R.string.mode_auto_area_af),
        AutoAreaAfFaceDetection01("01_c6", R.string.mode_auto_area_af),
        AutoAreaAfFaceDetection02("02_c6", R.string.mode_auto_area_af),
        AutoAreaAfTargetTracking00("00_c7", R.string.mode_auto_area_af),
        AutoAreaAfTargetTracking01("01_c7", R.string.mode_auto_area_af),
        AutoAreaAfTargetTracking02("02_c7", R.string.mode_auto_area_af);

        private String code;
        private int nameResId;

        FocusMode(String code, int nameResId) {
            this.code = code;
            this.nameResId = nameResId;
        }

        /**
         * Some codes contain lower-case letters, such as "00_c0", and the match is case-sensitive,
         * so "00_C0" returns null.
         */
        public static FocusMode fromCode(String code) {
            for (FocusMode c : FocusMode.values()) {
                if (c.getCode().equals(code)) {
                    return c;
                }
            }

            return null;
        }

        public String getCode() {
            return this.code;
        }

        public int getNameResId() {
            return this.nameResId;
        }
    }

    /**
     * Codes are not consecutive: 2, 4 and 6 have no entry, and Auto uses "-1".
     */
    public enum ActiveDLighting {
        Off("0", R.string.no_set),
        Low("1", R.string.low),
        Middle("3", R.string.normal),
        High("5", R.string.high),
        ExtraHigh("7", R.string.extra_high),
        ExtraHigh1("8", R.string.extra_high_1),
        ExtraHigh2("9", R.string.extra_high_2),
        Auto("-1", R.string.active_d_auto);

        private String code;
        private int nameResId;

        ActiveDLighting(String code, int nameResId) {
            this.code = code;
            this.nameResId = nameResId;
        }

        /**
         * Numbers are compared as text, so "03" does not match Middle, and an unlisted code
         * returns null.
         */
        public static ActiveDLighting fromCode(String code) {
            for (ActiveDLighting c : ActiveDLighting.values()) {
                if (c.getCode().equals(code)) {
                    return c;
                }
            }

            return null;
        }

        public String getCode() {
            return this.code;
        }

        public int getNameResId() {
            return this.nameResId;
        }
    }

    /**
     * Codes contain spaces, slashes, parentheses and underscores and must match exactly, e.g.
     * "AUTO(FLASH OFF)".
     */
    public enum SceneMode {
        Auto("AUTO", R.string.auto_mode),
        Portrait("PORTRAIT", R.string.portrait),
        Landscape("LANDSCAPE", R.string.landscape),
        CloseUp("CLOSE UP", R.string.closeup),
        Sport("SPORT", R.string.sports),
        NightPortrait("NIGHT PORTRAIT", R.string.night_portrait),
        NightScene("NIGHT SCENE", R.string.night_landscape),
        Child("CHILD", R.string.child),
        AutoFlashOff("AUTO(FLASH OFF)", R.string.auto_flash_off),
        PartyIndoor("PARTY/INDOOR", R.string.party),
        BeachSnow("BEACH/SNOW", R.string.beach_snow),
        Sunset("SUNSET", R.string.sunset),
        DuskDawn("DUSK/DAWN", R.string.dusk_dawn),
        PetPortrait("PET PORTRAIT", R.string.pet),
        Candlelight("CANDLELIGHT", R.string.candlelight),
        Blossom("BLOSSOM", R.string.blossom),
        AutumnColors("AUTUMN COLORS", R.string.authumn_colors),
        Food("FOOD", R.string.food),
        Silhouette("SILHOUETTE", R.string.silhouette),
        HighKey("HIGH KEY", R.string.high_key),
        LowKey("LOW KEY", R.string.low_key),
        NightVision("NIGHT VISION", R.string.night_vision),
        ColorSketch("COLOR SKETCH", R.string.color_sketch),
        Miniature("MINIATURE", R.string.miniature_effect),
        SelectiveColor("SELECTIVE COLOR", R.string.selective_color),
        SceneAuto("SCENE AUTO", R.string.auto_scene_selection),
        ToyCamera("TOY CAMERA", R.string.toy_camera_effect),
        HdrPainting("HDR PAINTING", R.string.hdr_painting),
        EasyPanorama("EASY PANORAMA", R.string.easy_panorama),
        SuperVivid("SUPER VIVID", R.string.super_vivid),
        Pop("POP", R.string.pop),
        PhotoIllust("PHOTO ILLUST", R.string.photo_illustration),
        FilmdigitizeC("FILMDIGITIZE_C", R.string.filmdigitize_c),
        FilmdigitizeM("FILMDIGITIZE_M", R.string.filmdigitize_m),
        HighSpeed("HIGH SPEED", R.string.continuous_h),
        BackLight("BACK LIGHT", R.string.backlighting),
        Soft("SOFT", R.string.soft),
        Underwater("UNDERWATER", R.string.under_water),
        WaterStandard("WATER(STANDARD)", R.string.under_water_standard),
        WaterDiving("WATER(DIVING)", R.string.under_water_scuba),
        WaterCloseUp("WATER(CLOSE UP)", R.string.under_water_close_up),
        Hdr("HDR", R.string.hdr),
        CrossProcess("CROSS PROCESS", R.string.cross_process),
        CreativeRing("CREATIVE RING", R.string.creative_palette),
        Fisheye("FISHEYE", R.string.fish_eye),
        CrossScreen("CROSS SCREEN", R.string.cross_screen),
        SkinSoftening("SKIN SOFTENING", R.string.skin_softening),
        HiconMonocrome("HICON MONOCROME", R.string.high_contrast_mono),
        NostalgicSepia("NOSTALGIC SEPIA", R.string.nostalgic_sepia);

        private String code;
        private int nameResId;

        SceneMode(String code, int nameResId) {
            this.code = code;
            this.nameResId = nameResId;
        }

        /**
         * Returns null for any code not listed, including a null argument.
         */
        public static SceneMode fromCode(String code) {
            for (SceneMode c : SceneMode.values()) {
                if (c.getCode().equals(code)) {
                    return c;
                }
            }

            return null;
        }

        public String getCode() {
            return this.code;
        }

        public int getNameResId() {
            return this.nameResId;
        }
    }

    /**
     * Some codes carry a suffix such as "(HLG)" or a hyphen as in "N-LOG", and these must be
     * matched as written.
     */
    public enum PictureStyle {
        Standard("STANDARD", R.string.standard),
        Neutral("NEUTRAL", R.string.neutral),
        Vivid("VIVID", R.string.vivid),
        Monochrome("MONOCHROME", R.string.monochrome),
        Landscape("LANDSCAPE", R.string.landscape),
        Portrait("PORTRAIT", R.string.portrait),
        Flat("FLAT", R.string.flat),
        AUTO("AUTO", R.string.auto),
        DREAM("DREAM", R.string.dream),
        MORNING("MORNING", R.string.morning),
        POP("POP", R.string.pc_pop),
        SUNDAY("SUNDAY", R.string.sunday),
        SOMBER("SOMBER", R.string.somber),
        DRAMA("DRAMA", R.string.drama),
        SILENCE("SILENCE", R.string.silence),
        BLEACH("BLEACH", R.string.bleach),
        MELANCHOLIC("MELANCHOLIC", R.string.melancholic),
        PURE("PURE", R.string.pure),
        DENIM("DENIM", R.string.denim),
        TOY("TOY", R.string.toy),
        SEPIA("SEPIA", R.string.sepia),
        BLUE("BLUE", R.string.blue),
        RED("RED", R.string.red),
        PINK("PINK", R.string.pink),
        CHARCOAL("CHARCOAL", R.string.charcoal),
        GRAPHITE("GRAPHITE", R.string.graphite),
        BINARY("BINARY", R.string.binary),
        CARBON("CARBON", R.string.carbon),
        RICHTONEPORTRAIT("RICH TONE PORTRAIT", R.string.richtoneportrait),
        FLATMONOCHROME("FLAT MONOCHROME", R.string.flatmonochrome),
        DEEPTONEMONOCHROME("DEEPTONE MONOCHROME", R.string.deeptonemonochrome),
        HLG("HLG", R.string.hlg),
        NLOG("N-LOG", R.string.nlog),
        STANDARDHLG("STANDARD(HLG)", R.string.standardhlg),
        FLATHLG("FLAT(HLG)", R.string.flathlg),
        MONOCHROMEHLG("MONOCHROME(HLG)", R.string.monochromehlg),
        FLEXIBLECOLOR("FLEXIBLE COLOR", R.string.flexiblecolor);

        private String code;
        private int nameResId;

        PictureStyle(String code, int nameResId) {
            this.code = code;
            this.nameResId = nameResId;
        }

        /**
         * The first exact match wins; the codes are all distinct, so constant order does not
         * change the result.
         */
        public static PictureStyle fromCode(String code) {
            for (PictureStyle c : PictureStyle.values()) {
                if (c.getCode().equals(code)) {
                    return c;
                }
            }

            return null;
        }

        public String getCode() {
            return this.code;
        }

        public int getNameResId() {
            return this.nameResId;
        }
    }

    /**
     * Holds the same codes and string resources as PictureStyle, entry for entry, as a separate
     * type.
     */
    public enum PictureStyleAlt {
        Standard("STANDARD", R.string.standard),
        Neutral("NEUTRAL", R.string.neutral),
        Vivid("VIVID", R.string.vivid),
        Monochrome("MONOCHROME", R.string.monochrome),
        Landscape("LANDSCAPE", R.string.landscape),
        Portrait("PORTRAIT", R.string.portrait),
        Flat("FLAT", R.string.flat),
        AUTO("AUTO", R.string.auto),
        DREAM("DREAM", R.string.dream),
        MORNING("MORNING", R.string.morning),
        POP("POP", R.string.pc_pop),
        SUNDAY("SUNDAY", R.string.sunday),
        SOMBER("SOMBER", R.string.somber),
        DRAMA("DRAMA", R.string.drama),
        SILENCE("SILENCE", R.string.silence),
        BLEACH("BLEACH", R.string.bleach),
        MELANCHOLIC("MELANCHOLIC", R.string.melancholic),
        PURE("PURE", R.string.pure),
        DENIM("DENIM", R.string.denim),
        TOY("TOY", R.string.toy),
        SEPIA("SEPIA", R.string.sepia),
        BLUE("BLUE", R.string.blue),
        RED("RED", R.string.red),
        PINK("PINK", R.string.pink),
        CHARCOAL("CHARCOAL", R.string.charcoal),
        GRAPHITE("GRAPHITE", R.string.graphite),
        BINARY("BINARY", R.string.binary),
        CARBON("CARBON", R.string.carbon),
        RICHTONEPORTRAIT("RICH TONE PORTRAIT", R.string.richtoneportrait),
        FLATMONOCHROME("FLAT MONOCHROME", R.string.flatmonochrome),
        DEEPTONEMONOCHROME("DEEPTONE MONOCHROME", R.string.deeptonemonochrome),
        HLG("HLG", R.string.hlg),
        NLOG("N-LOG", R.string.nlog),
        STANDARDHLG("STANDARD(HLG)", R.string.standardhlg),
        FLATHLG("FLAT(HLG)", R.string.flathlg),
        MONOCHROMEHLG("MONOCHROME(HLG)", R.string.monochromehlg),
        FLEXIBLECOLOR("FLEXIBLE COLOR", R.string.flexiblecolor);

        private String code;
        private int nameResId;

        PictureStyleAlt(String code, int nameResId) {
            this.code = code;
            this.nameResId = nameResId;
        }

        /**
         * Uses the same exact, case-sensitive lookup as PictureStyle.fromCode, returning null for
         * unknown or null codes.
         */
        public static PictureStyleAlt fromCode(String code) {
            for (PictureStyleAlt c : PictureStyleAlt.values()) {
                if (c.getCode().equals(code)) {
                    return c;
                }
            }

            return null;
        }

        public String getCode() {
            return this.code;
        }

        public int getNameResId() {
            return this.nameResId;
        }
    }

    /**
     * Sixteen compass abbreviations, not listed in compass order; lookup does not depend on that
     * order.
     */
    public enum CompassDirection {
        North("N", R.string.north),
        NorthEast("NE", R.string.north_east),
        NorthNorthEast("NNE", R.string.north_north_east),
        NorthWest("NW", R.string.north_west),
        NorthNorthWest("NNW", R.string.north_north_west),
        South("S", R.string.south),
        SouthEast("SE", R.string.south_east),
        SouthWest("SW", R.string.south_west),
        SouthSouthEast("SSE", R.string.south_south_east),
        SouthSouthWest("SSW", R.string.south_south_west),
        West("W", R.string.west),
        WestNorthWest("WNW", R.string.west_north_west),
        WestSouthWest("WSW", R.string.west_south_west),
        East("E", R.string.east),
        EastNorthEast("ENE", R.string.east_north_east),
        EastSouthEast("ESE", R.string.east_south_east);

        private String code;
        private int nameResId;

        CompassDirection(String code, int nameResId) {
            this.code = code;
            this.nameResId = nameResId;
        }

        /**
         * Case-sensitive: "ne" returns null while "NE" returns NorthEast.
         */
        public static CompassDirection fromCode(String code) {
            for (CompassDirection c : CompassDirection.values()) {
                if (c.getCode().equals(code)) {
                    return c;
                }
            }

            return null;
        }

        public String getCode() {
            return this.code;
        }

        public int getNameResId() {
            return this.nameResId;
        }
    }
}
