/*
 * Lets the user frame a face photo under a head-shape overlay, choose one of four head shapes, and
 * return the framed result to the calling activity. The photo path and an optional earlier
 * transform come in through the intent. Touch gestures then keep composing changes into one shared
 * matrix, and on release the scale is pulled back between 0.5 and 5 times its starting size.
 * Pressing next runs ProgressTask, which captures the visible view, estimates eye and mouth
 * positions, writes a PNG and returns it together with the matrix so the same framing can be
 * reopened. The chosen head index is kept in the activity's preferences.
 */
package com.renratia.hairsalonmeplugin.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.renratia.hairsalonmeplugin.R;
import com.renratia.hairsalonmeplugin.activity.base.MusicEnabledActivity;
import com.renratia.hairsalonmeplugin.activity.view.FooterButtonView;
import com.renratia.hairsalonmeplugin.plugins.ImageGestureDetector;
import com.renratia.hairsalonmeplugin.plugins.ImageGestureDetector.OnImageGestureListener;
import com.renratia.hairsalonmeplugin.plugins.util.ScreenSizeUtility;
import com.renratia.hairsalonmeplugin.plugins.util.Size;
import com.renratia.hairsalonmeplugin.plugins.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Receives gesture callbacks from ImageGestureDetector, and acts as the touch listener of the
 * loading overlay so that touches under the spinner are absorbed.
 */
public class FaceAdjustActivity extends MusicEnabledActivity implements OnImageGestureListener, OnTouchListener
{
	private static final String TAG = FaceAdjustActivity.class.getSimpleName();

	/**
	 * Read from the intent and passed back unchanged in the OK result.
	 */
	String face_img_path = "";

	private ImageGestureDetector mRotationDetector;

	ImageView faceView = null;
	/**
	 * Maps face bitmap pixels to view pixels. Every gesture and scale-back step is
	 * post-concatenated here, and its nine values are returned to the caller.
	 */
	Matrix faceTransformMat = null;
	ImageView bgFaceShapeImageView = null;

	/**
	 * Sizes the button and sound arrays. The drawable switch in setHeadShapeView also covers
	 * exactly indices 0 to 3.
	 */
	final int headShapeCount = 4;
	ImageView headShapeView = null;
	FooterButtonView[] headSelectButtons = new FooterButtonView[headShapeCount];
	
	ImageButton btBack = null;
	ImageButton btNext = null;
	/**
	 * Restored from preferences in onCreate, but saved back only after a successful finish, so
	 * cancelling keeps the previously saved choice.
	 */
	int headShapeIndex = 0;
	int caller_code = 0;
	/**
	 * Mapped radius of BASE_INITIAL_SIZE under the first fitted transform, used as the reference
	 * for the zoom limits. For example, with a fit scale of 2 it is 200, so the allowed size range
	 * becomes 100 to 1000.
	 */
	float initialSize = 0.0f;
	/**
	 * A reference length only. The limits compare it with itself under the matrix, so just the
	 * ratio matters.
	 */
	final float BASE_INITIAL_SIZE = 100.0f;
	
	private View dlgSpinLoadingBG;
	private ProgressBar dlgSpinLoading;

