/*
 * Runs the app's main screen and holds its single BLE link: two image buttons open other screens,
 * and EventBus commands drive scanning for an advertised name, connecting, and writing hex
 * commands to the device. A BleStatus Start event posts START_CONNECT to mHandler, which leads
 * through the storage, Bluetooth and location permission requests to a platform LE scan whose
 * callback matches the name and passes the address to RxAndroidBle. Service discovery picks the
 * first service that has both a writable and a notifiable characteristic, then a second connection
 * is opened and, on CONNECTED, notifications are enabled. WriteData events are written to the
 * stored characteristic, and a repeating 5-second CHECK_NOTIFY_STATUS check reconnects when
 * notifications stop. Link state is shared with other code through the static
 * AppSystem.isBleConnected flag and the BleStatus and ShowLoading events.
 */
package com.normemex.robotdog.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.RequestCallback;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.Timeout;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.normemex.robotdog.AppSystem;
import com.normemex.robotdog.R;
import com.normemex.robotdog.location.LocationPermission;
import com.normemex.robotdog.model.BleStatus;
import com.normemex.robotdog.model.CheckBleConnected;
import com.normemex.robotdog.model.ShowLoading;
import com.normemex.robotdog.model.WriteData;
import com.normemex.robotdog.utils.BluetoothUtils;
import com.normemex.robotdog.utils.ClickTips;
import com.normemex.robotdog.utils.ClipboardHelper;
import com.normemex.robotdog.utils.ScanExceptionHandler;
import com.normemex.robotdog.utils.SelectorSetting;
import com.normemex.robotdog.utils.TypeUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "BluetoothScan";
    private static final int REQUEST_BLUETOOTH_CODE = 1001;
    private static final int GPS_REQUEST_CODE = 200;
    /**
     * Filled in by swapScanResult from one discovered service; sendData writes to WRITE_UUID and
     * openNotification subscribes to NOTIFY_UUID.
     */
    private UUID WRITE_UUID = null;
    private UUID NOTIFY_UUID = null;

    private RxBleDevice bleDevice;
    private BluetoothLeScanner scanner;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * SCAN_TIPS and CONNECT_TIPS select the loading text in showScanView; the other values are
     * Message.what codes sent to mHandler.
     */
    private static final int SCAN_TIPS = 0;
    private static final int CONNECT_TIPS = 1;
    private static final int CLOSE_POPUPWINDOW = 2;
    private static final int CONNECTED = 3;
    private static final int CONNECT_ERROR = 4;
    private static final int SCAN_ERROR = 5;
    private static final int SHOW_TIPS = 6;
    private static final int SEND_FAILED = 7;
    private static final int INIT_DEVICE = 8;
    private static final int SEND_SUCCESS = 9;
    private static final int CHECK_NOTIFY_STATUS = 10;
    private static final int START_CONNECT = 11;

    private Disposable connectionStateDisposable;
    /**
     * Target device name taken from a BleStatus Start event; scanBleDevices copies it into
     * mDeviceName, which the scan callback compares against.
     */
    private String BLE_DEVICE_NAME;
    private Disposable mScanDisposable;
    private TextView tvBeiAn;
    private ClipboardHelper mClipboardHelper;


    /**
     * Holds the state observer, the discovery subscription and the final connection, so
     * stopConnect can end all of them with one clear().
     */
    private final CompositeDisposable servicesDisposable = new CompositeDisposable();
    private Disposable mDisposableRxBleConnection = null;
    private RxBleConnection mRxBleConnection = null;
    private RxBleClient rxBleClient;
    /**
     * Created during activity construction on the main thread, so its messages run on the main
     * thread; RxAndroidBle callbacks use it to get back there before touching UI.
     */
    private final Handler mHandler = new PreHandler(MainActivity.this);

    /**
     * Time of the last received notification in milliseconds; it starts at 0, so once connected
     * the watchdog sees a huge gap until the first notification arrives.
     */
    private long lastNotifyTime = 0;
    /**
     * Set by a Stop event so the watchdog does not reconnect after the user stopped the link;
     * cleared again by a Start event.
     */
    private boolean handStop = false;
    private String mDeviceName = null;

    @Override
    public int setContentLayout() {
        return R.layout.activity_main;
    }

    @Override
    public void initViews() {
        mClipboardHelper = new ClipboardHelper(this);
        ImageView iv_start = findViewById(R.id.iv_start);
        ImageView iv_setting = findViewById(R.id.iv_setting);
        tvBeiAn = findViewById(R.id.tv_beiAn);
        tvBeiAn.setText(getString(R.string.software_number) + "粤ICP备15001268号-7A");

        tvBeiAn.setOnClickListener(this);
        iv_start.setOnClickListener(this);
        iv_setting.setOnClickListener(this);

        SelectorSetting.getInstance(this).setImgViewSrcSelector(iv_start, R.mipmap.main_start_nor, R.mipmap.main_start_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(iv_setting, R.mipmap.main_setting_nor, R.mipmap.main_setting_sel);
    }

    @Override
    public void onClick(View v) {
        ClickTips.getInstance(this).play();
        int id = v.getId();
        if (id == R.id.iv_start) {
            Intent intent = new Intent(this, ListActivity.class);
            startActivity(intent);
        } else if (id == R.id.iv_setting) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (id == R.id.tv_beiAn) {
            if (!isWaiting) {
                isWaiting = true;
                // Copies the label text with the software_number prefix removed, so only the text
                // after that prefix reaches the clipboard.
                mClipboardHelper.copyText(tvBeiAn.getText().toString().replaceAll(getString(R.string.software_number), ""));
                ToastUtils.showLong(getString(R.string.copy_right));
                // The browser opens 1500 ms after the toast; isWaiting stays true until then, so
                // taps in that window are ignored instead of queuing more copies and launches.
                mHandler.postDelayed(() -> {
                    Uri uri = Uri.parse("https://beian.miit.gov.cn");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    isWaiting = false;
                }, 1500);
            }
        }
    }

    private boolean isWaiting = false;


    @Override
    public void setData() {
        // Registration must happen before any WriteData, BleStatus or CheckBleConnected event can
        // reach this screen; onDestroy undoes it.
        EventBus.getDefault().register(this);
        rxBleClient = AppSystem.getRxBleClient(this);
        // INIT_DEVICE only asks for the storage permission and does not connect; the notify
        // watchdog starts 5 seconds later and reschedules itself from then on.
        mHandler.sendEmptyMessage(INIT_DEVICE);
        mHandler.sendEmptyMessageDelayed(CHECK_NOTIFY_STATUS, 5000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WriteData data) {
        LogUtils.e("发送：" + data.getHex());
        // Writes are dropped silently inside sendData when no connection is up.
        sendData(data.getHex());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleStatus status) {
        // Start stores the name and resets the flag before reConnected, so the check in
        // reConnected always passes and a fresh scan begins.
        if (status.status.equals(BleStatus.Start)) {
            BLE_DEVICE_NAME = status.bleName;
            handStop = false;
            AppSystem.isBleConnected = false;
            reConnected();
        } else if (status.status.equals(BleStatus.Stop)) {
            // Stop tears down both the scan and any connection; mRxBleConnection is left set, but
            // the false flag keeps sendData from writing.
            AppSystem.isBleConnected = false;
            handStop = true;
            stopScan();
            stopConnect();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CheckBleConnected event) {
        reConnected();
    }

    private void reConnected() {
        // A new scan is started when the flag says disconnected or no connection object exists;
        // with both in place this does nothing.
        if (!AppSystem.isBleConnected||mRxBleConnection == null) {
            LogUtils.e("开始新扫描！");
            // Goes through the handler so the permission and scan chain always starts on the main
            // thread, even when called from an Rx error callback.
            mHandler.sendEmptyMessage(START_CONNECT);
        }
    }


    @SuppressLint("HandlerLeak")
    private class PreHandler extends Handler {
        WeakReference<Activity> weakReference;

        PreHandler(Activity activity) {
            weakReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has begun finishing are dropped.
            if (weakReference == null || weakReference.get().isFinishing()) {
                return;
            }
            LogUtils.e("接收到指令", msg.what);
            switch (msg.what) {
                case CONNECT_ERROR:
                    hiddenScanView();
                    ToastUtils.showLong(getString(R.string.connectError));
                    break;
                case CONNECTED:
                    hiddenScanView();
                    ToastUtils.showLong(getString(R.string.connectedSuccess));
                    // Notifications are set up only after the connection is stored in
                    // mRxBleConnection, which connectBleAfterGotUUID does before sending
                    // CONNECTED.
                    openNotification();
                    EventBus.getDefault().post(new BleStatus(BleStatus.Connected));
                    break;
                case SEND_FAILED:
                    ToastUtils.showShort(getString(R.string.send_error));
                    break;
                case INIT_DEVICE:
                    initBleOptions(false);
                    break;
                case START_CONNECT:
                    initBleOptions(true);
                    break;
                case CHECK_NOTIFY_STATUS:
                    // Posted every cycle whether or not anything changed, so listeners can refresh
                    // their view of AppSystem.isBleConnected.
                    EventBus.getDefault().post(new BleStatus(BleStatus.Update));
                    // Example: last notification at 10,000 ms, check at 16,000 ms gives 6,000 >
                    // 5000 and triggers a reconnect; a check at 14,000 ms gives 4,000 and does
                    // nothing.
                    long finalTime = System.currentTimeMillis() - lastNotifyTime;
                    // No notification for 5 seconds while connected: treat the link as lost
                    if (finalTime > 5000 && AppSystem.isBleConnected && !handStop) {
                        AppSystem.isBleConnected = false;
                        reConnected();
                    }
                    // Reschedules itself, so one message sent in setData keeps the check running
                    // every 5 seconds for the activity's lifetime.
                    mHandler.sendEmptyMessageDelayed(CHECK_NOTIFY_STATUS, 5000);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The storage permission gates everything: scanning starts only when it is fully granted and
     * allowStart is true, which happens for START_CONNECT but not INIT_DEVICE.
     */
    private void initBleOptions(boolean allowStart) {
        XXPermissions.with(this)
                .permission(Permission.WRITE_EXTERNAL_STORAGE)
                .request((permissions, all) -> {
                    if (!all) {
                        ToastUtils.showLong(getString(R.string.file_power));
                    } else {
                        if (allowStart) {
                            startConnect();
                        }
                    }
                });

    }

    /**
     * Stops any running scan and disposes earlier connection subscriptions first, so a new scan
     * never runs beside an old link or fires a second connect for the same device.
     */
    private void startConnect() {
        LogUtils.e("startConnect");
        stopScan();
        stopConnect();
        mRxBleConnection = null;
        AppSystem.isBleConnected = false;
        startScanWithRequestBlePermission();
    }

    private void startScanWithRequestBlePermission() {
        LogUtils.e("startScanWithRequestBlePermission");

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // A null adapter means the device has no Bluetooth hardware; the chain ends here with a
        // toast.
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            ToastUtils.showLong(getString(R.string.unable_bluetooth));
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            LogUtils.e("!bluetoothAdapter.isEnabled()");
            //android 12中 Bluetooth permission 更改了一个，如果需要在你的 app 中使用 BLE 设备，你需要声明 BLUETOOTH_SCAN、BLUETOOTH_CONNECT 和 BLUETOOTH_ADVERTISE 权限。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The enable request is launched only after every permission listed here is
                // granted; its result comes back through onActivityResult with
                // REQUEST_BLUETOOTH_CODE.
                PermissionX.init(this)
                        .permissions(android.Manifest.permission.BLUETOOTH_SCAN,
                                android.Manifest.permission.BLUETOOTH_CONNECT,
                                android.Manifest.permission.BLUETOOTH_ADVERTISE,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        )
                        .onExplainRequestReason((scope, deniedList, beforeRequest) -> {
                            scope.showRequestReasonDialog(deniedList, getString(R.string.permisionTips), getString(R.string.igot));
                        })
                        .onForwardToSettings((scope, deniedList) -> {
                            scope.showForwardToSettingsDialog(deniedList, getString(R.string.hanld_open), getString(R.string.igot));
                        })
                        .request(new RequestCallback() {
                            @Override
                            public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                                if (allGranted) {
                                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(intent, REQUEST_BLUETOOTH_CODE);
                                } else {
                                    ToastUtils.showLong(getApplicationContext().getString(R.string.refuse) + deniedList);
                                }
                            }
                        });
            } else {
                // Below Android 12 the enable request needs no runtime permission and is sent
                // right away.
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, REQUEST_BLUETOOTH_CODE);
            }
        } else {
            // With Bluetooth already on, the chain goes straight to the scan and location
            // permissions.
            requestLocationPermission();
        }
    }


    // 检查是否已开启GPS
    private boolean isOpenGps() {
        // Returns true when either the GPS or the network location provider is on, because either
        // one is enough here for BLE scan results to be delivered.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 通过GPS卫星定位，定位级别可以精确到街（通过24颗卫星定位，在室外和空旷的地方定位准确、速度快）
        boolean isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 通过WLAN或移动网络(3G/2G)确定的位置（也称作AGPS，辅助GPS定位。主要用于在室内或遮盖物（建筑群或茂密的深林等）密集的地方定位）
        boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        LogUtils.e("》》》检测GPS是否开启：" + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) +
                "，网络位置" + locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        if (isGps || isNetwork) {
            return true;
        }
        return false;
    }

    //提示用户打开GPS
    private void showDialogOpenGps() {
        // Declining does nothing; accepting opens location settings, but onActivityResult starts a
        // scan only for REQUEST_BLUETOOTH_CODE, so the scan runs on the next reconnect attempt.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Objects.requireNonNull(getApplicationContext()).getString(R.string.open_gps));
        builder.setPositiveButton(getApplicationContext().getString(R.string.confirm), (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, GPS_REQUEST_CODE);
        });
        builder.setNegativeButton(Objects.requireNonNull(getApplicationContext()).getString(R.string.cancel), (dialog, which) -> {

        });
        builder.show();
    }

    private void requestFilePermission() {
        PermissionX.init(this)
                .permissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .onExplainRequestReason((scope, deniedList, beforeRequest) -> {
                    scope.showRequestReasonDialog(deniedList, getString(R.string.permisionTips), getString(R.string.igot));
                })
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, getString(R.string.hanld_open), getString(R.string.igot));
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                        if (!allGranted) {
                            ToastUtils.showLong(getApplicationContext().getString(R.string.refuse) + deniedList);
                        }
                    }
                });

    }

    /**
     * Android 12 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT along with location; older
     * versions go to requestLocationPermission2, which asks for the legacy BLUETOOTH and
     * BLUETOOTH_ADMIN permissions.
     */
    private void requestLocationPermission() {
        LogUtils.e("isOpenGps", isOpenGps());
//        判断手机系统版本号
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PermissionX.init(this)
                    .permissions(android.Manifest.permission.BLUETOOTH_SCAN,
                            android.Manifest.permission.BLUETOOTH_CONNECT,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    .onExplainRequestReason((scope, deniedList, beforeRequest) -> {
                        scope.showRequestReasonDialog(deniedList, getString(R.string.permisionTips), getString(R.string.igot));
                    })
                    .onForwardToSettings((scope, deniedList) -> {
                        scope.showForwardToSettingsDialog(deniedList, getString(R.string.hanld_open), getString(R.string.igot));
                    })
                    .request((allGranted, grantedList, deniedList) -> {
                        // Both branches need the location provider to be on before onScanStart;
                        // otherwise the user is sent to settings.
                        if (allGranted) {
                            LogUtils.e("isOpenGps", isOpenGps());
                            if (isOpenGps()) {
                                onScanStart();
                            } else {
                                showDialogOpenGps();
                            }
                        } else {
                            ToastUtils.showLong(getApplicationContext().getString(R.string.refuse) + deniedList);
                        }
                    });
        } else {
            requestLocationPermission2();
        }
    }

    private void requestLocationPermission2() {
        PermissionX.init(this)
                .permissions(Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                )
                .onExplainRequestReason((scope, deniedList, beforeRequest) -> {
                    scope.showRequestReasonDialog(deniedList, getString(R.string.permisionTips), getString(R.string.igot));
                })
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, getString(R.string.hanld_open), getString(R.string.igot));
                })
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        //此处是gps没开启的判断
                        if (isOpenGps()) {
                            onScanStart();
                        } else {
                            showDialogOpenGps();
                        }
                    } else {
                        ToastUtils.showLong(getApplicationContext().getString(R.string.refuse) + deniedList);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted Bluetooth enable request continues the chain into onScanStart; a refused
        // one simply ends it.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_BLUETOOTH_CODE) {
                onScanStart();
            } else {
                ArrayList<String> results = data.getStringArrayListExtra(SpeechRecognizer.RESULTS_RECOGNITION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If the helper reports that the permission request it made was granted, the scan is tried
        // again.
        if (LocationPermission.isRequestLocationPermissionGranted(requestCode, permissions, grantResults, rxBleClient)) {
            onScanStart();
        }
    }

    public void onScanStart() {
        // RxAndroidBle's own permission check decides between scanning now and asking again
        // through LocationPermission, whose result arrives in onRequestPermissionsResult.
        if (rxBleClient.isScanRuntimePermissionGranted()) {
            LogUtils.e("scanBleDevices");
            scanBleDevices(BLE_DEVICE_NAME);
            showScanView(SCAN_TIPS);
        } else {
            LogUtils.e("requestLocationPermission");
            LocationPermission.requestLocationPermission(this, rxBleClient);
        }
    }

    /**
     * Posts a ShowLoading event for other screens to render; values other than SCAN_TIPS and
     * CONNECT_TIPS post nothing.
     */
    public void showScanView(int scanStatus) {
        switch (scanStatus) {
            case SCAN_TIPS:
                EventBus.getDefault().post(new ShowLoading(true, getString(R.string.scanning)));
                break;
            case CONNECT_TIPS:
                EventBus.getDefault().post(new ShowLoading(true, getString(R.string.connect)));
                break;
            default:
                break;
        }
    }

    public void hiddenScanView() {
        EventBus.getDefault().post(new ShowLoading(false));
    }


    @Override
    protected void onDestroy() {
        // Unregistered first so no event arrives while the scan and connection are being torn
        // down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        stopScan();
        stopConnect();
        hiddenScanView();
    }

    private void stopConnect() {
        // CompositeDisposable.clear() disposes everything added to it and keeps it usable for the
        // next connect; mRxBleConnection is reset only in startConnect.
        if (mDisposableRxBleConnection != null) {
            mDisposableRxBleConnection.dispose();
        }
        servicesDisposable.clear();
    }

    private void scanBleDevices(String serialNumber) {
        mDeviceName = serialNumber;
        // Scanning uses the platform scanner with no filters, so every advertisement reaches
        // scanCallback, which does the name matching.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
    }

    void stopScan() {
        // Both references are nulled after stopping, so later calls skip the platform stop.
        if (bluetoothAdapter != null && scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
            bluetoothAdapter = null;
        }
        if (isScanning()) mScanDisposable.dispose();
        if (isScanning()) connectionStateDisposable.dispose();
    }

    void addScanResult(String mac) {
        // The scan is stopped as soon as the first matching device is found, so one scan leads to
        // at most one connect attempt from this point.
        stopScan();
        bleDevice = rxBleClient.getBleDevice(mac);
        // Keeps the shared connected flag in line with the link state, so a drop is seen by
        // sendData and the watchdog without waiting for a timeout.
        connectionStateDisposable = bleDevice.observeConnectionStateChanges()
                .subscribe(
                        connectionState -> {
                            LogUtils.e(connectionState);
                            switch (connectionState) {
                                case CONNECTED:
                                    AppSystem.isBleConnected = true;
                                    break;
                                case DISCONNECTED:
                                    AppSystem.isBleConnected = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                );
        // This first connection serves only service discovery: take(1) completes after one result,
        // which ends the subscription and with it this connection; swapScanResult then opens the
        // connection used for traffic.
        Disposable disposable = bleDevice.establishConnection(false)
                .flatMapSingle(RxBleConnection::discoverServices)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::updateUI)
                .subscribe(
                        this::swapScanResult,
                        this::onConnectionFailure
                );
        servicesDisposable.add(connectionStateDisposable);
        servicesDisposable.add(disposable);
    }

    void swapScanResult(RxBleDeviceServices rxBleDeviceServices) {
        // Services are checked in discovery order and the first one that has both a writable and a
        // notifiable characteristic is chosen.
        List<BluetoothGattService> mServices = rxBleDeviceServices.getBluetoothGattServices();
        for (BluetoothGattService service : mServices) {
            LogUtils.e("service:" + service.getUuid());
            // Cleared for each service so a write UUID from one service is never paired with a
            // notify UUID from another.
            NOTIFY_UUID = null;
            WRITE_UUID = null;
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // Within one service the last matching characteristic wins; one characteristic
                // with properties 0x14 (write without response plus notify) passes both tests and
                // fills both UUIDs.
                if (isCharacteristicWriteable(characteristic)) {
                    WRITE_UUID = characteristic.getUuid();
                }
                if (isCharacteristicNotifiable(characteristic)) {
                    NOTIFY_UUID = characteristic.getUuid();
                }
            }
            if (NOTIFY_UUID != null && WRITE_UUID != null) {
                connectBleAfterGotUUID();
                return;
            }
        }
        // Reached only when no service offered both kinds of characteristic; no connection is
        // attempted.
        hiddenScanView();
        ToastUtils.showLong(getString(R.string.connect_error));
    }

    private void connectBleAfterGotUUID() {
        showScanView(CONNECT_TIPS);
        if (bleDevice == null) {
            hiddenScanView();
            return;
        }
        LogUtils.e("取UUID执行连接");
        // Fails with CONNECT_ERROR if the link is not up within 3 seconds; on success the
        // connection is stored before CONNECTED is sent, because the handler's openNotification
        // uses it.
        mDisposableRxBleConnection = bleDevice.establishConnection(false, new Timeout(3, TimeUnit.SECONDS))
                .subscribe((RxBleConnection rxBleConnection) -> {
                    mRxBleConnection = rxBleConnection;
                    AppSystem.isBleConnected = true;
                    mHandler.sendEmptyMessage(CONNECTED);
                }, (Throwable e) -> {
                    mHandler.sendEmptyMessage(CONNECT_ERROR);
                });
        // Added to the composite so stopConnect, and through it startConnect and onDestroy, closes
        // this link.
        servicesDisposable.add(mDisposableRxBleConnection);
    }

    private void openNotification() {
        LogUtils.e("开启通知", NOTIFY_UUID);
        // The first flatMap step yields the notification stream once it is set up; each packet
        // only refreshes lastNotifyTime, the signal the 5-second watchdog relies on.
        mRxBleConnection.setupNotification(NOTIFY_UUID)
                .flatMap(notificationObservable -> notificationObservable)
                .subscribe(bytes -> {
                    lastNotifyTime = System.currentTimeMillis();
                    LogUtils.e("NotificationHex:" + TypeUtils.bytesToHex(bytes));
                }, throwable -> {

                });
    }

    /**
     * Writes happen only while both the flag and the connection object are set; at other times the
     * hex string is dropped without notice.
     */
    private void sendData(String hex) {
        if (AppSystem.isBleConnected && mRxBleConnection != null) {
            mRxBleConnection.writeCharacteristic(WRITE_UUID, TypeUtils.hexToBytes(hex))
                    .subscribe(
                            characteristicValue -> mHandler.sendEmptyMessage(SEND_SUCCESS)
                            ,
                            (Throwable throwable) -> {
                                // A failed write counts as a lost link only if the state observer
                                // has already cleared the flag; then the user is told and a fresh
                                // scan starts.
                                if (!AppSystem.isBleConnected) {
                                    mHandler.sendEmptyMessage(SEND_FAILED);
                                    reConnected();
                                }
                            });
        }
    }

    private String describeProperties(BluetoothGattCharacteristic characteristic) {
        List<String> properties = new ArrayList<>();
        if (isCharacteristicReadable(characteristic)) {
            properties.add("Read");
        }
        if (isCharacteristicWriteable(characteristic)) {
            properties.add("Write");
        }
        if (isCharacteristicNotifiable(characteristic)) {
            properties.add("Notify");
        }
        return TextUtils.join(" ", properties);
    }

    private boolean isCharacteristicNotifiable(BluetoothGattCharacteristic characteristic) {
        // Bit test on the platform property mask; PROPERTY_NOTIFY is 0x10, so properties 0x12
        // (read plus notify) qualify.
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    private boolean isCharacteristicReadable(BluetoothGattCharacteristic characteristic) {
        return ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
    }

    private boolean isCharacteristicWriteable(BluetoothGattCharacteristic characteristic) {
        // Either write mode counts: PROPERTY_WRITE is 0x08 and PROPERTY_WRITE_NO_RESPONSE is 0x04,
        // so properties 0x04, 0x08 or 0x0C all return true.
        return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }


    private boolean isScanning() {
        return mScanDisposable != null;
    }

    private void updateUI() {
    }

    private void updateUIState() {
    }

    private void onConnectionFailure(Throwable throwable) {
    }

    /**
     * Starts at 0, so the first back press always shows the toast because the elapsed time is far
     * above 1500 ms.
     */
    private long firstTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            // Example: a press at 20,000 ms shows the toast; a second press at 21,000 ms gives
            // 1,000 ≤ 1500 and goes home; one at 22,000 ms shows the toast again.
            if (secondTime - firstTime > 1500) {
                ToastUtils.showLong(getString(R.string.click_again_out));
                firstTime = secondTime;
            } else {
                // Going to the home screen instead of finishing keeps this activity, its scan and
                // its BLE link alive in the background.
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setStatusListener() {

    }

    /**
     * Receives results from the platform scan started in scanBleDevices and stopped in stopScan.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            String localName = BluetoothUtils.parseName(result);
            // Only an exact name match connects; with mDeviceName null, or no name in the
            // advertisement, nothing happens.
            if (localName != null && localName.equals(mDeviceName)) {
                LogUtils.e(TAG, "localName", localName, "address", result.getDevice().getAddress());
                addScanResult(result.getDevice().getAddress());
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult result : results) {
                String deviceName = BluetoothUtils.parseName(result);
                LogUtils.e(TAG, "Device Name: " + deviceName);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan ends the attempt: the loader is hidden and the user is told, and
            // nothing retries until the next reconnect request.
            super.onScanFailed(errorCode);
            LogUtils.e(TAG, "Scan failed with error code: " + errorCode);
            hiddenScanView();
            ToastUtils.showLong(getString(R.string.scan_error));
        }
    };

    private void onScanFailure(Throwable throwable) {
        ToastUtils.showLong(getString(R.string.scan_error));
        LogUtils.e("扫描失败：" + throwable);
        if (throwable instanceof BleScanException) {
            ScanExceptionHandler.handleException(this, (BleScanException) throwable);
        }
    }

    private void dispose() {
        mScanDisposable = null;
    }

}
