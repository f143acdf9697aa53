/*
 * Runs the face flow. A plain activity asks PhotoPicker for a face photo, the native activity
 * starts the picker under request 100, a picked 640×480 photo goes through FaceAdjustActivity and
 * then FaceMarkActivity, and the results return to the native activity through
 * Device.returnResult. The tests cover the saved face and info file, cancel, an empty pick,
 * recreation, release of sounds, the back path between the two screens, and zoom limits. Messages
 * to Unity are prefixed with "Face".
 */
package com.renratia.hairsalonmeplugin.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;

import com.renratia.hairsalonmeplugin.Device;
import com.renratia.hairsalonmeplugin.R;
import com.renratia.hairsalonmeplugin.plugins.PhotoPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoToFaceTest {

    private Activity unity;
    private HairSalonNativeActivity nativeActivity;

    @Before
    public void startPicker() {
        Device.setUp();
        unity = Robolectric.setupActivity(Activity.class);
        PhotoPicker.PickPhoto(unity, "Face");
        nativeActivity = Device.startNative(unity);
    }

    @Test
    public void pickedPhotoBecomesTheFaceOfTheChosenHead() throws Exception {
        assertEquals(100, shadowOf(nativeActivity).peekNextStartedActivityForResult().requestCode);
        Device.pick(nativeActivity, Device.photo(unity.getCacheDir(), 640, 480));
        // The adjust intent is peeked, not consumed, so it can be opened a second time at the end
        // of the test.
        IntentForResult adjust = shadowOf(nativeActivity).peekNextStartedActivityForResult();
        // Head index 2 is chosen, and the face file is named after it as 2.jpg in the cache
        // directory.
        int faceWidth = Device.adjustAndMark(nativeActivity, 2);

        List<String> messages = Device.unityMessages();
        File face = new File(unity.getCacheDir(), "2.jpg");
        assertEquals("Face DidSelectPhoto " + face.getPath(), messages.get(messages.size() - 1));
        Bitmap faceBitmap = BitmapFactory.decodeFile(face.getPath());
        assertEquals(faceWidth, faceBitmap.getWidth());
        assertEquals(faceWidth, faceBitmap.getHeight());
        // info.txt in external files is expected to hold four lines: the first is two numbers
        // joined by a bar, and the last is "0".
        List<String> info = Files.readAllLines(new File(unity.getExternalFilesDir(null), "info.txt").toPath());
        assertEquals(4, info.size());
        assertTrue(info.get(0).matches("-?[0-9.E-]+\\|-?[0-9.E-]+"));
        assertEquals("0", info.get(3));

        // Reopening with the first adjust intent is expected to start on head 2, so the choice
        // outlives the screen that made it.
        FaceAdjustActivity again = Device.open(FaceAdjustActivity.class, adjust);
        assertEquals(2, again.headShapeIndex);
    }

    @Test
    public void cancelInThePickerTellsUnityAndFinishes() {
        IntentForResult picker = shadowOf(nativeActivity).getNextStartedActivityForResult();
        shadowOf(nativeActivity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);

        assertEquals("Face DidCancelPhoto ", Device.unityMessages().get(0));
        assertTrue(nativeActivity.isFinishing());
    }

    @Test
    public void aPickWithoutPhotoShowsADialogThatOpensThePickerAgain() {
        IntentForResult picker = shadowOf(nativeActivity).getNextStartedActivityForResult();
        shadowOf(nativeActivity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());

        Device.pressDialogButton("Can't select the image");
        assertEquals(100, shadowOf(nativeActivity).getNextStartedActivityForResult().requestCode);
        assertTrue(Device.unityMessages().isEmpty());
    }

    @Test
    public void aRecreatedScreenWaitsForThePickerItOpenedAndOpensNoOther() {
        assertEquals(100, shadowOf(nativeActivity).getNextStartedActivityForResult().requestCode);
        // A second native activity is set up from the same intent and recreated. Draining every
        // started intent then finds exactly one picker request, the one from the original start.
        Robolectric.buildActivity(HairSalonNativeActivity.class, nativeActivity.getIntent()).setup().recreate();
        int pickers = 0;
        for (IntentForResult started; (started = shadowOf(nativeActivity).getNextStartedActivityForResult()) != null; ) {
            pickers += started.requestCode == 100 ? 1 : 0;
        }
        assertEquals(1, pickers);
    }

    @Test
    public void leavingFaceAdjustReleasesItsSounds() throws Exception {
        Device.pick(nativeActivity, Device.photo(unity.getCacheDir(), 640, 480));
        // The adjust screen is driven through its controller so it can be destroyed after back is
        // clicked.
        ActivityController<FaceAdjustActivity> controller = Robolectric.buildActivity(FaceAdjustActivity.class,
                shadowOf(nativeActivity).getNextStartedActivityForResult().intent).setup();
        controller.get().findViewById(R.id.btBack).performClick();
        controller.pause().stop().destroy();

        // After destroy, the button sound and every head sound are expected to be in MediaPlayer's
        // END state, meaning they were released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(controller.get().soundBtnPressed).getState());
        for (MediaPlayer sound : controller.get().soundHead) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        }
    }

    @Test
    public void backOnFaceMarkReopensFaceAdjustAsItWasAndBackThereReopensThePicker() throws Exception {
        Device.pick(nativeActivity, Device.photo(unity.getCacheDir(), 640, 480));
        IntentForResult adjust = shadowOf(nativeActivity).getNextStartedActivityForResult();
        FaceAdjustActivity faceAdjust = Device.open(FaceAdjustActivity.class, adjust);
        faceAdjust.findViewById(R.id.btSelectHead1).performClick();
        faceAdjust.findViewById(R.id.btNext).performClick();
        Device.returnResult(nativeActivity, adjust, faceAdjust);
        // The transform matrix the adjust screen returns is kept to compare with what it is handed
        // again later.
        float[] matrix = shadowOf(faceAdjust).getResultIntent().getFloatArrayExtra("transform_matrix");

        IntentForResult mark = shadowOf(nativeActivity).getNextStartedActivityForResult();
        FaceMarkActivity faceMark = Device.open(FaceMarkActivity.class, mark);
        faceMark.findViewById(R.id.btBack).performClick();
        Device.returnResult(nativeActivity, mark, faceMark);

        IntentForResult adjustAgain = shadowOf(nativeActivity).getNextStartedActivityForResult();
        // Back on the mark screen is expected to reopen the adjust screen under request 103,
        // carrying the same matrix, head index 1 and initialSize. The reopened screen's
        // faceTransformMat is expected to match exactly.
        assertEquals(103, adjustAgain.requestCode);
        assertArrayEquals(matrix, adjustAgain.intent.getFloatArrayExtra("transform_matrix"), 0f);
        assertEquals(1, adjustAgain.intent.getIntExtra("head_index", -1));
        assertEquals(faceAdjust.initialSize, adjustAgain.intent.getFloatExtra("initialSize", 0f), 0f);
        FaceAdjustActivity reopened = Device.open(FaceAdjustActivity.class, adjustAgain);
        float[] reopenedMatrix = new float[9];
        reopened.faceTransformMat.getValues(reopenedMatrix);
        assertArrayEquals(matrix, reopenedMatrix, 0f);

        // Back on the reopened adjust screen is expected to go all the way back to the picker
        // under request 100.
        reopened.onBackPressed();
        Device.returnResult(nativeActivity, adjustAgain, reopened);
        assertEquals(100, shadowOf(nativeActivity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void faceAdjustZoomIsBroughtBackWithinHalfAndFiveTimesItsFirstSize() throws Exception {
        Device.pick(nativeActivity, Device.photo(unity.getCacheDir(), 640, 480));
        FaceAdjustActivity faceAdjust = Device.open(FaceAdjustActivity.class, shadowOf(nativeActivity).getNextStartedActivityForResult());

        // Zoom is measured through faceTransformMat against the screen's initialSize. The pinches
        // are expected to stop at half that size and at five times it.
        Device.pinch(faceAdjust, 200, 20, 200);
        assertEquals(0.5f * faceAdjust.initialSize, faceAdjust.faceTransformMat.mapRadius(100f), 0.01f * faceAdjust.initialSize);
        Device.pinch(faceAdjust, 10, 300, 200);
        assertEquals(5f * faceAdjust.initialSize, faceAdjust.faceTransformMat.mapRadius(100f), 0.05f * faceAdjust.initialSize);
    }
}
