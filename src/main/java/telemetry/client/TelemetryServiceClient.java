/*
 * Binds to the remote telemetry service. It names the service interface and the start action,
 * requires binding, and turns the returned binder into a TelemetryService. A fixed constant goes
 * to the base constructor and a fixed minimum version is reported, both unchanged.
 */
package telemetry.client;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.service.ClientSettings;
import app.service.ServiceClient;

import base.Features;

import retry.ConnectionCallbacks;
import retry.ConnectionFailedListener;

import signature.Feature;

public final class TelemetryServiceClient extends ServiceClient {
    public TelemetryServiceClient(Context context, Looper looper, ClientSettings settings, ConnectionCallbacks callbacks, ConnectionFailedListener failedListener) {
        super(context, looper, 270, settings, callbacks, failedListener);
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean isBindRequired() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203390000;
    }

    @Override
    protected final IInterface asInterface(IBinder iBinder) {
        // A null binder gives null. A binder whose local interface already implements
        // TelemetryService is used directly; otherwise calls go through TelemetryServiceProxy.
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return queryLocalInterface instanceof TelemetryService ? (TelemetryService) queryLocalInterface : new TelemetryServiceProxy(iBinder);
    }

    @Override
    public final Feature[] getApiFeatures() {
        return Features.ALL;
    }
}
