/*
 * Receives an API result code with its GetDeciceUuid value.
 */
package net.ellazo;

import app.model.ApiResult;

import com.velviro.gadget.mypt.dto.ga.GetDeciceUuid;

public interface DeviceUuidCallback {

    void onResult(final ApiResult.ResultCode result, final GetDeciceUuid value);
}
