/*
 * Plays the GL thread's part by calling the renderer callbacks directly, and checks the order of
 * what reaches the engine. Touches and keys wait in queues until a frame drains them. The tests
 * cover pointer ids, special keys, keys queued from another thread while frames send them, and
 * accelerometer readings turned by the display rotation.
 */
package com.alnetia.tf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.alnetia.cluster_master.JNIActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JNIViewTest extends EngineTest {
	/** A touch event; the first pointer has id 0, a second one id 5. */
	private static MotionEvent event(int action, float... xy) {
		// The arguments are x,y pairs, one per pointer; a trailing odd value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Index 0 gets id 0 and index 1 gets id 5, so a test can tell ids from indexes.
			properties[i].id = i * 5;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static boolean press(TfActivity activity, int key_code) {
		// Both events are always dispatched; the result is true only if both were consumed.
		boolean down = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key_code));
		boolean up = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key_code));
		return down && up;
	}

	@Test
	public void theFirstSurfaceStartsTheEngineAndEachFrameStepsIt() throws Exception {
		TfActivity activity = launch().get();
		activity.mView.onSurfaceCreated(null, null);
		activity.mView.onSurfaceChanged(null, 480, 800);
		activity.mView.onDrawFrame(null);
		String dir = activity.getApplication().getDir("files", Context.MODE_PRIVATE).toString();
		Locale locale = Locale.getDefault();
		// The first surface causes init and the directory and locale setup, then the resize sent
		// with a scale of 1.0, then one step per frame.
		assertEquals(Arrays.asList("init " + activity.getApplicationInfo().sourceDir,
				"setUserDocumentsDir " + dir, "setApplicationDocumentsDir " + dir,
				"setLocales " + locale.getLanguage() + " " + locale.getCountry(),
				"nativeResize 480 800 1.0", "step"), calls());
	}

	@Test
	public void aSurfaceCreatedAgainAfterAPauseDoesNotStartTheEngineAgain() throws Exception {
		ActivityController<JNIActivity> controller = launch();
		JNIView view = ((TfActivity) controller.get()).mView;
		view.onSurfaceCreated(null, null);
		// Forgetting here leaves only what the pause, the resume and the second surface send.
		forget();
		controller.pause().resume();
		view.onSurfaceCreated(null, null);
		assertEquals(Arrays.asList("onPause", "onResume"), calls());
	}

	@Test
	public void aTapReachesTheEngineOnTheNextFrame() throws Exception {
		TfActivity activity = launch().get();
		JNIView view = activity.mView;
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10, 20));
		// Touches wait in the queue, so nothing reaches the engine before a frame.
		assertEquals(Arrays.asList(), calls());
		view.onDrawFrame(null);
		// Code 0 is down and 1 is up, both with pointer id 0, and then the frame steps.
		assertEquals(Arrays.asList("touch 0 0 10.0 20.0", "touch 1 0 10.0 20.0", "step"), calls());
	}

	@Test
	public void eachFingerIsReportedByItsPointerIdAndOnlyOnce() throws Exception {
		TfActivity activity = launch().get();
		JNIView view = activity.mView;
		// This puts pointer index 1 in the action bits, so the pointer-down and pointer-up below
		// refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, 11, 21));
		view.onDrawFrame(null);
		view.onDrawFrame(null);
		// Traced: the down gives id 0, the pointer-down gives index 1 (id 5), the move gives both,
		// the pointer-up gives id 5, and the cancel gives id 0 with code 1. The second frame finds
		// the queue empty and only steps.
		assertEquals(Arrays.asList("touch 0 0 10.0 20.0", "touch 0 5 30.0 40.0", "touch 2 0 11.0 21.0",
				"touch 2 5 31.0 41.0", "touch 1 5 31.0 41.0", "touch 1 0 11.0 21.0", "step", "step"), calls());
	}

	@Test
	public void backMenuAndSearchReachTheEngineOnTheNextFrame() throws Exception {
		TfActivity activity = launch().get();
		assertTrue(press(activity, KeyEvent.KEYCODE_BACK));
		assertTrue(press(activity, KeyEvent.KEYCODE_MENU));
		assertTrue(press(activity, KeyEvent.KEYCODE_SEARCH));
		assertEquals(Arrays.asList(), calls());
		activity.mView.onDrawFrame(null);
		// Back is sent as -2, menu as -1 and search as -3, in the order pressed, before the step.
		assertEquals(Arrays.asList("keyPress -2", "keyPress -1", "keyPress -3", "step"), calls());
	}

	@Test
	public void keysQueuedWhileAFrameSendsThemAreEachSentOnce() throws Exception {
		TfActivity activity = launch().get();
		// The UI thread presses BACK while the GL thread sends the queued keys, as each frame does.
		Thread ui = new Thread(() -> {
			for (int i = 0; i < 1000; i++) {
				press(activity, KeyEvent.KEYCODE_BACK);
				Thread.yield();
			}
		});
		ui.start();
		while (ui.isAlive())
			JNILib.send_keypresses();
		// One more send after the thread ends delivers any keys queued after the loop's last send.
		JNILib.send_keypresses();
		assertEquals(1000, Collections.frequency(calls(), "keyPress -2"));
	}

	@Test
	public void homeIsConsumedWithNothingSentAndOtherKeysGoToAndroid() throws Exception {
		TfActivity activity = launch().get();
		// Home is consumed but queues nothing, and A is left to Android, so the frame only steps.
		assertTrue(press(activity, KeyEvent.KEYCODE_HOME));
		assertFalse(press(activity, KeyEvent.KEYCODE_A));
		activity.mView.onDrawFrame(null);
		assertEquals(Arrays.asList("step"), calls());
	}

	@Test
	public void readingsAreTurnedByTheDisplayRotationWhileResumed() throws Exception {
		// With the display at 90 degrees, the reading (1, 0, 9.5) should arrive as (0, 1, 9.5); x
		// and y are swapped and z is unchanged.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ActivityController<JNIActivity> controller = launch();
		SensorEventListener listener = ((TfActivity) controller.get()).myAccelerometerListener;

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 1, 0, 9.5f }).build());
		String[] reading = calls().get(0).split(" ");
		assertEquals("accelerometer", reading[0]);
		assertEquals(0, Float.parseFloat(reading[1]), 1e-6);
		assertEquals(1, Float.parseFloat(reading[2]), 1e-6);
		assertEquals(9.5f, Float.parseFloat(reading[3]), 1e-6);

		controller.pause();
		// Pausing unregisters the listener, so readings stop until a resume.
		assertFalse(shadowOf(sensors).hasListener(listener));
	}
}
