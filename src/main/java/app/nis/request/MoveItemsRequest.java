package app.nis.request;

import android.text.TextUtils;

import com.velviro.gadget.mypt.dto.nis.CommonResponse;
import com.velviro.gadget.mypt.dto.nis.ResChangeItemOrder;

import java.util.List;
import java.util.Map;

/**
 * Sends a ChangeItemOrder request: moves items of an album next to an anchor item (null: to the
 * head of the album).
 */
public class MoveItemsRequest extends ChangeOrderRequest<ResChangeItemOrder> {

    private final String albumId;
    private final List<String> itemIds;
    private final String targetItemId;

    public MoveItemsRequest(String albumId, List<String> itemIds, String targetItemId) {
        super("ChangeItemOrder", ResChangeItemOrder.class);
        this.albumId = albumId;
        this.itemIds = itemIds;
        this.targetItemId = targetItemId;
    }

    /**
     * e.g. {"ChangeItemOrder":{"albumId":"A1","itemIdList":"I1","targetItemId":"I7"}}; without an
     * anchor targetItemId is left out.
     */
    @Override
    protected void putParams(Map<String, String> params) {
        params.put("albumId", albumId);
        params.put("itemIdList", TextUtils.join(",", itemIds));
        if (targetItemId != null) {
            params.put("targetItemId", targetItemId);
        }
    }

    @Override
    protected CommonResponse getBlock(ResChangeItemOrder result) {
        return result.getChangeItemOrder();
    }
}
