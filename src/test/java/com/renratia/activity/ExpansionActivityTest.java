/*
 * Robolectric tests of the expansion-file gate through GameActivity, which fakes the device and
 * records in ready whether the game may start. Each test sets the device with or without the main
 * expansion file, builds the activity, then checks the download screen, the started downloader
 * service, the licence log and ready. The tests call onLicensed directly to stand for a granted
 * licence.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.renratia.R;
import com.renratia.licensing.RenraTiaDownloaderService;
import com.renratia.view.TBProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExpansionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutTheFileTheDownloadScreenShowsTheRefusedLicence() throws Exception {
        GameActivity.device(false);
        GameActivity game = Robolectric.setupActivity(GameActivity.class);

        TextView status = game.findViewById(R.id.downloadingTextView);
        // With no file on disk, the status line is expected to show the downloader library's
        // unlicensed-failure text.
        assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
                status.getText().toString());
        assertEquals(RenraTiaDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // LicensingActivity logs only in dontAllow, so exactly one entry under its tag means the
        // check refused the licence.
        assertEquals(1, ShadowLog.getLogsForTag("LicensingActivity").size());
        assertFalse(game.ready);
    }

    @Test
    public void behindTheLicenceTheFileOnDiskLetsTheGameStart() throws Exception {
        GameActivity.device(true);
        GameActivity game = Robolectric.setupActivity(GameActivity.class);
        assertFalse(game.ready);
        game.onLicensed();

        assertTrue(game.ready);
        // With the file present, the download screen is never shown and no downloader service is
        // started.
        assertNull(game.findViewById(R.id.downloadingTextView));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void behindTheLicenceWithoutTheFileTheGameWaitsForTheDownload() throws Exception {
        GameActivity.device(false);
        GameActivity game = Robolectric.setupActivity(GameActivity.class);
        game.onLicensed();
        assertFalse(game.ready);

        DownloadProgressInfo progress = new DownloadProgressInfo();
        progress.mOverallTotal = 120;
        progress.mOverallProgress = 30;
        // 30 of 120 bytes is 30 * 100 / 120 = 25, so the bar shows the share done as a percentage.
        game.onDownloadProgress(progress);
        TBProgressBar bar = game.findViewById(R.id.downloadingProgress);
        assertEquals(25, bar.getProgress());

        // State 5 is passed as it stands. After it the game is ready and the bar is filled to 100.
        game.onDownloadStateChanged(5);
        assertTrue(game.ready);
        assertEquals(100, bar.getProgress());
    }
}
