package com.example.si_aosclient_sys.activity.adapter;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 参保单位列表，每行显示单位名
 */
public class UnitListAdapter extends AreaAdapter {
	public UnitListAdapter(JSONArray units, Context context) {
		super(units, context, "unit_name");
	}

	public JSONObject getUnit(int position) {
		return getArea(position);
	}
}
