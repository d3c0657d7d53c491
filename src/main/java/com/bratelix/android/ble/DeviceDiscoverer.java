/*
 * Discovers nearby Bluetooth LE sensors and keeps the latest sighting of each, keyed by
 * upper-cased address. A caller starts a scan with a Callback, and a subclass runs the platform
 * scan through the onStartScanning and onStopScanning hooks. The subclass feeds each match into
 * addOrUpdateDevice, which stores a DeviceRecord and reports it while a callback is set. Static
 * helpers parse advertised service UUIDs and unpack a packed 16-bit protocol version.
 */
package com.bratelix.android.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.SystemClock;

import androidx.collection.ArrayMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("unused")
public abstract class DeviceDiscoverer {
	private static final String TAG = "FVK";
	private final BluetoothAdapter mBluetoothAdapter;
	private final Context mContext;
	private final ArrayMap<String, DeviceRecord> mDevices;
	private Callback mCallback;

	public static boolean isBluetoothEnabled() {

		boolean rtn = false;

		// just ask the adapter in this case
		BluetoothAdapter bluetoothAdapterCompat = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on hardware without Bluetooth, which is reported as not
		// enabled.
		if (null != bluetoothAdapterCompat) {
			rtn = bluetoothAdapterCompat.isEnabled();
		}
		return rtn;
		
	}
	
	/**
	 * Every caller gets the V21 scanner regardless of the platform level.
	 */
	public static DeviceDiscoverer getNewInstance(Context context) {
		return new DeviceDiscovererV21(context);
	}

	protected DeviceDiscoverer(Context context) {
		// Holding the application context keeps this long-lived object from retaining a caller's
		// shorter-lived context.
		mContext = context.getApplicationContext();
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		mDevices = new ArrayMap<>();
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	/**
	 * The callback must be set before the hook runs so the first results are reported, and
	 * clearing the map first makes each scan start with no devices.
	 */
	public void startScanning(Callback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("Callback must not be null");
		}
		mCallback = callback;

		mDevices.clear();
		onStartScanning();
	}

	/**
	 * The hook runs before the callback is cleared; results that arrive afterwards are still
	 * stored but no longer reported.
	 */
	public void stopScanning() {
		onStopScanning();
		mCallback = null;
	}

	public abstract void onStartScanning();

	public abstract void onStopScanning();

	public abstract boolean hasPermission();

	public boolean canScan() {
		// Only STATE_ON counts, so an adapter that is still turning on reports false.
		return mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
	}

	/**
	 * Keys are stored upper-cased, so the address must be upper-case to match.
	 */
	public void removeDeviceResult(String address) {
		mDevices.remove(address);
	}

	protected void addOrUpdateDevice(VstDevice device, byte[] scanRecord, int rssi) {
		// Every sighting stores a fresh record, so the callback receives a new object each time.
		DeviceRecord deviceRecord = new DeviceRecord();
		deviceRecord.device = device;
		deviceRecord.data = scanRecord;
		deviceRecord.lastRssi = rssi;

		// A later sighting of the same address replaces the earlier record.
		mDevices.put(device.getAddress().toUpperCase(), deviceRecord);

		// Uptime since boot, not wall-clock time, so it only compares with other uptimeMillis
		// values.
		deviceRecord.lastSeenTimestampMs = SystemClock.uptimeMillis();

		if (this.mCallback != null) {
			mCallback.onDeviceFound(deviceRecord);
		}
	}

	protected boolean checkForPolarServices(byte[] deviceByteBlob) {
		List<UUID> uuids = parseUuids(deviceByteBlob);
		if (uuids != null) {
			for (UUID uuid: uuids) {
				// Expands the 16-bit UUID 0x180D onto the Bluetooth base UUID, the same form
				// parseUuids produces for 16-bit entries.
				UUID hrServiceUUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
				if(uuid.equals(hrServiceUUID)){
					return true;
				}
			}
		}
		return false;
	}

