package com.bratelix.android.backend;

/**
 * The native engine's message channel: JSON-RPC requests go in through sendMessage, and the
 * engine's replies and events come out, oldest first, through pollForMessage.
 */
public class AndroidModuleInterface {

    static {
        System.loadLibrary("gaa-backend");
    }

    public static native void sendMessage(String message);

    public static native String pollForMessage();
}
