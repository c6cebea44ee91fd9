/*
 * Drives the verification flow end to end under Robolectric. Each test builds a ResultActivity
 * from a person() bundle, clicks submit, then follows the intents it starts into
 * ShowSuccessActivity, PayActivity, RepresentationsActivity or MainActivity, with the server
 * supplying the answers. The helpers chain: verify calls submit and then await, so it returns the
 * first activity intent started after the click. ok presses the latest alert's positive button and
 * drains the main looper. Tests change static state such as PayTask's status and AppConfig's
 * WeChat flags, so feeIsPaid restores the Alipay status in a finally block.
 */
package com.example.si_aosclient_sys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.*;

import com.alipay.sdk.app.PayTask;
import com.example.si_aosclient_sys.activity.*;
import com.example.si_aosclient_sys.activity.adapter.PaymentTypeAdapter;
import com.example.si_aosclient_sys.net.ApiClient;
import com.example.si_aosclient_sys.net.AppConfig;
import com.example.si_aosclient_sys.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Native graphics make Bitmap, Canvas and the image compression in person() work on real pixels,
 * which passingPersonIsShown reads back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerificationTest extends AppTestBase {
	/**
	 * A valid 18-character ID shared by most tests; resultsMapToTheirTexts changes only its last
	 * digit to get an ID the server refuses.
	 */
	static final String ZHANG = "110101195003071235";
	/**
	 * A field rather than a local because await assigns it inside a lambda, where a local would
	 * have to be effectively final.
	 */
	Intent next;

	/** SupplementInfoActivity's bundle; p1..p3 are JPEGs, red left half and blue right half. */
	static Bundle person(String name, String id, String region) {
		// A 40×20 bitmap filled blue; clipping the canvas to the left 20×20 makes drawColor paint
		// only that half red, so pixel (2,10) starts red.
		Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		Canvas c = new Canvas(b);
		c.clipRect(0, 0, 20, 20);
		c.drawColor(Color.RED);
		// One compressed string serves as all three photos; kv alternates key and value, so its
		// length must stay even for the loop below.
		String p = ImageUtil.compress(b), kv[] = { "si_name", name, "si_idnum", id, "si_sitype", "1",
				"insurance_regionid", region, "si_province", "北京市", "si_city", "市辖区", "si_district", "东城区",
				"si_company", "北京东华科技有限公司", "serverType", "2", "insurancetypeCH", "企业职工养老保险", "p1", p, "p2", p, "p3", p };
		Bundle bundle = new Bundle();
		// Steps by two, taking kv[i] as the key and kv[i+1] as its value.
		for (int i = 0; i < kv.length; i += 2)
			bundle.putString(kv[i], kv[i + 1]);
		return bundle;
	}

	/** J11, J13: a passing person; the photos are turned for the back camera; the result screen shows it all. */
	@Test
	public void passingPersonIsShown() {
		ResultActivity r = submit(person("张三", ZHANG, "110101"));
		// Pixel (2,10) was red in person(); reading it blue on screen shows that the displayed
		// photo has the blue half at its left edge.
		assertTrue(Color.blue(shown(r, R.id.p1).getPixel(2, 10)) > 200);
		// The result comes back asynchronously, so this polls until the next screen's intent is
		// recorded.
		Intent i = await();
		assertEquals(ShowSuccessActivity.class.getName(), name(i));
		// A passing result leaves the day's mismatch count at 0; failedResultIsAppealed shows a
		// mismatch raising it.
		assertTrue(ImageUtil.loadDailyRecord().contains("\"differ\":\"0\""));
		ShowSuccessActivity s = Robolectric.buildActivity(ShowSuccessActivity.class, i).setup().get();
		// The five texts are compared as one space-separated string, in the order of the ids.
		assertEquals("认证通过 张三 北京市市辖区东城区 企业职工养老保险 北京东华科技有限公司", texts(s, R.id.verify_result,
				R.id.result_name, R.id.result_areas, R.id.result_sitype, R.id.result_company));
		assertNotNull(shown(s, R.id.card_photo));
		assertNotNull(shown(s, R.id.now_shoot));
	}

	/** J11 polling: with the area's ad cached, the ad shows while it polls and stays six seconds. */
	@Test
	public void adShowsWhileWaiting() throws Exception {
		// get() blocks until the download finishes, so the file exists before the cached entry
		// below points at it.
		new AdDownloadTask("ad_110101.png").execute().get();
		PreferenceHelper.getInstance(app).putString("adcheck", "{\"png\":\"ad_110101.png\"}");
		AppConfig.hasAdMaterial = true;
		ResultActivity r = submit(person("张三", ZHANG, "110101"));
		// The waiting dialog's view is an ImageView, and its drawable must already hold the cached
		// ad bitmap.
		assertNotNull(((BitmapDrawable) ((ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView())
				.getDrawable()).getBitmap());
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		waitFor(() -> ReflectionHelpers.<Integer>getField(r, "retryCount") < 6); // the result is in
		// Six seconds of looper time start nothing, so the ad still holds the screen; one more
		// second lets the delayed start run and carry the passing text.
		main.idleFor(Duration.ofSeconds(6));
		assertNull(nextStarted());
		main.idleFor(Duration.ofSeconds(1));
		assertEquals("认证通过", nextStarted().getStringExtra("verifyPeopleResult"));
	}

	/** J11, J12: a person who must pay; Alipay answers unpaid until the test sets it paid; WeChat is absent; the button comes back after each refusal. */
	@Test
	public void feeIsPaid() {
		// For this person and region the verification passes with a fee, so verify lands on
		// PayActivity.
		Intent i = verify(person("王五", "120101195211050318", "120101"));
		assertEquals(PayActivity.class.getName(), name(i));
		PayActivity p = Robolectric.buildActivity(PayActivity.class, i).setup().get();
		Button pay = p.findViewById(R.id.choose_pay_btn);
		// The first click gets the default answer 6001 from PayTask, which the screen reports as a
		// failed payment.
		pay.performClick();
		waitForDialog("支付失败,请重新支付");
		ok();
		// Paid only around the second click; finally restores 6001 so a failed assertion cannot
		// leave later tests with paid orders.
		PayTask.setStatus("9000");
		try {
			pay.performClick();
			waitForDialog("支付成功\n3.00");
		} finally {
			PayTask.setStatus("6001");
		}
		ok();
		assertEquals(ShowSuccessActivity.class.getName(), name(nextStarted()));
		ListView list = p.findViewById(R.id.pay_listview);
		// Picking row 1 moves the selection from the first payment type to the second; the next
		// click uses it and finds WeChat not installed.
		shadowOf(list).performItemClick(1);
		PaymentTypeAdapter types = (PaymentTypeAdapter) list.getAdapter();
		assertTrue(!types.items.get(0).selected && types.items.get(1).selected);
		pay.performClick();
		waitForToast("没有安装微信");
		// After each refusal the pay button is usable again.
		assertTrue(pay.isEnabled());
		// A fresh PayActivity for an sn that owes no fee, so the click gets the no-fee dialog
		// instead of a payment.
		p = Robolectric.buildActivity(PayActivity.class, new Intent().putExtra("sn", "SN0000000001")).setup().get();
		p.findViewById(R.id.choose_pay_btn).performClick();
		waitForDialog("该认证无需缴费");
		assertTrue(p.findViewById(R.id.choose_pay_btn).isEnabled());
		// WeChat's answer is shown on each start until confirmed, one dialog at a time.
		AppConfig.wxPayReturned = true;
		AppConfig.wxPayErrCode = -2;
		ActivityController<PayActivity> c = Robolectric.buildActivity(PayActivity.class, i).setup();
		// The dialog that setup showed must be closed when the activity comes back, so only one is
		// up at a time.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		c.pause().stop().restart().resume();
		assertFalse(first.isShowing());
		waitForDialog("支付取消,请重新支付");
		ok();
		// Confirming clears the flag, so later starts show nothing.
		assertFalse(AppConfig.wxPayReturned);
	}

	/** J11, J13: a name that differs counts for the day, shows red with the reason; the appeal comes after 1 s. */
	@Test
	public void failedResultIsAppealed() {
		// Seeds one earlier mismatch, so reading 2 afterwards proves that this result added one.
		ImageUtil.saveDailyRecord("{\"differ\":\"1\"}");
		// The same ID as in passingPersonIsShown under another name fails the name check.
		Intent i = verify(person("李四", ZHANG, "110101"));
		assertTrue(ImageUtil.loadDailyRecord().contains("\"differ\":\"2\""));
		ShowSuccessActivity s = Robolectric.buildActivity(ShowSuccessActivity.class, i).setup().get();
		assertEquals("实名不一致 姓名与身份证号不一致，请核对后重新认证", texts(s, R.id.verify_result, R.id.verify_fail));
		assertEquals(Color.RED, ((TextView) s.findViewById(R.id.verify_result)).getCurrentTextColor());
		// The appeal question appears only after one second of main looper time.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("您的认证未通过，是否申诉？", dialogMessage());
		ok();
		assertEquals(RepresentationsActivity.class.getName(), name(await()));
		// an appeal that can't reach the server takes its progress dialog away
		PreferenceHelper.getInstance(app).putString(ApiClient.SERVER_KEY, "http://127.0.0.1:1");
		// A second ShowSuccessActivity asks again after 1 s; ok accepts the appeal, and that
		// request now fails.
		Robolectric.buildActivity(ShowSuccessActivity.class, i).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ok();
		waitForToast("网络连接失败,请重试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** J13, J14: outApp and gotoMain return to a cleared MainActivity; a first back only warns; close ends all. */
	@Test
	public void screensReturnToClearedMain() {
		// MainActivity stays alive across both rounds, so the test can check that each return
		// clears its input.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		EditText name = main.get().findViewById(R.id.name);
		Bundle b = person("张三", ZHANG, "110101");
		b.putString("verifyPeopleResult", "认证通过");
		// Round 0 leaves through ShowSuccessActivity.outApp; round 1 leaves through
		// RepresentationsActivity, first pressing back and then calling gotoMain.
		for (int round = 0; round < 2; round++) {
			name.setText("张三");
			// Paused and stopped as though covered by the next screen.
			main.pause().stop();
			Activity screen;
			if (round == 0) {
				ShowSuccessActivity s = Robolectric.buildActivity(ShowSuccessActivity.class, new Intent().putExtras(b)).setup().get();
				s.outApp(null);
				screen = s;
			} else {
				RepresentationsActivity r = Robolectric.buildActivity(RepresentationsActivity.class).setup().get();
				// A single back press only shows the warning toast and leaves the screen open.
				r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
				r.gotoMain(null);
				screen = r;
			}
			main.restart().resume();
			assertTrue(screen.isFinishing() && !main.get().isFinishing());
			// Text typed before leaving must be empty again after the return.
			assertEquals("", name.getText().toString());
		}
		ShowSuccessActivity s = Robolectric.buildActivity(ShowSuccessActivity.class, new Intent().putExtras(b)).setup().get();
		// close finishes this screen and MainActivity together.
		s.close(null);
		assertTrue(s.isFinishing() && main.get().isFinishing());
	}

	/** Result mapping: poor photo quality stays here; unknown ID, no photo on file; an ID the server refuses leads back to MainActivity. */
	@Test
	public void resultsMapToTheirTexts() {
		Bundle blurred = person("张三", ZHANG, "110101");
		// A blank 8×8 image as p2 is under the server's 16-pixel minimum, which gives the photo
		// quality result.
		blurred.putString("p2", ImageUtil.compress(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		submit(blurred);
		waitForDialog("照片质量不合格");
		ok();
		// No dialog is left open and no new screen is started, so the user stays on the result
		// screen.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		assertNull(nextStarted());
		// An ID the server does not know maps to 库无; a person with no photo on file maps to 无照片.
		assertEquals("库无", verify(person("张三", "110101199001011237", "110101")).getStringExtra("verifyPeopleResult"));
		assertEquals("无照片", verify(person("钱七", "110101196002140520", "110101")).getStringExtra("verifyPeopleResult"));
		// The changed last digit no longer matches the ID's check character, so the server refuses
		// it; after ok the app returns to MainActivity.
		submit(person("张三", "110101195003071234", "110101"));
		waitForDialog("证件信息不正确");
		ok();
		assertEquals(MainActivity.class.getName(), name(nextStarted()));
	}

	/**
	 * Builds and sets up ResultActivity from the bundle and clicks submit; the answer arrives
	 * later, so callers wait with await or a dialog helper.
	 */
	ResultActivity submit(Bundle b) {
		ResultActivity a = Robolectric.buildActivity(ResultActivity.class, new Intent().putExtras(b)).setup().get();
		a.findViewById(R.id.result_submit).performClick();
		return a;
	}

	/**
	 * Polls until an activity start is recorded and returns that intent, kept in next so it is
	 * read only once.
	 */
	Intent await() {
		waitFor(() -> (next = nextStarted()) != null);
		return next;
	}

	Intent verify(Bundle b) {
		submit(b);
		return await();
	}

	/**
	 * Throws a NullPointerException if the intent has no component.
	 */
	static String name(Intent i) {
		return i.getComponent().getClassName();
	}

	/**
	 * -1 is DialogInterface.BUTTON_POSITIVE; idling the looper runs whatever the click posted.
	 */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Assumes the view is an ImageView holding a BitmapDrawable; any other view or drawable throws
	 * ClassCastException.
	 */
	static Bitmap shown(Activity a, int id) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}
}
