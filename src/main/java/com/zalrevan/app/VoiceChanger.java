package com.zalrevan.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Changes a finished voice message and writes it out. Pitch p moves every frequency by 2^(p/12)
 * and keeps the length; timbre t makes the voice thinner for t > 0 and thicker for t < 0. With
 * both at 0 the samples come back as they are.
 */
final class VoiceChanger {
    // Grains of 1024 samples (about 23 ms at 44.1 kHz) overlap by half, where their Hann windows
    // add up to exactly 1.
    private static final int GRAIN = 1024;
    // The timbre tilt splits low from high at about 800 Hz.
    private static final double SPLIT_HZ = 800;

    private VoiceChanger() {
    }

    static short[] apply(short[] samples, int sampleRate, float pitch, float timbre) {
        if (pitch == 0f && timbre == 0f) return samples;
        float[] signal = new float[samples.length];
        for (int i = 0; i < samples.length; i++) signal[i] = samples[i];
        if (pitch != 0f) signal = shift(signal, Math.pow(2, pitch / 12.0));
        if (timbre != 0f) tilt(signal, sampleRate, timbre);
        short[] result = new short[signal.length];
        for (int i = 0; i < signal.length; i++) {
            result[i] = (short) Math.max(-32768, Math.min(32767, Math.round(signal[i])));
        }
        return result;
    }

    private static float[] shift(float[] input, double ratio) {
        // Each grain is read around its own centre at ratio times the speed, which scales every
        // frequency by ratio, and is added back at its own place, which keeps the length.
        float[] output = new float[input.length];
        int hop = GRAIN / 2;
        for (int start = -hop; start < output.length; start += hop) {
            double centre = start + GRAIN / 2.0;
            for (int k = 0; k < GRAIN; k++) {
                int at = start + k;
                if (at < 0 || at >= output.length) continue;
                double window = 0.5 - 0.5 * Math.cos(2 * Math.PI * k / GRAIN);
                output[at] += (float) (window * sampleAt(input, centre + (k - GRAIN / 2.0) * ratio));
            }
        }
        return output;
    }

    private static double sampleAt(float[] input, double position) {
        // Linear interpolation; outside the message reads as silence.
        int index = (int) Math.floor(position);
        if (index < 0 || index + 1 >= input.length) return 0;
        double fraction = position - index;
        return input[index] * (1 - fraction) + input[index + 1] * fraction;
    }

    private static void tilt(float[] signal, int sampleRate, float timbre) {
        // A first-order low-pass splits each sample into a low and a high part. Every step of t
        // lifts one part by 3 dB and lowers the other by as much: t = 4 gives ±12 dB.
        double gain = Math.pow(10, timbre * 3 / 20.0);
        double coefficient = 1 - Math.exp(-2 * Math.PI * SPLIT_HZ / sampleRate);
        double low = 0;
        for (int i = 0; i < signal.length; i++) {
            low += coefficient * (signal[i] - low);
            signal[i] = (float) (low / gain + (signal[i] - low) * gain);
        }
    }

    /** PCM 16-bit mono with the usual 44-byte header. */
    static void writeWav(File file, short[] samples, int sampleRate) throws IOException {
        int dataSize = samples.length * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        for (short sample : samples) wav.putShort(sample);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(wav.array());
        }
    }
}
