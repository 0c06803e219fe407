/*
 * Runs a live-broadcast screen: it builds the layout, waits for camera and microphone permission
 * plus a valid preview surface, then opens an RTMP camera preview. Start is enabled only after the
 * preview's first frame arrives. Starting fetches stream credentials, prepares the encoders with
 * lower-quality fallbacks and connects, moving through IDLE, FETCHING, CONNECTING and LIVE. Three
 * counters are captured by asynchronous callbacks and compared on return, so replies from a
 * released camera, superseded preview wait or cancelled request are dropped. Pausing, losing the
 * surface or any camera, encoder or connection error stops the stream and returns to IDLE.
 */
package com.telrevex.live;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.CodecErrorCallback;
import com.pedro.encoder.input.video.CameraCallbacks;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.encoder.utils.CodecUtil;
import com.pedro.library.rtmp.RtmpCamera2;

import java.util.Locale;

import org.json.JSONObject;

public class BroadcastActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * IDLE means no stream; FETCHING waits for credentials; CONNECTING waits for the server; LIVE
     * means the server accepted the stream. Only IDLE allows a new start or a camera restart.
     */
    private enum Phase { IDLE, FETCHING, CONNECTING, LIVE }
    private RtmpCamera2 camera;
    private CameraPreview preview;
    private WebView chat;
    private TextView status, audioStatus;
    private Button mic, start, swap, retry;
    private Phase phase = Phase.IDLE;
    private JSONObject channel;
    /**
     * resumed and surface gate setupCamera; previewReady becomes true only when the current
     * preview has delivered a first frame.
     */
    private boolean resumed, muted, surface, previewReady;
    /**
     * Each counter is bumped to invalidate pending async work: requestGeneration for credential
     * replies and the connect timeout, cameraGeneration for callbacks of a camera instance,
     * previewGeneration for a first-frame wait.
     */
    private int requestGeneration, cameraGeneration, previewGeneration;
    private long connectedAt;
    /**
     * timer carries both the once-a-second tick and the connect timeout, so clearing it cancels
     * both; previewTimer only carries the first-frame timeout.
     */
    private final Handler timer = new Handler(Looper.getMainLooper()), previewTimer = new Handler(Looper.getMainLooper());
    private final AudioSignalMeter audioSignal = new AudioSignalMeter();
    /**
     * Refreshes the elapsed time and mic level once a second while LIVE, and stops rescheduling
     * itself once the phase changes.
     */
    private final Runnable tick = new Runnable() { public void run() {
        if (phase != Phase.LIVE) return;
        // Whole seconds since the connection succeeded; for example 125 s is shown as 02:05
        // through s / 60 = 2 and s % 60 = 5.
        long s = (SystemClock.elapsedRealtime() - connectedAt) / 1000;
        status.setText(String.format(Locale.TAIWAN, "● 直播中  %02d:%02d%s", s / 60, s % 60, muted ? " · 已靜音" : ""));
        // Muted takes precedence, then missing audio data, then the peak level since the last read
        // is compared with 400.
        if (muted) audioStatus.setText("收音訊號：麥克風已關閉");
        else if (!audioSignal.receiving()) audioStatus.setText("收音訊號：未收到麥克風資料，請檢查手機麥克風存取");
        else audioStatus.setText(audioSignal.takePeak() >= 400 ? "收音訊號：正常" : "收音訊號：偏低，請對手機說話測試");
        timer.postDelayed(this, 1000);
    }};

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // On newer Android versions back gestures go through the dispatcher, so they reach
        // requestExit just like onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::requestExit);
        // Resize the layout instead of panning it when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The channel arrives as a JSON string extra; if it is missing or unparsable the screen
        // closes before any view is built.
        try { channel = new JSONObject(getIntent().getStringExtra("channel")); }
        catch (Exception e) { finish(); return; }
        LinearLayout page = Ui.root(this);
        TextView title = Ui.text(this, channel.optString("title"), 19, Ui.INK);
        title.setPadding(Ui.dp(this,16), Ui.dp(this,10), Ui.dp(this,16), 0);
        page.addView(title);
        status = Ui.text(this, "預覽準備中，不會自動開播", 14, Ui.PINK); status.setGravity(Gravity.CENTER); page.addView(status);
        audioStatus = Ui.text(this, "收音訊號會在開播後顯示；觀看端請戴耳機或靜音。", 13, Ui.MUTED); audioStatus.setGravity(Gravity.CENTER); page.addView(audioStatus);
        // The activity listens to the preview surface itself, because the camera may only open
        // once the surface has a valid size.
        preview = new CameraPreview(this); preview.getHolder().addCallback(this);
        page.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout controls = Ui.column(this); int p = Ui.dp(this,12); controls.setPadding(p,0,p,p); page.addView(controls);
        LinearLayout side = new LinearLayout(this); controls.addView(side);
        swap = Ui.button(this, "切換鏡頭", false, () -> {
            // Switching restarts the first-frame wait, so start and swap stay disabled until the
            // switched camera shows a frame.
            try { if (camera == null || !previewReady) return; awaitPreview(); camera.switchCamera(); }
            catch (Exception e) { cameraProblem("無法切換鏡頭，請按重新啟動鏡頭。"); }
        });
        // Swap and start stay disabled until awaitPreview reports a first frame.
        swap.setEnabled(false);
        mic = Ui.button(this, "麥克風：開", false, () -> {
            // Muting works while idle too; the flag is reapplied when the stream is prepared.
            muted = !muted;
            if (camera != null) { if (muted) camera.disableAudio(); else camera.enableAudio(); }
            mic.setText(muted ? "麥克風：關" : "麥克風：開");
        });
        side.addView(swap, new LinearLayout.LayoutParams(0, Ui.dp(this,48), 1));
        side.addView(mic, new LinearLayout.LayoutParams(0, Ui.dp(this,48), 1));
        start = Ui.button(this, "開始公開直播", true, () -> {
            // Once a broadcast is in any non-idle phase, the same button asks to stop or cancel
            // instead.
            if (phase != Phase.IDLE) { confirmStop(); return; }
            new AlertDialog.Builder(this).setTitle("準備公開直播？")
                    .setMessage("開始後，相機畫面與麥克風聲音將公開播放。請保持此畫面開啟；切到其他 App 或鎖定螢幕會停止直播。")
                    .setPositiveButton("開始直播", (d, w) -> startBroadcast())
                    .setNegativeButton("再準備一下", null).show();
        });
        start.setEnabled(false);
        controls.addView(start);
        retry = Ui.button(this, "重新啟動鏡頭", false, () -> {
            if (phase != Phase.IDLE) return;
            // Restarting is only allowed while idle; without permission it asks again, otherwise
            // it drops the old camera and builds a new one.
            if (!permissions()) requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 10);
            else { releaseCamera(); setupCamera(); }
        });
        retry.setVisibility(View.GONE);
        controls.addView(retry);
        String chatUrl = channel.optString("chat_url");
        // The chat view is created only when the channel enables it and Links.trustedWeb accepts
        // the URL; otherwise chat stays null.
        if (channel.optBoolean("chat_enabled") && Links.trustedWeb(chatUrl)) {
            // A no-op action is passed because the real listener below needs to refer to
            // chatToggle, which a lambda cannot do while that variable is being initialised.
            Button chatToggle = Ui.button(this, "開啟聊天室", false, () -> {});
            controls.addView(chatToggle);
            chat = Web.create(this); chat.setVisibility(View.GONE);
            page.addView(chat, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 240)));
            chatToggle.setOnClickListener(v -> {
                boolean open = chat.getVisibility() != View.VISIBLE;
                chat.setVisibility(open ? View.VISIBLE : View.GONE);
                chatToggle.setText(open ? "關閉聊天室" : "開啟聊天室");
                // The page is loaded on each opening, not at creation.
                if (open) chat.loadUrl(chatUrl);
            });
        }
        // Request code 10 is the one onRequestPermissionsResult handles; with permission already
        // granted the camera opens from onResume or surfaceChanged.
        if (!permissions()) requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 10);
    }

    private boolean permissions() { return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Results for other request codes are ignored.
        super.onRequestPermissionsResult(code, permissions, results); if (code != 10) return;
        if (permissions()) setupCamera();
        else {
            // On denial any camera is dropped and the retry button is offered alongside a link to
            // the app settings.
            releaseCamera(); retry.setVisibility(View.VISIBLE); status.setText("需要相機與麥克風權限才能開播。");
            new AlertDialog.Builder(this).setTitle("開播權限未開啟")
                    .setMessage("可到手機的 App 設定，開啟相機與麥克風權限。觀看直播不需要這些權限。")
                    .setPositiveButton("開啟設定", (d, w) -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))))
                    .setNegativeButton("稍後", null).show();
        }
    }

    private void setupCamera() {
        // Called from several entry points; it does nothing until the activity is resumed and the
        // surface has a valid, non-zero size, so whichever of those arrives last actually opens
        // the camera.
        if (!resumed || !surface || !preview.getHolder().getSurface().isValid()) return;
        if (!permissions()) { status.setText("需要相機與麥克風權限才能開播。"); retry.setVisibility(View.VISIBLE); return; }
        try {
            if (camera == null) {
                // Every listener below captures this epoch and ignores events once releaseCamera
                // or a newer camera has bumped cameraGeneration, or once the activity is paused.
                int epoch = ++cameraGeneration;
                camera = new RtmpCamera2(preview, new ConnectChecker() {
                    private void ui(Runnable task) { runOnUiThread(() -> { if (epoch == cameraGeneration && resumed) task.run(); }); }
                    @Override public void onConnectionStarted(String url) {}
                    @Override public void onConnectionSuccess() { ui(() -> {
                        if (phase != Phase.CONNECTING) return;
                        // The check drops a success that arrives after the user cancelled, since
                        // stop has already set IDLE.
                        phase = Phase.LIVE; connectedAt = SystemClock.elapsedRealtime(); start.setText("停止直播"); timer.post(tick);
                        if (chat != null && chat.getVisibility() == View.VISIBLE) chat.reload();
                    }); }
                    @Override public void onConnectionFailed(String reason) { ui(() -> fail("直播連線失敗。請確認網路或是否有其他裝置正在開播，再重試。")); }
                    // A disconnect caused by stop arrives while IDLE, so a user-requested stop
                    // does not show a failure.
                    @Override public void onDisconnect() { ui(() -> { if (phase != Phase.IDLE) fail("直播連線已中斷，請重新開始。"); }); }
                    @Override public void onAuthError() { ui(() -> fail("直播驗證失敗，請聯絡管理員檢查頻道設定。")); }
                    @Override public void onAuthSuccess() {}
                    @Override public void onNewBitrate(long b) {}
                });
                // The meter sees the audio samples, which is what the tick reads to report whether
                // the mic is delivering data.
                camera.setCustomAudioEffect(audioSignal);
                camera.getStreamClient().setLogs(false);
                // Socket timeout of 10000 ms, that is 10 seconds.
                camera.getStreamClient().setSocketTimeout(10000L);
                camera.setEncoderErrorCallback(new CodecErrorCallback() {
                    private void failed() { runOnUiThread(() -> { if (epoch == cameraGeneration && resumed) cameraProblem("手機音訊或影像編碼中斷，請重新啟動鏡頭。"); }); }
                    @Override public void onCodecError(CodecUtil.CodecTypeError type, MediaCodec.CodecException e) { failed(); }
                    @Override public boolean onEncodeError(CodecUtil.CodecTypeError type, IllegalStateException e) { failed(); return false; }
                });
                camera.setCameraCallbacks(new CameraCallbacks() {
                    @Override public void onCameraChanged(CameraHelper.Facing facing) {}
                    @Override public void onCameraOpened() {}
                    @Override public void onCameraError(String error) { cameraLost("相機無法使用，請關閉其他相機 App 後重試。"); }
                    @Override public void onCameraDisconnected() { cameraLost("相機連線中斷，直播已停止。"); }
                    private void cameraLost(String message) { runOnUiThread(() -> { if (epoch == cameraGeneration && resumed) cameraProblem(message); }); }
                });
                // A rendering failure in the preview is treated like a camera failure and offers a
                // restart.
                preview.setRenderErrorCallback(error -> runOnUiThread(() -> { if (epoch == cameraGeneration && resumed) cameraProblem("相機畫面顯示失敗，請重新啟動鏡頭。"); }));
            }
            // An already running preview is kept, so repeated setupCamera calls from resume or
            // surface changes do not restart it.
            if (!camera.isOnPreview()) {
                awaitPreview();
                // Uses the front camera when it lists any resolutions, otherwise the back one, at
                // 1280x720, 30 fps and rotation 90.
                camera.startPreview(camera.getResolutionsFront().isEmpty() ? CameraHelper.Facing.BACK : CameraHelper.Facing.FRONT, 1280, 720, 30, 90);
            }
        } catch (Exception e) { cameraProblem("無法開啟鏡頭，請確認相機未被其他 App 使用，再按重新啟動鏡頭。"); }
    }

    private void awaitPreview() {
        // Both counters are captured so the first-frame callback and the timeout can tell whether
        // they still belong to the current wait.
        int epoch = cameraGeneration, generation = ++previewGeneration;
        // While a broadcast is running, start stays enabled so it can still be stopped during the
        // wait.
        previewReady = false; swap.setEnabled(false); start.setEnabled(phase != Phase.IDLE); retry.setVisibility(View.GONE);
        if (phase == Phase.IDLE) status.setText("正在等待相機畫面…");
        // Cancels the timeout of any earlier wait before posting a new one.
        previewTimer.removeCallbacksAndMessages(null);
        preview.awaitFirstFrame(() -> {
            // Ignored if the camera was released, a newer wait began, the activity paused or the
            // surface went away.
            if (epoch != cameraGeneration || generation != previewGeneration || !resumed || !surface) return;
            previewTimer.removeCallbacksAndMessages(null); previewReady = true; start.setEnabled(true); swap.setEnabled(true);
            if (phase == Phase.IDLE) status.setText("鏡頭預覽 · 尚未開播");
        });
        // If no frame arrives within 10000 ms for this same camera and wait, the camera is
        // released and a restart is offered.
        previewTimer.postDelayed(() -> { if (epoch == cameraGeneration && generation == previewGeneration && resumed && !previewReady) cameraProblem("尚未收到相機畫面。請確認手機的相機存取已開啟，關閉其他相機 App，再按重新啟動鏡頭。"); }, 10000);
    }

    private void cameraProblem(String message) {
        // Stops any stream, drops the camera so the next attempt builds a fresh one, and shows the
        // retry button.
        stop(message); releaseCamera(); retry.setVisibility(View.VISIBLE); Ui.message(this, message);
    }

    private void startBroadcast() {
        // Without a login the screen switches to the login activity and closes itself.
        if (!resumed || phase != Phase.IDLE) return;
        if (!Session.loggedIn()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        if (!permissions()) { requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 10); return; }
        setupCamera();
        // Broadcasting needs a preview that has already shown a frame; otherwise setupCamera has
        // only begun the preview and the tap does nothing more.
        if (camera == null || !previewReady) return;
        phase = Phase.FETCHING; start.setText("取消開播"); status.setText("正在驗證頻道權限…");
        // The credential reply and the connect timeout both carry this value, and stop bumps it to
        // orphan them.
        int epoch = ++requestGeneration;
        Api.call(this, "/api/owncast/mobile/channels/" + channel.optInt("id") + "/credentials", Api.json(), true, (data, error, code) -> {
            // A reply after pausing, stopping or a newer request is dropped.
            if (!resumed || epoch != requestGeneration || phase != Phase.FETCHING) return;
            if (error != null) { fail(error); return; }
            // If Links.stream cannot build an endpoint from the returned server and key, the
            // attempt fails with an invalid-configuration message.
            String endpoint = Links.stream(data.optString("server"), data.optString("key"));
            if (endpoint == null) { fail("頻道串流設定無效，請聯絡管理員。"); return; }
            try {
                // Fall back to lower video and audio settings when the preferred ones can't be prepared.
                boolean video = camera.prepareVideo(1280, 720, 30, 1_800_000, 2, 90);
                // The fallback tries 640x480 at 24 fps and 900000 bps after the 1280x720, 30 fps,
                // 1800000 bps setup fails.
                if (!video) video = camera.prepareVideo(640, 480, 24, 900_000, 2, 90);
                audioSignal.reset();
                // Audio is only prepared after video succeeds, trying 128000 bps at 48000 Hz, then
                // 96000 bps at 44100 Hz.
                boolean audio = video && camera.prepareAudio(1, 128_000, 48_000, false, false, false);
                if (video && !audio) audio = camera.prepareAudio(1, 96_000, 44_100, false, false, false);
                if (!video || !audio) { fail("手機麥克風無法開始收音，請檢查權限與系統麥克風開關。"); return; }
                // Applies the mute choice made before starting, since preparing audio does not
                // read the flag.
                if (muted) camera.disableAudio(); else camera.enableAudio();
                phase = Phase.CONNECTING; status.setText("正在連接直播伺服器…");
                camera.startStream(endpoint);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // If the server has not confirmed within 25000 ms for this same request, the
                // attempt is abandoned.
                timer.postDelayed(() -> { if (epoch == requestGeneration && phase == Phase.CONNECTING) fail("直播連線逾時，請檢查網路後重試。"); }, 25000);
            } catch (Exception ex) { fail("開播失敗，請停止其他相機程式後再試。"); }
        });
    }

    private void confirmStop() {
        new AlertDialog.Builder(this).setTitle("停止這次直播？")
                .setPositiveButton("停止直播", (d, w) -> stop("直播已停止，可以重新開播。"))
                .setNegativeButton("繼續直播", null).show();
    }

    private void fail(String message) { stop(message); Ui.message(this, message); }
    private void stop(String message) {
        // Bumping the request counter and clearing the timer cancels a pending credential reply,
        // the connect timeout and the tick in one step.
        phase = Phase.IDLE; requestGeneration++; timer.removeCallbacksAndMessages(null);
        audioSignal.reset();
        if (audioStatus != null) audioStatus.setText("收音訊號會在開播後顯示；觀看端請戴耳機或靜音。");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stream errors are ignored so the UI always returns to idle.
        try { if (camera != null) camera.stopStream(); } catch (Exception ignored) {}
        // Start is re-enabled only if the preview still has a frame; the null checks cover calls
        // that run before these views are built.
        if (start != null) { start.setText("開始公開直播"); start.setEnabled(previewReady); } if (status != null) status.setText(message);
    }

    private void releaseCamera() {
        // Bumping both counters makes every callback and timeout from the old camera or preview
        // wait return without acting.
        cameraGeneration++; previewGeneration++; previewReady = false; previewTimer.removeCallbacksAndMessages(null);
        if (preview != null) preview.cancelFirstFrame();
        if (start != null) start.setEnabled(false); if (swap != null) swap.setEnabled(false);
        // The field is cleared before stopping, so nothing below reaches the old camera through
        // the field.
        RtmpCamera2 old = camera; camera = null;
        if (old != null) { try { old.stopStream(); } catch (Exception ignored) {} try { old.stopPreview(); } catch (Exception ignored) {} }
    }
    @Override protected void onResume() { super.onResume(); resumed = true; if (chat != null) chat.onResume(); setupCamera(); }
    /**
     * resumed is cleared first, so camera and network callbacks already queued on the UI thread
     * return without acting.
     */
    @Override protected void onPause() { resumed = false; stop("已離開開播畫面，直播已停止。"); releaseCamera(); if (chat != null) chat.onPause(); super.onPause(); }
    @Override protected void onDestroy() { releaseCamera(); Web.destroy(chat); super.onDestroy(); }
    @Override public void onBackPressed() { requestExit(); }
    private void requestExit() {
        // Leaves at once when idle; otherwise asks before stopping.
        if (phase == Phase.IDLE) finish();
        else new AlertDialog.Builder(this).setTitle("停止直播並離開？")
                .setPositiveButton("停止並離開", (d, w) -> { stop("直播已停止。"); finish(); })
                .setNegativeButton("繼續直播", null).show();
    }
    /**
     * A new surface counts as unusable until surfaceChanged reports a valid, non-zero size.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) { surface = false; }
    /**
     * A 0x0 size or an invalid surface keeps the camera closed.
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { surface = width > 0 && height > 0 && holder.getSurface().isValid(); if (surface) setupCamera(); }
    /**
     * Losing the surface ends any broadcast and releases the camera, because the preview can no
     * longer render.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { surface = false; stop("預覽已關閉，直播已停止。"); releaseCamera(); }
}
