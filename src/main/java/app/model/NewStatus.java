/*
 * Each constant carries a fixed int that getValue returns, equal here to its ordinal.
 */
package app.model;

/**
 * "newStatus" of a notice.
 */
public enum NewStatus {
    OLD(0),
    NEW(1);

    private final int value;

    NewStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
