/*
 * A page view that shows one media item as a scalable image, with a progress bar and a play button
 * taken from its inflated layout. For video it creates a VideoView only on demand and places it
 * beneath those children. videoState drives playback: setItem and stopVideo set 0, prepareVideo
 * sets 1, onPrepared sets 2, startVideo sets 3, and onCompletion goes back to 2. displayType
 * records what setImage last loaded: -1 for nothing, 0 for an image, 4 for a video. Callbacks from
 * the image view go to the page and matrix listeners, and onFinishInflate must run before any
 * other method touches the child views.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.device.DeviceCapabilities;
import app.model2.MediaItem;
import app.util2.DebugLog;

public class ItemPageView extends FrameLayout implements OnCompletionListener, OnErrorListener, OnPreparedListener, OnScaleListener, OnMatrixChangeListener {

    /**
     * One shared instance is used for every VideoView added: it fills the frame and is centred.
     */
    private static final FrameLayout.LayoutParams FULL_LAYOUT_PARAMS = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);

    /**
     * These four fields are set in onFinishInflate from the inflated children, except videoView,
     * which getVideoView creates.
     */
    private ScalableImageView                     imageView;
    private VideoView                             videoView;
    private ProgressBar                           progressBar;
    private ImageView                             playButton;

    private ItemPageViewListener                  listener;
    private ItemPageMatrixListener                matrixChangeListener;

    /**
     * setItem and prepareVideo set this to true and stopVideo sets it to false. canPlayVideo
     * combines it with device support to decide whether the loading spinner may appear.
     */
    private boolean                               playbackEnabled;
    /**
     * While this is true, setImage hides the progress bar even when playback is possible. setItem
     * and prepareVideo clear it.
     */
    private boolean                               suppressPlaceholder;

    // -1 until an image has been set for the current item
    private int                                   displayType;
    // 0: idle, 1: preparing, 2: prepared, 3: playing
    int                                           videoState;

    /**
     * Set by setItem. setImage and prepareVideo read it, so setItem must be called first.
     */
    MediaItem                                     item;

    public ItemPageView(final Context context) {
        this(context, null);
    }

    public ItemPageView(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ItemPageView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Adding the view at index 0 keeps it under the image, spinner and play button, so the image
     * hides it until startVideo makes the image invisible. This page receives the prepared,
     * completion and error callbacks.
     */
    private VideoView getVideoView() {
        if (this.videoView == null) {
            this.videoView = new VideoView(this.getContext());
            this.videoView.setMediaController(new MediaController(this.getContext()));
            this.videoView.setOnPreparedListener(this);
            this.videoView.setOnCompletionListener(this);
            this.videoView.setOnErrorListener(this);
            this.videoView.setOnTouchListener(new ItemPageViewTouchListener(this));
            this.addView(this.videoView, 0, FULL_LAYOUT_PARAMS);
        }
        return this.videoView;
    }

    /**
     * The listeners are detached before the view is removed, so callbacks from the discarded
     * player no longer change this page's state.
     */
    private void releaseVideoView() {
        if (this.videoView != null) {
            this.videoView.setOnPreparedListener(null);
            this.videoView.setOnCompletionListener(null);
            this.videoView.setOnErrorListener(null);
            this.removeView(this.videoView);
            this.videoView = null;
        }
    }

    private void startVideoView() {
        if (this.videoView != null) {
            DebugLog.log(this, "VideoView#start()");
            this.videoView.start();
        }
    }

    private void stopVideoPlayback() {
        if (this.videoView != null) {
            DebugLog.log(this, "VideoView#stopPlayback()");
            this.videoView.stopPlayback();
        }
    }

    private void suspendVideoView() {
        if (this.videoView != null) {
            DebugLog.log(this, "VideoView#suspend()");
            this.videoView.suspend();
        }
    }

    private boolean canPlayVideo() {
        return DeviceCapabilities.isVideoSupported() && this.playbackEnabled;
    }

    /**
     * A non-null URI discards any existing VideoView and builds a fresh one for it. A null URI,
     * which onError sends while preparing, is set on the existing view or on a newly created one.
     */
    private void setVideoUri(final Uri uri) {
        if (uri == null) {
            DebugLog.log(this, "VideoView#setVideoURI(null)");
        } else {
            DebugLog.log(this, "VideoView#setVideoURI()");
            this.releaseVideoView();
        }
        this.getVideoView().setVideoURI(uri);
    }

    /**
     * Only the first image after setItem, when displayType is still -1, passes true to the image
     * view. During playback (state 3) visibility is left unchanged so the image does not cover the
     * running video. Example: playback is possible and the item is not a video; displayType 0
     * shows the spinner, while any other type hides it. The image is returned unchanged.
     */
    public BitmapDrawable setImage(final BitmapDrawable image, final int displayType) {
        DebugLog.log(this, "setImage()");
        if (image != null) {
            this.imageView.setImage(image, this.displayType == -1);
            this.displayType = displayType;

            if (this.videoState != 3) {
                this.progressBar.setVisibility(this.canPlayVideo() && !this.suppressPlaceholder && (this.item.isVideo() || (displayType == 0)) ? View.VISIBLE : View.GONE);
                this.imageView.setVisibility(View.VISIBLE);
            }
        }
        return image;
    }

    /**
     * Clears all per-item state for page reuse. The image stays invisible until setImage supplies
     * one, and scaling is allowed only for a non-null item that is not a video.
     */
    public MediaItem setItem(final MediaItem item) {
        DebugLog.log(this, "setItem()");
        this.item = item;
        this.displayType = -1;
        this.suppressPlaceholder = false;
        this.playbackEnabled = true;
        this.videoState = 0;

        this.progressBar.setVisibility(this.canPlayVideo() ? View.VISIBLE : View.GONE);

        this.imageView.reset();
        this.imageView.setCanScale(item != null && !item.isVideo());
        this.imageView.setImageDrawable(null);
        this.imageView.setVisibility(View.INVISIBLE);

        this.playButton.setVisibility(View.GONE);
        return item;
    }

    public void resetImage() {
        this.imageView.resetImage();
    }

    public void applyMatrix(final Matrix matrix, final int orientation, final int width, final int height, final int animDuration) {
        this.imageView.applyMatrix(matrix, orientation, width, height, animDuration);
    }

    public void handleTouchEvent(final MotionEvent event) {
        this.imageView.handleTouchEvent(event);
    }

    @Override
    public void onImageClick(final ScalableImageView view) {
        this.performClick();
    }

    @Override
    public void onImageMatrixChanged(final ScalableImageView view, final Matrix matrix, final int orientation, final int width, final int height, final int animDuration) {
        if (this.matrixChangeListener != null) {
            this.matrixChangeListener.onMatrixChanged(this, matrix, orientation, width, height, animDuration);
        }
    }

    @Override
    public void onImageTouch(final ScalableImageView view, final MotionEvent event) {
        if (this.listener != null) {
            this.listener.onItemPageTouch(this, event);
        }
    }

    public boolean canScroll(final int direction) {
        return this.imageView.canScroll(direction);
    }

    /**
     * Only acts from idle (state 0). Calls made while preparing or prepared just re-enable the
     * flags. The image stays visible as a placeholder above the hidden video while loading.
     */
    public void prepareVideo() {
        DebugLog.log(this, "prepareVideo()");
        this.suppressPlaceholder = false;
        this.playbackEnabled = true;

        if (this.videoState == 0) {
            this.progressBar.setVisibility(View.VISIBLE);
            this.playButton.setVisibility(View.GONE);
            this.imageView.setVisibility(View.VISIBLE);

            this.setVideoUri(Uri.parse(this.item.getVideoUrl()));
            this.videoState = 1;
        }
    }

    public void handleTouchNoClick(final MotionEvent event) {
        this.imageView.handleTouchEvent(event, false);
    }

    @Override
    public void onImageScaled(final ScalableImageView view) {
        // Scale reports are dropped while a video is loaded (displayType 4).
        if ((this.listener != null) && (this.displayType != 4)) {
            this.listener.onItemPageScaled(this);
        }
    }

    @Override
    public void onImageTouchEnd(final ScalableImageView view, final MotionEvent event) {
        if (this.listener != null) {
            this.listener.onItemPageTouchEnd(this, event);
        }
    }

    /**
     * Playback starts only from prepared (state 2), and hiding the image reveals the VideoView
     * below it. In every state the play button is hidden and the listener is notified.
     */
    public void startVideo() {
        DebugLog.log(this, "startVideo()");
        this.playButton.setVisibility(View.GONE);
        if (this.videoState == 2) {
            this.imageView.setVisibility(View.INVISIBLE);
            this.startVideoView();
            this.videoState = 3;
        }

        if (this.listener != null) {
            this.listener.onVideoStarted(this);
        }
        this.requestLayout();
        this.invalidate();
    }

    /**
     * Clearing playbackEnabled keeps later setImage calls from showing the spinner until
     * prepareVideo or setItem runs again. A playing video is stopped; in state 3 but not playing,
     * the view is suspended. Every state ends at 0, with the image shown and the video hidden.
     */
    public void stopVideo() {
        DebugLog.log(this, "stopVideo()");
        this.playbackEnabled = false;

        if (this.videoState == 3) {
            // The state is 3 only after startVideo ran on an existing VideoView, so this call does
            // not build a new one.
            if (this.getVideoView().isPlaying()) {
                this.stopVideoPlayback();
            } else {
                this.suspendVideoView();
            }
        }

        this.videoState = 0;
        this.progressBar.setVisibility(View.GONE);
        this.playButton.setVisibility(View.GONE);
        this.imageView.setVisibility(View.VISIBLE);

        if (this.videoView != null) {
            this.videoView.setVisibility(View.INVISIBLE);
        }

        if (this.listener != null) {
            this.listener.onVideoStopped(this);
        }
        this.requestLayout();
        this.invalidate();
    }

    public void hideProgress() {
        this.progressBar.setVisibility(View.GONE);
    }

    public boolean isImage() {
        return this.displayType == 0;
    }

    /**
     * True once something has loaded whose type is neither image (0) nor video (4).
     */
    public boolean isOther() {
        return (this.displayType != -1) && !this.isImage() && !this.isVideo();
    }

    public MediaItem getItem() {
        return this.item;
    }

    public boolean isVideo() {
        return this.displayType == 4;
    }

    public boolean isLoaded() {
        return this.displayType != -1;
    }

    /**
     * True in every state from preparing onward, including prepared-but-not-started.
     */
    public boolean isActive() {
        return this.videoState != 0;
    }

    public void reset() {
        this.imageView.reset();
    }

    /**
     * Returning to prepared (2) lets startVideo replay from the start, which seekTo(0) ensures.
     * The image and play button cover the finished video.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        DebugLog.log(this, "onCompletion()");
        if (this.videoState == 3) {
            this.videoState = 2;
            this.imageView.setVisibility(View.VISIBLE);
            this.playButton.setVisibility(View.VISIBLE);
            this.videoView.seekTo(0);
        }
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.requestLayout();
        this.invalidate();
    }

    /**
     * While preparing, the source is cleared. While playing, playback is stopped. The listener
     * hears of the error only if the page had left idle. Returning true marks the error as
     * handled, so the player does not go on to call onCompletion.
     */
    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        DebugLog.log(this, "onError()");
        if (this.videoState == 1) {
            this.setVideoUri(null);
        } else if (this.videoState == 3) {
            this.stopVideoPlayback();
        }

        if (this.videoState != 0) {
            this.videoState = 0;
            if (this.listener != null) {
                this.listener.onVideoError(this);
            }
        }
        return true;
    }

    /**
     * The layout must contain children with these ids. The image view reports scale, click and
     * touch events back to this page.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.imageView = (ScalableImageView) this.findViewById(R.id.image);
        this.imageView.setOnScaleListener(this);

        this.progressBar = (ProgressBar) this.findViewById(R.id.progress);
        this.playButton = (ImageView) this.findViewById(R.id.play);
    }

    /**
     * Runs only while preparing (state 1), so a prepare that arrives after stopVideo (state 0) is
     * ignored. The video becomes visible but stays under the image until startVideo.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        DebugLog.log(this, "onPrepared()");
        if (this.videoState == 1) {
            this.videoState = 2;
            this.videoView.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.GONE);
            this.playButton.setVisibility(View.VISIBLE);
            this.videoView.seekTo(0);

            if (this.listener != null) {
                this.listener.onVideoPrepared(this);
            }
        }
    }

    public void setItemPageViewListener(final ItemPageViewListener listener) {
        this.listener = listener;
    }

    /**
     * The image view reports matrix changes only while a listener is set.
     */
    public void setOnMatrixChangeListener(final ItemPageMatrixListener listener) {
        this.matrixChangeListener = listener;
        this.imageView.setOnMatrixChangeListener(listener == null ? null : this);
    }

}
