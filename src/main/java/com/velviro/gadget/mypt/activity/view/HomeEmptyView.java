/*
 * Places an image and a button inside its padding: stacked and vertically centred in portrait, and
 * side by side in the left and right halves in landscape. onMeasure gives each child the full or
 * half inner width exactly and caps its height. onLayout then centres the children using their
 * measured heights. Both methods read the current orientation from resources each time, and a
 * configuration change only requests a new pass.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.velviro.gadget.mypt.R;

public class HomeEmptyView extends ViewGroup {

    /**
     * Gap in pixels between image and button in portrait: 30dp converted with the display density,
     * e.g. 90 px at density 3.
     */
    private int spacing;

    private View imageView;
    private View buttonView;

    public HomeEmptyView(Context context) {
        this(context, null, 0);
    }

    public HomeEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeEmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.requestLayout();
        this.invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        spacing = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 30.0f, getContext().getResources().getDisplayMetrics());
        imageView = findViewById(R.id.image);
        buttonView = findViewById(R.id.button);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int pr = getPaddingRight();
        int pb = getPaddingBottom();
        int hchild = r - l - (pl + pr);
        int vchild = b - t - (pt + pb);
        int himg = imageView.getMeasuredHeight();
        int hbtn = buttonView.getMeasuredHeight();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Height left after both children. The gap is kept only when it fits, and what remains
            // is split evenly above and below. E.g. vchild 1000, himg 600, hbtn 200 and spacing 60
            // give remained 200, space 60 and margin 70, so the image spans 70..670 and the button
            // 730..930.
            int remained = vchild - (himg + hbtn);
            int space = spacing < remained ? spacing : 0;
            int margin = (remained - space) / 2;

            imageView.layout(pl, pt + margin, pl + hchild, pt + margin + himg);
            buttonView.layout(pl, pt + margin + himg + space, pl + hchild, pt + margin + himg + space + hbtn);
        } else { // land
            // Each child is centred vertically on its own height, and the image's right edge and
            // the button's left edge share pl + hchild / 2, so the halves meet without a gap even
            // for an odd width.
            imageView.layout(pl, pt + (vchild - himg) / 2, pl + hchild / 2, pt + (vchild - himg) / 2 + himg);
            buttonView.layout(pl + hchild / 2, pt + (vchild - hbtn) / 2, pl + hchild, pt + (vchild - hbtn) / 2 + hbtn);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (wmode == MeasureSpec.UNSPECIFIED) {
            w = getResources().getDisplayMetrics().widthPixels;
        }
        if (hmode == MeasureSpec.UNSPECIFIED) {
            h = getResources().getDisplayMetrics().heightPixels;
        }

        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int pr = getPaddingRight();
        int pb = getPaddingBottom();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait splits the inner height 70/30 as upper bounds, e.g. 1000 px lets the image
            // take at most 700 and the button at most 300; the integer division keeps the two
            // bounds together within the inner height.
            imageView.measure(
                    MeasureSpec.makeMeasureSpec(w - (pl + pr), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(7 * (h - (pt + pb)) / 10, MeasureSpec.AT_MOST));
            buttonView.measure(
                    MeasureSpec.makeMeasureSpec(w - (pl + pr), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(3 * (h - (pt + pb)) / 10, MeasureSpec.AT_MOST));
        } else { // land
            // Landscape gives each child exactly half the inner width and the full inner height as
            // its bound.
            imageView.measure(
                    MeasureSpec.makeMeasureSpec((w - (pl + pr)) / 2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h - (pt + pb), MeasureSpec.AT_MOST));
            buttonView.measure(
                    MeasureSpec.makeMeasureSpec((w - (pl + pr)) / 2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h - (pt + pb), MeasureSpec.AT_MOST));
        }

        setMeasuredDimension(w, h);
    }

}
