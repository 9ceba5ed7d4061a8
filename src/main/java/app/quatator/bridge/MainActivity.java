/*
 * The launcher Activity: it sets the app's parts going. onCreate initialises the shared state
 * (BridgeState, ReadingStore with SensorEvents, SensorLogger, which resumes an active logging
 * session), starts the heart-rate listener, probes the PC and asks for the runtime Bluetooth
 * permissions that BleReader checks. onDestroy stops the listener. It draws no screen.
 */
package app.quatator.bridge;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

public class MainActivity extends Activity {

    private HeartRateListener heartRate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeState.init(this);
        ReadingStore.init(this);
        SensorLogger.init(this);
        heartRate = new HeartRateListener(this);
        heartRate.start();
        NetStatus.probePc(this, false);
        // BleReader.hasScanPerm / hasConnectPerm: SCAN and CONNECT from API 31, fine location before.
        requestPermissions(Build.VERSION.SDK_INT >= 31
                ? new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}
                : new String[] {"android.permission.ACCESS_FINE_LOCATION"}, 1);
    }

    @Override
    protected void onDestroy() {
        heartRate.stop();
        super.onDestroy();
    }
}
