/*
 * Stand-in for Gmail's REST API (v1: list messages, get a message, get an attachment), serving a
 * folder of .eml files instead of a mailbox. Part of StandInServer, which keeps its data in memory
 * while it runs; the folder is only read, again on every request, so mails added later show up.
 */
package com.quavavan.mobi.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jakarta.mail.Header;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import static com.quavavan.mobi.standin.StandInServer.obj;
import static com.quavavan.mobi.standin.StandInServer.put;

/**
 * The mailbox: one message per .eml file, its id (and thread id) made from the file name, e.g.
 * "invoice-2.eml" gives "invoice-2". Part ids follow Gmail ("" for the message, "0", "1", "1.0"
 * below it); a part with a file name gets the attachment id "att" + its part id.
 */
class MailFolder {

    private final File dir;
    private final Session session = Session.getInstance(new Properties());

    MailFolder(File dir) {
        this.dir = dir;
    }

    /**
     * GET messages?q=...: the ids of the messages, newest first. Understands the two search terms
     * the app sends, "after:yyyy/MM/dd" and "filename:pdf" (quotes around q are ignored).
     */
    JSONObject list(String q) throws Exception {
        Date after = null;
        boolean pdfOnly = false;
        for (String term : (q == null ? "" : q.replace("\"", "")).trim().split("\\s+")) {
            if (term.startsWith("after:")) {
                after = new SimpleDateFormat("yyyy/MM/dd").parse(term.substring("after:".length()));
            } else if (term.equalsIgnoreCase("filename:pdf")) {
                pdfOnly = true;
            }
        }
        List<Object[]> found = new ArrayList<>();
        for (Map.Entry<String, File> entry : files().entrySet()) {
            MimeMessage m = parse(entry.getValue());
            Date date = dateOf(m, entry.getValue());
            if ((after == null || !date.before(after)) && (!pdfOnly || hasPdf(m))) {
                found.add(new Object[] {entry.getKey(), date});
            }
        }
        found.sort((a, b) -> ((Date) b[1]).compareTo((Date) a[1]));
        JSONObject reply = obj("resultSizeEstimate", found.size());
        if (!found.isEmpty()) {
            JSONArray messages = new JSONArray();
            for (Object[] each : found) {
                messages.put(obj("id", each[0], "threadId", each[0]));
            }
            put(reply, "messages", messages);
        }
        return reply;
    }

    /** GET messages/<id>: the message resource (format=full), or null if there is no such mail. */
    JSONObject message(String id) throws Exception {
        File file = files().get(id);
        if (file == null) {
            return null;
        }
        MimeMessage m = parse(file);
        return obj("id", id, "threadId", id, "labelIds", new JSONArray().put("INBOX"),
                "internalDate", String.valueOf(dateOf(m, file).getTime()), "sizeEstimate", file.length(),
                "payload", part(m, ""));
    }

    /** GET messages/<id>/attachments/<attachmentId>: size and base64url data, or null. */
    JSONObject attachment(String id, String attachmentId) throws Exception {
        File file = files().get(id);
        if (file == null || !attachmentId.startsWith("att")) {
            return null;
        }
        Part p = find(parse(file), "", attachmentId.substring("att".length()));
        if (p == null) {
            return null;
        }
        byte[] data = bytes(p);
        return obj("size", data.length, "data", Base64.getUrlEncoder().encodeToString(data));
    }

    /** The .eml files of the folder by message id, in name order. */
    private Map<String, File> files() {
        Map<String, File> map = new LinkedHashMap<>();
        File[] list = dir == null ? null : dir.listFiles((d, name) -> name.toLowerCase().endsWith(".eml"));
        if (list != null) {
            Arrays.sort(list);
            for (File f : list) {
                String name = f.getName().substring(0, f.getName().length() - ".eml".length());
                map.put(name.replaceAll("[^A-Za-z0-9-]", "-"), f);
            }
        }
        return map;
    }

    private MimeMessage parse(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return new MimeMessage(session, in);
        }
    }

    /** The Date header, or the file's time when there is none. */
    private static Date dateOf(MimeMessage m, File file) throws Exception {
        Date date = m.getSentDate();
        return date != null ? date : new Date(file.lastModified());
    }

    private static boolean hasPdf(Part p) throws Exception {
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                if (hasPdf(mp.getBodyPart(i))) {
                    return true;
                }
            }
            return false;
        }
        String name = fileName(p);
        return p.isMimeType("application/pdf") || name.toLowerCase().endsWith(".pdf");
    }

    /** One MessagePart in Gmail's shape: partId, mimeType, filename, headers, body, parts. */
    private static JSONObject part(Part p, String partId) throws Exception {
        JSONArray headers = new JSONArray();
        for (Enumeration<Header> e = p.getAllHeaders(); e.hasMoreElements(); ) {
            Header h = e.nextElement();
            headers.put(obj("name", h.getName(), "value", MimeUtility.decodeText(MimeUtility.unfold(h.getValue()))));
        }
        String mimeType = new ContentType(p.getContentType()).getBaseType().toLowerCase();
        String fileName = fileName(p);
        JSONObject o = obj("partId", partId, "mimeType", mimeType, "filename", fileName, "headers", headers);
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            JSONArray parts = new JSONArray();
            for (int i = 0; i < mp.getCount(); i++) {
                parts.put(part(mp.getBodyPart(i), partId.isEmpty() ? String.valueOf(i) : partId + "." + i));
            }
            put(o, "body", obj("size", 0));
            put(o, "parts", parts);
        } else {
            byte[] data = bytes(p);
            if (fileName.isEmpty()) {
                put(o, "body", obj("size", data.length, "data", Base64.getUrlEncoder().encodeToString(data)));
            } else {
                put(o, "body", obj("attachmentId", "att" + partId, "size", data.length));
            }
        }
        return o;
    }

    /** The part with this id below p (whose own id is partId). */
    private static Part find(Part p, String partId, String wanted) throws Exception {
        if (partId.equals(wanted)) {
            return p;
        }
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                Part found = find(mp.getBodyPart(i), partId.isEmpty() ? String.valueOf(i) : partId + "." + i, wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String fileName(Part p) throws Exception {
        String name = p.getFileName();
        return name == null ? "" : MimeUtility.decodeText(name);
    }

    /** The part's content with its transfer encoding undone. */
    private static byte[] bytes(Part p) throws Exception {
        try (InputStream in = p.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
