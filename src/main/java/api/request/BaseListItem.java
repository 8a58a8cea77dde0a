/*
 * Holds the shared state of browse-list entries and maps their numeric type codes to concrete
 * subclasses. Most MediaObject setters and getters are redirected onto these fields in pairs, so
 * the pairing, not the method name, decides what a call reads back; for example,
 * setDescriptionValue and getUrl both use sortField. Four setters decode HTML entities before
 * storing. Paging is tracked by pageIndex, where -1 means no page. refresh, markLoadable and
 * setViewMode flip the loadable flag that isDeleted reports.
 */
package api.request;

import app.model.ShareSettings;
import app.model2.MediaObject;
import app.util2.HtmlEntities;

public abstract class BaseListItem extends MediaObject {
    public static final Integer MODE_NONE = 0;
    public static final Integer MODE_ONE = 1;
    public static final Integer MODE_TWO = 2;
    public static final Integer MODE_THREE = 3;
    public static final Integer MODE_FOUR = 4;

    protected Integer sortBy = ShareSettings.MODE_301;
    protected Integer secondarySort = ShareSettings.ONE_MODE;
    protected boolean visible = true;
    protected boolean enabled;
    protected String encodedValue;
    protected String encodedKey;
    protected Integer filterMode = ShareSettings.MODE_TWO;
    protected String title;
    protected String encodedFilter = "";
    protected int viewMode;
    protected String encodedName = "";
    protected Integer sortOption = MODE_NONE;
    protected int pageSize;
    protected int itemCount;
    protected boolean loaded;
    /**
     * -1 means unset. getHeightValue reports it as 0, and isPrivate treats it as false.
     */
    protected int pageIndex = -1;
    protected String sortField;
    protected String sortOrder;
    protected long lastPosition = -1L;
    /**
     * Cleared by refresh(), set by markLoadable() and setViewMode(0), and read back through
     * isDeleted(). Several subclasses set it false in their constructors.
     */
    protected boolean loadable = true;
    protected boolean refreshing;
    protected boolean exclusive;
    protected String description;
    protected long timestamp;
    protected long expiry;

    protected String subtitle;
    protected String placeholder;
    protected String[] thumbUrls;

    protected BaseListItem(final int objType, final String key) {
        super(objType, key);
    }

    /**
     * Returns null for any code not listed. Codes 65549 to 65554 all create a DateGroupItem that
     * keeps the given code. The key reaches only FolderItem, AlbumItem, DateGroupItem,
     * ModelGroupItem, AlbumInfoList and DateSectionList; every other case ignores it. The codes
     * match those the shown subclasses pass to super, such as 65562 for AlbumInfoList.
     */
    public static BaseListItem createForType(final int type, final String key) {
        switch (type) {
            case 65536:
                return new LibraryListItem();
            case 65537:
                return new AllFolderListItem();
            case 65538:
                return new AllAlbumListItem();
            case 65539:
                return new AllItemListItem();
            case 65543:
                return new AddFolderItem();
            case 65544:
                return new AddAlbumItem();
            case 65545:
                return new MoveToRootItem();
            case 65546:
                return new NewAlbumList();
            case 65547:
                return new FolderItem(key);
            case 65548:
                return new AlbumItem(key);
            case 65549:
            case 65550:
            case 65551:
            case 65552:
            case 65553:
            case 65554:
                return new DateGroupItem(type, key);
            case 65555:
                return new ModelGroupItem(key);
            case 65556:
                return new CategoryListItem();
            case 65557:
                return new UnalbumedItemList();
            case 65558:
                return new ShotDateGroupList();
            case 65559:
                return new UploadDateGroupList();
            case 65560:
                return new ModelGroupListItem();
            case 65561:
                return new SharedAlbumList();
            case 65562:
                return new AlbumInfoList(key);
            case 65563:
                return new DateSectionList(key);
            case 65564:
                return new SnapBridgeList();
            default:
                return null;
        }
    }

    @Override
    public String getThumbnail() {
        return encodedName;
    }

    public void setSortOption(final Integer option) {
        sortOption = option;
    }

    @Override
    public boolean isCached() {
        return enabled;
    }

    /**
     * A mode of 0 also deletes files and marks the entry loadable; any other mode only stores the
     * value. setWidth writes the same field, but in this base class it has no side effect.
     */
    public void setViewMode(final int mode) {
        viewMode = mode;
        if (mode == 0) {
            deleteFiles();
            markLoadable();
        }
    }

    @Override
    public Integer getRotation() {
        return secondarySort;
    }

    @Override
    public String getDescription() {
        return encodedKey;
    }

    @Override
    public String getName() {
        return encodedValue;
    }

    @Override
    public String getCaption() {
        return placeholder;
    }

    @Override
    public String getLocation() {
        return subtitle;
    }

    @Override
    public String getUrl() {
        return sortField;
    }

    @Override
    public String getOwner() {
        return sortOrder;
    }

