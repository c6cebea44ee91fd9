// Stand-in for the liveness engine's result: tips code and the frames kept per action.
package com.authenliveness.sdk;

import java.util.Map;

public class Anti_SpoofingResult {
	private final int tipsCode;
	private final Map<String, byte[]> imageMap;

	Anti_SpoofingResult(int tipsCode, Map<String, byte[]> imageMap) {
		this.tipsCode = tipsCode;
		this.imageMap = imageMap;
	}

	public int getTipsCode() { return tipsCode; }

	public Map<String, byte[]> getImageMap() { return imageMap; }
}
