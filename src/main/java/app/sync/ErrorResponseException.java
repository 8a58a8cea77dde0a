/*
 * Carries a numeric server error code. It is built either from an int or from a string that gives
 * -1 when it is empty, null or not all digits.
 */
package app.sync;

import android.text.TextUtils;

public class ErrorResponseException extends Exception {

    private int errorCode;

    public ErrorResponseException(int errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorResponseException(String errorCode) {
        super(errorCode);
        this.errorCode = (TextUtils.isEmpty(errorCode) || !TextUtils.isDigitsOnly(errorCode)) ? -1 : Integer.parseInt(errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
