/*
 * Covers the public screens: the paged channel list on home, the About dialog and the watch
 * screen. On the watch screen, the player and chat WebViews follow the channel's live state.
 * Channels are made live by keeping ingest sockets from Screens.stream open.
 */
package com.telrevex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.net.Socket;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Browse public channels, About, and watch a channel. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Before public void server() { Screens.server(); }

    @Test public void homeListsTheRoomsAndLoadsMorePages() {
        // A page size of 2 makes the three public rooms span two pages. The finally block clears
        // the property so other tests get the default.
        System.setProperty("standin.roomsPageSize", "2");
        try {
            Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            Screens.await(() -> Screens.texts(home).contains("公開頻道 · 3 個"));
            assertTrue(Screens.texts(home).contains("星空花園"));
            assertFalse(Screens.texts(home).contains("深夜電台"));
            Screens.click(home, "載入更多");
            Screens.await(() -> Screens.texts(home).contains("深夜電台"));
            assertTrue(Screens.texts(home).contains("月光咖啡館"));
            // Once the second page has loaded no rooms remain, so the 載入更多 button is no longer
            // visible.
            assertFalse(Screens.texts(home).contains("載入更多"));
        } finally { System.clearProperty("standin.roomsPageSize"); }
    }

    @Test public void aboutShowsItsDialog() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.click(home, "關於與使用說明");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Android 8.0 以上"));
    }

    /**
     * Waits for the given status text and returns the WebViews in tree order, with the player
     * first and the chat second.
     */
    private static List<WebView> watch(String slug, String state) {
        Activity watch = Robolectric.buildActivity(WatchActivity.class, new Intent().putExtra("slug", slug)).setup().get();
        Screens.await(() -> Screens.texts(watch).contains(state));
        return Screens.all(watch, WebView.class);
    }

    @Test public void watchShowsOfflineThenTheLivePlayerAndChatAsTheChannelSets() throws Exception {
        List<WebView> offline = watch("moon-cafe", "尚未開播");
        // While the channel is offline, both the player and the chat are hidden.
        assertEquals(View.GONE, offline.get(0).getVisibility());
        assertEquals(View.GONE, offline.get(1).getVisibility());
        // Both sockets stay open for the whole block, so both channels are live. star-garden is
        // live with its chat off, so its chat view stays GONE.
        try (Socket moon = Screens.stream("moonkey123"); Socket star = Screens.stream("starkey789")) {
            List<WebView> live = watch("moon-cafe", "● 正在直播 · 12 人觀看");
            assertEquals("https://live.streamhub.example/moon-cafe/embed/video", shadowOf(live.get(0)).getLastLoadedUrl());
            assertEquals("https://live.streamhub.example/moon-cafe/embed/chat", shadowOf(live.get(1)).getLastLoadedUrl());
            assertEquals(View.VISIBLE, live.get(1).getVisibility());
            List<WebView> noChat = watch("star-garden", "● 正在直播");
            assertEquals(View.VISIBLE, noChat.get(0).getVisibility());
            assertEquals(View.GONE, noChat.get(1).getVisibility());
        }
    }

    @Test public void aBadSlugClosesTheWatchScreen() {
        // A slug with a space and capital letters is refused, and the screen finishes during
        // setup.
        assertTrue(Robolectric.buildActivity(WatchActivity.class, new Intent().putExtra("slug", "Bad Slug")).setup().get().isFinishing());
    }
}
