/*
 * Chains the face-adjust and face-mark screens. launchFaceAdjust starts the adjust screen with the
 * picture path and caller code, plus, on re-entry, the saved transform, head index and size. The
 * adjust result either forwards all its values and the detected eye and mouth points into
 * launchFaceMark, or on cancel reopens the photo source named by the caller code. The face-mark
 * result either finishes the host, optionally saves camera photos to the gallery and sends
 * DidSelectPhoto to Unity, or on cancel returns to face adjust with the state it carried.
 */
package com.renratia.hairsalonme.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;

import com.renratia.hairsalonme.activity.FaceAdjustActivity;
import com.renratia.hairsalonme.activity.FaceMarkActivity;
import com.renratia.hairsalonme.activity.HairSalonNativeActivity;
import com.renratia.plugin.AndroidGallery;
import com.unity3d.player.UnityPlayer;

public class FaceAdjustLauncher {
	/**
	 * Caller codes travel through every screen so that a cancel can return to the picker or the
	 * camera the photo came from.
	 */
	public static final int	CALLER_PHOTOPICKER = 986;
	public static final int CALLER_CAMERA = 987;
	 
	public static void launchFaceAdjust(Activity activity, String picturePath, int caller_code) {
		Intent startFaceAdjustIntent = new Intent(activity, FaceAdjustActivity.class);
		startFaceAdjustIntent.putExtra("face_img_path", picturePath);
		startFaceAdjustIntent.putExtra("caller_code", caller_code);
		
		activity.startActivityForResult(startFaceAdjustIntent, HairSalonNativeActivity.kLaunchFaceAdjustRequestCode);
	}
	
	/**
	 * Used when coming back from face mark, so the adjust screen receives the previous transform,
	 * head index and initial size.
	 */
	public static void launchFaceAdjust(Activity activity, String picturePath, float[] transformMat, int headIndex, int caller_code, float initialSize) {
		Intent startFaceAdjustIntent = new Intent(activity, FaceAdjustActivity.class);
		startFaceAdjustIntent.putExtra("face_img_path", picturePath);
		startFaceAdjustIntent.putExtra("transform_matrix", transformMat);
		startFaceAdjustIntent.putExtra("head_index", headIndex);
		startFaceAdjustIntent.putExtra("caller_code", caller_code);
		startFaceAdjustIntent.putExtra("initialSize", initialSize);
	
		
		activity.startActivityForResult(startFaceAdjustIntent, HairSalonNativeActivity.kLaunchFaceAdjustRequestCode);
	}

