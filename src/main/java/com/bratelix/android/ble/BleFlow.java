/*
 * Runs a queue of GATT operations against one device address, one at a time. Builder methods
 * append steps and run starts the first. A step that waits for the device sets mAwaiting and
 * returns, and the queue moves on only when the matching BluetoothGattCallback arrives. Steps with
 * nothing to wait for, such as an existing connection, a finished discovery or a lookup, call next
 * directly. The connection, the discovered flag and the selected characteristic persist across
 * runs until reset(true). Builders, run, reset and the state-changing callbacks all lock the flow,
 * so steps start and callbacks land under the same lock.
 */
package com.bratelix.android.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.bratelix.android.common.Values;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The queued GATT steps of one device address. Each builder call adds a step and returns the same
 * flow; run starts the queue, and each step starts once the GATT callback of the step before it
 * has come. When the queue runs empty the listeners get onSuccess. A failing step drops the rest
 * of the queue and the listeners get onFailure.
 */
public class BleFlow {

    /**
     * The descriptor written to turn notifications on or off for the selected characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION =
            UUID.fromString(Values.CLIENT_CHARACTERISTIC_CONFIGURATION);

    // What the running step waits for.
    private static final int AWAIT_NONE = 0;
    private static final int AWAIT_CONNECT = 1;
    private static final int AWAIT_DISCOVER = 2;
    private static final int AWAIT_READ = 3;
    private static final int AWAIT_WRITE = 4;
    private static final int AWAIT_SUBSCRIBE = 5;
    private static final int AWAIT_UNSUBSCRIBE = 6;
    private static final int AWAIT_DISCONNECT = 7;

    /**
     * A step either finishes at once by calling next, or sets mAwaiting and returns so that a
     * callback later calls stepDone. Any exception it throws fails the flow.
     */
    private interface Step {
        void start() throws Exception;
    }

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    /**
     * Not final: setAddress can point the flow at another device, and the next connect step uses
     * whatever address is set then.
     */
    private String mAddress;
    private final List<BleFlowListener> mListeners = new ArrayList<>();
    private final LinkedList<Step> mSteps = new LinkedList<>();
    /**
     * True from run until the queue empties, the flow fails or it is reset. It stops run from
     * starting a second chain of steps.
     */
    private boolean mRunning;
    /**
     * A callback advances the queue only when this matches its kind, so a late or stray callback
     * of another kind is ignored.
     */
    private int mAwaiting = AWAIT_NONE;

    /**
     * Assigned from the connection callback, not from connectGatt's return value, so
     * requireConnection fails until that callback arrives.
     */
    private BluetoothGatt mGatt;
    private boolean mConnected;
    private boolean mDiscovered;
    /**
     * Set by lookupCharacteristic and used by the read, write and subscribe steps, so those steps
     * must be queued after a lookupCharacteristic that found it.
     */
    private BluetoothGattCharacteristic mCharacteristic;

    BleFlow(Context context, BluetoothAdapter adapter, String address) {
        mContext = context;
        mAdapter = adapter;
        mAddress = address;
    }

    /**
     * Static and locked on the flow. While steps are running a second call does nothing, so steps
     * added in the meantime join the current chain.
     */
    public static void run(BleFlow flow) {
        synchronized (flow) {
            if (!flow.mRunning) {
                flow.mRunning = true;
                flow.next();
            }
        }
    }

    /** A listener that the flow already holds is not added again. */
    public synchronized BleFlow addListener(BleFlowListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        return this;
    }

    public synchronized BleFlow setAddress(String address) {
        mAddress = address;
        return this;
    }

    /**
     * A flow that is already connected skips straight to the next step. Otherwise autoConnect is
     * false and the step waits for the connection callback. A null gatt from connectGatt fails the
     * flow at once.
     */
    public synchronized BleFlow connect() {
        return add(() -> {
            if (mConnected) {
                next();
                return;
            }
            mAwaiting = AWAIT_CONNECT;
            if (mAdapter.getRemoteDevice(mAddress).connectGatt(mContext, false, mCallback) == null) {
                throw new IllegalStateException("cannot connect to " + mAddress);
            }
        });
    }

    /** Discovers the services once per connection, then requires the given one. */
    public synchronized BleFlow lookupService(UUID serviceUuid) {
        // Queues two steps. The first discovers services and is skipped while mDiscovered is still
        // true for this connection. The second checks that the wanted service is in the result.
        add(() -> {
            requireConnection();
            if (mDiscovered) {
                next();
                return;
            }
            mAwaiting = AWAIT_DISCOVER;
            if (!mGatt.discoverServices()) {
                throw new IllegalStateException("service discovery failed on " + mAddress);
            }
        });
        return add(() -> {
            if (mGatt.getService(serviceUuid) == null) {
                throw new IllegalStateException("no service " + serviceUuid + " on " + mAddress);
            }
            next();
        });
    }

