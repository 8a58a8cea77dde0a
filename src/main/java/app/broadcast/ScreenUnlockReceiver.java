/*
 * Keeps one process-wide receiver for the user-present broadcast, sent once the user gets past the
 * lock screen, and passes each one to registered listeners. register builds the shared instance
 * and its listener list before registering, so addListener, removeListener and isKeyguardLocked
 * only work between register and unregister.
 */
package app.broadcast;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public class ScreenUnlockReceiver
        extends BroadcastReceiver
{

    private static ScreenUnlockReceiver instance;

    private ArrayList<ScreenUnlockListener> listeners;

    private Context context;

    public static void addListener(ScreenUnlockListener listener)
    {
        instance.listeners.add(listener);
    }

    public static void register(Context context)
    {
        instance = new ScreenUnlockReceiver();
        instance.context = context;
        // The list exists only after register; adding or removing a listener earlier dereferences
        // a null instance.
        instance.listeners = new ArrayList<ScreenUnlockListener>();
        context.registerReceiver(instance, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    public static boolean isKeyguardLocked()
    {
        KeyguardManager km = (KeyguardManager)instance.context.getSystemService(Context.KEYGUARD_SERVICE);
        // Reports whether the keyguard currently restricts input, using the context saved at
        // register.
        return km.inKeyguardRestrictedInputMode();
    }

    public static void unregister()
    {
        instance.context.unregisterReceiver(instance);
        // Afterwards the static methods throw NullPointerException until register runs again.
        instance = null;
    }

    public static void removeListener(ScreenUnlockListener listener)
    {
        instance.listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        for (ScreenUnlockListener listener : this.listeners)
        {
            listener.onScreenUnlock();
        }
    }

    public interface ScreenUnlockListener
    {
        void onScreenUnlock();
    }
}
