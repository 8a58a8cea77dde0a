package app.util2;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The one OkHttp client of the app, so that all requests share its connection pool. The
 * timeouts are those of HttpSession.
 */
public class HttpClientHolder {

    private static OkHttpClient client;

    public static synchronized void init() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
        }
    }

    public static synchronized OkHttpClient getClient() {
        init();
        return client;
    }
}
