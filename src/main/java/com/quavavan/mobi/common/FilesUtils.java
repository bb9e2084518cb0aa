package com.quavavan.mobi.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

/**
 * Local storage: the app's base folder, file copy, rename and read, bitmap save, the gallery
 * scan and the download check.
 */
public class FilesUtils {

    /**
     * Folder under the external storage root where "Save to gallery" puts images.
     */
    public static final String IMAGE_PICTURES_DIR = Environment.DIRECTORY_PICTURES + File.separator + "QuavaVan";

    /**
     * Thrown when a document no longer exists on the remote side.
     */
    public static class FileNotFoundException extends RuntimeException {
        public FileNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * The app's base folder, without a trailing separator: the external files folder when
     * available, else the internal files folder. Created if missing.
     */
    public static String getMemoryPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        if (!dir.exists())
            dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * File path behind a content or file Uri. Falls back to the Uri's path when the media store
     * has no data column for it.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null)
            return null;
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.MediaColumns.DATA};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    if (Utility.isNotNull(path))
                        return path;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return uri.getPath();
    }

    /**
     * Copies the file src to dst, creating dst's parent folders. Every caller copies one file.
     */
    public static void copyDirectory(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            writeStream(in, dst);
        } finally {
            in.close();
        }
    }

    /**
     * Writes all that the stream gives into file, creating its parent folders. The caller closes
     * the stream.
     */
    public static void writeStream(InputStream in, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Writes the bitmap as "dir + name + .png" (dir ends with a separator), creating dir.
     * Returns the file, or null when it could not be written.
     */
    public static File saveBitmapImage(Bitmap bitmap, String dir, String name) {
        if (bitmap == null)
            return null;
        try {
            File folder = new File(dir);
            if (!folder.exists())
                folder.mkdirs();
            File file = new File(dir + name + ".png");
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            return file.exists() ? file : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The whole content of a file.
     */
    public static byte[] readBytesFromFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += read;
            }
            if (offset < bytes.length)
                throw new IOException("Could not read the whole file " + file.getName());
            return bytes;
        } finally {
            in.close();
        }
    }

    /**
     * Asks the media scanner to add a saved file to the gallery.
     */
    public static void refreshGallery(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * True when the document of this id is in dir (dir ends with a separator), as .png or .pdf.
     */
    public static boolean isDownloaded(String dir, String fileId) {
        return new File(dir + fileId + ".png").exists() || new File(dir + fileId + ".pdf").exists();
    }

    /**
     * Renames "dir + oldId + .png" to "dir + newId + .png".
     */
    public static boolean renameFile(String dir, String oldId, String newId) {
        return renameFileNew(dir, oldId + ".png", newId + ".png");
    }

    /**
     * Renames "dir + oldName" to "dir + newName"; the names carry their extension.
     */
    public static boolean renameFileNew(String dir, String oldName, String newName) {
        File oldFile = new File(dir + oldName);
        if (!oldFile.exists())
            return false;
        return oldFile.renameTo(new File(dir + newName));
    }
}
