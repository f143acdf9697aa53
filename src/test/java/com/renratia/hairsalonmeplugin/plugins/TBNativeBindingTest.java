/*
 * Checks that TBNativeBinding.nativeReadLangCode takes the two-letter language of the default
 * Locale and stores it in its private static languageCode field.
 */
package com.renratia.hairsalonmeplugin.plugins;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Locale;

public class TBNativeBindingTest {

    @Test
    public void languageCodeIsTheDeviceLanguage() throws Exception {
        Locale device = Locale.getDefault();
        try {
            // Changing the JVM-wide default locale would leak into later tests, so the finally
            // block restores it.
            Locale.setDefault(Locale.JAPAN);
            TBNativeBinding.nativeReadLangCode();
            Field languageCode = TBNativeBinding.class.getDeclaredField("languageCode");
            languageCode.setAccessible(true);
            assertEquals("ja", languageCode.get(null));
        } finally {
            Locale.setDefault(device);
        }
    }
}
