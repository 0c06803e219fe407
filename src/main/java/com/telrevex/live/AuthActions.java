/*
 * Logs out on the server, then clears local state and returns to the home screen. If the server
 * cannot confirm, it offers a retry or a local-only clear.
 */
package com.telrevex.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

final class AuthActions {
    static void logout(Activity owner, Button button) {
        button.setEnabled(false);
        String snapshot = Session.access;
        Api.call(owner, "/api/auth/logout", Api.json("refresh_token", Session.refresh), true, (data, error, code) -> {
            button.setEnabled(true);
            // If another login replaced the token while this request ran, the new session is left
            // alone.
            boolean superseded = !snapshot.equals(Session.access) && Session.loggedIn();
            if (superseded) return;
            // A 401 means the server no longer accepts the token, so logging out locally is
            // enough.
            if (error == null || code == 401) finishLogout(owner);
            else new AlertDialog.Builder(owner)
                    .setTitle("尚未確認伺服器登出")
                    .setMessage("網路或服務暫時無法使用。可重新嘗試，或只清除這支手機的登入狀態。")
                    .setPositiveButton("重試", (dialog, which) -> logout(owner, button))
                    .setNeutralButton("只清除此手機", (dialog, which) -> finishLogout(owner))
                    .setNegativeButton("取消", null)
                    .show();
        });
    }

    private static void finishLogout(Activity owner) {
        Session.clear();
        // `CLEAR_TOP` with `SINGLE_TOP` reuses an existing home screen and drops the activities
        // above it.
        owner.startActivity(new Intent(owner, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        owner.finish();
    }
}
