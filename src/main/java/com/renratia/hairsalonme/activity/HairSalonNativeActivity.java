/*
 * Bridge activity started with "nativeAPI" and "gameObjectName" extras: on first creation it asks
 * PhotoPicker or CameraLauncher to start their flow, and every result later returned to it is
 * routed by request code to the matching helper's result method.
 */
package com.renratia.hairsalonme.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renratia.hairsalonme.plugins.CameraLauncher;
import com.renratia.hairsalonme.plugins.FaceAdjustLauncher;
import com.renratia.hairsalonme.plugins.PhotoPicker;

public class HairSalonNativeActivity extends Activity {
	
	/**
	 * Request codes the helpers use when starting activities; the distinct values let
	 * onActivityResult route each result.
	 */
	public static final int kPickPhotoRequestCode = 100;
	public static final int kPickPhotoForPhotoRollRequestCode = 101;
	public static final int kLaunchCameraRequestCode = 102;
	public static final int kLaunchFaceAdjustRequestCode = 103;
	public static final int kLaunchFaceMarkRequestCode = 104;
	public static final int kLaunchPhotoRollAdjustRequestCode = 105;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent nativeIntent = getIntent();
		
		String gameObjName = nativeIntent.getStringExtra("gameObjectName");
		String nativeAPIName = nativeIntent.getStringExtra("nativeAPI");
		
		// A recreated activity (rotation, process restore) already started its picker or camera
		// and waits for its result.
		if (savedInstanceState == null)
			callNativeAPI(nativeAPIName, gameObjName);
	}
	
	/**
	 * Names are compared exactly; any other name starts nothing.
	 */
	private void callNativeAPI(String nativeAPIName, String gameObjName) {
		if (nativeAPIName.equals("PickPhoto")) {
			PhotoPicker.pickPhoto(this, gameObjName);
		} else if (nativeAPIName.equals("PickPhotoForPhotoRoll")) {
			PhotoPicker.pickPhotoForPhotoRoll(this, gameObjName);
		} else if (nativeAPIName.equals("LaunchCamera")) {
			CameraLauncher.launchCamera(this, gameObjName);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("onActivityResult");
		// Results with unknown request codes are ignored.
		switch (requestCode) {
			// Choose from photo
			case kPickPhotoRequestCode:
				PhotoPicker.pickPhotoActivityResult(this, resultCode, data);
				break;
			case kPickPhotoForPhotoRollRequestCode:
				PhotoPicker.pickPhotoForPhotoRollActivityResult(this, resultCode, data);
				break;
			case kLaunchPhotoRollAdjustRequestCode:
				PhotoPicker.photoRollAdjustActivityResult(this, resultCode, data);
				break;				
			// Take from camera
			case kLaunchCameraRequestCode:
				CameraLauncher.launchCameraActivityResult(this, resultCode, data);
				break;
				
			// Face Adjustment
			case kLaunchFaceAdjustRequestCode:
				FaceAdjustLauncher.launchFaceAdjustActivityResult(this, resultCode, data);
				break;
			
			// Face Mark Evaluation
			case kLaunchFaceMarkRequestCode:
				// Results of the face mark screen are handed to FaceAdjustLauncher.
				FaceAdjustLauncher.launchFaceMarkActivityForResult(this, resultCode, data);
				break;
		}
	}
}
