/*
 * Lets the user place two eye markers and a mouth marker on a face bitmap, then saves a cropped
 * face image and the markers' normalised offsets for the calling screen. onCreate reads the intent
 * extras, decodes the image, derives a screen scale factor and computes reference marker points.
 * It keeps those points unless detected positions are supplied and both eyes lie close enough to
 * them. Dragging a marker goes through onTouch and guardMarkerPosition, which hold each marker
 * within a scaled radius of its reference point and move the magnifier with it. OK runs
 * finishMarkFace, which writes a JPEG and info.txt before returning RESULT_OK, while back and the
 * back key return the original inputs with RESULT_CANCELED.
 */
package com.renratia.hairsalonmeplugin.activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renratia.hairsalonmeplugin.R;
import com.renratia.hairsalonmeplugin.activity.base.MusicEnabledActivity;
import com.renratia.hairsalonmeplugin.activity.view.FooterButtonView;
import com.renratia.hairsalonmeplugin.activity.view.MagnifierView;
import com.renratia.hairsalonmeplugin.plugins.util.DrawableCache;
import com.renratia.hairsalonmeplugin.plugins.util.ScreenSizeUtility;
import com.renratia.hairsalonmeplugin.plugins.util.Size;
import com.renratia.hairsalonmeplugin.plugins.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The activity itself is the touch listener for all three marker views, so onTouch tells them
 * apart only through the view it is handed.
 */
public class FaceMarkActivity extends MusicEnabledActivity implements View.OnTouchListener {
	private static final String TAG = FaceMarkActivity.class.getSimpleName();

	/*
	 * constant
	 */
	final int EYE_MARKER_BASE_SIZE = 50;
	final int MAGNIFIER_BASE_SIZE = 37;
	
	final int MOUTH_MARKER_BASE_WIDTH = 111;
	final int MOUTH_MARKER_BASE_HEIGHT = 57;

    /**
     * Radius in reference units that a marker may stray from its reference point;
     * guardMarkerPosition and canPutMarkerAt multiply it by useFct, so with useFct 3.75 the limit
     * is 123.75 pixels.
     */
    final double MAX_DISTANCE = 33f;
    
    /*
	 * view
	 */
	ViewGroup faceMarkRootView = null;
    ImageView faceMarkView = null;
    ImageView bgFaceMarkView = null;
    ImageView eyeLMarkerView = null;
    ImageView eyeRMarkerView = null;
	ImageView mouthMarkerView = null;
	MagnifierView magnifierView = null;

	/*
	 * data
	 */
	// input
	Bitmap faceBitmap = null;
	String face_img_path = "";
	float[] transformMat = null;
	float FaceAdjustActivity_initialSize = 0;
	int caller_code = 0;
	String face_mark_path = "";
	// output
	String final_face_path = "";
	/**
	 * These start as reference positions and may be replaced by detected ones in onCreate; after
	 * that the markers' layout margins, not these fields, hold the live positions that
	 * finishMarkFace reads.
	 */
	int eyeL_x, eyeR_x, mouth_x, eyeL_y, eyeR_y, mouth_y;
	/**
	 * Each starts as a marker centre and is shifted to the marker's top-left corner in onCreate
	 * once marker sizes are known, so drag checks can compare it directly with layout margins.
	 */
	Point eyeL_original, eyeR_original, mouth_original;
	int faceWidth, faceHeight;
	// helpers
	float[] scaleFct = new float[2];
	float useFct = 0; // larger of the horizontal and vertical scale factors
	
	int eye_marker_w, eye_marker_h;
	int mouth_marker_w, mouth_marker_h;
	/**
	 * Chooses the vertical eye reference offset in finishMarkFace and names the saved JPEG, so
	 * saving again for the same index overwrites that file.
	 */
	int selectedHeadIndex = 0;
	/**
	 * Gap between the raw touch point and the marker's margins, captured on ACTION_DOWN so the
	 * marker keeps its grab offset while moving.
	 */
	private int _xDelta;
	private int _yDelta;
	
	MediaPlayer soundBtnPressed = null;
	
	/*
	 * mouth selection
	 */
	final int mouthCount = 4;
	FooterButtonView[] mouthSelectButtons = new FooterButtonView[mouthCount];
	Drawable[] mouthMarkerDrawable = new Drawable[mouthCount];
	/**
	 * Index of the mouth drawable in use; it becomes the last line of info.txt.
	 */
	int mouthIndex = 0;
	ImageView footer = null;
	ImageButton btBack = null;
	ImageButton btOK = null;
	
