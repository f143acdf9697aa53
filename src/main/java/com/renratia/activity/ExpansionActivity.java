/*
 * Gates an activity's startup on an APK expansion file being present when a resource flag says the
 * app uses one. If the file is missing, onCreate shows a download screen, starts the downloader
 * service and creates a client stub that onResume connects and onStop disconnects. Once connected,
 * onServiceConnected hands the stub's messenger to the service proxy, so state and progress
 * callbacks flow back to update the status text and progress bar. Subclasses implement onReady,
 * which runs from onLicensed when no download is needed or from onDownloadStateChanged when a
 * download completes.
 */
package com.renratia.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.util.Log;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.renratia.R;
import com.renratia.licensing.RenraTiaDownloaderService;
import com.renratia.view.TBProgressBar;

import java.io.File;

public abstract class ExpansionActivity extends LicensingActivity implements IDownloaderClient {

	private static final String TAG = "ExpansionActivity";

	/**
	 * Created only when a download was actually started; it stays null otherwise, which makes
	 * onResume and onStop skip connect and disconnect.
	 */
	private IStub mDownloaderClientStub;
	/**
	 * Proxy to the download service, assigned when the service connection arrives.
	 */
	private IDownloaderService mRemoteService;

	/**
	 * This and the progress bar are assigned only when the download layout is shown, which is why
	 * every callback null-checks them before use.
	 */
	private TextView downloadingTextView;
	private TBProgressBar downloadingProgress;

	/**
	 * Joined between the external storage root and the package name to form the directory that is
	 * searched, e.g. root + "/Android/obb/" + package name.
	 */
	private static final String EXP_PATH = "/Android/obb/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the flag is off or the file is already present, this method sets no layout at all.
		if (getResources().getBoolean(R.bool.uses_apk_expansion)) {
			if (!expansionFileExists()) {
				setContentView(R.layout.downloader);
				downloadingTextView = (TextView) findViewById(R.id.downloadingTextView);
				downloadingProgress = (TBProgressBar) findViewById(R.id.downloadingProgress);

				// A font that fails to load is only logged, and the text keeps its default
				// typeface.
				try {
					Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/vag_rounded_bold.ttf");
					downloadingTextView.setTypeface(customFont);
					// The new flags are ORed into the current ones, so flags the paint already had
					// are kept.
					downloadingTextView.getPaint().setFlags(downloadingTextView.getPaint().getFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
					downloadingTextView.getPaint().setAntiAlias(true);
				} catch (RuntimeException e) {
					Log.e(TAG, "Failed to load custom font");
				}

				try {
					// Build an Intent to start this activity from the Notification
					Intent launchIntent = getIntent();
					// getClass() targets the concrete subclass, and copying the launch action and
					// categories lets the notification reopen the same entry point.
					Intent intent = new Intent(this, getClass());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setAction(launchIntent.getAction());
					if (launchIntent.getCategories() != null) {
						for (String category : launchIntent.getCategories()) {
							intent.addCategory(category);
						}
					}

					// Build PendingIntent used to open this activity from Notification
					PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					// Request to start the download
					int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, RenraTiaDownloaderService.class);

					// With NO_DOWNLOAD_REQUIRED no stub is made, so this activity never connects
					// and receives no download callbacks.
					if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
						// The DownloaderService has started downloading the files,
						// show progress
						mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, RenraTiaDownloaderService.class);
					}
				} catch (PackageManager.NameNotFoundException e) {
					// A failed package lookup leaves the download screen shown with no download
					// started.
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onLicensed() {
		// With expansion files, onReady() runs here only if the file is already on disk. Otherwise
		// it runs once the download reports STATE_COMPLETED.
		if (getResources().getBoolean(R.bool.uses_apk_expansion)) {
			if (expansionFileExists()) {
				onReady();
			}
		} else {
			onReady();
		}
	}

	/**
	 * Reached from onLicensed or from the STATE_COMPLETED callback, so an implementation cannot
	 * assume which path called it.
	 */
	abstract protected void onReady();

	@Override
	protected void onResume() {
		// Connecting here and disconnecting in onStop keeps the binding limited to the time the
		// activity is visible.
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.connect(this);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	@Override
	public void onServiceConnected(Messenger m) {
		Log.d(TAG, "onServiceConnected");
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Registering the stub's messenger is what lets the service send state and progress
		// updates back to this activity.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		if (downloadingTextView != null)
			downloadingTextView.setText(Helpers.getDownloaderStringResourceIDFromState(this, newState));

		// Only STATE_COMPLETED does anything beyond logging. The status text above is updated for
		// every state.
		switch (newState) {
		case STATE_IDLE:
			Log.d(TAG, "STATE_IDLE");
			break;
		case STATE_FETCHING_URL:
			Log.d(TAG, "STATE_FETCHING_URL");
			break;
		case STATE_CONNECTING:
			Log.d(TAG, "STATE_IDLE");
			break;
		case STATE_DOWNLOADING:
			Log.d(TAG, "STATE_DOWNLOADING");
			break;

		case STATE_COMPLETED:
			Log.d(TAG, "STATE_COMPLETED");
			// Forcing 100 makes the bar end full even if the last progress update reported less.
			if (downloadingProgress != null) {
				downloadingProgress.setProgress(100);
			}
			
			onReady();
			break;

		case STATE_PAUSED_BY_REQUEST:
			Log.d(TAG, "STATE_PAUSED_BY_REQUEST");
			break;
		case STATE_FAILED:
			Log.d(TAG, "STATE_FAILED");
			break;

		case STATE_PAUSED_ROAMING:
			Log.d(TAG, "STATE_PAUSED_ROAMING");
			break;
		case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			Log.d(TAG, "STATE_PAUSED_NEED_CELLULAR_PERMISSION");
			break;
		case STATE_FAILED_UNLICENSED:
			Log.d(TAG, "STATE_FAILED_UNLICENSED");
			break;
		case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			Log.d(TAG, "STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION");
			break;
		case STATE_PAUSED_SDCARD_UNAVAILABLE:
			Log.d(TAG, "STATE_PAUSED_SDCARD_UNAVAILABLE");
			break;
		case STATE_FAILED_CANCELED:
			Log.d(TAG, "STATE_FAILED_CANCELED");
			break;
		case STATE_FAILED_FETCHING_URL:
			Log.d(TAG, "STATE_FAILED_FETCHING_URL");
			break;
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Casting to float before dividing avoids integer division; e.g. 30 of 120 gives 0.25 ×
		// 100 = 25.
		float percent = (float)progress.mOverallProgress/progress.mOverallTotal*100f;

		if (downloadingProgress != null) {
			downloadingProgress.setProgress((int)(percent));
		}
	}

	/**
	 * Returns false when external storage is not mounted or the package lookup fails. The name
	 * comes from Helpers for the main file (true) at the installed versionCode.
	 */
	protected boolean expansionFileExists() {
		boolean exists = false;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File rootFile = Environment.getExternalStorageDirectory();
			File expansionDir = new File(rootFile.toString() + EXP_PATH + getPackageName());
			File expansionFile;
			try {
				expansionFile = new File(expansionDir, Helpers.getExpansionAPKFileName(getApplicationContext(), true, getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode));
				if (expansionFile != null) {
					Log.d("ExpansionActivity", "XAPK: Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + " - " + expansionFile.getAbsolutePath());
					exists = expansionFile.exists();
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return exists;
	}
}
