// Stand-in for the liveness engine's interface.
package com.authenliveness.sdk;

import android.content.Context;

public interface b {
	void init(Context context, FaceEngineIntiParams params);

	void prepare(byte[] frame, int width, int height);

	void startAction(byte[] frame, int width, int height);

	void stop();

	void destroy();

	void registListener(a_2 listener);

	void unRegistListener(a_2 listener);
}
