/*
 * Shows the device's items in a fragment with three footer tabs: grid, flow and map. Each tab is
 * built from the group type and ID pairs stored in the fragment arguments. On creation it checks
 * media or storage permission, then either asks for it or sends the user back to HomeActivity. On
 * resume it can open an account reactivation dialog; confirming it runs ResumeAccountTask behind a
 * progress dialog. A failure opens an error dialog, whose callback shows the same reactivation
 * dialog again, so the shared dialog field links onResume and the error callback.
 */
package com.velviro.gadget.mypt.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.velviro.gadget.mypt.activity.HomeActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialog;
import com.velviro.gadget.mypt.fragment.dialog.ReactiveAccountDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ReactiveAccountErrorDialogFragment;

import api.task.ResumeAccountTask;

import app.model.ApiResult;

/**
 * 端末のアイテムを表示する、フッタータブを持つフラグメント
 */
public class LocalAllTabFragment
		extends AbstractAllTabFragment
		implements ReactiveAccountDialogFragment.OnReactiveAccountListener,
				ReactiveAccountErrorDialogFragment.OnReactiveAccountErrorListener {

	/**
	 * Stores the parent, current and destination group type/ID pairs under fixed keys in the
	 * argument Bundle; createFooterTab later rewrites the destination type key in this same
	 * Bundle.
	 */
	public static LocalAllTabFragment newInstance(int ptg, String ptgv, int tg, String tgv, int ftg, String ftgv) {
		final Bundle arguments = new Bundle(6);
		arguments.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", ptg);
		arguments.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", ptgv);
		arguments.putInt("ARGUMENT_ITEM_GROUP_TYPE", tg);
		arguments.putString("ARGUMENT_ITEM_GROUP_ID", tgv);
		arguments.putInt("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE", ftg);
		arguments.putString("ARGUMENT_DESTINATION_ITEM_GROUP_ID", ftgv);
		LocalAllTabFragment fragment = new LocalAllTabFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Created once in onResume and kept, so onReactiveAccountError can show this same instance
	 * again.
	 */
	private ReactiveAccountDialogFragment reactiveAccountDialogFragment;

	@Override
	public FooterTabFragment createFooterTab(int position) {
		// Position 0 is the grid, 1 the flow view and 2 the map; only the grid tab is given the
		// destination group.
		switch (position) {
			case 0:
				final FooterTabFragment fragment = LocalGridFragment.newInstance(
						getParentItemGroupType(), getParentItemGroupId(), getItemGroupType(), getItemGroupId(), getDestinationItemGroupType(), getDestinationItemGroupId(), displayName);
				// 移動先の指定は一度だけ使う
				if (getDestinationItemGroupType() == 131073) {
					// Setting the stored type to 0 makes the 131073 check fail on later calls, so
					// a recreated grid tab no longer gets the destination.
					getArguments().putInt("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE", 0);
				}
				return fragment;
			case 1:
				return LocalFlowFragment.newInstance(
						getParentItemGroupType(), getParentItemGroupId(), getItemGroupType(), getItemGroupId(), displayName);
			case 2:
				return LocalMapFragment.newInstance(
						getParentItemGroupType(), getParentItemGroupId(), getItemGroupType(), getItemGroupId(), displayName);
			default:
				// Positions other than 0, 1 and 2 have no tab.
				return null;
		}
	}

	/**
	 * No per-tab state is reset for these tabs.
	 */
	@Override
	void resetFooterTabFragment(FooterTabFragment fragment) {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean shouldRequestPermission = false;
		// On Android 13 and later both media read permissions are checked, and a request is needed
		// if either one is missing; older versions check write storage only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			final String permissions[] = { Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES };
			for (String permission : permissions) {
				shouldRequestPermission |= (PermissionChecker.checkSelfPermission(getActivity(), permission) != PermissionChecker.PERMISSION_GRANTED);
			}
		} else {
			shouldRequestPermission = (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED);
		}

		if (shouldRequestPermission) {
			// Uses the same OR logic: a rationale for either media permission counts.
			boolean showRequestReason = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				final String permissions[] = { Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES };
				for (String permission : permissions) {
					showRequestReason |= ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
				}
			} else {
				showRequestReason = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			// Permissions are requested under code 1 only when the system reports a rationale;
			// otherwise HomeActivity is started with CLEAR_TOP, which closes activities above it
			// in the task.
			if (showRequestReason) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					requestPermissions(new String[]{
							Manifest.permission.READ_MEDIA_VIDEO,
							Manifest.permission.READ_MEDIA_IMAGES,
							Manifest.permission.ACCESS_MEDIA_LOCATION,
					}, 1);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					requestPermissions(new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.ACCESS_MEDIA_LOCATION,
					}, 1);
				} else {
					requestPermissions(new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
					}, 1);
				}
			} else {
				startActivity(new Intent(getActivity(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only delegates to the parent class.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * @see ReactiveAccountDialogFragment.OnReactiveAccountListener#onReactiveAccountListener(ReactiveAccountDialogFragment, int)
	 */
	@Override
	public void onReactiveAccountListener(ReactiveAccountDialogFragment dialogFragment, int requestCode) {
		// The progress dialog stays up until the task reports back; both outcomes dismiss it.
		ProgressDialog.newInstance().show(getParentFragmentManager(), "TAG_PROGRESS");
		ResumeAccountTask resumeAccountTask = new ResumeAccountTask();
		resumeAccountTask.setListener(new ResumeAccountTask.ResumeAccountListener() {
			@Override
			public void onResult(ApiResult.ResultCode resultCode) {
				switch (resultCode) {
					case SUCCESS:
						ProgressDialog.dismissDialog(getParentFragmentManager());
						break;
					default:
						ProgressDialog.dismissDialog(getParentFragmentManager());
						// Request code 33, with this fragment as listener, routes the error
						// dialog's callback to onReactiveAccountError, which reopens the
						// reactivation dialog so the user can try again.
						ReactiveAccountErrorDialogFragment.newInstance(LocalAllTabFragment.this, 33).show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
						break;
				}
			}
		});
		// The result arrives only through the listener set above.
		resumeAccountTask.execute();
	}

	/**
	 * @see ReactiveAccountErrorDialogFragment.OnReactiveAccountErrorListener#onReactiveAccountError(ReactiveAccountErrorDialogFragment, int)
	 */
	@Override
	public void onReactiveAccountError(ReactiveAccountErrorDialogFragment dialogFragment, int requestCode) {
		// Shows again the instance created in onResume.
		reactiveAccountDialogFragment.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (1 == requestCode) {
			// 要求したすべての権限が許可されたか
			boolean granted = grantResults.length > 0;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					granted = false;
				}
			}
			if (!granted) {
				// If any permission was denied, the user is sent back to HomeActivity, as in
				// onCreate.
				startActivity(new Intent(getActivity(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		}
	}

	/**
	 * @see Fragment#onSaveInstanceState(Bundle)
	 * Activityが一時停止したり強制終了される時に呼ばれるメソッドです
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the display name, the current footer tab and menu visibility into the outgoing
		// state.
		outState.putString("STATE_KEY_DISPLAY_NAME", displayName);
		outState.putInt("STATE_KEY_CHILD", currentFooterTabId);
		outState.putBoolean("STATE_KEY_MENU_VISIBLE", menuVisible);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, but the null check means the dialog is created and shown at most
		// once per fragment instance, and only when shouldLogin is false and the member's delete
		// flag is "1".
		if (!FragmentUtil.shouldLogin() && DataCache.getMemberInfo().getItemDelFlg().equals("1") && reactiveAccountDialogFragment == null) {
			reactiveAccountDialogFragment = ReactiveAccountDialogFragment.newInstance(this, 32);
			reactiveAccountDialogFragment.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
		}
	}
}
