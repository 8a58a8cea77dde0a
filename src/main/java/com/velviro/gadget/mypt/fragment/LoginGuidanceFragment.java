/*
 * Shows a guidance screen with a looping animated image, a text chosen by the creation argument,
 * and two buttons: one swaps this fragment for LoginFragment on the back stack, and one opens
 * NewAccountPlanActivity. The animator is built with each new view in onCreateView, started in
 * onResume, cancelled in onPause and released in onDestroyView. Its listener restarts it after
 * each natural end. A configuration change detaches and reattaches the fragment, so the view and
 * animator are rebuilt from the new configuration's resources.
 */
package com.velviro.gadget.mypt.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.NewAccountPlanActivity;

public class LoginGuidanceFragment extends Fragment {

    /**
     * Bundle key for the boolean that selects the upload guide text over the login guide text.
     */
    public static final String ARGUMENT_FROM_UPLOAD = "ARGUMENT_FROM_UPLOAD";

    private Animator mGuidanceAnimator;

    /**
     * Use this factory rather than the constructor, because onCreateView reads getArguments()
     * without a null check.
     */
    public static LoginGuidanceFragment newInstance(boolean from_upload) {
        Bundle args = new Bundle(1);
        args.putBoolean(ARGUMENT_FROM_UPLOAD, from_upload);

        LoginGuidanceFragment fragment = new LoginGuidanceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Detach then attach runs onDestroyView and onCreateView again, so layouts and the
        // animator are reloaded for the new orientation or size.
        getParentFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login_guidance, container, false);

        mGuidanceAnimator = AnimatorInflater.loadAnimator(getActivity(), R.animator.login_guidance_image);
        mGuidanceAnimator.setTarget(view.findViewById(R.id.guidance_image));
        mGuidanceAnimator.addListener(new Animator.AnimatorListener() {
            // Delay in milliseconds before each automatic restart, applied through setStartDelay.
            private static final long RESTART_DURATION = 2000;

            // Set by cancel and cleared on each start, so onAnimationEnd can tell a cancel from a
            // natural finish.
            private boolean mCanceled;

            @Override
            public void onAnimationStart(Animator animation) {
                mCanceled = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling also ends the animation, so a cancelled run is not restarted. This loop
                // re-runs the animation 2000 ms after each other end, with no repeat count needed.
                if (mCanceled) {
                    return;
                }
                animation.setStartDelay(RESTART_DURATION);
                animation.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces whatever is in this fragment's own container, and the back stack entry
                // lets Back return to the guidance screen.
                getParentFragmentManager().beginTransaction().replace(getId(), LoginFragment.newInstance()).addToBackStack(null).commit();
            }
        });
        view.findViewById(R.id.add_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NewAccountPlanActivity.class));
            }
        });

        // Picks the upload text when the fragment was created with from_upload true, and the login
        // text otherwise.
        boolean from_upload = getArguments().getBoolean(ARGUMENT_FROM_UPLOAD);
        ((TextView) view.findViewById(R.id.text)).setText(from_upload ? R.string.upload_guide : R.string.login_guide);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancel runs before removeAllListeners so the listener still sees the cancel and skips
        // its restart. The field is then nulled, and the next onCreateView builds a new animator.
        mGuidanceAnimator.cancel();
        mGuidanceAnimator.removeAllListeners();
        mGuidanceAnimator = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling here also drops a pending delayed restart, because the listener marks the run
        // cancelled.
        mGuidanceAnimator.cancel();

        getParentFragmentManager().beginTransaction().hide(this).commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        getParentFragmentManager().beginTransaction().show(this).commit();

        // Assumes the host is an AppCompatActivity and that its support action bar is present.
        setupActionBar(((AppCompatActivity) getActivity()).getSupportActionBar());

        // Once a restart has run, the 2000 ms start delay stays set on this animator, so a later
        // resume also waits 2000 ms before the image animates.
        mGuidanceAnimator.start();
    }

}
