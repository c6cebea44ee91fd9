package com.example.si_aosclient_sys.activity.adapter;

import android.content.Context;

import com.a.a.b_2;
import com.a.a.e_2;

/**
 * 参保单位列表，每行显示单位名
 */
public class UnitListAdapter extends AreaAdapter {
	public UnitListAdapter(b_2 units, Context context) {
		super(units, context, "unit_name");
	}

	public e_2 getUnit(int position) {
		return getArea(position);
	}
}
