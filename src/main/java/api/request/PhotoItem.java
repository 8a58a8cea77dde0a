/*
 * Holds one photo or video as described by XML attributes. fromXml reads only the item id. The
 * read methods then fill groups of fields, each reading its attributes by position in
 * ATTRIBUTE_NAMES. Absent or unparsable numbers stay at -1 or NaN, and absent strings stay null.
 * Each MediaItem getter returns one stored field, so the field, not the getter name, tells which
 * attribute comes back; for example, getName returns exposureTime. Thumbnail URLs can also come
 * from a ThumbUrl object, and formatLabel picks one of five by size index.
 */
package api.request;

import android.text.TextUtils;

import com.velviro.gadget.mypt.dto.nis.ThumbUrl;

import org.xmlpull.v1.XmlPullParser;

import app.model2.MediaItem;

import com.google.android.gms.maps.model.LatLng;

public class PhotoItem extends MediaItem {
    /**
     * Attribute names by position; the INDEX_ constants and the offsets in readFileInfo and
     * readCameraInfo must match this order. latitude and longitude appear twice: positions 37 and
     * 38 feed the camera-info pair, and 45 and 46 feed the private pair. Position 18 is null, and
     * no constant points at it.
     */
    private static final String[] ATTRIBUTE_NAMES = {
            "itemId", "fileName", "fileSize",
            "rotate", "resolution_w", "resolution_h",
            "fileFormat", "fileType", "motionSnapShot",
            "motionSnapShotVer", "motionSnapShotTheme",
            "shotDate", "createDate",
            "thumbUrl", "smallUrl", "mediumUrl",
            "largeUrl", "printUrl", null,

            "make", "model", "exposureTime",
            "fNumber", "exposureBiasValue", "flash",
            "focalLength", "whiteBalance", "whiteBalanceMode",
            "lightSource", "iso", "lensName",
            "pcFullName", "pcBaseName", "pcIsCustom",
            "pcIsMonochrome", "pcAdjustedType", "pcQuickSetting",
            "latitude", "longitude", "direction",
            "placeName", "caption", "captionFlg",
            "rating", "tag", "latitude",
            "longitude", "hidden"
    };
    protected static final int INDEX_ITEM_ID = 0;
    protected static final int INDEX_FILE_NAME = 1;
    /**
     * The chain below counts positions. INDEX_FILE_SIZE is 2, and adding 9 lands on shotDate at
     * 11, skipping rotate through motionSnapShotTheme, which readFileInfo reaches as offsets 1 to
     * 8.
     */
    protected static final int INDEX_FILE_SIZE = INDEX_FILE_NAME + 1;
    protected static final int INDEX_SHOT_DATE = INDEX_FILE_SIZE + 9;
    protected static final int INDEX_CREATE_DATE = INDEX_SHOT_DATE + 1;
    protected static final int INDEX_THUMB_URL = INDEX_CREATE_DATE + 1;
    protected static final int INDEX_THUMB_URLK = INDEX_THUMB_URL + 1;
    protected static final int INDEX_THUMB_URL1 = INDEX_THUMB_URLK + 1;
    protected static final int INDEX_THUMB_URL2 = INDEX_THUMB_URL1 + 1;
    protected static final int INDEX_PRINT_URL = INDEX_THUMB_URL2 + 1;
    /**
     * Adds 2 to step over the null at position 18, giving 19 for make.
     */
    protected static final int INDEX_MAKE = INDEX_PRINT_URL + 2;
    protected static final int INDEX_MODEL = INDEX_MAKE + 1;
    protected static final int INDEX_EXPOSURE_TIME_VALUE = INDEX_MODEL + 1;
    protected static final int INDEX_FNUMBER_VALUE = INDEX_EXPOSURE_TIME_VALUE + 1;
    protected static final int INDEX_EXPOSURE_COMPENSATION_VALUE = INDEX_FNUMBER_VALUE + 1;
    protected static final int INDEX_FLASH_VALUE = INDEX_EXPOSURE_COMPENSATION_VALUE + 1;
    protected static final int INDEX_FOCAL_LENGTH_VALUE = INDEX_FLASH_VALUE + 1;
    protected static final int INDEX_WHITE_BALANCE_VALUE = INDEX_FOCAL_LENGTH_VALUE + 1;
    /**
     * Adds 2 to step over whiteBalanceMode at 27, which readCameraInfo reads as
     * INDEX_WHITE_BALANCE_VALUE + 1; lightSource lands on 28.
     */
    protected static final int INDEX_LIGHT_SOURCE_VALUE = INDEX_WHITE_BALANCE_VALUE + 2;
    protected static final int INDEX_ISO_SPEED_RATINGS_VALUE = INDEX_LIGHT_SOURCE_VALUE + 1;
    protected static final int INDEX_LENS_NAME = INDEX_ISO_SPEED_RATINGS_VALUE + 1;
    protected static final int INDEX_PC_FULL_NAME = INDEX_LENS_NAME + 1;
    protected static final int INDEX_PC_BASE_NAME = INDEX_PC_FULL_NAME + 1;
    protected static final int INDEX_PC_IS_CUSTOM = INDEX_PC_BASE_NAME + 1;
    protected static final int INDEX_PC_IS_MONOCHROME = INDEX_PC_IS_CUSTOM + 1;
    protected static final int INDEX_PC_ADJUSTED_TYPE = INDEX_PC_IS_MONOCHROME + 1;
    protected static final int INDEX_PC_QUICK_SETTING = INDEX_PC_ADJUSTED_TYPE + 1;
    protected static final int INDEX_LATITUDE = INDEX_PC_QUICK_SETTING + 1;
    protected static final int INDEX_LONGITUDE = INDEX_LATITUDE + 1;
    protected static final int INDEX_DIRECTION = INDEX_LONGITUDE + 1;
    protected static final int INDEX_PLACE_NAME = INDEX_DIRECTION + 1;
    protected static final int INDEX_CAPTION = INDEX_PLACE_NAME + 1;
    protected static final int INDEX_CAPTION_FLAG = INDEX_CAPTION + 1;
    protected static final int INDEX_RATING = INDEX_CAPTION_FLAG + 1;
    protected static final int INDEX_TAG = INDEX_RATING + 1;
    /**
     * The second latitude and longitude names, at 45 and 46, are read by readLocationAndHidden.
     */
    protected static final int INDEX_LATITUDE_PRIVATE = INDEX_TAG + 1;
    protected static final int INDEX_LONGITUDE_PRIVATE = INDEX_LATITUDE_PRIVATE + 1;
    protected static final int INDEX_HIDDEN = INDEX_LONGITUDE_PRIVATE + 1;

