package com.bratelix.android.backend;

import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the Cordova host's part, as an app that Cordova generates would. Cordova
 * creates DataCollection from res/xml/config.xml and starts it; then each JSON-RPC message of the
 * system property "messages" (a JSON array) goes to the plugin as cordova.exec's "sendMessage"
 * would send it, "pollForMessage" runs until no answer comes, and the activity is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static class HostActivity extends CordovaActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            loadUrl(launchUrl);
        }

        public CordovaPlugin plugin() {
            return appView.getPluginManager().getPlugin("DataCollection");
        }
    }

    /** Takes what the plugin answers one cordova.exec call. */
    public static class Answer extends CallbackContext {
        public String message;

        public Answer() {
            super("example", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            message = result.getStrMessage();
        }
    }

    @Test
    public void run() throws Exception {
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        CordovaPlugin plugin = host.get().plugin();
        System.out.println("started: " + plugin.getClass().getName());
        JSONArray messages = new JSONArray(System.getProperty("messages",
                "[{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getStatus\"}]"));
        for (int i = 0; i < messages.length(); i++) {
            Answer sent = new Answer();
            plugin.execute("sendMessage", new JSONArray().put(messages.get(i).toString()), sent);
            System.out.println("sendMessage " + messages.get(i) + ": " + sent.message);
        }
        for (Answer poll = new Answer(); plugin.execute("pollForMessage", new JSONArray(), poll)
                && poll.message != null; poll = new Answer()) {
            System.out.println("pollForMessage: " + poll.message);
        }
        host.pause().stop().destroy();
        System.out.println("plugin stopped");
    }
}
