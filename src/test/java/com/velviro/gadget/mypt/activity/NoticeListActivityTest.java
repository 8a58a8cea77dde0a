/*
 * Tests the notice list against the logged-in service: its first load, pull to refresh, and
 * marking a notice read when it is opened. serviceNotices reads the notices again through the
 * app's own NoticeListTask, so the final checks see the service's state rather than the screen's.
 */
package com.velviro.gadget.mypt.activity;

import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.dto.ga.GetNoticeList;
import com.velviro.gadget.mypt.dto.ga.Notice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.task.NoticeListTask;

import static com.velviro.gadget.mypt.activity.HomeActivityTest.loggedIn;
import static com.velviro.gadget.mypt.activity.HomeActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class NoticeListActivityTest {

    /** The stand-in's notices, read with the app's own request. */
    static GetNoticeList serviceNotices() throws InterruptedException {
        GetNoticeList[] answer = new GetNoticeList[1];
        NoticeListTask task = new NoticeListTask("en");
        // The listener stores the list in a one-element array because a lambda can't assign a
        // local; settle polls until it is set.
        task.setListener((code, list) -> answer[0] = list);
        task.execute();
        settle(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void listsNoticesRefreshesAndMarksTheOpenedOneRead() throws Exception {
        loggedIn();
        NoticeListActivity screen = Robolectric.buildActivity(NoticeListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list);
        // Two rows are expected: a section title row and one notice.
        settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // A section title row, then the stand-in's one notice.
        assertEquals(screen.getString(R.string.notice_list_service_title), ((Notice) list.getItemAtPosition(0)).getTitle());
        assertEquals("Welcome", ((Notice) list.getItemAtPosition(1)).getTitle());

        // Pull to refresh empties the list and loads it again.
        SwipeRefreshLayout refresh = screen.findViewById(R.id.refresh);
        refresh.setRefreshing(true);
        // The refresh listener is read from the private mListener field and called directly, since
        // setRefreshing(true) set from code does not notify it.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The adapter is emptied at once, before the reload comes back.
        assertEquals(0, list.getAdapter().getCount());
        settle(() -> list.getAdapter().getCount() == 2 && !refresh.isRefreshing());
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(refresh.isRefreshing());

        // Showing the list marked the notice old; opening it marks it read.
        Object shown = list.getAdapter();
        // Position 1 is the notice; position 0 is the section title.
        list.performItemClick(null, 1, 1);
        // Once the service has it read, the list is loaded again.
        settle(() -> list.getAdapter() != shown);
        Notice notice = serviceNotices().getSiteNotice().get(0);
        // Read status 1 and new status 0 are what the service reports once the notice was opened.
        assertEquals(1, notice.getReadStatus());
        assertEquals(0, notice.getNewStatus());
        // No notice is counted as new any more.
        assertEquals(0, serviceNotices().getNewCount());
    }
}
