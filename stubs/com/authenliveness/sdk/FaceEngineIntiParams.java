// Stand-in for the liveness engine's settings: holds what the caller sets.
package com.authenliveness.sdk;

import java.io.InputStream;
import java.util.List;

public class FaceEngineIntiParams {
	String key;
	int width, height, cameraType;
	float[] faceRect;
	int[] timeController;
	InputStream[] modelInput;
	List<Integer> actionList;

	public void setKey(String key) { this.key = key; }
	public void setWidth(int width) { this.width = width; }
	public void setHeight(int height) { this.height = height; }
	public void setFaceRect(float[] faceRect) { this.faceRect = faceRect; }
	public void setTimeController(int[] timeController) { this.timeController = timeController; }
	public void setModelInput(InputStream[] modelInput) { this.modelInput = modelInput; }
	public void setCameraType(int cameraType) { this.cameraType = cameraType; }
	public void setActionList(List<Integer> actionList) { this.actionList = actionList; }
}
