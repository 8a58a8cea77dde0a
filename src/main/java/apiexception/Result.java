package apiexception;

import com.google.android.gms.common.api.Status;

/**
 * A result carrying a {@link Status}.
 */
public interface Result {

    /**
     * Returns the {@link Status} of this result.
     */
    Status getStatus();
}
