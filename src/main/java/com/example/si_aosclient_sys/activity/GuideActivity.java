/*
 * Shows a one-page guide in a ViewPager. When click is triggered it opens WelcomeActivity and
 * finishes, so Back does not return to the guide.
 */
package com.example.si_aosclient_sys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.activity.adapter.GuidePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends AbstractActivity {

	private ViewPager viewPager;
	private List<View> pageViews;
	private GuideActivity activity;
	private ImageView pageImage;

	/**
	 * Builds a single ImageView page from page1 and starts on page 0; the page listener does
	 * nothing on any event.
	 */
	private void initPages() {
		pageViews = new ArrayList<View>();
		pageImage = new ImageView(activity);
		pageImage.setImageResource(R.drawable.page1);
		pageViews.add(pageImage);
		viewPager.setAdapter(new GuidePagerAdapter(activity, pageViews));
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
			}
		});
	}

	public void click(View view) {
		Intent intent = new Intent(activity, WelcomeActivity.class);
		activity.startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		viewPager = (ViewPager) findViewById(R.id.guide);
		// Must be set before initPages, which uses it to build the page image and the adapter.
		activity = this;
		initPages();
	}
}
