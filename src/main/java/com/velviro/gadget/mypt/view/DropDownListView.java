/*
 * Shows a frame that opens a modal ListPopupWindow anchored below itself when clicked, listing the
 * adapter's drop-down views. Item clicks reach the registered listener only for enabled rows, and
 * every click closes the popup, as do an orientation change and detaching from the window. On each
 * opening the popup width is either the widest drop-down view or this view's inner width,
 * depending on the width mode first seen. SpinnerListAdapter lets a SpinnerAdapter feed the
 * popup's list.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.SpinnerAdapter;

import com.velviro.gadget.mypt.R;

public class DropDownListView extends FrameLayout {

	/**
	 * Cached so configuration changes that keep the orientation leave an open popup showing.
	 */
	private int orientation;
	private ListPopupWindow popupWindow;
	private SpinnerAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener;
	/**
	 * Remember the width mode, because setContentWidth replaces the popup width that performClick
	 * checks.
	 */
	private boolean widthMeasured;
	private boolean matchParentWidth;

	public DropDownListView(final Context context, final AttributeSet attrs) {
		this(context, attrs, R.attr.dropDownListViewStyle);
	}

	public DropDownListView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		this.orientation = this.getResources().getConfiguration().orientation;

		// The popup is built from the same attributes, so popup styling can be set on this view.
		this.popupWindow = new ListPopupWindow(context, attrs);
		this.popupWindow.setModal(true);
		this.popupWindow.setAnchorView(this);
		this.popupWindow.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
		this.popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Disabled rows are not reported, but the popup still closes.
				if (view.isEnabled() && DropDownListView.this.itemClickListener != null) {
					DropDownListView.this.itemClickListener.onItemClick(parent, view, position, id);
				}
				DropDownListView.this.popupWindow.dismiss();
			}
		});
	}

	public SpinnerAdapter getAdapter() {
		return this.adapter;
	}

	@Override
	protected void onConfigurationChanged(final Configuration configuration) {
		super.onConfigurationChanged(configuration);

		if (this.orientation != configuration.orientation) {
			this.orientation = configuration.orientation;
			if (this.popupWindow.isShowing()) {
				this.popupWindow.dismiss();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (this.popupWindow.isShowing()) {
			this.popupWindow.dismiss();
		}
	}

	@Override
	public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);

		event.setClassName(DropDownListView.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);

		info.setClassName(DropDownListView.class.getName());
	}

	/**
	 * Opens the popup only when it is not already showing, after sizing it for the current
	 * adapter.
	 */
	@Override
	public boolean performClick() {
		final boolean handled = super.performClick();

		if (this.popupWindow.isShowing()) {
			return handled;
		}
		if (this.popupWindow.getWidth() == ViewGroup.LayoutParams.WRAP_CONTENT || this.widthMeasured) {
			this.widthMeasured = true;

			int maxWidth = 0;
			if (this.adapter != null) {
				// One reusable view per view type keeps measurement from inflating a view for
				// every item; e.g. widths 80, 120 and 95 give 120.
				final View[] views = new View[this.adapter.getViewTypeCount()];
				final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

				for (int i = 0; i < this.adapter.getCount(); i++) {
					final int itemViewType = this.adapter.getItemViewType(i);

					views[itemViewType] = this.adapter.getDropDownView(i, views[itemViewType], this.popupWindow.getListView());
					// Rows without layout params get WRAP_CONTENT ones so they can be measured.
					if (views[itemViewType].getLayoutParams() == null) {
						views[itemViewType].setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
					views[itemViewType].measure(widthSpec, heightSpec);
					maxWidth = Math.max(maxWidth, views[itemViewType].getMeasuredWidth());
				}
			}
			this.popupWindow.setContentWidth(maxWidth);
		}
		else if (this.popupWindow.getWidth() == ViewGroup.LayoutParams.MATCH_PARENT || this.matchParentWidth) {
			this.matchParentWidth = true;

			// MATCH_PARENT mode makes the content as wide as this view minus its horizontal
			// padding.
			this.popupWindow.setContentWidth(this.getWidth() - this.getPaddingLeft() - this.getPaddingRight());
		}
		this.popupWindow.show();

		return handled;
	}

	/**
	 * Each call wraps the adapter anew for the popup; a null adapter shows an empty list.
	 */
	public void setAdapter(final SpinnerAdapter adapter) {
		this.adapter = adapter;
		this.popupWindow.setAdapter(new SpinnerListAdapter(adapter));
	}

	public void setOnItemClickListener(final AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * Adapts a SpinnerAdapter to ListAdapter, answering for a null adapter with empty values and
	 * taking enabled states from it only when it is also a ListAdapter.
	 */
	private static class SpinnerListAdapter implements ListAdapter {

		private final SpinnerAdapter spinnerAdapter;
		private final ListAdapter listAdapter;

		public SpinnerListAdapter(final SpinnerAdapter spinnerAdapter) {
			this.spinnerAdapter = spinnerAdapter;
			this.listAdapter = (spinnerAdapter instanceof ListAdapter ? (ListAdapter)spinnerAdapter : null);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return (this.listAdapter == null ? true : this.listAdapter.areAllItemsEnabled());
		}

		@Override
		public int getCount() {
			return (this.spinnerAdapter == null ? 0 : this.spinnerAdapter.getCount());
		}

		@Override
		public Object getItem(final int position) {
			return (this.spinnerAdapter == null ? null : this.spinnerAdapter.getItem(position));
		}

		@Override
		public long getItemId(final int position) {
			return (this.spinnerAdapter == null ? -1L : this.spinnerAdapter.getItemId(position));
		}

		/**
		 * A single view type is reported, so the popup's list may pass any recycled row as
		 * convertView to getDropDownView.
		 */
		@Override
		public int getItemViewType(final int position) {
			return 0;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			return (this.spinnerAdapter == null ? null : this.spinnerAdapter.getDropDownView(position, convertView, parent));
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return (this.spinnerAdapter != null && this.spinnerAdapter.hasStableIds());
		}

		@Override
		public boolean isEmpty() {
			return (this.getCount() == 0);
		}

		/**
		 * Without a ListAdapter every row counts as enabled.
		 */
		@Override
		public boolean isEnabled(final int position) {
			return (this.listAdapter == null ? true : this.listAdapter.isEnabled(position));
		}

		@Override
		public void registerDataSetObserver(final DataSetObserver observer) {
			if (this.spinnerAdapter != null) {
				this.spinnerAdapter.registerDataSetObserver(observer);
			}
		}

		@Override
		public void unregisterDataSetObserver(final DataSetObserver observer) {
			if (this.spinnerAdapter != null) {
				this.spinnerAdapter.unregisterDataSetObserver(observer);
			}
		}
	}
}
