/*
 * Hosts a slide show fed by a SlideShowDataSource and switches the surrounding views among empty,
 * loading, error and playing states. The SlideShowView pulls images through this class as its
 * ImageAdapter. getImage checks the source's status and image count, picks the state to show and
 * returns an image or null, while skipImage and getImageCount answer from the same source. Call
 * order matters: onFinishInflate wires the children, setAdapter must supply a source before start,
 * and start and stop pair up to register and unregister the data observer on the source.
 * Horizontal padding comes from styled attributes per orientation and is reapplied on
 * configuration changes.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.view.AutoResizableTextView;
import com.velviro.gadget.mypt.view.SlideShowView;

import app.util2.DateUtil;

public class HomeSlideShowView extends FrameLayout
        implements SlideShowView.OnSlideShowListener, SlideShowView.ImageAdapter {

    /**
     * Horizontal paddings in pixels per orientation; start is applied as left padding and end as
     * right padding.
     */
    int landscapeStart;
    int landscapeEnd;
    int portraitStart;
    int portraitEnd;

    HomeEmptyView emptyView;
    View background;
    ProgressBar progressBar;
    TextView messageView;
    SlideShowView slideShow;
    AutoResizableTextView filenameView;
    SlideShowDataSource adapter;
    /**
     * Holds the observers the slide show registers through registObserver; refresh notifies them.
     */
    DataSetObservable observable;
    /**
     * Created with this view, and registered on the source only between start and stop.
     */
    SlideShowDataObserver dataObserver;

    /**
     * started guards start and stop so each registers or unregisters the observer once. imageShown
     * records whether any image was delivered since the last start, which decides between the
     * loading screen and the slide with a progress bar when an image is not ready.
     */
    boolean started;
    boolean imageShown;

    public HomeSlideShowView(Context context) {
        this(context, null, 0);
    }

    public HomeSlideShowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeSlideShowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HomeSlideShowView,
                defStyle, 0);
        // Indexes 0 to 3 follow the order of R.styleable.HomeSlideShowView; a missing attribute
        // gives 0 padding.
        landscapeStart = array.getDimensionPixelSize(0, 0);
        landscapeEnd = array.getDimensionPixelSize(1, 0);
        portraitStart = array.getDimensionPixelSize(2, 0);
        portraitEnd = array.getDimensionPixelSize(3, 0);
        array.recycle();
        adapter = null;
        dataObserver = new SlideShowDataObserver(this);
        observable = new DataSetObservable();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPadding(portraitStart, getPaddingTop(), portraitEnd, getPaddingBottom());
        } else {
            setPadding(landscapeStart, getPaddingTop(), landscapeEnd, getPaddingBottom());
        }
    }

    /**
     * Every state method sets all six child views, so switching states never leaves a view from an
     * earlier state showing.
     */
    void showError(int resid) {
        emptyView.setVisibility(View.GONE);
        background.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        messageView.setText(resid);
        messageView.setVisibility(View.VISIBLE);
        slideShow.setVisibility(View.INVISIBLE);
        filenameView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void registObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void onImageChanged(SlideShowView view) {
        showSlide();
        int currentIndex = view.getCurrentIndex();
        String filename = adapter.getFileName(currentIndex);
        long takenDate = adapter.getDate(currentIndex);
        // A taken date of 0 means no date is known, so only the file name is given and the sub
        // text is null.
        final String date = takenDate != 0 ? DateUtil.formatDateLocalized(takenDate, true) : null;
        filenameView.setMainAndSubText(filename, date);
    }

    public void start() {
        // Without an adapter, start does nothing and started stays false, so a later stop is also
        // a no-op; setAdapter has to come first.
        if (!started && adapter != null) {
            adapter.registerObserver(dataObserver);
            slideShow.start(false);
            started = true;
            imageShown = false;
        }
    }

    public void stop() {
        if (started && adapter != null) {
            adapter.unregisterObserver(dataObserver);
            slideShow.stop();
            started = false;
            imageShown = false;
        }
    }

    @Override
    public void onSlideShowEnd(SlideShowView view) {
    }

    @Override
    public void unregistObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    void refresh() {
        // Restarts the show and then notifies every observer registered through registObserver.
        slideShow.start(false);
        observable.notifyChanged();
    }

    @Override
    public boolean skipImage(int position) {
        // Positions without an image are skipped; with no adapter there is never an image and the
        // count is 0.
        return adapter != null ? !adapter.hasImage(position) : true;
    }

    @Override
    public BitmapDrawable getImage(int position) {
        BitmapDrawable image = null;
        if (adapter != null) {
            // negative statuses are load errors
            switch (adapter.getStatus()) {
                // Each listed status stops the show and replaces it with its own error message;
                // any other status falls through to the normal path below.
                case -9:
                    slideShow.stop();
                    showError(R.string.error_message_service_maintenance1);
                    break;
                case -7:
                    slideShow.stop();
                    showError(R.string.error_message_no_image_for_random_play);
                    break;
                case -3:
                    slideShow.stop();
                    showError(R.string.error_message_out_of_memory);
                    break;
                case -2:
                    slideShow.stop();
                    showError(R.string.error_message_no_image_in_offline);
                    break;
                default:
                    // An empty source shows the empty view. Otherwise a null image means the image
                    // is not ready: before the first image the full loading screen appears, and
                    // after it the slide stays visible under the progress bar.
                    if (adapter.getImageCount() == 0) {
                        slideShow.stop();
                        showEmpty();
                    } else {
                        image = adapter.getImage(position);
                        if (image != null) {
                            imageShown = true;
                        } else {
                            if (imageShown) {
                                showSlideWithProgress();
                            } else {
                                showLoading();
                            }
                        }
                    }
                    break;
            }
        }
        return image;
    }

    void showEmpty() {
        emptyView.setVisibility(View.VISIBLE);
        background.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        slideShow.setVisibility(View.INVISIBLE);
        filenameView.setVisibility(View.INVISIBLE);
    }

    void showLoading() {
        emptyView.setVisibility(View.GONE);
        background.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
        slideShow.setVisibility(View.INVISIBLE);
        filenameView.setVisibility(View.INVISIBLE);
    }

    void showSlideWithProgress() {
        emptyView.setVisibility(View.GONE);
        background.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
        slideShow.setVisibility(View.VISIBLE);
        filenameView.setVisibility(View.VISIBLE);
    }

    void showSlide() {
        emptyView.setVisibility(View.GONE);
        background.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        slideShow.setVisibility(View.VISIBLE);
        filenameView.setVisibility(View.VISIBLE);
    }


    public int getCurrentIndex() {
        return slideShow.getCurrentIndex();
    }

    @Override
    public int getImageCount() {
        // Without an adapter the count is 0, which matches skipImage skipping every position.
        return adapter != null ? adapter.getImageCount() : 0;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Follows the same orientation rule as the constructor; only horizontal padding changes,
        // and top and bottom are kept.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPadding(portraitStart, getPaddingTop(), portraitEnd, getPaddingBottom());
        } else {
            setPadding(landscapeStart, getPaddingTop(), landscapeEnd, getPaddingBottom());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        emptyView = (HomeEmptyView) findViewById(R.id.empty);
        background = findViewById(R.id.background);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        messageView = (TextView) findViewById(R.id.message);
        slideShow = (SlideShowView) findViewById(R.id.slide_show);
        filenameView = (AutoResizableTextView) findViewById(R.id.filename);
        slideShow.setSlideShowType(0);
        slideShow.setRepeatType(true);
        // This view is both the slide show's image source and its listener, so getImage and
        // onImageChanged are driven by it.
        slideShow.setAdapter(this);
        slideShow.setSlideShowViewListener(this);
    }

    public void setAdapter(SlideShowDataSource adapter) {
        // Only stores the source; registration with it happens in start.
        this.adapter = adapter;
    }

    public void setCurrentIndex(int currentIndex) {
        slideShow.setCurrentIndex(currentIndex);
    }
}
