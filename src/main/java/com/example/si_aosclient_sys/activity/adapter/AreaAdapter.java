package com.example.si_aosclient_sys.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 地区列表，每行显示地区名
 */
public class AreaAdapter extends BaseAdapter {
	private final JSONArray areas;
	private final Context context;
	private final String nameKey;

	public AreaAdapter(JSONArray areas, Context context) {
		this(areas, context, "regionname");
	}

	protected AreaAdapter(JSONArray areas, Context context, String nameKey) {
		this.areas = areas;
		this.context = context;
		this.nameKey = nameKey;
	}

	@Override
	public int getCount() {
		return areas == null ? 0 : areas.size();
	}

	@Override
	public Object getItem(int position) {
		return areas.getJSONObject(position);
	}

	public JSONObject getArea(int position) {
		return areas.getJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = (TextView) (convertView != null ? convertView
				: View.inflate(context, android.R.layout.simple_list_item_1, null));
		text.setText(areas.getJSONObject(position).getString(nameKey));
		return text;
	}
}
