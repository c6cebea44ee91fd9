/*
 * Collects the insured person's region chain, employer, mobile number, current address and
 * verification mode, checks them, submits them to a server check, and on acceptance saves the
 * inputs and moves on to a hint screen for camera verification. onCreate takes the launching
 * intent's extras as the one mutable store that every handler reads and writes. setup runs
 * findViews, initHelpers, bindListeners and then fillFields, in that order, because each later
 * step uses views or helpers set by an earlier one. The region pickers use request code 10 and the
 * unit picker uses 1000, and onActivityResult writes each pick back into extras. A successful
 * submission starts the ad-list and location requests, then launches HintActivity with code 30,
 * whose result is shown as a message or forwarded to ResultActivity.
 */
package com.example.si_aosclient_sys.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.net.ApiCallback;
import com.example.si_aosclient_sys.net.ApiClient;
import com.example.si_aosclient_sys.net.AppConfig;
import com.example.si_aosclient_sys.util.AdDownloadTask;
import com.example.si_aosclient_sys.util.DialogHelper;
import com.example.si_aosclient_sys.util.LocationHelper;
import com.example.si_aosclient_sys.util.PreferenceHelper;
import com.example.si_aosclient_sys.util.ToastUtil;
import com.example.si_aosclient_sys.view.MyBottomView;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for completing insured-person information before verification; all form state lives in
 * the extras bundle and the EditTexts mirror it.
 */
public class SupplementInfoActivity extends AbstractActivity {
	private Button unitButton;
	private MyBottomView bottomBar;
	/**
	 * Shared state for the whole screen, taken from the launching intent; the si_* keys are read
	 * and written here, and the same bundle is passed on to ResultActivity. onCreate dereferences
	 * it at once, so the intent must carry extras.
	 */
	private Bundle extras;
	private EditText province, city, district, street, committee, company,
			mobile, domesticAddress,abroadAddress;
	private ApiClient httpClient;
	private ImageView imageView;
	private PreferenceHelper prefs;
	private SupplementInfoActivity hostActivity;
	private RadioGroup addressTypeGroup,cameraGroup;
	private Button domesticProvince;
	private LinearLayout domesticLayout,abroadLayout;
	private Button submitButton;
	private DialogHelper loadingDialog;
	/**
	 * Address level of the last picker request: 2 province, 3 city, 4 district, 5 street, 6
	 * committee, set by r1 to r5 and selectProvince.
	 */
	private int level = 2;
	/**
	 * Value of data_from from the intent; "1" locks the region and company inputs in fillFields
	 * and in r1 to r5.
	 */
	private String dataFrom;
	private LinearLayout layout1,layout2,companyLayout;
	/**
	 * 1 when radio_qian is checked, otherwise 0; on an accepted submission it is copied into
	 * HintActivity.cameraType.
	 */
	private int verifyMode = 0;//验证方式

	private void setup() {
		findViews();
		initHelpers();
		bindListeners();
		fillFields();
	}
	
	/**
	 * Launches AddressActivity with the level and the parent region id under "rid" (null for a
	 * province). It uses request code 10, and onActivityResult accepts the reply only when the
	 * result code is also 10.
	 */
	private void openAddressPicker(int l,String previousId,boolean addressNow){
		Intent intent=new Intent(SupplementInfoActivity.this,AddressActivity.class);
		Bundle bl = new Bundle();
		bl.putInt("level", l);
		bl.putString("rid", previousId);
		// The flag is written only when true, so a reply without it reads back as false and is
		// handled as a normal region pick.
		if(addressNow){//参保人当前地址比较特殊
			bl.putBoolean("addressNow",addressNow);
		}
		intent.putExtras(bl);
		startActivityForResult(intent, 10);
	}

