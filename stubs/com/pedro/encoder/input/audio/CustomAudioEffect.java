// Stand-in for RootEncoder 2.8.1 (its registry can't be reached here): an effect that sees each PCM buffer before it is sent.
package com.pedro.encoder.input.audio;

public abstract class CustomAudioEffect {
    public abstract byte[] process(byte[] pcm);
}
