package com.bratelix.android.ble;

/**
 * A BLE device as the discoverer reports it: its advertised name and its address.
 */
public interface VstDevice {
	String getName();

	String getAddress();
}
