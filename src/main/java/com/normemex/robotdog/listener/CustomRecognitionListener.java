/*
 * Passes speech recognition results on as plain text. When final results arrive, the first entry
 * of the RESULTS_RECOGNITION list, which the recognizer ranks as its best match, goes to the
 * OnResultListener given at construction. A null or empty list produces no call. Every other
 * recognition event is accepted and does nothing, including errors and partial results, so the
 * listener hears nothing in those cases.
 */
package com.normemex.robotdog.listener;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Hands the first recognised text to the OnResultListener.
 */
public class CustomRecognitionListener implements RecognitionListener {
    private final OnResultListener onResultListener;

    public CustomRecognitionListener(OnResultListener onResultListener) {
        this.onResultListener = onResultListener;
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches != null && !matches.isEmpty()) {
            onResultListener.onResult(matches.get(0));
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    public interface OnResultListener {
        void onResult(String content);
    }
}
