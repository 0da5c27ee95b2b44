// Stand-in for the WIT901 posture sensor, a Bluetooth LE device: it answers LE scans with its
// address, serves service FFE5 with characteristic FFE4 and its descriptor 2902, connects and drops
// through the GATT callback as the Bluetooth stack does, and sends samples as 0x55 0x61 packets.
package org.milara;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Wit901Sensor {
    static final UUID SERVICE = UUID.fromString("0000ffe5-0000-1000-8000-00805f9a34fb");
    static final UUID READ = UUID.fromString("0000ffe4-0000-1000-8000-00805f9a34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    public Wit901Sensor(Context context, String address) {
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
    }

    /** Answers each running LE scan; a client that connects to it then gets the link. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            scan.onLeScan(device, -60, new byte[0]);
        List<BluetoothGatt> clients = shadowOf(device).getBluetoothGatts();
        if (clients.isEmpty() || clients.get(clients.size() - 1) == gatt) return;
        gatt = clients.get(clients.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** The link is lost. */
    public void drop() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** The client of the current link. */
    public BluetoothGatt client() { return gatt; }

    /** Sends a sample: bend and twist in degrees, acceleration in g, rates in degrees per second. */
    public void send(double bend, double twist, double[] acc, double[] gyro) {
        double roll = -(bend + 90);
        if (roll < -180) roll += 360;
        byte[] packet = new byte[20];
        packet[0] = 0x55;
        packet[1] = 0x61;
        double[] values = {acc[0] / 16, acc[1] / 16, acc[2] / 16, gyro[0] / 2000, gyro[1] / 2000, gyro[2] / 2000, roll / 180, twist / 180, 0};
        for (int i = 0; i < values.length; i++) {
            int raw = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(values[i] * 32768)));
            packet[2 + 2 * i] = (byte) raw;
            packet[3 + 2 * i] = (byte) (raw >> 8);
        }
        sendRaw(packet);
    }

    public void send(double bend, double twist) { send(bend, twist, new double[]{0, 0, 1}, new double[3]); }

    /** Notifies the client of FFE4 with these bytes. */
    public void sendRaw(byte[] packet) {
        characteristic.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, packet);
    }
}
