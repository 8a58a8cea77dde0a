/*
 * Builds the ChangeLibraryOrder parameters for the shared request flow of ChangeOrderRequest,
 * which sends them and passes the answer's ChangeLibraryOrder block code to the callback.
 */
package app.nis.request;

import android.text.TextUtils;

import com.velviro.gadget.mypt.dto.nis.CommonResponse;
import com.velviro.gadget.mypt.dto.nis.ResChangeLibraryOrder;

import java.util.List;
import java.util.Map;

/**
 * Sends a ChangeLibraryOrder request: moves albums into an album rack (null: out of any rack),
 * or moves one entry of the library list between two others (null at either end).
 */
public class ChangeLibraryOrderRequest extends ChangeOrderRequest<ResChangeLibraryOrder> {

    private final List<String> libraryIds;
    private final String albumRackId;
    private final String previousLibraryId;
    private final String nextLibraryId;

    /**
     * Both neighbours are left null, so only the rack move (or the move out of any rack) is sent.
     */
    public ChangeLibraryOrderRequest(List<String> libraryIds, String albumRackId) {
        this(libraryIds, albumRackId, null, null);
    }

    public ChangeLibraryOrderRequest(List<String> libraryIds, String albumRackId,
                                     String previousLibraryId, String nextLibraryId) {
        super("ChangeLibraryOrder", ResChangeLibraryOrder.class);
        this.libraryIds = libraryIds;
        this.albumRackId = albumRackId;
        this.previousLibraryId = previousLibraryId;
        this.nextLibraryId = nextLibraryId;
    }

    /**
     * e.g. {"ChangeLibraryOrder":{"libraryIdList":"A1,A2","albumRackId":"R1"}}.
     */
    @Override
    protected void putParams(Map<String, String> params) {
        // Ids are joined with commas in list order, so ["A1","A2"] becomes "A1,A2".
        params.put("libraryIdList", TextUtils.join(",", libraryIds));
        // Each optional value is put only when non-null, so a missing neighbour or rack is absent
        // from the JSON rather than sent as null.
        if (albumRackId != null) {
            params.put("albumRackId", albumRackId);
        }
        if (previousLibraryId != null) {
            params.put("prevLibraryId", previousLibraryId);
        }
        if (nextLibraryId != null) {
            params.put("nextLibraryId", nextLibraryId);
        }
    }

    @Override
    protected CommonResponse getBlock(ResChangeLibraryOrder result) {
        // ChangeOrderRequest.onPostExecute reads this block's code and passes it to the callback
        // as apiCode.
        return result.getChangeLibraryOrder();
    }
}
