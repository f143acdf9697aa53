/*
 * Acts as a short-lived bridge activity: started with "nativeAPI" and "gameObjectName" string
 * extras, it starts a photo pick, photo-roll pick or camera capture through the plugin helpers and
 * passes itself to them. It then hands each returned result to the helper that matches its request
 * code. The public request codes are the keys onActivityResult switches on, and a result whose
 * code is not among them is ignored.
 */
package com.renratia.hairsalonmeplugin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.renratia.hairsalonmeplugin.plugins.CameraLauncher;
import com.renratia.hairsalonmeplugin.plugins.FaceAdjustLauncher;
import com.renratia.hairsalonmeplugin.plugins.PhotoPicker;

public class HairSalonNativeActivity extends AppCompatActivity {
    /**
     * Public, so code outside this class can use them when starting activities from here. Each
     * value must stay distinct, because onActivityResult maps one code to exactly one handler.
     */
    public final static int kPickPhotoRequestCode = 100;
    public final static int kPickPhotoForPhotoRollRequestCode = 101;
    public final static int kLaunchCameraRequestCode = 102;
    public final static int kLaunchFaceAdjustRequestCode = 103;
    public final static int kLaunchFaceMarkRequestCode = 104;
    public final static int kLaunchPhotoRollAdjustRequestCode = 105;

    private static final String TAG = HairSalonNativeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // gameObjectName is not read here. It is passed through unchanged, together with this
        // activity, to whichever helper nativeAPI selects.
        String nativeAPI = intent.getStringExtra("nativeAPI");
        String gameObjectName = intent.getStringExtra("gameObjectName");

        // A recreated activity (rotation, process restore) already started its picker or camera
        // and waits for its result.
        if (savedInstanceState == null) {
            callNativeAPI(nativeAPI, gameObjectName);
        }
    }

    private void callNativeAPI(String nativeAPI, String gameObjectName) {
        // An unmatched name is only logged. Nothing is started and the activity is not finished,
        // so no result will come back to it.
        switch(nativeAPI) {
        case "PickPhoto":
            PhotoPicker.pickPhoto(this, gameObjectName);
            break;

        case "PickPhotoForPhotoRoll":
            PhotoPicker.pickPhotoForPhotoRoll(this, gameObjectName);
            break;

        case "LaunchCamera":
            CameraLauncher.launchCamera(this, gameObjectName);
            break;

        default:
            Log.w(TAG, "Failed to find native api for: " + nativeAPI);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("onActivityResult");
        // Codes 103 to 105 are never started by callNativeAPI. Their handlers run only when some
        // other start made through this activity used those codes.
        switch (requestCode) {
        case kPickPhotoRequestCode:
            PhotoPicker.pickPhotoActivityResult(this, resultCode, data);
            break;

        case kPickPhotoForPhotoRollRequestCode:
            PhotoPicker.pickPhotoForPhotoRollActivityResult(this, resultCode, data);
            break;

        case kLaunchCameraRequestCode:
            CameraLauncher.launchCameraActivityResult(this, resultCode, data);
            break;

        case kLaunchFaceAdjustRequestCode:
            FaceAdjustLauncher.launchFaceAdjustActivityResult(this, resultCode, data);
            break;

        case kLaunchFaceMarkRequestCode:
            FaceAdjustLauncher.launchFaceMarkActivityForResult(this, resultCode, data);
            break;

        case kLaunchPhotoRollAdjustRequestCode:
            PhotoPicker.photoRollAdjustActivityResult(this, resultCode, data);
            break;
        }
    }
}
