package apiexception;

import com.google.android.gms.common.api.Status;

/**
 * Exception for API errors that include a status.
 *
 */
public class ApiStatusException extends StatusException {

  public ApiStatusException(Status status) {
    // Message format and the stored status both come from StatusException.
    super(status);
  }

}
