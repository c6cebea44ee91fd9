/*
 * Drives MainActivity in Robolectric against the server from AppTestBase. Each test builds the
 * activity with main(), types a name and ID and picks an insurance type with fill(), then clicks
 * submit or history. It then checks the toast, dialog or started intent that follows. Robolectric
 * only records started activities, so waitStarted takes the next recorded intent, and a test that
 * needs the next screen builds it from that intent. The field main is shared by the helpers and
 * replaced on each main() call, so main() has to run before fill or submit.
 */
package com.example.si_aosclient_sys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;
import com.example.si_aosclient_sys.activity.*;
import com.example.si_aosclient_sys.net.AppConfig;
import com.example.si_aosclient_sys.update.UpdateChecker;
import com.example.si_aosclient_sys.util.ImageUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

public class MainScreenTest extends AppTestBase {
	/**
	 * Two ID numbers used across the tests: ZHANG with 张三 and type 1 reaches
	 * SupplementInfoActivity; QIAN with 钱七 and type 2 reaches InfoShowActivity and also has a
	 * history record.
	 */
	static final String ZHANG = "110101195003071235", QIAN = "110101196002140520";
	MainActivity main;

	MainActivity main() {
		// The phone-state permission is granted before the activity is built, so any phone-state
		// read it makes during or after setup is allowed; the first test relies on the device ID
		// read that way.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		return main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	void fill(String name, String id, int type) {
		((EditText) main.findViewById(R.id.name)).setText(name);
		((EditText) main.findViewById(R.id.idnum)).setText(id);
		((Spinner) main.findViewById(R.id.selectsi_type)).setSelection(type);
		// Idling runs whatever the text changes and spinner selection posted. Resetting the toasts
		// afterwards means a following waitForToast sees only toasts raised by the next click.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowToast.reset();
	}

	void submit(String name, String id, int type) {
		fill(name, id, type);
		main.findViewById(R.id.btn_submit).performClick();
	}

	Intent waitStarted(Class<?> c) {
		Intent[] i = new Intent[1];
		// The one-element array lets the lambda store the intent it takes. Each poll consumes one
		// recorded start, so an earlier unrelated start would fail the class check below.
		waitFor(() -> (i[0] = nextStarted()) != null);
		assertEquals(c.getName(), i[0].getComponent().getClassName());
		return i[0];
	}

	/** J3: a registered person goes on with the server's data; the phone's data reaches the server, encrypted. */
	@Test
	public void submitOpensSupplementWithServerData() {
		main();
		// The device ID set here is the key under which the server keeps the phone's data, looked
		// up further down.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
		submit("张三", ZHANG, 1);
		Intent i = waitStarted(SupplementInfoActivity.class);
		assertEquals("北京东华科技有限公司", i.getStringExtra("si_company"));
		assertEquals("东城区", i.getStringExtra("si_district"));
		assertEquals("企业职工养老保险", i.getStringExtra("insurancetypeCH"));
		assertTrue(AppConfig.siInfoLoaded);
		waitFor(() -> server.phoneInfo("860000000000001") != null);
		JSONObject info = server.phoneInfo("860000000000001");
		// The name the server got is non-empty but does not contain the plain name, and the ID
		// below differs from the plain ID; that is how the test checks both arrived encrypted.
		assertFalse(info.getString("user_name").isEmpty() || info.getString("user_name").contains("张三"));
		assertNotEquals(ZHANG, info.getString("user_idnum"));
	}

	/** J3: other name, other type, blacklisted ID refused; a type unlike the last verification warned once. */
	@Test
	public void serverRefusesOrWarns() {
		main();
		// The refusals come in this order: wrong name for ZHANG, wrong type for ZHANG, then a
		// blacklisted ID. The nextStarted check after them shows none of them opened another
		// screen.
		submit("李四", ZHANG, 1);
		waitForDialog("您的姓名不正确");
		submit("张三", ZHANG, 2);
		waitForDialog("您的参保险种不正确");
		submit("赵六", "110101194901230010", 1);
		waitForDialog("该身份信息存在被冒用的可能，请到社保部门现场认证。");
		assertNull(nextStarted());
		submit("孙八", "11010219500101003X", 2);
		waitForDialog("您本次选择的参保险种与上次认证的险种不一致，请确认无误再进行认证！");
		// After the mismatch warning is confirmed, the same submit reaches SupplementInfoActivity
		// with the district 西城区.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		submit("孙八", "11010219500101003X", 2);
		assertEquals("西城区", waitStarted(SupplementInfoActivity.class).getStringExtra("si_district"));
	}

