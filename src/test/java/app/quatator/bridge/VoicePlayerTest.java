/*
 * Feeds VoicePlayer generated WAV clips and watches its voice cache directory, whose file count
 * drops as clips finish, to check play order, the skipping of a bad clip and stopAll.
 * WavDurations.install is given that directory before any enqueue. VoicePlayer's counters and last
 * error are static and carry over between tests, so each check compares against values read at the
 * start.
 */
package app.quatator.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.quatator.bridge.stubs.Clock;
import app.quatator.bridge.stubs.WavDurations;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoicePlayerTest {

    /** A silent 8 kHz mono 16-bit WAV clip of the given length. */
    private static byte[] wav(int ms) {
        // 8000 samples per second of 2 bytes each is 16 bytes per ms, so wav(500) has 8000 data
        // bytes and 8044 bytes in all with the 44-byte header.
        int data = 16 * ms;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8. The fmt chunk is PCM (1), one channel, 8000
        // Hz, 16000 bytes/s, block align 2 and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        return b.array();
    }

    @Test
    public void clipsPlayInOrderAndStopAllCutsTheQueue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "voice");
        WavDurations.install(dir);
        byte[] second = wav(1500);
        String errorBefore = VoicePlayer.lastError();
        int playedBefore = VoicePlayer.playedCount();

        assertEquals(1, VoicePlayer.enqueue(app, wav(500)));
        VoicePlayer.enqueue(app, second);
        // One file left means the 500 ms clip is done and only the second clip's file, matched by
        // its length, remains.
        assertTrue(Clock.runUntil(() -> dir.listFiles().length == 1, 5000));
        assertEquals(playedBefore + 1, VoicePlayer.playedCount());
        assertEquals(second.length, dir.listFiles()[0].length());
        assertTrue(Clock.runUntil(() -> dir.listFiles().length == 0, 5000));
        assertEquals(playedBefore + 2, VoicePlayer.playedCount());
        assertEquals(errorBefore, VoicePlayer.lastError());

        // A 5 s clip is playing when stopAll runs, and a 500 ms clip waits behind it.
        VoicePlayer.enqueue(app, wav(5000));
        VoicePlayer.enqueue(app, wav(500));
        assertTrue(Clock.runUntil(VoicePlayer::isPlaying, 3000));
        VoicePlayer.stopAll();
        assertEquals(0, VoicePlayer.queuedCount());
        assertTrue(Clock.runUntil(() -> dir.listFiles().length == 0, 3000));
        // Another 500 ms with no rise in playedCount shows that neither the cut clip nor the
        // dropped clip is counted.
        Clock.run(500);
        assertEquals(playedBefore + 2, VoicePlayer.playedCount());
    }

    @Test
    public void aClipThatIsNotAWavIsSkippedWithItsErrorKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "voice");
        WavDurations.install(dir);
        String errorBefore = VoicePlayer.lastError();
        int playedBefore = VoicePlayer.playedCount();

        VoicePlayer.enqueue(app, wav(500));
        // The text bytes sit between two valid clips; skipping them must set a new lastError and
        // still let the third clip play.
        VoicePlayer.enqueue(app, "this is plain text, not a WAV clip".getBytes());
        VoicePlayer.enqueue(app, wav(500));
        assertTrue(Clock.runUntil(() -> dir.listFiles().length == 1, 5000));
        assertNotNull(VoicePlayer.lastError());
        assertNotEquals(errorBefore, VoicePlayer.lastError());
        assertEquals(playedBefore + 1, VoicePlayer.playedCount());
        // The remaining file is the third clip: 44 + 16 * 500 = 8044 bytes.
        assertEquals(44 + 16 * 500, dir.listFiles()[0].length());
        assertTrue(Clock.runUntil(() -> dir.listFiles().length == 0, 5000));
        assertEquals(playedBefore + 2, VoicePlayer.playedCount());
    }
}