    @Override
    public String[] getTags() {
        return thumbUrls;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    /**
     * Both are reset together, so isPrivate() and isDeleted() read false until setHeight or
     * markLoadable runs.
     */
    @Override
    public void refresh() {
        loadable = false;
        pageIndex = -1;
    }

    /**
     * True only when the subclass reports visible and a page has been set through setHeight. The
     * base isVisible() is always false, so an entry without an override never qualifies.
     */
    @Override
    public boolean isPrivate() {
        return isVisible() && pageIndex != -1;
    }

    /**
     * itemCount is written by setOrientation; AlbumInfoList sets it to 1.
     */
    @Override
    public boolean isShared() {
        return getItemCount() == 1;
    }

    @Override
    public boolean isPlayable() {
        return "ShotDate".equals(sortField);
    }

    @Override
    public boolean isStarred() {
        return "UploadDate".equals(sortField);
    }

    @Override
    public boolean isDeleted() {
        return loadable;
    }

    /**
     * Stores only. Subclasses such as AlbumInfoList add file and loadable handling on top.
     */
    @Override
    public void setWidth(final int value) {
        viewMode = value;
    }

    @Override
    public void setHeight(final int value) {
        pageIndex = value;
    }

    @Override
    public void setSize(final long value) {
        lastPosition = value;
    }

    @Override
    public void setTitle(final String value) {
        title = value;
    }

    /**
     * setPath, setCreator, setExtension and setMimeTypeValue decode entities before storing: the
     * first two decode named entities, the last two numeric ones. The decoded text comes back from
     * getSourceId, getThumbnail, getDescription and getName.
     */
    @Override
    public void setPath(final String value) {
        encodedFilter = HtmlEntities.unescapeNamedEntities(value);
    }

    @Override
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void setRotation(final Integer value) {
        sortBy = value;
    }

    @Override
    public void setPrivate(final boolean value) {
        loaded = value;
    }

    @Override
    public void setShared(final boolean value) {
        visible = value;
    }

    @Override
    public void setDuration(final Integer value) {
        filterMode = value;
    }

    @Override
    public void setStarred(final boolean value) {
        refreshing = value;
    }

    /**
     * Returns sortOption as set by setSortOption; the timestamp field is returned by getSize
     * instead.
     */
    @Override
    public Integer getTimestamp() {
        return sortOption;
    }

    @Override
    public void setPlayable(final boolean value) {
        exclusive = value;
    }

    @Override
    public void setOwner(final String owner) {
        description = owner;
    }

    /**
     * Delegates, so subclasses that override getMimeType, such as SharedAlbumList, change both
     * labels at once.
     */
    @Override
    public String getMimeTypeValue() {
        return getMimeType();
    }

    @Override
    public void setCreator(final String creator) {
        encodedName = HtmlEntities.unescapeNamedEntities(creator);
    }

    @Override
    public void setDeleted(final boolean value) {
        enabled = value;
    }

    @Override
    public int getWidthValue() {
        return viewMode;
    }

    @Override
    public void setCount(final Integer value) {
        secondarySort = value;
    }

    /**
     * Maps the unset marker -1 to 0; any page set through setHeight is returned as is.
     */
    @Override
    public int getHeightValue() {
        return pageIndex == -1 ? 0 : pageIndex;
    }

    @Override
    public void setExtension(final String value) {
        encodedKey = HtmlEntities.unescapeNumericEntities(value);
    }

    @Override
    public long getModifiedTime() {
        return lastPosition;
    }

    @Override
    public void setOrientation(final int value) {
        itemCount = value;
    }

    @Override
    public String getMimeType() {
        return title;
    }

    @Override
    public void setMimeTypeValue(final String value) {
        encodedValue = HtmlEntities.unescapeNumericEntities(value);
    }

    @Override
    public String getSourceId() {
        return encodedFilter;
    }

    @Override
    public void setLocationValue(final String value) {
        placeholder = value;
    }

    @Override
    public long getSize() {
        return timestamp;
    }

    @Override
    public void setCaptionValue(final String value) {
        subtitle = value;
    }

    @Override
    public Integer getDuration() {
        return sortBy;
    }

    @Override
    public void setDescriptionValue(final String value) {
        sortField = value;
    }

    @Override
    public boolean isUploaded() {
        return loaded;
    }

    @Override
    public void setUrlValue(final String value) {
        sortOrder = value;
    }

    @Override
    public boolean isDownloaded() {
        return visible;
    }

    /**
     * Stores the array as passed; a call with no arguments stores a zero-length array, not null.
     */
    @Override
    public void setTags(final String... value) {
        thumbUrls = value;
    }

    @Override
    public Integer getAlbumId() {
        return filterMode;
    }

    @Override
    public boolean isStarredValue() {
        return refreshing;
    }

    @Override
    public void markLoadable() {
        loadable = true;
    }

    @Override
    public boolean isPlayableValue() {
        return exclusive;
    }

    @Override
    public String getThumbnailUrlValue() {
        return description;
    }

    @Override
    public void setThumbnailUrlValue(final String value) {
        description = value;
    }

    /**
     * Same field as getUrl. sortField is what isVisible, isPlayable and isStarred compare.
     */
    @Override
    public String getDescriptionValue() {
        return sortField;
    }

    @Override
    public String getUrlValue() {
        return sortOrder;
    }

    @Override
    public Integer getOrientation() {
        return itemCount;
    }

    /**
     * Forgets the entries read so far: page, count and thumbnails.
     */
    @Override
    public void clear() {
        pageIndex = -1;
        viewMode = 0;
        thumbUrls = null;
    }

    public int getItemCount() {
        return itemCount;
    }

}
