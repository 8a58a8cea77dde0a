/*
 * Builds the TelemetryServiceClient for the descriptor and passes the settings and callbacks
 * through; the options object is ignored.
 */
package telemetry.client;

import android.content.Context;
import android.os.Looper;

import apiclient.ApiDescriptor;

import app.service.ClientSettings;

import retry.ConnectionCallbacks;
import retry.ConnectionFailedListener;

final class TelemetryClientFactory extends ApiDescriptor.ClientBuilder {
    TelemetryClientFactory() {
    }

    @Override
    public final ApiDescriptor.Client newClient(Context context, Looper looper, ClientSettings settings, Object options, ConnectionCallbacks callbacks, ConnectionFailedListener failedListener) {
        return new TelemetryServiceClient(context, looper, settings, callbacks, failedListener);
    }
}
