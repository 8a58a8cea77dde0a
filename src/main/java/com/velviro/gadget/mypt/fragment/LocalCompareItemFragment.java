/*
 * Shows one local media item as a page in a side-by-side comparison, with the item info panel
 * hidden and paging turned off while dual zoom is shown. Touch, double-tap, selection and
 * page-update events from the base fragment and the LocalItemPageView go on to an
 * OnItemCompareListener, with this fragment attached. Matrix changes from the page view go out
 * through OnMatrixChangeListener. A matrix coming from outside is applied with setLimitMatrix and
 * undone with clearLimitMatrix, so one page's zoom and pan can be mirrored on another.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.view.LocalItemPageView;

import app.model2.MediaItem;

public class LocalCompareItemFragment extends LocalItemBaseFragment
		implements LocalItemPageView.MatrixChangeListener {

	/**
	 * Receives this page's double taps, selection, visibility updates and raw touches, each tagged
	 * with the fragment, so one listener can serve several compared pages.
	 */
	public interface OnItemCompareListener {
		void onDoubleTap(LocalCompareItemFragment fragment, MotionEvent event);
		void onPageSelected(LocalCompareItemFragment fragment);
		void onPageUpdated(LocalCompareItemFragment fragment, boolean visible);
		void onTouchEvent(LocalCompareItemFragment fragment, MotionEvent event);
	}

	/**
	 * Receives every zoom or pan matrix change of the page view, together with the image size and
	 * the view size.
	 */
	public interface OnMatrixChangeListener {
		void onMatrixChange(LocalCompareItemFragment fragment, Matrix newMatrix, int width, int height, int viewWidth, int viewHeight);
	}

	private OnItemCompareListener mItemCompareListener;
	private OnMatrixChangeListener mMatrixChangeListener;

	/**
	 * Packs the parent group, the group and the item index under the same argument key strings
	 * that LocalFlowFragment uses.
	 */
	public static LocalCompareItemFragment newInstance(int parentItemGroupType, String parentItemGroupId, int groupType, String groupId, int index) {
		Bundle args = new Bundle();
		args.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", parentItemGroupType);
		args.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", parentItemGroupId);
		args.putInt("ARGUMENT_ITEM_GROUP_TYPE", groupType);
		args.putString("ARGUMENT_ITEM_GROUP_ID", groupId);
		args.putInt("ARGUMENT_ITEM_INDEX", index);
		LocalCompareItemFragment fragment = new LocalCompareItemFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected MediaItem getItem(int index) {
		// Each item fetched for this page is cleared before it is returned, and a null from the
		// base class is passed through unchanged.
		MediaItem item = super.getItem(index);
		if (item != null) {
			item.clear();
		}
		return item;
	}

	@Override
	public LocalItemPageView getView() {
		return mAdapter.getView(mIndex);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Detach and reattach this fragment to rebuild its view
		getParentFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The inherited layout's per-item info panel is hidden on compare pages, and the cast
		// assumes R.id.item_info is a FrameLayout.
		FrameLayout infoLayout = (FrameLayout)view.findViewById(R.id.item_info);
		infoLayout.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onDoubleTap(LocalItemPageView view, MotionEvent event) {
		super.onDoubleTap(view, event);
		if (mItemCompareListener != null) {
			mItemCompareListener.onDoubleTap(this, event);
		}
	}

	/**
	 * Forwards a move event from outside straight to dispatchTouch on the page view bound to
	 * mIndex.
	 */
	public void onDualMove(MotionEvent event) {
		LocalItemPageView view = mAdapter.getView(mIndex);
		view.dispatchTouch(event);
	}

	/**
	 * Hands a scale event to the page view's double-tap zoom rather than to its touch handling.
	 */
	public void onDualScale(MotionEvent event) {
		LocalItemPageView view = mAdapter.getView(mIndex);
		view.doubleTapZoom(event);
	}

	/**
	 * Relays the matrix change outward with this fragment as the source; the page view only calls
	 * this while an outer listener is set.
	 */
	@Override
	public void onMatrixChange(LocalItemPageView view, Matrix newMatrix, int width, int height, int viewWidth, int viewHeight) {
		if (mMatrixChangeListener != null) {
			mMatrixChangeListener.onMatrixChange(this, newMatrix, width, height, viewWidth, viewHeight);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The compare listener hears about the selection before the base class handles it.
		if (mItemCompareListener != null) {
			mItemCompareListener.onPageSelected(this);
		}
		super.onPageSelected(position);
	}

	@Override
	protected void onPageUpdated(int position, boolean visible) {
		super.onPageUpdated(position, visible);
		if (mItemCompareListener != null) {
			mItemCompareListener.onPageUpdated(this, visible);
		}
		// Re-registers on every update, so the view bound to mIndex reports matrix changes only
		// while an outer listener exists and otherwise gets null.
		getView().setOnMatrixChangeListener(mMatrixChangeListener != null ? this : null);
	}

	@Override
	public void onTouchEvent(LocalItemPageView view, MotionEvent event) {
		super.onTouchEvent(view, event);
		if (mItemCompareListener != null) {
			mItemCompareListener.onTouchEvent(this, event);
		}
	}

	public void setDualZoomVisible(boolean visible) {
		// Paging is disabled while the dual zoom is shown
		mPager.setCanPageScrolled(!visible);
	}

	/**
	 * Applies an outside matrix along with both the image size and the view size; if no view
	 * exists yet, the call does nothing.
	 */
	public void setLimitMatrix(Matrix matrix, int width, int height, int viewWidth, int viewHeight) {
		LocalItemPageView view = getView();
		if (view != null) {
			view.applyMatrix(matrix, width, height, viewWidth, viewHeight);
		}
	}

	public void clearLimitMatrix() {
		LocalItemPageView view = getView();
		if (view != null) {
			view.resetImage();
		}
	}

	public void setOnItemCompareListener(OnItemCompareListener l) {
		mItemCompareListener = l;
	}

	/**
	 * Stores the listener and, if the view already exists, registers or unregisters this fragment
	 * on it at once; otherwise onPageUpdated does this later.
	 */
	public void setOnMatrixChangeListener(OnMatrixChangeListener l) {
		mMatrixChangeListener = l;
		LocalItemPageView view = getView();
		if (view != null) {
			view.setOnMatrixChangeListener(mMatrixChangeListener != null ? this : null);
		}
	}

}
