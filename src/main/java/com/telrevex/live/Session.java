/*
 * Holds the signed-in user's tokens and profile in static volatile fields shared across the app.
 * accept checks a login response and stores it, updateUser refreshes only the profile, and clear
 * wipes everything. Being logged in means only that the access token is non-empty.
 */
package com.telrevex.live;

import org.json.JSONObject;

final class Session {
    static volatile String access = "";
    static volatile String refresh = "";
    static volatile String nickname = "";
    static volatile String email = "";
    static volatile boolean creator;

    static boolean loggedIn() {
        return !access.isEmpty();
    }
    static boolean accept(JSONObject data) {
        synchronized (Session.class) {
            String nextAccess = data.optString("access_token");
            String nextRefresh = data.optString("refresh_token");
            JSONObject user = data.optJSONObject("user");
            // The whole response is rejected, leaving earlier state untouched, unless both tokens
            // are non-empty and the user id is positive.
            if (nextAccess.isEmpty() || nextRefresh.isEmpty() || user == null || user.optInt("id") <= 0) return false;
            updateUser(user);
            refresh = nextRefresh;
            // Access is written last, so loggedIn turns true only once the profile and refresh
            // token are already in place.
            access = nextAccess;
            return true;
        }
    }
    static synchronized void updateUser(JSONObject user) {
        // The username is used only when the nickname key is absent.
        nickname = user.optString("nickname", user.optString("username"));
        email = user.optString("email");
        creator = user.optBoolean("is_creator");
    }
    static synchronized void clear() {
        access = ""; refresh = ""; nickname = ""; email = ""; creator = false;
    }
}
