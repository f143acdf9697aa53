/*
 * Lets the user move and resize a photo inside a fixed frame by touch gestures and returns a
 * rendered copy of it. onCreate sizes the frame group against a 768-pixel-wide reference layout,
 * puts a matrix-drawn photo view under the frame image, and loads the file named by the
 * photo_img_path extra. Gesture updates are folded into the shared photoTransformMat, and when a
 * gesture ends the zoom is animated back into a range set by the initial fit. The OK button runs
 * ProgressTask, which captures the photo view, writes it to the external cache and returns its
 * path as the activity result.
 */
package com.renratia.hairsalonme.activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.renratia.hairsalonme.R;
import com.renratia.hairsalonme.activity.base.MusicEnabledActivity;
import com.renratia.hairsalonme.plugins.ImageGestureDetector;
import com.renratia.hairsalonme.plugins.ImageGestureDetector.OnImageGestureListener;
import com.renratia.hairsalonme.plugins.util.ScreenSizeUtility;
import com.renratia.hairsalonme.plugins.util.Size;
import com.renratia.hairsalonme.plugins.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoRollAdjustActivity extends MusicEnabledActivity implements OnImageGestureListener, OnTouchListener {
	
	/**
	 * Frame size in pixels on the 768-pixel-wide reference screen; onCreate multiplies it by
	 * screen width / 768.
	 */
	final double FRAME_DEFAULT_WIDTH = 620;
	final double FRAME_DEFAULT_HEIGHT = 642;
	
	/**
	 * Square photo area and its offset inside the frame, in the same reference pixels; on a
	 * 1536-pixel-wide screen scale is 2, giving a 1180-pixel square at 30, 50.
	 */
	final double PHOTO_DIMENSION = 590;
	final double PHOTO_LEFT = 15;
	final double PHOTO_TOP = 25;
	
	final float BUTTON_DIMENSION_DP = 50;
	final float BUTTON_MARGIN_DP = 10;
	
	String photo_img_path = "";
	
	//Image Gesture Manipulation
	ImageView photoView = null;
	ImageView frameView = null;
	RelativeLayout frameGroupView = null;
	/**
	 * Photo view's top-left in frameGroupView's parent coordinates (frame margins plus photo
	 * margins); used to move gesture matrices and pivots into the view's own coordinates.
	 */
	Point photoViewOrigin;
	private ImageGestureDetector mRotationDetector;
	/**
	 * Image-to-view transform of the photo; LoadPhotoImage sets it, and each gesture update and
	 * scale-back step is post-concatenated onto it.
	 */
	Matrix photoTransformMat = null;
	/**
	 * initialSize is the radius BASE_INITIAL_SIZE maps to right after the initial fit;
	 * OnGestureFinished keeps the current mapped radius between 0.5x and 5x of it.
	 */
	final float BASE_INITIAL_SIZE = 100;
	float initialSize;
	
	/**
	 * Overlay and spinner shown while ProgressTask saves the capture.
	 */
	private View dlgSpinLoadingBG;  
	private ProgressBar dlgSpinLoading; 
	
	//UI Sound fx
	MediaPlayer soundBtnPressed = null;
	
	//Buttons
	ImageButton btOK = null;
	ImageButton btBack = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.setContentView(R.layout.photo_roll_adjust_activity);
		
        //Get arguments from previous screen
		photo_img_path = getIntent().getStringExtra("photo_img_path");
		
		photoTransformMat = new Matrix();
		
		//Init gesture manipulation
		mRotationDetector = new ImageGestureDetector(this);
		
		frameGroupView = (RelativeLayout) findViewById(R.id.frameGroupView);
		Display display = getWindowManager().getDefaultDisplay();
		Size screenSize = ScreenSizeUtility.getScreenSize(display);
		//Frame View - scale image to fit
		double scale = ((double)screenSize.getWidth())/768;
		// On a 1080-pixel-wide screen scale is 1.40625, so the frame becomes 872 by 903 pixels
		// after rounding.
		double expectedWidth = FRAME_DEFAULT_WIDTH*scale;
		double expectedHeight = FRAME_DEFAULT_HEIGHT*scale;
		
		RelativeLayout.LayoutParams frameGroupViewLayout = new RelativeLayout.LayoutParams((int)Math.round(expectedWidth), (int)Math.round(expectedHeight));
		
		//center horizontally, and vertically around two fifths of the screen height
		frameGroupViewLayout.leftMargin = (int)Math.round((screenSize.getWidth() - expectedWidth)/2);
		// With a 1920-pixel-high screen and the 903-pixel frame above, the top margin is 768 -
		// 451.5 = 316.5, rounded to 317.
		frameGroupViewLayout.topMargin = (int)Math.round(screenSize.getHeight()*2.0/5.0-expectedHeight/2.0);
		frameGroupView.setLayoutParams(frameGroupViewLayout);
		
		frameView = (ImageView) findViewById(R.id.frameView);		
		frameView.setImageDrawable(getResources().getDrawable(R.drawable.photo_booth_frame));
		frameView.setScaleType(ScaleType.FIT_XY);
		
		photoView = new ImageView(this);
		
		//Set Photo View Layout according to screen dimensions
		//scale image to fit
		Log.d("DEBUG","PHOTO DIMENSION="+PHOTO_DIMENSION*scale);
		RelativeLayout.LayoutParams photoViewLayout = new RelativeLayout.LayoutParams((int)Math.round(PHOTO_DIMENSION*scale), (int)Math.round(PHOTO_DIMENSION*scale));
		photoViewLayout.leftMargin = (int)Math.round(PHOTO_LEFT*scale);
		photoViewLayout.topMargin = (int)Math.round(PHOTO_TOP*scale);
		photoView.setLayoutParams(photoViewLayout);
		// MATRIX scale type makes the view draw its bitmap through the image matrix instead of
		// fitting it.
		photoView.setScaleType(ScaleType.MATRIX);
		photoView.setBackgroundColor(Color.BLACK);
		frameGroupView.addView(photoView);
		
		//Since we add the Photo View in the frame, we need to bring the frame to front
		frameView.bringToFront();
		
		photoViewOrigin = new Point();
		photoViewOrigin.set(frameGroupViewLayout.leftMargin + photoViewLayout.leftMargin, frameGroupViewLayout.topMargin + photoViewLayout.topMargin);
		//Load Photo from path, if available
		File imgFile = new File(photo_img_path);
		Log.d("DEBUG","PHOTO PATH="+photo_img_path);
		// If the file does not exist nothing is loaded and the view shows only its black
		// background.
		if(imgFile.exists())
		{
			Log.d("DEBUG","LOAD PHOTO PATH="+photo_img_path);
		    LoadPhotoImage(imgFile);
		}
		
		//Buttons
		
		//OK button
		btOK = (ImageButton) findViewById(R.id.btOK);
		btOK.setOnClickListener(new View.OnClickListener() 
        { 
              public void onClick(View v) 
              {     
            	//Play sound
          		soundBtnPressed.start();
          		
          		// Capture, save and finish happen in ProgressTask so the file write runs off the
          		// UI thread.
          		new ProgressTask().execute();
              } 
        }); 
		
		//Back button
		btBack = (ImageButton) findViewById(R.id.btBack);
		btBack.setOnClickListener(new View.OnClickListener() 
        { 
              public void onClick(View v) 
              {     
            	//Play sound
          		soundBtnPressed.start();
          		
          		onBackPressed();
              } 
        });
		
		dlgSpinLoadingBG = findViewById(R.id.dlgSpinLoadingBG);
        // onTouch returns true, so the overlay consumes taps and keeps them from the views beneath
        // while it is shown.
        dlgSpinLoadingBG.setOnTouchListener(this);
        dlgSpinLoading = (ProgressBar)findViewById(R.id.dlgSpinLoading);
        
        //Load Button Pressed sound effect
 		soundBtnPressed = prepareSoundEffect("ui_button_pressed.ogg");
	}
	
	/**
	 * onPreExecute shows the spinner and captures the view on the UI thread; doInBackground writes
	 * the capture to a new temp file in the external cache and, on success, sets the result intent
	 * and finishes; onPostExecute hides the spinner.
	 */
	private class ProgressTask extends AsyncTask<Void, Void, String> {
		Bitmap finalBitmap;

        @Override
        protected String doInBackground(Void... params) {
        	String adjusted_picture_path = null;
        	// Null while shared storage is unavailable; then nothing is saved.
        	File path = getExternalCacheDir();
        	if (path != null)
        		path.mkdirs();		        				        
        	if(path != null && path.exists())
        	{
        		try {
            		// createTempFile puts a generated part between the prefix and suffix, so each
            		// save makes a new file.
            		File adjusted_picture = File.createTempFile("photo_temp", "png", path);
	                try (FileOutputStream out = new FileOutputStream(adjusted_picture)) {
	        			// Encoded as JPEG at quality 90; any exception in this block leaves
	        			// adjusted_picture_path null.
	        			finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	                }
	        		adjusted_picture_path = adjusted_picture.getPath();

                }catch (Exception ex){ex.printStackTrace();}
        	}
        	
        	// On failure no result is set and finish is not called, so the user stays on this
        	// screen.
        	if(adjusted_picture_path != null){
				Intent intent = new Intent();
        		intent.putExtra("adjusted_picture_path", adjusted_picture_path);
        		setResult(RESULT_OK, intent);
				finish();
			}
        	
        	return adjusted_picture_path;
        }

        @Override
        protected void onPostExecute(String result) {
        	//hide loading(spinner) layout
    		dlgSpinLoading.setVisibility(View.GONE);
    		dlgSpinLoadingBG.setVisibility(View.GONE); 		
            
        }

        @Override
        protected void onPreExecute() {

        	//display loading(spinner) layout
        	dlgSpinLoadingBG.setVisibility(View.VISIBLE);
    		dlgSpinLoading.setVisibility(View.VISIBLE); 
    		// The view is captured here, on the UI thread, before the background work starts.
    		finalBitmap = getVisiblePhoto();
    		    		            
        }
        
    }		
	
	@Override
	protected void onDestroy() {
		soundBtnPressed.release();
		super.onDestroy();
	}
	
	/**
	 * Returns the player even when opening or preparing the asset throws an IOException; the
	 * exception is only printed.
	 */
	private MediaPlayer prepareSoundEffect(String assetName) {
		MediaPlayer mp = new MediaPlayer();
		try {
			AssetFileDescriptor afd = getAssets().openFd(assetName);
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mp.setVolume(1.0f, 1.0f);
			mp.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mp;
	}
	
	/**
	 * Decodes the file for the view's size and sets a centre-crop: scaling by the larger axis
	 * ratio fills the square, then the overflow is split evenly. Example: a 590x590 view and a
	 * 400x300 bitmap give scaleX 1.475 and scaleY about 1.967; the scaled width of about 786.7
	 * leaves adjX about -98.3 and adjY 0.
	 */
	private void LoadPhotoImage(File imgFile)
	{
		//read bitmap according to rendering size based on dimension and resolution
		int width = photoView.getLayoutParams().width;
		int height = photoView.getLayoutParams().height;
		
		Bitmap myBitmap = Utility.getBitmap(imgFile,new Size(width,  height),this);
		
        photoView.setImageBitmap(myBitmap);
        photoView.setBackgroundColor(Color.BLACK);
        
        //adjust to the screen(real) dimensions so we can display it on the full photo area
        
      //Calculate scale factor 
		float scaleX = (float)width/myBitmap.getWidth();
		float scaleY = (float)height/myBitmap.getHeight();
		float scaleFct = Math.max(scaleX, scaleY);
		photoTransformMat.setScale(scaleFct, scaleFct);
        
		//Align photo to center
		float adjX = (width-myBitmap.getWidth()*scaleFct)/2;
		float adjY = (height-myBitmap.getHeight()*scaleFct)/2;
		photoTransformMat.postTranslate(adjX, adjY);
		photoView.setImageMatrix(photoTransformMat);
		
		// For a uniform scale s, mapRadius returns 100 * s, so about 196.7 in the example above.
		initialSize = photoTransformMat.mapRadius(BASE_INITIAL_SIZE);
		
	}
	
	private Bitmap getVisiblePhoto() {

	    //Render the photo view as currently displayed
	    Bitmap returnedBitmap = Bitmap.createBitmap(photoView.getWidth(), photoView.getHeight(),Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(returnedBitmap); 
	    photoView.draw(canvas);
	    return returnedBitmap;}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view consumed reach here; the detector sees each one before default
		// handling.
		mRotationDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void OnGestureUpdate(ImageGestureDetector gestureDetector) {
		// Conjugates the detector's matrix by the view origin (translate by +origin, apply,
		// translate by -origin), so a gesture given in screen coordinates acts in the photo view's
		// coordinates. Each call is post-concatenated onto photoTransformMat, so successive
		// updates accumulate.
		Matrix transformMat = new Matrix();
		//Apply gesture matrix relative to view origin
		Log.d("DEBUG","photoViewOrigin="+photoViewOrigin.x+","+photoViewOrigin.y);
		transformMat.postTranslate(photoViewOrigin.x, photoViewOrigin.y);
		transformMat.postConcat(gestureDetector.getTransformMat());
		transformMat.postTranslate(-photoViewOrigin.x, -photoViewOrigin.y);
		
		photoTransformMat.postConcat(transformMat);
		photoView.setImageMatrix(photoTransformMat);
	}

	@Override
	public void OnGestureFinished(ImageGestureDetector gestureDetector) {
		//check if the current size does not exceed the minimum allowed or a maximum size
		float currentSize = photoTransformMat.mapRadius(BASE_INITIAL_SIZE);
		float minSize = initialSize*0.5f;
		float maxSize = initialSize*5.0f;
		
		//If the size is too small or too big, scale back to allowed value
		if(currentSize < minSize)
		{
			scaleBackToAllowedSize((minSize)/currentSize, gestureDetector.getFinalGesturePivot());
		}
		else if(currentSize > maxSize)
		{
			scaleBackToAllowedSize((maxSize)/currentSize, gestureDetector.getFinalGesturePivot());
		}
		Log.d("DEBUG","OnGestureFinished - Current Size="+currentSize+", Min/Max="+minSize+"/"+maxSize);
		
	}
	
	/**
	 * Animates a uniform scale by scalingFct about the pivot over 300 ms, one step per posted run.
	 * Each step maps a reference point, one unit right of and below the pivot at the start, to its
	 * next place on that diagonal; two-point setPolyToPoly then keeps the pivot fixed. The steps
	 * multiply to (1 + scaleDistance) = scalingFct, e.g. 0.5 moves the offset from 1 to 0.5.
	 */
	private void scaleBackToAllowedSize(final float scalingFct, final Point pivot)
	{
		
		Log.d("DEBUG","OnGestureFinished - Scale back ="+scalingFct);
		// Pivot arrives in screen coordinates; subtracting the origin puts it in view coordinates.
		final float px = pivot.x-photoViewOrigin.x;
		final float py = pivot.y-photoViewOrigin.y;
		Log.d("DEBUG","OnGestureFinished - Pivot="+px+","+py);

		final Interpolator interpolator = new AccelerateDecelerateInterpolator();
		final long startTime = System.currentTimeMillis();
		final float startRefX = px+1;
		final float startRefY = py+1;
		final float scaleDistance = scalingFct-1;
		//Animate the scaling over 0.3s, stepping according to the current time
		photoView.post(new Runnable() {
        float lastRefX = startRefX;
        float lastRefY = startRefY;
		   @Override
		   public void run() {
			   long curTime = System.currentTimeMillis();
			   // Clamped at 1 so the final step lands exactly on the target scale.
			   float t = (float) (curTime - startTime) / 300;
               if (t > 1f) {
                   t = 1f;
               }
			   float ratio = interpolator.getInterpolation(t);
			   float srcPts[] = new float[4];
			   float dstPts[] = new float[4];

			   //the pivot stays fixed while the reference point moves away from it
			   srcPts[0] = px; srcPts[1] = py;
			   srcPts[2] = lastRefX; srcPts[3] = lastRefY;
			   dstPts[0] = px; dstPts[1] = py;
			   dstPts[2] = startRefX+scaleDistance*ratio;
			   dstPts[3] = startRefY+scaleDistance*ratio;
			   lastRefX = dstPts[2];
			   lastRefY = dstPts[3];
			   
			   Log.d("DEBUG","OnGestureFinished - ratio="+ratio);
			   Log.d("DEBUG","OnGestureFinished - Shriking distance="+scaleDistance*ratio);
			   			   
			   Matrix zoomOutMat = new Matrix();
			   zoomOutMat.setPolyToPoly(srcPts, 0, dstPts, 0, 2);
			   photoTransformMat.postConcat(zoomOutMat);
			   photoView.setImageMatrix(photoTransformMat);

			   // Reposts itself until the full 300 ms has passed.
			   if (t < 1f) {
				   photoView.post(this);
			   }
		   }
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
	
	//Update image using APK Expansion images
	@Override
	protected void updateImagesFromAPKExpansion() throws Exception
	{
	    // Replaces the frame and both button images with expansion files; each pressed state is
	    // added before the empty state set because StateListDrawable uses the first match and an
	    // empty set matches every state.
	    this.frameView.setImageDrawable(Utility.getDrawableFromAPKExpansion("photo_booth_frame.png", this));
	    
	  //Load drawables from Assets(or Expansion)
		StateListDrawable btBackDrawable = new StateListDrawable();
		btBackDrawable.addState(new int[] {android.R.attr.state_pressed}, Utility.getDrawableFromAPKExpansion("bt_back_pressed.png", this));
		btBackDrawable.addState(new int[] {}, Utility.getDrawableFromAPKExpansion("bt_back.png", this));
		btBack.setImageDrawable(btBackDrawable);

		StateListDrawable btNextDrawable = new StateListDrawable();
		btNextDrawable.addState(new int[] {android.R.attr.state_pressed}, Utility.getDrawableFromAPKExpansion("bt_ok_pressed.png", this));
		btNextDrawable.addState(new int[] {}, Utility.getDrawableFromAPKExpansion("bt_ok.png", this));
		btOK.setImageDrawable(btNextDrawable);

	}
	
}
