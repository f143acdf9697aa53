package com.renratia.licensing;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the game's expansion files; DownloadAlarmReceiver restarts it when its alarm fires.
 */
public class RenraTiaDownloaderService extends DownloaderService {
    // The licence key and salt are the game's own settings (LicensingActivity uses them too); none is held here.
    public static final String BASE64_PUBLIC_KEY = "";
    public static final byte[] SALT = new byte[] {};

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return DownloadAlarmReceiver.class.getName();
    }
}
