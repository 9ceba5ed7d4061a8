/*
 * Stand-in for a BLE heart-rate strap (a device, not rebuilt here). It advertises the heart-rate
 * service 0x180D in its scan record and offers the measurement characteristic 0x2A37 with its CCCD
 * (see BlePeripheral). Once the CCCD is enabled it notifies, from its own thread once a second, the
 * bpm it is given, until the connection closes: uint8 form (flags 0x00) up to 255, uint16 LE form
 * (flags bit 0 set) above.
 */
package app.quatator.bridge.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import app.quatator.bridge.HeartRateListener;

import java.util.List;

public final class HeartStrap extends BlePeripheral {

    /** The heart rate it measures; null while it has none. */
    public volatile Integer bpm;

    public HeartStrap(Context context, String address, String name) {
        // Complete list of 16-bit service UUIDs: 0x180D.
        super(context, address, name, -55, new byte[] {0x03, 0x03, 0x0D, 0x18});
    }

    @Override
    List<BluetoothGattService> services() {
        return List.of(service(HeartRateListener.HR_SERVICE_UUID,
                characteristic(HeartRateListener.HR_MEASUREMENT_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
    }

    @Override
    void subscribed(Link link, BluetoothGattCharacteristic c) {
        Thread t = new Thread(() -> {
            while (link.open) {
                Integer v = bpm;
                if (v != null) {
                    link.notify(c, v > 255
                            ? new byte[] {0x01, (byte) (v & 0xFF), (byte) (v >> 8)}
                            : new byte[] {0x00, (byte) (v & 0xFF)});
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "strap-notify");
        t.setDaemon(true);
        t.start();
    }
}
