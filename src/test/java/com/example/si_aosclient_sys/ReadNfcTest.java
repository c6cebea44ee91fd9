/*
 * Tests reading an ID card over NFC. card() builds an android.nfc.Tag whose service is a dynamic
 * proxy answering READ BINARY commands from a byte array. The main test drives MainActivity's NFC
 * button, ReadNFCActivity's hint pager and card reads, and the result handed back to MainActivity.
 * Robolectric neither launches started activities nor delivers their results, so each step builds
 * the next activity from the recorded intent and passes results with receiveResult. readOnMain
 * gathers, across every transceive, whether any call ran on the main looper.
 */
package com.example.si_aosclient_sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.si_aosclient_sys.activity.MainActivity;
import com.example.si_aosclient_sys.activity.ReadNFCActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class ReadNfcTest extends AppTestBase {

	/**
	 * Written on whichever thread calls transceive and read by the test thread, hence volatile.
	 * The |= keeps it true once any call has come from the main looper.
	 */
	static volatile boolean readOnMain;

	/** The card: answers READ BINARY (00 B0 offHi offLo len) from its record, status byte last; no record: taken away. */
	static Tag card(byte[] record) {
		// The proxy handles transceive itself. Every other INfcTag method answers true, 0 or null
		// by its return type, so calls such as connect see success.
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
				new Class<?>[] { INfcTag.class }, (proxy, m, args) -> {
					if (m.getName().equals("transceive")) {
						readOnMain |= Looper.myLooper() == Looper.getMainLooper();
						// A null record makes every transceive report the tag as lost.
						if (record == null)
							return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
						byte[] apdu = (byte[]) args[1];
						// The offset is APDU bytes 2 and 3, high byte first, capped at the record
						// length; byte 4 is the length asked for. Example: a 100-byte record with
						// 00 B0 00 20 10 gives off 32, and copyOfRange(32, 49) returns 17 bytes.
						int off = Math.min(record.length, (apdu[2] & 0xff) << 8 | apdu[3] & 0xff);
						byte[] reply = Arrays.copyOfRange(record, off, Math.min(record.length, off + apdu[4]) + 1);
						// The extra slot becomes the status byte 0x90, so the data part holds
						// exactly the bytes asked for. A read starting at the end gets a lone
						// 0x90, because copyOfRange pads with one zero byte that is then replaced.
						reply[reply.length - 1] = (byte) 0x90;
						return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, reply);
					}
					return m.getReturnType() == boolean.class ? (Object) true : m.getReturnType() == int.class ? 0 : null;
				});
		Bundle extras = new Bundle();
		// NfcB reads its application data and protocol info from these two extras, so the Tag can
		// be opened as NFC-B.
		extras.putByteArray("appdata", new byte[4]);
		extras.putByteArray("protinfo", new byte[3]);
		// The Tag gets four ID bytes, NFC_B as its only technology, service handle 1 and the proxy
		// as its tag service.
		Tag tag = new Tag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.NFC_B }, new Bundle[] { extras }, 1, 0,
				service);
		// Robolectric's BasicTagTechnology shadow connects without marking the Tag as the real connect() does.
		tag.setConnectedTechnology(TagTechnology.NFC_B);
		return tag;
	}

	/** A phone without NFC is told so (its own test: the app's NfcManager keeps the adapter it found first). */
	@Test
	public void phoneWithoutNfcIsTold() {
		// No NFC hardware is declared in this test, which is why toNFC answers with the dialog.
		Robolectric.buildActivity(MainActivity.class).setup().get().toNFC(null);
		assertEquals("您的手机不支持NFC", dialogMessage());
	}

	/** J15: NFC off, then a card read in ReadNFCActivity fills and locks MainActivity's fields. */
	@Test
	public void cardReadFillsAndLocksMainFields() throws Exception {
		// The adapter shadow and the package manager are both set to report NFC before
		// MainActivity is built, so toNFC gets past the no-NFC branch.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the adapter still disabled, toNFC shows the open hint and a toast instead of
		// starting the reader.
		main.toNFC(null);
		View openHint = main.findViewById(R.id.nfc_open_hint);
		assertEquals(View.VISIBLE, openHint.getVisibility());
		assertEquals("请打开NFC", ShadowToast.getTextOfLatestToast());
		main.closeNfcOpenHint(null);
		assertEquals(View.GONE, openHint.getVisibility());

		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		// Once the adapter is enabled, toNFC starts ReadNFCActivity for a result with request code
		// 1001; the start is recorded, not launched.
		main.toNFC(null);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1001, started.requestCode);

		// The controller is kept because card discoveries reach the reader as new intents through
		// it.
		ActivityController<ReadNFCActivity> controller = Robolectric.buildActivity(ReadNFCActivity.class,
				started.intent).setup();
		ReadNFCActivity reader = controller.get();
		ViewPager pager = reader.findViewById(R.id.nfc_hint_viewPager);
		// Moving to the second of the two pages switches the first dot's bitmap to the viewpager2
		// drawable.
		pager.setCurrentItem(1);
		Bitmap dot1 = ((BitmapDrawable) ((ImageView) reader.findViewById(R.id.nfc_hint_viewpager_img1)).getDrawable()).getBitmap();
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(R.drawable.viewpager2, shadowOf(dot1).getCreatedFromResId());
		((CheckBox) reader.findViewById(R.id.nfc_hint_flag)).setChecked(true);
		// Closing the hint with its checkbox ticked hides it. The choice persists: the fresh
		// reader built at the end starts with the hint gone.
		reader.closeUseHint(null);
		assertEquals(View.GONE, reader.findViewById(R.id.nfc_hint).getVisibility());

		ByteArrayOutputStream record = new ByteArrayOutputStream();
		// The name is padded with spaces to 15 characters, then written as UTF-16LE like the
		// 18-character ID, and a JPEG photo follows. The name takes bytes 0 to 29, the ID bytes 30
		// to 65, and the photo starts at 66.
		record.write(String.format("%-15s", "张三").getBytes("UTF-16LE"));
		record.write("11010519491231002X".getBytes("UTF-16LE"));
		Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, record);
		// What the system sends to the foreground dispatch's pending intent when a card comes near.
		Intent discovered = new Intent(shadowOf(shadowOf(NfcAdapter.getDefaultAdapter(reader)).getIntent())
				.getSavedIntent()).setAction(NfcAdapter.ACTION_TECH_DISCOVERED);
		// a card taken away too soon is told, and the next card is read, off the main thread
		controller.newIntent(new Intent(discovered).putExtra(NfcAdapter.EXTRA_TAG, card(null)));
		// The first card has no record, so its read fails. The test waits for the reader's
		// readReady field to turn true, then for the lost-tag toast.
		waitFor(() -> ReflectionHelpers.<Boolean>getField(controller.get(), "readReady"));
		waitForToast("Tag was lost.");
		// discovered is reused with its EXTRA_TAG replaced by a card that carries the record.
		controller.newIntent(discovered.putExtra(NfcAdapter.EXTRA_TAG, card(record.toByteArray())));
		ImageView photo = reader.findViewById(R.id.nfc_img);
		waitFor(() -> photo.getDrawable() != null); // set last
		// False here means no transceive ran on the main looper.
		assertFalse(readOnMain);
		assertEquals("姓名：张三", ((TextView) reader.findViewById(R.id.nfc_name)).getText().toString());
		assertEquals("身份证号：11010519491231002X",
				((TextView) reader.findViewById(R.id.nfc_idnum)).getText().toString());

		// back sets the reader's result. That result is passed by hand, with the original request,
		// to MainActivity's result handling.
		reader.back(null);
		shadowOf(main).receiveResult(started.intent, shadowOf(reader).getResultCode(),
				shadowOf(reader).getResultIntent());
		EditText name = main.findViewById(R.id.name), idnum = main.findViewById(R.id.idnum);
		assertEquals("张三", name.getText().toString());
		assertEquals("11010519491231002X", idnum.getText().toString());
		// Both fields hold the card's values and are disabled.
		assertFalse(name.isEnabled() || idnum.isEnabled());
		Bundle info = ReflectionHelpers.getField(main, "infoBundle");
		// The photo string the reader returned as img is kept in MainActivity's infoBundle as pic.
		assertEquals(shadowOf(reader).getResultIntent().getStringExtra("img"), info.getString("pic"));
		assertNotNull(info.getString("pic"));

		reader = Robolectric.buildActivity(ReadNFCActivity.class).setup().get();
		assertEquals(View.GONE, reader.findViewById(R.id.nfc_hint).getVisibility());
	}
}
