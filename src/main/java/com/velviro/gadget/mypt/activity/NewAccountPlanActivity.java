package com.velviro.gadget.mypt.activity;

import android.os.Bundle;

import com.velviro.gadget.mypt.fragment.NewAccountPlanFragment;

/**
 * Shows the plans for a new account; on tablets as a modal window.
 */
public class NewAccountPlanActivity extends NewAccountModalWindowActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(getContentId(), NewAccountPlanFragment.newInstance())
                    .commit();
        }
    }
}
