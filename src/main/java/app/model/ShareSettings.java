package app.model;

import com.velviro.gadget.mypt.R;

import java.io.Serializable;

/**
 * What a share sends: the album or items, its page settings (design, layout, expiry) and the
 * mail or app it goes to. Passed between screens in Intents and Bundles.
 */
public class ShareSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Layout values. */
    public static final int ZERO_MODE = 0;
    public static final int ONE_MODE = 1;
    /** Expiry: none. */
    public static final int MODE_TWO = 2;
    /** Expiry values other than none. */
    public static final int DEFAULT_MODE = 0;
    public static final int DEFAULT_ALT_MODE = 1;
    /** Page designs. */
    public static final int MODE_300 = 300;
    public static final int MODE_301 = 301;
    public static final int MODE_302 = 302;
    public static final int MODE_303 = 303;

    /** Which of the share URLs is shown; the order is that of the URL choice list. */
    public enum ShareMode {
        Short,
        Original;

        /** Out-of-range ordinals give Short. */
        public static ShareMode fromOrdinal(int ordinal) {
            ShareMode[] modes = values();
            return ordinal >= 0 && ordinal < modes.length ? modes[ordinal] : Short;
        }

        public static int getLabelResId(ShareMode mode) {
            return mode == Original ? R.string.share_url_original : R.string.share_url_short;
        }
    }
    /** ID of the shared album (the album the share page shows). */
    private String title;
    /** ID of the item when one posted item is shared, else null. */
    private String originalUrl;
    /** Name of the shared album. */
    private String message;
    /** Layout of the share page (ZERO_MODE, ONE_MODE). */
    private Integer displayMode = ONE_MODE;
    /** Design of the share page (MODE_300 to MODE_303). */
    private Integer mode = MODE_301;
    /** Password of the share page, empty for none. */
    private String note = "";
    /** Image size offered on the share page. */
    private String source;
    /** Download allowed. */
    private boolean sharedFlag;
    /** Map information shown. */
    private boolean hiddenFlag;
    /** Initial display setting. */
    private boolean visibleFlag;
    /** GPS log information shown. */
    private boolean enabledFlag;
    /** Shooting information (EXIF) shown. */
    private boolean autoFlag;
    /** Expiry setting (MODE_TWO: none). */
    private Integer level = MODE_TWO;
    /** Credit name. */
    private String extraText = "";
    /** True when the expiry is sent in a second request. */
    private boolean notifyFlag;
    /** Number of shared items. */
    private int pageNumber;
    /** One posted item is shared. */
    private boolean pageFlag;
    /** Package of the app the share goes to (empty: mail from this app), null when unset. */
    private String format;
    /** Mail addresses the share goes to. */
    private String toAddress;
    /** Subject of the share mail. */
    private String qrCodeUrl;
    /** Body of the share mail. */
    private String searchText;
    /** URL of the share page (from the server). */
    private String imageUrl;
    /** Embedded URL of the share page (from the server). */
    private String shareLink;
    /** JPEG attached to the share mail. */
    private byte[] attachment;
    /** App the share goes to, null for mail. */
    private String shareAppPackageName;
    /** Items shared. */
    private String[] itemIds;
    /** Date of the share (yyyy/MM/dd). */
    private String date;
    /** Comment of the share. */
    private String comment;

    // The share-app screens name some of the fields differently.

    /** Album shared (the page's album ID). */
    public void setAlbumId(String albumId) {
        this.title = albumId;
    }

    /** Name of the shared album. */
    public void setAlbumName(String albumName) {
        this.message = albumName;
    }

    /** Mail addresses the share goes to. */
    public void setAddress(String address) {
        this.toAddress = address;
    }

    /** Subject of the share mail. */
    public void setSubject(String subject) {
        this.qrCodeUrl = subject;
    }

    /** Body of the share mail. */
    public void setBody(String body) {
        this.searchText = body;
    }

    /** Password of the share page. */
    public void setPassword(String password) {
        this.note = password;
    }

    /** Image size offered on the share page (original, originaljpeg, print, screen). */
    public void setImageSize(String imageSize) {
        this.source = imageSize;
    }

    public void setAllowDownload(boolean allowDownload) {
        this.sharedFlag = allowDownload;
    }

    /** Removing the location hides the map information. */
    public void setRemoveLocation(boolean removeLocation) {
        this.hiddenFlag = !removeLocation;
    }

    /** True when one posted item is shared rather than an album. */
    public boolean isPageFlag() {
        return pageFlag;
    }

    public void setPageFlag(boolean pageFlag) {
        this.pageFlag = pageFlag;
    }

    /** Number of shared items as shown on the screens. */
    public String getPageNumberText() {
        return String.valueOf(pageNumber);
    }

    /**
     * True when the share stays in this app (empty target package): the share is then sent by
     * mail.
     */
    public boolean isFormatNone() {
        return format != null && format.isEmpty();
    }

    /** Forgets the share target, so no mail is sent with the share. */
    public void resetFormat() {
        format = null;
    }

    /** The package of the app the share goes to; empty for a share by mail from this app. */
    public void setFormatFromString(String packageName) {
        this.format = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(Integer displayMode) {
        this.displayMode = displayMode;
    }

    public Integer getMode() {
        return mode;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isSharedFlag() {
        return sharedFlag;
    }

    public void setSharedFlag(boolean sharedFlag) {
        this.sharedFlag = sharedFlag;
    }

    public boolean isHiddenFlag() {
        return hiddenFlag;
    }

    public void setHiddenFlag(boolean hiddenFlag) {
        this.hiddenFlag = hiddenFlag;
    }

    public boolean isVisibleFlag() {
        return visibleFlag;
    }

    public void setVisibleFlag(boolean visibleFlag) {
        this.visibleFlag = visibleFlag;
    }

    public boolean isEnabledFlag() {
        return enabledFlag;
    }

    public void setEnabledFlag(boolean enabledFlag) {
        this.enabledFlag = enabledFlag;
    }

    public boolean isAutoFlag() {
        return autoFlag;
    }

    public void setAutoFlag(boolean autoFlag) {
        this.autoFlag = autoFlag;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getExtraText() {
        return extraText;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public boolean isNotifyFlag() {
        return notifyFlag;
    }

    public void setNotifyFlag(boolean notifyFlag) {
        this.notifyFlag = notifyFlag;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public void setQrCodeUrl(String qrCodeUrl) {
        this.qrCodeUrl = qrCodeUrl;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public byte[] getAttachment() {
        return attachment;
    }

    public void setAttachment(byte[] attachment) {
        this.attachment = attachment;
    }

    public String getShareAppPackageName() {
        return shareAppPackageName;
    }

    /** The share-app screens' name of the share target (format): none is the service's mail. */
    public void setShareAppPackageName(String shareAppPackageName) {
        this.shareAppPackageName = shareAppPackageName;
        this.format = shareAppPackageName == null ? "" : shareAppPackageName;
    }

    public String[] getItemIds() {
        return itemIds;
    }

    public void setItemIds(String[] itemIds) {
        this.itemIds = itemIds;
        this.pageNumber = itemIds == null ? 0 : itemIds.length;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
