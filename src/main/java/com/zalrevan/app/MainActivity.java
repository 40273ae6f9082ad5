/*
 * Hosts a VoiceView as the whole window and turns its callbacks into Android work: microphone
 * capture on a background thread into a PCM buffer, processing and saving through VoiceChanger,
 * playback through one MediaPlayer, and dialogs, intents, toasts and the overlay service. Pitch,
 * timbre and the two audio switches are loaded from shared preferences in onCreate and then kept
 * current by VoiceView callbacks, while autoPlay and delayedPlay are reread each time a message
 * completes. A recording has to go through onStartRequested, then onStopRequested, then
 * onVoiceMessageCompleted or onVoiceRecordingCancelled, because completion reads the buffer that
 * start created and stop finished filling. RecordingProvider hands the saved WAV file to the app
 * chosen in a share.
 */
package com.zalrevan.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Shows VoiceView full-window and answers its actions: it records, changes, plays and shares
 * voice messages, runs the floating ball, redeems card codes and shows plans and support.
 */
public final class MainActivity extends Activity implements VoiceView.ActionListener {
    /**
     * Boolean extra read on a cold start and on each new intent; when true the expanded voice
     * panel opens.
     */
    static final String EXTRA_OPEN_VOICE_PANEL = "com.zalrevan.app.OPEN_VOICE_PANEL";
    /**
     * One file name in the app's files directory, used by saving, replaying, the share URI and
     * RecordingProvider, so each new message overwrites the previous one.
     */
    static final String LAST_RECORDING = "last-voice.wav";
    static final String SUPPORT_EMAIL = "support@example.test";
    /**
     * Shared by capture, VoiceChanger and the WAV header, so the saved file plays at the speed it
     * was recorded.
     */
    static final int SAMPLE_RATE = 44100;