    /** Makes the characteristic the one that the following steps use. */
    public synchronized BleFlow lookupCharacteristic(UUID serviceUuid, UUID charUuid) {
        return add(() -> {
            requireConnection();
            BluetoothGattService service = mGatt.getService(serviceUuid);
            // A missing service and a missing characteristic both leave null here and fail the
            // flow the same way. The old selection is overwritten in either case.
            mCharacteristic = service == null ? null : service.getCharacteristic(charUuid);
            if (mCharacteristic == null) {
                throw new IllegalStateException("no characteristic " + charUuid + " on " + mAddress);
            }
            next();
        });
    }

    public synchronized BleFlow read() {
        return add(() -> {
            requireConnection();
            mAwaiting = AWAIT_READ;
            if (!mGatt.readCharacteristic(mCharacteristic)) {
                throw new IllegalStateException("cannot read " + mCharacteristic.getUuid());
            }
        });
    }

    public synchronized BleFlow write(byte[] value) {
        return add(() -> {
            requireConnection();
            mAwaiting = AWAIT_WRITE;
            // The value is stored on the shared characteristic object first, because
            // writeCharacteristic sends whatever that object holds.
            mCharacteristic.setValue(value);
            if (!mGatt.writeCharacteristic(mCharacteristic)) {
                throw new IllegalStateException("cannot write " + mCharacteristic.getUuid());
            }
        });
    }

    public synchronized BleFlow enableNotification() {
        return add(() -> subscribe(true));
    }

    public synchronized BleFlow disableNotification() {
        return add(() -> subscribe(false));
    }

    /** Ends when the link is down; a flow that is not connected ends at once. */
    public synchronized BleFlow disconnect() {
        // mGatt stays open after a disconnect; only reset(true) closes it.
        return add(() -> {
            if (!mConnected) {
                next();
                return;
            }
            mAwaiting = AWAIT_DISCONNECT;
            mGatt.disconnect();
        });
    }

    /** Drops the queued steps; with all, also the listeners and the GATT connection. */
    public synchronized BleFlow reset(boolean all) {
        // Without all, the connection state and mCharacteristic survive, so a failed chain can be
        // queued and run again on the same link.
        mSteps.clear();
        mAwaiting = AWAIT_NONE;
        mRunning = false;
        if (all) {
            mListeners.clear();
            if (mGatt != null) {
                // After close, mGatt is dropped, so requireConnection fails until a new connection
                // callback sets it.
                mGatt.close();
            }
            mGatt = null;
            mConnected = false;
            mDiscovered = false;
        }
        return this;
    }

    synchronized BluetoothGattService getService(UUID serviceUuid) {
        // Null while not connected, so BleClientImpl's lookups report nothing for a dropped link.
        return mConnected ? mGatt.getService(serviceUuid) : null;
    }

    private BleFlow add(Step step) {
        mSteps.add(step);
        return this;
    }

    private void requireConnection() {
        if (mGatt == null || !mConnected) {
            throw new IllegalStateException("not connected to " + mAddress);
        }
    }

    /**
     * Both actions are needed. setCharacteristicNotification routes incoming notifications to the
     * callback, and the descriptor write switches them on the device. A characteristic without the
     * configuration descriptor fails before anything is sent, and the step waits for
     * onDescriptorWrite.
     */
    private void subscribe(boolean enable) {
        requireConnection();
        BluetoothGattDescriptor descriptor =
                mCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
        if (descriptor == null || !mGatt.setCharacteristicNotification(mCharacteristic, enable)) {
            throw new IllegalStateException("no notifications from " + mCharacteristic.getUuid());
        }
        // As in every waiting step, mAwaiting is set before the request is issued, so the
        // answering callback finds it in place.
        mAwaiting = enable ? AWAIT_SUBSCRIBE : AWAIT_UNSUBSCRIBE;
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        if (!mGatt.writeDescriptor(descriptor)) {
            throw new IllegalStateException("cannot configure " + mCharacteristic.getUuid());
        }
    }

