// Stand-in for RootEncoder 2.8.1 (its registry can't be reached here): the encoders' error callback.
package com.pedro.encoder;

import android.media.MediaCodec;

import com.pedro.encoder.utils.CodecUtil;

public interface CodecErrorCallback {
    void onCodecError(CodecUtil.CodecTypeError type, MediaCodec.CodecException e);
    boolean onEncodeError(CodecUtil.CodecTypeError type, IllegalStateException e);
}
