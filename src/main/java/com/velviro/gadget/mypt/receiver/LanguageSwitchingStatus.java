package com.velviro.gadget.mypt.receiver;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velviro.gadget.mypt.R;

/**
 * Broadcast receiver for monitoring language settings in the local device.
 * Once the language was switched, the notification channel and the notification channel group are created and registered again,
 * so that their names are taken from the strings of the current language.
 * Subject to devices which run on Android version 8.0 or later.
 * */

public class LanguageSwitchingStatus extends BroadcastReceiver {

    /**
     * Creates and registers the notification channel group and the notification channel.
     * @param context the application context.
     * @param intent the {@link Intent} of broadcasting; only the locale change action is handled.*/
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts delivered to this receiver are ignored, so channels are only
        // re-registered when the locale changes.
        if (!Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) return;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            //Creates a notification channel to be registered in the system.
            CharSequence chName = context.getString(R.string.notification_channel_name);
            int chImportance = NotificationManager.IMPORTANCE_LOW;
            // Registering a channel whose ID already exists updates its name rather than adding a
            // second channel, so the same ID must be kept.
            NotificationChannel ch = new NotificationChannel("NIS_Notify_Ch01", chName, chImportance);

            //Creates a notification channel group to be registered in the system.
            NotificationChannelGroup group = new NotificationChannelGroup("group_id_01", context.getString(R.string.notification_channel_group_name));
            // The group is registered before the channel so that the group ID set on the channel
            // refers to a group that already exists.
            if (manager != null) manager.createNotificationChannelGroup(group);
            // This ID must match the ID of the group created above.
            ch.setGroup("group_id_01");
            if (manager != null) manager.createNotificationChannel(ch);
        }
    }

}
