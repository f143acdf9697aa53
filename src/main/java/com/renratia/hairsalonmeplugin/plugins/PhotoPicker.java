/*
 * Runs two photo-selection flows for Unity. The first is pickPhoto, which uses ACTION_PICK; its
 * result is turned into a file path by Utility.getImagePath and sent on to FaceAdjustLauncher. The
 * second is pickPhotoForPhotoRoll, which uses ACTION_GET_CONTENT; its result goes to
 * PhotoRollAdjustActivity, whose OK result sends DidSelectPhoto with the adjusted path. When a
 * path can't be resolved, a dialog appears whose button reopens the same picker. Cancelling a
 * picker finishes the activity and sends DidCancelPhoto to the object name stored in
 * TBNativeBinding by the pick methods. The capitalised methods only start HairSalonNativeActivity
 * with the object name and an API tag.
 */
package com.renratia.hairsalonmeplugin.plugins;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renratia.hairsalonmeplugin.R;
import com.renratia.hairsalonmeplugin.activity.HairSalonNativeActivity;
import com.renratia.hairsalonmeplugin.activity.PhotoRollAdjustActivity;
import com.renratia.hairsalonmeplugin.plugins.util.NotOnlineException;
import com.renratia.hairsalonmeplugin.plugins.util.Utility;

public class PhotoPicker {
    
    /**
     * Log tag built from the class name, passed to Log.e and Utility.logDebug.
     */
    private static final String TAG = PhotoPicker.class.getSimpleName();

    public static void PickPhoto(Activity activity, String name) {
        Intent intent = new Intent(activity, HairSalonNativeActivity.class);
        intent.putExtra("gameObjectName", name);
        intent.putExtra("nativeAPI", "PickPhoto");
        activity.startActivity(intent);
    }

    public static void PickPhotoForPhotoRoll(Activity activity, String name) {
        Intent intent = new Intent(activity, HairSalonNativeActivity.class);
        intent.setType("image/*");
        intent.putExtra("gameObjectName", name);
        intent.putExtra("nativeAPI", "PickPhotoForPhotoRoll");
        activity.startActivity(intent);
    }

