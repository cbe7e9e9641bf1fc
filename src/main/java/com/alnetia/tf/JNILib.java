/*
 * Bridges the Android side and the native library "jni": it declares the native entry points and
 * offers static helpers for key input, sound effects, music, a soft keyboard, URLs and task
 * control. Key presses are queued by add_keypress and handed to native code in order by
 * send_keypresses. Effects share one SoundPool whose load-complete callback reports successful
 * loads back to native code, while music uses a single MediaPlayer that is replaced on each
 * music_load. The static fields app, root and main_handler must be set, as TfActivity.onCreate
 * does, before the asset, keyboard or URL helpers run. Keyboard views are built and removed only
 * inside runnables posted to main_handler.
 */
package com.alnetia.tf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class JNILib implements MediaPlayer.OnCompletionListener, SoundPool.OnLoadCompleteListener { 
	static {
		// Runs when the class is initialized, so the library is loaded before any native method
		// here can be called.
		System.loadLibrary("jni");
	}
	
    /**
     * Native callbacks that report music completion, queued keys, finished sound loads, screen
     * size, locale and storage paths.
     */
    private static native void musicFinished();
    private static native void keyPress(int keyCode);
    private static native void soundLoaded(int soundId);
    public static native void touch(int event_type, int touch_number, float x, float y);
    public static native void accelerometer(float ax, float ay, float az);
    private static native void nativeResize(int w, int h, float density);
    private static native void setLocales(String language, String country);
    private static native void setUserDocumentsDir(String user_documents_dir);
    private static native void setApplicationDocumentsDir(String application_documents_dir);

	
    /**
     * TfActivity calls these from its matching lifecycle callbacks, but only for its current
     * main_activity.
     */
    public static native void onStart();
    public static native void onRestart();
    public static native void onDestroy();
    public static native void onResume();
    public static native void onPause();
    public static native void onStop();
    
	/**
	 * init_lib calls this first, before it passes storage paths and locales.
	 */
	public static native void init(String apk_path);

	public static native void step();
	
	/**
	 * One pool is shared by all effects and allows at most 40 streams at once on the music stream;
	 * the listener is a throwaway JNILib instance used only for its callback.
	 */
	private static SoundPool sounds = new SoundPool(40, AudioManager.STREAM_MUSIC, 0);
	static { sounds.setOnLoadCompleteListener(new JNILib()); }
	
	// Public objects
	public static Context context;
	/**
	 * Used by init_lib, the asset loaders, the keyboard and open_url.
	 */
	public static Application app;
	/**
	 * Parent layout that receives the off-screen EditText.
	 */
	public static ViewGroup root; 
	/**
	 * Posts view work onto the thread that owns root.
	 */
	public static Handler main_handler;
    /**
     * Kept by resize alongside the size sent to native code.
     */
    public static int screen_width;
    public static int screen_height;

	/**
	 * Holds KeyPress objects; it is touched only inside the two synchronized methods, which share
	 * the class lock.
	 */
	static ArrayList key_presses = new ArrayList();

	public static synchronized void add_keypress(int kc) {
		KeyPress kp = new KeyPress();
		kp.key_code = kc;
		key_presses.add(kp);
	}
	/**
	 * Delivers codes in arrival order and then empties the queue; the lock is held during the
	 * native calls, so add_keypress waits until the flush is done.
	 */
	public static synchronized void send_keypresses() {
		for(int i = 0; i < key_presses.size(); i++) {
			KeyPress kp = (KeyPress) key_presses.get(i);
			JNILib.keyPress(kp.key_code);
		}
		key_presses.clear();
	}
	
	/**
	 * SoundPool uses status 0 for success; on any other status the failure is only logged and
	 * native code is never told about that id.
	 */
	public void onLoadComplete (SoundPool pool, int sound, int status) {
		Log.d("tf", "Sound status " + status + " for sound id " + sound + ".");
		if (status == 0)
			JNILib.soundLoaded(sound);
	}
	
	/**
	 * Null until music_load runs and again after music_stop.
	 */
	public static MediaPlayer  music_player = null;

	/**
	 * Both documents paths are set to the same private "files" directory, which getDir creates if
	 * it is missing.
	 */
	public static void init_lib(String apk_path) { 
		Log.d("tf", "JNILib.init_lib");
		JNILib.init(apk_path);
		File dir = app.getDir("files", Context.MODE_PRIVATE);
		JNILib.setUserDocumentsDir(dir.toString());
		JNILib.setApplicationDocumentsDir(dir.toString());
		Locale l = Locale.getDefault();
		Log.d("tf", "country " + l.getCountry());
		Log.d("tf", "language " + l.getLanguage());
		setLocales(l.getLanguage(), l.getCountry());
		
	}
	
	/**
	 * The density stays 1 if the metrics lookup throws, for example while app is still null.
	 */
	public static void resize(int new_screen_width, int new_screen_height) {
		float display_density = 1;
		try { 
			display_density = app.getResources().getDisplayMetrics().density;
			Log.e("tf", "Got a display size density of " + display_density);
		}
		catch (Exception e) { 
			Log.e("tf", "Trying to acquire display metrics: " + e.toString());
		}
		screen_width = new_screen_width;
		screen_height = new_screen_height;
		JNILib.nativeResize(screen_width, screen_height, display_density);
	}
	
	/** Called when the current music is finished. */
	public void onCompletion(MediaPlayer mp) {
		// Completion from a player that has since been replaced is ignored.
		if (mp == music_player)
			musicFinished();
	}

	/**
	 * Any current player is stopped and released first. On IOException the error is only
	 * logged and music_player keeps the new, unprepared player.
	 */
	public static void music_load(String sound) {
		if (music_player != null) 
			JNILib.music_stop();

		music_player = new MediaPlayer();
		
		Log.d("tf", "music_load " + sound);
		AssetManager am = app.getAssets();
		try {
			// The asset path is used unchanged here, unlike sound_load, which drops the first path
			// component.
			AssetFileDescriptor afd = am.openFd(sound);
			try {
				music_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally {
				// The descriptor is closed even if setDataSource throws.
				afd.close();
			}
			music_player.setOnCompletionListener(new JNILib());
			// Synchronous prepare, so the player is ready for music_play when this returns without
			// error.
			music_player.prepare();
		}
		
		catch (IOException e) {
			Log.e("tf", "music_player error: " + e.toString());
		}
	}
	
	/**
	 * Does nothing when no player is loaded.
	 */
	public static void music_play() {
		if (music_player != null) {
			music_player.start();
		}
	}
	
	public static void music_pause() {
		if (music_player != null) {
			Log.d("tf", "music pause.");
			music_player.pause();
		}
	}
	
	public static void music_unpause() {
		if (music_player != null) {
			Log.d("tf", "music unpause.");
			music_player.start();
		}
	}
	
	/**
	 * A released player cannot be reused, so the field is cleared and the other music_* calls do
	 * nothing until the next music_load.
	 */
	public static void music_stop() {
		if (music_player != null) {
			Log.d("tf", "music stop.");
			music_player.stop();
			music_player.release();
			music_player = null;
		}
	}
	
	/**
	 * The same volume is applied to the left and right channels.
	 */
	public static void music_set_volume(float volume) {
		if (music_player != null) {
			music_player.setVolume(volume, volume);
		}
	}
		
	/**
	 * Returns a SoundPool sound id, or 0 on any exception; loading completes later and is reported
	 * through onLoadComplete. For example "sfx/click.ogg" opens "click.ogg", and a name without
	 * '/' gives indexOf -1, so substring(0) keeps it whole.
	 */
	public static int  sound_load(String sound) {
		int  res;
		Log.d("sound_load", sound);
		
		AssetManager am = app.getAssets();
		try {
			// Strip the leading directory component
			String fname = sound.substring(sound.indexOf('/') + 1);
			AssetFileDescriptor afd = am.openFd(fname);
			try {
				res = JNILib.sounds.load(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), 1);
				Log.e("tf", "loaded sound " + res + " from file " + fname + " offset " + afd.getStartOffset() + " size " + afd.getLength());
			}
			finally {
				afd.close();
			}
		}
		
		catch (Exception e) {
			res = 0;
			Log.e("tf", "sound_load error: " + e.toString());
		}
		return res;
	}
	
	public static int  sound_play(int sound_id, float volume, boolean loop, float rate) {
		int  stream_id;
		// A loop value of -1 repeats forever and 0 plays once, at priority 0; the returned stream
		// id is what the stream methods below expect.
		stream_id = JNILib.sounds.play(sound_id, volume, volume, 0, loop ? -1 : 0 , rate);
		Log.e("tf", "sound_play stream id: " + stream_id + " of sound " + sound_id + " loops " + loop);
		return stream_id;
	}
	
	/**
	 * Stop, pause, resume, pitch, looping and volume act on stream ids from sound_play, while
	 * unload takes a sound id from sound_load.
	 */
	public static void  sound_stop(int stream_id) {
		Log.e("tf", "java: stopping stream id " + stream_id);
		JNILib.sounds.stop(stream_id);
	}
	
	public static void  sound_pause(int stream_id) {
		Log.d("tf", "java: pausing stream id " + stream_id);
		JNILib.sounds.pause(stream_id);
	}
	
	public static void  sound_unpause(int stream_id) {
		Log.d("tf", "java: unpausing stream id " + stream_id);
		JNILib.sounds.resume(stream_id);
	}
	
	public static void  sound_unload(int sound_id) {
		JNILib.sounds.unload(sound_id);
	}
	
	public static void sound_set_pitch(int stream_id, float pitch) {
		JNILib.sounds.setRate(stream_id, pitch);
	}
	
	public static void sound_set_looping(int stream_id, boolean loop) {
		Log.e("tf", "sound_set_looping " + stream_id + " to " + loop);
		// -1 means endless looping and 0 means no more repeats.
		JNILib.sounds.setLoop(stream_id, loop ? -1 : 0);
	}

	public static void sound_set_volume(int stream_id, float volume) {
		JNILib.sounds.setVolume(stream_id, volume, volume);
	}

	/**
	 * Non-null while the hidden field is attached to root; it is assigned and cleared only in
	 * runnables posted to main_handler.
	 */
	private static EditText the_keyboard;
	
	/**
	 * The outer check only avoids posting again once a field exists, because posts queued earlier
	 * are caught by the check inside the runnable.
	 */
	public static void keyboard_show() {
		if (the_keyboard == null) {
			Log.d("tf", "keyboard_show");
			main_handler.post(new Runnable() {
				public void run() {
					// A second keyboard_show posted before the first runnable ran finds the field built.
					if (the_keyboard != null)
						return;
					Log.d("tf", "Going to create a new EditText");
					EditText et = new EditText(app);
					et.setSingleLine();
					et.setImeOptions(EditorInfo.IME_ACTION_DONE);
					final EditText et_final = et;
					et.addTextChangedListener(new TextWatcher() {
						public void afterTextChanged(Editable editable) {
							Log.d("tf", "afterTextChanged");							
						}
						public void beforeTextChanged(CharSequence cs, int start, int before, int count) {
							Log.d("tf", "beforeTextChanged");
						}
						public void	onTextChanged (CharSequence s, int start, int before, int count) {
							Log.d("tf", "onTextChanged " + s + " " + start + " " + before + " " + count);
							String ss = s.toString();
							
							// A newline typed into the field ends input: native code gets the done
							// callback and the keyboard is hidden instead of the text being
							// forwarded. For example, Enter after "abc" gives start 3 and count 1
							// with '\n' at index 3.
							if (count > 0 && ss.charAt(start) == '\n') {
								Log.d("tf", "enter pressed!");
								JNILib.enterTextOnKeyboardDone();
								InputMethodManager in = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
								in.hideSoftInputFromWindow(et_final.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							}
							else {
								// Forwards the whole current text together with the change range
								// reported by the watcher.
								JNILib.enterTextOnKeyboard(ss, start, before, count);
							}
						}
					});
					et.setLongClickable(false);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					// Placed off-screen so only the soft keyboard is visible
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1000, 100);
					// A left margin of 10000 puts the 1000x100 field far past the right edge of
					// the screen.
					params.leftMargin = 10000;
					params.topMargin = 200;
					JNILib.root.addView(et, params);
					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							Log.d("tf", "UNKNOWN EDITOR ACTION" + actionId);
							// Returning false lets the default editor action handling run after
							// the done callback.
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								Log.d("tf", "keyboard done!");
								JNILib.enterTextOnKeyboardDone();
								InputMethodManager in = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
								in.hideSoftInputFromWindow(et_final.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							}
							return false;
						}
					});
					// The field takes focus before showSoftInput so that the input method attaches
					// to it.
					et.requestFocus();
					InputMethodManager in = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
					in.showSoftInput(et_final, InputMethodManager.SHOW_IMPLICIT);					
					the_keyboard = et;
					Log.w("tf", "Done creating EditText");
				}
			});
		}
	}
	
	/**
	 * Always posts, and clearing the field lets a later keyboard_show build a new one.
	 */
	public static void keyboard_hide() {
		Log.d("tf", "keyboard_hide");
		main_handler.post(new Runnable() {
			public void run() {
				JNILib.root.removeView(the_keyboard);
				the_keyboard = null;
			}
		});
	}
	
	public static void open_url(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		// Needed because the activity is started from the Application context rather than from an
		// Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(i);
	}
	
	/**
	 * Sends the whole task to the background without finishing the activity.
	 */
	public static void system_deactivate_task() {
		Log.d("tf", "Deactivating current activity.");
		if (TfActivity.main_activity != null)
			TfActivity.main_activity.moveTaskToBack(true);
	}
	
	/**
	 * Only stored and returned here, and 0 until set_framerate is called.
	 */
	private static int framerate = 0;
	public static void set_framerate(int fr) {
		Log.d("tf", "java: set_framerate " + fr);
		framerate = fr;
	}
	
	public static int get_framerate() {
		return framerate;
	}
	
    
	// Admob
	public static native void adAdmobLoadGood(int ad_number);
	public static native void adAdmobLoadBad(int ad_number);
	
	// Webnode 
	public static native void webNodeLoadUrl(int node_id, String url);
	public static native void webNodePageFinished(int node_id, String url);
	public static native void webNodeReceivedError(int node_id, String error_description);
	
	public static native void enterTextOnKeyboard(String text, int start, int count, int after);
	public static native void enterTextOnKeyboardDone();
}