	/** J3: the checks before anything is sent. */
	@Test
	public void idNameTypeAndAgeChecks() {
		main();
		// The submits below walk through the checks in order: an empty field, a 17-character ID, a
		// special character in the name, the ID format, the ID check character, the type and the
		// age.
		submit("", ZHANG, 1);
		waitForToast("请输入姓名身份证号");
		submit("张三", "11010119500307123", 1);
		waitForToast("请输18位身份证号");
		submit("张三!", ZHANG, 1);
		waitForToast("姓名不允许输入特殊字符");
		// A lowercase x and an X that is not the last character are both refused as a bad format.
		for (String id : new String[] { "11010219500101003x", "1101011950030712X5" }) {
			submit("张三", id, 1);
			waitForToast("身份证号格式不正确");
		}
		// This ID differs from ZHANG only in its last character. It shows the idnum_error view
		// instead of a toast, and the next submit, with a valid ID, hides it again.
		submit("张三", "110101195003071236", 1);
		assertTrue(main.findViewById(R.id.idnum_error).isShown());
		// Type 0 is the spinner's first entry, which the app answers with a dialog asking for a
		// type.
		submit("张三", ZHANG, 0);
		assertFalse(main.findViewById(R.id.idnum_error).isShown());
		waitForDialog("请选择参保险种");
		submit("小明", "110101200001010010", 3);
		waitForDialog("您的年龄不在认证范围内");
		// None of the refusals in this test started a screen.
		assertNull(nextStarted());
	}

	/** J3: four inconsistent results today stop the submit; on a new day the count starts again. */
	@Test
	public void dailyLimitResetsOnANewDay() {
		// The daily record is written before main(), so the limit check sees four inconsistent
		// results dated today.
		ImageUtil.saveDailyRecord("{\"differ\":\"4\",\"date\":\"" + ImageUtil.today() + "\"}");
		main();
		submit("张三", ZHANG, 1);
		waitForToast("您今日不一致次数已达到上限，请明天再验证");
		// The same count dated yesterday lets the submit through. The stored record then holds
		// today's date and a count of zero, with its keys in the order shown.
		ImageUtil.saveDailyRecord("{\"differ\":\"4\",\"date\":\"" + LocalDate.now().minusDays(1) + "\"}");
		main();
		submit("张三", ZHANG, 1);
		waitStarted(SupplementInfoActivity.class);
		assertEquals("{\"date\":\"" + ImageUtil.today() + "\",\"differ\":\"0\"}", ImageUtil.loadDailyRecord());
	}

	/** J4: the last record, or none. */
	@Test
	public void historyShowsLastRecordOrNone() {
		main();
		// The history button is clicked with no type selected; ZHANG gets the no-record toast,
		// while QIAN opens HistoricalRecordsActivity.
		fill("张三", ZHANG, 0);
		main.findViewById(R.id.btn_check_result).performClick();
		waitForToast("暂无记录");
		fill("钱七", QIAN, 0);
		main.findViewById(R.id.btn_check_result).performClick();
		// The recorded intent is fed to a new HistoricalRecordsActivity. The four view texts are
		// then compared as one string, separated by spaces.
		HistoricalRecordsActivity h = Robolectric.buildActivity(HistoricalRecordsActivity.class,
				waitStarted(HistoricalRecordsActivity.class)).setup().get();
		assertEquals("无照片 机关事业养老保险 北京市市辖区东城区 SN0000000001", texts(h, R.id.h_result,
				R.id.h_si_type, R.id.h_si_area, R.id.h_sn));
		// The time shown begins with the date three days before today.
		assertTrue(texts(h, R.id.h_time).startsWith(LocalDate.now().minusDays(3).toString()));
	}

	/** J5: a newer version on the server brings the notice with a download; else nothing. */
	@Test
	public void updateNoticeWhenServerIsNewer() {
		main();
		// Advancing the main looper one second lets delayed work posted during setup run, which
		// the update notice needs here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> dialogMessage() != null && dialogMessage().startsWith(main.getString(R.string.soft_update_info1)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the notice starts an intent whose data is the server's APK URL.
		assertEquals(server.url() + "/download/app.apk", nextStarted().getDataString());
		// Raising the installed versionCode to 2 makes fetch return an empty string, so no notice
		// is due.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		assertEquals("", new UpdateChecker(main).fetch());
	}

	/** J6: a verification in the last month is shown; next goes on, cancel closes. */
	@Test
	public void lastVerificationShownThenNextOrCancel() {
		main();
		submit("钱七", QIAN, 2);
		Intent i = waitStarted(InfoShowActivity.class);
		InfoShowActivity s = Robolectric.buildActivity(InfoShowActivity.class, i).setup().get();
		assertEquals("钱七 110101196002140520 北京市市辖区东城区", texts(s, R.id.info_show_name,
				R.id.info_show_idnum, R.id.info_show_area));
		assertTrue(texts(s, R.id.info_show_time).startsWith(LocalDate.now().minusDays(3).toString()));
		// next and cancel are click handlers called directly with a null view. next starts
		// SupplementInfoActivity and finishes the screen.
		s.next(null);
		assertEquals(SupplementInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(s.isFinishing());
		// A second InfoShowActivity is built from the same intent because the first one is already
		// finishing.
		s = Robolectric.buildActivity(InfoShowActivity.class, i).setup().get();
		s.cancel(null);
		assertTrue(s.isFinishing());
	}
}
