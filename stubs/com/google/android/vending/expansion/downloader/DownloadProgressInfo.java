// Stand-in for Google's APK expansion downloader library (not served): how much of the download is
// done, in bytes.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
