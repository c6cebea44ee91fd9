package com.example.si_aosclient_sys.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.a.a.b_2;
import com.a.a.e_2;

/**
 * 地区列表，每行显示地区名
 */
public class AreaAdapter extends BaseAdapter {
	private final b_2 areas;
	private final Context context;
	private final String nameKey;

	public AreaAdapter(b_2 areas, Context context) {
		this(areas, context, "regionname");
	}

	protected AreaAdapter(b_2 areas, Context context, String nameKey) {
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
		return areas.a(position);
	}

	public e_2 getArea(int position) {
		return areas.a(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = (TextView) (convertView != null ? convertView
				: View.inflate(context, android.R.layout.simple_list_item_1, null));
		text.setText(areas.a(position).g(nameKey));
		return text;
	}
}
