/*
 * Arranges up to six image thumbnails and an optional two-line date block into one of six portrait
 * or six landscape arrangements. The arrangement is chosen by screen orientation and by the total
 * of itemCount plus one when the date is shown. onMeasure and onLayout switch on that same total
 * and call matching helper pairs. Each layout helper places children using the measured sizes its
 * measure partner set, so the two must stay in step. Every slot is a fixed fraction of the
 * available space, and each image sits inside its slot with imageMargin on all sides. Callers set
 * the item count first, which rebuilds the child list, then fill pages and images by position;
 * imageStates keeps a load state for each slot.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;

import java.util.Arrays;

import app.model2.MediaItem;
import app.util2.DateUtil;

/**
 * Creates no child views itself. onFinishInflate looks them up by id in the inflated XML, so that
 * layout must supply the date and year text views and six image views.
 */
public class BookViewPageView extends ViewGroup {
    /**
     * Page model for each image slot, indexed like imageViews. There are six entries to match the
     * six image slots, and setItemCount resets all of them to null.
     */
    private MediaItem[] pages = new MediaItem[6];
    /**
     * Load state for each slot, kept parallel to pages. -1 marks a slot with no drawable.
     * isImageReady accepts 2 or 3 and isImageEmpty accepts only 0, so any other value counts as
     * neither.
     */
    private int[] imageStates = new int[6];
    /**
     * Number of image slots in use. Together with shouldShowDate it selects the arrangement, and
     * setItemCount attaches only the first itemCount image views.
     */
    private int itemCount;
    /**
     * Filled from page 0 by DateUtil, along with yearView. The layout helpers stack yearView
     * directly under it.
     */
    private TextView dateView;
    private TextView yearView;
    /**
     * Holds the six image views in slot order image1 to image6. Every measure and layout helper
     * indexes into this array.
     */
    private ImageView[] imageViews;
    /**
     * When true, the date block takes one slot, so the layout total becomes itemCount + 1.
     * Measure, layout and setPage all read it.
     */
    private boolean shouldShowDate;
    /**
     * Space in pixels between an image and the edge of its slot. Measure helpers subtract it twice
     * from each slot dimension.
     */
    private int imageMargin;
    /**
     * Horizontal inset that layoutDates applies to the date lines. It is not used for images.
     */
    private int textMargin;

    public BookViewPageView(Context context, AttributeSet attrs) {
        // Constructor used by XML inflation. It delegates with no default style attribute.
        this(context, attrs, 0);
    }

