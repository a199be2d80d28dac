/*
 * Robolectric tests of finding and connecting a robot dog over Bluetooth LE, driven by the picture
 * buttons on ListActivity. setUp prepares the phone through RobotDog.setUpPhone, builds
 * MainActivity and ListActivity, and creates a Recorder. Each test then makes a RobotDog from an
 * address, an advertised name and a flag for whether its service offers a writable and notifiable
 * characteristic pair. Results are read from the dog's connection count and last written frame,
 * the Recorder, toasts and AppSystem's static state. Async work is awaited by polling with waitFor
 * or idling the main looper, and real sleeps are used where the code reads the wall clock.
 */
package com.normemex.robotdog;

import static com.normemex.robotdog.RobotDog.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.PopupWindow;

import com.normemex.robotdog.model.BleStatus;
import com.normemex.robotdog.view.FunctionActivity;
import com.normemex.robotdog.view.ListActivity;
import com.normemex.robotdog.view.MainActivity;

import java.time.Duration;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Permission requests and their answers go through this activity, not the list screen, as the
     * permission tests show.
     */
    private MainActivity main;
    private ListActivity list;
    /**
     * Records popup texts in the order shown; the tests expect a trailing null once the popup is
     * gone.
     */
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        RobotDog.setUpPhone();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = Robolectric.buildActivity(ListActivity.class).setup().get();
        recorder = new Recorder();
    }

    /**
     * Taps the first dog's picture and waits until a screen start is queued; a successful connect
     * shows as two connections on the dog. getNextStartedActivity removes the queued intent, so
     * each caller gets it once.
     */
    private Intent connectDogOne(RobotDog dog) throws InterruptedException {
        list.findViewById(R.id.iv_bt1).performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(2, dog.connections());
        return shadowOf(list).getNextStartedActivity();
    }

    /**
     * A scan counts as live while any callback is registered with the shadow LE scanner.
     */
    private boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    @Test
    public void dogOneIsFoundAndConnectedAndAControlCodeReachesItsCharacteristic() throws Exception {
        RobotDog dog = new RobotDog(RobotDog.MAC, "Rapidpower-dog", true);
        Intent control = connectDogOne(dog);

        assertEquals(FunctionActivity.class.getName(), control.getComponent().getClassName());
        // The popup went from scanning to connecting and was then hidden.
        assertEquals(Arrays.asList(main.getString(R.string.scanning), main.getString(R.string.connect), null), recorder.popup);
        assertEquals("Rapidpower-dog", AppSystem.CONNECTED_DEVICE);
        FunctionActivity function = Robolectric.buildActivity(FunctionActivity.class, control).setup().get();
        // The control tab must be opened before its move button can be tapped, and the write
        // happens after the click returns, so the frame is polled for.
        function.findViewById(R.id.iv_ctrl).performClick();
        function.findViewById(R.id.iv_move).performClick();
        waitFor(() -> "F02A0001D5FFFE".equals(dog.lastWritten()));
    }

    @Test
    public void aDeviceWithAnotherNameIsNeverConnectedAndCancelStopsTheScan() throws Exception {
        // A device with a different address and a name the app does not ask for must never be
        // connected.
        RobotDog other = new RobotDog("00:11:22:33:44:66", "Rapidpower", true);
        list.findViewById(R.id.iv_bt1).performClick();
        waitFor(() -> recorder.popup.contains(main.getString(R.string.scanning)));
        assertTrue(scanning());
        assertEquals(0, other.connections());

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Back while the scan popup shows is consumed and leaves the list screen open.
        assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(list.isFinishing());
        // Six taps on the scan tips text open the control screen without any connection.
        for (int tap = 0; tap < 6; tap++) {
            popup.getContentView().findViewById(R.id.tv_scanTips).performClick();
        }
        assertEquals(FunctionActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Cancel both hides the popup and unregisters the scan.
        popup.getContentView().findViewById(R.id.tvCancel).performClick();
        assertFalse(popup.isShowing());
        assertFalse(scanning());
    }

    @Test
    public void dogTwosPictureConnectsDogTwo() throws Exception {
        RobotDog dog = new RobotDog(RobotDog.MAC, "Rapidpower-dog2", true);
        list.findViewById(R.id.iv_two).performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(2, dog.connections());
        assertEquals("Rapidpower-dog2", AppSystem.CONNECTED_DEVICE);
    }

    @Test
    public void permissionsGrantedWhenAskedLetTheScanGoOn() throws Exception {
        // Only the nearby-device permissions are denied, so the scan waits on them and nothing
        // connects yet.
        String[] nearby = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(nearby);
        RobotDog dog = new RobotDog(RobotDog.MAC, "Rapidpower-dog", true);
        list.findViewById(R.id.iv_bt1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, dog.connections());

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // A zero-filled array means every entry is PERMISSION_GRANTED, whose value is 0.
        int[] results = new int[request.requestedPermissions.length];
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(nearby);
        // Routes the answer through the activity-result path the framework uses for
        // requestPermissions, so main's own handler runs.
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        waitFor(() -> dog.connections() == 2);
    }

    @Test
    public void aServiceWithoutAWritableAndNotifiablePairIsRefused() throws Exception {
        // With false, the dog's service lacks the writable and notifiable pair, so the app gives
        // up after one connection and toasts connect_error.
        RobotDog dog = new RobotDog(RobotDog.MAC, "Rapidpower-dog", false);
        list.findViewById(R.id.iv_bt1).performClick();
        waitFor(() -> main.getString(R.string.connect_error).equals(RobotDog.latestToast()));
        assertEquals(1, dog.connections());
        assertEquals(null, recorder.popup.get(recorder.popup.size() - 1));
    }

    @Test
    public void aLastingLinkThatFailsHidesTheConnectingPopup() throws Exception {
        RobotDog dog = new RobotDog(RobotDog.MAC, "Rapidpower-dog", true);
        // The first link succeeds but the second, lasting one fails, which gives the other error
        // text, connectError.
        dog.dropsLastingLink = true;
        list.findViewById(R.id.iv_bt1).performClick();
        waitFor(() -> main.getString(R.string.connectError).equals(RobotDog.latestToast()));
        assertEquals(2, dog.connections());
        assertEquals(null, recorder.popup.get(recorder.popup.size() - 1));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void silenceWhileConnectedStartsANewScanButNotAfterStop() throws Exception {
        RobotDog dog = new RobotDog(RobotDog.MAC, "Rapidpower-dog", true);
        connectDogOne(dog);
        // Twelve one-second steps, each with a notification from the dog, keep the link up with no
        // reconnect.
        for (int second = 0; second < 12; second++) {
            dog.notifyApp();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(2, dog.connections());

        // the check reads the wall clock
        Thread.sleep(5100);
        // After more than five seconds with no notification, the app scans and connects again,
        // raising the count from 2 to 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> dog.connections() == 4 && AppSystem.isBleConnected);

        // STOP closes the newest GATT, the fourth one opened (index 3). After another silent
        // spell, no scan starts and the count stays at 4.
        EventBus.getDefault().post(new BleStatus("STOP"));
        waitFor(() -> shadowOf(shadowOf(dog.device).getBluetoothGatts().get(3)).isClosed());
        Thread.sleep(5100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(4, dog.connections());
        assertFalse(scanning());
    }

    @Test
    public void writesAreDroppedWhileNotConnected() throws Exception {
        RobotDog dog = new RobotDog(RobotDog.MAC, "Rapidpower-dog", true);
        Intent control = connectDogOne(dog);
        // Marks the link stopped before the control screen opens, so the stop button's write must
        // not reach the dog.
        EventBus.getDefault().post(new BleStatus("STOP"));
        FunctionActivity function = Robolectric.buildActivity(FunctionActivity.class, control).setup().get();
        String before = dog.lastWritten();
        function.findViewById(R.id.iv_stop_content_voice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, dog.lastWritten());
    }

    @Test
    public void aScanWaitingOnTheLocationPermissionResumesOnceItIsGranted() throws Exception {
        // The permissions the library recommends for scanning are denied.
        String[] permissions = AppSystem.getRxBleClient(main).getRecommendedScanRuntimePermissions();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        list.findViewById(R.id.iv_bt1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting a scan directly while the permission is missing makes main request it.
        main.onScanStart();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(permissions[0], request.requestedPermissions[0]);

        RobotDog dog = new RobotDog(RobotDog.MAC, "Rapidpower-dog", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // A single grant result answers the request; the waiting scan then resumes and the dog
        // connects.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> dog.connections() == 2);
    }
}
