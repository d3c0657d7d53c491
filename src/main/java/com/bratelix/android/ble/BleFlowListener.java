/*
 * Base class for receivers of a BleFlow's events; subclasses override only what they need. Step
 * callbacks arrive while the flow's lock is held. Notifications can arrive outside any step and
 * always carry status GATT_SUCCESS.
 */
package com.bratelix.android.ble;

import java.util.UUID;

/**
 * Receives what a BleFlow's steps report. Every callback does nothing unless overridden.
 */
public abstract class BleFlowListener {

    public void onConnect() {
    }

    public void onServicesDiscovered() {
    }

    public void onDisconnect() {
    }

    public void onCharacteristicRead(UUID serviceUuid, UUID charUuid, int status, byte[] value) {
    }

    public void onCharacteristicWrite(UUID serviceUuid, UUID charUuid) {
    }

    public void onNotificationSubscribed(UUID serviceUuid, UUID charUuid) {
    }

    public void onNotificationUnsubscribed() {
    }

    public void onNotification(UUID serviceUuid, UUID charUuid, int status, byte[] value) {
    }

    public void onSuccess() {
    }

    public void onFailure(Exception e) {
    }
}
