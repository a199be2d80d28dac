/*
 * Copies plain text to the system clipboard through the ClipboardManager fetched at construction;
 * each copy replaces the primary clip and is labelled "text".
 */
package com.normemex.robotdog.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {
    private final ClipboardManager clipboardManager;

    public ClipboardHelper(Context context) {
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public void copyText(String text) {
        clipboardManager.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
