/*
 * Sends telemetry payloads to a bound remote service. A shared ApiDescriptor ties the API name to
 * TelemetryClientFactory and a client key. sendTelemetry submits a call that takes the service
 * interface from the connected client, sends the payload, and completes the task with null.
 */
package telemetry.client;

import android.content.Context;

import apiclient.ApiClient;
import apiclient.ApiDescriptor;

import app.service.TelemetryLogger;
import app.service.TelemetryPayload;

import base.Features;

import retry.ApiCall;

import tasks.Task;

public final class TelemetryClient extends ApiClient<ApiDescriptor.Options.NoOptions> implements TelemetryLogger {
    private static final ApiDescriptor.ClientKey<TelemetryServiceClient> CLIENT_KEY = new ApiDescriptor.ClientKey<>();
    private static final ApiDescriptor.ClientBuilder<TelemetryServiceClient, ApiDescriptor.Options.NoOptions> CLIENT_BUILDER = new TelemetryClientFactory();
    private static final ApiDescriptor<ApiDescriptor.Options.NoOptions> API = new ApiDescriptor<>("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);

    public TelemetryClient(Context context) {
        super(context, API, ApiDescriptor.Options.NO_OPTIONS, ApiClient.Settings.DEFAULT);
    }

    @Override
    public final Task<Void> sendTelemetry(TelemetryPayload payload) {
        return submit(ApiCall.builder()
                .setFeatures(Features.TELEMETRY)
                .setAutoResolve(false)
                .setExecutor((client, completionSource) -> {
                    ((TelemetryService) client.getService()).sendTelemetry(payload);
                    // The task completes as soon as the call returns, and its result is always
                    // null.
                    completionSource.setResult(null);
                })
                .build());
    }
}
