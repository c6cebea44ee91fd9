package com.example.si_aosclient_sys.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.Surface;

/**
 * 摄像头预览方向和照片方向
 */
public class CameraHelper {
	private static final CameraHelper instance = new CameraHelper();

	public static CameraHelper getInstance() {
		return instance;
	}

	private static Camera.CameraInfo info(int cameraType) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraType, info);
		return info;
	}

	/** 按摄像头安装方向和屏幕方向设置预览方向 */
	public void bindCamera(Activity activity, int cameraType, Camera camera) {
		Camera.CameraInfo info = info(cameraType);
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			result = (360 - (info.orientation + degrees) % 360) % 360;
		else
			result = (info.orientation - degrees + 360) % 360;
		camera.setDisplayOrientation(result);
	}

	/** 把照片按摄像头安装方向转正 */
	public Bitmap processPhoto(int cameraType, Bitmap photo) {
		return ImageUtil.rotateBitmap(info(cameraType).orientation, photo);
	}
}
