package com.renratia.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;
import com.renratia.licensing.RenraTiaDownloaderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Stands for the game's own activity (the Unity host's, not in this tree), and plays the device's
 * part for the expansion gate: storage mounted, the download service bound when a screen asks for
 * it, and the main expansion file on disk when asked.
 */
public class GameActivity extends ExpansionActivity {
    public boolean ready;

    @Override
    protected void onReady() {
        ready = true;
        Log.i("GameActivity", "onReady: the game may start");
    }

    public static void device(boolean expansionFile) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RenraTiaDownloaderService.class),
                Robolectric.setupService(RenraTiaDownloaderService.class).onBind(null));
        if (expansionFile) {
            int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/"
                    + Helpers.getExpansionAPKFileName(app, true, versionCode));
            obb.getParentFile().mkdirs();
            obb.createNewFile();
        }
    }
}
