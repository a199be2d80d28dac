// Stand-in for the XXPermissions library, which no registry here serves: the request is handed
// on to PermissionX.
package com.hjq.permissions;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionX;

import java.util.ArrayList;
import java.util.List;

public class XXPermissions {
    private final FragmentActivity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(FragmentActivity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String permission) {
        permissions.add(permission);
        return this;
    }

    /**
     * Calls back onGranted when anything was granted, with all telling whether everything was. The
     * call comes once PermissionX has closed this request, so that the callback may start another.
     */
    public void request(OnPermissionCallback callback) {
        PermissionX.init(activity).permissions(permissions).request((allGranted, grantedList, deniedList) -> {
            if (!grantedList.isEmpty()) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onGranted(grantedList, allGranted));
            }
        });
    }
}
