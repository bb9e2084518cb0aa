package com.quavavan.mobi.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * HTTP helper for the app's own REST server (form POSTs) and for the Google REST APIs (GETs with
 * a Bearer token).
 */
public class RestApi {

    /**
     * Base address of the app's REST server, with a trailing separator. The system property
     * "quavavan.server" overrides it.
     */
    public static String SERVER_URL = System.getProperty("quavavan.server", "http://127.0.0.1:8765/");

    /**
     * Base address of the Google REST APIs (Drive content download), with a trailing separator.
     * The system property "quavavan.googleapis" overrides it.
     */
    public static String GOOGLE_API_URL = System.getProperty("quavavan.googleapis", "https://www.googleapis.com/");

    /**
     * API key appended as "key=" to the Gmail REST URLs. A placeholder: set a real key for a
     * release build.
     */
    public static final String GOOGLE_API_KEY = "GOOGLE_API_KEY_PLACEHOLDER";

    private static final String CHARSET = "UTF-8";

    /**
     * The server calls, each with its path under SERVER_URL.
     */
    public enum METHODS {
        USER_CREATE("user/create"),
        SYNC_ACCOUNT("sync/account"),
        CABINET_CREATE("cabinet/create"),
        CABINET_RENAME("cabinet/rename"),
        CABINET_DELETE("cabinet/delete"),
        CABINET_REFRESH("cabinet/refresh"),
        DRAWER_CREATE("drawer/create"),
        DRAWER_DELETE("drawer/delete"),
        FILE_RENAME("file/rename"),
        FILE_DELETE("file/delete"),
        FILE_DELETE_2("file/delete2"),
        UPLOAD_NEW_FILE("file/upload"),
        UPLOAD_NEW_FILE_2("file/upload2"),
        EDIT_DESCRIPTION("file/description"),
        TAGS_CREATE("tags/create"),
        TAGS_RENAME("tags/rename"),
        TAGS_DELETE("tags/delete"),
        TAGS_DELETE_2("tags/delete2"),
        TMP_TAGS_CREATE("tmptags/create"),
        TMP_TAGS_RENAME("tmptags/rename"),
        TMP_TAGS_DELETE("tmptags/delete");

        private final String path;

        METHODS(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * POST field names sent to the server.
     */
    public static class PARAMETERS {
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

    /**
     * Full server address of a call.
     */
    public static String createURI(METHODS method) {
        return SERVER_URL + method.getPath();
    }

    /**
     * Sends the params as a UTF-8 form POST and returns the reply body, also for an error status.
     * Null values go as empty fields. Returns null when the reply has no body.
     */
    public static String getDataFromURL(String uri, List<NameValuePair> params) throws IOException {
        byte[] body = encodeParams(params).getBytes(CHARSET);

        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
                out.flush();
            } finally {
                out.close();
            }

            return readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * GETs the url with the OAuth token as a Bearer header and returns the reply body, also for
     * an error status. Returns null when the reply has no body.
     */
    public static String getDataFromURLGET(String url, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", "Bearer " + token);

            return readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * name=value pairs joined with '&', both URL-encoded.
     */
    private static String encodeParams(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (NameValuePair param : params) {
                if (param == null || param.getName() == null)
                    continue;
                if (sb.length() > 0)
                    sb.append('&');
                sb.append(URLEncoder.encode(param.getName(), CHARSET));
                sb.append('=');
                if (param.getValue() != null)
                    sb.append(URLEncoder.encode(param.getValue(), CHARSET));
            }
        }
        return sb.toString();
    }

    /**
     * Reads the body of the reply: the input stream for a 2xx status, else the error stream.
     */
    private static String readBody(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        InputStream in = (code >= 200 && code < 300) ? connection.getInputStream() : connection.getErrorStream();
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            if (bos.size() == 0)
                return null;
            return bos.toString(CHARSET);
        } finally {
            in.close();
        }
    }
}
