/*
 * Plain data holder for one record: type, path, title and status, plus either file names with
 * visibility, quality and hash, or thumbnails with description and tags. Each constructor fills
 * one of these two groups and derives flag from it. Setters let callers fill or change any field
 * afterwards, and the class does no I/O.
 */
package app.model2;

public class TransferRecord {

    private boolean enabled;
    private String description;
    private int flag;
    private int[] frameIndexes;
    private int order;
    private String path;
    private int quality;
    private int status;
    private String[] tagNames;
    private String[] thumbnails;
    private String title;
    private long size;
    private String[] names;
    private String hash;
    private int type;
    /**
     * Starts at -1 rather than 0, so a record whose timestamp was never set differs from one set
     * to zero.
     */
    private long timestamp = -1L;
    private int visibility;

    public TransferRecord() {
    }

    public TransferRecord(int type, String[] names, int visibility, int quality, String hash, int status, String path, String title, int order) {
        this.type = type;
        // The array is kept by reference, so later changes the caller makes to it show up here.
        this.names = names;
        this.visibility = visibility;
        this.quality = quality;
        this.hash = hash;
        this.status = status;
        this.path = path;
        this.title = title;
        this.order = order;
        // Flag is 1 when visibility is 0 and 2 for any other value; visibility 3, for example,
        // gives flag 2. setVisibility does not recompute it later.
        this.flag = visibility == 0 ? 1 : 2;
    }

    public TransferRecord(int type, String[] thumbnails, int status, String path, String title, boolean enabled, String description, String[] tagNames) {
        this.type = type;
        this.thumbnails = thumbnails;
        this.status = status;
        this.path = path;
        this.title = title;
        this.enabled = enabled;
        // Descriptions longer than 400 chars keep only their first 400; a 450-char text keeps
        // indices 0 to 399. Null and shorter text are stored unchanged, and length counts UTF-16
        // chars.
        this.description = description != null && description.length() > 400 ? description.substring(0, 400) : description;
        // This constructor always sets flag to 0, distinct from the 1 or 2 the other constructor
        // assigns.
        this.flag = 0;
        this.tagNames = tagNames;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setTagNames(String[] tagNames) {
        this.tagNames = tagNames;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int[] getFrameIndexes() {
        return this.frameIndexes;
    }

    public String[] getThumbnails() {
        return this.thumbnails;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getOrder() {
        return this.order;
    }

    public int getVisibility() {
        return this.visibility;
    }

    public String getPath() {
        return this.path;
    }

    public int getStatus() {
        return this.status;
    }

    public String[] getNames() {
        return this.names;
    }

    public int getType() {
        return this.type;
    }

    public long getSize() {
        return this.size;
    }

    public String getHash() {
        return this.hash;
    }

    public int getQuality() {
        return this.quality;
    }

    public int getFlag() {
        return this.flag;
    }

    public String[] getTagNames() {
        return this.tagNames;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        // Applies the same 400-char cut as the constructor, so the limit holds whichever way the
        // description is set.
        this.description = description != null && description.length() > 400 ? description.substring(0, 400) : description;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFrameIndexes(int[] frameIndexes) {
        this.frameIndexes = frameIndexes;
    }

    public void setThumbnails(String[] thumbnails) {
        this.thumbnails = thumbnails;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
