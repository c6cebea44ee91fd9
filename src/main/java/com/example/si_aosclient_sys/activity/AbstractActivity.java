/*
 * Every screen extending this class hands itself to EApplication.getInstance().addActivity right
 * after the base SmartActivity creation runs.
 */
package com.example.si_aosclient_sys.activity;

import android.os.Bundle;

import com.example.si_aosclient_sys.util.EApplication;
import com.tandong.sa.activity.SmartActivity;

public class AbstractActivity extends SmartActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EApplication.getInstance().addActivity(this);
	}
}
