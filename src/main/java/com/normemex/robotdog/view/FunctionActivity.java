/*
 * Runs a screen with five panels (voice command, content, control, feed and program), switched
 * from a row of menu icons; every button press or recognised phrase ends as a command string
 * posted on EventBus as a WriteData. Holding the voice button asks for permissions, then starts
 * the recognizer. Recognised text arrives through the recognizer's handler, onResult or
 * onActivityResult, and pipeiResult then maps it to a position in cmdText and sends cmdCode at
 * that position. On the program panel, four leg images carry LegInfo tags whose angle the user
 * cycles; up to ten snapshots can be saved and replayed one every 1.5 s. The leg tags, legsList,
 * executeIndex and the two mHandler message types SHOW_WAVE and EXECUTE_METHOD are shared by the
 * click, voice and replay paths.
 */
package com.normemex.robotdog.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.aip.asrwakeup3.core.mini.AutoCheck;
import com.baidu.aip.asrwakeup3.core.recog.IStatus;
import com.baidu.aip.asrwakeup3.core.recog.MyRecognizer;
import com.baidu.aip.asrwakeup3.core.recog.listener.MessageStatusRecogListener;
import com.baidu.aip.asrwakeup3.core.util.AuthUtil;
import com.baidu.aip.asrwakeup3.uiasr.params.OfflineRecogParams;
import com.baidu.aip.asrwakeup3.uiasr.params.OnlineRecogParams;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.permissionx.guolindev.PermissionX;
import com.normemex.robotdog.AppSystem;
import com.normemex.robotdog.R;
import com.normemex.robotdog.listener.CustomRecognitionListener;
import com.normemex.robotdog.model.LegInfo;
import com.normemex.robotdog.model.SttResultModel;
import com.normemex.robotdog.model.WriteData;
import com.normemex.robotdog.utils.ClickTips;
import com.normemex.robotdog.utils.SelectorSetting;
import com.normemex.robotdog.utils.TypeUtils;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.IntStream;

import org.greenrobot.eventbus.EventBus;

/**
 * 功能控制界面
 */

public class FunctionActivity extends BaseActivity implements View.OnClickListener, CustomRecognitionListener.OnResultListener, IStatus {
    /**
     * The tag of each of these four views holds the leg's LegInfo (degree, front flag and cmd);
     * the program panel reads, cycles, saves and replays these tags, and changeLegDegree applies
     * the degree as the view's rotation.
     */
    private ImageView ivBackLeftLeg, ivFrontLeftLeg, ivFrontRightLeg, ivBackRightLeg;
    private TextView tvVoiceTips;
    private ImageView ivVoiceBtn, ivVoiceWave, ivTips, ivStopContentVoice;
    private ImageView ivVoiceCmd, ivContent, ivCtrl, ivFeed, ivProgram;
    private View layoutVoiceCmd, layoutContent, layoutCtrl, layoutFeed, layoutProgram;
    /**
     * Scratch list refilled with the four leg views by initStatus and executeIndexMethod; the
     * runnable they post iterates it 50 ms later to rotate each leg.
     */
    private final List<ImageView> programList = new ArrayList<>();
    /**
     * Menu icons in panel order. Each icon's Integer tag (0–4) is the index passed to
     * updateSelFunctionMode.
     */
    private final List<ImageView> functionList = new ArrayList<>();
    /**
     * Content, control and feed buttons (this list and the next two) each carry a command string
     * tag, which their click listener posts unchanged as a WriteData.
     */
    private final List<ImageView> ContentList = new ArrayList<>();
    /**
     * Holds the five direction buttons followed by every child of the control GridLayout, so all
     * of them share one click path.
     */
    private final List<ImageView> ctrlList = new ArrayList<>();
    private final List<ImageView> feedList = new ArrayList<>();
    /**
     * Queue for SHOW_WAVE, the wave-icon loop, and EXECUTE_METHOD, the program replay step. Both
     * are removed in several places to stop a loop that is in progress.
     */
    private final Handler mHandler = new PreHandler(this);
    /**
     * Compared with AppSystem.CONNECTED_DEVICE to choose labels, tip images and the tenth voice
     * keyword. Because it is a constant, it is already set when cmdText's initializer reads it.
     */
    private final String GOU1_NAME = "Rapidpower-dog";
    /**
     * Message code on mHandler. It has the same value as REQUEST_CODE_SPEECH_INPUT, but the two
     * are never compared with each other: one is a Handler what, the other an activity request
     * code.
     */
    private static final int SHOW_WAVE = 1;
    private static final int REQUEST_CODE_SPEECH_INPUT = 1;
    private Intent speechIntent;
    /**
     * Saved program steps. Each entry is a four-element LegInfo array in the order front-left,
     * front-right, back-left, back-right. The save branch caps the list at 10 entries, and clean
     * empties it.
     */
    private final List<LegInfo[]> legsList = new ArrayList<>();
    private LinearLayout llCmdProgram;
    private PercentRelativeLayout plDance;
    private CustomRecognitionListener customRecognitionListener;
    private Vibrator vibrator;
    /**
     * Voice keyword table for Chinese; setData swaps in cmdTextEn when AppSystem.isCn is false.
     * Each entry may list alternative spellings separated by ':', and position i selects
     * cmdCode[i]. The entry at index 9 depends on the connected device, and that choice is fixed
     * when the activity is constructed.
     */
    private String[] cmdText = new String[]{"前进", "左转", "右转", "停止", "游泳", "坐下", "问好", "趴下", "撒娇", AppSystem.CONNECTED_DEVICE.equals(GOU1_NAME) ? "握手" : "发射", "祝福", "a i:ai", "撒尿", "翻跟斗", "巡逻", "功夫", "俯卧撑", "跳舞", "故事", "歌曲", "百科"};
    /**
     * English keyword table with the same length (21) and index alignment as cmdCode.
     * getFirstIndexOf scans it in order, so when two entries both match, the earlier one wins.
     */
    private final String[] cmdTextEn = new String[]{"move forward:forward", "turn left:left", "turn right:right", "stop", "swimming", "sit down", "greetings:say hello:hello", "get down", "act cute:act like a spoiled child", "handshake", "attack", "surrender", "urinate", "stand:hand stand:handstands:hand-stand:hand-stands:handstand:hand stands", "patrol", "kung fu:kungfu:kung", "push-up:push up", "dance", "story", "music:songs:song", "sleep"};
    /**
     * Command per keyword index. Entries 17 to 20 each hold four ':'-separated codes, the same
     * codes tagged on the four dance, story, song and encyclopedia buttons in initContentViews;
     * pipeiResult sends one of the four, chosen at random.
     */
    private final String[] cmdCode = new String[]{"F02A0001D5FFFE", "F02A0004D5FFFB", "F02A0007D5FFF8", "F02A000AD5FFF5", "F02A000DD5FFF2", "F02A0010D5FFEF", "F02A0013D5FFEC", "F02A0016D5FFE9", "F02A0019D5FFE6", "F02A001CD5FFE3", "F02A001FD5FFE0", "F02A0022D5FFDD", "F02A0025D5FFDA", "F02A0028D5FFD7", "F02A002BD5FFD4", "F02A002ED5FFD1", "F02A0031D5FFCE", "F0120001EDFFFE:F0120002EDFFFD:F0120003EDFFFC:F0120004EDFFFB", "F0180001E7FFFE:F0180002E7FFFD:F0180003E7FFFC:F0180004E7FFFB", "F01E0001E1FFFE:F01E0002E1FFFD:F01E0003E1FFFC:F01E0004E1FFFB", "F0240001DBFFFE:F0240002DBFFFD:F0240003DBFFFC:F0240004DBFFFB"};