    public BookViewPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every slot starts at -1, so isImageReady and isImageEmpty both return false until
        // setImage runs.
        Arrays.fill(imageStates, -1);
        // Converts 1dp to pixels. The int cast truncates, so at density 1.5 this gives 1, and
        // below density 1 it gives 0 and images touch.
        imageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // Converts 8dp to pixels, for example 12 at density 1.5, truncated the same way.
        textMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    }

    /**
     * The date comes only from page 0. It needs a non-null page at index 0, because
     * getModifiedTime is called on it directly.
     */
    private void bindDates() {
        DateUtil.setDateViews(pages[0].getModifiedTime(), dateView, yearView);
    }

    /**
     * Places the image at its measured size, with its top-left corner offset by margin from the
     * slot corner (x, y). Each measure helper shrinks the slot by 2 * margin, so the image keeps
     * margin on all four sides. Callers reach the next slot by adding the measured size plus 2 *
     * margin.
     */
    private void layoutImage(int index, int x, int y, int margin) {
        imageViews[index].layout(
                x + margin,
                y + margin,
                x + margin + imageViews[index].getMeasuredWidth(),
                y + margin + imageViews[index].getMeasuredHeight()
        );
    }

    /**
     * Stacks the year line under the date line. When hasStrechableText is true, both lines start
     * textMargin to the right of x + margin. Otherwise the date starts textMargin to the left of x
     * + margin, and the year's right edge lines up with the date's. Example for false: x 100,
     * margin 3, textMargin 24, date width 200 and year width 80 put the date at 79..279 and the
     * year at 199..279.
     */
    private void layoutDates(int x, int y, int margin, boolean hasStrechableText, int textMargin) {
        if (hasStrechableText) {
            dateView.layout(
                    x + margin + textMargin,
                    y + margin,
                    x + margin + textMargin + dateView.getMeasuredWidth(),
                    y + margin + dateView.getMeasuredHeight()
            );
            // The year's top is the date's bottom, so the two lines touch with no gap.
            yearView.layout(
                    x + margin + textMargin,
                    y + margin + dateView.getMeasuredHeight(),
                    x + margin + textMargin + yearView.getMeasuredWidth(),
                    y + margin + dateView.getMeasuredHeight() + yearView.getMeasuredHeight()
            );
        } else {
            // Callers using this branch pass x as a right edge minus the date width. That
            // right-aligns the lines within their cell.
            dateView.layout(
                    x + margin - textMargin,
                    y + margin,
                    x + margin - textMargin + dateView.getMeasuredWidth(),
                    y + margin + dateView.getMeasuredHeight()
            );
            // The left edge is the date's right edge minus the year width, and the right edge adds
            // that width back. So both lines end at the same x.
            yearView.layout(
                    x + margin + dateView.getMeasuredWidth() - textMargin - yearView.getMeasuredWidth(),
                    y + margin + dateView.getMeasuredHeight(),
                    x + margin + dateView.getMeasuredWidth() - textMargin - yearView.getMeasuredWidth() + yearView.getMeasuredWidth(),
                    y + margin + dateView.getMeasuredHeight() + yearView.getMeasuredHeight()
            );
        }
    }

    /**
     * Forces the child to exactly size pixels. Image slots use this so each image fills its slot
     * whatever its drawable's size.
     */
    private static int exactSpec(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /**
     * Lets a text view take its natural width up to size.
     */
    private static int atMostSpec(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    /**
     * Places no limit on height, so text lines measure at their natural height.
     */
    private static int unspecifiedSpec() {
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    /**
     * One image in a slot 80% of the width and the full height. For example, 1000x600 with margin
     * 3 gives width 800 and an image of 794x594.
     */
    private void measureLandscape1(int widthPixels, int heightPixels, int imageMargin) {
        int width = widthPixels * 8 / 10;
        int height = heightPixels;
        imageViews[0].measure(
                exactSpec(width - 2 * imageMargin),
                exactSpec(height - 2 * imageMargin)
        );
    }

    /**
     * Two equal side-by-side slots share 70% of the width. Integer division runs left to right, so
     * 1000 gives 1000*7/10/2 = 350 per slot and a 344-pixel image at margin 3.
     */
    private void measureLandscape2(int widthPixels, int heightPixels, int imageMargin) {
        int width = widthPixels * 7 / 10 / 2;
        int height = heightPixels;
        imageViews[0].measure(
                exactSpec(width - 2 * imageMargin),
                exactSpec(height - 2 * imageMargin)
        );
        imageViews[1].measure(
                exactSpec(width - 2 * imageMargin),
                exactSpec(height - 2 * imageMargin)
        );
    }

    /**
     * Uses a 70% block split into a 47% left column and a 53% right column. At width 1000 the
     * block is 700 and the columns are 329 and 371. Image 0 fills the left column at full height.
     * Image 1 takes the top half of the right column.
     */
    private void measureLandscape3(int widthPixels, int heightPixels, int imageMargin) {
        int width = widthPixels * 7 / 10;
        int height = heightPixels;
        imageViews[0].measure(
                exactSpec(width * 47 / 100 - 2 * imageMargin),
                exactSpec(height - 2 * imageMargin)
        );
        imageViews[1].measure(
                exactSpec(width * 53 / 100 - 2 * imageMargin),
                exactSpec(height / 2 - 2 * imageMargin)
        );
        // The date lines take the bottom-right cell in place of image 2, limited to that cell's
        // width. Their height is left free.
        if (shouldShowDate) {
            dateView.measure(
                    atMostSpec(width * 53 / 100 - 2 * imageMargin),
                    unspecifiedSpec()
            );
            yearView.measure(
                    atMostSpec(width * 53 / 100 - 2 * imageMargin),
                    unspecifiedSpec()
            );
        } else {
            imageViews[2].measure(
                    exactSpec(width * 53 / 100 - 2 * imageMargin),
                    exactSpec(height / 2 - 2 * imageMargin)
            );
        }
    }

    /**
     * Uses a 60% block as a 2x2 grid of half-height rows with cells 70% and 30% wide, so 1000
     * gives 600, 420 and 180. With the date, the text takes the wide top-left cell, image 0 the
     * narrow top-right, image 1 the narrow bottom-left and image 2 the wide bottom-right. Without
     * the date, images 0 to 3 fill the same cells in reading order.
     */
    private void measureLandscape4(int widthPixels, int heightPixels, int imageMargin) {
        if (shouldShowDate) {
            int width = widthPixels * 6 / 10;
            int height = heightPixels;
            dateView.measure(
                    atMostSpec(width * 7 / 10 - 2 * imageMargin),
                    unspecifiedSpec()
            );
            yearView.measure(
                    atMostSpec(width * 7 / 10 - 2 * imageMargin),
                    unspecifiedSpec()
            );
            imageViews[0].measure(
                    exactSpec(width * 3 / 10 - 2 * imageMargin),
                    exactSpec(height / 2 - 2 * imageMargin)
            );
            imageViews[1].measure(
                    exactSpec(width * 3 / 10 - 2 * imageMargin),
                    exactSpec(height / 2 - 2 * imageMargin)
            );
            imageViews[2].measure(
                    exactSpec(width * 7 / 10 - 2 * imageMargin),
                    exactSpec(height / 2 - 2 * imageMargin)
            );
        } else {
            int width = widthPixels * 6 / 10;
            int height = heightPixels;
            imageViews[0].measure(
                    exactSpec(width * 7 / 10 - 2 * imageMargin),
                    exactSpec(height / 2 - 2 * imageMargin)
            );
            imageViews[1].measure(
                    exactSpec(width * 3 / 10 - 2 * imageMargin),
                    exactSpec(height / 2 - 2 * imageMargin)
            );
            imageViews[2].measure(
                    exactSpec(width * 3 / 10 - 2 * imageMargin),
                    exactSpec(height / 2 - 2 * imageMargin)
            );
            imageViews[3].measure(
                    exactSpec(width * 7 / 10 - 2 * imageMargin),
                    exactSpec(height / 2 - 2 * imageMargin)
            );
        }

    }

    /**
     * Uses an 80% block. Image 0 takes 68% of the width and 66% of the height at the top left.
     * Below it, a bottom row holds two cells each 34% wide and 34% high. The remaining 32% right
     * column is split into 30% and 70% of the height. At width 1000 this gives 800, 544, 256 and
     * 272 wide.
     */
    private void measureLandscape5(int widthPixels, int heightPixels, int imageMargin) {
        int width = widthPixels * 8 / 10;
        int height = heightPixels;
        imageViews[0].measure(
                exactSpec(width * 68 / 100 - 2 * imageMargin),
                exactSpec(height * 66 / 100 - 2 * imageMargin)
        );
        // With the date, the text takes the upper 30% of the right column and image 1 the lower
        // 70%. Images 2 and 3 then form the bottom row.
        if (shouldShowDate) {
            dateView.measure(
                    atMostSpec(width * 32 / 100 - 2 * imageMargin),
                    unspecifiedSpec()
            );
            yearView.measure(
                    atMostSpec(width * 32 / 100 - 2 * imageMargin),
                    unspecifiedSpec()
            );
            imageViews[1].measure(
                    exactSpec(width * 32 / 100 - 2 * imageMargin),
                    exactSpec(height * 7 / 10 - 2 * imageMargin)
            );
            imageViews[2].measure(
                    exactSpec(width * 34 / 100 - 2 * imageMargin),
                    exactSpec(height * 34 / 100 - 2 * imageMargin)
            );
            imageViews[3].measure(
                    exactSpec(width * 34 / 100 - 2 * imageMargin),
                    exactSpec(height * 34 / 100 - 2 * imageMargin)
            );
        } else {
            // Without the date, images 1 and 2 fill the right column as 30% and 70%, and images 3
            // and 4 form the bottom row.
            imageViews[1].measure(
                    exactSpec(width * 32 / 100 - 2 * imageMargin),
                    exactSpec(height * 3 / 10 - 2 * imageMargin)
            );
            imageViews[2].measure(
                    exactSpec(width * 32 / 100 - 2 * imageMargin),
                    exactSpec(height * 7 / 10 - 2 * imageMargin)
            );
            imageViews[3].measure(
                    exactSpec(width * 34 / 100 - 2 * imageMargin),
                    exactSpec(height * 34 / 100 - 2 * imageMargin)
            );
            imageViews[4].measure(
                    exactSpec(width * 34 / 100 - 2 * imageMargin),
                    exactSpec(height * 34 / 100 - 2 * imageMargin)
            );
        }
    }

    /**
     * Uses a 70% block of two half-height rows with cells 23%, 54% and 23% wide, so 1000 gives
     * 700, 161 and 378. The top row is images 0, 1 and 2 in every case.
     */
    private void measureLandscape6(int widthPixels, int heightPixels, int imageMargin) {
        int width = widthPixels * 7 / 10;
        int height = heightPixels;
        imageViews[0].measure(
                exactSpec(width * 23 / 100 - 2 * imageMargin),
                exactSpec(height / 2 - 2 * imageMargin)
        );
        imageViews[1].measure(
                exactSpec(width * 54 / 100 - 2 * imageMargin),
                exactSpec(height / 2 - 2 * imageMargin)
        );
        imageViews[2].measure(
                exactSpec(width * 23 / 100 - 2 * imageMargin),
                exactSpec(height / 2 - 2 * imageMargin)
        );
        // In the bottom row the 54% cell comes first. With the date it holds the text, and images
        // 3 and 4 fill the two 23% cells. Without it, image 3 takes the wide cell and images 4 and
        // 5 the narrow ones.
        if (shouldShowDate) {
            dateView.measure(
                    atMostSpec(width * 54 / 100 - 2 * imageMargin),
                    unspecifiedSpec()
            );
            yearView.measure(
                    atMostSpec(width * 54 / 100 - 2 * imageMargin),
                    unspecifiedSpec()
            );
            imageViews[3].measure(
                    exactSpec(width * 23 / 100 - 2 * imageMargin),
                    exactSpec(height / 2 - 2 * imageMargin)
            );
            imageViews[4].measure(
                    exactSpec(width * 23 / 100 - 2 * imageMargin),
                    exactSpec(height / 2 - 2 * imageMargin)
            );
        } else {
            imageViews[3].measure(
                    exactSpec(width * 54 / 100 - 2 * imageMargin),
                    exactSpec(height / 2 - 2 * imageMargin)
            );
            imageViews[4].measure(
                    exactSpec(width * 23 / 100 - 2 * imageMargin),
                    exactSpec(height / 2 - 2 * imageMargin)
            );
            imageViews[5].measure(
                    exactSpec(width * 23 / 100 - 2 * imageMargin),
                    exactSpec(height / 2 - 2 * imageMargin)
            );
        }
    }

    /**
     * One full-width image, 80% of the height tall.
     */
    private void measurePortrait1(int widthPixels, int heightPixels, int imageMargin) {
        int width = widthPixels;
        int height = heightPixels * 8 / 10;
        imageViews[0].measure(
                exactSpec(width - 2 * imageMargin),
                exactSpec(height - 2 * imageMargin)
        );
    }

    /**
     * Two full-width images stacked, each half of 70% of the height. A height of 1920 gives
     * 1920*7/10/2 = 672 per slot.
     */
    private void measurePortrait2(int widthPixels, int heightPixels, int imageMargin) {
        int width = widthPixels;
        int height = heightPixels * 7 / 10 / 2;
        imageViews[0].measure(
                exactSpec(width - 2 * imageMargin),
                exactSpec(height - 2 * imageMargin)
        );
        imageViews[1].measure(
                exactSpec(width - 2 * imageMargin),
                exactSpec(height - 2 * imageMargin)
        );
    }

    /**
     * Uses an 80% block of two half-height rows; a height of 1920 gives rows of 1536/2 = 768. With
     * the date, the text may span the full width of the top row and images 0 and 1 split the
     * bottom row in half.
     */
    private void measurePortrait3(int widthPixels, int heightPixels, int imageMargin) {
        if (shouldShowDate) {
            int width = widthPixels / 2;
            int height = heightPixels * 8 / 10 / 2;
            dateView.measure(
                    atMostSpec(widthPixels - 2 * imageMargin),
                    unspecifiedSpec()
            );
            yearView.measure(
                    atMostSpec(widthPixels - 2 * imageMargin),
                    unspecifiedSpec()
            );
            imageViews[0].measure(
                    exactSpec(width - 2 * imageMargin),
                    exactSpec(height - 2 * imageMargin)
            );
            imageViews[1].measure(
                    exactSpec(width - 2 * imageMargin),
                    exactSpec(height - 2 * imageMargin)
            );
        } else {
            // Without the date, image 0 spans the full top row and images 1 and 2 share the bottom
            // row.
            int width = widthPixels;
            int height = heightPixels * 8 / 10 / 2;
            imageViews[0].measure(
                    exactSpec(width - 2 * imageMargin),
                    exactSpec(height - 2 * imageMargin)
            );
            imageViews[1].measure(
                    exactSpec(width / 2 - 2 * imageMargin),
                    exactSpec(height - 2 * imageMargin)
            );
            imageViews[2].measure(
                    exactSpec(width / 2 - 2 * imageMargin),
                    exactSpec(height - 2 * imageMargin)
            );
        }
    }

    /**
     * Uses two half-width columns in a 60% block, with cell heights split 70/30. Image 0 is the
     * tall left cell, image 1 the short top-right cell and image 2 the tall bottom-right cell. The
     * short bottom-left cell holds image 3 or the text. Integer division runs left to right, so
     * 1920 gives 1152, then 806 and 345.
     */
    private void measurePortrait4(int widthPixels, int heightPixels, int imageMargin) {
        int width = widthPixels / 2;
        int height = heightPixels;
        imageViews[0].measure(
                exactSpec(width - 2 * imageMargin),
                exactSpec(height * 6 / 10 * 7 / 10 - 2 * imageMargin)
        );
        imageViews[1].measure(
                exactSpec(width - 2 * imageMargin),
                exactSpec(height * 6 / 10 * 3 / 10 - 2 * imageMargin)
        );
        imageViews[2].measure(
                exactSpec(width - 2 * imageMargin),
                exactSpec(height * 6 / 10 * 7 / 10 - 2 * imageMargin)
        );
        if (shouldShowDate) {
            dateView.measure(
                    atMostSpec(width - 2 * imageMargin),
                    unspecifiedSpec()
            );
            yearView.measure(
                    atMostSpec(width - 2 * imageMargin),
                    unspecifiedSpec()
            );
        } else {
            imageViews[3].measure(
                    exactSpec(width - 2 * imageMargin),
                    exactSpec(height * 6 / 10 * 3 / 10 - 2 * imageMargin)
            );
        }
    }

    /**
     * Uses an 80% block. Image 0 is two thirds wide and 70% high. Images 1 and 2 stack in the
     * remaining third at 35% each. A 30% bottom row puts image 3, one third wide, beside a
     * two-thirds cell. At 1080x1920 this gives widths 720 and 360 and heights 1075, 537 and 460.
     */
    private void measurePortrait5(int widthPixels, int heightPixels, int imageMargin) {
        int width = widthPixels * 2 / 3;
        int height = heightPixels;
        imageViews[0].measure(
                exactSpec(widthPixels * 2 / 3 - 2 * imageMargin),
                exactSpec(height * 8 / 10 * 7 / 10 - 2 * imageMargin)
        );
        imageViews[1].measure(
                exactSpec(widthPixels / 3 - 2 * imageMargin),
                exactSpec(height * 8 / 10 * 7 / 20 - 2 * imageMargin)
        );
        imageViews[2].measure(
                exactSpec(widthPixels / 3 - 2 * imageMargin),
                exactSpec(height * 8 / 10 * 7 / 20 - 2 * imageMargin)
        );
        imageViews[3].measure(
                exactSpec(widthPixels / 3 - 2 * imageMargin),
                exactSpec(height * 8 / 10 * 3 / 10 - 2 * imageMargin)
        );
        // The text is capped at the width of the two-thirds cell that image 4 fills when the date
        // is hidden.
        if (shouldShowDate) {
            dateView.measure(
                    atMostSpec(widthPixels * 2 / 3 - 2 * imageMargin),
                    unspecifiedSpec()
            );
            yearView.measure(
                    atMostSpec(widthPixels * 2 / 3 - 2 * imageMargin),
                    unspecifiedSpec()
            );
        } else {
            imageViews[4].measure(
                    exactSpec(width - 2 * imageMargin),
                    exactSpec(height * 8 / 10 * 3 / 10 - 2 * imageMargin)
            );
        }
    }

    /**
     * Uses two half-width columns in an 80% block, with cell heights of 23% and 54% of the block;
     * 1920 gives 353 and 829. The left column stacks image 0 (short) over image 2 (tall), and
     * image 1 (tall) tops the right column. A bottom row of two short cells ends both columns.
     */
    private void measurePortrait6(int widthPixels, int heightPixels, int imageMargin) {
        int width = widthPixels / 2;
        int height = heightPixels;
        imageViews[0].measure(
                exactSpec(width - 2 * imageMargin),
                exactSpec(height * 8 / 10 * 23 / 100 - 2 * imageMargin)
        );
        imageViews[1].measure(
                exactSpec(width - 2 * imageMargin),
                exactSpec(height * 8 / 10 * 54 / 100 - 2 * imageMargin)
        );
        imageViews[2].measure(
                exactSpec(width - 2 * imageMargin),
                exactSpec(height * 8 / 10 * 54 / 100 - 2 * imageMargin)
        );
        // With the date, the text fills the short cell under image 1, and images 3 and 4 form the
        // bottom row.
        if (shouldShowDate) {
            dateView.measure(
                    atMostSpec(width - 2 * imageMargin),
                    unspecifiedSpec()
            );
            yearView.measure(
                    atMostSpec(width - 2 * imageMargin),
                    unspecifiedSpec()
            );
            imageViews[3].measure(
                    exactSpec(width - 2 * imageMargin),
                    exactSpec(height * 8 / 10 * 23 / 100 - 2 * imageMargin)
            );
            imageViews[4].measure(
                    exactSpec(width - 2 * imageMargin),
                    exactSpec(height * 8 / 10 * 23 / 100 - 2 * imageMargin)
            );
        } else {
            // Without the date, image 3 fills the cell under image 1, and images 4 and 5 form the
            // bottom row.
            imageViews[3].measure(
                    exactSpec(width - 2 * imageMargin),
                    exactSpec(height * 8 / 10 * 23 / 100 - 2 * imageMargin)
            );
            imageViews[4].measure(
                    exactSpec(width - 2 * imageMargin),
                    exactSpec(height * 8 / 10 * 23 / 100 - 2 * imageMargin)
            );
            imageViews[5].measure(
                    exactSpec(width - 2 * imageMargin),
                    exactSpec(height * 8 / 10 * 23 / 100 - 2 * imageMargin)
            );
        }
    }


    /**
     * Positions come from the display size that onLayout passes in. The single image is centred
     * horizontally, and the top offset is 0 because the slot is full height. At width 1000 the
     * slot starts at x 100 and the image at 103 with margin 3.
     */
    private void layoutLandscape1(int widthPixels, int heightPixels, int l, int t, int r, int b, int imageMargin, int textMargin) {
        int width = widthPixels * 8 / 10;
        int height = heightPixels;
        layoutImage(
                0,
                (widthPixels - width) / 2,
                (heightPixels - height) / 2,
                imageMargin
        );
    }

    private void layoutLandscape2(int widthPixels, int heightPixels, int l, int t, int r, int b, int imageMargin, int textMargin) {
        int width = widthPixels * 7 / 10;
        int height = heightPixels;
        layoutImage(
                0,
                (widthPixels - width) / 2,
                (heightPixels - height) / 2,
                imageMargin
        );
        // The second slot starts at the first slot's right edge: offset plus measured width plus
        // both margins. At width 1000 that is 150 + 344 + 6 = 500.
        layoutImage(
                1,
                (widthPixels - width) / 2 + imageViews[0].getMeasuredWidth() + 2 * imageMargin,
                (heightPixels - height) / 2,
                imageMargin
        );
    }

    /**
     * Uses the same 70% block and two-column split that measureLandscape3 set up.
     */
    private void layoutLandscape3(int widthPixels, int heightPixels, int l, int t, int r, int b, int imageMargin, int textMargin) {
        int width = widthPixels * 7 / 10;
        int height = heightPixels;
        layoutImage(
                0,
                (widthPixels - width) / 2,
                (heightPixels - height) / 2,
                imageMargin
        );
        layoutImage(
                1,
                (widthPixels - width) / 2 + imageViews[0].getMeasuredWidth() + 2 * imageMargin,
                (heightPixels - height) / 2,
                imageMargin
        );
        if (shouldShowDate) {
            // Anchors the text near the bottom-right corner of the block. x is the block's right
            // edge minus the date width, and y is image 0's bottom minus both text heights. With
            // the false alignment, the lines end textMargin short of that edge.
            layoutDates(
                    (widthPixels - width) / 2 + imageViews[0].getMeasuredWidth() + imageViews[1].getMeasuredWidth() - dateView.getMeasuredWidth(),
                    (heightPixels - height) / 2 + imageViews[0].getMeasuredHeight() + 2 * imageMargin - dateView.getMeasuredHeight() - yearView.getMeasuredHeight(),
                    imageMargin,
                    false,
                    textMargin
            );
        } else {
            // Image 2 sits directly under image 1 in the right column.
            layoutImage(
                    2,
                    (widthPixels - width) / 2 + imageViews[0].getMeasuredWidth() + 2 * imageMargin,
                    (heightPixels - height) / 2 + imageViews[1].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
        }
    }

    /**
     * width here is the 40% left over from the 60% block, so width / 2 is the offset that centres
     * the block. At width 1000 this gives 400 and an offset of 200.
     */
    private void layoutLandscape4(int widthPixels, int heightPixels, int l, int t, int r, int b, int imageMargin, int textMargin) {
        int width = widthPixels - widthPixels * 6 / 10;
        int height = heightPixels;
        if (shouldShowDate) {
            layoutDates(
                    width / 2,
                    0,
                    imageMargin,
                    true,
                    textMargin
            );
            // Image 0 goes to the right of the wide text cell. Image 2 is measured at 70% like
            // that cell, so its width gives the offset.
            layoutImage(
                    0,
                    width / 2 + imageViews[2].getMeasuredWidth() + 2 * imageMargin,
                    0,
                    imageMargin
            );
            // The bottom row begins below image 0's slot.
            layoutImage(
                    1,
                    width / 2,
                    imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
            layoutImage(
                    2,
                    width / 2 + imageViews[1].getMeasuredWidth() + 2 * imageMargin,
                    imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
        } else {
            // Without the date, the top row is images 0 and 1 and the bottom row is images 2 and
            // 3. Each x adds the measured width to its left.
            layoutImage(
                    0,
                    width / 2,
                    0,
                    imageMargin
            );
            layoutImage(
                    1,
                    width / 2 + imageViews[0].getMeasuredWidth() + 2 * imageMargin,
                    0,
                    imageMargin
            );
            layoutImage(
                    2,
                    width / 2,
                    imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
            layoutImage(
                    3,
                    width / 2 + imageViews[2].getMeasuredWidth() + 2 * imageMargin,
                    imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
        }
    }

    /**
     * Uses the 80% block, centred horizontally and starting at the top.
     */
    private void layoutLandscape5(int widthPixels, int heightPixels, int l, int t, int r, int b, int imageMargin, int textMargin) {
        int width = widthPixels * 8 / 10;
        int height = heightPixels;
        layoutImage(
                0,
                (widthPixels - width) / 2,
                0,
                imageMargin
        );
        if (shouldShowDate) {
            // Right-aligns the text within the right column. The anchor is that column's right
            // edge, reached across images 0 and 1, minus the date width.
            layoutDates(
                    (widthPixels - width) / 2 + imageViews[0].getMeasuredWidth() + 2 * imageMargin + imageViews[1].getMeasuredWidth() + 2 * imageMargin - dateView.getMeasuredWidth(),
                    0,
                    imageMargin,
                    false,
                    textMargin
            );
            // Image 1 starts 30% down the display, below the text area, to match the 70% height it
            // was measured with.
            layoutImage(
                    1,
                    (widthPixels - width) / 2 + imageViews[0].getMeasuredWidth() + 2 * imageMargin,
                    heightPixels * 3 / 10,
                    imageMargin
            );
            // The bottom row starts below image 0. Image 3 follows image 2's width.
            layoutImage(
                    2,
                    (widthPixels - width) / 2,
                    imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
            layoutImage(
                    3,
                    (widthPixels - width) / 2 + imageViews[2].getMeasuredWidth() + 2 * imageMargin,
                    imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
        } else {
            // Without the date, image 1 takes the top of the right column and image 2 starts below
            // image 1's slot.
            layoutImage(
                    1,
                    (widthPixels - width) / 2 + imageViews[0].getMeasuredWidth() + 2 * imageMargin,
                    0,
                    imageMargin
            );
            layoutImage(
                    2,
                    (widthPixels - width) / 2 + imageViews[0].getMeasuredWidth() + 2 * imageMargin,
                    imageViews[1].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
            layoutImage(
                    3,
                    (widthPixels - width) / 2,
                    imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
            layoutImage(
                    4,
                    (widthPixels - width) / 2 + imageViews[3].getMeasuredWidth() + 2 * imageMargin,
                    imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
        }
    }

    /**
     * Each top-row x adds the measured widths of the images to its left, plus 2 * margin for each
     * slot.
     */
    private void layoutLandscape6(int widthPixels, int heightPixels, int l, int t, int r, int b, int imageMargin, int textMargin) {
        int width = widthPixels * 7 / 10;
        int height = heightPixels;
        layoutImage(
                0,
                (widthPixels - width) / 2,
                0,
                imageMargin
        );
        layoutImage(
                1,
                (widthPixels - width) / 2 + imageViews[0].getMeasuredWidth() + 2 * imageMargin,
                0,
                imageMargin
        );
        layoutImage(
                2,
                (widthPixels - width) / 2 + imageViews[0].getMeasuredWidth() + 2 * imageMargin + imageViews[1].getMeasuredWidth() + 2 * imageMargin,
                0,
                imageMargin
        );
        if (shouldShowDate) {
            // Places the text at the bottom-left of the wide first cell of the bottom row. y is
            // that row's bottom minus both text heights, and left alignment insets it by
            // textMargin.
            layoutDates(
                    (widthPixels - width) / 2,
                    imageViews[0].getMeasuredHeight() + 2 * imageMargin + imageViews[3].getMeasuredHeight() + 2 * imageMargin - dateView.getMeasuredHeight() - yearView.getMeasuredHeight(),
                    imageMargin,
                    true,
                    textMargin
            );
            // Image 3 follows the text cell. Image 1 is 54% wide like that cell, so its width
            // gives the offset.
            layoutImage(
                    3,
                    (widthPixels - width) / 2 + imageViews[1].getMeasuredWidth() + 2 * imageMargin,
                    imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
            layoutImage(
                    4,
                    (widthPixels - width) / 2 + imageViews[1].getMeasuredWidth() + 2 * imageMargin + imageViews[3].getMeasuredWidth() + 2 * imageMargin,
                    imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
        } else {
            // Without the date, image 3 is the wide cell, followed by images 4 and 5.
            layoutImage(
                    3,
                    (widthPixels - width) / 2,
                    imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
            layoutImage(
                    4,
                    (widthPixels - width) / 2 + imageViews[3].getMeasuredWidth() + 2 * imageMargin,
                    imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
            layoutImage(
                    5,
                    (widthPixels - width) / 2 + imageViews[3].getMeasuredWidth() + 2 * imageMargin + imageViews[4].getMeasuredWidth() + 2 * imageMargin,
                    imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
        }
    }

    /**
     * Centres the image vertically: a height of 1920 gives a block of 1536 and a top offset of
     * 192.
     */
    private void layoutPortrait1(int widthPixels, int heightPixels, int l, int t, int r, int b, int imageMargin, int textMargin) {
        int width = widthPixels;
        int height = heightPixels * 8 / 10;
        layoutImage(
                0,
                (widthPixels - width) / 2,
                (heightPixels - height) / 2,
                imageMargin
        );
    }

    /**
     * height is the whole two-image 70% block, so the top offset is 15%, which is 288 at 1920.
     * Each image's own height comes from the half-block measure.
     */
    private void layoutPortrait2(int widthPixels, int heightPixels, int l, int t, int r, int b, int imageMargin, int textMargin) {
        int width = widthPixels;
        int height = heightPixels * 7 / 10;
        layoutImage(
                0,
                (widthPixels - width) / 2,
                (heightPixels - height) / 2,
                imageMargin
        );
        layoutImage(
                1,
                (widthPixels - width) / 2,
                (heightPixels - height) / 2 + imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                imageMargin
        );
    }

    /**
     * The 80% block starts 10% down. With the date, the text is left-aligned at the block's top
     * left.
     */
    private void layoutPortrait3(int widthPixels, int heightPixels, int l, int t, int r, int b, int imageMargin, int textMargin) {
        int width = widthPixels;
        int height = heightPixels * 8 / 10;
        if (shouldShowDate) {
            layoutDates(
                    0,
                    (heightPixels - height) / 2,
                    imageMargin,
                    true,
                    textMargin
            );
            // The image row starts half the block height below the block top, leaving the top row
            // to the text.
            layoutImage(
                    0,
                    0,
                    (heightPixels - height) / 2 + height / 2,
                    imageMargin
            );
            // Image 1 sits beside image 0, one slot width to the right.
            layoutImage(
                    1,
                    imageViews[0].getMeasuredWidth() + 2 * imageMargin,
                    (heightPixels - height) / 2 + height / 2,
                    imageMargin
            );
        } else {
            // Without the date, image 0 spans the top row and images 1 and 2 sit side by side
            // below it.
            layoutImage(
                    0,
                    0,
                    (heightPixels - height) / 2,
                    imageMargin
            );
            layoutImage(
                    1,
                    0,
                    (heightPixels - height) / 2 + imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
            layoutImage(
                    2,
                    imageViews[1].getMeasuredWidth() + 2 * imageMargin,
                    (heightPixels - height) / 2 + imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
        }
    }

    /**
     * The 60% block starts 20% down, which is 384 at 1920. Image 0 holds the left column top, and
     * images 1 and 2 stack in the right column.
     */
    private void layoutPortrait4(int widthPixels, int heightPixels, int l, int t, int r, int b, int imageMargin, int textMargin) {
        int width = widthPixels;
        int height = heightPixels * 6 / 10;
        layoutImage(
                0,
                0,
                (heightPixels - height) / 2,
                imageMargin
        );
        layoutImage(
                1,
                imageViews[0].getMeasuredWidth() + 2 * imageMargin,
                (heightPixels - height) / 2,
                imageMargin
        );
        layoutImage(
                2,
                imageViews[0].getMeasuredWidth() + 2 * imageMargin,
                (heightPixels - height) / 2 + imageViews[1].getMeasuredHeight() + 2 * imageMargin,
                imageMargin
        );
        if (shouldShowDate) {
            // y is the bottom of the right column, image 1 plus image 2, minus both text heights.
            // The text therefore sits at the foot of the short bottom-left cell.
            layoutDates(
                    0,
                    (heightPixels - height) / 2 + imageViews[1].getMeasuredHeight() + 2 * imageMargin + imageViews[2].getMeasuredHeight() + 2 * imageMargin - dateView.getMeasuredHeight() - yearView.getMeasuredHeight(),
                    imageMargin,
                    true,
                    textMargin
            );
        } else {
            // Image 3 fills the short cell under image 0.
            layoutImage(
                    3,
                    0,
                    (heightPixels - height) / 2 + imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
        }
    }

    /**
     * Image 0 takes the two-thirds cell at the block's top left. Images 1 and 2 stack in the
     * narrow column beside it.
     */
    private void layoutPortrait5(int widthPixels, int heightPixels, int l, int t, int r, int b, int imageMargin, int textMargin) {
        int width = widthPixels;
        int height = heightPixels * 8 / 10;
        layoutImage(
                0,
                0,
                (heightPixels - height) / 2,
                imageMargin
        );
        layoutImage(
                1,
                imageViews[0].getMeasuredWidth() + 2 * imageMargin,
                (heightPixels - height) / 2,
                imageMargin
        );
        layoutImage(
                2,
                imageViews[0].getMeasuredWidth() + 2 * imageMargin,
                (heightPixels - height) / 2 + imageViews[1].getMeasuredHeight() + 2 * imageMargin,
                imageMargin
        );
        // The bottom row starts below images 1 and 2 combined, with their margins. That matches
        // image 0's 70% height.
        layoutImage(
                3,
                0,
                (heightPixels - height) / 2 + imageViews[1].getMeasuredHeight() + 2 * imageMargin + imageViews[2].getMeasuredHeight() + 2 * imageMargin,
                imageMargin
        );
        if (shouldShowDate) {
            // Right-aligned at the block's right edge. y is the bottom of image 0 plus image 3
            // minus both text heights, which is the block's bottom.
            layoutDates(
                    imageViews[0].getMeasuredWidth() + 2 * imageMargin + imageViews[1].getMeasuredWidth() + 2 * imageMargin - dateView.getMeasuredWidth(),
                    (heightPixels - height) / 2 + imageViews[0].getMeasuredHeight() + 2 * imageMargin + imageViews[3].getMeasuredHeight() + 2 * imageMargin - dateView.getMeasuredHeight() - yearView.getMeasuredHeight(),
                    imageMargin,
                    false,
                    textMargin
            );
        } else {
            // Image 4 fills the two-thirds cell to the right of image 3.
            layoutImage(
                    4,
                    imageViews[3].getMeasuredWidth() + 2 * imageMargin,
                    (heightPixels - height) / 2 + imageViews[1].getMeasuredHeight() + 2 * imageMargin + imageViews[2].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
        }
    }

    /**
     * Image 0 and image 1 open the two columns at the block top, and image 2 goes under image 0.
     */
    private void layoutPortrait6(int widthPixels, int heightPixels, int l, int t, int r, int b, int imageMargin, int textMargin) {
        int width = widthPixels;
        int height = heightPixels * 8 / 10;
        layoutImage(
                0,
                0,
                (heightPixels - height) / 2,
                imageMargin
        );
        layoutImage(
                1,
                imageViews[0].getMeasuredWidth() + 2 * imageMargin,
                (heightPixels - height) / 2,
                imageMargin
        );
        layoutImage(
                2,
                0,
                (heightPixels - height) / 2 + imageViews[0].getMeasuredHeight() + 2 * imageMargin,
                imageMargin
        );
        if (shouldShowDate) {
            // Fills the short cell under image 1. The text is right-aligned at the block's right
            // edge and bottom-aligned to the depth of images 0 and 2, 23% plus 54%.
            layoutDates(
                    imageViews[0].getMeasuredWidth() + 2 * imageMargin + imageViews[1].getMeasuredWidth() + 2 * imageMargin - dateView.getMeasuredWidth(),
                    (heightPixels - height) / 2 + imageViews[0].getMeasuredHeight() + 2 * imageMargin + imageViews[2].getMeasuredHeight() + 2 * imageMargin - dateView.getMeasuredHeight() - yearView.getMeasuredHeight(),
                    imageMargin,
                    false,
                    textMargin
            );
            // Images 3 and 4 form the bottom row at that same depth.
            layoutImage(
                    3,
                    0,
                    (heightPixels - height) / 2 + imageViews[0].getMeasuredHeight() + 2 * imageMargin + imageViews[2].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
            layoutImage(
                    4,
                    imageViews[3].getMeasuredWidth() + 2 * imageMargin,
                    (heightPixels - height) / 2 + imageViews[0].getMeasuredHeight() + 2 * imageMargin + imageViews[2].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
        } else {
            // Image 3 goes under image 1 in the right column. Image 2's width marks the column's
            // x.
            layoutImage(
                    3,
                    imageViews[2].getMeasuredWidth() + 2 * imageMargin,
                    (heightPixels - height) / 2 + imageViews[1].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
            // Images 4 and 5 form the bottom row, below image 1 and image 3.
            layoutImage(
                    4,
                    0,
                    (heightPixels - height) / 2 + imageViews[1].getMeasuredHeight() + 2 * imageMargin + imageViews[3].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
            layoutImage(
                    5,
                    imageViews[4].getMeasuredWidth() + 2 * imageMargin,
                    (heightPixels - height) / 2 + imageViews[1].getMeasuredHeight() + 2 * imageMargin + imageViews[3].getMeasuredHeight() + 2 * imageMargin,
                    imageMargin
            );
        }
    }


    private int getImageMargin() {
        return imageMargin;
    }

    private int getTextMargin() {
        return textMargin;
    }

    /**
     * Stores the drawable and its load state for position, from 0 to 5. A null image resets the
     * state to -1 whatever loadState says, and the image is returned unchanged. onFinishInflate
     * must have run first, since this writes through imageViews.
     */
    public BitmapDrawable setImage(int position, BitmapDrawable image, int loadState) {
        imageStates[position] = image == null ? -1 : loadState;
        imageViews[position].setImageDrawable(image);
        return image;
    }

    /**
     * Only position 0 feeds the date text, and only if setShouldShowDate(true) came first. Called
     * in the other order, the date lines stay unbound until page 0 is set again. Returns the page
     * passed in.
     */
    public MediaItem setPage(int position, MediaItem contentId) {
        pages[position] = contentId;
        if (position == 0 && shouldShowDate) {
            bindDates();
        }
        return contentId;
    }

    /**
     * Returns null for a position that setItemCount cleared or that was never set.
     */
    public MediaItem getPage(int position) {
        return pages[position];
    }

    /**
     * Returns true when every slot below itemCount is ready and ignores slots at or above it. With
     * itemCount 0 the loop does not run, so the result is true.
     */
    public boolean isAllLoaded() {
        for (int i = 0; i < itemCount; i++) {
            if (!isImageReady(i)) return false;
        }
        return true;
    }

    /**
     * Counts a slot as ready only for state 2 or 3 as passed to setImage. -1 and 0 are not ready.
     */
    public boolean isImageReady(int position) {
        int state = imageStates[position];
        return (state == 3) || (state == 2);
    }

    /**
     * Counts only state 0 as empty. -1, the no-drawable state, is not empty.
     */
    public boolean isImageEmpty(int position) {
        int state = imageStates[position];
        return state == 0;
    }

    public int getItemCount() {
        return itemCount;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is read from the configuration during measure and layout. A new pass
        // therefore switches between the portrait and landscape arrangements.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The casts throw ClassCastException if an id names a view of another type.
        dateView = (TextView) findViewById(R.id.date);
        yearView = (TextView) findViewById(R.id.year);
        // The order image1 to image6 is the slot order every helper and position index relies on.
        imageViews = new ImageView[]{
                (ImageView) findViewById(R.id.image1),
                (ImageView) findViewById(R.id.image2),
                (ImageView) findViewById(R.id.image3),
                (ImageView) findViewById(R.id.image4),
                (ImageView) findViewById(R.id.image5),
                (ImageView) findViewById(R.id.image6)
        };
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Shrinks the bounds by the padding before passing them to the helpers.
        int originPaddingLeft = this.getPaddingLeft();
        int originPaddingTop = this.getPaddingTop();
        int originPaddingRight = this.getPaddingRight();
        int originPaddingBottom = this.getPaddingBottom();

        l = l + originPaddingLeft;
        t = t + originPaddingTop;
        r = r - originPaddingRight;
        b = b - originPaddingBottom;

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // The layout helpers compute slot positions from the full display size in pixels. Those
        // positions are relative to this view's own top-left corner.
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Must match the switch in onMeasure, because each layout helper reads measured sizes
            // that only its measure partner sets. Totals outside 1 to 6 match no case, so no child
            // is placed.
            switch (itemCount + (shouldShowDate ? 1 : 0)) {
                case 1:
                    layoutPortrait1(widthPixels, heightPixels, l, t, r, b, getImageMargin(), getTextMargin());
                    break;
                case 2:
                    layoutPortrait2(widthPixels, heightPixels, l, t, r, b, getImageMargin(), getTextMargin());
                    break;
                case 3:
                    layoutPortrait3(widthPixels, heightPixels, l, t, r, b, getImageMargin(), getTextMargin());
                    break;
                case 4:
                    layoutPortrait4(widthPixels, heightPixels, l, t, r, b, getImageMargin(), getTextMargin());
                    break;
                case 5:
                    layoutPortrait5(widthPixels, heightPixels, l, t, r, b, getImageMargin(), getTextMargin());
                    break;
                case 6:
                    layoutPortrait6(widthPixels, heightPixels, l, t, r, b, getImageMargin(), getTextMargin());
                    break;
            }
        } else {
            switch (itemCount + (shouldShowDate ? 1 : 0)) {
                case 1:
                    layoutLandscape1(widthPixels, heightPixels, l, t, r, b, getImageMargin(), getTextMargin());
                    break;
                case 2:
                    layoutLandscape2(widthPixels, heightPixels, l, t, r, b, getImageMargin(), getTextMargin());
                    break;
                case 3:
                    layoutLandscape3(widthPixels, heightPixels, l, t, r, b, getImageMargin(), getTextMargin());
                    break;
                case 4:
                    layoutLandscape4(widthPixels, heightPixels, l, t, r, b, getImageMargin(), getTextMargin());
                    break;
                case 5:
                    layoutLandscape5(widthPixels, heightPixels, l, t, r, b, getImageMargin(), getTextMargin());
                    break;
                case 6:
                    layoutLandscape6(widthPixels, heightPixels, l, t, r, b, getImageMargin(), getTextMargin());
                    break;
            }
        }
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Measures the children within the spec size minus padding, then reports the spec size
        // itself, padding included.
        int wMode = MeasureSpec.getMode(wSpec);
        int hMode = MeasureSpec.getMode(hSpec);
        int wSize = MeasureSpec.getSize(wSpec);
        int hSize = MeasureSpec.getSize(hSpec);

        // A scrolling parent may pass UNSPECIFIED. The display size is used in its place, so in a
        // vertical list on a 1920-pixel display the page is 1920 high rather than 0.
        if (wMode == MeasureSpec.UNSPECIFIED) {
            wSize = getResources().getDisplayMetrics().widthPixels;
        }
        if (hMode == MeasureSpec.UNSPECIFIED) {
            hSize = getResources().getDisplayMetrics().heightPixels;
        }

        int originPaddingLeft = this.getPaddingLeft();
        int originPaddingTop = this.getPaddingTop();
        int originPaddingRight = this.getPaddingRight();
        int originPaddingBottom = this.getPaddingBottom();

        // Children share the padded interior. For example, width 1080 with 16 pixels of padding on
        // each side leaves 1048.
        int w = wSize - originPaddingLeft - originPaddingRight;
        int h = hSize - originPaddingTop - originPaddingBottom;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Uses the same total as onLayout: itemCount plus one slot for the date.
            switch (itemCount + (shouldShowDate ? 1 : 0)) {
                case 1:
                    measurePortrait1(w, h, getImageMargin());
                    break;
                case 2:
                    measurePortrait2(w, h, getImageMargin());
                    break;
                case 3:
                    measurePortrait3(w, h, getImageMargin());
                    break;
                case 4:
                    measurePortrait4(w, h, getImageMargin());
                    break;
                case 5:
                    measurePortrait5(w, h, getImageMargin());
                    break;
                case 6:
                    measurePortrait6(w, h, getImageMargin());
                    break;
            }
        } else {
            switch (itemCount + (shouldShowDate ? 1 : 0)) {
                case 1:
                    measureLandscape1(w, h, getImageMargin());
                    break;
                case 2:
                    measureLandscape2(w, h, getImageMargin());
                    break;
                case 3:
                    measureLandscape3(w, h, getImageMargin());
                    break;
                case 4:
                    measureLandscape4(w, h, getImageMargin());
                    break;
                case 5:
                    measureLandscape5(w, h, getImageMargin());
                    break;
                case 6:
                    measureLandscape6(w, h, getImageMargin());
                    break;
            }
        }

        // AT_MOST is treated like EXACTLY here, so the view takes the full size it is offered.
        setMeasuredDimension(wSize, hSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Requests a new measure and layout whenever the view's size changes.
        requestLayout();
        invalidate();
    }

    /**
     * Rebuilds the page only when the count changes, and an equal count keeps all state. Every
     * slot's page, state and drawable is cleared and all children are detached. Then the two text
     * views and the first count image views are added back. count must be at most 6, since
     * imageViews has six entries, and onFinishInflate must have run.
     */
    public void setItemCount(int count) {
        if (itemCount != count) {
            itemCount = count;
            // Clears the old date text before detaching, so no stale date shows before the next
            // bindDates.
            dateView.setText(null);
            yearView.setText(null);
            removeView(dateView);
            removeView(yearView);
            // Clears all six slots, not only the old count, so no drawable survives a change in
            // count.
            for (int i = 0; i < 6; i++) {
                pages[i] = null;
                imageStates[i] = -1;
                imageViews[i].setImageDrawable(null);
                removeView(imageViews[i]);
            }
            // The text views are added first, so child order is date, year, then images. They are
            // attached even when the date is hidden.
            addView(dateView);
            addView(yearView);
            for (int i = 0; i < count; i++) {
                addView(imageViews[i]);
            }
        }
    }

    /**
     * Only stores the flag. It neither requests a new layout pass nor binds or clears the date
     * text, so call it before setPage at position 0 and before the next measure.
     */
    public void setShouldShowDate(boolean shouldShowDate) {
        this.shouldShowDate = shouldShowDate;
    }
}