	/*
	 * event listeners
	 */
	View.OnClickListener mouthSelectedListener = view -> {
		// Finds the index of the clicked footer button by comparing it with each stored button;
		// the sound plays only when a match is found.
		for(int i = 0; i < mouthCount; i++) {
			if(view.equals(mouthSelectButtons[i])) {
				soundBtnPressed.start();
				selectMouth(i);
			}
		}
	};
	
	/* === Activity Lifecycle === */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_face_mark);

		/*
		 * get data from caller
		 */
		Intent callerIntent = getIntent();
		face_img_path = callerIntent.getStringExtra("face_img_path");

		transformMat = callerIntent.getFloatArrayExtra("transform_matrix");
		FaceAdjustActivity_initialSize = callerIntent.getFloatExtra("initialSize", 0);
		face_mark_path = callerIntent.getStringExtra("face_mark_path");
		selectedHeadIndex = callerIntent.getIntExtra("head_index", 0);
		caller_code = callerIntent.getIntExtra("caller_code", 0);

		// set bitmap from disk to save memory
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and no alpha channel, halving memory compared with
		// ARGB_8888 for the opaque face photo.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		faceBitmap = BitmapFactory.decodeFile(face_mark_path, options);

		/*
		 * find views
		 */
		bgFaceMarkView = (ImageView)findViewById(R.id.bgFaceMarkView);
		faceMarkRootView = (ViewGroup) findViewById(R.id.faceMarkRootView);
		faceMarkView = (ImageView) findViewById(R.id.faceMarkView);
		faceMarkView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        faceMarkView.setImageBitmap(faceBitmap);
        
        mouthMarkerDrawable[0] = getResources().getDrawable(R.drawable.mouth0_marker);
        mouthMarkerDrawable[1] = getResources().getDrawable(R.drawable.mouth1_marker);
        mouthMarkerDrawable[2] = getResources().getDrawable(R.drawable.mouth2_marker);
        mouthMarkerDrawable[3] = getResources().getDrawable(R.drawable.mouth3_marker);
        
        /*
         * mouth selection listeners and initial mouth selection
         */
        mouthSelectButtons[0] = (FooterButtonView) findViewById(R.id.btSelectMouth0);
        mouthSelectButtons[0].setOnClickListener(mouthSelectedListener);
        
        mouthSelectButtons[1] = (FooterButtonView) findViewById(R.id.btSelectMouth1);
        mouthSelectButtons[1].setOnClickListener(mouthSelectedListener);
        
        mouthSelectButtons[2] = (FooterButtonView) findViewById(R.id.btSelectMouth2);
        mouthSelectButtons[2].setOnClickListener(mouthSelectedListener);
        
        mouthSelectButtons[3] = (FooterButtonView) findViewById(R.id.btSelectMouth3);
        mouthSelectButtons[3].setOnClickListener(mouthSelectedListener);

		// The bitmap size must be read before calculateMarkerOriginalPoint, which also depends on
		// useFct, so calculateScaleFactor has to run first.
		faceWidth = faceBitmap.getWidth();
		faceHeight = faceBitmap.getHeight();

		/*
		 * calculate scale
		 */
		calculateScaleFactor();

		/*
		 * calculate marker original point
		 */
		calculateMarkerOriginalPoint();

		/*
		 * initialize marker views
		 */
		eyeLMarkerView = new ImageView(this);
		eyeRMarkerView = new ImageView(this);
		mouthMarkerView = new ImageView(this);

		boolean isFaceLocationDetected = callerIntent.getBooleanExtra("face_detected", false);
		if (isFaceLocationDetected) {
			Utility.logDebug(TAG, "Face - Got face position");

			Point eyeL = new Point();
			Point eyeR = new Point();
			Point mouth = new Point();

			eyeL.set(callerIntent.getIntExtra("eyeL_x", 0), callerIntent.getIntExtra("eyeL_y", 0));
			eyeR.set(callerIntent.getIntExtra("eyeR_x", 0), callerIntent.getIntExtra("eyeR_y", 0));
			mouth.set(callerIntent.getIntExtra("mouth_x", 0), callerIntent.getIntExtra("mouth_y", 0));

			// check if detected position is not too far from the standard position
			if (canPutMarkerAt(eyeL, eyeL_original)
					&& canPutMarkerAt(eyeR, eyeR_original)) {
				eyeL_x = eyeL.x;
				eyeL_y = eyeL.y;

				eyeR_x = eyeR.x;
				eyeR_y = eyeR.y;

                // Both eyes passed the distance check; the detected mouth is not checked but
                // pulled onto the allowed circle around its reference point, which is still a
                // centre point at this moment.
                Point guard_point = guardMarkerPosition(mouthMarkerView, mouth.x, mouth.y);
                Utility.logDebug(TAG, "Face - Guarded mouth x:" + mouth.x + "=>" + guard_point.x + " y:" + mouth.y + "=>" + guard_point.y);
                mouth_x = guard_point.x;
                mouth_y = guard_point.y;
            }
		}

		// Draw eyeL
		eyeLMarkerView.setImageDrawable(getResources().getDrawable(R.drawable.eye_marker));

		// Markers scale with the screen, e.g. 50 times a useFct of 3.75 gives 187.5, which rounds
		// to 188 pixels.
		eye_marker_w = Math.round(EYE_MARKER_BASE_SIZE * useFct);
		eye_marker_h = Math.round(EYE_MARKER_BASE_SIZE * useFct);

		RelativeLayout.LayoutParams eyeLMarkerLayoutParams = new RelativeLayout.LayoutParams(eye_marker_w, eye_marker_h);

		// Margins place the top-left corner, so half the marker size is subtracted to centre it on
		// the chosen point.
		eyeLMarkerLayoutParams.leftMargin = eyeL_x - eye_marker_w / 2;
		eyeLMarkerLayoutParams.topMargin = eyeL_y - eye_marker_h / 2;

		// The reference point is moved the same way so that it matches the top-left margins
		// guardMarkerPosition receives during drags.
		eyeL_original.x -= eye_marker_w / 2;
		eyeL_original.y -= eye_marker_h / 2;

		eyeLMarkerView.setLayoutParams(eyeLMarkerLayoutParams);
		eyeLMarkerView.setOnTouchListener(this);
		faceMarkRootView.addView(eyeLMarkerView);

		// Draw eyeR
		eyeRMarkerView.setImageDrawable(getResources().getDrawable(R.drawable.eye_marker));

		RelativeLayout.LayoutParams eyeRMarkerLayoutParams = new RelativeLayout.LayoutParams(eye_marker_w, eye_marker_h);

		eyeRMarkerLayoutParams.leftMargin = eyeR_x - eye_marker_w / 2;
		eyeRMarkerLayoutParams.topMargin = eyeR_y - eye_marker_h / 2;

		eyeR_original.x -= eye_marker_w / 2;
		eyeR_original.y -= eye_marker_h / 2;

		eyeRMarkerView.setLayoutParams(eyeRMarkerLayoutParams);
		eyeRMarkerView.setOnTouchListener(this);
		faceMarkRootView.addView(eyeRMarkerView);

		// Draw mouth
		mouth_marker_w = Math.round(MOUTH_MARKER_BASE_WIDTH * useFct);
		mouth_marker_h = Math.round(MOUTH_MARKER_BASE_HEIGHT * useFct);

		RelativeLayout.LayoutParams mouthMarkerLayoutParams = new RelativeLayout.LayoutParams(mouth_marker_w, mouth_marker_h);
		mouthMarkerLayoutParams.leftMargin = mouth_x - mouth_marker_w / 2;
		mouthMarkerLayoutParams.topMargin = mouth_y - mouth_marker_h / 2;

		mouth_original.x -= mouth_marker_w / 2;
		mouth_original.y -= mouth_marker_h / 2;

		mouthMarkerView.setLayoutParams(mouthMarkerLayoutParams);
		// Must run after mouthMarkerView exists; with mouthIndex still 0, the first button is
		// cleared and then set active.
		selectMouth(0); //setting initial mouth
		mouthMarkerView.setOnTouchListener(this);
		faceMarkRootView.addView(mouthMarkerView);

		btBack = (ImageButton) findViewById(R.id.btBack);
		btBack.setOnClickListener(view -> {
            soundBtnPressed.start();
            cancelMarkFace();});

		btOK = (ImageButton) findViewById(R.id.btOK);
		btOK.setOnClickListener(view -> {
			soundBtnPressed.start();
			finishMarkFace();
		});

		magnifierView = (MagnifierView) findViewById(R.id.magnifierView);
		magnifierView.bringToFront();

		// The magnifier radius uses only the horizontal scale factor, not useFct.
		int magRadius = Math.round(scaleFct[0] * MAGNIFIER_BASE_SIZE);
		magnifierView.setRadius(magRadius);
		
		// Assigned last; the click listeners that use it only fire after onCreate has returned.
		soundBtnPressed = prepareSoundEffect("ui_button_pressed.ogg");
	}
	
	/**
	 * The source file is removed once the screen is done with it; a screen recreated after a
	 * configuration change or process restore decodes it again.
	 */
	@Override
	protected void onDestroy() {
		if (isFinishing()) {
			File faceMarkFile = new File(face_mark_path);
			faceMarkFile.delete();
		}
		// The player is released on every destroy, including recreation, because onCreate prepares
		// a new one.
		soundBtnPressed.release();
		super.onDestroy();
	}

	private MediaPlayer prepareSoundEffect(String filePath) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		
		 try {
		    	// The sound is read from the APK assets through a file descriptor with offset and
		    	// length, since asset files are not plain files on disk.
		    	AssetFileDescriptor afd = getAssets().openFd(filePath);
		    	mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		    	afd.close();
		    	mediaPlayer.setVolume(1.0f, 1.0f);
				mediaPlayer.prepare();
		 } catch (IOException e) {
			// On failure the error is printed and the unprepared player is still returned.
			e.printStackTrace();
		 }
		 
		 return mediaPlayer;
	}

    private boolean canPutMarkerAt(Point pointToCheck, Point originalPoint) {
        // The check is strict, so a detected point exactly at the limit is rejected.
        boolean canPut = getDistance(originalPoint, pointToCheck) < MAX_DISTANCE * useFct;
        Utility.logDebug(TAG, "Face - canPutMarkerAt (" + pointToCheck.x + "," + pointToCheck.y + ") = " + canPut);
        return canPut;
    }

	private void calculateScaleFactor() {
		@SuppressWarnings("deprecation")
		Size displaySize = ScreenSizeUtility.getScreenSize(getWindowManager().getDefaultDisplay());
		Utility.logDebug(TAG, "Width: " + displaySize.getWidth() + " Height: " + displaySize.getHeight());
		// Factors relate the screen to a 384 by 512 reference layout; a 1080 by 1920 screen gives
		// 2.8125 and 3.75, and useFct takes 3.75.
		scaleFct[0] = displaySize.getWidth() / 384f;
		scaleFct[1] = displaySize.getHeight() / 512f;
		useFct = Math.max(scaleFct[0], scaleFct[1]);
	}

	@Override
	public void onBackPressed() {
		// The back key takes the same path as the back button, so the caller always receives its
		// original inputs on cancel.
		cancelMarkFace();
	}
	
	/**
	 * Returns an ARGB_8888 copy cut to a circle whose diameter is the bitmap width, centred in the
	 * bitmap, with transparent pixels outside it.
	 */
	public Bitmap getCroppedBitmap(Bitmap bitmap) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
	            bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);
	    
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    
	    paint.setAntiAlias(true);
	    // The canvas is first cleared to fully transparent so that the area outside the circle has
	    // zero alpha.
	    canvas.drawARGB(0, 0, 0, 0);
    	paint.setColor(0xFF424242);
	    canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
	    		bitmap.getWidth() / 2, paint);

	    // SRC_IN keeps source pixels only where the circle already drew opaque pixels; the
	    // circle's colour itself is discarded.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);
	   
	    return output;
	}

	private float saveFinalFaceBitmap(float mouthCenterY) {
		int faceSize = faceBitmap.getWidth();
		// Places the square crop relative to the mouth, e.g. width 320 and mouth centre y 400 give
		// a top of 400 minus 214, that is 186.
		int topOfMarkArea = Math.round(mouthCenterY - (faceSize * 214f / 320f));
		// The crop is a square as wide as the face bitmap and starts at row 0 when the computed
		// top is negative.
		Bitmap final_face_bitmap = Bitmap.createBitmap(faceBitmap, 0, Math.max(0, topOfMarkArea), faceSize, faceSize);

		String fileName = selectedHeadIndex + ".jpg";

		/*
		 * save final_face_bitmap
		 */
		FileOutputStream fos = null;
		try {
			File outputFile = new File(getBaseContext().getCacheDir(), fileName);
			fos = new FileOutputStream(outputFile);
			final_face_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			// The path is set only after a successful write, so it stays empty on failure, which
			// finishMarkFace treats as having no result.
			final_face_path = outputFile.getPath();
		} catch (Exception e) {
			Utility.logDebug(TAG, "Exception while saving final face bitmap. " + e.getMessage());
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (Exception e) {
			}
		}

		return topOfMarkArea;
	}

	private void cancelMarkFace() {
		/*
		 * cancel face mark, return face_img_path to caller
		 */
		Intent resultIntent = new Intent();
		// Echoes every input extra back so the calling screen can restore its earlier state.
		resultIntent.putExtra("face_img_path", face_img_path);
		resultIntent.putExtra("transform_matrix", transformMat);
		resultIntent.putExtra("initialSize", FaceAdjustActivity_initialSize);
		resultIntent.putExtra("head_index", selectedHeadIndex);
		resultIntent.putExtra("caller_code", caller_code);

		setResult(RESULT_CANCELED, resultIntent);
		// cleanup
		finish();
	}

	private void calculateMarkerOriginalPoint() {
		final int Default_face_bitmap_width = 384;
		final int Default_face_bitmap_height = 512;

		// Half the amount by which the scaled reference layout exceeds the bitmap, e.g. 384 times
		// 3.75 is 1440, and with a 1080-pixel-wide face this gives 180, which maps reference
		// coordinates into bitmap coordinates.
		int offScreenX = Math.round((Default_face_bitmap_width * useFct - faceWidth) / 2);
		int offScreenY = Math.round((Default_face_bitmap_height * useFct - faceHeight) / 2);
		Utility.logDebug(TAG, " Face - offScreenX: " + offScreenX + " offScreenY:" + offScreenY);

		// Required mouthX, mouthY
		mouth_original = new Point();
		// The mouth is centred horizontally on the bitmap itself rather than placed from the
		// reference layout; integer division drops any half pixel.
		mouth_x = Math.round(faceWidth / 2);
		mouth_y = Math.round(270 * useFct) - offScreenY;
		mouth_original.x = mouth_x;
		mouth_original.y = mouth_y;

		// Required eyeL_x, eyeL_y
		eyeL_original = new Point();
		// Reference x 143 with useFct 3.75 and offScreenX 180 gives round(536.25) minus 180, that
		// is 356.
		eyeL_x = Math.round(143 * useFct) - offScreenX;
		eyeL_y = Math.round(160 * useFct) - offScreenY;
		eyeL_original.x = eyeL_x;
		eyeL_original.y = eyeL_y;

		// Required eyeR_x, eyeR_y
		eyeR_original = new Point();
		eyeR_x = Math.round(241 * useFct) - offScreenX;
		eyeR_y = Math.round(160 * useFct) - offScreenY;
		eyeR_original.x = eyeR_x;
		eyeR_original.y = eyeR_y;
	}

	private void finishMarkFace() {
		Utility.logDebug(TAG, "finishMarkFace()");

		/*
		 * Write x,y values to info.txt
		 */
		RelativeLayout.LayoutParams mouthMarkerLayoutParams = (RelativeLayout.LayoutParams) mouthMarkerView.getLayoutParams();
		// The centre is recovered from the top-left margin plus half the marker size, undoing the
		// offset applied in onCreate.
		float mouthCenterX = (mouthMarkerLayoutParams.leftMargin + mouth_marker_w / 2);
		float mouthCenterY = (mouthMarkerLayoutParams.topMargin + mouth_marker_h / 2);
		float topOfMarkArea = saveFinalFaceBitmap(mouthCenterY);
		// Without the face file there is no result; the screen stays open, as face adjust does.
		if (final_face_path.isEmpty()) {
			return;
		}

		// Horizontal mouth offset from the bitmap centre as a fraction of the width, scaled by
		// minus 0.8; width 320 and centre x 180 give 20 divided by 320 times minus 0.8, that is
		// minus 0.05.
		float mx = (mouthCenterX - faceWidth / 2) / faceWidth * -.8f;
		// The vertical mouth offset is always written as 0.
		float my = 0;

		// reference eye positions relative to the face width
		float x = faceWidth * 111f / 320f;

		// The eye reference height depends on the head: with width 320, head 0 gives 107 plus 21,
		// that is 128.
		float y = faceWidth * 107f / 320f;
		if (selectedHeadIndex == 0) {
			y += faceWidth * 21 / 320f;
		} else if (selectedHeadIndex == 1) {
			y += faceWidth * 4 / 320f;
		} else {
			y -= faceWidth * 2 / 320f;
		}

		// Adding the crop top expresses the reference in full bitmap coordinates, e.g. 128 plus
		// 186 gives 314.
		y += topOfMarkArea;

		RelativeLayout.LayoutParams eyeLMarkerLayoutParams = (RelativeLayout.LayoutParams) eyeLMarkerView.getLayoutParams();
		float eyeLCenterX = (eyeLMarkerLayoutParams.leftMargin + eye_marker_w / 2);
		float eyeLCenterY = (eyeLMarkerLayoutParams.topMargin + eye_marker_h / 2);
		// With width 320, a left eye centre x of 120 gives 9 divided by 320 times minus 0.8, that
		// is minus 0.0225.
		float lx = (eyeLCenterX - x) / faceWidth * -.8f;
		float ly = (eyeLCenterY - y) / faceWidth * -.8f;

		RelativeLayout.LayoutParams eyeRMarkerLayoutParams = (RelativeLayout.LayoutParams) eyeRMarkerView.getLayoutParams();
		float eyeRCenterX = eyeRMarkerLayoutParams.leftMargin + eye_marker_w / 2;
		float eyeRCenterY = eyeRMarkerLayoutParams.topMargin + eye_marker_h / 2;
		// x is reused for the right eye's horizontal reference, while y stays shared by both eyes.
		x = faceWidth * 209f / 320f;
		float rx = (eyeRCenterX - x) / faceWidth * -.8f;
		float ry = (eyeRCenterY - y) / faceWidth * -.8f;

		// Four lines: left eye, right eye and mouth offsets as x|y pairs, then the mouth index.
		String str = "" + lx + "|" + ly + "\n" + rx + "|" + ry + "\n" + mx + "|" + my + "\n" + mouthIndex;
		// Write to files
		try {
			// The file in the app's external files directory is overwritten on every OK.
			File file = new File(getExternalFilesDir(null), "info.txt");
			try (FileOutputStream fOut = new FileOutputStream(file)) {
				fOut.write(str.getBytes());
			}
			Utility.logDebug(TAG, "Write info.txt success at '" + file.getAbsolutePath() + "'");
			Utility.logDebug(TAG, "Write info.txt content = " + str);
		} catch (Exception e) {
			Utility.logDebug(TAG, "An error occurred while finishing marking face");
			// Without info.txt the markers are lost, so there is no result either.
			return;
		}

		Intent resultIntent = new Intent();
		resultIntent.putExtra("final_face_path", final_face_path);
		resultIntent.putExtra("face_img_path", face_img_path);
		resultIntent.putExtra("caller_code", caller_code);

		// cleanup the cache
		DrawableCache.getInstance().clean();
		
		/*
		 * share final_face_path back to caller
		 */
		setResult(RESULT_OK, resultIntent);
		// cleanup
		finish();
	}
	
	/*
	 * mouth selection related methods
	 */
	private void selectMouth(int mouth) {
		Utility.logDebug(TAG, "selectMouth(" + mouth + ") -> setting buttons to active and inactive");
		// The previous button is cleared before the new one is set, so reselecting the same index
		// leaves it active.
		mouthSelectButtons[this.mouthIndex].setActiveState(false);
		mouthSelectButtons[mouth].setActiveState(true);
		this.mouthIndex = mouth;
		mouthMarkerView.setImageDrawable(mouthMarkerDrawable[mouth]);
	}

	/* === Face Mark Drawing and Interaction === */

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Raw screen coordinates are used because the marker itself moves under the finger, which
		// would shift view-relative coordinates.
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();

		// Masking drops the pointer index bits so that multi-touch action codes still match the
		// plain cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				_xDelta = X - lParams.leftMargin;
				_yDelta = Y - lParams.topMargin;
				magnifierView.setVisibility(View.VISIBLE);
				magnifierView.setFocusPoint(lParams.leftMargin + lParams.width / 2, lParams.topMargin + lParams.height / 2);
				break;
			case MotionEvent.ACTION_UP:
				magnifierView.setVisibility(View.INVISIBLE);
				break;
			case MotionEvent.ACTION_MOVE:
                // The new top-left is the touch minus the stored grab offset, clamped to the
                // allowed circle before it is applied.
                Point guardPoint = guardMarkerPosition(view, X - _xDelta, Y - _yDelta);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

                layoutParams.leftMargin = guardPoint.x;
				layoutParams.topMargin = guardPoint.y;

				int image_view_w = faceMarkView.getWidth();
				int image_view_h = faceMarkView.getHeight();

				Utility.logVerbose(TAG, "Image dimension = " + faceWidth + ", " + faceHeight);
				Utility.logVerbose(TAG, "Face Mark View dimension = " + image_view_w + ", " + image_view_h);
				Utility.logVerbose(TAG, "Face - Marker Size = " + layoutParams.width + ":" + eye_marker_w + " , " + layoutParams.height + ":" + eye_marker_h);
				Utility.logVerbose(TAG, "Face - Marker position = " + (layoutParams.leftMargin + layoutParams.width / 2) + ", " + (layoutParams.topMargin + layoutParams.height / 2));

				// The magnifier follows the marker centre, half its size beyond the margins.
				magnifierView.setFocusPoint(layoutParams.leftMargin + layoutParams.width / 2, layoutParams.topMargin + layoutParams.height / 2);

				// Setting the params again asks the view to lay out at the new margins.
				view.setLayoutParams(layoutParams);
				break;
		}

		faceMarkRootView.invalidate();
		// Returning true consumes the event, so this view keeps receiving the rest of the gesture,
		// including later MOVE and UP events.
		return true;
	}

    /**
     * Keeps the direction from the reference point but caps the length, e.g. reference (100,100),
     * destination (300,100) and radius 123.75 give angle 0 and a result of (224,100); points
     * inside the radius come back unchanged up to rounding.
     */
    private Point guardMarkerPosition(View view, int destX, int destY) {
        final Point ORIGINAL_POINT;
        if (view == eyeLMarkerView) {
            ORIGINAL_POINT = eyeL_original;
        } else if (view == eyeRMarkerView) {
            ORIGINAL_POINT = eyeR_original;
        } else {
            ORIGINAL_POINT = mouth_original;
        }
        Point dest = new Point();
        dest.x = destX;
        dest.y = destY;
        double length = getDistance(ORIGINAL_POINT, dest);
        length = Math.min(MAX_DISTANCE * useFct, length);
        // atan2 covers every quadrant and returns 0 when the destination equals the reference
        // point, so the result is then the reference point itself.
        double angle = Math.atan2(dest.y - ORIGINAL_POINT.y, dest.x - ORIGINAL_POINT.x);
        Point guardPoint = new Point();
        guardPoint.x = ORIGINAL_POINT.x + (int) Math.round(length * Math.cos(angle));
        guardPoint.y = ORIGINAL_POINT.y + (int) Math.round(length * Math.sin(angle));
        return guardPoint;
    }

    private double getDistance(Point origin, Point dest) {
        // Euclidean distance; the squared differences are computed in int before the square root.
        return Math.sqrt((origin.x - dest.x) * (origin.x - dest.x) + (origin.y - dest.y) * (origin.y - dest.y));
    }

    @Override
    protected void updateImagesFromAPKExpansion() throws Exception {
		// Replaces resource images with files from the APK expansion; any failure propagates as
		// the declared exception.
		bgFaceMarkView.setImageDrawable(Utility.getDrawableFromAPKExpansion("bg_face_mark.png", this));
		
		for(int i = 0; i < mouthCount; i++) {
			// The array is refreshed, but the mouth marker shows the new drawable only on the next
			// selectMouth call.
			mouthMarkerDrawable[i] = Utility.getDrawableFromAPKExpansion("mouth" + i + "_marker.png", this);
			
			StateListDrawable mouthSelected = new StateListDrawable();
			mouthSelected.addState(new int[] {android.R.attr.state_pressed}, Utility.getDrawableFromAPKExpansion("bt_custom_pressed.png", this));
			mouthSelected.addState(new int[] {}, Utility.getDrawableFromAPKExpansion("bt_custom.png", this));
		}
		
		eyeLMarkerView.setImageDrawable(Utility.getDrawableFromAPKExpansion("eye_marker.png", this));
		
		eyeRMarkerView.setImageDrawable(Utility.getDrawableFromAPKExpansion("eye_marker.png", this));
	}
}
