/*
 * Process-wide holder for the Unity game object name, created on first getInstance. Launchers
 * store the name as a flow starts, then read it back to address DidSelectPhoto and DidCancelPhoto
 * through UnitySendMessage.
 */
package com.renratia.hairsalonmeplugin.plugins;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class TBNativeBinding {
    private static TBNativeBinding instance;
    private static String languageCode = "en";

    public static void nativeReadLangCode() {
        languageCode = Locale.getDefault().getLanguage();
    }

    private String gameObjectName;
    private static boolean didShowMenu = false;

    String getGameObjectName() {
        return this.gameObjectName;
    }

    void setGameObjectName(String gameObjectName) {
        this.gameObjectName = gameObjectName;
        // Every call to store a name also sets the static didShowMenu flag.
        didShowMenu = true;
    }

    void sendCallback(String gameObjectName, String methodName, String callbackString) {
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, callbackString);
    }

    static TBNativeBinding getInstance() {
        if (instance == null) {
            instance = new TBNativeBinding();
        }
        return instance;
    }
}
