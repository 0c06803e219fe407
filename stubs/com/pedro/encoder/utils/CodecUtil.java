// Stand-in for RootEncoder 2.8.1 (its registry can't be reached here): which encoder an error came from.
package com.pedro.encoder.utils;

public final class CodecUtil {
    private CodecUtil() {}

    public enum CodecTypeError { VIDEO, AUDIO }
}
