/*
 * Plays the system key-click sound through one shared AudioManager. The first call to getInstance
 * creates the instance under the class lock, and later calls ignore their context.
 */
package com.normemex.robotdog.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * 按键提示音，使用系统的点击音效
 */
public class ClickTips {
    private static ClickTips instance;
    private final AudioManager audioManager;

    /**
     * The application context is used so the long-lived singleton does not hold the first caller's
     * screen.
     */
    private ClickTips(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized ClickTips getInstance(Context context) {
        if (instance == null) {
            instance = new ClickTips(context);
        }
        return instance;
    }

    public void play() {
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }
}
