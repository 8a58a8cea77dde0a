/*
 * Binder interface with one call that sends a telemetry payload.
 */
package telemetry.client;

import android.os.IInterface;

import app.service.TelemetryPayload;

public interface TelemetryService extends IInterface {
    void sendTelemetry(TelemetryPayload payload);
}
