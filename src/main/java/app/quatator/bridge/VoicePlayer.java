/*
 * Plays received WAV audio on this device's media stream, one clip at a time. enqueue writes each
 * clip to a cache file and hands it to a single daemon worker thread through a shared queue. The
 * worker waits on the queue monitor, plays each file with MediaPlayer until completion or error,
 * then deletes it. stopAll empties the queue, stops the current player and bumps a generation
 * counter that tells the playing loop to give up.
 */
package app.quatator.bridge;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * 音声再生ステーション。受信した WAV をファイル化し、*このデバイス* の
 * メディアストリームへ MediaPlayer で順次再生する。
 *
 * - enqueue: 受信 WAV をキャッシュへ保存して再生キューへ積む（ワーカーが順次再生）
 * - stopAll: 再生停止＋キュー破棄
 */
final class VoicePlayer {

    static final int MAX_BYTES = 16 * 1024 * 1024;

    /**
     * Pending files in arrival order; its own monitor guards it and also carries the wait/notify
     * signal from enqueue to the worker.
     */
    private static final ArrayDeque<File> QUEUE = new ArrayDeque<>();
    /**
     * Set on every enqueue; the worker only starts from enqueue, so it is set before play passes
     * it to setWakeMode.
     */
    private static Context appCtx;
    private static Thread worker;

    // 観測用
    private static volatile boolean playing;
    private static volatile int playedCount;
    private static volatile String lastError;

    /**
     * Guarded by the class monitor so stopAll can reach the player that play is using on the
     * worker thread.
     */
    private static MediaPlayer current;
    /** stopAll() で進める世代カウンタ。再生中ループがこれを見て割り込み停止する。 */
    private static volatile int generation;

    private VoicePlayer() {}

    /** WAV バイトを再生キューへ積む。キューの深さを返す。 */
    static synchronized int enqueue(Context ctx, byte[] wavBytes) throws IOException {
        appCtx = ctx.getApplicationContext();
        File dir = new File(appCtx.getCacheDir(), "voice");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("voice cache dir unavailable");
        }
        // A unique temp name keeps a new clip from overwriting a file that is still queued or
        // playing.
        File f = File.createTempFile("voice_", ".wav", dir);
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(wavBytes);
        }
        int size;
        synchronized (QUEUE) {
            QUEUE.add(f);
            // The size is read under the same lock as the add, so the returned depth counts this
            // clip.
            size = QUEUE.size();
            QUEUE.notifyAll();
        }
        ensureWorker();
        return size;
    }

    /** 再生中の音声を停止しキューを破棄する。待機中のファイルは即削除し、
     *  世代を進めて再生中ループが終了するようにする。 */
    static void stopAll() {
        // Bumped before stopping the player, so play's wait loop sees the change within one 250 ms
        // wait even if no completion callback fires.
        generation++;
        synchronized (QUEUE) {
            for (File f : QUEUE) {
                f.delete();
            }
            QUEUE.clear();
        }
        MediaPlayer mp;
        synchronized (VoicePlayer.class) {
            // The player is copied under the lock and stopped outside it, so stop() is not called
            // while holding the monitor.
            mp = current;
        }
        if (mp != null) {
            try {
                mp.stop();
            } catch (Exception ignored) {
                // 既に停止済みの MediaPlayer に stop() すると投げる
            }
        }
    }

    static int queuedCount() {
        synchronized (QUEUE) {
            return QUEUE.size();
        }
    }

    static boolean isPlaying() {
        return playing;
    }

    /** 再生した累計件数（stopAll() で打ち切られた分を除く）。 */
    static int playedCount() {
        return playedCount;
    }

    static String lastError() {
        return lastError;
    }

    private static synchronized void ensureWorker() {
        // The worker ends if interrupted while waiting, so a dead thread is replaced on the next
        // enqueue.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(VoicePlayer::loop, "bridge-voice");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private static void loop() {
        while (true) {
            File next;
            synchronized (QUEUE) {
                // The loop re-checks emptiness, because stopAll may clear the queue between a
                // notify and this thread waking.
                while (QUEUE.isEmpty()) {
                    try {
                        QUEUE.wait();
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                next = QUEUE.poll();
            }
            if (next != null) {
                play(next);
                // Deleted whether playback succeeded, failed or was cut short, since play catches
                // its own exceptions.
                next.delete();
            }
        }
    }

    private static void play(File f) {
        // Snapshot compared later to detect a stopAll during this clip.
        int myGen = generation;
        MediaPlayer mp = new MediaPlayer();
        synchronized (VoicePlayer.class) {
            current = mp;
        }
        playing = true;
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            mp.setWakeMode(appCtx, PowerManager.PARTIAL_WAKE_LOCK);
            mp.setDataSource(f.getAbsolutePath());
            // 完了を待って次のキューへ。完了/エラー通知は同じモニタ経由
            // （stopAll() で mp.stop() された時点では完了リスナは発火しないことがあり、
            //  止めたワーカーをここで永久待ちさせないため世代チェックも併せて待つ。）
            Object lock = new Object();
            // A one-element array lets both listener lambdas set the flag the waiting thread
            // reads.
            boolean[] done = { false };
            mp.setOnCompletionListener(x -> {
                synchronized (lock) {
                    done[0] = true;
                    lock.notifyAll();
                }
            });
            mp.setOnErrorListener((x, what, extra) -> {
                synchronized (lock) {
                    done[0] = true;
                    lock.notifyAll();
                }
                return true;
            });
            mp.prepare();
            mp.start();
            synchronized (lock) {
                // For example, if myGen is 3 and stopAll raises generation to 4 mid-clip, the next
                // timed wake exits the loop and the clip is not counted.
                while (!done[0] && myGen == generation) {
                    try {
                        lock.wait(250);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            // stopAll() で打ち切られた分は「再生した」に数えない
            if (myGen == generation) {
                playedCount++;
            }
        } catch (Exception e) {
            // Any setup, prepare or start failure ends this clip only; the worker moves on to the
            // next file.
            lastError = e.getMessage();
        } finally {
            playing = false;
            synchronized (VoicePlayer.class) {
                // Cleared only if still this player, so a newer player is never dropped from
                // current.
                if (current == mp) {
                    current = null;
                }
            }
            try {
                mp.release();
            } catch (Exception ignored) {
            }
        }
    }
}
