/*
 * Stacks two menu rows vertically inside three horizontal dividers: one at the top, one between
 * the rows and one at the bottom. onFinishInflate looks up both rows by id, so it must run before
 * any measure or layout pass. onMeasure splits the height left after padding and dividers evenly
 * between the rows. It then gives the label, count and not-logged-in cells the same size in both
 * rows by taking the larger outer size of each cell and remeasuring both rows' cells exactly.
 * onLayout places the rows one divider apart, and dispatchDraw paints the dividers over them.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.velviro.gadget.mypt.R;


public class HomeMenuTableLayout extends ViewGroup
{

    private Drawable divider;
    private int dividerHeight;

    private HomeMenuTableRow galleryRow;
    private HomeMenuTableRow myPhotoRow;

    public HomeMenuTableLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public HomeMenuTableLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.HomeMenuTableLayout, defStyle, 0);
        // Index 0 is the first attribute of the HomeMenuTableLayout styleable. The divider's
        // intrinsic height sets its thickness, and a missing drawable makes it 0, so no space is
        // reserved.
        divider = a.getDrawable(0);
        dividerHeight = divider != null ? divider.getIntrinsicHeight() : 0;
        a.recycle();
        // ViewGroup skips its own drawing by default; clearing the flag lets this layout draw.
        setWillNotDraw(false);
    }

    protected void dispatchDraw(Canvas canvas)
    {
        // Dividers are drawn after the children, so they paint over any row that overlaps them.
        super.dispatchDraw(canvas);
        if (divider == null || dividerHeight <= 0)
            return;
        divider.setBounds(0, 0, getWidth(), dividerHeight);
        divider.draw(canvas);
        // Centers the middle divider vertically: with height 1000 and divider 2 it spans 499 to
        // 501.
        divider.setBounds(0, (getHeight() - dividerHeight) / 2, getWidth(), (getHeight() - dividerHeight) / 2 + dividerHeight);
        divider.draw(canvas);
        divider.setBounds(0, getHeight() - dividerHeight, getWidth(), getHeight());
        divider.draw(canvas);
    }

    protected void onFinishInflate()
    {
        super.onFinishInflate();
        myPhotoRow = (HomeMenuTableRow)findViewById(R.id.myphoto_block);
        galleryRow = (HomeMenuTableRow)findViewById(R.id.gallery_block);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int paddingLeft = getPaddingLeft();
        // Starts below the top divider; the second row begins one divider below the first row's
        // bottom.
        int currentTop = getPaddingTop() + dividerHeight;
        int childWidth = myPhotoRow.getMeasuredWidth();
        int childHeight = myPhotoRow.getMeasuredHeight();
        myPhotoRow.layout(paddingLeft, currentTop, paddingLeft + childWidth, currentTop + childHeight);
        currentTop += childHeight + dividerHeight;
        childWidth = galleryRow.getMeasuredWidth();
        childHeight = galleryRow.getMeasuredHeight();
        galleryRow.layout(paddingLeft, currentTop, paddingLeft + childWidth, currentTop + childHeight);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Only the spec sizes are used, whatever their mode, and the layout always takes exactly
        // that size.
        int selfWidth = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        int selfHeight = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
        int rowWidth = android.view.View.MeasureSpec.makeMeasureSpec(selfWidth - (getPaddingLeft() + getPaddingRight()), android.view.View.MeasureSpec.EXACTLY);
        // Each row gets half of the height left after three dividers and vertical padding: height
        // 1000, divider 2 and padding 10 top and bottom give (1000 - 6 - 20) / 2 = 487.
        int rowHeight = android.view.View.MeasureSpec.makeMeasureSpec((selfHeight - dividerHeight * 3 - (getPaddingTop() + getPaddingBottom())) / 2, android.view.View.MeasureSpec.EXACTLY);
        myPhotoRow.measure(rowWidth, rowHeight);
        galleryRow.measure(rowWidth, rowHeight);
        // The rows were measured first so their cells report measured sizes. These maxima are
        // outer sizes including margins, which the rows' measure methods subtract again.
        int labelWidth = Math.max(myPhotoRow.getLabelWidth(), galleryRow.getLabelWidth());
        int countWidth = Math.max(myPhotoRow.getCountWidth(), galleryRow.getCountWidth());
        int labelHeight = Math.max(myPhotoRow.getLabelHeight(), galleryRow.getLabelHeight());
        int countHeight = Math.max(myPhotoRow.getCountHeight(), galleryRow.getCountHeight());
        int notLoginWidth = Math.max(myPhotoRow.getNotLoginWidth(), galleryRow.getNotLoginWidth());
        int notLoginHeight = Math.max(myPhotoRow.getNotLoginHeight(), galleryRow.getNotLoginHeight());
        // Label and count share one height so both cells in a row line up.
        int labelCountHeight = Math.max(labelHeight, countHeight);
        myPhotoRow.measureLabel(labelWidth, labelCountHeight);
        myPhotoRow.measureCount(countWidth, labelCountHeight);
        myPhotoRow.measureNotLogin(notLoginWidth, notLoginHeight);
        galleryRow.measureLabel(labelWidth, labelCountHeight);
        galleryRow.measureCount(countWidth, labelCountHeight);
        galleryRow.measureNotLogin(notLoginWidth, notLoginHeight);
        setMeasuredDimension(selfWidth, selfHeight);
    }
}
