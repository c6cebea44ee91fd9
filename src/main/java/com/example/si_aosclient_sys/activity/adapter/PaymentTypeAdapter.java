package com.example.si_aosclient_sys.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.si_aosclient_sys.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付方式：支付宝(默认选中)、微信
 */
public class PaymentTypeAdapter extends BaseAdapter {
	public static class ItemHolder {
		public boolean selected;
		final String name;
		View view;

		ItemHolder(String name, boolean selected) {
			this.name = name;
			this.selected = selected;
		}
	}

	public List<ItemHolder> items = new ArrayList<ItemHolder>();
	private final Context context;

	public PaymentTypeAdapter(Context context) {
		this.context = context;
		items.add(new ItemHolder("支付宝", true));
		items.add(new ItemHolder("微信支付", false));
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = items.get(position);
		if (holder.view == null) {
			holder.view = View.inflate(context, R.layout.item_pay_type, null);
			holder.view.setTag(holder);
			((TextView) holder.view.findViewById(R.id.pay_type_name)).setText(holder.name);
		}
		((CheckBox) holder.view.findViewById(R.id.pay_type_check)).setChecked(holder.selected);
		return holder.view;
	}
}
