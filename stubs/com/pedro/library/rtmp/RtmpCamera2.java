// Stand-in for RootEncoder 2.8.1 (its registry can't be reached here): camera, encoders and RTMP
// client. The camera is a device, so it only starts the preview view and hands it frames; the
// stream client really connects to the ingest, sends the stream's path as one line and streams the
// microphone's PCM, passed through the custom audio effect, until it is stopped or the ingest closes.
package com.pedro.library.rtmp;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Size;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.CodecErrorCallback;
import com.pedro.encoder.input.audio.CustomAudioEffect;
import com.pedro.encoder.input.video.CameraCallbacks;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.view.OpenGlView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RtmpCamera2 {
    public static final class StreamClient {
        private boolean logs = true;
        private long socketTimeout = 5000;

        public void setLogs(boolean enabled) { logs = enabled; }
        public void setSocketTimeout(long millis) { socketTimeout = millis; }
    }

    private final OpenGlView view;
    private final ConnectChecker checker;
    private final StreamClient client = new StreamClient();
    private CustomAudioEffect audioEffect;
    private CodecErrorCallback encoderErrorCallback;
    private CameraCallbacks cameraCallbacks;
    private CameraHelper.Facing facing = CameraHelper.Facing.BACK;
    private boolean onPreview, videoPrepared, audioPrepared;
    private volatile boolean audioEnabled = true;
    private int audioSource, sampleRate;
    private boolean stereo;
    private volatile Socket socket;

    public RtmpCamera2(OpenGlView view, ConnectChecker checker) { this.view = view; this.checker = checker; }

    public StreamClient getStreamClient() { return client; }
    public void setCustomAudioEffect(CustomAudioEffect effect) { audioEffect = effect; }
    public void setEncoderErrorCallback(CodecErrorCallback callback) { encoderErrorCallback = callback; }
    public void setCameraCallbacks(CameraCallbacks callbacks) { cameraCallbacks = callbacks; }
    public boolean isOnPreview() { return onPreview; }

    /** What the system's CameraManager reports for a front camera; empty when it reports none. */
    public List<Size> getResolutionsFront() {
        List<Size> sizes = new ArrayList<>();
        try {
            CameraManager manager = view.getContext().getSystemService(CameraManager.class);
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer lens = characteristics.get(CameraCharacteristics.LENS_FACING);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (lens != null && lens == CameraCharacteristics.LENS_FACING_FRONT && map != null)
                    sizes.addAll(Arrays.asList(map.getOutputSizes(SurfaceTexture.class)));
            }
        } catch (CameraAccessException ignored) { }
        return sizes;
    }

    public void startPreview(CameraHelper.Facing facing, int width, int height, int fps, int rotation) {
        if (width <= 0 || height <= 0 || fps <= 0) throw new IllegalArgumentException("Invalid preview size");
        if (!view.start()) throw new IllegalStateException("No surface to preview on");
        this.facing = facing;
        onPreview = true;
        if (cameraCallbacks != null) cameraCallbacks.onCameraOpened();
        frame();
    }

    public void stopPreview() { onPreview = false; view.stop(); }

    public void switchCamera() {
        if (!onPreview) return;
        facing = facing == CameraHelper.Facing.FRONT ? CameraHelper.Facing.BACK : CameraHelper.Facing.FRONT;
        if (cameraCallbacks != null) cameraCallbacks.onCameraChanged(facing);
        frame();
    }

    private void frame() {
        SurfaceTexture texture = view.getSurfaceTexture();
        if (texture != null) view.onFrameAvailable(texture);
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, int iFrameInterval, int rotation) {
        // Only these range checks decide the result, and no encoder is set up; in RootEncoder this
        // call configures the video encoder and returns false when the device cannot encode with
        // these values.
        videoPrepared = width > 0 && height > 0 && fps > 0 && bitrate > 0 && iFrameInterval >= 0 && rotation % 90 == 0;
        return videoPrepared;
    }

    public boolean prepareAudio(int audioSource, int bitrate, int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        // Only bitrate and sample rate are checked, no audio encoder is made, and the echo
        // canceler and noise suppressor flags are ignored, whereas RootEncoder prepares an audio
        // encoder and applies those effects when they are asked for.
        audioPrepared = bitrate > 0 && sampleRate >= 8000 && sampleRate <= 48000;
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        stereo = isStereo;
        return audioPrepared;
    }

    public void disableAudio() { audioEnabled = false; }
    public void enableAudio() { audioEnabled = true; }

    public void startStream(String url) {
        if (!videoPrepared || !audioPrepared) throw new IllegalStateException("Prepare video and audio first");
        URI uri = URI.create(url);
        Socket connection = new Socket();
        socket = connection;
        new Thread(() -> stream(connection, uri, url)).start();
    }

    private void stream(Socket connection, URI uri, String url) {
        checker.onConnectionStarted(url);
        try {
            int timeout = (int) client.socketTimeout;
            connection.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 1935 : uri.getPort()), timeout);
            connection.setSoTimeout(timeout);
            OutputStream output = connection.getOutputStream();
            output.write((uri.getRawPath() + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            String reply = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (!"ok".equals(reply)) {
                connection.close();
                if (socket == connection) checker.onAuthError();
                return;
            }
            checker.onConnectionSuccess();
            Thread audio = new Thread(() -> sendAudio(connection, output));
            audio.start();
            while (true) {
                try { if (connection.getInputStream().read() == -1) break; }
                catch (SocketTimeoutException stillOpen) { }
            }
            audio.interrupt();
            if (socket == connection) { socket = null; checker.onDisconnect(); }
        } catch (IOException e) {
            if (client.logs) System.err.println("RTMP: " + e);
            if (socket == connection) { socket = null; checker.onConnectionFailed(e.toString()); }
        }
    }

    /** Reads the microphone in 20 ms buffers while this stream is the current one. */
    private void sendAudio(Socket connection, OutputStream output) {
        int channel = stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        byte[] pcm = new byte[sampleRate / 50 * 2 * (stereo ? 2 : 1)];
        AudioRecord record = new AudioRecord(audioSource, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(pcm.length * 4, AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT)));
        try {
            record.startRecording();
            while (socket == connection && !Thread.currentThread().isInterrupted()) {
                int read = record.read(pcm, 0, pcm.length);
                if (read > 0 && audioEnabled) {
                    byte[] buffer = Arrays.copyOf(pcm, read);
                    output.write(audioEffect != null ? audioEffect.process(buffer) : buffer);
                }
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            record.release();
        }
    }

    /** Closes the connection without a callback. */
    public void stopStream() {
        Socket connection = socket;
        socket = null;
        if (connection != null) try { connection.close(); } catch (IOException ignored) { }
    }
}
