/*
 * Builds a Wake-on-LAN magic packet from a MAC string and sends it as a UDP broadcast. parseMac
 * turns the text into six bytes, send builds the 102-byte payload, sends it three times and
 * reports the outcome as a Result instead of throwing.
 */
package app.quatator.bridge;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Wake-on-LAN マジックパケット送信。102 バイト
 * （ff×6 + MAC×16）を UDP ブロードキャスト（送信元ポート任意）で送る。
 */
public final class WolSender {

    public static final class Result {
        public final boolean ok;
        public final String message;

        Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    private WolSender() {}

    /** "MM:MM:MM:MM:MM:MM" / "MM-MM-..." を 6 バイトへ。形式不正なら null。 */
    public static byte[] parseMac(String mac) {
        if (mac == null) return null;
        // Separators are stripped before the length check, so "AA:BB:CC:DD:EE:FF" becomes
        // "AABBCCDDEEFF", giving bytes 0xAA to 0xFF.
        String hex = mac.replace(":", "").replace("-", "").trim();
        if (hex.length() != 12) return null;
        byte[] out = new byte[6];
        try {
            for (int i = 0; i < 6; i++) {
                out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }

    public static Result send(String mac, String broadcastIp, int port) {
        byte[] macBytes = parseMac(mac);
        if (macBytes == null) {
            return new Result(false, "MAC の形式が不正です: " + mac);
        }
        // Payload is 6 sync bytes plus 16 copies of the 6-byte MAC, 102 bytes in total.
        byte[] payload = new byte[6 + 16 * 6];
        for (int i = 0; i < 6; i++) {
            payload[i] = (byte) 0xFF;
        }
        for (int i = 0; i < 16; i++) {
            // Copy i starts at offset 6 + i*6, so the last copy fills bytes 96 to 101.
            System.arraycopy(macBytes, 0, payload, 6 + i * 6, 6);
        }
        DatagramSocket sock = null;
        try {
            InetAddress addr = InetAddress.getByName(broadcastIp);
            sock = new DatagramSocket();
            sock.setBroadcast(true);
            DatagramPacket pkt = new DatagramPacket(payload, payload.length, addr, port);
            // 100 ms 間隔で 3 回送信
            for (int i = 0; i < 3; i++) {
                sock.send(pkt);
                // Sleeping only between sends gives three packets with two 100 ms gaps.
                if (i < 2) Thread.sleep(100L);
            }
            return new Result(true, "送信しました: " + mac + " → " + broadcastIp + ":" + port);
        } catch (Exception e) {
            // Lookup, socket and send failures all become a failed Result carrying the exception
            // text.
            return new Result(false, "送信に失敗しました: " + e);
        } finally {
            if (sock != null) sock.close();
        }
    }
}
