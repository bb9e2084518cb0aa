package com.quavavan.mobi.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.quavavan.mobi.common.FilesUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a remote image in an ImageView and keeps it in a cache file. A cached file is shown at
 * once; otherwise the fallback image shows while the URL is downloaded into the cache file on a
 * background thread, and the result is shown if the view still wants that URL.
 */
public class ImageLoaderFiles {

    // Shared by all loaders, since one is created per adapter or info panel.
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);

    private Handler mHandler = new Handler(Looper.getMainLooper());
    // The URL each view last asked for, so a recycled row does not get an older image.
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private int mImageNotFound;

    public ImageLoaderFiles(Context context) {
    }

    public void setImageNotFound(int drawableRes) {
        mImageNotFound = drawableRes;
    }

    public void DisplayImage(final String url, final String cacheFilePath, final ImageView imageView) {
        imageViews.put(imageView, url);
        // A cache file that cannot be decoded is treated as missing and fetched again.
        Bitmap bitmap = new File(cacheFilePath).exists() ? BitmapFactory.decodeFile(cacheFilePath) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(mImageNotFound);
        if (url == null || url.length() == 0) {
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap downloaded = download(url, new File(cacheFilePath));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded != null && url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(downloaded);
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves the URL into the cache file and returns it decoded, or null on any failure. The bytes
     * go to a temporary file first, so a partly written file is never read as the cache.
     */
    private Bitmap download(String url, File cacheFile) {
        File tempFile = new File(cacheFile.getPath() + ".tmp");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            try {
                FilesUtils.writeStream(is, tempFile);
            } finally {
                is.close();
            }
            conn.disconnect();
            tempFile.renameTo(cacheFile);
            return BitmapFactory.decodeFile(cacheFile.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            tempFile.delete();
            return null;
        }
    }

}
