/*
 * Shows three captured photos and submits them, with the person's identity details, for a
 * verification, then polls for the outcome and moves on to the result or payment screen. onCreate
 * reads the launching extras into infoBundle, decodes the p1–p3 strings into bitmaps (rotating and
 * re-encoding them when OrientationHelper reports 0) and builds a Handler that drives repeat
 * queries and a delayed hand-off. click calls verifyIdentity, which shows an ad or loading dialog,
 * posts the encrypted name and ID number with the other fields, and on status 1 stores the
 * returned sn and calls queryResult. queryResult keeps querying while the server answers "wait",
 * turns the final result code into a text in infoBundle and opens the next screen, either at once
 * or after the handler's countdown. infoBundle is the shared state handed to every following
 * screen.
 */
package com.example.si_aosclient_sys.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.net.ApiCallback;
import com.example.si_aosclient_sys.net.ApiClient;
import com.example.si_aosclient_sys.net.AppConfig;
import com.example.si_aosclient_sys.util.CryptoUtil;
import com.example.si_aosclient_sys.util.DialogHelper;
import com.example.si_aosclient_sys.util.EApplication;
import com.example.si_aosclient_sys.util.EncryptException;
import com.example.si_aosclient_sys.util.ImageUtil;
import com.example.si_aosclient_sys.util.OrientationHelper;
import com.example.si_aosclient_sys.util.PreferenceHelper;
import com.example.si_aosclient_sys.util.ToastUtil;
import com.example.si_aosclient_sys.view.MyBottomView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

public class ResultActivity extends AbstractActivity {
    private ImageView picture1View;
    private ImageView picture2View;
    private ImageView picture3View;

    private ApiClient apiClient;
    private Button submitButton;
    private ResultActivity context;
    private DialogHelper dialogHelper;
    private Handler handler;
    /**
     * Countdown in handler ticks. It is set to 6 only when the ad dialog is shown, so the success
     * screen is held back while the ad is visible; each message 2 lowers it by one.
     */
    private int retryCount = 0;
    /**
     * Set on every successful query response; message 3 opens the success screen only once this is
     * true and retryCount has reached 0.
     */
    private boolean resultReceived = false;
    /**
     * Extras from the launching intent. It gains sn, solution, the result text, payment amount and
     * the rotated photo strings, and is passed whole to PayActivity and ShowSuccessActivity.
     */
    private Bundle infoBundle;
    /**
     * Encoded photo strings from the extras, possibly replaced by re-compressed rotated versions
     * in onCreate; sent as p1, p2 and p3.
     */
    private String photoData1;
    private String photoData2;
    private String photoData3;
    private Bitmap bitmap1;
    private Bitmap bitmap2;
    private Bitmap bitmap3;
    private OrientationHelper orientationHelper;
    private MyBottomView bottomView;
    /**
     * Serial number from the submit response; queryResult sends it to identify which verification
     * to look up.
     */
    private String sn;
    private String isPay;
    
