/*
 * Runs the entry screen of an identity-verification flow: the user types a name and an 18-digit ID
 * number (or fills both from an NFC read), picks an insurance type and submits. clickSubmit
 * enforces a daily limit, validates the input and copies it into infoBundle, then sends device
 * details and a server lookup whose callback chooses between InfoShowActivity and
 * SupplementInfoActivity, handing infoBundle along. infoBundle and siType are shared by the
 * spinner listener, the NFC result, submit and the lookup callbacks; onStart resets them when
 * needReset is set. checkResult separately fetches the latest verification record for
 * HistoricalRecordsActivity, and onStart schedules an update check one second after each start.
 */
package com.example.si_aosclient_sys.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.net.ApiCallback;
import com.example.si_aosclient_sys.net.ApiClient;
import com.example.si_aosclient_sys.net.AppConfig;
import com.example.si_aosclient_sys.update.UpdateChecker;
import com.example.si_aosclient_sys.util.EApplication;
import com.example.si_aosclient_sys.util.EncryptException;
import com.example.si_aosclient_sys.util.CryptoUtil;
import com.example.si_aosclient_sys.util.DialogHelper;
import com.example.si_aosclient_sys.util.ImageUtil;
import com.example.si_aosclient_sys.util.MessageUtil;
import com.example.si_aosclient_sys.util.ToastUtil;
import com.example.si_aosclient_sys.view.MyBottomView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

public class MainActivity extends AbstractActivity {

	/**
	 * Parsed in onStart from the JSON string that ImageUtil stores; clickSubmit reads its "date"
	 * and "differ" keys. It stays null when nothing is stored, and then the daily limit check is
	 * skipped entirely.
	 */
	private Map<String, String> dailyRecord = null;

	private Map<String, String> recordCache = null;

	private EditText nameInput, idnumInput;
	private Handler handler;
	private long lastBackPressTime;
	private UpdateChecker updateChecker;
	private MyBottomView bottomView;
	private ImageView idnumErrorIcon;
	/**
	 * Checksum state for the ID number: a failed check sets it false and shows the icon; the next
	 * submit while it is false sets it back to true and continues past the checksum step. Editing
	 * the ID text also resets it to true.
	 */
	private boolean idnumValid = true;
	private ScrollView userInfoView;
	private Spinner siTypeSpinner;
	/**
	 * Collects user input, the spinner choice and server data under string keys, and is the Bundle
	 * handed to the next activity. onCreate creates it, and onStart replaces it with an empty one
	 * on reset.
	 */
	private Bundle infoBundle;

	private DialogHelper dialog;

	private CharSequence emptyText = new CharSequence() {

		@Override
		public char charAt(int index) {
			return '\0';
		}

		@Override
		public int length() {
			return 0;
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			return null;
		}
	};

	/**
	 * Read in onStart; when true the inputs, spinner and infoBundle are cleared and the flag is
	 * set back to false.
	 */
	public static boolean needReset = false; // 是否需要清除输入框

