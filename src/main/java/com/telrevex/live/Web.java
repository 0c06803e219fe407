package com.telrevex.live;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

final class Web {
    /**
     * The channel's player and chat pages need JavaScript and DOM storage.
     */
    static WebView create(Activity activity) {
        WebView web = new WebView(activity);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        return web;
    }

    /**
     * Accepts null, because a screen that finished early never made its view.
     */
    static void destroy(WebView web) {
        if (web == null) return;
        if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
        web.destroy();
    }
}
