/*
 * Starts the photo-taking step and handles its result. launchCamera records the target Unity
 * object. If the device has neither a camera feature nor any image-capture activity, it shows a
 * dialog that cancels the flow; otherwise it starts a face-detection camera activity chosen by OS
 * version. launchCameraActivityResult passes a taken picture on to FaceAdjustLauncher, or on
 * cancel closes the host activity and sends DidCancelPhoto to Unity. LaunchCamera instead starts
 * HairSalonNativeActivity with the object name and the LaunchCamera API name as extras.
 */
package com.renratia.hairsalonme.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.MediaStore;

import com.renratia.hairsalonme.R;
import com.renratia.hairsalonme.activity.CameraActivityWithCustomFaceDetection;
import com.renratia.hairsalonme.activity.CameraActivityWithFaceDetection;
import com.renratia.hairsalonme.activity.HairSalonNativeActivity;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class CameraLauncher {
	public static void LaunchCamera(Activity activity, String gameObjectName) {
		Intent i = new Intent(activity, HairSalonNativeActivity.class);
		i.putExtra("gameObjectName", gameObjectName);
		i.putExtra("nativeAPI", "LaunchCamera");
		activity.startActivity(i);

	}
	
	/**
	 * True when at least one installed activity answers the standard image-capture intent; it
	 * serves as the fallback camera check.
	 */
	private static boolean canHandleCameraAmazonDevices(Activity activity){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> results = activity.getPackageManager().queryIntentActivities(intent, 0);
		if(results.size() > 0){
			return true;
		}
		else {
			return false;
		}
	}

	public static void launchCamera(final Activity activity, String gameObjectName) {
		// Stored first so that the dialog button and the later result handlers send their Unity
		// messages to the same object.
		TBNativeBinding.getInstance().setGameObjectName(gameObjectName);

		// Without a camera feature, fall back to checking whether any activity can capture images.
		if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && !canHandleCameraAmazonDevices(activity)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity)
            .setTitle("No camera")
            .setMessage("Sorry, your device does not have a camera")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton){
                    activity.finish();
                    activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    UnityPlayer.UnitySendMessage(TBNativeBinding.getInstance().getGameObjectName(), "DidCancelPhoto", "");
                }});
            alert.show(); 
		}
		else {
			Intent i;
			// Ice Cream Sandwich and newer get CameraActivityWithFaceDetection; older releases get
			// the custom-detection variant.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				i = new Intent(activity, CameraActivityWithFaceDetection.class);
			} else {
				i = new Intent(activity, CameraActivityWithCustomFaceDetection.class);
			}
			activity.startActivityForResult(i, HairSalonNativeActivity.kLaunchCameraRequestCode);
			activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}

	public static void launchCameraActivityResult(Activity activity, int resultCode, Intent data) {
		// Only an OK result with data continues the flow. OK without data, or any code other than
		// RESULT_CANCELED, does nothing.
		if (resultCode == Activity.RESULT_OK && data != null) {
			String picturePath = data.getStringExtra("picturePath");
			FaceAdjustLauncher.launchFaceAdjust(activity, picturePath, FaceAdjustLauncher.CALLER_CAMERA);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// On cancel the host closes with the slide animation and Unity is told that no photo
			// was chosen.
			activity.finish();
			activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			UnityPlayer.UnitySendMessage(TBNativeBinding.getInstance().getGameObjectName(), "DidCancelPhoto", "");
		}
	}
}
