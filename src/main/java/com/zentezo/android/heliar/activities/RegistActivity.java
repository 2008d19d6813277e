/*
 * Registers the user's phone number with a server in two steps. A background thread posts a
 * request for a verification code, then a second thread posts the typed code to the registration
 * URL. Both worker threads report only through mHandler, which turns results into toasts,
 * preference writes and navigation on the UI thread. The typed code and the registered number are
 * shared through static fields of PeriodReadActivity, so they outlive this screen. A successful
 * registration replaces the host PeriodReadActivity's content with the publication list, and
 * toasts and dialogs are shown on getParent().
 */
package com.zentezo.android.heliar.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zentezo.android.heliar.Heliar;
import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.utils.Configuration;
import com.zentezo.android.heliar.utils.ContextFactory;
import com.zentezo.android.heliar.utils.HeliarUtils;
import com.zentezo.android.heliar.utils.HttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public class RegistActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "RegistActivity";
    
    /** 获取验证码按钮 */
    private Button mGetVerificateCode;
    
    /** 完成注册按钮 */
    private Button mCompleteRegist;
    
    /** 用户输入的手机号 */
    private EditText mPhoneNumber;
    
    /** 用户输入验证码输入框 */
    private EditText mVerificationCode;
    
    /** 申请验证码的URL */
    private String mVerificateCodeUrl;
    
    /** 完成注册的URL */
    private String mRegistUrl;
    
    /**
     * Code typed by the user, captured in onClick just before registRunnable starts, then sent as
     * the verifyCode parameter.
     */
    private String verificateCode;
    
    /**
     * Number sent in the x-up-calling-line-id header by both worker threads; onClick overwrites it
     * with the input box text on every click, and the success handler saves it.
     */
    private String phoneNumber;
    
    /**
     * Last response from either request, written on a worker thread; only registRunnable reads its
     * status code.
     */
    private HttpResponse mResponse;
    
    /**
     * Message codes for mHandler: 100 and 101 mark the two stages of a code request, while the
     * result codes below use the same numbers as the HTTP statuses they are mapped from.
     */
    public static final int GETTING_VERIFICATE_CODE = 100;
    
    public static final int VERIFICATE_CODE_HAS_GOT = 101;
    
    public static final int REGIST_SUCCESS = 200;
    
    /** 号码不支持 */
    public static final int NUMBER_NOT_SUPPORT = 400;
    
    /** 验证码错误 */
    public static final int VERIFICATE_CODE_ERROR = 406;
    
    /** 系统错误 */
    public static final int UNKNOW_ERROR = 500;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.regist_on_server);
        mPhoneNumber = (EditText)findViewById(R.id.reg_phone_number);
        mGetVerificateCode = (Button)findViewById(R.id.get_verification_code);
        mGetVerificateCode.setOnClickListener(this);
        mVerificationCode = (EditText)findViewById(R.id.verification_coder);
        mCompleteRegist = (Button)findViewById(R.id.regist_action);
        // Keeps the register button enabled only while a code is typed, and mirrors every edit
        // into PeriodReadActivity.verifcateCode so onResume can restore it after the screen is
        // rebuilt.
        mVerificationCode.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                PeriodReadActivity.verifcateCode = content;
                if (TextUtils.isEmpty(content)) {
                    mCompleteRegist.setEnabled(false);
                }else {
                    mCompleteRegist.setEnabled(true);
                }
            }
        });
        mCompleteRegist.setOnClickListener(this);
        // Both URLs come from configuration keys; getVerificateCodeRunnable returns without
        // sending anything when the verification URL is empty.
        mVerificateCodeUrl = Configuration.getInstance().getConfiguration("period.server.verificater");
        mRegistUrl = Configuration.getInstance().getConfiguration("period.server.account.regist");
        // Number read from the device through the parent activity; it only fills the box when
        // non-empty.
        phoneNumber = HeliarUtils.getPhoneNumber(getParent());
        Log.d(TAG, "onCreate#phoneNumber:" 
                + phoneNumber + "; " 
                + PeriodReadActivity.phoneNumber);
        if (!TextUtils.isEmpty(phoneNumber)) {
            mPhoneNumber.setText(phoneNumber);
        }
        // 优先显示已保存的手机号
        if (!TextUtils.isEmpty(PeriodReadActivity.phoneNumber)) {
            phoneNumber = PeriodReadActivity.phoneNumber;
            mPhoneNumber.setText(PeriodReadActivity.phoneNumber);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume#isKickedOutServer:" + PeriodReadActivity.isKickedOutServer);
        // Sets the button state from the current text first; the setText on the shared code below
        // then fires the TextWatcher, which sets the state again from the restored text.
        String verCode = mVerificationCode.getText().toString();
        if (TextUtils.isEmpty(verCode)) {
            mCompleteRegist.setEnabled(false);
        }else {
            mCompleteRegist.setEnabled(true);
        }
        mVerificationCode.setText(PeriodReadActivity.verifcateCode);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Runs on its own thread started from onClick. It posts GETTING_VERIFICATE_CODE before the
     * blocking POST and VERIFICATE_CODE_HAS_GOT once the POST returns, whatever the response
     * status. A ClientProtocolException or IOException posts UNKNOW_ERROR instead and returns. No
     * body parameters are sent: the phone number travels only in the x-up-calling-line-id header.
     */
    private Runnable getVerificateCodeRunnable = new Runnable() {
        
        @Override
        public void run() {
            if (TextUtils.isEmpty(mVerificateCodeUrl)) {
                return;
            }
            // Headers carry the OS release, client version, channel, the phone number and the
            // device id held in Heliar.deviceIMEI.
            Map<String, Object> header = new HashMap<String, Object>();
            header.put("user-agent", "android " + Build.VERSION.RELEASE);
            header.put("clientVer", HeliarUtils.getVersion());
            header.put("channel", HeliarUtils.getChannel());
            header.put("x-up-calling-line-id", phoneNumber);
            header.put("x-uid", Heliar.deviceIMEI);
            try {
                Message msg = mHandler.obtainMessage(GETTING_VERIFICATE_CODE);
                mHandler.sendMessage(msg);
                mResponse = HttpUtils.doPost(mVerificateCodeUrl, header, null);
                msg = mHandler.obtainMessage(VERIFICATE_CODE_HAS_GOT);
                mHandler.sendMessage(msg);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                Message msg = mHandler.obtainMessage(UNKNOW_ERROR);
                mHandler.sendMessage(msg);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                Message msg = mHandler.obtainMessage(UNKNOW_ERROR);
                mHandler.sendMessage(msg);
                return;
            }
            Log.d("ResponseEntity", "ResponseEntity(Ver):" + mResponse);
        }
    };
    
    /**
     * Runs on its own thread started from onClick once a code was typed. It posts the code with
     * type=json to mRegistUrl and turns the response status into one message for mHandler; for
     * example a 406 becomes VERIFICATE_CODE_ERROR, which shows the wrong-code toast and relabels
     * the code button. Network exceptions post UNKNOW_ERROR and return.
     */
    private Runnable registRunnable = new Runnable() {
        
        @Override
        public void run() {
            if (TextUtils.isEmpty(mVerificateCodeUrl)) {
                return;
            }
            Map<String, Object> header = new HashMap<String, Object>();
            header.put("user-agent", "android " + Build.VERSION.RELEASE);
            header.put("clientVer", HeliarUtils.getAppVersion());
            header.put("channel", HeliarUtils.getChannel());
            header.put("x-up-calling-line-id", phoneNumber);
            header.put("x-uid", Heliar.deviceIMEI);
            Map<String, Object> params = new HashMap<String, Object>();
            // 返回格式
            params.put("type", "json");
            // 验证码
            params.put("verifyCode", verificateCode);
            // Kept apart from the code request thread's response
            HttpResponse response;
            try {
                response = HttpUtils.doPost(mRegistUrl, header, params);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                Message msg = mHandler.obtainMessage(UNKNOW_ERROR);
                mHandler.sendMessage(msg);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                Message msg = mHandler.obtainMessage(UNKNOW_ERROR);
                mHandler.sendMessage(msg);
                return;
            }
            if (response != null) {
                Log.d(TAG, "ResponseEntity(Reg):" + response
                        + "; mResponseEntity.responseStatusCode:"
                        + response.getStatusLine().getStatusCode());
                int flag = REGIST_SUCCESS;
                switch (response.getStatusLine().getStatusCode()) {
                // Clearing the shared code here keeps onResume from putting the used code back
                // into the box.
                case HttpStatus.SC_OK:
                    flag = REGIST_SUCCESS;
                    // 注册成功，清空验证码
                    PeriodReadActivity.verifcateCode = "";
                    break;
                case HttpStatus.SC_BAD_REQUEST:
                    flag = NUMBER_NOT_SUPPORT;
                    break;
                case HttpStatus.SC_NOT_ACCEPTABLE:
                    flag = VERIFICATE_CODE_ERROR;
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                default:
                    flag = UNKNOW_ERROR;
                    break;
                }
                Message msg = mHandler.obtainMessage(flag);
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Reads the phone box on every click, so phoneNumber holds what was typed when a worker thread
     * is started. A code request needs at least 11 characters, all digits: "1234567890" (10
     * digits) shows the correct-number tip, while "12345678901" starts the request thread.
     * Registration only checks that some code was typed.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        phoneNumber = mPhoneNumber.getText().toString();
        switch (id) {
        case R.id.get_verification_code:
            if (TextUtils.isEmpty(phoneNumber)) {
                Toast.makeText(getParent(), R.string.tip_input_phone_number, Toast.LENGTH_SHORT).show();
            }else {
                if (phoneNumber.length() < 11
                        || !phoneNumber.matches("[0-9]{1,}")) {
                    Toast.makeText(getParent(), R.string.tip_input_right_phone_number, Toast.LENGTH_SHORT).show();
                }else {
                    new Thread(getVerificateCodeRunnable).start();
                }
            }
            break;
        case R.id.regist_action:
            verificateCode = mVerificationCode.getText().toString();
            if (TextUtils.isEmpty(verificateCode)) {
                Toast.makeText(getParent(), R.string.please_input_verification_code, Toast.LENGTH_SHORT).show();
            }else {
                new Thread(registRunnable).start();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Created while the activity is constructed on the main thread, so messages sent from the
     * worker threads are handled on the UI thread. On REGIST_SUCCESS it marks the app registered,
     * stores the number under PREF_PERIOD_PUB_READ_REGIST_NUMBER and copies it to
     * PeriodReadActivity.phoneNumber so the next onCreate pre-fills it, then moves to the
     * publication list. Error results relabel the code button with its re-request text.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case REGIST_SUCCESS:
                Toast.makeText(getParent(), R.string.regist_complete, Toast.LENGTH_SHORT).show();
                Preferences.getInstance(getParent()).setRegistOnServer(true);
                Preferences.getInstance(ContextFactory.getInstance()).setStringPreference(
                        "PREF_PERIOD_PUB_READ_REGIST_NUMBER", phoneNumber);
                PeriodReadActivity.phoneNumber = phoneNumber;
                jumpToDetailPage();
                break;
            case NUMBER_NOT_SUPPORT:
                Toast.makeText(getParent(), R.string.tip_phone_number_not_support, Toast.LENGTH_SHORT).show();
                break;
            case VERIFICATE_CODE_ERROR:
                Toast.makeText(getParent(), R.string.tip_verificate_code_error, Toast.LENGTH_SHORT).show();
                mGetVerificateCode.setText(R.string.reget_verification_code);
                break;
            case UNKNOW_ERROR:
                Toast.makeText(getParent(), R.string.tip_unknown_network_error, Toast.LENGTH_SHORT).show();
                mGetVerificateCode.setText(R.string.reget_verification_code);
                break;
            case GETTING_VERIFICATE_CODE:
                Toast.makeText(getParent(), R.string.tip_verificate_code_require, Toast.LENGTH_SHORT).show();
                break;
            case VERIFICATE_CODE_HAS_GOT:
                Toast.makeText(getParent(), R.string.tip_verificate_code_has_push, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        };
    };
    
    /**
     * The back key is consumed and opens a confirmation dialog; other keys get the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showConfirmDialog(getParent());
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Builds the dialog on the parent activity's context: yes closes it and calls onBackPressed,
     * no only closes it.
     */
    private void showConfirmDialog(Activity activity) {
        final Dialog exitConfirmDialog = new Dialog(getParent(),R.style.dialogStyle);
        exitConfirmDialog.setContentView(R.layout.heliar_ui_dialog_confirm_exit);
        exitConfirmDialog.setTitle(R.string.pub_list_activity_exit_confirm_title);
        Button buttonYes = (Button)exitConfirmDialog.findViewById(R.id.buttonYes);
        Button buttonNo = (Button)exitConfirmDialog.findViewById(R.id.buttonNo);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitConfirmDialog.cancel();
                onBackPressed();
            }
        });
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitConfirmDialog.cancel();
            }
        });
        exitConfirmDialog.show();
    }
    
    /**
     * Starts PeriodPubListActivity inside PeriodReadActivity.periodRead's local activity manager
     * under the id "PeriodPubListActivity" and sets its decor view as that host's content, so the
     * list replaces this screen within the same host.
     */
    private void jumpToDetailPage() {
        // 注册成功后直接进入推送内容列表页面
        Intent intent = new Intent(this, PeriodPubListActivity.class);
        Window window = PeriodReadActivity.periodRead.getLocalActivityManager().startActivity("PeriodPubListActivity", intent);
        View view = window.getDecorView();
        PeriodReadActivity.periodRead.setContentView(view);
    }

}