    /**
     * Defaults are the not-read markers: -1 for numbers and NaN for coordinates; strings start
     * null.
     */
    protected String fileName;
    protected long fileSize = -1L;
    protected int rotate = -1;
    protected int resolutionW = -1;
    protected int resolutionH = -1;
    protected String fileFormat;
    protected String fileType;
    protected String motionSnapShot;
    protected String motionSnapShotVer;
    protected String motionSnapShotTheme;
    protected long shotDate = -1L;
    protected long createDate = -1L;
    protected String thumbUrl;
    protected String smallUrl;
    protected String mediumUrl;
    protected String largeUrl;
    protected String printUrl;

    protected String make;
    protected String model;
    protected String exposureTime;
    protected String fNumber;
    protected String exposureBiasValue;
    protected int flashValue = -1;
    protected String focalLength;
    protected int whiteBalance = -1;
    protected String whiteBalanceMode;
    protected int lightSource = -1;
    protected int iso = -1;
    protected String lensName;
    protected String pcFullName;
    protected String pcBaseName;
    protected String pcIsCustom;
    protected String pcIsMonochrome;
    protected String pcAdjustedType;
    protected String pcQuickSetting;
    protected float latitude = Float.NaN;
    protected float longitude = Float.NaN;
    protected float direction = Float.NaN;
    protected String placeName;
    protected String caption;
    protected int captionFlag = -1;
    protected int rating = -1;
    protected String tag;
    protected float latitudeAlt = Float.NaN;
    protected float longitudeAlt = Float.NaN;
    protected int hidden = -1;

