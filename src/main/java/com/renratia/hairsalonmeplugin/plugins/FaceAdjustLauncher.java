package com.renratia.hairsalonmeplugin.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.renratia.hairsalonmeplugin.activity.FaceAdjustActivity;
import com.renratia.hairsalonmeplugin.activity.FaceMarkActivity;
import com.renratia.hairsalonmeplugin.activity.HairSalonNativeActivity;
import com.renratia.plugin.AndroidGallery;

/**
 * Passes the face image and the user's choices from adjusting to marking and back, so each step
 * can be rebuilt after a back press.
 */
public class FaceAdjustLauncher {

    /**
     * Carried through both activities so a back press reopens the right source; 0 is the default
     * for a missing extra, so neither code may be 0.
     */
    final static int CALLER_PHOTOPICKER = 986;
    final static int CALLER_CAMERA = 987;

    /*
    After user picks a photo or takes using camera we get path to face image
    and launch FaceAdjustActivity passing a path to face image and info of where this call came from
     */
    static void launchFaceAdjust(Activity activity, String facePath, int caller_code) {
        Intent intent = new Intent(activity, FaceAdjustActivity.class);
        intent.putExtra("face_img_path", facePath);
        intent.putExtra("caller_code", caller_code);
        activity.startActivityForResult(intent, HairSalonNativeActivity.kLaunchFaceAdjustRequestCode);
    }

    /**
     * Reopens adjusting with the previous matrix, head index and initial size when the user backs
     * out of face marking.
     */
    private static void launchFaceAdjust(AppCompatActivity activity, String facePath, float[] matrix, int headID, int caller_code, float initialSize) {
        Intent intent = new Intent(activity, FaceAdjustActivity.class);
        intent.putExtra("face_img_path", facePath);
        intent.putExtra("transform_matrix", matrix);
        intent.putExtra("head_index", headID);
        intent.putExtra("caller_code", caller_code);
        intent.putExtra("initialSize", initialSize);
        activity.startActivityForResult(intent, HairSalonNativeActivity.kLaunchFaceAdjustRequestCode);
    }

    /*
    After completing photo adjusting process in FaceAdjustActivity we either
    get feedback that user wants to continue to face marking process
    and launch that FaceMarkActivity passing along a path to face image, path to template image,
    user-adjusted transform matrix, head_index, info where this call came from, initial size of image, and info on detected face
    or that user clicked "back" button to go back to photo selection
    and launch back photo selection screen depending in where user came from, either Camera or PhotoPicker
     */
    public static void launchFaceAdjustActivityResult(AppCompatActivity activity, int resultCode, Intent data) {
        // Missing extras fall back to 0, 0.0f or false; a missing matrix or path arrives as null
        // and is forwarded as is.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Add mask to face
            final String facemarkPath = data.getStringExtra("face_mark_path");
            final String facePath = data.getStringExtra("face_img_path");
            final float[] matrix = data.getFloatArrayExtra("transform_matrix");
            final int headID = data.getIntExtra("head_index", 0);
            final int caller_code = data.getIntExtra("caller_code", 0);
            final float initialSize = data.getFloatExtra("initialSize", 0.0f);
            final boolean face_detected = data.getBooleanExtra("face_detected", false);

            // Landmarks travel as separate int extras, so a missing landmark becomes (0,0).
            Point eyeL = new Point();
            eyeL.set(data.getIntExtra("eyeL_x", 0), data.getIntExtra("eyeL_y", 0));
            Point eyeR = new Point();
            eyeR.set(data.getIntExtra("eyeR_x", 0), data.getIntExtra("eyeR_y", 0));
            Point mouth = new Point();
            mouth.set(data.getIntExtra("mouth_x", 0), data.getIntExtra("mouth_y", 0));

            launchFaceMark(activity, facePath, facemarkPath, headID, matrix, caller_code, initialSize, face_detected, eyeL, eyeR, mouth);

        } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
            // A missing or unknown caller code only logs; nothing is relaunched.
            final int caller_code = data.getIntExtra("caller_code", 0);
            switch (caller_code) {
                case CALLER_PHOTOPICKER:
                    // Go back to PhotoPicking
                    PhotoPicker.pickPhoto(activity, TBNativeBinding.getInstance().getGameObjectName());
                    break;
                case CALLER_CAMERA:
                    // Go back to CameraActivity
                    CameraLauncher.launchCamera(activity, TBNativeBinding.getInstance().getGameObjectName());
                    break;
                default:
                    Log.d("DEBUG", "Unrecognized caller_code: " + caller_code);
            }
        }
    }

    /**
     * The cancel branch of launchFaceMarkActivityForResult reads face_img_path, transform_matrix,
     * head_index, caller_code and initialSize back from the result, so these keys must stay in
     * step.
     */
    private static void launchFaceMark(AppCompatActivity activity, String facePath, String facemarkPath, int headID, float[] matrix, int caller_code, float initialSize, boolean face_detected, Point eyeL, Point eyeR, Point mouth) {
        Intent intent = new Intent(activity, FaceMarkActivity.class);
        intent.putExtra("face_mark_path", facemarkPath);
        intent.putExtra("face_img_path", facePath);
        intent.putExtra("transform_matrix", matrix);
        intent.putExtra("head_index", headID);
        intent.putExtra("caller_code", caller_code);
        intent.putExtra("initialSize", initialSize);
        intent.putExtra("face_detected", face_detected);
        intent.putExtra("eyeL_x", eyeL.x);
        intent.putExtra("eyeL_y", eyeL.y);
        intent.putExtra("eyeR_x", eyeR.x);
        intent.putExtra("eyeR_y", eyeR.y);
        intent.putExtra("mouth_x", mouth.x);
        intent.putExtra("mouth_y", mouth.y);
        activity.startActivityForResult(intent, HairSalonNativeActivity.kLaunchFaceMarkRequestCode);
    }

    public static void launchFaceMarkActivityForResult(AppCompatActivity activity, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Finish activity and send avatar image path to Unity
            final String finalFacePath = data.getStringExtra("final_face_path");
            final String facePath = data.getStringExtra("face_img_path");
            final int caller_code = data.getIntExtra("caller_code", 0);
            // finish() only schedules teardown, so the activity is still used below for
            // preferences and saving.
            activity.finish();
            // Check option to put photo into photo gallery if client selected photo from Camera
            if (activity.getSharedPreferences(activity.getApplication().getPackageName(), Context.MODE_PRIVATE).getInt("pref_save_snapshot_photos_from_camera", 1) == 1
                    && caller_code == FaceAdjustLauncher.CALLER_CAMERA) {
                AndroidGallery.SavePhoto(activity, facePath, "prefix", "Hair Salon Me");
            }
            // Send path to finished photo back to Unity
            TBNativeBinding.getInstance().sendCallback(TBNativeBinding.getInstance().getGameObjectName(), "DidSelectPhoto", finalFacePath);
        } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
            // Go back to FaceAdjustActivity and launch it based on user's previous choices
            final String facePath = data.getStringExtra("face_img_path");
            final float[] matrix = data.getFloatArrayExtra("transform_matrix");
            final int headID = data.getIntExtra("head_index", 0);
            final int caller_code = data.getIntExtra("caller_code", 0);
            final float initialSize = data.getFloatExtra("initialSize", 0.0f);
            FaceAdjustLauncher.launchFaceAdjust(activity, facePath, matrix, headID, caller_code, initialSize);
        }
    }
}
