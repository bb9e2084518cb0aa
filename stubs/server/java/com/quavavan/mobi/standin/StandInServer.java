/*
 * Stand-in for three services the app talks to and that cannot be had here: the app's own REST
 * server (cabinets, drawers, files, tags, sync), Google Drive's file download and Gmail's REST API
 * (the Gmail part lives in MailFolder). It keeps all its data in memory while it runs; a restart
 * starts empty. It listens on 127.0.0.1 only.
 */
package com.quavavan.mobi.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The stand-in server. Own-server calls are POSTs with form-urlencoded bodies to the paths in
 * {@link METHODS}, using the field names in {@link PARAMETERS}; every reply is one JSON object with
 * "status" 1 on success, or "status" 0 and a "message" on failure. Dates are "yyyy-MM-dd HH:mm:ss"
 * in local time.
 */
public class StandInServer {

    /** Path of each RestApi.METHODS constant, relative to the server root. */
    public static final class METHODS {
        public static final String USER_CREATE = "user/create";
        public static final String SYNC_ACCOUNT = "sync/account";
        public static final String CABINET_CREATE = "cabinet/create";
        public static final String CABINET_RENAME = "cabinet/rename";
        public static final String CABINET_DELETE = "cabinet/delete";
        public static final String CABINET_REFRESH = "cabinet/refresh";
        public static final String DRAWER_CREATE = "drawer/create";
        public static final String DRAWER_DELETE = "drawer/delete";
        public static final String FILE_RENAME = "file/rename";
        public static final String FILE_DELETE = "file/delete";
        public static final String FILE_DELETE_2 = "file/delete2";
        public static final String UPLOAD_NEW_FILE = "file/upload";
        public static final String UPLOAD_NEW_FILE_2 = "file/upload2";
        public static final String EDIT_DESCRIPTION = "file/description";
        public static final String TAGS_CREATE = "tags/create";
        public static final String TAGS_RENAME = "tags/rename";
        public static final String TAGS_DELETE = "tags/delete";
        public static final String TAGS_DELETE_2 = "tags/delete2";
        public static final String TMP_TAGS_CREATE = "tmptags/create";
        public static final String TMP_TAGS_RENAME = "tmptags/rename";
        public static final String TMP_TAGS_DELETE = "tmptags/delete";
    }

    /** Form field name of each RestApi.PARAMETERS constant. */
    public static final class PARAMETERS {
        public static final String ACCESS_TOKEN = "access_token";
        public static final String TOKEN_CREATE = "token_create";
        public static final String USER_ID = "user_id";
        public static final String CABINET_ID = "cabinet_id";
        public static final String DRAWER_ID = "drawer_id";
        public static final String DRAWER_EMAIL = "drawer_email";
        public static final String FILE_ID = "file_id";
        public static final String TITLE = "title";
        public static final String TAGS = "tags";
        public static final String VALUE = "value";
        public static final String TAG_KEY = "tag_key";
        public static final String TAG_FILE_ID = "tag_file_id";
        public static final String DESCRIPTION = "description";
        public static final String MIME_TYPE = "mime_type";
        public static final String DATA = "data";
        public static final String IMAGE = "image";
        public static final String EMAIL = "email";
        public static final String PERMISSION_ID = "permission_id";
        public static final String NAME = "name";
        public static final String GOOGLE_ID = "google_id";
        public static final String TYPE = "type";
        public static final String UNIQUE_ID = "unique_id";
        public static final String UPDATED_DATE = "updated_date";
    }

    public static final String ROLE_OWNER = "owner";
    public static final String ROLE_MEMBER = "writer";
    public static final String MIME_PDF = "application/pdf";
    public static final String MIME_IMAGE = "image/png";

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One request handler of the own server: form fields in, reply object out. */
    private interface Action {
        JSONObject run(Map<String, String> p) throws Exception;
    }

