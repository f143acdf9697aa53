/*
 * Passes each received broadcast to the expansion downloader library, which starts
 * RenraTiaDownloaderService only when a download is still required; the two caught failures are
 * logged and sent to Crashlytics rather than thrown out of the receiver.
 */
package com.renratia.licensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DownloadAlarmReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, RenraTiaDownloaderService.class);
        }
        catch(IllegalStateException|PackageManager.NameNotFoundException e)
        {
            // String.valueOf turns a null exception message into the text "null", so a message is
            // always logged.
            Log.e("DownloadAlarmReceiver", String.valueOf(e.getMessage()));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
