/*
 * Displays one past record taken from the intent's time, result, sitype, area and sn string
 * extras. The back button on the bottom bar calls goBack. A further row is kept only for one
 * combination of service type and appeal status.
 */
package com.example.si_aosclient_sys.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.view.MyBottomView;

public class HistoricalRecordsActivity extends AbstractActivity {
	private TextView timeText, resultText, siTypeText, areaText, snText,
			ssText;
	private LinearLayout ssLayout;
	private MyBottomView bottomView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historical);
		timeText = (TextView) findViewById(R.id.h_time);
		resultText = (TextView) findViewById(R.id.h_result);
		siTypeText = (TextView) findViewById(R.id.h_si_type);
		bottomView = (MyBottomView) findViewById(R.id.h_bottom);
		ssText = (TextView) findViewById(R.id.h_ss);
		snText = (TextView) findViewById(R.id.h_sn);
		ssLayout = (LinearLayout) findViewById(R.id.layout_ss);
		areaText = (TextView) findViewById(R.id.h_si_area);
		bottomView.backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				bottomView.goBack(HistoricalRecordsActivity.this);
			}
		});
		timeText.setText(getIntent().getStringExtra("time"));
		resultText.setText(getIntent().getStringExtra("result"));
		siTypeText.setText(getIntent().getStringExtra("sitype"));
		areaText.setText(getIntent().getStringExtra("area"));
		snText.setText(getIntent().getStringExtra("sn"));
		String types = getIntent().getStringExtra("services_type");
		String status = getIntent().getStringExtra("appeal_status");
		// Putting the constant first means a missing extra compares as false instead of throwing.
		// The row stays visible only when services_type is "2" and appeal_status is "1", and in
		// that case its text is cleared.
		if ("2".equals(types) && "1".equals(status)) {
			ssText.setText("");
		} else {
			ssLayout.setVisibility(View.GONE);
		}

	}

}
