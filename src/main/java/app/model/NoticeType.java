/*
 * Each constant carries a fixed int from 0 to 2, returned by getValue and matching its ordinal.
 */
package app.model;

/**
 * "noticeType" of a notice.
 */
public enum NoticeType {
    INFORMATION(0),
    MENTION(1),
    ACTIVITY(2);

    private final int value;

    NoticeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
