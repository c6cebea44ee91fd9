// Stand-in for an activity base class library: only the members the project calls.
package com.tandong.sa.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class SmartActivity extends Activity {

	public static void a(String message) {
		Log.d("SmartActivity", message);
	}

	/** Starts the activity with the extras; with finish set this one closes. */
	public void openActivity(Class<?> target, boolean finish, Bundle extras) {
		Intent intent = new Intent(this, target);
		if (extras != null)
			intent.putExtras(extras);
		startActivity(intent);
		if (finish)
			finish();
	}

	public void openActivity(Class<?> target, boolean finish) {
		openActivity(target, finish, null);
	}

	/** Shown on the main thread, whichever thread calls. */
	public void showToast(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(SmartActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showHint(String text) {
		showToast(text);
	}

	public void showMessage(String text) {
		showToast(text);
	}
}
