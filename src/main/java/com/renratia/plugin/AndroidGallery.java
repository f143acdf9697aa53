package com.renratia.plugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Adds image files to the device's gallery.
 */
public class AndroidGallery {
    private static final String TAG = AndroidGallery.class.getSimpleName();

    /**
     * Copies the image at path into the gallery album named album, under a name made of prefix and
     * the time.
     */
    public static void SavePhoto(Activity activity, String path, String prefix, String album) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, prefix + "_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + album);

        ContentResolver resolver = activity.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            Files.copy(new File(path).toPath(), out);
        } catch (IOException e) {
            Log.e(TAG, "Failed to add " + path + " to the gallery", e);
        }
    }
}
