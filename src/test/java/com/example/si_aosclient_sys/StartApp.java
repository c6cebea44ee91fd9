/*
 * Starts the API server and stores its URL in the app's preferences under ApiClient.SERVER_KEY. It
 * then walks from the launcher intent through each activity the app starts by itself, until no
 * start is pending. Finally it prints the visible texts of the screen reached and draws that
 * screen's decor view into target/screen.png.
 */
package com.example.si_aosclient_sys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.si_aosclient_sys.net.ApiClient;
import com.example.si_aosclient_sys.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import server.ApiServer;

/**
 * Starts the app: the API stand-in, the app pointed at it, the launcher activity and the screens
 * it opens by itself; prints the texts of the screen reached and writes target/screen.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start();
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The URL is stored before the first activity is built, so requests the app makes from
		// then on go to this server.
		PreferenceHelper.getInstance(app).putString(ApiClient.SERVER_KEY, server.url());
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		// Each pass builds the activity the last intent names and runs three seconds of
		// main-looper time so delayed starts fire. It then takes the next started intent. The loop
		// ends when nothing was started, leaving activity as the last screen.
		while (intent != null) {
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			intent = shadowOf(app).getNextStartedActivity();
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode makes the
		// draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.stop();
	}

	/**
	 * Walks the tree depth first and skips any view that is not VISIBLE, along with its whole
	 * subtree. It prints each non-empty TextView text, which also covers buttons and edit fields
	 * since they extend TextView.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
