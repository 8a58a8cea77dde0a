/*
 * Matches action against three fixed values. A null action throws NullPointerException, because
 * switch on a String rejects null.
 */
package app.util2;

/** rack へアルバムを追加するアクションかどうかを判定する */
public class RackActions {
    public static boolean isRackAction(String action) {
        switch (action) {
            case "add_album_to_rack_from_create_rack_mode":
            case "add_album_to_rack_from_add_to_folder_mode":
            case "add_album_to_rack_from_album_list_in_rack_mode":
                return true;
            default:
                return false;
        }
    }
}
