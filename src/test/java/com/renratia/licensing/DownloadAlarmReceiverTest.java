/*
 * Sends the download alarm to DownloadAlarmReceiver under Robolectric and checks three cases. The
 * downloader service is expected to start when the expansion file is absent and not when it is
 * present, and a failing package lookup is expected to be logged and reported without starting
 * anything.
 */
package com.renratia.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadAlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The broadcast is only delivered once the main looper runs, so idling it makes onReceive
     * finish before the checks.
     */
    private void alarm() {
        app.sendBroadcast(new Intent(app, DownloadAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withoutTheExpansionFileTheDownloadServiceStarts() {
        alarm();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RenraTiaDownloaderService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void withTheExpansionFileNothingStarts() throws Exception {
        // The file is placed at the usual expansion path under external storage:
        // Android/obb/<package>/main.<versionCode>.<package>.obb.
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + app.getPackageName() + "/main." + versionCode + "." + app.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());
        alarm();

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFailedCheckIsLoggedAndReported() {
        // Returning a package name that does not exist makes the receiver's package lookup throw
        // NameNotFoundException.
        ContextWrapper unknownPackage = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.unknown";
            }
        };
        // onReceive is called directly with the wrapped context, so no broadcast delivery is
        // involved.
        new DownloadAlarmReceiver().onReceive(unknownPackage, new Intent());

        // Exactly one line is expected under the receiver's log tag, and the crash-report tag is
        // expected to carry the NameNotFoundException.
        assertEquals(1, ShadowLog.getLogsForTag("DownloadAlarmReceiver").size());
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlyticsStandIn").get(0).throwable
                instanceof PackageManager.NameNotFoundException);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
