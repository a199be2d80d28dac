/*
 * Turns a failed Bluetooth LE scan from RxAndroidBle into a long toast. The exception's reason
 * code picks a localized string resource, which is read through the given activity. Any code not
 * listed gets a generic unknown-error text. Only the throttle reason carries extra data: the retry
 * date the library suggests, which becomes a count of seconds in the message.
 */
package com.normemex.robotdog.utils;

import android.app.Activity;

import com.blankj.utilcode.util.ToastUtils;
import com.normemex.robotdog.R;
import com.polidea.rxandroidble2.exceptions.BleScanException;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ScanExceptionHandler {

    /**
     * Toasts the text that matches the reason of the scan failure.
     */
    public static void handleException(Activity activity, BleScanException exception) {
        // Every branch assigns this, including default, so it is always set before the toast.
        String text;
        switch (exception.getReason()) {
            case BleScanException.BLUETOOTH_CANNOT_START:
                text = activity.getString(R.string.error_bluetooth_cannot_start);
                break;
            case BleScanException.BLUETOOTH_DISABLED:
                text = activity.getString(R.string.error_bluetooth_disabled);
                break;
            case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                text = activity.getString(R.string.error_bluetooth_not_available);
                break;
            case BleScanException.LOCATION_PERMISSION_MISSING:
                text = activity.getString(R.string.error_location_permission_missing);
                break;
            case BleScanException.LOCATION_SERVICES_DISABLED:
                text = activity.getString(R.string.error_location_services_disabled);
                break;
            case BleScanException.SCAN_FAILED_ALREADY_STARTED:
                text = activity.getString(R.string.error_scan_failed_already_started);
                break;
            case BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                text = activity.getString(R.string.error_scan_failed_application_registration_failed);
                break;
            case BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED:
                text = activity.getString(R.string.error_scan_failed_feature_unsupported);
                break;
            case BleScanException.SCAN_FAILED_INTERNAL_ERROR:
                text = activity.getString(R.string.error_scan_failed_internal_error);
                break;
            case BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                text = activity.getString(R.string.error_scan_failed_out_of_hardware_resources);
                break;
            case BleScanException.UNDOCUMENTED_SCAN_THROTTLE:
                // The suggestion may be absent, which gives the plain throttle text. Otherwise the
                // wait is the retry time minus now, truncated to whole seconds: a date 30,900 ms
                // ahead gives 30.
                Date retryDate = exception.getRetryDateSuggestion();
                text = retryDate == null ? activity.getString(R.string.error_undocumented_scan_throttle)
                        : activity.getString(R.string.error_undocumented_scan_throttle_retry,
                        TimeUnit.MILLISECONDS.toSeconds(retryDate.getTime() - System.currentTimeMillis()));
                break;
            // Any reason not matched above, including codes this switch does not know, lands here.
            default:
                text = activity.getString(R.string.error_unknown_error);
                break;
        }
        // The text is already resolved in the activity's locale; ToastUtils only displays it.
        ToastUtils.showLong(text);
    }
}
