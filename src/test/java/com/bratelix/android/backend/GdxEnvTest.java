/*
 * Exercises GdxEnv through the calls the engine makes: scan, connect, read, write, notify and
 * disconnect. Robolectric's Bluetooth shadows act as the peripherals, and each test checks the
 * JSON records GdxEnv sends to the engine, drained with AndroidModuleInterface.pollForMessage.
 * Every test starts with a reset GdxEnv singleton, granted permissions, an enabled adapter, a
 * started host activity and a running scan. Devices appear when the tests feed scan results to the
 * registered ScanCallback. A connection interceptor, or a later call to answer, then completes the
 * connection and offers services.
 */
package com.bratelix.android.backend;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.bratelix.android.ble.DeviceDiscoverer;
import com.bratelix.android.common.GdxEnvCommon;
import com.bratelix.android.common.Values;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;

/** GdxEnv as the engine calls it, with Robolectric's Bluetooth shadows as the devices. */
@RunWith(RobolectricTestRunner.class)
public class GdxEnvTest {

    private static final String GDX = "GDX-A", GDX_ADDR = "00:11:22:33:44:01";
    private static final String POLAR = "Polar H10", POLAR_ADDR = "00:11:22:33:44:02";

    private ActivityController<StartExample.HostActivity> host;
    private BluetoothAdapter adapter;
    private GdxEnv env;

    @Before
    public void startPlugin() throws Exception {
        // Each test is a new process, so the engine bridge is made anew by the plugin's start.
        Field singleton = GdxEnv.class.getDeclaredField("sSingleton");
        singleton.setAccessible(true);
        // Nulling the private static field by reflection makes GdxEnv.init build a new instance
        // for this test.
        singleton.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        host = Robolectric.buildActivity(StartExample.HostActivity.class).setup();
        env = GdxEnv.init(host.get());
        // StartScan registers the ScanCallback that scanner() later picks up.
        env.StartScan();
        // Drains start-up messages, so each test's first engine() sees only its own traffic.
        engine();
    }

    /** What reached the engine stand-in since the last call, one record a line. */
    static String engine() {
        StringBuilder all = new StringBuilder();
        // Polls until the null that marks an empty queue, so every call empties it.
        for (String m; (m = AndroidModuleInterface.pollForMessage()) != null; ) {
            all.append(m).append('\n');
        }
        return all.toString();
    }

    private static String call(String call, String name) {
        // Leaves the JSON object open, so callers append further fields and the closing brace.
        return "{\"call\":\"" + call + "\",\"name\":\"" + name + "\"";
    }