	/**
	 * 上传手机、Android系统信息到服务器
	 */
	private void uploadPhoneModelInfo() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		String modelCode = Build.MODEL;
		String brandCode = Build.BRAND;
		String sysCode = Build.VERSION.RELEASE;
		// Set to 1 whenever a default NFC adapter exists, whether or not NFC is switched on.
		int supportNFC = 0;
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		if (adapter != null) {
			supportNFC = 1;
		}
		int sdkCode = Build.VERSION.SDK_INT;
		ApiClient client = ApiClient.getInstance(this);
		String name = "", idnum = "";
		CryptoUtil cryptoUtil = new CryptoUtil();
		// Reads si_idnum and si_name from infoBundle, so it depends on clickSubmit having stored
		// them first. If encryption throws, any value not yet assigned stays an empty string and
		// the request is still sent.
		try {
			idnum = cryptoUtil.encrypt(infoBundle.getString("si_idnum"),
					"REPLACE_WITH_24_CHAR_KEY", "12345678");
			name = cryptoUtil.encrypt(infoBundle.getString("si_name"),
					"REPLACE_WITH_24_CHAR_KEY", "12345678");
		} catch (EncryptException e) {
			e.printStackTrace();
		}
		Map<String, String> params = new HashMap<>();
		params.put("user_name", name);
		params.put("user_idnum", idnum);
		params.put("imei", imei);
		params.put("model_code", modelCode);
		params.put("brand_code", brandCode);
		params.put("sys_code", sysCode);
		params.put("support_nfc", supportNFC + "");
		params.put("sdk_code", sdkCode + "");
		// The server expects a single "info" field holding the JSON of all parameters; every
		// request in this screen is wrapped this way.
		Map<String, String> req = new HashMap<>();
		req.put("info", JSON.toJSONString(params));
		client.request("https://api.service.example/clientinterface/phoneModelInfo.do", req, new ApiCallback(this) {

			// The response is ignored; this upload does not affect the verification flow.
			@Override
			protected void onSuccess(Object data) {
			}

		});
	}

	/**
	 * 查询个人信息
	 * 
	 * @param idnum
	 * @param username
	 */
	private void queryIdcardBlacklist(final String idnum,
			final String username) {
		// Replaces the shared dialog field; later dialogs in the callback overwrite it again.
		dialog = new DialogHelper(this);
		dialog.showLoading();
		Map<String, String> params = new HashMap<>();
		params.put("user_idnum", idnum);
		params.put("user_name", username);
		params.put("data_source", "1");
		Map<String, String> data = new HashMap<>();
		data.put("info", JSON.toJSONString(params));
		ApiClient client = ApiClient.getInstance(this);
		client.request("https://api.service.example/clientinterface/getIdcardBlackList.do", data, new ApiCallback(
				this) {

			// Dismisses the loading dialog and opens SupplementInfoActivity with infoBundle as it
			// stands at that moment.
			@Override
			protected void onFinish() {
				super.onFinish();
				dialog.dismiss();
				openActivity(SupplementInfoActivity.class, false, infoBundle);
			}

			@Override
			protected void onSuccess(Object response) {
				dialog.dismiss();
				System.out.println("返回数据=" + response.toString());
				try {
					JSONObject jsonObject = JSON.parseObject(response
							.toString());
					// An empty error means a normal answer. Otherwise only "err001" and "err991"
					// produce toasts; any other error code is dropped silently.
					String error = jsonObject.getString("error");
					if (!StringUtils.isNotEmpty(error)) {
						infoBundle.putString("data_from",
								jsonObject.getString("data_from"));
						String result = jsonObject.getString("result");
						// Results "0" and "-1" take the same path; "1" shows the possible-misuse
						// message and stops; any other result does nothing further.
						if (StringUtils.equals("0", result) || StringUtils.equals("-1", result)) {
							String userinfo = jsonObject.getString("userinfo");
							// Only when data_from is "1" must the server's user_name and
							// insurancetype equal the submitted values exactly; a mismatch shows a
							// dialog and returns before saveSiInfo runs.
							if (StringUtils.equals("1", jsonObject.getString("data_from"))) {
								if (!StringUtils.equals(infoBundle.getString("si_name"),
										jsonObject.getJSONObject("userinfo").getString(
												"user_name"))) {
									dialog = (new DialogHelper(
											MainActivity.this));
									dialog.showMessage("提示", "您的姓名不正确",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									return;
								} 
								if (!StringUtils.equals(infoBundle.getString("si_sitype"),
										jsonObject.getJSONObject("userinfo").getString(
												"insurancetype"))) {
									dialog = (new DialogHelper(
											MainActivity.this));
									dialog.showMessage("提示", "您的参保险种不正确",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									return;
								}
							}
							// Must run before the check below, because it fills server_sitype from
							// the same userinfo.
							saveSiInfo(userinfo);
							// 下面考虑是否需要显示上次认证的信息
							if (StringUtils.isNotEmpty(infoBundle.getString("server_sitype")) 
									&& showTypeMismatchWarning
									&& !StringUtils.equals(infoBundle.getString("si_sitype"), infoBundle.getString("server_sitype"))) {
								dialog = (new DialogHelper(
										MainActivity.this));
								dialog.showMessage(
										"提示",
										"您本次选择的参保险种与上次认证的险种不一致，请确认无误再进行认证！",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												showTypeMismatchWarning = false;
											}
										});
							} else {
								String is_one_month = jsonObject.getString("is_one_month");
								String lastverifylog = jsonObject.getString("lastverifylog");
								// Both conditions are needed: is_one_month must be "1" and
								// lastverifylog non-empty. Then the last log's region, result,
								// time and appeal status go into infoBundle for InfoShowActivity;
								// otherwise SupplementInfoActivity opens.
								if (StringUtils.equals("1", is_one_month) && StringUtils.isNotEmpty(lastverifylog)) {
									// 显示上次认证的信息
									JSONObject logJson = jsonObject.getJSONObject("lastverifylog");
									infoBundle.putString("server_area", logJson.getString("insurance_regionname"));
									infoBundle.putString("server_result", logJson.getString("verify_result"));
									infoBundle.putString("server_time", logJson.getString("create_time"));
									infoBundle.putString("ssstatus", logJson.getString("appeal_status"));
									openActivity(InfoShowActivity.class, false, infoBundle);
								} else {
									openActivity(SupplementInfoActivity.class, false, infoBundle);
								}
							}
						} else if (StringUtils.equals("1", result)) {
							dialog = (new DialogHelper(MainActivity.this));
							dialog.showMessage(
									"提示信息",
									"该身份信息存在被冒用的可能，请到社保部门现场认证。",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
						}
					} else {
						if (StringUtils.equals("err001", error)) {
							ToastUtil.show(MainActivity.this, "参数不全");
						} else if (StringUtils.equals("err991", error)) {
							ToastUtil.show(MainActivity.this, "系统异常");
						}
					}
				} catch (Exception me) {
					// Any exception during parsing or field access, such as a missing field, ends
					// here with a generic error toast.
					me.printStackTrace();
					ToastUtil.show(MainActivity.this, "系统异常");
				}
			}
		});
	}

	/**
	 * Set back to true by the spinner listener each time a type is chosen.
	 */
	private boolean showTypeMismatchWarning = true;
	
	/**
	 * 根据身份证号码判断是否年满60岁
	 * @param idnum
	 * @return
	 */
	private boolean isAgeEligible(String idnum) {
		// Takes the birth year from characters 6 to 9 of the 18-digit ID and compares it with the
		// current calendar year only, ignoring month and day. A birth year exactly 60 below the
		// current year passes; 59 below fails.
		int year = Integer.parseInt(idnum.substring(6, 10));
		Date date = new Date();
		DateFormat dateFormat = new SimpleDateFormat("yyyy");
		int yearNow = Integer.parseInt(dateFormat.format(date));
		int seriousNumOdd = Integer.parseInt(idnum.substring(idnum.length()-2, idnum.length()-1))%2;
		if (seriousNumOdd == 0) {
			return (yearNow-year >= 60);
		} else {
			return (yearNow-year >= 60);
		}
	}
	
	/**
	 * 解析返回的身份信息，并保存
	 * @param json
	 */
	private void saveSiInfo(String json) {
		// Copies the server's address, company, mobile and insurance fields into infoBundle keys.
		// On any exception AppConfig.siInfoLoaded becomes false, but fields already copied before
		// the failure remain in the bundle.
		JSONObject userinfo;
		try {
			userinfo = JSON.parseObject(json);
			infoBundle.putString("si_city", userinfo.getString("cityName"));
			infoBundle.putString("si_cityId", userinfo.getString("city"));
			infoBundle.putString("si_committee",
					userinfo.getString("insurance_regionidName"));
			infoBundle.putString("si_gsId", userinfo.getString("insurance_regionid"));
			infoBundle.putString("si_district", userinfo.getString("areaName"));
			infoBundle.putString("si_districtId", userinfo.getString("area"));
			infoBundle.putString("si_province", userinfo.getString("provinceName"));
			infoBundle.putString("si_provinceId", userinfo.getString("province"));
			infoBundle.putString("si_street", userinfo.getString("villagesName"));
			infoBundle.putString("si_streetId", userinfo.getString("villages"));
			infoBundle.putString("si_company", userinfo.getString("unit_name"));
			infoBundle.putString("si_company_num", userinfo.getString("unit_no"));
			infoBundle.putString("si_mobile", userinfo.getString("mobile"));
			infoBundle.putString("server_sitype",
					userinfo.getString("insurancetype"));
			infoBundle.putString("server_time", userinfo.getString("update_time"));
			AppConfig.siInfoLoaded = true;
		} catch (Exception e) {
			e.printStackTrace();
			AppConfig.siInfoLoaded = false;
		}
	}

	// NOLIB：库无
	// IDPHOTONEXIST：无照片
	// ERR1014：身份信息不正确
	// INVALID：核验无效

	private String siType = "0";

	/**
	 * 查询历史认证结果
	 * 
	 * @param view
	 */
	public void checkResult(View view) {
		// Applies the same empty and length checks as clickSubmit, but skips the
		// special-character, format and checksum checks.
		ApiClient client = ApiClient.getInstance(this);
		String username = nameInput.getText().toString().trim().replaceAll(" ",
				"");
		String useridnum = idnumInput.getText().toString().trim().replaceAll(
				" ", "");
		if (StringUtils.isEmpty(useridnum) || StringUtils.isEmpty(username)) {
			ToastUtil.show(this, "请输入姓名身份证号");
			return;
		} else if (useridnum.length() != 18) {
			ToastUtil.show(this, "请输18位身份证号");
			return;
		}
		Map<String, String> params = new HashMap<>();
		params.put("user_name", username);
		params.put("user_idnum", useridnum);
		Map<String, String> req = new HashMap<>();
		req.put("info", JSON.toJSONString(params));
		client.request("https://api.service.example/clientinterface/vLIByUserIdNumAndNuam.do", req,
				new ApiCallback(this) {

					@Override
					protected void onSuccess(Object data) {
						// Removes every square bracket so a one-element JSON array becomes a plain
						// object, e.g. [{...}] becomes {...}. Brackets inside values are removed
						// as well.
						String object = data.toString().replace("[", "")
								.replace("]", "");
						MessageUtil.log(MainActivity.this, object);
						JSONObject json = null;
						try {
							json = JSON.parseObject(object);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A parse failure or a null result both lead to the no-record toast.
						if (json == null)
							ToastUtil.show(MainActivity.this, "暂无记录");
						else {
							// Maps the verification code to display text; any unlisted code leaves
							// result_str empty, which is replaced by the no-record text further
							// down.
							String result = json.getString("verify_result");
							String result_str = "";
							if (StringUtils.equals("RPCONSISTENT", result)) {
								result_str = "认证通过";
							} else if (StringUtils.equals("RNINCONSISTENT", result)) {
								result_str = "实名不一致";
							} else if (StringUtils.equals("RPINCONSISTENT", result)) {
								result_str = "认证不通过";
							} else if (StringUtils.equals("NOLIB", result)) {
								result_str = "库无";
							} else if (StringUtils.equals("IDPHOTONEXIST", result)) {
								result_str = "无照片";
							} else if (StringUtils.equals("ERR1014", result)) {
								result_str = "身份信息不正确";
							} else if (StringUtils.equals("INVALID", result)) {
								result_str = "核验无效";
							}
							// Codes "1" to "3" become type names; any other value is passed
							// through unchanged.
							String si_type_str = json.getString("insurancetype");
							if (StringUtils.equals("1", si_type_str)) {
								si_type_str = "企业职工养老保险";
							} else if (StringUtils.equals("2", si_type_str)) {
								si_type_str = "机关事业养老保险";
							} else if (StringUtils.equals("3", si_type_str)) {
								si_type_str = "城乡居民养老保险";
							}
							String time = json.getString("create_time");
							String server_type = json
									.getString("services_type");
							String ssstatus = json.getString("appeal_status");
							String area = json
									.getString("insurance_regionname");
							if (StringUtils.isEmpty(result_str))
								result_str = "无记录";
							Intent intent = new Intent(MainActivity.this,
									HistoricalRecordsActivity.class);
							intent.putExtra("services_type", server_type);
							intent.putExtra("appeal_status", ssstatus);
							intent.putExtra("time", time);
							intent.putExtra("sitype", si_type_str);
							intent.putExtra("result", result_str);
							intent.putExtra("area", area);
							intent.putExtra("sn", json.getString("sn"));
							startActivity(intent);
						}
					}

				});
	}

	/**
	 * 提交
	 * 
	 * @param view
	 */
	public void clickSubmit(View view) {
		// 判断是否已达到每日上限值
		if (dailyRecord != null) {
			// When the stored date is not today the mismatch count is reset to 0 and saved at
			// once. Example: a stored "differ" of 4 blocks submission today, but the same count
			// under an older date is reset and allowed.
			String today = ImageUtil.today();
			String date = dailyRecord.get("date");
			if (!StringUtils.equals(today, date)) {
				dailyRecord.put("differ", "0");
				dailyRecord.put("date", ImageUtil.today());
				ImageUtil.saveDailyRecord(JSON.toJSONString(dailyRecord));
			}
			int differ = Integer.parseInt(dailyRecord.get("differ"));
			if (differ >= 4) {
				ToastUtil.show(MainActivity.this, "您今日不一致次数已达到上限，请明天再验证");
				return;
			}
		}
		// Removes every space, not only leading and trailing ones, so "A B" becomes "AB".
		String username = nameInput.getText().toString().trim().replaceAll(" ",
				"");
		String useridnum = idnumInput.getText().toString().trim().replaceAll(
				" ", "");
		if (StringUtils.isEmpty(useridnum) || StringUtils.isEmpty(username)) {
			ToastUtil.show(this, "请输入姓名身份证号");
			return;
		} else if (useridnum.length() != 18) {
			ToastUtil.show(this, "请输18位身份证号");
			return;
		} else if (ImageUtil.hasSpecialChars(username)) {
			ToastUtil.show(this, "姓名不允许输入特殊字符");
			return;
		}
		// Format is checked before the checksum; a bad format only shows a message and leaves
		// idnumValid untouched.
		if (!ImageUtil.isIdnumFormatValid(useridnum)) {
			showMessage("身份证号格式不正确");
			return;
		} else if (idnumValid) {
			if (!ImageUtil.isIdnumValid(useridnum)) {
				idnumValid = false;
				idnumErrorIcon.setVisibility(View.VISIBLE);
				return;
			}
		} else {
			idnumValid = true;
			idnumErrorIcon.setVisibility(View.GONE);
		}
		// A type must be chosen before the age rule is applied. The age rule reads si_sitype from
		// infoBundle, which the spinner listener writes together with siType.
		if (StringUtils.equals("0", siType)) {
			dialog = (new DialogHelper(this));
			dialog.showMessage("提示", "请选择参保险种",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			return;
		} else if (StringUtils.equals("3", infoBundle.getString("si_sitype")) && !isAgeEligible(useridnum)) {
			dialog = (new DialogHelper(this));
			dialog.showMessage("提示", "您的年龄不在认证范围内",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			return;
		}
		// Replaces the spinner label stored by the listener with the canonical name for the chosen
		// type code.
		if (StringUtils.equals("3", infoBundle.getString("si_sitype"))) {
			infoBundle.putString("insurancetypeCH", "城乡居民养老保险");
		} else if (StringUtils.equals("2", infoBundle.getString("si_sitype"))) {
			infoBundle.putString("insurancetypeCH", "机关事业养老保险");
		} else if (StringUtils.equals("1", infoBundle.getString("si_sitype"))) {
			infoBundle.putString("insurancetypeCH", "企业职工养老保险");
		}
		// These must be in infoBundle before the two calls below: uploadPhoneModelInfo encrypts
		// si_name and si_idnum, and the lookup callback compares against si_name and si_sitype.
		infoBundle.putString("si_name", username);
		infoBundle.putString("si_idnum", useridnum);
		infoBundle.putString("si_sitype", siType);
		uploadPhoneModelInfo();
		queryIdcardBlacklist(useridnum, username);
	}

	private RelativeLayout nfcOpenHint;

	public void closeNfcOpenHint(View view) {
		nfcOpenHint.setVisibility(View.GONE);
	}

	/**
	 * Three cases: no adapter shows a not-supported dialog, a disabled adapter shows the open-NFC
	 * hint, and an enabled one starts ReadNFCActivity.
	 */
	public void toNFC(View v) {
		NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (mNfcAdapter == null) {
			// 表示该移动设备不支持NFC
			DialogHelper dialogHelper = (new DialogHelper(MainActivity.this));
			dialogHelper.showMessage("提示", "您的手机不支持NFC",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		} else if (!mNfcAdapter.isEnabled()) {
			// 表示该移动终端设备的NFC功能为关闭状态,需要打开
			nfcOpenHint.setVisibility(View.VISIBLE);
			showMessage("请打开NFC");
		} else {

			Intent intent = new Intent(this, ReadNFCActivity.class);
			// Request code 1001 is the one onActivityResult checks for.
			startActivityForResult(intent, 1001);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked; any returned Intent carrying both name and idnum fills
		// and locks the inputs and stores the "img" extra as "pic". onStart unlocks them only on
		// reset.
		if (requestCode == 1001 && data != null) {
			String name, idnum;
			name = data.getStringExtra("name");
			idnum = data.getStringExtra("idnum");
			if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(idnum)) {
				nameInput.setText(name);
				idnumInput.setText(idnum);
				nameInput.setEnabled(false);
				idnumInput.setEnabled(false);
				infoBundle.putString("pic", data.getStringExtra("img"));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		infoBundle = new Bundle();
		nameInput = (EditText) findViewById(R.id.name);
		idnumInput = (EditText) findViewById(R.id.idnum);
		bottomView = (MyBottomView) findViewById(R.id.main_bottom);
		idnumErrorIcon = (ImageView) findViewById(R.id.idnum_error);
		userInfoView = (ScrollView) findViewById(R.id.userinfo);
		siTypeSpinner = (Spinner) findViewById(R.id.selectsi_type);
		nfcOpenHint = (RelativeLayout) findViewById(R.id.nfc_open_hint);
		// Any edit of the ID number clears the checksum error state and hides the icon.
		idnumInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				idnumValid = true;
				idnumErrorIcon.setVisibility(View.GONE);
			}
		});
		updateChecker = new UpdateChecker(this);
		bottomView.menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bottomView.showMenu(MainActivity.this);
			}
		});
		handler = new Handler();

		// Maps spinner labels to type codes; any label other than the placeholder and the first
		// two type names yields "3".
		siTypeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String _type = siTypeSpinner.getSelectedItem()
								.toString();
						showTypeMismatchWarning = true; // 如果重新选择参保险种就需要显示险种不一致的提醒
						infoBundle.putString("insurancetypeCH", _type);
						if (StringUtils.equals("请选择参保险种", _type)) {
							siType = "0";
						} else if (StringUtils.equals("企业职工养老保险", _type)) {
							siType = "1";
						} else if (StringUtils.equals("机关事业养老保险", _type)) {
							siType = "2";
						} else {
							siType = "3";
						}
						infoBundle.putString("si_sitype", siType);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// A second back press within 2000 ms exits; otherwise a toast is shown and the timestamp
		// is refreshed. Example: presses at 0 and 1500 ms exit, while presses at 0 and 2500 ms
		// only show the toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long time = System.currentTimeMillis();
			long differ = time - lastBackPressTime;
			if (differ > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				EApplication.getInstance().finishAllActivities();
				finish();
				System.exit(0);
				AppConfig.clear();
			}
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Restores the inputs to an empty, editable state, discards all collected bundle data and
		// returns the spinner to the placeholder entry.
		if (MainActivity.needReset) {
			idnumInput.setText("");
			nameInput.setText("");
			idnumInput.setEnabled(true);
			nameInput.setEnabled(true);
			needReset = false;

			infoBundle = new Bundle();
			siType = "0";
			siTypeSpinner.setSelection(0);
		}

		// Reloaded on every start so a count saved elsewhere while this screen was hidden is
		// applied by the next submit.
		String dr = ImageUtil.loadDailyRecord();
		if (StringUtils.isNotEmpty(dr)) {
			dailyRecord = JSON.parseObject(dr, Map.class);
		}

		// 启动子线程，检查更新
		handler.postDelayed(new Runnable() {

			// Runs 1000 ms after each start and triggers both the background fetch task and
			// updateChecker.check().
			@Override
			public void run() {
				(new CheckUpdateTask()).execute();
				updateChecker.check();
			}
		}, 1000);
	}

	class CheckUpdateTask extends
			AsyncTask<Object, Void, Object> {
		/**
		 * Fetches update information off the main thread; onPostExecute passes it to
		 * updateChecker.apply only when it contains the soft_update_info1 string resource.
		 */
		protected String doInBackground(Object... arg0) {
			return updateChecker.fetch();
		}

		protected void onPostExecute(Object result) {
			String updateInfo = result.toString();
			if (updateInfo
					.contains(MainActivity.this.getText(R.string.soft_update_info1))) {
				updateChecker.apply(updateInfo);
			}
		}
	}

}
