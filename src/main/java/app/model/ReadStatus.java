/*
 * Each constant carries a fixed int that getValue returns: UNREAD gives 0, READ gives 1.
 */
package app.model;

/**
 * "readStatus" of a notice.
 */
public enum ReadStatus {
    UNREAD(0),
    READ(1);

    private final int value;

    ReadStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
