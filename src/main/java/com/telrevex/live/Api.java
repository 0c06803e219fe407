/*
 * Sends JSON requests over HTTPS to a fixed site on a two-thread background pool and returns each
 * result on the owning activity's UI thread. `json` builds request bodies from key/value pairs.
 * `call` sends the request and reduces every result to either data or a user-facing error, using
 * `ApiErrors` for failure text and `Session` for the bearer token.
 */
package com.telrevex.live;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Api {
    static final String SITE = "https://moonlight.example";
    /**
     * Only two requests run at once; later calls wait in the queue.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);

    interface Callback { void done(JSONObject data, String error, int code); }
    /**
     * Keys and values alternate, so an odd count reads past the end and is rethrown as
     * `IllegalArgumentException`, e.g. `json("a","1","b")`.
     */
    static JSONObject json(String... fields) {
        final JSONObject result = new JSONObject();
        try { for (int index = 0; index < fields.length; index += 2) result.put(fields[index], fields[index + 1]); }
        catch (Exception ignored) { throw new IllegalArgumentException("Invalid fields"); }
        return result;
    }
    static void call(Activity owner, String path, JSONObject body, boolean authenticated, Callback callback) {
        // The token is read on the calling thread, so both the request and the later 401 check use
        // the token that was current when the call was made.
        final String token = authenticated ? Session.access : "";
        WORK.execute(() -> {
            JSONObject data = null; String error = null; int code = 0;
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(SITE + path).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(12000); connection.setReadTimeout(15000);
                connection.setUseCaches(false); connection.setRequestProperty("Accept", "application/json");
                if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
                // A body makes the request a POST; without one it stays the default GET.
                if (body != null) {
                    connection.setRequestMethod("POST"); connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                }
                code = connection.getResponseCode();
                // Error statuses carry their body on the error stream; a null stream is treated
                // like a network failure.
                InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (stream == null) throw new IOException();
                try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096]; int read;
                    // Caps the response at 1,048,576 bytes; a larger body aborts and is reported
                    // as a connection failure.
                    while ((read = input.read(buffer)) != -1) { if (output.size() + read > 1_048_576) throw new IOException(); output.write(buffer, 0, read); }
                    JSONObject envelope = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                    // Success needs a 2xx status and an envelope code of 0, where a missing code
                    // counts as 0; a missing data object leaves data null and falls through to the
                    // format error below.
                    if (code >= 200 && code < 300 && envelope.optInt("code", 0) == 0)
                        data = envelope.optJSONObject("data");
                    else {
                        error = ApiErrors.message(code, authenticated, envelope.optString("msg", ""));
                        // Clears the session only if it still holds the token this request sent,
                        // so a login completed meanwhile is not wiped.
                        if (code == 401 && authenticated && token.equals(Session.access)) Session.clear();
                    }
                }
                if (data == null && error == null) error = "服務回應格式異常，請稍後重試。";
            } catch (Exception ignored) { error = "連線失敗，請檢查網路後再試。"; }
            finally { if (connection != null) connection.disconnect(); }
            final JSONObject finalData = data; final String finalError = error; final int finalCode = code;
            // The callback is skipped entirely when the activity is finishing or destroyed, so
            // callers cannot rely on it firing.
            owner.runOnUiThread(() -> { if (!owner.isFinishing() && !owner.isDestroyed()) callback.done(finalData, finalError, finalCode); });
        });
    }
}
