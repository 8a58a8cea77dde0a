/*
 * Keeps a two-line list in step with DataCache: reload() clears the adapter and refills it with
 * one Record per stored id, skipping ids whose record is missing. The fragment listens to
 * UploadReceiver only between onResume and onPause, and each report while resumed triggers another
 * reload, so the rows stay current while visible. Each row's second line is built from the static
 * helpers: isInProgress picks the state label, and countDone and countAll give the finished and
 * total counts. Tapping a row passes its id and title to UploadDownloadActivity as extras.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.UploadDownloadActivity;
import com.velviro.gadget.mypt.datastore.DataCache;

import app.broadcast.UploadReceiver;
import app.model2.TransferRecord;

/**
 * Lists the stored upload and download records, one row each with its title and state. A tap
 * opens the record's progress grid; the rows are refreshed whenever the upload service reports.
 */
public class UploadDownloadListFragment extends ListFragment implements UploadReceiver.UploadListener {

    public static UploadDownloadListFragment newInstance() {
        return new UploadDownloadListFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.no_photos_uploaded_yet));
        // The adapter has to exist before onResume runs reload, which does nothing while no
        // adapter is set.
        setListAdapter(new RecordAdapter(requireContext()));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(R.string.upload_download_list);
        // Paired with the removal in onPause, so reports are only taken while the fragment is
        // resumed.
        UploadReceiver.addListener(this);
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        UploadReceiver.removeListener(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Record record = ((RecordAdapter) getListAdapter()).getItem(position);
        startActivity(new Intent(getActivity(), UploadDownloadActivity.class)
                .putExtra("EXTRA_ID", record.id)
                .putExtra("EXTRA_TITLE", record.item.getTitle()));
    }

    @Override
    public void onUploadDownload(int action, long id, int[] progresses) {
        // A report can still come in during a lifecycle change, so the list is only rebuilt while
        // resumed.
        if (isResumed()) {
            reload();
        }
    }

    private void reload() {
        RecordAdapter adapter = (RecordAdapter) getListAdapter();
        if (adapter == null) return;
        // Without this, clear and each add would notify the list separately; the single
        // notifyDataSetChanged at the end redraws it once.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (long id : DataCache.getRecordIds()) {
            TransferRecord item = DataCache.getRecord(id);
            if (item != null) {
                adapter.add(new Record(id, item));
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Flags 0 to 4 and 9 mean the transfer is still going, as UploadDownloadActivity reads them.
     */
    static boolean isInProgress(TransferRecord item) {
        switch (item.getFlag()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
                return true;
            default:
                return false;
        }
    }

    /**
     * Type 0 is an upload, whose finished entries have a name; a download's have a cache file.
     */
    static int countDone(TransferRecord item) {
        String[] done = item.getType() == 0 ? item.getNames() : item.getThumbnails();
        int count = 0;
        if (done != null) {
            for (String s : done) {
                // Null and empty entries are not counted, so names {"a", "", null} give 1.
                if (!TextUtils.isEmpty(s)) count++;
            }
        }
        return count;
    }

    static int countAll(TransferRecord item) {
        String[] all = item.getType() == 0 ? item.getTagNames() : item.getNames();
        // A null array counts as 0; an upload with 3 names done out of 5 tag names ends its row
        // with 3/5.
        return all != null ? all.length : 0;
    }

    private static class Record {
        final long id;
        final TransferRecord item;

        Record(long id, TransferRecord item) {
            this.id = id;
            this.item = item;
        }
    }

    private static class RecordAdapter extends ArrayAdapter<Record> {
        private final LayoutInflater mInflater;

        RecordAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so both text views are reset below every time.
            View view = convertView != null ? convertView
                    : mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            TransferRecord item = getItem(position).item;
            boolean upload = item.getType() == 0;
            // For example, a download with flag 2 shows the downloading label, and an upload with
            // flag 7 shows the upload completion label.
            int state = isInProgress(item)
                    ? (upload ? R.string.upload : R.string.downloading)
                    : (upload ? R.string.upload_completion : R.string.download_completion);
            ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
            ((TextView) view.findViewById(android.R.id.text2)).setText(
                    getContext().getString(state) + "  " + countDone(item) + "/" + countAll(item));
            return view;
        }
    }
}
