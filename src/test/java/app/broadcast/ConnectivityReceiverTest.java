/*
 * Checks with Robolectric that ConnectivityReceiver follows connectivity broadcasts. The network
 * helper sets the active network on the shadow ConnectivityManager, sends CONNECTIVITY_ACTION and
 * idles the main looper, so the receiver has already run when the assertions read its state. The
 * test expects listeners to hear only changes of the connected flag, not changes of network type.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    private void network(NetworkInfo.DetailedState state, int type) {
        // The CONNECTED detailed state maps to State.CONNECTED and any other to DISCONNECTED; the
        // subtype is 0 and the network is marked available.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, type, 0,
            true, state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper; idling it runs them now.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void listenersHearOnlyChangesOfConnected() {
        // MyptApplication started the receiver.
        network(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI);
        List<Boolean> heard = new ArrayList<>();
        // The listener is added after the first broadcast, so that connection is not heard.
        ConnectivityReceiver.addListener(heard::add);
        assertTrue(ConnectivityReceiver.isConnected());
        assertFalse(ConnectivityReceiver.isNotWifi());

        network(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE);
        assertTrue(ConnectivityReceiver.isNotWifi());
        network(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE);
        assertFalse(ConnectivityReceiver.isConnected());
        network(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI);

        // Moving from wifi to mobile stays connected and is not heard; the disconnect adds false
        // and the wifi reconnect adds true.
        assertEquals(List.of(false, true), heard);
    }
}
