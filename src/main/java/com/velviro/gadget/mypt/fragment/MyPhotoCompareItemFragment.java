/*
 * A single photo page used in a side-by-side comparison: it hides the item info panel and reports
 * touch, double-tap, page-selected and page-updated events to an OnItemCompareListener. Zoom
 * matrix changes from its page view go to an OnMatrixChangeListener, and another pane's matrix can
 * be pushed in through setLimitMatrix or cleared with clearLimitMatrix. The page view is looked up
 * from the adapter at the current index, so it may be absent. The matrix listener is therefore
 * registered both when it is set and again after every page update.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.view.MyPhotoItemPageView;

import album.model.PhotoItem;

public class MyPhotoCompareItemFragment extends MyPhotoItemBaseFragment implements
        MyPhotoItemPageView.MatrixChangeListener {

    /**
     * Receives gesture and page events; when null, those events are only handled by the base
     * class.
     */
    private OnItemCompareListener mItemCompareListener;
    /**
     * When non-null, this fragment registers itself on the page view so that matrix changes are
     * forwarded here.
     */
    private OnMatrixChangeListener mMatrixChangeListener;

    public static MyPhotoCompareItemFragment newInstance(
            int parentItemGroupType, String parentItemGroupId, int itemGroupType,
            String itemGroupId, int itemIndex, String itemId) {
        Bundle args = new Bundle();
        args.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", parentItemGroupType);
        args.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", parentItemGroupId);
        args.putInt("ARGUMENT_ITEM_GROUP_TYPE", itemGroupType);
        args.putString("ARGUMENT_ITEM_GROUP_ID", itemGroupId);
        args.putInt("ARGUMENT_ITEM_INDEX", itemIndex);
        args.putString("ARGUMENT_ITEM_ID", itemId);
        MyPhotoCompareItemFragment fragment = new MyPhotoCompareItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // フラグメント置き換え
        getParentFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup messageGroup, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, messageGroup, savedInstanceState);
        // The comparison screen does not show the per-item info area that the base layout
        // inflates.
        view.findViewById(R.id.item_info).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDoubleTap(MyPhotoItemPageView pageView, MotionEvent event) {
        super.onDoubleTap(pageView, event);
        if (mItemCompareListener != null) {
            // The listener is called only after the base class has handled the double tap.
            mItemCompareListener.onDoubleTap(this, event);
        }
    }

    public void onDualMove(MotionEvent event) {
        // Requires the page view at the current index to exist, since the result is used directly.
        getView().handleTouch(event);
    }

    public void onDualScale(MotionEvent event) {
        getView().doubleTapZoom(event);
    }

    @Override
    public void onMatrixChange(MyPhotoItemPageView pageView, Matrix matrix, int scaleState, int x, int maxX, int y) {
        if (mMatrixChangeListener != null) {
            mMatrixChangeListener.onMatrixChange(this, matrix, scaleState, x, maxX, y);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // 前・次ページへスクロールされた
        if (mItemCompareListener != null) {
            // The listener learns about the page change before the base class handles the new
            // position.
            mItemCompareListener.onPageSelected(this);
        }
        super.onPageSelected(position);
    }

    @Override
    protected void onPageUpdated(int position, boolean checkVisible) {
        super.onPageUpdated(position, checkVisible);

        if (mItemCompareListener != null) {
            mItemCompareListener.onPageUpdated(this, checkVisible);
        }
        // ビューの更新処理完了、マトリクス変更リスナーを設定する
        getView().setOnMatrixChangeListener(mMatrixChangeListener != null ? this : null);
    }

    @Override
    public void onTouchEvent(MyPhotoItemPageView pageView, MotionEvent event) {
        super.onTouchEvent(pageView, event);
        if (mItemCompareListener != null) {
            mItemCompareListener.onTouchEvent(this, event);
        }
    }

    public void setDualZoomVisible(boolean zoomVisible) {
        // ピンチ操作による前・次ページへスクロールさせないため、スワイプスクロール可否を設定する
        mPager.setCanPageScrolled(!zoomVisible);
    }

    /**
     * Takes the same arguments that OnMatrixChangeListener delivers, so values reported by one
     * pane can be applied to another. If there is no page view yet, nothing happens.
     */
    public void setLimitMatrix(Matrix matrix, int scaleState, int x, int maxX, int y) {
        MyPhotoItemPageView view = getView();
        if (view != null) {
            view.applyMatrix(matrix, scaleState, x, maxX, y);
        }
    }

    public void clearLimitMatrix() {
        MyPhotoItemPageView view = getView();
        if (view != null) {
            view.resetImage();
        }
    }

    @Override
    protected PhotoItem getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public MyPhotoItemPageView getView() {
        return mAdapter.getView(mIndex);
    }

    public void setOnItemCompareListener(OnItemCompareListener mItemCompareListener) {
        this.mItemCompareListener = mItemCompareListener;
    }

    public void setOnMatrixChangeListener(OnMatrixChangeListener mMatrixChangeListener) {
        this.mMatrixChangeListener = mMatrixChangeListener;
        MyPhotoItemPageView view = getView();
        if (view != null) {
            // If the view does not exist yet, onPageUpdated performs this registration later.
            view.setOnMatrixChangeListener(this.mMatrixChangeListener != null ? this : null);
        }
    }

    public interface OnItemCompareListener {
        void onDoubleTap(MyPhotoCompareItemFragment fragment, MotionEvent event);
        void onPageSelected(MyPhotoCompareItemFragment fragment);
        void onPageUpdated(MyPhotoCompareItemFragment fragment, boolean checkVisible);
        void onTouchEvent(MyPhotoCompareItemFragment fragment, MotionEvent event);
    }

    public interface OnMatrixChangeListener {
        void onMatrixChange(MyPhotoCompareItemFragment fragment, Matrix matrix, int scaleState, int x, int maxX, int y);
    }
}
