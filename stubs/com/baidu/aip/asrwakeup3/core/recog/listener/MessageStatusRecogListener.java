// Stand-in for the Baidu speech recognition SDK, which no registry here serves: hands each
// recognition event to the handler as a Message whose obj is its text.
package com.baidu.aip.asrwakeup3.core.recog.listener;

import android.os.Handler;
import android.os.Message;

import com.baidu.aip.asrwakeup3.core.recog.IStatus;

public class MessageStatusRecogListener implements IStatus {
    private final Handler handler;

    public MessageStatusRecogListener(Handler handler) {
        this.handler = handler;
    }

    public void onAsrReady() {
        send(STATUS_READY, "引擎就绪，可以开始说话。");
    }

    public void onAsrFinalResult(String words) {
        send(STATUS_FINISHED, "识别结束，结果是”" + words + "”");
    }

    public void onAsrError(String message) {
        send(STATUS_ERROR, "识别错误：" + message);
    }

    /**
     * Delivered on the handler's thread but outside its queue, so the message links to no other:
     * Robolectric's queue leaves a dispatched message linked to the next one, and the receiver turns
     * the whole Message into JSON.
     */
    private void send(int status, String text) {
        Message message = handler.obtainMessage(status, text);
        handler.post(() -> handler.dispatchMessage(message));
    }
}
