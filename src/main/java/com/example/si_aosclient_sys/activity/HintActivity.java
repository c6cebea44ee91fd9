/*
 * Shows a hint screen and loads data on a background thread. After a countdown it opens
 * LiveActivity, then passes that screen's outcome back to its own caller with result code 1200 and
 * closes.
 */
package com.example.si_aosclient_sys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.util.DataLoader;
import com.example.si_aosclient_sys.util.EApplication;

public class HintActivity extends Activity {

	private Handler handler;
	private int tick = 0;
	/**
	 * Shared across instances; its value is sent to LiveActivity as cameraType.
	 */
	public static int cameraType = 1;
	private DataLoader dataLoader;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from LiveActivity are forwarded as they are; any other request code is reported
		// with a result extra of 107.
		if (requestCode == 20)
			setResult(1200, data);
		else {
			Intent intent = new Intent();
			intent.putExtra("result", 107);
			setResult(1200, intent);
		}
		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_hint);
		EApplication.getInstance().addActivity(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				dataLoader = DataLoader.getInstance(HintActivity.this);
				dataLoader.load();
			}
		}).start();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages arrive about a second apart with tick 0, 1, 2 and 3, so LiveActivity
				// opens about four seconds after creation and the countdown then stops.
				if (tick == 3) {
					Intent intent = new Intent(HintActivity.this,
							LiveActivity.class);
					intent.putExtra("cameraType", cameraType);
					HintActivity.this.startActivityForResult(intent, 20);
				} else
					handler.sendEmptyMessageDelayed(1, 1000);
				tick++;
			}
		};
		handler.sendEmptyMessageDelayed(1, 1000);
	}
}
