package app.model;

/**
 * Sort keys of item lists; getValue() is the name the server uses.
 */
public enum SortBy {
    FileName("FileName"),
    UploadDate("UploadDate"),
    ShotDate("ShotDate"),
    CreateDate("CreateDate"),
    FileSize("FileSize"),
    FileFormat("FileFormat"),
    Rating("Rating"),
    UserOrder("UserOrder");

    private final String value;

    SortBy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Unknown or null values give UploadDate.
     */
    public static SortBy fromValue(String value) {
        for (SortBy sortBy : values()) {
            if (sortBy.value.equals(value)) {
                return sortBy;
            }
        }
        return UploadDate;
    }
}
