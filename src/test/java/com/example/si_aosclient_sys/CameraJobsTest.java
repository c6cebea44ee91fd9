package com.example.si_aosclient_sys;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.si_aosclient_sys.activity.CustomCameraActivity;
import com.example.si_aosclient_sys.activity.HintActivity;
import com.example.si_aosclient_sys.activity.LiveActivity;
import com.example.si_aosclient_sys.activity.ResultActivity;
import com.example.si_aosclient_sys.activity.SupplementInfoActivity;
import com.example.si_aosclient_sys.util.ImageUtil;
import com.example.si_aosclient_sys.util.SoundPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest extends AppTestBase {

	/** J10: a face that moves passes (110); ResultActivity gets the three photos. */
	@Test
	public void movingFacePassesToResult() {
		runLiveness(true);
		Intent result = nextStarted();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
		int[] grey = { 5, 191, 214 }; // frames 1, 9 and 10 of the action (luminance 20, 180, 200)
		for (int i = 0; i < 3; i++) {
			ImageView view = screen.findViewById(new int[] { R.id.p1, R.id.p2, R.id.p3 }[i]);
			Bitmap photo = ((BitmapDrawable) view.getDrawable()).getBitmap();
			assertEquals(640, photo.getWidth());
			assertEquals(480, photo.getHeight());
			int pixel = photo.getPixel(320, 240);
			for (int channel : new int[] { Color.red(pixel), Color.green(pixel), Color.blue(pixel) })
				assertEquals(grey[i], channel, 6);
		}
		assertNull(dialogMessage());
	}

	/** J10: frames that don't change fail (102) and SupplementInfoActivity shows the reason. */
	@Test
	public void stillFaceShowsTheReason() {
		runLiveness(false);
		waitForDialog("验证不通过");
		assertNull(nextStarted());
	}

	/** Drives supplement -> hint -> live -> back as the framework would; the test is the camera. */
	private void runLiveness(boolean moving) {
		SupplementInfoActivity info = startSupplement();
		Intent toHint = shadowOf(info).getNextStartedActivityForResult().intent;
		HintActivity hint = Robolectric.buildActivity(HintActivity.class, toHint).setup().get();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
		Intent toLive = shadowOf(hint).getNextStartedActivityForResult().intent;
		assertEquals(0, toLive.getIntExtra("cameraType", -1));

		ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, toLive).setup();
		LiveActivity live = controller.get();
		SoundPool pool = ReflectionHelpers.getField(SoundPlayer.getInstance(app), "pool");
		shadowOf(pool).clearPlayed();
		live.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
		Camera camera = ReflectionHelpers.getField(live, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128); // grey: only the luminance changes
		for (int i = 0; i < 10; i++)
			shadowOf(camera).invokePreviewCallback(frame.clone());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
		for (int i = 1; i < 30 && !live.isFinishing(); i++) {
			Arrays.fill(frame, 0, 640 * 480, (byte) (moving ? i * 20 : 0));
			shadowOf(camera).invokePreviewCallback(frame.clone());
		}
		assertTrue(live.isFinishing());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
		assertEquals("请张闭嘴", ((TextView) live.findViewById(R.id.order)).getText().toString());
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.openclosemouth));

		shadowOf(hint).receiveResult(toLive, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
		assertTrue(hint.isFinishing());
		assertEquals(1200, shadowOf(hint).getResultCode());
		shadowOf(app).clearNextStartedActivities();
		shadowOf(info).receiveResult(toHint, 1200, shadowOf(hint).getResultIntent());
	}

	/** J10 across a pause and a stop: the preview comes back, and each start sets up one action and waits its own 3 s. */
	@Test
	public void livenessSurvivesPauseAndStop() {
		ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class,
				new Intent().putExtra("cameraType", 0)).setup();
		LiveActivity live = controller.get();
		live.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
		controller.pause().resume();
		assertTrue(shadowOf(ReflectionHelpers.<Camera>getField(live, "camera")).isPreviewing());
		Runnable tenFrames = () -> {
			for (int i = 0; i < 10; i++)
				shadowOf(ReflectionHelpers.<Camera>getField(live, "camera")).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		};
		tenFrames.run();
		controller.pause().stop().restart().resume();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertFalse(ReflectionHelpers.<Boolean>getField(live, "detecting"));
		tenFrames.run();
		assertEquals(Arrays.asList(115), LiveActivity.actionList);
	}

	/** A pass that lacks a photo is refused there, not sent on. */
	@Test
	public void passWithoutAllPhotosIsRefused() {
		SupplementInfoActivity info = startSupplement();
		Intent toHint = shadowOf(info).getNextStartedActivityForResult().intent;
		shadowOf(app).clearNextStartedActivities();
		shadowOf(info).receiveResult(toHint, 1200, new Intent().putExtra("result", 110).putExtra("p1", "x"));
		waitForDialog("验证失败");
		assertNull(nextStarted());
	}

	/** SupplementInfoActivity with a person's entries, opening HintActivity as its submit does. */
	private SupplementInfoActivity startSupplement() {
		Intent start = new Intent(app, SupplementInfoActivity.class).putExtra("si_name", "张三")
				.putExtra("si_idnum", "110101195003071235").putExtra("si_sitype", "1");
		SupplementInfoActivity info = Robolectric.buildActivity(SupplementInfoActivity.class, start).setup().get();
		HintActivity.cameraType = 0; // the back camera, as submit sets it from the radio group
		info.startActivityForResult(new Intent(info, HintActivity.class), 30);
		return info;
	}

	/** J16: take a picture, retake, take again and keep it: result 1000 with the upright photo. */
	@Test
	@Config(shadows = PictureCamera.class)
	public void customCameraReturnsThePhoto() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		CustomCameraActivity cam = Robolectric.buildActivity(CustomCameraActivity.class,
				new Intent().putExtra("cameraType", 0)).setup().get();
		SurfaceHolder holder = ((SurfaceView) cam.findViewById(R.id.surfaceView)).getHolder();
		cam.surfaceCreated(holder);
		cam.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
		Camera camera = ReflectionHelpers.getField(cam, "camera");
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		View shown = cam.findViewById(R.id.show_img);

		cam.findViewById(R.id.pz).performClick();
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertFalse(shadowOf(camera).isPreviewing());
		cam.findViewById(R.id.no).performClick();
		assertEquals(View.GONE, shown.getVisibility());
		assertTrue(shadowOf(camera).isPreviewing());

		cam.findViewById(R.id.pz).performClick();
		cam.findViewById(R.id.yes).performClick();
		assertEquals(1000, shadowOf(cam).getResultCode());
		Bitmap photo = ImageUtil.decodeBitmap(shadowOf(cam).getResultIntent().getStringExtra("photo"));
		assertNotNull(photo);
		assertEquals(480, photo.getWidth());
		// the picture's red left half is on top once turned upright
		assertTrue(Color.red(photo.getPixel(240, 100)) > 200);
		assertTrue(Color.red(photo.getPixel(240, 540)) < 50);
	}

	/** J16: a camera that can't be opened closes the screen with a word instead of crashing. */
	@Test
	@Config(shadows = BusyCamera.class)
	public void busyCameraClosesTheScreen() {
		CustomCameraActivity cam = Robolectric.buildActivity(CustomCameraActivity.class).setup().get();
		SurfaceHolder holder = ((SurfaceView) cam.findViewById(R.id.surfaceView)).getHolder();
		cam.surfaceCreated(holder);
		cam.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
		assertTrue(cam.isFinishing());
		assertEquals("无法打开摄像头", ShadowToast.getTextOfLatestToast());
	}

	/** Another app holds the camera. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/** The camera hands over a landscape JPEG whose left half is red. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.BLUE);
			for (int x = 0; x < 320; x++)
				for (int y = 0; y < 480; y++)
					picture.setPixel(x, y, Color.RED);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}
}
