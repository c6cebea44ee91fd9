package com.example.si_aosclient_sys.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.example.si_aosclient_sys.util.EApplication;

/**
 * 底部栏：返回按钮(backView、clickArea、button为同一按钮)和菜单按钮
 */
public class MyBottomView extends LinearLayout {
	public Button backView, clickArea, button;
	public Button menuButton;

	public MyBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setBackgroundColor(Color.rgb(0x21, 0x6f, 0xb8));
		backView = clickArea = button = addButton(context, "返回");
		menuButton = addButton(context, "菜单");
	}

	private Button addButton(Context context, String text) {
		Button b = new Button(context);
		b.setText(text);
		addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return b;
	}

	public void goBack(Activity activity) {
		activity.finish();
	}

	/** 菜单：退出程序 */
	public void showMenu(final Activity activity) {
		PopupMenu menu = new PopupMenu(activity, menuButton);
		menu.getMenu().add("退出程序");
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				EApplication.getInstance().finishAllActivities();
				return true;
			}
		});
		menu.show();
	}
}
