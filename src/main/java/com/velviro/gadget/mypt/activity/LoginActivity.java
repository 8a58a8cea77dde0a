/*
 * Chooses the first screen of the login flow from the launching intent's EXTRA_MODE and adds it to
 * the content area. Modes 2 and 3 show the guidance fragment with false and true respectively.
 * Mode 1 shows the login fragment prefilled with a stored new-account user id. Any other value,
 * including -1 for a missing extra, shows a plain login fragment.
 */
package com.velviro.gadget.mypt.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import com.velviro.gadget.mypt.fragment.LoginFragment;
import com.velviro.gadget.mypt.fragment.LoginGuidanceFragment;

public class LoginActivity extends ChildActivity {

    /**
     * Name of the private preferences file read in mode 1; it is built from the class name plus a
     * fixed suffix.
     */
    public static final String newAccountPrefsName = LoginActivity.class.getName() + "_new_account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate so the window feature is set before any content view is
        // installed.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        // Runs only on first creation, because after recreation the fragment manager restores the
        // fragment that was already added; adding again would stack a second one.
        if (savedInstanceState == null) {
            final int mode = getIntent().getIntExtra("EXTRA_MODE", -1);
            if (mode == 2) {
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, LoginGuidanceFragment.newInstance(false), null).commit();
            } else if (mode == 3) {
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, LoginGuidanceFragment.newInstance(true), null).commit();
            } else if (mode == 1) {
                // When no user id has been stored, null is passed to LoginFragment.newInstance.
                SharedPreferences prefs = getSharedPreferences(newAccountPrefsName, Context.MODE_PRIVATE);
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, LoginFragment.newInstance(
                    prefs.getString("new_account_user_id", null)), null).commit();
            } else {
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, LoginFragment.newInstance(), null).commit();
            }
        }
    }

}
