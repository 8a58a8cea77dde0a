/*
 * Bottom bar for one item that shows and hides with fade animations and sets its buttons from the
 * current item. Both fades report back to this view. Starting the fade-in makes the bar visible,
 * ending the fade-out makes it gone, and the end of either clears the animation, so getAnimation
 * tells the show and hide methods whether a fade is still running. setCurrentItem picks which of
 * the rotate, play and stop buttons is visible. The slide show button's enabled state combines the
 * item with the flag from setCanSlideShow.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.view.HorizontalCenterizeView;

public class ItemBottomView extends HorizontalCenterizeView implements Animation.AnimationListener {

    private Item currentItem;
    private boolean canSlideShow;

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    private ImageView rotateView;
    private ImageView playView;
    private ImageView stopView;

    public ItemBottomView(Context context) {
        this(context, null, 0);
    }

    public ItemBottomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        fadeInAnimation.setAnimationListener(this);
        fadeOutAnimation.setAnimationListener(this);
    }

    private void updateSlideShowEnabled() {
        // Enabled only when slide show is allowed, an item is set and that item is not excluded;
        // both setters call this, so they can be called in either order.
        findViewById(R.id.slide_show).setEnabled(
                canSlideShow && currentItem != null && !currentItem.isExcludedFromSlideShow());
    }

    public void showWithAnimation() {
        // Skips the call if already visible (and not fading out) or already fading in, so repeated
        // calls do not restart the fade.
        if ((getVisibility() != VISIBLE || getAnimation() == fadeOutAnimation)
                && getAnimation() != fadeInAnimation) {
            startAnimation(fadeInAnimation);
        }
    }

    public void hideWithAnimation() {
        // Does nothing when the bar is already not visible or a fade-out is running, so repeated
        // calls never restart the fade.
        if (getVisibility() == VISIBLE && getAnimation() != fadeOutAnimation) {
            startAnimation(fadeOutAnimation);
        }
    }

    public void show() {
        // Cancels any running fade before setting visibility directly, so the final state is the
        // one set here.
        clearAnimation();
        setVisibility(VISIBLE);
    }

    public void hide() {
        clearAnimation();
        setVisibility(GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // moves a touch on the bottom pixel row one pixel up
        if (ev.getY() == (getHeight() - 1)) {
            ev.setLocation(ev.getX(), ev.getY() - 1);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void showStopButton() {
        // Only playable items have play and stop buttons; for any other item, or none, these calls
        // change nothing.
        if (currentItem != null && currentItem.isPlayable()) {
            playView.setVisibility(INVISIBLE);
            stopView.setVisibility(VISIBLE);
        }
    }

    public void showPlayButton() {
        if (currentItem != null && currentItem.isPlayable()) {
            playView.setVisibility(VISIBLE);
            stopView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == fadeOutAnimation) {
            setVisibility(GONE);
        }
        // Clearing the animation makes getAnimation return null again, which the guards in
        // showWithAnimation and hideWithAnimation rely on.
        clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // A fade-in started on a hidden bar makes it visible as soon as the fade begins.
        if (animation == fadeInAnimation) {
            setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        rotateView = (ImageView) findViewById(R.id.rotate);
        playView = (ImageView) findViewById(R.id.play);
        stopView = (ImageView) findViewById(R.id.stop);
    }

    public void setCanSlideShow(boolean canSlideShow) {
        this.canSlideShow = canSlideShow;
        updateSlideShowEnabled();
    }

    public void setCurrentItem(Item currentItem) {
        this.currentItem = currentItem;
        findViewById(R.id.info).setEnabled(currentItem != null);
        // No item or an unsupported item hides all three buttons, a playable item shows play, and
        // any other item shows rotate; stop appears only through showStopButton.
        if (currentItem == null || currentItem.isUnsupported()) {
            rotateView.setVisibility(INVISIBLE);
            playView.setVisibility(INVISIBLE);
            stopView.setVisibility(INVISIBLE);
        } else if (currentItem.isPlayable()) {
            rotateView.setVisibility(INVISIBLE);
            playView.setVisibility(VISIBLE);
            stopView.setVisibility(INVISIBLE);
        } else {
            rotateView.setVisibility(VISIBLE);
            playView.setVisibility(INVISIBLE);
            stopView.setVisibility(INVISIBLE);
        }
        updateSlideShowEnabled();
    }

    public void setRotating(boolean rotating) {
        // The rotate button stays disabled while a rotation is in progress.
        rotateView.setEnabled(!rotating);
    }
}