    @SuppressWarnings("unchecked")
    private void verifyIdentity() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);
        // Clicks are blocked first so a second tap cannot start a parallel submission; the button
        // is re-enabled on the empty name/ID path, in onSuccess and in onFinish.
        submitButton.setClickable(false);
        dialogHelper = new DialogHelper(context);

        String path = Environment.getExternalStorageDirectory().getPath();
        path = path + "/examplead/";

        // The "adcheck" preference holds a JSON object whose keys are file types and whose values
        // are file names in the ad folder.
        String json = preferenceHelper.getString("adcheck");
        Map<String, String> map = null;
        
        if (StringUtils.isNotEmpty(json)) {
            map = JSON.parseObject(json, Map.class);

        } else {
            map = new HashMap<>();
        }

        String fileName = "";
        String fileType = "";

        // The first non-empty key wins, in the order gif, jpg, png, then the upper-case forms; for
        // example {"jpg":"a.jpg","png":"b.png"} gives fileName "a.jpg" and fileType "jpg".
        if (StringUtils.isNotEmpty(map.get("gif"))) {
            fileName = map.get("gif");
            fileType = "gif";
        } else if (StringUtils.isNotEmpty(map.get("jpg"))) {
            fileName = map.get("jpg");
            fileType = "jpg";
        } else if (StringUtils.isNotEmpty(map.get("png"))) {
            fileName = map.get("png");
            fileType = "png";
        } else if (StringUtils.isNotEmpty(map.get("GIF"))) {
            fileName = map.get("GIF");
            fileType = "GIF";
        } else if (StringUtils.isNotEmpty(map.get("JPG"))) {
            fileName = map.get("JPG");
            fileType = "JPG";
        } else if (StringUtils.isNotEmpty(map.get("PNG"))) {
            fileName = map.get("PNG");
            fileType = "PNG";
        }

        File mFile = new File(path + fileName);
        // The ad is shown only when the file exists and AppConfig.hasAdMaterial is set; otherwise
        // the plain loading dialog is used.
        if (mFile != null && mFile.exists() && AppConfig.hasAdMaterial) {

        	FileInputStream mInputStream = null;
			try {
				mInputStream = new FileInputStream(mFile);
				
		        DisplayMetrics metrics = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		        
		        dialogHelper.showAdDialog(ResultActivity.this, mInputStream,fileType, metrics);
		        // Starts the ad countdown: once a final result arrives, the success screen waits
		        // for the handler to count this down.
		        retryCount = 6;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				dialogHelper.showLoading();
			}


        	
        } else {
            dialogHelper.showLoading();
        }

        // Without a name or ID number no request is sent: a toast is shown, the dialog is closed
        // and the button is enabled again.
        if (StringUtils.isEmpty(infoBundle.getString("si_name")) ||

                StringUtils.isEmpty(infoBundle.getString("si_idnum"))) {

            ToastUtil.show(context, "姓名或身份证号为空");
            dialogHelper.dismiss();
            submitButton.setClickable(true);
        } else {


            Map<String, String> params = new HashMap<>();

            CryptoUtil cryptoUtil=new CryptoUtil();

	        String idnum="";
	        String name="";
			try{
				  // Name and ID number are encrypted with the same key and IV strings. If
				  // EncryptException is thrown, the trace is printed and that field is sent as an
				  // empty string.
				  idnum = cryptoUtil.encrypt(infoBundle.getString("si_idnum"),"YOUR_SECRET_KEY_24_CHARS","12345678");
				  name = cryptoUtil.encrypt(infoBundle.getString("si_name"),"YOUR_SECRET_KEY_24_CHARS","12345678");
            } catch (EncryptException e) {
                e.printStackTrace();
            }

            params.put("user_name", name); // 被保人姓名
            params.put("user_idnum", idnum); // 被保人身份证号码
            params.put("insurence_region_id", infoBundle.getString("insurance_regionid")); // 注册地
            params.put("cuhome_region_id", infoBundle.getString("si_committeeId")); // 居住地
            params.put("cuhome_address", infoBundle.getString("si_cuhome_address")); // 被保人居住地详细地址
            params.put("user_telephone", infoBundle.getString("si_mobile")); // 被保人手机号码

            params.put("insurancetype",infoBundle.getString("si_sitype")); //险种

            params.put("insurence_region_nameplate", infoBundle.getString("si_addressType"));

            params.put("remote_region_id", infoBundle.getString("si_committeeId"));
            params.put("nfc_pic", infoBundle.getString("pic"));
            params.put("p1", photoData1);
            params.put("p2", photoData2);
            params.put("p3", photoData3);
            params.put("user_unit", infoBundle.getString("si_company")); // 被保人单位名称
            params.put("user_unit_no", infoBundle.getString("si_company_num")); // 被保人单位编号
            params.put("device_type", "1");

            // All fields travel as one JSON string in the single form field "info".
            Map<String, String> map2 = new HashMap<>();
            map2.put("info", JSON.toJSONString(params));

            apiClient.request("https://si.exampleco.example/clientinterface/idcardAndPhoto.do",  map2, new ApiCallback(context) {
                                @Override
                                protected void onSuccess(Object data) {
                                    submitButton.setClickable(true);
                                    System.out.println("提交实人请求＝" + data.toString());
                                    JSONObject jsonObject;
                                    try {
                                        jsonObject = JSON.parseObject(data.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        dialogHelper.dismiss();
                                        ToastUtil.show(context, "网络连接失败,请重试");
                                        return;
                                    }
                                    // getIntValue yields 0 when "status" is absent, so a reply
                                    // without it takes the error branch.
                                    int status = jsonObject.getIntValue("status");

                                    if (status == 1) {
                                        sn = jsonObject.getString("sn");
                                        infoBundle.putString("sn", sn);
                                        // The sn is kept both in the field, for later queries, and
                                        // in infoBundle, for the following screens.
                                        queryResult();

                                    } else {
                                        String error = jsonObject.getString("error");
                                        dialogHelper.dismiss();
                                        // A new DialogHelper is made for the message dialog after
                                        // the loading or ad dialog is dismissed.
                                        dialogHelper = new DialogHelper(context);
                                        // These four codes get a fixed message about incorrect ID
                                        // details; any other code shows the server's error text.
                                        // Either dialog returns to MainActivity and finishes this
                                        // screen when confirmed.
                                        if (StringUtils.equals("ERR9999", error)
                                                || StringUtils.equals("ERR1014", error)
                                                || StringUtils.equals("ERR1017", error) || StringUtils.equals("err991", error)) {

                                            dialogHelper.showMessage("提示", "证件信息不正确",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            Intent i = new Intent(ResultActivity.this,
                                                                    MainActivity.class);
                                                            startActivity(i);
                                                            finish();
                                                        }
                                                    });
                                        } else {

                                            dialogHelper.showMessage("提示", error,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            Intent i = new Intent(ResultActivity.this,
                                                                    MainActivity.class);
                                                            startActivity(i);
                                                            finish();
                                                        }
                                                    });

                                        }
                                    }
                                }

                                @Override
                                protected void onFinish() {
                                    super.onFinish();
                                    // Closes whichever dialog dialogHelper holds at that point and
                                    // re-enables submission.
                                    if (dialogHelper != null) {
                                        dialogHelper.dismiss();
                                        submitButton.setClickable(true);
                                    }
                                }
                            });

        }
    }

    /**
     * Looks up the verification by sn, insurance type and region code, and acts on the result
     * code.
     */
    private void queryResult() {
        Map<String, String> map = new HashMap<>();
        map.put("sn", sn);
        map.put("insurancetype",infoBundle.getString("si_sitype")); //险种
        map.put("insurance_regionid", infoBundle.getString("insurance_regionid")); //地区编码
        apiClient.request("https://si.exampleco.example/clientinterface/getResultBySn.do", map, new ApiCallback(context) {

            @Override
            protected void onFinish() {
                super.onFinish();
                if (dialogHelper != null) {
                    dialogHelper.dismiss();
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void onSuccess(Object data) {
                // Set before the response is parsed, so message 3 treats any successful response,
                // including "wait", as a result.
                resultReceived = true;
                // The response is a JSON array; only its first element is read.
                JSONObject json = JSON.parseArray(data.toString()).getJSONObject(0);
                String result = json.getString("result");
                if (StringUtils.equals("wait", result)) {
                    // Message 1 calls queryResult again straight away, so querying repeats with no
                    // delay until the result is no longer "wait".
                    handler.sendEmptyMessage(1);
                } else {
                    // "solution" is copied for every final result, whatever its code.
                    infoBundle.putString("solution", json.getString("solution"));
                    if (StringUtils.equals("RPCONSISTENT", result)) {
                        infoBundle.putString("verifyPeopleResult", "认证通过");
                        infoBundle.putString("swPhoto", json.getString("p1"));
                        
                        // A match writes the daily record with differ 0 and today's date,
                        // resetting the mismatch count.
                        Map<String, String> map = new HashMap<>();
                        map.put("differ", "0");

                        map.put("date", ImageUtil.today());

                        String mapJson = JSON.toJSONString(map);

                        ImageUtil.saveDailyRecord(mapJson);

                        // 小额支付，判断是否支付
                        isPay=json.getString("ispay");
                        // When ispay is "1", the amount is stored and PayActivity is started with
                        // request code 1000; the return skips the navigation at the end, and
                        // onActivityResult opens the success screen instead.
                        if("1".equals(isPay)){

                            infoBundle.putString("money", json.getString("pay_money"));
                            Intent intent = new Intent(ResultActivity.this,
        							PayActivity.class);
                            intent.putExtras(infoBundle);
        					startActivityForResult(intent, 1000);
        					
                            return;
                        }

                    } else if (StringUtils.equals("RNINCONSISTENT", result)) {
                        // A mismatch adds one to the stored differ count, for example "2" becomes
                        // "3", and stamps today's date; with no stored record the count starts at
                        // 1.
                        String diffResultJson = ImageUtil.loadDailyRecord();
                        Map<String, String> map = null;


                            if (StringUtils.isNotEmpty(diffResultJson)) {
                                map = JSON.parseObject(diffResultJson, Map.class);

                                int differ = Integer.parseInt(map.get("differ")) + 1;

                                map.put("differ", differ + "");

                                map.put("date", ImageUtil.today());
                            } else {

                                map = new HashMap<>();
                                map.put("differ", "1");

                                map.put("date", ImageUtil.today());
                            }



                        String mapJson = JSON.toJSONString(map);

                        ImageUtil.saveDailyRecord(mapJson);

                        infoBundle.putString("verifyPeopleResult", "实名不一致");
                    } else if (StringUtils.equals("RPINCONSISTENT", result)) {
                        infoBundle.putString("verifyPeopleResult", "认证不通过");
                    } else if (StringUtils.equals("NOLIB", result)) {
                        infoBundle.putString("verifyPeopleResult", "库无");
                    } else if(StringUtils.equals("IDPHOTONEXIST", result)){

                        infoBundle.putString("verifyPeopleResult", "无照片");
                    } else if (StringUtils.equals("ERR1014", result)) {

                        infoBundle.putString("verifyPeopleResult", "身份信息不正确");
                    } else if (StringUtils.equals("ERR1011", result)) {

                        // Poor photo quality gets only a message whose button closes it; no text
                        // is stored and there is no navigation, so the user stays here.
                        dialogHelper.dismiss();
                        dialogHelper = new DialogHelper(context);

                        dialogHelper.showMessage("提示", "照片质量不合格",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }
                                });
                        return;
                    } else {
                        // Any code not listed above falls through to a generic "service
                        // unavailable" text.
                        infoBundle.putString("verifyPeopleResult", "无法提供服务");
                    }
                    // With the ad countdown still running, message 2 starts the ticks. From 6 that
                    // is six 1-second steps down to 0, then a 500 ms step to message 3, so the
                    // success screen opens about 6.5 seconds after the result. Otherwise it opens
                    // at once.
                    if (retryCount > 0) {
                        handler.sendEmptyMessage(2);
                    } else {
                        // 跳转至证成功界面
                        openActivity(ShowSuccessActivity.class, false, infoBundle);
                    }
                }
            }
        });

    }

    /**
     * Submit action; any view wired to this method starts verifyIdentity.
     */
    public void click(View v) {
        verifyIdentity();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(data!=null){
    		String msg = "";  
    		String pay_result = data.getExtras().getString("pay_result");  
    		if(pay_result.equalsIgnoreCase("success")){  
    		    msg="支付成功！";  
	    	}else if(pay_result.equalsIgnoreCase("fail")){  
	    		msg="支付失败！";  
	    	}else if(pay_result.equalsIgnoreCase("cancel")){  
	    		msg="用户取消了支付";  
	    	}  
	    	
    		AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
			builder.setTitle("支付结果通知");
			builder.setMessage(msg);
			builder.setInverseBackgroundForced(true);

			builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					openActivity(ShowSuccessActivity.class, false, infoBundle);
				}
			});

			AlertDialog noticeDialog = builder.create();
			noticeDialog.show();
    		
    		super.onActivityResult(requestCode, resultCode, data);
    	}
	}

    /**
     * Back closes this screen directly.
     */
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // The extras must be present: infoBundle is read without a null check here and throughout
        // the class.
        infoBundle = getIntent().getExtras();
        
        // Registers this screen with EApplication.
        EApplication.getInstance().addActivity(ResultActivity.this);
        picture1View = (ImageView)findViewById(R.id.p1);
        picture2View = (ImageView)findViewById(R.id.p2);
        picture3View = (ImageView)findViewById(R.id.p3);


        photoData1 = infoBundle.getString("p1");
        photoData2 = infoBundle.getString("p2");
        photoData3 = infoBundle.getString("p3");

        bitmap1 =  ImageUtil.decodeBitmap(photoData1);
        bitmap2 =  ImageUtil.decodeBitmap(photoData2);
        bitmap3 =  ImageUtil.decodeBitmap(photoData3);
        
        orientationHelper = OrientationHelper.getInstance();
        
        // 判断摄像头朝向，从而确定如何旋转图片
        if (orientationHelper.getOrientation() == 0) {

            // Rotation is followed by re-compression and writing back to infoBundle, so the
            // uploaded strings and those passed on match the images shown.
            bitmap1 = ImageUtil.rotateBitmap(180, bitmap1);
            bitmap2 = ImageUtil.rotateBitmap(180, bitmap2);
            bitmap3 = ImageUtil.rotateBitmap(180, bitmap3);
            
            photoData1 = ImageUtil.compress(bitmap1);
            photoData2 = ImageUtil.compress(bitmap2);
            photoData3 = ImageUtil.compress(bitmap3);
            
            infoBundle.putString("p1",photoData1);
            infoBundle.putString("p2",photoData2);
            infoBundle.putString("p3",photoData3);
        }
        
        picture1View.setImageBitmap(bitmap1);
        picture2View.setImageBitmap(bitmap2);
        picture3View.setImageBitmap(bitmap3);
		
        submitButton = (Button)findViewById(R.id.result_submit);
        // context and apiClient are set only here, so verifyIdentity and queryResult rely on
        // onCreate having run.
        context = this;
        apiClient = ApiClient.getInstance(context);
        // Message codes: 1 queries again at once, 2 is one countdown tick, 3 waits for the result
        // and countdown and then opens the success screen.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    queryResult();
                } else if (msg.what == 2) {
                    if (retryCount > 0) {
                        Message message = new Message();
                        message.what = 2;
                        retryCount--;
                        sendMessageDelayed(message, 1000);
                    } else {
                        Message message = new Message();
                        message.what = 3;
                        sendMessageDelayed(message, 500);
                    }
                } else if (msg.what == 3) {
                    // Message 3 reschedules itself every 500 ms until a result has arrived and the
                    // countdown is done, so it can keep repeating if neither happens.
                    if (resultReceived && retryCount <= 0) {
                        openActivity(ShowSuccessActivity.class, false, infoBundle);
                    } else {
                        Message message = new Message();
                        message.what = 3;
                        sendMessageDelayed(message, 500);
                    }
                }
            }
        };
        
		this.bottomView = (MyBottomView) this.findViewById(R.id.result_bottom);
		// The bottom bar's button delegates to MyBottomView.goBack with this activity.
		this.bottomView.button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	bottomView.goBack(ResultActivity.this);
            }
        });
        
    }
}
