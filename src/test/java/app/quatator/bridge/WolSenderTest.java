/*
 * Checks WolSender.send against a UDP socket bound to an ephemeral loopback port: a well-formed
 * MAC yields three identical magic packets, and a malformed one yields a failed Result with its
 * message.
 */
package app.quatator.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class WolSenderTest {

    @Test
    public void sendDeliversTheMagicPacketThreeTimes() throws Exception {
        try (DatagramSocket pc = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The timeout makes receive throw instead of blocking if fewer than three packets
            // arrive.
            pc.setSoTimeout(3000);
            // Mixed letter case and both "-" and ":" separators must parse to 0A 1B 2C 3D 4E 5F.
            WolSender.Result r = WolSender.send("0A-1b-2C:3d:4E:5f", "127.0.0.1", pc.getLocalPort());
            assertTrue(r.message, r.ok);
            // Six 0xFF bytes, then the MAC repeated 16 times: 6 + 16 * 6 = 102 bytes.
            byte[] expected = new byte[102];
            Arrays.fill(expected, 0, 6, (byte) 0xFF);
            for (int i = 0; i < 16; i++) {
                System.arraycopy(new byte[] {0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F}, 0, expected, 6 + i * 6, 6);
            }
            for (int i = 0; i < 3; i++) {
                DatagramPacket p = new DatagramPacket(new byte[200], 200);
                pc.receive(p);
                assertArrayEquals(expected, Arrays.copyOf(p.getData(), p.getLength()));
            }
        }
    }

    @Test
    public void malformedMacFailsWithItsMessage() {
        // Five groups instead of six fail, and the message quotes the input.
        WolSender.Result tooShort = WolSender.send("AA:BB:CC:DD:EE", "127.0.0.1", 9);
        assertFalse(tooShort.ok);
        assertEquals("MAC の形式が不正です: AA:BB:CC:DD:EE", tooShort.message);
        // A group holding a non-hex letter fails too.
        assertFalse(WolSender.send("GG:BB:CC:DD:EE:FF", "127.0.0.1", 9).ok);
    }
}
