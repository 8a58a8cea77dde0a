package adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.velviro.gadget.mypt.R;

/**
 * Drop-down menu of an action mode title. It holds the one entry that ends the selection, and
 * every entry reports id 1, which the callers' click listeners test.
 */
public class ActionModeListAdapter extends ArrayAdapter<String> {

    public ActionModeListAdapter(Context context, int resource) {
        super(context, resource, new String[] {
                context.getString(R.string.unselect_all)
        });
    }

    @Override
    public long getItemId(int position) {
        return 1;
    }
}
