/*
 * Tests the voice control on FunctionActivity end to end. say() saves the words to a file, points
 * the infile preference at it, opens the screen and holds, then releases, the talk button; the
 * recogniser reports that file's text when it stops. Each test then checks the write codes that
 * the Recorder caught on the EventBus and the tip text shown. Every test starts from setUpPhone(),
 * so the bus, permissions and app statics are fresh. The Recorder is made afterwards, so it
 * listens on the new bus.
 */
package com.normemex.robotdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.normemex.robotdog.view.FunctionActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        RobotDog.setUpPhone();
        recorder = new Recorder();
    }

    /**
     * Saves the words as the recogniser's infile setting, then holds and releases the talk button.
     */
    private FunctionActivity say(String words) throws Exception {
        // Null leaves the preference unset, so the recognition settings carry no infile and the
        // recogniser reports an error rather than words.
        if (words != null) {
            File infile = File.createTempFile("words", ".txt");
            Files.write(infile.toPath(), words.getBytes(StandardCharsets.UTF_8));
            // commit writes synchronously, so the path is in place before the screen starts below.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("infile", infile.getPath()).commit();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FunctionActivity.class);
        FunctionActivity activity = Robolectric.buildActivity(FunctionActivity.class, intent).setup().get();
        View talk = activity.findViewById(R.id.iv_voice_btn);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Half a second on the looper clock with the button held; the recogniser's ready message
        // is posted rather than delivered at once, so it runs during this hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The final result or error is also posted to the handler, so this idle is what delivers
        // it before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String tip(FunctionActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_voice_tips)).getText().toString();
    }

    @Test
    public void spokenCommandSendsItsCode() throws Exception {
        FunctionActivity activity = say("前进");
        // Comparing with a one-element list also checks that no second code was sent.
        assertEquals(Collections.singletonList("F02A0001D5FFFE"), recorder.codes);
        assertEquals("前进", tip(activity));
    }

    @Test
    public void englishWordsMatchTheEnglishCommands() throws Exception {
        AppSystem.isCn = false;
        FunctionActivity activity = say("turn left");
        assertEquals(Collections.singletonList("F02A0004D5FFFB"), recorder.codes);
        assertEquals("turn left", tip(activity));
    }

    @Test
    public void aContentGroupSendsOneOfItsFourCodes() throws Exception {
        // The group's code is one of four, so only the count of one and membership are checked.
        say("跳舞");
        assertEquals(1, recorder.codes.size());
        assertTrue(Arrays.asList("F0120001EDFFFE", "F0120002EDFFFD", "F0120003EDFFFC", "F0120004EDFFFB")
                .contains(recorder.codes.get(0)));
    }

    @Test
    public void wordsThatMatchNothingSendNothing() throws Exception {
        FunctionActivity activity = say("你好吗");
        assertTrue(recorder.codes.isEmpty());
        assertEquals(activity.getString(R.string.Instruction_not_found), tip(activity));
        // An empty file gives empty words after the trim, and that must also count as no match.
        activity = say("");
        assertTrue(recorder.codes.isEmpty());
        assertEquals(activity.getString(R.string.Instruction_not_found), tip(activity));
    }

    @Test
    public void aRefusedMicrophoneShowsTheReasonDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // Denied, with the rationale flag on, so the request path that explains the refusal is
        // taken.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // Registers a microphone permission group with a label and an icon, so the package manager
        // can describe the group when asked.
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = "android.permission-group.MICROPHONE";
        group.labelRes = android.R.string.unknownName;
        group.icon = android.R.drawable.ic_btn_speak_now;
        shadowOf(app.getPackageManager()).addPermissionGroupInfo(group);
        FunctionActivity activity = Robolectric.buildActivity(FunctionActivity.class).setup().get();
        // Only a press is sent; the permission request it leads to is read back below.
        activity.findViewById(R.id.iv_voice_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Answers the request by denying only RECORD_AUDIO and granting anything else it asked
        // for: two names with the microphone second give {GRANTED, DENIED}.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Manifest.permission.RECORD_AUDIO.equals(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        // Delivers the answer through the same activity-result path that a real permission reply
        // takes, keyed by the request's code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No words were ever recognised, so no write code may appear.
        assertTrue(recorder.codes.isEmpty());
    }

    @Test
    public void noInfileSendsNothing() throws Exception {
        FunctionActivity activity = say(null);
        assertTrue(recorder.codes.isEmpty());
        // Without an infile no words come back, and the tip text is left empty.
        assertEquals("", tip(activity));
    }
}
