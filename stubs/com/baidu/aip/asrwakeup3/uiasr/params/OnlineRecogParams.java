// Stand-in for the Baidu speech recognition SDK's settings, which no registry here serves.
package com.baidu.aip.asrwakeup3.uiasr.params;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class OnlineRecogParams {

    /**
     * A new map of the saved recognition settings: the infile that the words are taken from.
     */
    public Map<String, Object> fetch(SharedPreferences sp) {
        Map<String, Object> params = new HashMap<>();
        if (sp.contains("infile")) {
            params.put("infile", sp.getString("infile", null));
        }
        return params;
    }
}
