/*
 * Stand-in for the sound output: Robolectric's MediaPlayer plays a data source only for a media
 * info it is given. This provider gives each WAV file in one folder the duration computed from that
 * file's own header (data chunk size over the byte rate of its fmt chunk), so a clip plays for its
 * real length; playback completes as the main looper's clock passes that length. A file whose
 * length it cannot compute gets no info, so setDataSource refuses it.
 */
package app.quatator.bridge.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class WavDurations implements ShadowMediaPlayer.MediaInfoProvider {

    private final File dir;

    private WavDurations(File dir) {
        this.dir = dir;
    }

    /** Serves every MediaPlayer data source that is a file in dir. */
    public static void install(File dir) {
        ShadowMediaPlayer.setMediaInfoProvider(new WavDurations(dir));
    }

    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            if (DataSource.toDataSource(f.getAbsolutePath()).equals(source)) {
                try {
                    int ms = durationMs(Files.readAllBytes(f.toPath()));
                    return ms == 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Walks the RIFF chunks after the 12-byte header for the byte rate and the data size. */
    static int durationMs(byte[] wav) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        long byteRate = 0;
        long dataSize = 0;
        for (int off = 12; off + 8 <= wav.length; ) {
            String id = new String(wav, off, 4, StandardCharsets.US_ASCII);
            long size = b.getInt(off + 4) & 0xFFFFFFFFL;
            if (id.equals("fmt ")) byteRate = b.getInt(off + 16) & 0xFFFFFFFFL;
            if (id.equals("data")) dataSize = size;
            off += 8 + (int) size + (int) (size & 1);
        }
        return byteRate == 0 ? 0 : (int) (dataSize * 1000 / byteRate);
    }
}
