/*
 * Lets the user pick one region from a list fetched from the server, then returns the choice to
 * the caller. onCreate inflates the layout and wires the back button. It then calls initViews,
 * which finds the list, sets up the ApiClient, reads the level and region id from the intent and
 * requests the areas. When the response arrives the list is filled, and tapping a row returns that
 * row's id and name with result code 10 and closes the screen.
 */
package com.example.si_aosclient_sys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.net.ApiCallback;
import com.example.si_aosclient_sys.net.ApiClient;
import com.example.si_aosclient_sys.activity.adapter.AreaAdapter;
import com.example.si_aosclient_sys.view.MyBottomView;

import java.util.HashMap;
import java.util.Map;

public class AddressActivity extends AbstractActivity {

	private ListView listView;
	private AddressActivity activity;
	private ApiClient apiClient;
	private JSONArray areaData;
	private AreaAdapter adapter;
	private int regionLevel;
	private String regionId;
	private MyBottomView bottomView;
	private boolean addressNow;

	private void initViews() {
		listView = (ListView) this.findViewById(R.id.item);
		initData();
		readIntent();
	}

	/**
	 * Must run before readIntent, because loadAreas uses both activity and apiClient.
	 */
	private void initData() {
		activity = this;
		apiClient = ApiClient.getInstance(activity);
	}

	private void readIntent() {
		// The caller must start this screen with extras; without any, getExtras returns null.
		Bundle extras = getIntent().getExtras();
		regionLevel = extras.getInt("level");
		regionId = extras.getString("rid");
		addressNow = extras.getBoolean("addressNow");
		loadAreas();
	}

	private void loadAreas() {
		Map<String, Object> data = new HashMap<>();
		Map<String, String> params = new HashMap<>();
		// The level is sent as a string, so level 2 goes out as "2"; both values travel
		// JSON-encoded inside the single info parameter.
		data.put("regionlevel", "" + regionLevel);
		data.put("regionid", regionId);
		params.put("info", JSON.toJSONString(data));
		apiClient.request("https://si.api.example/clientinterface/getAreas.do", params, new ApiCallback(
				activity) {
			@Override
			protected void onSuccess(Object data) {
				JSONObject res = JSON.parseObject(data.toString());
				areaData = res.getJSONArray("data");
				showAreas();
			}
		});
	}

	private void showAreas() {
		adapter = new AreaAdapter(areaData, activity);
		listView.setAdapter(adapter);
		listView.setEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				JSONObject area = adapter.getArea(position);
				Intent intent = new Intent();
				String regionName = area.getString("regionname");
				String regionId = area.getString("regionid");
				Bundle extras = new Bundle();
				extras.putString("regionid", regionId);
				// Echoes the level this screen was opened with, not the level of the tapped row.
				extras.putInt("level", regionLevel);
				extras.putString("regionname", regionName);
				// The flag is only added when set, so a caller reading it with a false default
				// sees the same value it sent.
				if (addressNow)
					extras.putBoolean("addressNow", true);
				intent.putExtras(extras);
				AddressActivity.this.setResult(10, intent);
				AddressActivity.this.finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_address);
		bottomView = (MyBottomView) findViewById(R.id.address_bottom);
		bottomView.backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				bottomView.goBack(AddressActivity.this);
			}
		});
		initViews();
	}

}
