/*
 * Shows up to six items on one page, each slot being an image with an optional overlay icon and a
 * caption, and reports taps on the images. Callers fix the slot count with setItemCount, then fill
 * slots with setItem for the model, overlay and title, and with setThumbnail for the image and a
 * load state that isLoaded and areAllLoaded read back. onMeasure and onLayout each branch on the
 * resource orientation and the count to one of eleven paired routines. Measuring first sizes every
 * caption to find one shared caption band, then fixes image and icon sizes as fractions of the
 * inner area. Layout then stacks cells using those measured sizes. A tap on an image, or on the
 * page outside them, is passed by reflection to a public method of the context whose name comes
 * from a layout attribute.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.Item;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A page of one to six slots, each made of an image, an overlay icon and a caption. All eighteen
 * children come from the inflated layout. setItemCount decides how many triples stay attached, and
 * the item count plus orientation picks the arrangement.
 */
public class AlbumBookPageView extends ViewGroup implements View.OnClickListener {

    /**
     * Slot arrays hold exactly six entries, so every position argument must be 0 to 5. The view
     * arrays are null until onFinishInflate has run.
     */
    private Item[] items = new Item[6];
    /**
     * Per-slot load state as passed to setThumbnail; -1 marks a slot with no image, and 0, 2 and 3
     * are the values that isBlank and isLoaded test for.
     */
    private int[] states = new int[6];
    /**
     * The three view arrays run in parallel: index i in each holds the image, overlay icon and
     * caption of slot i, in the order set by the lookups in onFinishInflate.
     */
    private ImageView[] imageViews;
    private ImageView[] movieIcons;
    private TextView[] textViews;

    /**
     * Number of slots currently attached and laid out; it starts at 0, so until setItemCount
     * changes it, onMeasure and onLayout size and place no children.
     */
    private int itemCount;
    /**
     * Public method on the context's class taking (AlbumBookPageView, int); stays null when no
     * method name is given or the lookup throws, and then taps are dropped.
     */
    private Method clickCallback;
    /**
     * Image margin for a single-item page only; getImageMargin substitutes textMargin whenever the
     * count is not 1.
     */
    private int imageMargin;
    /**
     * Five density-independent pixels converted to pixels, used as the caption margin for every
     * count and as the image margin when itemCount is not 1.
     */
    private int textMargin;

    public AlbumBookPageView(Context context) {
        // Delegates with a null attribute set, so no method name is read and no click callback is
        // set up.
        this(context, null, 0);
    }

    public AlbumBookPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumBookPageView(Context context, AttributeSet attrs, int defaultAttr) {
        super(context, attrs, defaultAttr);
        // Every slot starts at -1, so neither isBlank nor isLoaded is true before an image
        // arrives.
        Arrays.fill(states, -1);

        // クリックリスナーが指定されている場合、Callbackメソッドを取得する
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.AlbumBookPageView, defaultAttr, 0);
        // Index 0 is the first attribute declared in the AlbumBookPageView styleable, and its
        // string is taken as the callback's method name; the array is recycled right after because
        // only this value is needed.
        String methodName = typeArray.getString(0);
        typeArray.recycle();
        if (methodName != null) {
            try {
                // getMethod finds only public methods, inherited ones included, of the context's
                // runtime class, and the parameters must be exactly (AlbumBookPageView, int) to
                // match what onClick passes.
                clickCallback = context.getClass().getMethod(methodName, AlbumBookPageView.class, int.class);
            } catch (Exception e) {
                // メソッドが見つからない例外は無視する
            }
        }

