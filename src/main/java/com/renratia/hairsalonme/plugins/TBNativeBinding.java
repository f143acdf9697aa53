/*
 * A lazily created singleton holds the Unity object name that native results go to, with static
 * fields for the device language and whether a name was ever set.
 */
package com.renratia.hairsalonme.plugins;

import java.util.Locale;

public class TBNativeBinding {
	private String gameObjectName;
	private static TBNativeBinding instance;
	
	public static String languageCode = "en";
	public static boolean didShowMenu = false;

	public static void nativeReadLangCode() {
		// Takes the default locale's language, for example "en".
		languageCode = Locale.getDefault().getLanguage();
	}

	public String getGameObjectName() {
		return gameObjectName;
	}

	public void setGameObjectName(String gameObjectName) {
		this.gameObjectName = gameObjectName;
		// Any name assignment also flips didShowMenu, and nothing here sets it back.
		didShowMenu = true;
	}

	public static TBNativeBinding getInstance() {
		if (instance == null) {
			instance = new TBNativeBinding();
		}

		return instance;
	}

}
