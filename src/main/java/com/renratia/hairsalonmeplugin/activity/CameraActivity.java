/*
 * Runs a full-screen camera screen that opens one device camera, shows its preview and hands the
 * path of a captured picture back to the caller as an activity result. onResume opens the camera
 * through startCamera and onPause releases it through stopCamera, so the camera and its preview
 * exist only while the screen is in front; subclasses extend these two methods. Every button
 * handler checks the mUIsEnable flag and clears it first, so only one action runs at a time. An
 * orientation listener keeps the picture rotation in step with how the device is held until the
 * shutter is pressed, and jpegCallback ends the screen with the result.
 */
package com.renratia.hairsalonmeplugin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.renratia.hairsalonmeplugin.R;
import com.renratia.hairsalonmeplugin.activity.base.MusicEnabledActivity;
import com.renratia.hairsalonmeplugin.activity.view.CameraPreview;
import com.renratia.hairsalonmeplugin.plugins.util.ScreenSizeUtility;
import com.renratia.hairsalonmeplugin.plugins.util.Size;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends MusicEnabledActivity {
    
    private static final String TAG = "CameraActivity";
    
    /**
     * Raw degrees from the latest orientation callback, stored before the unknown-orientation
     * check, so it can hold ORIENTATION_UNKNOWN.
     */
    protected int deviationDegrees;
    protected Camera camera;
    protected CameraPreview cameraPreview;
    private ViewGroup contentHolder;
    private ViewGroup cameraPreviewHolder;
    private ImageButton cameraTriggerButton;
    private ImageButton cameraTurnButton;
    private ImageButton cameraCloseButton;
    private LinearLayout middleLinearLayout;
    /**
     * Camera id passed to Camera.open and getCameraInfo; stays 0 when no branch in onCreate
     * assigns it.
     */
    private int currentCameraId;
    private OrientationEventListener orientationEventListener;
    private ProgressBar progressBar;
    /**
     * Gate checked by every button handler; false while a capture, camera switch or close is under
     * way and while paused.
     */
    private boolean mUIsEnable = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, so this order cannot change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.activity_camera);
        
        this.progressBar = (ProgressBar)findViewById(R.id.progressbar);
        this.contentHolder = (ViewGroup)findViewById(R.id.contentHolder);
        this.cameraPreviewHolder = (ViewGroup)findViewById(R.id.cameraPreviewHolder);
        
        // With more than one camera the back camera is preferred when the package manager reports
        // it, otherwise the front one; a single camera always uses the back-facing id.
        if (Camera.getNumberOfCameras() > 1) {
            PackageManager packageManager = getPackageManager();
            boolean hasFrontalCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
            boolean hasBackCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            // Amazon devices get the literal ids 1 and 0 here instead of the facing constants.
            if(Build.MANUFACTURER.toUpperCase().contains("AMAZON")) {
                if(hasBackCamera) {
                    currentCameraId = 1;
                }
                else if (hasFrontalCamera) {
                    currentCameraId = 0;
                }
            }
            else {
                if(hasBackCamera) {
                    currentCameraId = CameraInfo.CAMERA_FACING_BACK;
                }
                else if (hasFrontalCamera) {
                    currentCameraId = CameraInfo.CAMERA_FACING_FRONT;
                }
            }
        } else {
            currentCameraId = CameraInfo.CAMERA_FACING_BACK;
        }
        
        cameraTriggerButton = (ImageButton)findViewById(R.id.cameraTriggerButton);
        cameraTriggerButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mUIsEnable) {
                    setUIsEnable(false);
                    // Already null when an earlier tap's picture never came (the screen paused
                    // first).
                    if (orientationEventListener != null) {
                        orientationEventListener.disable();
                    }
                    orientationEventListener = null;
                    // The orientation listener is already off at this point, so the rotation last
                    // written to the parameters is the one the picture keeps.
                    camera.takePicture(shutterCallback, rawCallback, postCallback, jpegCallback);
                }
            }
        });
        
        cameraCloseButton = (ImageButton)findViewById(R.id.cameraCloseButton);
        cameraCloseButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mUIsEnable) {
                    setUIsEnable(false);
                    CameraActivity.this.setResult(RESULT_CANCELED);
                    CameraActivity.this.finish();
                }
            }
        });
        
        cameraTurnButton = (ImageButton)findViewById(R.id.cameraTurnButton);
        // Only the button's visibility depends on this count; its handler checks the count again.
        if(android.hardware.Camera.getNumberOfCameras()==1){
        	//There is only one camera available - to be safe hide the camera turn button.
        	cameraTurnButton.setVisibility(View.GONE);
        }
        cameraTurnButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mUIsEnable) {
                    setUIsEnable(false);
                    // Returning here leaves mUIsEnable false, so later taps on every button are
                    // ignored until onResume re-enables them.
                    if (android.hardware.Camera.getNumberOfCameras() < 2) {
                        return;
                    }
                    new CameraTurnTask().execute(true);
                }
            }
        });
        
        // Rounds the sensor angle to the nearest quarter turn and writes the matching JPEG
        // rotation into the camera parameters; it stops doing so once the field is nulled on
        // capture.
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            
            @Override
            public void onOrientationChanged(int orientation) {
                deviationDegrees = orientation;
                if (camera != null && orientationEventListener != null) {
                    if (orientation == ORIENTATION_UNKNOWN) return;
                    android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                    android.hardware.Camera.getCameraInfo(currentCameraId, info);
                    
                    // Example: 100 gives 145/90*90 = 90 and 359 gives 404/90*90 = 360, which the
                    // modulo below folds back to 0.
                    orientation = (orientation + 45) / 90 * 90;
                    int rotation = 0;
                    // Front sensors subtract the device angle and back sensors add it; e.g. back
                    // sensor orientation 90 held at 90 gives 180, front sensor 270 held at 90
                    // gives 180.
                    if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                        rotation = (info.orientation - orientation + 360) % 360;
                    } else {
                        rotation = (info.orientation + orientation) % 360;
                    }
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setRotation(rotation);
                    camera.setParameters(parameters);
                }
            }
        };
        
        // On devices without an orientation sensor the listener is never enabled and the rotation
        // parameter keeps its default.
        if (orientationEventListener.canDetectOrientation()) { 
            orientationEventListener.enable();
        } 
        
        middleLinearLayout = (LinearLayout)findViewById(R.id.middleLinearLayout);
        contentHolder.requestLayout();
    }
    
    /**
     * Writes the flag and the enabled state of the buttons in one place, so handlers and lifecycle
     * methods stay in step.
     */
    private void setUIsEnable(boolean enable) {
        mUIsEnable = enable;
        cameraCloseButton.setEnabled(enable);
        cameraTurnButton.setEnabled(enable);
        cameraCloseButton.setEnabled(enable);
    }
    
    /**
     * The orientation listener stays on until a picture is taken; any other way out turns it off
     * here.
     */
    @Override
    protected void onDestroy() {
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
        setUIsEnable(true);
    }
    
    @Override
    protected void onPause() {
        // The camera is released before super.onPause so another app can open it while this screen
        // is hidden.
        stopCamera();
        super.onPause();
        setUIsEnable(false);
    }
    
    protected void stopCamera() {
        System.out.println("Stop camera");
        // The null check makes repeat calls harmless; the preview view is detached before its
        // camera is released.
        if (camera != null) {
            cameraPreviewHolder.removeView(cameraPreview);
            cameraPreview = null;
            camera.release();
            camera = null;
        }
    }
    
    /**
     * Combines the sensor's mounting angle with the display rotation so the preview appears
     * upright.
     */
    private void setCameraDisplayOrientation() {
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(currentCameraId, info);
        int rotation = getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }
        
        int result = 0;
        // Example for a front sensor at 270 with display at 90: (270+90)%360 = 0, then (360-0)%360
        // = 0; back sensor at 90 with display at 0 gives 90.
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
    
    /**
     * Builds a preview view for the open camera, sizes it from the screen size and the preview
     * aspect ratio, and inserts it at index 0 so it sits beneath the views already there.
     */
    private void setCameraPreviewLayout() {
        cameraPreview = new CameraPreview(this, camera);
        
        Size size = ScreenSizeUtility.getScreenSize(getWindowManager().getDefaultDisplay());
        ViewGroup.LayoutParams params = null;
        
        //If the device is a Samsung GT-I8190 use another approach for the camera preview
        if(Build.MANUFACTURER.toUpperCase().contains("SAMSUNG") && Build.MODEL.toUpperCase().contains("GT-I8190")) {
            // This device model gets a preview 75% of screen height, e.g. 800 tall gives 600, with
            // width from the ratio, placed in middleLinearLayout instead.
            int height = (int)(size.getHeight() * 0.75);
            double previewAspectRatio = cameraPreview.getPreviewAspectRatio(size.getWidth(), height);
            params = new LinearLayout.LayoutParams((int) (height * previewAspectRatio), height);
            cameraPreview.setLayoutParams(params);
            middleLinearLayout.addView(cameraPreview, 0);
        }
        else {
            // Fits the preview to screen width first; if that is shorter than the screen it refits
            // to screen height, so the preview covers the screen and may overflow one side.
            // Example with ratio 0.75 on 1080x1920: height 1440 is under 1920, so the size becomes
            // 1440x1920.
            double previewAspectRatio = cameraPreview.getPreviewAspectRatio(size.getWidth(), size.getHeight());
            int width = size.getWidth();
            int height = (int) (size.getWidth() / previewAspectRatio);
            
            if (height < size.getHeight()) {
                width = (int) (size.getHeight() * previewAspectRatio);
                height = size.getHeight();
            }
        
            params = new LinearLayout.LayoutParams(width, height);
            cameraPreview.setLayoutParams(params);
            cameraPreviewHolder.addView(cameraPreview, 0);
        }
        
        // Keeps the display awake while the preview is attached.
        cameraPreview.setKeepScreenOn(true);
    }
    
    protected void startCamera() {
        System.out.println("Start camera");
        try {
            // Opening fails with a RuntimeException when the camera is busy or missing; a null
            // result is routed into the same handler.
            camera = Camera.open(currentCameraId);
            
            if (camera == null) throw new RuntimeException();
            
            // Display orientation is set before the preview view is created and attached.
            setCameraDisplayOrientation();
            setCameraPreviewLayout();
        } catch (RuntimeException e) {
            // On failure camera may stay null; confirming the dialog ends the screen as cancelled.
            new AlertDialog.Builder(CameraActivity.this)
            .setTitle("Can not access the camera")
            .setMessage("Please close an app using the camera")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    CameraActivity.this.setResult(RESULT_CANCELED, intent);
                    CameraActivity.this.finish();
                }
            }).show();
        }
    }
    
    /**
     * Shutter, raw and postview callbacks only log; takePicture invokes them in that order before
     * jpegCallback.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        
        @Override
        public void onShutter() {
            Log.d(TAG, "onShutter'd");
        }
    };
    
    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d(TAG, "onPictureTaken - raw");
        }
    };
    
    Camera.PictureCallback postCallback = new Camera.PictureCallback() {
        
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d(TAG, "postCallback.onPictureTaken()");
        }
    };
    
    /**
     * Writes the JPEG bytes unchanged to a new temp file, returns its path and finishes. If the
     * file can't be written the screen finishes as cancelled.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            File imageFile= null;
            try {
                // Creates the file in the default temporary directory with a unique generated
                // name.
                imageFile = File.createTempFile("camera_picture", ".png");
                
                // try-with-resources closes the stream even when write throws, and that
                // IOException lands in the handlers below.
                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    fos.write(data);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                imageFile = null;
            } catch (IOException e) {
                e.printStackTrace();
                imageFile = null;
            }
            Log.d(TAG, "onPictureTaken - jpeg");
            Intent intent = new Intent();
            if (imageFile == null) {
                CameraActivity.this.setResult(RESULT_CANCELED, intent);
                CameraActivity.this.finish();
                return;
            }
            // The caller reads the absolute path from the "picturePath" extra.
            intent.putExtra("picturePath", imageFile.getAbsolutePath());
            CameraActivity.this.setResult(RESULT_OK, intent);
            CameraActivity.this.finish();
        }
    };
    
    /**
     * doInBackground does no work, so the switch in onPostExecute just runs on the main thread
     * after one pass through the background executor.
     */
    private class CameraTurnTask extends AsyncTask<Boolean, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected Boolean doInBackground(Boolean ... boolValue) {
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // The old camera must be released before another one can be opened.
            stopCamera();
            // Toggles between the back and front facing constants used as ids, then reopens the
            // camera and lets taps through again.
            if (currentCameraId == CameraInfo.CAMERA_FACING_BACK) {
                currentCameraId = CameraInfo.CAMERA_FACING_FRONT;
            } else {
                currentCameraId = CameraInfo.CAMERA_FACING_BACK;
            }
            startCamera();
            setUIsEnable(true);
        }
    }
}
