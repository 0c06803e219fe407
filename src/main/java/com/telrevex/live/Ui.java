/*
 * Builds every screen's views in code with one shared palette and dp-based sizing. root makes a
 * vertical layout the activity's content view and pads it by the system window insets. content
 * then adds a padded, scrollable column that fills the remaining height. The other helpers create
 * text, heading, button, card and input views. Card and input attach themselves to the given
 * parent, while text and button return views for the caller to add.
 */
package com.telrevex.live;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class Ui {
    static final int PINK = Color.rgb(222, 71, 124);
    static final int INK = Color.rgb(46, 33, 44);
    static final int MUTED = Color.rgb(116, 96, 111);
    /**
     * Converts dp to pixels, rounded to the nearest pixel. For example, at density 2.75, 20 dp
     * gives 20 × 2.75 + 0.5 = 55.5, truncated to 55.
     */
    static int dp(Activity activity, int value) { return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f); }
    static LinearLayout root(Activity activity) {
        LinearLayout layout = column(activity); layout.setBackgroundColor(Color.rgb(255, 248, 251));
        layout.setFitsSystemWindows(true);
        // The insets become padding on the root and are then consumed, so children do not apply
        // them a second time.
        layout.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets.consumeSystemWindowInsets(); });
        // Requesting insets after setContentView makes the listener run for the now-attached view.
        activity.setContentView(layout); layout.requestApplyInsets(); return layout;
    }
    static LinearLayout column(Activity activity) { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    static LinearLayout content(Activity activity, LinearLayout root) {
        ScrollView scroll = new ScrollView(activity); LinearLayout content = column(activity);
        // Zero height with weight 1 lets the scroll view take all of the root's leftover height
        // below any views added before it.
        int pad = dp(activity, 20); content.setPadding(pad, pad, pad, pad); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); return content;
    }
    static TextView text(Activity activity, String value, int sp, int color) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setPadding(0, dp(activity, 6), 0, dp(activity, 6)); return view;
    }
    static void heading(Activity activity, LinearLayout parent, String eyebrow, String title, String detail) {
        parent.addView(text(activity, eyebrow, 13, PINK)); TextView heading = text(activity, title, 28, INK); heading.setTypeface(null, Typeface.BOLD); parent.addView(heading);
        // An empty detail adds no line at all.
        if (!detail.isEmpty()) parent.addView(text(activity, detail, 15, MUTED));
    }
    /**
     * Clicks run action. Callers that call setOnClickListener later replace this wiring entirely.
     */
    static Button button(Activity activity, String value, boolean primary, Runnable action) {
        Button button = new Button(activity); button.setText(value); button.setTextSize(16); button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : PINK); button.setMinHeight(dp(activity, 52));
        // Primary buttons are filled pink with white text, and secondary ones are white with a
        // light border and pink text.
        GradientDrawable shape = new GradientDrawable(); shape.setColor(primary ? PINK : Color.WHITE); shape.setCornerRadius(dp(activity, 16)); shape.setStroke(dp(activity, 1), primary ? PINK : 0xFFF0D5E0); button.setBackground(shape);
        // Every button has a fixed 54 dp height and a 12 dp gap above it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 54)); params.topMargin = dp(activity, 12); button.setLayoutParams(params); button.setOnClickListener(view -> action.run()); return button;
    }
    static LinearLayout card(Activity activity, LinearLayout parent) {
        LinearLayout card = column(activity); int pad = dp(activity, 18); card.setPadding(pad, pad, pad, pad);
        GradientDrawable shape = new GradientDrawable(); shape.setColor(Color.WHITE); shape.setCornerRadius(dp(activity, 20)); shape.setStroke(dp(activity, 1), 0xFFF0DDE5); card.setBackground(shape);
        // The card is already attached to parent when returned, so callers only fill it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.topMargin = dp(activity, 16); parent.addView(card, params); return card;
    }
    static EditText input(Activity activity, LinearLayout parent, String label, int type) {
        // The label is added above the field, and fields start single-line.
        parent.addView(text(activity, label, 14, MUTED)); EditText input = new EditText(activity); input.setTextSize(16); input.setSingleLine(true); input.setInputType(type); input.setMinHeight(dp(activity, 50));
        // The framework will not restore this field's text from saved instance state.
        input.setSaveEnabled(false);
        // Fields are excluded from autofill.
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        parent.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return input;
    }
    static void message(Activity activity, String value) { Toast.makeText(activity, value, Toast.LENGTH_LONG).show(); }
    /**
     * Any state other than live or offline, including an empty one, shows as still being
     * confirmed.
     */
    static String state(String value) { return "live".equals(value) ? "● 正在直播" : "offline".equals(value) ? "尚未開播" : "正在確認狀態"; }
}
