/*
 * Shows a pulsing touch button with a progress bar on the home screen and forwards clicks on the
 * whole view to the parent fragment. prepare, start and stop record a state that is saved in the
 * bundle and applied to the view when one exists. onCreateView applies the state again after
 * recreation. The pulse runs the inflated animator, then waits ANIMATION_INTERVAL milliseconds
 * through a Handler before running it again, until it is cancelled.
 */
package com.velviro.gadget.mypt.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

/**
 * @desc   ホーム画面スライドショータッチフラグメント
 */
public class HomeTouchButtonFragment extends Fragment {

    private static final String STATE_KEY_STATE = "STATE_KEY_STATE";
    /**
     * The pause between pulses, in milliseconds (3 seconds).
     */
    private static final int ANIMATION_INTERVAL = 3000;
    /**
     * States are saved in the bundle and replayed in onCreateView; STATE_NONE leaves the view as
     * inflated.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_PREPARE = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_STOPPED = 3;

    private View mTouchButton, mProgressBar;
    private AnimatorSet mAnimator;
    private Handler mHandler;
    /**
     * mOrientation is compared in onConfigurationChanged so that only a real rotation rebuilds the
     * view.
     */
    private int mOrientation, mState;

    public interface Listener {
        void onTouchButtonClick(HomeTouchButtonFragment sender);
    }

    /**
     * The parent fragment must implement Listener, or the cast fails on click.
     */
    private final View.OnClickListener onTouchButtonClickListener =
            new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((Listener)getParentFragment()).onTouchButtonClick(HomeTouchButtonFragment.this);
        }
    };

    private final Animator.AnimatorListener animatorListener =
            new Animator.AnimatorListener() {

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Each end schedules the next start, so the animator loops with a pause between runs.
            mHandler.postDelayed(mAnimationExecutor, ANIMATION_INTERVAL);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }
    };

    private final Runnable mAnimationExecutor = new Runnable() {
        @Override
        public void run() {
            mAnimator.start();
        }
    };

    public static HomeTouchButtonFragment newInstance() {
        return new HomeTouchButtonFragment();
    }

    /**
     * Each internal method takes getView() and does nothing while it is null. mState is then
     * applied later by onCreateView.
     */
    private void prepareInternal(View view) {
        if (view != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            // cancel comes before removeCallbacks so the restart posted by the end callback is
            // removed as well.
            mAnimator.cancel();
            mHandler.removeCallbacks(mAnimationExecutor);
        }
    }

    private void setupActionBar(ActionBar actionBar) {
        // The home screen shows no action bar, and its up, home icon, title and background are
        // cleared too.
        actionBar.hide();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(null);
    }

    private void startInternal(View view) {
        if (view != null) {
            mProgressBar.setVisibility(View.GONE);
            mAnimator.start();
        }
    }

    private void stopInternal(View view) {
        if (view != null) {
            mProgressBar.setVisibility(View.GONE);
            mAnimator.cancel();
            mHandler.removeCallbacks(mAnimationExecutor);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //　向きが変わった場合のみ再作成する
        if (mOrientation != newConfig.orientation) {
            mOrientation = newConfig.orientation;

            // フラグメントをデタッチ・アタッチして再作成する。
            getParentFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アニメーションを設定する。
        mAnimator = (AnimatorSet)AnimatorInflater.loadAnimator(getActivity(),
                R.animator.touch_button);
        mAnimator.addListener(animatorListener);
        // Handler() binds to the looper of the thread running onCreate, which then runs the
        // delayed restarts.
        mHandler = new Handler();

        // 画面の向きを取得する。
        mOrientation = getResources().getConfiguration().orientation;

        // 状態を取得する。
        mState = savedInstanceState == null ? STATE_NONE :
                savedInstanceState.getInt(STATE_KEY_STATE);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_touch_button, container, false);
        rootView.setOnClickListener(onTouchButtonClickListener);
        mTouchButton = rootView.findViewById(R.id.touch);
        mProgressBar = rootView.findViewById(R.id.progress);

        // アニメーションを設定する。
        mAnimator.setTarget(mTouchButton);

        switch (mState) {
            case STATE_STARTED:
                startInternal(rootView);
                break;

            case STATE_STOPPED:
                stopInternal(rootView);
                break;

            case STATE_PREPARE:
                prepareInternal(rootView);
                break;

            default:
                break;
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // cancel() calls onAnimationEnd, which posts the runner, so remove it afterwards.
        mAnimator.cancel();
        mHandler.removeCallbacks(mAnimationExecutor);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 画面の向きを取得する。
        mOrientation = getResources().getConfiguration().orientation;

        // アクションバーを設定する
        setupActionBar(((AppCompatActivity)getActivity()).getSupportActionBar());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_KEY_STATE, mState);
    }

    public void prepare() {
        // Calls with the current state do nothing, so the animation is not restarted.
        if (mState != STATE_PREPARE) {
            mState = STATE_PREPARE;
            prepareInternal(getView());
        }
    }

    public void start() {
        if (mState != STATE_STARTED) {
            mState = STATE_STARTED;
            startInternal(getView());
        }
    }

    public void stop() {
        if (mState != STATE_STOPPED) {
            mState = STATE_STOPPED;
            stopInternal(getView());
        }
    }

}
