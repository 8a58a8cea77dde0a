package app.model;

/**
 * Sort direction. getValue() is the server's name ("asc"/"desc"), getKey() the name stored in
 * the preferences.
 */
public enum SortOrder {
    Asc("Asc", "asc"),
    Desc("Desc", "desc");

    private final String key;
    private final String value;

    SortOrder(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Unknown or null values give Asc.
     */
    public static SortOrder fromValue(String value) {
        for (SortOrder order : values()) {
            if (order.value.equals(value)) {
                return order;
            }
        }
        return Asc;
    }

    /**
     * Unknown or null keys give Asc.
     */
    public static SortOrder fromKey(String key) {
        for (SortOrder order : values()) {
            if (order.key.equals(key)) {
                return order;
            }
        }
        return Asc;
    }
}
