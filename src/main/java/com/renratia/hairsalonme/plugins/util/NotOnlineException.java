/*
 * Checked exception without a message, thrown when no network connection is active.
 */
package com.renratia.hairsalonme.plugins.util;

public class NotOnlineException extends Exception {
}
