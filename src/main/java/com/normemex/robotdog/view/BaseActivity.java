package com.normemex.robotdog.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.normemex.robotdog.AppSystem;

import java.util.Locale;

/**
 * Screen template: onCreate sets the layout from setContentLayout, then calls initViews, then
 * setData. Every screen shows the language that AppSystem.isCn chooses.
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.setLocale(AppSystem.isCn ? Locale.CHINESE : Locale.ENGLISH);
        // texts read through the application (toasts by resource id) follow as well
        Resources appResources = newBase.getApplicationContext().getResources();
        appResources.updateConfiguration(configuration, appResources.getDisplayMetrics());
        super.attachBaseContext(newBase.createConfigurationContext(configuration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(setContentLayout());
        initViews();
        setData();
    }

    public abstract int setContentLayout();

    public abstract void initViews();

    public abstract void setData();
}
