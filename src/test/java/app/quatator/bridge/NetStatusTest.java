/*
 * Checks NetStatus's PC probe and its readings of the network. The probe result is read from
 * NetStatus's public fields and through a listener that records probeState each time it fires, so
 * the order of states can be checked. The network checks give Robolectric's ConnectivityManager
 * shadow a chosen active network.
 */
package app.quatator.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import app.quatator.bridge.stubs.Clock;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetStatusTest {

    @Test
    public void probePcReportsUnsetReachableAndUnreachable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BridgeState.init(app);
        List<String> seen = new CopyOnWriteArrayList<>();
        // A CopyOnWriteArrayList, because the listener may fire on the probe's own thread while
        // the test reads the list.
        NetStatus.addListener(() -> seen.add(NetStatus.probeState));

        // With no wol_host set, the state is UNSET right after the call and no host is recorded,
        // so nothing has to be waited for.
        NetStatus.probePc(app, true);
        assertEquals(NetStatus.PROBE_UNSET, NetStatus.probeState);
        assertNull(NetStatus.probeHost);

        app.getSharedPreferences(BridgeState.PREFS, 0).edit().putString("wol_host", "127.0.0.1").commit();
        // The test listens on loopback port 8765 and expects the probe to connect there.
        try (ServerSocket pc = new ServerSocket(8765, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            seen.clear();
            NetStatus.probePc(app, true);
            assertTrue(Clock.runUntil(() -> seen.contains(NetStatus.PROBE_REACHABLE), 5000));
            // Exactly two notifications, CHECKING then REACHABLE, in that order.
            assertEquals(List.of(NetStatus.PROBE_CHECKING, NetStatus.PROBE_REACHABLE), seen);
            assertEquals("127.0.0.1", NetStatus.probeHost);
        }
        // The socket is closed by now, so the same host no longer answers.
        seen.clear();
        NetStatus.probePc(app, true);
        // The failing probe is given up to 10 s to report.
        assertTrue(Clock.runUntil(() -> seen.contains(NetStatus.PROBE_UNREACHABLE), 10000));
        assertTrue(NetStatus.probeAtMs > 0);
    }

    @Test
    public void transportLabelAndVpnFollowTheActiveNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);

        activate(cm, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("Wi-Fi", NetStatus.transportLabel(app));
        assertFalse(NetStatus.vpnUp(app));

        // With the VPN network active, vpnUp turns true and the label becomes the unknown-network
        // text.
        activate(cm, ConnectivityManager.TYPE_VPN, NetworkCapabilities.TRANSPORT_VPN);
        assertTrue(NetStatus.vpnUp(app));
        assertEquals("不明なネットワーク", NetStatus.transportLabel(app));

        // With no active network, the label is the no-network text and vpnUp is false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("ネットワークなし", NetStatus.transportLabel(app));
        assertFalse(NetStatus.vpnUp(app));
    }

    /**
     * Registers a network of the given legacy type, marks its info connected and active, and gives
     * it capabilities with that one transport.
     */
    private static void activate(ConnectivityManager cm, int type, int transport) {
        Network net = ShadowNetwork.newInstance(type);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).addNetwork(net, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setNetworkCapabilities(net, caps);
    }
}
