/*
 * Runs the LE scan through BluetoothLeScanner and filters each advertisement by device name or
 * advertised service before handing it to the base class. Each name or service family is gated by
 * its own GdxEnvCommon flag. Matches are stored with the manufacturer data for that family, or
 * with none. Byte-swap helpers and prepareIntent read a product ID from the manufacturer data to
 * choose an Intent.
 */
package com.bratelix.android.ble;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratelix.android.common.GdxEnvCommon;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

class DeviceDiscovererV21 extends DeviceDiscoverer {
	private static final String TAG = "VST";
	private BluetoothLeScanner mScanner;

	DeviceDiscovererV21(Context context) {
		super(context);
	}

	@Override
	public void onStartScanning() {

		// get the scanner
		mScanner = getBluetoothAdapter().getBluetoothLeScanner();
		if (mScanner == null) {
			Log.w(TAG, "bluetoothle.scanner is null");
			return;
		}

		final ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_BALANCED)
				.build();
		// Null filters deliver every advertisement, and all filtering happens in onScanResult.
		mScanner.startScan(null, settings, mCallback);
	}

	@Override
	public void onStopScanning() {

		// Stopping is skipped if no scanner was obtained or the adapter is off.
		if( mScanner != null && isBluetoothEnabled()) {
			mScanner.stopScan(mCallback);
		}
	}

	/**
	 * The same callback object must reach both startScan and stopScan, or the scan is not stopped.
	 */
	private ScanCallback
		mCallback = new ScanCallback() {

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// A result without a scan record has no name or data to match.
			if (result.getScanRecord() == null) {
				return;
			}
			String deviceName = result.getScanRecord().getDeviceName();

			final String sensorNameGDX = "GDX";
			// The three checks run independently, so one device can match several and be stored
			// again, with the last match kept.
			if (GdxEnvCommon.allowGdxDevices() && deviceName != null && deviceName.startsWith(sensorNameGDX)) {
				byte[] manuf = result.getScanRecord().getManufacturerSpecificData(0x152);
				// A name match without manufacturer data under ID 0x152 is ignored.
				if (manuf != null)
					addOrUpdateDevice(getDevice(result), manuf, result.getRssi());
			}

			if (GdxEnvCommon.allowPolarDevices() && checkForPolarServices(result.getScanRecord().getBytes())) {
				// The IDs are tried in order; if none is present the device is still added, with
				// null data.
				byte[] manuf = result.getScanRecord().getManufacturerSpecificData(0x6B);
				if (manuf == null)
					manuf = result.getScanRecord().getManufacturerSpecificData(0xD1);
				if (manuf == null)
					manuf = result.getScanRecord().getManufacturerSpecificData(0x501);
				addOrUpdateDevice(getDevice(result), manuf, result.getRssi());
			}

			final String sensorNameSPECTROVIS = "SpectroVis Plus";
			final String sensorNameSPEC_UV_VIS = "Spec UV-VIS";
			final String sensorNameSPEC_EM = "Spec EM";
			final String sensorNameSPEC_FUV_VIS = "Spec F/UV-VIS";
			final String sensorNameSPEC_VIS = "Spec VIS";
			if (GdxEnvCommon.allowSpecDevices() &&
					(deviceName != null && (deviceName.startsWith(sensorNameSPECTROVIS) ||
					deviceName.startsWith(sensorNameSPEC_UV_VIS) ||
					deviceName.startsWith(sensorNameSPEC_EM) ||
					deviceName.startsWith(sensorNameSPEC_FUV_VIS) ||
					deviceName.startsWith(sensorNameSPEC_VIS)))) {
					addOrUpdateDevice(getDevice(result), null, result.getRssi());
			}
		}

		private VstDevice getDevice(ScanResult result) {
			// The address is upper-cased here as well, matching the base class's map keys.
			return new DeviceDetails(result.getDevice().getName(), result.getDevice().getAddress().toUpperCase());
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) {
				// Batch results are stored without name or service filtering, with the whole raw
				// scan record as data.
				addOrUpdateDevice(getDevice(result),
						result.getScanRecord() == null ? null : result.getScanRecord().getBytes(), result.getRssi());
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.d(TAG, "onScanError");
		}

	};

	Intent prepareIntent(ScanResult result) throws IOException {

		byte[] manuf = result.getScanRecord() == null ? null
				: result.getScanRecord().getManufacturerSpecificData(0x152);
		Intent intent = null;
		if (manuf != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(manuf);
			DataInputStream dis = new DataInputStream(bais);
			// DataInputStream reads big-endian: two bytes are skipped as a char and eight as a
			// long, so fewer than 12 bytes throws an EOFException.
			char sensorID = dis.readChar();
			long junkLabel = dis.readLong();
			// The ID is little-endian on the air; bytes 0x39 0x01 read as 0x3901 and swap to
			// 0x0139.
			short productID = swapBytes(dis.readShort());
			Log.d(TAG,"prod id " + productID);
			// For these IDs the Intent is returned at the end, 0x140 and 0x143 return one at once,
			// and any other ID yields null.
			if (0x139 == productID || 0x13F == productID) {
				Log.d(TAG, "identified GWT");

				intent = new Intent();
			} else if (0x140 == productID) {
				Log.d(TAG, "identified GWEAMV");

				return new Intent();
			} else if (0x141 == productID) {
				Log.d(TAG, "identified GWEAPH");
			}else if (0x143 == productID) {
				Log.d(TAG, "identified GWL empty");

				return new Intent();
			} else {
				Log.d(TAG, "coundlt discern gw device from prod id " + productID);
			}

		}
		return intent;
	}

	/**
	 * Reverses all four bytes, so 0x11223344 becomes 0x44332211.
	 */
	public final static int swapBytes(int word) {
		return (word >> 24 & 0xFF) << 0
				| (word >> 0 & 0xFF) << 24
				| (word >> 8 & 0xFF) << 16
				| (word >> 16 & 0xFF) << 8;
	}

	public final static short swapBytes(char word) {
		return (short) (  (word >> 8)
				+ ((word & 0xFF) << 8));
	}
	public final static short swapBytes(short word) {
		// Masking with 0xFF00 drops the sign extension, so a short 0x8001 becomes 0x0180.
		return (short) (  ((word & 0xFF00) >> 8)
				+ ((word & 0xFF) << 8) );
	}

	@Override
	public boolean hasPermission() {
		// Reports no permission in every case.
		return false;
	}

}
