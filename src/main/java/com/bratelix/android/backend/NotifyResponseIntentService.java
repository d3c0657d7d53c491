/*
 * Handles each incoming intent on the service's worker thread by synchronously broadcasting the
 * "notifyResponse" action to local receivers through DataCollection.sActivity, and does nothing
 * while that activity is null.
 */
package com.bratelix.android.backend;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NotifyResponseIntentService extends IntentService {

	public static final String ACTION = "notifyResponse";

    public NotifyResponseIntentService() {
        super("NotifyResponseIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent){
        if (DataCollection.sActivity != null) {
        	LocalBroadcastManager.getInstance(DataCollection.sActivity).sendBroadcastSync(new Intent(ACTION));
        }
    }
}
