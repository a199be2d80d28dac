/*
 * Application class that sets up process-wide state when the app starts. onCreate reads the
 * language preference into isCn (default true), routes image-selector loading through Glide from
 * local files, and stores itself in mContext. It then creates the single RxBleClient and sets its
 * logging, and installs a global RxJava error handler. Other code gets the client through
 * getRxBleClient and the context through getContext, so both are only usable after onCreate has
 * run.
 */
package com.normemex.robotdog;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.polidea.rxandroidble2.LogConstants;
import com.polidea.rxandroidble2.LogOptions;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.exceptions.BleException;
import com.yuyh.library.imgsel.ISNav;
import com.normemex.robotdog.model.ConfigKeys;
import com.normemex.robotdog.utils.PreferenceUtils;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;

public class AppSystem extends MultiDexApplication {

    /**
     * Static flags shared across the app and not written here; they start as not connected with
     * device name "none".
     */
    public static boolean isBleConnected = false;
    public static String CONNECTED_DEVICE = "none";

    private RxBleClient rxBleClient;
    public static Context mContext;

    /**
     * Casts the application context, so this throws ClassCastException if the running Application
     * is not an AppSystem.
     */
    public static RxBleClient getRxBleClient(Context context) {
        AppSystem application = (AppSystem) context.getApplicationContext();
        return application.rxBleClient;
    }
    public static boolean isCn = true;
    @Override
    public void onCreate() {
        super.onCreate();
        isCn = PreferenceUtils.getPrefBoolean(this, ConfigKeys.APP_LANGUAGE, true);

        ISNav.getInstance().init((context, url, imageView) ->
                Glide.with(context)
                        .load(Uri.fromFile(new File(url)))
                        .into(imageView));
        // Until this runs, getContext returns null.
        mContext = this;
        rxBleClient = RxBleClient.create(this);
        RxBleClient.updateLogOptions(new LogOptions.Builder()
                .setLogLevel(LogConstants.INFO)
                .setMacAddressLogSetting(LogConstants.MAC_ADDRESS_FULL)
                .setUuidsLogSetting(LogConstants.UUIDS_FULL)
                .setShouldLogAttributeValues(true)
                .build()
        );

        // Errors that reach this handler are ones RxJava could not deliver to a subscriber. BLE
        // failures wrapped in UndeliverableException are logged and dropped; anything else is
        // rethrown as a RuntimeException and so still fails loudly.
        RxJavaPlugins.setErrorHandler(throwable -> {
            if (throwable instanceof UndeliverableException && throwable.getCause() instanceof BleException) {
                Log.v("SampleApplication", "Suppressed UndeliverableException: " + throwable.toString());
                return;
            }
            throw new RuntimeException("Unexpected Throwable in RxJavaPlugins error handler", throwable);
        });
    }
    public static Context getContext(){
        return mContext;
    }
}
