package com.renratia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.renratia.licensing.RenraTiaDownloaderService;

/**
 * Asks Google Play's licence server whether this install is licensed, and calls onLicensed() only
 * when it is. A refusal is logged.
 */
public abstract class LicensingActivity extends Activity {

	private static final String TAG = "LicensingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		LicenseChecker checker = new LicenseChecker(this,
				new ServerManagedPolicy(this, new AESObfuscator(RenraTiaDownloaderService.SALT, getPackageName(), deviceId)),
				RenraTiaDownloaderService.BASE64_PUBLIC_KEY);
		checker.checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(int reason) {
				// The answer may come on another thread.
				runOnUiThread(LicensingActivity.this::onLicensed);
			}

			@Override
			public void dontAllow(int reason) {
				Log.w(TAG, "Not licensed: " + reason);
			}
		});
	}

	abstract protected void onLicensed();
}
