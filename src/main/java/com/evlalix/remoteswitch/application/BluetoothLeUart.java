/*
 * Holds at most one GATT connection at a time and turns its events into calls on up to five
 * registered callbacks, called in the order 1 to 5. A link comes up in three steps: connectGatt,
 * then service discovery that finds TX and RX, then a write of RX's notification descriptor. Only
 * a successful descriptor write sets connected and reports onConnected. A drop before that point
 * is reported as a failed connect, and a drop after it as a disconnect. disconnect clears gatt
 * before closing the old link, so events from a closed link fail the g != gatt checks and reach no
 * callback.
 */
package com.evlalix.remoteswitch.application;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

/**
 * One UART link over Bluetooth LE to one switch board (Nordic UART service). Frames go out on the
 * TX characteristic; the board's frames arrive as notifications of the RX characteristic. Events
 * go to every callback registered on this link; ControlPanel registers callback n for slot n - 1.
 */
public class BluetoothLeUart extends BluetoothGattCallback {

    public static final UUID UART_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * This is the standard client characteristic configuration descriptor; writing the enable
     * value to it on RX makes the board send notifications.
     */
    public static final UUID CLIENT_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    public interface Callback1 {
        void onConnected(BluetoothLeUart uart);
        void onConnectFailed(BluetoothLeUart uart);
        void onDisconnected(BluetoothLeUart uart);
        void onReceive(BluetoothLeUart uart, BluetoothGattCharacteristic rx);
        void onDeviceFound(BluetoothDevice device);
        void onDeviceInfoAvailable();
    }

    public interface Callback2 {
        void onConnected2(BluetoothLeUart uart);
        void onConnectFailed2(BluetoothLeUart uart);
        void onDisconnected2(BluetoothLeUart uart);
        void onReceive2(BluetoothLeUart uart, BluetoothGattCharacteristic rx);
        void onDeviceFound2(BluetoothDevice device);
        void onDeviceInfoAvailable2();
    }

    public interface Callback3 {
        void onConnected3(BluetoothLeUart uart);
        void onConnectFailed3(BluetoothLeUart uart);
        void onDisconnected3(BluetoothLeUart uart);
        void onReceive3(BluetoothLeUart uart, BluetoothGattCharacteristic rx);
        void onDeviceFound3(BluetoothDevice device);
        void onDeviceInfoAvailable3();
    }

    public interface Callback4 {
        void onConnected4(BluetoothLeUart uart);
        void onConnectFailed4(BluetoothLeUart uart);
        void onDisconnected4(BluetoothLeUart uart);
        void onReceive4(BluetoothLeUart uart, BluetoothGattCharacteristic rx);
        void onDeviceFound4(BluetoothDevice device);
        void onDeviceInfoAvailable4();
    }

    public interface Callback5 {
        void onConnected5(BluetoothLeUart uart);
        void onConnectFailed5(BluetoothLeUart uart);
        void onDisconnected5(BluetoothLeUart uart);
        void onReceive5(BluetoothLeUart uart, BluetoothGattCharacteristic rx);
        void onDeviceFound5(BluetoothDevice device);
        void onDeviceInfoAvailable5();
    }

    private Context context;
    /**
     * The current link, or null when there is none; events that carry any other BluetoothGatt are
     * dropped.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx, rx;
    /**
     * True only between a successful descriptor write and the next disconnect; it decides which
     * callback a drop reports.
     */
    private boolean connected;
    private Callback1 callback1;
    private Callback2 callback2;
    private Callback3 callback3;
    private Callback4 callback4;
    private Callback5 callback5;

    public BluetoothLeUart(Context context) {
        this.context = context;
    }

    /**
     * Each register call replaces the callback held for that number, and null stops its events.
     */
    public void registerCallback1(Callback1 callback) { callback1 = callback; }
    public void registerCallback2(Callback2 callback) { callback2 = callback; }
    public void registerCallback3(Callback3 callback) { callback3 = callback; }
    public void registerCallback4(Callback4 callback) { callback4 = callback; }
    public void registerCallback5(Callback5 callback) { callback5 = callback; }

