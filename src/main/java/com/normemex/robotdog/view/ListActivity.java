/*
 * Shows a list of three robot entries and, when one is picked, posts a BleStatus Start event with
 * that robot's name over EventBus. A full-screen popup with scan tips is shown or hidden as
 * ShowLoading events arrive. A Connected BleStatus hides the popup and opens FunctionActivity for
 * the first two entries only. The activity registers with EventBus in setData and unregisters in
 * onDestroy, and setData wires up the views that initViews looked up.
 */
package com.normemex.robotdog.view;

import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.normemex.robotdog.AppSystem;
import com.normemex.robotdog.R;
import com.normemex.robotdog.model.BleStatus;
import com.normemex.robotdog.model.ShowLoading;
import com.normemex.robotdog.utils.ClickTips;
import com.normemex.robotdog.utils.SelectorSetting;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ListActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivBt1, ivBt2, ivBt3, ivBack, iv_one, iv_two, iv_three;
    private View scanView;
    protected TextView tvScanTips, tvCancel;
    private final List<ImageView> imageViewList = new ArrayList<>();
    /**
     * View id of the last picked entry (iv_bt1, iv_bt2 or iv_bt3), or 0 before any pick; the
     * Connected handler reads it to decide which screen to open.
     */
    private int connected_device = 0;

    /**
     * Created by showScanView on first show and recreated whenever it is not showing; null until
     * then.
     */
    private PopupWindow popupWindow;

    @Override
    public int setContentLayout() {
        return R.layout.activity_list;
    }

    @Override
    public void initViews() {
        // A one-element array so the lambdas below can change the count; the tips and cancel
        // listeners share it. For example, the fifth tap leaves 5, and the sixth reaches 6, resets
        // to 0 and starts FunctionActivity.
        int[] clickCount = {0};
        ivBt1 = findViewById(R.id.iv_bt1);
        iv_one = findViewById(R.id.iv_one);
        ivBt2 = findViewById(R.id.iv_bt2);
        iv_two = findViewById(R.id.iv_two);
        ivBt3 = findViewById(R.id.iv_bt3);
        iv_three = findViewById(R.id.iv_three);
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBack, R.mipmap.btn_back_nor, R.mipmap.btn_back_sel);

        // Inflated once with no parent; the same view becomes the content of every PopupWindow
        // that showScanView creates.
        scanView = LayoutInflater.from(this).inflate(R.layout.popup, null);
        tvScanTips = scanView.findViewById(R.id.tv_scanTips);
        tvCancel = scanView.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(v -> {
            clickCount[0] = 0;
            hiddenScanView();
            // Posting Stop tells the BLE side to end the scan that a pick started.
            EventBus.getDefault().post(new BleStatus(BleStatus.Stop));
        });
        // Six taps on the scan tips open the control screen directly
        tvScanTips.setOnClickListener(v -> {
            clickCount[0] ++;
            if (clickCount[0] >= 6) {
                clickCount[0] = 0;
                startActivity(new Intent(ListActivity.this, FunctionActivity.class));
            }
        });
    }

    @Override
    public void setData() {
        EventBus.getDefault().register(this);
        imageViewList.add(ivBt1);
        imageViewList.add(iv_one);
        imageViewList.add(ivBt2);
        imageViewList.add(iv_two);
        imageViewList.add(ivBt3);
        imageViewList.add(iv_three);
        // Each of the six views gets the same listener; the id checks map a button and its paired
        // image to one entry.
        for (int i = 0; i < imageViewList.size(); i++) {
            imageViewList.get(i).setOnClickListener(v -> {
                ClickTips.getInstance(ListActivity.this).play();
                if (v.getId() == R.id.iv_bt1 || v.getId() == R.id.iv_one) {
                    connected_device = R.id.iv_bt1;
                    // The chosen name is stored globally and sent with Start. The third entry only
                    // shows a wait toast and posts nothing, so CONNECTED_DEVICE keeps its previous
                    // value.
                    AppSystem.CONNECTED_DEVICE = getString(R.string.GOU1_NAME);
                    EventBus.getDefault().post(new BleStatus(BleStatus.Start, getString(R.string.GOU1_NAME)));
                } else if (v.getId() == R.id.iv_bt2 || v.getId() == R.id.iv_two) {
                    connected_device = R.id.iv_bt2;
                    AppSystem.CONNECTED_DEVICE = getString(R.string.GOU2_NAME);
                    EventBus.getDefault().post(new BleStatus(BleStatus.Start, getString(R.string.GOU2_NAME)));
                } else if (v.getId() == R.id.iv_bt3 || v.getId() == R.id.iv_three) {
                    connected_device = R.id.iv_bt3;
                    ToastUtils.showLong(R.string.please_waiting);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleStatus bleStatus) {
        // Any status other than Connected is ignored. With the third entry or no pick, the popup
        // is hidden but no screen opens.
        if (bleStatus.status.equals(BleStatus.Connected)) {
            hiddenScanView();
            if (connected_device == R.id.iv_bt1) {
                startActivity(new Intent(ListActivity.this, FunctionActivity.class));
            } else if (connected_device == R.id.iv_bt2) {
                startActivity(new Intent(ListActivity.this, FunctionActivity.class));
            } else if (connected_device == R.id.iv_bt3) {

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ShowLoading showLoading) {
        // isShow false hides the popup; otherwise it shows the popup with the message, or updates
        // the message if the popup is already up.
        if (!showLoading.isShow()) {
            hiddenScanView();
            return;
        }
        showScanView(showLoading.getMessage());
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super stops events from reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        hiddenScanView();
    }

    public void showScanView(String message) {
        // When the popup is already up, only the text changes, so a second popup is never stacked
        // over the same view.
        if (popupWindow != null && popupWindow.isShowing()) {
            tvScanTips.setText(message);
        } else {
            tvScanTips.setText(message);
            popupWindow = new PopupWindow();
            popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            // Not focusable and not dismissed by outside touches, so only Cancel or an event can
            // close it.
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setContentView(scanView);
            popupWindow.showAtLocation(getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);
        }
    }

    public void hiddenScanView() {
        // Does nothing if the popup was never shown or is already dismissed, so the repeated calls
        // from onDestroy and the event handlers do no harm.
        if (popupWindow != null && popupWindow.isShowing()) {
            // Restores the default text before dismissing.
            tvScanTips.setText(getString(R.string.scanning));
            popupWindow.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed while the popup is up, so the user must press Cancel to leave the
            // scan.
            if (popupWindow != null && popupWindow.isShowing()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        ClickTips.getInstance(this).play();
        // Only the back icon uses this listener.
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

}
