/*
 * Routes a camera request for a Unity game object through to the face-adjust step. LaunchCamera
 * only starts HairSalonNativeActivity, with the object name and a "LaunchCamera" tag as extras.
 * launchCamera stores the name in the shared TBNativeBinding singleton, then opens the
 * face-detection camera screen, or shows a no-camera dialog. launchCameraActivityResult passes the
 * captured picture path to FaceAdjustLauncher, or sends DidCancelPhoto to the stored object, so
 * launchCamera must have set the name first.
 */
package com.renratia.hairsalonmeplugin.plugins;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.renratia.hairsalonmeplugin.R;
import com.renratia.hairsalonmeplugin.activity.CameraActivityWithFaceDetection;
import com.renratia.hairsalonmeplugin.activity.HairSalonNativeActivity;

import java.util.List;

public class CameraLauncher {

    public static void LaunchCamera(Activity activity, String name) {
        Intent intent = new Intent(activity, HairSalonNativeActivity.class);
        intent.putExtra("gameObjectName", name);
        intent.putExtra("nativeAPI", "LaunchCamera");
        activity.startActivity(intent);
    }

    /**
     * True when at least one installed activity answers ACTION_IMAGE_CAPTURE, which serves as a
     * second test on devices that report no camera feature.
     */
    private static boolean canHandleCameraAmazonDevices(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> supportedActivities = packageManager.queryIntentActivities(intent, 0);
        return supportedActivities.size() > 0;
    }

    public static void launchCamera(Activity activity, String name) {
        TBNativeBinding.getInstance().setGameObjectName(name);
        final PackageManager packageManager = activity.getPackageManager();
        // The device counts as camera-less only when both the feature flag and the capture-intent
        // query come up empty.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && !canHandleCameraAmazonDevices(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle("No camera")
                    .setMessage("Sorry, your device does not have a camera")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Send to Unity that it was cancelled
                            activity.finish();
                            // The slide animation is applied right after finish so the closing
                            // screen animates the same way it opened.
                            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            TBNativeBinding.getInstance().sendCallback(TBNativeBinding.getInstance().getGameObjectName(), "DidCancelPhoto", "");
                        }
                    }).show();
        } else {
            Intent intent = new Intent(activity, CameraActivityWithFaceDetection.class);
            // The result comes back under kLaunchCameraRequestCode, and the slide transition
            // applies to this newly started screen.
            activity.startActivityForResult(intent, HairSalonNativeActivity.kLaunchCameraRequestCode);
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    public static void launchCameraActivityResult(Activity activity, int resultCode, Intent data) {
        // An OK result without data, or any other code, does nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Client selected or took the photo
            final String facePath = data.getStringExtra("picturePath");
            // CALLER_CAMERA is passed on so that cancelling in FaceAdjustActivity leads back to
            // launchCamera instead of the photo picker.
            FaceAdjustLauncher.launchFaceAdjust(activity, facePath, FaceAdjustLauncher.CALLER_CAMERA);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Back button was pressed, we send Cancel callback
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            // Unity is told about the cancel only after the activity has been finished.
            TBNativeBinding.getInstance().sendCallback(TBNativeBinding.getInstance().getGameObjectName(), "DidCancelPhoto", "");
        }
    }

}
