// Stand-in for the Baidu speech recognition SDK, which no registry here serves: the status codes
// that the recogniser's messages carry as their what.
package com.baidu.aip.asrwakeup3.core.recog;

public interface IStatus {
    int STATUS_READY = 3;
    int STATUS_FINISHED = 6;
    int STATUS_ERROR = 7;
}