        // 制約のパディング値を設定する
        imageMargin = 0;
        // Worked example: at a display density of 2.0 this gives 5 * 2.0 = 10 pixels; the cast
        // drops any fraction, so a density of 1.5 gives 7.
        textMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        // The page listens to its own taps as well; the page is never one of imageViews, so such a
        // tap reaches the callback with position -1.
        setOnClickListener(this);
    }

    public BitmapDrawable setThumbnail(int position, BitmapDrawable drawable, int state) {
        // A null drawable forces -1 whatever state is passed, so a cleared slot is never reported
        // as blank or loaded; setThumbnail(2, null, 3) stores -1 for slot 2.
        states[position] = drawable == null ? -1 : state;
        // Requires onFinishInflate to have filled imageViews and position to be 0 to 5; the
        // drawable comes back unchanged so a caller can assign and pass it in one expression.
        imageViews[position].setImageDrawable(drawable);
        return drawable;
    }

    public Item getItem(int position) {
        // Returns null for a slot that was cleared by setItemCount or never set.
        return items[position];
    }

    public Item setItem(int position, Item item) {
        // Only the model, the overlay and the caption change here; the image and its state are
        // left to setThumbnail, so a slot keeps its previous image until a new one is set.
        items[position] = item;
        // Resetting overlay and caption first means a reused slot never keeps the previous item's
        // icon, title or location marker, and a null item leaves the slot with only its image.
        movieIcons[position].setImageResource(0);
        movieIcons[position].setVisibility(View.GONE);
        textViews[position].setText(null);
        textViews[position].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (item != null) {
            // The branches exclude each other: an item for which both isMovie and isNms are true
            // shows only the movie icon.
            if (item.isMovie()) {
                movieIcons[position].setImageResource(R.drawable.icon_movie);
                movieIcons[position].setVisibility(View.VISIBLE);
            } else if (item.isNms()) {
                movieIcons[position].setImageResource(R.drawable.icon_nms);
                movieIcons[position].setVisibility(View.VISIBLE);
            }
            textViews[position].setText(item.getTitle());
            // The location marker goes in the right-hand compound drawable position, so it shows
            // after the title text.
            if (item.hasLocation()) {
                textViews[position].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_gps, 0);
            }
        }
        return item;
    }

    public boolean areAllLoaded() {
        boolean all = true;
        // Only attached slots, those below itemCount, are checked, and the loop stops at the first
        // one not loaded. With itemCount 0 the result is true; with itemCount 3 and states {2, 3,
        // -1, ...} slot 2 fails and the result is false.
        for (int i = 0; i < itemCount; i++) {
            if (!isLoaded(i)) {
                all = false;
                break;
            }
        }
        return all;
    }

    public boolean isBlank(int position) {
        // True only for state 0; a slot at -1 is neither blank nor loaded.
        return (states[position] == 0);
    }

    public boolean isLoaded(int position) {
        // States 2 and 3 both count as loaded; any other value, -1 and 0 included, does not.
        return (states[position] == 3 || states[position] == 2);
    }

    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void onClick(View v) {
        // Linear search over the six images by reference; when nothing matches, the loop ends with
        // i equal to 6.
        int i = 0;
        for (i = 0; i < imageViews.length; i++) {
            if (imageViews[i] == v) {
                break;
            }
        }
        // Anything that is not one of the six images, such as the page itself, is reported as -1
        // instead of 6.
        if (imageViews.length <= i) {
            i = -1;
        }
        if (clickCallback == null) {
            return;
        }
        try {
            // The receiver is getContext(), the same context whose class supplied the method at
            // construction. Reflection errors and exceptions thrown inside the callback are caught
            // below and ignored, so a failing callback does not propagate out of the click.
            clickCallback.invoke(getContext(), this, i);
        } catch (IllegalArgumentException e) {
            // 引数が異なっている場合は無視する
        } catch (IllegalAccessException e) {
            // このケースは想定しない
        } catch (InvocationTargetException e) {
            // 呼び出し先の例外は処理できない
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Measurement and layout read the orientation from the resource configuration, so a change
        // of orientation needs a fresh pass even when the size is unchanged.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Lookup order defines slot order, with image1 as slot 0. Every later access assumes all
        // eighteen ids exist in the inflated layout.
        imageViews = new ImageView[]{
                (ImageView) findViewById(R.id.image1),
                (ImageView) findViewById(R.id.image2),
                (ImageView) findViewById(R.id.image3),
                (ImageView) findViewById(R.id.image4),
                (ImageView) findViewById(R.id.image5),
                (ImageView) findViewById(R.id.image6)
        };
        movieIcons = new ImageView[]{
                (ImageView) findViewById(R.id.movie1),
                (ImageView) findViewById(R.id.movie2),
                (ImageView) findViewById(R.id.movie3),
                (ImageView) findViewById(R.id.movie4),
                (ImageView) findViewById(R.id.movie5),
                (ImageView) findViewById(R.id.movie6)
        };
        textViews = new TextView[]{
                (TextView) findViewById(R.id.text1),
                (TextView) findViewById(R.id.text2),
                (TextView) findViewById(R.id.text3),
                (TextView) findViewById(R.id.text4),
                (TextView) findViewById(R.id.text5),
                (TextView) findViewById(R.id.text6)
        };
        // Each image forwards its tap to onClick, which maps the view back to its slot index;
        // icons and captions get no listener here.
        for (ImageView iwi : imageViews) {
            iwi.setOnClickListener(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingL = getPaddingLeft();
        int paddingT = getPaddingTop();
        int paddingR = getPaddingRight();
        int paddingB = getPaddingBottom();
        // These locals shadow the fields: the image margin is the field value, 0, only on a
        // single-item page and textMargin otherwise, the same values onMeasure passes down.
        int imageMargin = getImageMargin();
        int textMargin = getTextMargin();
        // Orientation comes from the resource configuration, not from this view's own width and
        // height. It must match the same test in onMeasure, so that layout reads sizes measured
        // for the same arrangement. A count outside 1..6 positions no children.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            switch (itemCount) {
                case 1:
                    layoutOnePortrait(l + paddingL, t + paddingT, r - paddingR, b - paddingB, imageMargin, textMargin);
                    break;
                case 2:
                    layoutTwoPortrait(l + paddingL, t + paddingT, r - paddingR, b - paddingB, imageMargin, textMargin);
                    break;
                case 3:
                    layoutThreePortrait(l + paddingL, t + paddingT, r - paddingR, b - paddingB, imageMargin, textMargin);
                    break;
                case 4:
                    layoutFourPortrait(l + paddingL, t + paddingT, r - paddingR, b - paddingB, imageMargin, textMargin);
                    break;
                case 5:
                    layoutFivePortrait(l + paddingL, t + paddingT, r - paddingR, b - paddingB, imageMargin, textMargin);
                    break;
                case 6:
                    // Six items share one grid routine: 2 columns in portrait give 3 rows, 3
                    // columns in landscape give 2 rows, and it takes no bounds, only the sizes
                    // already measured.
                    layoutSix(2, imageMargin, textMargin);
                    break;
            }
        } else {
            // Any orientation other than portrait, undefined or square included, takes the
            // landscape arrangements here and in onMeasure.
            switch (itemCount) {
                case 1:
                    layoutOneLandscape(l + paddingL, t + paddingT, r - paddingR, b - paddingB, imageMargin, textMargin);
                    break;
                case 2:
                    layoutTwoLandscape(l + paddingL, t + paddingT, r - paddingR, b - paddingB, imageMargin, textMargin);
                    break;
                case 3:
                    layoutThreeLandscape(l + paddingL, t + paddingT, r - paddingR, b - paddingB, imageMargin, textMargin);
                    break;
                case 4:
                    layoutFourLandscape(l + paddingL, t + paddingT, r - paddingR, b - paddingB, imageMargin, textMargin);
                    break;
                case 5:
                    layoutFiveLandscape(l + paddingL, t + paddingT, r - paddingR, b - paddingB, imageMargin, textMargin);
                    break;
                case 6:
                    layoutSix(3, imageMargin, textMargin);
                    break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED spec carries size 0, so the display's pixel size stands in to give the
        // slots a nonzero area. For AT_MOST and EXACTLY the offered size is taken in full, so the
        // page fills whatever its parent allows.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            measuredWidth = getResources().getDisplayMetrics().widthPixels;
        }
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            measuredHeight = getResources().getDisplayMetrics().heightPixels;
        }
        int paddingL = getPaddingLeft();
        int paddingT = getPaddingTop();
        int paddingR = getPaddingRight();
        int paddingB = getPaddingBottom();
        int imageMargin = getImageMargin();
        int textMargin = getTextMargin();
        // Every routine receives the inner size, the spec size minus padding on both sides; a 1080
        // wide spec with 16 pixels of padding left and right gives maxWidth 1048.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            switch (itemCount) {
                case 1:
                    measureOnePortrait(measuredWidth - paddingL - paddingR, measuredHeight - paddingT - paddingB, imageMargin, textMargin);
                    break;
                case 2:
                    measureTwoPortrait(measuredWidth - paddingL - paddingR, measuredHeight - paddingT - paddingB, imageMargin, textMargin);
                    break;
                case 3:
                    measureThreePortrait(measuredWidth - paddingL - paddingR, measuredHeight - paddingT - paddingB, imageMargin, textMargin);
                    break;
                case 4:
                    measureFourPortrait(measuredWidth - paddingL - paddingR, measuredHeight - paddingT - paddingB, imageMargin, textMargin);
                    break;
                case 5:
                    measureFivePortrait(measuredWidth - paddingL - paddingR, measuredHeight - paddingT - paddingB, imageMargin, textMargin);
                    break;
                case 6:
                    // The column count here has to match the one onLayout passes to layoutSix,
                    // since grid positions come from the cell sizes measured with it.
                    measureSix(2, measuredWidth - paddingL - paddingR, measuredHeight - paddingT - paddingB, imageMargin, textMargin);
                    break;
            }
        } else {
            switch (itemCount) {
                case 1:
                    measureOneLandscape(measuredWidth - paddingL - paddingR, measuredHeight - paddingT - paddingB, imageMargin, textMargin);
                    break;
                case 2:
                    measureTwoLandscape(measuredWidth - paddingL - paddingR, measuredHeight - paddingT - paddingB, imageMargin, textMargin);
                    break;
                case 3:
                    measureThreeLandscape(measuredWidth - paddingL - paddingR, measuredHeight - paddingT - paddingB, imageMargin, textMargin);
                    break;
                case 4:
                    measureFourLandscape(measuredWidth - paddingL - paddingR, measuredHeight - paddingT - paddingB, imageMargin, textMargin);
                    break;
                case 5:
                    measureFiveLandscape(measuredWidth - paddingL - paddingR, measuredHeight - paddingT - paddingB, imageMargin, textMargin);
                    break;
                case 6:
                    measureSix(3, measuredWidth - paddingL - paddingR, measuredHeight - paddingT - paddingB, imageMargin, textMargin);
                    break;
            }
        }
        // Even with a count outside 1..6 the size is set, but no child is measured.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes every cell's share, so another measure and layout pass is requested
        // and the page redrawn.
        requestLayout();
        invalidate();
    }

    /**
     * Does nothing when the count is unchanged, so items are not cleared in that case. Any change
     * clears all six slots and reattaches only the first itemCount triples. Requires 0 <=
     * itemCount <= 6, and must run after onFinishInflate.
     */
    public void setItemCount(int itemCount) {
        if (this.itemCount != itemCount) {
            this.itemCount = itemCount;
            for (int i = 0; i < 6; i++) {
                items[i] = null;
                states[i] = -1;
                // Image, overlay and caption are cleared for all six slots, not only the ones that
                // stay attached, so a slot that comes back later starts empty.
                imageViews[i].setImageDrawable(null);
                movieIcons[i].setImageResource(0);
                movieIcons[i].setVisibility(View.GONE);
                textViews[i].setText(null);
                // Detaching every triple first means the loop below adds children in slot order,
                // whatever was attached before.
                removeView(imageViews[i]);
                removeView(movieIcons[i]);
                removeView(textViews[i]);
            }
            for (int i = 0; i < itemCount; i++) {
                // Within each slot the image is added before its icon and caption, so with the
                // default drawing order, which follows child order, the icon is drawn over the
                // image.
                addView(imageViews[i]);
                addView(movieIcons[i]);
                addView(textViews[i]);
            }
        }
    }

    private int getImageMargin() {
        // A single-item page uses the field imageMargin, 0, so its image spans the full inner
        // width; any other count puts textMargin around each image too. At a density of 2.0 that
        // is 0 pixels for one item and 10 for more.
        return (itemCount == 1) ? imageMargin : textMargin;
    }

    private int getTextMargin() {
        return textMargin;
    }

    /**
     * Spec for the first caption pass, letting each caption report its natural height without a
     * limit.
     */
    private int unspecifiedSpec() {
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    /**
     * Caps the width in the first caption pass, so a caption is never measured wider than its cell
     * allows.
     */
    private int atMostSpec(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    /**
     * Fixes a child to exactly this size; images and the second caption pass use it, so cell
     * geometry follows the arithmetic and not the content.
     */
    private int exactSpec(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private void layoutOnePortrait(int l, int t, int r, int b, int imageMargin, int textMargin) {
        // The single cell starts at the page origin: its image, two thirds of the height left
        // after the caption, sits above the caption, and the last third stays empty.
        layoutPortraitItem(0, 0, 0, imageMargin, textMargin);
    }

    private void layoutTwoPortrait(int l, int t, int r, int b, int imageMargin, int textMargin) {
        layoutPortraitItem(0, 0, 0, imageMargin, textMargin);
        l = 0;
        // The second cell goes straight below the first; its top is the first cell's full height.
        // Example: image 600, margins 10, caption 40 gives t = 600 + 20 + 40 + 20 = 680.
        t = (imageViews[0].getMeasuredHeight() + imageMargin * 2 + textViews[0].getMeasuredHeight() + textMargin * 2);
        layoutPortraitItem(1, l, t, imageMargin, textMargin);
    }

    private void layoutThreePortrait(int l, int t, int r, int b, int imageMargin, int textMargin) {
        layoutPortraitItem(0, 0, 0, imageMargin, textMargin);
        l = 0;
        t = (imageViews[0].getMeasuredHeight() + imageMargin * 2 + textViews[0].getMeasuredHeight() + textMargin * 2);
        layoutPortraitItem(1, l, t, imageMargin, textMargin);
        // Slot 2 sits right of slot 1, offset by slot 1's cell width. With maxWidth 1000 and
        // margin 10, slot 1's image is 600 - 20 = 580 wide, so slot 2 starts at x = 600.
        l += (imageViews[1].getMeasuredWidth() + imageMargin * 2);
        layoutPortraitItem(2, l, t, imageMargin, textMargin);
    }

    private void layoutFourPortrait(int l, int t, int r, int b, int imageMargin, int textMargin) {
        layoutPortraitItem(0, 0, 0, imageMargin, textMargin);
        l = 0;
        t = (imageViews[0].getMeasuredHeight() + imageMargin * 2 + textViews[0].getMeasuredHeight() + textMargin * 2);
        layoutPortraitItem(1, l, t, imageMargin, textMargin);
        l += (imageViews[1].getMeasuredWidth() + imageMargin * 2);
        layoutPortraitItem(2, l, t, imageMargin, textMargin);
        // Slot 3 keeps slot 2's x and goes below it, making a right column of two short cells
        // beside slot 1 to match the quarter heights measureFourPortrait gives slots 2 and 3.
        t += (imageViews[2].getMeasuredHeight() + imageMargin * 2 + textViews[2].getMeasuredHeight() + textMargin * 2);
        layoutPortraitItem(3, l, t, imageMargin, textMargin);
    }

    private void layoutFivePortrait(int l, int t, int r, int b, int imageMargin, int textMargin) {
        layoutPortraitItem(0, 0, 0, imageMargin, textMargin);
        l = 0;
        t = (imageViews[0].getMeasuredHeight() + imageMargin * 2 + textViews[0].getMeasuredHeight() + textMargin * 2);
        layoutPortraitItem(1, l, t, imageMargin, textMargin);
        t += (imageViews[1].getMeasuredHeight() + imageMargin * 2 + textViews[1].getMeasuredHeight() + textMargin * 2);
        layoutPortraitItem(2, l, t, imageMargin, textMargin);
        // The right column starts at slot 0's cell width and back at the top; slots 3 and 4 split
        // that column's height in halves, while slots 0 to 2 took thirds on the left.
        l += (imageViews[0].getMeasuredWidth() + imageMargin * 2);
        t = 0;
        layoutPortraitItem(3, l, t, imageMargin, textMargin);
        t += (imageViews[3].getMeasuredHeight() + imageMargin * 2 + textViews[3].getMeasuredHeight() + textMargin * 2);
        layoutPortraitItem(4, l, t, imageMargin, textMargin);
    }

    // 画像、動画アイコン、テキストを縦に並べて配置する
    private void layoutPortraitItem(int index, int l, int t, int imageMargin, int textMargin) {
        imageViews[index].layout(
                l + imageMargin,
                t + imageMargin,
                l + imageMargin + imageViews[index].getMeasuredWidth(),
                t + imageMargin + imageViews[index].getMeasuredHeight()
        );
        // Moves t so the icon's bottom edge lines up with the image's bottom edge; a 48 pixel icon
        // under a 600 pixel image starts 552 below the image top.
        t += imageViews[index].getMeasuredHeight() - movieIcons[index].getMeasuredHeight();
        // The icon's box takes the image's width, not its own, so it spans the whole image.
        movieIcons[index].layout(
                l + imageMargin,
                t + imageMargin,
                l + imageMargin + imageViews[index].getMeasuredWidth(),
                t + imageMargin + movieIcons[index].getMeasuredHeight()
        );
        // After this t is the original t plus the image height, and the caption top adds
        // textMargin. When imageMargin equals textMargin, as for every count but one, the caption
        // begins exactly at the image's bottom edge; for one item it begins textMargin below it.
        t += movieIcons[index].getMeasuredHeight();
        textViews[index].layout(
                l + textMargin,
                t + textMargin,
                l + textMargin + textViews[index].getMeasuredWidth(),
                t + textMargin + textViews[index].getMeasuredHeight()
        );
    }

    private void measureOnePortrait(int maxWidth, int maxHeight, int imageMargin, int textMargin) {
        // First pass: the caption's width is capped at the inner width and its height left open,
        // to learn how tall the title needs to be.
        textViews[0].measure(
                atMostSpec(maxWidth - textMargin * 2),
                unspecifiedSpec()
        );
        int textMaxHeight = textViews[0].getMeasuredHeight() + textMargin * 2;
        // Worked example: inner size 1000 x 1500, caption 40 tall and textMargin 10 give
        // textMaxHeight 60; the image is 1000 wide and (1500 - 60) * 2 / 3 = 960 tall, imageMargin
        // being 0 for one item.
        imageViews[0].measure(
                exactSpec(maxWidth - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight) * 2 / 3 - imageMargin * 2)
        );
        // The icon's width is exact but its height is only an upper bound, at most the image's
        // height, which lets layoutPortraitItem bottom-align it inside the image.
        movieIcons[0].measure(
                exactSpec(maxWidth - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight) * 2 / 3 - imageMargin * 2)
        );
        // Second pass fixes the caption's height at its measured content height; unlike the other
        // routines, the width keeps the same cap instead of an exact value.
        textViews[0].measure(
                atMostSpec(maxWidth - textMargin * 2),
                exactSpec(textMaxHeight - textMargin * 2)
        );
    }

    private void measureTwoPortrait(int maxWidth, int maxHeight, int imageMargin, int textMargin) {
        textViews[0].measure(
                atMostSpec(maxWidth - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[1].measure(
                atMostSpec(maxWidth - textMargin * 2),
                unspecifiedSpec()
        );
        int textMaxHeight = Math.max(textViews[0].getMeasuredHeight(), textViews[1].getMeasuredHeight()) + textMargin * 2; // １行の高さが統一されるように
        // Two stacked cells share the inner height: each image gets half of what is left after two
        // caption bands. Example: height 1500, textMaxHeight 60, margin 10 gives (1500 - 120) / 2
        // - 20 = 670, and each cell totals 670 + 20 + 60 = 750, exactly half.
        imageViews[0].measure(
                exactSpec(maxWidth - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[0].measure(
                exactSpec(maxWidth - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        // The second caption pass keeps the width found in the first and forces the shared band
        // height, so captions of different lengths line up.
        textViews[0].measure(
                exactSpec(textViews[0].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[1].measure(
                exactSpec(maxWidth - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[1].measure(
                exactSpec(maxWidth - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        textViews[1].measure(
                exactSpec(textViews[1].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
    }

    private void measureThreePortrait(int maxWidth, int maxHeight, int imageMargin, int textMargin) {
        textViews[0].measure(
                atMostSpec(maxWidth - textMargin * 2),
                unspecifiedSpec()
        );
        // Slots 1 and 2 split the width 3/5 to 2/5, and their captions are capped to match their
        // image widths below.
        textViews[1].measure(
                atMostSpec(maxWidth * 3 / 5 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[2].measure(
                atMostSpec(maxWidth * 2 / 5 - textMargin * 2),
                unspecifiedSpec()
        );
        int textMaxHeight = Math.max(textViews[0].getMeasuredHeight(), Math.max(textViews[1].getMeasuredHeight(), textViews[2].getMeasuredHeight())) + textMargin * 2; // １行の高さが統一されるように
        // The height left after two caption bands goes 8/15 to the top image and 7/15 to the lower
        // row. Example: inner height 1560 and textMaxHeight 60 leave 1440; the top image is 1440 *
        // 8 / 15 - 20 = 748 and the lower images 1440 * 7 / 15 - 20 = 652.
        imageViews[0].measure(
                exactSpec(maxWidth - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) * 8 / 15 - imageMargin * 2)
        );
        movieIcons[0].measure(
                exactSpec(maxWidth - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) * 8 / 15 - imageMargin * 2)
        );
        textViews[0].measure(
                exactSpec(textViews[0].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[1].measure(
                exactSpec(maxWidth * 3 / 5 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) * 7 / 15 - imageMargin * 2)
        );
        movieIcons[1].measure(
                exactSpec(maxWidth * 3 / 5 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) * 7 / 15 - imageMargin * 2)
        );
        textViews[1].measure(
                exactSpec(textViews[1].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[2].measure(
                exactSpec(maxWidth * 2 / 5 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) * 7 / 15 - imageMargin * 2)
        );
        movieIcons[2].measure(
                exactSpec(maxWidth * 2 / 5 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) * 7 / 15 - imageMargin * 2)
        );
        textViews[2].measure(
                exactSpec(textViews[2].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
    }

    private void measureFourPortrait(int maxWidth, int maxHeight, int imageMargin, int textMargin) {
        textViews[0].measure(
                atMostSpec(maxWidth - textMargin * 2),
                unspecifiedSpec()
        );
        // Below the top cell, slot 1 takes 8/15 of the width and slots 2 and 3 share the remaining
        // 7/15 column, one above the other.
        textViews[1].measure(
                atMostSpec(maxWidth * 8 / 15 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[2].measure(
                atMostSpec(maxWidth * 7 / 15 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[3].measure(
                atMostSpec(maxWidth * 7 / 15 - textMargin * 2),
                unspecifiedSpec()
        );
        int textMaxHeight = Math.max(
                Math.max(textViews[0].getMeasuredHeight(), textViews[1].getMeasuredHeight()),
                Math.max(textViews[2].getMeasuredHeight(), textViews[3].getMeasuredHeight())
        ) + textMargin * 2; // １行の高さが統一されるように
        imageViews[0].measure(
                exactSpec(maxWidth - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[0].measure(
                exactSpec(maxWidth - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        textViews[0].measure(
                exactSpec(textViews[0].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[1].measure(
                exactSpec(maxWidth * 8 / 15 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[1].measure(
                exactSpec(maxWidth * 8 / 15 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        textViews[1].measure(
                exactSpec(textViews[1].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        // Slots 2 and 3 stack in one column, so each gets a quarter of the height left after four
        // caption bands. Example: height 1200, textMaxHeight 60: slot 1's cell is (1200 - 120) / 2
        // + 60 = 600 and slots 2 and 3 are (1200 - 240) / 4 + 60 = 300 each, so that column also
        // totals 600.
        imageViews[2].measure(
                exactSpec(maxWidth * 7 / 15 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 4) / 4 - imageMargin * 2)
        );
        movieIcons[2].measure(
                exactSpec(maxWidth * 7 / 15 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 4) / 4 - imageMargin * 2)
        );
        textViews[2].measure(
                exactSpec(textViews[2].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[3].measure(
                exactSpec(maxWidth * 7 / 15 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 4) / 4 - imageMargin * 2)
        );
        movieIcons[3].measure(
                exactSpec(maxWidth * 7 / 15 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 4) / 4 - imageMargin * 2)
        );
        textViews[3].measure(
                exactSpec(textViews[3].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
    }

    private void measureFivePortrait(int maxWidth, int maxHeight, int imageMargin, int textMargin) {
        // Two columns of half the width, so every caption is capped at half the width.
        textViews[0].measure(
                atMostSpec(maxWidth / 2 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[1].measure(
                atMostSpec(maxWidth / 2 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[2].measure(
                atMostSpec(maxWidth / 2 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[3].measure(
                atMostSpec(maxWidth / 2 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[4].measure(
                atMostSpec(maxWidth / 2 - textMargin * 2),
                unspecifiedSpec()
        );
        int textMaxHeight = Math.max(
                Math.max(
                        Math.max(textViews[0].getMeasuredHeight(), textViews[1].getMeasuredHeight()),
                        Math.max(textViews[2].getMeasuredHeight(), textViews[3].getMeasuredHeight())
                ),
                textViews[4].getMeasuredHeight()
        ) + textMargin * 2; // １行の高さが統一されるように
        // Slots 0 to 2 fill the left column, each a third of the height after three caption bands.
        // Example: height 1500, textMaxHeight 60: left cells are (1500 - 180) / 3 + 60 = 500 each
        // and right cells (1500 - 120) / 2 + 60 = 750 each.
        imageViews[0].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 3) / 3 - imageMargin * 2)
        );
        movieIcons[0].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 3) / 3 - imageMargin * 2)
        );
        textViews[0].measure(
                exactSpec(textViews[0].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[1].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 3) / 3 - imageMargin * 2)
        );
        movieIcons[1].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 3) / 3 - imageMargin * 2)
        );
        textViews[1].measure(
                exactSpec(textViews[1].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[2].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 3) / 3 - imageMargin * 2)
        );
        movieIcons[2].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 3) / 3 - imageMargin * 2)
        );
        textViews[2].measure(
                exactSpec(textViews[2].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        // Slots 3 and 4 form the right column and split its height in two.
        imageViews[3].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[3].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        textViews[3].measure(
                exactSpec(textViews[3].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[4].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[4].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        textViews[4].measure(
                exactSpec(textViews[4].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
    }

    private void layoutOneLandscape(int l, int t, int r, int b, int imageMargin, int textMargin) {
        // The single landscape cell starts at the origin; b - t here is the inner height from
        // onLayout, used to drop the caption toward the bottom.
        layoutLandscapeItem(0, 0, b - t, imageMargin, textMargin);
    }

    private void layoutTwoLandscape(int l, int t, int r, int b, int imageMargin, int textMargin) {
        // Two cells side by side, both with the image over its caption; slot 1 starts at slot 0's
        // cell width.
        layoutPortraitItem(0, 0, 0, imageMargin, textMargin);
        l = (imageViews[0].getMeasuredWidth() + imageMargin * 2);
        t = 0;
        layoutPortraitItem(1, l, t, imageMargin, textMargin);
    }

    private void layoutThreeLandscape(int l, int t, int r, int b, int imageMargin, int textMargin) {
        layoutPortraitItem(0, 0, 0, imageMargin, textMargin);
        // Slot 0 fills the left side; slots 1 and 2 stack in the right column starting at slot 0's
        // cell width.
        l = (imageViews[0].getMeasuredWidth() + imageMargin * 2);
        t = 0;
        layoutPortraitItem(1, l, t, imageMargin, textMargin);
        t += (imageViews[1].getMeasuredHeight() + imageMargin * 2 + textViews[1].getMeasuredHeight() + textMargin * 2);
        layoutPortraitItem(2, l, t, imageMargin, textMargin);
    }

    private void layoutFourLandscape(int l, int t, int r, int b, int imageMargin, int textMargin) {
        layoutPortraitItem(0, 0, 0, imageMargin, textMargin);
        l = (imageViews[0].getMeasuredWidth() + imageMargin * 2);
        t = 0;
        layoutPortraitItem(1, l, t, imageMargin, textMargin);
        l += (imageViews[1].getMeasuredWidth() + imageMargin * 2);
        layoutPortraitItem(2, l, t, imageMargin, textMargin);
        // Stepping back by slot 1's cell width puts slot 3 under slot 1; measureFourLandscape
        // gives slot 3 half the width, so it spans below both quarter-width slots 1 and 2.
        l -= (imageViews[1].getMeasuredWidth() + imageMargin * 2);
        t += (imageViews[2].getMeasuredHeight() + imageMargin * 2 + textViews[2].getMeasuredHeight() + textMargin * 2);
        layoutPortraitItem(3, l, t, imageMargin, textMargin);
    }

    private void layoutFiveLandscape(int l, int t, int r, int b, int imageMargin, int textMargin) {
        layoutPortraitItem(0, 0, 0, imageMargin, textMargin);
        l = (imageViews[0].getMeasuredWidth() + imageMargin * 2);
        t = 0;
        layoutPortraitItem(1, l, t, imageMargin, textMargin);
        l += (imageViews[1].getMeasuredWidth() + imageMargin * 2);
        layoutPortraitItem(2, l, t, imageMargin, textMargin);
        // The second row starts back at the left edge, one slot 0 cell height down: slots 0 to 2
        // form the top row in thirds and slots 3 and 4 the bottom row in halves.
        l = 0;
        t = (imageViews[0].getMeasuredHeight() + imageMargin * 2 + textViews[0].getMeasuredHeight() + textMargin * 2);
        layoutPortraitItem(3, l, t, imageMargin, textMargin);
        l += (imageViews[3].getMeasuredWidth() + imageMargin * 2);
        layoutPortraitItem(4, l, t, imageMargin, textMargin);
    }

    // 1件のみの横向き表示: テキストは画像の右側に配置する
    private void layoutLandscapeItem(int l, int t, int height, int imageMargin, int textMargin) {
        imageViews[0].layout(
                l + imageMargin,
                t + imageMargin,
                l + imageMargin + imageViews[0].getMeasuredWidth(),
                t + imageMargin + imageViews[0].getMeasuredHeight()
        );
        t += imageViews[0].getMeasuredHeight() - movieIcons[0].getMeasuredHeight();
        // The icon is bottom-aligned as in layoutPortraitItem; its measured width equals the
        // image's because both received the same exact width spec.
        movieIcons[0].layout(
                l + imageMargin,
                t + imageMargin,
                l + imageMargin + movieIcons[0].getMeasuredWidth(),
                t + imageMargin + movieIcons[0].getMeasuredHeight()
        );
        // The caption starts right after the image's width; with imageMargin 0 for one item that
        // is the image's right edge, so the caption begins textMargin past it.
        l += imageViews[0].getMeasuredWidth();
        // Undoes the icon offset so t is back at the cell top before the caption's vertical
        // position is worked out.
        t -= (imageViews[0].getMeasuredHeight() - movieIcons[0].getMeasuredHeight());
        // The caption sits five sixths of the way down the free vertical space. Example: height
        // 700 and caption 40 give (700 - 40) * 5 / 6 = 550, so the caption top is 550 +
        // textMargin.
        t += (height - textViews[0].getMeasuredHeight()) * 5 / 6;
        textViews[0].layout(
                l + textMargin,
                t + textMargin,
                l + textMargin + textViews[0].getMeasuredWidth(),
                t + textMargin + textViews[0].getMeasuredHeight()
        );
    }

    private void measureOneLandscape(int maxWidth, int maxHeight, int imageMargin, int textMargin) {
        // The caption is capped at a third of the width and the image takes exactly two thirds at
        // full inner height, so they sit side by side. Example: inner 1800 x 900 gives a 1200 x
        // 900 image and a caption at most 600 - 2 * textMargin wide.
        textViews[0].measure(
                atMostSpec(maxWidth / 3 - textMargin * 2),
                unspecifiedSpec()
        );
        int textMaxHeight = textViews[0].getMeasuredHeight() + textMargin * 2;
        imageViews[0].measure(
                exactSpec(maxWidth * 2 / 3 - imageMargin * 2),
                exactSpec(maxHeight - imageMargin * 2)
        );
        movieIcons[0].measure(
                exactSpec(maxWidth * 2 / 3 - imageMargin * 2),
                atMostSpec(maxHeight - imageMargin * 2)
        );
        textViews[0].measure(
                exactSpec(textViews[0].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
    }

    private void measureTwoLandscape(int maxWidth, int maxHeight, int imageMargin, int textMargin) {
        // Each half-width image takes the full inner height less one caption band. Example: 1800 x
        // 900, textMaxHeight 60, margin 10 gives images 880 wide and 900 - 60 - 20 = 820 tall.
        textViews[0].measure(
                atMostSpec(maxWidth / 2 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[1].measure(
                atMostSpec(maxWidth / 2 - textMargin * 2),
                unspecifiedSpec()
        );
        int textMaxHeight = Math.max(textViews[0].getMeasuredHeight(), textViews[1].getMeasuredHeight()) + textMargin * 2; // １行の高さが統一されるように
        imageViews[0].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                exactSpec(maxHeight - textMaxHeight - imageMargin * 2)
        );
        movieIcons[0].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                atMostSpec(maxHeight - textMaxHeight - imageMargin * 2)
        );
        textViews[0].measure(
                exactSpec(textViews[0].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[1].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                exactSpec(maxHeight - textMaxHeight - imageMargin * 2)
        );
        movieIcons[1].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                atMostSpec(maxHeight - textMaxHeight - imageMargin * 2)
        );
        textViews[1].measure(
                exactSpec(textViews[1].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
    }

    private void measureThreeLandscape(int maxWidth, int maxHeight, int imageMargin, int textMargin) {
        // The width splits 13/23 to slot 0 and 10/23 to the right column; a width of 2300 gives
        // 1300 and 1000 before margins.
        textViews[0].measure(
                atMostSpec(maxWidth * 13 / 23 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[1].measure(
                atMostSpec(maxWidth * 10 / 23 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[2].measure(
                atMostSpec(maxWidth * 10 / 23 - textMargin * 2),
                unspecifiedSpec()
        );
        int textMaxHeight = Math.max(
                Math.max(textViews[0].getMeasuredHeight(), textViews[1].getMeasuredHeight()),
                textViews[2].getMeasuredHeight()
        ) + textMargin * 2; // １行の高さが統一されるように
        imageViews[0].measure(
                exactSpec(maxWidth * 13 / 23 - imageMargin * 2),
                exactSpec(maxHeight - textMaxHeight - imageMargin * 2)
        );
        movieIcons[0].measure(
                exactSpec(maxWidth * 13 / 23 - imageMargin * 2),
                atMostSpec(maxHeight - textMaxHeight - imageMargin * 2)
        );
        textViews[0].measure(
                exactSpec(textViews[0].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        // The right column holds two cells, so each image gets half the height left after two
        // caption bands, while slot 0 keeps the full height less one band.
        imageViews[1].measure(
                exactSpec(maxWidth * 10 / 23 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[1].measure(
                exactSpec(maxWidth * 10 / 23 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        textViews[1].measure(
                exactSpec(textViews[1].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[2].measure(
                exactSpec(maxWidth * 10 / 23 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[2].measure(
                exactSpec(maxWidth * 10 / 23 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        textViews[2].measure(
                exactSpec(textViews[2].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
    }

    private void measureFourLandscape(int maxWidth, int maxHeight, int imageMargin, int textMargin) {
        // Slots 0 and 3 are half the width and slots 1 and 2 a quarter each; each caption gets the
        // same cap as its image.
        textViews[0].measure(
                atMostSpec(maxWidth / 2 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[1].measure(
                atMostSpec(maxWidth / 4 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[2].measure(
                atMostSpec(maxWidth / 4 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[3].measure(
                atMostSpec(maxWidth / 2 - textMargin * 2),
                unspecifiedSpec()
        );
        int textMaxHeight = Math.max(
                Math.max(textViews[0].getMeasuredHeight(), textViews[1].getMeasuredHeight()),
                Math.max(textViews[2].getMeasuredHeight(), textViews[3].getMeasuredHeight())
        ) + textMargin * 2; // １行の高さが統一されるように
        imageViews[0].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                exactSpec(maxHeight - textMaxHeight - imageMargin * 2)
        );
        movieIcons[0].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                atMostSpec(maxHeight - textMaxHeight - imageMargin * 2)
        );
        textViews[0].measure(
                exactSpec(textViews[0].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        // Slots 1 and 2 form the top row of the right half and slot 3 its bottom row, so all three
        // get half the height after two caption bands, while slot 0 spans the full height less one
        // band.
        imageViews[1].measure(
                exactSpec(maxWidth / 4 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[1].measure(
                exactSpec(maxWidth / 4 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        textViews[1].measure(
                exactSpec(textViews[1].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[2].measure(
                exactSpec(maxWidth / 4 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[2].measure(
                exactSpec(maxWidth / 4 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        textViews[2].measure(
                exactSpec(textViews[2].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[3].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[3].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        textViews[3].measure(
                exactSpec(textViews[3].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
    }

    private void measureFiveLandscape(int maxWidth, int maxHeight, int imageMargin, int textMargin) {
        // A top row of three at a third of the width and a bottom row of two at half; every image
        // is half the height left after two caption bands. Example: 1800 x 900, textMaxHeight 60,
        // margin 10 gives top images 580 x 370 and bottom images 880 x 370.
        textViews[0].measure(
                atMostSpec(maxWidth / 3 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[1].measure(
                atMostSpec(maxWidth / 3 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[2].measure(
                atMostSpec(maxWidth / 3 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[3].measure(
                atMostSpec(maxWidth / 2 - textMargin * 2),
                unspecifiedSpec()
        );
        textViews[4].measure(
                atMostSpec(maxWidth / 2 - textMargin * 2),
                unspecifiedSpec()
        );
        int textMaxHeight = Math.max(
                Math.max(
                        Math.max(textViews[0].getMeasuredHeight(), textViews[1].getMeasuredHeight()),
                        Math.max(textViews[2].getMeasuredHeight(), textViews[3].getMeasuredHeight())
                ),
                textViews[4].getMeasuredHeight()
        ) + textMargin * 2; // １行の高さが統一されるように
        imageViews[0].measure(
                exactSpec(maxWidth / 3 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[0].measure(
                exactSpec(maxWidth / 3 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        textViews[0].measure(
                exactSpec(textViews[0].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[1].measure(
                exactSpec(maxWidth / 3 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[1].measure(
                exactSpec(maxWidth / 3 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        textViews[1].measure(
                exactSpec(textViews[1].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[2].measure(
                exactSpec(maxWidth / 3 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[2].measure(
                exactSpec(maxWidth / 3 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        textViews[2].measure(
                exactSpec(textViews[2].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[3].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[3].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        textViews[3].measure(
                exactSpec(textViews[3].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
        imageViews[4].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                exactSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        movieIcons[4].measure(
                exactSpec(maxWidth / 2 - imageMargin * 2),
                atMostSpec((maxHeight - textMaxHeight * 2) / 2 - imageMargin * 2)
        );
        textViews[4].measure(
                exactSpec(textViews[4].getMeasuredWidth()),
                exactSpec(textMaxHeight - textMargin * 2)
        );
    }

    /**
     * Six items (pages of the book's indexer hold up to six): equal cells, columns wide (2 in
     * portrait, 3 in landscape) and 6 / columns rows high, each with its caption band below.
     */
    private void measureSix(int columns, int maxWidth, int maxHeight, int imageMargin, int textMargin) {
        // Integer division: 2 columns give 3 rows and 3 columns give 2 rows.
        int rows = 6 / columns;
        int textMaxHeight = 0;
        // First pass finds the tallest caption over all six slots, each capped at one cell's
        // width, so every cell shares one caption band.
        for (int i = 0; i < 6; i++) {
            textViews[i].measure(atMostSpec(maxWidth / columns - textMargin * 2), unspecifiedSpec());
            textMaxHeight = Math.max(textMaxHeight, textViews[i].getMeasuredHeight());
        }
        textMaxHeight += textMargin * 2;
        for (int i = 0; i < 6; i++) {
            // Example: portrait, inner 1000 x 1500, textMaxHeight 60, margin 10: each image is
            // 1000 / 2 - 20 = 480 wide and (1500 - 180) / 3 - 20 = 420 tall, and each cell 500
            // wide and 420 + 20 + 60 = 500 tall.
            imageViews[i].measure(
                    exactSpec(maxWidth / columns - imageMargin * 2),
                    exactSpec((maxHeight - textMaxHeight * rows) / rows - imageMargin * 2)
            );
            movieIcons[i].measure(
                    exactSpec(maxWidth / columns - imageMargin * 2),
                    atMostSpec((maxHeight - textMaxHeight * rows) / rows - imageMargin * 2)
            );
            textViews[i].measure(
                    exactSpec(textViews[i].getMeasuredWidth()),
                    exactSpec(textMaxHeight - textMargin * 2)
            );
        }
    }

    private void layoutSix(int columns, int imageMargin, int textMargin) {
        // Cell size comes from slot 0 alone; measureSix gives all six slots the same image size
        // and caption height, so any slot would yield the same values.
        int cellWidth = imageViews[0].getMeasuredWidth() + imageMargin * 2;
        int cellHeight = imageViews[0].getMeasuredHeight() + imageMargin * 2 + textViews[0].getMeasuredHeight() + textMargin * 2;
        for (int i = 0; i < 6; i++) {
            // Row-major placement: slot i goes to column i % columns and row i / columns. Slot 5
            // with 2 columns lands in column 1, row 2; with 3 columns, in column 2, row 1.
            layoutPortraitItem(i, (i % columns) * cellWidth, (i / columns) * cellHeight, imageMargin, textMargin);
        }
    }
}
