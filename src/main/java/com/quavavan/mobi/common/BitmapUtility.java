package com.quavavan.mobi.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers: decode and encode, scale down, and download a Drive document.
 */
public class BitmapUtility {

    /**
     * Longest side, in pixels, of a scaled bitmap.
     */
    private static final int MAX_SIDE = 1024;

    /**
     * Decodes image bytes; null when they are null or cannot be decoded.
     */
    public static Bitmap getImage(byte[] image) {
        if (image == null)
            return null;
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * The bitmap as PNG bytes; null for a null bitmap.
     */
    public static byte[] getBytes(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Scales the bitmap down so its longest side is at most MAX_SIDE, keeping the aspect ratio.
     * A smaller bitmap comes back as it is; null stays null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        if (longest <= MAX_SIDE)
            return bitmap;
        float ratio = (float) MAX_SIDE / longest;
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Downloads the content of Drive file fileId into saveTo with the OAuth token. Returns true
     * when the reply was 200 and the file was written.
     *
     * @throws FilesUtils.FileNotFoundException when Drive replies 404 (the file is gone)
     */
    public static boolean getBitmapFromURL(File saveTo, String fileId, String accessToken) throws IOException {
        URL url = new URL(RestApi.GOOGLE_API_URL + "drive/v2/files/" + fileId + "?alt=media");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);

            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND)
                throw new FilesUtils.FileNotFoundException("Drive file not found: " + fileId);
            if (code != HttpURLConnection.HTTP_OK)
                return false;

            InputStream in = connection.getInputStream();
            try {
                FilesUtils.writeStream(in, saveTo);
            } finally {
                in.close();
            }
            return saveTo.exists();
        } finally {
            connection.disconnect();
        }
    }
}
