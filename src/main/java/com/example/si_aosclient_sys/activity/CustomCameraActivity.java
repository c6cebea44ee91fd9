/*
 * Runs a camera preview, takes one photo, lets the user accept or retake it, and returns the
 * accepted photo compressed in the result. onCreate reads the camera id and screen size and keeps
 * the screen awake. surfaceCreated opens the camera and starts the preview, surfaceChanged
 * restarts it, and surfaceDestroyed releases it. The previewing flag ties these steps together:
 * captrue fires only while it is true, the picture callback clears it, and the retake button sets
 * it again. Finishing cancels the screen wake lock taken in onCreate.
 */
package com.example.si_aosclient_sys.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cbsr.utils.WakeLockUtil;
import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.util.CameraHelper;
import com.example.si_aosclient_sys.util.ImageUtil;

import java.io.IOException;

public class CustomCameraActivity extends AbstractActivity implements
		SurfaceHolder.Callback {
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;// 定义系统所用的照相机
	/**
	 * Camera id given to Camera.open and CameraHelper; it is 0 when the intent carries no
	 * cameraType.
	 */
	private int cameraType = 0;

	private Button takeButton;
	private RelativeLayout showImgLayout;
	private ImageView cameraImg;
	/**
	 * These stay -1 until onCreate reads the display, which happens before any surface callback
	 * uses them for sizing.
	 */
	private int screenWidth = -1, screenHeight = -1;
	private Bitmap photo;
	private ImageView imgShow;
	private boolean previewing = false;

	/**
	 * Any failure, such as the camera being busy, yields null, which surfaceCreated answers by
	 * showing a message and finishing.
	 */
	private Camera openCamera(int type) {
		Camera camera = null;
		try {
			camera = Camera.open(type);
		} catch (Exception e) {
		}
		return camera;
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// Clearing the field makes later calls do nothing and makes surfaceChanged return
			// early.
			camera = null;
		}
	}

	private void configureCamera(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		// 设置拍照时加快对焦速度
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode("continuous-picture");

		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels, screenHeight = dm.heightPixels;
		parameters.setPreviewSize(640, 480);
		parameters.setPictureSize(640, 480);
		camera.setParameters(parameters);
		camera.cancelAutoFocus();
		Camera.Size size = this.camera.getParameters().getPreviewSize();
		// Width and height are crossed because the 640x480 preview is shown upright. On a
		// 1080x1920 screen scaleX is 1080/480 = 2.25 and scaleY is 1920/640 = 3.0, so the smaller
		// value, 2.25, gives a 1080x1440 view that keeps the aspect ratio.
		float scaleX = this.screenWidth * 1.0f / size.height;
		float scaleY = this.screenHeight * 1.0f / size.width;
		float scaleRate = Math.min(scaleX, scaleY);
		float realX = size.height * scaleRate;
		float realY = size.width * scaleRate;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int) realX, (int) realY);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		surfaceView.setLayoutParams(layoutParams);
		// The photo review image gets the same size and position as the preview.
		imgShow.setLayoutParams(layoutParams);
	}

	private void startCameraPreview(Camera camera, SurfaceHolder holder) {// 开始预览
		try {
			configureCamera(camera);
			camera.setPreviewDisplay(holder);
			CameraHelper.getInstance().bindCamera(this, cameraType, camera);
			camera.startPreview();
			previewing = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void captrue(View view) {
		// Ignores taps while no preview runs, for example while a taken photo is on show.
		if (previewing)
			camera.takePicture(new  Camera.ShutterCallback() {
				@Override
				public void onShutter() {
				}
			}, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					// Cleared first so further taps do nothing until the user retakes.
					previewing=false;
					CustomCameraActivity.this.camera.stopPreview();
					Bitmap bm = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					photo=CameraHelper.getInstance().processPhoto(cameraType, bm);
					DisplayMetrics dm = getResources().getDisplayMetrics();
					int screenWidth = dm.widthPixels, screenHeight = dm.heightPixels;
					photo = Bitmap.createScaledBitmap(photo, 480,640, true);
					cameraImg.setImageBitmap(photo);
					showImgLayout.setVisibility(View.VISIBLE);
					takeButton.setVisibility(View.GONE);
					if (!bm.isRecycled()) {
						// The decoded original is recycled after processPhoto and scaling have
						// used it.
						bm.recycle();
					}
				}
			});
	}

	@Override
	public void finish() {
		super.finish();
		WakeLockUtil.getInstance().cancleCreenWake();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_custom_camera);
		cameraType = this.getIntent().getIntExtra("cameraType", 0);
		surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);
		cameraImg = (ImageView) this.findViewById(R.id.camera_img);
		takeButton = (Button) this.findViewById(R.id.pz);
		showImgLayout = (RelativeLayout) this.findViewById(R.id.show_img);
		imgShow = (ImageView) this.findViewById(R.id.img_show);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		WakeLockUtil.getInstance().keepCreenWake(this);
	}

	public void pz(View view) {
		switch (view.getId()) {
		case R.id.yes:
			Intent intent = new Intent();
			// Returns the compressed photo under result code 1000.
			intent.putExtra("photo", ImageUtil.compress(photo));
			this.setResult(1000,intent);
			finish();
			break;

		case R.id.no:
			// Retake restarts the stopped preview and swaps the review layout back for the shutter
			// button.
			previewing = true;
			camera.startPreview();
			showImgLayout.setVisibility(View.GONE);
			takeButton.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

	}

	/**
	 * SurfaceHolder被修改的时候回调
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (camera == null)
			return;
		// The preview must be stopped before it is reconfigured and pointed at the changed
		// surface.
		camera.stopPreview();
		startCameraPreview(camera, holder);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = openCamera(cameraType);
		if (camera == null) {// 摄像头被占用或不可用
			showToast("无法打开摄像头");
			finish();
			return;
		}
		startCameraPreview(camera, holder);
	}

	/**
	 * 销毁Surface
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

}
