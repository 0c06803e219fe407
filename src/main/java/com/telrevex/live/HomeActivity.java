/*
 * Home screen that lists public live rooms with paging, refreshes them every 30 seconds while
 * visible, and links to broadcasting, the account and an about dialog. A generation counter ties
 * each reply to its request: refresh, pause and manual reload all bump it, and `load` drops any
 * reply whose token is stale.
 */
package com.telrevex.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends Activity {
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 30 seconds; `onResume` starts it immediately and `onPause` removes it.
     */
    private final Runnable refresh = new Runnable() { public void run() {
        load(1, ++generation);
        timer.postDelayed(this, 30_000);
    } };
    private LinearLayout rooms; private TextView status; private Button member;
    private int generation; private boolean loading;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout content = Ui.content(this, Ui.root(this));
        Ui.heading(this, content, "MOONLIGHT / LIVE", "喜歡的此刻，一起看",
                "看直播、聊聊天，也讓大家看見你的日常。");
        // Logged-out users go to login first, with the studio extra carried along.
        content.addView(Ui.button(this, "我要開播", true,
                () -> startActivity(new Intent(this, Session.loggedIn() ? StudioActivity.class : LoginActivity.class)
                        .putExtra("studio", true))));
        member = Ui.button(this, "登入／簡易註冊", false,
                () -> startActivity(new Intent(this, Session.loggedIn() ? MemberActivity.class : LoginActivity.class)));
        content.addView(member);
        content.addView(Ui.button(this, "重新整理直播", false, () -> load(1, ++generation)));
        status = Ui.text(this, "正在載入直播頻道…", 14, Ui.MUTED);
        content.addView(status); rooms = Ui.column(this); content.addView(rooms);
        content.addView(Ui.button(this, "關於與使用說明", false, () ->
            new AlertDialog.Builder(this).setTitle("Moonlight Live 0.2.0 測試版").setMessage(
                "Android 8.0 以上。\n\n"
                + "粉絲可直接觀看公開直播，開播後可在聊天室設定暱稱並發言。聊天室暱稱與網站會員名稱分開管理。\n\n"
                + "創作者請使用網站帳號登入。開播需要相機與麥克風權限；離開開播畫面、鎖定螢幕或切到其他 App 會停止直播。\n\n"
                + "帳密、登入憑證與直播金鑰不儲存於手機；App 被系統關閉後需重新登入。\n\n"
                + "影像與聲音會公開傳送到直播頻道。RTMP 開播使用現有 TCP 1935，建議使用可信任網路。"
                + "\n\n串流核心：RootEncoder 2.8.1（Apache 2.0）；聊天室與播放：Owncast。完整授權見 APK 內 assets/。")
                .setPositiveButton("知道了", null).show()));
    }

    @Override protected void onResume() { super.onResume(); member.setText(Session.loggedIn() ? "我的帳號" : "登入／簡易註冊"); timer.post(refresh); }
    /**
     * Bumping the generation here discards replies that arrive after the screen is left.
     */
    @Override protected void onPause() { timer.removeCallbacks(refresh); generation++; loading = false; super.onPause(); }

    private void load(int page, int request) {
        if (page == 1) { loading = true; status.setText("正在更新直播狀態…"); }
        Api.call(this, "/api/owncast/rooms?page=" + page, null, false, (data, error, code) -> {
            // Replies from before a refresh or a pause are ignored.
            if (request != generation) return; loading = false;
            // On error the existing cards stay; page 1 clears them only once a fresh list has
            // arrived.
            if (error != null) { status.setText(error); return; } if (page == 1) rooms.removeAllViews();
            JSONArray list = data.optJSONArray("list"); int total = data.optInt("total");
            status.setText(total == 0 ? "目前沒有公開頻道，稍後再來看看。" : "公開頻道 · " + total + " 個");
            if (list != null) for (int index = 0; index < list.length(); index++) {
                JSONObject item = list.optJSONObject(index); if (item == null) continue;
                LinearLayout card = Ui.card(this, rooms);
                card.addView(Ui.text(this, Ui.state(item.optString("state")), 13, Ui.PINK));
                card.addView(Ui.text(this, item.optString("title"), 22, Ui.INK));
                card.addView(Ui.text(this, item.optString("description"), 15, Ui.MUTED));
                card.addView(Ui.text(this, item.optInt("viewer_count") + " 人正在觀看", 13, Ui.MUTED));
                card.addView(Ui.button(this, "進入直播與聊天室", true,
                        () -> startActivity(new Intent(this, WatchActivity.class).putExtra("slug", item.optString("slug")))));
            }
            // More pages exist while page_size times page is below total: with size 24 and total
            // 30, page 1 shows the button (24 < 30) and page 2 does not (48 ≥ 30). The listener is
            // set after creation because the lambda needs the button itself.
            if (data.optInt("page_size", 24) * page < total) { Button more = Ui.button(this, "載入更多", false, () -> {});
                // The button removes itself, and the next page keeps the same token, so a refresh
                // in between drops the appended page.
                more.setOnClickListener(view -> { rooms.removeView(more); load(page + 1, request); }); rooms.addView(more); }
        });
    }
}
