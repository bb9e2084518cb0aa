/*
 * Host shadow, not app code: Robolectric answers MediaStore.Images.Media.getBitmap with a blank
 * 100x100 bitmap whatever the Uri. This gives it Android's behaviour instead: it opens the Uri's
 * stream, decodes it with BitmapFactory and closes it. robolectric.properties registers it for
 * every run (the tests, AppStart and any run of the app).
 */
package com.quavavan.mobi;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class MediaStoreShadow {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        InputStream input = resolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            input.close();
        }
    }
}
