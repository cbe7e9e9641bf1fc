/*
 * Drives music and sound calls through JNILib under Robolectric and checks what the engine is
 * told. Music uses a MediaPlayer held in JNILib.music_player. Sounds go through SoundPool, whose
 * load completion arrives on the main looper.
 */
package com.alnetia.tf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AudioTest extends EngineTest {
	@Before
	public void tracksLastOneSecond() {
		// The device's player under Robolectric knows a track's length only from the test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void theEndOfTheCurrentTrackReachesTheEngine() throws Exception {
		launch();
		JNILib.music_load("hit.wav");
		JNILib.music_set_volume(0.5f);
		JNILib.music_play();
		// Idling 1500 ms passes the 1000 ms track length set above, so the completion listener
		// fires once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(Arrays.asList("musicFinished"), calls());
	}

	@Test
	public void aReplacedOrStoppedTrackIsReleasedAndReportsNothing() throws Exception {
		launch();
		JNILib.music_load("hit.wav");
		MediaPlayer replaced = JNILib.music_player;
		JNILib.music_load("hit.wav");
		// END is the state of a released player, so loading again releases the previous one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(replaced).getState());
		// Firing completion on the released player must not reach the engine.
		shadowOf(replaced).invokeCompletionListener();
		assertEquals(Collections.emptyList(), calls());

		MediaPlayer stopped = JNILib.music_player;
		JNILib.music_stop();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());
		// With no player left, each of these calls does nothing and does not throw.
		JNILib.music_play();
		JNILib.music_pause();
		JNILib.music_unpause();
		JNILib.music_set_volume(1);
		assertNull(JNILib.music_player);
	}

	@Test
	public void aSoundLoadsWithoutItsDirectoryIsReportedAndPlays() throws Exception {
		launch();
		int id = JNILib.sound_load("sounds/hit.wav");
		assertNotEquals(0, id);
		// The load report is posted to the main looper, so it appears only after the looper runs.
		runMainLooper();
		assertEquals(Arrays.asList("soundLoaded " + id), calls());
		int stream = JNILib.sound_play(id, 1, true, 1);
		assertNotEquals(0, stream);
		JNILib.sound_stop(stream);
		JNILib.sound_unload(id);
	}

	@Test
	public void aMissingSoundGivesZeroAndIsNotReported() throws Exception {
		launch();
		// A file that cannot be opened gives id 0, and no report is queued.
		assertEquals(0, JNILib.sound_load("sounds/missing.wav"));
		runMainLooper();
		assertEquals(Collections.emptyList(), calls());
	}
}
