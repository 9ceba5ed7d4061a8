/*
 * Stand-in for the phone as its user sets it up for the app: Bluetooth on, the Bluetooth
 * permissions granted, and the app's settings entered (BridgeState's preferences).
 */
package app.quatator.bridge.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.SharedPreferences;

public final class Phone {

    private Phone() {}

    /** settings: key, value pairs for the "bridge" preferences. Returns the adapter. */
    public static BluetoothAdapter ready(Application app, String... settings) {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        SharedPreferences.Editor e = app.getSharedPreferences("bridge", 0).edit();
        for (int i = 0; i + 1 < settings.length; i += 2) e.putString(settings[i], settings[i + 1]);
        e.commit();
        return adapter;
    }
}
