/*
 * Part of the photo service stand-in (see PhotoServiceStub): the JSON API. Form posts of
 * jsondata={"Name":{...}} to /nis/api/auth (Login) and /nis/api/common (the rest), the session
 * in the cookie tokenId. Answers {"status":"success","Name":{"code":"NSSCS00001",...}}, or
 * {"status":"systemError","SystemError":{"code":...}} (NSSYS00201: session token not valid).
 */
package photoservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

class NisApi {

    static final String OK = "NSSCS00001";
    static final String NOT_FOUND_ALBUM = "NSERO01302";
    static final String NOT_FOUND_FOLDER = "NSERO00706";

    /** Sizes of the thumbnail URLs: JSON name -> longest side served. */
    static final String[][] SIZES = {
        {"url100_100", "100"}, {"url160_120", "160"}, {"url200_200", "200"}, {"url300_300", "300"},
        {"url320_240", "320"}, {"url640_480", "640"}, {"url1024_768", "1024"}, {"url1600_1200", "1600"},
        {"url1920_1080", "1920"}, {"urloriginaljpeg", "0"}};

    private final State state;

    NisApi(State state) {
        this.state = state;
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = Http.form(exchange);
        JsonObject request;
        try {
            request = JsonParser.parseString(form.getOrDefault("jsondata", "{}")).getAsJsonObject();
        } catch (RuntimeException e) {
            Http.send(exchange, 400, "text/plain", "jsondata is no JSON object");
            return;
        }
        if (request.size() != 1) {
            Http.send(exchange, 400, "text/plain", "jsondata must hold one request");
            return;
        }
        Entry<String, JsonElement> entry = request.entrySet().iterator().next();
        String name = entry.getKey();
        JsonObject params = entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject() : new JsonObject();
        if (Boolean.getBoolean("photoservice.log")) {
            System.out.println("photoservice: JSON " + name + " " + params + (state.nisTokens.contains(Http.cookie(exchange, "tokenId")) ? "" : " (no session)"));
        }
        JsonObject answer;
        synchronized (state) {
            if (exchange.getRequestURI().getPath().endsWith("/auth")) {
                answer = name.equals("Login") ? login(params) : null;
            } else if (!state.nisTokens.contains(Http.cookie(exchange, "tokenId"))) {
                answer = systemError("NSSYS00201");
            } else {
                answer = common(name, params);
            }
        }
        if (answer == null) {
            Http.send(exchange, 404, "text/plain", "no such JSON request: " + name);
            return;
        }
        Http.send(exchange, 200, "application/json; charset=UTF-8", answer.toString());
    }

