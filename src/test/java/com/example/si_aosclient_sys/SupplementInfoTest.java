/*
 * Tests SupplementInfoActivity, opened by open() with name, ID, insurance type and data_from
 * extras. Address levels and the unit are chosen in AddressActivity and UnitListActivity. pick()
 * clicks a field, builds the picker from the recorded request, clicks the named entry and hands
 * the result back, because Robolectric neither launches started activities nor returns their
 * results. Saved preferences prefill the form, so saved() sets up state before a test opens the
 * activity. Tests then submit and check the toast, dialog, stored data or started HintActivity.
 */
package com.example.si_aosclient_sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.si_aosclient_sys.activity.AddressActivity;
import com.example.si_aosclient_sys.activity.HintActivity;
import com.example.si_aosclient_sys.activity.SupplementInfoActivity;
import com.example.si_aosclient_sys.activity.UnitListActivity;
import com.example.si_aosclient_sys.net.AppConfig;
import com.example.si_aosclient_sys.util.AdDownloadTask;
import com.example.si_aosclient_sys.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SupplementInfoTest extends AppTestBase {
	private static final String ID = "110101198001010018";
	/**
	 * The five address fields from province down to residents committee. text(s, LEVELS) joins
	 * their texts, so an empty level adds nothing.
	 */
	private static final int[] LEVELS = { R.id.province, R.id.city, R.id.district, R.id.street, R.id.residents_committee };
	/**
	 * The latest picker and the request that started it, kept so handBack can finish a pick the
	 * picker did not end by itself.
	 */
	private Activity picker;
	private Intent request;

	private SupplementInfoActivity open(String name, String id, String type, String dataFrom) {
		Intent intent = new Intent(app, SupplementInfoActivity.class).putExtra("si_name", name).putExtra("si_idnum", id)
				.putExtra("si_sitype", type).putExtra("data_from", dataFrom);
		return Robolectric.buildActivity(SupplementInfoActivity.class, intent).setup().get();
	}

	/** Clicks the view, loads the picker it started, clicks the entry, hands back a result; the names listed. */
	private Set<String> pick(SupplementInfoActivity s, int view, String name) {
		// unit_click leads to UnitListActivity and its unit_item list; any other view leads to
		// AddressActivity and its item list.
		boolean unit = view == R.id.unit_click;
		Class<? extends Activity> cls = unit ? UnitListActivity.class : AddressActivity.class;
		s.findViewById(view).performClick();
		request = shadowOf(s).getNextStartedActivityForResult().intent;
		picker = Robolectric.buildActivity(cls, request).setup().get();
		ListView lv = picker.findViewById(unit ? R.id.unit_item : R.id.item);
		// The list's adapter is set only once loading is done, so entries are read after it
		// appears.
		waitFor(() -> lv.getAdapter() != null);
		Set<String> names = new HashSet<>();
		for (int i = 0; i < lv.getCount(); i++) {
			String t = text(lv.getAdapter().getView(i, null, lv));
			// Only the first entry with the name is clicked, because add returns false for a name
			// already seen; all distinct names are returned.
			if (names.add(t) && t.equals(name))
				shadowOf(lv).performItemClick(i);
		}
		// A picker that finished after the click has its result handed back at once. One still
		// open, as with 其他, is left for the caller.
		if (picker.isFinishing())
			handBack(s);
		return names;
	}

	private void handBack(SupplementInfoActivity s) {
		// The stored request matches the result to its start; the picker's result code and intent
		// go to the activity's result handling.
		shadowOf(s).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static String text(Activity a, int... ids) {
		String t = "";
		for (int id : ids)
			t += text(a.findViewById(id));
		return t;
	}

	private void saved(String... keyValues) {
		// Arguments come in key, value pairs, each written to the app's preferences.
		for (int i = 0; i < keyValues.length; i += 2)
			PreferenceHelper.getInstance(app).putString(keyValues[i], keyValues[i + 1]);
	}

	/** J7: each level lists the children of the level picked above it; the current address has its own picker. */
	@Test
	public void regionsArePickedLevelByLevel() {
		SupplementInfoActivity s = open("孙八", ID, "3", "0");
		assertEquals(Set.of("北京市", "天津市"), pick(s, R.id.province, "北京市"));
		pick(s, R.id.city, "市辖区");
		assertEquals(Set.of("东城区", "西城区"), pick(s, R.id.district, "东城区"));
		pick(s, R.id.street, "东华门街道");
		pick(s, R.id.residents_committee, "多福巷社区");
		assertEquals("北京市市辖区东城区东华门街道多福巷社区", text(s, LEVELS));

		// radio_2 switches on the current-address picker. Its province is separate: picking 天津市
		// there leaves the province field at 北京市.
		s.findViewById(R.id.radio_2).performClick();
		pick(s, R.id.domestic_province, "天津市");
		assertEquals("天津市北京市", text(s, R.id.domestic_province, R.id.province));
	}

	/** A pick clears the levels below it (fields and ids); with data_from 1 the pickers stay locked. */
	@Test
	public void pickClearsTheLevelsBelowAndDataFromServerLocks() {
		// The saved values prefill the city, district, street and committee texts and the province
		// and city ids. No province name is saved, so that field starts empty.
		saved("si_provinceId", "110000", "si_city", "市辖区", "si_cityId", "110100", "si_district", "东城区",
				"si_street", "东华门街道", "si_committee", "多福巷社区");
		SupplementInfoActivity s = open("孙八", ID, "3", "0");
		// Picking a district keeps the city above it but empties street and committee; picking a
		// province empties every level below it.
		pick(s, R.id.district, "西城区");
		assertEquals("市辖区西城区", text(s, LEVELS));
		pick(s, R.id.province, "天津市");
		assertEquals("天津市", text(s, LEVELS));
		// The cleared city is now the first missing field the submit reports.
		s.findViewById(R.id.submit_to_camera).performClick();
		assertEquals("请选择市", ShadowToast.getTextOfLatestToast());

		// With data_from 1 every level field is disabled, and clicking them starts no picker.
		s = open("孙八", ID, "3", "1");
		for (int id : LEVELS) {
			assertFalse(s.findViewById(id).isEnabled());
			s.findViewById(id).performClick();
		}
		assertNull(shadowOf(s).getNextStartedActivityForResult());
	}

	/** J8: the district's units of the insurance type; a pick, or 其他 and a typed name; FAIL and none shown. */
	@Test
	public void unitIsPickedOrTypedIn() {
		SupplementInfoActivity s = open("孙八", ID, "1", "0");
		// Before a district is chosen, the unit field only shows a toast.
		s.findViewById(R.id.unit_click).performClick();
		assertEquals("请先选择区县", ShadowToast.getTextOfLatestToast());
		pick(s, R.id.province, "北京市");
		pick(s, R.id.city, "市辖区");
		pick(s, R.id.district, "东城区");
		// The list holds the district's unit for type 1 and the entry 其他.
		assertEquals(Set.of("北京东华科技有限公司", "其他"), pick(s, R.id.unit_click, "北京东华科技有限公司"));
		assertEquals("北京东华科技有限公司", text(s, R.id.company));

		// Picking 其他 keeps the picker open, with the list hidden and an edit button shown. An
		// empty name gives a toast; a typed one is handed back.
		pick(s, R.id.unit_click, "其他");
		assertEquals(View.GONE, picker.findViewById(R.id.unit_item).getVisibility());
		View button = picker.findViewById(R.id.unit_edit_btn);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertEquals("请填写参保单位", ShadowToast.getTextOfLatestToast());
		((TextView) picker.findViewById(R.id.not_find_unit_text)).setText("东城小店");
		button.performClick();
		handBack(s);
		assertEquals("东城小店", text(s, R.id.company));

		// Opened without a district, the unit list fails to load. With district 110102 added to
		// the same intent, the server says the area is not open.
		Intent intent = new Intent(app, UnitListActivity.class).putExtra("insurancetype", "1");
		Robolectric.buildActivity(UnitListActivity.class, intent).setup();
		waitForDialog("参保单位拉取失败");
		Robolectric.buildActivity(UnitListActivity.class, intent.putExtra("district", "110102")).setup();
		waitForDialog("该地区尚未开通认证服务");
	}

	/** J9: sent, saved, the area's ads stored (the image was cached, the audio not), the position reported, HintActivity opened; a later start fills in. */
	@Test
	public void submitSavesLoadsAdsReportsLocationAndOpensHint() throws Exception {
		// The image is downloaded and recorded in adcheck before the activity opens.
		new AdDownloadTask("ad_110101.png").execute().get();
		PreferenceHelper.getInstance(app).putString("adcheck", "{\"png\":\"ad_110101.png\"}");
		// The location permission and a last known GPS fix give the app the position it reports.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(116.41);
		here.setLatitude(39.91);
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		SupplementInfoActivity s = open("孙八", ID, "1", "0");
		pick(s, R.id.province, "北京市");
		pick(s, R.id.city, "市辖区");
		pick(s, R.id.district, "东城区");
		((TextView) s.findViewById(R.id.mobile)).setText("138 0013 8000");
		s.findViewById(R.id.submit_to_camera).performClick();
		waitFor(() -> shadowOf(s).peekNextStartedActivityForResult() != null);
		var hint = shadowOf(s).getNextStartedActivityForResult();
		// Class name and request code are compared as one string, with request code 30.
		assertEquals(HintActivity.class.getName() + 30, hint.intent.getComponent().getClassName() + hint.requestCode);
		File ads = new File(Environment.getExternalStorageDirectory(), "examplead");
		// The files and the location are checked only after HintActivity was started. The test
		// waits until both files are non-empty and the server holds a location for the ID.
		waitFor(() -> new File(ads, "ad_110101.png").length() > 0 && new File(ads, "pass_110101.mp3").length() > 0
				&& server.location(ID) != null);
		assertTrue(AppConfig.hasAdMaterial);
		String saved = PreferenceHelper.getInstance(app).getString("adcheck");
		assertTrue(saved.contains("ad_110101.png") && saved.contains("pass_110101.mp3"));
		var at = server.location(ID);
		// The server record carries the latitude in its dimension field.
		assertEquals("116.41,39.91", at.getString("longitude") + "," + at.getString("dimension"));

		// A new start with data_from 0 refills province, city, district and mobile from what the
		// submit saved.
		SupplementInfoActivity later = open("孙八", ID, "1", "0");
		assertEquals("北京市市辖区东城区13800138000", text(later, R.id.province, R.id.city, R.id.district, R.id.mobile));
		// With siInfoLoaded set and data_from 1, those fields start empty.
		AppConfig.siInfoLoaded = true;
		assertEquals("", text(open("孙八", ID, "1", "1"), R.id.province, R.id.mobile));
	}

	/** The checks before sending, in their order, then the server's refusals no1..no5. */
	@Test
	public void submitChecksFieldsAndShowsRefusals() {
		// Each row is the expected toast followed by key, value pairs saved before that row's
		// open. Preferences persist through the loop, so every row adds the field the previous
		// toast asked for. For example, row three saves si_provinceId 110000, so the next missing
		// field is the city.
		String[][] checks = { { "姓名或身份证号为空" }, { "请选择省" }, { "请选择市", "si_provinceId", "110000" },
				{ "请选择区", "si_cityId", "110100" }, { "请输入手机号!", "si_districtId", "110101" },
				{ "请输入11位手机号!", "si_mobile", "1380013800" } };
		for (String[] c : checks) {
			saved(Arrays.copyOfRange(c, 1, c.length));
			// Only the first row opens with an empty name.
			open(c == checks[0] ? "" : "孙八", ID, "1", "0").findViewById(R.id.submit_to_camera).performClick();
			assertEquals(c[0], ShadowToast.getTextOfLatestToast());
		}
		// Each refusal is a district id, an ID number and the expected message. The mobile saved
		// from here on is 11 digits, so the submit gets past the local checks.
		String[][] refusals = { { "120102", ID, "参保地区不在系统备案" }, { "110102", ID, "该地区未到参保时间" },
				{ "120101", "120101198505050011", "您已完成该批次认证" }, { "120101", ID, "该地区为全信息认证，您不在认证范围内" },
				{ "120101", "120101195211050318", "该地区为全信息认证，您的姓名不正确" } };
		saved("si_mobile", "13800138000");
		for (String[] r : refusals) {
			saved("si_districtId", r[0]);
			SupplementInfoActivity s = open("孙八", r[1], "1", "0");
			s.findViewById(R.id.submit_to_camera).performClick();
			// The first refusal comes as a toast and the rest as dialogs; none starts an activity
			// for a result.
			if (r == refusals[0])
				waitForToast(r[2]);
			else
				waitForDialog(r[2]);
			assertNull(shadowOf(s).getNextStartedActivityForResult());
		}
	}
}
