// Stand-in for the liveness engine's listener: action announced, result, progress.
package com.authenliveness.sdk;

public interface a_2 {
	void a(int action);

	void a(Anti_SpoofingResult result);

	void a(float progress);
}
