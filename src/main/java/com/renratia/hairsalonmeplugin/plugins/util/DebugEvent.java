/*
 * Holds three strings captured at construction: a name, a method label and a message. The class
 * has no setters, so an instance cannot be changed after it is created.
 */
package com.renratia.hairsalonmeplugin.plugins.util;

public class DebugEvent {
    private String goName = null;
    private String goMethod = null;
    private String message = null;

    public DebugEvent(String goName, String goMethod, String message) {
        this.goName = goName;
        this.goMethod = goMethod;
        this.message = message;
    }

    public String getGoName() {
        return goName;
    }

    public String getGoMethod() {
        return goMethod;
    }

    public String getMessage() {
        return message;
    }
}
