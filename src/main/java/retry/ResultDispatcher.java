/*
 * Turns the outcome of a finished Operation into a RetryEvent and hands it to ApiClient.schedule
 * with a delay, channel and attempt limit. create decides up front whether to listen at all. It
 * returns null when the client is disconnected, the global ServiceConfig is disabled, or the
 * call's own RetryConfig rejects it, and it records a start time only for time-based retries.
 * onComplete repeats the same config checks when the operation finishes, and schedules only if
 * they still pass.
 */
package retry;

import apiexception.StatusException;
import app.util.ArrayUtils;
import com.google.android.gms.common.api.Status;
import service.RetryConfig;
import service.RetryEvent;
import service.RetryableApi;
import service.ServiceConfig;
import service.ServiceConfigs;
import signature.SignatureInfo;
import tasks.Operation;
import tasks.OperationListener;

final class ResultDispatcher<T> implements OperationListener<T> {

    private final ApiClient client;
    private final ClientKey clientKey;
    /**
     * Zero means no start time was recorded; onComplete treats startTime > 0 as the time-based
     * flag.
     */
    private final long startTime;
    private final int requestId;

    static <T> ResultDispatcher<T> create(ApiClient client, int requestId, ClientKey clientKey) {
        if (client.isConnected()) {
            boolean timeBased = true;

            ServiceConfig config = ServiceConfigs.get().getConfig();
            if (config != null) {
                if (!config.isEnabled()) {
                    return null;
                }
                timeBased = config.isTimeBased();

                // RetryableApi であれば API ごとの設定を優先する
                ApiClient.ApiCall<?> call = client.getApiCall(clientKey);
                if (call != null && call.getApi().isRetryEnabled() && call.getApi() instanceof RetryableApi) {
                    RetryConfig retryConfig = getRetryConfig(call, requestId);
                    if (retryConfig == null) {
                        return null;
                    }
                    // resetAttempts runs only after getRetryConfig accepted the call, so the limit
                    // check used the count from before the reset.
                    call.resetAttempts();
                    timeBased = retryConfig.isDeadlineBased();
                }
            }

            // Without a ServiceConfig the retry is time-based by default.
            long startTime = timeBased ? System.currentTimeMillis() : 0;

            return new ResultDispatcher<>(client, requestId, clientKey, startTime);
        }
        return null;
    }

    private ResultDispatcher(ApiClient client, int requestId, ClientKey clientKey, long startTime) {
        this.client = client;
        this.requestId = requestId;
        this.clientKey = clientKey;
        this.startTime = startTime;
    }

    private static RetryConfig getRetryConfig(ApiClient.ApiCall<?> call, int requestId) {
        RetryConfig retryConfig = ((RetryableApi) call.getApi()).getRetryConfig();
        if (retryConfig != null) {
            boolean isRetry = retryConfig.isEnabled();
            if (isRetry) {
                int[] retryCodes = retryConfig.getRetryCodes();
                // A null code list accepts every requestId; otherwise requestId must appear in it.
                // Example: with limit 3, an attempt count of 3 gives null and a count of 2 returns
                // the config.
                isRetry = retryCodes == null || ArrayUtils.contains(retryCodes, requestId);
            }
            if (isRetry && call.getAttemptCount() < retryConfig.getLimit()) {
                return retryConfig;
            }
        }
        return null;
    }

    @Override
    public final void onComplete(Operation<T> task) {
        if (client.isConnected()) {
            boolean timeBased = startTime > 0;

            // デフォルトのパラメーター
            int delay = 5000;
            int channel = 0;
            int attempts = 100;

            // ServiceConfig のパラメーター
            ServiceConfig config = ServiceConfigs.get().getConfig();
            if (config != null) {
                if (!config.isEnabled()) {
                    return;
                }
                // Time-based only if a start time was recorded and the current config still asks
                // for it.
                timeBased &= config.isTimeBased();
                delay = config.getDelay();
                channel = config.getBackoff();
                attempts = config.getAttempts();

                // RetryableApi であれば API ごとの設定を優先する
                ApiClient.ApiCall<?> call = client.getApiCall(clientKey);
                if (call != null && call.getApi().isRetryEnabled() && call.getApi() instanceof RetryableApi) {
                    RetryConfig retryConfig = getRetryConfig(call, requestId);
                    if (retryConfig == null) {
                        return;
                    }
                    // The per-API settings replace timeBased and attempts but keep delay and
                    // channel from ServiceConfig.
                    timeBased = retryConfig.isDeadlineBased() && startTime > 0;
                    attempts = retryConfig.getLimit();
                }
            }

            int status;
            int signatureCode;
            // Success gives status 0 and signature code 0, and cancellation gives 100 and -1. A
            // StatusException gives s.c() and the code from s.b(), or -1 when s.b() is null. Any
            // other failure gives 101 and -1.
            if (task.isSuccessful()) {
                status = 0;
                signatureCode = 0;
            } else if (task.isCanceled()) {
                status = 100;
                signatureCode = -1;
            } else {
                Exception exception = task.getException();
                if (exception instanceof StatusException) {
                    Status s = ((StatusException) exception).getStatus();
                    status = s.c();
                    SignatureInfo sin = s.b();
                    signatureCode = sin == null ? -1 : sin.getCode();
                } else {
                    status = 101;
                    signatureCode = -1;
                }
            }

            // Both timestamps are sent as 0 when the retry is not time-based.
            client.schedule(
                    new RetryEvent(
                            requestId,
                            status,
                            signatureCode,
                            timeBased ? startTime : 0,
                            timeBased ? System.currentTimeMillis() : 0),
                    channel,
                    delay,
                    attempts
            );
        }
    }
}