    /** Thrown by a handler to answer status 0 with this message. */
    private static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refusal(String message) {
            super(message);
        }
    }

    private static class User {
        String id, email, name, googleId, uniqueId;
    }

    private static class Cab {
        String id, title, description = "", ownerId, createdDate, updatedDate;
    }

    /** One member's drawer (permission) in one cabinet. */
    private static class Drw {
        String id, cabinetId, email, role, createdDate, updatedDate;
    }

    private static class Doc {
        String id, cabinetId, drawerId, title, description, mimeType, createdDate, updatedDate;
        byte[] bytes;
    }

    /** A tag on a file. */
    private static class Tag {
        String id, fileId, value, createdDate;
    }

    /** A drawer-level ("temporary") tag; its id is bare, the app adds "tmp" itself. */
    private static class TempTag {
        String id, cabinetId, drawerId, value, createdDate;
    }

    /** A removal or rename record for SYNC_ACCOUNT, shown to the cabinet's members of that time. */
    private static class Change {
        String time, section, cabinetId;
        Set<String> audience;
        JSONObject record;
    }

    private final HttpServer server;
    private final MailFolder mail;
    private final Map<String, Action> actions = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Cab> cabinets = new LinkedHashMap<>();
    private final Map<String, Drw> drawers = new LinkedHashMap<>();
    private final Map<String, Doc> files = new LinkedHashMap<>();
    private final Map<String, Tag> tags = new LinkedHashMap<>();
    private final Map<String, TempTag> tempTags = new LinkedHashMap<>();
    private final List<Change> changes = new ArrayList<>();
    private int nextId = 1;
    private byte[] pdfThumbnail;

    /**
     * @param port    the port to listen on, 0 for any free port
     * @param mailDir folder of .eml files served as the Gmail mailbox, or null for an empty one
     */
    public StandInServer(int port, File mailDir) throws IOException {
        mail = new MailFolder(mailDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);

        actions.put(METHODS.USER_CREATE, this::userCreate);
        actions.put(METHODS.SYNC_ACCOUNT, this::syncAccount);
        actions.put(METHODS.CABINET_CREATE, this::cabinetCreate);
        actions.put(METHODS.CABINET_RENAME, this::cabinetRename);
        actions.put(METHODS.CABINET_DELETE, this::cabinetDelete);
        actions.put(METHODS.CABINET_REFRESH, this::cabinetRefresh);
        actions.put(METHODS.DRAWER_CREATE, this::drawerCreate);
        actions.put(METHODS.DRAWER_DELETE, this::drawerDelete);
        actions.put(METHODS.FILE_RENAME, this::fileRename);
        actions.put(METHODS.FILE_DELETE, this::fileDelete);
        actions.put(METHODS.FILE_DELETE_2, this::fileDelete);
        actions.put(METHODS.UPLOAD_NEW_FILE, p -> upload(p, false));
        actions.put(METHODS.UPLOAD_NEW_FILE_2, p -> upload(p, true));
        actions.put(METHODS.EDIT_DESCRIPTION, this::editDescription);
        actions.put(METHODS.TAGS_CREATE, this::tagsCreate);
        actions.put(METHODS.TAGS_RENAME, this::tagsRename);
        actions.put(METHODS.TAGS_DELETE, this::tagsDelete);
        actions.put(METHODS.TAGS_DELETE_2, this::tagsDelete2);
        actions.put(METHODS.TMP_TAGS_CREATE, this::tmpTagsCreate);
        actions.put(METHODS.TMP_TAGS_RENAME, this::tmpTagsRename);
        actions.put(METHODS.TMP_TAGS_DELETE, this::tmpTagsDelete);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Root URL of this server, ending with "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Arguments: [--port N] (default 8765) [--mail DIR]. */
    public static void main(String[] args) throws IOException {
        int port = 8765;
        File mailDir = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--mail")) {
                mailDir = new File(args[i + 1]);
            }
        }
        StandInServer standIn = new StandInServer(port, mailDir);
        standIn.start();
        System.out.println("Stand-in server listening on " + standIn.getBaseUrl());
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // The request method is never checked here, so any method on the Drive or Gmail paths
            // is answered like a GET. The real APIs tell methods apart; for example, DELETE on a
            // Drive v2 file removes it.
            if (path.startsWith("/drive/v2/files/")) {
                driveDownload(ex, path.substring("/drive/v2/files/".length()));
            } else if (path.startsWith("/thumbnail/")) {
                thumbnail(ex, path.substring("/thumbnail/".length()));
            } else if (path.startsWith("/gmail/v1/users/me/messages")) {
                gmail(ex, path.substring("/gmail/v1/users/me/messages".length()));
            } else {
                rest(ex, path.substring(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void rest(HttpExchange ex, String method) throws Exception {
        Action action = actions.get(method);
        if (action == null) {
            send(ex, 404, "text/plain", ("No such method: " + method).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parseForm(body);
        form.putAll(parseForm(ex.getRequestURI().getRawQuery()));
        JSONObject reply;
        try {
            reply = action.run(form);
        } catch (Refusal r) {
            reply = obj("status", 0, "message", r.getMessage());
        }
        sendJson(ex, 200, reply);
    }

    /** GET /drive/v2/files/<id>?alt=media: the uploaded bytes, for a Bearer token only. */
    private void driveDownload(HttpExchange ex, String id) throws IOException {
        if (!hasBearer(ex)) {
            sendJson(ex, 401, error(401, "Login Required"));
            return;
        }
        Doc f = files.get(id);
        if (f == null) {
            sendJson(ex, 404, error(404, "File not found: " + id));
            return;
        }
        // The alt query parameter is ignored, so the raw bytes come back even without alt=media.
        // Real Drive v2 answers a plain GET on a file with its metadata as JSON.
        send(ex, 200, f.mimeType, f.bytes);
    }

    /** GET /thumbnail/<id>: the image itself, or a placeholder PNG for a PDF. No auth. */
    private void thumbnail(HttpExchange ex, String id) throws IOException {
        Doc f = files.get(id);
        if (f == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (MIME_PDF.equalsIgnoreCase(f.mimeType)) {
            send(ex, 200, MIME_IMAGE, pdfThumbnail());
        } else {
            send(ex, 200, f.mimeType, f.bytes);
        }
    }

    /** The Gmail calls under gmail/v1/users/me/messages; rest is what follows that prefix. */
    private void gmail(HttpExchange ex, String rest) throws Exception {
        if (!hasBearer(ex)) {
            sendJson(ex, 401, error(401, "Login Required"));
            return;
        }
        String[] parts = rest.replaceAll("^/+", "").split("/");
        JSONObject reply;
        if (parts[0].isEmpty()) {
            // Only q is read. maxResults and pageToken are ignored, so every match comes back in
            // one reply with no nextPageToken. Real Gmail returns at most 100 ids per page by
            // default and pages the rest.
            reply = mail.list(parseForm(ex.getRequestURI().getRawQuery()).get("q"));
        } else if (parts.length == 1) {
            // The format parameter is ignored and the full message resource is always built. Real
            // Gmail also serves the minimal, metadata and raw shapes.
            reply = mail.message(parts[0]);
        } else if (parts.length == 3 && parts[1].equals("attachments")) {
            reply = mail.attachment(parts[0], parts[2]);
        } else {
            // Longer paths such as <id>/modify or <id>/trash end here with 404, unlike real Gmail,
            // which carries them out.
            reply = null;
        }
        if (reply == null) {
            sendJson(ex, 404, error(404, "Requested entity was not found."));
        } else {
            sendJson(ex, 200, reply);
        }
    }

    /**
     * Any Authorization header that begins with "Bearer " passes, whatever token follows. The real
     * Drive and Gmail APIs check the token and answer 401 for one that is invalid or expired.
     */
    private static boolean hasBearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ");
    }

    private static JSONObject error(int code, String message) {
        return obj("error", obj("code", code, "message", message));
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject reply) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the whole body with a Content-Length header (the image viewer needs one). */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Own-server methods

    private JSONObject userCreate(Map<String, String> p) {
        String email = need(p, PARAMETERS.EMAIL);
        User u = null;
        for (User each : users.values()) {
            if (each.email.equalsIgnoreCase(email)) {
                u = each;
            }
        }
        if (u == null) {
            u = new User();
            u.id = newId("u");
            u.email = email;
            users.put(u.id, u);
            // Drawers this address was invited to now show the user's name: send them again
            for (Drw d : drawers.values()) {
                if (d.email.equalsIgnoreCase(email)) {
                    d.updatedDate = now();
                }
            }
        }
        if (has(p, PARAMETERS.NAME)) {
            u.name = p.get(PARAMETERS.NAME);
        }
        u.googleId = p.get(PARAMETERS.GOOGLE_ID);
        u.uniqueId = p.get(PARAMETERS.UNIQUE_ID);
        return obj("status", 1, "user_id", u.id);
    }

    /**
     * Everything the user can see when UPDATED_DATE is empty. Otherwise what was added or changed
     * since then (a whole cabinet if the user joined it since), plus the removal and rename
     * records since then.
     */
    private JSONObject syncAccount(Map<String, String> p) {
        User u = user(p);
        String since = p.getOrDefault(PARAMETERS.UPDATED_DATE, "");
        boolean all = since.isEmpty();
        JSONArray cabinetArray = new JSONArray();
        JSONArray drawerArray = new JSONArray();
        JSONArray fileArray = new JSONArray();
        JSONArray tagArray = new JSONArray();
        JSONArray tempTagArray = new JSONArray();
        for (Cab c : cabinets.values()) {
            Drw mine = memberDrawer(c, u.email);
            if (mine == null) {
                continue;
            }
            boolean full = all || newer(mine.createdDate, since);
            if (full || newer(c.updatedDate, since)) {
                cabinetArray.put(cabinetJson(c));
            }
            for (Drw d : drawersOf(c)) {
                if (full || newer(d.updatedDate, since)) {
                    drawerArray.put(drawerSyncJson(d));
                }
            }
            for (Doc f : filesOf(c)) {
                if (full || newer(f.updatedDate, since)) {
                    fileArray.put(fileSyncJson(f));
                } else {
                    for (Tag t : tagsOf(f)) {
                        if (newer(t.createdDate, since)) {
                            tagArray.put(obj("act_type", "create", "tag_id", t.id, "tag_value", t.value, "file_id", f.id));
                        }
                    }
                }
            }
            for (TempTag t : tempTags.values()) {
                if (t.cabinetId.equals(c.id) && (full || newer(t.createdDate, since))) {
                    tempTagArray.put(obj("tmptag_id", t.id, "tmptag_value", t.value, "cabinet_id", t.cabinetId, "drawer_id", t.drawerId));
                }
            }
        }
        JSONObject data = obj("cabinet", cabinetArray, "drawers", drawerArray, "files", fileArray, "tags", tagArray, "temp_tags", tempTagArray,
                "cd_removed", new JSONArray(), "files_removed", new JSONArray(), "tags_removed", new JSONArray(), "tags_renamed", new JSONArray());
        if (!all) {
            for (Change ch : changes) {
                // A record older than the user's present drawer in that cabinet (a re-invite) is
                // left out, or it would remove the cabinet the user has again
                Cab c = cabinets.get(ch.cabinetId);
                Drw mine = c == null ? null : memberDrawer(c, u.email);
                boolean before = mine != null && mine.createdDate.compareTo(ch.time) > 0;
                if (newer(ch.time, since) && ch.audience.contains(u.email.toLowerCase()) && !before) {
                    data.optJSONArray(ch.section).put(ch.record);
                }
            }
        }
        return obj("status", 1, "data", data);
    }

    private JSONObject cabinetCreate(Map<String, String> p) {
        User u = user(p);
        Cab c = new Cab();
        c.id = newId("c");
        c.title = need(p, PARAMETERS.TITLE);
        c.ownerId = u.id;
        c.createdDate = c.updatedDate = now();
        cabinets.put(c.id, c);
        Drw d = addDrawer(c, u.email, ROLE_OWNER);
        return obj("status", 1, "cabinet_id", c.id, "cabinet_title", c.title, "cabinet_description", c.description,
                "cabinet_createddate", c.createdDate, "drawer_detail", new JSONArray().put(drawerNormalJson(d)));
    }

    private JSONObject cabinetRename(Map<String, String> p) {
        User u = user(p);
        Cab c = cabinet(p, u);
        String title = need(p, PARAMETERS.TITLE);
        ownerOnly(c, u);
        c.title = title;
        c.updatedDate = now();
        return obj("status", 1);
    }

    private JSONObject cabinetDelete(Map<String, String> p) {
        User u = user(p);
        Cab c = cabinet(p, u);
        ownerOnly(c, u);
        removeCabinet(c);
        return obj("status", 1);
    }

    private JSONObject cabinetRefresh(Map<String, String> p) {
        User u = user(p);
        Cab c = cabinet(p, u);
        JSONArray drawerArray = new JSONArray();
        for (Drw d : drawersOf(c)) {
            drawerArray.put(drawerSyncJson(d));
        }
        return obj("status", 1, "data", obj("drawers", drawerArray));
    }

    /** Invites EMAIL into the cabinet by giving them a drawer. */
    private JSONObject drawerCreate(Map<String, String> p) {
        User u = user(p);
        Cab c = cabinet(p, u);
        String email = need(p, PARAMETERS.EMAIL);
        if (memberDrawer(c, email) != null) {
            throw new Refusal(email + " already has a drawer in this cabinet");
        }
        Drw d = addDrawer(c, email, ROLE_MEMBER);
        return obj("status", 1, "drawer_detail", obj("id", d.id, "name", nameOf(d.email), "emailAddress", d.email,
                "photoLink", "", "role", d.role));
    }

    /** Removes a member's drawer (owner), or the caller's own (leaving); the owner's ends the cabinet. */
    private JSONObject drawerDelete(Map<String, String> p) {
        User u = user(p);
        Cab c = cabinet(p, u);
        Drw d = drawers.get(need(p, PARAMETERS.PERMISSION_ID));
        if (d == null || !d.cabinetId.equals(c.id)) {
            throw new Refusal("Unknown drawer");
        }
        if (!isOwner(c, u) && !d.email.equalsIgnoreCase(u.email)) {
            throw new Refusal("Only the cabinet owner can remove another member");
        }
        if (ROLE_OWNER.equals(d.role)) {
            removeCabinet(c);
        } else {
            log(c, "cd_removed", obj("act_type", "drawer", "act_type_id", c.id, "act_drawer_id", d.email));
            for (Doc f : filesOf(c)) {
                if (f.drawerId.equals(d.id)) {
                    deleteFile(f);
                }
            }
            tempTags.values().removeIf(t -> t.drawerId.equals(d.id));
            drawers.remove(d.id);
        }
        return obj("status", 1);
    }

    private JSONObject fileRename(Map<String, String> p) {
        User u = user(p);
        String id = has(p, PARAMETERS.FILE_ID) ? p.get(PARAMETERS.FILE_ID) : need(p, PARAMETERS.TAG_FILE_ID);
        Doc f = file(id, u);
        f.title = need(p, PARAMETERS.TITLE);
        f.updatedDate = now();
        return obj("status", 1);
    }

    /** FILE_DELETE and FILE_DELETE_2. */
    private JSONObject fileDelete(Map<String, String> p) {
        User u = user(p);
        Doc f = file(need(p, PARAMETERS.FILE_ID), u);
        log(cabinets.get(f.cabinetId), "files_removed", obj("act_type_id", f.cabinetId, "act_drawer_id", drawerEmail(f.drawerId),
                "act_file_id", f.id));
        deleteFile(f);
        return obj("status", 1);
    }

    private JSONObject editDescription(Map<String, String> p) {
        User u = user(p);
        Doc f = file(need(p, PARAMETERS.FILE_ID), u);
        f.description = need(p, PARAMETERS.DESCRIPTION);
        f.updatedDate = now();
        return obj("status", 1);
    }

    /** UPLOAD_NEW_FILE (IMAGE, stored as image/png) and UPLOAD_NEW_FILE_2 (DATA, a PDF). */
    private JSONObject upload(Map<String, String> p, boolean pdf) {
        User u = user(p);
        Cab c = cabinet(p, u);
        Drw d = drawerIn(c, need(p, PARAMETERS.DRAWER_ID));
        Doc f = new Doc();
        try {
            // Android's Base64 DEFAULT breaks lines every 76 characters; the MIME decoder skips them
            f.bytes = Base64.getMimeDecoder().decode(need(p, pdf ? PARAMETERS.DATA : PARAMETERS.IMAGE));
        } catch (IllegalArgumentException e) {
            f.bytes = new byte[0];
        }
        if (f.bytes.length == 0) {
            throw new Refusal("Bad Base64 data");
        }
        f.id = newId("f");
        f.cabinetId = c.id;
        f.drawerId = d.id;
        f.title = p.getOrDefault(PARAMETERS.TITLE, "");
        f.description = p.getOrDefault(PARAMETERS.DESCRIPTION, "");
        f.mimeType = pdf ? (has(p, PARAMETERS.MIME_TYPE) ? p.get(PARAMETERS.MIME_TYPE) : MIME_PDF) : MIME_IMAGE;
        f.createdDate = f.updatedDate = now();
        files.put(f.id, f);
        JSONArray tagArray = new JSONArray();
        for (String value : p.getOrDefault(PARAMETERS.TAGS, "").split(",")) {
            if (!value.trim().isEmpty()) {
                Tag t = addTag(f, value.trim());
                tagArray.put(obj("key", t.id, "value", t.value));
            }
        }
        return obj("status", 1, "fileid", f.id, "thumbnail", thumbnailUrl(f), "downloadlink", downloadUrl(f),
                "createddate", f.createdDate, "description", f.description, "tags", tagArray);
    }

    private JSONObject tagsCreate(Map<String, String> p) {
        User u = user(p);
        Doc f = file(need(p, PARAMETERS.FILE_ID), u);
        Tag t = addTag(f, need(p, PARAMETERS.VALUE));
        return obj("status", 1, "tag_id", t.id);
    }

    private JSONObject tagsRename(Map<String, String> p) {
        User u = user(p);
        Doc f = file(need(p, PARAMETERS.FILE_ID), u);
        Tag t = tag(f, p.get(PARAMETERS.TAG_KEY), null);
        String value = need(p, PARAMETERS.VALUE);
        t.value = value;
        log(cabinets.get(f.cabinetId), "tags_renamed", obj("act_type_id", f.cabinetId, "act_drawer_id", drawerEmail(f.drawerId),
                "act_tag_id", t.id, "act_tmptag_id", "0", "act_tag_value", value));
        return obj("status", 1);
    }

    /** Removes one tag from one file, found by TAG_KEY or else by VALUE. */
    private JSONObject tagsDelete(Map<String, String> p) {
        User u = user(p);
        Doc f = file(need(p, PARAMETERS.FILE_ID), u);
        removeTag(f, tag(f, p.get(PARAMETERS.TAG_KEY), p.get(PARAMETERS.VALUE)));
        return obj("status", 1);
    }

    /**
     * FILE_ID and TAG_KEY are comma-joined lists of the same length. Files or tags not found are
     * skipped; it fails only if nothing was removed.
     */
    private JSONObject tagsDelete2(Map<String, String> p) {
        User u = user(p);
        String[] fileIds = need(p, PARAMETERS.FILE_ID).split(",");
        String[] keys = p.getOrDefault(PARAMETERS.TAG_KEY, "").split(",");
        int removed = 0;
        for (int i = 0; i < fileIds.length; i++) {
            Doc f = files.containsKey(fileIds[i]) ? file(fileIds[i], u) : null;
            Tag t = f == null ? null : findTag(f, i < keys.length ? keys[i] : null, p.get(PARAMETERS.VALUE));
            if (t != null) {
                removeTag(f, t);
                removed++;
            }
        }
        if (removed == 0) {
            throw new Refusal("Unknown tag");
        }
        return obj("status", 1);
    }

    private JSONObject tmpTagsCreate(Map<String, String> p) {
        User u = user(p);
        Cab c = cabinet(p, u);
        Drw d = drawerIn(c, need(p, PARAMETERS.DRAWER_ID));
        TempTag t = new TempTag();
        t.value = need(p, PARAMETERS.VALUE);
        t.id = String.valueOf(nextId++);
        t.cabinetId = c.id;
        t.drawerId = d.id;
        t.createdDate = now();
        tempTags.put(t.id, t);
        return obj("status", 1, "temp_tag_id", t.id);
    }

    private JSONObject tmpTagsRename(Map<String, String> p) {
        User u = user(p);
        TempTag t = tempTag(p, u, false);
        t.value = need(p, PARAMETERS.VALUE);
        log(cabinets.get(t.cabinetId), "tags_renamed", obj("act_type_id", t.cabinetId, "act_drawer_id", drawerEmail(t.drawerId),
                "act_tag_id", "", "act_tmptag_id", t.id, "act_tag_value", t.value));
        return obj("status", 1);
    }

    private JSONObject tmpTagsDelete(Map<String, String> p) {
        User u = user(p);
        TempTag t = tempTag(p, u, true);
        log(cabinets.get(t.cabinetId), "tags_removed", obj("act_type_id", t.cabinetId, "act_drawer_id", drawerEmail(t.drawerId),
                "act_file_id", "", "act_tag_id", "", "act_tmptag_id", t.id));
        tempTags.remove(t.id);
        return obj("status", 1);
    }

    // ---------------------------------------------------------------------------------------------
    // Look-ups and changes

    private static boolean has(Map<String, String> p, String name) {
        return p.get(name) != null && !p.get(name).isEmpty();
    }

    private static String need(Map<String, String> p, String name) {
        if (!has(p, name)) {
            throw new Refusal("Missing field " + name);
        }
        return p.get(name);
    }

    private User user(Map<String, String> p) {
        User u = users.get(need(p, PARAMETERS.USER_ID));
        if (u == null) {
            throw new Refusal("Unknown user");
        }
        return u;
    }

    /** The cabinet named by CABINET_ID, which the user must have a drawer in. */
    private Cab cabinet(Map<String, String> p, User u) {
        Cab c = cabinets.get(need(p, PARAMETERS.CABINET_ID));
        if (c == null) {
            throw new Refusal("Unknown cabinet");
        }
        memberOnly(c, u);
        return c;
    }

    private void memberOnly(Cab c, User u) {
        if (memberDrawer(c, u.email) == null) {
            throw new Refusal("Not allowed: you have no drawer in this cabinet");
        }
    }

    private boolean isOwner(Cab c, User u) {
        return c.ownerId.equals(u.id);
    }

    private void ownerOnly(Cab c, User u) {
        if (!isOwner(c, u)) {
            throw new Refusal("Only the cabinet owner can do this");
        }
    }

    /** A file of a cabinet the user has a drawer in. */
    private Doc file(String id, User u) {
        Doc f = files.get(id);
        if (f == null) {
            throw new Refusal("Unknown file");
        }
        memberOnly(cabinets.get(f.cabinetId), u);
        return f;
    }

    private Drw drawerIn(Cab c, String drawerId) {
        Drw d = drawers.get(drawerId);
        if (d == null || !d.cabinetId.equals(c.id)) {
            throw new Refusal("Unknown drawer");
        }
        return d;
    }

    private Drw memberDrawer(Cab c, String email) {
        for (Drw d : drawersOf(c)) {
            if (d.email.equalsIgnoreCase(email)) {
                return d;
            }
        }
        return null;
    }

    private List<Drw> drawersOf(Cab c) {
        List<Drw> list = new ArrayList<>();
        for (Drw d : drawers.values()) {
            if (d.cabinetId.equals(c.id)) {
                list.add(d);
            }
        }
        return list;
    }

    private List<Doc> filesOf(Cab c) {
        List<Doc> list = new ArrayList<>();
        for (Doc f : files.values()) {
            if (f.cabinetId.equals(c.id)) {
                list.add(f);
            }
        }
        return list;
    }

    private List<Tag> tagsOf(Doc f) {
        List<Tag> list = new ArrayList<>();
        for (Tag t : tags.values()) {
            if (t.fileId.equals(f.id)) {
                list.add(t);
            }
        }
        return list;
    }

    /** The file's tag with this key, or else the first with this value; null if none. */
    private Tag findTag(Doc f, String key, String value) {
        Tag t = tags.get(key);
        if (t != null && t.fileId.equals(f.id)) {
            return t;
        }
        for (Tag each : tagsOf(f)) {
            if (each.value.equals(value)) {
                return each;
            }
        }
        return null;
    }

    private Tag tag(Doc f, String key, String value) {
        Tag t = findTag(f, key, value);
        if (t == null) {
            throw new Refusal("Unknown tag");
        }
        return t;
    }

    /** The temp tag named by TAG_KEY, or else (when byValue) the one with VALUE in DRAWER_ID. */
    private TempTag tempTag(Map<String, String> p, User u, boolean byValue) {
        TempTag t = tempTags.get(p.getOrDefault(PARAMETERS.TAG_KEY, ""));
        if (t == null && byValue) {
            for (TempTag each : tempTags.values()) {
                if (each.drawerId.equals(p.get(PARAMETERS.DRAWER_ID)) && each.value.equals(p.get(PARAMETERS.VALUE))) {
                    t = each;
                }
            }
        }
        if (t == null) {
            throw new Refusal("Unknown tag");
        }
        memberOnly(cabinets.get(t.cabinetId), u);
        return t;
    }

    private String nameOf(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email) && u.name != null) {
                return u.name;
            }
        }
        return email;
    }

    private String drawerEmail(String drawerId) {
        return drawers.get(drawerId).email;
    }

    private Drw addDrawer(Cab c, String email, String role) {
        Drw d = new Drw();
        d.id = newId("d");
        d.cabinetId = c.id;
        d.email = email;
        d.role = role;
        d.createdDate = d.updatedDate = now();
        drawers.put(d.id, d);
        return d;
    }

    private Tag addTag(Doc f, String value) {
        Tag t = new Tag();
        t.id = newId("t");
        t.fileId = f.id;
        t.value = value;
        t.createdDate = now();
        tags.put(t.id, t);
        return t;
    }

    private void removeTag(Doc f, Tag t) {
        log(cabinets.get(f.cabinetId), "tags_removed", obj("act_type_id", f.cabinetId, "act_drawer_id", drawerEmail(f.drawerId),
                "act_file_id", f.id, "act_tag_id", t.id, "act_tmptag_id", "0"));
        tags.remove(t.id);
    }

    private void deleteFile(Doc f) {
        tags.values().removeIf(t -> t.fileId.equals(f.id));
        files.remove(f.id);
    }

    private void removeCabinet(Cab c) {
        log(c, "cd_removed", obj("act_type", "cabinet", "act_type_id", c.id));
        for (Doc f : filesOf(c)) {
            deleteFile(f);
        }
        tempTags.values().removeIf(t -> t.cabinetId.equals(c.id));
        drawers.values().removeIf(d -> d.cabinetId.equals(c.id));
        cabinets.remove(c.id);
    }

    /** Records a removal or rename for the cabinet's present members (before it takes effect). */
    private void log(Cab c, String section, JSONObject record) {
        Change ch = new Change();
        ch.time = now();
        ch.section = section;
        ch.cabinetId = c.id;
        ch.record = record;
        ch.audience = new HashSet<>();
        for (Drw d : drawersOf(c)) {
            ch.audience.add(d.email.toLowerCase());
        }
        changes.add(ch);
    }

    private String newId(String prefix) {
        return prefix + (nextId++);
    }

    private static String now() {
        return LocalDateTime.now().format(DATE_FORMAT);
    }

    /** True if date is at or after since; both are "yyyy-MM-dd HH:mm:ss", so text order works. */
    private static boolean newer(String date, String since) {
        return date.compareTo(since) >= 0;
    }

    // ---------------------------------------------------------------------------------------------
    // Reply shapes

    private JSONObject cabinetJson(Cab c) {
        return obj("cabinet_id", c.id, "cabinet_title", c.title, "cabinet_description", c.description, "cabinet_status", "1",
                "cabinet_createddate", c.createdDate, "cabinet_updateddate", c.updatedDate,
                "user_email", users.get(c.ownerId).email, "cabinet_user_id", c.ownerId);
    }

    /** Drawer in the app's SYNC_WEB shape (sync and CABINET_REFRESH). */
    private JSONObject drawerSyncJson(Drw d) {
        return obj("drawer_id", d.id, "drawer_name", nameOf(d.email), "drawer_email", d.email, "drawer_photo", "",
                "cabinet_id", d.cabinetId, "drawer_createddate", d.createdDate, "drawer_updateddate", d.updatedDate, "drawer_role", d.role);
    }

    /** Drawer in the app's NORMAL_WEB shape (CABINET_CREATE). */
    private JSONObject drawerNormalJson(Drw d) {
        return obj("id", d.id, "name", nameOf(d.email), "email", d.email, "photo", "", "cabinet_id", d.cabinetId,
                "drawer_createddate", d.createdDate, "drawer_updateddate", d.updatedDate, "role", d.role);
    }

    /** File in the app's SYNC_WEB shape, with its tags (each repeating file_id). */
    private JSONObject fileSyncJson(Doc f) {
        JSONArray tagArray = new JSONArray();
        for (Tag t : tagsOf(f)) {
            tagArray.put(obj("tag_id", t.id, "tag_value", t.value, "file_id", f.id));
        }
        // The app reads the description through Html.fromHtml, so markup characters are escaped
        String description = f.description.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return obj("file_id", f.id, "file_title", f.title, "file_description", description, "file_thumbnail", thumbnailUrl(f),
                "file_link", downloadUrl(f), "file_createddate", f.createdDate, "cabinet_id", f.cabinetId, "drawer_id", f.drawerId,
                "mime_type", f.mimeType, "status", "1", "tags", tagArray);
    }

    private String thumbnailUrl(Doc f) {
        return getBaseUrl() + "thumbnail/" + f.id;
    }

    private String downloadUrl(Doc f) {
        return getBaseUrl() + "drive/v2/files/" + f.id + "?alt=media";
    }

    /** A small grey page with a red band, made once. */
    private byte[] pdfThumbnail() throws IOException {
        if (pdfThumbnail == null) {
            BufferedImage image = new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(0, 0, 48, 64);
            g.setColor(new Color(200, 30, 30));
            g.fillRect(0, 40, 48, 12);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            pdfThumbnail = out.toByteArray();
        }
        return pdfThumbnail;
    }

    /** Builds a JSONObject from name/value pairs. */
    static JSONObject obj(Object... nameValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            put(o, (String) nameValues[i], nameValues[i + 1]);
        }
        return o;
    }

    /**
     * JSONObject.put, wrapped because Android's org.json (which may come first on a test class
     * path) declares a checked JSONException.
     */
    static JSONObject put(JSONObject o, String name, Object value) {
        try {
            return o.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
