/*
 * Plays a slide show from an ImageAdapter by alternating two image views. displayImage puts the
 * image at currentIndex on the current view and starts one of four animations with this view as
 * listener. onAnimationEnd then drops the outgoing view, moves the index past skipped images and
 * displays the next image. A third overlay view holds a still image, which stop sets so that
 * start(true) can resume from it. The playing, stopped and imageDisplayed flags decide whether
 * layout passes and adapter callbacks display an image, show a still or do nothing.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velviro.gadget.mypt.R;

import java.util.Random;

/**
 * A view for slide show with random animations.
 */
public class SlideShowView extends FrameLayout implements Animation.AnimationListener {

    /**
     * Gap in pixels added to the width when sliding, 10dp scaled by the display density. At
     * density 2.0 it is 20, so a 720px wide view slides images by 740px.
     */
    private int slideOffset;

    private int slideShowType;
    private boolean repeat;
    /**
     * Index of the image on screen while playing. After stop or cancel it still names the last
     * image shown, and both showFirstImage and start(false) begin from it.
     */
    private int currentIndex;

    /**
     * These two views take turns holding the incoming and outgoing image; each is attached only
     * while it shows one. swapViews trades their roles as currentView and previousView.
     */
    private ImageView imageViewA;
    private ImageView imageViewB;
    private ImageView currentView;
    private ImageView previousView;
    /**
     * Holds a still image while the show is not playing. It is the only child added in the
     * constructor, so views added later draw above it.
     */
    private ImageView overlayView;

    /**
     * playing is true from start until stop or cancel. stopped is set only by stop and cleared by
     * start. imageDisplayed is true from displayImage until the animation ends or resetViews runs.
     */
    private boolean playing;
    private boolean stopped;
    private boolean imageDisplayed;

    private Random random;

    private ImageAdapter adapter;
    private AdapterDataObserver observer;

    private OnSlideShowListener listener;

    /**
     * Created once and given to every child added without its own params, so each child fills this
     * view.
     */
    private FrameLayout.LayoutParams defaultLayoutParams;

    public SlideShowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideShowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In layout previews the constructor stops here, leaving every view and the random
        // generator null.
        if (isInEditMode())
            return;

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        observer = new AdapterDataObserver();
        random = new Random(System.currentTimeMillis());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        slideOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

        overlayView = (ImageView) layoutInflater.inflate(R.layout.slide_show_view_image, this, false);
        overlayView.setVisibility(View.GONE);

        imageViewA = (ImageView) layoutInflater.inflate(R.layout.slide_show_view_image, this, false);
        imageViewB = (ImageView) layoutInflater.inflate(R.layout.slide_show_view_image, this, false);

        currentView = imageViewA;
        previousView = imageViewB;

