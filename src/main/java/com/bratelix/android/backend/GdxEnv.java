/*
 * Bridges a native backend to Android Bluetooth LE. Scan results, connect and disconnect events,
 * and characteristic reads, writes and notifications go from the BLE client to native callbacks,
 * and native code calls the public methods to scan, connect, read, write and subscribe. All state
 * lives in one static instance built by init, and static helpers such as isConnected and
 * disconnect dereference it, so init must run first. Connects and disconnects are serialized
 * through two FIFO queues and two busy flags, and a per-device flow listener moves the queues
 * along when its flow succeeds or fails. Scan records are keyed by advertised name, while
 * connected devices are keyed by upper-cased address.
 */
package com.bratelix.android.backend;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.bratelix.android.ble.AssignedNumbers;
import com.bratelix.android.ble.BleClientImpl;
import com.bratelix.android.ble.BleFlow;
import com.bratelix.android.ble.BleFlowListener;
import com.bratelix.android.ble.DeviceDiscoverer;
import com.bratelix.android.common.GdxEnvCommon;
import com.bratelix.android.common.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GdxEnv implements BleClientImpl.BleClientStartListener {

    /**
     * Set only by init. Every static method here dereferences it without a null check.
     */
    private static GdxEnv sSingleton = null;
    private static Thread myThread = null;

    private Context mContext;

    private DeviceDiscoverer mDeviceDiscoverer;

    final static private String TAG = " GDXENV";
    /**
     * Gates the verbose logging. Connect attempts in internalConnect are logged whatever its
     * value.
     */
    private static boolean DEBUG = false;

    /**
     * Service and characteristics that internalConnect resolves for devices whose advertised name
     * starts with the GDX prefix.
     */
    private static UUID GODIRECT_SERV = UUID.fromString("d91714ef-28b9-4f91-ba16-f0d9a604f112");
    private static UUID GODIRECT_SEND_CMD_CHAR = UUID.fromString("f4bf14a6-c7d5-4b6d-8aa8-df1a7c83adcb");
    private static UUID GODIRECT_GET_RESPONSE_CHAR = UUID.fromString("b41e6675-a329-40e0-aa01-44d2f444babe");

    /**
     * Looked up for every connecting device whenever GdxEnvCommon.allowSpecDevices() is true,
     * whatever the device name.
     */
    private static UUID SPEC_GDX_BLOB_SERVICE_UUID = UUID.fromString("b12ff0aa-6e24-417a-b850-f790895c035d");
    private static UUID SPEC_GDX_BLOB_CHARACTERISTIC_UUID = UUID.fromString("8bbe3534-f027-46b2-a728-dfcc1b1a92b9");


    // Standard heart rate measurement characteristic and heart rate service
    private static UUID POLAR_HRM_CHAR = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static UUID POLAR_HRM_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");


    /**
     * Built by initVstBleService. It holds one BleFlow per address, and every flow here is fetched
     * through getFlowFor.
     */
    private BleClientImpl mBleClient;

    /**
     * Mirrors only the StartScan and StopScan calls, not whether the discoverer is actually
     * scanning.
     */
    private boolean mScanning;
    /**
     * The first scan record seen for each advertised name. NativeConnect only accepts names found
     * here, so a device must be scanned before it can be connected. A later record with the same
     * name is ignored.
     */
    private Map<String, DeviceDiscoverer.DeviceRecord> mDeviceRecords = new LinkedHashMap<>();

    private boolean mConnected;

    // Only allow one device to conenct or disconnect at a time
    private boolean mConnecting = false;
    /**
     * The head is the device whose connect is in flight. It stays in the list until its listener's
     * onSuccess or onFailure removes it.
     */
    private List<DeviceDiscoverer.DeviceRecord> mConnectingDevices = new LinkedList<>();

    /**
     * Keyed by upper-cased address. Entries are added only when a connect flow succeeds.
     */
    private Map<String, DeviceDiscoverer.DeviceRecord> mConnectedDevices = new LinkedHashMap<>();

    private boolean mDisconnecting = false;
    /**
     * The head is the device being disconnected. onDisconnect scans this list to tell an expected
     * drop from an unexpected one.
     */
    private List<DeviceDiscoverer.DeviceRecord> mDisconnectingDevices = new LinkedList<>();

    private Map<String, DeviceDiscoverer.DeviceRecord> mDisconnectedDevices = new LinkedHashMap<>();

    /**
     * Set by onClientStarted. destroy tears the client down only after it has bound.
     */
    private boolean mBleServiceBound = false;

    private Map<BleFlowListener, DeviceDiscoverer.DeviceRecord> mFlowListeners = new LinkedHashMap<>();

    /**
     * True only when neither queue has an operation in flight. Callers start queue work only then;
     * otherwise the new entry waits until the active queue drains and hands over.
     */
    private boolean readyToOpenOrCloseADevice() {
        return !mConnecting && !mDisconnecting;
    }

    /**
     * The connected map is keyed by upper-cased address, so the argument must be in that form.
     */
    DeviceDiscoverer.DeviceRecord getDevice(String name) {
        return mConnectedDevices.get(name);
    }

    /**
     * Removes the scan record under the advertised name, then uses its address in upper case to
     * drop the discoverer result and the connected entry. If no record has that name it returns
     * false and touches neither of the other two. Afterwards the device must be scanned again
     * before NativeConnect accepts it.
     */
    private boolean removeDevice(String name) {
        DeviceDiscoverer.DeviceRecord connectedDevice = mDeviceRecords.remove(name);
        if (connectedDevice != null) {
            mDeviceDiscoverer.removeDeviceResult(connectedDevice.device.getAddress().toUpperCase());
            mConnectedDevices.remove(connectedDevice.device.getAddress().toUpperCase());

            return true;
        }

        return false;
    }

    private void addDevice(String name, DeviceDiscoverer.DeviceRecord device) {
        mConnectedDevices.put(name, device);
    }

    /**
     * Tests the key against the connected map, so it matches only an upper-cased address.
     */
    public boolean deviceOpenStatus(String name){
        return mConnectedDevices.containsKey(name);
    }

    /**
     * Called by the BLE client once its service is bound, because initVstBleService registers this
     * object before calling create.
     */
    @Override
    public void onClientStarted() {
        mBleServiceBound = true;
    }

    /**
     * Registers the start listener before create so the bind callback reaches onClientStarted.
     */
    private void initVstBleService() {
        // bind ble service
        mBleClient = new BleClientImpl(mContext);
        mBleClient.setOnStartListener(this);
        mBleClient.create();
    }

    private void didDiscoverPeripherals(ArrayList<DeviceDiscoverer.DeviceRecord> devices) {
        for (DeviceDiscoverer.DeviceRecord rec : devices) {
            nativeDidDiscoverPeripheral(rec);
        }
    }

    /**
     * Static, and it uses sSingleton rather than a receiver, so init must already have run. Null
     * records are skipped. The address is upper-cased to match the connected-map keys.
     */
    public static void nativeDidDiscoverPeripheral(DeviceDiscoverer.DeviceRecord device) {
        if (device != null) {
            sSingleton.nativeDidDiscoverPeripheral(device.device.getAddress().toUpperCase(), device.device.getName(),
                    device.data, device.lastRssi);
        }
    }

    public native void prepareD2P(Context context);

    public static native void initJavaObjectsForJNI();

    private native void nativeDidDiscoverPeripheral(String addr, String name, byte[] data, int rssi);

    private native void nativeDidConnectPeripheral(String name);

    private native void nativeDidDisconnectPeripheral(String name, boolean unexpected);

    private native void nativeNotificationsEnabled(String name, String serviceUUID, String characteristicUUID);

    /**
     * Each caller passes value.length as the length.
     */
    private native void nativeCharacteristicWasRead(String name, String serviceUUID, String characteristicUUID, byte[] data, int length);

    private native void nativeCharacteristicWasWritten(String name, String serviceUUID, String characteristicUUID);

    private native void nativeCharacteristicNotification(String name, String serviceUUID, String characteristicUUID, byte[] data, int length);

    /**
     * The UUID must be in full form: unlike the read and write methods, no assigned-number
     * expansion is done, and UUID.fromString throws IllegalArgumentException on a malformed
     * string.
     */
    BluetoothGattService getGattService(String name, String uuidString) {
        return mBleClient.getService(name, UUID.fromString(uuidString));
    }

    static {
        // Loads the native library when the class is first initialized, before any native method
        // can be called.
        System.loadLibrary("gaa-backend");
    }

    /**
     * The first call creates the instance, binds the BLE client and prepares the native backend.
     * Later calls return the same instance and rebind only if the client reports no BLE service.
     * The context given to later calls is ignored.
     */
    public static GdxEnv init(Context context) {
        if (sSingleton == null) {
            sSingleton = new GdxEnv(context);
            sSingleton.initVstBleService();
            initBackend(context);

        } else {
            // catch any restart weirdness and force BLE service to bind
            if (!sSingleton.mBleClient.hasBleService()) {
                sSingleton.initVstBleService();
            }
        }
        return sSingleton;
    }

    /**
     * Unbinds the client but keeps sSingleton, so a later init takes the else branch and rebinds
     * if hasBleService reports false.
     */
    public static void reset() {
        GdxEnv env = GdxEnv.sSingleton;
        if (env != null) {
            env.destroy();
        }
    }

    private void destroy() {
        if (mBleServiceBound) {
            mBleClient.destroy();
            mBleServiceBound = false;
        }
    }

    /**
     * Static, and it needs sSingleton, which init assigns just before calling it.
     */
    public static void initBackend(Context context) {
        sSingleton.prepareD2P(context);
    }

    /**
     * Package-private. init is the path that also binds the client and prepares the backend.
     */
    GdxEnv(Context context) {
        mContext = context;
        mDeviceDiscoverer = DeviceDiscoverer.getNewInstance(context);
    }

    /**
     * True from the first successful connect until every connected device has been removed.
     */
    public static boolean isConnected() {
        return !sSingleton.mConnectedDevices.isEmpty();
    }

    public static void disconnect() {
        // Iterates over a copy of the keys, so the loop stays valid if a disconnect completes and
        // removes an entry while it runs.
        for (String addr : new ArrayList<>(sSingleton.mConnectedDevices.keySet())) {
            sSingleton.NativeDisconnect(addr);
        }
    }

    /**
     * Every found result goes to native at once, repeats included. Only named devices are stored,
     * and only the first record for each name.
     */
    public void StartScan() {
        mScanning = true;

        mDeviceDiscoverer.startScanning(new DeviceDiscoverer.Callback() {

            @Override
            public void onDeviceFound(DeviceDiscoverer.DeviceRecord result) {
                super.onDeviceFound(result);

                ArrayList<DeviceDiscoverer.DeviceRecord> deviceResults = new ArrayList<>();
                deviceResults.add(result);
                didDiscoverPeripherals(deviceResults);

                final String deviceName = result.device.getName();
                if (deviceName != null && !mDeviceRecords.containsKey(deviceName)) {
                    mDeviceRecords.put(deviceName, result);
                }
            }
        });
    }

    public void StopScan() {
        mScanning = false;
        mDeviceDiscoverer.stopScanning();
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * True only when fine location permission is granted and the adapter is enabled. Either one
     * alone gives false.
     */
    public boolean isBLEAvailableAndEnabled() {
        BluetoothManager bm = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter ba = bm.getAdapter();
        boolean permissions = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean ble = ba.isEnabled();
        return permissions && ble;
    }

    public String CreateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Called after each disconnect attempt ends. An empty queue clears the busy flag and starts
     * any queued connect, and any other case starts the disconnect of the queue head.
     */
    private void queueNextDisconnection() {
        if (mDisconnectingDevices.isEmpty()) {
            mDisconnecting = false;
            if (!mConnectingDevices.isEmpty()) queueNextConnection();
        } else {
            // An IllegalStateException raised while starting a disconnect is only printed.
            try {
                internalDisconnect();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The head stays queued while its flow runs. Its listener, attached during connect, removes it
     * in onSuccess or onFailure and starts the next one.
     */
    private void internalDisconnect() {
        mDisconnecting = true;

        String addr = mDisconnectingDevices.get(0).device.getAddress().toUpperCase();
        String DeviceName = mDisconnectingDevices.get(0).device.getName();
        if (DEBUG) { Log.d("VST", "disconnecting to " + addr + " " + DeviceName);}
        BleFlow disconnect = mBleClient.getFlowFor(addr).disconnect();
        BleFlow.run(disconnect);
    }


    /**
     * Mirrors queueNextDisconnection. An empty queue clears the busy flag and hands over to
     * pending disconnects; otherwise the head's connect starts.
     */
    private void queueNextConnection() {
        if (DEBUG) { Log.d(TAG, "queueNextConnection mConnectingDevices size " + mConnectingDevices.size());}
        if (mConnectingDevices.isEmpty()) {
            mConnecting = false;
            if (!mDisconnectingDevices.isEmpty()) queueNextDisconnection();
        } else {
            try {
                internalConnect();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // A connect that cannot start drops the device as a failed connect does.
                DeviceDiscoverer.DeviceRecord dr = mConnectingDevices.remove(0);
                // Resets the dropped device's flow. The recursive call then tries the next head,
                // and because each failed start removes one entry, the recursion ends when the
                // queue is empty.
                BleFlow.run(mBleClient.getFlowFor(dr.device.getAddress().toUpperCase()).reset(true));
                queueNextConnection();
            }
        }
    }

    /**
     * Builds the connect flow for the queue head. Each branch that matches applies its chain to
     * the flow held for addr, and flow keeps the last chain's result. For example, with spec
     * devices allowed and a GDX-prefixed name and GDX allowed, both the spec chain and the GDX
     * chain are applied.
     */
    private void internalConnect() {
        mConnecting = true;

        String addr = mConnectingDevices.get(0).device.getAddress().toUpperCase();
        String DeviceName = mConnectingDevices.get(0).device.getName();
        Log.d("VST", "mConnecting to 1 " + addr + " " + DeviceName);

        BleFlow flow = null;
        // One listener for the device, however many of the chains below build its flow.
        VstFlowListener listener = new VstFlowListener(DeviceName, addr);

        if (GdxEnvCommon.allowSpecDevices()) {

            flow = mBleClient.getFlowFor(addr)
                    .addListener(listener)
                    .connect()
                    .setAddress(addr)
                    .lookupService(SPEC_GDX_BLOB_SERVICE_UUID)
                    .lookupCharacteristic(SPEC_GDX_BLOB_SERVICE_UUID, SPEC_GDX_BLOB_CHARACTERISTIC_UUID);

        }


        // DeviceName is non-null here because mDeviceRecords only stores records that have a name.
        if (DeviceName.startsWith(Values.POLAR_NAME_PREFIX_TO_MATCH) && GdxEnvCommon.allowPolarDevices()) {

            flow = mBleClient.getFlowFor(addr)
                    .addListener(listener)
                    .connect()
                    .setAddress(addr)
                    .lookupService(POLAR_HRM_SERVICE)
                    .lookupCharacteristic(POLAR_HRM_SERVICE, POLAR_HRM_CHAR);

        }

        if (DeviceName.startsWith(Values.GDX_NAME_PREFIX_TO_MATCH) && GdxEnvCommon.allowGdxDevices()) {

            flow = mBleClient.getFlowFor(addr)
                    .addListener(listener)
                    .connect()
                    .setAddress(addr)
                    .lookupService(GODIRECT_SERV)
                    .lookupCharacteristic(GODIRECT_SERV, GODIRECT_SEND_CMD_CHAR)
                    .lookupCharacteristic(GODIRECT_SERV, GODIRECT_GET_RESPONSE_CHAR);
        }

        // Throws when no device type matched, or when the built flow is not the flow held for this
        // address. queueNextConnection catches the exception and drops the device from the queue.
        if (flow == null || !flow.equals(mBleClient.getFlowFor(addr)))
            throw new IllegalStateException("vst bleflow state inconsistent");
        // Runs the flow held for the address. Its listener's onSuccess or onFailure moves the
        // queue on.
        BleFlow.run(mBleClient.getFlowFor(addr));
    }

    // Queues the device for disconnection; the disconnect itself runs asynchronously
    public void NativeDisconnect(final String name) {

        // The key is looked up in the connected map, so it must be the upper-cased address.
        // Unknown keys and devices already queued are ignored, so repeated calls queue a device
        // only once.
        final DeviceDiscoverer.DeviceRecord rec = mConnectedDevices.get(name);
        if (rec != null) {
            if (!mDisconnectingDevices.contains(rec)) {
                mDisconnectingDevices.add(rec);
                if (readyToOpenOrCloseADevice()) queueNextDisconnection();
            }
        }
    }

    /**
     * Appends the scan record found under the advertised name on each call, even if the device is
     * already queued. Processing starts at once only when nothing is in flight.
     */
    public void NativeConnect(final String name) {
        if (mDeviceRecords.containsKey(name)) {
            mConnectingDevices.add(mDeviceRecords.get(name));
            if (readyToOpenOrCloseADevice()) queueNextConnection();
        } else {
            Log.w(TAG, "trying to connect to device named " + name + " with no device record in map");
        }
    }


    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Expands short assigned numbers to full UUIDs, then tests the write bit of the permission
     * mask. Any nonzero result counts as writable.
     */
    public boolean charIsWriteable(String DeviceName, String UUIDStr, String UUIDStrChar) {
        // if the UUIDStr is an assigned number,
        // get the full length UUID
        if (AssignedNumbers.ShouldUseFullUUID(UUIDStr)) {
            UUIDStr = AssignedNumbers.FullUUIDFromAssignedNumber(UUIDStr);
        }
        if (AssignedNumbers.ShouldUseFullUUID(UUIDStrChar)) {
            UUIDStrChar = AssignedNumbers.FullUUIDFromAssignedNumber(UUIDStrChar);
        }
        return (mBleClient.getCharPermissions(DeviceName, UUIDStr, UUIDStrChar) & BluetoothGattCharacteristic.PERMISSION_WRITE) > 0;
    }

    /**
     * Uses the same expansion, then tests the notify bit of the characteristic's properties rather
     * than its permissions.
     */
    public boolean charAllowsNotifications(String DeviceName, String UUIDStr, String UUIDStrChar) {
        // if the UUIDStr is an assigned number,
        // get the full length UUID
        if (AssignedNumbers.ShouldUseFullUUID(UUIDStr)) {
            UUIDStr = AssignedNumbers.FullUUIDFromAssignedNumber(UUIDStr);
        }
        if (AssignedNumbers.ShouldUseFullUUID(UUIDStrChar)) {
            UUIDStrChar = AssignedNumbers.FullUUIDFromAssignedNumber(UUIDStrChar);
        }
        return (mBleClient.getCharProps(DeviceName, UUIDStr, UUIDStrChar) & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
    }


    /**
     * Created per connect attempt in internalConnect. mDeviceId holds the upper-cased address used
     * to match queue heads, and mDeviceName is the advertised name sent to native callbacks.
     */
    class VstFlowListener extends BleFlowListener {

        String mDeviceName;
        String mDeviceId;

        public VstFlowListener(String deviceName, String deviceId) {
            mDeviceName = deviceName;
            mDeviceId = deviceId;
        }


        private boolean heads(List<DeviceDiscoverer.DeviceRecord> queue) {
            // An empty queue gives false, so a finished flow for a device that is not at the head
            // never moves a queue.
            return !queue.isEmpty() && queue.get(0).device.getAddress().toUpperCase().equals(mDeviceId);
        }

        @Override
        public void onServicesDiscovered() {
        }

        @Override
        public void onConnect() {
            if (DEBUG) { Log.d(TAG, "on connect");}
        }

        @Override
        public void onDisconnect() {

            if (DEBUG) { Log.d("VSTFLOW", "on disconnect");}

            DeviceDiscoverer.DeviceRecord dr = mConnectedDevices.get(mDeviceId);
            // A disconnect counts as expected only while this device's address is in the
            // disconnect queue. In that case onSuccess handles the cleanup and the native
            // notification. A drop before the connect succeeded is left to the connect flow's
            // failure.
            boolean unexpected = true;
            for (DeviceDiscoverer.DeviceRecord drt : mDisconnectingDevices) {
                if (drt.device.getAddress().toUpperCase().equals(mDeviceId)) {
                    //We expected this, do nothing
                    unexpected = false;
                    break;
                }
            }

            if (unexpected && dr != null) {
                // if we haven't already been disconnected, do it now.

                BleFlow disconnect = mBleClient.getFlowFor(
                        dr.device.getAddress().toUpperCase()).reset(true);
                // The flow for the address is reset before the device's records are cleared.
                BleFlow.run(disconnect);

                // removeDevice also drops the scan record, so the device must be rediscovered
                // before it can be reconnected. Native code is told the drop was unexpected.
                if (removeDevice(mDeviceName)) {
                    nativeDidDisconnectPeripheral(mDeviceName, unexpected);
                } else {
                    Log.w("VST", "surprise disconnect from unconnected device " + mDeviceName);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(UUID serviceUuid, UUID charUuid) {
            String strServiceUuid = serviceUuid.toString();
            String strCharUuid = charUuid.toString();
            // The characteristic is converted to an assigned number under the same test, which
            // looks only at the service UUID.
            if (AssignedNumbers.ShouldUseAssignedNumber(serviceUuid.toString())) {
                strServiceUuid = AssignedNumbers.AssignedNumberFromUUID(serviceUuid.toString());
                strCharUuid = AssignedNumbers.AssignedNumberFromUUID(charUuid.toString());
            }

            nativeCharacteristicWasWritten(mDeviceName, strServiceUuid, strCharUuid);
        }

        @Override
        public void onNotificationUnsubscribed() {
            if (DEBUG) { Log.d("VSTFLOW", "on char notification unsubscribed");}
        }

        @Override
        public void onNotificationSubscribed(UUID serviceUuid, UUID charUuid) {
            String strServiceUuid = serviceUuid.toString();
            String strCharUuid = charUuid.toString();
            if (AssignedNumbers.ShouldUseAssignedNumber(serviceUuid.toString())) {
                strServiceUuid = AssignedNumbers.AssignedNumberFromUUID(serviceUuid.toString());
                strCharUuid = AssignedNumbers.AssignedNumberFromUUID(charUuid.toString());
            }
            nativeNotificationsEnabled(mDeviceName, strServiceUuid, strCharUuid);
            if (DEBUG) { Log.d("VSTFLOW", "***********************************on char notification subscribed");}
        }

        @Override
        public void onSuccess() {

            // A flow also ends after each read, write or notification change, so only the end of
            // this listener's own device at the head of the active queue ends a connect or a
            // disconnect. Connecting is checked first.
            synchronized (mConnectingDevices) {
                // A success that is not for the connecting head falls through to the disconnect
                // check.
                if (mConnecting && heads(mConnectingDevices)) {
                    if (DEBUG) { Log.d(TAG, "on success connecting");}
                    DeviceDiscoverer.DeviceRecord dr = mConnectingDevices.remove(0);

                    // Keyed by upper-cased address, the key that NativeDisconnect, getDevice and
                    // disconnect use.
                    addDevice(dr.device.getAddress().toUpperCase(), dr);

                    // Native code gets the advertised name, not the address.
                    nativeDidConnectPeripheral(dr.device.getName());
                    // Starts the next queued connect, or pending disconnects if no connect is
                    // left.
                    queueNextConnection();
                } else if (mDisconnecting && heads(mDisconnectingDevices)) {
                    DeviceDiscoverer.DeviceRecord dr = mDisconnectingDevices.remove(0);
                    BleFlow disconnect = mBleClient.getFlowFor(
                            dr.device.getAddress().toUpperCase()).reset(true);
                    BleFlow.run(disconnect);

                    // removeDevice looks up by advertised name and clears both the scan record and
                    // the connected entry. Native code hears of the disconnect only if a record
                    // was found.
                    if (removeDevice(dr.device.getName())) {
                        nativeDidDisconnectPeripheral(dr.device.getName(), false);
                    }
                    queueNextDisconnection();
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            if (DEBUG) { Log.d(TAG, "flow listener on failure mConnecting " + mConnecting + " mDisconnecting " + mDisconnecting); }
            synchronized (mConnectingDevices) {
                // The failed head is dropped and its flow reset before the queue moves on. Native
                // code gets no callback for a failed connect or disconnect.
                if (mConnecting && heads(mConnectingDevices)) {
                    DeviceDiscoverer.DeviceRecord dr = mConnectingDevices.remove(0);
                    BleFlow disconnect = mBleClient.getFlowFor(dr.device.getAddress().toUpperCase()).reset(true);
                    BleFlow.run(disconnect);

                    // TODO -- what's the right behavior on error?
                    queueNextConnection();

                } else if (mDisconnecting && heads(mDisconnectingDevices)) {

                    DeviceDiscoverer.DeviceRecord dr = mDisconnectingDevices.remove(0);
                    BleFlow disconnect = mBleClient.getFlowFor(dr.device.getAddress().toUpperCase()).reset(true);
                    BleFlow.run(disconnect);

                    // TODO -- what's the right behavior on error?
                    queueNextDisconnection();
                }
            }
        }

        @Override
        public void onNotification(UUID serviceUuid, UUID charUuid, int status, byte[] value) {
            String strServiceUuid = serviceUuid.toString();
            String strCharUuid = charUuid.toString();
            // Converts the UUIDs under the same rule as onCharacteristicWrite before passing the
            // notified bytes to native code.
            if (AssignedNumbers.ShouldUseAssignedNumber(serviceUuid.toString())) {
                strServiceUuid = AssignedNumbers.AssignedNumberFromUUID(serviceUuid.toString());
                strCharUuid = AssignedNumbers.AssignedNumberFromUUID(charUuid.toString());
            }
            if (DEBUG) { Log.d("SURPRISE", "on char notify " + charUuid + " value len " + value.length + " values " + Arrays.toString(value));}
            nativeCharacteristicNotification(mDeviceName, strServiceUuid, strCharUuid, value, value.length);
        }

        @Override
        public void onCharacteristicRead(UUID serviceUuid, UUID charUuid, int status, byte[] value) {
            String strServiceUuid = serviceUuid.toString();
            String strCharUuid = charUuid.toString();
            // Same UUID conversion. The read value and its length go to native code.
            if (AssignedNumbers.ShouldUseAssignedNumber(serviceUuid.toString())) {
                strServiceUuid = AssignedNumbers.AssignedNumberFromUUID(serviceUuid.toString());
                strCharUuid = AssignedNumbers.AssignedNumberFromUUID(charUuid.toString());
            }
            if (DEBUG) { Log.d("SURPRISE", "on char read " + charUuid + " value len " + value.length + " values " + Arrays.toString(value));}
            nativeCharacteristicWasRead(mDeviceName, strServiceUuid, strCharUuid, value, value.length);
        }
    }


    /**
     * getFlowFor is passed the first argument, and flows are created under the upper-cased
     * address, so that is the form callers must pass. Completion arrives through the listener's
     * onCharacteristicWrite.
     */
    public void writeChar(String DeviceName, String UUIDStr, String UUIDStrChar, byte[] msgToWrite, boolean noResponse) {
        if (DEBUG) {Log.d("VSTTHREAD", "***action writing char");}

        // if the UUIDStr is an assigned number,
        // get the full length UUID
        if (AssignedNumbers.ShouldUseFullUUID(UUIDStr)) {
            UUIDStr = AssignedNumbers.FullUUIDFromAssignedNumber(UUIDStr);
        }
        if (AssignedNumbers.ShouldUseFullUUID(UUIDStrChar)) {
            UUIDStrChar = AssignedNumbers.FullUUIDFromAssignedNumber(UUIDStrChar);
        }

        BleFlow write = mBleClient.getFlowFor(DeviceName)
                .lookupCharacteristic(UUID.fromString(UUIDStr), UUID.fromString(UUIDStrChar))
                .write(msgToWrite);
        BleFlow.run(write);
    }

    /**
     * Uses the same UUID expansion and flow lookup as writeChar. The value arrives through
     * onCharacteristicRead.
     */
    public void readChar(String DeviceName, String UUIDStr, String UUIDStrChar) {
        // if the UUIDStr is an assigned number,
        // get the full length UUID
        if (AssignedNumbers.ShouldUseFullUUID(UUIDStr)) {
            UUIDStr = AssignedNumbers.FullUUIDFromAssignedNumber(UUIDStr);
        }
        if (AssignedNumbers.ShouldUseFullUUID(UUIDStrChar)) {
            UUIDStrChar = AssignedNumbers.FullUUIDFromAssignedNumber(UUIDStrChar);
        }
        BleFlow read = mBleClient.getFlowFor(DeviceName)
                .lookupCharacteristic(UUID.fromString(UUIDStr), UUID.fromString(UUIDStrChar))
                .read();
        BleFlow.run(read);
    }

    /**
     * After the same expansion, enable subscribes and false unsubscribes. A successful subscribe
     * reports through onNotificationSubscribed, and later values arrive through onNotification.
     */
    public void enableNotifications(String DeviceName, String serviceUUID, String charUUID, boolean enable) {
        String guaranteeIdealServiceUUID = serviceUUID;
        if (AssignedNumbers.ShouldUseFullUUID(serviceUUID)) {
            guaranteeIdealServiceUUID =
                    AssignedNumbers.FullUUIDFromAssignedNumber(serviceUUID);
        }
        String guaranteeIdealCharUUID = charUUID;
        if (AssignedNumbers.ShouldUseFullUUID(charUUID)) {
            guaranteeIdealCharUUID =
                    AssignedNumbers.FullUUIDFromAssignedNumber(charUUID);
        }
        if (enable) {
            BleFlow subscribe = mBleClient.getFlowFor(DeviceName)
                    .lookupCharacteristic(
                            UUID.fromString(guaranteeIdealServiceUUID),
                            UUID.fromString(guaranteeIdealCharUUID))
                    .enableNotification();
            BleFlow.run(subscribe);
        } else {
            BleFlow unsubscribe = mBleClient.getFlowFor(DeviceName)
                    .lookupCharacteristic(
                            UUID.fromString(guaranteeIdealServiceUUID),
                            UUID.fromString(guaranteeIdealCharUUID))
                    .disableNotification();
            BleFlow.run(unsubscribe);
        }

    }

}
