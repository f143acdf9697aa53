package com.renratia.hairsalonmeplugin;

import android.app.Activity;

import com.renratia.hairsalonmeplugin.activity.HairSalonNativeActivity;
import com.renratia.hairsalonmeplugin.plugins.PhotoPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): does Unity's part for the gallery job. A plain Activity stands for Unity's,
 * the photo given as -Dphoto answers the system picker, Next and OK are pressed, and each message
 * Unity received is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityStart {

    @Test
    public void pickPhoto() {
        Device.setUp();
        Activity unity = Robolectric.setupActivity(Activity.class);
        PhotoPicker.PickPhoto(unity, "PhotoReceiver");
        HairSalonNativeActivity nativeActivity = Device.startNative(unity);
        Device.pick(nativeActivity, new File(System.getProperty("photo")));
        Device.adjustAndMark(nativeActivity, 0);
        for (String message : Device.unityMessages()) {
            System.out.println("UnitySendMessage " + message);
        }
    }
}
