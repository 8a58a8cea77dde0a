/*
 * Shows the items of one local media group in a FlowView grid, loading data through the
 * RequestDispatcher singleton and DataCache. A refresh, started by pull-to-refresh, by resume or
 * after a sort, asks for group info, and its callback sets the item count from the cached group.
 * The adapter then pulls item blocks and images through getItems and getImageAsync, and their
 * results arrive in onGetItemsEnd and onGetItemImageEnd. In-flight state sits in inherited fields
 * that the callbacks clear and onPause resets. Choosing a sort order first updates the group's
 * sort and then refreshes.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.LocalItemDetailActivity;
import com.velviro.gadget.mypt.adapter.AbstractPhotoAdapter;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.view.FlowImageLayout;
import com.velviro.gadget.mypt.view.FlowView;
import com.velviro.gadget.mypt.view.PullToRefreshView;
import com.velviro.gadget.mypt.view.StoppableProgressBar;

import api.nis.RequestDispatcher;

import java.util.ArrayList;

import app.model2.MediaItem;
import app.model2.MediaObject;
import app.model3.LocalMediaItem;
import app.util2.ErrorDialogs;
import app.util2.LayoutUtil;
import app.util2.SortHelper;

import album.model.PhotoItem;

import holder.ItemViewHolder;

public class LocalFlowFragment extends AbstractFlowFragment
		implements RequestDispatcher.ItemGroupInfoListener
		, RequestDispatcher.ItemsListener
		, RequestDispatcher.UpdateItemSortListener
		, RequestDispatcher.ItemImageListener {

	/**
	 * Paths of local items whose image request ended with error -3; getImageAsync skips these
	 * paths for the rest of the fragment's life.
	 */
	private ArrayList<String> brokenPaths = new ArrayList<String>();

	/**
	 * Starts a group info request unless one is already in flight; onGetItemGroupInfoEnd or
	 * onPause clears the flag. The item count is 0 meanwhile, and the progress dialog is shown
	 * only when the pull-to-refresh view is not already busy.
	 */
	private void getItemGroupInfo() {
		if (mRequestingUpdate) {
			return;
		}
		mRequestingUpdate = true;
		setItemCount(0);
		if (!mPullToRefreshView.isBusy()) {
			ProgressDialogFragment.newInstance(this, 1).show(getParentFragmentManager(), "TAG_PROGRESS");
		}
		MediaObject parentItemGroup = DataCache.loadList(
				getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE")
				, getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
		RequestDispatcher.getInstance().getItemGroupInfo(parentItemGroup, mGroup, this);
	}

	public static LocalFlowFragment newInstance(int parentItemGroupType, String parentItemGroupId, int itemGroupType, String itemGroupId, String itemGroupDisplayName) {
		Bundle args = new Bundle(5);
		args.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", parentItemGroupType);
		args.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", parentItemGroupId);
		args.putInt("ARGUMENT_ITEM_GROUP_TYPE", itemGroupType);
		args.putString("ARGUMENT_ITEM_GROUP_ID", itemGroupId);
		args.putString("ARGUMENT_DISPLAY_NAME", itemGroupDisplayName);
		LocalFlowFragment fragment = new LocalFlowFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Reloads mGroup from DataCache by its flags and key, so the count and deleted state read
	 * afterwards are current.
	 */
	private void updateItemGroup() {
		mGroup = DataCache.loadList(mGroup.getFlags(), mGroup.getKey());
	}

	private void updateItemSort(String key, String order) {
		ProgressDialogFragment.newInstance(this, 1).show(getParentFragmentManager(), "TAG_PROGRESS");
		RequestDispatcher.getInstance().updateItemSort(mGroup, key, order, this);
	}

	@Override
	public int getActionBarMenuResourceId() {
		// The flow menu is offered only while the adapter has items, and 0 means no menu.
		return ((FlowItemListAdapter)mFlowView.getAdapter()).getCount() > 0 ? R.menu.flow : 0;
	}

	@Override
	public boolean isNetwork() {
		return false;
	}

	/**
	 * At most 4 image requests run at once; onGetItemImageEnd lowers the counter and onPause
	 * resets it. Calls over the limit are dropped rather than queued, and updateVisibleAllViews
	 * asks again after each completion.
	 */
	void getImageAsync(MediaItem item, int columns) {
		if (brokenPaths.contains(((LocalMediaItem)item).getPath())) {
			return;
		}
		if (4 > mRequestingGetItemGroupImageCount) {
			RequestDispatcher.getInstance().getItemImage(item, columns, this);
			mRequestingGetItemGroupImageCount++;
		}
	}

	/**
	 * Loads items in blocks of 1200 that start at multiples of 1200: index 2500 gives a start of
	 * 2400 and covers 2400 to 3599. Only one block request runs at a time, and -1 means none is
	 * pending.
	 */
	void getItems(int index) {
		if (mRequestingGetItemIndex == -1) {
			RequestDispatcher.getInstance().getItems(mGroup
									, ((index/1200)*1200)
									, 1200
									, this);
			mRequestingGetItemIndex = ((index/1200)*1200);
		}
	}

	void getLargeImageAsync(MediaItem item) {
		getImageAsync(item, LayoutUtil.getLocalImageType(item, false));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_my_photo_flow, container, false);
		mFlowView = (FlowView)view.findViewById(R.id.listView);
		// Opening an item passes the group arguments and the clicked position to the detail
		// activity.
		mFlowView.setOnItemClickListener(new FlowView.OnItemClickListener() {
			@Override
			public void onItemClick(FlowView parent, View view, int position, long id) {
				Intent intent = new Intent(view.getContext(), LocalItemDetailActivity.class);
				intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE"
						, getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"));
				intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID"
						, getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
				intent.putExtra("EXTRA_ITEM_GROUP_TYPE"
						, getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE"));
				intent.putExtra("EXTRA_ITEM_GROUP_ID"
						, getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));
				intent.putExtra("EXTRA_ITEM_INDEX", position);
				startActivity(intent);
			}
		});
		setAbsScrollView(mFlowView);
		mFlowView.setAdapter(new FlowItemListAdapter(inflater, mGroup));
		final StoppableProgressBar progress = (StoppableProgressBar)view.findViewById(R.id.progress);
		mPullToRefreshView = (PullToRefreshView)view.findViewById(R.id.pull_to_refresh);
		mPullToRefreshView.setRefreshView(view.findViewById(R.id.refresh));
		mPullToRefreshView.setContentView(mFlowView);
		mPullToRefreshView.setListener(new PullToRefreshView.RefreshListener() {
			@Override
			public void onStartRefreshing(PullToRefreshView mptRefreshView) {
				// Pulls made while the fragment is not resumed start no request.
				if (!isResumed()) {
					return;
				}
				progress.useOriginalInterpolator();
				getItemGroupInfo();
			}
			@Override
			public void onStopRefreshing(PullToRefreshView refreshView) {
				progress.useProgressInterpolator();
			}
		});
		return view;
	}

	@Override
	public void onGetItemGroupInfoEnd(RequestDispatcher dispatcher, MediaObject request, MediaObject result, int errorCode) {
		FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
		mPullToRefreshView.collapseRefreshView();
		mRequestingUpdate = false;
		updateItemGroup();
		if (errorCode != 0) {
			switch (errorCode) {
			case 16:
			case 108:
				ErrorDialogs.showApiErrorDialog(this, errorCode, 2, isNetwork());
				break;
			default:
				setItemCount(mGroup.getWidthValue());
				break;
			}
		} else {
			// The sorted toast is shown only for a refresh started by a finished sort, and the
			// flag is cleared below in every case.
			if (mRequestingUpdateWithSort) {
				showToast(R.string.sorted);
			}
			setItemCount(mGroup.getWidthValue());
		}
		mRequestingUpdateWithSort = false;
	}

	@Override
	public void onGetItemImageEnd(RequestDispatcher dispatcher, MediaItem item, int columns, int errorCode, BitmapDrawable drawable) {
		// Error -3 records the path and clears DataCache. Codes -2 and -9 return before any view
		// is touched, but the request slot has already been released.
		if (errorCode == -3) {
			brokenPaths.add(((LocalMediaItem)item).getPath());
		}
		mRequestingGetItemGroupImageCount--;
		if (errorCode == -3) {
			DataCache.clearCache();
		}
		if (errorCode == -2
		|| errorCode == -9) {
			return;
		}
		// Only visible holders showing this item change. Error -7 marks the holder as loading. For
		// columns other than 1 the image is set unless the layout is loaded; for columns 1 it is
		// set only when no image is there yet, and a large image is then requested if the layout
		// is still not loaded.
		for (int position : mFlowView.getVisiblePositions()) {
			ItemViewHolder vh = (ItemViewHolder)mFlowView.getViewAt(position).getTag();
			if (item.equals(vh.mediaItem)) {
				if (errorCode == -7) {
					vh.loading = true;
				} else {
					FlowImageLayout imageLayout = vh.layout;
					if (columns != 1) {
						if (!imageLayout.isLoaded()) {
							vh.layout.setImage(drawable, columns);
						}
					} else {
						if (!imageLayout.isImageSet()) {
							vh.layout.setImage(drawable, columns);
						}
						if (!vh.layout.isLoaded()) {
							getLargeImageAsync(item);
						}
					}
				}
			}
		}
		// Afterwards each visible unloaded view is asked for again, which picks up requests
		// dropped by the limit of 4.
		updateVisibleAllViews();
	}

	@Override
	public void onGetItemsEnd(RequestDispatcher dispatcher, MediaObject request, int position, int limit, int errorCode) {
		// The index is cleared first, so the next block request can start even after an error.
		mRequestingGetItemIndex = -1;
		switch (errorCode) {
		case -2:
		case -9:
			break;
		case 16:
		case 108:
			FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
			ErrorDialogs.showApiErrorDialog(this, errorCode, 2, isNetwork());
			break;
		default:
			((AbstractPhotoAdapter)mFlowView.getAdapter()).notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onItemClick(ListDialogFragment dialog, int messageId, int itemId, Bundle args) {
		// For messageId 6, SortHelper turns the chosen itemId into a sort key and an order for the
		// group.
		if (messageId == 6) {
			String key = SortHelper.getFileSortKeyName(mGroup, itemId);
			String order = SortHelper.getFileSortOrderName(mGroup, itemId);
			updateItemSort(key, order);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isDetached()) {
			return;
		}
		// Along with removing the listener, every in-flight marker is reset, so the guards in
		// getItemGroupInfo, getItems and getImageAsync do not stay set across a resume.
		RequestDispatcher.getInstance().removeListener(this);
		FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
		mRequestingUpdate = false;
		mRequestingUpdateWithSort = false;
		mRequestingGetItemsComment = false;
		mRequestingGetItemIndex = -1;
		mRequestingGetItemGroupImageCount = 0;
	}

	@Override
	protected void onResumeCurrentPage() {
		super.onResumeCurrentPage();
		setupActionBar(((AppCompatActivity)getActivity()).getSupportActionBar()
						, getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE")
						, getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID")
						, mGroup.getFlags()
						, mGroup.getKey()
						, getArguments().getString("ARGUMENT_DISPLAY_NAME"));
		// The group is reloaded before updateIfNeeded reads its deleted state.
		updateItemGroup();
		updateIfNeeded();
	}

	@Override
	public void onUpdateItemSortEnd(RequestDispatcher dispatcher, MediaObject request, String key, String order, int errorCode) {
		FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
		if (errorCode != 0) {
			ErrorDialogs.showApiErrorDialog(this, errorCode, 0, false);
		} else {
			mRequestingUpdateWithSort = true;
			updateItemGroup();
			setItemCount(0);
			getItemGroupInfo();
		}
	}

	@Override
	public void updateIfNeeded() {
		// A deleted group is not requested again; the pull view collapses and the cached count is
		// shown instead.
		if (!mGroup.isDeleted()) {
			getItemGroupInfo();
		} else {
			mPullToRefreshView.collapseRefreshView();
			setItemCount(mGroup.getWidthValue());
		}
	}

	@Override
	public void updateVisibleAllViews() {
		for (int position : mFlowView.getVisiblePositions()) {
			View view = mFlowView.getAdapter().getView(position
													, mFlowView.getViewAt(position)
													, null);
			ItemViewHolder vh = (ItemViewHolder)view.getTag();
			if (!vh.layout.isLoaded()) {
				MediaItem item = vh.mediaItem;
				if (item != null) {
					getLargeImageAsync(item);
				}
			}
		}
	}

	/**
	 * Resolves positions to items through DataCache and routes image and block requests to the
	 * fragment; PhotoItem images and item info do nothing for local items.
	 */
	private class FlowItemListAdapter extends AbstractPhotoAdapter {

		FlowItemListAdapter(LayoutInflater inflater, MediaObject parent) {
			super(inflater, parent);
		}

		@Override
		public void getImageAsync(int position, int columns) {
			MediaItem item = DataCache.loadItemAt(LocalFlowFragment.this.mGroup, position);
			LocalFlowFragment.this.getImageAsync(item, columns);
		}

		@Override
		public void getImageAsync(PhotoItem item, int columns) {
			// Nothing to do for local items
		}

		@Override
		public void getItemInfo(String k) {
			// Nothing to do for local items
		}

		@Override
		public void getItems(int itemGroupIndex) {
			LocalFlowFragment.this.getItems(itemGroupIndex);
		}

	}

}
