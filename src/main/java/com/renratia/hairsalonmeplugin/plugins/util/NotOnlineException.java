package com.renratia.hairsalonmeplugin.plugins.util;

/**
 * The exception class when user is not online.
 */
public class NotOnlineException extends Exception {
}
