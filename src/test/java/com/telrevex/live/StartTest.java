/*
 * Resolves the launcher activity from the manifest through PackageManager and builds it with
 * Robolectric. It then waits until the loading text 正在更新直播狀態… is gone, prints the first screen's
 * text and checks that the tagline is shown.
 */
package com.telrevex.live;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the stand-in server, then the launcher activity as the manifest names it, printing what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherStartsAndShowsItsScreen() throws Exception {
        Screens.server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first activity that matches the launcher intent is started.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        Screens.await(() -> !Screens.texts(activity).contains("正在更新直播狀態…"));
        String texts = Screens.texts(activity);
        System.out.println(texts);
        assertTrue(texts.contains("喜歡的此刻，一起看"));
    }
}
