package com.velviro.gadget.mypt.dto.nis;

import o0.c_2;

/**
 * Base type for the Res* responses. status and systemError are null until set.
 */
public class NisAPIResponse {
    @c_2("status")
    private String status;
    /**
     * The annotation string starts with a capital S: "SystemError".
     */
    @c_2("SystemError")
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
