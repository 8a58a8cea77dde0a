/*
 * Bottom bar that fades in and out with two shared animations and drives its own visibility from
 * the animation callbacks: it becomes VISIBLE when a fade-in starts and GONE when a fade-out ends.
 * The guards in fadeIn and fadeOut compare getAnimation() with the running fade so that repeated
 * calls do not restart it.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.view.ScrollGuideView;

/**
 * 下部ビュー
 */
public class AlbumBookBottomView extends LinearLayout implements Animation.AnimationListener {

    /**
     * Loaded only by the attribute-set constructor used for XML inflation; the one-argument
     * constructor leaves both null.
     */
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    public AlbumBookBottomView(Context context) {
        super(context);
    }

    public AlbumBookBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        fadeInAnimation.setAnimationListener(this);
        fadeOutAnimation.setAnimationListener(this);
    }

    /**
     * ビューをフェードインします
     */
    public void fadeIn() {
        // Skipped when the view is already visible (and not fading out) or already fading in, so
        // repeated calls do not restart the fade.
        if ((getVisibility() != VISIBLE || getAnimation() == fadeOutAnimation)
                && getAnimation() != fadeInAnimation) {
            startAnimation(fadeInAnimation);
        }
    }

    /**
     * ビューをフェードアウトします
     */
    public void fadeOut() {
        // Skipped when the view is already hidden or already fading out.
        if (getVisibility() == VISIBLE && getAnimation() != fadeOutAnimation) {
            startAnimation(fadeOutAnimation);
        }
    }

    /**
     * アニメーションをせず表示します
     */
    public void showNow() {
        // setVisibility comes after clearAnimation, so the view ends up visible even if a fade was
        // running.
        clearAnimation();
        setVisibility(VISIBLE);
    }

    /**
     * スクロールガイドビューを取得します
     *
     * @return スクロールガイドビュー
     */
    public ScrollGuideView getScrollGuideView() {
        return (ScrollGuideView) findViewById(R.id.scroll_guide);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The view stays visible while it fades and is hidden only at the end. Clearing the
        // animation resets getAnimation(), so the fadeIn and fadeOut guards no longer see a
        // running fade.
        if (animation == fadeOutAnimation) {
            setVisibility(GONE);
        }
        clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == fadeInAnimation) {
            setVisibility(VISIBLE);
        }
    }

    public void setButtonEnabled(boolean enabled) {
        // Uses the selected state of the shuffle button, not its enabled state.
        findViewById(R.id.shuffle).setSelected(enabled);
    }

}
