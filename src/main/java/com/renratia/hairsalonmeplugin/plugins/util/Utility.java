/*
 * Static helpers for the plugin's Android screens. One group loads drawables into the shared
 * DrawableCache singleton and picks a density folder name, which is kept in a static field after
 * the first call. Another group turns a picked image into a bitmap: getImagePath copies a content
 * Uri into the cache directory, and getBitmap then reads the file's EXIF orientation. It computes
 * a power-of-two sample size against the screen or a requested size, decodes the image and rotates
 * it upright. The rest handle size scaling, connectivity checks and device checks.
 */
package com.renratia.hairsalonmeplugin.plugins.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utility {
    private static final String TAG = Utility.class.getSimpleName();

    /**
     * Return the image size that fit onto screen.
     */
    public static Size getScaledSize(AppCompatActivity activity, String url) {
        // Takes the display size and the image's own pixel size, then lets getScaledDimension
        // shrink the image to fit. The image is decoded with inJustDecodeBounds, which reads only
        // its dimensions and allocates no pixel memory.
        Display display = activity.getWindowManager().getDefaultDisplay();
        int screenHeight = display.getHeight();
        int screenWidth = display.getWidth();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, bounds);
        int rawHeight = bounds.outHeight;
        int rawWidth = bounds.outWidth;
        Size originalSize = new Size(rawWidth, rawHeight);
        Size screenSize = new Size(screenWidth, screenHeight);
        return getScaledDimension(originalSize, screenSize);
    }

    public static void logDebug(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    /**
     * Only prints a label to standard output and returns nothing. A large screen layout gets the
     * prefix "drawable-large-", and every other layout gets "drawable-xlarge-".
     */
    public static void debugScreenInfo(AppCompatActivity activity) {
        boolean isTablet = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE;

        String dimenResourcePrefix;
        if (isTablet) {
            dimenResourcePrefix = "drawable-large-";
        } else {
            dimenResourcePrefix = "drawable-xlarge-";
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        String detected = null;

        // The dpi buckets are <140 ldpi, <200 mdpi, <280 hdpi, <400 xhdpi, and anything else
        // xxhdpi. For example, 320 dpi gives xhdpi.
        if (metrics.densityDpi < 140) {
            detected = "ldpi";
        } else if(metrics.densityDpi < 200) {
            detected = "mdpi";
        } else if(metrics.densityDpi < 280) {
            detected = "hdpi";
        } else if(metrics.densityDpi < 400) {
            detected = "xhdpi";
        } else {
            detected = "xxhdpi";
        }
        dimenResourcePrefix = dimenResourcePrefix + detected;

        System.out.println("XXX Screen is " + dimenResourcePrefix);
    }

    /**
     * Caches the first folder name worked out. After that, every call returns it unchanged,
     * whatever activity is passed.
     */
    static String APKExpansionTabletImagesFolder = null;
    public static String getAPKExpansionTabletImagesFolder(AppCompatActivity activity) {
        if (APKExpansionTabletImagesFolder != null) {
            return APKExpansionTabletImagesFolder;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        String detected = null;

        // Uses the same dpi buckets as debugScreenInfo, except that 400 dpi and above also maps to
        // xhdpi. For example, 480 dpi gives "drawable-xhdpi".
        if (metrics.densityDpi < 140) {
            detected = "ldpi";
        } else if(metrics.densityDpi < 200) {
            detected = "mdpi";
        } else if(metrics.densityDpi < 280) {
            detected = "hdpi";
        } else if(metrics.densityDpi < 400) {
            detected = "xhdpi";
        } else {
            detected = "xhdpi";
        }

        String folder = "drawable-" + detected;

        APKExpansionTabletImagesFolder = folder;
        return APKExpansionTabletImagesFolder;
    }

    // content path is the relative path to the Resource
    public static InputStream getInputStreamAPKExpansion(String contentPath, Context context)
            throws PackageManager.NameNotFoundException, IOException {
        // The app's own version code is passed as the main expansion version, so the zip opened
        // matches the installed build. The result is a stream for the entry at contentPath inside
        // that zip.
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
        ZipResourceFile apkExpansionFile =
                APKExpansionSupport.getAPKExpansionZipFile(context, pi.versionCode, -1);
        return apkExpansionFile.getInputStream(contentPath);
    }

    /**
     * Load the face mark drawables into the cache.
     */
    public static void loadFaceMarkDrawableToCache(AppCompatActivity activity) {
        try {
            // The background is loaded directly, while the other images go through
            // getDrawableFromAPKExpansion, which checks the cache first. putDrawable keeps the
            // first value stored under a name, so calling this again replaces nothing. If one load
            // throws, the rest are skipped, but the entries already stored stay in the cache.
            DrawableCache.getInstance().putDrawable("bg_face_mark.png", loadDrawableFromAPKExpansion("bg_face_mark.png", activity));
            DrawableCache.getInstance().putDrawable("selected_mouth.png", getDrawableFromAPKExpansion("selected_mouth.png", activity));
            // Covers the four names mouth0_button.png through mouth3_button.png.
            for (int i = 0; i < 4; i++) {
                DrawableCache.getInstance().putDrawable("mouth" + i + "_button.png", getDrawableFromAPKExpansion("mouth" + i + "_button.png", activity));
            }
            DrawableCache.getInstance().putDrawable("bt_custom_pressed.png", getDrawableFromAPKExpansion("bt_custom_pressed.png", activity));
            DrawableCache.getInstance().putDrawable("bt_custom.png", getDrawableFromAPKExpansion("bt_custom.png", activity));
            DrawableCache.getInstance().putDrawable("bt_back_pressed.png", getDrawableFromAPKExpansion("bt_back_pressed.png", activity));
            DrawableCache.getInstance().putDrawable("bt_back.png", getDrawableFromAPKExpansion("bt_back.png", activity));
            DrawableCache.getInstance().putDrawable("bt_ok_pressed.png", getDrawableFromAPKExpansion("bt_ok_pressed.png", activity));
            DrawableCache.getInstance().putDrawable("bt_ok.png", getDrawableFromAPKExpansion("bt_ok.png", activity));
            DrawableCache.getInstance().putDrawable("footer2.png", getDrawableFromAPKExpansion("footer2.png", activity));
            DrawableCache.getInstance().putDrawable("eye_marker.png", getDrawableFromAPKExpansion("eye_marker.png", activity));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern as loadFaceMarkDrawableToCache, but for the face-shape screen.
     * Names shared with that method, such as selected_mouth.png and footer2.png, are loaded only
     * once across both methods.
     */
    public static void loadFaceAdjustDrawableToCache(AppCompatActivity activity) {
        try {
            DrawableCache.getInstance().putDrawable("bg_face_shape.png", loadDrawableFromAPKExpansion("bg_face_shape.png", activity));
            DrawableCache.getInstance().putDrawable("selected_mouth.png", getDrawableFromAPKExpansion("selected_mouth.png", activity));
            // Loads head_shape0 to head_shape3 and head0_button to head3_button, eight entries in
            // all.
            for (int i = 0; i < 4; i++) {
                DrawableCache.getInstance().putDrawable("head_shape" + i + ".png", getDrawableFromAPKExpansion("head_shape" + i + ".png", activity));
                DrawableCache.getInstance().putDrawable("head" + i + "_button.png", getDrawableFromAPKExpansion("head" + i + "_button.png", activity));
            }
            DrawableCache.getInstance().putDrawable("bt_custom_pressed.png", getDrawableFromAPKExpansion("bt_custom_pressed.png", activity));
            DrawableCache.getInstance().putDrawable("bt_custom.png", getDrawableFromAPKExpansion("bt_custom.png", activity));
            DrawableCache.getInstance().putDrawable("bt_back_pressed.png", getDrawableFromAPKExpansion("bt_back_pressed.png", activity));
            DrawableCache.getInstance().putDrawable("bt_back.png", getDrawableFromAPKExpansion("bt_back.png", activity));
            DrawableCache.getInstance().putDrawable("bt_next_pressed.png", getDrawableFromAPKExpansion("bt_next_pressed.png", activity));
            DrawableCache.getInstance().putDrawable("bt_next.png", getDrawableFromAPKExpansion("bt_next.png", activity));
            DrawableCache.getInstance().putDrawable("footer2.png", getDrawableFromAPKExpansion("footer2.png", activity));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the drawable resource, using the cache when it is already loaded.
     */
    public static Drawable getDrawableFromAPKExpansion(String resourceName, AppCompatActivity activity) throws PackageManager.NameNotFoundException, IOException {
        // The cache is checked first, so a drawable already stored is returned without loading it
        // again. Only a miss loads the drawable and stores it under resourceName.
        Drawable drawable = DrawableCache.getInstance().getDrawable(resourceName);
        if (drawable == null) {
            drawable = loadDrawableFromAPKExpansion(resourceName, activity);
            DrawableCache.getInstance().putDrawable(resourceName, drawable);
        }
        return drawable;
    }

    public static Drawable loadDrawable(String resourceName, Activity activity) throws PackageManager.NameNotFoundException, IOException {
        Resources res = activity.getResources();
        // Resource names carry no file extension: "eye_marker.png" is the drawable eye_marker.
        int id = res.getIdentifier(resourceName.replaceFirst("\\.[^.]*$", ""), "drawable", activity.getPackageName());
        return ContextCompat.getDrawable(activity, id);
    }

    /**
     * Despite the name, this only calls loadDrawable, so the drawable comes from the app's
     * packaged drawable resources and not from an expansion zip.
     */
    public static Drawable loadDrawableFromAPKExpansion(String resourceName, AppCompatActivity activity) throws PackageManager.NameNotFoundException, IOException {
        return loadDrawable(resourceName, activity);
    }

    /**
     * Always returns false, and the activity argument is ignored.
     */
    public static boolean isUsingImagesAPKExpansion(AppCompatActivity activity) {
        return false;
    }

    /**
     * True for both the large and the xlarge screen-layout size classes. Any smaller class, or an
     * undefined size, gives false.
     */
    public static boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Fits the original size inside the screen size while keeping its aspect ratio, and never
     * scales the image up. Integer division truncates the results.
     */
    public static Size getScaledDimension(Size original, Size screen) {
        int original_width = original.getWidth();
        int original_height = original.getHeight();
        int screen_width = screen.getWidth();
        int screen_height = screen.getHeight();

        int final_width = 0;
        int final_height = 0;
        // Width is handled first. Example: 2000x1500 on a 1080x1920 screen becomes width 1080 and
        // height 1080*1500/2000 = 810, which already fits the height.
        if (original_width > screen_width) {
            final_width = screen_width;
            final_height = final_width * original_height / original_width;
        } else {
            final_width = original_width;
            final_height = original_height;
        }

        // Height is handled second, for images that are too tall. Example: 800x3000 on 1080x1920
        // keeps width 800 at first, then height becomes 1920 and width 1920*800/3000 = 512.
        if (final_height > screen_height) {
            final_height = screen_height;
            final_width = final_height * original_width / original_height;
        }

        Size result = new Size(final_width, final_height);
        return result;
    }

    public static float getJPEGOrientationDegree(File img)
            throws IOException {
        // Reads the EXIF orientation tag from the file and converts it to a clockwise angle in
        // degrees.
        ExifInterface exif = new ExifInterface(img.getAbsolutePath());
        String attr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        float angle = getDegree(attr);
        Log.d("DEBUG", "Orientation = " + angle);
        return angle;
    }

    /**
     * EXIF orientation values 6, 3 and 8 map to 90, 180 and 270 degrees. Any other value,
     * including a missing tag (null), gives 0.
     */
    private static float getDegree(String exifOrientationTag) {
        if ("6".equals(exifOrientationTag)) {
            return 90;
        } else if ("3".equals(exifOrientationTag)) {
            return 180;
        } else if ("8".equals(exifOrientationTag)) {
            return 270;
        }
        return 0.0f;
    }

    public static Bitmap createRotatedBitmap(Bitmap bitmap, float degree) {
        // With a degree of 0 the same bitmap instance is returned. Otherwise a new, filtered,
        // rotated bitmap is made, and at 90 or 270 degrees its width and height are swapped.
        if (degree != 0) {
            Matrix m = new Matrix();
            m.preRotate(degree);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), m,
                    true);
        }
        return bitmap;
    }

    public static Bitmap createRotatedBitmap(
            Bitmap bitmap, float degree, int x, int y,
            int cropWith, int cropHeight) {
        // The matrix stays the identity unless a rotation is requested, so with a degree of 0 the
        // result is a plain crop of the given region.
        Matrix m = new Matrix();
        if (degree != 0) {
            m.preRotate(degree);
            Bitmap bmp = Bitmap.createBitmap(bitmap, x, y,
                    cropWith, cropHeight, m,
                    true);
        }
        Log.d("DEBUG", "Create rotate=" + degree
                + " crop=" + x + "," + y + "," + cropWith
                + "," + cropHeight);
        // The crop rectangle is given in the source bitmap's coordinates before rotation. It must
        // lie inside the bitmap.
        Bitmap cropped = Bitmap.createBitmap(bitmap, x, y,
                cropWith, cropHeight, m,
                true);
        return cropped;
    }

    public static void writeBitMapToPath(Bitmap bitmap, String path) throws IOException {
        File resultFileJPEGPath = new File(path);
        // Try-with-resources closes the stream even if compress throws. Any existing file at the
        // path is overwritten.
        try (FileOutputStream out = new FileOutputStream(resultFileJPEGPath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);//后两个参数是质量和输出流
        }
    }

    public static int calculateInSampleSize(File file,
                                            int degree, int requiredWidth, int requiredHeight) {
        // Only the image bounds are decoded, to get its raw size without loading any pixels.
        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(),
                bitmapFactoryOptions);
        int inSampleSize = 1;
        // At 90 or 270 degrees the raw width and height are swapped, so the size compared against
        // the target is the size after rotation.
        boolean swapScale = degree == 90 || degree == 270;
        // Raw height and width of image
        int height = swapScale ? bitmapFactoryOptions.outWidth :
                bitmapFactoryOptions.outHeight;
        int width = swapScale ? bitmapFactoryOptions.outHeight :
                bitmapFactoryOptions.outWidth;

        // An image that already fits the target in both dimensions keeps a sample size of 1.
        if (height > requiredHeight || width > requiredWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > requiredHeight
                    && (halfWidth / inSampleSize) > requiredWidth) {
                // Example: a 3000x4000 image at 90 degrees gives width 4000 and height 3000 after
                // the swap, then halves of 1500 and 2000. Against a target of 1080 by 1920, both
                // 2000>1920 and 1500>1080 hold, so the size doubles to 2. The next test,
                // 1000>1920, fails, so the result is 2.
                inSampleSize *= 2;
                Log.d("DEBUG", "DEBUG: width/samplesize = "+(halfWidth/inSampleSize)+" required Width = "+requiredWidth);
                Log.d("DEBUG", "DEBUG: height/samplesize = "+ (halfHeight/inSampleSize)+" required Height = "+requiredHeight);
            }
        }
        Log.d("DEBUG", "DEBUG: inSampleSize = " + inSampleSize);
        return inSampleSize;
    }

    public static Bitmap getBitmap(File file, AppCompatActivity activity) {
        Bitmap bitmap = null;
        Uri imagePath = Uri.fromFile(file);

        //Get orientation:
        float orientation = 0;
        try {
            // If the EXIF data cannot be read, the orientation stays 0 and the image is decoded
            // without rotation.
            orientation = Utility.getJPEGOrientationDegree(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The screen size is the target, and calculateInSampleSize swaps the image's dimensions
        // first when the image is rotated by 90 or 270 degrees.
        Size screenSize = ScreenSizeUtility.getScreenSize(activity.getWindowManager().getDefaultDisplay());
        int screenWidth = screenSize.getWidth();
        int screenHeight = screenSize.getHeight();
        int inSampleSize = calculateInSampleSize(file,
                Math.round(orientation), screenWidth, screenHeight);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Gives the decoder a 16 KB scratch buffer. A sample size of N keeps about one pixel in N
        // along each axis.
        options.inTempStorage = new byte[16 * 1024];
        options.inSampleSize = inSampleSize;
        try (InputStream inputStream = activity.getContentResolver().openInputStream(imagePath)) {
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The rotation runs after decoding, so it works on the smaller sampled bitmap. If opening
        // the stream failed, bitmap is still null at this point.
        if (orientation != 0) {
            bitmap = Utility.createRotatedBitmap(bitmap, orientation);
        }
        return bitmap;
    }

    /**
     * Same steps as the screen-sized getBitmap, but the sample size is computed against
     * desiredSize instead of the display.
     */
    public static Bitmap getBitmap(File file, Size desiredSize, AppCompatActivity activity) {
        Bitmap bitmap = null;
        Uri imagePath = Uri.fromFile(file);

        //Get orientation:
        float orientation = 0;
        try {
            orientation = Utility.getJPEGOrientationDegree(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int desiredWidth = desiredSize.getWidth();
        int desiredHeight = desiredSize.getHeight();
        int inSampleSize = calculateInSampleSize(file,
                Math.round(orientation), desiredWidth, desiredHeight);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = new byte[16 * 1024];
        options.inSampleSize = inSampleSize;
        try (InputStream inputStream = activity.getContentResolver().openInputStream(imagePath)) {
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (orientation != 0) {
            bitmap = Utility.createRotatedBitmap(bitmap, orientation);
        }
        return bitmap;
    }

    public static String getImagePath(AppCompatActivity activity, Uri uri) throws IOException, NotOnlineException {
        String imagePath = null;

        // Names the copy after the current time down to milliseconds, with a .png suffix. The
        // bytes are copied unchanged, whatever their real format.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_hhmmssSSS");
        String tempname = formatter.format(new Date()) + ".png";
        logDebug(TAG, "getImagePath(" + uri.toString() + ") -> tempname: " + tempname);

        File theTempFile = new File(activity.getCacheDir(), tempname);
        // createNewFile is called only when the file is missing. If it reports failure, an
        // IOException is thrown before any copy starts.
        if (!theTempFile.exists() && !theTempFile.createNewFile()) {
            throw new IOException("Failed to create file, path: " + activity.getCacheDir().getAbsolutePath() + ", filename: " + tempname);
        }
        // Streams the Uri's content into the temp file in 1 KB chunks until read returns -1. Both
        // streams are closed by try-with-resources.
        try (InputStream inputStream = activity.getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(theTempFile)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            // A failed copy is logged and passed on, so no partial file is returned.
            logDebug(TAG, "Did crash, dammit! uri: " + uri.toString() + ", tempname: " + tempname + ". Exception: " + e.getMessage());
            throw e;
        }

        // The path returned is absolute and inside the activity's cache directory.
        imagePath = theTempFile.getAbsolutePath();

        return imagePath;
    }

    public static boolean isOnline(AppCompatActivity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isOnline = false;
        // Returns true only when the connectivity service exists, an active network is reported,
        // and that network is connected or connecting. Every other case gives false.
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.isConnectedOrConnecting()) {
                    isOnline = true;
                }
            }
        }
        return isOnline;
    }

    public static boolean shouldUpdateFooter(){
        // Upper-cases both build strings, so the match ignores case. The result is false only when
        // the model and the manufacturer both contain the literals checked here, and true on every
        // other device.
        return !(Build.MODEL.toUpperCase().contains("NEXUS 7")
                && Build.MANUFACTURER.toUpperCase().contains("ASUS"));
    }

}
