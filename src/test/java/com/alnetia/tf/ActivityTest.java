/*
 * Checks that launching JNIActivity wires the shared layout, handlers and activity into JNILib and
 * WebNode, and which lifecycle callbacks reach the engine. It also covers configuration changes,
 * URL opening, moving the task to the back, the framerate value and product registration. Log
 * output under the "tf" tag is read through ShadowLog. Engine calls are read back with calls().
 */
package com.alnetia.tf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.widget.RelativeLayout;

import com.alnetia.cluster_master.JNIActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivityTest extends EngineTest {
	/**
	 * True only if a message under the "tf" tag is exactly equal to the given text. A message that
	 * merely contains it does not count.
	 */
	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("tf"))
			if (item.msg.equals(message))
				return true;
		return false;
	}

	@Test
	public void launchSharesTheViewTreeAndLifecycleReachesTheEngine() throws Exception {
		// Reset before launch, so the expected calls below do not depend on what an earlier test
		// left in this static flag.
		TfActivity.has_initialized_completely = false;
		ActivityController<JNIActivity> controller = Robolectric.buildActivity(JNIActivity.class).setup();
		TfActivity activity = controller.get();
		// The game view must be the root layout's first child, and WebNode must add its pages to
		// this same layout.
		RelativeLayout root = (RelativeLayout) JNILib.root;
		assertSame(activity.mView, root.getChildAt(0));
		assertSame(root, WebNode.view_group);
		assertSame(activity.main_handler, JNILib.main_handler);
		assertSame(activity.main_handler, WebNode.main_handler);
		assertSame(activity, WebNode.activity);

		controller.pause().stop().restart().resume().pause().stop().destroy();
		// The first resume sends nothing, a later one does.
		assertEquals(Arrays.asList("onStart", "onPause", "onStop", "onRestart", "onStart", "onResume",
				"onPause", "onStop", "onDestroy"), calls());
	}

	@Test
	public void callbacksOfAnActivityNoLongerMainAreOnlyLogged() throws Exception {
		ActivityController<JNIActivity> first = Robolectric.buildActivity(JNIActivity.class).setup();
		// A second launch makes a new activity the main one. After that, the first activity's
		// callbacks must send nothing.
		launch();
		first.pause().resume().pause().stop().destroy();
		assertEquals(Collections.emptyList(), calls());
	}

	@Test
	public void rotationAndLocaleChangesAreLoggedWithoutRecreatingTheActivity() {
		ActivityController<JNIActivity> controller = launch();
		TfActivity activity = controller.get();
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		config.setLocale(Locale.FRANCE);
		controller.configurationChange(config);
		// The same instance after the change shows the activity handled it itself instead of being
		// recreated.
		assertSame(activity, controller.get());
		assertTrue(logged("Orientation is now " + Configuration.ORIENTATION_LANDSCAPE));
		assertTrue(logged("Language code is fr"));
		assertTrue(logged("Country code is FR"));
	}

	@Test
	public void openUrlStartsAViewIntentInANewTask() {
		launch();
		JNILib.open_url("http://localhost/news");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://localhost/news"), intent.getData());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void deactivateTaskMovesTheTaskToTheBack() {
		TfActivity activity = launch().get();
		JNILib.system_deactivate_task();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void framerateIsZeroUntilSetThenWhatWasSet() {
		// Zero here relies on no earlier call in this test having set the framerate.
		assertEquals(0, JNILib.get_framerate());
		JNILib.set_framerate(30);
		assertEquals(30, JNILib.get_framerate());
	}

	@Test
	public void productRegistrationIsOnlyLogged() throws Exception {
		// Called statically without a launch; only log lines result, and the engine gets nothing.
		TfActivity.iapRegisterProductConsumable("coins");
		TfActivity.iapRegisterProductNonconsumable("full_game");
		assertTrue(logged("iapRegisterProductConsumable coins"));
		assertTrue(logged("iapRegisterProductNonconsumable full_game"));
		assertEquals(Collections.emptyList(), calls());
	}
}
