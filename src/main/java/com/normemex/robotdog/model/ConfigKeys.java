/*
 * Preference key names; AppSystem reads APP_LANGUAGE as a boolean.
 */
package com.normemex.robotdog.model;

public class ConfigKeys {
    /**
     * 应用程序多语言支持，如中文和英文
     */
    public static final String APP_LANGUAGE = "app_language";
}
