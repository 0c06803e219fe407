/*
 * Plays one channel's video and chat in two WebViews while polling the public status endpoint
 * every 20 seconds. Polling runs only between onResume and onPause, and the active flag drops late
 * responses. Each status response sets the title and viewer text, hides and blanks both views when
 * offline, and otherwise loads the video and chat URLs that pass Links.trustedWeb. Loaded URLs are
 * cached so an unchanged page is not reloaded.
 */
package com.telrevex.live;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WatchActivity extends Activity {
    private String slug;
    private WebView video, chat;
    private TextView title, status;
    /**
     * These hold the URLs currently loaded. An empty string forces the next poll to load again.
     */
    private String videoUrl = "", chatUrl = "";
    /**
     * This is true only between onResume and onPause.
     */
    private boolean active;
    private final Handler timer = new Handler(Looper.getMainLooper());
    // Refreshes the channel status every 20 seconds while the screen is visible
    private final Runnable poll = new Runnable() { @Override public void run() { load(); timer.postDelayed(this, 20000); } };
    @Override public void onCreate(Bundle state) {
        // The screen closes at once, before any views are built, when Links.watch yields null for
        // the slug.
        super.onCreate(state); slug = getIntent().getStringExtra("slug"); if (Links.watch(slug) == null) { finish(); return; }
        LinearLayout root = Ui.root(this); LinearLayout actions = new LinearLayout(this);
        // Refresh clears both cached URLs so the next status response reloads the two pages even
        // if they are unchanged.
        Button back = Ui.button(this, "‹ 直播列表", false, this::finish), refresh = Ui.button(this, "重新整理", false, () -> { videoUrl = ""; chatUrl = ""; load(); });
        actions.addView(back, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1)); actions.addView(refresh, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1)); root.addView(actions);
        title = Ui.text(this, "直播與聊天室", 21, Ui.INK); root.addView(title); status = Ui.text(this, "正在確認直播狀態…", 14, Ui.PINK); root.addView(status);
        video = Web.create(this); root.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); TextView chatTitle = Ui.text(this, "聊天室 · 開播後可設定暱稱並發言", 13, Ui.MUTED); root.addView(chatTitle); chat = Web.create(this); root.addView(chat, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Both views stay hidden until a status response shows them.
        video.setVisibility(android.view.View.GONE); chat.setVisibility(android.view.View.GONE);
    }
    private void load() {
        Api.call(this, "/api/owncast/channels/" + slug + "/status", null, false, (data, error, code) -> {
            // Responses that arrive after onPause are ignored so they cannot reload the blanked
            // player.
            if (!active) return; if (error != null) { status.setText(error); return; }
            title.setText(data.optString("title")); String state = data.optString("state");
            status.setText(Ui.state(state) + ("live".equals(state) ? " · " + data.optInt("viewer_count") + " 人觀看" : " · 開播後會自動更新"));
            // Offline blanks both pages and clears the caches, so they reload fully when the
            // channel goes live again.
            if ("offline".equals(state)) { video.loadUrl("about:blank"); chat.loadUrl("about:blank"); videoUrl = chatUrl = ""; video.setVisibility(android.view.View.GONE); chat.setVisibility(android.view.View.GONE); return; }
            String nextVideo = data.optString("video_url"), nextChat = data.optString("chat_url");
            // The video reloads only when its URL changes, so each poll does not restart playback.
            // A URL that fails the check leaves the view as it was.
            if (Links.trustedWeb(nextVideo)) { video.setVisibility(android.view.View.VISIBLE); if (!nextVideo.equals(videoUrl)) { video.loadUrl(nextVideo); videoUrl = nextVideo; } }
            // Chat is shown only when it is enabled and its URL passes the check, and otherwise it
            // is blanked and hidden.
            if (data.optBoolean("chat_enabled") && Links.trustedWeb(nextChat)) { chat.setVisibility(android.view.View.VISIBLE); if (!nextChat.equals(chatUrl)) { chat.loadUrl(nextChat); chatUrl = nextChat; } }
            else { chat.loadUrl("about:blank"); chatUrl = ""; chat.setVisibility(android.view.View.GONE); }
        });
    }
    // The player is unloaded in the background so playback stops; the next poll reloads it
    @Override protected void onPause() { active = false; timer.removeCallbacks(poll); if (video != null) { video.loadUrl("about:blank"); videoUrl = ""; video.onPause(); } if (chat != null) chat.onPause(); super.onPause(); }
    /**
     * Posting poll runs it right away, and it then reschedules itself every 20 seconds until
     * onPause removes it.
     */
    @Override protected void onResume() { super.onResume(); active = true; if (video != null) video.onResume(); if (chat != null) chat.onResume(); timer.post(poll); }
    /**
     * Both WebViews are handed to Web.destroy when the activity ends.
     */
    @Override protected void onDestroy() { Web.destroy(video); Web.destroy(chat); super.onDestroy(); }
}
