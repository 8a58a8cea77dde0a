/*
 * Serves as the base of the response wrappers, holding the status string and a SystemError object
 * read from the capitalized SystemError key. Each subclass inherits both beside its own payload.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class NisAPIResponse {
    @SerializedName("status")
    private String status;
    @SerializedName("SystemError")
    private SystemError systemError;

    public String getStatus() {
        return status;
    }

    public SystemError getSystemError() {
        return systemError;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSystemError(SystemError systemError) {
        this.systemError = systemError;
    }
}
