/*
 * Shows one media item as a pager page in a scalable image view, with a progress bar and two play
 * buttons. setItem resets the page for a new item and hides the image. setImage then installs a
 * drawable and records a state code that hasImage, isThumbnail, isPrint and isFullImage read back.
 * The page registers itself as the image view's scale listener and, when asked, its matrix
 * listener, and relays those callbacks to its own page and matrix listeners with itself as the
 * source. onFinishInflate looks up the children by id, so it must run before setItem or setImage.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velviro.gadget.mypt.R;

import app.broadcast.ConnectivityReceiver;
import app.model2.MediaItem;
import app.util2.DebugLog;

public class LocalItemPageView extends FrameLayout
    implements ScalableImageView.OnScaleListener, ScalableImageView.OnMatrixChangeListener
{

    private ScalableImageView imageView;
    private ImageView playButton;
    private ProgressBar progressBar;
    private ImageView spherePlayButton;
    private PageListener pageListener;
    private MatrixChangeListener matrixListener;
    private MediaItem item;
    /**
     * -1 means no image has been set since the last setItem. Otherwise it holds the state passed
     * to setImage: 0 reports as thumbnail and 4 as print.
     */
    private int pageState;
    private boolean imageLoaded;
    private boolean sphereEnabled;

    public LocalItemPageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public LocalItemPageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    private boolean canShowSphere()
    {
        // Progress is shown only while the device is connected and sphere display is enabled.
        return ConnectivityReceiver.isConnected() && sphereEnabled;
    }

    public boolean canNavigate(int direction)
    {
        // Delegates to the image view, which decides whether the image can still pan in that
        // direction.
        return imageView.canPanHorizontally(direction);
    }

    public void dispatchTouch(MotionEvent event)
    {
        imageView.onTouchInternal(event, false);
    }

    public MediaItem getItem()
    {
        return item;
    }

    public boolean hasImage()
    {
        return pageState != -1;
    }

    public void hideProgress()
    {
        progressBar.setVisibility(View.GONE);
    }

    public boolean isThumbnail()
    {
        return pageState == 0;
    }

    public boolean isFullImage()
    {
        // Any state other than -1, 0 and 4 counts as full image; state 1, for example, does.
        return pageState != -1 && !isThumbnail() && !isPrint();
    }

    public boolean isPrint()
    {
        return pageState == 4;
    }

    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Requests a new layout and redraw so the image is refitted after a configuration change.
        requestLayout();
        invalidate();
    }

    public void onDoubleTapScale(ScalableImageView view, MotionEvent event)
    {
        if (pageListener != null)
            pageListener.onDoubleTap(this, event);

    }

    protected void onFinishInflate()
    {
        super.onFinishInflate();
        imageView = (ScalableImageView)findViewById(R.id.image);
        // Registering the page here is what routes scale, tap and touch callbacks through the
        // methods below.
        imageView.setOnScaleListener(this);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        playButton = (ImageView)findViewById(R.id.play);
        spherePlayButton = (ImageView)findViewById(R.id.sphere_play);
    }

    public void onMatrixChanged(ScalableImageView view, Matrix matrix, int leftToTop, int topToTop, int rightToTop, int bottomToTop)
    {
        if (matrixListener != null)
            matrixListener.onMatrixChange(this, matrix, leftToTop, topToTop, rightToTop, bottomToTop);
    }

    public void onScaleStart(ScalableImageView view)
    {
        // Scale starts are not reported for pages showing the print image.
        if (pageListener != null && pageState != 4)
            pageListener.onScale(this);
    }

    public void onSingleTap(ScalableImageView view)
    {
        // A single tap on the image becomes a click on the page, so the page's click listener
        // handles it.
        performClick();
    }

    public void onImageTouch(ScalableImageView view, MotionEvent event)
    {
        if (pageListener != null)
            pageListener.onTouchEvent(this, event);
    }

    public void doubleTapZoom(MotionEvent event)
    {
        imageView.animateDoubleTapZoom(event);
    }

    public void resetImage()
    {
        imageView.resetMatrices();
    }

    public void resetZoom()
    {
        imageView.resetScale();
    }

    public BitmapDrawable setImage(BitmapDrawable drawable, int state)
    {
        DebugLog.logDebug(this, "setImage()");
        // A null drawable leaves the page unchanged and is returned as is.
        if (drawable != null)
        {
            // The second argument is true only for the first image since setItem, and false when
            // one image replaces another.
            imageView.setBitmapDrawable(drawable, pageState == -1);
            // The state is recorded after the drawable is set, so the check above still sees the
            // previous state.
            pageState = state;
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
        return drawable;
    }

    public MediaItem setItem(MediaItem item)
    {
        DebugLog.logDebug(this, "setItem()");
        this.item = item;
        // Resets to no image, so the next setImage is treated as the first for this item.
        pageState = -1;
        imageLoaded = false;
        // Sphere display is re-enabled for each new item, so the progress bar depends only on
        // connectivity here.
        sphereEnabled = true;
        progressBar.setVisibility(canShowSphere() ? View.VISIBLE : View.GONE);
        imageView.resetScale();
        // Scaling is turned off for a null or read-only item.
        imageView.setCanScale(item != null && !item.isReadOnly());
        imageView.setImageDrawable(null);
        // INVISIBLE keeps the image view's layout space while it waits for setImage to show it.
        imageView.setVisibility(View.INVISIBLE);


        playButton.setVisibility(View.GONE);
        spherePlayButton.setVisibility(View.GONE);
        return item;
    }

    public void setItemPageViewListener(PageListener listener)
    {
        pageListener = listener;
    }

    public void setOnMatrixChangeListener(MatrixChangeListener listener)
    {
        matrixListener = listener;
        // The page listens to the image view only while an outside listener exists; passing null
        // detaches it.
        imageView.setOnMatrixChangeListener(listener != null ? this : null);
    }

    public void applyMatrix(Matrix matrix, int index, int posInBlock, int listHeight, int viewHeight)
    {
        // Passes the matrix and list geometry through to the image view, which sets the content
        // bounds from them.
        imageView.setContentBounds(matrix, index, posInBlock, listHeight, viewHeight);
    }

    /**
     * Callbacks a page raises for the image gestures it relays.
     */
    public static interface PageListener
    {

        public abstract void onDoubleTap(LocalItemPageView localitempageview, MotionEvent motionevent);

        public abstract void onScale(LocalItemPageView localitempageview);

        public abstract void onTouchEvent(LocalItemPageView localitempageview, MotionEvent motionevent);
    }

    public static interface MatrixChangeListener
    {

        public abstract void onMatrixChange(LocalItemPageView localitempageview, Matrix matrix, int left, int top, int right, int bottom);
    }
}
