/*
 * Runs the account screens end to end against the ApiServer test server. Each test builds
 * activities with Robolectric, types into EditText fields by position and clicks views by their
 * visible text through Screens. It then waits with Screens.await until replies from worker threads
 * reach the main looper. Emailed codes are read back from the server's outbox file. Moves between
 * screens are checked by reading the started intent and building the next activity from it. Some
 * tests call ApiServer.start after signing in, or stop the server, and then assert how the screen
 * treats the session.
 */
package com.telrevex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServer;

/** Log in, register, reset, my account, log out, terms and privacy, session expiry. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Runs before every test, so each test starts with a started server and a cleared Session and
     * inherits no login.
     */
    @Before public void server() { Screens.server(); }

    /**
     * The page extra selects the form. These tests use 0 for log in, 1 for register and 2 for
     * reset, as their steps show. The first EditText is the email field on each of them.
     */
    private static LoginActivity page(int page, String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("page", page)).setup().get();
        Screens.all(login, EditText.class).get(0).setText(email);
        return login;
    }

    /** Sends a code from the page and reads it from the stand-in's outbox. */
    private static String code(LoginActivity login, String email, String event) throws Exception {
        // The wait for 驗證碼已寄出 ensures the server has answered the send before the outbox is read.
        Screens.click(login, "取得驗證碼");
        Screens.await(() -> Screens.texts(login).contains("驗證碼已寄出"));
        String found = null;
        // Matching lines start with the email and the event name, and the code is the word after
        // the last space. The last matching line wins, so a newer code replaces an older one. The
        // method returns null when nothing matches.
        for (String line : Files.readAllLines(Paths.get(ApiServer.OUTBOX), StandardCharsets.UTF_8))
            if (line.startsWith(email + " " + event + " ")) found = line.substring(line.lastIndexOf(' ') + 1);
        return found;
    }

    /**
     * Asserts the class of the activity the screen started. It builds that activity from the same
     * intent, so the intent's extras reach it.
     */
    private static Activity next(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Input 1 is the password field, and the test first checks that it is masked.
     */
    @Test public void logInOpensMyAccountAndAFailedLoginClearsThePassword() {
        LoginActivity login = page(0, "fan@moonlight.example");
        List<EditText> inputs = Screens.all(login, EditText.class);
        assertTrue(inputs.get(1).getTransformationMethod() instanceof PasswordTransformationMethod);
        inputs.get(1).setText("not-the-password");
        Screens.click(login, "登入");
        // A wrong password shows the server's message and empties only the password field, so the
        // retry types just the password.
        Screens.await(() -> Screens.texts(login).contains("Email 或密碼錯誤。"));
        assertEquals("", inputs.get(1).getText().toString());
        inputs.get(1).setText("fan123456");
        Screens.click(login, "登入");
        // Finishing the login screen marks success. The member screen then shows the nickname the
        // server holds.
        Screens.await(login::isFinishing);
        Activity member = next(login, MemberActivity.class);
        assertTrue(Screens.texts(member).contains("星星粉"));
    }

    /**
     * Field indexes on the register page are 1 code, 2 nickname, 3 password and 4 confirm. The
     * nickname is left empty on the first attempt, so the local check stops the request and
     * Session stays logged out.
     */
    @Test public void registerWithAnEmailedCodeLogsInAndABlankFieldSendsNothing() throws Exception {
        String email = "newfan@moonlight.example";
        LoginActivity login = page(1, email);
        List<EditText> inputs = Screens.all(login, EditText.class);
        inputs.get(1).setText(code(login, email, "register"));
        inputs.get(3).setText("secret12");
        inputs.get(4).setText("secret12");
        Screens.click(login, "女生");
        Screens.click(login, "選擇出生日期（需年滿 18 歲）");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so this picks 31 January 2000, which is well past
        // the age limit.
        picker.updateDate(2000, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Screens.click only clicks, so the two required boxes are found by their exact text and
        // checked directly.
        Screens.find(login.getWindow().getDecorView(), CheckBox.class, "我已閱讀並同意服務條款（必填）").setChecked(true);
        Screens.find(login.getWindow().getDecorView(), CheckBox.class, "我已閱讀並同意隱私政策（必填）").setChecked(true);
        Screens.click(login, "註冊並登入");
        assertTrue(Screens.texts(login).contains("暱稱需為 2–50 個字。"));
        assertFalse(Session.loggedIn());
        inputs.get(2).setText("新朋友");
        Screens.click(login, "註冊並登入");
        Screens.await(login::isFinishing);
        assertTrue(Screens.texts(next(login, MemberActivity.class)).contains("註冊成功"));
    }

    @Test public void resetPasswordConfirmsAndOnlyTheNewPasswordWorks() throws Exception {
        String email = "fan@moonlight.example";
        LoginActivity login = page(2, email);
        List<EditText> inputs = Screens.all(login, EditText.class);
        // On the reset page, index 1 is the code and indexes 2 and 3 are the new password and its
        // confirmation. Pressing the dialog's positive button is what sends the change.
        inputs.get(1).setText(code(login, email, "password_reset"));
        inputs.get(2).setText("newpass99");
        inputs.get(3).setText("newpass99");
        Screens.click(login, "確認修改密碼");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.await(() -> Screens.texts(login).contains("密碼已修改，請使用新密碼登入。"));
        // After the reset the login page is shown again. The old password now fails, and
        // Screens.signIn proves the new one works.
        assertTrue(Screens.texts(login).contains("歡迎回來"));
        Screens.all(login, EditText.class).get(1).setText("fan123456");
        Screens.click(login, "登入");
        Screens.await(() -> Screens.texts(login).contains("Email 或密碼錯誤。"));
        Screens.signIn(email, "newpass99");
    }

    @Test public void myAccountRefreshesFromTheServerAndAnAccountNotNormalLogsOut() {
        Screens.signIn("fan@moonlight.example", "fan123456");
        // A stale nickname is set locally and must be replaced by the server's value once the
        // member screen loads. This plain member sees no studio entry.
        Session.nickname = "舊暱稱";
        Activity member = Robolectric.buildActivity(MemberActivity.class).setup().get();
        Screens.await(() -> Screens.texts(member).contains("星星粉"));
        assertFalse(Screens.texts(member).contains("我的直播工作室"));

        // An account the server reports as not normal makes the member screen clear the session
        // and open login.
        Screens.signIn("paused@moonlight.example", "paused123");
        Activity paused = Robolectric.buildActivity(MemberActivity.class).setup().get();
        Screens.await(paused::isFinishing);
        assertFalse(Session.loggedIn());
        next(paused, LoginActivity.class);
    }

    @Test public void logOutClearsTheSessionAndOfflineOnlyThisPhoneClearsIt() {
        Screens.signIn("creator@moonlight.example", "creator123");
        Activity member = Robolectric.buildActivity(MemberActivity.class).setup().get();
        Screens.await(() -> Screens.texts(member).contains("我的直播工作室"));
        Screens.click(member, "登出");
        Screens.await(member::isFinishing);
        assertFalse(Session.loggedIn());
        next(member, HomeActivity.class);

        Screens.signIn("creator@moonlight.example", "creator123");
        Activity offline = Robolectric.buildActivity(MemberActivity.class).setup().get();
        // With the server stopped, logging out shows a dialog and keeps the session. Only the
        // neutral button clears it on this phone. The finally block starts the server again for
        // the tests that follow.
        ApiServer.stop();
        try {
            Screens.click(offline, "登出");
            Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertTrue(Session.loggedIn());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            Screens.await(() -> !Session.loggedIn());
        } finally { Screens.server(); }
    }

    @Test public void aSessionTheServerEndedSendsTheScreenToLogin() throws Exception {
        Screens.signIn("fan@moonlight.example", "fan123456");
        // Calling ApiServer.start after signing in makes the member screen finish, clear the
        // session and open login.
        ApiServer.start();
        Activity member = Robolectric.buildActivity(MemberActivity.class).setup().get();
        Screens.await(member::isFinishing);
        assertFalse(Session.loggedIn());
        next(member, LoginActivity.class);
    }

    @Test public void policyLoadsTermsOrPrivacyAndClosesForAnyOtherName() {
        Activity terms = Robolectric.buildActivity(PolicyActivity.class, new Intent().putExtra("policy", "privacy")).setup().get();
        // Screens.find with null text returns the last WebView in the tree, which is the page this
        // screen loads. A policy name other than terms or privacy, such as about, finishes the
        // screen during setup.
        assertEquals("https://streamhub.example/policy/privacy?popup=1",
                shadowOf(Screens.find(terms.getWindow().getDecorView(), android.webkit.WebView.class, null)).getLastLoadedUrl());
        assertTrue(Robolectric.buildActivity(PolicyActivity.class, new Intent().putExtra("policy", "about")).setup().get().isFinishing());
    }
}
