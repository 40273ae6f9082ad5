/*
 * Drives MainActivity under Robolectric by screen coordinates, with a fake microphone that serves
 * one continuous 440 Hz sine and a hook that collects every MediaPlayer created. holdMicrophone
 * presses and holds until the fake microphone has served a given number of samples, then releases
 * and returns the saved recording's path. samples() reads that file back as 16-bit little-endian
 * PCM after a 44-byte header. Tests compare those samples with the served tone, count sign changes
 * to measure pitch, or use a Goertzel filter to compare power at two frequencies after
 * VoiceChanger.apply. device() wires the served counter and players list into the shadows before
 * each test.
 */
package com.zalrevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Recording, changing, playing and sharing voice messages. */
public class VoiceMessageTest extends AppTestBase {
    /**
     * Using the app's own rate means the generated tone and the frequency arithmetic below match
     * what MainActivity records.
     */
    private static final int RATE = MainActivity.SAMPLE_RATE;
    /**
     * Running total of samples handed to the recorder; it also serves as the tone's phase index,
     * and tests wait on it to know recording has begun.
     */
    private final AtomicInteger served = new AtomicInteger();
    /**
     * Filled in creation order by the create listener, so an empty list means nothing was played.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** The device's part: a microphone that hears a 440 Hz tone, and media that plays. */
    @Before
    public void device() {
        // Set before launch, so any AudioRecord the activity creates reads from this provider.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Each read takes at least 5 ms, so the served count grows at a bounded pace;
                    // an interrupt ends the read with 0 samples.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                // getAndAdd reserves the slice [start, start+size) atomically, so successive reads
                // continue one sine without a jump. For example, sample 10 is always
                // 8000·sin(2π·440·10/RATE), which the first test expects to find unchanged in the
                // file.
                int start = served.getAndAdd(size);
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (start + i) / RATE));
                return size;
            }
        });
        // Every source reports a 1000 ms duration and no preparation delay, so a player can reach
        // STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Granted for every test; the permission test denies it again before launching.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * waitFor must return true before the timeout or assertTrue fails. The pixel check runs while
     * the press is still down, and more samples can be served before the release, so the file may
     * hold more than the requested count. The file is not checked here; callers decide whether it
     * should exist.
     */
    private File holdMicrophone(int samples) throws Exception {
        touch(MotionEvent.ACTION_DOWN, 195, 739);
        assertTrue(waitFor(() -> served.get() >= samples));
        assertEquals(0xffef4444, pixel(160, 739));
        touch(MotionEvent.ACTION_UP, 195, 739);
        return new File(activity.getFilesDir(), MainActivity.LAST_RECORDING);
    }

    /**
     * Assumes a plain 44-byte header; an odd trailing byte is dropped by the integer division,
     * e.g. 44+1001 bytes gives 500 samples.
     */
    private static short[] samples(File wav) throws Exception {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        short[] samples = new short[(bytes.length - 44) / 2];
        ByteBuffer.wrap(bytes, 44, bytes.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void heldMicrophoneLeavesAWavThatPlays() throws Exception {
        launch();
        tap(195, 820);
        File wav = holdMicrophone(RATE / 4);
        short[] samples = samples(wav);
        // Every served sample must reach the file, none dropped or repeated, even though serving
        // continued after the wait.
        assertEquals(served.get(), samples.length);
        // At these settings the recording keeps the tone's exact values, so index 10 equals the
        // generated sample after rounding.
        assertEquals(Math.round(8000 * Math.sin(2 * Math.PI * 440 * 10 / RATE)), samples[10]);
        assertEquals("RIFF", new String(Files.readAllBytes(wav.toPath()), 0, 4, "US-ASCII"));
        assertEquals(0xfff0eeff, pixel(70, 500));
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    /**
     * Moving the touch upward before release must cancel: no file, the pixel back to its idle
     * colour and no player.
     */
    @Test
    public void swipeUpWhileHoldingKeepsNothing() throws Exception {
        launch();
        tap(195, 820);
        touch(MotionEvent.ACTION_DOWN, 195, 739);
        assertTrue(waitFor(() -> served.get() > 0));
        touch(MotionEvent.ACTION_MOVE, 195, 660);
        touch(MotionEvent.ACTION_UP, 195, 660);
        assertFalse(new File(activity.getFilesDir(), MainActivity.LAST_RECORDING).exists());
        assertEquals(0xff191919, pixel(160, 739));
        assertTrue(players.isEmpty());
    }

    /**
     * After these settings taps, recording alone starts no player; the later tap plays the
     * recording, checked by its data source path.
     */
    @Test
    public void withoutAutoPlayTheLastMessagePlaysFromTheButton() throws Exception {
        launch();
        tap(20, 28);
        tap(100, 228);
        tap(348, 196);
        tap(30, 30);
        tap(195, 820);
        File wav = holdMicrophone(RATE / 4);
        assertTrue(players.isEmpty());
        tap(120, 515);
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(wav.getPath()), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    /**
     * Sharing goes through a chooser wrapping a send intent whose content URI carries a read grant
     * and reads back byte for byte as the stored file.
     */
    @Test
    public void sharedStreamReadsBackTheWav() throws Exception {
        launch();
        tap(195, 820);
        File wav = holdMicrophone(RATE / 4);
        tap(270, 515);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/wav", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (InputStream input = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(wav.toPath()), input.readAllBytes());
        }
    }

    @Test
    public void delayedPlayCountsDownThenVibratesThroughTheLoudspeaker() throws Exception {
        launch();
        tap(20, 28);
        tap(100, 228);
        tap(348, 256);
        tap(348, 316);
        tap(348, 376);
        tap(30, 30);
        tap(195, 820);
        holdMicrophone(RATE / 4);
        assertEquals("3 秒后播放", ShadowToast.getTextOfLatestToast());
        assertTrue(players.isEmpty());
        // Robolectric's paused main looper only runs delayed tasks when simulated time is
        // advanced; this runs everything due within three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(activity.getSystemService(AudioManager.class).isSpeakerphoneOn());
    }

    /**
     * With the permission denied, the tap shows a toast, requests RECORD_AUDIO, reads no sample
     * and saves no file.
     */
    @Test
    public void withoutRecordAudioNothingRecords() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        tap(195, 820);
        tap(195, 739);
        assertEquals("请先允许使用麦克风", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, served.get());
        assertEquals(0xff191919, pixel(160, 739));
        assertFalse(new File(activity.getFilesDir(), MainActivity.LAST_RECORDING).exists());
    }

    @Test
    public void toneRecordedAtPlusTwelveComesOutAnOctaveHigherWithTheSameLength() throws Exception {
        launch();
        tap(195, 820);
        drag(190, 194, 276, 194);
        // RATE samples make about one second of tone.
        short[] samples = samples(holdMicrophone(RATE));
        // The same sample count as served shows the pitch change keeps the length.
        assertEquals(served.get(), samples.length);
        // Counting covers the middle half, so it spans length/2 samples. With length equal to RATE
        // that is 0.5 s, and 880 Hz gives about 880 crossings, allowed ±44.
        double seconds = samples.length / 2.0 / RATE;
        assertEquals(2 * 880 * seconds, crossings(samples), 0.05 * 2 * 880 * seconds);
    }

    @Test
    public void timbreTiltsHighAgainstLowAndZeroLeavesTheSamples() {
        short[] mix = new short[RATE];
        for (int i = 0; i < mix.length; i++) {
            mix[i] = (short) (4000 * Math.sin(2 * Math.PI * 200 * i / RATE) + 4000 * Math.sin(2 * Math.PI * 4000 * i / RATE));
        }
        // Both parts have amplitude 4000, so the power ratio before the change is close to 1.
        double before = power(mix, 4000) / power(mix, 200);
        short[] thinner = VoiceChanger.apply(mix, RATE, 0f, 2f);
        short[] thicker = VoiceChanger.apply(mix, RATE, 0f, -2f);
        assertTrue(power(thinner, 4000) / power(thinner, 200) > 4 * before);
        assertTrue(power(thicker, 4000) / power(thicker, 200) < before / 4);
        // With both settings zero, the same array instance must come back, not a copy.
        assertSame(mix, VoiceChanger.apply(mix, RATE, 0f, 0f));
    }

    /** Sign changes over the middle half of the samples: a tone of f Hz makes 2f a second. */
    private static int crossings(short[] samples) {
        int count = 0;
        // Starting one past the quarter point keeps samples[i-1] inside the window.
        for (int i = samples.length / 4 + 1; i < samples.length * 3 / 4; i++) {
            // Zero counts as non-negative, so a sample that only touches zero and turns back makes
            // no crossing.
            if ((samples[i - 1] < 0) != (samples[i] < 0)) count++;
        }
        return count;
    }

    /** Goertzel power at one frequency over the middle half of the samples. */
    private static double power(short[] samples, double frequency) {
        // Goertzel recurrence coefficient 2·cos(2πf/RATE); s1 and s2 hold the last two filter
        // outputs.
        double coefficient = 2 * Math.cos(2 * Math.PI * frequency / RATE);
        double s1 = 0;
        double s2 = 0;
        for (int i = samples.length / 4; i < samples.length * 3 / 4; i++) {
            double s0 = samples[i] + coefficient * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        // Squared magnitude at the frequency. Both windows have the same length, so the high/low
        // ratios above compare like with like.
        return s1 * s1 + s2 * s2 - coefficient * s1 * s2;
    }
}
