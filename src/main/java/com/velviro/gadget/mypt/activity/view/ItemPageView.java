/*
 * Shows one item as a pager page: a still image with a progress spinner and, for video items, a
 * VideoView that is created only when needed and sits beneath the image. setItem resets all
 * per-item state, and callers then supply bitmaps through setImage. Video runs in the order
 * prepareVideo, then startVideo once the listener's onVideoPrepared has fired, then stopVideo.
 * videoState moves 0→1 in prepareVideo, 1→2 in onPrepared and 2→3 in startVideo, and returns to 0
 * on stop, completion or error. The MediaPlayer callbacks check it, so a callback that arrives in
 * the wrong state is ignored. Taps and zooms on the ScalableImageView are passed on as clicks and
 * as listener zoom events.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.support.SessionManager;
import app.util2.DebugLog;
import com.velviro.gadget.mypt.view.ScalableImageView;

public class ItemPageView extends FrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, ScalableImageView.OnScaleListener {

    /**
     * Passed to addView for each VideoView so the video fills the page and is centred.
     */
    private static final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

    private Item item;
    // -1: no image, 0: placeholder, 4: failed
    private int imageType;
    /**
     * Set true by updateProgress and false by setItem, showProgress and prepareVideo; while true,
     * setImage keeps the spinner hidden.
     */
    private boolean loading;
    // 0: idle, 1: preparing, 2: prepared, 3: playing
    private int videoState;
    private ItemPageViewListener listener;
    private ScalableImageView imageView;
    private ProgressBar progressBar;
    private VideoView videoView;

    public ItemPageView(Context context) {
        this(context, null, 0);
    }

    public ItemPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These fields stay null until inflation finishes, and setItem, setImage and the progress
        // methods all dereference them.
        imageView = (ScalableImageView)findViewById(R.id.image);
        imageView.setOnScaleListener(this);
        progressBar = (ProgressBar)findViewById(R.id.progress);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-measures and redraws after a change such as rotation, so the image and any video fit
        // the new size.
        requestLayout();
        invalidate();
    }

    public void setItemPageViewListener(ItemPageViewListener listener) {
        this.listener = listener;
    }

    private boolean isLoggedIn() {
        return (SessionManager.isLoggedIn());
    }

    public Item setItem(Item item) {
        DebugLog.log(this, "setItem()");
        // Stopping must come before the release, because stopVideoPlayback does nothing once
        // videoView has been set to null.
        stopVideoPlayback();
        // Clearing the old view's listeners keeps late callbacks from the previous item's player
        // from changing the new item's videoState.
        releaseVideoView();
        this.item = item;
        this.imageType = -1;
        this.loading = false;
        this.videoState = 0;
        // The spinner is shown only to a logged-in session.
        progressBar.setVisibility(isLoggedIn() ? View.VISIBLE : View.GONE);
        imageView.resetScale();
        // Pinch scaling is turned off for a null item and for videos; only still images can be
        // zoomed.
        imageView.setCanScale((item == null || item.isVideo()) ? false : true);
        imageView.setImageDrawable(null);
        // The image stays invisible until setImage delivers a non-null bitmap.
        imageView.setVisibility(View.INVISIBLE);
        return item;
    }

    public void showProgress() {
        loading = false;
        progressBar.setVisibility(View.VISIBLE);
    }

    public void updateProgress() {
        loading = true;
        // Any image, including a placeholder or a failed one, hides the spinner here.
        progressBar.setVisibility(hasImage() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSingleTap(ScalableImageView view) {
        performClick();
    }

    @Override
    public void onScaleStart(ScalableImageView view) {
        // A failed image never reports a zoom to the listener.
        if ((listener != null) && (imageType != 4)) {
            listener.onImageZoomed(this);
        }
    }

    @Override
    public void onDoubleTapScale(ScalableImageView view, MotionEvent event) {
        // A double-tap zoom is a zoom too.
        onScaleStart(view);
    }

    @Override
    public void onImageTouch(ScalableImageView view, MotionEvent motionEvent) {
        // Touches on the image need nothing beyond the image view's own gestures.
    }

    public boolean canPanHorizontally(int delta) {
        return imageView.canPanHorizontally(delta);
    }

    public boolean isFailed() {
        return (imageType == 4);
    }

    public Item getItem() {
        return item;
    }

    public boolean hasImage() {
        return (imageType != -1);
    }

    public boolean isImageReady() {
        // True only when an image is set and its type is neither 0 nor 4.
        return (hasImage() && !isPlaceholder() && !isFailed());
    }

    public boolean isPlaceholder() {
        return (imageType == 0);
    }

    public BitmapDrawable setImage(BitmapDrawable bitmapDrawable, int type) {
        DebugLog.log(this, "setImage()");
        if (bitmapDrawable != null) {
            // The second argument is true only for the first bitmap since setItem, while imageType
            // is still -1. A null drawable leaves the view and imageType unchanged.
            imageView.setBitmapDrawable(bitmapDrawable, (imageType == -1));
            imageType = type;
            // While a video is playing, the image and spinner are left alone. The image lies above
            // the video view, so showing it would cover the playback.
            if (videoState != 3) {
                // Spinner stays hidden if not logged in, if loading is set, or if the item is
                // not a video and type is not 0.
                progressBar.setVisibility(!isLoggedIn() || loading || !(item.isVideo() || (type == 0)) ? View.GONE : View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
            }
        }
        return bitmapDrawable;
    }

    public boolean isVideoReady() {
        return (videoState == 2);
    }

    public boolean isVideoActive() {
        return ((videoState == 1) || (videoState == 3));
    }

    /**
     * Acts only from idle, so a second call while preparing or playing does nothing. The image
     * stays visible as a poster over the video view, and the spinner shows while the player
     * prepares.
     */
    public void prepareVideo() {
        DebugLog.log(this, "prepareVideo()");
        loading = false;
        if (videoState == 0) {
            progressBar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            // item must be non-null here; setVideoUri discards any earlier VideoView and builds a
            // new one.
            setVideoUri(item.getVideoUri());
            videoState = 1;
        }
    }

    /**
     * The image and spinner are hidden and the listener is told even if the video is not yet
     * prepared. Playback itself begins only from state 2.
     */
    public void startVideo() {
        DebugLog.log(this, "startVideo()");
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.INVISIBLE);
        if (videoState == 2) {
            startPlayback();
            videoState = 3;
        }
        if (listener != null) {
            listener.onVideoStarted(this);
        }
        requestLayout();
        invalidate();
    }

    public void stopVideo() {
        DebugLog.log(this, "stopVideo()");
        if (videoState == 3) {
            // A video that is playing is stopped; one that is not playing, such as a paused one,
            // is suspended.
            if (getVideoView().isPlaying()) {
                stopVideoPlayback();
            } else {
                suspendPlayback();
            }
        }
        videoState = 0;
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        // The video view is hidden, not removed; the next prepareVideo replaces it through
        // setVideoUri.
        if (videoView != null) {
            videoView.setVisibility(View.INVISIBLE);
        }
        if (listener != null) {
            listener.onVideoStopped(this);
        }
        requestLayout();
        invalidate();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        DebugLog.log(this, "onCompletion()");
        if (videoState == 3) {
            // Resetting first makes stopVideo skip its stop/suspend branch, so it only restores
            // the image and notifies the listener.
            videoState = 0;
            stopVideo();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        DebugLog.log(this, "onError()");
        if (videoState == 1) {
            // While preparing, the view's source is cleared but the view is kept; while playing,
            // playback is stopped.
            setVideoUri(null);
        } else if (videoState == 3) {
            stopVideoPlayback();
        }
        // The listener hears about an error only if video was active, and only once, because the
        // state drops to idle.
        if (videoState != 0) {
            videoState = 0;
            if (listener != null) {
                listener.onPageError(this);
            }
        }
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // after it.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        DebugLog.log(this, "onPrepared()");
        // A prepared callback that arrives outside the preparing state is ignored.
        if (videoState == 1) {
            videoState = 2;
            if (listener != null) {
                listener.onVideoPrepared(this);
            }
        }
    }

    /**
     * Created on first use. Index 0 places it behind the image and spinner, and this page receives
     * its prepared, completion and error callbacks.
     */
    private VideoView getVideoView() {
        if (videoView == null) {
            videoView = new VideoView(getContext());
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            addView(videoView, 0, layoutParams);
        }
        return videoView;
    }

    private void setVideoUri(Uri uri) {
        // A null URI only clears the source of the current view. A real URI first drops the old
        // view, so each new video gets a fresh VideoView.
        if (uri == null) {
            DebugLog.log(this, "VideoView#setVideoURI(null)");
        } else {
            DebugLog.log(this, "VideoView#setVideoURI()");
            releaseVideoView();
        }
        getVideoView().setVideoURI(uri);
    }

    private void releaseVideoView() {
        if (videoView != null) {
            // The listeners are detached before removal so a released player cannot call back into
            // this page.
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView.setOnErrorListener(null);
            removeView(videoView);
            videoView = null;
        }
    }

    private void stopVideoPlayback() {
        if (videoView != null) {
            DebugLog.log(this, "VideoView#stopPlayback()");
            videoView.stopPlayback();
        }
    }

    private void suspendPlayback() {
        if (videoView != null) {
            DebugLog.log(this, "VideoView#suspend()");
            videoView.suspend();
        }
    }

    private void startPlayback() {
        if (videoView != null) {
            DebugLog.log(this, "VideoView#start()");
            videoView.start();
        }
    }
}
