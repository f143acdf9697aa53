package com.renratia.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.renratia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start for the expansion gate (README): GameActivity stands for the game's activity. Without
 * the expansion file the download screen shows; -Dobb=1 puts the file on disk first. Prints what
 * the screen shows, whether the downloader service started, the licence check's answer and
 * whether the game may start.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpansionStart {

    @Test
    public void start() throws Exception {
        GameActivity.device("1".equals(System.getProperty("obb")));
        GameActivity game = Robolectric.setupActivity(GameActivity.class);
        TextView status = game.findViewById(R.id.downloadingTextView);
        System.out.println(status == null ? "No download screen" : "Download screen: " + status.getText());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("Downloader service started: " + (service == null ? "no" : service.getComponent().getClassName()));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LicensingActivity")) {
            System.out.println("Licence check: " + item.msg);
        }
        System.out.println("Game may start: " + game.ready);
    }
}
