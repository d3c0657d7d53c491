/*
 * A Cordova plugin that passes JavaScript messages to a native engine through
 * AndroidModuleInterface and notices when the last run ended without onDestroy. On start, init
 * reads the default shared preferences. If the graceful-exit flag exists and is false, and the
 * stored process id differs from the current one, it marks recovery as active and copies the
 * autosave file to the recovery file, first asking for storage permission if needed. It then
 * writes false and the current pid. onDestroy writes true, sends an "uninit" JSON-RPC message, and
 * waits on a latch that uninit counts down. Static fields expose the activity, autosave directory
 * and recovery status to static callers.
 */
package com.bratelix.android.backend;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bratelix.android.common.FuncUtil;
import com.bratelix.android.common.GdxEnvCommon;
import com.bratelix.android.common.Values;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCollection extends CordovaPlugin {
    /**
     * Created at most once per plugin instance, on the first init that finds it null.
     */
    private GdxEnv mGdxEnv;
    /**
     * Makes sure GdxEnv.initJavaObjectsForJNI runs only on the first "sendMessage" this instance
     * handles.
     */
    boolean instantiated = false;
	
	public void setPrefsBool(String key, boolean b) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, b);
        editor.apply();
    }

    /**
     * A missing key reads as false, so init uses hasPrefs to tell "never written" apart from
     * "written false".
     */
    public boolean getPrefsBool(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        return pref.getBoolean(key,false);
    }

    public void setPrefsInt(String key, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * A missing key reads as -1, which can never equal a real process id.
     */
    public int getPrefsInt(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        return pref.getInt(key, -1);
    }

    private static final String TAG = "DataCollection";
    /**
     * Count of one, replaced on each onStart, counted down by uninit only while sShuttingDown is
     * set, and awaited in onDestroy.
     */
    private static CountDownLatch sShutdownLatch;
    private static boolean sShuttingDown;
	private static final String KEY_GRACEFUL_EXIT = "died_gracefully";
	private static final String KEY_PID = "process_id";
    static long millis;
    private static String sAutosaveDir;

    /**
     * Copies the autosave file into recovery-ga.ambl in the experiment directory. Without write
     * permission it only requests it through Cordova, with request code 72; the answer reaches
     * onActivityResult as its result.
     */
    private void createRecoveryFile() {

        if (cordova.getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            FuncUtil.touchFile(
                    FuncUtil.getExperimentDir(cordova.getContext()),
                    Values.RECOVERY_FILENAME);
            File recoveryFile = new File(
                    FuncUtil.getExperimentDir(cordova.getContext()),
                    Values.RECOVERY_FILENAME);
            try {
                // FileOutputStream truncates the recovery file that touchFile just ensured exists,
                // so the copy replaces any earlier contents.
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(recoveryFile));
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(
                        new File(FuncUtil.getExperimentDir(cordova.getContext()),
                                Values.AUTOSAVE_FILENAME)));
                FuncUtil.copyFile(in, os);
            } catch (FileNotFoundException e){
              e.printStackTrace();
            } catch (IOException e) {
              e.printStackTrace();
            }
        } else {
            // The code 72 must match the check in onActivityResult, or the answer is ignored.
            cordova.requestPermissions(this, 72,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    // Cordova hands the answer to a permission request here; the code-72 branch takes it. An
    // interrupted request comes with no results and counts as denied.
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        onActivityResult(requestCode, grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED, null);
    }

    @Override
    public void onActivityResult(int rc, int result, Intent data) {
        // If permission is granted, createRecoveryFile runs again and now takes the copy branch.
        // If it is denied, recovery is switched off, so shouldLoadRecoveryFile reports false.
        if (rc == 72) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                createRecoveryFile();
            }
            else {
                sAutosaveActive = false;
            }
        }
        super.onActivityResult(rc, result, data);
    }

    private boolean hasPrefs(String key) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
		return pref.contains(key);
	}

	public boolean isMyServiceRunning( String serviceName){
		ActivityManager manager = (ActivityManager) cordova.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Passing Integer.MAX_VALUE lifts the cap on the list, and the match is on the exact
		// service class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (TextUtils.equals(serviceName, service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	static private boolean sAutosaveActive;
	void init() {
		// The static flag is reset on each init, so a value left from an earlier start does not
		// carry over.
		sAutosaveActive = false;
		// Check if we have been killed without
		// going through onDestroy
		if (hasPrefs(KEY_GRACEFUL_EXIT) && !getPrefsBool(KEY_GRACEFUL_EXIT)) {
			if (hasPrefs(KEY_GRACEFUL_EXIT)) {
				// Example: the prefs hold died_gracefully=false and process_id=1234, and the
				// current pid is 5678, so recovery turns on. If the pid is still 1234, the same
				// process is starting again and recovery stays off.
				if (getPrefsInt(KEY_PID) != Process.myPid()) {
				sAutosaveActive = true;
				}
			}
		}
		else {
			Log.d("VST","graceful re-entrnace");
		}
		if (isMyServiceRunning("com.bratelix.android.sciencejournal.VSTSensorService")) {
			cordova.getActivity().runOnUiThread(() -> {
				Toast toast = Toast.makeText(cordova.getContext(),
						"Please stop the Science Journal app before running Graphical Analysis",
						Toast.LENGTH_LONG);
				toast.show();
			});
		}
        if (mGdxEnv == null){
            mGdxEnv = GdxEnv.init(cordova.getActivity());
            // Remote debugging of the web content only in a debuggable build.
            if ((cordova.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
		// These writes come after the checks above. Writing first would make every launch look
		// graceful and erase the stored pid.
		setPrefsBool(KEY_GRACEFUL_EXIT, false);
		setPrefsInt(KEY_PID, Process.myPid());
		// Runs last, after the prefs are written. Without permission it only starts the request,
		// and the copy happens later in onActivityResult.
		if (sAutosaveActive) {
			createRecoveryFile();
		}

	}

	/**
	 * Null until the first onStart. The static helpers hasStoragePermission and recoveryUri depend
	 * on it.
	 */
	public static Activity sActivity;
	@Override
	public void onStart() {
		sAutosaveDir = FuncUtil.getExperimentDir(cordova.getContext());
		sActivity = cordova.getActivity();
		sShuttingDown = false;
		// A CountDownLatch cannot be reset, so each start needs a new one for onDestroy to wait
		// on.
		sShutdownLatch = new CountDownLatch(1);
		init();
		super.onStart();
	}

	@Override
	public void onStop () {
		super.onStop();
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws  JSONException{
        // args[0] holds the message text. A JSONException is only logged and leaves the callback
        // unanswered, but true is still returned because the action was recognised.
        if (action.equals("sendMessage")) {
            try {
                if(!instantiated) {
                    GdxEnv.initJavaObjectsForJNI();
                    instantiated = true;
                }
                AndroidModuleInterface.sendMessage(args.getString(0));
                callbackContext.success();
            } catch (JSONException e) {
                e.printStackTrace();
            }
			return true;
		}
		else if (action.equals("pollForMessage")) {
			// A null or empty message leaves the callback unanswered. Returning false for any
			// other action tells Cordova it is unknown.
			String msg = AndroidModuleInterface.pollForMessage();
			if (!TextUtils.isEmpty(msg)) {
				callbackContext.success(msg);
			}
			return true;
		}
		else {
			return false;
		}
	}
	
	public static void uninit() {
		// Calls outside a shutdown do nothing, so only the uninit that follows onDestroy's message
		// releases the latch.
		if (sShuttingDown){
			sShutdownLatch.countDown();
		}
	}

    public static boolean hasStoragePermission(){
        return PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(sActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

	public static boolean shouldLoadRecoveryFile() {
		Log.d("VST", "autosave status requested. value: " + sAutosaveActive);
		return sAutosaveActive;
	}

	public static String recoveryUri() {
		String authority;
		if (GdxEnvCommon.isGraphicalApp()) {
			authority = Values.GAAUTHORITY;
		} else if (GdxEnvCommon.isSpectralApp()) {
			authority = Values.SAAUTHORITY;
		} else if (GdxEnvCommon.isInstrumentalApp()) {
			authority = Values.IAAUTHORITY;
		} else {
			throw new RuntimeException("Unhandled application type");
		}
		return  "content://" + authority +
				"/document/" + FuncUtil.getDocIdForPath(sActivity,
				FuncUtil.getExperimentDir(sActivity))+ Values.RECOVERY_FILENAME;
	}

	public static String autosavePath() {
		return sAutosaveDir;
	}

	public static void notifyResponse() {
	    // Runs onHandleIntent directly on the calling thread with an empty Intent, not through a
	    // service start.
	    new NotifyResponseIntentService().onHandleIntent(new Intent());
	}
	@Override
	public void onDestroy() {
		// Mark a graceful exit and ask the engine to uninit
		setPrefsBool(KEY_GRACEFUL_EXIT, true);
		JSONObject msg = new JSONObject();
		try {
			msg.put("id", "13456789");
			msg.put("jsonrpc", "2.0");
			msg.put("method", "uninit");
			// Set before sending, so an uninit that arrives while sendMessage is still running
			// counts the latch down.
			sShuttingDown = true;
			AndroidModuleInterface.sendMessage(msg.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Returns on the countdown or after 2000 ms, whichever comes first. The result is
			// ignored, so reset and destruction go ahead even if the engine never answers.
			sShutdownLatch.await(2000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        GdxEnv.reset();
		super.onDestroy();
	}

}
