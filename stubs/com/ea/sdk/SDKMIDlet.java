/*
 * Stand-in for the maker's SDK class com.ea.sdk.SDKMIDlet, which is not available. It is the MIDlet
 * base of the game and keeps the running instance; it holds only the members the game calls.
 */
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

public abstract class SDKMIDlet extends MIDlet {
    public static SDKMIDlet midlet;

    protected SDKMIDlet() {
        midlet = this;
    }

    /** Ends the application. */
    public static void a() {
        midlet.notifyDestroyed();
    }

    /** Returns the application property of that key. */
    public static String a(String key) {
        return midlet.getAppProperty(key);
    }
}
