/*
 * Shows the user-sort guidance fragment under an overlay action bar, but only when the activity is
 * launched with EXTRA_MODE 0. Any other value, or a missing extra (default -1), adds no fragment
 * and leaves the screen empty.
 */
package com.velviro.gadget.mypt.activity;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.velviro.gadget.mypt.fragment.UserSortGuidanceFragment;

public class GuidanceActivity extends AppCompatActivity {
    private UserSortGuidanceFragment guidanceFragment;

    @Override
    public void onBackPressed() {
        if (!guidanceFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The overlay feature lets the fragment's content draw underneath the action bar.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // A fragment restored after recreation is reused, so the mode check and add run only on a
        // first creation.
        guidanceFragment = (UserSortGuidanceFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);

        if (guidanceFragment == null) {
            int mode = getIntent().getIntExtra("EXTRA_MODE", -1);
            if (mode == 0) {
                guidanceFragment = UserSortGuidanceFragment.newInstance();

                // Because the add is put on the back stack, the default back handling pops this
                // fragment before it would finish the activity.
                getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .add(android.R.id.content, guidanceFragment, null)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }
}
