package com.renratia.hairsalonmeplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratia.hairsalonmeplugin.activity.FaceAdjustActivity;
import com.renratia.hairsalonmeplugin.activity.FaceMarkActivity;
import com.renratia.hairsalonmeplugin.activity.HairSalonNativeActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays the device's and the system's part for the plugin: sound files that play, background tasks
 * run at once, a photo file, pickers answered, each screen's result handed back to the activity
 * that started it, and the messages Unity received.
 */
public class Device {

    public static void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A JPEG of a pale face with two eyes and a mouth on a blue background. */
    public static File photo(File dir, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 200, 170));
        canvas.drawOval(width * 0.25f, height * 0.2f, width * 0.75f, height * 0.8f, paint);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(width * 0.4f, height * 0.42f, width * 0.03f, paint);
        canvas.drawCircle(width * 0.6f, height * 0.42f, width * 0.03f, paint);
        canvas.drawRect(width * 0.42f, height * 0.62f, width * 0.58f, height * 0.65f, paint);
        File file = new File(dir, "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Each "object method text" that reached Unity, oldest first. */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The activity the plugin starts when Unity calls one of its entry points. */
    public static HairSalonNativeActivity startNative(Activity unity) {
        return Robolectric.buildActivity(HairSalonNativeActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
    }

    public static <T extends Activity> T open(Class<T> screen, IntentForResult request) {
        return Robolectric.buildActivity(screen, request.intent).setup().visible().get();
    }

    /** Hands the screen's result to the activity that started it for that request. */
    public static void returnResult(Activity starter, IntentForResult request, Activity screen) {
        shadowOf(starter).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    public static void pick(Activity starter, File photo) {
        IntentForResult picker = shadowOf(starter).getNextStartedActivityForResult();
        shadowOf(starter).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** Face adjust with the given head (Next), then face mark (OK); returns the width of the face shown on face mark. */
    public static int adjustAndMark(HairSalonNativeActivity nativeActivity, int head) {
        IntentForResult adjust = shadowOf(nativeActivity).getNextStartedActivityForResult();
        FaceAdjustActivity faceAdjust = open(FaceAdjustActivity.class, adjust);
        faceAdjust.findViewById(new int[] {R.id.btSelectHead0, R.id.btSelectHead1, R.id.btSelectHead2, R.id.btSelectHead3}[head]).performClick();
        faceAdjust.findViewById(R.id.btNext).performClick();
        returnResult(nativeActivity, adjust, faceAdjust);

        IntentForResult mark = shadowOf(nativeActivity).getNextStartedActivityForResult();
        FaceMarkActivity faceMark = open(FaceMarkActivity.class, mark);
        int faceWidth = faceMark.findViewById(R.id.faceMarkView).getWidth();
        faceMark.findViewById(R.id.btOK).performClick();
        returnResult(nativeActivity, mark, faceMark);
        return faceWidth;
    }

    /** A touch event of two fingers on one horizontal line. */
    public static MotionEvent twoFingers(long time, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y;
        coords[1].x = x1;
        coords[1].y = y;
        return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers on a horizontal line around x 160, from `from` to `to` pixels apart, lifted together. */
    public static void pinch(Activity activity, int from, int to, int y) {
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160 - from / 2f, y, 0));
        activity.onTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160 - from / 2f, 160 + from / 2f, y));
        activity.onTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 160 - to / 2f, 160 + to / 2f, y));
        activity.onTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160 - to / 2f, 160 + to / 2f, y));
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 160 - to / 2f, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Presses the button of the dialog on screen, after checking its title. */
    public static void pressDialogButton(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
