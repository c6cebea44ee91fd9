/*
 * Shows the outcome of an identity verification from the launching Intent's extras: name, region
 * address, insurance type, company and live photo, plus the card photo when verification passed.
 * onCreate fills the views and picks a pass or fail branch from "verifyPeopleResult". In either
 * branch it may delete a cached audio file named in the stored "adcheck" JSON. Some fail results
 * set isAppeal, and when "serverType" is "2" a confirm dialog then appears after one second.
 * Accepting it runs getAppeal, which posts sn and insurance_regionid and opens
 * RepresentationsActivity on a "yes" result. The back key must be pressed twice within 2000 ms to
 * quit, and close and outApp clear AppConfig and finish activities.
 */
package com.example.si_aosclient_sys.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.net.ApiCallback;
import com.example.si_aosclient_sys.net.ApiClient;
import com.example.si_aosclient_sys.net.AppConfig;
import com.example.si_aosclient_sys.util.DataLoader;
import com.example.si_aosclient_sys.util.DialogHelper;
import com.example.si_aosclient_sys.util.EApplication;
import com.example.si_aosclient_sys.util.ImageUtil;
import com.example.si_aosclient_sys.util.PreferenceHelper;
import com.example.si_aosclient_sys.util.ToastUtil;
import com.example.si_aosclient_sys.view.MyBottomView;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ShowSuccessActivity extends AbstractActivity {
	private TextView resultName, verifyResult, resultAreas;
	private TextView resultType, resultCompany;
	private ImageView cardPhoto, photoView;
	private Button exitBtn;
	private PreferenceHelper preferenceHelper;
	private LinearLayout layout;
	/**
	 * Set in onCreate only for the fail results that allow an appeal, and read once at the end of
	 * onCreate to decide whether to schedule the appeal prompt.
	 */
	private boolean isAppeal;
	/**
	 * Time in ms of the last back press that showed the exit toast; starting at 0 makes the first
	 * press always just warn.
	 */
	private long exitTime = 0;
	/**
	 * Extras of the launching Intent; getAppeal reads sn and insurance_regionid from it, so it
	 * must still be set when the appeal dialog is accepted; outApp sets it to null.
	 */
	private Bundle bundle;
	private TextView verifyResultFail;
	/**
	 * Built once in onCreate; StringBuilder.append of a null String adds the text "null", so a
	 * missing region extra shows up literally.
	 */
	private StringBuilder address = new StringBuilder();
	private MyBottomView bottomView;

	/**
	 * Must run after setContentView, as onCreate does, since every lookup targets
	 * activity_show_success.
	 */
	private void findViews() {
		resultName = (TextView) this.findViewById(R.id.result_name);
		verifyResult = (TextView) this.findViewById(R.id.verify_result);
		resultAreas = (TextView) this.findViewById(R.id.result_areas);
		resultType = (TextView) this.findViewById(R.id.result_sitype);
		resultCompany = (TextView) this.findViewById(R.id.result_company);
		cardPhoto = (ImageView) this.findViewById(R.id.card_photo);
		photoView = (ImageView) this.findViewById(R.id.now_shoot);
		exitBtn = (Button) this.findViewById(R.id.out_app);
		layout = (LinearLayout) this.findViewById(R.id.result_fail);
		verifyResultFail = (TextView) this.findViewById(R.id.verify_fail);
	}

	 /**
	 * 清除保存的信息内容
	 */
	private void clearSavedInfo() {
		// Overwrites the cached applicant fields with empty strings and the address type with 0
		// instead of removing the keys; called only from the exiting back press in onKeyDown.
		PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(this);
		preferenceHelper.putString("si_name","");
		preferenceHelper.putString("si_idnum", "");
		preferenceHelper.putString("si_mobile", "");
		preferenceHelper.putInt("si_addressType",0);
		preferenceHelper.putString("si_cuhome_address", "");
		preferenceHelper.putString("si_committeeId", "");
		preferenceHelper.putString("si_insurance_regionid", "");
		preferenceHelper.putString("si_cuhome_address", "");
	}
	
	//---------------------显示申诉对话框-----------------------
	private void showNoticeDialog() {
		// The positive button starts the appeal request and closes the prompt, the negative one
		// only closes it; shown from the delayed runnable in onCreate.
		final DialogHelper dialog = new DialogHelper(this);
		dialog.showConfirm("您的认证未通过，是否申诉？", "提示", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				//申诉请求
				getAppeal();
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				dialog.dismiss();
				
			}
		});
	}
	
	//--------申诉请求接口----------------------------
	private void getAppeal() {
		final DialogHelper dialog = new DialogHelper(this);
		// The loading dialog is shown before the request and dismissed in onSuccess and again in
		// onFinish.
		dialog.showLoading();
		ApiClient client = ApiClient.getInstance(this);
		Map<String, String> requestMap = new HashMap<String, String>();
		Map<String, String> bodyMap = new HashMap<String, String>();
		// The body is a JSON string such as {"sn":"A1","insurance_regionid":"R2"}, sent as the
		// single request field "info".
		bodyMap.put("sn", bundle.getString("sn"));
		bodyMap.put("insurance_regionid", bundle.getString("insurance_regionid"));
        String jsonString = JSON.toJSONString(bodyMap);
		requestMap.put("info", jsonString);
		client.request("https://api.example/clientinterface/saveAppealInfo.do", requestMap, new ApiCallback(this){
			
			@Override
			protected void onSuccess(Object data) {
				//请求成功
				dialog.dismiss();
				JSONObject result = null;
				// A body that fails to parse shows a parse error toast and stops before any field
				// is read.
				try {
					result = JSON.parseObject(data.toString());
				} catch(Exception e) {
					e.printStackTrace();
					ToastUtil.show(ShowSuccessActivity.this, "数据解析出错");
					return;
				}
				//获取错误码
				String errCode = result.getString("result");
				String error = result.getString("error");
				// A non-empty "error" wins over "result": err001 means incomplete parameters and
				// any other code a system error, and neither goes on to check result.
				if (StringUtils.isNotEmpty(error)) {
					if ("err001".equals(error)) {
						ToastUtil.show(ShowSuccessActivity.this, "参数不完整");
					} else {
						ToastUtil.show(ShowSuccessActivity.this, "系统异常");
					}
					return;
				}
				// Only result "yes" counts as accepted; any other value, including a missing one,
				// shows the submit failure toast.
				if ("yes".equals(errCode)) {
					openActivity(RepresentationsActivity.class, false);
				} else {
					ToastUtil.show(ShowSuccessActivity.this, "申诉请求提交失败");
				}
				}

			@Override
			protected void onFinish() {
				dialog.dismiss();
			}});
	}
	 /**
     * 返回主页
     * @param view
     */
	 public void close(View view) {
		 // Clears AppConfig first, then finishes every activity EApplication tracks.
		 AppConfig.clear();
		 EApplication.getInstance().finishAllActivities();
	 }
     @Override
     protected void onCreate(Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);
	     setContentView(R.layout.activity_show_success);
	     // Extras are used without a null check, so this screen expects to be started with a
	     // bundle.
	     bundle = this.getIntent().getExtras();
	     findViews();
        preferenceHelper = PreferenceHelper.getInstance(this);
 	     // The card photo stays empty unless the pass branch below finds a swPhoto.
 	     cardPhoto.setImageBitmap(null);
         // Province, city and district are always joined; street and committee are added only for
         // the urban-rural resident pension type, which also hides the company row. E.g. province
         // A, city B, district C gives "ABC".
         address.append(bundle.getString("si_province"));
         address.append(bundle.getString("si_city"));
         address.append(bundle.getString("si_district"));
         if (StringUtils.equals("城乡居民养老保险",bundle.getString("insurancetypeCH"))) {
		     resultCompany.setVisibility(View.GONE);
             address.append(bundle.getString("si_street"));
             address.append(bundle.getString("si_committee"));
         }
         verifyResult.setText(bundle.getString("verifyPeopleResult"));
         resultName.setText(bundle.getString("si_name"));
         resultAreas.setText(address.toString());
         resultType.setText(bundle.getString("insurancetypeCH"));
         resultCompany.setText(bundle.getString("si_company"));
         // p1 holds the live photo as a string that ImageUtil.decodeBitmap turns into a Bitmap.
         photoView.setImageBitmap(ImageUtil.decodeBitmap(bundle.getString("p1")));

		 bottomView = (MyBottomView) findViewById(R.id.success_bottom);
		 bottomView.clickArea.setOnClickListener(new View.OnClickListener() {

			 @Override
			 public void onClick(View v) {
				 bottomView.goBack(ShowSuccessActivity.this);
			 }
		 });
         // Cached audio lives under examplead on external storage, and adcheck maps keys such as
         // mp31 (pass branch) and mp32 (fail branch) to file names there.
         String sdCardHome = Environment.getExternalStorageDirectory().getPath();
         String adPath = sdCardHome + "/examplead/";
         String adCheckJson = preferenceHelper.getString("adcheck");
         Map<String, String> adCheckMap = null;
         // A missing or empty adcheck gives an empty map, so the lookups below return null and no
         // file is touched.
         if (StringUtils.isNotEmpty(adCheckJson)) {
			adCheckMap = JSON.parseObject(adCheckJson, Map.class);
		}else {
			adCheckMap = new HashMap<String, String>();
		}
         // Any result other than "verification passed", including a missing extra, takes the fail
         // branch.
         if(!StringUtils.equals("认证通过", bundle.getString("verifyPeopleResult"))){//认证失败
             // The lower-case key is preferred and the upper-case one is the fallback; the file is
             // deleted only when it exists and AppConfig.cacheEnabled is true.
             if(StringUtils.isNotEmpty(adCheckMap.get("mp32")) || StringUtils.isNotEmpty(adCheckMap.get("MP32"))){
            	 String mp3Uri = adCheckMap.get("mp32");
            	 if(StringUtils.isEmpty(mp3Uri)){
            		 mp3Uri = adCheckMap.get("MP32");
            	 }
                 File adAudio = new File(adPath + mp3Uri);
                 if(adAudio != null && adAudio.exists()){//存在
                	 if(AppConfig.cacheEnabled){
                     DataLoader.deleteFile(adAudio);
                	 }
                 }
             }
             // The reason text shown under the result, which turns red on failure.
             String solution = bundle.getString("solution");//原因
             verifyResult.setTextColor(this.getResources().getColorStateList(R.color.red));
             // Each known fail result shows the reason, but only name mismatch, verification not
             // passed and incorrect identity info set isAppeal; an unknown result leaves the
             // reason text unset yet still shows the fail layout.
             if (StringUtils.equals("实名不一致", bundle.getString("verifyPeopleResult"))){
                 isAppeal = true;
                 verifyResultFail.setText(solution);
             }
             if (StringUtils.equals("认证不通过", bundle.getString("verifyPeopleResult"))){
                 isAppeal = true;
                 verifyResultFail.setText(solution);
             }
             if (StringUtils.equals("库无", bundle.getString("verifyPeopleResult"))){
				 verifyResultFail.setText(solution);
             }
             if (StringUtils.equals("无照片", bundle.getString("verifyPeopleResult"))){
                 verifyResultFail.setText(solution);
             }
             if (StringUtils.equals("无法提供服务", bundle.getString("verifyPeopleResult"))){
                 verifyResultFail.setText(solution);
             }
             if (StringUtils.equals("身份信息不正确", bundle.getString("verifyPeopleResult"))){
				isAppeal = true;
                 verifyResultFail.setText(solution);
             }
             layout.setVisibility(View.VISIBLE);
         }else{
             //认证通过
             if(StringUtils.isNotEmpty(adCheckMap.get("mp31")) || StringUtils.isNotEmpty(adCheckMap.get("MP31"))){
            	 String mp3Uri = adCheckMap.get("mp31");
            	 if(StringUtils.isEmpty(mp3Uri)){
            		 mp3Uri = adCheckMap.get("MP31");
            	 }
                 File adAudio = new File(adPath + mp3Uri);
                 if(adAudio != null && adAudio.exists()){//存在
                	 if(AppConfig.cacheEnabled){
                        DataLoader.deleteFile(adAudio);
                	 }
                 }
             }
             // On pass the card photo is decoded only when swPhoto is non-empty.
             if(StringUtils.isNotEmpty(bundle.getString("swPhoto"))) {
                 Bitmap bitmap = ImageUtil.decodeBitmap(bundle.getString("swPhoto"));
                 cardPhoto.setImageBitmap(bitmap);
             }
         }
         // The Handler is created on the main thread here, so the prompt runs on the UI thread
         // 1000 ms later.
         if (isAppeal && "2".equals(bundle.getString("serverType"))) {
             Handler appealhandler = new Handler();
             appealhandler.postDelayed(new Runnable() {
                 @Override
                 public void run() {
                     showNoticeDialog();
                 }
             }, 1000);
         }
     }

     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // A press more than 2000 ms after the last warning only warns and records the time; a
	     // closer press finishes all activities, clears the saved fields and exits. E.g. presses
	     // at 10000 and 11500 exit, while 10000 and 12500 just warn again. Returning true consumes
	     // the key either way.
	     if ((keyCode == KeyEvent.KEYCODE_BACK)) {
		     if ((System.currentTimeMillis() - exitTime) > 2000) {
			     Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			     exitTime = System.currentTimeMillis();
		     } else {
                 EApplication.getInstance().finishAllActivities();
                 clearSavedInfo();
			     finish();
			     System.exit(0);
                 AppConfig.clear();
		     }
		     return true;
	     }
	     return super.onKeyDown(keyCode, event);
     }

    /**
     * 继续查询，销毁界面，应该回到主界面
     * @param view
     */
	public void outApp(View view) {
		// Unlike close, keeps any MainActivity alive and sets its needReset flag, finishing every
		// other tracked activity.
		bundle = null;
        AppConfig.clear();
        MainActivity.needReset = true;
        for (Activity activity: EApplication.activities) {
            if (!(activity instanceof MainActivity)) {
                activity.finish();
            }
        }

	}

}
