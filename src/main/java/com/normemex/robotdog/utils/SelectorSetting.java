/*
 * Gives an ImageView a two-state image: one drawable while pressed and another in every other
 * state. The instance is created lazily and shared.
 */
package com.normemex.robotdog.utils;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

/**
 * 按下和常态两种图片的选择器
 */
public class SelectorSetting {
    private static SelectorSetting instance;

    public static synchronized SelectorSetting getInstance(Context context) {
        if (instance == null) {
            instance = new SelectorSetting();
        }
        return instance;
    }

    /**
     * The view shows pressed while it is pressed and normal otherwise.
     */
    public void setImgViewSrcSelector(ImageView imageView, int normal, int pressed) {
        Context context = imageView.getContext();
        StateListDrawable drawable = new StateListDrawable();
        // Pressed must be added first. StateListDrawable uses the first entry that matches, and
        // the empty state set below matches any state, so placed first it would hide the pressed
        // image.
        drawable.addState(new int[]{android.R.attr.state_pressed}, context.getDrawable(pressed));
        drawable.addState(new int[]{}, context.getDrawable(normal));
        imageView.setImageDrawable(drawable);
    }
}
