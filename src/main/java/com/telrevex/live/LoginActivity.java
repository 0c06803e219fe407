/*
 * Runs one screen with three pages: login (0), registration (1) and password reset (2). show()
 * rebuilds the whole view tree on every page switch. Pages 1 and 2 can request an email code. A
 * static per-address cooldown and a one-second tick keep the send button's label and enabled state
 * current. submit() validates input, and perform() posts to the API. On success it stores the
 * session and opens the member or studio screen; after a reset it clears the session and returns
 * to the login page. The busy and sending flags, together with the generation counter, keep
 * in-flight requests from acting on a page that has been replaced.
 */
package com.telrevex.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Maps "event:lowercased email" to the elapsedRealtime millisecond at which another code may
     * be sent. Because the map is static, it is shared by every instance of this activity in the
     * process.
     */
    private static final Map<String, Long> cooldowns = new HashMap<>();

    private int page;
    private EditText email;
    private EditText code;
    private EditText password;
    private EditText confirm;
    private EditText nickname;
    private LinearLayout content;
    private Button send;
    private Button submit;
    private Button birthdayButton;
    private TextView status;
    private CheckBox terms;
    private CheckBox privacy;
    /**
     * Holds an ISO yyyy-MM-dd string from the date picker, or stays empty until a date is chosen.
     * LocalDate.parse in the picker button relies on this format.
     */
    private String birth = "";
    /**
     * Stays 0 until a radio button is checked, then becomes 1 or 2.
     */
    private int gender;
    private String prefill = "";
    /**
     * busy covers a submit request and sending covers a code request; either one blocks show,
     * sendCode and submit.
     */
    private boolean busy;
    private boolean sending;
    /**
     * show() increments this counter. Request callbacks compare it with the value they captured
     * and return if it has changed.
     */
    private int generation;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second; show and onDestroy remove it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            updateSend();
            timer.postDelayed(this, 1000);
        }
    };

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        prefill = getIntent().getStringExtra("email");
        if (prefill == null) prefill = "";
        // A saved instance state takes precedence over the intent extras, for both the email and
        // the page.
        if (b != null) prefill = b.getString("email", prefill);
        show(b != null ? b.getInt("page", 0) : getIntent().getIntExtra("page", 0));
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        out.putInt("page", page);
        out.putString("email", email.getText().toString());
        super.onSaveInstanceState(out);
    }

    private void show(int next) {
        if (busy || sending) return;
        // Carries the typed email over into the rebuilt page.
        if (email != null) prefill = email.getText().toString().trim();
        generation++;
        // An out-of-range page such as 5 falls back to the login page.
        page = next >= 0 && next <= 2 ? next : 0;
        timer.removeCallbacks(tick);
        // These fields are cleared so that updateSend and submit see no leftover views from the
        // previous page.
        send = null;
        code = null;
        confirm = null;
        nickname = null;
        gender = 0;
        birth = "";
        content = Ui.content(this, Ui.root(this));
        String title = page == 0 ? "歡迎回來" : page == 1 ? "簡易註冊" : "修改密碼";
        String subtitle = page == 0 ? "創作者與粉絲見面的最佳空間" :
                page == 1 ? "一頁完成會員註冊，使用 Email 驗證身分。" :
                "使用註冊 Email 收取驗證碼，設定新密碼。";
        Ui.heading(this, content, "STREAM HUB / MEMBER", title,
                subtitle);
        LinearLayout tabs = new LinearLayout(this);
        content.addView(tabs);
        String[] names = {"登入", "簡易註冊", "修改密碼"};
        for (int i = 0; i < names.length; i++) {
            // The lambda needs its own effectively-final copy of the loop index.
            int target = i;
            Button tab = Ui.button(this, names[i], page == i, () -> show(target));
            tab.setTextSize(14);
            tab.setPadding(0, 0, 0, 0);
            // Screen readers hear which tab is the current page.
            tab.setContentDescription(names[i] + (page == i ? "，目前頁面" : ""));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1));
        }

        email = Ui.input(this, content, "Email", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(prefill);
        if (page != 0) {
            code = Ui.input(this, content, "Email 驗證碼", InputType.TYPE_CLASS_NUMBER);
            // Limits the code to six digits.
            code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
            send = Ui.button(this, "取得驗證碼", false, this::sendCode);
            content.addView(send);
            email.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void afterTextChanged(Editable s) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The cooldown key depends on the email, so editing it clears the code and
                    // recomputes the send button for the new address.
                    if (code != null) code.setText("");
                    updateSend();
                }
            });
        }
        if (page == 1) nickname = Ui.input(this, content, "暱稱（2–50 字）", InputType.TYPE_CLASS_TEXT);
        password = AuthUi.password(this, content, page == 2 ? "新密碼" : "密碼");
        if (page != 0) {
            content.addView(Ui.text(this, "密碼需為 6–32 碼。", 13, Ui.MUTED));
            confirm = AuthUi.password(this, content, "確認密碼");
        }
        if (page == 1) registrationFields();
        status = Ui.text(this, page == 0 ? "觀看公開直播不需要登入。" : "", 14, Ui.MUTED);
        // A polite live region makes screen readers announce each new status message.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);
        submit = Ui.button(this, page == 0 ? "登入" : page == 1 ? "註冊並登入" : "確認修改密碼", true, this::submit);
        content.addView(submit);
        if (page == 0) content.addView(Ui.button(this, "忘記密碼？", false, () -> show(2)));
        content.addView(Ui.button(this, "返回", false, this::finish));
        if (page != 1) {
            content.addView(Ui.button(this, "服務條款", false, () -> policy("terms")));
            content.addView(Ui.button(this, "隱私政策", false, () -> policy("privacy")));
        }
        // The tick runs only on pages that have a send button.
        if (send != null) timer.post(tick);
    }

    private void registrationFields() {
        content.addView(Ui.text(this, "性別", 14, Ui.MUTED));
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(LinearLayout.HORIZONTAL);
        int[] values = {2, 1};
        for (int sex : values) {
            RadioButton r = new RadioButton(this);
            r.setText(sex == 2 ? "女生" : "男生");
            r.setTextSize(16);
            r.setId(View.generateViewId());
            r.setMinHeight(Ui.dp(this, 48));
            r.setOnCheckedChangeListener((button, checked) -> {
                // Unchecking the previous choice fires with checked false and is ignored, so
                // gender always holds the last checked value.
                if (checked) gender = sex;
            });
            group.addView(r);
        }
        content.addView(group);
        birthdayButton = Ui.button(this, "選擇出生日期（需年滿 18 歲）", false, () -> {
            // With no prior pick, the dialog opens 18 years before today; otherwise it opens at
            // the last picked date.
            LocalDate initial = birth.isEmpty()
                    ? LocalDate.now().minusYears(18)
                    : LocalDate.parse(birth);
            DatePickerDialog d = new DatePickerDialog(this, (picker, year, month, day) -> {
                // The picker's month is zero-based, so month index 0 becomes January here.
                birth = LocalDate.of(year, month + 1, day).toString();
                birthdayButton.setText("出生日期：" + birth);
            }, initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth());
            // Future dates cannot be picked. The age rule itself is not checked here; the date
            // goes to AuthRules.register.
            d.getDatePicker().setMaxDate(System.currentTimeMillis());
            d.show();
        });
        content.addView(birthdayButton);
        terms = AuthUi.check(this, "我已閱讀並同意服務條款（必填）");
        content.addView(terms);
        content.addView(Ui.button(this, "閱讀服務條款", false, () -> policy("terms")));
        privacy = AuthUi.check(this, "我已閱讀並同意隱私政策（必填）");
        content.addView(privacy);
        content.addView(Ui.button(this, "閱讀隱私政策", false, () -> policy("privacy")));
    }

    private void policy(String name) {
        startActivity(new Intent(this, PolicyActivity.class)
                .putExtra("policy", name));
    }

    private String email() { return email.getText().toString().trim(); }
    private String event() { return page == 1 ? "register" : "password_reset"; }
    /**
     * Lowercasing with Locale.ROOT makes case variants of one address share a cooldown.
     */
    private String cooldownKey() { return event() + ":" + email().toLowerCase(Locale.ROOT); }

    private void updateSend() {
        if (send == null) return;
        // Remaining cooldown in whole seconds, rounded up.
        long seconds = Math.max(0, (cooldowns.getOrDefault(cooldownKey(), 0L) -
                android.os.SystemClock.elapsedRealtime() + 999) / 1000);
        send.setEnabled(!busy && !sending && seconds == 0);
        send.setText(sending ? "寄送中…" : seconds > 0 ? seconds + " 秒後可重寄" : "取得驗證碼");
    }

    private void sendCode() {
        if (busy || sending) return;
        if (!AuthRules.email(email())) {
            message("請先輸入有效 Email。");
            return;
        }
        // The address, event and key are captured before the call. The cooldown is then recorded
        // for the address actually sent, even if the field is edited meanwhile.
        int attempt = generation;
        String address = email();
        String trigger = event();
        String key = cooldownKey();
        sending = true;
        // Every control is disabled until the callback re-enables it.
        enable(content, false);
        updateSend();
        message("正在寄送驗證碼…");
        Api.call(this, "/api/auth/email/send-code",
                Api.json("email", address, "event", trigger), false, (body, error, http) -> {
                    if (attempt != generation) return;
                    sending = false;
                    enable(content, true);
                    // Only a reply with no error and sent true starts the 60-second cooldown.
                    if (error == null && body.optBoolean("sent")) {
                        cooldowns.put(key, android.os.SystemClock.elapsedRealtime() + 60_000);
                        message("驗證碼已寄出，請查看 Email；若未收到，請檢查垃圾郵件。");
                    } else message(error != null ? error : "尚未確認寄送成功，請稍後再試。");
                    updateSend();
                });
    }

    private void submit() {
        if (busy || sending) return;
        String error = null;
        String pass = password.getText().toString();
        // Login only checks the email format and that a password was entered. Pages 1 and 2
        // delegate to AuthRules, which returns an error message or null.
        if (page == 0) {
            if (!AuthRules.email(email())) error = "請輸入有效 Email。";
            else if (pass.isEmpty()) error = "請輸入密碼。";
        }
        if (page == 1) error = AuthRules.register(email(), code.getText().toString(),
                nickname.getText().toString().trim(), pass, confirm.getText().toString(), birth,
                gender, terms.isChecked(), privacy.isChecked(), LocalDate.now());
        if (page == 2) error = AuthRules.reset(email(), code.getText().toString(), pass,
                confirm.getText().toString());
        if (error != null) {
            message(error);
            return;
        }
        // A reset runs only after the user confirms in the dialog.
        if (page == 2) {
            new AlertDialog.Builder(this)
                    .setTitle("確認修改密碼？")
                    .setMessage("此密碼也會同步變更網站登入密碼。完成後請使用新密碼重新登入。")
                    .setPositiveButton("確認修改", (dialog, which) -> perform())
                    .setNegativeButton("取消", null)
                    .show();
        } else perform();
    }

    private void perform() {
        if (busy) return;
        int attempt = generation;
        // The page is captured so the callback branches on the page that sent the request.
        int action = page;
        String path;
        JSONObject body;
        if (page == 0) {
            path = "/api/auth/login";
            body = Api.json("email", email(), "password", password.getText().toString());
        } else if (page == 1) {
            path = "/api/auth/register";
            body = Api.json("email", email(), "verification_code", code.getText().toString(),
                    "nickname", nickname.getText().toString().trim(),
                    "password", password.getText().toString(), "gender", String.valueOf(gender),
                    "birthday", birth);
        } else {
            path = "/api/auth/password/reset";
            body = Api.json("email", email(), "verification_code", code.getText().toString(),
                    "password", password.getText().toString());
        }
        busy = true;
        enable(content, false);
        message(action == 0 ? "正在登入…" : action == 1 ? "正在建立會員…" : "正在修改密碼…");
        Api.call(this, path, body, false, (data, error, http) -> {
            if (attempt != generation) return;
            busy = false;
            enable(content, true);
            // Called after busy is cleared, so the send button can re-enable if no cooldown
            // remains.
            updateSend();
            if (error != null) {
                // A failed login clears the password field.
                if (action == 0) password.setText("");
                message(error);
                return;
            }
            if (action == 2) {
                if (!data.optBoolean("reset")) {
                    message("尚未確認密碼已修改，請稍後重試。");
                    return;
                }
                // Session.refresh is evaluated before Session.clear runs. The logout result is
                // ignored, and the local session is cleared either way.
                if (Session.loggedIn()) Api.call(this, "/api/auth/logout",
                        Api.json("refresh_token", Session.refresh), true, (v, e, s) -> {});
                Session.clear();
                password.setText("");
                confirm.setText("");
                code.setText("");
                // busy is already false here, so show is not blocked. The message comes after show
                // because show replaces the status view.
                show(0);
                message("密碼已修改，請使用新密碼登入。");
                return;
            }
            if (!Session.accept(data)) {
                message("登入回應異常，請稍後重新登入。");
                return;
            }
            password.setText("");
            if (confirm != null) confirm.setText("");
            if (code != null) code.setText("");
            // The studio opens only when the intent asked for it and the accepted session is a
            // creator account.
            boolean studio = getIntent().getBooleanExtra("studio", false) && Session.creator;
            startActivity(new Intent(this, studio ? StudioActivity.class : MemberActivity.class)
                    .putExtra("registered", action == 1)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
    }

    private void message(String text) {
        status.setText(text);
        // Posting waits until status has been laid out, so its width and height are measured
        // before it is scrolled into view.
        status.post(() -> {
            if (!isFinishing() && !isDestroyed()) {
                status.requestRectangleOnScreen(
                        new Rect(0, 0, status.getWidth(), status.getHeight()), false);
            }
        });
    }

    /**
     * Applies the enabled state recursively to every descendant view.
     */
    private void enable(View view, boolean value) {
        view.setEnabled(value);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) enable(group.getChildAt(i), value);
        }
    }

    @Override protected void onDestroy() {
        // Stops the tick and clears the password and code fields.
        timer.removeCallbacksAndMessages(null);
        if (password != null) password.setText("");
        if (confirm != null) confirm.setText("");
        if (code != null) code.setText("");
        super.onDestroy();
    }
}
