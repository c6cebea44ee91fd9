// Stand-in for the liveness engine: a plain replacement, no face analysis. Each action of the
// list is announced when it starts and when it is done, progress is reported per frame, and the
// check ends with 110 when the frames changed during the action against the prepared frame, or
// with 102 when they stayed the same.
package com.authenliveness.sdk;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceProductionIndustory {
	static final int PASSED = 110, NOT_PASSED = 102;

	public static b createFaceProduction(int type) {
		return new Engine();
	}

	static class Engine implements b {
		private final List<a_2> listeners = new ArrayList<>();
		private List<Integer> actions = new ArrayList<>();
		private final Map<String, byte[]> images = new HashMap<>();
		private byte[] reference;
		private int framesPerAction = 10, actionIndex, frame;
		private boolean moved, running;

		public void init(Context context, FaceEngineIntiParams params) {
			if (params.modelInput != null)
				for (InputStream in : params.modelInput)
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			if (params.actionList != null)
				actions = new ArrayList<>(params.actionList);
			if (params.timeController != null && params.timeController.length > 0)
				framesPerAction = Math.max(1, params.timeController[0]);
			running = true;
		}

		public void prepare(byte[] data, int width, int height) {
			reference = data == null ? null : data.clone();
		}

		public void startAction(byte[] data, int width, int height) {
			if (!running || actionIndex >= actions.size())
				return;
			int action = actions.get(actionIndex);
			if (frame == 0)
				announce(action);
			frame++;
			if (reference != null && data != null && changed(reference, data))
				moved = true;
			for (a_2 l : new ArrayList<>(listeners))
				l.a(frame / (float) framesPerAction);
			if (frame < framesPerAction)
				return;
			images.put(String.valueOf(action), data);
			announce(action);
			if (!moved) {
				finish(NOT_PASSED);
				return;
			}
			actionIndex++;
			frame = 0;
			moved = false;
			reference = data == null ? null : data.clone();
			if (actionIndex >= actions.size())
				finish(PASSED);
		}

		/** The mean luminance difference of the two frames is over 2 of 255. */
		private static boolean changed(byte[] a, byte[] b) {
			int n = Math.min(a.length, b.length) * 2 / 3;
			if (n == 0)
				return false;
			long sum = 0;
			for (int i = 0; i < n; i++)
				sum += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
			return sum > 2L * n;
		}

		private void announce(int action) {
			for (a_2 l : new ArrayList<>(listeners))
				l.a(action);
		}

		private void finish(int code) {
			running = false;
			Anti_SpoofingResult result = new Anti_SpoofingResult(code, new HashMap<>(images));
			for (a_2 l : new ArrayList<>(listeners))
				l.a(result);
		}

		public void stop() {
			running = false;
		}

		public void destroy() {
			running = false;
			images.clear();
		}

		public void registListener(a_2 listener) {
			listeners.add(listener);
		}

		public void unRegistListener(a_2 listener) {
			listeners.remove(listener);
		}
	}
}
