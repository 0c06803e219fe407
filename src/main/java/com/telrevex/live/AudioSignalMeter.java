/*
 * An audio effect that passes PCM through unchanged while tracking the loudest sample seen, so
 * callers can poll a level and check whether audio is still arriving.
 */
package com.telrevex.live;

import com.pedro.encoder.input.audio.CustomAudioEffect;

import java.util.concurrent.atomic.AtomicInteger;

final class AudioSignalMeter extends CustomAudioEffect {
    private final AtomicInteger peak = new AtomicInteger();
    private volatile long lastBufferNanos;

    @Override public byte[] process(byte[] pcm) {
        int current = 0;
        for (int index = 0; index + 1 < pcm.length; index += 16) {
            // Reads a little-endian 16-bit sample, checking one sample in eight to keep the scan
            // cheap; bytes 0x00,0x80 give -32768, which has magnitude 32768.
            int sample = (short) ((pcm[index] & 0xff) | (pcm[index + 1] << 8));
            current = Math.max(current, Math.abs(sample));
        }
        peak.accumulateAndGet(current, Math::max);
        lastBufferNanos = System.nanoTime();
        return pcm;
    }

    int takePeak() { return peak.getAndSet(0); }
    /**
     * Counts as receiving only if a buffer arrived within the last 3 seconds; zero means no buffer
     * since the last reset.
     */
    boolean receiving() { return lastBufferNanos != 0 && System.nanoTime() - lastBufferNanos < 3_000_000_000L; }
    void reset() { peak.set(0); lastBufferNanos = 0; }
}