	//For identifying Polar devices
	private static List<UUID> parseUuids(byte[] scanRecord) {
		List<UUID> advertisedUUIDs = new ArrayList<UUID>();
		if (scanRecord == null) {
			return advertisedUUIDs;
		}
		ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
		while (buffer.remaining() > 2) {
			int length = buffer.get() & 0xFF;
			if (length == 0x00)
				break;

			byte type = buffer.get();
			int dataLength = length - 1;
			if (dataLength > buffer.remaining())
				break;
			int fieldEnd = buffer.position() + dataLength;
			switch (type) {
				case 0x02: // Partial list of 16-bit UUIDs
				case 0x03: // Complete list of 16-bit UUIDs
					while (dataLength >= 2) {
						advertisedUUIDs.add(UUID.fromString(String.format(
								"%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
						dataLength -= 2;
					}
					break;
				case 0x06: // Partial list of 128-bit UUIDs
				case 0x07: // Complete list of 128-bit UUIDs
					while (dataLength >= 16) {
						// 128-bit UUIDs are little-endian, so the low eight bytes come first.
						long lsb = buffer.getLong();
						long msb = buffer.getLong();
						advertisedUUIDs.add(new UUID(msb, lsb));
						dataLength -= 16;
					}
					break;
				default:
					break;
			}
			// Realigns to the next structure even if odd leftover bytes were not consumed.
			buffer.position(fieldEnd);
		}
		return advertisedUUIDs;
	}

	/**
	 * Empty default methods let a caller override only the events it needs.
	 */
	public static class Callback {
		public void onDeviceFound(DeviceDiscoverer.DeviceRecord deviceRecord) {
		}

		public void onError(int error) {
		}
	}

	public static class DeviceRecord {
		public VstDevice device;
		public byte[] data;
		public int lastRssi;
		public long lastSeenTimestampMs;

		/**
		 * Two records are equal when their device addresses match, whatever their data or RSSI.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof DeviceRecord
					&& ((DeviceRecord) o).device.getAddress().equals(device.getAddress());
		}
	}

	/**
	 * Splits a 16-bit value into a 5-bit major (bits 15-11), 5-bit minor (bits 10-6) and 6-bit
	 * patch (bits 5-0).
	 */
	public static class BleProtocolVersion {
		private static final int MAJOR_MAX = 31;
		private static final int MAJOR_BITS = 5;
		private static final int MAJOR_MASK = 0xf800;
		private static final int MAJOR_SHIFT = 11;

		private static final int MINOR_MAX = 31;
		private static final int MINOR_BITS = 5;
		private static final int MINOR_MASK = 0x07c0;
		private static final int MINOR_SHIFT = 6;

		private static final int PATCH_MAX = 63;
		private static final int PATCH_BITS = 6;
		private static final int PATCH_MASK = 0x003f;

		private final int mMajorVersion;
		private final int mMinorVersion;
		private final int mPatchVersion;

		public BleProtocolVersion(byte[] data) {
			// data must hold at least two bytes, low byte first; {0x41, 0x08} gives 0x0841, which
			// is version 1.1.1.
			int value = data[0]&0xff;
			value |= (data[1]<<8) & 0xff00;
			mMajorVersion = (value & MAJOR_MASK) >> MAJOR_SHIFT;
			mMinorVersion = (value & MINOR_MASK) >> MINOR_SHIFT;
			mPatchVersion = value & PATCH_MASK;
		}

		public int getMajorVersion() {
			return mMajorVersion;
		}

		public int getMinorVersion() {
			return mMinorVersion;
		}

		public int getPatchVersion() {
			return mPatchVersion;
		}

		public int getMaxMajorVersion() {
			return MAJOR_MAX;
		}

		public int getMaxMinorVersion() {
			return MINOR_MAX;
		}

		public int getMaxPatchVersion() {
			return PATCH_MAX;
		}
	}

	/**
	 * As an inner class, each instance is tied to the discoverer that created it.
	 */
	public class DeviceDetails implements VstDevice {

		String mName;
		String mAddress;

		DeviceDetails(String name, String address) {
			this.mName = name;
			this.mAddress = address;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getAddress() {
			return mAddress;
		}
	}
}
