/*
 * Checks DataCollection's start-up, crash recovery, storage permission handling, engine relay and
 * shutdown. Each test builds a host activity with Robolectric, and the activity's setup starts the
 * plugin. State between runs lives in default SharedPreferences under died_gracefully and
 * process_id, and lastRun seeds it before start to simulate an earlier run. Messages sent to the
 * engine are read back through GdxEnvTest.engine, which drains AndroidModuleInterface's queue.
 */
package com.bratelix.android.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Process;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bratelix.android.common.FuncUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

/** DataCollection as Cordova creates and starts it from config.xml. */
@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by start. Each start builds a fresh activity, so a later start in the same test replaces
     * it.
     */
    private ActivityController<StartExample.HostActivity> host;

    private DataCollection start() {
        host = Robolectric.buildActivity(StartExample.HostActivity.class).setup();
        // plugin() is the host's handle on the DataCollection instance it created during setup.
        return (DataCollection) host.get().plugin();
    }

    /** The stored state of a run that ended with the given flag, in the given process. */
    private void lastRun(boolean graceful, int pid) {
        // commit writes synchronously, so the values are stored before the next start reads them.
        prefs.edit().putBoolean("died_gracefully", graceful).putInt("process_id", pid).commit();
    }

    private File experimentFile(String name) {
        return new File(FuncUtil.getExperimentDir(app), name);
    }

    /**
     * A fresh start marks the run as not yet graceful and records this process, so a crash would
     * leave died_gracefully false. Stopping and restarting the same activity keeps the GdxEnv
     * singleton and the plugin. A run with no stored prior state is not treated as a crash.
     */
    @Test
    public void startsFromConfig() {
        DataCollection plugin = start();
        assertSame(host.get(), DataCollection.sActivity);
        assertEquals(FuncUtil.getExperimentDir(app), DataCollection.autosavePath());
        // Read with a default of true, so false proves that start wrote the flag.
        assertFalse(prefs.getBoolean("died_gracefully", true));
        assertEquals(Process.myPid(), prefs.getInt("process_id", -1));
        assertNull(ShadowToast.getLatestToast());
        GdxEnv env = GdxEnv.init(app);
        host.stop().restart();
        assertSame(env, GdxEnv.init(app));
        assertFalse(DataCollection.shouldLoadRecoveryFile());
        assertSame(plugin, host.get().plugin());
    }

    @Test
    public void warnsWhileScienceJournalRuns() {
        // A running service with this component makes start show the warning toast asserted below.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName("com.bratelix.android.sciencejournal",
                "com.bratelix.android.sciencejournal.VSTSensorService");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        start();
        assertEquals("Please stop the Science Journal app before running Graphical Analysis",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detectsACrashedRun() {
        // Recovery is wanted only when the last run both ended ungracefully and came from another
        // process. The pid plus one marks a different process, while the current pid means the
        // same process, as after an activity restart.
        lastRun(false, Process.myPid() + 1);
        start();
        assertTrue(DataCollection.shouldLoadRecoveryFile());
        lastRun(false, Process.myPid());
        start();
        assertFalse(DataCollection.shouldLoadRecoveryFile());
        lastRun(true, Process.myPid() + 1);
        start();
        assertFalse(DataCollection.shouldLoadRecoveryFile());
    }

    @Test
    public void copiesTheAutosaveFileForRecovery() throws Exception {
        // When storage permission is already held at start, the autosave file is copied to
        // recovery-ga.ambl byte for byte.
        Files.write(experimentFile("BratelixGraphicalAnalysis-autosave.ambl").toPath(), new byte[]{1, 2, 3});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        lastRun(false, Process.myPid() + 1);
        start();
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(experimentFile("recovery-ga.ambl").toPath()));
    }

    @Test
    public void asksForStorageAndTakesTheAnswer() throws Exception {
        Files.write(experimentFile("BratelixGraphicalAnalysis-autosave.ambl").toPath(), new byte[]{4, 5});
        lastRun(false, Process.myPid() + 1);
        start();
        // Without the permission, start asks for it and copies nothing until the answer comes.
        ShadowActivity.PermissionsRequest request = shadowOf(host.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(experimentFile("recovery-ga.ambl").exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A granted answer performs the copy late and turns recovery on.
        host.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(experimentFile("recovery-ga.ambl").toPath()));
        assertTrue(DataCollection.shouldLoadRecoveryFile());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        lastRun(false, Process.myPid() + 1);
        start();
        request = shadowOf(host.get()).getLastRequestedPermission();
        host.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(DataCollection.shouldLoadRecoveryFile());

        lastRun(false, Process.myPid() + 1);
        start();
        request = shadowOf(host.get()).getLastRequestedPermission();
        // Empty permission and result arrays, as when the request is cancelled, count as no grant.
        host.get().onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertFalse(DataCollection.shouldLoadRecoveryFile());
    }

    @Test
    public void relaysMessagesToTheEngine() throws Exception {
        DataCollection plugin = start();
        // Drains whatever start already sent, so the poll below sees only the ping reply.
        GdxEnvTest.engine();
        StartExample.Answer answer = new StartExample.Answer();
        // The request goes in as a JSON string in the first argument and is acknowledged with
        // "OK". The reply then echoes id 7 with the method name as its result.
        assertTrue(plugin.execute("sendMessage", new JSONArray().put("{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"ping\"}"), answer));
        assertEquals("OK", answer.message);
        assertTrue(plugin.execute("pollForMessage", new JSONArray(), answer));
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":\"ping\"}", answer.message);
        answer = new StartExample.Answer();
        assertTrue(plugin.execute("pollForMessage", new JSONArray(), answer));
        // An empty queue is answered with a null message rather than an error.
        assertNull(answer.message);
        // An action the plugin does not handle returns false.
        assertFalse(plugin.execute("scan", new JSONArray(), answer));
    }

    @Test
    public void stopsAfterTheEngineUninits() {
        start();
        // Destroy must finish within one second of wall time and leave died_gracefully true for
        // the next start.
        long began = System.nanoTime();
        host.pause().stop().destroy();
        assertTrue(System.nanoTime() - began < 1_000_000_000L);
        assertTrue(prefs.getBoolean("died_gracefully", false));
    }

    @Test
    public void answersTheEngine() {
        start();
        // The recovery file is addressed through the experiments document provider, with the colon
        // in root:recovery-ga.ambl percent-encoded as %3A.
        assertEquals("content://com.bratelix.android.data.vstexperiments/document/root%3Arecovery-ga.ambl",
                DataCollection.recoveryUri());
        // No storage permission is granted yet in this test, so the first check is false.
        assertFalse(DataCollection.hasStoragePermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(DataCollection.hasStoragePermission());
    }

    @Test
    public void notifiesResponsesLocally() throws Exception {
        start();
        // A new process: no LocalBroadcastManager exists yet.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Sent before any receiver exists: it must not throw, and it must not be counted later.
        DataCollection.notifyResponse();
        int[] received = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        }, new IntentFilter(NotifyResponseIntentService.ACTION));
        DataCollection.notifyResponse();
        // Only the second notification reached the receiver.
        assertEquals(1, received[0]);
    }
}