    /** An advertisement: the name, then one more structure of the given type. */
    private static byte[] record(String name, int type, int... data) {
        // Builds advertising data as length-prefixed structures, where each length byte counts the
        // type byte plus the payload. Example: for "GDX-A" the bytes are 6, 0x09 and the five name
        // bytes; gdxRecord then adds 4, 0xFF, 0x52, 0x01, 0x07.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(name.length() + 1);
        out.write(0x09);
        out.writeBytes(name.getBytes());
        out.write(data.length + 1);
        out.write(type);
        for (int b : data) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private ScanResult result(String name, String address, byte[] record) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The rssi of -60 is fixed, so every discovery record the engine gets carries rssi -60.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0);
    }

    private ScanCallback scanner() {
        // Takes the first callback registered with the shadow scanner, which is the one StartScan
        // added.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /** Advertises a device that, once asked, connects and offers the given service. */
    private BluetoothDevice advertise(String name, String address, byte[] record, BluetoothGattService service) {
        scanner().onScanResult(1, result(name, address, record));
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (service != null) {
            // The interceptor answers every later connectGatt at once. With a null service, the
            // connection stays pending until the test calls answer itself.
            shadowOf(device).setGattConnectionInterceptor(gatt -> answer(gatt, service));
        }
        // Drains the discovery record, so callers see only later traffic.
        engine();
        return device;
    }

    private static void answer(BluetoothGatt gatt, BluetoothGattService service) {
        // The service is added before notifyConnection so that it is already there when the flow
        // goes on to discovery.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
    }

    private static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... chars) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), 0);
        for (BluetoothGattCharacteristic c : chars) {
            // Every characteristic gets the configuration descriptor, so subscribe steps find it
            // whatever the properties say.
            c.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString(Values.CLIENT_CHARACTERISTIC_CONFIGURATION), PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        return service;
    }

    private static BluetoothGattService goDirect() {
        return service(Values.GO_DIRECT_SERVICE,
                new BluetoothGattCharacteristic(UUID.fromString(Values.GO_DIRECT_SEND_CMD), PROPERTY_WRITE, PERMISSION_WRITE),
                new BluetoothGattCharacteristic(UUID.fromString(Values.GO_DIRECT_GET_RESPONSE), PROPERTY_NOTIFY, PERMISSION_READ));
    }

    private static BluetoothGattService heartRate() {
        return service(Values.POLAR_HEART_RATE_SERVICE, new BluetoothGattCharacteristic(
                UUID.fromString(Values.POLAR_HEART_RATE_MEASUREMENT), PROPERTY_NOTIFY, 0));
    }

    private static byte[] gdxRecord(String name) {
        // scanReportsTheDevicesTheAppAllows expects data "07" in the discovery record of this
        // advertisement.
        return record(name, 0xFF, 0x52, 0x01, 0x07);
    }

    private static byte[] polarRecord() {
        return record(POLAR, 0x03, 0x0D, 0x18);
    }

    private BluetoothGatt gatt(String address) {
        // get(0) is the first GATT the device opened; a reconnect adds another, as the stop test
        // counts.
        return shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().get(0);
    }

    /** What the engine gets for a write to the GDX device's send-command characteristic. */
    private static String sendCommandWritten() {
        // A write record has no data field, only the call, the name and the two UUIDs.
        return call("nativeCharacteristicWasWritten", GDX) + ",\"serviceUUID\":\"" + Values.GO_DIRECT_SERVICE
                + "\",\"characteristicUUID\":\"" + Values.GO_DIRECT_SEND_CMD + "\"}\n";
    }

    private void connectGdx() {
        // The interceptor answers at once, so the connect completes during NativeConnect.
        advertise(GDX, GDX_ADDR, gdxRecord(GDX), goDirect());
        env.NativeConnect(GDX);
    }

    @Test
    public void scanReportsTheDevicesTheAppAllows() {
        assertTrue(env.isScanning());
        scanner().onScanResult(1, result(GDX, GDX_ADDR, gdxRecord(GDX)));
        scanner().onScanResult(1, result("GDX-B", "00:11:22:33:44:03", record("GDX-B", 0xFF, 0x4C, 0x00, 1)));
        scanner().onScanResult(1, result(POLAR, POLAR_ADDR, polarRecord()));
        scanner().onScanResult(1, result("Thermo", "00:11:22:33:44:04", record("Thermo", 0x03, 0x0F, 0x18)));
        scanner().onScanResult(1, result("Spec VIS 1", "00:11:22:33:44:05", record("Spec VIS 1", 0x01, 6)));
        assertEquals("{\"call\":\"nativeDidDiscoverPeripheral\",\"addr\":\"" + GDX_ADDR + "\",\"name\":\"" + GDX
                + "\",\"data\":\"07\",\"rssi\":-60}\n"
                + "{\"call\":\"nativeDidDiscoverPeripheral\",\"addr\":\"" + POLAR_ADDR + "\",\"name\":\"" + POLAR
                + "\",\"data\":null,\"rssi\":-60}\n", engine());

        // The app type is static, so finally restores it for the other tests.
        try {
            GdxEnvCommon.sAppType = GdxEnvCommon.AppType.SPECTRAL;
            scanner().onScanResult(1, result(POLAR, POLAR_ADDR, polarRecord()));
            scanner().onScanResult(1, result("Spec VIS 1", "00:11:22:33:44:05", record("Spec VIS 1", 0x01, 6)));
        } finally {
            GdxEnvCommon.sAppType = GdxEnvCommon.AppType.GRAPHICAL;
        }
        String reported = engine();
        // In the spectral app the heart-rate device is left out, while the Spec device is reported
        // with null data.
        assertFalse(reported.contains(POLAR));
        assertTrue(reported.contains("\"name\":\"Spec VIS 1\",\"data\":null"));

        // Results delivered in a batch are reported too.
        scanner().onBatchScanResults(Collections.singletonList(
                result("Thermo", "00:11:22:33:44:04", record("Thermo", 0x03, 0x0F, 0x18))));
        assertTrue(engine().contains("\"name\":\"Thermo\""));
        ScanResult bare = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:07"), null, -60, 0);
        // A single result without a scan record is not reported, yet the same result arrives at
        // the engine when it comes in a batch.
        scanner().onScanResult(1, bare);
        assertEquals("", engine());
        scanner().onBatchScanResults(Collections.singletonList(bare));
        assertTrue(engine().contains("\"addr\":\"00:11:22:33:44:07\""));
        env.StopScan();
        assertFalse(env.isScanning());
    }

    @Test
    public void connectsAGdxDevice() {
        connectGdx();
        assertEquals(call("nativeDidConnectPeripheral", GDX) + "}\n", engine());
        // deviceOpenStatus and isConnected turn true only after the connection callback.
        assertTrue(env.deviceOpenStatus(GDX_ADDR));
        assertTrue(GdxEnv.isConnected());
        assertTrue(env.charIsWriteable(GDX_ADDR, Values.GO_DIRECT_SERVICE, Values.GO_DIRECT_SEND_CMD));
        assertFalse(env.charIsWriteable(GDX_ADDR, Values.GO_DIRECT_SERVICE, Values.GO_DIRECT_GET_RESPONSE));
        assertTrue(env.charAllowsNotifications(GDX_ADDR, Values.GO_DIRECT_SERVICE, Values.GO_DIRECT_GET_RESPONSE));
        assertFalse(env.charAllowsNotifications(GDX_ADDR, Values.GO_DIRECT_SERVICE, Values.GO_DIRECT_SEND_CMD));
        // A 16-bit service the device lacks yields false rather than throwing.
        assertFalse(env.charIsWriteable(GDX_ADDR, "180f", "2a19"));
    }

    @Test
    public void connectsOneDeviceAtATimeAndDropsFailures() {
        String other = "00:11:22:33:44:03";
        advertise(GDX, GDX_ADDR, gdxRecord(GDX), null);
        advertise("GDX-B", other, gdxRecord("GDX-B"), null);
        advertise(POLAR, POLAR_ADDR, polarRecord(), heartRate());
        env.NativeConnect(GDX);
        env.NativeConnect("GDX-B");
        env.NativeConnect(POLAR);
        env.NativeConnect("nobody");
        // GDX-B has no GATT yet because GDX's connect is still pending.
        assertTrue(shadowOf(adapter.getRemoteDevice(other)).getBluetoothGatts().isEmpty());
        assertEquals("", engine());

        // Completing GDX reports it and opens GDX-B, but the heart-rate device still waits.
        answer(gatt(GDX_ADDR), goDirect());
        assertEquals(call("nativeDidConnectPeripheral", GDX) + "}\n", engine());
        assertTrue(shadowOf(adapter.getRemoteDevice(POLAR_ADDR)).getBluetoothGatts().isEmpty());

        // GDX-B offers only a 180f service, so its connect fails. It is closed and never reported,
        // and the heart-rate device connects next.
        answer(gatt(other), service("0000180f-0000-1000-8000-00805f9b34fb"));
        assertEquals(call("nativeDidConnectPeripheral", POLAR) + "}\n", engine());
        assertFalse(env.deviceOpenStatus(other));
        assertTrue(shadowOf(gatt(other)).isClosed());
        assertTrue(env.deviceOpenStatus(POLAR_ADDR));
    }

    @Test
    public void dropsADeviceThatNeverConnects() {
        BluetoothDevice device = advertise(GDX, GDX_ADDR, gdxRecord(GDX), null);
        env.NativeConnect(GDX);
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("", engine());
        assertFalse(env.deviceOpenStatus(GDX_ADDR));
        assertTrue(shadowOf(gatt(GDX_ADDR)).isClosed());

        shadowOf(device).setGattConnectionInterceptor(gatt -> answer(gatt, goDirect()));
        env.NativeConnect(GDX);
        assertEquals(call("nativeDidConnectPeripheral", GDX) + "}\n", engine());
    }

    @Test
    public void dropsADeviceWithNoConnectFlowAndGoesOn() {
        advertise("HRM-Pro 41", "00:11:22:33:44:06", record("HRM-Pro 41", 0x03, 0x0D, 0x18), heartRate());
        env.NativeConnect("HRM-Pro 41");
        connectGdx();
        assertEquals(call("nativeDidConnectPeripheral", GDX) + "}\n", engine());
    }

    @Test
    public void trafficOnOneDeviceLeavesAnotherDevicesConnectRunning() {
        String other = "00:11:22:33:44:03";
        connectGdx();
        advertise("GDX-B", other, gdxRecord("GDX-B"), null);
        env.NativeConnect("GDX-B");
        // Drains anything reported before the traffic on the connected device.
        engine();
        // The write runs on the connected device while GDX-B's connect is pending. The read of a
        // 180f service the device lacks sends nothing.
        env.writeChar(GDX_ADDR, Values.GO_DIRECT_SERVICE, Values.GO_DIRECT_SEND_CMD, new byte[]{1}, false);
        env.readChar(GDX_ADDR, "180f", "2a19");
        assertEquals(sendCommandWritten(), engine());
        assertFalse(env.deviceOpenStatus(other));

        // GDX-B's connect was left running by that traffic and completes now.
        answer(gatt(other), goDirect());
        assertEquals(call("nativeDidConnectPeripheral", "GDX-B") + "}\n", engine());
        assertTrue(env.deviceOpenStatus(other));
    }

    @Test
    public void reportsEachResultOnceInTheSpectralApp() {
        BluetoothGattService blob = service("b12ff0aa-6e24-417a-b850-f790895c035d", new BluetoothGattCharacteristic(
                UUID.fromString("8bbe3534-f027-46b2-a728-dfcc1b1a92b9"), PROPERTY_NOTIFY, 0));
        GdxEnvCommon.sAppType = GdxEnvCommon.AppType.SPECTRAL;
        try {
            advertise(GDX, GDX_ADDR, gdxRecord(GDX), null);
            advertise("GDX-B", "00:11:22:33:44:03", gdxRecord("GDX-B"), null);
            env.NativeConnect(GDX);
            env.NativeConnect("GDX-B");
            shadowOf(gatt(GDX_ADDR)).addDiscoverableService(blob);
            answer(gatt(GDX_ADDR), goDirect());
            assertEquals(call("nativeDidConnectPeripheral", GDX) + "}\n", engine());

            env.writeChar(GDX_ADDR, Values.GO_DIRECT_SERVICE, Values.GO_DIRECT_SEND_CMD, new byte[]{1}, false);
            assertEquals(sendCommandWritten(), engine());
        } finally {
            GdxEnvCommon.sAppType = GdxEnvCommon.AppType.GRAPHICAL;
        }
    }

    @Test
    public void carriesGattTrafficWithAssignedNumbers() {
        BluetoothGattCharacteristic hrm = new BluetoothGattCharacteristic(
                UUID.fromString(Values.POLAR_HEART_RATE_MEASUREMENT),
                PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_READ | PERMISSION_WRITE);
        hrm.setValue(new byte[]{0x06, 0x48});
        advertise(POLAR, POLAR_ADDR, polarRecord(), service(Values.POLAR_HEART_RATE_SERVICE, hrm));
        env.NativeConnect(POLAR);
        BluetoothGatt gatt = gatt(POLAR_ADDR);
        // Lets the shadow accept notification setup for this characteristic, which the subscribe
        // step needs.
        shadowOf(gatt).allowCharacteristicNotification(hrm);
        engine();
        // A format pattern in which %s takes each call name below. The UUIDs appear in the records
        // as 16-bit numbers.
        String hr = call("%s", POLAR) + ",\"serviceUUID\":\"180d\",\"characteristicUUID\":\"2a37\"";

        env.enableNotifications(POLAR_ADDR, "180d", "2a37", true);
        assertEquals(String.format(hr, "nativeNotificationsEnabled") + "}\n", engine());
        // Upper-case short forms are accepted, and the written bytes reach the device.
        env.writeChar(POLAR_ADDR, "180D", "2A37", new byte[]{1, 2}, false);
        assertArrayEquals(new byte[]{1, 2}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(String.format(hr, "nativeCharacteristicWasWritten") + "}\n", engine());
        hrm.setValue(new byte[]{0x06, 0x48});
        env.readChar(POLAR_ADDR, "180d", "2a37");
        assertEquals(String.format(hr, "nativeCharacteristicWasRead") + ",\"data\":\"0648\",\"length\":2}\n", engine());
        // A notification pushed through the GATT callback is relayed with its data in hex and its
        // length.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, hrm, new byte[]{0x10, 0x55});
        assertEquals(String.format(hr, "nativeCharacteristicNotification") + ",\"data\":\"1055\",\"length\":2}\n", engine());
        env.enableNotifications(POLAR_ADDR, "180d", "2a37", false);
        // Disabling writes the disable value to the descriptor but sends nothing to the engine.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE,
                hrm.getDescriptor(UUID.fromString(Values.CLIENT_CHARACTERISTIC_CONFIGURATION)).getValue());
        assertEquals("", engine());
    }

    @Test
    public void disconnectsAskedAndUnasked() {
        connectGdx();
        advertise(POLAR, POLAR_ADDR, polarRecord(), null);
        env.NativeConnect(POLAR);
        env.NativeDisconnect(GDX_ADDR);
        assertEquals("", engine());
        assertTrue(env.deviceOpenStatus(GDX_ADDR));

        answer(gatt(POLAR_ADDR), heartRate());
        assertEquals(call("nativeDidConnectPeripheral", POLAR) + "}\n"
                + call("nativeDidDisconnectPeripheral", GDX) + ",\"unexpected\":false}\n", engine());
        assertFalse(env.deviceOpenStatus(GDX_ADDR));
        assertTrue(shadowOf(gatt(GDX_ADDR)).isClosed());
        assertTrue(GdxEnv.isConnected());

        shadowOf(gatt(POLAR_ADDR)).notifyDisconnection(POLAR_ADDR);
        assertEquals(call("nativeDidDisconnectPeripheral", POLAR) + ",\"unexpected\":true}\n", engine());
        assertFalse(GdxEnv.isConnected());
    }

    @Test
    public void disconnectsEveryDevice() {
        connectGdx();
        advertise(POLAR, POLAR_ADDR, polarRecord(), heartRate());
        env.NativeConnect(POLAR);
        engine();
        // Every connected device is disconnected and reported as expected, here in the order they
        // connected.
        GdxEnv.disconnect();
        assertEquals(call("nativeDidDisconnectPeripheral", GDX) + ",\"unexpected\":false}\n"
                + call("nativeDidDisconnectPeripheral", POLAR) + ",\"unexpected\":false}\n", engine());
        assertFalse(GdxEnv.isConnected());
    }

    @Test
    public void stopReleasesTheBleClientAndTheNextStartBindsIt() {
        connectGdx();
        // Destroying the host closes the GATT and releases the BLE client, so characteristic
        // lookups now fail.
        host.pause().stop().destroy();
        assertTrue(shadowOf(gatt(GDX_ADDR)).isClosed());
        assertFalse(env.charIsWriteable(GDX_ADDR, Values.GO_DIRECT_SERVICE, Values.GO_DIRECT_SEND_CMD));

        // A new host start binds a new client. NativeConnect of the same name then opens a second
        // GATT, as the count below shows.
        Robolectric.buildActivity(StartExample.HostActivity.class).setup();
        engine();
        env.NativeConnect(GDX);
        assertEquals(call("nativeDidConnectPeripheral", GDX) + "}\n", engine());
        assertEquals(2, shadowOf(adapter.getRemoteDevice(GDX_ADDR)).getBluetoothGatts().size());
    }

    @Test
    public void tellsWhetherBleIsUsable() {
        // Both GdxEnv's check and the discoverer's follow the adapter's enabled state.
        DeviceDiscoverer discoverer = DeviceDiscoverer.getNewInstance(host.get());
        assertTrue(env.isBLEAvailableAndEnabled());
        assertTrue(discoverer.canScan());
        shadowOf(adapter).setEnabled(false);
        assertFalse(env.isBLEAvailableAndEnabled());
        assertFalse(DeviceDiscoverer.isBluetoothEnabled());
        assertFalse(discoverer.canScan());
    }
}
