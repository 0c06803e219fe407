/*
 * Tests the creator studio after logging in through the login screen. Covered here are the path
 * from home to the studio, a member with no channel, the settings dialog and its title check, and
 * a session the server ended. Screens.stream makes a channel live, and the studio's own list and
 * the home list are read back to confirm saved changes.
 */
package com.telrevex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.net.Socket;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;

/** The creator studio and channel settings. */
@RunWith(RobolectricTestRunner.class)
public class StudioTest {
    @Before public void server() { Screens.server(); }

    /**
     * Waits until the loading text 正在載入你的頻道… is gone, so callers read the loaded channel list.
     */
    private static Activity studio() {
        Activity studio = Robolectric.buildActivity(StudioActivity.class).setup().get();
        Screens.await(() -> !Screens.texts(studio).contains("正在載入你的頻道…"));
        return studio;
    }

    @Test public void goLiveFromHomeLogsACreatorIntoTheStudio() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.click(home, "我要開播");
        // 我要開播 on home opens login. A creator's login then starts StudioActivity, not the member
        // screen.
        LoginActivity login = Screens.signIn(shadowOf(home).getNextStartedActivity(), "creator@moonlight.example", "creator123");
        assertEquals(StudioActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        try (Socket live = Screens.stream("moonkey123")) {
            Activity studio = studio();
            String texts = Screens.texts(studio);
            // The channel with an open ingest shows as live with its phone-broadcast button. The
            // disabled channel shows as offline with a note to contact an administrator.
            assertTrue(texts.contains("月光咖啡館\n● 正在直播\n進入手機開播"));
            assertTrue(texts.contains("舊頻道\n尚未開播\n頻道已停用，請聯絡管理員。"));
            Screens.click(studio, "進入手機開播");
            // When the channel is already live, tapping 進入手機開播 only shows a dialog titled 頻道正在直播.
            assertEquals("頻道正在直播", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
    }

    @Test public void aPlainMemberHasNoChannel() {
        Screens.signIn("fan@moonlight.example", "fan123456");
        assertTrue(Screens.texts(studio()).contains("尚未綁定直播頻道"));
    }

    @Test public void settingsNeedATitleAndASaveShowsEverywhere() {
        Screens.signIn("creator@moonlight.example", "creator123");
        Activity studio = studio();
        // Only Buttons are searched here, not every TextView, and the first one with the settings
        // text is clicked.
        Screens.all(studio, Button.class).stream().filter(b -> b.getText().toString().equals("修改標題與聊天室設定")).findFirst().get().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = Screens.all(dialog.getWindow().getDecorView(), EditText.class);
        // A blank title sets an error on the field and keeps the dialog open. A valid title is
        // saved and appears in the studio and on a newly built home screen.
        fields.get(0).setText("  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(fields.get(0).getError());
        assertTrue(dialog.isShowing());
        fields.get(0).setText("月光咖啡館 二店");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.await(() -> Screens.texts(studio).contains("月光咖啡館 二店"));
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.await(() -> Screens.texts(home).contains("月光咖啡館 二店"));
    }

    @Test public void anEndedSessionSendsTheStudioToLogin() throws Exception {
        Screens.signIn("creator@moonlight.example", "creator123");
        // After the server is started again, the studio finishes and opens login with the studio
        // extra set to true.
        ApiServer.start();
        Activity studio = Robolectric.buildActivity(StudioActivity.class).setup().get();
        Screens.await(studio::isFinishing);
        Intent next = shadowOf(studio).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("studio", false));
    }
}
