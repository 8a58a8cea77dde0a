/*
 * Exception holding a server status text, kept both as its message and in reason for getReason.
 */
package app.sync;

public class ServerStatusException extends Exception {

    private String reason;

    public ServerStatusException(String reason) {
        super(reason);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
