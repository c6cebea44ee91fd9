package com.example.si_aosclient_sys.util;

import java.util.HashMap;

/**
 * 活体检测的摄像头类型、结果码和图片
 */
public class OrientationHelper {
	private static final OrientationHelper instance = new OrientationHelper();
	private int cameraType;
	private int tipsCode;
	private HashMap imageMap = new HashMap();

	public static OrientationHelper getInstance() {
		return instance;
	}

	public void setCameraType(int cameraType) {
		this.cameraType = cameraType;
	}

	/** 摄像头类型：0后置，1前置 */
	public int getOrientation() {
		return cameraType;
	}

	public void setTipsCode(int tipsCode) {
		this.tipsCode = tipsCode;
	}

	public void setImageMap(HashMap imageMap) {
		this.imageMap = imageMap;
	}

	public HashMap getImageMap() {
		return imageMap;
	}
}
