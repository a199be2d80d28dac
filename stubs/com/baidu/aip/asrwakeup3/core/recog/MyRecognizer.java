// Stand-in for the Baidu speech recognition SDK and its cloud service, which no registry here
// serves. It hears no microphone: the words are the UTF-8 text of the file that the infile
// parameter names, reported when recognition stops. It has no offline engine.
package com.baidu.aip.asrwakeup3.core.recog;

import android.content.Context;

import com.baidu.aip.asrwakeup3.core.recog.listener.MessageStatusRecogListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class MyRecognizer {
    private final MessageStatusRecogListener listener;
    private Object infile;
    private boolean listening = false;

    public MyRecognizer(Context context, MessageStatusRecogListener listener) {
        this.listener = listener;
    }

    public void loadOfflineEngine(Map<String, Object> params) {
    }

    public void start(Map<String, Object> params) {
        infile = params.get("infile");
        listening = true;
        listener.onAsrReady();
    }

    public void stop() {
        if (!listening) {
            return;
        }
        listening = false;
        if (infile == null) {
            listener.onAsrError("no infile");
            return;
        }
        try {
            listener.onAsrFinalResult(new String(Files.readAllBytes(Paths.get(infile.toString())), StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            listener.onAsrError(e.toString());
        }
    }

    public void cancel() {
        listening = false;
    }

    public void release() {
        listening = false;
    }
}