    /**
     * ACTION_PICK over external images, answered under kPickPhotoRequestCode.
     */
    public static void pickPhoto(AppCompatActivity activity, String name) {
        // Stored first, because every later callback and dialog retry reads the name back from the
        // singleton.
        TBNativeBinding.getInstance().setGameObjectName(name);
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Answered in pickPhotoActivityResult under kPickPhotoRequestCode.
        activity.startActivityForResult(intent, HairSalonNativeActivity.kPickPhotoRequestCode);
        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public static void pickPhotoActivityResult(AppCompatActivity activity, int resultCode, Intent data) {
        // An OK result without data, or any other code, does nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Client selected a photo
            final Uri selectedImageURI = data.getData();

            try {
                // A NotOnlineException from path resolution is handled apart from every other
                // failure, with a dialog that asks the user to connect.
                final String facePath = Utility.getImagePath(activity, selectedImageURI);
                Utility.logDebug(TAG, "pickPhotoActivityResult(): "+selectedImageURI.toString());
                // Tagging the caller as the photo picker means a cancel in FaceAdjustActivity
                // reopens this picker.
                FaceAdjustLauncher.launchFaceAdjust(activity, facePath, FaceAdjustLauncher.CALLER_PHOTOPICKER);
            } catch(final NotOnlineException e) {
                Log.e(TAG, "NotOnlineException while handling photo from camera roll: " + e.getMessage(), e);
                new AlertDialog.Builder(activity)
                        .setTitle("Selected image is available online")
                        .setMessage("Please connect to Internet or try another image.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // The button relaunches the picker with the stored object name instead
                            // of ending the flow, so Unity hears nothing here.
                            public void onClick(DialogInterface dialog, int which) {
                                // launch PhotoPicker again
                                PhotoPicker.pickPhoto(activity, TBNativeBinding.getInstance().getGameObjectName());
                            }
                        }).show();
            } catch(final Exception e) {
                // This catch must stay after the NotOnlineException one; Java tries catch blocks
                // in order, so the general one would otherwise take both cases.
                Log.e(TAG, "Exception while handling photo from camera roll: " + e.getMessage(), e);
                new AlertDialog.Builder(activity)
                        .setTitle("Can't select the image")
                        .setMessage("Please try another image.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // launch PhotoPicker again
                                PhotoPicker.pickPhoto(activity, TBNativeBinding.getInstance().getGameObjectName());
                            }
                        }).show();
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Back button was pressed, we send Cancel callback
            Utility.logDebug(TAG, "User cancelled fetching photo from camera roll.");
            // The activity is finished before DidCancelPhoto is sent, matching the camera cancel
            // path.
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            TBNativeBinding.getInstance().sendCallback(TBNativeBinding.getInstance().getGameObjectName(), "DidCancelPhoto", "");
        }
    }
    /**
     * ACTION_GET_CONTENT, answered under kPickPhotoForPhotoRollRequestCode, with no slide
     * transition, unlike pickPhoto.
     */
    public static void pickPhotoForPhotoRoll(AppCompatActivity activity, String name) {
        // The name has to be stored before the picker opens, because the adjust and retry steps
        // address Unity through it.
        TBNativeBinding.getInstance().setGameObjectName(name);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // No slide transition is applied here, and the result is answered under
        // kPickPhotoForPhotoRollRequestCode.
        activity.startActivityForResult(intent, HairSalonNativeActivity.kPickPhotoForPhotoRollRequestCode);
    }

    /**
     * Result of PhotoRollAdjustActivity; cancelling there reopens the content picker
     * instead of telling Unity.
     */
    public static void photoRollAdjustActivityResult(AppCompatActivity activity, int resultCode, Intent data) {
        // An OK result without data, or any other code, does nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            final String picturePath = data.getStringExtra("adjusted_picture_path");
            // The activity is finished before the adjusted picture path goes to Unity as
            // DidSelectPhoto.
            activity.finish();
            TBNativeBinding.getInstance().sendCallback(TBNativeBinding.getInstance().getGameObjectName(), "DidSelectPhoto", picturePath);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancelling the adjust screen reopens the content picker instead of telling Unity, so
            // the user stays in the flow.
            pickPhotoForPhotoRoll(activity, TBNativeBinding.getInstance().getGameObjectName());
        }
    }
    public static void pickPhotoForPhotoRollActivityResult(AppCompatActivity activity, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {

            final Uri selectedImageUri = data.getData();

            try {
                // The resolved path goes to PhotoRollAdjustActivity as "photo_img_path", and its
                // result returns under kLaunchPhotoRollAdjustRequestCode.
                final String photoPath = Utility.getImagePath(activity, selectedImageUri);
                Intent intent = new Intent(activity, PhotoRollAdjustActivity.class);
                intent.putExtra("photo_img_path", photoPath);
                activity.startActivityForResult(intent, HairSalonNativeActivity.kLaunchPhotoRollAdjustRequestCode);
            } catch(final NotOnlineException e) {
                // Unlike pickPhotoActivityResult, this path only prints the stack trace before
                // showing the dialog.
                e.printStackTrace();
                new AlertDialog.Builder(activity)
                    .setTitle("Selected image is available online")
                    .setMessage("Please connect to Internet or try another image.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // launch PhotoPicker again
                            PhotoPicker.pickPhotoForPhotoRoll(activity, TBNativeBinding.getInstance().getGameObjectName());
                        }
                    }).show();
            } catch(Exception e) {
                // Any other failure gets the generic dialog, and its button again reopens the
                // content picker.
                new AlertDialog.Builder(activity)
                    .setTitle("Can't select the image")
                    .setMessage("Please try another image")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // launch PhotoPicker again
                            PhotoPicker.pickPhotoForPhotoRoll(activity, TBNativeBinding.getInstance().getGameObjectName());
                        }
                    }).show();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Any exception from finishing or sending is printed and swallowed.
            try {
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                TBNativeBinding.getInstance().sendCallback(TBNativeBinding.getInstance().getGameObjectName(), "DidCancelPhoto", "");
            } catch(final Exception e) {
                e.printStackTrace();
            }
        }
    }
}