    /**
     * Written only by setKey; the id from fromXml goes to the superclass constructor instead.
     */
    protected String key;
    /**
     * hasOverride and override are set only by setTitle; isCommentRead and getOwner read them.
     */
    protected boolean hasOverride;
    protected String override;
    /**
     * Set by clear() and never reset; it makes isDeleted() true and isReadOnly() false.
     */
    protected boolean hiddenFlagged = false;

    public PhotoItem(final String key) {
        super(65536, key);
    }

    /**
     * Reads only itemId, so an absent attribute gives a null key. Every other field keeps its
     * default until the read methods run.
     */
    public static PhotoItem fromXml(final XmlPullParser parser) {
        return new PhotoItem(readStringAttr(parser, INDEX_ITEM_ID));
    }

    // -1 when the attribute is absent, 1 when it equals expected, otherwise 0
    private static int readFlagAttr(XmlPullParser parser, int index, String expected) {
        String value = parser.getAttributeValue(null, ATTRIBUTE_NAMES[index]);
        return value != null ? expected.equals(value) ? 1 : 0 : -1;
    }

    /**
     * Absent, empty or unparsable text gives NaN. The int and long readers return -1 in the same
     * cases, so a parse failure and a missing attribute look the same.
     */
    private static float readFloatAttr(XmlPullParser parser, int i) {
        float result = Float.NaN;
        try {
            String raw = parser.getAttributeValue(null, ATTRIBUTE_NAMES[i]);
            if (!TextUtils.isEmpty(raw))
                result = Float.parseFloat(raw);
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    /**
     * Used for flash, whiteBalance, lightSource, iso, rating, rotate and the two resolution
     * fields; -1 is their not-read value.
     */
    private static int readIntAttr(XmlPullParser parser, int i) {
        int result = -1;
        try {
            String raw = parser.getAttributeValue(null, ATTRIBUTE_NAMES[i]);
            if (!TextUtils.isEmpty(raw))
                result = Integer.parseInt(raw);
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    private static long readLongAttr(XmlPullParser parser, int i) {
        long result = -1L;
        try {
            String raw = parser.getAttributeValue(null, ATTRIBUTE_NAMES[i]);
            if (!TextUtils.isEmpty(raw))
                result = Long.parseLong(raw);
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    /**
     * Returns null when the attribute is absent, as XmlPullParser does.
     */
    private static String readStringAttr(XmlPullParser parser, int i) {
        return parser.getAttributeValue(null, ATTRIBUTE_NAMES[i]);
    }

    @Override
    public String getDisplayName() {
        // The caption is used both when the flag is 1 and when it was never read (-1). Only an
        // explicit non-"1" flag falls back to getFileName().
        return (captionFlag != 0) ? caption : getFileName();
    }

    @Override
    public int getType() {
        return whiteBalance;
    }

    @Override
    public String getDescription() {
        return whiteBalanceMode;
    }

    /**
     * hidden is 1 only when the hidden attribute reads exactly true, and then no location is
     * reported. Otherwise either complete pair counts; for example, latitude 35.6 with longitude
     * 139.7 and no private pair gives true.
     */
    @Override
    public boolean hasLocation() {
        return hidden != 1 &&
                (!Float.isNaN(latitudeAlt) && !Float.isNaN(longitudeAlt)
                        || !Float.isNaN(latitude) && !Float.isNaN(longitude));
    }

    /**
     * Matches only the exact lowercase text video, the value setVideoType writes; a fileType read
     * from XML must match it exactly.
     */
    @Override
    public boolean isMovie() {
        return "video".equals(fileType);
    }

    @Override
    public boolean isNms() {
        return "nms".equals(fileFormat);
    }

    /**
     * True when the format text contains +sphere anywhere, whether or not isNms() holds.
     */
    @Override
    public boolean isHidden() {
        return fileFormat != null && fileFormat.contains("+sphere");
    }

    /**
     * Movies and nms items are read-only until clear() flags the item; after that this is false
     * for every item.
     */
    @Override
    public boolean isReadOnly() {
        return !hiddenFlagged && (isMovie() || isNms());
    }

    /**
     * Stores even a null value and still sets hasOverride, so isCommentRead() becomes true on any
     * call.
     */
    @Override
    public void setTitle(final String owner) {
        hasOverride = true;
        override = owner;
    }

    /**
     * Only sets the flag; no field is emptied.
     */
    @Override
    public void clear() {
        hiddenFlagged = true;
    }

    /**
     * True once clear() has marked the item.
     */
    @Override
    public boolean isDeleted() {
        return hiddenFlagged;
    }

    /**
     * An item kept on the service has no local file.
     */
    @Override
    public String getPath() {
        return null;
    }

    @Override
    public void setType(final int value) {
        rotate = value;
    }

    @Override
    public void setKey(final String value) {
        key = value;
    }

    @Override
    public boolean isCaptionFlag() {
        return captionFlag == 1;
    }

    public void setVideoType(final boolean hasVideo) {
        // isMovie() matches only the exact "video" string written here.
        fileType = hasVideo ? "video" : "image";
    }

    /**
     * Both timestamps are parsed as long; missing or non-numeric ones stay -1. getModifiedTime
     * returns shotDate and getSize returns createDate.
     */
    public void readDates(final XmlPullParser parser) {
        shotDate = readLongAttr(parser, INDEX_SHOT_DATE);
        createDate = readLongAttr(parser, INDEX_CREATE_DATE);
    }

    @Override
    public String getThumbnailUrl() {
        return caption;
    }

    /**
     * Reads every position from 19 to 40. Strings stay raw; flash, whiteBalance, lightSource and
     * iso are ints; latitude, longitude and direction are floats.
     */
    public void readCameraInfo(final XmlPullParser parser) {
        make = readStringAttr(parser, INDEX_MAKE);
        model = readStringAttr(parser, INDEX_MODEL);
        exposureTime = readStringAttr(parser, INDEX_EXPOSURE_TIME_VALUE);
        fNumber = readStringAttr(parser, INDEX_FNUMBER_VALUE);
        exposureBiasValue = readStringAttr(parser, INDEX_EXPOSURE_COMPENSATION_VALUE);
        flashValue = readIntAttr(parser, INDEX_FLASH_VALUE);
        focalLength = readStringAttr(parser, INDEX_FOCAL_LENGTH_VALUE);
        whiteBalance = readIntAttr(parser, INDEX_WHITE_BALANCE_VALUE);
        whiteBalanceMode = readStringAttr(parser, INDEX_WHITE_BALANCE_VALUE + 1);
        lightSource = readIntAttr(parser, INDEX_LIGHT_SOURCE_VALUE);
        iso = readIntAttr(parser, INDEX_ISO_SPEED_RATINGS_VALUE);
        lensName = readStringAttr(parser, INDEX_LENS_NAME);
        pcFullName = readStringAttr(parser, INDEX_PC_FULL_NAME);
        pcBaseName = readStringAttr(parser, INDEX_PC_BASE_NAME);
        pcIsCustom = readStringAttr(parser, INDEX_PC_IS_CUSTOM);
        pcIsMonochrome = readStringAttr(parser, INDEX_PC_IS_MONOCHROME);
        pcAdjustedType = readStringAttr(parser, INDEX_PC_ADJUSTED_TYPE);
        pcQuickSetting = readStringAttr(parser, INDEX_PC_QUICK_SETTING);
        latitude = readFloatAttr(parser, INDEX_LATITUDE);
        longitude = readFloatAttr(parser, INDEX_LONGITUDE);
        direction = readFloatAttr(parser, INDEX_DIRECTION);
        placeName = readStringAttr(parser, INDEX_PLACE_NAME);
    }

    @Override
    public String getOwner() {
        return override;
    }

    @Override
    public LatLng getLatLng() {
        // the pair getLatitude/getLongitude pick
        return Float.isNaN(getLatitude()) || Float.isNaN(getLongitude()) ? null : new LatLng(getLatitude(), getLongitude());
    }

    @Override
    public float getDirection() {
        return direction;
    }

    @Override
    public boolean isCommentRead() {
        return hasOverride;
    }

    /**
     * rating is read at INDEX_CAPTION_FLAG + 1, which is INDEX_RATING, position 43. captionFlag is
     * 1 only for the exact text 1, and getDisplayName and isCaptionFlag both depend on it.
     */
    public void readCaptionAndRating(final XmlPullParser parser) {
        caption = readStringAttr(parser, INDEX_CAPTION);
        captionFlag = readFlagAttr(parser, INDEX_CAPTION_FLAG, "1");
        rating = readIntAttr(parser, INDEX_CAPTION_FLAG + 1);
        tag = readStringAttr(parser, INDEX_TAG);
    }

    @Override
    public long getSize() {
        return createDate;
    }

    /**
     * hidden uses the flag reader with the expected text true: true gives 1, any other text gives
     * 0 and absence gives -1. hasLocation hides coordinates only for 1.
     */
    public void readLocationAndHidden(final XmlPullParser parser) {
        latitudeAlt = readFloatAttr(parser, INDEX_LATITUDE_PRIVATE);
        longitudeAlt = readFloatAttr(parser, INDEX_LONGITUDE_PRIVATE);
        hidden = readFlagAttr(parser, INDEX_HIDDEN, "true");
    }

    @Override
    public String getMimeType() {
        return exposureBiasValue;
    }

    /**
     * Offsets from INDEX_FILE_SIZE follow the array, from +1 for rotate at 3 up to +8 for
     * motionSnapShotTheme at 10. setType can overwrite rotate later.
     */
    public void readFileInfo(final XmlPullParser parser) {
        fileName = readStringAttr(parser, INDEX_FILE_NAME);
        fileSize = readLongAttr(parser, INDEX_FILE_SIZE);
        rotate = readIntAttr(parser, INDEX_FILE_SIZE + 1);
        resolutionW = readIntAttr(parser, INDEX_FILE_SIZE + 2);
        resolutionH = readIntAttr(parser, INDEX_FILE_SIZE + 3);
        fileFormat = readStringAttr(parser, INDEX_FILE_SIZE + 4);
        fileType = readStringAttr(parser, INDEX_FILE_SIZE + 5);
        motionSnapShot = readStringAttr(parser, INDEX_FILE_SIZE + 6);
        motionSnapShotVer = readStringAttr(parser, INDEX_FILE_SIZE + 7);
        motionSnapShotTheme = readStringAttr(parser, INDEX_FILE_SIZE + 8);
    }

    @Override
    public String getName() {
        return exposureTime;
    }

    /**
     * Fills the same five URL fields as readThumbUrls, from the ThumbUrl object; calling one after
     * the other keeps only the later values.
     */
    public void setThumbUrls(final ThumbUrl item) {
        thumbUrl = item.getUrl160120();
        smallUrl = item.getUrl320240();
        mediumUrl = item.getUrl640480();
        largeUrl = item.getUrl1024768();
        printUrl = item.getUrl16001200();
    }

    @Override
    public String getOwnerName() {
        return fNumber;
    }

    public void readThumbUrls(final XmlPullParser parser) {
        thumbUrl = readStringAttr(parser, INDEX_THUMB_URL);
        smallUrl = readStringAttr(parser, INDEX_THUMB_URLK);
        mediumUrl = readStringAttr(parser, INDEX_THUMB_URL1);
        largeUrl = readStringAttr(parser, INDEX_THUMB_URL2);
        printUrl = readStringAttr(parser, INDEX_PRINT_URL);
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public long getFileLength() {
        return fileSize;
    }

    @Override
    public int getWidth() {
        return flashValue;
    }

    @Override
    public String getCaption() {
        return focalLength;
    }

    /**
     * Index 0 to 4 selects the thumb, small, medium, large or print URL; any other index returns
     * null. A non-null rotation appends a query, so index 2 with rotation 90 gives the medium URL
     * followed by ?rot=90.
     */
    @Override
    public String formatLabel(final int index, final Integer rotation) {
        String rot = rotation != null ? "?rot=" + rotation : "";
        if (index != 0) {
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        if (index != 4) {
                            return null;
                        } else {
                            return new StringBuilder().append(printUrl).append(rot).toString();
                        }
                    } else {
                        return new StringBuilder().append(largeUrl).append(rot).toString();
                    }
                } else {
                    return new StringBuilder().append(mediumUrl).append(rot).toString();
                }
            } else {
                return new StringBuilder().append(smallUrl).append(rot).toString();
            }
        } else {
            return new StringBuilder().append(thumbUrl).append(rot).toString();
        }
    }

    @Override
    public String getLocation() {
        return lensName;
    }

    @Override
    public int getHeight() {
        return lightSource;
    }

    @Override
    public String getDate() {
        return make;
    }

    @Override
    public String getAlbumId() {
        return mediumUrl;
    }

    @Override
    public String getParentId() {
        return model;
    }

    @Override
    public String getSourceId() {
        return motionSnapShot;
    }

    @Override
    public String getEtag() {
        return motionSnapShotTheme;
    }

    @Override
    public String getMd5() {
        return motionSnapShotVer;
    }

    /**
     * Returns rating, which readCaptionAndRating leaves at -1 when it is absent or not a number.
     */
    @Override
    public int getOrientation() {
        return rating;
    }

    @Override
    public int getRotation() {
        return resolutionH;
    }

    @Override
    public int getDuration() {
        return resolutionW;
    }

    @Override
    public int getCount() {
        return rotate;
    }

    /**
     * Returns shotDate, which stays -1 until readDates finds a numeric value.
     */
    @Override
    public long getModifiedTime() {
        return shotDate;
    }

    @Override
    public String getExtension() {
        return tag;
    }

    // Readable getters for the fields that have no MediaItem getter (the old item info screen).

    public int getIso() {
        return iso;
    }

    public String getPcFullName() {
        return pcFullName;
    }

    public String getPcBaseName() {
        return pcBaseName;
    }

    public String getPcIsCustom() {
        return pcIsCustom;
    }

    public String getPcIsMonochrome() {
        return pcIsMonochrome;
    }

    public String getPcAdjustedType() {
        return pcAdjustedType;
    }

    public String getPcQuickSetting() {
        return pcQuickSetting;
    }

    public String getPlaceName() {
        return placeName;
    }

    /**
     * The itemGps pair when it has both coordinates, else the itemExif pair, as hasLocation()
     * counts them; NaN when neither pair is complete.
     */
    public float getLatitude() {
        return hasGpsPair() ? latitudeAlt : !Float.isNaN(longitude) ? latitude : Float.NaN;
    }

    /**
     * Mirrors getLatitude: the private pair first, else the camera-info longitude, but only when
     * its latitude is present.
     */
    public float getLongitude() {
        return hasGpsPair() ? longitudeAlt : !Float.isNaN(latitude) ? longitude : Float.NaN;
    }

    /**
     * Both private coordinates must be present; one alone does not count.
     */
    private boolean hasGpsPair() {
        return !Float.isNaN(latitudeAlt) && !Float.isNaN(longitudeAlt);
    }
}