    /**
     * Connects to ControlPanel.devices[index]. A link to that device that is up or being set up is
     * kept; another link still open on this object is closed first.
     */
    public void connectFirstAvailable(int index) {
        // The check compares against the device of the current gatt, so a second call while a link
        // to the same board is still being set up does not start a new one.
        if (gatt != null && gatt.getDevice().equals(ControlPanel.devices[index])) return;
        disconnect();
        // autoConnect is false, so Android connects directly rather than waiting for the device to
        // appear, and reports the result through onConnectionStateChange.
        gatt = ControlPanel.devices[index].connectGatt(context, false, this);
    }

    /**
     * Writes one frame to TX. Nothing is sent while the link is not up.
     */
    public void sendbyte(byte[] data, int index) {
        // tx is set only in onServicesDiscovered, so frames written before discovery ends are
        // dropped without error.
        if (gatt != null && tx != null) {
            tx.setValue(data);
            gatt.writeCharacteristic(tx);
        }
    }

    /**
     * Ends the link. No callback reports the end of a link that the app ended itself.
     */
    public void disconnect() {
        // gatt is cleared before the old link is closed, so the STATE_DISCONNECTED event the old
        // link may still send fails the g != gatt check in onConnectionStateChange.
        BluetoothGatt old = gatt;
        gatt = null;
        tx = null;
        connected = false;
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        // Ignores events from a link that disconnect already dropped or replaced.
        if (g != gatt) return;
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // Reaching the connected state only starts discovery; the callbacks hear nothing until
            // the descriptor write succeeds.
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Example: a link that drops during discovery still has connected false and reports
            // onConnectFailed, while one that drops after onConnected reports onDisconnected.
            // disconnect runs first, so a callback that reconnects starts from an empty state.
            boolean wasConnected = connected;
            disconnect();
            if (wasConnected) notifyDisconnected();
            else notifyConnectFailed();
        }
    }

    /**
     * The link counts as up once notifications of RX are turned on at the board.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattService service = g.getService(UART_UUID);
        // tx and rx are taken only when discovery succeeded and the UART service exists; otherwise
        // tx stays null and the check below ends the link.
        if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
            tx = service.getCharacteristic(TX_UUID);
            rx = service.getCharacteristic(RX_UUID);
        }
        // setCharacteristicNotification only turns on local delivery of notifications; the board
        // starts sending them after the descriptor write below.
        if (tx == null || rx == null || !g.setCharacteristicNotification(rx, true)) {
            disconnect();
            notifyConnectFailed();
            return;
        }
        BluetoothGattDescriptor descriptor = rx.getDescriptor(CLIENT_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The result of this write arrives in onDescriptorWrite, which completes the connect.
        g.writeDescriptor(descriptor);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        if (g != gatt) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            disconnect();
            notifyConnectFailed();
            return;
        }
        // Set before the callbacks run, so from here on a drop of the link is reported as
        // onDisconnected.
        connected = true;
        if (callback1 != null) callback1.onConnected(this);
        if (callback2 != null) callback2.onConnected2(this);
        if (callback3 != null) callback3.onConnected3(this);
        if (callback4 != null) callback4.onConnected4(this);
        if (callback5 != null) callback5.onConnected5(this);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        // Only RX notifications on the current link are passed on, and every callback receives the
        // same characteristic object, whose value holds the frame.
        if (g != gatt || !RX_UUID.equals(characteristic.getUuid())) return;
        if (callback1 != null) callback1.onReceive(this, characteristic);
        if (callback2 != null) callback2.onReceive2(this, characteristic);
        if (callback3 != null) callback3.onReceive3(this, characteristic);
        if (callback4 != null) callback4.onReceive4(this, characteristic);
        if (callback5 != null) callback5.onReceive5(this, characteristic);
    }

    private void notifyConnectFailed() {
        if (callback1 != null) callback1.onConnectFailed(this);
        if (callback2 != null) callback2.onConnectFailed2(this);
        if (callback3 != null) callback3.onConnectFailed3(this);
        if (callback4 != null) callback4.onConnectFailed4(this);
        if (callback5 != null) callback5.onConnectFailed5(this);
    }

    private void notifyDisconnected() {
        if (callback1 != null) callback1.onDisconnected(this);
        if (callback2 != null) callback2.onDisconnected2(this);
        if (callback3 != null) callback3.onDisconnected3(this);
        if (callback4 != null) callback4.onDisconnected4(this);
        if (callback5 != null) callback5.onDisconnected5(this);
    }
}
