package com.renratia.hairsalonmeplugin.plugins.util;

import android.graphics.Point;
import android.os.Build;
import android.view.Display;

/**
 * The utility class that need to check screen size.
 */
public class ScreenSizeUtility {

    /**
     * Get the size of the device
     */
    public static Size getScreenSize(Display display) {
        Size screenSize = null;
        if (Build.VERSION.RELEASE.startsWith("4") || Build.VERSION.RELEASE.startsWith("3.2")) {
            Point size = new Point();
            display.getSize(size);
            screenSize = new Size(size.x, size.y);
        } else {
            screenSize = new Size(display.getWidth(), display.getHeight());
        }

        return screenSize;
    }
}
