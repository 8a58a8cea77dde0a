/*
 * Part of the photo service stand-in (see PhotoServiceStub): the XML API. GetAuthToken and
 * OpenSession (GET), getuamemberinfo (form post), the XML requests PUT to the session's manage
 * URL (root element = request name, answered <NameRes ...> or <ErrorRes errcode="..."/>), uploads
 * (multipart POST to the upload URL), item images (manage/image, /media/), video URLs (/video/),
 * and the maintenance and share pad files. Error codes: 16 authentication, 107 session, 301 name,
 * 302 folder, 312 album, 314 item, 203 storage full.
 */
package photoservice;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

class XmlApi {

    private final State state;

    XmlApi(State state) {
        this.state = state;
    }

    static String a(String name, Object value) {
        return " " + name + "=\"" + Http.escape(value == null ? "" : String.valueOf(value)) + "\"";
    }

    static String error(int code) {
        return "<ErrorRes" + a("errcode", code) + " />";
    }

    /** A request refused with an error code. */
    static class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    // --- login

    void authToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        String token;
        synchronized (state) {
            token = state.authToken(query.get("authKey"));
        }
        Http.xml(exchange, token == null ? "<rsp><errorCode>16</errorCode></rsp>"
            : "<rsp><neosAuthToken>" + token + "</neosAuthToken></rsp>");
    }

    void openSession(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        String token;
        synchronized (state) {
            token = state.openSession(query.get("authToken"));
        }
        if (token == null) {
            Http.xml(exchange, error(16));
            return;
        }
        Http.xml(exchange, "<OpenSessionRes" + a("neosSessToken", token)
            + a("neosManageUrl", state.baseUrl + "/api/manage")
            + a("neosVideoServerUrl", state.baseUrl + "/video/")
            + a("neosUploadUrl", state.baseUrl + "/api/upload")
            + a("shareMpfUrl", state.baseUrl + "/share/") + " />");
    }

    void memberInfo(HttpExchange exchange) throws IOException {
        Map<String, String> form = Http.form(exchange);
        StringBuilder xml = new StringBuilder("<rsp>");
        synchronized (state) {
            if (!state.authTokens.contains(form.get("neosAuthToken"))) {
                xml.append("<errorCode>16</errorCode>");
            } else {
                xml.append("<fnUserID>").append(state.userId).append("</fnUserID>")
                    .append("<nickName>").append(Http.escape(state.nickname)).append("</nickName>")
                    .append("<language>en</language><country>US</country><timeZone>UTC</timeZone>")
                    .append("<accountType>0</accountType>")
                    .append("<storageSize>").append(state.planBytes).append("</storageSize>")
                    .append("<storageUpdateFlg></storageUpdateFlg>")
                    .append("<termsAgreeFlg>").append(state.termsAgreed ? 1 : 0).append("</termsAgreeFlg>")
                    .append("<data01>").append(state.userId).append("</data01>")
                    .append("<data02>").append(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                    .append("</data02><data03>0</data03><data04>0</data04><data05>1</data05><data06></data06>")
                    .append("<errorCode></errorCode>");
            }
        }
        Http.xml(exchange, xml.append("</rsp>").toString());
    }

    void maintenance(HttpExchange exchange) throws IOException {
        String expire = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US) {
            {
                setTimeZone(TimeZone.getTimeZone("UTC"));
            }
        }.format(new Date(System.currentTimeMillis() + 10 * 60 * 1000));
        Http.xml(exchange, "<results" + a("expire", expire) + ">"
            + (state.maintenance ? "<service ctl_id=\"TOP0001\" />" : "") + "</results>");
    }

    void sharePad(HttpExchange exchange) throws IOException {
        Http.xml(exchange, "<mptpad><tweetview>" + state.baseUrl + "/share/tweet</tweetview></mptpad>");
    }

    // --- the manage URL

    private boolean signedIn(HttpExchange exchange) {
        return state.xmlTokens.contains(Http.query(exchange).get("neosSessToken"));
    }

    void manage(HttpExchange exchange) throws IOException {
        Element request;
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(Http.body(exchange)));
            request = document.getDocumentElement();
        } catch (Exception e) {
            Http.send(exchange, 400, "text/plain", "body is no XML: " + e.getMessage());
            return;
        }
        String name = request.getTagName();
        if (Boolean.getBoolean("photoservice.log")) {
            System.out.println("photoservice: XML " + name);
        }
        String answer;
        synchronized (state) {
            try {
                if (!signedIn(exchange)) {
                    throw new Refused(107);
                }
                answer = answer(name, request);
            } catch (Refused refused) {
                answer = error(refused.code);
            }
        }
        if (answer == null) {
            Http.send(exchange, 404, "text/plain", "no such XML request: " + name);
            return;
        }
        Http.xml(exchange, answer);
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static int num(Element e, String name, int fallback) {
        try {
            return Integer.parseInt(e.getAttribute(name));
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private State.Album album(String id) throws Refused {
        State.Album album = id == null ? null : state.albums.get(id);
        if (album == null) {
            throw new Refused(312);
        }
        return album;
    }

    private State.Folder folder(String id) throws Refused {
        State.Folder folder = id == null ? null : state.folders.get(id);
        if (folder == null) {
            throw new Refused(302);
        }
        return folder;
    }

    private static String res(String name, String attributes, String body) {
        return body.isEmpty() ? "<" + name + "Res" + attributes + " />"
            : "<" + name + "Res" + attributes + ">" + body + "</" + name + "Res>";
    }

    private String answer(String name, Element r) throws Refused {
        switch (name) {
            case "GetUserInfo":
                return res(name, a("userId", state.userId) + a("screenName", state.nickname) + a("country", "US")
                    + a("language", "en") + a("goldFlg", "false") + a("termsAgreeFlg", state.termsAgreed ? "1" : "0")
                    + a("shareToken", state.shareToken), "");
            case "GetUserArchiveInfo":
                return res(name, a("totalCount", state.items.size()) + a("albumCount", state.albums.size())
                    + a("folderCount", state.folders.size()), "");
            case "GetLibraryList":
                return libraryList(r);
            case "GetAllAlbums": {
                List<State.Album> albums = new ArrayList<>(state.albums.values());
                Collections.reverse(albums);
                // shareFlg="true" asks for the shared albums only.
                albums.removeIf(album -> "true".equals(attr(r, "shareFlg")) && album.shareKey == null);
                // The album of posted photos leads (the app keeps position 0 for it).
                albums.sort(java.util.Comparator.comparing(album -> !album.posted));
                StringBuilder body = new StringBuilder();
                for (State.Album album : albums) {
                    body.append(albumInfo(album, num(r, "thumbnailCount", 1)));
                }
                return res(name, "", body.toString());
            }
            case "GetAlbumsInfo": {
                StringBuilder body = new StringBuilder();
                // An album that is gone is left out; the app drops it from its cache then.
                for (String id : State.split(attr(r, "albumIdList"))) {
                    if (state.albums.containsKey(id)) {
                        body.append(albumInfo(state.albums.get(id), num(r, "thumbnailCount", 1)));
                    }
                }
                return res(name, "", body.toString());
            }
            case "GetFolderAlbums": {
                State.Folder folder = folder(attr(r, "folderId"));
                StringBuilder body = new StringBuilder();
                for (String id : folder.albumIds) {
                    body.append(albumInfo(state.albums.get(id), num(r, "thumbnailCount", 1)));
                }
                return res(name, "", body.toString());
            }
            case "GetAllFolders": {
                List<State.Folder> folders = new ArrayList<>(state.folders.values());
                Collections.reverse(folders);
                StringBuilder body = new StringBuilder();
                for (State.Folder folder : folders) {
                    body.append(folderInfo(folder, num(r, "thumbnailCount", 1)));
                }
                return res(name, "", body.toString());
            }
            case "GetFoldersInfo": {
                StringBuilder body = new StringBuilder();
                for (String id : State.split(attr(r, "folderIdList"))) {
                    body.append(folderInfo(folder(id), num(r, "thumbnailCount", 1)));
                }
                return res(name, "", body.toString());
            }
            case "GetAllItems":
                return res(name, "", items(page(State.sorted(new ArrayList<>(state.items.values()),
                    attr(r, "sortBy"), attr(r, "sortOrder")), r)));
            case "GetRootItems": {
                List<State.Item> list = State.sorted(state.rootItems(), attr(r, "sortBy"), attr(r, "sortOrder"));
                return res(name, a("rootItemCount", list.size()), items(page(list, r)));
            }
            case "GetAlbumItems": {
                State.Album album = album(attr(r, "albumId"));
                return res(name, "", items(page(State.sorted(state.albumItems(album),
                    attr(r, "sortBy"), attr(r, "sortOrder")), r)));
            }
            case "GetItemsInfo": {
                List<State.Item> list = new ArrayList<>();
                for (String id : State.split(attr(r, "itemIdList"))) {
                    if (state.items.containsKey(id)) {
                        list.add(state.items.get(id));
                    }
                }
                return res(name, "", items(list));
            }
            case "GetGroupList":
                return groupList(r);
            case "GetGroupListItems":
                return groupListItems(r);
            case "GetItemsComment": {
                StringBuilder body = new StringBuilder();
                for (String id : State.split(attr(r, "itemIdList"))) {
                    State.Item item = state.items.get(id);
                    if (item != null) {
                        body.append("<item").append(a("itemId", id)).append(a("comment", item.comment)).append(" />");
                    }
                }
                return res(name, "", body.toString());
            }
            case "UpdateItemComment": {
                State.Item item = item(attr(r, "itemId"));
                item.comment = attr(r, "comment") == null ? "" : attr(r, "comment");
                return res(name, "", "");
            }
            case "AddAlbum": {
                String albumName = attr(r, "albumName");
                if (albumName == null || albumName.trim().isEmpty()) {
                    throw new Refused(301);
                }
                State.Album album = state.addAlbum(albumName, attr(r, "folderId"));
                return res(name, a("albumId", album.id), "");
            }
            case "AddFolder": {
                String folderName = attr(r, "folderName");
                if (folderName == null || folderName.trim().isEmpty()) {
                    throw new Refused(301);
                }
                return res(name, a("folderId", state.addFolder(folderName).id), "");
            }
            case "RenameAlbum": {
                String albumName = attr(r, "albumName");
                if (albumName == null || albumName.trim().isEmpty()) {
                    throw new Refused(301);
                }
                album(attr(r, "albumId")).name = albumName;
                return res(name, "", "");
            }
            case "RenameFolder": {
                String folderName = attr(r, "folderName");
                if (folderName == null || folderName.trim().isEmpty()) {
                    throw new Refused(301);
                }
                folder(attr(r, "folderId")).name = folderName;
                return res(name, "", "");
            }
            case "DeleteAlbum": {
                State.Album album = album(attr(r, "albumId"));
                if ("true".equals(attr(r, "delItems"))) {
                    for (String id : new ArrayList<>(album.itemIds)) {
                        state.deleteItem(id);
                    }
                }
                state.deleteAlbum(album);
                return res(name, "", "");
            }
            case "DeleteFolder": {
                State.Folder folder = folder(attr(r, "folderId"));
                if ("true".equals(attr(r, "delAlbums"))) {
                    for (String id : new ArrayList<>(folder.albumIds)) {
                        State.Album album = state.albums.get(id);
                        if ("true".equals(attr(r, "delItems"))) {
                            for (String itemId : new ArrayList<>(album.itemIds)) {
                                state.deleteItem(itemId);
                            }
                        }
                        state.deleteAlbum(album);
                    }
                }
                state.deleteFolder(folder);
                return res(name, "", "");
            }
            case "DeleteItems":
                for (String id : State.split(attr(r, "itemIdList"))) {
                    state.deleteItem(id);
                }
                return res(name, "", "");
            case "RemoveItemsFromAlbum": {
                State.Album album = album(attr(r, "albumId"));
                album.itemIds.removeAll(State.split(attr(r, "itemIdList")));
                return res(name, "", "");
            }
            case "AddItemsToAlbum": {
                State.Album album = attr(r, "albumId") != null ? album(attr(r, "albumId"))
                    : state.addAlbum(attr(r, "albumName") == null ? "Album" : attr(r, "albumName"), null);
                for (String id : State.split(attr(r, "itemIdList"))) {
                    if (state.items.containsKey(id) && !album.itemIds.contains(id)) {
                        album.itemIds.add(id);
                    }
                }
                return res(name, a("albumId", album.id), "");
            }
            case "MoveAlbum": {
                State.Album album = album(attr(r, "albumId"));
                String folderId = attr(r, "folderId");
                if (folderId != null && !folderId.isEmpty()) {
                    folder(folderId);
                }
                state.moveAlbum(album, folderId);
                return res(name, "", "");
            }
            case "ChangeItemOrder": {
                State.Album album = album(attr(r, "albumId"));
                List<String> order = State.split(attr(r, "itemOrder"));
                order.retainAll(album.itemIds);
                List<String> rest = new ArrayList<>(album.itemIds);
                rest.removeAll(order);
                album.itemIds.clear();
                album.itemIds.addAll(order);
                album.itemIds.addAll(rest);
                album.sortBy = "UserOrder";
                return res(name, "", "");
            }
            case "UpdateDefaultItemSort": {
                if ("true".equals(attr(r, "allItemFlg"))) {
                    state.allSortBy = attr(r, "sortBy");
                    state.allSortOrder = attr(r, "sortOrder");
                } else {
                    State.Album album = album(attr(r, "albumId"));
                    album.sortBy = attr(r, "sortBy");
                    album.sortOrder = attr(r, "sortOrder");
                }
                return res(name, "", "");
            }
            case "ModifyProps": {
                List<State.Item> list = new ArrayList<>();
                for (String id : State.split(attr(r, "itemIdList"))) {
                    list.add(item(id));
                }
                NodeList properties = r.getElementsByTagName("property");
                for (int i = 0; i < properties.getLength(); i++) {
                    Element property = (Element) properties.item(i);
                    String value = property.getAttribute("value");
                    for (State.Item item : list) {
                        if (property.getAttribute("name").equals("caption")) {
                            item.title = value;
                        } else if (property.getAttribute("name").equals("rating")) {
                            item.rating = Math.max(0, Math.min(5, Integer.parseInt(value)));
                        }
                    }
                }
                return res(name, "", "");
            }
            case "ReplaceTags":
            case "AddTags": {
                List<String> tags = State.split(attr(r, "tagList"));
                StringBuilder body = new StringBuilder();
                for (String id : State.split(attr(r, "itemIdList"))) {
                    State.Item item = item(id);
                    if (name.equals("ReplaceTags")) {
                        item.tags.clear();
                    }
                    for (String tag : tags) {
                        if (!item.tags.contains(tag)) {
                            item.tags.add(tag);
                        }
                    }
                    body.append("<item").append(a("itemId", id)).append(a("tagList", String.join(",", item.tags)))
                        .append(" />");
                }
                return res(name, "", body.toString());
            }
            case "SaveRotation": {
                StringBuilder body = new StringBuilder();
                for (String id : State.split(attr(r, "itemIdList"))) {
                    State.Item item = item(id);
                    item.orient = NisApi.turn(item.orient, num(r, "rotateFlg", 0));
                    body.append("<itemStatus").append(a("itemId", id)).append(a("returnValue", NisApi.degrees(item.orient)))
                        .append(" />");
                }
                return res(name, "", body.toString());
            }
            case "CheckUploadInfo": {
                long size = 0;
                NodeList list = r.getElementsByTagName("item");
                for (int i = 0; i < list.getLength(); i++) {
                    size += Long.parseLong(((Element) list.item(i)).getAttribute("fileSize"));
                }
                if (attr(r, "albumId") != null) {
                    album(attr(r, "albumId"));
                }
                // 0: there is room for the files; 3: the storage would overflow.
                return res(name, a("resultCode", state.usedBytes() + size > state.planBytes ? 3 : 0), "");
            }
            case "CheckUploadItems": {
                StringBuilder body = new StringBuilder("<items>");
                NodeList list = r.getElementsByTagName("item");
                for (int i = 0; i < list.getLength(); i++) {
                    Element file = (Element) list.item(i);
                    // The items already stored with this name and size; no itemId when there is none.
                    List<String> found = new ArrayList<>();
                    for (State.Item item : state.items.values()) {
                        if (item.fileName.equals(file.getAttribute("fileName"))
                            && String.valueOf(item.bytes.length).equals(file.getAttribute("fileSize"))) {
                            found.add(item.id);
                        }
                    }
                    body.append("<item").append(a("idx", file.getAttribute("idx")))
                        .append(found.isEmpty() ? "" : a("itemId", String.join(",", found))).append(" />");
                }
                return res(name, "", body.append("</items>").toString());
            }
            case "GetDownloadUrls": {
                StringBuilder body = new StringBuilder();
                String size = sizeOf(attr(r, "resolution"));
                for (String id : State.split(attr(r, "itemIdList"))) {
                    State.Item item = item(id);
                    body.append("<downloadUrl").append(a("itemId", id))
                        .append(a("itemUrl", state.baseUrl + "/media/" + item.id + "/" + size)).append(" />");
                }
                return res(name, "", body.toString());
            }
            default:
                return null;
        }
    }

    private State.Item item(String id) throws Refused {
        State.Item item = id == null ? null : state.items.get(id);
        if (item == null) {
            throw new Refused(314);
        }
        return item;
    }

    /** Longest side of a download resolution name (0: the original). */
    private static String sizeOf(String resolution) {
        if (resolution == null) {
            return "0";
        }
        switch (resolution) {
            case "small": return "640";
            case "middle": return "1024";
            case "large": return "1600";
            default: return "0";
        }
    }

    private static List<State.Item> page(List<State.Item> list, Element r) {
        int from = Math.max(1, num(r, "from", 1)) - 1;
        int perPage = num(r, "perPage", 0);
        from = Math.min(from, list.size());
        return list.subList(from, perPage > 0 ? Math.min(list.size(), from + perPage) : list.size());
    }

    private String url(State.Item item, int size) {
        return state.baseUrl + "/media/" + item.id + "/" + size;
    }

    /** itemInfo elements with the child elements the item parsers read. */
    String items(List<State.Item> list) {
        StringBuilder xml = new StringBuilder();
        for (State.Item item : list) {
            boolean video = item.type.equals("14");
            xml.append("<itemInfo").append(a("itemId", item.id)).append(">")
                .append("<itemProp").append(a("fileName", item.fileName))
                .append(a("fileSize", item.bytes == null ? 0 : item.bytes.length))
                .append(a("rotate", NisApi.degrees(item.orient))).append(a("resolution_w", item.width))
                .append(a("resolution_h", item.height)).append(a("fileFormat", item.fileExt))
                .append(a("fileType", video ? "video" : "image")).append(" />")
                .append("<itemDate").append(a("shotDate", item.shotDate)).append(a("createDate", item.uploadDate)).append(" />")
                .append("<itemUrl").append(a("thumbUrl", url(item, 160))).append(a("smallUrl", url(item, 320)))
                .append(a("mediumUrl", url(item, 640))).append(a("largeUrl", url(item, 1024)))
                .append(a("printUrl", url(item, 1600))).append(" />")
                .append("<itemExtInfo").append(a("caption", item.title)).append(a("captionFlg", 1))
                .append(a("rating", item.rating)).append(a("tag", String.join(",", item.tags))).append(" />")
                .append("<itemGps").append(a("hidden", "false")).append(" />")
                .append("</itemInfo>");
        }
        return xml.toString();
    }

    private String thumbs(String element, List<State.Item> list, int count) {
        StringBuilder xml = new StringBuilder("<" + element + "s>");
        for (State.Item item : list.subList(0, Math.min(count, list.size()))) {
            xml.append("<").append(element).append(a(element + "Middle1url", url(item, 320))).append(" />");
        }
        return xml.append("</").append(element).append("s>").toString();
    }

    private List<State.Item> coverFirst(State.Album album) {
        List<State.Item> list = State.sorted(state.albumItems(album), album.sortBy, album.sortOrder);
        State.Item cover = album.coverItemId == null ? null : state.items.get(album.coverItemId);
        if (cover != null && list.remove(cover)) {
            list.add(0, cover);
        }
        return list;
    }

    private String albumInfo(State.Album album, int thumbs) {
        return "<albumInfo" + a("albumType", "0") + a("albumId", album.id) + a("albumName", album.name)
            + a("itemsCount", state.albumItems(album).size()) + a("sortBy", album.sortBy)
            + a("sortOrder", album.sortOrder) + ">" + thumbs("albumThumb", coverFirst(album), thumbs) + "</albumInfo>";
    }

    private List<State.Item> folderItems(State.Folder folder) {
        List<State.Item> items = new ArrayList<>();
        for (String id : folder.albumIds) {
            items.addAll(coverFirst(state.albums.get(id)));
        }
        return items;
    }

    private String folderInfo(State.Folder folder, int thumbs) {
        return "<folderInfo" + a("folderType", "0") + a("folderId", folder.id) + a("folderName", folder.name)
            + a("albumCount", folder.albumIds.size()) + ">" + thumbs("folderThumb", folderItems(folder), thumbs)
            + "</folderInfo>";
    }

    private String libraryAlbum(State.Album album, int thumbs) {
        return "<libraryAlbum" + a("albumType", "0") + a("id", album.id) + a("name", album.name)
            + a("itemCount", state.albumItems(album).size()) + a("sortBy", album.sortBy)
            + a("sortOrder", album.sortOrder) + ">" + thumbs("albumThumb", coverFirst(album), thumbs) + "</libraryAlbum>";
    }

    private String libraryList(Element r) {
        int albumThumbs = num(r, "albumThumbnailCount", 1);
        int folderThumbs = num(r, "folderThumbnailCount", 4);
        StringBuilder body = new StringBuilder();
        for (String id : state.rootLibrary()) {
            State.Folder folder = state.folders.get(id);
            if (folder != null) {
                body.append("<libraryFolder").append(a("folderType", "0")).append(a("id", folder.id))
                    .append(a("name", folder.name)).append(">")
                    .append(thumbs("folderThumb", folderItems(folder), folderThumbs));
                for (String albumId : folder.albumIds) {
                    body.append(libraryAlbum(state.albums.get(albumId), albumThumbs));
                }
                body.append("</libraryFolder>");
            } else if (state.albums.containsKey(id)) {
                body.append(libraryAlbum(state.albums.get(id), albumThumbs));
            }
        }
        // The library always counts as changed: the listing is computed anew on each request.
        return res("GetLibraryList", a("updateFlg", "true") + a("lastModifyDate", System.currentTimeMillis()),
            body.toString());
    }

    // --- groups and sections (GetGroupList, GetGroupListItems)

    /** The items a group request covers: one album, the items in no album, or all. */
    private List<State.Item> scope(Element r) throws Refused {
        String albumIds = attr(r, "albumIdList");
        if (albumIds != null && !albumIds.isEmpty()) {
            List<State.Item> list = new ArrayList<>();
            for (String id : State.split(albumIds)) {
                list.addAll(state.albumItems(album(id)));
            }
            return list;
        }
        if ("true".equals(attr(r, "rootItemsFlg"))) {
            return state.rootItems();
        }
        List<State.Item> list = new ArrayList<>(state.items.values());
        if ("true".equals(attr(r, "lsaFlg"))) {
            long since = System.currentTimeMillis() - 3 * 86400000L;
            list.removeIf(item -> item.uploadDate < since);
        }
        return list;
    }

    /** Start of the day (UTC for shot dates, the given zone for upload dates), in milliseconds. */
    static long day(long time, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static TimeZone zone(Element r) {
        String id = attr(r, "timezone");
        return id == null || id.isEmpty() ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone(id);
    }

    /** The value of an item under a group or section key of the API (case ignored). */
    private static String keyOf(State.Item item, String key, TimeZone zone) {
        switch (key == null ? "" : key.toLowerCase(Locale.US)) {
            case "shotdate": return String.valueOf(day(item.shotDate, TimeZone.getTimeZone("UTC")));
            case "uploaddate": return String.valueOf(day(item.uploadDate, zone));
            case "model": return item.model == null ? "unknown" : item.model;
            case "rating": return String.valueOf(item.rating);
            case "fileformat": return item.fileExt;
            default: return "";
        }
    }

    private static Map<String, List<State.Item>> groupBy(List<State.Item> list, String key, TimeZone zone,
                                                         boolean reverse) {
        Map<String, List<State.Item>> groups = new LinkedHashMap<>();
        List<State.Item> sorted = new ArrayList<>(list);
        // A stable sort on the key alone keeps the items' own order inside each group.
        sorted.sort((x, y) -> (reverse ? -1 : 1) * compareKeys(keyOf(x, key, zone), keyOf(y, key, zone)));
        for (State.Item item : sorted) {
            groups.computeIfAbsent(keyOf(item, key, zone), k -> new ArrayList<>()).add(item);
        }
        return groups;
    }

    private static int compareKeys(String x, String y) {
        try {
            return Long.compare(Long.parseLong(x), Long.parseLong(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    private String sections(List<State.Item> list, Element r) {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, List<State.Item>> section : groupBy(list, attr(r, "sectionName"), zone(r),
                "true".equals(attr(r, "sectionReverseFlg"))).entrySet()) {
            xml.append("<sectionElem").append(a("sectionName", section.getKey()))
                .append(a("itemCount", section.getValue().size())).append(" />");
        }
        return xml.toString();
    }

    private String groupList(Element r) throws Refused {
        List<State.Item> list = scope(r);
        String groupName = attr(r, "groupName");
        if (groupName == null || groupName.isEmpty()) {
            return res("GetGroupList", "", sections(list, r));
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, List<State.Item>> group : groupBy(list, groupName, zone(r),
                "true".equals(attr(r, "groupReverseFlg"))).entrySet()) {
            body.append("<groupElem").append(a("groupName", group.getKey()))
                .append(a("itemCount", group.getValue().size())).append(">")
                .append(sections(group.getValue(), r)).append("</groupElem>");
        }
        return res("GetGroupList", "", body.toString());
    }

    private String groupListItems(Element r) throws Refused {
        List<State.Item> list = scope(r);
        String groupName = attr(r, "groupName");
        String values = attr(r, "groupValueList");
        if (groupName != null && !groupName.isEmpty() && values != null && !values.isEmpty()) {
            List<String> wanted = new ArrayList<>();
            for (String value : values.split("(?<!\\\\),")) {
                wanted.add(value.replace("\\,", ","));
            }
            TimeZone zone = zone(r);
            list.removeIf(item -> !wanted.contains(keyOf(item, groupName, zone)));
        }
        list = State.sorted(list, attr(r, "sortBy"), attr(r, "sortOrder"));
        String sectionName = attr(r, "sectionName");
        if (sectionName != null && !sectionName.isEmpty()) {
            // Items in the order of their sections, each section in the requested item order.
            List<State.Item> ordered = new ArrayList<>();
            for (List<State.Item> section : groupBy(list, sectionName, zone(r),
                    "true".equals(attr(r, "sectionReverseFlg"))).values()) {
                ordered.addAll(section);
            }
            list = ordered;
        }
        return res("GetGroupListItems", a("itemCount", list.size()), items(page(list, r)));
    }

    // --- uploads and images

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The multipart parts of a body: name -> bytes. */
    static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headerStart = at + delimiter.length;
            if (headerStart + 2 <= body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') {
                break;
            }
            int headerEnd = indexOf(body, blank, headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String header = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
            int nameAt = header.indexOf("name=\"");
            String name = nameAt < 0 ? "" : header.substring(nameAt + 6, header.indexOf('"', nameAt + 6));
            int end = next - 2;
            parts.put(name, Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end)));
            at = next;
        }
        return parts;
    }

    void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            Http.send(exchange, 400, "text/plain", "multipart body expected");
            return;
        }
        Map<String, byte[]> parts = parts(Http.body(exchange), type.substring(b + 9).trim());
        byte[] xmlPart = parts.remove("XML");
        String answer;
        synchronized (state) {
            try {
                if (!signedIn(exchange)) {
                    throw new Refused(107);
                }
                if (xmlPart == null || parts.isEmpty()) {
                    throw new Refused(314);
                }
                Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xmlPart)).getDocumentElement();
                Element file = (Element) request.getElementsByTagName("item").item(0);
                String albumId = file.hasAttribute("albumId") ? file.getAttribute("albumId") : null;
                if (albumId != null) {
                    album(albumId);
                }
                byte[] bytes = parts.values().iterator().next();
                if (state.usedBytes() + bytes.length > state.planBytes) {
                    throw new Refused(203);
                }
                State.Item item = state.addItem(file.getAttribute("fileName"), bytes, albumId);
                // The file's creation time (UTC) stands for the shot date; the tags given are kept.
                try {
                    SimpleDateFormat created = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS", Locale.US);
                    created.setTimeZone(TimeZone.getTimeZone("UTC"));
                    item.shotDate = created.parse(file.getAttribute("fileCreateDate")).getTime();
                } catch (java.text.ParseException e) {
                    // no creation time: the upload time stays
                }
                item.tags.addAll(State.split(file.getAttribute("tagList")));
                answer = res("UploadItems", "", "<itemInfo" + a("idx", file.getAttribute("idx"))
                    + a("itemId", item.id) + " />");
            } catch (Refused refused) {
                answer = error(refused.code);
            } catch (Exception e) {
                Http.send(exchange, 400, "text/plain", "bad upload: " + e);
                return;
            }
        }
        Http.xml(exchange, answer);
    }

    /**
     * GET manage/image?albumId=KEY&index=TYPE&size=N: the image of an item (KEY an item id; an album
     * id gives its cover) in an image type: 0 thumbnail, 1 small, 2 medium, 3 large, 4 print,
     * 5 original.
     */
    void albumPhoto(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        byte[] image = null;
        synchronized (state) {
            String key = query.get("albumId");
            State.Item item = key == null ? null : state.items.get(key);
            if (item == null && key != null && state.albums.containsKey(key)) {
                List<State.Item> items = coverFirst(state.albums.get(key));
                item = items.isEmpty() ? null : items.get(0);
            }
            if (item != null && signedIn(exchange)) {
                int[] sides = {160, 320, 640, 1024, 1600, 0};
                int type = parse(query.get("index"), 0);
                int side = type >= 0 && type < sides.length ? sides[type] : 320;
                image = side == 0 ? item.bytes : Images.thumbnail(item.bytes, side, item.orient);
            }
        }
        if (image == null) {
            Http.send(exchange, 404, "text/plain", "no such image");
        } else {
            Http.sendBytes(exchange, 200, "image/jpeg", image);
        }
    }

    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * GET /video/geturl?item=ITEM&type=mp4: where a video item plays ({"status":2,"rest":0,"url":...};
     * status 9 when the item is no video). GET /video/?key=ALBUM: the movie of an album, which the
     * stand-in does not make (status 9).
     */
    void video(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        int status;
        String url = "";
        synchronized (state) {
            if (exchange.getRequestURI().getPath().endsWith("/geturl")) {
                State.Item item = state.items.get(query.get("item"));
                if (item == null) {
                    Http.send(exchange, 404, "text/plain", "no such item");
                    return;
                }
                status = item.type.equals("14") ? 2 : 9;
                url = status == 2 ? state.baseUrl + "/media/" + item.id + "/0" : "";
            } else {
                if (!signedIn(exchange) || !state.albums.containsKey(query.get("key"))) {
                    Http.send(exchange, 404, "text/plain", "no such album");
                    return;
                }
                status = 9;
            }
        }
        Http.send(exchange, 200, "application/json; charset=UTF-8",
            "{\"status\":" + status + ",\"rest\":0,\"url\":\"" + url + "\"}");
    }

    /**
     * GET /media/ITEM/SIDE[?rot=N]: the item's image scaled to SIDE (0: as uploaded), turned as rot
     * says: an orientation value 0-8 (the JSON lists) or degrees 90/180/270 (the XML lists).
     */
    void media(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] bytes = null;
        int side = 0;
        int orient = -1;
        String type = "image/jpeg";
        synchronized (state) {
            State.Item item = path.length >= 4 ? state.items.get(path[2]) : null;
            if (item != null) {
                bytes = item.bytes;
                side = parse(path[3], 0);
                int rot = parse(Http.query(exchange).get("rot"), item.orient);
                orient = rot >= 90 ? NisApi.turn(1, rot) : rot;
                if (item.type.equals("14")) {
                    type = "video/mp4";
                    side = 0;
                }
            }
        }
        if (bytes == null) {
            Http.send(exchange, 404, "text/plain", "no such item");
            return;
        }
        Http.sendBytes(exchange, 200, type, side > 0 ? Images.thumbnail(bytes, side, orient) : bytes);
    }
}
