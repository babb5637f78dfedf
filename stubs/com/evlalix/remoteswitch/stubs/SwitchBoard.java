package com.evlalix.remoteswitch.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a switch board, for the Robolectric runs. A board is a device: this is a plain
 * stand-in that lets the app's code run, not a rebuild of the board. It advertises as "Smarty"
 * with a strong signal to every LE scan once a second, accepts a GATT connection offering the UART
 * service, keeps four switches (the first three type 1, the fourth type 2), their statuses, a PIN
 * and usage counters, and answers each frame as shared/PROTOCOL.md says. Replies arrive on the
 * main looper, as notifications would. A board created after the app asked to connect to its
 * address takes over each connect still pending (not closed), as a board that starts advertising would.
 */
public class SwitchBoard extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    static final UUID UART = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID TX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID RX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CLIENT = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    static final String VERSION = "SB-2.1";

    public final BluetoothDevice device;
    public final int[] types = {1, 1, 1, 2};
    public final int[] watts = {60, 40, 100, 75};
    public final byte[] status = new byte[4];
    /**
     * How often each switch was turned on.
     */
    public final int[] usage = new int[4];
    /**
     * The PIN as ASCII digits; empty while none is set.
     */
    public String pin = "";
    /**
     * Seconds since midnight, as the app last sent them; -1 until it does.
     */
    public long clock = -1;
    public int rssi = -40;
    public boolean inBootloader;
    /**
     * Every frame the app wrote, in order.
     */
    public final List<byte[]> frames = new ArrayList<>();

    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;

    public SwitchBoard(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Smarty");
        shadowOf(device).setGattConnectionInterceptor(this);
        for (BluetoothGatt pending : shadowOf(device).getBluetoothGatts()) {
            if (!shadowOf(pending).isClosed()) onNewGattConnection(pending);
        }
        air.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                    scan.onLeScan(device, rssi, new byte[0]);
                }
                air.postDelayed(this, 1000);
            }
        });
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /**
     * The board asks the app for the time.
     */
    public void requestTime() {
        send(new byte[]{0x55, 0x5A, 0x02, 0x03, 0x00});
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt g) {
        gatt = g;
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(this);
        BluetoothGattService service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(CLIENT, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(rx);
        air.post(new Runnable() {
            @Override
            public void run() {
                shadowOf(g).notifyConnection(device.getAddress());
            }
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (g == gatt && newState == BluetoothProfile.STATE_DISCONNECTED) gatt = null;
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        byte[] frame = characteristic.getValue().clone();
        frames.add(frame);
        answer(frame);
        app.onCharacteristicWrite(g, characteristic, status);
    }

    private void answer(byte[] f) {
        if (f.length < 4 || f[0] != 0x55 || f[1] != 0x5A) return;
        switch (f[3] & 0xFF) {
            case 0x04: {
                byte[] r = frame(0x04, 3 + 2 * types.length);
                r[4] = (byte) types.length;
                for (int i = 0; i < types.length; i++) {
                    r[5 + 2 * i] = (byte) types[i];
                    r[6 + 2 * i] = (byte) watts[i];
                }
                send(r);
                break;
            }
            case 0x02: {
                String sent = f.length >= 12 && f[8] != 0 ? new String(f, 8, 4, StandardCharsets.US_ASCII) : "";
                if (f.length >= 16) clock = littleEndian(f, 12);
                if (!pin.isEmpty() && !pin.equals(sent)) {
                    send(new byte[]{0x55, 0x5A, 0x02, 0x02, 0x00});
                } else {
                    send(statusFrame(0x02, 1));
                }
                break;
            }
            case 0x01:
                // Only the masked positions take the status bytes that the frame carries.
                for (int i = 0; i < status.length && 5 + i < f.length; i++) {
                    if ((f[4] & (1 << i)) != 0) {
                        if ((f[5 + i] & 1) != 0 && (status[i] & 1) == 0) usage[i]++;
                        status[i] = f[5 + i];
                    }
                }
                send(statusFrame(0x01, f[4]));
                break;
            case 0x05: {
                byte[] r = frame(0x05, 1 + 4 * usage.length);
                for (int i = 0; i < usage.length; i++) {
                    for (int b = 0; b < 4; b++) r[4 + 4 * i + b] = (byte) (usage[i] >> (24 - 8 * b));
                }
                send(r);
                break;
            }
            case 0x07: {
                String digits = f.length >= 8 ? new String(f, 4, 4, StandardCharsets.US_ASCII) : "";
                boolean stored = digits.matches("[0-9]{4}");
                if (stored) pin = digits;
                send(new byte[]{0x55, 0x5A, 0x02, 0x07, (byte) (stored ? 1 : 0)});
                break;
            }
            case 0x0A: {
                byte[] r = frame(0x0A, 1 + VERSION.length());
                System.arraycopy(VERSION.getBytes(StandardCharsets.US_ASCII), 0, r, 4, VERSION.length());
                send(r);
                break;
            }
            case 0xFA:
                java.util.Arrays.fill(status, (byte) 0);
                java.util.Arrays.fill(usage, 0);
                pin = "";
                send(new byte[]{0x55, 0x5A, 0x01, (byte) 0xFA});
                break;
            case 0xB0:
                inBootloader = true;
                break;
            case 0x03:
                if (f.length >= 8) clock = littleEndian(f, 4);
                break;
            case 0xDC:
                final BluetoothGatt leaving = gatt;
                air.post(new Runnable() {
                    @Override
                    public void run() {
                        if (leaving != null) shadowOf(leaving).notifyDisconnection(device.getAddress());
                    }
                });
                break;
        }
    }

    /**
     * A frame of the given command whose byte 2 counts the bytes after it.
     */
    private static byte[] frame(int command, int length) {
        byte[] r = new byte[3 + length];
        r[0] = 0x55;
        r[1] = 0x5A;
        r[2] = (byte) length;
        r[3] = (byte) command;
        return r;
    }

    /**
     * Command, byte 4, the four statuses and one trailing byte that the app does not read.
     */
    private byte[] statusFrame(int command, int byte4) {
        byte[] r = frame(command, 3 + status.length);
        r[4] = (byte) byte4;
        System.arraycopy(status, 0, r, 5, status.length);
        return r;
    }

    private static long littleEndian(byte[] f, int from) {
        long v = 0;
        for (int b = 3; b >= 0; b--) v = (v << 8) | (f[from + b] & 0xFF);
        return v;
    }

    private void send(final byte[] frame) {
        air.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == null) return;
                rx.setValue(frame);
                app.onCharacteristicChanged(gatt, rx, frame);
            }
        });
    }
}
