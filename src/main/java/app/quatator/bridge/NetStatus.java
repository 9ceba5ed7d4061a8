/*
 * Reports the active network's transport and checks whether the host from BridgeState.getWolHost
 * accepts TCP connections. probePc runs the check on a new thread, trying each port in PROBE_PORTS
 * in turn with a 2.5 s connect timeout. It publishes progress through the public volatile probe
 * fields and the listener list: CHECKING first, then REACHABLE or UNREACHABLE. A lock on the class
 * allows only one probe at a time and, unless forced, one start per ten seconds.
 */
package app.quatator.bridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NetStatus {
    private NetStatus() {}

    /**
     * Listeners run synchronously on whichever thread changes the state, including the probe
     * thread, and their exceptions are ignored.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    public static void addListener(Runnable r) { listeners.add(r); }
    public static void removeListener(Runnable r) { listeners.remove(r); }
    private static void notifyListeners() {
        for (Runnable r : listeners) { try { r.run(); } catch (Exception ignored) {} }
    }

    /**
     * probeState holds one of the PROBE_ constants. probeAtMs is set only when a probe finishes.
     */
    public static volatile String probeState = NetStatus.PROBE_UNSET;
    public static volatile String probeHost = null;
    public static volatile long probeAtMs = 0L;
    public static final String PROBE_UNSET = "unset";
    public static final String PROBE_CHECKING = "checking";
    public static final String PROBE_REACHABLE = "reachable";
    public static final String PROBE_UNREACHABLE = "unreachable";

    /**
     * Tried in order; the first port that accepts a connection marks the host reachable.
     */
    private static final int[] PROBE_PORTS = {8765, 8088};
    private static final int PROBE_TIMEOUT_MS = 2500;
    private static final long PROBE_MIN_INTERVAL_MS = 10_000L;

    private static volatile long lastProbeStartMs = 0L;
    private static volatile boolean probing = false;

    /**
     * Both helpers read the active network's capabilities. When there is none or the lookup
     * throws, vpnUp is false and transportLabel returns the no-network label.
     */
    public static boolean vpnUp(Context c) {
        NetworkCapabilities caps = activeCaps(c);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
    public static String transportLabel(Context c) {
        NetworkCapabilities caps = activeCaps(c);
        if (caps == null) return "ネットワークなし";
        // Checked in a fixed order, so a network with several transports gets the first matching
        // label; any transport not listed falls through to the last label.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "Wi-Fi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "モバイル";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "有線LAN";
        return "不明なネットワーク";
    }
    private static NetworkCapabilities activeCaps(Context c) {
        try {
            ConnectivityManager cm =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            Network net = cm.getActiveNetwork();
            return (net == null) ? null : cm.getNetworkCapabilities(net);
        } catch (Exception e) { return null; }
    }

    public static void probePc(Context c, boolean force) {
        String host = BridgeState.getWolHost();
        // With no configured host, the state is reset to unset and listeners are notified, without
        // starting a probe or touching the rate limit.
        if (host == null) {
            probeState = PROBE_UNSET; probeHost = null; notifyListeners(); return;
        }
        long now = System.currentTimeMillis();
        // The check and claim happen under one lock so two callers cannot both start a probe.
        // force skips only the ten-second interval, not the one-at-a-time rule: a call 4 s after
        // the last start returns early unless forced.
        synchronized (NetStatus.class) {
            if (probing) return;
            if (!force && (now - lastProbeStartMs) < PROBE_MIN_INTERVAL_MS) return;
            probing = true; lastProbeStartMs = now;
        }
        probeState = PROBE_CHECKING; probeHost = host; notifyListeners();
        new Thread(() -> {
            boolean ok = false;
            for (int p : PROBE_PORTS) {
                // If both ports time out, about 5 s pass before the state becomes unreachable.
                if (tcpConnect(host, p)) { ok = true; break; }
            }
            probeState = ok ? PROBE_REACHABLE : PROBE_UNREACHABLE;
            probeAtMs = System.currentTimeMillis();
            // probing is cleared before notifying, so a listener that calls probePc again can
            // start a new probe, subject to the interval.
            synchronized (NetStatus.class) { probing = false; }
            notifyListeners();
        }, "netstatus-probe").start();
    }

    /**
     * Any IOException, including a timeout, a refused connection or an unresolvable host, counts
     * as unreachable; the socket is closed in every case.
     */
    private static boolean tcpConnect(String host, int port) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), PROBE_TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try { s.close(); } catch (IOException ignored) {}
        }
    }
}
