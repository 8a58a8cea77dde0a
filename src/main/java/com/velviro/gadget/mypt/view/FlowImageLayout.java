package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;

/**
 * One row of a FlowView: the photo at the full row width and at its own aspect ratio, with the
 * kind icon (top left), the location and comment icons (top right), then the title and a line of
 * shooting details. The photo comes first as a small preview (level 1) and later as an image
 * sized for the row (a higher level); isLoaded tells whether the sized one is in place.
 */
public class FlowImageLayout extends LinearLayout {

    private final ImageView image;
    private final ImageView formatIcon;
    private final ImageView gpsIcon;
    private final ImageView commentIcon;
    private final TextView title;
    private final TextView exif;

    private boolean imageSet;
    private boolean loaded;
    /**
     * Height over width of the photo shown; the row is square until a photo is set.
     */
    private float aspect = 1f;

    public FlowImageLayout(Context context) {
        this(context, null);
    }

    public FlowImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int margin = dp(8);

        FrameLayout frame = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The photo area is as wide as the row and as tall as the photo's aspect asks.
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = Math.round(width * aspect);
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(Color.LTGRAY);
        frame.addView(image, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        formatIcon = new ImageView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        lp.setMargins(margin, margin, margin, margin);
        frame.addView(formatIcon, lp);

        LinearLayout icons = new LinearLayout(context);
        icons.setOrientation(HORIZONTAL);
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        lp.setMargins(margin, margin, margin, margin);
        frame.addView(icons, lp);
        gpsIcon = new ImageView(context);
        gpsIcon.setImageResource(R.drawable.icon_gps);
        icons.addView(gpsIcon);
        commentIcon = new ImageView(context);
        commentIcon.setImageResource(android.R.drawable.sym_action_chat);
        icons.addView(commentIcon);

        title = new TextView(context);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setPadding(margin, margin / 2, margin, 0);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        exif = new TextView(context);
        exif.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        exif.setPadding(margin, 0, margin, margin);
        addView(exif, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        reset();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Empties the row for another item: no photo, no icons.
     */
    public void reset() {
        image.setImageDrawable(null);
        imageSet = false;
        loaded = false;
        aspect = 1f;
        formatIcon.setVisibility(GONE);
        gpsIcon.setVisibility(GONE);
        commentIcon.setVisibility(GONE);
        requestLayout();
    }

    public boolean isImageSet() {
        return imageSet;
    }

    /**
     * True once the image sized for the row (level above 1) is shown.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows a photo. Level 1 is the small preview; a higher level is the sized image. A null
     * drawable changes nothing.
     */
    public void setImage(Drawable drawable, int level) {
        if (drawable == null) {
            return;
        }
        image.setImageDrawable(drawable);
        imageSet = true;
        if (level > 1) {
            loaded = true;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        float newAspect = width > 0 && height > 0 ? (float) height / width : 1f;
        if (newAspect != aspect) {
            aspect = newAspect;
            requestLayout();
        }
    }

    /**
     * 0 hides the kind icon.
     */
    public void setImageFormatResource(int resId) {
        if (resId == 0) {
            formatIcon.setImageDrawable(null);
            formatIcon.setVisibility(GONE);
        } else {
            formatIcon.setImageResource(resId);
            formatIcon.setVisibility(VISIBLE);
        }
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setExif(String text) {
        exif.setText(text);
        exif.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setGpsIconVisiblity(boolean visible) {
        gpsIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setCommentIconVisiblity(boolean visible) {
        commentIcon.setVisibility(visible ? VISIBLE : GONE);
    }
}
