// Stand-in for Google's APK expansion downloader library (not served): the screen's handle on the
// download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Hands the service the messenger that its state and progress go to. */
    void onClientUpdated(Messenger clientMessenger);
}
