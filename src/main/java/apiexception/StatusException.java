/*
 * Checked exception wrapping a Status; its message joins the status's c() and d() values with ":
 * ", using "" when d() is null.
 */
package apiexception;

import com.google.android.gms.common.api.Status;

public class StatusException extends Exception {
    /**
     * The status carried by this exception.
     */
    @Deprecated
    protected final Status status;
    public StatusException(Status status) {
        super(status.c() + ": " + (status.d() != null ? status.d() : ""));
        this.status = status;
    }
    public Status getStatus() {
        return status;
    }
}