    private void next() {
        // An empty queue means the chain succeeded. mRunning is cleared before listeners hear
        // onSuccess, so a listener may queue more steps and call run again.
        Step step = mSteps.poll();
        if (step == null) {
            mRunning = false;
            for (BleFlowListener listener : listeners()) {
                listener.onSuccess();
            }
            return;
        }
        try {
            // Any exception from a step goes to fail rather than up to whoever called run or the
            // callback. This includes the IllegalStateExceptions the builders' steps throw.
            step.start();
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Called only from callbacks that matched mAwaiting. Clearing it before next lets the next
     * step set its own kind.
     */
    private void stepDone() {
        mAwaiting = AWAIT_NONE;
        next();
    }

    private void fail(Exception e) {
        // reset(false) runs before listeners hear onFailure, so the queue is already empty and
        // mRunning false when they do. They may queue and run new steps.
        reset(false);
        for (BleFlowListener listener : listeners()) {
            listener.onFailure(e);
        }
    }

    /** Whether the callback answers the running step; a failing status fails the flow. */
    private boolean answers(int awaited, int status) {
        // Example: a write callback arriving while mAwaiting is AWAIT_READ returns false and
        // changes nothing.
        if (mAwaiting != awaited) {
            return false;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // A failing status counts only for the awaited kind. The flow fails, and returning
            // false keeps the caller from calling stepDone.
            fail(new IllegalStateException("GATT status " + status + " on " + mAddress));
            return false;
        }
        return true;
    }

    // A copy, since listeners may reset the flow while they are called.
    private List<BleFlowListener> listeners() {
        return new ArrayList<>(mListeners);
    }

    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (BleFlow.this) {
                // Every connection callback sets mGatt, including the first one; this is how the
                // gatt from connect reaches the flow.
                mGatt = gatt;
                boolean wasConnected = mConnected;
                // Any non-success status counts as not connected, whatever newState says.
                mConnected = status == BluetoothGatt.GATT_SUCCESS
                        && newState == BluetoothProfile.STATE_CONNECTED;
                if (mConnected) {
                    // A connection event while no connect step is waiting only updates state.
                    // Listeners hear onConnect only for a requested connect.
                    if (mAwaiting == AWAIT_CONNECT) {
                        for (BleFlowListener listener : listeners()) {
                            listener.onConnect();
                        }
                        stepDone();
                    }
                    return;
                }
                // Losing the link forces a fresh discovery on the next lookupService.
                mDiscovered = false;
                // Losing the link in the middle of any step except a requested disconnect fails
                // the flow. With no step waiting, only the state changes.
                if (mAwaiting != AWAIT_NONE && mAwaiting != AWAIT_DISCONNECT) {
                    fail(new IllegalStateException("link to " + mAddress + " down, status " + status));
                }
                // onDisconnect fires only if the link had been up. So a connect attempt that never
                // succeeds produces a failure but no disconnect.
                if (wasConnected) {
                    for (BleFlowListener listener : listeners()) {
                        listener.onDisconnect();
                    }
                }
                // Reached only for a requested disconnect, because for any other waiting step fail
                // above has already cleared mAwaiting.
                if (mAwaiting == AWAIT_DISCONNECT) {
                    stepDone();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (BleFlow.this) {
                if (answers(AWAIT_DISCOVER, status)) {
                    mDiscovered = true;
                    for (BleFlowListener listener : listeners()) {
                        listener.onServicesDiscovered();
                    }
                    stepDone();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // This form has no value argument, so it reads the value from the characteristic and
            // hands it to the form below; both forms end in one handler.
            onCharacteristicRead(gatt, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            synchronized (BleFlow.this) {
                if (answers(AWAIT_READ, status)) {
                    for (BleFlowListener listener : listeners()) {
                        // The value passed on comes from the callback argument, and status here is
                        // always GATT_SUCCESS because answers let it through.
                        listener.onCharacteristicRead(c.getService().getUuid(), c.getUuid(), status, value);
                    }
                    stepDone();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            synchronized (BleFlow.this) {
                if (answers(AWAIT_WRITE, status)) {
                    for (BleFlowListener listener : listeners()) {
                        listener.onCharacteristicWrite(c.getService().getUuid(), c.getUuid());
                    }
                    stepDone();
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BleFlow.this) {
                BluetoothGattCharacteristic c = descriptor.getCharacteristic();
                // Subscribe and unsubscribe share this callback and are told apart only by
                // mAwaiting. Example: with AWAIT_SUBSCRIBE and a bad status, the first answers
                // call fails the flow and clears mAwaiting, so the second call returns false.
                if (answers(AWAIT_SUBSCRIBE, status)) {
                    for (BleFlowListener listener : listeners()) {
                        listener.onNotificationSubscribed(c.getService().getUuid(), c.getUuid());
                    }
                    stepDone();
                } else if (answers(AWAIT_UNSUBSCRIBE, status)) {
                    for (BleFlowListener listener : listeners()) {
                        listener.onNotificationUnsubscribed();
                    }
                    stepDone();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(gatt, c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            // Notifications are not steps. They reach listeners whenever they arrive, whether or
            // not a chain is running, and never touch the queue or mAwaiting.
            synchronized (BleFlow.this) {
                for (BleFlowListener listener : listeners()) {
                    listener.onNotification(c.getService().getUuid(), c.getUuid(),
                            BluetoothGatt.GATT_SUCCESS, value);
                }
            }
        }
    };
}
