/*
 * Lets the user switch the app between Chinese and English. Tapping a language image stores the
 * choice as a boolean under ConfigKeys.APP_LANGUAGE (true means Chinese), mirrors it in
 * AppSystem.isCn, and relaunches the app. The back image only closes this screen. Every click
 * plays the ClickTips sound first, whichever image was tapped.
 */
package com.normemex.robotdog.view;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.normemex.robotdog.AppSystem;
import com.normemex.robotdog.R;
import com.normemex.robotdog.model.ConfigKeys;
import com.normemex.robotdog.utils.ClickTips;
import com.normemex.robotdog.utils.PreferenceUtils;
import com.normemex.robotdog.utils.SelectorSetting;

import java.util.Objects;

/**
 * <pre>
 *     desc   : 设置语言
 * </pre>
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivSetCn, ivSetEn, ivBack;

    @Override
    public int setContentLayout() {
        return R.layout.activity_setting;
    }

    @Override
    public void initViews() {
        ivSetCn = findViewById(R.id.iv_set_cn);//中文
        ivSetEn = findViewById(R.id.iv_set_en);//英文
        ivBack = findViewById(R.id.iv_back);//返回

        ivSetCn.setOnClickListener(this);
        ivSetEn.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        // Each image gets a pair of drawables, normal first and selected second, so a press shows
        // visible feedback.
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivSetCn, R.mipmap.set_cn_nor, R.mipmap.set_cn_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivSetEn, R.mipmap.set_en_nor, R.mipmap.set_en_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBack, R.mipmap.btn_back_nor, R.mipmap.btn_back_sel);

    }

    @Override
    public void setData() {
    }

    public void restartApp() {
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        // requireNonNull throws a NullPointerException if the package has no launch activity.
        // CLEAR_TOP drops any activities stacked above an existing launch activity.
        Objects.requireNonNull(intent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        startActivity(intent);
        // Finishing here stops the settings screen from staying behind the relaunched entry
        // screen.
        finish();
    }

    @Override
    public void onClick(View v) {
        ClickTips.getInstance(SettingActivity.this).play();
        if (v.getId() == R.id.iv_set_cn) {
            // Both the saved preference and the in-memory flag are updated before the restart, so
            // they agree once the app comes back up.
            PreferenceUtils.setPrefBoolean(this, ConfigKeys.APP_LANGUAGE, true);
            AppSystem.isCn = true;
            restartApp();

        } else if (v.getId() == R.id.iv_set_en) {
            PreferenceUtils.setPrefBoolean(this, ConfigKeys.APP_LANGUAGE, false);
            AppSystem.isCn = false;
            restartApp();

        } else if (v.getId() == R.id.iv_back) {
            finish();
        }
    }
}
