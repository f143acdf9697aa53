/*
 * Runs the photo-roll flow end to end. A plain activity stands in for the Unity side and asks
 * PhotoPicker for a photo, the native activity starts the picker with request code 101, and a
 * picked 800×600 photo opens the adjust screen under request 105. The tests then cover saving,
 * layout and scaling, zoom limits, going back, cancelling, and a pick that returns no photo.
 * Messages to Unity are read back through Device.unityMessages and are prefixed with the object
 * name "Roll".
 */
package com.renratia.hairsalonmeplugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renratia.hairsalonmeplugin.Device;
import com.renratia.hairsalonmeplugin.R;
import com.renratia.hairsalonmeplugin.plugins.PhotoPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w768dp-h1024dp-mdpi")
public class PhotoRollTest {

    private Activity unity;
    private HairSalonNativeActivity nativeActivity;
    private IntentForResult adjustRequest;

    @Before
    public void startPicker() {
        Device.setUp();
        unity = Robolectric.setupActivity(Activity.class);
        PhotoPicker.PickPhotoForPhotoRoll(unity, "Roll");
        nativeActivity = Device.startNative(unity);
        assertEquals(101, shadowOf(nativeActivity).peekNextStartedActivityForResult().requestCode);
    }

    /**
     * Feeds the picked photo back, then opens the adjust screen from the started intent. The
     * request is kept so the adjust result can later be handed back to the native activity.
     */
    private PhotoRollAdjustActivity pickAndAdjust() throws Exception {
        Device.pick(nativeActivity, Device.photo(unity.getCacheDir(), 800, 600));
        adjustRequest = shadowOf(nativeActivity).getNextStartedActivityForResult();
        assertEquals(105, adjustRequest.requestCode);
        return Device.open(PhotoRollAdjustActivity.class, adjustRequest);
    }

    /**
     * The photo is expected to be the first child of the frame group.
     */
    private static ImageView photoView(Activity adjust) {
        return (ImageView) ((ViewGroup) adjust.findViewById(R.id.frameGroupView)).getChildAt(0);
    }

    @Test
    public void okSavesWhatTheFrameShowsForUnity() throws Exception {
        PhotoRollAdjustActivity adjust = pickAndAdjust();
        adjust.findViewById(R.id.photoRollbtOK).performClick();
        Device.returnResult(nativeActivity, adjustRequest, adjust);

        List<String> messages = Device.unityMessages();
        // The saved path is what follows the "Roll DidSelectPhoto " prefix in the first message.
        String path = messages.get(0).substring("Roll DidSelectPhoto ".length());
        assertTrue(messages.get(0).startsWith("Roll DidSelectPhoto "));
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The saved image is the 590 px square the frame shows, not the 800×600 source. Its centre
        // is expected to be strongly red and weakly blue.
        assertEquals(590, saved.getWidth());
        assertEquals(590, saved.getHeight());
        int middle = saved.getPixel(295, 295);
        assertTrue(Color.red(middle) > 200 && Color.blue(middle) < 200);
        assertTrue(nativeActivity.isFinishing());
    }

    @Test
    public void frameAndPhotoScaleWithTheScreenWidthAndThePhotoStartsCentreCropped() throws Exception {
        PhotoRollAdjustActivity adjust = pickAndAdjust();
        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) adjust.findViewById(R.id.frameGroupView).getLayoutParams();
        RelativeLayout.LayoutParams photo = (RelativeLayout.LayoutParams) photoView(adjust).getLayoutParams();
        // On the 768 px screen the frame is 620×642 and centred horizontally: (768−620)/2 = 74.
        // Its top is round(1024×0.4 − 642/2) = round(88.6) = 89, so the frame is centred at 40 %
        // of the height.
        assertEquals(620, frame.width);
        assertEquals(642, frame.height);
        assertEquals(74, frame.leftMargin);
        assertEquals(89, frame.topMargin);
        // The 590 px photo sits inside the frame at (620−590)/2 = 15 from the left and 25 from the
        // top.
        assertEquals(590, photo.width);
        assertEquals(15, photo.leftMargin);
        assertEquals(25, photo.topMargin);

        float[] values = new float[9];
        photoView(adjust).getImageMatrix().getValues(values);
        // Centre-crop scales the shorter side, the height of 600, to 590, giving 0.9833. The
        // scaled width of about 786.7 is then shifted left by half its overflow, about −98.3, with
        // no vertical shift.
        assertEquals(590f / 600, values[Matrix.MSCALE_X], 1e-4);
        assertEquals((590 - 800 * 590f / 600) / 2, values[Matrix.MTRANS_X], 0.01);
        assertEquals(0f, values[Matrix.MTRANS_Y], 0.01);

        // At half the width (384 px) everything halves: frame width 310, left margin (384−310)/2 =
        // 37, and top round(409.6 − 160.5) = 249.
        RuntimeEnvironment.setQualifiers("w384dp-h1024dp");
        PhotoRollAdjustActivity narrow = Robolectric.buildActivity(PhotoRollAdjustActivity.class).setup().get();
        RelativeLayout.LayoutParams narrowFrame = (RelativeLayout.LayoutParams) narrow.findViewById(R.id.frameGroupView).getLayoutParams();
        assertEquals(310, narrowFrame.width);
        assertEquals(37, narrowFrame.leftMargin);
        assertEquals(Math.round(1024 * 0.4 - 321 / 2.0), narrowFrame.topMargin);
    }

    @Test
    public void zoomIsBroughtBackWithinHalfAndFiveTimesTheFirstSize() throws Exception {
        PhotoRollAdjustActivity adjust = pickAndAdjust();
        // mapRadius of a fixed radius measures the current zoom as one number, so later values can
        // be compared with it as multiples.
        float initialSize = photoView(adjust).getImageMatrix().mapRadius(100f);

        // The first pinch is expected to end at half the starting size, and the second at five
        // times that size.
        Device.pinch(adjust, 200, 20, 400);
        assertEquals(0.5f * initialSize, photoView(adjust).getImageMatrix().mapRadius(100f), 0.01f * initialSize);
        Device.pinch(adjust, 10, 300, 400);
        assertEquals(5f * initialSize, photoView(adjust).getImageMatrix().mapRadius(100f), 0.05f * initialSize);
    }

    @Test
    public void backOpensThePickerAgainAndCancelThereTellsUnity() throws Exception {
        PhotoRollAdjustActivity adjust = pickAndAdjust();
        adjust.findViewById(R.id.photoRollbtBack).performClick();
        Device.returnResult(nativeActivity, adjustRequest, adjust);

        // Back from the adjust screen is expected to start a fresh content picker under the same
        // request code 101.
        IntentForResult picker = shadowOf(nativeActivity).getNextStartedActivityForResult();
        assertEquals(101, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(nativeActivity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // The cancel message keeps a trailing space after "DidCancelPhoto" and has no path.
        assertEquals("Roll DidCancelPhoto ", Device.unityMessages().get(0));
        assertTrue(nativeActivity.isFinishing());
    }

    @Test
    public void aPickWithoutPhotoShowsADialogThatOpensThePickerAgain() {
        IntentForResult picker = shadowOf(nativeActivity).getNextStartedActivityForResult();
        // RESULT_OK with an empty intent carries no photo, which is expected to raise the "Can't
        // select the image" dialog instead of opening the adjust screen.
        shadowOf(nativeActivity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());

        Device.pressDialogButton("Can't select the image");
        assertEquals(101, shadowOf(nativeActivity).getNextStartedActivityForResult().requestCode);
    }
}
