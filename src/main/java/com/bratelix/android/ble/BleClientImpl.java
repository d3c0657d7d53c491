/*
 * Keeps one BleFlow per device address and answers permission and property lookups for the
 * characteristics of a connected flow's services. A flow is made on first request, using the
 * adapter of the manager that create fetched, so create must run before getFlowFor. destroy fully
 * resets every flow and drops it. A lookup yields null or 0 when the address has no flow, when the
 * flow is not connected, or when the service or characteristic is unknown.
 */
package com.bratelix.android.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The BLE client: holds the Bluetooth service and one BleFlow per device address, and answers
 * questions about the connected GATT services.
 */
public class BleClientImpl {

    public interface BleClientStartListener {
        void onClientStarted();
    }

    private final Context mContext;
    private BluetoothManager mBluetoothManager;
    private BleClientStartListener mStartListener;
    /**
     * Keyed by address string, filled only by getFlowFor and emptied only by destroy.
     */
    private final Map<String, BleFlow> mFlows = new HashMap<>();

    public BleClientImpl(Context context) {
        mContext = context;
    }

    public void setOnStartListener(BleClientStartListener listener) {
        mStartListener = listener;
    }

    /**
     * The listener hears onClientStarted only if it was set before this call and the system
     * returned a manager.
     */
    public void create() {
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null && mStartListener != null) {
            mStartListener.onClientStarted();
        }
    }

    public boolean hasBleService() {
        return mBluetoothManager != null;
    }

    public synchronized void destroy() {
        for (BleFlow flow : mFlows.values()) {
            flow.reset(true);
        }
        mFlows.clear();
        mBluetoothManager = null;
    }

    public synchronized BleFlow getFlowFor(String address) {
        BleFlow flow = mFlows.get(address);
        if (flow == null) {
            // Needs create to have run with no destroy since, because destroy sets
            // mBluetoothManager to null.
            flow = new BleFlow(mContext, mBluetoothManager.getAdapter(), address);
            mFlows.put(address, flow);
        }
        return flow;
    }

    public synchronized BluetoothGattService getService(String address, UUID serviceUuid) {
        BleFlow flow = mFlows.get(address);
        return flow == null ? null : flow.getService(serviceUuid);
    }

    public int getCharPermissions(String address, String serviceUuid, String charUuid) {
        BluetoothGattCharacteristic c = getCharacteristic(address, serviceUuid, charUuid);
        // 0 covers both "no such characteristic" and "a characteristic with no permission bits",
        // so callers cannot tell the two apart.
        return c == null ? 0 : c.getPermissions();
    }

    public int getCharProps(String address, String serviceUuid, String charUuid) {
        BluetoothGattCharacteristic c = getCharacteristic(address, serviceUuid, charUuid);
        return c == null ? 0 : c.getProperties();
    }

    private BluetoothGattCharacteristic getCharacteristic(String address, String serviceUuid, String charUuid) {
        // UUID.fromString throws IllegalArgumentException on a 16-bit short form such as "180f",
        // so only full UUID strings may reach here.
        BluetoothGattService service = getService(address, UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(charUuid));
    }
}
