// Stand-in for the Baidu speech recognition SDK's settings, which no registry here serves. The
// stand-in has no offline engine, so there are no offline settings.
package com.baidu.aip.asrwakeup3.uiasr.params;

import java.util.HashMap;
import java.util.Map;

public class OfflineRecogParams {

    public static Map<String, Object> fetchOfflineParams() {
        return new HashMap<>();
    }
}
