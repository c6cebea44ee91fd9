/*
 * Either returns to MainActivity, clearing AppConfig and finishing the other tracked activities,
 * or exits the app on a second back press within two seconds after blanking the saved si_
 * preferences.
 */
package com.example.si_aosclient_sys.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.net.AppConfig;
import com.example.si_aosclient_sys.util.EApplication;
import com.example.si_aosclient_sys.util.PreferenceHelper;

public class RepresentationsActivity extends AbstractActivity {
	private long lastBackPressTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_representations);
	}

	public void gotoMain(View v) {
		AppConfig.clear();
		MainActivity.needReset=true;
		// Finishes every tracked activity except MainActivity, this one included, which leaves
		// MainActivity with needReset set.
		for (Activity activity : EApplication.activities) {
			if (activity instanceof MainActivity) {
				continue;
			} else {
				activity.finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// lastBackPressTime starts at 0, so the first press always shows the toast. A press
			// more than 2000 ms after the last one only restarts the window.
			if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				EApplication.getInstance().finishAllActivities();
				clearSavedInfo();
				RepresentationsActivity.this.finish();
				System.exit(0);
				AppConfig.clear();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Overwrites the saved fields with empty strings and 0 rather than removing them.
	 */
	private void clearSavedInfo(){
		PreferenceHelper p = PreferenceHelper
				.getInstance(this);
		p.putString("si_name", "");
		p.putString("si_idnum", "");
		p.putString("si_mobile", "");
		p.putInt("si_addressType", 0);
		p.putString("si_cuhome_address", "");
		p.putString("si_committeeId", "");
		p.putString("si_insurance_regionid", "");
		p.putString("si_cuhome_address", "");
	}
}
