/*
 * Lets the user choose a payment type, asks the server for a pay order and hands that order to
 * Alipay or WeChat. A tap on a list row sets paymentType. btnClick then sends the order request,
 * and its callback reads pay_sn and either starts Alipay on a worker thread or builds a WeChat
 * PayReq. The Alipay result comes back through resultHandler, while onStart reads the WeChat
 * result from flags in AppConfig. loadingDialog is one shared field that each step dismisses,
 * clears to null or replaces.
 */
package com.example.si_aosclient_sys.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.net.ApiCallback;
import com.example.si_aosclient_sys.net.ApiClient;
import com.example.si_aosclient_sys.net.AppConfig;
import com.example.si_aosclient_sys.activity.adapter.PaymentTypeAdapter;
import com.example.si_aosclient_sys.util.DialogHelper;
import com.example.si_aosclient_sys.util.MessageUtil;
import com.example.si_aosclient_sys.util.PayResult;
import com.example.si_aosclient_sys.util.ToastUtil;
import com.example.si_aosclient_sys.view.MyBottomView;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

/**
 * 缴费
 */
public class PayActivity extends AbstractActivity {

    /**
     * Holds pay_sn from the order reply. startAlipayPay passes it unchanged to PayTask.pay, while
     * the WeChat path parses it as a JSON object.
     */
    private String				paySn;

    private ListView			payListView;
    private PaymentTypeAdapter	adapter;
    private MyBottomView		bottomView;
    private DialogHelper		loadingDialog;
    /**
     * Comes from the launching intent. btnClick reads sn, si_sitype and insurance_regionid from
     * it, the Alipay success dialog reads money, and it is passed on to ShowSuccessActivity, so
     * the activity must be started with these extras.
     */
    private Bundle				bundleExtras;
    private ApiClient			apiClient;
    private Button				payButton;

