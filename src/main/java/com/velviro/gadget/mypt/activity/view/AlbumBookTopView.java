/*
 * Top bar with the same fade behaviour as the book's bottom bar: animation callbacks switch
 * visibility, and guards on getAnimation() keep repeated fadeIn and fadeOut calls from restarting
 * a fade. It also shows the group's title and enables or disables its action button.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.view.AutoResizableTextView;

/**
 * 上部ビュー
 */
public class AlbumBookTopView extends LinearLayout implements Animation.AnimationListener {

    /**
     * Created only by the attribute-set constructor used for XML inflation.
     */
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    public AlbumBookTopView(Context context) {
        super(context);
    }

    public AlbumBookTopView(Context context, AttributeSet attrs) {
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
        // The view is made visible after clearing, so it ends up visible whatever fade was
        // running.
        clearAnimation();
        setVisibility(VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hidden only when the fade-out completes; clearing the animation lets the fade guards
        // work again.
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
        // Made visible as the fade-in begins so the fade can be seen.
        if (animation == fadeInAnimation) {
            setVisibility(VISIBLE);
        }
    }

    public void setButtonEnabled(boolean enabled) {
        findViewById(R.id.action).setEnabled(enabled);
    }

    public void setItemGroup(ItemGroup itemGroup) {
        AutoResizableTextView titleView = (AutoResizableTextView) findViewById(R.id.title);
        titleView.setText(itemGroup.getName());
        // Auto-resizing of the title is turned off for groups with a fixed title size.
        titleView.setAutoResizeEnabled(!itemGroup.hasFixedTitleSize());
    }

}
