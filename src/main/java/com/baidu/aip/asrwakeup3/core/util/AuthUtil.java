/*
 * Hands out a fixed app id, key and secret, and getParam packs all three into one ordered map.
 */
package com.baidu.aip.asrwakeup3.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuthUtil {
    public static String getAppId() {
        return "YOUR_APP_ID";
    }
    public static String getAk() {
        return "YOUR_API_KEY";
    }
    public static String getSk() {
        return "YOUR_SECRET_KEY";
    }
    public static Map<String, Object> getParam() {
        // LinkedHashMap keeps insertion order, so iterating the map yields appid, key, secret in
        // that order.
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("appid", getAppId());
        param.put("key", getAk());
        param.put("secret", getSk());
        return param;
    }
}
