/*
 * Bridges Android's GL callbacks and touch input to the native engine through JNILib. Touches
 * arrive on the UI thread, are copied into Touch records and queued in a list that both threads
 * lock. The GL thread drains that list at the start of each frame, then sends the queued keys and
 * steps the engine, so input reaches the engine in arrival order before the step that handles it.
 * A view calls init_lib at most once.
 */
package com.alnetia.tf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view and its own renderer: the GL thread starts the engine on the first surface,
 * tells it the surface size, and steps it each frame after passing on the queued input.
 */
class JNIView extends GLSurfaceView implements GLSurfaceView.Renderer {
	/** The APK path, passed on to native code for assets. */
	private String apk_path;
	/**
	 * Read and written only on the GL thread, and kept per view, so another JNIView would start
	 * the engine again.
	 */
	private boolean engine_started = false;

	/**
	 * Holds Touch objects queued by onTouchEvent until onDrawFrame drains them.
	 */
	private ArrayList<Touch> touches = new ArrayList<Touch>();

	public JNIView(Context context, ApplicationInfo appInfo) {
		super(context);
		apk_path = appInfo.sourceDir;
		// This starts the GL thread that calls the callbacks below, so apk_path must already be
		// set, since onSurfaceCreated reads it.
		setRenderer(this);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A surface created again after a pause does not start the engine a second time.
		if (!engine_started) {
			Log.d("tf", "JNIView.onSurfaceCreated: starting the engine with " + apk_path);
			engine_started = true;
			JNILib.init_lib(apk_path);
		}
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
		Log.d("tf", "JNIView.onSurfaceChanged " + w + "x" + h);
		JNILib.resize(w, h);
	}

	public void onDrawFrame(GL10 gl) {
		// Sending under the lock keeps add_touch waiting until the drain ends, so a touch queued
		// meanwhile is never cleared unsent.
		synchronized (touches) {
			for (Touch t : touches)
				JNILib.touch(t.code, t.touch_number, t.x, t.y);
			touches.clear();
		}
		JNILib.send_keypresses();
		JNILib.step();
	}

	private void add_touch(int code, MotionEvent event, int index) {
		Touch t = new Touch();
		t.code = code;
		// The pointer id, not the index, so a finger keeps its number while others go down and up:
		// a second finger at index 1 may have id 5.
		t.touch_number = event.getPointerId(index);
		t.x = event.getX(index);
		t.y = event.getY(index);
		synchronized (touches) {
			touches.add(t);
		}
	}

	/**
	 * Codes: 0 for a finger down, 1 for a finger up or a cancel, 2 for a move of each pointer.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			add_touch(0, event, event.getActionIndex());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			add_touch(1, event, event.getActionIndex());
			break;
		case MotionEvent.ACTION_MOVE:
			// A move carries every pointer's position, so one code-2 record is queued for each
			// pointer.
			for (int i = 0; i < event.getPointerCount(); i++)
				add_touch(2, event, i);
			break;
		}
		// Every event is consumed, even actions not listed above, which queue nothing.
		return true;
	}
}
