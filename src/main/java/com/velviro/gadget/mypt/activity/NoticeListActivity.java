/*
 * Shows the user's notices in a swipe-to-refresh list, fetched on every resume and grouped under
 * section title rows. A fetch flattens the mention, site and activity notices into one list, with
 * mention and site notices sharing a single service title row, binds it to the list view, then
 * asks the server to turn NEW notices OLD. Tapping a row opens its forward URI if it has one and
 * queues a request marking that notice read, reloading the list after success only when nothing
 * was opened. Fetch and update tasks are cancelled and the read queue cleared when the activity is
 * destroyed.
 */
package com.velviro.gadget.mypt.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.adapter.NoticeAdapter;
import com.velviro.gadget.mypt.dto.ga.GetNoticeList;
import com.velviro.gadget.mypt.dto.ga.Notice;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialog;

import api.task.NoticeListTask;
import api.task.NoticeStatusUpdater;

import app.model.ApiResult;
import app.model.NewStatus;
import app.model.ReadStatus;

import app.util2.ActionModeStyler;
import app.util2.AppLog;
import app.util2.ErrorDialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * Noticeのリストを表示する画面
 */
public class NoticeListActivity extends AppCompatActivity {

    /** SwipeRefreshLayout */
    @BindView (R.id.refresh)
    SwipeRefreshLayout swipeRefreshLayout;

    /** NoticeのListView */
    @BindView(R.id.list)
    ListView noticeListView;

    /**
     * Each load or mark replaces these references, so onDestroy can cancel only the most recent
     * fetch and status update.
     */
    private NoticeListTask noticeFetcher;
    private NoticeStatusUpdater statusUpdater;

