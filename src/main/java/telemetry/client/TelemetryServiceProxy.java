/*
 * Sends sendTelemetry across the binder as transaction 1, writing the payload into a parcel
 * obtained from the base proxy.
 */
package telemetry.client;

import android.os.IBinder;
import android.os.Parcel;

import app.service.TelemetryPayload;

import base.BaseProxy;
import base.SafeParcelHelper;

public final class TelemetryServiceProxy extends BaseProxy implements TelemetryService {
    TelemetryServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    @Override
    public final void sendTelemetry(TelemetryPayload payload) {
        Parcel parcel = obtainParcel();
        SafeParcelHelper.writeParcelable(parcel, payload);
        transact(1, parcel);
    }
}
