/*
 * Arranges up to six photo tiles, plus an optional date-and-year label pair, into fixed collage
 * patterns inside a custom ViewGroup. After inflation the child views are looked up by id.
 * setItemCount then attaches the labels and the first N image views, and setShouldShowDate decides
 * whether the labels take one slot. onMeasure and onLayout both add the item count and the label
 * slot to pick one of six patterns per orientation; they size children as percentages of the inner
 * size and place them from the display size. setPage and setPageImage fill slots by index, and the
 * recorded image sizes let callers ask whether every shown slot has a large or medium image.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;

import java.util.Arrays;

import album.model.PhotoItem;
import app.util2.DateUtil;

/**
 * The pages, imageSizes and imageViews arrays are indexed together, so slot i's item, recorded
 * size and view all refer to the same tile.
 */
public class MyPhotoBookViewPageView extends ViewGroup {

  // each item
  private PhotoItem[] pages = new PhotoItem[6];
  // each imageSize (default is -1)
  private int[] imageSizes = new int[6];

  // child views and margins
  private TextView dateView;
  private TextView yearView;
  /**
   * One density-independent pixel in whole pixels; every tile is inset by this on each side, so
   * each cell's footprint is its measured size plus twice this value.
   */
  private int imageMargin;
  /**
   * Eight dp in whole pixels, used only to nudge the date and year labels inward from the edge
   * they are aligned to.
   */
  private int textMargin;
  /**
   * Filled in onFinishInflate in the order image1 to image6; setItemCount and the measure and
   * layout passes read it, so inflation has to have finished first.
   */
  private ImageView[] imageViews;

  /**
   * When true the labels take one of the pattern slots, so five images with the date use the
   * six-slot pattern.
   */
  private boolean shouldShowDate;
  /**
   * Number of attached image views; starts at 0 and must stay within 0 to 6, because the views
   * array has six entries.
   */
  private int itemCount;

  // constructor
  public MyPhotoBookViewPageView(final Context context, final AttributeSet attrs) {
    // Delegates with a zero default style so both construction paths share the same margin setup.
    this(context, attrs, 0);
  }

  // constructor
  public MyPhotoBookViewPageView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    // initialize
    Arrays.fill(imageSizes, -1);

