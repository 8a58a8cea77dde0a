/*
 * Shows a full-screen guidance view that closes on a tap or back press by popping itself off the
 * back stack and then finishing the activity after the user_sort_anim_time delay.
 * mSavedInstanceState carries a flag that turns off the fade transitions when the view is rebuilt
 * after a rotation or restored from saved state. Closing clears it, so the exit fade still plays.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velviro.gadget.mypt.R;

public class UserSortGuidanceFragment extends Fragment implements OnBackPressedListener {
    private boolean mIsFinished;

    private Bundle mSavedInstanceState;

    /**
     *  画面回転時のアニメーション無効化用のフラグ
     */
    private static final String STATE_KEY_SHOULD_ANIMATION = "STATE_KEY_SHOULD_ANIMATION";

    public static UserSortGuidanceFragment newInstance() {
        return new UserSortGuidanceFragment();
    }

    @Override
    public boolean onBackPressed() {
        // mIsFinished lets the close run only once; later back presses return false and are left
        // to the caller.
        if (!mIsFinished) {
            mIsFinished = true;
            mSavedInstanceState = null;

            // The activity is kept in a local so the delayed finish does not call getActivity
            // after the fragment has been popped.
            final FragmentActivity activity = getActivity();
            getParentFragmentManager().popBackStack();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            }, getResources().getInteger(R.integer.user_sort_anim_time));

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 画面回転時のアニメーション無効化
        mSavedInstanceState = new Bundle();
        // Set before detach/attach, so onCreateAnimation reads false and returns null for the
        // re-attach.
        mSavedInstanceState.putBoolean(STATE_KEY_SHOULD_ANIMATION, false);

        getParentFragmentManager().beginTransaction()
                .detach(this)
                .attach(this)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Animates by default; only an explicit false in the held bundle turns off the fade.
        boolean shouldAnimation =
                null != mSavedInstanceState
                        ? mSavedInstanceState.getBoolean(STATE_KEY_SHOULD_ANIMATION, true)
                        : true;
        if (shouldAnimation) {
            return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.fade_in : R.anim.fade_out);
        } else {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_sort_guidance, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // 画面回転時のアニメーション無効化
        if (null != savedInstanceState) {
            // A restored bundle holds the false flag written by onSaveInstanceState, so recreated
            // fragments skip the fade.
            mSavedInstanceState = savedInstanceState;
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 画面回転時のアニメーション無効化
        outState.putBoolean(STATE_KEY_SHOULD_ANIMATION, false);
    }
}
