/*
 * Asks for BLE scan permission and reads the answer. The request always uses code 9358 and only
 * the first permission the RxBleClient recommends. The result check returns true only for that
 * code, and only when at least one returned permission from the recommended list was granted.
 */
package com.normemex.robotdog.location;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.polidea.rxandroidble2.RxBleClient;

public class LocationPermission {

  private static final int REQUEST_PERMISSION_BLE_SCAN = 9358;

  private LocationPermission() {}

  public static void requestLocationPermission(Activity activity, RxBleClient rxBleClient) {
    // Only index 0 is requested; an empty recommended array throws ArrayIndexOutOfBoundsException.
    ActivityCompat.requestPermissions(activity, new String[]{rxBleClient.getRecommendedScanRuntimePermissions()[0]}, REQUEST_PERMISSION_BLE_SCAN);
  }

  public static boolean isRequestLocationPermissionGranted(int requestCode, String[] permissions, int[] grantResults, RxBleClient rxBleClient) {
    if (requestCode != REQUEST_PERMISSION_BLE_SCAN) {
      return false;
    }
    final String[] recommendedScanRuntimePermissions = rxBleClient.getRecommendedScanRuntimePermissions();
    // grantResults is read at the same index as permissions; e.g. permissions {A, B} with results
    // {DENIED, GRANTED}, where only B is recommended, gives true.
    for (int i = 0; i < permissions.length; i++) {
      for (String recommendedPermission : recommendedScanRuntimePermissions) {
        if (permissions[i].equals(recommendedPermission)) {
          if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
