/*
 * Holds the status code and fault code shared by the response classes that extend it; both are
 * plain fields read and set through accessors.
 */
package com.velviro.gadget.mypt.dto.ga;

public class CommonResponse {
    private int statusCode;
    private String faultCode;

    public String getFaultCode() {
        return faultCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
