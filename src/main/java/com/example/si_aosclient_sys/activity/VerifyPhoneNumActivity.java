/*
 * Gates the app on a verified mobile number. The send button requests an SMS code, and the submit
 * button sends the same number plus the code; both go through sendVerifyCode to one endpoint. The
 * server's "result" decides the outcome: 1 starts a 60-second countdown on the send button, and 4
 * stores verifyphonenum=true and opens MainActivity. Other results show messages, and some of them
 * re-enable the send button. timeHandler drives the countdown by rescheduling itself each second
 * until time reaches 0, and onDestroy removes its pending work.
 */
package com.example.si_aosclient_sys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.net.ApiCallback;
import com.example.si_aosclient_sys.net.ApiClient;
import com.example.si_aosclient_sys.util.DialogHelper;
import com.example.si_aosclient_sys.util.ImageUtil;
import com.example.si_aosclient_sys.util.PreferenceHelper;
import com.example.si_aosclient_sys.util.ToastUtil;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class VerifyPhoneNumActivity extends Activity {
    private EditText phoneNum, codeNum;
    private Button btn, submit;
    private ApiClient client;
    private DialogHelper dialog;
    /**
     * Seconds left on the resend countdown; reset to 60 when it reaches 0.
     */
    private int time = 60;
    private Handler timeHandler;

    private void setListeners() {

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once; it is enabled again by invalid input, onFailure, result 0 or
                // 2, a parse error, or the end of the countdown.
                btn.setEnabled(false);//不可点击
                Map<String, String> bodyMap = new HashMap<String, String>();
                String mobiles = phoneNum.getText().toString().replaceAll(" ", "");
                // The number must be 11 characters after removing spaces and pass
                // ImageUtil.isValidMobile.
                if(StringUtils.isEmpty(mobiles)||mobiles.length()!=11 || !ImageUtil.isValidMobile(mobiles)) {
                    btn.setEnabled(true);
                    ToastUtil.show(VerifyPhoneNumActivity.this,"请填写正确的手机号");
                    return;
                }
                // This request carries only mobiles, while submit sends mobiles plus code to the
                // same method.
                bodyMap.put("mobiles",mobiles);
                sendVerifyCode(bodyMap);
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit validates the same way but leaves the send button's state alone.
                Map<String, String> bodyMap = new HashMap<String, String>();
                String mobiles = phoneNum.getText().toString().replaceAll(" ", "");
                String code = codeNum.getText().toString().replaceAll(" ","");
                if (StringUtils.isEmpty(mobiles) || mobiles.length() != 11 || !ImageUtil.isValidMobile(mobiles)) {
                    ToastUtil.show(VerifyPhoneNumActivity.this, "请填写正确的手机号");
                } else {
                    if(StringUtils.isEmpty(code)) {
                        ToastUtil.show(VerifyPhoneNumActivity.this, "请填写短信验证码");
                    } else {
                        bodyMap.put("mobiles", mobiles);
                        bodyMap.put("code", code);
                        sendVerifyCode(bodyMap);
                    }
                }
            }
        });

    }

    /**
     * 发送请求短信验证码
     * @param bodyMap
     */
    private void sendVerifyCode(Map<String, String> bodyMap) {
        // Each call makes a new DialogHelper and stores it in the field, which the callback
        // dismisses.
        dialog = new DialogHelper(this);
        dialog.showLoading();
        Map<String, String> requestMap = new HashMap<String, String>();
        String jsonString = JSON.toJSONString(bodyMap);
        requestMap.put("info", jsonString);
        client.request("https://api.example/clientinterface/sendMobilePhoneCode.do", requestMap, new ApiCallback(this) {
            @Override
            protected void onFailure() {
                // On request failure the loading dialog closes and the send button becomes usable
                // again.
                super.onFailure();
                dialog.dismiss();
                btn.setEnabled(true);
            }

            @Override
            protected void onSuccess(Object data) {
                dialog.dismiss();
                System.out.println("返回结果="+data);
                JSONObject result = null;
                try {
                    result = JSON.parseObject(data.toString());
                    String errCode = result.getString("result");
                    // result 0 is an error detailed by "error": err001 missing parameters, err991
                    // system error, err992 SMS sending failed; any other error code shows nothing.
                    if(StringUtils.equals("0",errCode)) {
                        btn.setEnabled(true);
                        String error = result.getString("error");
                        if(StringUtils.equals("err001",error)) {
                            ToastUtil.show(VerifyPhoneNumActivity.this,"参数不全");
                        }else if(StringUtils.equals("err991",error)) {
                            ToastUtil.show(VerifyPhoneNumActivity.this,"系统异常");
                        }else if(StringUtils.equals("err992", error)) {
                            ToastUtil.show(VerifyPhoneNumActivity.this,"短信验证码发送失败");
                        }
                    }else if(StringUtils.equals("1",errCode)) {
                        // Starts the countdown; the first message shows 60 and each later one
                        // follows a decrement one second later.
                        timeHandler.sendEmptyMessage(1);
                        ToastUtil.show(VerifyPhoneNumActivity.this,"短信验证码已发送至您的手机");
                    }else if (StringUtils.equals("2",errCode)) {
                        btn.setEnabled(true);
                        ToastUtil.show(VerifyPhoneNumActivity.this, "您的手机号未备案");
                    } else if (StringUtils.equals("3", errCode)) {
                        // A wrong code leaves the send button as it is, so a running countdown
                        // continues.
                        ToastUtil.show(VerifyPhoneNumActivity.this, "验证码错误");
                    } else if (StringUtils.equals("4", errCode)) {
                        // 4 means verified: the flag is saved so WelcomeActivity routes straight
                        // to MainActivity later, then this screen finishes.
                        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(VerifyPhoneNumActivity.this);
                        preferenceHelper.putBoolean("verifyphonenum", true);
                        Intent intent = new Intent(VerifyPhoneNumActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch(Exception e) {
                    // A malformed body re-enables the send button and shows a parse error toast.
                    e.printStackTrace();
                    btn.setEnabled(true);
                    ToastUtil.show(VerifyPhoneNumActivity.this,"数据解析异常");
                }

            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifyphonenum);
        phoneNum = (EditText) this.findViewById(R.id.phone);
        codeNum = (EditText) this.findViewById(R.id.code);
        btn = (Button) this.findViewById(R.id.btn);
        submit = (Button) this.findViewById(R.id.submit);
        client = ApiClient.getInstance(this);
        // Each message shows the remaining seconds and posts a runnable that decrements and sends
        // the next message after 1000 ms. At 60 it shows 60, then 59 down to 1, and about 60 s
        // after the start the message at 0 restores the button text and enables it.
        timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (time <= 0) {
                    btn.setEnabled(true);
                    btn.setText("发送短信");
                    time = 60;
                } else {
                    btn.setText("再次发送(" + time + ")");
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            time--;
                            timeHandler.sendEmptyMessage(1);
                        }
                    }, 1000);
                }
            }
        };
        setListeners();
    }

    @Override
    protected void onDestroy() {
        // Clears pending runnables and messages so the countdown stops touching the views once the
        // activity is gone.
        timeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
