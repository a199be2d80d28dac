/*
 * Robolectric tests of FunctionActivity's tabs and buttons, checking the exact command frames each
 * tap sends, as captured in Recorder.codes. open picks the starting tab through the "Menu" extra;
 * the tests use 0, 1, 2 and 4 to reach the voice tab, the content and feed buttons, the movement
 * grid and the pose program. Timed behaviour is stepped with idleFor on the main looper. Flags
 * such as language and connected dog are set on AppSystem's statics before a screen is opened.
 */
package com.normemex.robotdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normemex.robotdog.view.FunctionActivity;
import com.normemex.robotdog.view.ListActivity;
import com.normemex.robotdog.view.SettingActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {
    /**
     * The leg frame for codes (4, 4, 3, 3), sent when the program tab opens and again when the
     * program is cleared.
     */
    private static final String RESET_POSE = "F0364433C9BBCC";
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        RobotDog.setUpPhone();
        recorder = new Recorder();
    }

    private FunctionActivity open(int menu) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FunctionActivity.class).putExtra("Menu", menu);
        return Robolectric.buildActivity(FunctionActivity.class, intent).setup().get();
    }

    /**
     * Moves the main looper clock forward, running any task posted with a delay up to that point.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void everyGridButtonSendsItsOwnCode() {
        GridLayout grid = open(2).findViewById(R.id.gridLayout);
        // Twelve buttons are tapped in child order, and each must send its own frame, listed here
        // in that order.
        assertEquals(12, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).performClick();
        }
        assertEquals(Arrays.asList("F02A0010D5FFEF", "F02A0013D5FFEC", "F02A0016D5FFE9", "F02A0019D5FFE6",
                "F02A001CD5FFE3", "F02A001FD5FFE0", "F02A0022D5FFDD", "F02A0025D5FFDA", "F02A0028D5FFD7",
                "F02A002BD5FFD4", "F02A002ED5FFD1", "F02A0031D5FFCE"), recorder.codes);
    }

    @Test
    public void contentAndFeedButtonsSendTheirCodes() {
        FunctionActivity activity = open(1);
        activity.findViewById(R.id.iv_story2).performClick();
        activity.findViewById(R.id.iv_baike4).performClick();
        activity.findViewById(R.id.iv_feed).performClick();
        activity.findViewById(R.id.iv_fee_gem).performClick();
        activity.findViewById(R.id.iv_fee_bone).performClick();
        // Five taps yield only four frames; the last two carry the feed command byte 0x30 named in
        // TypeUtils.
        assertEquals(Arrays.asList("F0180002E7FFFD", "F0240004DBFFFB", "F0300004CFFFFB", "F0300002CFFFFD"), recorder.codes);
    }

    @Test
    public void danceIsHiddenInEnglishUnlessDogOneIsConnected() {
        // Dance is hidden only for English with a device other than the first dog. Each case opens
        // a new screen so the current flags apply to it.
        AppSystem.isCn = false;
        assertEquals(View.GONE, open(1).findViewById(R.id.pl_dance).getVisibility());
        AppSystem.CONNECTED_DEVICE = "Rapidpower-dog";
        assertEquals(View.VISIBLE, open(1).findViewById(R.id.pl_dance).getVisibility());
        AppSystem.isCn = true;
        // In Chinese, dance shows even with no dog connected.
        AppSystem.CONNECTED_DEVICE = "none";
        assertEquals(View.VISIBLE, open(1).findViewById(R.id.pl_dance).getVisibility());
    }

    @Test
    public void tabsShowTheirPanelAndTheStopButtonOnlyOnVoiceAndContent() {
        FunctionActivity activity = open(0);
        View stop = activity.findViewById(R.id.iv_stop_content_voice);
        // Voice tab: its panel and the stop button show, and its own tab button is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_voice_cmd).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_voiceCmd).getVisibility());
        assertEquals(View.VISIBLE, stop.getVisibility());

        // Switching to control swaps which tab button is hidden and hides the stop button.
        activity.findViewById(R.id.iv_ctrl).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_ctrl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_voice_cmd).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_ctrl).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_voiceCmd).getVisibility());
        assertEquals(View.GONE, stop.getVisibility());

        activity.findViewById(R.id.iv_content).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_content).getVisibility());
        assertEquals(View.VISIBLE, stop.getVisibility());
        // On the content tab, stop sends one frame.
        stop.performClick();
        assertEquals(Collections.singletonList("F02A000AD5FFF5"), recorder.codes);
    }

    @Test
    public void aSavedTwoPoseProgramPlaysEveryOneAndAHalfSecondsThenClears() {
        FunctionActivity activity = open(4);
        // Opening the program tab sends the reset pose first.
        assertEquals(Collections.singletonList(RESET_POSE), recorder.codes);
        LinearLayout rows = activity.findViewById(R.id.ll_cmdProgram);

        activity.findViewById(R.id.iv_front_left).performClick();
        idleFor(100);
        // After 100 ms the front-left leg picture has turned to -40 degrees.
        assertEquals(-40f, activity.findViewById(R.id.iv_front_left_leg).getRotation(), 0);
        activity.findViewById(R.id.iv_save).performClick();
        activity.findViewById(R.id.iv_back_right).performClick();
        activity.findViewById(R.id.iv_save).performClick();
        // Two saves give two rows; the second row is labelled with the action text plus 2 and
        // hides its start dot.
        assertEquals(2, rows.getChildCount());
        assertEquals(activity.getString(R.string.action) + "2", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_action)).getText().toString());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.iv_start_dot).getVisibility());

        recorder.codes.clear();
        activity.findViewById(R.id.iv_execute).performClick();
        // Execute sends the first pose at once: front-left went from 4 to 5, so the data is 0x5433
        // and its complement is 0xABCC.
        assertEquals(Collections.singletonList("F0365433C9ABCC"), recorder.codes);
        // Nothing more is sent at 1.4 s. By 1.6 s the second pose, with back-right raised from 3
        // to 4 (0x5434, complement 0xABCB), has been sent.
        idleFor(1400);
        assertEquals(1, recorder.codes.size());
        idleFor(200);
        assertEquals(Arrays.asList("F0365433C9ABCC", "F0365434C9ABCB"), recorder.codes);
        // 1.5 s after the last pose, the finish toast shows and no frame repeats.
        idleFor(1500);
        assertEquals(activity.getString(R.string.ex_finish), RobotDog.latestToast());
        assertEquals(2, recorder.codes.size());

        // Clean removes every row and sends the reset pose, the third frame recorded since the
        // clear.
        activity.findViewById(R.id.iv_clean).performClick();
        assertEquals(0, rows.getChildCount());
        assertEquals(RESET_POSE, recorder.codes.get(2));
    }

    @Test
    public void saveKeepsTenPosesAndExecuteNeedsOne() {
        FunctionActivity activity = open(4);
        recorder.codes.clear();
        // With no saved pose, execute only toasts and sends nothing.
        activity.findViewById(R.id.iv_execute).performClick();
        assertEquals(activity.getString(R.string.add_action_first), RobotDog.latestToast());
        assertTrue(recorder.codes.isEmpty());

        // A save needs no pose change; the eleventh is refused with the max toast, leaving ten
        // rows.
        for (int i = 0; i < 11; i++) {
            activity.findViewById(R.id.iv_save).performClick();
        }
        assertEquals(10, ((LinearLayout) activity.findViewById(R.id.ll_cmdProgram)).getChildCount());
        assertEquals(activity.getString(R.string.max_10), RobotDog.latestToast());
    }

    @Test
    public void backClosesTheListLanguageAndControlScreens() {
        // Each screen's back arrow finishes it.
        for (Class<? extends Activity> screen : Arrays.asList(ListActivity.class, SettingActivity.class, FunctionActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            ((ImageView) activity.findViewById(R.id.iv_back)).performClick();
            assertTrue(activity.isFinishing());
        }
    }
}
