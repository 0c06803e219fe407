package com.telrevex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.ApiServer;

/** Test helpers: the stand-in server, waiting for Api's answers, and reading and clicking a screen. */
final class Screens {
    static void server() {
        try { ApiServer.start(); } catch (Exception e) { throw new AssertionError(e); }
        Session.clear();
    }

    /** Idles the main looper until the condition holds, for Api.call's answers from its worker threads. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The last view of the type with the text (any text when null), so a form's button wins over a tab of the same name. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        T found = null;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount() && found == null; i++)
            found = find(((ViewGroup) root).getChildAt(((ViewGroup) root).getChildCount() - 1 - i), type, text);
        if (found == null && type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) found = type.cast(root);
        return found;
    }

    static <T extends View> List<T> all(Activity activity, Class<T> type) { return all(activity.getWindow().getDecorView(), type); }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** Connects a stream with the key to the stand-in ingest, as a broadcasting device does; the channel is live until it is closed. */
    static Socket stream(String key) throws Exception {
        Socket socket = new Socket("live.streamhub.example", 1935);
        socket.getOutputStream().write(("/live/" + key + "\n").getBytes(StandardCharsets.UTF_8));
        assertEquals('o', socket.getInputStream().read());
        return socket;
    }

    /** Logs in through the login page, as a user does. */
    static void signIn(String email, String password) { signIn(new Intent(), email, password); }

    /** Logs in through the login page that the intent opens, and returns that page. */
    static LoginActivity signIn(Intent intent, String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        all(login, EditText.class).get(0).setText(email);
        all(login, EditText.class).get(1).setText(password);
        click(login, "登入");
        await(login::isFinishing);
        return login;
    }

    static void click(Activity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), TextView.class, text);
        if (view == null) fail("no " + text + " in\n" + texts(activity));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
