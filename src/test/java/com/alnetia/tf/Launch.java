/*
 * Runs the app once from launch to destroy, calling the renderer callbacks in the order the GL
 * thread would. A tap and a back key are queued and then drained on the next frame.
 */
package com.alnetia.tf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.alnetia.cluster_master.JNIActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: `mvn -q test -Dtest=Launch`. Android's part is Robolectric's; this plays the GL
 * thread's part, which Robolectric does not run. The engine stand-in prints what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() {
		ActivityController<JNIActivity> controller = Robolectric.buildActivity(JNIActivity.class).setup();
		TfActivity activity = controller.get();
		JNIView view = activity.mView;

		// The callbacks come in the order GLSurfaceView uses: create, size, then frames.
		view.onSurfaceCreated(null, null);
		view.onSurfaceChanged(null, 480, 800);
		view.onDrawFrame(null);

		long now = SystemClock.uptimeMillis();
		// The simple obtain gives a single pointer with id 0, at the centre of the 480x800
		// surface.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 240, 400, 0));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The first frame delivers the queued tap and back key; the second has nothing queued and
		// only steps.
		view.onDrawFrame(null);
		view.onDrawFrame(null);

		controller.pause().stop().destroy();
	}
}
