package com.normemex.robotdog.utils;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

public class BluetoothUtils {

    /**
     * The advertised local name, or null when the scan record has none.
     */
    public static String parseName(ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        return scanRecord == null ? null : scanRecord.getDeviceName();
    }
}
