/*
 * Opens the system gallery and sends the chosen image either to the face-adjust screen or to a
 * photo-roll adjust screen, reporting back to a Unity game object through UnitySendMessage. The
 * capitalized methods only start HairSalonNativeActivity with the object name and an API tag. The
 * lowercase pick methods store the name in the TBNativeBinding singleton and open the picker with
 * that activity's request codes. The result methods read the name back for messages and retry
 * dialogs. A picture that is only online offers a retry, other failures show a generic retry
 * dialog, and cancelling the gallery finishes the activity and sends DidCancelPhoto.
 */
package com.renratia.hairsalonme.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.renratia.hairsalonme.R;
import com.renratia.hairsalonme.activity.HairSalonNativeActivity;
import com.renratia.hairsalonme.activity.PhotoRollAdjustActivity;
import com.renratia.hairsalonme.plugins.util.NotOnlineException;
import com.renratia.hairsalonme.plugins.util.Utility;
import com.unity3d.player.UnityPlayer;

public class PhotoPicker {

	public static void PickPhoto(Activity activity, String objectname) {
		Intent i = new Intent(activity, HairSalonNativeActivity.class);
		i.putExtra("gameObjectName", objectname);
		// The "nativeAPI" tag names which flow HairSalonNativeActivity runs, and "gameObjectName"
		// names the Unity receiver.
		i.putExtra("nativeAPI", "PickPhoto");
		activity.startActivity(i);
	}

	public static void PickPhotoForPhotoRoll(Activity activity,
			String objectname) {
		Intent i = new Intent(activity, HairSalonNativeActivity.class);
		i.setType("image/*");
		i.putExtra("gameObjectName", objectname);
		i.putExtra("nativeAPI", "PickPhotoForPhotoRoll");
		activity.startActivity(i);
	}

	public static void pickPhoto(final Activity activity, final String name) {
		// Stored before launching so the result handler and the retry dialogs can find the
		// receiver after the picker returns.
		TBNativeBinding.getInstance().setGameObjectName(name);

		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		intent.setType("image/*");
		activity.startActivityForResult(intent, HairSalonNativeActivity.kPickPhotoRequestCode);
		activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	public static void pickPhotoActivityResult(final Activity activity,
			int resultCode, Intent intent) {

		// An OK result without a data Intent matches neither branch and does nothing.
		if (resultCode == Activity.RESULT_OK && intent != null) {
			Uri selectedImageUri = intent.getData();

			try {
				String picturePath = Utility.getImagePath(activity,
						selectedImageUri);
				// Hands the resolved file path on with a caller tag identifying this flow.
				FaceAdjustLauncher.launchFaceAdjust(activity, picturePath,
						FaceAdjustLauncher.CALLER_PHOTOPICKER);
			} catch(NotOnlineException notonline) {
				notonline.printStackTrace();
				new AlertDialog.Builder(activity)
						.setTitle("Selected image is available online")
						.setMessage(
								"Please connect to Internet or try another image.")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								// Retrying restarts the same flow with the stored object name, so
								// the receiver stays the same.
								PhotoPicker.pickPhoto(
										activity,
										TBNativeBinding.getInstance()
												.getGameObjectName());
							}
						}).show();
			} catch (Exception e) {
				e.printStackTrace();
				new AlertDialog.Builder(activity)
						.setTitle("Can't select the image")
						.setMessage("Please try another image.")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										PhotoPicker.pickPhoto(activity,
												TBNativeBinding.getInstance().getGameObjectName());
									}
								}).show();
			}

		} else if (resultCode == Activity.RESULT_CANCELED) {
			// Finishing the activity returns to Unity. The send is wrapped so a failure there only
			// logs.
			activity.finish();
			activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			try {
				UnityPlayer.UnitySendMessage(TBNativeBinding.getInstance()
						.getGameObjectName(), "DidCancelPhoto", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static void pickPhotoForPhotoRoll(final Activity activity, String name) {
		TBNativeBinding.getInstance().setGameObjectName(name);

		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		intent.setType("image/*");
		// No slide transition here.
		activity.startActivityForResult(intent,
				HairSalonNativeActivity.kPickPhotoForPhotoRollRequestCode);

	}

	public static void photoRollAdjustActivityResult(final Activity activity,
			int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			// getStringExtra yields null if the adjust screen set no path, and that null is
			// forwarded as is.
			String adjusted_picture_path = data
					.getStringExtra("adjusted_picture_path");
			activity.finish();

			UnityPlayer.UnitySendMessage(
					TBNativeBinding.getInstance().getGameObjectName(),
					"DidSelectPhoto", adjusted_picture_path);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// Cancelling the adjust screen reopens the gallery instead of cancelling the whole
			// pick.
			pickPhotoForPhotoRoll(activity, TBNativeBinding.getInstance()
					.getGameObjectName());
		}
	}

	public static void pickPhotoForPhotoRollActivityResult(
			final Activity activity, int resultCode, Intent intent) {
		// Unlike pickPhotoActivityResult, a good pick goes to PhotoRollAdjustActivity, whose
		// result comes back under kLaunchPhotoRollAdjustRequestCode.
		if (resultCode == Activity.RESULT_OK && intent != null) {
			Uri selectedImageUri = intent.getData();
			try {

				String picturePath = Utility.getImagePath(activity,
						selectedImageUri);
				Intent startPhotoRollAdjustIntent = new Intent(activity,
						PhotoRollAdjustActivity.class);
				startPhotoRollAdjustIntent.putExtra("photo_img_path",
						picturePath);
				activity.startActivityForResult(startPhotoRollAdjustIntent,
						HairSalonNativeActivity.kLaunchPhotoRollAdjustRequestCode);
			} catch(NotOnlineException notonline) {
				notonline.printStackTrace();
				new AlertDialog.Builder(activity)
						.setTitle("Selected image is available online")
						.setMessage(
								"Please connect to Internet or try another image.")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										PhotoPicker.pickPhotoForPhotoRoll(
												activity,
												TBNativeBinding.getInstance().getGameObjectName());
									}
								}).show();
			} catch (Exception e) {
				new AlertDialog.Builder(activity)
						.setTitle("Can't select the image")
						.setMessage("Please try another image")
						.setPositiveButton(android.R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												PhotoPicker.pickPhotoForPhotoRoll(activity,
														TBNativeBinding.getInstance().getGameObjectName());
											}
										}).show();
			}
			
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// Finishing, the transition and the cancel message share one try, so an exception
			// stops the later steps.
			try {
				activity.finish();
				activity.overridePendingTransition(R.anim.slide_in,
						R.anim.slide_out);
				UnityPlayer.UnitySendMessage(TBNativeBinding.getInstance()
						.getGameObjectName(), "DidCancelPhoto", "");
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

}