	// Sound resources for each button
	MediaPlayer soundBtnPressed = null;
	// Sound resources for each head
	MediaPlayer[] soundHead = new MediaPlayer[headShapeCount];

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_face_adjust);

		Intent it = getIntent();
		face_img_path = it.getStringExtra("face_img_path");

		faceTransformMat = new Matrix();
		
		boolean appliedTransformFromIntent = false;
		// With a transform from the intent, initialSize must come from the same intent, because
		// LoadFaceImage then skips the fitting step that would compute it. If the extra is absent
		// it defaults to 0.
		if(it.hasExtra("transform_matrix"))
		{
			float values[] = it.getFloatArrayExtra("transform_matrix");
			faceTransformMat.setValues(values);
			initialSize = it.getFloatExtra("initialSize", 0.0f);
			appliedTransformFromIntent = true;
		}
		
		// Restore SharedPreferences
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		// Defaults to the first head shape when nothing has been saved yet.
		headShapeIndex = pref.getInt("head_index", 0);
		caller_code = it.getIntExtra("caller_code", 0);

		mRotationDetector = new ImageGestureDetector(this);

		faceView = (ImageView) findViewById(R.id.faceView);
		bgFaceShapeImageView = (ImageView) findViewById(R.id.bgFaceShapeView);
		faceView.setScaleType(ScaleType.MATRIX);
		// When the file is missing, no bitmap is set and the matrix stays as built above.
		File faceFile = new File(face_img_path);
		if (faceFile.exists())
		{	
			System.out.println("Path:: Set Image!!! " + faceFile.getAbsolutePath());
			faceView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			LoadFaceImage(faceFile, appliedTransformFromIntent);
		}

		headShapeView = (ImageView) findViewById(R.id.headShapeView);
		headSelectButtons[0] = (FooterButtonView) findViewById(R.id.btSelectHead0);
		headSelectButtons[0].setOnClickListener(headSelectedListener);
		headSelectButtons[1] = (FooterButtonView) findViewById(R.id.btSelectHead1);
		headSelectButtons[1].setOnClickListener(headSelectedListener);
		headSelectButtons[2] = (FooterButtonView) findViewById(R.id.btSelectHead2);
		headSelectButtons[2].setOnClickListener(headSelectedListener);
		headSelectButtons[3] = (FooterButtonView) findViewById(R.id.btSelectHead3);
		headSelectButtons[3].setOnClickListener(headSelectedListener);
		// Must run after all four buttons are assigned, because it sets the active state on each
		// of them.
		setHeadShapeView(headShapeIndex);

		// Prepare button sounds
		soundBtnPressed = prepareSoundEffect("ui_button_pressed.ogg");
		soundHead[0] = prepareSoundEffect("character1.ogg");
		soundHead[1] = prepareSoundEffect("character2.ogg");
		soundHead[2] = prepareSoundEffect("character3.ogg");
		soundHead[3] = prepareSoundEffect("character4.ogg");

		// Button back cancels the adjustment and returns to the calling activity
		btBack = (ImageButton) findViewById(R.id.btBack);
		btBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				soundBtnPressed.start();
				cancelFaceAdjustment();
			}
		});

		// Button next saves the adjusted face and returns it to the calling activity
		btNext = (ImageButton) findViewById(R.id.btNext);
		btNext.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				soundBtnPressed.start();
				// Saving runs off the UI thread. The view capture itself happens in onPreExecute.
				new ProgressTask().execute();
			}
		});
		
		dlgSpinLoadingBG = findViewById(R.id.dlgSpinLoadingBG);
		// The overlay's onTouch returns true, so while the spinner is shown, touches stop at it
		// instead of reaching the views below.
		dlgSpinLoadingBG.setOnTouchListener(this);
		
		dlgSpinLoading = (ProgressBar) findViewById(R.id.dlgSpinLoading);
		
		// When images come from the expansion file, the background shape image is loaded
		// asynchronously behind the spinner.
		if (Utility.isUsingImagesAPKExpansion(this)){
			new PreloadImagesFromAPKTask().execute();
		}
	}

	/**
	 * Opens the asset, binds the player to its offset and length, and prepares it synchronously.
	 * If an IOException occurs it is only logged, and the player is still returned, so onDestroy
	 * can release every entry.
	 */
	private MediaPlayer prepareSoundEffect(String soundFileName)
	{
		MediaPlayer mediaPlayer = new MediaPlayer();
		try
		{
			AssetFileDescriptor descriptor = getAssets().openFd(soundFileName);
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();

			mediaPlayer.setVolume(1f, 1f);
			mediaPlayer.prepare();

		}
		catch (IOException ex)
		{
			Utility.logDebug(TAG, "Exception while preparing sound effect: " + ex.getMessage());
		}
		return mediaPlayer;
	}
	
	@Override
	protected void onDestroy()
	{
		// Releases the button player and all four head players.
		soundBtnPressed.release();
		for (int i = 0; i < headShapeCount; i++)
			soundHead[i].release();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		cancelFaceAdjustment();
	}

	// Set shape of character's head to match selected index
	private void setHeadShapeView(int index)
	{
		headShapeIndex = index;
		
		if (Utility.isUsingImagesAPKExpansion(this)){
			
			try {
				
				headShapeView.setImageDrawable(
					Utility.getDrawableFromAPKExpansion(
						"head_shape" +  headShapeIndex + ".png",
						this
					)
				);
			} catch (NameNotFoundException e) {
				Utility.logDebug(TAG, "NameNotFoundException while setting image drawable. Message: " + e.getMessage());
			} catch (IOException e) {
				Utility.logDebug(TAG, "IOException while setting image drawable. Message: " + e.getMessage());
			}
			
		} else {
			
			int resid = 0;
			switch (headShapeIndex)
			{
			case 0:
				resid = R.drawable.head_shape0;
				break;
			case 1:
				resid = R.drawable.head_shape1;
				break;
			case 2:
				resid = R.drawable.head_shape2;
				break;
			case 3:
				resid = R.drawable.head_shape3;
				break;
			}
			
			headShapeView.setImageDrawable(getResources().getDrawable(resid));
		}
		
		headShapeView.setScaleType(ScaleType.CENTER_CROP);
		// Only the selected index is marked active, and every other button is cleared.
		for (int i = 0; i < headShapeCount; i++)
		{
			if (i == headShapeIndex)
				headSelectButtons[i].setActiveState(true);
			else
				headSelectButtons[i].setActiveState(false);
		}
	}
	// Click listener for selecting head shape based on them being pressed
	OnClickListener headSelectedListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			for (int index = 0; index < headShapeCount; index++)
			{
				if (v.equals(headSelectButtons[index]))
				{
					soundHead[index].start();
					setHeadShapeView(index);
				}
			}
		}
	};

	// Loads face image on to ImageView
	private void LoadFaceImage(File imgFile, boolean appliedTransformFromIntent)
	{
		// Fits the bitmap to cover the screen. The larger of the two axis ratios is used, so one
		// side may overflow and the image is centred. Example: screen 1080x1920 and bitmap 540x720
		// give scaleX 2, scaleY 2.667 and fct 2.667. The scaled size is 1440x1920, so adjX is
		// -180, adjY is 0 and initialSize is 266.7.
		Display dis = getWindowManager().getDefaultDisplay();
		Size scr_size = ScreenSizeUtility.getScreenSize(dis);
		int scr_w = scr_size.getWidth();
		int scr_h = scr_size.getHeight();

		// Loading bitmap from the image file
		Bitmap btSrc = Utility.getBitmap(imgFile, this);

		faceView.setImageBitmap(btSrc);
		faceView.setBackgroundColor(android.graphics.Color.BLACK); // Setting a black background color (was transparent during image load)
		
		// A transform passed in already holds the user's earlier framing, so it is reused as is.
		if(!appliedTransformFromIntent)
		{
			Utility.logDebug(TAG, "Preparing to scale image. Bitmap w: "+ btSrc.getWidth() + "h: " + btSrc.getHeight());
			float scaleX = ((float) scr_w) / btSrc.getWidth();
			float scaleY = ((float) scr_h) / btSrc.getHeight();
			float fct = Math.max( scaleX, scaleY );
			Utility.logDebug(TAG, "Scale x: "+ scaleX +", y: " + scaleY +", fct: " + fct);
			faceTransformMat.setScale(fct, fct);
			
			float adjX = (scr_w - btSrc.getWidth() * fct) / 2;
			float adjY = (scr_h - btSrc.getHeight() * fct) / 2;
			faceTransformMat.postTranslate(adjX , adjY );
			initialSize = faceTransformMat.mapRadius(BASE_INITIAL_SIZE);
			Utility.logDebug(TAG, "Adj x: "+ adjX +", y: " + adjY + ", initial size: " + initialSize);
		}
		
		faceView.setImageMatrix(faceTransformMat);
	}
	
	/**
	 * Draws the face view, with its black background and current matrix, into a bitmap of the
	 * view's size. RGB_565 is the format FaceDetector requires, and the head overlay is a separate
	 * view, so it is not captured.
	 */
	private Bitmap getVisibleFace()
	{
		Bitmap capturedBitmap = Bitmap.createBitmap(faceView.getWidth(), faceView.getHeight(), Config.RGB_565);
		Canvas canvas = new Canvas(capturedBitmap);
		faceView.draw(canvas);
		return capturedBitmap;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches that no view consumed reach the detector, which calls OnGestureUpdate and
		// OnGestureFinished.
		mRotationDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void OnGestureUpdate(ImageGestureDetector detector)
	{
		Matrix changeMat = detector.getTransformMat();
		// The detector supplies the change since its last update, so it is post-concatenated to
		// apply it in screen space on top of the existing framing.
		faceTransformMat.postConcat(changeMat);
		faceView.setImageMatrix(faceTransformMat);
	}
	
	@Override
	public void OnGestureFinished(ImageGestureDetector detector)
	{
		// Example: with initialSize 200 and a release at size 80, the minimum is 100, so the image
		// is scaled back by 1.25 around the gesture's final pivot.
		float currentSize = faceTransformMat.mapRadius(BASE_INITIAL_SIZE);
		float minSize = 0.5f * initialSize;
		float maxSize = 5.0f * initialSize;
		
		if(currentSize < minSize)
			scaleBackToAllowedSize(minSize / currentSize, detector.getFinalGesturePivot());
		else if(currentSize > maxSize)
			scaleBackToAllowedSize(maxSize / currentSize, detector.getFinalGesturePivot());
		
		Utility.logDebug(TAG, "OnGestureFinished - Current Size="+currentSize+", Min/Max="+minSize+"/"+maxSize);
	}
	
	/**
	 * Each frame builds a two-point setPolyToPoly matrix that keeps the pivot fixed and moves the
	 * reference point along the diagonal, which is a uniform scale about the pivot. The frame
	 * factors multiply to the final diagonal offset over the initial one of 1, which equals
	 * scaleToAllowed. For 1.25 with a middle frame at 1.125, the factors are 1.125 and then
	 * 1.25/1.125.
	 */
	private void scaleBackToAllowedSize(final float scaleToAllowed, final Point pivot)
	{
		Utility.logDebug(TAG, "OnGestureFinished - Scale back ="+scaleToAllowed);
		
		final float px = pivot.x;
		final float py = pivot.y;
		
		Utility.logDebug("DEBUG", "OnGestureFinished - Pivot=" + px + ","+py);
		
		// Animates the scaling around the pivot by moving a reference point (pivot + (1,1))
		// so that its distance from the pivot grows to the wanted scale factor
		Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
		final long ANIM_DURATION = 300;
		final long startTime = System.currentTimeMillis();
		
		final float startRefX = px + 1.0f;
		final float startRefY = py + 1.0f;
		final float scaleDistance = scaleToAllowed - 1.0f;
		
		faceView.post(new Runnable() {
			
			float	 lastRefX = startRefX;
			float	 lastRefY = startRefY;
			
			@Override
			public void run()
			{
				final long currTime = System.currentTimeMillis();
				// Clamped so that the last frame lands exactly on the target offset and stops the
				// reposting.
				float ratio = (currTime - startTime) / (float) ANIM_DURATION;
				if( ratio > 1.0f )
					ratio = 1.0f;
				
				float interpolation = accelerateDecelerateInterpolator.getInterpolation(ratio);
				
				final float[] src = { px,  py, lastRefX, lastRefY };
				final float[] dst = { px,  py, startRefX + interpolation * (scaleDistance),  startRefY + interpolation * (scaleDistance)  };
				
				// The source point of the next frame is where this frame left the reference point,
				// so each frame adds only the increment.
				lastRefX = dst[2];
				lastRefY = dst[3];
				
				Matrix mat = new Matrix();
				Utility.logDebug(TAG, "OnGestureFinished - ratio="+interpolation);
				Utility.logDebug(TAG, "OnGestureFinished - Shriking distance="+interpolation * (scaleDistance));
	
				mat.setPolyToPoly(src, 0, dst, 0, 2);
				faceTransformMat.postConcat(mat);
				faceView.setImageMatrix(faceTransformMat);
				
				// Reposts itself onto the view's message queue until the 300 ms have elapsed.
				if(ratio < 1.0f)
					faceView.post(this);
			}
		});
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return true;
	}

	/**
	 * Written by detectFace on the background thread and read later on that same thread when the
	 * result intent is built.
	 */
	boolean faceDetected = false;
	
	Point eyeL;
	Point eyeR;
	Point mouth;
	
	private void cancelFaceAdjustment()
	{
		Intent it = new Intent();
		it.putExtra("caller_code", caller_code);
		setResult(RESULT_CANCELED, it);
		finish();	
	}
	
	/**
	 * The landmarks are reset to -1 first and are filled only when a face is found, in the
	 * captured bitmap's pixel space. The detector looks for at most one face. The eyes are placed
	 * at the midpoint plus or minus half the eye distance, and the mouth one eye distance below
	 * it. Example: midpoint (300,400) with eye distance 80 gives eyeL (260,400), eyeR (340,400)
	 * and mouth (300,480).
	 */
	private boolean detectFace(Bitmap bitmap){
	
		eyeL = new Point();
		eyeR = new Point();
		mouth = new Point();
		eyeL.set(-1, -1);
		eyeR.set(-1, -1);
		mouth.set(-1, -1);
		
		FaceDetector face_detector = new FaceDetector(
			bitmap.getWidth(), bitmap.getHeight(),
		    1
		);
		
		Face[] faces = new Face[1];

    	face_detector.findFaces(bitmap, faces);
    	
		if(faces[0] != null){
			
			Utility.logVerbose(TAG, "Face - Confidence [" + faces[0].confidence() + "]");
			Utility.logVerbose(TAG, "Face - orientation X = " + faces[0].pose(Face.EULER_X));
			Utility.logVerbose(TAG, "Face - orientation Y = " + faces[0].pose(Face.EULER_Y));
			Utility.logVerbose(TAG, "Face - orientation Z = " + faces[0].pose(Face.EULER_Z));

			PointF mid_point = new PointF();

			faces[0].getMidPoint(mid_point);

			Utility.logVerbose(TAG, "Face - Eyes distance [" + faces[0].eyesDistance() + "]" + " - Face midpoint [" + mid_point + "]");

			float eye_distance = faces[0].eyesDistance() / 2;

			eyeL.x = Math.round(mid_point.x - eye_distance);
			eyeL.y = Math.round(mid_point.y);
			eyeR.x = Math.round(mid_point.x + eye_distance);
			eyeR.y = Math.round(mid_point.y);
			mouth.x = Math.round(mid_point.x);
			mouth.y = Math.round(mid_point.y + faces[0].eyesDistance());
			
			return true;
		}else{
			
			Utility.logDebug(TAG, "Face - No face");
			return false;
		}
	}
	
	/**
	 * Runs face detection, then writes the capture to a fixed file name in internal storage,
	 * replacing any earlier one. PNG is lossless, so Android ignores the 90 quality value. Any
	 * exception is logged and yields null.
	 */
	private String finishFaceAdjustment(Bitmap visibleFaceBitmap)
	{
		faceDetected = detectFace(visibleFaceBitmap);
		
		try
		{	
			File file = new File(this.getBaseContext().getFilesDir(), "face_adjusted.png");
			
			FileOutputStream out = new FileOutputStream(file);
	        visibleFaceBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
	        out.close();
	        
	        return file.getAbsolutePath();
		}
		catch (Exception ex)
		{
			Utility.logDebug(TAG, "Exception while finishing face adjustments. Exception: " + ex.getMessage());
			return null;
		}
	}

	private class ProgressTask extends AsyncTask<Void, Void, String>
	{
		/**
		 * Captured in onPreExecute on the UI thread and then read by doInBackground.
		 */
		Bitmap visibleFaceBitmap;
		
		@Override
		protected void onPreExecute() {
			
			dlgSpinLoadingBG.setVisibility(View.VISIBLE);
			dlgSpinLoading.setVisibility(View.VISIBLE);
			// The view is captured here, on the UI thread, before the background work starts.
			visibleFaceBitmap = getVisibleFace();
			
		}
		
		@Override
		protected void onPostExecute(String path) {
			
			// Hides the spinner in every case. When the path was null, the activity is still open
			// and the user can try again.
			dlgSpinLoading.setVisibility(View.GONE);
			dlgSpinLoadingBG.setVisibility(View.GONE);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String path = finishFaceAdjustment(visibleFaceBitmap);

			// Preload face mark image
			if (Utility.isUsingImagesAPKExpansion(FaceAdjustActivity.this)){
				Utility.loadFaceMarkDrawableToCache(FaceAdjustActivity.this);
			}
			
			// Only a saved image finishes the activity. The head index is persisted first, and the
			// extras mirror those that onCreate reads, namely transform_matrix and initialSize, so
			// the caller can reopen with the same framing.
			if(path != null)
			{
				// Store values in shared preferences
				SharedPreferences pref = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("head_index", headShapeIndex);
				edit.commit();
				
				Intent it = new Intent();
				it.putExtra("face_mark_path", path);
				it.putExtra("face_img_path", face_img_path);
				it.putExtra("head_index", headShapeIndex);
				it.putExtra("caller_code", caller_code);
				it.putExtra("face_detected", faceDetected);
				it.putExtra("eyeL_x", eyeL.x);
				it.putExtra("eyeL_y", eyeL.y);
				it.putExtra("eyeR_x", eyeR.x);
				it.putExtra("eyeR_y", eyeR.y);
				it.putExtra("mouth_x", mouth.x);
				it.putExtra("mouth_y", mouth.y);
				it.putExtra("initialSize", initialSize);
				float[] values = new float[9];
				faceTransformMat.getValues(values);
				it.putExtra("transform_matrix", values);
				setResult(RESULT_OK, it);
				finish();
			}
			
			return path;
		}
	}

	/**
	 * Fills the face-adjust drawable cache on a background thread, then applies the background
	 * shape image on the UI thread. Exceptions are only printed, and the result is always true.
	 */
	private class PreloadImagesFromAPKTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute() {
			
			dlgSpinLoadingBG.setVisibility(View.VISIBLE);
			dlgSpinLoading.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			
			try {
				
				localUpdateImagesFromAPKExpansion();
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			dlgSpinLoading.setVisibility(View.GONE);
			dlgSpinLoadingBG.setVisibility(View.GONE);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			try {
			
				Utility.loadFaceAdjustDrawableToCache(FaceAdjustActivity.this);
			
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return true;
		}
	}
	
	/**
	 * Called from onPostExecute, so it touches the view on the UI thread. A lookup failure
	 * propagates to that caller.
	 */
	protected void localUpdateImagesFromAPKExpansion() throws Exception {

		bgFaceShapeImageView.setImageDrawable(
			Utility.getDrawableFromAPKExpansion(
				"bg_face_shape.png",
				FaceAdjustActivity.this
			)
		);
	}
}
