/*
 * Tests the phone verification screen and ApiClient against the server. It covers a malformed
 * number, an unregistered number, and a wrong then a correct SMS code, read back from the server.
 * It also covers a request to an unreachable address, the order of callbacks that request
 * produces, and how the server setting rewrites request URLs.
 */
package com.example.si_aosclient_sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.example.si_aosclient_sys.activity.MainActivity;
import com.example.si_aosclient_sys.activity.VerifyPhoneNumActivity;
import com.example.si_aosclient_sys.net.ApiCallback;
import com.example.si_aosclient_sys.net.ApiClient;
import com.example.si_aosclient_sys.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VerifyPhoneNumTest extends AppTestBase {

	/** J2: a wrong mobile, an unregistered one, a wrong code, then the right code. */
	@Test
	public void phoneIsVerifiedWithTheSentCode() {
		VerifyPhoneNumActivity activity = Robolectric.buildActivity(VerifyPhoneNumActivity.class).setup().get();
		EditText phone = activity.findViewById(R.id.phone), code = activity.findViewById(R.id.code);
		Button send = activity.findViewById(R.id.btn), submit = activity.findViewById(R.id.submit);

		// Ten digits are rejected before any request is made, so the server holds no code for this
		// number.
		phone.setText("1380013800");
		send.performClick();
		assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastCode("1380013800"));

		// Not in the server's phone list, so the server answers 2 and the send button stays
		// usable.
		phone.setText("13700000000");
		send.performClick();
		waitForToast("您的手机号未备案");
		assertTrue(send.isEnabled());

		phone.setText("13800138000");
		send.performClick();
		waitForToast("短信验证码已发送至您的手机");
		// After a code is sent, the button is disabled and shows a 60-second countdown.
		assertFalse(send.isEnabled());
		assertEquals("再次发送(60)", send.getText().toString());

		// Chooses a code that must differ from the sent one: 000000, unless that is the code the
		// server sent.
		code.setText("000000".equals(server.lastCode("13800138000")) ? "111111" : "000000");
		submit.performClick();
		waitForToast("验证码错误");
		assertFalse(PreferenceHelper.getInstance(app).getBoolean("verifyphonenum"));

		code.setText(server.lastCode("13800138000"));
		submit.performClick();
		// The preference becomes true only after the server accepts the code, so this polls
		// instead of asserting at once.
		waitFor(() -> PreferenceHelper.getInstance(app).getBoolean("verifyphonenum"));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** A request that can't reach the server ends in onFailure, onError and onFinish, not onSuccess; J2 lets the user retry. */
	@Test
	public void failedRequestReachesTheCaller() {
		// Every request now goes to a local port with nothing listening.
		PreferenceHelper.getInstance(app).putString(ApiClient.SERVER_KEY, "http://127.0.0.1:1");
		// Synchronized because the callbacks may run on another thread while the test thread reads
		// the list.
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		// resolve swaps the scheme and host for the setting, so the example host is never
		// contacted.
		ApiClient.getInstance(app).request("http://api.example/clientinterface/getAreas.do",
				Collections.singletonMap("info", "{}"), new ApiCallback(app) {
					protected void onStart() { calls.add("start"); }
					protected void onSuccess(Object data) { calls.add("success"); }
					// super.onFailure keeps the base class's handling before the call is recorded.
					protected void onFailure() { super.onFailure(); calls.add("failure"); }
					protected void onError() { calls.add("error"); }
					protected void onFinish() { calls.add("finish"); }
				});
		waitFor(() -> calls.contains("finish"));
		// onSuccess never runs, and failure is reported before error.
		assertEquals(List.of("start", "failure", "error", "finish"), calls);

		VerifyPhoneNumActivity activity = Robolectric.buildActivity(VerifyPhoneNumActivity.class).setup().get();
		Button send = activity.findViewById(R.id.btn);
		((EditText) activity.findViewById(R.id.phone)).setText("13800138000");
		send.performClick();
		// The send button is usable again after the failed request, so the user can ask for a code
		// again.
		waitFor(send::isEnabled); // a code can be asked for again
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The api_server setting replaces scheme and host; unset, the URL goes as written. */
	@Test
	public void serverSettingReplacesSchemeAndHost() {
		String url = "http://si.api.example/clientinterface/getAreas.do";
		// With the setting pointed at the test server, only the path of the URL is kept.
		assertEquals(server.url() + "/clientinterface/getAreas.do", ApiClient.getInstance(app).resolve(url));
		// An empty setting counts as unset.
		PreferenceHelper.getInstance(app).putString(ApiClient.SERVER_KEY, "");
		assertEquals(url, ApiClient.getInstance(app).resolve(url));
	}
}
