/*
 * Runs the phone broadcast screen as the studio opens it. Robolectric's ShadowAudioRecord feeds a
 * steady 16-bit level, so the microphone meter has a signal. Each test signs in as the creator,
 * taps 進入手機開播 in the studio and builds BroadcastActivity from the intent that tap started. Live
 * state is checked against the server's status endpoint. The main looper is advanced a whole
 * second at a time so the timer and the meter update.
 */
package com.telrevex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.ApiServer;

/** Broadcast from the phone camera, opened from the studio as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    /**
     * The test writes this level and the audio source reads it. volatile makes a change visible to
     * whichever thread calls the source.
     */
    private static volatile short level = 10_000;

    @Before public void server() {
        Screens.server();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] pcm, int offset, int size, boolean blocking) {
                // Writes every whole 16-bit sample as level, low byte first, and leaves an odd
                // trailing byte untouched. It reports the full size as read.
                for (int i = offset; i + 1 < offset + size; i += 2) { pcm[i] = (byte) level; pcm[i + 1] = (byte) (level >> 8); }
                return size;
            }
        });
    }

    /**
     * level is static, so it is restored after each test, including those that silenced it.
     */
    @After public void silence() { level = 10_000; }

    /** The broadcast screen as the studio's 進入手機開播 opens it, for the creator's enabled channel. */
    private static ActivityController<BroadcastActivity> open(boolean permitted) {
        // Permissions are granted only when asked for, which lets deniedPermissionsOfferARetry see
        // the screen without them.
        if (permitted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Screens.signIn("creator@moonlight.example", "creator123");
        Activity studio = Robolectric.buildActivity(StudioActivity.class).setup().get();
        Screens.await(() -> Screens.texts(studio).contains("進入手機開播"));
        Screens.click(studio, "進入手機開播");
        // Returns the controller rather than the activity, so a test can drive lifecycle steps
        // such as pause.
        return Robolectric.buildActivity(BroadcastActivity.class, shadowOf(studio).getNextStartedActivity()).setup();
    }

    /**
     * Presses a button on the screen, then the given button of the confirm dialog that press
     * opened.
     */
    private static void tap(Activity activity, String button, int dialogButton) {
        Screens.click(activity, button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(dialogButton).performClick();
    }

    /**
     * Moves the main looper clock forward one second and runs the tasks that come due.
     */
    private static void second() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    /** The channel's state as the server tells it, or the error that kept it from telling. */
    private static String state() {
        // Any failure returns the exception text instead of throwing. A comparison with live or
        // offline then fails, or keeps await polling.
        try (InputStream input = new URL(Api.SITE + "/api/owncast/channels/moon-cafe/status").openStream()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString("state");
        } catch (Exception e) { return e.toString(); }
    }

    @Test public void goLiveShowsTheTimerMicAndSignalThenStops() throws Exception {
        BroadcastActivity broadcast = open(true).get();
        Screens.await(() -> Screens.texts(broadcast).contains("鏡頭預覽 · 尚未開播"));
        tap(broadcast, "開始公開直播", AlertDialog.BUTTON_POSITIVE);
        Screens.await(() -> Screens.texts(broadcast).contains("● 直播中  00:00"));
        assertEquals("live", state());
        // The sleeps give the audio source time to produce samples before each second() tick reads
        // the meter. After level drops to 0, two ticks pass before 偏低 appears.
        Thread.sleep(300);
        second();
        assertTrue(Screens.texts(broadcast).contains("收音訊號：正常"));
        level = 0;
        Thread.sleep(100);
        second();
        Thread.sleep(300);
        second();
        assertTrue(Screens.texts(broadcast).contains("收音訊號：偏低"));
        // Tapping the microphone button mutes the stream. The status line then reports the
        // microphone as off instead of giving a level.
        Screens.click(broadcast, "麥克風：開");
        second();
        assertTrue(Screens.texts(broadcast).contains("· 已靜音\n收音訊號：麥克風已關閉"));
        tap(broadcast, "停止直播", AlertDialog.BUTTON_POSITIVE);
        Screens.await(() -> Screens.texts(broadcast).contains("直播已停止，可以重新開播。\n"));
        Screens.await(() -> "offline".equals(state()));
    }

    @Test public void deniedPermissionsOfferARetry() {
        BroadcastActivity broadcast = open(false).get();
        // Delivers a denial of both permissions straight to the result callback, as the system
        // would after its prompt.
        broadcast.onRequestPermissionsResult(10, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        String texts = Screens.texts(broadcast);
        assertTrue(texts.contains("需要相機與麥克風權限才能開播。"));
        assertTrue(texts.contains("重新啟動鏡頭"));
    }

    @Test public void anEndedSessionKeepsTheScreenIdle() throws Exception {
        BroadcastActivity broadcast = open(true).get();
        Screens.await(() -> Screens.texts(broadcast).contains("鏡頭預覽 · 尚未開播"));
        // Starting the server again after sign-in makes the start request come back as an expired
        // login. The screen stays idle and the channel stays offline.
        ApiServer.start();
        tap(broadcast, "開始公開直播", AlertDialog.BUTTON_POSITIVE);
        Screens.await(() -> Screens.texts(broadcast).contains("登入已過期，請重新登入。"));
        assertTrue(Screens.texts(broadcast).contains("開始公開直播"));
        assertEquals("offline", state());
    }

    @Test public void leavingTheScreenStopsTheStream() throws Exception {
        ActivityController<BroadcastActivity> controller = open(true);
        Screens.await(() -> Screens.texts(controller.get()).contains("鏡頭預覽 · 尚未開播"));
        tap(controller.get(), "開始公開直播", AlertDialog.BUTTON_POSITIVE);
        Screens.await(() -> Screens.texts(controller.get()).contains("● 直播中"));
        // Pausing alone, with no stop or destroy, is enough to end the stream and set the channel
        // offline.
        controller.pause();
        assertTrue(Screens.texts(controller.get()).contains("已離開開播畫面，直播已停止。"));
        Screens.await(() -> "offline".equals(state()));
    }
}
