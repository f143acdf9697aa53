/*
 * Lets the user pan, zoom and rotate a face photo under a chosen head-shape outline, then captures
 * what is visible, runs face detection on it, saves it as a PNG and returns it with the transform.
 * onCreate reads the photo path and an optional earlier transform from the launching intent, and
 * LoadFaceImage shows the bitmap. Gesture callbacks post-concatenate onto the shared
 * faceTransformMat, and OnGestureFinished animates the zoom back into 0.5 to 5 times initialSize.
 * Next runs ProgressTask, which captures the view on the UI thread, then detects, saves and
 * finishes with RESULT_OK; Back finishes with RESULT_CANCELED.
 */
package com.renratia.hairsalonme.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.renratia.hairsalonme.R;
import com.renratia.hairsalonme.activity.base.MusicEnabledActivity;
import com.renratia.hairsalonme.activity.view.CustomImageButton;
import com.renratia.hairsalonme.plugins.ImageGestureDetector;
import com.renratia.hairsalonme.plugins.ImageGestureDetector.OnImageGestureListener;
import com.renratia.hairsalonme.plugins.util.ScreenSizeUtility;
import com.renratia.hairsalonme.plugins.util.Size;
import com.renratia.hairsalonme.plugins.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FaceAdjustActivity extends MusicEnabledActivity implements OnImageGestureListener,
		OnTouchListener {

	/**
	 * Read from the launching intent and handed back unchanged in the OK result.
	 */
	String face_img_path = "";

	// Image Mats
	ImageView faceView = null;
	/**
	 * Image matrix of faceView, either restored from the "transform_matrix" extra or computed in
	 * LoadFaceImage; every gesture and scale-back step post-concatenates onto it, and it is
	 * returned as nine floats.
	 */
	Matrix faceTransformMat = null;

	ImageView bgFaceShapeImageView = null;

	// Head Variables
	final int headShapeCount = 4;
	ImageView headShapeView = null;
	ImageView btImgHead[] = new ImageView[headShapeCount];
	/**
	 * Index i here matches soundHead[i] and the head_shape i drawable.
	 */
	CustomImageButton btHead[] = new CustomImageButton[headShapeCount];

	// Toolbars
	ImageButton btBack = null, btNext = null;
	ImageView footer = null;

	// Bundle Variables
	int headShapeIndex = 0, caller_code = 0;
	/**
	 * Radius of BASE_INITIAL_SIZE mapped through the starting transform; the zoom limits in
	 * OnGestureFinished are multiples of it, and it stays 0 if no image is loaded and no extra
	 * supplies it.
	 */
	float initialSize = 0;
	final float BASE_INITIAL_SIZE = 100; // We take half circle as the base size
											// circle of 100dpi radius

	// Gesture Variables
	private ImageGestureDetector mRotationDetector;

	/**
	 * While visible, the overlay swallows touches through onTouch, blocking gestures and buttons
	 * during loading.
	 */
	private ProgressBar dlgSpinLoading = null;
	private View dlgSpinLoadingBG = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.face_adjust_activity);

		// Read the launch parameters
		Intent intent = this.getIntent();
		face_img_path = intent.getStringExtra("face_img_path");

		faceTransformMat = new Matrix();

		// With a transform from the caller, LoadFaceImage keeps it instead of fitting the image to
		// the screen, so editing resumes where it stopped.
		boolean isTransformInitialized = false;
		if (intent.hasExtra("transform_matrix")) {
			float[] mat = intent.getFloatArrayExtra("transform_matrix");
			faceTransformMat.setValues(mat);
			initialSize = intent.getFloatExtra("initialSize", 0);
			isTransformInitialized = true;
		}

		// ProgressTask saves this key after a successful save, so the last chosen head shape comes
		// back here; it defaults to 0.
		headShapeIndex = getPreferences(Context.MODE_PRIVATE).getInt("head_index", 0);
		caller_code = intent.getIntExtra("caller_code", 0);

		// Gesture Detector
		mRotationDetector = new ImageGestureDetector(this);

		// Image View Rendering Initialisation
		faceView = (ImageView) findViewById(R.id.faceView);
		bgFaceShapeImageView = (ImageView) findViewById(R.id.bgFaceShapeView);

		// MATRIX scale type is required for setImageMatrix to take effect.
		faceView.setScaleType(ScaleType.MATRIX);
		File imgFile = new File(face_img_path);
		if (imgFile.exists()) {
			System.out.println("Path:: Set Image!!! " + imgFile.getAbsolutePath());
			faceView.setBackgroundColor(Color.TRANSPARENT);
			LoadFaceImage(imgFile, isTransformInitialized);
		}

		// Head Shapes Initialisation
		headShapeView = (ImageView) findViewById(R.id.headShapeView);
		btImgHead[0] = (ImageView) findViewById(R.id.btImgHead0);
		btImgHead[1] = (ImageView) findViewById(R.id.btImgHead1);
		btImgHead[2] = (ImageView) findViewById(R.id.btImgHead2);
		btImgHead[3] = (ImageView) findViewById(R.id.btImgHead3);
		btHead[0] = (CustomImageButton) findViewById(R.id.btSelectHead0);
		btHead[0].setOnClickListener(headSelectedListener);
		btHead[1] = (CustomImageButton) findViewById(R.id.btSelectHead1);
		btHead[1].setOnClickListener(headSelectedListener);
		btHead[2] = (CustomImageButton) findViewById(R.id.btSelectHead2);
		btHead[2].setOnClickListener(headSelectedListener);
		btHead[3] = (CustomImageButton) findViewById(R.id.btSelectHead3);
		btHead[3].setOnClickListener(headSelectedListener);
		// Must run after btHead is filled, because it calls setActive on every button.
		setHeadShapeView(headShapeIndex);

		// Sound Initiation
		soundBtnPressed = prepareSoundEffect("ui_button_pressed.ogg");

		soundHead[0] = prepareSoundEffect("character1.ogg");
		soundHead[1] = prepareSoundEffect("character2.ogg");
		soundHead[2] = prepareSoundEffect("character3.ogg");
		soundHead[3] = prepareSoundEffect("character4.ogg");

		// Buttons Initialisation
		btBack = (ImageButton) findViewById(R.id.btBack);
		btBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				soundBtnPressed.start();
				cancelFaceAdjustment();
			}
		});
		btNext = (ImageButton) findViewById(R.id.btNext);
		btNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				soundBtnPressed.start();
				new ProgressTask().execute();
			}
		});

		footer = (ImageView) findViewById(R.id.footer);

		// Loading Screen
		dlgSpinLoadingBG = FaceAdjustActivity.this.findViewById(R.id.dlgSpinLoadingBG);
		// onTouch returns true, so this overlay consumes all touches.
		dlgSpinLoadingBG.setOnTouchListener(this);

		dlgSpinLoading = (ProgressBar) FaceAdjustActivity.this.findViewById(R.id.dlgSpinLoading);

		// Load APK Images
		if (Utility.isUsingImagesAPKExpansion(this)) {
			new PreloadImagesFromAPKTask().execute();
		}
	}

	Point eyeL;
	Point eyeR;
	Point mouth;

	MediaPlayer soundBtnPressed = null;
	MediaPlayer[] soundHead = new MediaPlayer[4];

	/**
	 * Opens the asset and prepares the player synchronously; on IOException the trace is printed
	 * and the unprepared player is still returned.
	 */
	private MediaPlayer prepareSoundEffect(String audioName) {
		MediaPlayer player = new MediaPlayer();
		try {
			AssetFileDescriptor descriptor = getAssets().openFd(audioName);
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			descriptor.close();
			player.setVolume(1.0f, 1.0f);
			player.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return player;
	}

	@Override
	protected void onDestroy() {
		// Releases the five players created in onCreate.
		soundBtnPressed.release();
		for (int i = 0; i < headShapeCount; i++)
			soundHead[i].release();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		cancelFaceAdjustment();
	}

	// Head Shape Update
	private void setHeadShapeView(int shapeIndex) {
		headShapeIndex = shapeIndex;

		// Update headShapeView
		if (Utility.isUsingImagesAPKExpansion(this)) {
			try {
				String shapeName = "head_shape" + shapeIndex + ".png";
				Drawable headDrawable = Utility.getDrawableFromAPKExpansion(shapeName, this);
				headShapeView.setImageDrawable(headDrawable);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			int id = 0;
			switch (shapeIndex) {
			case 0:
				id = R.drawable.head_shape0;
				break;
			case 1:
				id = R.drawable.head_shape1;
				break;
			case 2:
				id = R.drawable.head_shape2;
				break;
			case 3:
				id = R.drawable.head_shape3;
				break;
			default:
				break;
			}

			headShapeView.setImageDrawable(getResources().getDrawable(id));
		}
		headShapeView.setScaleType(ScaleType.CENTER_CROP);

		// Update head shape selection buttons
		for (int i = 0; i < headShapeCount; i++) {
			if (i == headShapeIndex) {
				btHead[i].setActive(true);
			} else {
				btHead[i].setActive(false);
			} // end if
		} // end for
	}

	/*
	 * Face Button Events Region - Start
	 */

	OnClickListener headSelectedListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Matches the clicked view against each head button, plays that button's sound and
			// selects its shape.
			for (int i = 0; i < headShapeCount; i++) {
				if (v.equals(btHead[i])) {
					soundHead[i].start();
					setHeadShapeView(i);
				} // end if
			} // end for
		}
	};

	/*
	 * Face Button Events Region - End
	 */

	private void LoadFaceImage(File imgFile, boolean isTransformInitialized) {
		// Real screen size, used to fit the image to the screen
		Display display = getWindowManager().getDefaultDisplay();
		// Fit example: screen 1080x1920, bitmap 2000x1500 gives scales 0.54 and 1.28; taking the
		// larger, 1.28, makes the image cover the whole screen (2560x1920), and xAdj = (1080 -
		// 2560) / 2 = -740 centres it; initialSize becomes mapRadius(100) = 128.
		Size size = ScreenSizeUtility.getScreenSize(display);
		int realScreenWidth = size.getWidth();
		int realScreenHeight = size.getHeight();

		Bitmap myBitmap = Utility.getBitmap(imgFile, this);
		faceView.setImageBitmap(myBitmap);
		faceView.setBackgroundColor(Color.BLACK);

		if (!isTransformInitialized) {
			float scaleWidth = (float) realScreenWidth / myBitmap.getWidth();
			float scaleHeight = (float) realScreenHeight / myBitmap.getHeight();
			float scaleFct = Math.max(scaleWidth, scaleHeight);

			faceTransformMat.setScale(scaleFct, scaleFct);

			float xAdj = (realScreenWidth - myBitmap.getWidth() * scaleFct) / 2;
			float yAdj = (realScreenHeight - myBitmap.getHeight() * scaleFct) / 2;
			faceTransformMat.postTranslate(xAdj, yAdj);

			// To get the initial size of the picture, apply the transform to a
			// circle of 100 dpi
			initialSize = faceTransformMat.mapRadius(BASE_INITIAL_SIZE);
		} // end if
		faceView.setImageMatrix(faceTransformMat);
	}

	/**
	 * Draws faceView, with its current matrix, into a bitmap of the view's size; RGB_565 is the
	 * format android.media.FaceDetector accepts.
	 */
	private Bitmap getVisibleFace() {
		Bitmap bmp = Bitmap.createBitmap(faceView.getWidth(), faceView.getHeight(),
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmp);

		faceView.draw(canvas);

		return bmp;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch reaching the activity goes to the detector, which calls back OnGestureUpdate
		// and OnGestureFinished.
		mRotationDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void OnGestureUpdate(ImageGestureDetector detector) {
		// The detector's incremental matrix is post-concatenated so it applies in screen
		// coordinates on top of the existing transform.
		Matrix transformMat = detector.getTransformMat();

		faceTransformMat.postConcat(transformMat);
		faceView.setImageMatrix(faceTransformMat);
	}

	/**
	 * Called when the user has finished the transformation gestures
	 * 
	 * @param detector
	 */
	@Override
	public void OnGestureFinished(ImageGestureDetector detector) {
		// mapRadius ignores rotation and translation, so only zoom is measured. Example:
		// initialSize 128 gives limits 64 and 640; a size of 40 yields factor 64/40 = 1.6, while a
		// size inside the limits changes nothing.
		float currentSize = faceTransformMat.mapRadius(BASE_INITIAL_SIZE);
		float scaleBackFct = 1;
		float minSize = initialSize * 0.5f;
		float maxSize = initialSize * 5.0f;
		if (currentSize < minSize) {
			scaleBackFct = minSize / currentSize;
			scaleBackToAllowedSize(scaleBackFct, detector.getFinalGesturePivot());
		} else if (currentSize > maxSize) {
			scaleBackFct = maxSize / currentSize;
			scaleBackToAllowedSize(scaleBackFct, detector.getFinalGesturePivot());
		}

		Log.d("DEBUG", "OnGestureFinished - Current Size=" + currentSize + ", Min/Max=" + minSize
				+ "/" + maxSize);
	}

	/**
	 * Animates a zoom by scalingFct about the pivot over 300 ms. Each frame maps the pivot to
	 * itself and a reference point, pivot+(1,1), from last frame's position to its interpolated
	 * target; these two-point similarity steps compose so their product telescopes to the full
	 * factor. Example: factor 1.6, steps 1.1/1.0, 1.3/1.1, 1.6/1.3 multiply to 1.6.
	 */
	private void scaleBackToAllowedSize(float scalingFct, Point pivot) {
		Log.d("DEBUG", "OnGestureFinished - Scale back =" + scalingFct);

		final float px = pivot.x;
		final float py = pivot.y;

		Log.d("DEBUG", "OnGestureFinished - Pivot=" + px + "," + py);

		final Interpolator interpolator = new AccelerateDecelerateInterpolator();
		final long startTime = System.currentTimeMillis();
		final long duration = 300;

		// Compute the next referrence point for the transform, relative to the
		// pivot.
		final float startRefX = px + 1.0f;
		final float startRefY = py + 1.0f;
		// Offset the reference point moves from (1,1) relative to the pivot; negative when
		// shrinking.
		final float scaleDistance = scalingFct - 1.0f;

		faceView.post(new Runnable() {

			float lastRefX = startRefX;
			float lastRefY = startRefY;

			@Override
			public void run() {
				// Calculate the relative timeline
				long curTime = System.currentTimeMillis();
				float ratio = (float) (curTime - startTime) / duration;

				// Clamping to 1 makes the last frame land exactly on the target factor and stops
				// the reposting.
				if (ratio > 1)
					ratio = 1;

				float newRatio = interpolator.getInterpolation(ratio);

				float[] srcPoint = new float[4];
				float[] dstPoint = new float[4];

				// Set the first reference point
				srcPoint[0] = px;
				srcPoint[1] = py;

				// Set the second reference point
				srcPoint[2] = lastRefX;
				srcPoint[3] = lastRefY;

				// The first point of the destination is still the pivot
				dstPoint[0] = px;
				dstPoint[1] = py;

				// The second points is calculated based on the distance of the
				// two points times the interpolation
				dstPoint[2] = startRefX + scaleDistance * newRatio;
				dstPoint[3] = startRefY + scaleDistance * newRatio;

				// The last point becomes the last reference points
				lastRefX = dstPoint[2];
				lastRefY = dstPoint[3];

				Log.d("DEBUG", "OnGestureFinished - ratio=" + newRatio);
				Log.d("DEBUG", "OnGestureFinished - Shriking distance="
						+ (scaleDistance * newRatio));

				Matrix scaleMat = new Matrix();

				// Set the transform to the full scope
				scaleMat.setPolyToPoly(srcPoint, 0, dstPoint, 0, 2);
				faceTransformMat.postConcat(scaleMat);
				faceView.setImageMatrix(faceTransformMat);

				// Reposts itself on the view's queue until the duration has elapsed.
				if (ratio < 1)
					// Schedule this again
					faceView.post(this);
			}
		});
	}

	/**
	 * Returns caller_code even on cancel so the caller's result handler gets it back.
	 */
	private void cancelFaceAdjustment() {
		Intent intent = new Intent();
		intent.putExtra("caller_code", caller_code);
		this.setResult(RESULT_CANCELED, intent);
		this.finish();
	}

	/**
	 * Points start at (-1,-1), so those values are returned when no face is found. The detector
	 * searches for one face; eyes are placed half the eye distance either side of the midpoint
	 * between the eyes, and the mouth one eye distance below it. Example: midpoint (300,400),
	 * distance 80 gives eyes (260,400) and (340,400), mouth (300,480), in the captured view's
	 * pixels.
	 */
	private boolean detectFace(Bitmap outImg) {
		boolean isDetected = false;

		// Initialise coordinates
		eyeL = new Point();
		eyeR = new Point();
		mouth = new Point();
		eyeL.set(-1, -1);
		eyeR.set(-1, -1);
		mouth.set(-1, -1);

		// Set up detector
		FaceDetector faceDet = new FaceDetector(outImg.getWidth(), outImg.getHeight(), 1);
		FaceDetector.Face[] faces = new FaceDetector.Face[1];

		// Start detection!
		faceDet.findFaces(outImg, faces);

		Face face = faces[0];
		if (face != null) {
			isDetected = true;

			Log.d("FaceDet", "Face - Confidence [" + face.confidence() + "]");
			Log.d("FaceDet", "Face - orientation X = " + face.pose(FaceDetector.Face.EULER_X));
			Log.d("FaceDet", "Face - orientation Y = " + face.pose(FaceDetector.Face.EULER_Y));
			Log.d("FaceDet", "Face - orientation Z = " + face.pose(FaceDetector.Face.EULER_Z));

			PointF midPoint = new PointF();
			face.getMidPoint(midPoint);
			Log.d("FaceDet",
					"Face - Eyes distance [" + face.eyesDistance() + "] - Face midpoint ["
							+ midPoint + "]");

			// Setting the coordinates needed
			float halfEyesDist = face.eyesDistance() / 2;
			eyeL.x = Math.round(midPoint.x - halfEyesDist); // eyeL x
			eyeL.y = Math.round(midPoint.y); // eyeL y
			eyeR.x = Math.round(midPoint.x + halfEyesDist); // eyeR x
			eyeR.y = Math.round(midPoint.y); // eyeR y

			mouth.x = Math.round(midPoint.x); // x
			mouth.y = Math.round(midPoint.y + face.eyesDistance()); // y
		} else {
			Log.d("FaceDet", "Face - No face");
		}
		return isDetected;
	}

	boolean faceDetected = false;

	/**
	 * Writes to the fixed name in the app files directory, replacing any earlier file; returns
	 * null if anything fails. PNG is lossless, so the quality value of 90 has no effect.
	 */
	private String finishFaceAdjustment(Bitmap outImg) {
		faceDetected = detectFace(outImg);

		String destImgPath = null;
		String fileName = "face_adjusted.png";
		try {
			File file = new File(this.getBaseContext().getFilesDir(), fileName);
			FileOutputStream out = new FileOutputStream(file);
			outImg.compress(CompressFormat.PNG, 90, out);
			out.close();

			destImgPath = file.getAbsolutePath();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return destImgPath;
	}

	/**
	 * Shows the overlay and captures the view on the UI thread, then does detection, saving,
	 * caching and the result intent in the background.
	 */
	private class ProgressTask extends AsyncTask<Void, Void, String> {
		Bitmap outImg;

		@Override
		protected void onPreExecute() {
			dlgSpinLoadingBG.setVisibility(View.VISIBLE);
			dlgSpinLoading.setVisibility(View.VISIBLE);
			// The view is captured here, on the UI thread, before the background work starts.
			outImg = getVisibleFace();
		}

		@Override
		protected void onPostExecute(String result) {
			dlgSpinLoading.setVisibility(View.GONE);
			dlgSpinLoadingBG.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void... voids) {
			String result = finishFaceAdjustment(outImg);

			// Load face mark into cache for faster evaluation in next activity
			if (Utility.isUsingImagesAPKExpansion(FaceAdjustActivity.this)) {
				Utility.loadFaceMarkDrawableToCache(FaceAdjustActivity.this);
			} // end if

			// Only a successful save persists the head index and returns data; on null the
			// activity stays open and onPostExecute hides the overlay.
			if (result != null) {
				// Update preferences
				SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("head_index", headShapeIndex);
				editor.commit();

				Intent intent = new Intent();
				intent.putExtra("face_mark_path", result);
				intent.putExtra("face_img_path", face_img_path);
				intent.putExtra("head_index", headShapeIndex);
				intent.putExtra("caller_code", caller_code);

				intent.putExtra("face_detected", faceDetected);
				intent.putExtra("eyeL_x", eyeL.x);
				intent.putExtra("eyeL_y", eyeL.y);
				intent.putExtra("eyeR_x", eyeR.x);
				intent.putExtra("eyeR_y", eyeR.y);
				intent.putExtra("mouth_x", mouth.x);
				intent.putExtra("mouth_y", mouth.y);

				// FaceMark will use the FaceTransformMat
				intent.putExtra("initialSize", initialSize);

				// Flattened into the same nine-float form that onCreate reads from
				// "transform_matrix", so a later launch can restore it.
				float[] mat = new float[9];
				faceTransformMat.getValues(mat);
				intent.putExtra("transform_matrix", mat);
				FaceAdjustActivity.this.setResult(RESULT_OK, intent);
				FaceAdjustActivity.this.finish();
			}

			return result;
		}
	}

	/**
	 * Swallows every touch on the loading overlay.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

	/**
	 * Fills the drawable cache in the background, then swaps the expansion-file images in on the
	 * UI thread; failures are printed and ignored, and the result is always true.
	 */
	private class PreloadImagesFromAPKTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			dlgSpinLoadingBG.setVisibility(View.VISIBLE);
			dlgSpinLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				localUpdateImagesFromAPKExpansion();
			} catch (Exception e) {
				e.printStackTrace();
			}

			dlgSpinLoading.setVisibility(View.GONE);
			dlgSpinLoadingBG.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			try {
				Utility.loadFaceAdjustDrawableToCache(FaceAdjustActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}
	}

	protected void localUpdateImagesFromAPKExpansion() throws Exception {
		// Update background
		bgFaceShapeImageView.setImageDrawable(Utility.getDrawableFromAPKExpansion(
				"bg_face_shape.png", this));

		// Update Back Button
		StateListDrawable btBackImage = new StateListDrawable();
		// The pressed state is added before the empty state because a StateListDrawable uses the
		// first matching entry and an empty state set matches every state.
		btBackImage.addState(new int[] { android.R.attr.state_pressed },
				Utility.getDrawableFromAPKExpansion("bt_back_pressed.png", this));
		btBackImage.addState(new int[] {},
				Utility.getDrawableFromAPKExpansion("bt_back.png", this));
		btBack.setImageDrawable(btBackImage);

		// Update Next Button
		StateListDrawable btNextImage = new StateListDrawable();
		btNextImage.addState(new int[] { android.R.attr.state_pressed },
				Utility.getDrawableFromAPKExpansion("bt_next_pressed.png", this));
		btNextImage.addState(new int[] {},
				Utility.getDrawableFromAPKExpansion("bt_next.png", this));
		btNext.setImageDrawable(btNextImage);

		// Update Footer
		if (!Utility.isNotUpdateFooter(this)) {
			footer.setImageDrawable(Utility.getDrawableFromAPKExpansion("footer2.png", this));
		} // end if
	}
}
