/*
 * Static helpers that check whether a fragment or fragment manager can change the UI, dismiss a
 * dialog by tag, decide whether login is needed, and log out by clearing cached stores and
 * restarting the home screen with a delete-data extra.
 */
package com.velviro.gadget.mypt.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velviro.gadget.mypt.activity.HomeActivity;
import com.velviro.gadget.mypt.activity.UploaderActivity;
import com.velviro.gadget.mypt.datastore.DataCache;

import app.model2.AuthPreferences;

public class FragmentUtil {

    public static boolean canManipulateUI(Fragment fragment) {
        return (fragment != null && fragment.isDetached() == false && fragment.getFragmentManager() != null);
    }

    /**
     * Unlike the framework overload, the androidx version also requires the fragment to be
     * resumed.
     */
    public static boolean canManipulateUI(androidx.fragment.app.Fragment fragment) {
        return (fragment != null && fragment.isDetached() == false && fragment.isResumed() == true && fragment.getParentFragmentManager() != null);
    }

    public static boolean canShowDialogFragment(FragmentManager fm) {
        // Committing a fragment transaction after state is saved throws IllegalStateException, so
        // dialogs should not be shown then.
        return (fm != null && fm.isStateSaved() == false);
    }

    /**
     * Does nothing when the tag is not found or the fragment is not a DialogFragment; fm must be
     * non-null.
     */
    public static void dismissDialogFragment(FragmentManager fm, String tag) {
        androidx.fragment.app.Fragment f = fm.findFragmentByTag(tag);
        if (f instanceof DialogFragment) {
            ((DialogFragment) f).dismissAllowingStateLoss();
        }
    }

    public static boolean isExistsFragmentByTag(androidx.fragment.app.Fragment fragment, String tag) {
        // Because it goes through canManipulateUI, this returns false for a fragment that is not
        // resumed even if the tag exists.
        return (canManipulateUI(fragment) && fragment.getParentFragmentManager().findFragmentByTag(tag) != null);
    }

    public static boolean shouldLogin() {
        AuthPreferences p = DataCache.getAccount();

        // Returns true unless credentials exist and either auto-login is enabled or the account is
        // marked logged in; getAccount must return non-null.
        return ((DataCache.getAppSettings().isAutoLoginEnabled() || p.isAlreadyLoggedIn()) && p.hasCredentials()) == false;
    }

    public static void logout(Context context) {
        // The stores are cleared before the home screen is started.
        DataCache.clearStores();
        Intent i = new Intent(context, HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXTRA_DELETE_DATA", true);
        context.startActivity(i);
    }

    public static void logout(HomeActivity activity) {
        DataCache.clearStores();
        // Reuses the activity's own intent, so its existing extras are kept alongside the
        // delete-data flag.
        activity.startActivity(activity.getIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("EXTRA_DELETE_DATA", true));
    }

    public static void logout(UploaderActivity activity) {
        DataCache.clearStores();
        activity.startActivity(activity.getIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("EXTRA_DELETE_DATA", true));
    }

}
