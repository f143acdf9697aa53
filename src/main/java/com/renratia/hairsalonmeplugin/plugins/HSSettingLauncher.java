/*
 * Opens the hair salon settings screen. It first records the Unity object to message, then passes
 * the settings string as an extra under com.renratia.settings.json.
 */
package com.renratia.hairsalonmeplugin.plugins;

import android.app.Activity;
import android.content.Intent;

import com.renratia.hairsalonmeplugin.activity.HairSalonSettingActivity;

public class HSSettingLauncher {
	public static void LaunchHSSetting(Activity activity, String gameObjectName, String settings) {
			
		TBNativeBinding.getInstance().setGameObjectName(gameObjectName);
		
		Intent i = new Intent(activity, HairSalonSettingActivity.class);
		i.putExtra("com.renratia.settings.json", settings);
		activity.startActivity(i);
	}
	

}
