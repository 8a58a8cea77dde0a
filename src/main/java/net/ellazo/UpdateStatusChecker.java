/*
 * Fetches the server's update status as an RxJava Observable. Each subscription issues a GET,
 * reads the "updateStatus" string from the JSON reply and emits it, then completes.
 * parseUpdateStatus falls back to "99" when the field is absent or reading fails with an
 * IOException.
 */
package net.ellazo;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import app.util2.HttpSession;
import app.util2.ServerUrls;

import rx.Observable;
import rx.Subscriber;

public class UpdateStatusChecker {
    private static String parseUpdateStatus(final InputStream body) throws UnsupportedEncodingException {
        final JsonReader reader = new JsonReader(new InputStreamReader(body, "UTF-8"));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                // Returns on the first "updateStatus" key; the values of other keys are skipped. A
                // non-string value makes nextString throw an IllegalStateException, which is not
                // an IOException, so it reaches the subscriber's onError.
                if (name.equals("updateStatus")) {
                    return reader.nextString();
                }
                reader.skipValue();
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return "99"; // for format error
    }

    public static Observable<String> fetchUpdateStatus() {
        // The work runs on whichever thread subscribes, because nothing here switches schedulers.
        // It repeats in full for every subscription.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                // Each subscription creates its own HttpSession, which is opened and closed within
                // this call.
                final HttpSession session = new HttpSession();
                boolean failed = false;
                try {
                    final HttpURLConnection conn = session.open("GET", ServerUrls.getUpdateStatusUrl());
                    final int resp = conn.getResponseCode();
                    // A status outside 200–399 emits nothing, yet onCompleted still fires, so the
                    // subscriber sees an empty sequence.
                    if (HttpURLConnection.HTTP_OK <= resp && resp < HttpURLConnection.HTTP_BAD_REQUEST) {

                        final String updateStatus = parseUpdateStatus(conn.getInputStream());
                        if (updateStatus.equals("0")) {
                        } else if (updateStatus.equals("1")) {
                        }
                        subscriber.onNext(updateStatus);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    failed = true;
                    subscriber.onError(e);
                } finally {
                    try {
                        // A failure while closing is reported through onError unless one was already reported.
                        session.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (!failed) {
                            failed = true;
                            subscriber.onError(ex);
                        }
                    }
                }
                // Called only when no error was reported.
                if (!failed) {
                    subscriber.onCompleted();
                }
            }
        });
    }
}