    // applyDimension scales by the display density and the int cast truncates, so at density 2.625
    // the 1 dp margin becomes 2 px and the 8 dp text margin becomes 21 px.
    imageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, this.getResources().getDisplayMetrics());
    textMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, this.getResources().getDisplayMetrics());
  }

  //----------------------------------------------------------------------------------------------------
  // Inflate
  //----------------------------------------------------------------------------------------------------

  // onFinishInflate
  @Override
  protected void onFinishInflate() {
    // do super class processing
    super.onFinishInflate();

    // These ids must exist among the inflated children; otherwise the fields hold null and the
    // setText and removeView calls in setItemCount dereference null.
    dateView = findViewById(R.id.date);
    yearView = findViewById(R.id.year);
    // Array order fixes slot order: slot 0 is image1, and the measure and layout helpers address
    // tiles only by these indexes.
    imageViews = new ImageView[]{
        findViewById(R.id.image1),
        findViewById(R.id.image2),
        findViewById(R.id.image3),
        findViewById(R.id.image4),
        findViewById(R.id.image5),
        findViewById(R.id.image6)
    };

  }

  //----------------------------------------------------------------------------------------------------
  // Callback
  //----------------------------------------------------------------------------------------------------

  // onLayout
  @Override
  protected void onLayout(boolean changed, final int l, final int t, final int r, final int b) {
    final int paddingLeft = getPaddingLeft();
    final int paddingTop = getPaddingTop();
    final int paddingRight = getPaddingRight();
    final int paddingBottom = getPaddingBottom();

    // Child positions are computed relative to this view's origin: each helper starts from an
    // offset derived from the display width or height and steps across by the measured sizes of
    // children already placed.
    final int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
    final int screenHeight = this.getResources().getDisplayMetrics().heightPixels;

    final int margin = getImageMargin();
    final int textMargin = getTextMargin();

    final int left = l + paddingLeft;
    final int top = t + paddingTop;
    final int right = r - paddingRight;
    final int bottom = b - paddingBottom;

    // Orientation, not the view's own aspect ratio, picks the family of patterns; onMeasure tests
    // the same value, so the two passes agree on which children were measured.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      // The label pair counts as a slot: three images with the date shown use the four-slot
      // pattern. Totals outside 1 to 6, such as zero items without the date or six items with it,
      // hit the default branch and place nothing.
      switch (itemCount + (shouldShowDate ? 1 : 0)) {
        case 1:
          layoutPortrait1(screenWidth, screenHeight, left, top, right, bottom, margin, textMargin);
          break;
        case 2:
          layoutPortrait2(screenWidth, screenHeight, left, top, right, bottom, margin, textMargin);
          break;
        case 3:
          layoutPortrait3(screenWidth, screenHeight, left, top, right, bottom, margin, textMargin);
          break;
        case 4:
          layoutPortrait4(screenWidth, screenHeight, left, top, right, bottom,  margin, textMargin);
          break;
        case 5:
          layoutPortrait5(screenWidth, screenHeight, left, top, right, bottom, margin, textMargin);
          break;
        case 6:
          layoutPortrait6(screenWidth, screenHeight, left, top, right, bottom, margin, textMargin);
          break;
        default:
          break;
      }
    } else {
      switch (itemCount + (shouldShowDate ? 1 : 0)) {
        case 1:
          layoutLandscape1(screenWidth, screenHeight, left, top, right, bottom, margin, textMargin);
          break;
        case 2:
          layoutLandscape2(screenWidth, screenHeight, left, top, right, bottom, margin, textMargin);
          break;
        case 3:
          layoutLandscape3(screenWidth, screenHeight, left, top, right, bottom, margin, textMargin);
          break;
        case 4:
          layoutLandscape4(screenWidth, screenHeight, left, top, right, bottom, margin, textMargin);
          break;
        case 5:
          layoutLandscape5(screenWidth, screenHeight, left, top, right, bottom, margin, textMargin);
          break;
        case 6:
          layoutLandscape6(screenWidth, screenHeight, left, top, right, bottom, margin, textMargin);
          break;
        default:
          break;
      }
    }
  }

  // onMeasure
  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // An UNSPECIFIED spec falls back to the display size; AT_MOST and EXACTLY both take the spec
    // size as is, so this view claims the full size it is offered.
    final int width = widthMode == MeasureSpec.UNSPECIFIED ? this.getResources().getDisplayMetrics().widthPixels : widthSize;
    final int height = heightMode == MeasureSpec.UNSPECIFIED ? this.getResources().getDisplayMetrics().heightPixels : heightSize;

    final int margin = getImageMargin();

    final int paddingLeft = getPaddingLeft();
    final int paddingTop = getPaddingTop();
    final int paddingRight = getPaddingRight();
    final int paddingBottom = getPaddingBottom();

    // Each helper gets the inner size after padding and sizes children as fractions of it; a 1080
    // by 1920 inner area in the one-slot portrait pattern gives a tile of 1080 − 2m by 1536 − 2m.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      switch (itemCount + (shouldShowDate ? 1 : 0)) {
        case 1:
          measurePortrait1(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom, margin);
          break;
        case 2:
          measurePortrait2(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom, margin);
          break;
        case 3:
          measurePortrait3(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom, margin);
          break;
        case 4:
          measurePortrait4(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom, margin);
          break;
        case 5:
          measurePortrait5(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom, margin);
          break;
        case 6:
          measurePortrait6(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom, margin);
          break;
        default:
          break;
      }
    } else {
      switch (itemCount + (shouldShowDate ? 1 : 0)) {
        case 1:
          measureLandscape1(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom, margin);
          break;
        case 2:
          measureLandscape2(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom, margin);
          break;
        case 3:
          measureLandscape3(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom, margin);
          break;
        case 4:
          measureLandscape4(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom, margin);
          break;
        case 5:
          measureLandscape5(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom, margin);
          break;
        case 6:
          measureLandscape6(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom, margin);
          break;
        default:
          break;
      }
    }
    // Set even when the default branch measured no child, so an empty view still takes the whole
    // offered area.
    setMeasuredDimension(width, height);
  }

  // onConfigurationChanged
  @Override
  protected void onConfigurationChanged(final Configuration newConfig) {
    // relayout
    super.onConfigurationChanged(newConfig);
    // Orientation is read in both onMeasure and onLayout, so a rotation needs a fresh pass for the
    // other pattern family to take effect.
    this.requestLayout();
    this.invalidate();
  }

  // onSizeChanged
  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    // relayout
    super.onSizeChanged(w, h, oldw, oldh);
    // Children are measured from the view size but placed from the display size, so a size change
    // requests another full pass to recompute both.
    this.requestLayout();
    this.invalidate();
  }

  /**
   * Resets and reattaches children only when the count differs; a repeat call with the same count
   * leaves pages, sizes and drawables untouched, and since the field starts at 0 a first call with
   * 0 does nothing.
   */
  public void setItemCount(final int itemCount) {
    if (this.itemCount != itemCount) {

      this.itemCount = itemCount;

      // initialize
      dateView.setText(null);
      yearView.setText(null);

      // Removing every child before adding back keeps the child order fixed as date, year, then
      // images in slot order, whatever the previous count was.
      removeView(dateView);
      removeView(yearView);

      // Clears all six slots, not just the old count, so no stale item or image size survives into
      // the new arrangement.
      for (int i = 0; i < imageViews.length; i++) {
        // each item
        pages[i] = null;
        // each imageSize (default is -1)
        imageSizes[i] = -1;
        imageViews[i].setImageDrawable(null);
        removeView(imageViews[i]);
      }

      // The labels are reattached even when shouldShowDate is false; in that case no measure or
      // layout helper touches them.
      addView(dateView);
      addView(yearView);
      // Only the first itemCount views are attached; a count above six throws
      // ArrayIndexOutOfBoundsException here.
      for (int i = 0; i < itemCount; i++) {
        addView(imageViews[i]);
      }
    }
  }

  /**
   * Requests no new layout and fills no labels itself; it must be set before setPage for slot 0
   * for the labels to be filled, and before the next measure pass to change the pattern.
   */
  public void setShouldShowDate(final boolean shouldShowDate) {
    this.shouldShowDate = shouldShowDate;
  }

  //----------------------------------------------------------------------------------------------------
  // Measure
  //----------------------------------------------------------------------------------------------------

  // measureLandscape1
  private void measureLandscape1(final int width, final int height, final int margin) {
    // Landscape single tile: 80% of the inner width and the full height, each less two margins;
    // width 2000 and margin 3 give a width of 1594.
    imageViews[0].measure(exactSpec(width * 8 / 10 - margin * 2), exactSpec(height - margin * 2));
  }

  // measureLandscape2
  private void measureLandscape2(final int width, final int height, final int margin) {
    // Two equal tiles share 70% of the width: for width 2000, 2000 * 7 / 10 / 2 = 700, so each is
    // 694 px wide with margin 3.
    imageViews[0].measure(exactSpec((width * 7 / 10 / 2) - margin * 2), exactSpec(height - margin * 2));
    imageViews[1].measure(exactSpec((width * 7 / 10 / 2) - margin * 2), exactSpec(height - margin * 2));
  }

  // measureLandscape3
  private void measureLandscape3(final int width, final int height, final int margin) {
    // left
    imageViews[0].measure(exactSpec((width * 7 / 10 * 47 / 100) - margin * 2), exactSpec(height - margin * 2));
    // right
    imageViews[1].measure(exactSpec((width * 7 / 10 * 53 / 100) - margin * 2), exactSpec(height / 2 - margin * 2));
    // The left tile spans the full height at 47% of the 70% block, and the right column takes the
    // other 53% in two half-height cells; width 1000 gives 700, then 329 and 371. With the date,
    // the labels get the lower right cell: at most its width, with unlimited height.
    if (shouldShowDate) {
      dateView.measure(atMostSpec((width * 7 / 10 * 53 / 100) - margin * 2), unspecifiedSpec());
      yearView.measure(atMostSpec((width * 7 / 10 * 53 / 100) - margin * 2), unspecifiedSpec());
    } else {
      imageViews[2].measure(exactSpec((width * 7 / 10 * 53 / 100) - margin * 2), exactSpec(height / 2 - margin * 2));
    }
  }

  // measureLandscape4
  private void measureLandscape4(final int width, final int height, final int margin) {
    // Two half-height rows, each splitting 60% of the width 70/30. With the date, the labels take
    // the wide upper-left part, image 0 the narrow upper-right, and images 1 and 2 the narrow and
    // wide lower parts. Without it the rows go wide-narrow, then narrow-wide.
    if (shouldShowDate) {
      dateView.measure(atMostSpec((width * 6 / 10 * 7 / 10) - margin * 2), unspecifiedSpec());
      yearView.measure(atMostSpec((width * 6 / 10 * 7 / 10) - margin * 2), unspecifiedSpec());
      imageViews[0].measure(exactSpec((width * 6 / 10 * 3 / 10) - margin * 2), exactSpec(height / 2 - margin * 2));
      imageViews[1].measure(exactSpec((width * 6 / 10 * 3 / 10) - margin * 2), exactSpec(height / 2 - margin * 2));
      imageViews[2].measure(exactSpec((width * 6 / 10 * 7 / 10) - margin * 2), exactSpec(height / 2 - margin * 2));
    } else {
      imageViews[0].measure(exactSpec((width * 6 / 10 * 7 / 10) - margin * 2), exactSpec(height / 2 - margin * 2));
      imageViews[1].measure(exactSpec((width * 6 / 10 * 3 / 10) - margin * 2), exactSpec(height / 2 - margin * 2));
      imageViews[2].measure(exactSpec((width * 6 / 10 * 3 / 10) - margin * 2), exactSpec(height / 2 - margin * 2));
      imageViews[3].measure(exactSpec((width * 6 / 10 * 7 / 10) - margin * 2), exactSpec(height / 2 - margin * 2));
    }
  }

  // measureLandscape5
  private void measureLandscape5(final int width, final int height, final int margin) {
    // Image 0 fills 68% of the 80% block and 66% of the height; the 34%-tall tiles below it use
    // the rest of the height, since 66 + 34 = 100.
    imageViews[0].measure(exactSpec((width * 8 / 10 * 68 / 100) - margin * 2), exactSpec((height * 66 / 100) - margin * 2));

    // The right column is 32% wide. With the date, the labels sit above a 70%-tall image 1;
    // otherwise images 1 and 2 split the column 30% and 70%. Two 34%-wide tiles go under image 0
    // either way.
    if (shouldShowDate) {
      dateView.measure(atMostSpec((width * 8 / 10 * 32 / 100) - margin * 2), unspecifiedSpec());
      yearView.measure(atMostSpec((width * 8 / 10 * 32 / 100) - margin * 2), unspecifiedSpec());
      imageViews[1].measure(exactSpec((width * 8 / 10 * 32 / 100) - margin * 2), exactSpec(height * 7 / 10 - margin * 2));
      imageViews[2].measure(exactSpec((width * 8 / 10 * 34 / 100) - margin * 2), exactSpec(height * 34 / 100 - margin * 2));
      imageViews[3].measure(exactSpec((width * 8 / 10 * 34 / 100) - margin * 2), exactSpec(height * 34 / 100 - margin * 2));
    } else {
      imageViews[1].measure(exactSpec((width * 8 / 10 * 32 / 100) - margin * 2), exactSpec(height * 3 / 10 - margin * 2));
      imageViews[2].measure(exactSpec((width * 8 / 10 * 32 / 100) - margin * 2), exactSpec(height * 7 / 10 - margin * 2));
      imageViews[3].measure(exactSpec((width * 8 / 10 * 34 / 100) - margin * 2), exactSpec(height * 34 / 100 - margin * 2));
      imageViews[4].measure(exactSpec((width * 8 / 10 * 34 / 100) - margin * 2), exactSpec(height * 34 / 100 - margin * 2));
    }
  }

  // measureLandscape6
  private void measureLandscape6(final int width, final int height, final int margin) {
    // upper row
    imageViews[0].measure(exactSpec((width * 7 / 10 * 23 / 100) - margin * 2), exactSpec(height / 2 - margin * 2));
    // Upper row widths are 23%, 54% and 23% of the 70% block, adding up to the whole block; each
    // tile is half the height.
    imageViews[1].measure(exactSpec((width * 7 / 10 * 54 / 100) - margin * 2), exactSpec(height / 2 - margin * 2));
    imageViews[2].measure(exactSpec((width * 7 / 10 * 23 / 100) - margin * 2), exactSpec(height / 2 - margin * 2));
    // lower row
    if (shouldShowDate) {
      // In the lower row the labels take a 54% slot before two 23% images; without them the row is
      // 54%, 23% and 23% images.
      dateView.measure(atMostSpec((width * 7 / 10 * 54 / 100) - margin * 2), unspecifiedSpec());
      yearView.measure(atMostSpec((width * 7 / 10 * 54 / 100) - margin * 2), unspecifiedSpec());
      imageViews[3].measure(exactSpec((width * 7 / 10 * 23 / 100) - margin * 2), exactSpec(height / 2 - margin * 2));
      imageViews[4].measure(exactSpec((width * 7 / 10 * 23 / 100) - margin * 2), exactSpec(height / 2 - margin * 2));
    } else {
      imageViews[3].measure(exactSpec((width * 7 / 10 * 54 / 100) - margin * 2), exactSpec(height / 2 - margin * 2));
      imageViews[4].measure(exactSpec((width * 7 / 10 * 23 / 100) - margin * 2), exactSpec(height / 2 - margin * 2));
      imageViews[5].measure(exactSpec((width * 7 / 10 * 23 / 100) - margin * 2), exactSpec(height / 2 - margin * 2));
    }
  }

  // measurePortrait1
  private void measurePortrait1(final int width, final int height, final int margin) {
    // Portrait single tile: full inner width by 80% of the height.
    imageViews[0].measure(exactSpec(width - margin * 2), exactSpec(height * 8 / 10 - margin * 2));
  }

  // measurePortrait2
  private void measurePortrait2(final int width, final int height, final int margin) {
    // Two full-width tiles stacked, each half of 70% of the height; height 1920 gives 672 − 2m
    // each.
    imageViews[0].measure(exactSpec(width - margin * 2), exactSpec((height * 7 / 10 / 2) - margin * 2));
    imageViews[1].measure(exactSpec(width - margin * 2), exactSpec((height * 7 / 10 / 2) - margin * 2));
  }

  // measurePortrait3
  private void measurePortrait3(final int width, final int height, final int margin) {
    // The 80% area splits into two half-height rows. With the date, the labels span the top row
    // and two half-width images share the bottom; otherwise one full-width image sits above two
    // half-width ones.
    if (shouldShowDate) {
      dateView.measure(atMostSpec(width - margin * 2), unspecifiedSpec());
      yearView.measure(atMostSpec(width - margin * 2), unspecifiedSpec());
      imageViews[0].measure(exactSpec(width / 2 - margin * 2), exactSpec((height * 8 / 10 / 2) - margin * 2));
      imageViews[1].measure(exactSpec(width / 2 - margin * 2), exactSpec((height * 8 / 10 / 2) - margin * 2));
    } else {
      imageViews[0].measure(exactSpec(width - margin * 2), exactSpec((height * 8 / 10 / 2) - margin * 2));
      imageViews[1].measure(exactSpec(width / 2 - margin * 2), exactSpec((height * 8 / 10 / 2) - margin * 2));
      imageViews[2].measure(exactSpec(width / 2 - margin * 2), exactSpec((height * 8 / 10 / 2) - margin * 2));
    }
  }

  // measurePortrait4
  private void measurePortrait4(final int width, final int height, final int margin) {
    // Two half-width columns over 60% of the height, each split 70/30. Images 0 and 2 get the 70%
    // cells; image 1 and image 3, or the labels, get the 30% cells, which staggers the columns
    // once placed.
    imageViews[0].measure(exactSpec((width / 2) - margin * 2), exactSpec((height * 6 / 10 * 7 / 10) - margin * 2));
    imageViews[1].measure(exactSpec((width / 2) - margin * 2), exactSpec((height * 6 / 10 * 3 / 10) - margin * 2));
    imageViews[2].measure(exactSpec((width / 2) - margin * 2), exactSpec((height * 6 / 10 * 7 / 10) - margin * 2));
    if (shouldShowDate) {
      dateView.measure(atMostSpec((width / 2) - margin * 2), unspecifiedSpec());
      yearView.measure(atMostSpec((width / 2) - margin * 2), unspecifiedSpec());
    } else {
      imageViews[3].measure(exactSpec((width / 2) - margin * 2), exactSpec((height * 6 / 10 * 3 / 10) - margin * 2));
    }
  }

  // measurePortrait5
  private void measurePortrait5(final int width, final int height, final int margin) {
    // Over 80% of the height, the left column is two thirds wide and the right one third. Image 0
    // takes 70% on the left and images 1 and 2 take 35% (7/20) each on the right. The bottom 30%
    // row holds image 3 at one third and image 4, or the labels, at two thirds.
    imageViews[0].measure(exactSpec((width * 2 / 3) - margin * 2), exactSpec((height * 8 / 10 * 7 / 10) - margin * 2));
    imageViews[1].measure(exactSpec((width / 3) - margin * 2), exactSpec((height * 8 / 10 * 7 / 20) - margin * 2));
    imageViews[2].measure(exactSpec((width / 3) - margin * 2), exactSpec((height * 8 / 10 * 7 / 20) - margin * 2));
    imageViews[3].measure(exactSpec((width / 3) - margin * 2), exactSpec((height * 8 / 10 * 3 / 10) - margin * 2));
    if (shouldShowDate) {
      dateView.measure(atMostSpec((width * 2 / 3) - margin * 2), unspecifiedSpec());
      yearView.measure(atMostSpec((width * 2 / 3) - margin * 2), unspecifiedSpec());
    } else {
      imageViews[4].measure(exactSpec((width * 2 / 3) - margin * 2), exactSpec((height * 8 / 10 * 3 / 10) - margin * 2));
    }
  }

  // measurePortrait6
  private void measurePortrait6(final int width, final int height, final int margin) {
    // Half-width columns over 80% of the height: image 0 is 23% tall and images 1 and 2 are 54%,
    // with image 2 placed under image 0 and image 1 on the right.
    imageViews[0].measure(exactSpec((width / 2) - margin * 2), exactSpec((height * 8 / 10 * 23 / 100) - margin * 2));
    imageViews[1].measure(exactSpec((width / 2) - margin * 2), exactSpec((height * 8 / 10 * 54 / 100) - margin * 2));
    imageViews[2].measure(exactSpec((width / 2) - margin * 2), exactSpec((height * 8 / 10 * 54 / 100) - margin * 2));
    // With the date, the labels take the 23% gap under image 1 and images 3 and 4 form the bottom
    // row; without it image 3 fills that gap and images 4 and 5 form the bottom row.
    if (shouldShowDate) {
      dateView.measure(atMostSpec((width / 2) - margin * 2), unspecifiedSpec());
      yearView.measure(atMostSpec((width / 2) - margin * 2), unspecifiedSpec());
      imageViews[3].measure(exactSpec((width / 2) - margin * 2), exactSpec((height * 8 / 10 * 23 / 100) - margin * 2));
      imageViews[4].measure(exactSpec((width / 2) - margin * 2), exactSpec((height * 8 / 10 * 23 / 100) - margin * 2));
    } else {
      imageViews[3].measure(exactSpec((width / 2) - margin * 2), exactSpec((height * 8 / 10 * 23 / 100) - margin * 2));
      imageViews[4].measure(exactSpec((width / 2) - margin * 2), exactSpec((height * 8 / 10 * 23 / 100) - margin * 2));
      imageViews[5].measure(exactSpec((width / 2) - margin * 2), exactSpec((height * 8 / 10 * 23 / 100) - margin * 2));
    }
  }

  //----------------------------------------------------------------------------------------------------
  // Layout
  //----------------------------------------------------------------------------------------------------

  // layoutLandscape1
  private void layoutLandscape1(final int screenWidth, final int screenHeight, final int left, final int top, final int right,
                                final int bottom, final int margin, final int textMargin) {
    // Centers the 80% block horizontally from the display width: a 2000 px display gives (2000 −
    // 1600) / 2 = 200. This matches the measured block when the view is as wide as the display.
    layoutChild(0, (screenWidth - screenWidth * 8 / 10) / 2, 0, margin);
  }

  private void layoutPortrait1(final int screenWidth, final int screenHeight, final int left, final int top, final int right,
                               final int bottom, final int margin, final int textMargin) {
    // Vertically centers the 80%-tall tile using the display height; the tile starts at the left
    // edge.
    layoutChild(0, 0, (screenHeight - screenHeight * 8 / 10) / 2, margin);
  }

  // layoutPortrait2
  private void layoutPortrait2(final int screenWidth, final int screenHeight, final int left, final int top, final int right,
                               final int bottom, final int margin, final int textMargin) {
    // Offsets the 70% stack by half the leftover display height; the second tile starts one full
    // cell lower, that is its measured height plus two margins.
    final int startY = (screenHeight - screenHeight * 7 / 10) / 2;
    layoutChild(0, 0, startY, margin);
    layoutChild(1, 0, startY + (imageViews[0].getMeasuredHeight() + margin * 2), margin);
  }

  // layoutPortrait3
  private void layoutPortrait3(final int screenWidth, final int screenHeight, final int left, final int top, final int right,
                               final int bottom, final int margin, final int textMargin) {
    // The 80% area is centered vertically on the display; for 1920 px it is 1536 tall and starts
    // at 192.
    final int areaHeight = screenHeight * 8 / 10;
    final int startY = (screenHeight - areaHeight) / 2;
    if (shouldShowDate) {
      // date on top, two images below
      layoutDateLabels(0, startY, margin, true, textMargin);
      // The image row starts exactly halfway down the area, matching the half-height row the
      // images were measured for, however tall the labels turned out.
      final int rowTop = startY + areaHeight / 2;
      layoutChild(0, 0, rowTop, margin);
      layoutChild(1, imageViews[0].getMeasuredWidth() + margin * 2 + 0, rowTop, margin);
    } else {
      layoutChild(0, 0, startY, margin);
      final int rowTop = startY + (imageViews[0].getMeasuredHeight() + margin * 2);
      layoutChild(1, 0, rowTop, margin);
      layoutChild(2, imageViews[1].getMeasuredWidth() + margin * 2 + 0, rowTop, margin);
    }
  }

  // layoutPortrait4
  private void layoutPortrait4(final int screenWidth, final int screenHeight, final int left, final int top, final int right,
                               final int bottom, final int margin, final int textMargin) {
    // The left column holds images 0 and then 3, and the right column images 1 and then 2; each
    // next cell starts after the previous one's measured size plus two margins.
    final int startY = (screenHeight - screenHeight * 6 / 10) / 2;
    layoutChild(0, 0, startY, margin);
    final int rightX = imageViews[0].getMeasuredWidth() + margin * 2 + 0;
    layoutChild(1, rightX, startY, margin);
    layoutChild(2, rightX, imageViews[1].getMeasuredHeight() + margin * 2 + startY, margin);
    if (shouldShowDate) {
      // Moves the labels up by their combined height from the bottom of the right column, so with
      // margin m the year's bottom lands at that bottom plus m, left-aligned in the slot below
      // image 0.
      layoutDateLabels(0, startY + imageViews[1].getMeasuredHeight() + margin * 2 + imageViews[2].getMeasuredHeight() + margin * 2
          - yearView.getMeasuredHeight() - dateView.getMeasuredHeight(), margin, true, textMargin);
    } else {
      layoutChild(3, 0, startY + imageViews[0].getMeasuredHeight() + margin * 2, margin);
    }
  }

  // layoutPortrait5
  private void layoutPortrait5(final int screenWidth, final int screenHeight, final int left, final int top, final int right,
                               final int bottom, final int margin, final int textMargin) {
    // The 80% area is vertically centered the same way as in the three-slot pattern.
    final int startY = (screenHeight - screenHeight * 8 / 10) / 2;
    layoutChild(0, 0, startY, margin);
    final int rightX = imageViews[0].getMeasuredWidth() + margin * 2 + 0;
    layoutChild(1, rightX, startY, margin);
    final int secondTop = imageViews[1].getMeasuredHeight() + margin * 2 + startY;
    layoutChild(2, rightX, secondTop, margin);
    // The bottom row starts below the right column, images 1 and 2, rather than below image 0;
    // both columns are 70% of the area, so they agree up to integer rounding.
    final int bottomTop = secondTop + (imageViews[2].getMeasuredHeight() + margin * 2);
    layoutChild(3, 0, bottomTop, margin);
    // The x passed is the right edge of the right column's cell minus the date width, so in
    // right-aligned mode the date ends textMargin − margin inside that edge; the top makes the
    // year's bottom one margin below the bottom row's cells.
    if (shouldShowDate) {
      // right-aligned at the lower right
      layoutDateLabels(imageViews[0].getMeasuredWidth() + margin * 2 + imageViews[1].getMeasuredWidth() + margin * 2 - dateView.getMeasuredWidth(),
          startY + imageViews[0].getMeasuredHeight() + margin * 2 + imageViews[3].getMeasuredHeight() + margin * 2
              - yearView.getMeasuredHeight() - dateView.getMeasuredHeight(), margin, false, textMargin);
    } else {
      layoutChild(4, imageViews[3].getMeasuredWidth() + margin * 2 + 0, bottomTop, margin);
    }
  }

  // layoutPortrait6
  private void layoutPortrait6(final int screenWidth, final int screenHeight, final int left, final int top, final int right,
                               final int bottom, final int margin, final int textMargin) {
    // The left column runs image 0 then image 2, and the right column starts with image 1; the
    // remaining cells depend on whether the labels take a slot.
    final int startY = (screenHeight - screenHeight * 8 / 10) / 2;
    layoutChild(0, 0, startY, margin);
    layoutChild(1, imageViews[0].getMeasuredWidth() + margin * 2 + 0, startY, margin);
    layoutChild(2, 0, imageViews[0].getMeasuredHeight() + startY + margin * 2, margin);

    // The labels are right-aligned to the right column's edge and bottom-aligned to the bottom of
    // image 2's cell, filling the gap under image 1; images 3 and 4 then form the bottom row from
    // that same line.
    if (shouldShowDate) {
      // right-aligned at the lower right
      layoutDateLabels(imageViews[0].getMeasuredWidth() + margin * 2 + imageViews[1].getMeasuredWidth() + margin * 2 - dateView.getMeasuredWidth(),
          imageViews[0].getMeasuredHeight() + startY + margin * 2 + imageViews[2].getMeasuredHeight() + margin * 2
              - yearView.getMeasuredHeight() - dateView.getMeasuredHeight(), margin, false, textMargin);
      final int bottomTop = startY + imageViews[0].getMeasuredHeight() + margin * 2 + imageViews[2].getMeasuredHeight() + margin * 2;
      layoutChild(3, 0, bottomTop, margin);
      layoutChild(4, imageViews[3].getMeasuredWidth() + margin * 2 + 0, bottomTop, margin);
    } else {
      // Image 3's x is taken from image 2's width; both columns were measured half-width, so this
      // is the right column's start.
      final int rightX = imageViews[2].getMeasuredWidth() + margin * 2 + 0;
      final int thirdTop = startY + imageViews[1].getMeasuredHeight() + margin * 2;
      layoutChild(3, rightX, thirdTop, margin);
      final int bottomTop = thirdTop + (imageViews[3].getMeasuredHeight() + margin * 2);
      layoutChild(4, 0, bottomTop, margin);
      layoutChild(5, imageViews[4].getMeasuredWidth() + margin * 2 + 0, bottomTop, margin);
    }
  }

  // layoutLandscape2
  private void layoutLandscape2(final int screenWidth, final int screenHeight, final int left, final int top, final int right,
                                final int bottom, final int margin, final int textMargin) {
    // Horizontally centers the 70% pair; the second tile starts one cell, its width plus two
    // margins, to the right.
    final int startX = (screenWidth - screenWidth * 7 / 10) / 2;
    layoutChild(0, startX, 0, margin);
    layoutChild(1, startX + (imageViews[0].getMeasuredWidth() + margin * 2), 0, margin);
  }

  // layoutLandscape3
  private void layoutLandscape3(final int screenWidth, final int screenHeight, final int left, final int top, final int right,
                                final int bottom, final int margin, final int textMargin) {
    final int startX = (screenWidth - screenWidth * 7 / 10) / 2;
    layoutChild(0, startX, 0, margin);
    // The right column's x is reused for image 2 so both stacked cells line up.
    final int rightX = imageViews[0].getMeasuredWidth() + margin * 2 + startX;
    layoutChild(1, rightX, 0, margin);
    if (shouldShowDate) {
      // The date's right edge falls at startX + w0 + w1 + margin − textMargin, and the top makes
      // the year end one margin below the bottom of image 0's full-height cell.
      layoutDateLabels(startX + imageViews[0].getMeasuredWidth() + imageViews[1].getMeasuredWidth() - dateView.getMeasuredWidth(),
          imageViews[0].getMeasuredHeight() + margin * 2 - dateView.getMeasuredHeight() - yearView.getMeasuredHeight(),
          margin, false, textMargin);
    } else {
      layoutChild(2, rightX, imageViews[1].getMeasuredHeight() + margin * 2 + 0, margin);
    }
  }

  // layoutLandscape4
  private void layoutLandscape4(final int screenWidth, final int screenHeight, final int left, final int top, final int right,
                                final int bottom, final int margin, final int textMargin) {
    // With the date, the labels start at the block's left edge and image 0 moves right by image
    // 2's width, which was measured to the same wide 70% part the labels occupy.
    final int startX = (screenWidth - screenWidth * 6 / 10) / 2;
    if (shouldShowDate) {
      layoutDateLabels(startX, 0, margin, true, textMargin);
      layoutChild(0, imageViews[2].getMeasuredWidth() + startX + margin * 2, 0, margin);
      final int lowerTop = imageViews[0].getMeasuredHeight() + margin * 2 + 0;
      layoutChild(1, startX, lowerTop, margin);
      layoutChild(2, startX + (imageViews[1].getMeasuredWidth() + margin * 2), lowerTop, margin);
    } else {
      layoutChild(0, startX, 0, margin);
      layoutChild(1, imageViews[0].getMeasuredWidth() + margin * 2 + startX, 0, margin);
      final int lowerLeft = startX;
      final int lowerTop = imageViews[0].getMeasuredHeight() + margin * 2 + 0;
      layoutChild(2, lowerLeft, lowerTop, margin);
      layoutChild(3, lowerLeft + (imageViews[2].getMeasuredWidth() + margin * 2), lowerTop, margin);
    }
  }

  // layoutLandscape5
  private void layoutLandscape5(final int screenWidth, final int screenHeight, final int left, final int top, final int right,
                                final int bottom, final int margin, final int textMargin) {
    // The 80% block is centered horizontally; image 0 fills its upper-left cell in both variants.
    final int startX = (screenWidth - screenWidth * 8 / 10) / 2;
    layoutChild(0, startX, 0, margin);
    if (shouldShowDate) {
      // right-aligned at the top right
      layoutDateLabels(startX + (imageViews[0].getMeasuredWidth() + margin * 2 + imageViews[1].getMeasuredWidth() + margin * 2
          - dateView.getMeasuredWidth()), 0, margin, false, textMargin);
      // Image 1 starts at 30% of the display height rather than after the labels, leaving the top
      // 30% of the right column to the right-aligned labels.
      layoutChild(1, imageViews[0].getMeasuredWidth() + startX + margin * 2, screenHeight * 3 / 10, margin);
      final int lowerTop = imageViews[0].getMeasuredHeight() + margin * 2;
      layoutChild(2, startX, lowerTop, margin);
      layoutChild(3, startX + (imageViews[2].getMeasuredWidth() + margin * 2), lowerTop, margin);
    } else {
      final int rightX = imageViews[0].getMeasuredWidth() + margin * 2 + startX;
      layoutChild(1, rightX, 0, margin);
      layoutChild(2, rightX, imageViews[1].getMeasuredHeight() + margin * 2 + 0, margin);
      final int lowerTop = imageViews[0].getMeasuredHeight() + margin * 2;
      layoutChild(3, startX, lowerTop, margin);
      layoutChild(4, startX + (imageViews[3].getMeasuredWidth() + margin * 2), lowerTop, margin);
    }
  }

  // layoutLandscape6
  private void layoutLandscape6(final int screenWidth, final int screenHeight, final int left, final int top, final int right,
                                final int bottom, final int margin, final int textMargin) {
    // The 70% block is centered horizontally; the three upper tiles follow one another, each one
    // cell to the right.
    final int startX = (screenWidth - screenWidth * 7 / 10) / 2;
    // upper row
    layoutChild(0, startX, 0, margin);
    final int secondX = imageViews[0].getMeasuredWidth() + margin * 2 + startX;
    layoutChild(1, secondX, 0, margin);
    layoutChild(2, secondX + (imageViews[1].getMeasuredWidth() + margin * 2), 0, margin);
    // lower row
    if (shouldShowDate) {
      // The labels are left-aligned at the block's left edge and raised by their height from the
      // bottom of the lower row, which is measured with image 3's height.
      layoutDateLabels(startX, imageViews[0].getMeasuredHeight() + margin * 2 + imageViews[3].getMeasuredHeight() + margin * 2
          - yearView.getMeasuredHeight() - dateView.getMeasuredHeight(), margin, true, textMargin);
      // The lower images start one cell as wide as image 1, the 54% tile, to the right of startX,
      // after the label slot measured to the same width.
      final int lowerX = startX + imageViews[1].getMeasuredWidth() + margin * 2;
      final int lowerTop = imageViews[0].getMeasuredHeight() + margin * 2;
      layoutChild(3, lowerX, lowerTop, margin);
      layoutChild(4, lowerX + (imageViews[3].getMeasuredWidth() + margin * 2), lowerTop, margin);
    } else {
      final int lowerTop = imageViews[0].getMeasuredHeight() + margin * 2 + 0;
      layoutChild(3, startX, lowerTop, margin);
      final int lowerX = startX + (imageViews[3].getMeasuredWidth() + margin * 2);
      layoutChild(4, lowerX, lowerTop, margin);
      layoutChild(5, lowerX + (imageViews[4].getMeasuredWidth() + margin * 2), lowerTop, margin);
    }
  }

  /**
   * Insets the child by one margin from the given cell origin and keeps its measured size, so a
   * cell's footprint is measured size plus two margins; callers step by that amount.
   * childViewIndex must be 0 to 5.
   */
  private void layoutChild(final int childViewIndex, final int left, final int top, final int margin) {

    // childView
    final View childView = imageViews[childViewIndex];

    // layout child
    childView.layout(left + margin, top + margin,
        left + margin + childView.getMeasuredWidth(), top + margin + childView.getMeasuredHeight());

  }

  /**
   * When shouldLeft is true, both labels start textMargin right of the inset origin, with the year
   * directly under the date. When false, the date shifts textMargin left and the year's right edge
   * matches the date's: with left 500, margin 3, textMargin 24, a 200-wide date and an 80-wide
   * year, the date spans 479 to 679 and the year 599 to 679.
   */
  private void layoutDateLabels(final int left, final int top, final int margin, final boolean shouldLeft, final int textMargin) {

    if (shouldLeft) {

      // date
      dateView.layout(left + margin + textMargin, top + margin,
          left + margin + textMargin + dateView.getMeasuredWidth(), top + margin + dateView.getMeasuredHeight());

      // year
      yearView.layout(left + margin + textMargin, top + margin + dateView.getMeasuredHeight(),
          left + margin + textMargin + yearView.getMeasuredWidth(),
          top + margin + dateView.getMeasuredHeight() + yearView.getMeasuredHeight());

    } else {

      // date
      dateView.layout(left + margin - textMargin, top + margin,
          left + margin - textMargin + dateView.getMeasuredWidth(), top + margin + dateView.getMeasuredHeight());

      // year, right-aligned with the date
      yearView.layout(left + margin - textMargin + dateView.getMeasuredWidth() - yearView.getMeasuredWidth(), top + margin + dateView.getMeasuredHeight(),
          left + margin - textMargin + dateView.getMeasuredWidth() - yearView.getMeasuredWidth() + yearView.getMeasuredWidth(),
          top + margin + dateView.getMeasuredHeight() + yearView.getMeasuredHeight());
    }
  }

  /**
   * Fixed-size spec for every tile, so each image view takes exactly the computed cell size.
   */
  private static int exactSpec(final int pixelSize) {
    return MeasureSpec.makeMeasureSpec(pixelSize, MeasureSpec.EXACTLY);
  }

  /**
   * The labels may be narrower than their slot but not wider.
   */
  private static int atMostSpec(final int pixelSize) {
    return MeasureSpec.makeMeasureSpec(pixelSize, MeasureSpec.AT_MOST);
  }

  /**
   * A zero size with UNSPECIFIED mode lets the label height follow the text.
   */
  private static int unspecifiedSpec() {
    return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
  }


  //----------------------------------------------------------------------------------------------------
  // Container
  //----------------------------------------------------------------------------------------------------

  public BitmapDrawable setPageImage(final int pageIndex, final BitmapDrawable image, final int imageSize) {

    // A null image sets the slot back to its cleared value of -1; a non-null one stores the given
    // size code read by isLargeOrMedium and isThumbnail. pageIndex must be 0 to 5.
    imageSizes[pageIndex] = image == null ? -1 : imageSize;

    // image
    imageViews[pageIndex].setImageDrawable(image);

    // Returns the same drawable it was given, so callers can pass it through.
    return image;
  }

  public PhotoItem setPage(final int pageIndex, final PhotoItem page) {

    // A null page is ignored and the previous item in that slot is kept; only setItemCount clears
    // slots.
    if (page == null) {
      return null;
    }

    // item
    pages[pageIndex] = page;

    // first page
    if (pageIndex == 0 && shouldShowDate) {
      // Only slot 0 drives the labels, and only if the date is enabled at this moment; enabling it
      // later does not refill them.
      applyDateLabels();
    }

    return page;
  }

  /**
   * Relies on pages[0] being set; it is called only from setPage right after that slot was
   * assigned a non-null page.
   */
  private void applyDateLabels() {
    // year, date
    DateUtil.setDateViews(pages[0].getUploadDate(), dateView, yearView);
  }

  //----------------------------------------------------------------------------------------------------
  // Getter/Setter
  //----------------------------------------------------------------------------------------------------

  public int getItemCount() {
    return itemCount;
  }

  /**
   * Returns null for a slot that was cleared by setItemCount or never set.
   */
  public PhotoItem getPage(final int pageIndex) {
    return pages[pageIndex];
  }

  public boolean isLargeOrMedium(final int index) {
    // Compares the recorded size code with the enum values; cleared slots hold -1.
    return imageSizes[index] == PhotoItem.ImageSize.Large.getValue() || imageSizes[index] == PhotoItem.ImageSize.Medium.getValue();
  }

  public boolean isThumbnail(final int index) {
    return imageSizes[index] == PhotoItem.ImageSize.Thumbnail.getValue();
  }

  /**
   * Checks only the first itemCount slots; with itemCount 0 the loop is skipped and the result is
   * true.
   */
  public boolean isAllImagesReady() {
    for (int i = 0; i < itemCount; i++) {
      if (!isLargeOrMedium(i)) {
        return false;
      }
    }
    return true;
  }

  private int getImageMargin() {
    return imageMargin;
  }

  private int getTextMargin() {
    return textMargin;
  }

}
