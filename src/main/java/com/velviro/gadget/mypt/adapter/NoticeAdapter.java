/*
 * Shows a list of notices where an entry with a null notice id is a section title and any other
 * entry is a notice row, each with its own layout. The view's tag holds an int kind. A recycled
 * view of the wrong kind is replaced by a fresh inflation rather than rebound. Title rows are
 * disabled. Notice rows show a mention icon, the date, an unread marker and the title.
 */
package com.velviro.gadget.mypt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.NoticeType;
import app.model.ReadStatus;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.dto.ga.Notice;

import java.util.List;

public class NoticeAdapter extends ArrayAdapter<Notice> {

    private final LayoutInflater layoutInflater;

    public NoticeAdapter(Context context, int resource, List<Notice> objects) {
        super(context, resource, objects);
        // The inflater is fetched once from the context's system service and reused for every row.
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // These values are stored boxed in the view tag and compared when a view is recycled.
        final int view_type_title = 1;
        final int view_type_list_item = 2;
        Notice notice = getItem(position);
        View responseView = convertView;
        if (null == responseView) {
            if (notice.getNoticeId() == null) {
                responseView = layoutInflater.inflate(R.layout.adapter_notice_list_title, parent, false);
                responseView.setTag(view_type_title);
            } else {
                responseView = layoutInflater.inflate(R.layout.adapter_notice_list_item, parent, false);
                responseView.setTag(view_type_list_item);
            }
        }
        else {
            // Unboxing requires the tag to be an Integer set by this method; a convertView from
            // anywhere else would fail here.
            final int tag = (int)responseView.getTag();
            if (tag == view_type_title && notice.getNoticeId() != null) {
                responseView = layoutInflater.inflate(R.layout.adapter_notice_list_item, parent, false);
                responseView.setTag(view_type_list_item);
            }
            else if (tag == view_type_list_item && notice.getNoticeId() == null) {
                responseView = layoutInflater.inflate(R.layout.adapter_notice_list_title, parent, false);
                responseView.setTag(view_type_title);
            }
        }

        if (notice.getNoticeId() == null) {
            final TextView title = (TextView) responseView.findViewById(R.id.title);
            title.setText(notice.getTitle());
            // Disabling the title row's view is how this adapter marks section titles as disabled.
            responseView.setEnabled(false);
        }
        else {
            final ImageView info_icon = (ImageView) responseView.findViewById(R.id.info_icon);
            // The info icon shows only for notices of type MENTION.
            if (notice.getNoticeType() == NoticeType.MENTION.getValue()) {
                info_icon.setVisibility(View.VISIBLE);
            } else {
                info_icon.setVisibility(View.GONE);
            }
            final TextView notice_date = (TextView) responseView.findViewById(R.id.notice_date);
            notice_date.setText(notice.getNoticeDate());
            final ImageView read_status_icon = (ImageView) responseView.findViewById(R.id.read_status);
            // The unread marker shows only for ACTIVITY notices whose status is not READ. Other
            // types never show it.
            if (notice.getNoticeType() == NoticeType.ACTIVITY.getValue() &&
                    notice.getReadStatus() != ReadStatus.READ.getValue()) {
                read_status_icon.setVisibility(View.VISIBLE);
            } else {
                read_status_icon.setVisibility(View.GONE);
            }
            final TextView title_content = (TextView) responseView.findViewById(R.id.title);
            title_content.setText(notice.getTitle());
        }

        return responseView;
    }

}
