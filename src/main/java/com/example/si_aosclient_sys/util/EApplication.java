package com.example.si_aosclient_sys.util;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class EApplication extends Application {
	private static EApplication instance;
	public static List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static EApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		if (!activities.contains(activity))
			activities.add(activity);
	}

	/** 关闭所有界面 */
	public void finishAllActivities() {
		for (Activity activity : activities)
			activity.finish();
		activities.clear();
	}
}
