// Stand-in for Google's APK expansion downloader library (not served): the expansion file's name,
// and the status text for each download state (strings in stubs/res).
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {
    // States 1 to 19, in order.
    private static final int[] STATE_STRINGS = {
            R.string.state_idle, R.string.state_fetching_url, R.string.state_connecting,
            R.string.state_downloading, R.string.state_completed, R.string.state_paused_network_unavailable,
            R.string.state_paused_by_request, R.string.state_paused_wifi_disabled_need_cellular_permission,
            R.string.state_paused_need_cellular_permission, R.string.state_paused_wifi_disabled,
            R.string.state_paused_need_wifi, R.string.state_paused_roaming,
            R.string.state_paused_network_setup_failure, R.string.state_paused_sdcard_unavailable,
            R.string.state_failed_unlicensed, R.string.state_failed_fetching_url,
            R.string.state_failed_sdcard_full, R.string.state_failed_canceled, R.string.state_failed,
    };

    /** main.<versionCode>.<package>.obb, or patch.<versionCode>.<package>.obb */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static int getDownloaderStringResourceIDFromState(Context c, int state) {
        return state >= 1 && state <= STATE_STRINGS.length ? STATE_STRINGS[state - 1] : R.string.state_unknown;
    }
}
