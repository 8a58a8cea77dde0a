/*
 * Checked API error whose code comes from an all-digit message. For example, "403" gives 403,
 * while empty or non-numeric messages give -1.
 */
package net.ellazo;

import android.text.TextUtils;

public class ApiException extends Exception {

    private int code;

    public ApiException(final String detailMessage) {
        super(detailMessage);
        code = (TextUtils.isEmpty(detailMessage) || !TextUtils.isDigitsOnly(detailMessage))
                ? -1
                : Integer.parseInt(detailMessage);
    }

    public int getCode() {
        return code;
    }
}
