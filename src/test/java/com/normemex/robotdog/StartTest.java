/*
 * Drives the launcher screen by hand to check the app's startup. The launch intent must name
 * StartActivity under the AppSystem application, and a back press during the splash must be
 * refused without finishing or navigating. Once the splash is shown, a single idle of the main
 * looper must start MainActivity, let at least a second pass and finish the splash.
 */
package com.normemex.robotdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.normemex.robotdog.view.MainActivity;
import com.normemex.robotdog.view.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSplashIgnoresBackAndOpensMainScreenAfterItsFade() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AppSystem);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        // Taken before creation, so the elapsed time below covers the whole fade.
        long before = SystemClock.uptimeMillis();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launch).create();
        StartActivity splash = controller.get();

        // At this point only create has run and the splash is not shown, so no fade has run that
        // could start the next screen.
        assertFalse(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // once shown, the fade's frames run and the clock follows them
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The gap is measured on the uptime clock, the one that Robolectric's main looper moves
        // forward.
        assertTrue(SystemClock.uptimeMillis() - before >= 1000);
        assertTrue(splash.isFinishing());
    }
}
