/*
 * Fakes a Bluetooth LE peripheral for Robolectric tests and prepares the phone around it. The
 * constructor puts one scan result on the default adapter's scanner. It also installs a connection
 * interceptor that, for each gatt the app opens, either reports a drop or builds the service and
 * reports the link up. Tests then read back through the device shadow's list of gatts:
 * connections() counts them, lastWritten() reads the second and notifyApp() pushes a change on the
 * newest. setUpPhone() should run before any dog or subscriber is made, and waitFor() pumps the
 * main looper while callbacks arrive.
 */
package com.normemex.robotdog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.normemex.robotdog.utils.TypeUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the robot dog with Robolectric's Bluetooth shadows: it advertises its name, and each
 * connection finds one service with a writable and (unless told otherwise) a notifiable
 * characteristic. Also sets the phone up as a user would: permissions granted, Bluetooth and
 * location on.
 */
class RobotDog {
    static final String MAC = "00:11:22:33:44:55";
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    /**
     * When set, the lasting link (the second connection) drops as it opens.
     */
    boolean dropsLastingLink;
    /**
     * Replaced each time a connection builds the service, so it holds the one made for the most
     * recently built link; it stays null when the dog is not notifiable.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;

    RobotDog(String mac, String name, boolean notifiable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(mac);
        // The advertisement is five header bytes followed by the UTF-8 name, and the fourth header
        // byte is the name's byte count plus one: a 3-byte name gives an 8-byte record whose
        // fourth byte is 4.
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + nameBytes.length];
        System.arraycopy(new byte[]{2, 1, 6, (byte) (nameBytes.length + 1), 9}, 0, record, 0, 5);
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        // The scan result carries RSSI -50 and a timestamp taken now from the elapsed-realtime
        // clock.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos()));
        // Runs for each gatt the app connects with, and decides there what that connection sees.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            // The first connection always completes; with the flag set, any connection made while
            // more than one gatt exists ends here.
            if (dropsLastingLink && connections() > 1) {
                // Reports a disconnect with status 133 straight into the app's own callback and
                // returns before any service is added, so that link never reports itself
                // connected.
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            // A new service is built for each connection, so a gatt never shares characteristics
            // with an earlier one.
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // Both write properties are set, so the app may write with or without response.
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            if (notifiable) {
                notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(notifyCharacteristic);
                // Lets the app's request to enable notifications on this characteristic succeed on
                // this gatt.
                shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
            }
            shadowOf(gatt).addDiscoverableService(service);
            // Reports the link as connected only after the service is discoverable, so a discovery
            // started from the connected callback finds it.
            shadowOf(gatt).notifyConnection(mac);
        });
    }

    int connections() {
        // Counts the gatts opened on the device, including any that the interceptor dropped.
        return shadowOf(device).getBluetoothGatts().size();
    }

    /**
     * The last bytes written on the lasting link (the second connection), as hex.
     */
    String lastWritten() {
        // Index 1 is the second gatt opened, so this needs at least two connections; with fewer,
        // the get throws.
        byte[] bytes = shadowOf(shadowOf(device).getBluetoothGatts().get(1)).getLatestWrittenBytes();
        // Null when nothing has been written on that link yet.
        return bytes == null ? null : TypeUtils.bytesToHex(bytes);
    }

    void notifyApp() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Targets the newest gatt, the link opened last.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        byte[] value = {1};
        // The value is set on the characteristic and also passed to the callback, so code reading
        // either one sees the same single byte 1.
        notifyCharacteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, value);
    }

    /**
     * A fresh EventBus and utilcode bound to this test's application (both outlive a test), and a phone with every
     * permission granted and Bluetooth and location on.
     */
    static void setUpPhone() throws Exception {
        // Clears EventBus's static default instance by reflection, so getDefault() builds a new
        // bus and subscribers registered in earlier tests receive nothing from this one.
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // utilcode keeps its application statically, so it is bound again to this test's
        // application.
        Utils.init(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // These app-wide statics outlive a test, so each test starts with no device connected.
        AppSystem.isBleConnected = false;
        AppSystem.CONNECTED_DEVICE = "none";
    }

    /**
     * Runs the main looper until the condition holds; Bluetooth callbacks arrive on other threads.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 300 rounds of an idle plus a 10 ms sleep, about three seconds, and stops
        // early once the condition holds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks one last time, so a condition that never held fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * utilcode's toasts carry their own view.
     */
    static String latestToast() {
        // Null when no toast has been shown; otherwise the text of the message view inside the
        // toast's view.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }
}
