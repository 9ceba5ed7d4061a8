/*
 * Stand-in for the radio side of a BLE peripheral (a device, not rebuilt here), on Robolectric's
 * Bluetooth shadows. It names the device, puts its advertisement on the adapter's scanner and
 * answers every GATT connection to its address: the new connection gets the peripheral's services,
 * a Link that sits between the platform and the app's callback, and a connection report from the
 * peripheral's own radio thread. Reads are answered and writes applied by the subclass, from its
 * own state; an enabled CCCD is handed to it as a subscription, and notifications flow only while
 * the CCCD stays enabled.
 */
package app.quatator.bridge.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

abstract class BlePeripheral {

    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final String address;
    /** The peripheral's own thread: connection reports and notifications come from here. */
    final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "peripheral-radio");
        t.setDaemon(true);
        return t;
    });

    /**
     * Bluetooth must be on, so that the adapter has a scanner. advData is appended to the
     * advertisement after the flags and the complete local name.
     */
    BlePeripheral(Context context, String address, String name, int rssi, byte[] advData) {
        this.address = address;
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.writeBytes(new byte[] {0x02, 0x01, 0x06});
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        adv.write(n.length + 1);
        adv.write(0x09);
        adv.writeBytes(n);
        adv.writeBytes(advData);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), rssi,
                System.nanoTime()));
    }

    /** Fresh service objects for one connection. */
    abstract List<BluetoothGattService> services();

    /** The value of a readable characteristic, computed now. */
    byte[] read(UUID characteristic) {
        return new byte[0];
    }

    /** Applies a written value. */
    void write(UUID characteristic, byte[] value) {}

    /** The central enabled notifications of c on this link. */
    abstract void subscribed(Link link, BluetoothGattCharacteristic c);

    static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... chars) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : chars) s.addCharacteristic(c);
        return s;
    }

    /** A characteristic with the given properties; a notifying one carries a CCCD. */
    static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The platform shadow reports a read only for a characteristic that holds a value; Link
        // replaces it with the peripheral's answer.
        c.setValue(new byte[0]);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        for (BluetoothGattService s : services()) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback()));
        radio.execute(() -> shadow.notifyConnection(address));
    }

    /** One connection: answers the app's requests and carries the peripheral's notifications. */
    final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        volatile boolean open = true;
        /** The characteristics whose CCCD the central has enabled on this link. */
        final Set<UUID> notifying = ConcurrentHashMap.newKeySet();

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        void notify(BluetoothGattCharacteristic c, byte[] value) {
            if (open && notifying.contains(c.getUuid())) app.onCharacteristicChanged(gatt, c, value);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) open = false;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
            byte[] value;
            synchronized (BlePeripheral.this) {
                value = read(c.getUuid());
            }
            c.setValue(value);
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            synchronized (BlePeripheral.this) {
                write(c.getUuid(), c.getValue());
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean cccd = CCCD_UUID.equals(d.getUuid());
            boolean enabled = cccd && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            UUID c = d.getCharacteristic().getUuid();
            if (enabled) notifying.add(c);
            else if (cccd) notifying.remove(c);
            app.onDescriptorWrite(g, d, status);
            if (enabled) subscribed(this, d.getCharacteristic());
        }
    }
}
