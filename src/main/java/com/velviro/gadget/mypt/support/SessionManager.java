package com.velviro.gadget.mypt.support;

import android.text.TextUtils;

import com.velviro.gadget.mypt.datastore.DataCache;

import java.util.ArrayList;

import app.broadcast.ConnectivityReceiver;
import app.model2.AuthPreferences;
import app.model2.AuthSession;

/**
 * State of the login and of the network for the screens. Network changes reported by
 * ConnectivityReceiver are passed on to the registered AccountListeners.
 */
public final class SessionManager {

    private static final ArrayList<AccountListener> listeners = new ArrayList<AccountListener>();

    private static final ConnectivityReceiver.NetworkStateListener forwarder =
            new ConnectivityReceiver.NetworkStateListener() {
                @Override
                public void onNetworkStateChanged(boolean connected) {
                    for (AccountListener listener : new ArrayList<AccountListener>(listeners)) {
                        listener.onDataChanged(connected);
                    }
                }
            };

    private SessionManager() {
    }

    public static synchronized void addListener(AccountListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        if (listeners.isEmpty()) {
            ConnectivityReceiver.addListener(forwarder);
        }
        listeners.add(listener);
    }

    public static synchronized void removeListener(AccountListener listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            ConnectivityReceiver.removeListener(forwarder);
        }
    }

    public static void register(AccountListener listener) {
        addListener(listener);
    }

    public static void unregister(AccountListener listener) {
        removeListener(listener);
    }

    public static void addAccountListener(AccountListener listener) {
        addListener(listener);
    }

    public static void removeAccountListener(AccountListener listener) {
        removeListener(listener);
    }

    public static boolean isConnected() {
        return ConnectivityReceiver.isConnected();
    }

    public static boolean isOnline() {
        return isConnected();
    }

    public static boolean isNetworkAvailable() {
        return isConnected();
    }

    /**
     * Connected over a network other than Wi-Fi, with a SIM ready.
     */
    public static boolean hasMobileNetwork() {
        return isConnected() && ConnectivityReceiver.isNotWifi() && ConnectivityReceiver.isSimReady();
    }

    /**
     * The user has logged in on this device.
     */
    public static boolean isLoggedIn() {
        AuthPreferences account = DataCache.getAccount();
        return account != null && account.isAlreadyLoggedIn();
    }

    /**
     * A session token from the service is stored.
     */
    public static boolean hasSession() {
        AuthSession session = DataCache.getNisSession();
        return session != null && !TextUtils.isEmpty(session.getSessionToken());
    }

    public static boolean isSessionValid() {
        return isLoggedIn() && hasSession();
    }

    public static boolean isAuthorized() {
        return isSessionValid();
    }

    /**
     * Logged in with a session and online, so requests to the service can be made.
     */
    public static boolean isAvailable() {
        return isSessionValid() && isConnected();
    }
}
