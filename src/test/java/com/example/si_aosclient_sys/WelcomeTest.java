/*
 * Checks WelcomeActivity's routing. The first run opens GuideActivity. Later runs wait two seconds
 * and then open VerifyPhoneNumActivity, or MainActivity once the verifyphonenum preference is
 * true.
 */
package com.example.si_aosclient_sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.example.si_aosclient_sys.activity.GuideActivity;
import com.example.si_aosclient_sys.activity.MainActivity;
import com.example.si_aosclient_sys.activity.VerifyPhoneNumActivity;
import com.example.si_aosclient_sys.activity.WelcomeActivity;
import com.example.si_aosclient_sys.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Uses the Robolectric runner directly and needs no server.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	/**
	 * getNextStartedActivity removes the intent it returns, so each start can be asserted only
	 * once.
	 */
	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String nextName() {
		Intent intent = next();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** J1: first run shows the guide, its click returns to the welcome screen, which then goes on after 2 s. */
	@Test
	public void startGoesThroughGuideThenPhoneVerificationOrMain() {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertEquals(GuideActivity.class.getName(), nextName());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.click(null);
		assertEquals(WelcomeActivity.class.getName(), nextName());

		// This time the welcome screen does not open the guide but waits.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// After one second nothing has started; after the second, the delayed start fires.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(next());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(VerifyPhoneNumActivity.class.getName(), nextName());

		// Any context reaches the same preferences; with the flag set, the next welcome goes to
		// MainActivity.
		PreferenceHelper.getInstance(guide).putBoolean("verifyphonenum", true);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(MainActivity.class.getName(), nextName());
	}
}
