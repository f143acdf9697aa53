// Stand-in for Google's expansion download service (not served). The licence server behind the
// real download always refuses here, so the service logs that and stops, and tells each screen
// that connects that the download failed unlicensed.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    public static final String TAG = "DownloaderService";

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
            try {
                msg.replyTo.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                        IDownloaderClient.STATE_FAILED_UNLICENSED, 0));
            } catch (RemoteException e) {
                Log.e(TAG, "The client is gone", e);
            }
        }
        return true;
    }));

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w(TAG, "The licence server refused the download");
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }
}
