/*
 * Full-screen capture screen that opens one camera in onResume, releases it in onPause, and
 * returns the path of a temp file holding the captured JPEG bytes as the activity result. An
 * orientation listener rewrites the camera's picture rotation as the device turns, until the
 * shutter is pressed. All three buttons share one enabled flag, so only one action runs at a time:
 * capture, cancel, or switching cameras through CameraTurnTask, which stops and restarts the
 * camera with the other facing id. If opening the camera fails, a dialog appears that finishes the
 * screen as cancelled.
 */
package com.renratia.hairsalonme.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.renratia.hairsalonme.R;
import com.renratia.hairsalonme.activity.base.MusicEnabledActivity;
import com.renratia.hairsalonme.activity.view.CameraPreview;
import com.renratia.hairsalonme.plugins.util.ScreenSizeUtility;
import com.renratia.hairsalonme.plugins.util.Size;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends MusicEnabledActivity
{
	private static final String TAG = "CameraActivity";
	
	/**
	 * Non-null only between a successful startCamera and the next stopCamera; the orientation
	 * listener relies on this check.
	 */
	protected Camera camera;
	/**
	 * Holds a CameraInfo facing constant, which is also passed as the camera index to open and
	 * getCameraInfo.
	 */
	private int currentCameraId;
	/**
	 * Raw sensor reading in degrees, stored before snapping and even when no camera is open, so it
	 * can be ORIENTATION_UNKNOWN.
	 */
	protected int deviationDegrees;
	protected CameraPreview cameraPreview;
	
	private ViewGroup contentHolder;
	private ViewGroup cameraPreviewHolder;

	private ImageButton cameraTurnButton;
	private ImageButton cameraCloseButton;
	private ImageButton cameraTriggerButton;
	
	private OrientationEventListener orientationEventListener;
	private ProgressBar progressBar;
	private LinearLayout topLinearLayout;
	private LinearLayout bottomLinearLayout;
	private LinearLayout middleLinearLayout;

	/**
	 * Shared guard so a second tap on any button is ignored while an action is under way.
	 */
	private boolean mUIsEnable = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.hs_camera_main);

		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		contentHolder = (ViewGroup)findViewById(R.id.contentHolder);
		cameraPreviewHolder = (ViewGroup)findViewById(R.id.cameraPreviewHolder);
		 
		// If neither camera feature is reported, the id keeps its default of 0, the back-facing
		// value. For one manufacturer string the rear feature selects the front id and vice versa;
		// everywhere else a rear camera is preferred.
		if (Camera.getNumberOfCameras() > 1)
		{
			PackageManager pm = getPackageManager();
			boolean hasFrontCam  = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
			boolean hasRearCam	= pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
			if (Build.MANUFACTURER.toUpperCase().contains("AMAZON"))
			{
				if (hasRearCam)
					currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
				else if (hasFrontCam)
					currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
			}
			else
			{
				if (hasRearCam)
					currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
				else if (hasFrontCam)
					currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			}
		}
		else
			currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

		cameraTriggerButton = (ImageButton)findViewById(R.id.cameraTriggerButton);
		cameraTriggerButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Buttons stay disabled until the JPEG callback finishes the screen or onResume
				// re-enables them.
				if (mUIsEnable)
				{
					setUIsEnable(false);
					// Already null when an earlier tap's picture never came (the screen paused
					// first).
					if (orientationEventListener != null)
						orientationEventListener.disable();
					// Clearing the listener stops onOrientationChanged from changing the rotation
					// during capture, so the picture keeps the last rotation that was set.
					orientationEventListener = null;
					camera.takePicture(shutterCallback, rawCallback, jpegCallback);
				}
			}
		});		
		
		cameraCloseButton = (ImageButton)findViewById(R.id.cameraCloseButton);
		cameraCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUIsEnable)
				{
					setUIsEnable(false);
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});

		cameraTurnButton = (ImageButton)findViewById(R.id.cameraTurnButton);
		// Hiding is only visual; the click handler checks the camera count again before switching.
		if (Camera.getNumberOfCameras() == 1)
		{
			cameraTurnButton.setVisibility(View.GONE);
		}

		cameraTurnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUIsEnable)
				{
					setUIsEnable(false);
					if (Camera.getNumberOfCameras() >= 2)
						new CameraTurnTask().execute(true);
				}
			}
		});

		orientationEventListener = new OrientationEventListener(CameraActivity.this, SensorManager.SENSOR_DELAY_NORMAL)
		{
			@Override
			public void onOrientationChanged(int orientation)
			{
				deviationDegrees = orientation;
				if (camera != null && orientationEventListener != null)
				{
					if (orientation == ORIENTATION_UNKNOWN) return;
					CameraInfo info = new CameraInfo();
					Camera.getCameraInfo(currentCameraId, info);
					// Round the orientation to snap it to portrait or landscape.
					orientation = (orientation + 45) / 90 * 90;
					int rotation = 0;
					if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
						rotation = (info.orientation - orientation + 360) % 360;
					else
						rotation = (info.orientation + orientation) % 360;
					// Parameters are fetched, changed and written back on every reading, so other
					// camera settings are kept.
					Parameters parameters = camera.getParameters();
					parameters.setRotation(rotation);
					camera.setParameters(parameters);
				}	
			}
		};
		
		// If the sensor cannot report orientation, the picture rotation is never set by this
		// screen.
		if (orientationEventListener.canDetectOrientation())
			orientationEventListener.enable();
		
		topLinearLayout = (LinearLayout)findViewById(R.id.topLinearLayout);
		bottomLinearLayout = (LinearLayout)findViewById(R.id.bottomLinearLayout);
		middleLinearLayout = (LinearLayout)findViewById(R.id.middleLinearLayout);

		contentHolder.requestLayout();
	}

	/**
	 * Updates the flag and the buttons' enabled state together, so taps and the visual state
	 * agree.
	 */
	private void setUIsEnable(boolean enable)
	{
		mUIsEnable = enable;
		cameraCloseButton.setEnabled(enable);
		cameraTurnButton.setEnabled(enable);
		cameraTriggerButton.setEnabled(enable);
	}
	
	/**
	 * The orientation listener stays on until a picture is taken; any other way out turns it off
	 * here.
	 */
	@Override
	protected void onDestroy()
	{
		if (orientationEventListener != null)
			orientationEventListener.disable();
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		startCamera();
		setUIsEnable(true);
	}
	
	@Override
	protected void onPause()
	{
		// The camera is released before super.onPause so another app can take it, and the buttons
		// are disabled until onResume.
		stopCamera();
		super.onPause();
		setUIsEnable(false);
	}

	protected void stopCamera()
	{
		System.out.println("Stop camera");
		if (camera != null)
		{
			// The preview is dropped with the camera, so the next startCamera builds a fresh one
			// bound to the newly opened camera.
			cameraPreviewHolder.removeView(cameraPreview);
			cameraPreview = null;

			camera.release(); // release the camera for other applications
			camera = null;
		}
	}
	
	private void setCameraDisplayOrientation()
	{
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(currentCameraId, info);
		// E.g. display at 90 with a back sensor at 90 gives (90 − 90 + 360) % 360 = 0. Display at
		// 0 with a front sensor at 270 gives 270, then (360 − 270) % 360 = 90.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0: degrees = 0; break;
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}
		int result = 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		}
		else
		{
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}
	
	private void setCameraPreviewLayout()
	{
		//Just fill with the preview, also if it means losing data since there is so much data even when scaling the camera
		
		cameraPreview = new CameraPreview(this, camera);
		Display display = getWindowManager().getDefaultDisplay();
		Size screenSize = ScreenSizeUtility.getScreenSize(display);
		// Applies only to one exact manufacturer and model string; every other device takes the
		// fill-screen branch below.
		if (android.os.Build.MANUFACTURER.toUpperCase().contains("SAMSUNG") && android.os.Build.MODEL.toUpperCase().contains("GT-I8190"))
		{
			// Preview takes three quarters of the screen height, placed in the middle layout
			int height = (int) (screenSize.getHeight() * 0.75);
			double previewAspectRatio = cameraPreview.getPreviewAspectRatio(screenSize.getWidth(), height);
			// Width follows from the reduced height and the preview's aspect ratio, so the preview
			// keeps its proportions.
			int width = (int)((double) height * previewAspectRatio);
			
			LinearLayout.LayoutParams packageButtonsParams = new LinearLayout.LayoutParams(width, height);
			cameraPreview.setLayoutParams(packageButtonsParams);
			middleLinearLayout.addView(cameraPreview, 0);
		}
		else
		{
			// Scales to cover the screen: start at full width, and if the height falls short,
			// switch to full height. E.g. a 1080×1920 screen at ratio 0.75 gives 1440, which is
			// short, so the size becomes 1440×1920 and the overflow is cropped.
			double previewAspectRatio = cameraPreview.getPreviewAspectRatio(screenSize.getWidth(), screenSize.getHeight());
			int width = screenSize.getWidth();
			int height = (int) ((double) screenSize.getWidth() / previewAspectRatio);
			if (height < screenSize.getHeight())
			{
				height = screenSize.getHeight();
				width = (int) ((double) screenSize.getHeight() * previewAspectRatio);
			}
			LinearLayout.LayoutParams packageButtonsParams = new LinearLayout.LayoutParams(width, height);
			cameraPreview.setLayoutParams(packageButtonsParams);

			// Index 0 draws the preview first, so the holder's other children appear on top of it.
			cameraPreviewHolder.addView(cameraPreview, 0);
		}

		cameraPreview.setKeepScreenOn(true);
	}

	protected void startCamera()
	{
		System.out.println("Start camera");
		try
		{
			camera = Camera.open(currentCameraId);
			// A null camera is routed into the same catch as an open failure, so both cases end in
			// the dialog.
			if (camera == null) throw new RuntimeException();
			setCameraDisplayOrientation();
			setCameraPreviewLayout();
		}
		catch (RuntimeException ex)
		{
			// The dialog's only button finishes the screen with RESULT_CANCELED.
			new AlertDialog.Builder(this).setTitle("Can not access the camera").setMessage("Please close an app using the camera").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					Intent resultIntent = new Intent();
					setResult(RESULT_CANCELED, resultIntent);
					finish();
				}
			}).show();
		}
	}
	
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
	{
		@Override
		public void onShutter()
		{
			Log.d(TAG, "onShutter'd");
		}
	};
	
	/**
	 * Only logs; the raw bytes are not used.
	 */
	Camera.PictureCallback rawCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			Log.d(TAG, "onPictureTaken - raw");
		}
	};

	/**
	 * Writes the bytes as given to a new temp file and returns its absolute path under
	 * "picturePath" with RESULT_OK.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			File returnFile = null;
			try 
			{
				returnFile = File.createTempFile("camera_picture", ".png");
				// Try-with-resources closes the stream even when the write throws.
				try (FileOutputStream fos = new FileOutputStream(returnFile)) {
					fos.write(data);
				}
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
				returnFile = null;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				returnFile = null;
			}
			Log.d(TAG, "onPictureTaken - jpeg");
			Intent resultIntent = new Intent();
			// A picture that could not be written finishes the screen as cancelled.
			if (returnFile == null)
			{
				setResult(RESULT_CANCELED, resultIntent);
				finish();
				return;
			}
			resultIntent.putExtra("picturePath", returnFile.getAbsolutePath());
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	};

	/**
	 * doInBackground does nothing but return true; the switch itself runs in onPostExecute on the
	 * UI thread. The buttons stay disabled from the tap until it ends.
	 */
	private class CameraTurnTask extends AsyncTask<Boolean, Integer, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Boolean doInBackground(Boolean... params)
		{
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			stopCamera();
			// Toggles between the back and front ids; any other id becomes back.
			if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) 
				currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			else
				currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
			startCamera();
			setUIsEnable(true);
		}
	}
}
