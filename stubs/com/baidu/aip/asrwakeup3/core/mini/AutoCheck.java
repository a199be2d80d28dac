// Stand-in for the Baidu speech recognition SDK, which no registry here serves: checks that the
// parameters hold appid, key and secret and that the audio and internet permissions are granted.
// It checks no key against a server.
package com.baidu.aip.asrwakeup3.core.mini;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AutoCheck {
    private final Context context;
    private final Handler handler;
    private final List<String> errors = new ArrayList<>();

    public AutoCheck(Context context, Handler handler, boolean enableOffline) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Sends the handler a message with what 100 and this check as obj.
     */
    public void checkAsr(Map<String, Object> params) {
        for (String key : new String[]{"appid", "key", "secret"}) {
            if (params.get(key) == null || params.get(key).toString().isEmpty()) {
                errors.add("missing parameter " + key);
            }
        }
        for (String permission : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET}) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                errors.add("missing permission " + permission);
            }
        }
        handler.sendMessage(handler.obtainMessage(100, this));
    }

    /**
     * What the check found wrong, one line each; empty when nothing was.
     */
    public synchronized String obtainErrorMessage() {
        return TextUtils.join("\n", errors);
    }
}
