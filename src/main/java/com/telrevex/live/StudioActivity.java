/*
 * Shows the creator's channels as cards in a paged list fetched from the mobile channels endpoint.
 * Enabled channels can open the broadcast screen, and any channel can have its title, description
 * and chat switch edited in a dialog. Every resume either sends a logged-out user to login or
 * reloads page 1. A 401 from any request does the same. Later pages are appended under earlier
 * ones, with a load-more button while rows remain.
 */
package com.telrevex.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudioActivity extends Activity {
    private LinearLayout channels;
    private TextView status;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout content = Ui.content(this, Ui.root(this));
        Ui.heading(this, content, "CREATOR STUDIO", "我的直播工作室", "選擇你的頻道，準備好就開播。");
        status = Ui.text(this, "正在載入你的頻道…", 15, Ui.MUTED); content.addView(status);
        channels = Ui.column(this); content.addView(channels);
        content.addView(Ui.button(this, "重新整理", false, () -> load(1)));
        // Reuses the login screen with page extra 2 and the stored email filled in.
        content.addView(Ui.button(this, "修改密碼", false, () -> startActivity(new Intent(this, LoginActivity.class).putExtra("page", 2).putExtra("email", Session.email))));
        // The button is created first and its listener set afterwards, because the lambda needs
        // the button itself and cannot refer to it inside its own initializer.
        Button logout = Ui.button(this, "登出", false, () -> {}); logout.setOnClickListener(v -> AuthActions.logout(this, logout)); content.addView(logout);
    }
    /**
     * Reloading on every resume means edits or broadcasts made elsewhere show up on return.
     */
    @Override protected void onResume() { super.onResume(); if (!Session.loggedIn()) relogin(); else load(1); }
    /**
     * Finishing removes this screen from the back stack, so Back from login does not return to a
     * studio with no session.
     */
    private void relogin() { startActivity(new Intent(this, LoginActivity.class).putExtra("studio", true)); finish(); }
    private void load(int page) {
        Api.call(this, "/api/owncast/mobile/channels?page=" + page, null, true, (data, error, code) -> {
            // The 401 check runs before the error check so expired sessions go to login rather
            // than showing an error. Only page 1 clears the list, and later pages append.
            if (code == 401) { relogin(); return; } if (error != null) { status.setText(error); return; } if (page == 1) channels.removeAllViews();
            status.setText(data.optInt("total") == 0 ? "尚未綁定直播頻道，請聯絡網站管理員開通。" : "頻道設定只會影響你自己的直播。");
            JSONArray rows = data.optJSONArray("list"); if (rows == null) return;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject channel = rows.optJSONObject(i); if (channel == null) continue;
                LinearLayout card = Ui.card(this, channels); card.addView(Ui.text(this, channel.optString("title"), 23, Ui.INK)); card.addView(Ui.text(this, Ui.state(channel.optString("state")), 14, Ui.PINK));
                if (channel.optBoolean("enabled")) {
                    Button action = Ui.button(this, "進入手機開播", true, () -> {
                        // The channel is handed over as its JSON string in the extra.
                        Runnable open = () -> startActivity(new Intent(this, BroadcastActivity.class).putExtra("channel", channel.toString()));
                        // A channel already live elsewhere needs confirmation to avoid two concurrent streams
                        if ("live".equals(channel.optString("state"))) new AlertDialog.Builder(this).setTitle("頻道正在直播").setMessage("請先停止其他裝置的直播，避免同時推流造成中斷。").setPositiveButton("已停止，繼續", (d, w) -> open.run()).setNegativeButton("取消", null).show(); else open.run();
                    }); card.addView(action);
                } else card.addView(Ui.text(this, "頻道已停用，請聯絡管理員。", 14, Ui.MUTED));
                // Editing stays available even for disabled channels.
                card.addView(Ui.button(this, "修改標題與聊天室設定", false, () -> edit(channel)));
            }
            // With the default page size 20 and total 45, pages 1 and 2 add a load-more button (20
            // < 45, 40 < 45) but page 3 does not (60 ≥ 45). The button removes itself first, so it
            // never stays in the middle of the list.
            if (data.optInt("page_size", 20) * page < data.optInt("total")) { Button more = Ui.button(this, "載入更多", false, () -> {}); more.setOnClickListener(v -> { channels.removeView(more); load(page + 1); }); channels.addView(more); }
        });
    }
    private void edit(JSONObject channel) {
        LinearLayout form = Ui.column(this); int pad = Ui.dp(this, 22); form.setPadding(pad, pad, pad, pad);
        EditText title = Ui.input(this, form, "直播標題", InputType.TYPE_CLASS_TEXT); title.setText(channel.optString("title"));
        EditText description = Ui.input(this, form, "直播簡介", InputType.TYPE_CLASS_TEXT); description.setSingleLine(false); description.setText(channel.optString("description"));
        Switch chat = new Switch(this); chat.setText("開放聊天室"); chat.setChecked(channel.optBoolean("chat_enabled")); chat.setMinHeight(Ui.dp(this, 52)); form.addView(chat);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("頻道設定").setView(form).setPositiveButton("儲存", null).setNegativeButton("取消", null).create();
        // Replace the positive button's handler so the dialog stays open while validating and saving
        dialog.setOnShowListener(show -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The title is checked after trimming, but the untrimmed text is what gets sent.
            if (title.getText().toString().trim().isEmpty()) { title.setError("請輸入直播標題"); return; }
            // Saving is disabled while the request runs to block duplicate submissions, and it is
            // re-enabled when the callback arrives.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // The chat switch is sent as the string "1" or "0".
            Api.call(this, "/api/owncast/mobile/channels/" + channel.optInt("id") + "/settings", Api.json("title", title.getText().toString(), "description", description.getText().toString(), "chat_enabled", chat.isChecked() ? "1" : "0"), true, (data, error, code) -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                // On error the dialog stays open with a toast so the user can retry. On success it
                // closes and page 1 is reloaded to show the new settings.
                if (code == 401) { dialog.dismiss(); relogin(); return; } if (error != null) { Ui.message(this, error); return; } dialog.dismiss(); load(1);
            });
        }));
        dialog.show();
    }
}
