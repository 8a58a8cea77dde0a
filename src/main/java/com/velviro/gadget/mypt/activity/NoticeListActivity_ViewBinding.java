/*
 * The constructor writes the activity's swipe-refresh and list fields and puts a click listener on
 * the list; unbind clears both fields and removes that listener.
 */
package com.velviro.gadget.mypt.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velviro.gadget.mypt.R;

/**
 * The binding ButterKnife.bind looks up for NoticeListActivity: fills its @BindView fields and
 * routes list item clicks to its @OnItemClick method.
 */
public class NoticeListActivity_ViewBinding implements Unbinder {
  private NoticeListActivity target;

  private View view_list;

  @UiThread
  public NoticeListActivity_ViewBinding(NoticeListActivity target) {
    // This form searches the whole window through the activity's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NoticeListActivity_ViewBinding(final NoticeListActivity target, View source) {
    this.target = target;

    View view;
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    // findRequiredView throws if no view has the id, and the message names the field and the
    // method that needed it.
    view = Utils.findRequiredView(source, R.id.list, "field 'noticeListView' and method 'itemClick'");
    target.noticeListView = Utils.castView(view, R.id.list, "field 'noticeListView'", ListView.class);
    // The list view is kept so that unbind can remove the listener set on it.
    view_list = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.itemClick(p0, p1, p2, p3);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NoticeListActivity target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.noticeListView = null;

    ((AdapterView<?>) view_list).setOnItemClickListener(null);
    view_list = null;
  }
}