    /**
     * Starts as "02", so an order sent before any row is tapped takes the Alipay branch in
     * onSuccess.
     */
    private String				paymentType="02";		// 支付方式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        bundleExtras = this.getIntent().getExtras();
        initViews();
    }

    private void initViews() {
        findViews();
        setupListeners();
        apiClient = ApiClient.getInstance(this);
        payButton = (Button) findViewById(R.id.choose_pay_btn);
    }

    private void findViews() {
        payListView = (ListView) findViewById(R.id.pay_listview);
        bottomView = (MyBottomView) findViewById(R.id.pay_bottom);
    }

    private void setupListeners() {
        payListView.setEnabled(true);
        payListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new PaymentTypeAdapter(this);
        payListView.setAdapter(adapter);
        payListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                    long id) {
                MessageUtil.log(PayActivity.this,"点击了第" + (position + 1) + "个");
                PaymentTypeAdapter.ItemHolder holder = (PaymentTypeAdapter.ItemHolder) itemView
                        .getTag();
                // Every entry in adapter.items is unmarked first; then the clicked row's holder
                // (the row view's tag) is marked and notifyDataSetChanged redraws the list.
                for (int i = 0; i < adapter.items.size(); i++) {
                    adapter.items.get(i).selected = false;
                }
                holder.selected = true;
                // Row 0 maps to "02" and any other row to "03". For example, tapping the second
                // row sets "03", which onSuccess later routes to payWithWeChat.
                if (position == 0) {
                	paymentType="02";
                }
                else {
                	paymentType="03";
                }
                adapter.notifyDataSetChanged();
            }

        });

        bottomView.button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bottomView.goBack(PayActivity.this);
            }
        });
    }

    /**
     * The button stays disabled until the request fails, the server sends no order, WeChat can't
     * pay, or a payment result is handled.
     */
    public void btnClick(View view) {

        // The button is disabled before the request so a second tap cannot send another order
        // while this one is pending.
        payButton.setEnabled(false);
        loadingDialog = new DialogHelper(PayActivity.this);
        loadingDialog.showLoading();

        // The order sn and insurance fields come from bundleExtras and payment comes from the
        // current paymentType; ip and weChatAppChannel are fixed values.
        Map<String, String> params = new HashMap<String, String>();
        params.put("sn", bundleExtras.getString("sn"));
        params.put("payment", paymentType);
        params.put("insurancetype", bundleExtras.getString("si_sitype"));
        params.put("insurance_regionid", bundleExtras.getString("insurance_regionid"));
        params.put("ip", "192.168.200.1");
        params.put("weChatAppChannel", "01");
        Map<String, String> data = new HashMap<String, String>();
        // The server receives one "info" field built from all parameters as JSON, not the
        // parameters themselves.
        data.put("info", JSON.toJSONString(params));

        apiClient.request("https://api.example/clientinterface/getPayInfoBySn.do", data,
                new ApiCallback(PayActivity.this) {

                    @Override
                    protected void onFailure() {
                        super.onFailure();
                        // view is the button passed to btnClick, re-enabled so the user can retry;
                        // the loading dialog is dropped as well.
                        view.setEnabled(true);
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    @Override
                    protected void onSuccess(Object data) {
                        // The loading dialog is closed before branching because each branch then
                        // opens its own dialog or none.
                        JSONObject jo = JSON.parseObject(data.toString());
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        paySn = jo.getString("pay_sn");
                        // isNotEmpty treats a missing pay_sn and an empty one alike: both show the
                        // server's error text in a dialog and re-enable the button.
                        if (StringUtils.isNotEmpty(paySn)) {
                            if ("02".equals(paymentType)) {
                                // A fresh loading dialog stays up while Alipay runs, and
                                // resultHandler dismisses it.
                                loadingDialog = new DialogHelper(PayActivity.this);
                                loadingDialog.showLoading();
                                startAlipayPay();
                            } else if ("03".equals(paymentType)) {
                                payWithWeChat(paySn);
                            }
                        } else {
                            payButton.setEnabled(true);
                            loadingDialog = new DialogHelper(PayActivity.this);
                            loadingDialog
                                    .showMessage("提示", jo.getString("error"),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    loadingDialog.dismiss();
                                                    loadingDialog = null;
                                                }
                                            });
                        }
                    }

                });
    }

    /**
     * 微信支付
     */
    private void payWithWeChat(String payInfo) {
    	IWXAPI msgApi = com.tencent.mm.sdk.openapi.WXAPIFactory.createWXAPI(PayActivity.this, null);
		// For WeChat, the pay_sn text must itself be JSON with partnerid, prepayid, noncestr,
		// timestamp, package and sign, which fill the PayReq below.
		JSONObject jo = JSON.parseObject(payInfo);
		String appId = "YOUR_WECHAT_APP_ID";

		// 将该应用注册到微信
		msgApi.registerApp(appId);

		// The request is sent only when WeChat is installed and supports the pay API; otherwise
		// a toast is shown and the button is enabled again.
		if (!msgApi.isWXAppInstalled()) {
			ToastUtil.show(this, "没有安装微信");
			payButton.setEnabled(true);

		} else if (!msgApi.isWXAppSupportAPI()) {
			ToastUtil.show(this, "当前版本不支持支付功能");
			payButton.setEnabled(true);
		} else {
			PayReq req = new PayReq();
			req.appId = appId;
			req.partnerId = jo.getString("partnerid");
			req.prepayId = jo.getString("prepayid");
			req.nonceStr = jo.getString("noncestr");
			req.timeStamp = jo.getString("timestamp");
			req.packageValue = jo.getString("package");
			req.sign = jo.getString("sign");
			// sendReq gives no payment outcome here. onStart reports it later from
			// AppConfig.wxPayReturned and wxPayErrCode, and payButton stays disabled until then.
			msgApi.sendReq(req);
			if(loadingDialog!=null){
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
    }
    
    private void startAlipayPay(){
    	// PayTask.pay returns the result string only when the Alipay flow ends, so it runs on a
    	// new thread and posts that string to resultHandler as message 1 instead of touching
    	// views.
    	Runnable payRunnable = new Runnable() {

    		@Override
    		public void run() {
    			MessageUtil.log(PayActivity.this,"进入支付，支付方式-->支付宝");
    			PayTask alipay = new PayTask(PayActivity.this);
    			// 调用支付接口，获取支付结果
    			String result = alipay.pay(paySn);

    			Message msg = new Message();
    			msg.what = 1;
    			msg.obj = result;
    			resultHandler.sendMessage(msg);
    			MessageUtil.log(PayActivity.this,"支付结束，发送支付结果到handler");
    		}
    	};

    	Thread payThread = new Thread(payRunnable);
    	payThread.start();
    }

    /**
     * The handler is built with the no-argument constructor while the activity is created on the
     * main thread, so handleMessage runs there and may update dialogs and the button.
     */
    @SuppressLint("HandlerLeak")
	private Handler	resultHandler	= new Handler() {
                						public void handleMessage(Message msg) {
                							MessageUtil.log(PayActivity.this,"开始处理支付结果（支付宝）");
                							// Closes the loading dialog opened before
                							// startAlipayPay and reuses the field for the result
                							// dialog; the button is re-enabled for every result,
                							// success included.
                							if(loadingDialog!=null){
                								loadingDialog.dismiss();
                								loadingDialog = null;
                							}
                							loadingDialog = new DialogHelper(PayActivity.this);
                							payButton.setEnabled(true);
                							switch (msg.what) {
                							case 1: {
                								PayResult payResult = new PayResult(
                										(String) msg.obj);
                								payResult.parse();
                								String resultStatus = payResult.getResultStatus();
                								// TextUtils.equals accepts null, so a missing status
                								// takes the failure branch. "9000" shows success
                								// with the money extra, "8000" shows the confirming
                								// notice, and any other value shows failure.
                								if (TextUtils.equals(resultStatus, "9000")) {
                									loadingDialog.showMessage("提示", "支付成功\n"
                											+ bundleExtras.getString("money"),
                											new DialogInterface.OnClickListener() {
                										
                										@Override
                										public void onClick(
                												DialogInterface dialog,
                												int which) {
                											loadingDialog.dismiss();
                											loadingDialog = null;
                											// Only the success dialog's button moves on, opening
                											// ShowSuccessActivity with the same bundleExtras.
                											openActivity(ShowSuccessActivity.class,
                													false, bundleExtras);
                										}
                									});
                								} else if (TextUtils.equals(resultStatus,
                										"8000")) {
                									loadingDialog.showMessage("提示", "支付结果确认中",
                											new DialogInterface.OnClickListener() {
                										
                										@Override
                										public void onClick(
                												DialogInterface dialog,
                												int which) {
                											loadingDialog.dismiss();
                											loadingDialog = null;
                										}
                									});
                								} else {
                									loadingDialog.showMessage("提示", "支付失败,请重新支付",
                											new DialogInterface.OnClickListener() {
                										
                										@Override
                										public void onClick(
                												DialogInterface dialog,
                												int which) {
                											loadingDialog.dismiss();
                											loadingDialog = null;
                										}
                									});
                								}
                								break;
                							}
                							case 2: {
                								// Message 2 shows its object in a short toast.
                								Toast.makeText(PayActivity.this,
                										"检查结果为：" + msg.obj,
                										Toast.LENGTH_SHORT).show();
                								break;
                							}
                							default:
                								break;
                							}
                							MessageUtil.log(PayActivity.this,"支付结果处理完成（支付宝）");
                						}
                					};

    /**
     * wxPayReturned stays true until the dialog button is pressed, so the result is shown again on
     * every onStart until then, in place of the one still open. Code 0 means success, -2
     * cancellation, and anything else failure.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	if(AppConfig.wxPayReturned){
    		payButton.setEnabled(true);
    		String msg="支付失败,请重新支付";
    		// Starts from the failure text. 0 replaces it with the success text and -2 with the
    		// cancel text; -2 then runs on into default, which does nothing, so the cancel text
    		// stays. For example, code -1 keeps the failure text.
    		switch (AppConfig.wxPayErrCode) {
			case 0:
				msg="支付成功";
				break;
			case -2:
				msg="支付取消,请重新支付";
			default:
				break;
			}
    		if(loadingDialog!=null){
    			loadingDialog.dismiss();
    		}
    		loadingDialog = new DialogHelper(PayActivity.this);
    		loadingDialog.showMessage("提示", msg, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					loadingDialog.dismiss();
					loadingDialog=null;
					AppConfig.wxPayReturned=false;
					// Only error code 0 continues to ShowSuccessActivity; any other code leaves
					// the user on this screen to pay again.
					if(AppConfig.wxPayErrCode==0){
						openActivity(ShowSuccessActivity.class,
            					false, bundleExtras);
					}
				}
			});
    	}
    }

}
