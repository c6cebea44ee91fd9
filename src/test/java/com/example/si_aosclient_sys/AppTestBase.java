package com.example.si_aosclient_sys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.example.si_aosclient_sys.net.ApiClient;
import com.example.si_aosclient_sys.net.AppConfig;
import com.example.si_aosclient_sys.util.PreferenceHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/** Tests against the API stand-in: one server per class, the app pointed at it by its setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ApiServer server;
	protected Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAppAtServer() {
		app = RuntimeEnvironment.getApplication();
		PreferenceHelper.getInstance(app).putString(ApiClient.SERVER_KEY, server.url());
		AppConfig.clear();
	}

	/** Runs the main looper until the condition holds (requests answer on other threads). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	protected static void waitForDialog(String message) {
		waitFor(() -> message.equals(dialogMessage()));
	}

	/** The texts of these views, joined by spaces. */
	protected static String texts(Activity a, int... ids) {
		StringJoiner j = new StringJoiner(" ");
		for (int id : ids)
			j.add(((TextView) a.findViewById(id)).getText());
		return j.toString();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}
}
