/*
 * Holds one public, static, non-final string field named gameId, shared process-wide.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    public static String gameId = "69273";

}
