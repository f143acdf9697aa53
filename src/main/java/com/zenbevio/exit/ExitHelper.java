/*
 * Offers a static init hook that takes an Android Context, does no work and stores nothing.
 */
package com.zenbevio.exit;

import android.content.Context;

public class ExitHelper {

    // Intentionally does nothing.
    public static void init(Context context) {
    }
}
