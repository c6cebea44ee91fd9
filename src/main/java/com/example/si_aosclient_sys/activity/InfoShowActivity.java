/*
 * Shows a person's name and id number along with service details taken from the launching intent's
 * extras. The next step then either shows a blocking message or moves on to
 * SupplementInfoActivity. The same extras bundle is read once in onCreate and used by both
 * initViews and next.
 */
package com.example.si_aosclient_sys.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.util.DialogHelper;

import org.apache.commons.lang3.StringUtils;

public class InfoShowActivity extends AbstractActivity {

	private TextView nameText, idNumText, areaText, resultText, siTypeText,
			timeText;
	private Bundle extras;

	private void initViews() {
		nameText = (TextView) findViewById(R.id.info_show_name);
		idNumText = (TextView) findViewById(R.id.info_show_idnum);
		areaText = (TextView) findViewById(R.id.info_show_area);
		resultText = (TextView) findViewById(R.id.info_show_result);
		siTypeText = (TextView) findViewById(R.id.info_show_sitype);
		timeText = (TextView) findViewById(R.id.info_show_time);

		// Concatenating with "" turns a missing extra into the text "null" rather than an empty
		// field.
		nameText.setText("" + extras.getString("si_name"));
		idNumText.setText("" + extras.getString("si_idnum"));
		areaText.setText(extras.getString("server_area"));
		String result = "";
		String status = extras.getString("ssstatus");
		if (StringUtils.equals("", status)) {
			result = "";
		} else {
			result = "";
		}
		resultText.setText("" + result);

		String defineType = "";
		String realType = extras.getString("server_sitype");
		if (StringUtils.equals("", realType)) {
			defineType = "";
		} else if (StringUtils.equals("", realType)) {
			defineType = "\u53c2\u4fdd\u7c7b\u578b\uff1a\u673a\u5173\u4e8b\u4e1a\u517b\u8001\u4fdd\u9669";
		}
		siTypeText.setText(defineType);
		timeText.setText("" + extras.getString("server_time"));

	}

	public void cancel(View view) {
		finish();
	}

	public void next(View view) {
		// StringUtils.equals is null-safe, so a missing ssstatus does not equal "" and goes
		// straight on to the next screen.
		if (StringUtils.equals("", extras.getString("ssstatus"))) {
			new DialogHelper(InfoShowActivity.this).showMessage("",
					"\u60a8\u7684\u4fe1\u606f\u6b63\u5728\u7533\u8bc9\u4e2d",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		} else {
			// Forwards the whole received bundle to SupplementInfoActivity.
			openActivity(SupplementInfoActivity.class, true, extras);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_show);
		// Must be read before initViews and is also kept for next, so the activity has to be
		// started with extras.
		extras = getIntent().getExtras();
		initViews();
	}
}
