/*
 * Part of the photo service stand-in (see PhotoServiceStub): the service's state, kept in memory.
 * One account, its sessions, a root library of folders and albums, the items with their image
 * bytes, share settings and notices. Every request handler reads and changes this state only.
 */
package photoservice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class State {

    /** Storage of the account's plan, in bytes (setting photoservice.storage, 20 GB if unset). */
    final long planBytes = Long.getLong("photoservice.storage", 20L * 1000 * 1000 * 1000);

    final String user;
    final String password;
    final String nickname;
    final String baseUrl;
    /** The account's member id and the key of its share short URLs. */
    final String userId = "U" + token().substring(0, 10);
    final String shareToken = token();
    /** The service is under maintenance (setting photoservice.maintenance). */
    boolean maintenance = Boolean.getBoolean("photoservice.maintenance");
    /** This app version is to be updated from the store (setting photoservice.update). */
    boolean update = Boolean.getBoolean("photoservice.update");

    /** mdata values that log in (the user id itself, and the refreshed ones handed out). */
    final Set<String> mdata = new HashSet<>();
    /** Auth tokens handed out by GetAuthToken; they stand in for the password later. */
    final Set<String> authTokens = new HashSet<>();
    /** JSON API session tokens (cookie tokenId) and XML session tokens (neosSessToken). */
    final Set<String> nisTokens = new HashSet<>();
    final Set<String> xmlTokens = new HashSet<>();
    final Set<String> deviceUuids = new HashSet<>();
    /** The account is paused (setting photoservice.paused) until ResumeUserAccount. */
    boolean paused = Boolean.getBoolean("photoservice.paused");
    boolean termsAgreed = true;

    /** Root library, in user order: ids of folders and albums. */
    final List<String> rootOrder = new ArrayList<>();
    final Map<String, Folder> folders = new LinkedHashMap<>();
    final Map<String, Album> albums = new LinkedHashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final List<Notice> notices = new ArrayList<>();
    /** Short URLs: key -> long URL. */
    final Map<String, String> shortUrls = new HashMap<>();
    /** Sent share mails: address, subject, url. */
    final List<String[]> sentMails = new ArrayList<>();
    /** Default sort of the all-items list. */
    String allSortBy = "UploadDate";
    String allSortOrder = "desc";
    String rootSortOrder = "UserOrder";

    private int nextId = 1;

    static class Folder {
        String id;
        String name;
        long createDate = System.currentTimeMillis();
        final List<String> albumIds = new ArrayList<>();
    }

    static class Album {
        String id;
        String name;
        String parentId;
        long createDate = System.currentTimeMillis();
        String sortBy = "UserOrder";
        String sortOrder = "asc";
        String coverItemId;
        final List<String> itemIds = new ArrayList<>();
        /** Share settings as UpdateShareInfo sent them; shareKey is null while the album is not shared. */
        String shareKey;
        final Map<String, String> share = new LinkedHashMap<>();
        /** When the share ends (expireSetting 7 or 30 days), in epoch millis; 0: no end. */
        long shareEnds;
        /** The album of photos shared one by one (GetSinglePostUrl); albumType 4, first of the shared albums. */
        boolean posted;
    }

    static class Item {
        String id;
        String title;
        String fileName;
        String fileExt = "jpg";
        /** FileType code: "0" JPEG, "14" MP4. */
        String type = "0";
        byte[] bytes;
        int width;
        int height;
        /** EXIF style orientation value; 1 is upright. */
        int orient = 1;
        int rating;
        String comment = "";
        final List<String> tags = new ArrayList<>();
        long shotDate;
        boolean shotDateChanged;
        long uploadDate = System.currentTimeMillis();
        String shareKey;
        /** Where and with what it was shot (from its EXIF); null when unknown. */
        Double latitude;
        Double longitude;
        String make;
        String model;
    }

    static class Notice {
        String id;
        String title;
        String text;
        String date;
        int type;
        int newStatus = 1;
        int readStatus;
        int deleted;
        String forward = "";
    }

    State(String user, String password, String baseUrl) {
        this.user = user;
        this.password = password;
        this.baseUrl = baseUrl;
        this.nickname = user.contains("@") ? user.substring(0, user.indexOf('@')) : user;
        mdata.add(user);
        Notice welcome = new Notice();
        welcome.id = newId("N");
        welcome.title = "Welcome";
        welcome.text = "Your photo library is ready.";
        welcome.date = String.format(Locale.US, "%1$tY/%1$tm/%1$td", System.currentTimeMillis());
        notices.add(welcome);
    }

    synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // --- sessions

    String login(String mdataValue) {
        if (mdataValue == null || !mdata.contains(mdataValue)) {
            return null;
        }
        String token = token();
        nisTokens.add(token);
        return token;
    }

    /** An auth token for the password (or an auth token handed out before), else null. */
    String authToken(String authKey) {
        if (authKey == null || !(authKey.equals(password) || authTokens.contains(authKey))) {
            return null;
        }
        String token = token();
        authTokens.add(token);
        return token;
    }

    String openSession(String authToken) {
        if (authToken == null || !authTokens.contains(authToken)) {
            return null;
        }
        String token = token();
        xmlTokens.add(token);
        return token;
    }

    String refreshMdata(String old) {
        if (old == null || !mdata.contains(old)) {
            return null;
        }
        String fresh = "m" + token();
        mdata.add(fresh);
        return fresh;
    }

    // --- library

    Folder addFolder(String name) {
        Folder folder = new Folder();
        folder.id = newId("F");
        folder.name = name;
        folders.put(folder.id, folder);
        rootOrder.add(0, folder.id);
        return folder;
    }

    Album addAlbum(String name, String parentId) {
        Album album = new Album();
        album.id = newId("A");
        album.name = name;
        album.parentId = parentId != null && folders.containsKey(parentId) ? parentId : null;
        albums.put(album.id, album);
        if (album.parentId != null) {
            folders.get(album.parentId).albumIds.add(0, album.id);
        } else {
            rootOrder.add(0, album.id);
        }
        return album;
    }

    void moveAlbum(Album album, String parentId) {
        detachAlbum(album);
        album.parentId = parentId != null && folders.containsKey(parentId) ? parentId : null;
        if (album.parentId != null) {
            folders.get(album.parentId).albumIds.add(0, album.id);
        } else {
            rootOrder.add(0, album.id);
        }
    }

    private void detachAlbum(Album album) {
        if (album.parentId != null && folders.containsKey(album.parentId)) {
            folders.get(album.parentId).albumIds.remove(album.id);
        }
        rootOrder.remove(album.id);
    }

    void deleteAlbum(Album album) {
        detachAlbum(album);
        albums.remove(album.id);
    }

    /** Deletes a folder; its albums go back to the root. */
    void deleteFolder(Folder folder) {
        for (String albumId : new ArrayList<>(folder.albumIds)) {
            Album album = albums.get(albumId);
            if (album != null) {
                album.parentId = null;
                rootOrder.add(album.id);
            }
        }
        folders.remove(folder.id);
        rootOrder.remove(folder.id);
    }

    Item addItem(String fileName, byte[] bytes, String albumId) {
        Item item = new Item();
        item.id = newId("I");
        item.fileName = fileName == null ? item.id + ".jpg" : fileName;
        int dot = item.fileName.lastIndexOf('.');
        item.title = dot > 0 ? item.fileName.substring(0, dot) : item.fileName;
        item.fileExt = dot > 0 ? item.fileName.substring(dot + 1).toLowerCase(Locale.US) : "jpg";
        if (item.fileExt.equals("mp4") || item.fileExt.equals("mov")) {
            item.type = "14";
        }
        item.bytes = bytes;
        int[] size = Images.size(bytes);
        item.width = size[0];
        item.height = size[1];
        item.shotDate = item.uploadDate;
        items.put(item.id, item);
        Album album = albumId == null ? null : albums.get(albumId);
        if (album != null) {
            album.itemIds.add(item.id);
        }
        return item;
    }

    void deleteItem(String itemId) {
        items.remove(itemId);
        for (Album album : albums.values()) {
            album.itemIds.remove(itemId);
            if (itemId.equals(album.coverItemId)) {
                album.coverItemId = null;
            }
        }
    }

    /** Items that are in no album. */
    List<Item> rootItems() {
        Set<String> inAlbums = new HashSet<>();
        for (Album album : albums.values()) {
            inAlbums.addAll(album.itemIds);
        }
        List<Item> list = new ArrayList<>();
        for (Item item : items.values()) {
            if (!inAlbums.contains(item.id)) {
                list.add(item);
            }
        }
        return list;
    }

    List<Item> albumItems(Album album) {
        List<Item> list = new ArrayList<>();
        for (String id : album.itemIds) {
            Item item = items.get(id);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    List<Album> albumsOf(Item item) {
        List<Album> list = new ArrayList<>();
        for (Album album : albums.values()) {
            if (album.itemIds.contains(item.id)) {
                list.add(album);
            }
        }
        return list;
    }

    /** Sorts a list of items by a sort key of the API (case ignored); UserOrder keeps the list's order. */
    static List<Item> sorted(List<Item> list, String sortBy, String sortOrder) {
        List<Item> out = new ArrayList<>(list);
        String by = sortBy == null ? "" : sortBy.toLowerCase(Locale.US);
        Comparator<Item> cmp;
        switch (by) {
            case "filename": cmp = Comparator.comparing(i -> i.fileName.toLowerCase(Locale.US)); break;
            case "shotdate": cmp = Comparator.comparingLong(i -> i.shotDate); break;
            case "filesize": cmp = Comparator.comparingInt(i -> i.bytes == null ? 0 : i.bytes.length); break;
            case "fileformat": cmp = Comparator.comparing(i -> i.fileExt); break;
            case "rating": cmp = Comparator.comparingInt(i -> i.rating); break;
            case "userorder": case "": cmp = null; break;
            default: cmp = Comparator.comparingLong(i -> i.uploadDate); break;
        }
        if (cmp != null) {
            out.sort(cmp.thenComparing(i -> i.id));
        }
        if ("desc".equalsIgnoreCase(sortOrder)) {
            java.util.Collections.reverse(out);
        }
        return out;
    }

    /** Ids of the root library (albums and folders) in the user's order. */
    List<String> rootLibrary() {
        return new ArrayList<>(rootOrder);
    }

    long usedBytes() {
        long used = 0;
        for (Item item : items.values()) {
            used += item.bytes == null ? 0 : item.bytes.length;
        }
        return used;
    }

    static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        if (list != null) {
            for (String part : list.split("[,_]")) {
                if (!part.trim().isEmpty()) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }
}
