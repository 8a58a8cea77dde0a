/*
 * Keeps one process-wide receiver that tracks whether an active network is connected and whether
 * it is Wi-Fi, and tells registered listeners when connectivity flips. start creates the instance,
 * which reads the current state at once and then registers for connectivity broadcasts; every
 * later broadcast re-reads the state through onReceive. All static accessors go through the shared
 * instance, so they must be called between start and stop.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class ConnectivityReceiver
        extends BroadcastReceiver 
{

    /**
     * Shared by every static method; null until start and again after stop, when any static call
     * throws NullPointerException.
     */
    private static ConnectivityReceiver instance;

    private boolean connected;

    /**
     * 1 when the active network is Wi-Fi, otherwise 0, which also covers having no active network.
     */
    private int wifiState;

    private Context context;

    private ArrayList<NetworkStateListener> listeners;

    private ConnectivityReceiver(Context context)
    {
        this.context = context;
        listeners = new ArrayList<NetworkStateListener>();
        // Runs before registration with a null intent to seed connected and wifiState; the
        // listener list is still empty, so nobody is notified.
        onReceive(context, null);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }

    public static void addListener(NetworkStateListener listener)
    {
        instance.listeners.add(listener);
    }

    private void unregister()
    {
        context.unregisterReceiver(this);
    }

    public static void start(Context context)
    {
        instance = new ConnectivityReceiver(context);
    }

    public static boolean isNotWifi()
    {
        return instance.wifiState == 0;
    }

    public static boolean isConnected()
    {
        return instance.connected;
    }

    public static boolean isSimReady()
    {
        TelephonyManager manager = (TelephonyManager) instance.context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static void stop()
    {
        instance.unregister();
        instance = null;
    }

    public static void removeListener(NetworkStateListener listener)
    {
        instance.listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean connected = this.connected;
        // Uses the stored context rather than the parameter, so the constructor's null-intent call
        // works the same as a real broadcast.
        ConnectivityManager connMgr = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        this.connected = networkInfo != null && networkInfo.isConnected();
        wifiState = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
        // Listeners fire only when connected changes; a switch between Wi-Fi and mobile that stays
        // connected updates wifiState silently.
        if (connected != this.connected)
        {
            for (NetworkStateListener listener : this.listeners)
            {
                listener.onNetworkStateChanged(this.connected);
            }
        }
    }

    public interface NetworkStateListener
    {

        void onNetworkStateChanged(boolean connected);
    }
}
