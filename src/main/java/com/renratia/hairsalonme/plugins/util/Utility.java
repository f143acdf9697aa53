/*
 * Static helpers for image handling. Drawables are read from the APK expansion zip, inside a
 * folder named after the screen's size class and density, and kept in DrawableCache so that
 * repeated lookups reuse one instance. Photo files are decoded at a power-of-two downsampling
 * chosen for a target size, then rotated by their EXIF orientation. Picked-image URIs are resolved
 * to a local path, or copied into a temp file when the provider gives no path and a network is
 * active. Small device and connectivity checks complete the set.
 */
package com.renratia.hairsalonme.plugins.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.plugin.AndroidResources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utility {

	/**
	 * Folder name memoized by getAPKExpansionTabletImagesFolder. Once set, later calls return it
	 * without looking at the activity's configuration again.
	 */
	static String APKExpansionTabletImagesFolder = null;
	
	/**
	 * Decodes only the file header (inJustDecodeBounds), so no pixels are allocated. It then fits
	 * those dimensions inside the default display's width and height with getScaledDimension.
	 */
	public static Size getScaledSize(Activity activity, String picturePath) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int screen_height = display.getHeight();
		int screen_width = display.getWidth();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picturePath, options);
		int image_height = options.outHeight;
		int image_width = options.outWidth;		
		return getScaledDimension(new Size(image_width, image_height), new Size(screen_width, screen_height));
	}

	
	
	/**
	 * Builds the same folder name as getAPKExpansionTabletImagesFolder and prints it, but does not
	 * store it in the static field.
	 */
	public static void debugScreenInfo (Activity activity) {
		String path = "drawable-";
		boolean large = (activity.getResources().getConfiguration().screenLayout
			    & Configuration.SCREENLAYOUT_SIZE_MASK) 
			    == Configuration.SCREENLAYOUT_SIZE_LARGE;
		if (large) 
			path+="large-";
		else
			path+="xlarge-";

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
		                               .getMetrics(metrics);
		if (metrics.densityDpi < 140)
			 path +=  "ldpi";
		else if (metrics.densityDpi < 200)
			path +=  "mdpi";
		else if (metrics.densityDpi < 280)
			path +=  "hdpi";
		else if (metrics.densityDpi < 400)
			path +=  "xhdpi";
		else
			path +=  "xxhdpi";		

		System.out.println("XXX Screen is "+path);
	}
	
	/**
	 * Returns a name such as "drawable-large-hdpi". The first result is cached, so every later
	 * lookup uses the size and density of the first activity passed in.
	 */
	public static String getAPKExpansionTabletImagesFolder(Activity activity) {
		
		
		// Cache hit: the activity argument is not consulted.
		if (APKExpansionTabletImagesFolder != null) return APKExpansionTabletImagesFolder;
		
		
		String path = "drawable-";
		boolean large = (activity.getResources().getConfiguration().screenLayout
			    & Configuration.SCREENLAYOUT_SIZE_MASK) 
			    == Configuration.SCREENLAYOUT_SIZE_LARGE;
		// Only SCREENLAYOUT_SIZE_LARGE gives "large-". Every other size class, including normal
		// and small, gives "xlarge-".
		if (large) 
			path+="large-";
		else
			path+="xlarge-";

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
		                               .getMetrics(metrics);
		// Thresholds on densityDpi: 120 gives ldpi, 160 mdpi, 240 hdpi, 320 xhdpi, and 400 or more
		// xxhdpi. For example, a large screen at 240 dpi yields "drawable-large-hdpi".
		if (metrics.densityDpi < 140)
			 path +=  "ldpi";
		else if (metrics.densityDpi < 200)
			path +=  "mdpi";
		else if (metrics.densityDpi < 280)
			path +=  "hdpi";
		else if (metrics.densityDpi < 400)
			path +=  "xhdpi";
		else
			path +=  "xxhdpi";
		APKExpansionTabletImagesFolder = path;
		return path;
	}

	/**
	 * Opens one entry of the expansion zip, passing the installed versionCode as the main version
	 * and -1 as the patch version. The caller owns the returned stream and must close it.
	 */
	public static InputStream getInputStreamAPKExpansion(String pathInsideZip, Context context) throws NameNotFoundException, IOException {
		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        int versionCode = pInfo.versionCode;

        ZipResourceFile expansionFIle = APKExpansionSupport.getAPKExpansionZipFile(context, versionCode, -1);
        return expansionFIle.getInputStream(pathInsideZip);
	}
	
	/**
	 * Preloads the face-mark screen's drawables. The background goes through
	 * loadDrawableFromAPKExpansion, so it is decoded again even when cached, though putDrawable
	 * keeps any earlier entry. The other entries reuse cached instances. The first exception stops
	 * the preload, and entries already put stay cached.
	 */
	public static void loadFaceMarkDrawableToCache(Activity activity) {

		try {
			DrawableCache.getInstance().putDrawable("bg_face_mark.png", Utility.loadDrawableFromAPKExpansion("bg_face_mark.png", activity));
			DrawableCache.getInstance().putDrawable("selected_mouth.png", Utility.getDrawableFromAPKExpansion("selected_mouth.png", activity));
			// Adds "mouth0_button.png" through "mouth3_button.png".
			for(int i = 0; i < 4; i++) {
				DrawableCache.getInstance().putDrawable("mouth"+i+"_button.png", Utility.getDrawableFromAPKExpansion("mouth"+i+"_button.png", activity));
			}
			DrawableCache.getInstance().putDrawable("bt_custom_pressed.png", Utility.getDrawableFromAPKExpansion("bt_custom_pressed.png", activity));
			DrawableCache.getInstance().putDrawable("bt_custom.png", Utility.getDrawableFromAPKExpansion("bt_custom.png", activity));
			DrawableCache.getInstance().putDrawable("bt_back_pressed.png", Utility.getDrawableFromAPKExpansion("bt_back_pressed.png", activity));
			DrawableCache.getInstance().putDrawable("bt_back.png", Utility.getDrawableFromAPKExpansion("bt_back.png", activity));
			DrawableCache.getInstance().putDrawable("bt_ok_pressed.png", Utility.getDrawableFromAPKExpansion("bt_ok_pressed.png", activity));
			DrawableCache.getInstance().putDrawable("bt_ok.png", Utility.getDrawableFromAPKExpansion("bt_ok.png", activity));
			DrawableCache.getInstance().putDrawable("footer2.png", Utility.getDrawableFromAPKExpansion("footer2.png", activity));

			DrawableCache.getInstance().putDrawable("eye_marker.png", Utility.getDrawableFromAPKExpansion("eye_marker.png", activity));
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Preloads the face-adjust screen's drawables in the same way. Keys it shares with
	 * loadFaceMarkDrawableToCache, such as "bt_back.png" and "footer2.png", are decoded only by
	 * whichever method runs first.
	 */
	public static void loadFaceAdjustDrawableToCache(Activity activity) {

		try {

			DrawableCache.getInstance().putDrawable("bg_face_shape.png", Utility.loadDrawableFromAPKExpansion("bg_face_shape.png", activity));
			DrawableCache.getInstance().putDrawable("selected_mouth.png", Utility.getDrawableFromAPKExpansion("selected_mouth.png", activity));
	
			// Adds "head_shape0.png" to "head_shape2.png" and "head0_button.png" to
			// "head2_button.png".
			for(int i = 0; i < 3; i++) {
				DrawableCache.getInstance().putDrawable("head_shape"+i+".png", Utility.getDrawableFromAPKExpansion("head_shape"+i+".png", activity));
				DrawableCache.getInstance().putDrawable("head"+i+"_button.png", Utility.getDrawableFromAPKExpansion("head"+i+"_button.png", activity));
			}
			
			DrawableCache.getInstance().putDrawable("bt_custom_pressed.png", Utility.getDrawableFromAPKExpansion("bt_custom_pressed.png", activity));
			DrawableCache.getInstance().putDrawable("bt_custom.png", Utility.getDrawableFromAPKExpansion("bt_custom.png", activity));
			
			DrawableCache.getInstance().putDrawable("bt_back_pressed.png", Utility.getDrawableFromAPKExpansion("bt_back_pressed.png", activity));
			DrawableCache.getInstance().putDrawable("bt_back.png", Utility.getDrawableFromAPKExpansion("bt_back.png", activity));
			
			DrawableCache.getInstance().putDrawable("bt_next_pressed.png", Utility.getDrawableFromAPKExpansion("bt_next_pressed.png", activity));
			DrawableCache.getInstance().putDrawable("bt_next.png", Utility.getDrawableFromAPKExpansion("bt_next.png", activity));
			
			DrawableCache.getInstance().putDrawable("footer2.png", Utility.getDrawableFromAPKExpansion("footer2.png", activity));
			
			
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Cache-aware lookup keyed by file name. On a miss it loads and stores the drawable. If the
	 * load returns null, null is stored under the key, so every later call loads again, and
	 * because the key already exists, putDrawable never replaces that null.
	 */
	public static Drawable getDrawableFromAPKExpansion(String fileName, Activity activity) throws NameNotFoundException, IOException {
		Drawable d = DrawableCache.getInstance().getDrawable(fileName);
		if (d == null) {
			d = Utility.loadDrawableFromAPKExpansion(fileName, activity);
			DrawableCache.getInstance().putDrawable(fileName, d);
		} 
		return d;
	}
	
	/**
	 * Builds the zip path from the folder and file name, for example
	 * "drawable-large-hdpi/bt_ok.png", and names the drawable source "apk_ex_bt_ok_png".
	 */
	public static Drawable loadDrawableFromAPKExpansion(String fileName, Activity activity) throws NameNotFoundException, IOException {
		String expansionFolderPath = Utility.getAPKExpansionTabletImagesFolder(activity);
		InputStream bitMapStream = Utility.getInputStreamAPKExpansion(expansionFolderPath+ "/"+fileName, activity);
		Drawable d = Drawable.createFromStream(bitMapStream, "apk_ex_"+(fileName.replace('.', '_'))) ;
		bitMapStream.close();
		return d;
	}
	

	/**
	 * True for large or xlarge layouts; small and normal give false.
	 */
	public static boolean isTablet(Context context) {
	    boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}
	

	
	/**
	 * Shrinks the image to fit the boundary while keeping its aspect ratio, and never enlarges it.
	 * For 4000x3000 inside 1280x800, the width step gives 1280x960. Because 960 exceeds 800, the
	 * height step gives 800 and a width of 800*4000/3000 = 1066 after integer division. Images
	 * already inside the boundary come back unchanged.
	 */
	public static Size getScaledDimension(Size imgSize, Size boundary) {

	    int original_width = imgSize.getWidth();
	    int original_height = imgSize.getHeight();
	    int bound_width = boundary.getWidth();
	    int bound_height = boundary.getHeight();
	    int new_width = original_width;
	    int new_height = original_height;

	    // first check if we need to scale width
	    if (original_width > bound_width) {
	        //scale width to fit
	        new_width = bound_width;
	        //scale height to maintain aspect ratio
	        new_height = (new_width * original_height) / original_width;
	    }

	    // then check if we need to scale even with the new height
	    if (new_height > bound_height) {
	        //scale height to fit instead
	        new_height = bound_height;
	        //scale width to maintain aspect ratio
	        new_width = (new_height * original_width) / original_height;
	    }

	    return new Size(new_width, new_height);
	}
	
	/**
	 * Any IOException from reading the EXIF data reaches the caller, and the degree is logged.
	 */
	public static float getJPEGOrientationDegree(File imgFile) throws IOException {
		ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
		String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
		float degree = getDegree(orientation);
		Log.d("DEBUG", "Orientation = " + degree);
		return degree;
	}

	/**
	 * Maps the EXIF orientation strings "6", "3" and "8" to 90, 180 and 270. Any other value,
	 * including null, yields 0.
	 */
	private static float getDegree(String exifOrientation) {
		float degree = 0;
		if ("6".equals(exifOrientation))
			degree = 90;
		else if ("3".equals(exifOrientation))
			degree = 180;
		else if ("8".equals(exifOrientation))
			degree = 270;
		return degree;
	}
	
	/**
	 * With degree 0 the same Bitmap instance is returned. Otherwise a new, filtered bitmap is
	 * created, whose width and height swap for 90 or 270.
	 */
	public static Bitmap createRotatedBitmap(Bitmap bm, float degree) {
		Bitmap result = bm;
		if (degree != 0) {

			Matrix matrix = new Matrix();
			matrix.preRotate(degree);
			result = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
					matrix, true);
		} 
		return result;
	}
	
	/**
	 * The crop rectangle is read from bm in unrotated coordinates, and the rotation is applied to
	 * that region. With degree 0 the matrix stays identity, so the result is a plain crop.
	 */
	public static Bitmap createRotatedBitmap(Bitmap bm, float degree, int left, int top, int width, int height) {
		Matrix matrix = new Matrix();
		if (degree != 0) {
			matrix.preRotate(degree);
			Bitmap.createBitmap(bm, left, top, width, height, matrix, true);
		}  
		Log.d("DEBUG", "Create rotate="+degree+" crop="+left+","+top+","+width+","+height);
		return Bitmap.createBitmap(bm, left, top, width, height, matrix, true);
	}


	
	/**
	 * Creates the file or truncates an existing one. Try-with-resources closes the stream even
	 * when compress throws.
	 */
	public static void writeBitMapToPath(Bitmap bmp, String path) throws IOException {
		File file = new File(path);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Always JPEG at quality 100, whatever the path's extension. Failures reach the
			// caller.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}
	
	/**
	 * Picks a power-of-two sample size from the header dimensions only. For 90 or 270 the width
	 * and height swap, so the limits apply to the displayed orientation. Example: a 4000x3000 file
	 * at 90 degrees with a request of 1280x800 gives halves of 2000 (height) and 1500 (width). The
	 * loop doubles to 2, then stops because 1500/2 = 750 is not above 1280. The result is 2,
	 * decoding 2000x1500, which still covers the request.
	 */
	public static int calculateInSampleSize( File imgFile, int imageOrientationDegree, int reqWidth, int reqHeight) {
	   //--- First decode with inJustDecodeBounds = true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
	    
	    
	    
	    // Raw height and width of image
	    boolean swapWidthHeight = (imageOrientationDegree == 90 || imageOrientationDegree == 270);
	    final int height = swapWidthHeight ? options.outWidth : options.outHeight; 
	    final int width = swapWidthHeight ? options.outHeight :  options.outWidth;
	    int inSampleSize = 1;

	    // An image already within both limits keeps a sample size of 1.
	    if (height > reqHeight || width > reqWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	            Log.d("DEBUG", "DEBUG: width/samplesize = "+(halfWidth / inSampleSize)+" required Width = "+reqWidth);
	            Log.d("DEBUG", "DEBUG: height/samplesize = "+(halfHeight / inSampleSize)+" required Height = "+reqHeight);
	        }
	    }
	    Log.d("DEBUG","DEBUG: inSampleSize = "+inSampleSize);
	    return inSampleSize;
	}

	
	/**
	 * Decodes the file downsampled toward the screen size from ScreenSizeUtility, then rotates it
	 * upright. If EXIF reading fails, degree stays 0 and the image is returned as decoded. If the
	 * stream cannot be opened, bitmap remains null.
	 */
	public static Bitmap getBitmap(File imgFile, Activity activity) {
		Bitmap bitmap = null;
		Uri actualUri = Uri.fromFile(imgFile);

		float degree = 0;
		try {
			degree = getJPEGOrientationDegree(imgFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Display display = activity.getWindowManager().getDefaultDisplay();
		Size size = ScreenSizeUtility.getScreenSize(display);
		int width = size.getWidth();
		int height = size.getHeight();
		int sampleSize = calculateInSampleSize(imgFile,Math.round(degree), width, height);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A 16 KB scratch buffer for the decoder.
		options.inTempStorage = new byte[16 * 1024];
		options.inSampleSize = sampleSize;
		ContentResolver cr = activity.getContentResolver();
		// The file is read through the content resolver using a file URI, and the stream closes
		// automatically.
		try (InputStream input = cr.openInputStream(actualUri)) {
			bitmap = BitmapFactory.decodeStream(
					input, null, options);
		} catch (IOException e) {
			e.printStackTrace();
		}


		// Rotating after downsampling means only the smaller bitmap is copied.
		if (degree != 0) {
			bitmap = createRotatedBitmap(bitmap, degree);
		}

		return bitmap;
	}
	

	/**
	 * Same decode-and-rotate path as the screen-sized variant, but the caller supplies the target
	 * width and height.
	 */
	public static Bitmap getBitmap(File imgFile, Size reqSize, Activity activity) {
		Bitmap bitmap = null;
		Uri actualUri = Uri.fromFile(imgFile);

		float degree = 0;
		try {
			degree = getJPEGOrientationDegree(imgFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		int width = reqSize.getWidth();
		int height = reqSize.getHeight();
		int sampleSize = calculateInSampleSize(imgFile,Math.round(degree), width, height);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTempStorage = new byte[16 * 1024];
		options.inSampleSize = sampleSize;
		ContentResolver cr = activity.getContentResolver();
		try (InputStream input = cr.openInputStream(actualUri)) {
			bitmap = BitmapFactory.decodeStream(
					input, null, options);
		} catch (IOException e) {
			e.printStackTrace();
		}


		if (degree != 0) {
			bitmap = createRotatedBitmap(bitmap, degree);
		}

		return bitmap;
	}
	

	
	
	/**
	 * Asks the content provider for MediaStore's DATA column. Returns null for a null uri or when
	 * no cursor or an empty one comes back. The activity manages the cursor.
	 */
	public static String getLocalPath(Activity activity, Uri uri) {
		String filePath = null;
		if (uri == null) return null;
		String[] projection = { MediaStore.Images.Media.DATA };

		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);

		if (cursor != null) {
			// getColumnIndexOrThrow throws IllegalArgumentException when the returned cursor has
			// no DATA column.
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst())
				filePath = cursor.getString(column_index);
		}
		return filePath;
	}
	
	/**
	 * Returns the provider's local path when it has one. Otherwise it checks connectivity first
	 * and throws NotOnlineException before creating any file. It then copies the content byte for
	 * byte into a new "picked_picture*.png" temp file, whatever the actual format. The caller owns
	 * that file.
	 */
	public static String getImagePath(Activity activity, Uri uri) throws IOException, NotOnlineException {
		String localPath = getLocalPath(activity, uri);
		if(localPath == null) {
			if (!isOnline(activity)) 
				throw new NotOnlineException();
			File temp = File.createTempFile("picked_picture", ".png");
			try (InputStream input = activity.getContentResolver().openInputStream(uri);
					FileOutputStream fos = new FileOutputStream(temp)) {
				byte[] buffer = new byte[1024];
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				int length = input.read(buffer);
				while(length != -1) {
				    fos.write(buffer, 0, length);
				    length = input.read(buffer);
				}
			}
			localPath = temp.getAbsolutePath();
		} 
		
		return localPath;
	}
		

	/**
	 * True only when the "uses_apk_expansion" boolean resource is set and the screen is large or
	 * xlarge.
	 */
	public static boolean isUsingImagesAPKExpansion(Activity activity) {
	
		boolean expansionSetting = AndroidResources.getBoolean(activity, "uses_apk_expansion");
		boolean isTablet = Utility.isTablet(activity);
	
		return expansionSetting && isTablet;
	
	}

	/**
	 * A network that is connecting counts as online. With no active network, getActiveNetworkInfo
	 * returns null, and the result is false.
	 */
	public static boolean isOnline(Activity activity) {
		ConnectivityManager cm =
		        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Both Build fields are upper-cased before the substring checks, so case differences do not
	 * matter. The method is true only when both match.
	 */
	public static boolean isNotUpdateFooter(Activity activity) {
		return(Build.MODEL.toUpperCase().contains("NEXUS 7") && Build.MANUFACTURER.toUpperCase().contains("ASUS"));
	}
	
}