    private static JsonObject systemError(String code) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "systemError");
        answer.add("SystemError", error);
        return answer;
    }

    private static JsonObject success(String name, JsonObject body) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "success");
        answer.add(name, body);
        return answer;
    }

    private static JsonObject code(String code) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        return body;
    }

    private static String str(JsonObject params, String name, String fallback) {
        JsonElement value = params.get(name);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    private static int num(JsonObject params, String name, int fallback) {
        try {
            return Integer.parseInt(str(params, name, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private JsonObject login(JsonObject params) {
        String token = state.login(str(params, "mdata", null));
        if (token == null) {
            // The id is unknown: the login code that the app takes for an authentication failure.
            return success("Login", code("NSSYS00701"));
        }
        JsonObject body = code(OK);
        body.addProperty("loginType", "0");
        body.addProperty("tokenId", token);
        return success("Login", body);
    }

    private JsonObject common(String name, JsonObject p) {
        switch (name) {
            case "GetRootLibrary": return success(name, rootLibrary(p));
            case "GetAlbums": return success(name, albums(p));
            case "GetFolderAlbums": return success(name, folderAlbums(p));
            case "GetAlbumItems": return success(name, albumItems(p));
            case "GetRootItems": return success(name, itemPage(state.rootItems(), p, "rootItems"));
            case "GetAllItems": return success(name, itemPage(new ArrayList<>(state.items.values()), p, "all"));
            case "GetGroupAlbums": return success(name, groupAlbums(p));
            case "GetGroupAlbumItems": return success(name, groupAlbumItems(p));
            case "GetItemsInfo": return success(name, itemsInfo(p));
            case "GetUserCapacity": return success(name, capacity());
            case "DeleteItems": return success(name, deleteItems(p));
            case "ChangeItemOrder": return success(name, changeItemOrder(p));
            case "ChangeLibraryOrder": return success(name, changeLibraryOrder(p));
            case "UpdateComment": return success(name, updateComment(p));
            case "UpdateCoverItem": return success(name, updateCover(p));
            case "UpdateDefaultItemSort": return success(name, updateSort(p));
            case "UpdateDefaultSetting": return success(name, updateSetting(p));
            case "UpdateRotation": return success(name, updateRotation(p));
            case "UpdateShotDate": return success(name, updateShotDate(p));
            default: return Shares.json(state, name, p);
        }
    }

    // --- JSON shapes

    JsonObject thumbUrl(State.Item item) {
        JsonObject thumb = new JsonObject();
        thumb.addProperty("orient", item.orient);
        thumb.addProperty("res_w", item.width);
        thumb.addProperty("res_h", item.height);
        for (String[] size : SIZES) {
            thumb.addProperty(size[0], state.baseUrl + "/media/" + item.id + "/" + size[1]);
        }
        return thumb;
    }

    private static JsonArray wrap(String key, List<JsonObject> values) {
        JsonArray array = new JsonArray();
        for (JsonObject value : values) {
            JsonObject one = new JsonObject();
            one.add(key, value);
            array.add(one);
        }
        return array;
    }

    JsonObject item(State.Item item) {
        JsonObject json = new JsonObject();
        json.addProperty("itemId", item.id);
        json.addProperty("itemType", item.type);
        json.addProperty("title", item.title);
        json.addProperty("res_w", item.width);
        json.addProperty("res_h", item.height);
        json.addProperty("fileExt", item.fileExt);
        json.addProperty("shotDateFlg", 1);
        json.addProperty("shotDate", item.shotDate);
        json.addProperty("uploadDate", item.uploadDate);
        json.addProperty("orient", item.orient);
        json.add("thumbUrl", thumbUrl(item));
        json.addProperty("rating", item.rating);
        json.addProperty("captionFlg", 1);
        if (item.latitude != null) {
            json.addProperty("latitude", String.valueOf(item.latitude));
            json.addProperty("longitude", String.valueOf(item.longitude));
        }
        return json;
    }

    private JsonArray thumbs(List<State.Item> items, int count) {
        List<JsonObject> list = new ArrayList<>();
        for (State.Item item : items) {
            if (list.size() >= count) {
                break;
            }
            list.add(thumbUrl(item));
        }
        return wrap("thumbUrl", list);
    }

    /** The album's cover first, then its other items. */
    private List<State.Item> coverFirst(State.Album album) {
        List<State.Item> list = State.sorted(state.albumItems(album), album.sortBy, album.sortOrder);
        State.Item cover = album.coverItemId == null ? null : state.items.get(album.coverItemId);
        if (cover != null && list.remove(cover)) {
            list.add(0, cover);
        }
        return list;
    }

    JsonObject album(State.Album album, int thumbCount) {
        JsonObject json = new JsonObject();
        json.addProperty("albumType", album.posted ? "4" : album.shareKey != null ? "1" : "0");
        json.addProperty("id", album.id);
        json.addProperty("name", album.name);
        json.addProperty("itemCount", state.albumItems(album).size());
        json.addProperty("parentId", album.parentId == null ? "" : album.parentId);
        List<State.Item> items = coverFirst(album);
        json.addProperty("thumbItemId", items.isEmpty() ? "" : items.get(0).id);
        json.add("thumbUrls", thumbs(items, thumbCount));
        json.addProperty("trackFlg", "0");
        json.addProperty("sortBy", album.sortBy);
        json.addProperty("sortOrder", album.sortOrder);
        return json;
    }

    private JsonObject folder(State.Folder folder, int thumbCount) {
        JsonObject json = new JsonObject();
        json.addProperty("id", folder.id);
        json.addProperty("name", folder.name);
        List<State.Item> items = new ArrayList<>();
        for (String albumId : folder.albumIds) {
            State.Album album = state.albums.get(albumId);
            if (album != null) {
                items.addAll(coverFirst(album));
            }
        }
        json.add("thumbUrls", thumbs(items, thumbCount));
        json.addProperty("itemCount", items.size());
        json.addProperty("albumCount", folder.albumIds.size());
        return json;
    }

    private static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, list.size()));
        int to = limit > 0 ? Math.min(list.size(), from + limit) : list.size();
        return list.subList(from, to);
    }

    private JsonObject rootLibrary(JsonObject p) {
        List<JsonObject> libraries = new ArrayList<>();
        int albumThumbs = num(p, "albumThumbCount", 1);
        int folderThumbs = num(p, "folderThumbCount", 4);
        List<String> ids = state.rootLibrary();
        for (String id : page(ids, num(p, "offset", 0), num(p, "limit", 0))) {
            JsonObject library = new JsonObject();
            if (state.folders.containsKey(id)) {
                library.add("folder", folder(state.folders.get(id), folderThumbs));
            } else if (state.albums.containsKey(id)) {
                library.add("album", album(state.albums.get(id), albumThumbs));
            }
            libraries.add(library);
        }
        JsonObject body = code(OK);
        JsonArray array = new JsonArray();
        libraries.forEach(array::add);
        body.add("library", array);
        body.addProperty("libraryCount", ids.size());
        body.addProperty("sortOrder", state.rootSortOrder);
        return body;
    }

    private JsonObject albums(JsonObject p) {
        List<JsonObject> list = new ArrayList<>();
        int thumbs = num(p, "thumbCount", 1);
        String ids = str(p, "libraryIdList", null);
        List<String> wanted = ids == null ? new ArrayList<>(state.albums.keySet()) : State.split(ids);
        for (String id : wanted) {
            State.Album album = state.albums.get(id);
            if (album != null) {
                list.add(album(album, thumbs));
            } else if (state.folders.containsKey(id)) {
                for (String albumId : state.folders.get(id).albumIds) {
                    list.add(album(state.albums.get(albumId), thumbs));
                }
            }
        }
        JsonObject body = code(OK);
        body.add("albums", wrap("album", list));
        return body;
    }

    private JsonObject folderAlbums(JsonObject p) {
        State.Folder folder = state.folders.get(str(p, "parentId", ""));
        if (folder == null) {
            return code(NOT_FOUND_FOLDER);
        }
        int thumbs = num(p, "thumbCount", 1);
        List<JsonObject> list = new ArrayList<>();
        for (String id : page(folder.albumIds, num(p, "offset", 0), num(p, "limit", 0))) {
            list.add(album(state.albums.get(id), thumbs));
        }
        JsonObject body = code(OK);
        body.addProperty("albumCount", folder.albumIds.size());
        body.add("albums", wrap("album", list));
        return body;
    }

    private JsonObject items(JsonObject body, List<State.Item> list, JsonObject p, boolean idsOnly) {
        StringBuilder ids = new StringBuilder();
        for (State.Item item : list) {
            ids.append(ids.length() > 0 ? "," : "").append(item.id);
        }
        if (idsOnly) {
            body.addProperty("itemIdList", ids.toString());
            body.add("items", new JsonArray());
            return body;
        }
        List<JsonObject> page = new ArrayList<>();
        for (State.Item item : page(list, num(p, "offset", 0), num(p, "limit", 0))) {
            page.add(item(item));
        }
        body.addProperty("itemIdList", ids.toString());
        body.add("items", wrap("item", page));
        return body;
    }

    private JsonObject albumItems(JsonObject p) {
        State.Album album = state.albums.get(str(p, "albumId", ""));
        if (album == null) {
            return code(NOT_FOUND_ALBUM);
        }
        String sortBy = str(p, "sortBy", album.sortBy);
        String sortOrder = str(p, "sortOrder", album.sortOrder);
        List<State.Item> list = State.sorted(state.albumItems(album), sortBy, sortOrder);
        JsonObject body = code(OK);
        body.add("album", album(album, 1));
        return items(body, list, p, "true".equals(str(p, "allIdFlg", "false")));
    }

    private JsonObject itemPage(List<State.Item> all, JsonObject p, String what) {
        String sortBy = str(p, "sortBy", state.allSortBy);
        String sortOrder = str(p, "sortOrder", state.allSortOrder);
        List<State.Item> list = State.sorted(all, sortBy, sortOrder);
        if ("true".equals(str(p, "lsaFlg", "false"))) {
            // Only the items of the latest uploads (the last "latestUpload" upload days).
            long since = System.currentTimeMillis() - num(p, "latestUpload", 3) * 86400000L;
            list.removeIf(item -> item.uploadDate < since);
        }
        JsonObject body = code(OK);
        body.addProperty("itemCount", list.size());
        return items(body, list, p, false);
    }

    /** The group values of an item under a group name of the API. */
    private static List<String> groupValues(State.Item item, String groupName) {
        List<String> values = new ArrayList<>();
        // Date groups: the start of the day (UTC) in milliseconds, as the app parses them; "no shot
        // date" holds only items without one, by upload day.
        switch (groupName) {
            case "shotDate": values.add(String.valueOf(XmlApi.day(item.shotDate, TimeZone.getTimeZone("UTC")))); break;
            case "nonshotDate":
                if (item.shotDate <= 0) {
                    values.add(String.valueOf(XmlApi.day(item.uploadDate, TimeZone.getTimeZone("UTC"))));
                }
                break;
            case "camera": values.add(item.model == null ? "unknown" : item.model); break;
            case "tag": values.addAll(item.tags); break;
            case "rating": values.add(String.valueOf(item.rating)); break;
            default: break;
        }
        return values;
    }

    private Map<String, List<State.Item>> groups(String groupName, String sortBy, String sortOrder) {
        Map<String, List<State.Item>> groups = new LinkedHashMap<>();
        for (State.Item item : State.sorted(new ArrayList<>(state.items.values()), sortBy, sortOrder)) {
            for (String value : groupValues(item, groupName)) {
                groups.computeIfAbsent(value, k -> new ArrayList<>()).add(item);
            }
        }
        return groups;
    }

    private JsonObject groupAlbums(JsonObject p) {
        String groupName = str(p, "groupName", "");
        String sortOrder = str(p, "sortOrder", "desc");
        Map<String, List<State.Item>> groups = groups(groupName, "UploadDate", "desc");
        List<String> keys = new ArrayList<>(groups.keySet());
        keys.sort(null);
        if ("desc".equalsIgnoreCase(sortOrder)) {
            java.util.Collections.reverse(keys);
        }
        int thumbs = num(p, "thumbCount", 1);
        List<JsonObject> list = new ArrayList<>();
        for (String key : page(keys, num(p, "offset", 0), num(p, "limit", 0))) {
            JsonObject group = new JsonObject();
            group.addProperty("groupName", groupName);
            group.addProperty("groupValue", key);
            group.addProperty("itemCount", groups.get(key).size());
            group.add("thumbUrls", thumbs(groups.get(key), thumbs));
            group.addProperty("sortBy", str(p, "sortBy", "UploadDate"));
            group.addProperty("sortOrder", sortOrder);
            list.add(group);
        }
        JsonObject body = code(OK);
        body.addProperty("groupCount", keys.size());
        body.add("groupAlbums", wrap("groupAlbum", list));
        return body;
    }

    private JsonObject groupAlbumItems(JsonObject p) {
        Map<String, List<State.Item>> groups = groups(str(p, "groupName", ""),
            str(p, "sortBy", "UploadDate"), str(p, "sortOrder", "desc"));
        List<State.Item> list = groups.getOrDefault(str(p, "groupValue", ""), new ArrayList<>());
        JsonObject body = code(OK);
        body.addProperty("itemCount", list.size());
        return items(body, list, p, false);
    }

    private JsonObject itemsInfo(JsonObject p) {
        List<JsonObject> list = new ArrayList<>();
        for (String id : State.split(str(p, "itemIdList", ""))) {
            State.Item item = state.items.get(id);
            if (item == null) {
                continue;
            }
            JsonObject info = item(item);
            info.addProperty("fileName", item.fileName);
            info.addProperty("fileSize", item.bytes == null ? 0 : item.bytes.length);
            info.addProperty("caption", item.title);
            info.addProperty("comment", item.comment);
            info.addProperty("tag", String.join(",", item.tags));
            info.addProperty("shotDateChangeFlg", item.shotDateChanged ? 1 : 0);
            info.addProperty("make", item.make);
            info.addProperty("model", item.model);
            if (item.latitude != null) {
                // shown as degrees and hemisphere, e.g. "35.3N"
                info.addProperty("dispLatitude", Math.abs(item.latitude) + (item.latitude < 0 ? "S" : "N"));
                info.addProperty("dispLongitude", Math.abs(item.longitude) + (item.longitude < 0 ? "W" : "E"));
            }
            JsonArray albums = new JsonArray();
            for (State.Album album : state.albumsOf(item)) {
                albums.add(album(album, 0));
            }
            info.add("albums", albums);
            list.add(info);
        }
        JsonObject body = code(OK);
        body.add("itemsInfo", wrap("itemInfo", list));
        return body;
    }

    private JsonObject capacity() {
        JsonObject body = code(OK);
        // In bytes.
        body.addProperty("entireStorage", state.planBytes);
        body.addProperty("usedStorage", state.usedBytes());
        return body;
    }

    private JsonArray itemStatus(List<String> ids, String value) {
        List<JsonObject> list = new ArrayList<>();
        for (String id : ids) {
            JsonObject status = new JsonObject();
            status.addProperty("itemId", id);
            status.addProperty("returnValue", state.items.containsKey(id) || value.equals("deleted") ? "0" : "1");
            list.add(status);
        }
        return wrap("itemStatus", list);
    }

    private JsonObject deleteItems(JsonObject p) {
        List<String> ids = State.split(str(p, "itemIdList", ""));
        for (String id : ids) {
            state.deleteItem(id);
        }
        JsonObject body = code(OK);
        body.add("itemStatus", itemStatus(ids, "deleted"));
        return body;
    }

    private JsonObject changeItemOrder(JsonObject p) {
        State.Album album = state.albums.get(str(p, "albumId", ""));
        if (album == null) {
            return code(NOT_FOUND_ALBUM);
        }
        List<String> moved = State.split(str(p, "itemIdList", ""));
        moved.retainAll(album.itemIds);
        album.itemIds.removeAll(moved);
        String target = str(p, "targetItemId", null);
        int at = target == null ? 0 : album.itemIds.indexOf(target) + 1;
        album.itemIds.addAll(Math.max(0, at), moved);
        album.sortBy = "UserOrder";
        return code(OK);
    }

    private JsonObject changeLibraryOrder(JsonObject p) {
        String rackId = str(p, "albumRackId", null);
        List<String> order;
        if (rackId != null) {
            State.Folder folder = state.folders.get(rackId);
            if (folder == null) {
                return code(NOT_FOUND_FOLDER);
            }
            order = folder.albumIds;
        } else {
            order = state.rootOrder;
        }
        List<String> moved = State.split(str(p, "libraryIdList", ""));
        // An album from another place joins this one (the folder's add screen sends it so).
        for (String id : moved) {
            State.Album album = state.albums.get(id);
            if (album != null && !order.contains(id)) {
                state.moveAlbum(album, rackId);
            }
        }
        moved.retainAll(order);
        order.removeAll(moved);
        String prev = str(p, "prevLibraryId", null);
        String next = str(p, "nextLibraryId", null);
        int at = prev != null && order.contains(prev) ? order.indexOf(prev) + 1
            : next != null && order.contains(next) ? order.indexOf(next) : 0;
        order.addAll(at, moved);
        if (rackId == null) {
            state.rootSortOrder = "UserOrder";
        }
        return code(OK);
    }

    private JsonObject updateComment(JsonObject p) {
        State.Item item = state.items.get(str(p, "itemId", ""));
        if (item == null) {
            return code("NSERO01203");
        }
        item.comment = str(p, "comment", "");
        return code(OK);
    }

    private JsonObject updateCover(JsonObject p) {
        State.Album album = state.albums.get(str(p, "libraryId", ""));
        if (album == null) {
            return code(NOT_FOUND_ALBUM);
        }
        album.coverItemId = str(p, "itemId", null);
        return code(OK);
    }

    private JsonObject updateSort(JsonObject p) {
        String albumId = str(p, "albumId", null);
        if ("true".equals(str(p, "allItemsFlg", "false")) || albumId == null) {
            state.allSortBy = str(p, "sortBy", state.allSortBy);
            state.allSortOrder = str(p, "sortOrder", state.allSortOrder);
            return code(OK);
        }
        State.Album album = state.albums.get(albumId);
        if (album == null) {
            return code(NOT_FOUND_ALBUM);
        }
        album.sortBy = str(p, "sortBy", album.sortBy);
        album.sortOrder = str(p, "sortOrder", album.sortOrder);
        return code(OK);
    }

    private JsonObject updateSetting(JsonObject p) {
        String key = str(p, "key", "");
        String value = str(p, "value", "");
        String albumId = str(p, "albumId", null);
        State.Album album = albumId == null ? null : state.albums.get(albumId);
        if (albumId != null && album == null) {
            return code(NOT_FOUND_ALBUM);
        }
        if (album != null && key.equalsIgnoreCase("sortBy")) {
            album.sortBy = value;
        } else if (album != null && key.equalsIgnoreCase("sortOrder")) {
            album.sortOrder = value;
        } else if (key.equalsIgnoreCase("sortOrder") || key.equalsIgnoreCase("librarySortOrder")) {
            state.rootSortOrder = value;
        }
        return code(OK);
    }

    /** EXIF orientation after turning by degrees (clockwise). */
    static int turn(int orient, int degrees) {
        int[] byQuarter = {1, 6, 3, 8};
        int quarter = orient == 6 ? 1 : orient == 3 ? 2 : orient == 8 ? 3 : 0;
        return byQuarter[Math.floorMod(quarter + Math.round(degrees / 90f), 4)];
    }

    /** Clockwise degrees of an EXIF orientation value. */
    static int degrees(int orient) {
        return orient == 6 ? 90 : orient == 3 ? 180 : orient == 8 ? 270 : 0;
    }

    private JsonObject updateRotation(JsonObject p) {
        List<String> ids = State.split(str(p, "itemIdList", ""));
        // The app sends a quarter-turn code: 1 = 90 degrees clockwise, 2 = 270, 3 = 180.
        int code = num(p, "rotate", 0);
        int degrees = code == 1 ? 90 : code == 2 ? 270 : code == 3 ? 180 : 0;
        List<JsonObject> list = new ArrayList<>();
        for (String id : ids) {
            State.Item item = state.items.get(id);
            if (item != null) {
                item.orient = turn(item.orient, degrees);
            }
            // Each item's returnValue is its new orientation, which the app stores.
            JsonObject status = new JsonObject();
            status.addProperty("itemId", id);
            status.addProperty("returnValue", String.valueOf(item != null ? item.orient : 1));
            list.add(status);
        }
        JsonObject body = code(OK);
        body.add("itemStatus", wrap("itemStatus", list));
        return body;
    }

    private JsonObject updateShotDate(JsonObject p) {
        List<String> ids = State.split(str(p, "itemIdList", ""));
        long shotDate;
        try {
            shotDate = Long.parseLong(str(p, "shotDate", "0"));
        } catch (NumberFormatException e) {
            return code("NSERO01203");
        }
        for (String id : ids) {
            State.Item item = state.items.get(id);
            if (item != null) {
                item.shotDate = shotDate;
                item.shotDateChanged = true;
            }
        }
        JsonObject body = code(OK);
        body.add("itemStatus", itemStatus(ids, "changed"));
        return body;
    }
}
