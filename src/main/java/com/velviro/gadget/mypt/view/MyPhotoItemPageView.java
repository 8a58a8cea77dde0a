/*
 * Shows one album item as a zoomable image and, for video items, creates a VideoView on demand
 * behind that image and moves it through idle, opening, prepared and playing states. A host calls
 * setItem to reset the page, then setImage as bitmaps arrive, then prepareNormalVideo and
 * startVideo to play. The MediaPlayer callbacks onPrepared, onCompletion and onError advance or
 * reset playbackState. Touch, scale and matrix events from the ScalableImageView are forwarded to
 * the two listener interfaces. The visibility of the progress bar, play button and image follows
 * playbackState, displayType and the videoPending, videoUrlPending and videoEnabled flags.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.velviro.gadget.mypt.R;

import album.model.PhotoItem;
import app.broadcast.ConnectivityReceiver;
import app.util2.DebugLog;

public class MyPhotoItemPageView extends FrameLayout
		implements ScalableImageView.OnScaleListener, ScalableImageView.OnMatrixChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Receives the inner image's matrix and content bounds, with this page as the source; the
	 * image only reports them while a listener is set (see setOnMatrixChangeListener).
	 */
	public interface MatrixChangeListener {

		void onMatrixChange(MyPhotoItemPageView view, Matrix matrix, int left, int top, int right, int bottom);
	}

	/**
	 * Callbacks to the host; each is skipped when no listener is set, and onScale is not sent
	 * while a Print-size image is shown.
	 */
	public interface PageViewListener {

		void onDoubleTap(MyPhotoItemPageView view, MotionEvent event);

		void onPrepareVideo(MyPhotoItemPageView view);

		void onScale(MyPhotoItemPageView view);

		void onStartVideo(MyPhotoItemPageView view);

		void onStopVideo(MyPhotoItemPageView view);

		void onTouchEvent(MyPhotoItemPageView view, MotionEvent event);

		void onVideoError(MyPhotoItemPageView view);
	}

	// video playback states
	private static final int STATE_IDLE = 0;

	/**
	 * Entered once a URI has been given to the VideoView; onPrepared moves it to STATE_PREPARED
	 * and onError moves it to STATE_IDLE.
	 */
	private static final int STATE_OPENING = 1;

	/**
	 * Reached from onPrepared or when playback completes; a touch on a streamed video in this
	 * state starts it.
	 */
	private static final int STATE_PREPARED = 2;

	/**
	 * Set only by startVideo; onCompletion drops back to STATE_PREPARED, and stopVideo and onError
	 * drop back to STATE_IDLE.
	 */
	private static final int STATE_PLAYING = 3;

	private ScalableImageView imageView;

	private ProgressBar progressBar;

	private ImageView playButton;

	private ImageView spherePlayButton;

	/**
	 * Created on demand by getVideoView and added at child index 0, so it sits beneath the other
	 * children; null again after releaseVideoView.
	 */
	private VideoView videoView;

	/**
	 * Static, so every page passes the same params object to addView; it fills the page and
	 * centers the video.
	 */
	private static final FrameLayout.LayoutParams centerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

	private PhotoItem item;

	/**
	 * Value of the last ImageSize passed to setImage, or -1 from setItem until the first image
	 * arrives.
	 */
	private int displayType;

	/**
	 * While true, setImage hides the progress bar for thumbnails; setItem and prepareNormalVideo
	 * clear it.
	 */
	private boolean videoPending;

	/**
	 * Set by gettingVideoUrl and cleared by clearVideoUrlPending or setItem; while set, setImage
	 * forces the progress bar visible whatever the other conditions are.
	 */
	private boolean videoUrlPending;

	/**
	 * Combined with connectivity in isVideoSupported; setItem, gettingVideoUrl and
	 * prepareNormalVideo turn it on, and stopVideo turns it off.
	 */
	private boolean videoEnabled;

	private int playbackState;

	private PageViewListener itemPageViewListener;

	private MatrixChangeListener matrixChangeListener;

	public MyPhotoItemPageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyPhotoItemPageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Logs and forwards to the VideoView, and does nothing before getVideoView has created one or
	 * after releaseVideoView; the next two methods follow the same pattern.
	 */
	private void startVideoView() {
		if (videoView != null) {
			DebugLog.logDebug(this, "VideoView#start()");
			videoView.start();
		}
	}

	private void stopVideoPlayback() {
		if (videoView != null) {
			DebugLog.logDebug(this, "VideoView#stopPlayback()");
			videoView.stopPlayback();
		}
	}

	private void suspendVideoView() {
		if (videoView != null) {
			DebugLog.logDebug(this, "VideoView#suspend()");
			videoView.suspend();
		}
	}

	/**
	 * Builds the VideoView on first use with a MediaController and this page as its prepared,
	 * completion and error listener.
	 */
	private VideoView getVideoView() {
		if (videoView == null) {
			videoView = new VideoView(getContext());
			videoView.setMediaController(new MediaController(getContext()));
			videoView.setOnPreparedListener(this);
			videoView.setOnCompletionListener(this);
			videoView.setOnErrorListener(this);
			videoView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Tapping a prepared streamed video starts it; returning false still lets the
					// VideoView handle the touch itself, such as toggling its MediaController.
					if (item.isStreamed() && playbackState == STATE_PREPARED) {
						startVideo();
					}
					return false;
				}
			});
			addView(videoView, 0, centerLayoutParams);
		}
		return videoView;
	}

	/**
	 * A non-null URI first discards any existing VideoView, so each new video gets a fresh player
	 * with listeners attached. A null URI clears the URI on the current view, creating one if none
	 * exists.
	 */
	private void setVideoUri(Uri uri) {
		if (uri == null) {
			DebugLog.logDebug(this, "VideoView#setVideoURI(null)");
		} else {
			DebugLog.logDebug(this, "VideoView#setVideoURI()");
			releaseVideoView();
		}
		getVideoView().setVideoURI(uri);
	}

	/**
	 * Detaching the listeners first keeps a discarded player from reaching onPrepared,
	 * onCompletion or onError on this page.
	 */
	private void releaseVideoView() {
		if (videoView != null) {
			videoView.setOnPreparedListener(null);
			videoView.setOnCompletionListener(null);
			videoView.setOnErrorListener(null);
			removeView(videoView);
			videoView = null;
		}
	}

	private boolean isVideoSupported() {
		return ConnectivityReceiver.isConnected() && videoEnabled;
	}

	/**
	 * Hides the play button and notifies the listener on every call, but swaps the image for the
	 * video and enters STATE_PLAYING only when already prepared.
	 */
	public void startVideo() {
		DebugLog.logDebug(this, "startVideo()");
		playButton.setVisibility(View.GONE);
		if (playbackState == STATE_PREPARED) {
			imageView.setVisibility(View.INVISIBLE);
			startVideoView();
			playbackState = STATE_PLAYING;
		}
		if (itemPageViewListener != null) {
			itemPageViewListener.onStartVideo(this);
		}
		requestLayout();
		invalidate();
	}

	public void stopVideo() {
		DebugLog.logDebug(this, "stopVideo()");
		// Clearing videoEnabled makes isVideoSupported() false, so later setImage calls keep the
		// progress bar hidden.
		videoEnabled = false;
		// A playing video is stopped outright; an opening or prepared one is only suspended.
		if (playbackState != STATE_IDLE) {
			if (getVideoView().isPlaying()) {
				stopVideoPlayback();
			} else {
				suspendVideoView();
			}
		}
		playbackState = STATE_IDLE;
		progressBar.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
		if (videoView != null) {
			videoView.setVisibility(View.INVISIBLE);
		}
		if (itemPageViewListener != null) {
			itemPageViewListener.onStopVideo(this);
		}
		requestLayout();
		invalidate();
	}

	@Override
	public void onImageTouch(ScalableImageView view, MotionEvent event) {
		if (itemPageViewListener != null) {
			itemPageViewListener.onTouchEvent(this, event);
		}
	}

	@Override
	public void onMatrixChanged(ScalableImageView view, Matrix matrix, int left, int top, int right, int bottom) {
		if (matrixChangeListener != null) {
			matrixChangeListener.onMatrixChange(this, matrix, left, top, right, bottom);
		}
	}

	@Override
	public void onScaleStart(ScalableImageView view) {
		if (itemPageViewListener != null && displayType != PhotoItem.ImageSize.Print.getValue()) {
			itemPageViewListener.onScale(this);
		}
	}

	@Override
	public void onDoubleTapScale(ScalableImageView view, MotionEvent event) {
		if (itemPageViewListener != null) {
			itemPageViewListener.onDoubleTap(this, event);
		}
	}

	@Override
	public void onSingleTap(ScalableImageView view) {
		// Turns a single tap on the image into a click on this page, so an OnClickListener set on
		// the page fires.
		performClick();
	}

	public PhotoItem getItem() {
		return item;
	}

	/**
	 * The progress bar shows now and stays visible through later setImage calls until
	 * clearVideoUrlPending or setItem runs, unless hideProgress hides it.
	 */
	public void gettingVideoUrl() {
		videoUrlPending = true;
		videoEnabled = true;
		progressBar.setVisibility(View.VISIBLE);
	}

	public boolean canPanHorizontally(int direction) {
		return imageView.canPanHorizontally(direction);
	}

	public void resetImage() {
		imageView.resetMatrices();
	}

	public void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	public void clearVideoUrlPending() {
		videoUrlPending = false;
	}

	public boolean hasDisplayType() {
		// -1 means no image has been set since setItem.
		return displayType != -1;
	}

	/**
	 * True once an image is set and its size is neither Thumbnail nor Print, so any other
	 * ImageSize counts as original.
	 */
	public boolean isOriginalImage() {
		return displayType != -1 && !isThumbnail() && !isPrint();
	}

	public boolean isPrint() {
		return displayType == PhotoItem.ImageSize.Print.getValue();
	}

	public boolean isThumbnail() {
		return displayType == PhotoItem.ImageSize.Thumbnail.getValue();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		DebugLog.logDebug(this, "onCompletion()");
		// Rewinds and shows the image and play button again, leaving the player prepared so
		// startVideo can replay it without reopening the URI.
		if (playbackState == STATE_PLAYING) {
			playbackState = STATE_PREPARED;
			imageView.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
			videoView.seekTo(0);
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		requestLayout();
		invalidate();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		DebugLog.logDebug(this, "onError()");
		// While opening, the URI is cleared; while playing, playback is stopped; in STATE_PREPARED
		// neither happens. Any non-idle state then becomes idle and the listener gets onVideoError
		// once.
		if (playbackState == STATE_OPENING) {
			setVideoUri(null);
		} else if (playbackState == STATE_PLAYING) {
			stopVideoPlayback();
		}
		if (playbackState != STATE_IDLE) {
			playbackState = STATE_IDLE;
			if (itemPageViewListener != null) {
				itemPageViewListener.onVideoError(this);
			}
		}
		// Returning true tells VideoView the error is handled, so it shows no error dialog of its
		// own.
		return true;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Most methods use these four views without null checks, so the inflated layout must
		// contain all four ids.
		imageView = (ScalableImageView) findViewById(R.id.image);
		imageView.setOnScaleListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		playButton = (ImageView) findViewById(R.id.play);
		spherePlayButton = (ImageView) findViewById(R.id.sphere_play);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		DebugLog.logDebug(this, "onPrepared()");
		// Only a pending open is completed; a callback arriving in any other state is ignored.
		if (playbackState == STATE_OPENING) {
			playbackState = STATE_PREPARED;
			videoView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			playButton.setVisibility(View.VISIBLE);
			videoView.seekTo(0);
			if (itemPageViewListener != null) {
				itemPageViewListener.onPrepareVideo(this);
			}
		}
	}

	public void handleTouch(MotionEvent event) {
		imageView.onTouchInternal(event, false);
	}

	public void doubleTapZoom(MotionEvent event) {
		imageView.animateDoubleTapZoom(event);
	}

	public void prepareNormalVideo() {
		Log.d("prepareVideo", "通常動画");
		// Opens the item's URL only from the idle state; calls made while opening, prepared or
		// playing just clear videoPending and re-enable video.
		videoPending = false;
		videoEnabled = true;
		if (playbackState == STATE_IDLE) {
			progressBar.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			// Uri.parse needs a non-null URL, so a video item with a URL must have been passed to
			// setItem first.
			setVideoUri(Uri.parse(item.getUrl()));
			playbackState = STATE_OPENING;
		}
	}

	public boolean isVideoActive() {
		return playbackState != STATE_IDLE;
	}

	public void setItemPageViewListener(PageViewListener listener) {
		itemPageViewListener = listener;
	}

	public void setOnMatrixChangeListener(MatrixChangeListener listener) {
		matrixChangeListener = listener;
		// The page registers itself with the image only when a listener is given and unregisters
		// for null, so matrix changes are never forwarded to a missing listener.
		imageView.setOnMatrixChangeListener(listener != null ? this : null);
	}

	public void setSubstituteOnClickListener(View.OnClickListener listener) {
		// The listener goes on the sphere play button, not on the page itself.
		spherePlayButton.setOnClickListener(listener);
	}

	public void reset() {
		imageView.resetScale();
	}

	public BitmapDrawable setImage(BitmapDrawable image, PhotoItem.ImageSize size) {
		DebugLog.logDebug(this, "setImage()");
		// A null image changes nothing and is returned unchanged.
		if (image != null) {
			// The second argument is true only for the first image after setItem, while
			// displayType is still -1.
			imageView.setBitmapDrawable(image, displayType == -1);
			displayType = size.getValue();
			// The spinner shows only for a Thumbnail that is not playing, when video is supported,
			// videoPending is false, and the item is not a sphere or has no URL. Example: after
			// setItem, a non-sphere video thumbnail on a connected device shows it, and a later
			// larger image hides it again.
			int visibility = playbackState != STATE_PLAYING
					&& isVideoSupported() && !videoPending
					&& size == PhotoItem.ImageSize.Thumbnail
					&& (!item.isSphere() || item.getUrl() == null)
					? View.VISIBLE : View.GONE;
			// A pending URL fetch overrides the computed visibility.
			progressBar.setVisibility(videoUrlPending ? View.VISIBLE : visibility);
			imageView.setVisibility(View.VISIBLE);
		}
		return image;
	}

	/**
	 * Resets all per-item state. The item may be null, and the image stays hidden until setImage
	 * supplies one.
	 */
	public PhotoItem setItem(PhotoItem item) {
		DebugLog.logDebug(this, "setItem()");
		this.item = item;
		displayType = -1;
		videoPending = false;
		videoEnabled = true;
		videoUrlPending = false;
		// The previous item's player is stopped and discarded here, so the next prepareNormalVideo
		// starts with a new VideoView.
		stopVideoPlayback();
		releaseVideoView();
		playbackState = STATE_IDLE;
		// videoEnabled was just set true, so this shows the progress bar whenever the device
		// reports a connection.
		progressBar.setVisibility(isVideoSupported() ? View.VISIBLE : View.GONE);
		imageView.resetScale();
		// Streamed items and a null item cannot be zoomed.
		imageView.setCanScale(item != null && !item.isStreamed());
		imageView.setImageDrawable(null);
		imageView.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.GONE);
		spherePlayButton.setVisibility(View.GONE);
		return item;
	}

	public void applyMatrix(Matrix matrix, int left, int top, int right, int bottom) {
		// Takes the same matrix and bounds that MatrixChangeListener delivers and hands them to
		// the image.
		imageView.setContentBounds(matrix, left, top, right, bottom);
	}

	public void showSpherePlayButton() {
		Log.d("setSpherePlayButton", "360°再生ボタン描画");
		// Only shows the button; setItem is what hides it again.
		spherePlayButton.setVisibility(View.VISIBLE);
	}
}