    /**
     * Used only for the playback countdown; onDestroy clears it so no pending countdown plays
     * after the activity is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VoiceView voiceView;
    private SharedPreferences preferences;
    /**
     * Applied only when a message is saved, not while capturing.
     */
    private float pitch;
    private float timbre;
    private boolean forceSpeaker;
    private boolean vibration;
    /**
     * Non-null exactly while a capture runs; stopCapture uses it as its guard.
     */
    private AudioRecord recorder;
    private Thread captureThread;
    /**
     * Written on the main thread and read by the capture thread on each loop, hence volatile;
     * clearing it ends the loop after the current read.
     */
    private volatile boolean capturing;
    /**
     * Raw 16-bit little-endian PCM of the running or last capture; null after completion or
     * cancel.
     */
    private ByteArrayOutputStream captured;
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        voiceView = new VoiceView(this);
        voiceView.setActionListener(this);
        // Passes the top and bottom system bar heights to VoiceView each time insets change, and
        // returns the insets unconsumed.
        voiceView.setOnApplyWindowInsetsListener((view, insets) -> {
            voiceView.setSafeInsets(insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(voiceView);
        // The same file and keys that VoiceView reads and its settings toggles write.
        preferences = getSharedPreferences("zalrevan-settings", MODE_PRIVATE);
        pitch = preferences.getFloat("pitchAdjustment", 0f);
        timbre = preferences.getFloat("timbreAdjustment", 0f);
        forceSpeaker = preferences.getBoolean("forceSpeaker", false);
        vibration = preferences.getBoolean("vibration", false);
        // Covers a cold start; onNewIntent covers an activity that is already running.
        openPanelIfAsked(getIntent());
        CardApi.loadVoiceImages(voiceView::setRemoteImages);
        // The ball is restarted only if it was left on and overlay permission still holds; the
        // saved switch itself is not changed here.
        if (preferences.getBoolean("floatingBall", false) && Settings.canDrawOverlays(this)) {
            startService(new Intent(this, FloatingControlService.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current for anything that reads it later.
        setIntent(intent);
        openPanelIfAsked(intent);
    }

    private void openPanelIfAsked(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_OPEN_VOICE_PANEL, false)) voiceView.openExpandedPanel();
    }

    @Override
    protected void onDestroy() {
        stopCapture();
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onStartRequested() {
        // Without permission nothing is captured: the request is shown and this call returns, so
        // the user has to start again once it is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            onToast("请先允许使用麦克风");
            return;
        }
        // At least 4096 bytes; e.g. a device minimum of 3528 becomes 4096, giving a read buffer of
        // 2048 shorts.
        int bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord source = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // The thread uses these locals, so a later start that replaces recorder and captured
        // cannot redirect this thread's writes.
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        recorder = source;
        captured = sink;
        capturing = true;
        source.startRecording();
        captureThread = new Thread(() -> {
            short[] buffer = new short[bufferSize / 2];
            while (capturing) {
                int count = source.read(buffer, 0, buffer.length);
                // A negative count is an AudioRecord error code and ends the loop.
                if (count < 0) break;
                int peak = 0;
                for (int i = 0; i < count; i++) {
                    // Kept little-endian, as the WAV file stores it.
                    sink.write(buffer[i]);
                    // write keeps only the low 8 bits of its int argument, so buffer[i] gives bits
                    // 0–7 and buffer[i] >> 8 gives bits 8–15.
                    sink.write(buffer[i] >> 8);
                    // The short widens to int, so the abs of -32768 is 32768 and the level reaches
                    // exactly 1.0.
                    peak = Math.max(peak, Math.abs(buffer[i]));
                }
                // E.g. a peak of 16384 gives a level of 0.5.
                float level = peak / 32768f;
                // Views may be touched only on the main thread, so each block's level is posted
                // there.
                runOnUiThread(() -> voiceView.setLevel(level));
            }
        }, "zalrevan-capture");
        captureThread.start();
        // Set at once: on release VoiceView completes the message only while this is on.
        voiceView.setRecording(true);
    }

    @Override
    public void onStopRequested() {
        stopCapture();
        voiceView.setRecording(false);
    }

    /**
     * Order matters: the flag ends the loop, stop() lets a blocked read return, join waits until
     * the thread has written its last bytes, and only then does release free the recorder that the
     * thread was reading from. It does nothing when no capture runs, so onDestroy can always call
     * it.
     */
    private void stopCapture() {
        if (recorder == null) return;
        capturing = false;
        recorder.stop();
        try {
            captureThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared.
            Thread.currentThread().interrupt();
        }
        recorder.release();
        recorder = null;
    }

    @Override
    public void onVoiceRecordingCancelled() {
        // Drops the PCM; the file saved earlier and its availability stay as they were.
        captured = null;
    }

    @Override
    public void onVoiceMessageCompleted() {
        // Two bytes per sample; e.g. 88,200 bytes give 44,100 samples, one second of audio.
        short[] samples = new short[captured.size() / 2];
        // Reassembles the little-endian byte pairs that the capture thread wrote.
        ByteBuffer.wrap(captured.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        captured = null;
        File file = new File(getFilesDir(), LAST_RECORDING);
        try {
            // The pitch and timbre in force at this moment are baked into the file.
            VoiceChanger.writeWav(file, VoiceChanger.apply(samples, SAMPLE_RATE, pitch, timbre), SAMPLE_RATE);
        } catch (IOException e) {
            onToast("语音保存失败");
            return;
        }
        // Reached only after a successful write.
        voiceView.setLastRecordingAvailable(true);
        // 自动播放 and 延迟播放 have no callback, so they are read as VoiceView saved them.
        if (!preferences.getBoolean("autoPlay", true)) return;
        if (preferences.getBoolean("delayedPlay", false)) {
            // With 3, playback starts about three seconds later, after one toast per second.
            countdown(3, file);
        } else {
            autoPlay(file);
        }
    }

    /**
     * Recurses through the handler: with 3 it toasts 3 now, 2 after one second, 1 after two, and
     * plays at three.
     */
    private void countdown(int seconds, File file) {
        if (seconds == 0) {
            autoPlay(file);
            return;
        }
        onToast(seconds + " 秒后播放");
        handler.postDelayed(() -> countdown(seconds - 1, file), 1000);
    }

    private void autoPlay(File file) {
        // Vibrates for 200 ms on automatic playback only, never on a replay.
        if (vibration) getSystemService(Vibrator.class).vibrate(200);
        play(file);
    }

    private void play(File file) {
        // Keeps a single player, so a new playback cuts off one that is still playing.
        releasePlayer();
        // Set from forceSpeaker on every playback, so a changed switch takes effect on the next
        // one.
        getSystemService(AudioManager.class).setSpeakerphoneOn(forceSpeaker);
        player = new MediaPlayer();
        try {
            // prepare runs synchronously on the main thread; any IOException frees the player and
            // shows a toast.
            player.setDataSource(file.getPath());
            player.prepare();
            player.start();
        } catch (IOException e) {
            releasePlayer();
            onToast("无法播放语音");
        }
    }

    private void releasePlayer() {
        if (player == null) return;
        player.release();
        player = null;
    }

    @Override
    public void onVoiceAdjustmentsChanged(float pitch, float timbre) {
        this.pitch = pitch;
        this.timbre = timbre;
    }

    @Override
    public void onPlayLastRequested() {
        // Plays the saved file, so it carries the adjustments in force when it was saved, not the
        // current ones.
        play(new File(getFilesDir(), LAST_RECORDING));
    }

    @Override
    public void onShareLastRequested() {
        // The content URI resolves to RecordingProvider, and the grant flag lets the chosen app
        // read it without any permission of its own.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("audio/wav")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + RecordingProvider.AUTHORITY + "/" + LAST_RECORDING))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, "分享语音"));
    }

    @Override
    public void onFloatingBallChanged(boolean enabled) {
        Intent service = new Intent(this, FloatingControlService.class);
        if (!enabled) {
            stopService(service);
        } else if (Settings.canDrawOverlays(this)) {
            startService(service);
        } else {
            // The switch goes back off in the view and the overlay screen opens; nothing starts
            // the ball on return, so the user has to toggle it again.
            voiceView.setFloatingBall(false);
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
    }

    @Override
    public void onAudioOptionsChanged(boolean forceSpeaker, boolean vibration) {
        this.forceSpeaker = forceSpeaker;
        this.vibration = vibration;
    }

    @Override
    public void onRedeemRequested() {
        // The code is trimmed before sending, and the device's ANDROID_ID goes with it; the
        // callback toasts the service's message and marks membership in the view only on success.
        EditText code = new EditText(this);
        code.setHint("请输入卡密");
        code.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle("卡密兑换")
                .setView(code)
                .setPositiveButton("兑换", (dialog, which) -> CardApi.redeem(code.getText().toString().trim(),
                        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                        (success, message) -> {
                            onToast(message);
                            if (success) voiceView.setMembershipActive(true);
                        }))
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void onPlansRequested() {
        // The message follows the view's membership state, and the positive button opens the
        // redeem dialog.
        new AlertDialog.Builder(this)
                .setTitle("套餐与续费")
                .setMessage(voiceView.isMemberActive() ? "会员已开通，全部音色可用" : "当前未开通会员，兑换卡密即可解锁全部音色")
                .setPositiveButton("卡密兑换", (dialog, which) -> onRedeemRequested())
                .setNegativeButton("关闭", null)
                .show();
    }

    @Override
    public void onOpenAppSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
    }

    @Override
    public void onSupportRequested() {
        // Copies the support address to the clipboard and confirms with a toast.
        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("客服邮箱", SUPPORT_EMAIL));
        onToast("客服邮箱已复制");
    }

    @Override
    public void onToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** Serves the last voice message read-only to the app that a share is granted to. */
    public static final class RecordingProvider extends ContentProvider {
        /**
         * Used to build the share URI in onShareLastRequested.
         */
        static final String AUTHORITY = "com.zalrevan.app.recordings";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/wav";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI and mode open the same file read-only; FileNotFoundException propagates if
            // nothing has been saved yet.
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), LAST_RECORDING), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only file access is served; query, insert, delete and update do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
