/*
 * Splash screen: setData fades one view from 30% to full opacity over 1000 ms, then opens
 * MainActivity and finishes itself. The back key is ignored while the splash is showing.
 */
package com.normemex.robotdog.view;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.normemex.robotdog.R;

/**
 * <pre>
 *     desc   : 启动页，渐显动画结束后进入主页
 * </pre>
 */
public class StartActivity extends BaseActivity {
    private View view;

    @Override
    public int setContentLayout() {
        return R.layout.activity_start;
    }

    @Override
    public void initViews() {
        view = findViewById(R.id.view);

    }

    @Override
    public void setData() {
        setAlpha();
    }

    private void toMain() {
        startActivity(new Intent(StartActivity.this, MainActivity.class));
        // Finishing means back from MainActivity does not return to the splash.
        finish();
    }

    private void setAlpha() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
        alphaAnimation.setDuration(1000);
        // The view keeps full opacity after the fade instead of snapping back to 0.3.
        alphaAnimation.setFillAfter(true);
        view.startAnimation(alphaAnimation);
        //动画事件监听
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toMain();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning false skips the superclass key handling, so pressing back during the
            // splash does not leave it.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