    /**
     * Message code for one replay step of the saved program; executeIndexMethod re-posts it every
     * 1500 ms and PreHandler ends the chain once executeIndex passes the last step.
     */
    private static final int EXECUTE_METHOD = 2;

    /**
     * 申请录音相关权限，全部通过后开始识别
     */
    private void initRecord() {
        // Runs on every press of the voice button. When any of the three permissions is denied, a
        // toast lists the denied ones and startRecord is not called, so myRecognizer is started
        // only from the all-granted branch.
        PermissionX.init(this).permissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO).onExplainRequestReason((scope, deniedList, beforeRequest) -> scope.showRequestReasonDialog(deniedList, getString(R.string.permisionTips),
                getString(R.string.igot))).onForwardToSettings((scope, deniedList) -> scope.showForwardToSettingsDialog(deniedList, getString(R.string.hanld_open),
                getString(R.string.igot))).request((allGranted, grantedList, deniedList) -> {
            if (allGranted) {
                startRecord();
            } else {
                ToastUtils.showLong(this.getApplicationContext().getString(R.string.refuse) + deniedList);
            }
        });
    }

    /**
     * Builds the recognizer once, in initViews. Its listener reports progress as Messages, and
     * only the message that carries the final text leads to a command.
     */
    void initBaiduRecord() {
        MessageStatusRecogListener listener = new MessageStatusRecogListener(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Converts the Message to JSON and back into SttResultModel so that its text can
                // be read through getObj.
                SttResultModel sttResultModel = GsonUtils.fromJson(GsonUtils.toJson(msg), SttResultModel.class);
                // Messages whose text lacks the end-of-recognition marker, such as progress
                // updates, are ignored.
                if (!sttResultModel.getObj().isEmpty() && sttResultModel.getObj().contains("识别结束，结果是")) {
                    LogUtils.e(sttResultModel.getObj());
                    String input = sttResultModel.getObj();

                    // Takes the text between the first and second '”' characters. For "…”abc”…"
                    // the result is "abc". If either character is missing, only a log line is
                    // printed and no command is sent.
                    int firstIndex = input.indexOf("”");
                    if (firstIndex != -1) {
                        int secondIndex = input.indexOf("”", firstIndex + 1);
                        if (secondIndex != -1) {
                            String result = input.substring(firstIndex + 1, secondIndex);
                            System.out.println("提取的内容是：" + result);
                            // From here the result follows the same matching path as onResult and
                            // onActivityResult.
                            pipeiResult(result);
                        } else {
                            System.out.println("未找到第二个双引号");
                        }
                    } else {
                        System.out.println("未找到第一个双引号");
                    }
                }
            }
        });

        // onDestroy releases this instance. startRecord, stop and cancel all dereference it, so
        // initViews must have run before any of them.
        myRecognizer = new MyRecognizer(this.getApplicationContext(), listener);
        // enableOffline starts false and nothing in this class sets it, so the offline engine
        // loads only when a subclass or caller changes the flag before initViews.
        if (enableOffline) {
            Map<String, Object> params = OfflineRecogParams.fetchOfflineParams();
            myRecognizer.loadOfflineEngine(params);
        }
    }

    protected MyRecognizer myRecognizer;
    protected boolean enableOffline = false;

    /**
     * Reads the parameters, starts an asynchronous parameter check, then starts recognition at
     * once. The check only logs its findings and does not block or cancel the session.
     */
    protected void startRecord() {
        Map<String, Object> params = fetchParams();
        LogUtils.e("设置的start输入参数：" + params);
        // 检查参数填入是否正确
        new AutoCheck(this.getApplicationContext(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    AutoCheck autoCheck = (AutoCheck) msg.obj;
                    // Reads the error text while holding the AutoCheck's own monitor, which is the
                    // same object the check is reported through.
                    synchronized (autoCheck) {
                        String message = autoCheck.obtainErrorMessage();
                        LogUtils.e("错误信息", message);
                    }
                }
            }
        }, enableOffline).checkAsr(params);
        // Runs right after checkAsr returns, without waiting for its handler, so a failing check
        // still lets the session start.
        myRecognizer.start(params);
    }

    /**
     * Starts from the online parameters stored in the default SharedPreferences, then always
     * overrides the app credentials from AuthUtil and the pid. A stored value for any of these
     * four keys is therefore replaced.
     */
    protected Map<String, Object> fetchParams() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, Object> params = (new OnlineRecogParams()).fetch(sp);
        params.put("appid", AuthUtil.getAppId());
        params.put("key", AuthUtil.getAk());
        params.put("secret", AuthUtil.getSk());
        // The pid depends only on the UI language flag AppSystem.isCn.
        params.put("pid", AppSystem.isCn ? 1537 : 1737);
        return params;
    }

    /**
     * Called when the voice button is released or the touch is cancelled, ending the capture that
     * startRecord began.
     */
    protected void stop() {
        myRecognizer.stop();
    }

    protected void cancel() {
        myRecognizer.cancel();
    }

    @Override
    public int setContentLayout() {
        return R.layout.activity_functions;
    }

    /**
     * Must run before setData, which uses ivStopContentVoice, the menu icons and the panel layouts
     * found here. initBaiduRecord comes first so myRecognizer exists before any touch can reach
     * stop().
     */
    @Override
    public void initViews() {
        initBaiduRecord();
        ivStopContentVoice = findViewById(R.id.iv_stop_content_voice);
        tvVoiceTips = findViewById(R.id.tv_voice_tips);
        ivVoiceCmd = findViewById(R.id.iv_voiceCmd);
        ivContent = findViewById(R.id.iv_content);
        ivCtrl = findViewById(R.id.iv_ctrl);
        ivFeed = findViewById(R.id.iv_feed);
        ivProgram = findViewById(R.id.iv_program);

        layoutVoiceCmd = findViewById(R.id.layout_voice_cmd);
        layoutContent = findViewById(R.id.layout_content);
        layoutCtrl = findViewById(R.id.layout_ctrl);
        layoutFeed = findViewById(R.id.layout_feed);
        layoutProgram = findViewById(R.id.layout_program);
        plDance = findViewById(R.id.pl_dance);
        // The dance row is hidden only when the language is not Chinese and the device is not
        // GOU1_NAME; in every other case it stays visible.
        if (!AppSystem.isCn && !AppSystem.CONNECTED_DEVICE.equals(GOU1_NAME)) {
            plDance.setVisibility(View.GONE);
        }
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBack, R.mipmap.btn_back_nor, R.mipmap.btn_back_sel);

        // English mode replaces the selectors set by the layout with the _en image pairs; the
        // Chinese images come from the layout itself.
        if (!AppSystem.isCn) {
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivStopContentVoice, R.mipmap.btn_stop_en, R.mipmap.btn_stop_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivVoiceCmd, R.mipmap.ctrl_menu_voice_nor_en, R.mipmap.ctrl_menu_voice_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivContent, R.mipmap.ctrl_menu_content_nor_en, R.mipmap.ctrl_menu_content_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivCtrl, R.mipmap.ctrl_menu_ctrl_nor_en, R.mipmap.ctrl_menu_ctrl_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivFeed, R.mipmap.ctrl_menu_feed_nor_en, R.mipmap.ctrl_menu_feed_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivProgram, R.mipmap.ctrl_menu_program_nor_en, R.mipmap.ctrl_menu_program_sel_en);
        }
        // Each panel is prepared once, here; updateSelFunctionMode later only switches visibility,
        // apart from the program panel's reset.
        initVoiceViews();
        initContentViews();
        initCtrlViews();
        initFeedViews();
        initProgramViews();
    }

    /**
     * Sets up the hold-to-talk button: the press starts the wave animation and recognition, and
     * the release stops both.
     */
    private void initVoiceViews() {
        ivVoiceBtn = findViewById(R.id.iv_voice_btn);
        ivTips = findViewById(R.id.iv_tips);
        ivVoiceWave = findViewById(R.id.iv_voice_wave);
        // In English mode both branches end on the same tip image; the device check only changes
        // the Chinese tip.
        if (AppSystem.CONNECTED_DEVICE.equals(GOU1_NAME)) {
            ivTips.setImageResource(R.mipmap.voice_tip);
            if (!AppSystem.isCn) {
                ivTips.setImageResource(R.mipmap.r2_voice_tip_en);
            }
        } else {
            ivTips.setImageResource(R.mipmap.r2_voice_tip);
            if (!AppSystem.isCn) {
                ivTips.setImageResource(R.mipmap.r2_voice_tip_en);
            }
        }
        customRecognitionListener = new CustomRecognitionListener(this);
        // A touch listener rather than a click listener, because recognition has to run only while
        // the finger is held down.
        ivVoiceBtn.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Pressing the voice button cancels a pending program replay step, so a
                    // running program stops when the user starts talking.
                    mHandler.removeMessages(EXECUTE_METHOD);
                    ivVoiceBtn.setImageResource(R.mipmap.voice_btn_sel);
                    // Starts the self-repeating SHOW_WAVE loop in PreHandler; it runs until
                    // pipeiResult or the release branch removes SHOW_WAVE.
                    mHandler.sendEmptyMessage(SHOW_WAVE);
                    shakeVibrator(50);
                    // Recognition starts inside the permission callback, so it may begin after the
                    // finger has already lifted if the permission dialog was shown.
                    initRecord();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Stops capture on both ACTION_UP and ACTION_CANCEL; without the cancel case,
                    // a gesture taken over by a parent would leave the recognizer running.
                    stop();
                    mHandler.removeMessages(SHOW_WAVE);
                    ivVoiceBtn.setImageResource(R.mipmap.voice_btn_nor);
                    ivVoiceWave.setImageResource(R.mipmap.voice_wave_nor);
                    break;
            }
            // Consuming every event is needed to receive the matching ACTION_UP after ACTION_DOWN.
            return true;
        });
    }

    /**
     * 语音识别结果回调
     *
     * @param content
     */
    @Override
    public void onResult(String content) {
        // Only the log line is lowercased; pipeiResult receives the original text and lowercases
        // it itself for the keyword search.
        LogUtils.e(content.toLowerCase());
        pipeiResult(content);
    }

    /**
     * 计算匹配结果
     *
     * @param content
     */
    private void pipeiResult(String content) {
        // Every call resets the wave and button images and vibrates, even when nothing matches; a
        // match then overwrites the "not found" text and sends one command.
        LogUtils.e("匹配结果", content);
        shakeVibrator(100);
        // Ends the wave loop that the button press started, because a result means listening is
        // over.
        mHandler.removeMessages(SHOW_WAVE);
        ivVoiceWave.setImageResource(R.mipmap.voice_wave_nor);
        ivVoiceBtn.setImageResource(R.mipmap.voice_btn_nor);
        // Set before matching so that the no-match case leaves this text visible.
        tvVoiceTips.setText(R.string.Instruction_not_found);
        // Lookup uses the lowercased text. For example, "Left" becomes "left", which the English
        // entry "turn left:left" contains, giving position 1.
        int position = getFirstIndexOf(content.toLowerCase());
        if (position != -1) {
            // Splits the matched entry into its spellings, e.g. "turn left:left" gives ["turn
            // left", "left"]; findBestMatch then picks which spelling to display.
            String[] keyStr = cmdText[position].split(":");
            // 找到匹配分数最高的写法的下标
            int index = findBestMatch(content, Arrays.asList(keyStr));
            // 匹配到 "stand" 时改用第二种写法
            if (keyStr[Math.max(index, 0)].equals("stand")) index = 1;
            // findBestMatch returns -1 when no spelling shares a character in the same position
            // with the input, and Math.max turns that into 0, the first spelling.
            String key = keyStr[Math.max(index, 0)];
            // Shows the chosen spelling as feedback before the command is sent.
            tvVoiceTips.setText(key);
            ClickTips.getInstance(this).play();
            // The command comes from the position in the keyword table, not from which spelling
            // matched; every spelling of an entry sends the same code.
            String cmd = cmdCode[position];
            if (cmd.contains(":")) {
                // nextInt(151) gives 0–150, so the sum is 50–200 and "% 4" yields 0–3, a valid
                // index into the four alternatives. For example, 37 + 50 = 87 and 87 % 4 = 3
                // selects the fourth code.
                cmd = cmd.split(":")[(new Random().nextInt(151) + 50) % 4];
            }
            LogUtils.e("语音命令：" + cmdText[position] + ",语音指令：" + cmd);
            // Same event type and path as the button clicks, so voice and touch commands leave
            // this activity the same way.
            EventBus.getDefault().post(new WriteData(cmd));
        }
    }

    /**
     * 找到与输入匹配分数最高的候选下标，都不匹配时返回 -1
     *
     * @param input
     * @param keyStr
     * @return
     */
    public int findBestMatch(String input, List<String> keyStr) {
        // Starts at -1 with score 0, so a candidate must score at least 1 to be chosen.
        int bestMatchIndex = -1;
        int maxMatchScore = 0;
        for (int i = 0; i < keyStr.size(); i++) {
            String s = keyStr.get(i);
            int matchScore = calculateMatchScore(input, s);
            // The strict ">" keeps the earlier candidate on a tie. For input "turn left" against
            // ["turn left", "left"], the scores are 9 and 0, so the result is 0.
            if (matchScore > maxMatchScore) {
                maxMatchScore = matchScore;
                bestMatchIndex = i;
            }
        }
        return bestMatchIndex;
    }

    /**
     * 计算匹配分数--计算出相同汉字相同的位置当做分数
     *
     * @param row1
     * @param row2
     * @return
     */
    private int calculateMatchScore(String row1, String row2) {
        // Counts equal characters at equal positions, without any alignment. "hand stand" against
        // "handstand" scores 4: the four letters of "hand" match, then ' ' meets 's' and every
        // later position is offset by one.
        int score = 0;
        // Bounded by the shorter string, so extra characters in either string neither add nor
        // subtract; an empty string scores 0.
        for (int i = 0; i < Math.min(row1.length(), row2.length()); i++) {
            if (row1.charAt(i) == row2.charAt(i)) {
                score++;
            }
        }
        return score;
    }

    /**
     * 找到第一个与内容互相包含的指令下标，没有时返回 -1
     *
     * @param content
     * @return
     */
    private int getFirstIndexOf(String content) {
        // Returns the first table position whose whole entry, colons included, either appears
        // inside the content or contains it. Order matters: "stop" is tested against positions 0–2
        // before it matches position 3.
        int firstIndex = -1;
        for (int i = 0; i < cmdText.length; i++) {
            // The isEmpty guard keeps an empty result from matching every entry through
            // contains(""). An empty content string therefore always returns -1.
            if (content.contains(cmdText[i]) || (!content.isEmpty() && cmdText[i].contains(content))) {
                firstIndex = i;
                break;
            }
        }
        return firstIndex;
    }

    /**
     * Swaps the wave image between its two states; PreHandler calls it on each SHOW_WAVE tick with
     * a true/false value taken from the clock.
     */
    public void onWaveChange(boolean isShow) {
        if (!isShow) {
            ivVoiceWave.setImageResource(R.mipmap.voice_wave_nor);
            return;
        }
        ivVoiceWave.setImageResource(R.mipmap.voice_wave_sel);
    }

    /**
     * Vibrates for the given number of milliseconds: 50 ms on button press and 100 ms when a
     * result arrives.
     */
    private void shakeVibrator(long time) {
        // Kept in a field so that onDestroy can cancel a vibration still running.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // API 26 and later take a VibrationEffect one-shot at the default amplitude; older levels
        // use the millisecond overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect effect = VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE);
            vibrator.vibrate(effect);
        } else {
            vibrator.vibrate(time);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_CODE_SPEECH_INPUT is handled; results for any other request code are passed
        // to super and otherwise ignored.
        switch (requestCode) {
            case REQUEST_CODE_SPEECH_INPUT: {
                // A cancelled result or missing data sends nothing and leaves the voice panel
                // unchanged.
                if (resultCode == RESULT_OK && null != data) {
                    // Only the first alternative in the list is matched.
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (result != null && !result.isEmpty()) {
                        String text = result.get(0);
                        pipeiResult(text);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the recognizer created in initBaiduRecord before the activity is torn down.
        myRecognizer.release();
        LogUtils.e("onDestory");
        super.onDestroy();
        // Stops any vibration still in progress from shakeVibrator; the null check covers a screen
        // closed before the first vibration.
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Static so that it holds no implicit reference to the activity; both message types reach the
     * activity only through the weak reference.
     */
    private static class PreHandler extends Handler {
        WeakReference<Activity> weakReference;

        PreHandler(Activity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference keeps queued messages from holding the activity. Messages that
            // arrive after finishing or after the activity is collected are dropped, so no views
            // are touched then.
            if (weakReference.get() != null && !weakReference.get().isFinishing()) {
                // Dispatches on the two message codes this activity posts; any other code is
                // ignored.
                switch (msg.what) {
                    case SHOW_WAVE: {
                        ((FunctionActivity) weakReference.get()).onWaveChange(System.currentTimeMillis() % 2 == 0);
                        // Re-posts itself after 50–200 ms, which keeps the loop going until
                        // someone calls removeMessages(SHOW_WAVE).
                        sendEmptyMessageDelayed(SHOW_WAVE, new Random().nextInt(151) + 50);
                    }
                    break;
                    case EXECUTE_METHOD: {
                        // Ends the replay once every step has run. With 3 saved steps, steps 0, 1
                        // and 2 run at 0 s, 1.5 s and 3 s; at 4.5 s executeIndex is 3, which is
                        // greater than 2, so the finish toast is shown and nothing is re-posted.
                        if (((FunctionActivity) weakReference.get()).executeIndex > ((FunctionActivity) weakReference.get()).legsList.size() - 1) {//超过最大索引 退出
                            ToastUtils.showLong(((FunctionActivity) weakReference.get()).getString(R.string.ex_finish));
                            return;
                        }
                        ((FunctionActivity) weakReference.get()).executeIndexMethod(((FunctionActivity) weakReference.get()).executeIndex);
                    }
                }
            }
        }
    }

    /**
     * Wires the program panel: four leg buttons that cycle an angle, and clean, execute and save
     * buttons. All seven route through this activity's onClick.
     */
    private void initProgramViews() {
        ImageView ivFrontLeft = findViewById(R.id.iv_front_left);
        ImageView ivFrontRight = findViewById(R.id.iv_front_right);
        ImageView ivBackLeft = findViewById(R.id.iv_back_left);
        ImageView ivBackRight = findViewById(R.id.iv_back_right);

        ImageView ivClean = findViewById(R.id.iv_clean);
        ImageView ivExecute = findViewById(R.id.iv_execute);
        ImageView ivSave = findViewById(R.id.iv_save);

        llCmdProgram = findViewById(R.id.ll_cmdProgram);
        ivFrontLeftLeg = findViewById(R.id.iv_front_left_leg);
        ivFrontRightLeg = findViewById(R.id.iv_front_right_leg);
        ivBackLeftLeg = findViewById(R.id.iv_back_left_leg);
        ivBackRightLeg = findViewById(R.id.iv_back_right_leg);

        ivFrontLeft.setOnClickListener(this);
        ivBackLeft.setOnClickListener(this);
        ivFrontRight.setOnClickListener(this);
        ivBackRight.setOnClickListener(this);

        ivClean.setOnClickListener(this);
        ivExecute.setOnClickListener(this);
        ivSave.setOnClickListener(this);

        // The initial degree of 0 is only a placeholder; initStatus replaces these tags with the
        // first table angle when the program panel is opened.
        ivFrontLeftLeg.setTag(new LegInfo(0, true));
        ivFrontRightLeg.setTag(new LegInfo(0, true));
        ivBackLeftLeg.setTag(new LegInfo(0, false));
        ivBackRightLeg.setTag(new LegInfo(0, false));

        // The Chinese selectors are set first, and the English block below overwrites them in
        // English mode.
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivFrontLeft, R.mipmap.program_left_front_nor, R.mipmap.program_left_front_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBackLeft, R.mipmap.program_left_back_nor, R.mipmap.program_left_back_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivFrontRight, R.mipmap.program_right_front_nor, R.mipmap.program_right_front_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBackRight, R.mipmap.program_right_back_nor, R.mipmap.program_right_back_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivClean, R.mipmap.program_btn_clear_nor, R.mipmap.program_btn_clear_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivExecute, R.mipmap.program_btn_excute_nor, R.mipmap.program_btn_excute_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivSave, R.mipmap.program_btn_save_nor, R.mipmap.program_btn_save_sel);
        if (!AppSystem.isCn) {
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivFrontLeft, R.mipmap.program_left_front_nor_en, R.mipmap.program_left_front_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivFrontRight, R.mipmap.program_right_front_nor_en, R.mipmap.program_right_front_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBackLeft, R.mipmap.program_left_back_nor_en, R.mipmap.program_left_back_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBackRight, R.mipmap.program_right_back_nor_en, R.mipmap.program_right_back_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivClean, R.mipmap.program_btn_clear_nor_en, R.mipmap.program_btn_clear_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivExecute, R.mipmap.program_btn_excute_nor_en, R.mipmap.program_btn_excute_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivSave, R.mipmap.program_btn_save_nor_en, R.mipmap.program_btn_save_sel_en);
        }
    }


    /**
     * Puts every leg at the first angle of its table, rotates the images and sends that pose. Runs
     * each time the program panel is shown and after clean.
     */
    private void initStatus() {
        programList.clear();
        // Fresh LegInfo objects are created so that no saved step in legsList shares an object
        // with the live tags.
        ivFrontLeftLeg.setTag(new LegInfo(LegInfo.FRONT_LEGS_DEGREES[0], true));
        ivFrontRightLeg.setTag(new LegInfo(LegInfo.FRONT_LEGS_DEGREES[0], true));
        ivBackLeftLeg.setTag(new LegInfo(LegInfo.BACK_LEGS_DEGREES[0], false));
        ivBackRightLeg.setTag(new LegInfo(LegInfo.BACK_LEGS_DEGREES[0], false));
        programList.add(ivFrontLeftLeg);
        programList.add(ivFrontRightLeg);
        programList.add(ivBackLeftLeg);
        programList.add(ivBackRightLeg);
        // The rotation pivot is a fraction of getWidth/getHeight, which are 0 until the view is
        // laid out, so the rotation is applied on a short delay rather than immediately.
        new Handler().postDelayed(() -> {
            for (int j = 0; j < programList.size(); j++) {
                changeLegDegree(programList.get(j));
            }
        }, 50);
        // Sends the reset pose at once, before the delayed rotation has updated the images.
        getSend4LegsData();
    }

    /**
     * Each feed button sends its own fixed command string on click; no other state is involved.
     */
    private void initFeedViews() {
        ImageView ivFeeGem = findViewById(R.id.iv_fee_gem);
        ImageView ivFeeWater = findViewById(R.id.iv_fee_water);
        ImageView ivFeeNucleus = findViewById(R.id.iv_fee_nucleus);
        ImageView ivFeeIce = findViewById(R.id.iv_fee_ice);
        ImageView ivFeeSun = findViewById(R.id.iv_fee_sun);
        ImageView ivFeeBattery = findViewById(R.id.iv_fee_battery);
        ImageView ivFeeOil = findViewById(R.id.iv_fee_oil);
        ImageView ivFeeBone = findViewById(R.id.iv_fee_bone);

        // English mode uses the same image for both selector states, so these buttons show no
        // pressed look.
        if (!AppSystem.isCn) {
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivFeeGem, R.mipmap.fee_gem_nor_en, R.mipmap.fee_gem_nor_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivFeeWater, R.mipmap.fee_water_nor_en, R.mipmap.fee_water_nor_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivFeeNucleus, R.mipmap.fee_nucleus_nor_en, R.mipmap.fee_nucleus_nor_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivFeeIce, R.mipmap.fee_ice_nor_en, R.mipmap.fee_ice_nor_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivFeeSun, R.mipmap.fee_sun_nor_en, R.mipmap.fee_sun_nor_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivFeeBattery, R.mipmap.fee_battery_nor_en, R.mipmap.fee_battery_nor_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivFeeOil, R.mipmap.fee_oil_nor_en, R.mipmap.fee_oil_nor_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivFeeBone, R.mipmap.fee_bone_nor_en, R.mipmap.fee_bone_nor_en);
        }
        // The tag holds the command string that the shared click listener posts.
        ivFeeGem.setTag("F0300004CFFFFB");
        ivFeeWater.setTag("F0300001CFFFFE");
        ivFeeNucleus.setTag("F0300008CFFFF7");
        ivFeeIce.setTag("F0300003CFFFFC");
        ivFeeSun.setTag("F0300006CFFFF9");
        ivFeeBattery.setTag("F0300005CFFFFA");
        ivFeeOil.setTag("F0300007CFFFF8");
        ivFeeBone.setTag("F0300002CFFFFD");
        feedList.add(ivFeeGem);
        feedList.add(ivFeeWater);
        feedList.add(ivFeeNucleus);
        feedList.add(ivFeeIce);
        feedList.add(ivFeeSun);
        feedList.add(ivFeeBattery);
        feedList.add(ivFeeOil);
        feedList.add(ivFeeBone);
        for (int j = 0; j < feedList.size(); j++) {
            ImageView iv = feedList.get(j);
            // The lambda reads the tag of the captured iv, not of the clicked view v; both are the
            // same button here.
            iv.setOnClickListener(v -> {
                ClickTips.getInstance(this).play();
                String cmd = (String) iv.getTag();
                EventBus.getDefault().post(new WriteData(cmd));
            });
        }
    }

    /**
     * Sets up the direction buttons and a 12-cell grid of actions; the tag on every button is the
     * command it sends.
     */
    private void initCtrlViews() {
        ImageView ivMove = findViewById(R.id.iv_move);
        ImageView ivLeft = findViewById(R.id.iv_left);
        ImageView ivStop = findViewById(R.id.iv_stop);
        ImageView ivRight = findViewById(R.id.iv_right);
        ImageView ivYouyong = findViewById(R.id.iv_youyong);
        GridLayout gridLayout = findViewById(R.id.gridLayout);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivMove, R.mipmap.ctrl_move_nor, R.mipmap.ctrl_move_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivLeft, R.mipmap.ctrl_left_nor, R.mipmap.ctrl_left_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivStop, R.mipmap.ctrl_stop_nor, R.mipmap.ctrl_stop_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivRight, R.mipmap.ctrl_right_nor, R.mipmap.ctrl_right_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivYouyong, R.mipmap.ctrl_youyong_nor, R.mipmap.ctrl_youyong_sel);
        if (!AppSystem.isCn) {
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivMove, R.mipmap.ctrl_move_nor_en, R.mipmap.ctrl_move_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivLeft, R.mipmap.ctrl_left_nor_en, R.mipmap.ctrl_left_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivStop, R.mipmap.ctrl_stop_nor_en, R.mipmap.ctrl_stop_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivRight, R.mipmap.ctrl_right_nor_en, R.mipmap.ctrl_right_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivYouyong, R.mipmap.ctrl_youyong_nor_en, R.mipmap.ctrl_youyong_sel_en);
        }

        // These five codes are the same as cmdCode positions 0, 1, 3, 2 and 4, so a button and its
        // spoken keyword send identical commands.
        ivMove.setTag("F02A0001D5FFFE");
        ivLeft.setTag("F02A0004D5FFFB");
        ivStop.setTag("F02A000AD5FFF5");
        ivRight.setTag("F02A0007D5FFF8");
        ivYouyong.setTag("F02A000DD5FFF2");
        ctrlList.add(ivMove);
        ctrlList.add(ivLeft);
        ctrlList.add(ivStop);
        ctrlList.add(ivRight);
        ctrlList.add(ivYouyong);
        // Each child is cast to ImageView, so every child of the grid must be one or a
        // ClassCastException is thrown. The position of each child, 0–11, decides its image and
        // code.
        for (int j = 0; j < gridLayout.getChildCount(); j++) {
            ImageView iv = (ImageView) gridLayout.getChildAt(j);
            switch (j) {
                case 0:
                    SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_sit_nor, R.mipmap.ctrl_btn_sit_sel);
                    iv.setTag("F02A0010D5FFEF");
                    if (!AppSystem.isCn) {
                        SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_sit_nor_en, R.mipmap.ctrl_btn_sit_sel_en);
                    }
                    break;
                case 1:
                    SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_wenhao_nor, R.mipmap.ctrl_btn_wenhao_sel);
                    if (!AppSystem.isCn) {
                        SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_wenhao_nor_en, R.mipmap.ctrl_btn_wenhao_sel_en);
                    }
                    iv.setTag("F02A0013D5FFEC");
                    break;
                case 2:
                    SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_paxia_nor, R.mipmap.ctrl_btn_paxia_sel);
                    if (!AppSystem.isCn) {
                        SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_paxia_nor_en, R.mipmap.ctrl_btn_paxia_sel_en);
                    }
                    iv.setTag("F02A0016D5FFE9");
                    break;
                case 3:
                    SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_shajiao_nor, R.mipmap.ctrl_btn_shajiao_sel);
                    if (!AppSystem.isCn) {
                        SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_shajiao_nor_en, R.mipmap.ctrl_btn_shajiao_sel_en);
                    }
                    iv.setTag("F02A0019D5FFE6");
                    break;
                case 4:
                    // In English mode one image is used for every device; in Chinese mode the
                    // image depends on whether the device name equals the GOU1_NAME string
                    // resource.
                    if (!AppSystem.isCn) {
                        SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_woshou_nor_en, R.mipmap.ctrl_btn_woshou_sel_en);
                    } else {
                        if (AppSystem.CONNECTED_DEVICE.equals(getString(R.string.GOU1_NAME))) {
                            SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_woshou_nor, R.mipmap.ctrl_btn_woshou_sel);
                        } else {
                            SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_fir_nor, R.mipmap.ctrl_btn_fir_sel);
                        }
                    }
                    // The command is the same whichever image was chosen above.
                    iv.setTag("F02A001CD5FFE3");
                    break;
                case 5:
                    SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_attack_nor, R.mipmap.ctrl_btn_attack_sel);
                    if (!AppSystem.isCn) {
                        SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_attack_nor_en, R.mipmap.ctrl_btn_attack_sel_en);
                    }
                    iv.setTag("F02A001FD5FFE0");
                    break;
                case 6:
                    SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_ai_nor, R.mipmap.ctrl_btn_ai_sel);
                    if (!AppSystem.isCn) {
                        SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_ai_nor_en, R.mipmap.ctrl_btn_ai_sel_en);
                    }
                    iv.setTag("F02A0022D5FFDD");
                    break;
                case 7:
                    SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_shaniao_nor, R.mipmap.ctrl_btn_shaniao_sel);
                    if (!AppSystem.isCn) {
                        SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_shaniao_nor_en, R.mipmap.ctrl_btn_shaniao_sel_en);
                    }
                    iv.setTag("F02A0025D5FFDA");
                    break;
                case 8:
                    SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_fangendou_nor, R.mipmap.ctrl_btn_fangendou_sel);
                    if (!AppSystem.isCn) {
                        SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_fangendou_nor_en, R.mipmap.ctrl_btn_fangendou_sel_en);
                    }
                    iv.setTag("F02A0028D5FFD7");
                    break;
                case 9:
                    SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_xunluo_nor, R.mipmap.ctrl_btn_xunluo_sel);
                    if (!AppSystem.isCn) {
                        SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_xunluo_nor_en, R.mipmap.ctrl_btn_xunluo_sel_en);
                    }
                    iv.setTag("F02A002BD5FFD4");
                    break;
                case 10:
                    SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_kongfu_nor, R.mipmap.ctrl_btn_kongfu_sel);
                    if (!AppSystem.isCn) {
                        SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_kongfu_nor_en, R.mipmap.ctrl_btn_kongfu_sel_en);
                    }
                    iv.setTag("F02A002ED5FFD1");
                    break;
                case 11:
                    SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_fuwocheng_nor, R.mipmap.ctrl_btn_fuwocheng_sel);
                    if (!AppSystem.isCn) {
                        SelectorSetting.getInstance(this).setImgViewSrcSelector(iv, R.mipmap.ctrl_btn_fuwocheng_nor_en, R.mipmap.ctrl_btn_fuwocheng_sel_en);
                    }
                    iv.setTag("F02A0031D5FFCE");
                    break;
                default:
                    break;
            }
            // Every grid child is added, including any beyond position 11, which receive no image
            // or tag from the switch.
            ctrlList.add(iv);
        }
        for (int j = 0; j < ctrlList.size(); j++) {
            ImageView iv = ctrlList.get(j);
            iv.setOnClickListener(v -> {
                ClickTips.getInstance(this).play();
                String cmd = (String) iv.getTag();
                EventBus.getDefault().post(new WriteData(cmd));
            });
        }
    }

    /**
     * Builds four rows (dance, story, song, encyclopedia) of four command buttons; the view with
     * suffix 0 in each row is a title that only changes its image.
     */
    private void initContentViews() {
        ImageView ivDance0 = findViewById(R.id.iv_dance0);
        ImageView ivDance1 = findViewById(R.id.iv_dance1);
        ImageView ivDance2 = findViewById(R.id.iv_dance2);
        ImageView ivDance3 = findViewById(R.id.iv_dance3);
        ImageView ivDance4 = findViewById(R.id.iv_dance4);
        ImageView ivStory0 = findViewById(R.id.iv_story0);
        ImageView ivStory1 = findViewById(R.id.iv_story1);
        ImageView ivStory2 = findViewById(R.id.iv_story2);
        ImageView ivStory3 = findViewById(R.id.iv_story3);
        ImageView ivStory4 = findViewById(R.id.iv_story4);
        ImageView ivSong0 = findViewById(R.id.iv_song0);
        ImageView ivSong1 = findViewById(R.id.iv_song1);
        ImageView ivSong2 = findViewById(R.id.iv_song2);
        ImageView ivSong3 = findViewById(R.id.iv_song3);
        ImageView ivSong4 = findViewById(R.id.iv_song4);
        ImageView ivBaike0 = findViewById(R.id.iv_baike0);
        ImageView ivBaike1 = findViewById(R.id.iv_baike1);
        ImageView ivBaike2 = findViewById(R.id.iv_baike2);
        ImageView ivBaike3 = findViewById(R.id.iv_baike3);
        ImageView ivBaike4 = findViewById(R.id.iv_baike4);

        // The title views ...0 are left out here; only the English block below gives them new
        // images.
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivDance1, R.mipmap.content_tiaowu1_nor, R.mipmap.content_tiaowu1_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivDance2, R.mipmap.content_tiaowu2_nor, R.mipmap.content_tiaowu2_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivDance3, R.mipmap.content_tiaowu3_nor, R.mipmap.content_tiaowu3_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivDance4, R.mipmap.content_tiaowu4_nor, R.mipmap.content_tiaowu4_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivStory1, R.mipmap.content_story1_nor, R.mipmap.content_story1_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivStory2, R.mipmap.content_story2_nor, R.mipmap.content_story2_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivStory3, R.mipmap.content_story3_nor, R.mipmap.content_story3_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivStory4, R.mipmap.content_story4_nor, R.mipmap.content_story4_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivSong1, R.mipmap.content_music1_nor, R.mipmap.content_music1_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivSong2, R.mipmap.content_music2_nor, R.mipmap.content_music2_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivSong3, R.mipmap.content_music3_nor, R.mipmap.content_music3_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivSong4, R.mipmap.content_music4_nor, R.mipmap.content_music4_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBaike1, R.mipmap.content_baike1_nor, R.mipmap.content_baike1_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBaike2, R.mipmap.content_baike2_nor, R.mipmap.content_baike2_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBaike3, R.mipmap.content_baike3_nor, R.mipmap.content_baike3_sel);
        SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBaike4, R.mipmap.content_baike4_nor, R.mipmap.content_baike4_sel);
        if (!AppSystem.isCn) {
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivDance0, R.mipmap.content_title_tiaowu_en, R.mipmap.content_title_tiaowu_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivStory0, R.mipmap.content_title_gushi_en, R.mipmap.content_title_gushi_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivSong0, R.mipmap.content_title_gequ_en, R.mipmap.content_title_gequ_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBaike0, R.mipmap.content_title_baike_en, R.mipmap.content_title_baike_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivDance1, R.mipmap.content_tiaowu1_nor_en, R.mipmap.content_tiaowu1_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivDance2, R.mipmap.content_tiaowu2_nor_en, R.mipmap.content_tiaowu2_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivDance3, R.mipmap.content_tiaowu3_nor_en, R.mipmap.content_tiaowu3_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivDance4, R.mipmap.content_tiaowu4_nor_en, R.mipmap.content_tiaowu4_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivStory1, R.mipmap.content_story1_nor_en, R.mipmap.content_story1_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivStory2, R.mipmap.content_story2_nor_en, R.mipmap.content_story2_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivStory3, R.mipmap.content_story3_nor_en, R.mipmap.content_story3_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivStory4, R.mipmap.content_story4_nor_en, R.mipmap.content_story4_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivSong1, R.mipmap.content_music1_nor_en, R.mipmap.content_music1_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivSong2, R.mipmap.content_music2_nor_en, R.mipmap.content_music2_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivSong3, R.mipmap.content_music3_nor_en, R.mipmap.content_music3_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivSong4, R.mipmap.content_music4_nor_en, R.mipmap.content_music4_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBaike1, R.mipmap.content_baike1_nor_en, R.mipmap.content_baike1_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBaike2, R.mipmap.content_baike2_nor_en, R.mipmap.content_baike2_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBaike3, R.mipmap.content_baike3_nor_en, R.mipmap.content_baike3_sel_en);
            SelectorSetting.getInstance(this).setImgViewSrcSelector(ivBaike4, R.mipmap.content_baike4_nor_en, R.mipmap.content_baike4_sel_en);
        }

        // These codes match the four ':'-separated alternatives in cmdCode positions 17–20, the
        // ones pipeiResult chooses among at random.
        ivDance1.setTag("F0120001EDFFFE");
        ivDance2.setTag("F0120002EDFFFD");
        ivDance3.setTag("F0120003EDFFFC");
        ivDance4.setTag("F0120004EDFFFB");
        ivStory1.setTag("F0180001E7FFFE");
        ivStory2.setTag("F0180002E7FFFD");
        ivStory3.setTag("F0180003E7FFFC");
        ivStory4.setTag("F0180004E7FFFB");
        ivSong1.setTag("F01E0001E1FFFE");
        ivSong2.setTag("F01E0002E1FFFD");
        ivSong3.setTag("F01E0003E1FFFC");
        ivSong4.setTag("F01E0004E1FFFB");
        ivBaike1.setTag("F0240001DBFFFE");
        ivBaike2.setTag("F0240002DBFFFD");
        ivBaike3.setTag("F0240003DBFFFC");
        ivBaike4.setTag("F0240004DBFFFB");
        ContentList.add(ivDance1);
        ContentList.add(ivDance2);
        ContentList.add(ivDance3);
        ContentList.add(ivDance4);
        ContentList.add(ivStory1);
        ContentList.add(ivStory2);
        ContentList.add(ivStory3);
        ContentList.add(ivStory4);
        ContentList.add(ivSong1);
        ContentList.add(ivSong2);
        ContentList.add(ivSong3);
        ContentList.add(ivSong4);
        ContentList.add(ivBaike1);
        ContentList.add(ivBaike2);
        ContentList.add(ivBaike3);
        ContentList.add(ivBaike4);
        // All sixteen buttons share one listener that sends the button's own tag.
        for (int j = 0; j < ContentList.size(); j++) {
            ImageView iv = ContentList.get(j);
            iv.setOnClickListener(v -> {
                ClickTips.getInstance(this).play();
                String cmd = (String) iv.getTag();
                EventBus.getDefault().post(new WriteData(cmd));
            });
        }
    }

    @Override
    public void setData() {
        // The swap happens here, after construction, so the English table is active before the
        // first recognition result can arrive.
        if (!AppSystem.isCn) {
            cmdText = cmdTextEn;
        }
        // Sends the same code as cmdCode position 3 and the control panel's stop button.
        ivStopContentVoice.setOnClickListener(view -> {
            ClickTips.getInstance(this).play();
            EventBus.getDefault().post(new WriteData("F02A000AD5FFF5"));
        });
        // Tags equal the panel indices in updateSelFunctionMode, so reading a tag directly gives
        // the panel to show.
        ivVoiceCmd.setTag(0);
        ivContent.setTag(1);
        ivCtrl.setTag(2);
        ivFeed.setTag(3);
        ivProgram.setTag(4);
        functionList.add(ivVoiceCmd);
        functionList.add(ivContent);
        functionList.add(ivCtrl);
        functionList.add(ivFeed);
        functionList.add(ivProgram);
        for (int j = 0; j < functionList.size(); j++) {
            ImageView iv = functionList.get(j);
            iv.setOnClickListener(view -> {
                ClickTips.getInstance(this).play();
                updateSelFunctionMode((int) view.getTag());
            });
        }
        // The "Menu" extra chooses the first panel shown; when it is absent, the voice command
        // panel is used.
        updateSelFunctionMode(getIntent().getIntExtra("Menu", 0));
    }

    /**
     * Shows every menu icon, hides every panel, then shows the chosen panel and hides its own
     * icon. An index outside 0–4 leaves all panels hidden.
     */
    private void updateSelFunctionMode(int index) {
        for (int j = 0; j < functionList.size(); j++) {
            ImageView iv = functionList.get(j);
            iv.setVisibility(View.VISIBLE);
        }
        layoutVoiceCmd.setVisibility(View.GONE);
        layoutContent.setVisibility(View.GONE);
        layoutCtrl.setVisibility(View.GONE);
        layoutFeed.setVisibility(View.GONE);
        layoutProgram.setVisibility(View.GONE);
        // The stop button appears only with the voice (0) and content (1) panels.
        ivStopContentVoice.setVisibility(View.GONE);
        switch (index) {
            case 0:
                ivVoiceCmd.setVisibility(View.GONE);
                layoutVoiceCmd.setVisibility(View.VISIBLE);
                ivStopContentVoice.setVisibility(View.VISIBLE);
                break;
            case 1:
                ivContent.setVisibility(View.GONE);
                layoutContent.setVisibility(View.VISIBLE);
                ivStopContentVoice.setVisibility(View.VISIBLE);
                break;
            case 2:
                ivCtrl.setVisibility(View.GONE);
                layoutCtrl.setVisibility(View.VISIBLE);
                break;
            case 3:
                ivFeed.setVisibility(View.GONE);
                layoutFeed.setVisibility(View.VISIBLE);
                break;
            case 4:
                ivProgram.setVisibility(View.GONE);
                layoutProgram.setVisibility(View.VISIBLE);
                // Opening the program panel resets the legs and sends that pose; saved steps in
                // legsList are kept.
                initStatus();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The click feedback plays for every click handled here, including the back button.
        ClickTips.getInstance(this).play();
        int i = v.getId();
        // Leg buttons only advance and rotate the on-screen leg; no command is sent until
        // save/execute or clean.
        if (i == R.id.iv_front_left) {
            resetTag(ivFrontLeftLeg);
            changeLegDegree(ivFrontLeftLeg);
        } else if (i == R.id.iv_front_right) {
            resetTag(ivFrontRightLeg);
            changeLegDegree(ivFrontRightLeg);
        } else if (i == R.id.iv_back_left) {
            resetTag(ivBackLeftLeg);
            changeLegDegree(ivBackLeftLeg);
        } else if (i == R.id.iv_back_right) {
            resetTag(ivBackRightLeg);
            changeLegDegree(ivBackRightLeg);
        } else if (i == R.id.iv_clean) {
            // Clean stops a running replay, removes every saved step and its row, then resets and
            // sends the starting pose.
            mHandler.removeMessages(EXECUTE_METHOD);
            legsList.clear();
            llCmdProgram.removeAllViews();
            llCmdProgram.invalidate();
            initStatus();
        } else if (i == R.id.iv_execute) {
            // Execute always restarts from step 0. Any pending step is removed first so that two
            // replay chains never run together.
            mHandler.removeMessages(EXECUTE_METHOD);
            executeIndex = 0;
            executeIndexMethod(executeIndex);
        } else if (i == R.id.iv_save) {
            // Saving also stops a running replay.
            mHandler.removeMessages(EXECUTE_METHOD);
            LegInfo[] legsData = new LegInfo[4];
            LegInfo leg1 = (LegInfo) ivFrontLeftLeg.getTag();
            LegInfo leg2 = (LegInfo) ivFrontRightLeg.getTag();
            LegInfo leg3 = (LegInfo) ivBackLeftLeg.getTag();
            LegInfo leg4 = (LegInfo) ivBackRightLeg.getTag();
            // Copies are stored because resetTag changes the live tag objects in place; storing
            // the tags themselves would let later clicks alter saved steps.
            legsData[0] = new LegInfo(leg1.degree, leg1.isFront);
            legsData[0].setCmd();
            legsData[1] = new LegInfo(leg2.degree, leg2.isFront);
            legsData[1].setCmd();
            legsData[2] = new LegInfo(leg3.degree, leg3.isFront);
            legsData[2].setCmd();
            legsData[3] = new LegInfo(leg4.degree, leg4.isFront);
            legsData[3].setCmd();
            LogUtils.e("保存的腿：" + GsonUtils.toJson(legsData));
            // The copies are built before this check, so an eleventh save builds them and then
            // discards them.
            if (legsList.size() >= 10) {
                ToastUtils.showLong(getString(R.string.max_10));
                return;
            }
            View itemAction = LayoutInflater.from(this).inflate(R.layout.item_action, null);
            ImageView ivStartDot = itemAction.findViewById(R.id.iv_start_dot);
            TextView tvAction = itemAction.findViewById(R.id.tv_action);
            // Numbers rows from 1: with two steps already saved, the new row is labelled with the
            // action text followed by 3.
            tvAction.setText(getString(R.string.action) + (legsList.size() + 1));
            // Only the first row keeps its start marker.
            if (legsList.size() > 0) {
                ivStartDot.setVisibility(View.GONE);
            }
            llCmdProgram.addView(itemAction);
            // The row is added before the step, so the row index and the legsList index stay in
            // step.
            legsList.add(legsData);
        } else if (i == R.id.iv_back) {
            finish();
        }
    }

    /**
     * Moves the leg to the next angle in its table, wrapping from the last to the first; the front
     * flag decides which table is used.
     */
    private void resetTag(ImageView iv) {
        LegInfo data = (LegInfo) iv.getTag();
        if (data.isFront) {
            int index = IntStream.range(0, LegInfo.FRONT_LEGS_DEGREES.length).filter(j -> LegInfo.FRONT_LEGS_DEGREES[j] == data.degree).findFirst().orElse(-1);
            // Wrap example: in a table of 3 angles, index 2 goes to 0 and index 0 goes to 1. A
            // degree not in the table gives -1, which moves to 0, the first angle.
            index = index == LegInfo.FRONT_LEGS_DEGREES.length - 1 ? 0 : index + 1;
            data.degree = LegInfo.FRONT_LEGS_DEGREES[index];
        } else {
            int index = IntStream.range(0, LegInfo.BACK_LEGS_DEGREES.length).filter(j -> LegInfo.BACK_LEGS_DEGREES[j] == data.degree).findFirst().orElse(-1);
            index = index == LegInfo.BACK_LEGS_DEGREES.length - 1 ? 0 : index + 1;
            data.degree = LegInfo.BACK_LEGS_DEGREES[index];
        }
        // cmd is refreshed through setCmd after every degree change, so the values parsed by
        // getSend4LegsData and executeIndexMethod follow the new angle.
        data.setCmd();
        iv.setTag(data);
    }

    /**
     * Position of the next step to replay; reset to 0 by execute, advanced by executeIndexMethod
     * and checked by PreHandler.
     */
    private int executeIndex = 0;

    /**
     * 执行命令
     */
    private void executeIndexMethod(int index) {
        // With nothing saved, a toast is shown and no follow-up step is scheduled, so the chain
        // ends here.
        if (legsList.isEmpty()) {
            ToastUtils.showLong(getString(R.string.add_action_first));
            return;
        }
        programList.clear();
        LegInfo[] legData = legsList.get(index);
        // The live tags now point at the saved LegInfo objects of this step.
        ivFrontLeftLeg.setTag(legData[0]);
        ivFrontRightLeg.setTag(legData[1]);
        ivBackLeftLeg.setTag(legData[2]);
        ivBackRightLeg.setTag(legData[3]);
        LogUtils.e("执行的腿：" + GsonUtils.toJson(legData));
        programList.add(ivFrontLeftLeg);
        programList.add(ivFrontRightLeg);
        programList.add(ivBackLeftLeg);
        programList.add(ivBackRightLeg);
        // Delayed like initStatus; the rotation then shows this step's angles.
        new Handler().postDelayed(() -> {
            for (int j = 0; j < programList.size(); j++) {
                changeLegDegree(programList.get(j));
            }
        }, 50);
        // Each leg's cmd must be a decimal integer string, since Integer.parseInt throws
        // NumberFormatException otherwise. The four values are combined into one command string.
        String cmd = TypeUtils.generateDataCodeStr(Integer.parseInt(legData[0].cmd), Integer.parseInt(legData[1].cmd), Integer.parseInt(legData[2].cmd), Integer.parseInt(legData[3].cmd));
        EventBus.getDefault().post(new WriteData(cmd));
        ClickTips.getInstance(this).play();
        // The index is advanced before the next step is scheduled, so PreHandler sees the position
        // of the step still to run.
        executeIndex++;
        // Schedules the next step 1.5 s later; PreHandler decides whether it runs or the replay
        // ends.
        mHandler.sendEmptyMessageDelayed(EXECUTE_METHOD, 1500);
    }

    /**
     * Sends the current pose of the four legs as one command, built the same way as a replay step.
     */
    private void getSend4LegsData() {
        LegInfo leg1 = (LegInfo) ivFrontLeftLeg.getTag();
        LegInfo leg2 = (LegInfo) ivFrontRightLeg.getTag();
        LegInfo leg3 = (LegInfo) ivBackLeftLeg.getTag();
        LegInfo leg4 = (LegInfo) ivBackRightLeg.getTag();
        String cmd = TypeUtils.generateDataCodeStr(Integer.parseInt(leg1.cmd), Integer.parseInt(leg2.cmd), Integer.parseInt(leg3.cmd), Integer.parseInt(leg4.cmd));
        EventBus.getDefault().post(new WriteData(cmd));
    }

    /**
     * Rotates the leg image to the degree in its tag, around a pivot set as a fraction of the
     * view's size. The degree must be one of the table's angles; otherwise the lookup gives -1 and
     * indexing the table throws.
     */
    private void changeLegDegree(ImageView iv) {
        LegInfo data = (LegInfo) iv.getTag();
        int index = 0;
        int id = iv.getId();
        if (id == R.id.iv_front_left_leg) {
            index = IntStream.range(0, LegInfo.FRONT_LEGS_DEGREES.length).filter(j -> LegInfo.FRONT_LEGS_DEGREES[j] == data.degree).findFirst().orElse(-1);
            // Worked pivot: a front leg 100 px wide and 200 px tall pivots at about (38.2, 21.56)
            // px.
            iv.setPivotX((float) (iv.getWidth() * 0.382));
            iv.setPivotY((float) (iv.getHeight() * 0.1078));
            data.degree = LegInfo.FRONT_LEGS_DEGREES[index];
        } else if (id == R.id.iv_front_right_leg) {
            index = IntStream.range(0, LegInfo.FRONT_LEGS_DEGREES.length).filter(j -> LegInfo.FRONT_LEGS_DEGREES[j] == data.degree).findFirst().orElse(-1);
            iv.setPivotX((float) (iv.getWidth() * 0.382));
            iv.setPivotY((float) (iv.getHeight() * 0.1078));
            data.degree = LegInfo.FRONT_LEGS_DEGREES[index];
        } else if (id == R.id.iv_back_left_leg) {
            // Back legs use their own angle table and pivot fractions; a view that matches none of
            // the four ids keeps its degree unchanged.
            index = IntStream.range(0, LegInfo.BACK_LEGS_DEGREES.length).filter(j -> LegInfo.BACK_LEGS_DEGREES[j] == data.degree).findFirst().orElse(-1);
            data.degree = LegInfo.BACK_LEGS_DEGREES[index];
            iv.setPivotX((float) (iv.getWidth() * 0.2456));
            iv.setPivotY((float) (iv.getHeight() * 0.1176));
        } else if (id == R.id.iv_back_right_leg) {
            index = IntStream.range(0, LegInfo.BACK_LEGS_DEGREES.length).filter(j -> LegInfo.BACK_LEGS_DEGREES[j] == data.degree).findFirst().orElse(-1);
            data.degree = LegInfo.BACK_LEGS_DEGREES[index];
            iv.setPivotX((float) (iv.getWidth() * 0.2456));
            iv.setPivotY((float) (iv.getHeight() * 0.1176));
        }
        // The tag is set again after setCmd so the view holds the updated object even when the
        // LegInfo came from a saved step.
        data.setCmd();
        iv.setTag(data);
        // setRotation takes degrees, so the tag's degree is applied unchanged as the on-screen
        // angle.
        iv.setRotation(data.degree);
    }
}
