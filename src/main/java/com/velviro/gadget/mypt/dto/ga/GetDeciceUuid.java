package com.velviro.gadget.mypt.dto.ga;

/**
 * Answer of GenerateDeviceUuid.do: the status code and the new device UUID.
 */
public class GetDeciceUuid extends CommonResponse {
    private String deviceUuid;

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }
}