	/**
	 * 绑定事件监听
	 */
	private void bindListeners() {
		// Maps the choice to si_addressType: radio_1 gives "0" and hides both inputs, radio_2
		// gives "1" and shows the domestic input, radio_3 gives "2" and shows the abroad input.
		// submit reads "1" or "2" to decide which text becomes si_cuhome_address; "0" leaves that
		// key unchanged.
		addressTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {// 参保人当前地址
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_1:
					extras.putString("si_addressType", "0");
					domesticLayout.setVisibility(View.GONE);
					abroadLayout.setVisibility(View.GONE);
					break;
				case R.id.radio_2:
					extras.putString("si_addressType", "1");
					domesticLayout.setVisibility(View.VISIBLE);
					abroadLayout.setVisibility(View.GONE);
					break;
				case R.id.radio_3:
					extras.putString("si_addressType", "2");
					domesticLayout.setVisibility(View.GONE);
					abroadLayout.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}

			}
		});
		
		// Any checked id other than radio_qian, including -1 when the selection is cleared, gives
		// mode 0.
		cameraGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {// 参保人验证方式
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.radio_qian){
					verifyMode = 1;
				}else{
					verifyMode = 0;
				}

			}
		});
		
		
		// The unit list can only open after a district is chosen; openUnitList checks this.
		unitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openUnitList();
			}
		});

	}

	/**
	 * 初始化使用到的对象
	 */
	private void initHelpers() {
		// Kept so anonymous callbacks can reach the activity as a context and launch activities
		// from it.
		hostActivity = (SupplementInfoActivity) this;
		httpClient = ApiClient.getInstance(hostActivity);
		prefs = PreferenceHelper.getInstance(hostActivity);
		// A RadioGroup keeps one change listener, so the one set later in bindListeners is the one
		// in effect; both apply the same mapping.
		addressTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {// 参保人当前地址
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.radio_1:
							extras.putString("si_addressType", "0");
							domesticLayout.setVisibility(View.GONE);
							abroadLayout.setVisibility(View.GONE);
							break;
						case R.id.radio_2:
							extras.putString("si_addressType", "1");
							domesticLayout.setVisibility(View.VISIBLE);
							abroadLayout.setVisibility(View.GONE);
							break;
						case R.id.radio_3:
							extras.putString("si_addressType", "2");
							domesticLayout.setVisibility(View.GONE);
							abroadLayout.setVisibility(View.VISIBLE);
							break;
						default:
							break;
						}

					}
				});
	}



	/*
	 * 采集GPS等信息
	 */
	private void reportLocation(String regionCode) {
		// Any exception from locate is swallowed, so the report is still sent with whatever the
		// static longitude and latitude fields hold at that moment.
		try {
			LocationHelper.locate(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 调用采集接口
		Map<String, String> _map = new HashMap<String, String>();
		_map.put("username", extras.getString("si_name"));
		_map.put("user_idnum", extras.getString("si_idnum"));
		// Concatenating with "" turns the coordinate into a string for the map.
		_map.put("longitude", LocationHelper.longitude + "");
		// The latitude is sent under the key "dimension".
		_map.put("dimension", LocationHelper.latitude + "");
		_map.put("regioncode", regionCode);
		Map<String, String> args = new HashMap<String, String>();
		args.put("info", JSON.toJSONString(_map));
		// The response is only printed; failures fall to ApiCallback's default handling.
		httpClient.request("https://insurance-client.example/clientinterface/collectUserLocation.do", args,
				new ApiCallback(this) {
					@Override
					protected void onSuccess(Object data) {
						System.out.println("返回结果="+data.toString());
					}
				});
    }

	/**
	 * 获取并赋值给使用到的view对象
	 */
	private void findViews() {
		// Must run before every other setup step, because they all dereference these fields.
		province = (EditText) findViewById(R.id.province);
		city = (EditText) findViewById(R.id.city);
		street = (EditText) findViewById(R.id.street);
		district = (EditText) findViewById(R.id.district);
		committee = (EditText) findViewById(R.id.residents_committee);
		company = (EditText) findViewById(R.id.company);
		mobile = (EditText) findViewById(R.id.mobile);
		domesticAddress = (EditText) findViewById(R.id.domestic_input_address);
		abroadAddress = (EditText) findViewById(R.id.abroad_input_address);
		unitButton = (Button) findViewById(R.id.unit_click);
		domesticProvince = (Button) findViewById(R.id.domestic_province);
		submitButton = (Button) findViewById(R.id.submit_to_camera);
		cameraGroup = (RadioGroup) findViewById(R.id.camera_group);
		abroadLayout = (LinearLayout) findViewById(R.id.abroad);
		domesticLayout = (LinearLayout) findViewById(R.id.domestic);
		addressTypeGroup = (RadioGroup) findViewById(R.id.radio_group);
		layout1 = (LinearLayout) findViewById(R.id.layout1);
		layout2 = (LinearLayout) findViewById(R.id.layout2);
		companyLayout = (LinearLayout) findViewById(R.id.layout_company);
	}

	/*
	 * 获取指定区县的广告列表
	 */
	private void loadAdList(String countyId){
		// Only the first six characters of the region id are sent; for example "310101002" becomes
		// "310101", and ids of six characters or fewer go unchanged. countyId must not be null.
		String cityId = countyId;
		if(cityId.length()>6){
			cityId = cityId.substring(0,6);
		}
		// 调用更新广告接口列出指定区县的广告列表
		Map<String, String> map = new HashMap<String, String>();
		// Type, province and city filters are sent empty, so only the area filters the list.
		map.put("ad_type", "");
		map.put("province", "");
		map.put("city", "");
		map.put("area", cityId);
		Map<String, String> args = new HashMap<String, String>();
		args.put("info", JSON.toJSONString(map));
		httpClient.request("https://insurance-client.example/clientinterface/getSIAdList.do", args, new ApiCallback(this) {
			@Override
			protected void onSuccess(Object data) {
				JSONObject jsonObject = JSON.parseObject(data.toString());
				String returnCode = jsonObject.getString("errorCode");

				// Only "SUCCESS" processes the list; "err991" shows a toast, and any other code
				// does nothing.
				if (StringUtils.equals("SUCCESS", returnCode)) {
					JSONArray items = jsonObject.getJSONArray("data");
						
					// Sets the global flag the rest of the app reads to know whether capture
					// material exists; an empty or missing list clears it in the else branch.
					if(items!= null && items.size()>0){
						// 有拍照素材可用
						AppConfig.hasAdMaterial = true;
						//广告音频缓存到本地
						String[] fileNames = AdDownloadTask.listCachedFiles();
						List<String> cachedFileNames = new ArrayList<String>();
						
						Map<String,String> names = new HashMap<String, String>();
						
						// Copies the cached file names into a mutable list so membership can be
						// tested and the list cleared.
						if(fileNames!=null && fileNames.length>0){
							for (int i = 0; i < fileNames.length; i++) {
								cachedFileNames.add(fileNames[i]);
							}
						}
						//有未缓存的文件时清空旧的，全部重新下载
						for (int i=0;i<items.size();i++){
							if(!cachedFileNames.contains(items.getJSONObject(i).getString("ad_filename"))){
								cachedFileNames.clear();
								AdDownloadTask.clearCache();
								break;
							}
						}
						for (int i=0;i<items.size();i++){
							JSONObject entity = items.getJSONObject(i);
							String fileName = entity.getString("ad_filename");
							//1.如果缓存为空则执行下载操作
							//2.如果缓存不为空，则判断是否需要下载
							if(cachedFileNames.size()>0){
								String jsonNames = prefs.getString("adcheck");//prefer中保存的文件名json
								if(!cachedFileNames.contains(fileName)||StringUtils.isEmpty(jsonNames)){
									//需要下载的清空旧的
									cachedFileNames.clear();
									cachedFileNames=new ArrayList<String>();
									//删除缓存中的文件
									AdDownloadTask.clearCache();
									//重新下载新的
									if(StringUtils.equals("2",entity.getString("ad_type"))){
										// The key is the text after the last dot, with audio_flag
										// appended unless ad_type is "2". For example "x.mp3" with
										// audio_flag "1" gives "mp31"; a name without a dot uses
										// the whole name. A repeated key keeps only the last file.
										names.put(fileName.substring(fileName.lastIndexOf(".")+1,fileName.length()), fileName);
									}else{
										names.put(fileName.substring(fileName.lastIndexOf(".")+1,fileName.length())+entity.getString("audio_flag"), fileName);
									}
									//开始下载任务
									AdDownloadTask task=new AdDownloadTask(fileName);
									task.execute("");
								}
								
							}else{
								//添加到JSON中
								if(StringUtils.equals("2",entity.getString("ad_type"))){
									names.put(fileName.substring(fileName.lastIndexOf(".")+1,fileName.length()), fileName);
								}else{
									names.put(fileName.substring(fileName.lastIndexOf(".")+1,fileName.length())+entity.getString("audio_flag"), fileName);
								}
								//开始下载任务
								AdDownloadTask task=new AdDownloadTask(fileName);
								task.execute("");
							}
							
						}
						//保存文件名@标记对应的JSON
						if(names.size()>0)
							prefs.putString("adcheck", JSON.toJSONString(names));
					}else{
						// 无拍照素材可用
						AppConfig.hasAdMaterial = false;
					}
				}else if(StringUtils.equals("err991",returnCode)){
					ToastUtil.show(SupplementInfoActivity.this, "系统异常");
					
				}
			}
		});
	}
	
	
	/**
	 * 将从preferences中获取到的值放入extras中
	 */
	private void fillFields() {
		// Unless AppConfig.siInfoLoaded is set, saved values from the last accepted submission
		// overwrite the region, company and mobile keys that came with the intent.
		if(!AppConfig.siInfoLoaded){
			extras.putString("si_city", prefs.getString("si_city"));
			extras.putString("si_cityId", prefs.getString("si_cityId"));
			extras.putString("si_committee", prefs.getString("si_committee"));
			extras.putString("si_gsId", prefs.getString("si_gsId"));
			extras.putString("si_district", prefs.getString("si_district"));
			extras.putString("si_districtId", prefs.getString("si_districtId"));
			extras.putString("si_province", prefs.getString("si_province"));
			extras.putString("si_provinceId", prefs.getString("si_provinceId"));
			extras.putString("si_street", prefs.getString("si_street"));
			extras.putString("si_streetId", prefs.getString("si_streetId"));
			extras.putString("si_company", prefs.getString("si_company"));
			extras.putString("si_company_num", prefs.getString("si_company_num"));
			extras.putString("si_mobile", prefs.getString("si_mobile"));
		}
		
		
		city.setText(extras.getString("si_city"));
		committee.setText(extras.getString("si_committee"));
		district.setText(extras.getString("si_district"));
		province.setText(extras.getString("si_province"));
		street.setText(extras.getString("si_street"));
		mobile.setText(extras.getString("si_mobile"));
		company.setText(extras.getString("si_company"));
		// data_from为1时,将之前所选择的信息给disable掉
		if (StringUtils.isNotEmpty(dataFrom) && StringUtils.equals("1", dataFrom)) {
			city.setEnabled(false);
			committee.setEnabled(false);
			district.setEnabled(false);
			province.setEnabled(false);
			street.setEnabled(false);
			company.setEnabled(false);
			unitButton.setEnabled(false);
		}
	}

	private void openUnitList() {
		// A district is required because the unit list is fetched for it; the insurance type goes
		// along, and the reply arrives with request code 1000.
		if (StringUtils.isEmpty(extras.getString("si_districtId"))) {
			ToastUtil.show(this, "请先选择区县");

		} else {
			Intent intent = new Intent(this, UnitListActivity.class);
			intent.putExtra("district", extras.getString("si_districtId"));
			intent.putExtra("insurancetype",extras.getString("si_sitype"));
			this.startActivityForResult(intent, 1000);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Region picker reply; both request and result code must be 10, and data must be non-null.
		if (requestCode == 10 && resultCode == 10) {
			Bundle bl = data.getExtras();
			int l = bl.getInt("level");
			String rid=bl.getString("regionid");
			String rn=bl.getString("regionname");
			// A current-address pick stores the name as si_cuhome_address and the id as
			// si_committeeId, whatever level the picker reached.
			boolean addressNow = bl.getBoolean("addressNow");
			if(addressNow){//参保人当前地址选择
				domesticProvince.setText(rn);
				extras.putString("si_cuhome_address",rn);
				extras.putString("si_committeeId", rid);//把参保人现居住地addrid存储起来
			}else{
				// Each level sets its own name and id and clears every finer level plus the
				// company, since the unit list depends on the district. For example, a level 4
				// pick keeps the province and city, sets the district, and blanks the street,
				// committee and company.
				switch(l){
				case 2:
					//选择省份
					province.setText(rn);
					extras.putString("si_province", rn);
					extras.putString("si_provinceId", rid);
					
					city.setText("");
					extras.putString("si_city", "");
					extras.putString("si_cityId", "");
					
					district.setText("");
					extras.putString("si_district", "");
					extras.putString("si_districtId", "");
					
					street.setText("");
					extras.putString("si_street", "");
					extras.putString("si_streetId", "");
					
					committee.setText("");
					extras.putString("si_committee", "");
					extras.putString("si_gsId", "");
					
					extras.putString("si_company", "");
					extras.putString("si_company_num", "");
					company.setText("");
					
					break;
				case 3:
					//选择市
					city.setText(rn);
					extras.putString("si_city", rn);
					extras.putString("si_cityId", rid);
					
					district.setText("");
					extras.putString("si_district", "");
					extras.putString("si_districtId", "");
					
					street.setText("");
					extras.putString("si_street", "");
					extras.putString("si_streetId", "");
					
					committee.setText("");
					extras.putString("si_committee", "");
					extras.putString("si_gsId", "");
					extras.putString("si_company", "");
					extras.putString("si_company_num", "");
					company.setText("");

					break;
				case 4:
					//选择区县
					district.setText(rn);	
					extras.putString("si_district", rn);
					extras.putString("si_districtId", rid);
					
					street.setText("");
					extras.putString("si_street", "");
					extras.putString("si_streetId", "");
					
					committee.setText("");
					extras.putString("si_committee", "");
					extras.putString("si_gsId", "");
					extras.putString("si_company", "");
					extras.putString("si_company_num", "");
					company.setText("");

					break;
				case 5:
					//选择街镇
					street.setText(rn);
					extras.putString("si_street", rn);
					extras.putString("si_streetId", rid);
					
					committee.setText("");
					extras.putString("si_committee", "");
					extras.putString("si_gsId", "");
					extras.putString("si_company", "");
					extras.putString("si_company_num", "");
					company.setText("");
					
					break;
				case 6:
					//选择居委
					committee.setText(rn);
					extras.putString("si_committee", rn);
					extras.putString("si_gsId", rid);
					extras.putString("si_company", "");
					extras.putString("si_company_num", "");
					company.setText("");
					break;
				default:
					break;
				}
			}
		} else if (requestCode == 30 && data != null) {
			// 认证方式回调
			loadingDialog = new DialogHelper(hostActivity);

			// 拍照结果返回到上一Activity
			int result = data.getIntExtra("result", 0);
			String text = "";
			// Success is 110 with all three of p1, p2 and p3 non-empty; they are added to extras
			// and the whole bundle goes to ResultActivity. If any is empty, a failure dialog is
			// shown instead.
			if (result == 110) {
				String p1 = data.getStringExtra("p1");
				String p2 = data.getStringExtra("p2");
				String p3 = data.getStringExtra("p3");
				if (StringUtils.isEmpty(p1) || StringUtils.isEmpty(p2) || StringUtils.isEmpty(p3)) {
					// 返回值为空
					loadingDialog.showMessage("提示", "验证失败",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
				} else {
					extras.putString("p1", p1);
					extras.putString("p2", p2);
					extras.putString("p3", p3);
					openActivity(ResultActivity.class, false, extras);
				}

			} else {
				// 弹出对话框显示失败原因
				switch (result) {
				case 107:
				case 102:
					text = "验证不通过";
					break;
				case 100:
					text = "请保证镜头前只出现一张人脸";
					break;
				case 103:
				case 101:
					text = "验证过程中请不要将面部挪出镜头";
					break;
				case 108:
					text = "姿势不正确";
					break;
				case 109:
					text = "未捕捉到可信人脸";
					break;
				case 0:
					text = "用户取消验证";
					break;
				default:
					text = result + "";
				}
				loadingDialog.showMessage("提示", text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
			}
		}else if(requestCode == 1000 && resultCode == 110 && data!=null){
			//选择单位回调
			Bundle bundle = data.getExtras();
			this.extras.putString("si_company", bundle.getString("unit_name"));
			this.extras.putString("si_company_num", bundle.getString("unit_no"));
			company.setText(bundle.getString("unit_name"));
		}

	}

	@Override
	protected void onCreate(Bundle bl) {
		super.onCreate(bl);
		setContentView(R.layout.activity_supplement);
		// The intent's bundle becomes the shared store; data_from is read from it on the next
		// lines.
		extras = getIntent().getExtras();
		imageView = (ImageView) findViewById(R.id.image);
		dataFrom = extras.getString("data_from");
		// Runs before the bottom bar and insurance-type handling, because both use views that
		// findViews assigns.
		setup();

        bottomBar = (MyBottomView) findViewById(R.id.ss_bottom);
        bottomBar.button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	bottomBar.goBack(hostActivity);
            }
        });
        //参保类型为1或2时不需要填写街镇
		String type = extras.getString("si_sitype");
		if(StringUtils.equals("1",type)){
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.GONE);
			companyLayout.setVisibility(View.VISIBLE);
			street.setText("");
			committee.setText("");
			extras.putString("si_street", "");
			extras.putString("si_streetId", "");
			extras.putString("si_street", "");
			extras.putString("si_streetId", "");
		}else if(StringUtils.equals("2",type)){
			companyLayout.setVisibility(View.VISIBLE);
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.GONE);
			street.setText("");
			committee.setText("");
			extras.putString("si_street", "");
			extras.putString("si_streetId", "");
			extras.putString("si_street", "");
			extras.putString("si_streetId", "");
		}else{
			companyLayout.setVisibility(View.GONE);
			layout1.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.VISIBLE);
			company.setText("");
			extras.putString("si_company","");
			extras.putString("si_company_num","");
		}
	}

	/**
	 * 选择省份
	 * @param v
	 */
	public void r1(View v){
		// When locked by data_from "1", the tapped view is disabled instead of opening the picker;
		// r2 to r5 follow the same pattern.
		if (StringUtils.isNotEmpty(dataFrom) && StringUtils.equals("1", dataFrom)) {
			v.setEnabled(false);
		}else{
			level = 2;
			openAddressPicker(level,null, false);
		}
		
	}
	
	/**
	 * 选择城市
	 * @param v
	 */
	public void r2(View v){
		if (StringUtils.isNotEmpty(dataFrom) && StringUtils.equals("1", dataFrom)) {
			v.setEnabled(false);
		}else{
			level = 3;
			// Each finer level passes the id of the level above as its parent; if the parent has
			// not been picked, the value passed is whatever extras holds, possibly null or "".
			openAddressPicker(level, extras.getString("si_provinceId"),false);
		}
		
	}
	
	/**
	 * 选择区县
	 * @param v
	 */
	public void r3(View v){
		if (StringUtils.isNotEmpty(dataFrom) && StringUtils.equals("1", dataFrom)) {
			v.setEnabled(false);
		}else{
			level = 4;
			openAddressPicker(level, extras.getString("si_cityId"),false);
		}
		
	}
	
	/**
	 * 选择街镇
	 * @param v
	 */
	public void r4(View v){
		if (StringUtils.isNotEmpty(dataFrom) && StringUtils.equals("1", dataFrom)) {
			v.setEnabled(false);
		}else{
			level = 5;
			openAddressPicker(level, extras.getString("si_districtId"),false);
		}
		
	}
	
	/**
	 * 选择居委
	 * @param v
	 */
	public void r5(View v){
		if (StringUtils.isNotEmpty(dataFrom) && StringUtils.equals("1", dataFrom)) {
			v.setEnabled(false);
		}else{
			level = 6;
			openAddressPicker(level, extras.getString("si_streetId"),false);
		}
		
	}
	
	/**
	 * 选择参保人当前地址
	 * @param v
	 */
	public void selectProvince(View v){
		// Opens the picker at province level with addressNow set, so the reply goes to the
		// current-address branch in onActivityResult.
		level = 2;
		openAddressPicker(level,null, true);
	}
	
	/**
	  * 提交到拍照验证
	 * @param v
	 */
	public void submit(View v){
		// Checks run in order: name and id number, then province, city and district ids, then the
		// mobile number. Each failure shows a toast, dismisses the loading dialog if one was
		// shown, and makes the button clickable again.
		if(StringUtils.isEmpty(extras.getString("si_idnum"))||StringUtils.isEmpty(extras.getString("si_name"))){
			ToastUtil.show(hostActivity, "姓名或身份证号为空");
			submitButton.setClickable(true);
		}else{
			submitButton.setClickable(false);
			loadingDialog = new DialogHelper(hostActivity);
			loadingDialog.showLoading();
			
			// Spaces are removed before checking the length, so "138 0000 0000" counts as 11
			// characters. Only the length is checked, not the digits.
			String mobileNum = mobile.getText().toString().trim().replaceAll(" ", "");
			String address = abroadAddress.getText().toString().trim().replaceAll(" ", "");
			if(StringUtils.isEmpty(extras.getString("si_provinceId"))){
				loadingDialog.dismiss();
				ToastUtil.show(hostActivity, "请选择省");
				submitButton.setClickable(true);
			}else if(StringUtils.isEmpty(extras.getString("si_cityId"))){
				loadingDialog.dismiss();
				ToastUtil.show(hostActivity, "请选择市");
				submitButton.setClickable(true);
			}else if(StringUtils.isEmpty(extras.getString("si_districtId"))){
				loadingDialog.dismiss();
				ToastUtil.show(hostActivity, "请选择区");
				submitButton.setClickable(true);
			}else{
				// The typed company name replaces si_company; si_company_num keeps the number from
				// the unit picker even if the text was edited.
				String u = company.getText().toString().replaceAll(" ", "");
				extras.putString("si_company", u);
				
				if(StringUtils.isEmpty(mobileNum)){
					loadingDialog.dismiss();
					ToastUtil.show(hostActivity, "请输入手机号!");
					submitButton.setClickable(true);
				}else if(mobileNum.length()!=11){
					loadingDialog.dismiss();
					ToastUtil.show(hostActivity, "请输入11位手机号!");
					submitButton.setClickable(true);
				}else{
					
					extras.putString("si_mobile", mobileNum);
					
					if(StringUtils.equals(extras.getString("si_addressType"),"1")){//如果是国内
						extras.putString("si_cuhome_address",domesticAddress.getText().toString().replaceAll(" ",""));
					}else if (StringUtils.equals(extras.getString("si_addressType"),"2")){//如果是国外
						extras.putString("si_cuhome_address",address);
					}
		        	
		        	
				
					// 向服务器发起提交信息对比
					Map<String, String> _map = new HashMap<String, String>();
					_map.put("user_name", extras.getString("si_name"));
					_map.put("user_idnum", extras.getString("si_idnum"));
					_map.put("user_unit", extras.getString("si_company"));
					
					//参保类型为1或2时使用区县code，否则使用最细一级的地区code
					if(StringUtils.equals(extras.getString("si_sitype"),"1")||StringUtils.equals(extras.getString("si_sitype"),"2")){
						extras.putString("insurance_regionid",extras.getString("si_districtId"));
					}else{
						if(StringUtils.isNotEmpty(extras.getString("si_gsId"))){
							extras.putString("insurance_regionid",extras.getString("si_gsId"));
						}else if(StringUtils.isNotEmpty(extras.getString("si_streetId"))){
							extras.putString("insurance_regionid",extras.getString("si_streetId"));
						}else{
							extras.putString("insurance_regionid",extras.getString("si_districtId"));
						}
					}
					_map.put("insurance_regionid", extras.getString("insurance_regionid"));
					// Comes from the current-address picker and may be absent if it was never
					// used.
					_map.put("cuhome_region_id", extras.getString("si_committeeId"));
					_map.put("cuhome_address", extras.getString("si_cuhome_address"));
					_map.put("user_telephone", extras.getString("si_mobile"));
					_map.put("insurancetype", extras.getString("si_sitype"));
					_map.put("limit_time","");
					Map<String, String> args = new HashMap<String, String>();
					args.put("info", JSON.toJSONString(_map));
					httpClient.request("https://insurance-client.example/clientinterface/socialInsuranceInfoAdd.do", args, new ApiCallback(hostActivity) {
						@Override
						protected void onError(){
							super.onError();
							submitButton.setClickable(true);
							if(loadingDialog != null)
								loadingDialog.dismiss();
						}
						@Override
						protected void onSuccess(Object obj) {
							// The dialog closes and the button re-enables before parsing, so every
							// outcome below leaves the form usable again.
							loadingDialog.dismiss();
							submitButton.setClickable(true);
							JSONObject json = null;
							try{
								json = JSON.parseObject(obj.toString());
							}catch(Exception e){
					        	e.printStackTrace();
					        	ToastUtil.show(SupplementInfoActivity.this, "数据解析异常，请重试");
					        	submitButton.setClickable(true);
					        	if(loadingDialog != null)
									loadingDialog.dismiss();
					        	return;
					        }
							// Results no1 to no5 show a message and keep the user on this screen.
							// Any other value, including a missing one, is taken as acceptance.
							String result = json.getString("result");
							String server_type = json.getString("services_type");
							// Stored before the result is examined, so extras carries serverType
							// even when the submission is rejected.
							extras.putString("serverType", server_type);
							if(StringUtils.equals(result,"no1")){
								//提示参保地区不在系统备案
								ToastUtil.show(hostActivity, "参保地区不在系统备案");
							}else if(StringUtils.equals(result,"no2")){
								new DialogHelper(SupplementInfoActivity.this).showMessage("提示", "该地区未到参保时间", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
							}else if(StringUtils.equals(result,"no3")){
								new DialogHelper(SupplementInfoActivity.this).showMessage("提示", "您已完成该批次认证", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
							}else if(StringUtils.equals(result,"no4")){
								new DialogHelper(SupplementInfoActivity.this).showMessage("提示", "该地区为全信息认证，您不在认证范围内", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
							}else if(StringUtils.equals(result,"no5")){
								new DialogHelper(SupplementInfoActivity.this).showMessage("提示", "该地区为全信息认证，您的姓名不正确", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
							}else{
								//保存用户输入项
					        	prefs.putString("si_name",extras.getString("si_name"));
					        	prefs.putString("si_idnum",extras.getString("si_idnum"));
					        	prefs.putString("si_mobile",extras.getString("si_mobile"));
					        	
					        	prefs.putString("si_city",extras.getString("si_city"));
					        	prefs.putString("si_cityId",extras.getString("si_cityId"));
					        	prefs.putString("si_committee",extras.getString("si_committee"));
					        	prefs.putString("si_gsId",extras.getString("si_gsId"));
					        	prefs.putString("si_district",extras.getString("si_district"));
					        	prefs.putString("si_districtId",extras.getString("si_districtId"));
					        	prefs.putString("si_province",extras.getString("si_province"));
					        	prefs.putString("si_provinceId",extras.getString("si_provinceId"));
					        	prefs.putString("si_street",extras.getString("si_street"));
					        	prefs.putString("si_streetId",extras.getString("si_streetId"));
					        	prefs.putString("si_company",extras.getString("si_company"));
					        	prefs.putString("si_company_num",extras.getString("si_company_num"));
					        	
					        	prefs.putString("si_sitype",extras.getString("si_sitype"));
					        	prefs.putString("si_addressType",extras.getString("si_addressType"));
					        	prefs.putString("si_cuhome_address",extras.getString("si_cuhome_address"));
					        	prefs.putString("si_committeeId",extras.getString("si_committeeId"));
					        	
					        	//保存地区住址
					        	prefs.putString("si_insurance_regionid", extras.getString("insurance_regionid"));
								//传递验证方式
								HintActivity.cameraType = verifyMode;
					        	
					        	// Both requests are asynchronous and run while HintActivity opens;
					        	// the ad list and location report do not delay navigation.
					        	loadAdList(extras.getString("si_districtId"));//获取该地区素材
					        	reportLocation(extras.getString("si_districtId"));//采集GPS等信息
								
								//跳转到提示页面
								Intent intent=new Intent(hostActivity,HintActivity.class);
								// The verification result returns with request code 30 and is
								// handled in onActivityResult.
								hostActivity.startActivityForResult(intent, 30);
							}
						}
					});
				}
			}
		}
	}
	
}
