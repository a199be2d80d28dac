/*
 * Robolectric tests of the main screen's buttons, the language setting, the tap-to-copy tv_beiAn
 * label and the double-press back exit. Language is checked end to end. Choosing it on
 * SettingActivity relaunches through StartActivity, a freshly built MainActivity shows the new
 * text, and the choice survives a rerun of AppSystem.onCreate. Timing checks either idle the main
 * looper or sleep, depending on whether the code posts delayed work or reads the wall clock.
 */
package com.normemex.robotdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.normemex.robotdog.view.ListActivity;
import com.normemex.robotdog.view.MainActivity;
import com.normemex.robotdog.view.SettingActivity;
import com.normemex.robotdog.view.StartActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        RobotDog.setUpPhone();
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Taps a language button on the setting screen, then checks that it relaunches through
     * StartActivity and finishes itself.
     */
    private void choose(int language) {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(language).performClick();
        Intent relaunch = shadowOf(setting).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(setting.isFinishing());
    }

    /**
     * A new MainActivity applies the current language when its context is attached, so the label
     * shows that language.
     */
    private String label() {
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
        return ((TextView) relaunched.findViewById(R.id.tv_beiAn)).getText().toString();
    }

    /**
     * The third dog's toast, which reads its text through the application.
     */
    private String comingSoon() {
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        list.findViewById(R.id.iv_bt3).performClick();
        return RobotDog.latestToast();
    }

    @Test
    public void startAndSettingsOpenTheirScreens() {
        main.findViewById(R.id.iv_start).performClick();
        assertEquals(ListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.iv_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theChosenLanguageIsSavedAndShownAfterARelaunchOrAColdStart() {
        // Chinese by default: both the activity's label and the toast text read through the
        // application are Chinese.
        assertTrue(label().startsWith("备案号："));
        assertEquals("敬请期待", comingSoon());
        choose(R.id.iv_set_en);
        assertFalse(AppSystem.isCn);
        assertTrue(label().startsWith("Filing No."));
        assertEquals("Coming soon", comingSoon());

        // With the flag set to true, rerunning the application's onCreate must read English back
        // from preferences, as a cold start would.
        AppSystem.isCn = true;
        ((AppSystem) app).onCreate();
        assertFalse(AppSystem.isCn);

        choose(R.id.iv_set_cn);
        // The app_language preference is true for Chinese.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("app_language", false));
        assertTrue(label().startsWith("备案号："));
    }

    @Test
    public void tappingTheFilingLabelCopiesItsNumberAndOpensTheSiteOnce() {
        TextView label = main.findViewById(R.id.tv_beiAn);
        // Two quick taps: the number is copied and toasted, and the browser opens between 1.4 s
        // and 1.6 s later.
        label.performClick();
        label.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("粤ICP备15001268号-7A", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.copy_right), RobotDog.latestToast());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://beian.miit.gov.cn", browser.getDataString());
        // Three more seconds bring no second browser, so two taps open it only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void backTwiceWithinOneAndAHalfSecondsGoesHome() throws Exception {
        // The first press only toasts; a second press within 1.5 s sends the home intent.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(main.getString(R.string.click_again_out), RobotDog.latestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // the presses are timed by the wall clock
        Thread.sleep(1600);
        // After 1.6 s, a press counts as a first press again and toasts once more.
        int toasts = shadowOf(app).getShownToasts().size();
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(toasts + 1, shadowOf(app).getShownToasts().size());
        // After another 1.6 s gap, the next press again toasts instead of going home.
        Thread.sleep(1600);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
