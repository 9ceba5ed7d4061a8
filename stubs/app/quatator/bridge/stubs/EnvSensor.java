/*
 * Stand-in for the BLE environment sensor (a device, not rebuilt here). It advertises a name that
 * starts with "Rbt" and answers GATT connections to its address (see BlePeripheral). Everything it
 * returns is computed from its own state:
 * - current values, which its caller may change, on the sensing (17 bytes, sequence number counting
 *   up per read) and calc (18 bytes) characteristics;
 * - the LED setting (rule u16 LE, then RGB), kept as last written;
 * - a memory of its own samples, taken at the storage interval while it records (time setting above
 *   0), each with its index and time counter (epoch seconds); a range request readies the status
 *   and, once the data characteristic's CCCD is enabled, the range is notified one packet per record,
 *   one each connection interval; a packet its caller marks as lost is not received the next time;
 * - an interval change or a memory reset erases the records, FLASH status showing 4 while it erases
 *   and 0 after; an interval change also stops recording.
 */
package app.quatator.bridge.stubs;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import app.quatator.bridge.BleReader;
import app.quatator.bridge.MemoryReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class EnvSensor extends BlePeripheral {

    /** How long an erase keeps the FLASH status busy. */
    private static final long ERASE_MS = 1500;
    /** How long the sensor takes to ready a requested range. */
    private static final long PREPARE_MS = 100;
    /** The connection interval: one memory packet is notified per interval. */
    private static final long PACKET_MS = 15;

    /** Memory indexes whose next packet is lost on the air. */
    public final Set<Long> lost = ConcurrentHashMap.newKeySet();

    // Current values.
    public volatile double temperature = 22.5;
    public volatile double humidity = 48.0;
    public volatile int light = 320;
    public volatile double pressure = 1012.8;
    public volatile double noise = 38.5;
    public volatile int eTVOC = 12;
    public volatile int eCO2 = 420;
    public volatile double thi = 68.9;
    public volatile double wbgt = 19.2;
    public volatile int vibration = 0;
    public volatile double si = 0.0;
    public volatile double pga = 0.4;
    public volatile double seismicIntensity = 0.0;
    public volatile double accX = 0.1;
    public volatile double accY = -0.2;
    public volatile double accZ = -980.6;

    // Guarded by this.
    private int seq = 0;
    private byte[] led = {0x02, 0x00, 0x00, 0x20, 0x40};
    private int intervalSec = 600;
    private long timeSetting = 0;
    private long nextSampleSec = 0;
    private long nextIndex = 1;
    private long eraseUntilMs = 0;
    /** One stored sample: its time counter and the values as the memory packets carry them. */
    private record Sample(long timeCounter, byte[] sensing, byte[] calc) {}
    private final TreeMap<Long, Sample> records = new TreeMap<>();
    private long reqStart;
    private long reqEnd;
    private int reqType = -1;
    private long reqReadyAtMs;

    public EnvSensor(Context context, String address, String name, int rssi) {
        super(context, address, name, rssi, new byte[0]);
    }

    /** The LED setting as last written. */
    public synchronized byte[] led() {
        return led.clone();
    }

    /** Records as if recording had started at sinceSec (epoch seconds) with this interval. */
    public synchronized void recordSince(long sinceSec, int interval) {
        intervalSec = interval;
        timeSetting = sinceSec;
        nextSampleSec = sinceSec;
    }

    @Override
    List<BluetoothGattService> services() {
        return List.of(
                service(BleReader.SERVICE_UUID,
                        characteristic(BleReader.SENSING_UUID, PROPERTY_READ),
                        characteristic(BleReader.CALC_UUID, PROPERTY_READ)),
                service(BleReader.CONTROL_SERVICE_UUID,
                        characteristic(BleReader.LED_UUID, PROPERTY_READ | PROPERTY_WRITE),
                        characteristic(MemoryReader.MEM_RESET_UUID, PROPERTY_WRITE)),
                service(MemoryReader.MEM_SERVICE_UUID,
                        characteristic(MemoryReader.MEM_INDEX_INFO_UUID, PROPERTY_READ),
                        characteristic(MemoryReader.MEM_REQUEST_UUID, PROPERTY_WRITE),
                        characteristic(MemoryReader.MEM_STATUS_UUID, PROPERTY_READ),
                        characteristic(MemoryReader.MEM_SENSING_UUID, PROPERTY_NOTIFY),
                        characteristic(MemoryReader.MEM_CALC_UUID, PROPERTY_NOTIFY)),
                service(MemoryReader.TIME_SERVICE_UUID,
                        characteristic(MemoryReader.TIME_COUNTER_UUID, PROPERTY_READ),
                        characteristic(MemoryReader.TIME_SETTING_UUID, PROPERTY_READ | PROPERTY_WRITE),
                        characteristic(MemoryReader.MEM_INTERVAL_UUID, PROPERTY_READ | PROPERTY_WRITE)),
                service(MemoryReader.ERR_SERVICE_UUID,
                        characteristic(MemoryReader.FLASH_STATUS_UUID, PROPERTY_READ)));
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static short scaled(double v, double factor) {
        return (short) Math.round(v * factor);
    }

    /** temperature, humidity, light, pressure, noise, eTVOC, eCO2: 16 bytes. */
    private byte[] sensingValues() {
        return le(16).putShort(scaled(temperature, 100)).putShort(scaled(humidity, 100))
                .putShort((short) light).putInt((int) Math.round(pressure * 1000))
                .putShort(scaled(noise, 100)).putShort((short) eTVOC).putShort((short) eCO2).array();
    }

    /** THI, WBGT, vibration, SI, PGA, seismic intensity: 11 bytes. */
    private byte[] calcValues() {
        return le(11).putShort(scaled(thi, 100)).putShort(scaled(wbgt, 100)).put((byte) vibration)
                .putShort(scaled(si, 10)).putShort(scaled(pga, 10))
                .putShort(scaled(seismicIntensity, 1000)).array();
    }

    private static long nowSec() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Stores the samples that fell due since the last look. */
    private void catchUp() {
        if (timeSetting <= 0 || intervalSec <= 0) return;
        for (long now = nowSec(); nextSampleSec <= now; nextSampleSec += intervalSec) {
            records.put(nextIndex, new Sample(nextSampleSec, sensingValues(), calcValues()));
            nextIndex++;
        }
    }

    private void erase() {
        records.clear();
        nextIndex = 1;
        eraseUntilMs = System.currentTimeMillis() + ERASE_MS;
    }

    @Override
    byte[] read(UUID c) {
        catchUp();
        if (c.equals(BleReader.SENSING_UUID)) {
            seq = (seq + 1) & 0xFF;
            return le(17).put((byte) seq).put(sensingValues()).array();
        }
        if (c.equals(BleReader.CALC_UUID)) {
            return le(18).put((byte) seq).put(calcValues())
                    .putShort(scaled(accX, 10)).putShort(scaled(accY, 10)).putShort(scaled(accZ, 10)).array();
        }
        if (c.equals(BleReader.LED_UUID)) return led.clone();
        if (c.equals(MemoryReader.MEM_INDEX_INFO_UUID)) {
            return le(8).putInt(records.isEmpty() ? 0 : records.lastKey().intValue())
                    .putInt(records.isEmpty() ? 0 : records.firstKey().intValue()).array();
        }
        if (c.equals(MemoryReader.MEM_STATUS_UUID)) {
            // 0 = preparing or no request, 1 = ready, 3 = the range is not stored.
            int state;
            if (reqType < 0 || System.currentTimeMillis() < reqReadyAtMs) state = 0;
            else state = records.containsKey(reqStart) && records.containsKey(reqEnd) && reqStart <= reqEnd ? 1 : 3;
            Sample first = records.get(reqStart);
            return le(11).put((byte) state).putLong(first == null ? 0 : first.timeCounter())
                    .putShort((short) intervalSec).array();
        }
        if (c.equals(MemoryReader.TIME_COUNTER_UUID)) return le(8).putLong(nowSec()).array();
        if (c.equals(MemoryReader.TIME_SETTING_UUID)) return le(8).putLong(timeSetting).array();
        if (c.equals(MemoryReader.MEM_INTERVAL_UUID)) return le(2).putShort((short) intervalSec).array();
        if (c.equals(MemoryReader.FLASH_STATUS_UUID)) {
            return new byte[] {(byte) (System.currentTimeMillis() < eraseUntilMs ? 4 : 0)};
        }
        return new byte[0];
    }

    @Override
    void write(UUID c, byte[] v) {
        catchUp();
        ByteBuffer b = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        if (c.equals(BleReader.LED_UUID)) {
            led = v.clone();
        } else if (c.equals(MemoryReader.MEM_REQUEST_UUID)) {
            reqStart = b.getInt(0) & 0xFFFFFFFFL;
            reqEnd = b.getInt(4) & 0xFFFFFFFFL;
            reqType = v[8];
            reqReadyAtMs = System.currentTimeMillis() + PREPARE_MS;
        } else if (c.equals(MemoryReader.TIME_SETTING_UUID)) {
            timeSetting = b.getLong(0);
            nextSampleSec = timeSetting;
        } else if (c.equals(MemoryReader.MEM_INTERVAL_UUID)) {
            int interval = b.getShort(0) & 0xFFFF;
            if (interval != intervalSec) {
                // A new interval erases the records and stops recording until a time setting is written.
                intervalSec = interval;
                erase();
                timeSetting = 0;
            }
        } else if (c.equals(MemoryReader.MEM_RESET_UUID) && v.length > 0 && v[0] == 0x01) {
            erase();
        }
    }

    @Override
    void subscribed(Link link, BluetoothGattCharacteristic c) {
        // Type 0 streams on the sensing data characteristic, type 1 on the calc one.
        int type = c.getUuid().equals(MemoryReader.MEM_SENSING_UUID) ? 0 : 1;
        radio.execute(() -> {
            long start;
            long end;
            synchronized (this) {
                if (reqType != type) return;
                start = reqStart;
                end = reqEnd;
            }
            for (long i = start; i <= end && link.open && link.notifying.contains(c.getUuid()); i++) {
                Sample rec;
                synchronized (this) {
                    rec = records.get(i);
                }
                if (rec == null) continue;
                try {
                    Thread.sleep(PACKET_MS);
                } catch (InterruptedException e) {
                    return;
                }
                if (lost.remove(i)) continue;
                byte[] values = type == 0 ? rec.sensing() : rec.calc();
                link.notify(c, le(4 + values.length).putInt((int) i).put(values).array());
            }
        });
    }
}
