package com.alnetia.tf;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the device's sound decoder, which Robolectric does not have: a load from a
 * FileDescriptor gets a new sound id, and the load is reported done (status 0) to the pool's
 * OnLoadCompleteListener on the main looper, after load has returned the id, as on a device.
 * Registered for the tests and the start in robolectric.properties.
 */
@Implements(SoundPool.class)
public class ShadowDeviceSoundPool extends ShadowSoundPool {
	@RealObject
	private SoundPool pool;
	private final AtomicInteger next_id = new AtomicInteger(1);
	private SoundPool.OnLoadCompleteListener load_listener;

	@Override
	@Implementation
	protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
		super.setOnLoadCompleteListener(listener);
		load_listener = listener;
	}

	@Implementation
	protected int load(FileDescriptor fd, long offset, long length, int priority) {
		// Never reads the descriptor: offset, length and priority are ignored and every load
		// reports status 0, while Android's SoundPool decodes the given byte range.
		final int id = next_id.getAndIncrement();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (load_listener != null)
					load_listener.onLoadComplete(pool, id, 0);
			}
		});
		return id;
	}
}
