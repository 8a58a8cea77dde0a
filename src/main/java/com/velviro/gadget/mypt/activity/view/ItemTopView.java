/*
 * Header for the item pager: shows the "n of m" position and enables the download and share
 * buttons for the bound item. setCurrentItemGroup must be called before bindPage, which reads the
 * group's item count. fadeIn and fadeOut run animations whose listener sets the visibility, while
 * show and hide cancel any running fade and switch at once.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.model.item.ItemGroup;

public class ItemTopView extends LinearLayout implements Animation.AnimationListener {

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private ItemGroup itemGroup;

    public ItemTopView(Context context) {
        this(context, null, 0);
    }

    public ItemTopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemTopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        fadeInAnimation.setAnimationListener(this);
        fadeOutAnimation.setAnimationListener(this);
    }

    public void setCurrentItemGroup(ItemGroup itemGroup) {
        this.itemGroup = itemGroup;
    }

    public void bindPage(int position, Item item) {
        ((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.format_integer_of_integer, Integer.valueOf(position + 1), Integer.valueOf(itemGroup.getItemCount())));
        View downloadButton = findViewById(R.id.download);
        // INVISIBLE rather than GONE keeps the button's space, so the header layout does not shift
        // between items.
        downloadButton.setVisibility(((item != null) && item.isDownloadable()) ? View.VISIBLE : View.INVISIBLE);
        // With no item, download and share are disabled.
        downloadButton.setEnabled(item != null);
        findViewById(R.id.share).setEnabled(item != null);
    }

    public void show() {
        // Cancelling first stops a running fade-out from hiding the view again when it ends.
        clearAnimation();
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        clearAnimation();
        setVisibility(View.GONE);
    }

    public void fadeIn() {
        // Skip if already shown and not fading out, or already fading in, so the fade does not restart.
        if (((getVisibility() != View.VISIBLE) || (getAnimation() == fadeOutAnimation)) && (getAnimation() != fadeInAnimation)) {
            startAnimation(fadeInAnimation);
        }
    }

    public void fadeOut() {
        // Starts only on a visible view that is not already fading out; a running fade-in is
        // replaced.
        if ((getVisibility() == View.VISIBLE) && (getAnimation() != fadeOutAnimation)) {
            startAnimation(fadeOutAnimation);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == fadeInAnimation) {
            // Made visible when the fade-in starts, so the animation can be seen from its first
            // frame.
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == fadeOutAnimation) {
            // The view is hidden only once the fade-out has finished, so the fade stays visible
            // while it runs.
            setVisibility(View.GONE);
        }
        // Clearing the animation makes getAnimation return null, so the next fadeIn or fadeOut
        // checks see no fade in progress.
        clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Do nothing
    }
}
