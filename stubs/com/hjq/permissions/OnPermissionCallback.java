// Stand-in for the XXPermissions library, which no registry here serves: its request callback.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);
}
