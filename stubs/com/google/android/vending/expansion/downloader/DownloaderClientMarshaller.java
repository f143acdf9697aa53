// Stand-in for Google's APK expansion downloader library (not served): it checks whether the main
// expansion file of the installed version is in <external storage>/Android/obb/<package> and, when
// it is not, starts the download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
        File mainFile = new File(obbDir, "main." + pi.versionCode + "." + context.getPackageName() + ".obb");
        if (mainFile.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }
}