	public static void launchFaceAdjustActivityResult(Activity caller, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			String face_mark_path = data.getStringExtra("face_mark_path");
			String picturePath = data.getStringExtra("face_img_path");
			float[] transformMat = data.getFloatArrayExtra("transform_matrix");
			// Missing extras fall back to 0, 0f or false, and missing eye or mouth coordinates
			// give points at (0, 0).
			int headIndex = data.getIntExtra("head_index", 0);
			int caller_code = data.getIntExtra("caller_code", 0);
			boolean faceDetected = data.getBooleanExtra("face_detected", false);
			Point detected_eyeL = new Point();
			detected_eyeL.set(data.getIntExtra("eyeL_x", 0), data.getIntExtra("eyeL_y", 0));
			Point detected_eyeR = new Point();
			detected_eyeR.set(data.getIntExtra("eyeR_x", 0), data.getIntExtra("eyeR_y", 0));
			Point detected_mouth = new Point();
			detected_mouth.set(data.getIntExtra("mouth_x", 0), data.getIntExtra("mouth_y", 0));
			float initialSize = data.getFloatExtra("initialSize",0f);
			
			// The value from face_img_path goes into launchFaceMark's originalPicturePath and
			// face_mark_path into its picturePath, matching that method's parameter order.
			launchFaceMark(caller, picturePath, face_mark_path, headIndex, transformMat, caller_code, initialSize, faceDetected, detected_eyeL, detected_eyeR, detected_mouth);
		}
		else if (resultCode == Activity.RESULT_CANCELED && data != null) {
			// A cancel with data reopens the picker or the camera according to the caller code. A
			// cancel without data, or any other result, does nothing.
			int caller_code = data.getIntExtra("caller_code", 0);
			switch (caller_code) {
				case CALLER_PHOTOPICKER:
					PhotoPicker.pickPhoto(caller, TBNativeBinding.getInstance().getGameObjectName());
					break;
				case CALLER_CAMERA:
					CameraLauncher.launchCamera(caller, TBNativeBinding.getInstance().getGameObjectName());
					break;
				// Code 0, the default when the extra is missing, ends here and is only logged.
				default:					// unexpected caller
					Log.d("DEBUG", "Unrecognized caller_code: " + caller_code);					
					break;
			}
		}
	}
	
	public static void launchFaceMark(Activity caller, String originalPicturePath, String picturePath, int headIndex, float[] transformMat, int caller_code, float initialSize, boolean faceDetected, Point eyeL, Point eyeR, Point mouth) {
		Intent startFaceMarkIntent = new Intent(caller, FaceMarkActivity.class);
		startFaceMarkIntent.putExtra("face_mark_path", picturePath);
		startFaceMarkIntent.putExtra("face_img_path", originalPicturePath);
		startFaceMarkIntent.putExtra("transform_matrix", transformMat);
		startFaceMarkIntent.putExtra("head_index", headIndex);
		startFaceMarkIntent.putExtra("caller_code", caller_code);
		startFaceMarkIntent.putExtra("initialSize", initialSize);
		
		startFaceMarkIntent.putExtra("face_detected", faceDetected);
		startFaceMarkIntent.putExtra("eyeL_x", eyeL.x);
		startFaceMarkIntent.putExtra("eyeL_y", eyeL.y);
		startFaceMarkIntent.putExtra("eyeR_x", eyeR.x);
		startFaceMarkIntent.putExtra("eyeR_y", eyeR.y);
		startFaceMarkIntent.putExtra("mouth_x", mouth.x);
		startFaceMarkIntent.putExtra("mouth_y", mouth.y);

		caller.startActivityForResult(startFaceMarkIntent, HairSalonNativeActivity.kLaunchFaceMarkRequestCode);
	}
	
	public static void launchFaceMarkActivityForResult(Activity activity, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			String final_face_path = data.getStringExtra("final_face_path");
			String face_img_path = data.getStringExtra("face_img_path");
			int caller_code = data.getIntExtra("caller_code", 0);
			
			// Finishing here closes the native flow; the preference read, gallery save and Unity
			// message below still use this activity instance.
			activity.finish();
			
			SharedPreferences settings = activity.getSharedPreferences("com.renratia.hairsalonme", Activity.MODE_PRIVATE);
			// Camera photos are saved unless the stored setting is something other than 1; a
			// missing setting counts as 1, so saving is on by default. Photos from the picker are
			// never saved here.
			int cameraSave = settings.getInt("Photos from camera", 1);
			if (cameraSave == 1 && caller_code == CALLER_CAMERA) {
				AndroidGallery.SavePhoto(activity, face_img_path, "prefix", "Hair Salon Me");
			}
			// Unity receives the final face image path, addressed to the object stored by the
			// launcher that began the flow.
			UnityPlayer.UnitySendMessage(TBNativeBinding.getInstance().getGameObjectName(), "DidSelectPhoto", final_face_path);
		} else if (resultCode == Activity.RESULT_CANCELED && data != null) {
			// Cancelling face mark rebuilds the adjust screen from the state that face mark sent
			// back, using the six-argument launchFaceAdjust.
			String picturePath = data.getStringExtra("face_img_path");
			float[] transformMat = data.getFloatArrayExtra("transform_matrix");
			int headIndex = data.getIntExtra("head_index", 0);
			int caller_code = data.getIntExtra("caller_code", 0);
			float initialSize = data.getFloatExtra("initialSize", 0f);
			
			launchFaceAdjust(activity, picturePath, transformMat, headIndex, caller_code, initialSize);
		}
	}
}
