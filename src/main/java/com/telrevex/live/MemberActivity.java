/*
 * Shows the signed-in member's account page. Each time the screen resumes, it redirects to login
 * if there is no session. Otherwise it renders the cached Session fields, then fetches the profile
 * and renders again on success. If the access token changed during the request, the reply is
 * ignored. A status other than "normal" clears the session and goes to login.
 */
package com.telrevex.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class MemberActivity extends Activity {
    private LinearLayout content;
    private TextView status;

    /**
     * No views are built here; onResume builds them, so the page refreshes on every return.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets render read the registered flag from the latest launch.
        setIntent(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        if (!Session.loggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        render();
        // The token is captured so that a reply arriving after the session changed is discarded.
        String token = Session.access;
        Api.call(this, "/api/user/me", null, true, (data, error, http) -> {
            // A 401 while Session no longer reports a login sends the user back to the login
            // screen.
            if (http == 401 && !Session.loggedIn()) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return;
            }
            if (!token.equals(Session.access)) return;
            if (error != null) {
                status.setText(error);
                return;
            }
            JSONObject user = data.optJSONObject("user");
            if (user == null) {
                status.setText("會員資料讀取失敗，請重新登入。");
                return;
            }
            if (!"normal".equals(user.optString("status"))) {
                Session.clear();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return;
            }
            Session.updateUser(user);
            render();
        });
    }

    private void render() {
        content = Ui.content(this, Ui.root(this));
        Ui.heading(this, content, "STREAM HUB / MEMBER", "我的帳號", Session.nickname);
        content.addView(Ui.text(this, Session.email, 16, Ui.MUTED));
        status = Ui.text(this, Session.creator ?
                "創作者帳號 · 開播仍需綁定啟用中的頻道。" :
                "一般會員 · 可觀看直播；如需開播，請聯絡管理員開通創作者資格。", 15, Ui.MUTED);
        content.addView(status);
        if (getIntent().getBooleanExtra("registered", false)) {
            content.addView(Ui.text(this, "註冊成功，歡迎加入 StreamHub！", 16, Ui.PINK));
        }
        if (Session.creator) {
            content.addView(Ui.button(this, "我的直播工作室", true, () ->
                    startActivity(new Intent(this, StudioActivity.class))));
        }
        content.addView(Ui.button(this, "觀看直播", false, () -> {
            startActivity(new Intent(this, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        }));
        content.addView(Ui.button(this, "修改密碼", false, () ->
                startActivity(new Intent(this, LoginActivity.class)
                        .putExtra("page", 2)
                        .putExtra("email", Session.email))));
        // The button starts with a no-op action and gets its real listener afterwards, because a
        // lambda in its own initializer cannot refer to the logout variable.
        Button logout = Ui.button(this, "登出", false, () -> {});
        logout.setOnClickListener(v -> AuthActions.logout(this, logout));
        content.addView(logout);
    }
}
