/*
 * Shows either the terms or the privacy policy page in a WebView. Any other policy name closes the
 * screen at once. The WebView's pause and resume follow the activity, and it is torn down in
 * onDestroy.
 */
package com.telrevex.live;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class PolicyActivity extends Activity {
    private WebView web;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        String policy = getIntent().getStringExtra("policy");
        // Only these two names ever reach the URL built below.
        if (!"terms".equals(policy) && !"privacy".equals(policy)) {
            finish();
            return;
        }
        LinearLayout root = Ui.root(this);
        root.addView(Ui.text(this, "terms".equals(policy) ? "服務條款" : "隱私政策", 22, Ui.INK));
        root.addView(Ui.button(this, "返回會員表單", false, this::finish));
        // web is assigned a few lines later, before any click can run this lambda.
        root.addView(Ui.button(this, "重新整理", false, () -> web.reload()));
        web = Web.create(this);
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        web.loadUrl("https://streamhub.example/policy/" + policy + "?popup=1");
    }

    @Override protected void onPause() {
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override protected void onDestroy() {
        Web.destroy(web);
        super.onDestroy();
    }
}