    /**
     * isRefresh is true when the swipe gesture started the load: no progress dialog, and the
     * callback stops the refresh spinner instead of dismissing a dialog.
     */
    private void loadNotices(final boolean isRefresh) {

        if (!isRefresh) {
            // ステータス表示
            ProgressDialog.newInstance().show(getSupportFragmentManager(), "TAG_PROGRESS");
        }
        // Notice取得
        noticeFetcher = new NoticeListTask(getString(R.string.lang));
        // The listener builds the rows, then hides whichever progress indicator this call showed,
        // on success and on error alike.
        noticeFetcher.setListener(new NoticeListTask.NoticeListener() {

            @Override
            public void onResult(final ApiResult.ResultCode result, final GetNoticeList list) {

                switch (result) {
                    case SUCCESS:
                            // ListViewに表示
                            List<Notice> noticeList = new ArrayList<>();
                            // Ensures the service title row appears once even when both mention
                            // and site notices exist.
                            boolean serviceTitlePushed = false;

                            // サービス利用のみある場合に利用
                            if (list.getMentionNotice() != null
                                    && list.getMentionNotice().size() > 0) {

                                serviceTitlePushed = true;
                                Notice noticeTitle = new Notice();
                                    noticeTitle.setTitle(
                                            getString(R.string.notice_list_service_title));
                                noticeList.add(noticeTitle);

                                // Example: 2 mention, 3 site and 1 activity notice give 8 rows:
                                // service title, 2 mention, 3 site, activity title, 1 activity.
                                noticeList.addAll(list.getMentionNotice());
                            }
                            // 管理各にサービス利用あり
                            if (list.getSiteNotice() != null
                                    && list.getSiteNotice().size() > 0) {
                                // 管理各、サービス利用の場合にもサービス利用Noticeタイトルを表示
                                if (!serviceTitlePushed) {
                                    Notice noticeTitle = new Notice();
                                    noticeTitle.setTitle(
                                            getString(R.string.notice_list_service_title));
                                    noticeList.add(noticeTitle);
                                }
                                // With no mention notices, the site branch adds the service title
                                // itself, so 3 site notices become 4 rows.
                                noticeList.addAll(list.getSiteNotice());
                            }
                            // 管理各にイベント利用あり
                            if (list.getActivityNotice() != null
                                    && list.getActivityNotice().size() > 0) {
                                // タイトルを表示
                                Notice noticeTitle = new Notice();
                                // Activity notices always get their own title row, whatever the
                                // other sections hold.
                                noticeTitle.setTitle(
                                        getString(R.string.notice_list_activity_title));
                                noticeList.add(noticeTitle);

                                noticeList.addAll(list.getActivityNotice());
                            }
                            // リストにbindする
                            NoticeAdapter adapter =
                                new NoticeAdapter(NoticeListActivity.this, 0, noticeList);
                            noticeListView.setAdapter(adapter);
                            // Status marking starts only after the rows are bound, so a notice
                            // still shows as new for this load.
                            markNewNoticesAsOld(noticeList);
                        break;
                    // Every non-success code goes to the shared error dialog and leaves the
                    // current adapter in place.
                    default:
                        // エラーハンドリング
                        ErrorDialogs.showErrorDialogForType(
                                NoticeListActivity.this,
                                getSupportFragmentManager(),
                                result);
                        break;
                }

                if (isRefresh) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    // ステータス非表示
                    ProgressDialog.dismissDialog(getSupportFragmentManager());
                }
            }
        });
        noticeFetcher.execute();
    }

    /**
     * アクションバーの設定
     * @param ab ActionBar
     */
    private void setupActionBar(final ActionBar ab) {
        // Shows the bar, enables the Up arrow handled in onOptionsItemSelected, and turns on only
        // the home and title display flags through the mask.
        ab.show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        ab.setTitle(getResources().getString(R.string.notice_list));
    }

    /**
     * NEWステータスのNoticeをOLDに更新する
     *
     * @param noticeList Noticeの一覧
     */
    private void markNewNoticesAsOld(final List<Notice> noticeList) {
        // NEWステータスのものだけを抽出
        final List<Notice> markingNoticeList = new ArrayList<>();

        // Notices without an id, or with any status other than NEW, are left out of the update.
        for (final Notice notice : noticeList) {
            if (notice.getNoticeId() != null && notice.getNewStatus() == NewStatus.NEW.getValue()) {
                markingNoticeList.add(notice);
            }
        }

        // With nothing NEW no request is made, and statusUpdater keeps its previous value.
        if (markingNoticeList.size() == 0) {
            return;
        }

        // NoticeStatusUpdater を使ってステータスを変更
        statusUpdater = new NoticeStatusUpdater(markingNoticeList, NewStatus.OLD, getString(R.string.lang));
        // Failure is only logged; the list is not reloaded, so those notices are sent again on the
        // next load.
        statusUpdater.setCallback(new NoticeStatusUpdater.ResultCallback() {
            @Override
            public void onResult(final ApiResult.ResultCode resultCode) {
                switch (resultCode) {
                    case SUCCESS:
                        break;
                    default:
                        AppLog.logError(this, "Provider：GA GSFT012 NewStatus error");
                        break;
                }
            }
        });
        statusUpdater.execute();
    }

    /**
     * 選択したNoticeを既読にする
     * @param item 対象のNotice
     * @param noticeList ListView
     * @param readStatus 既読後にリストを再読込するか
     */
    private void markNoticeRead(
            final Notice item, final ListView noticeList, final boolean readStatus) {
        // Null items are ignored before any request is built.
        if (item == null) {
            return;
        }

        // 対象をリスト化して既読状態に更新
        List<Notice> noticeItemList = new ArrayList<Notice>();
        noticeItemList.add(item);
        // The logical delete flag is sent as its string form alongside the READ status.
        NoticeStatusUpdater nsu = new NoticeStatusUpdater(
                noticeItemList,
                ReadStatus.READ,
                String.valueOf(item.getLogicDeleteFlag()),
                this.getString(R.string.lang)
        );
        nsu.setCallback(new NoticeStatusUpdater.ResultCallback() {
            @Override
            public void onResult(final ApiResult.ResultCode result) {
                switch (result) {
                    case SUCCESS:
                        // The reload shows the progress dialog, since it runs as a non-refresh
                        // load.
                        if (readStatus) {
                            // Noticeリストの読込
                            loadNotices(false);
                        }
                        break;
                    default:
                        AppLog.logError(this, "Provider：GA GSFT012 readStatus error");
                        break;
                }
            }
        });
        // Queued rather than executed directly, so several taps are sent in order; onDestroy
        // clears whatever is still pending.
        NoticeStatusUpdater.enqueue(nsu);
    }

    /**
     * List Itemがクリックされた時の動作
     *
     * @param parent ListView
     * @param view Item
     * @param position ListViewのポジション
     * @param id アイテムのID
     */
    @OnItemClick(R.id.list)
    void itemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Tapping a notice with a forward URI opens it in a viewer and skips the reload, since
        // returning to this screen triggers onResume, which loads again.
        boolean isReLoadNotice = true;
        ListView listView = (ListView)parent;
        Notice notice = (Notice)(listView.getItemAtPosition(position));

        // 転送先がある場合はその URI を開く
        if (!TextUtils.isEmpty(notice.getForward())) {
            isReLoadNotice = false;
            // 遷移処理
            Uri uri = Uri.parse(notice.getForward());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        // API実行
        markNoticeRead(notice, listView, isReLoadNotice);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);

        // Actionbar
        final ActionBar actionBar = getSupportActionBar();
        setupActionBar(actionBar);

        // ActionBar タイトルの大きさを変更
        Toolbar toolbar = (Toolbar) ActionModeStyler.findToolbar(
                (ViewGroup)findViewById(android.R.id.content).getRootView());
        // Removes the gap between the Up arrow and the title and applies the app's title text
        // size.
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setTitleTextAppearance(this, R.style.ActionbarTitleTextSize);

        ButterKnife.bind(this);

        // Set up the swipeable refresh layout
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        // Empties the list before reloading, so old rows disappear while the spinner runs.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                NoticeAdapter adapter =
                        new NoticeAdapter(NoticeListActivity.this, 0, new ArrayList<Notice>());
                noticeListView.setAdapter(adapter);
                loadNotices(true);
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.nis_gray);

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops pending callbacks from touching views of a destroyed activity.
        super.onDestroy();
        if (noticeFetcher != null) {
            noticeFetcher.cancel();
        }
        if (statusUpdater != null) {
            statusUpdater.cancel();
        }
        // Drops queued read requests that have not started yet.
        NoticeStatusUpdater.clearQueue();
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // ホームボタンで画面を閉じる
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onResume() {
        // The list loads on every resume, including first start, so it stays current after
        // returning from a forwarded link.
        super.onResume();
        loadNotices(false);
    }
}
