/*
 * Entry for moving items to the root, giving a move-to-root icon as its placeholder and a
 * localized move-to-root label through getMimeType.
 */
package api.request;

import com.velviro.gadget.mypt.R;
import app.model2.MediaObject;

public class MoveToRootItem extends BaseListItem {

    protected MoveToRootItem() {
        super(65545, "MoveToRoot");
    }

    @Override
    public int getPlaceholderResource() {
        return R.drawable.ic_move_to_root;
    }

    @Override
    public String getMimeType() {
        return MediaObject.appContext.getString(R.string.move_to_root);
    }

}
