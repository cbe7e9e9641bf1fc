/*
 * Base for the Robolectric tests. Each test starts with the log file deleted. launch() deletes it
 * again after setup, so calls() returns only what the test itself caused. The file is kept between
 * tests only by its path.
 */
package com.alnetia.tf;

import android.os.Looper;

import com.alnetia.cluster_master.JNIActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: starts the app as Android does, and reads what the engine stand-in received
 * during a test from the file that JNI_LOG names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTest {
	/**
	 * If JNI_LOG is unset, getenv gives null and new File(null) throws NullPointerException when
	 * the class loads.
	 */
	private static final File LOG = new File(System.getenv("JNI_LOG"));

	@Before
	public void forgetEarlierCalls() {
		forget();
	}

	static void forget() {
		// Deleting is enough, since calls() treats a missing file as no calls.
		LOG.delete();
	}

	/** Starts JNIActivity and forgets what the engine received on the way. */
	static ActivityController<JNIActivity> launch() {
		ActivityController<JNIActivity> controller = Robolectric.buildActivity(JNIActivity.class).setup();
		// Placed after setup, this drops the init and lifecycle calls of the launch itself.
		forget();
		return controller;
	}

	/** The calls the engine received since the test began, without the "jni: " prefix. */
	static List<String> calls() throws IOException {
		List<String> lines = new ArrayList<String>();
		if (LOG.exists())
			for (String line : Files.readAllLines(LOG.toPath()))
				lines.add(line.substring("jni: ".length()));
		return lines;
	}

	static void runMainLooper() {
		// Runs the tasks already posted to the main looper, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