        addView(overlayView);
    }

    /**
     * Puts the image at currentIndex into the overlay without animation. The overlay stays hidden
     * if the view has no size yet, the adapter is empty or getImage returns null.
     */
    private void showFirstImage() {
        if (getWidth() > 0 && getHeight() > 0 && adapter.getImageCount() != 0) {
            BitmapDrawable drawable = adapter.getImage(currentIndex);
            if (drawable != null) {
                overlayView.setImageDrawable(drawable);
                overlayView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void displayImage() {
        // A drawable that stop left in the overlay continues on currentView without swapping
        // views. Otherwise the adapter's image at currentIndex goes onto the view that was
        // previous.
        BitmapDrawable drawable = (BitmapDrawable) overlayView.getDrawable();
        if (drawable == null) {
            // Returning here leaves imageDisplayed false, so the next layout pass or adapter
            // change tries again through refresh.
            if (getWidth() <= 0 || getHeight() <= 0 || adapter.getImageCount() == 0)
                return;

            drawable = adapter.getImage(currentIndex);
            if (drawable == null)
                return;

            swapViews();
        }

        currentView.setImageDrawable(drawable);

        addView(currentView);

        // Types outside 0 to 3 start no animation, so onAnimationEnd never runs and the show stays
        // on this image.
        switch (slideShowType) {
        case 0:
            startRandomAnimation();
            break;
        case 1:
            startFadeAnimation();
            break;
        case 2:
            startSlideAnimation();
            break;
        case 3:
            startZoomAnimation();
            break;
        }

        imageDisplayed = true;

        if (listener != null)
            listener.onImageChanged(this);
    }

    /**
     * Only fills an empty screen. While playing with nothing displayed it displays currentIndex,
     * and while stopped with an empty overlay it shows a still; a displayed image is left alone.
     */
    private void refresh() {
        if (playing && !imageDisplayed)
            displayImage();
        else if (stopped && overlayView.getDrawable() == null)
            showFirstImage();
    }

    private void startFadeAnimation() {
        // previousView has no parent for the first image after start, so there is nothing to fade
        // over.
        boolean skipping = (previousView.getParent() == null);
        if (!skipping) {
            // Both animations in the set start together. The new image fades in over 1650 ms above
            // the old one, and the constant alpha stretches the set to 5000 ms before
            // onAnimationEnd advances.
            Animation paused = new AlphaAnimation(1, 1);
            paused.setDuration(5000);

            Animation fade = new AlphaAnimation(0, 1);
            fade.setDuration(1650);
            fade.setFillEnabled(true);
            fade.setFillAfter(true);

            AnimationSet set = new AnimationSet(true);
            set.addAnimation(paused);
            set.addAnimation(fade);
            set.setAnimationListener(this);

            currentView.startAnimation(set);
        } else {
            Animation paused = new AlphaAnimation(1, 1);
            paused.setDuration(5000);
            paused.setAnimationListener(this);

            currentView.startAnimation(paused);
        }
    }

    private void startZoomAnimation() {
        Animation zoom = new ScaleAnimation(
            1.5f, 1.0f, 1.5f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        );

        zoom.setDuration(5000);
        zoom.setFillEnabled(true);
        zoom.setFillAfter(true);

        Animation fade = new AlphaAnimation(0, 1);
        fade.setDuration(1650);
        fade.setFillEnabled(true);
        fade.setFillAfter(true);

        AnimationSet set = new AnimationSet(true);
        set.setFillEnabled(true);
        set.setFillAfter(true);
        set.addAnimation(zoom);
        set.addAnimation(fade);
        set.setAnimationListener(this);

        currentView.startAnimation(set);
    }

    private void startRandomAnimation() {
        // The factor falls in [1.25, 1.5) and the pivot anywhere inside the view. With nextFloat
        // 0.4 the factor is 0.4 * 0.25 + 1.25 = 1.35, and a coin flip decides whether the image
        // grows to it or shrinks from it.
        float zoomFactor = random.nextFloat() * 0.25f + 1.25f;
        float pivotX = random.nextFloat();
        float pivotY = random.nextFloat();

        boolean zoomin = random.nextBoolean();

        float startScale  = zoomin ? 1.00f : zoomFactor;
        float endScale  = zoomin ? zoomFactor : 1.00f;

        Animation zoom = new ScaleAnimation(
            startScale, endScale, startScale, endScale,
            Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY
        );

        zoom.setDuration(5000);
        zoom.setFillEnabled(true);
        zoom.setFillAfter(true);

        Animation fade = new AlphaAnimation(0, 1);
        fade.setDuration(1650);
        fade.setFillEnabled(true);
        fade.setFillAfter(true);

        AnimationSet set = new AnimationSet(true);
        set.setFillEnabled(true);
        set.setFillAfter(true);
        set.addAnimation(zoom);
        set.addAnimation(fade);
        set.setAnimationListener(this);

        currentView.startAnimation(set);
    }

    private void startSlideAnimation() {
        boolean skipping = (previousView.getParent() == null);

        Animation anime;

        if (!skipping) {
            int width = getWidth();

            // Old and new images move together by width plus slideOffset over 300 ms: the new one
            // enters from the right as the old leaves to the left. The set then holds until 5000
            // ms.
            Animation slideout = new TranslateAnimation(0, -(width + slideOffset), 0, 0);
            slideout.setDuration(300);
            slideout.setFillEnabled(true);
            slideout.setFillAfter(true);
            previousView.startAnimation(slideout);

            Animation paused = new AlphaAnimation(1, 1);
            paused.setDuration(5000);

            Animation slidein = new TranslateAnimation(width + slideOffset, 0, 0, 0);
            slidein.setDuration(300);
            slidein.setFillEnabled(true);
            slidein.setFillAfter(true);

            AnimationSet set = new AnimationSet(true);
            set.addAnimation(paused);
            set.addAnimation(slidein);

            anime = set;
        } else {
            anime = new AlphaAnimation(1, 1);
            anime.setDuration(5000);
        }

        anime.setAnimationListener(this);

        currentView.startAnimation(anime);
    }

    private void resetViews() {
        // Listeners are detached before clearing, so ending the animations here does not reach
        // onAnimationEnd and advance the show.
        Animation anime = currentView.getAnimation();
        if (anime != null)
            anime.setAnimationListener(null);

        anime = previousView.getAnimation();
        if (anime != null)
            anime.setAnimationListener(null);

        currentView.clearAnimation();
        previousView.clearAnimation();

        removeView(currentView);
        removeView(previousView);

        currentView.setImageDrawable(null);
        previousView.setImageDrawable(null);

        imageDisplayed = false;
    }

    private void swapViews() {
        previousView = currentView;
        currentView = (currentView == imageViewA) ? imageViewB : imageViewA;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (!playing)
            return;

        imageDisplayed = false;

        previousView.clearAnimation();
        if (previousView.getParent() != null)
            removeViewInLayout(previousView);

        boolean next = false;

        int index = currentIndex;
        // Moves past images the adapter marks to skip. With currentIndex 2, five images and
        // skipImage(3) true, index ends at 4. If every later image is skipped, index reaches the
        // count, and repeat then restarts at 0 without consulting skipImage.
        do {
            index++;
        } while ((index < adapter.getImageCount()) && adapter.skipImage(index));

        if (index < adapter.getImageCount()) {
            currentIndex = index;
            next = true;
        } else if (repeat) {
            currentIndex = 0;
            next = true;
        } else {
            // Without repeat, playing stays true while imageDisplayed is false. A later layout
            // pass or adapter change therefore displays currentIndex again through refresh.
            if (listener != null)
                listener.onSlideShowEnd(this);
        }

        if (next)
            displayImage();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Lets a start made before the view had a size display its first image once layout gives
        // it one.
        if (!imageDisplayed)
            refresh();
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        if (defaultLayoutParams == null)
            defaultLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        return defaultLayoutParams;
    }

    /**
     * Return the current index into which BitmapDrawable is displayed.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Cancel the slide show. If the slide show is playing, stop it.
     */
    public void cancel() {
        // The overlay is cleared even when not playing, so a still left by stop disappears;
        // stopped keeps its value.
        overlayView.setImageDrawable(null);
        overlayView.setVisibility(GONE);

        if (!playing)
            return;

        playing = false;

        resetViews();
    }

    /**
     * Stop the slide show. If the slide show is playing, move the current image to overlay view and stop playing it.
     *
     * To resume it, call the start method.
     */
    public void stop() {
        // Works even if the show never started: stopped is still set, so later layout passes can
        // show currentIndex as a still through refresh.
        if (stopped)
            return;

        playing = false;
        stopped = true;

        // The image on screen moves to the overlay as a still, and both sliding views are emptied
        // and detached.
        if (currentView.getDrawable() != null) {
            overlayView.setImageDrawable(currentView.getDrawable());
            overlayView.setVisibility(VISIBLE);

            resetViews();
        }
    }

    /**
     * Start the slide show.
     *
     * @param showImage Show the stopped image.
     */
    public void start(boolean showImage) {
        if (playing)
            return;

        if (adapter == null)
            return;

        playing = true;
        stopped = false;

        // With showImage, the overlay still holds its drawable when displayImage runs, so the
        // stopped image resumes. The other branch clears the overlay first, so displayImage
        // fetches currentIndex from the adapter.
        if (showImage) {
            displayImage();

            overlayView.setVisibility(GONE);
            overlayView.setImageDrawable(null);
        } else {
            overlayView.setVisibility(GONE);
            overlayView.setImageDrawable(null);

            displayImage();
        }
    }

    /**
     * Set the data source to get images.
     */
    public void setAdapter(ImageAdapter adapter) {
        // Setting the same adapter again returns early so the observer is not registered twice.
        // The current index and views are kept.
        if (this.adapter == adapter)
            return;

        if (this.adapter != null)
            this.adapter.unregistObserver(observer);

        this.adapter = adapter;

        if (this.adapter != null)
            this.adapter.registObserver(observer);
    }

    /**
     * Set the current index.
     *
     * @param index index into which will be displayed first.
     */
    public void setCurrentIndex(int index) {
        // Not checked against getImageCount; the value reaches getImage on the next display.
        currentIndex = index;
    }

    public void setRepeatType(boolean repeat) {
        this.repeat = repeat;
    }

    public void setSlideShowType(int type) {
        slideShowType = type;

        // The zooming types (3 and 0) crop the image, the others fit it.
        if ((slideShowType == 3) || (slideShowType == 0)) {
            imageViewA.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageViewB.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageViewA.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageViewB.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Set the callback for observing changes.
     */
    public void setSlideShowViewListener(OnSlideShowListener listener) {
        this.listener = listener;
    }

    /**
     * A interface to watch changes about slide show.
     */
    public interface OnSlideShowListener {

        /**
         * A callback to be invoked when the image displayed in this view is changed.
         *
         * @param view this view.
         */
        public void onImageChanged(SlideShowView view);

        /**
         * A callback to be invoked when the slide show is ended.
         *
         * @param view this view.
         */
        public void onSlideShowEnd(SlideShowView view);
    }

    /**
     * An adapter which provides bitmap drawables.
     */
    public static interface ImageAdapter {

        /**
         * Returns a bitmap drawable data.
         * The resulted BitmapDrawable is owned and managed by the implementer, and must not be recycled.
         *
         * @param index The required index into the data set.
         * @return BitmapDrawable data.
         */
        public BitmapDrawable getImage(int index);

        /**
         * Return the count of the image data.
         */
        public int getImageCount();

        /**
         * Regist the data observer for data set changes.
         *
         * @param observer A data observer.
         */
        public void registObserver(DataSetObserver observer);

        /**
         * Unregist the data observer.
         *
         * @param observer A data observer.
         */
        public void unregistObserver(DataSetObserver observer);

        /**
         * Skip images by automatic slide show.
         */
        public boolean skipImage(int index);
    }

    /**
     * Adapter changes only fill an empty screen through refresh; a running animation carries on
     * with the image it has.
     */
    private class AdapterDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    }
}
