/*
 * Base activity for the app: a subclass calls onCreate(Bundle, String) with its package name,
 * which builds a JNIView inside a RelativeLayout and publishes the application, layout and handler
 * to JNILib and WebNode. Lifecycle callbacks reach the native code only when they come from
 * main_activity, the most recently created instance. The accelerometer listener is installed on
 * resume and removed on pause. Back, menu and search presses become negative key codes queued
 * through JNILib.add_keypress.
 */
package com.alnetia.tf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import java.util.List;

public class TfActivity extends Activity {
	/**
	 * The rendering view; every instance resumes and pauses it, whether or not it is
	 * main_activity.
	 */
	JNIView mView = null;

	SensorEventListener myAccelerometerListener;

	/**
	 * Set at the start of onCreate; callbacks from older instances are only logged.
	 */
	static TfActivity main_activity = null;
	/**
	 * Static so that a new instance does not skip native onResume again.
	 */
	static boolean has_initialized_completely = false;
	
	/**
	 * Created as a field, so it is bound to the thread that constructs the activity.
	 */
	public Handler main_handler = new Handler();

	/**
	 * The name is the package whose ApplicationInfo is passed to JNIView; if it cannot be found,
	 * creation stops with a RuntimeException.
	 */
	protected void onCreate(Bundle icicle, String name) {
		main_activity = this;
		
		Log.w("tf", "onCreate " + this);

		super.onCreate(icicle);
		
		JNILib.app = this.getApplication();
		JNILib.context = this.getApplicationContext();
		
		PackageManager	packageManager;
		ApplicationInfo	appInfo;
		packageManager = getApplication().getPackageManager();
        try { 
			appInfo = packageManager.getApplicationInfo(name, 0); 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		
		mView = new JNIView(getApplication(), appInfo);

		mView.setKeepScreenOn(true);
		
		// The underlying relative layout
		
		RelativeLayout l = new RelativeLayout(getApplication());
		l.setClipChildren(false);
		l.setClipToPadding(false);
		l.addView(mView);
		setContentView(l);
		
		// JNILib's keyboard helpers and WebNode depend on these statics, so they must be set
		// before either is used.
		JNILib.root = l;
		JNILib.main_handler = main_handler;
		
		WebNode.activity = this;
		WebNode.main_handler = main_handler;
		WebNode.view_group = l;
	} 

	@Override
	protected void onDestroy() {
		Log.w("tf", "onDestroy " + this);

		super.onDestroy();
		if (main_activity == this)
			JNILib.onDestroy();
		else
			Log.w("tf", "*** Wrong activity calling onDestroy " + this);
	}
	
	@Override
	protected void onStart() {
	    Log.w("tf", "onStart " + this);
		super.onStart();
        JNILib.onStart();
	    Log.w("tf", "end onStart");
	}
	
	/**
	 * Does nothing if a listener already exists; the display rotation is read once here, and
	 * events arrive on main_handler.
	 */
	private 	void install_accelerometer() {
	    if (myAccelerometerListener == null) {
	    	SensorManager sm = (SensorManager)getApplication().getSystemService(Context.SENSOR_SERVICE);
	    	TfAccelerometerListener al = new TfAccelerometerListener();
	    	int rotation = getWindowManager().getDefaultDisplay().getOrientation();
	    	al.rotation = rotation;
	    	myAccelerometerListener = al; // Make sure this is set before calling onSensorChange
	    	List<Sensor> accelerometers = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
	    	for(Sensor s : accelerometers) {
	    		Log.w("tf", "Found accelerometer sensor " + s.toString());
	    		sm.registerListener(myAccelerometerListener, s, SensorManager.SENSOR_DELAY_NORMAL, main_handler);
	    		Log.w("tf", "accelerometer sensor listener installed!");
	    	}
	    }
	}

	private static String TAG = "tf";
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of back, menu, search or home is tracked and consumed; repeats
		// and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			event.startTracking();
			Log.w(TAG, "keycode_back down");
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
			event.startTracking();
			Log.w(TAG, "keycode_menu down");
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			event.startTracking();
			Log.w(TAG, "keycode_search down");
		}
		else if (keyCode == KeyEvent.KEYCODE_HOME && event.getRepeatCount() == 0) {
			event.startTracking();
			Log.w(TAG, "keycode_home down");
		}
		else 
			return super.onKeyDown(keyCode, event);

		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A key is queued only on release of a tracked press that was not canceled: back -2, menu
		// -1, search -3; home is consumed but not queued.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
			Log.w(TAG, "keycode_back up");
			JNILib.add_keypress(-2);
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU && event.isTracking() && !event.isCanceled()) {
			Log.w(TAG, "keycode_menu up");
			JNILib.add_keypress(-1);
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH && event.isTracking() && !event.isCanceled()) {
			Log.w(TAG, "keycode_search up");
			JNILib.add_keypress(-3);
		}
		else if (keyCode == KeyEvent.KEYCODE_HOME && event.isTracking() && !event.isCanceled()) {
			Log.w(TAG, "keycode_home up! **********************************************************************");
		}
		else 
			return super.onKeyUp(keyCode, event);

		return true;
	}

	/**
	 * Clearing the field lets the next install_accelerometer register again.
	 */
	private void deinstall_accelerometer() {
		if (myAccelerometerListener == null)
			Log.w("tf", "note: no accelerometer sensor listener to deinstall!");
		else {
			Log.w("tf", "Removing orientation listener.");
			SensorManager sm = (SensorManager)(getApplication().getSystemService(Context.SENSOR_SERVICE));
			sm.unregisterListener(myAccelerometerListener);
			myAccelerometerListener = null;
			Log.w("tf", "accelerometer sensor listener deinstalled!");
		}
	}

	@Override
	protected void onRestart() {
		Log.w("tf", "onRestart " + this);
		super.onRestart();
		JNILib.onRestart();
	}
	
	@Override
	protected void onResume() {
	    Log.w("tf", "onResume " + this);
		super.onResume();
		mView.onResume();
		if (main_activity == this) {
			install_accelerometer();
			// The first resume only sets the flag; every later resume of main_activity calls
			// native onResume, for example on returning from the background.
			if (has_initialized_completely) {
			    Log.w("tf", "*** Calling JNILib.onResume!");
				JNILib.onResume();
				Log.w("tf", "*** Done calling JNILib.onResume!");
			}
			else {
				Log.w("tf", "*** Not calling JNILib.onResume, this is the first time for this application.");
				has_initialized_completely = true;
			}
		}
		else
			Log.w("tf", "*** Wrong activity calling onResume " + this);
	}

	@Override
	protected void onPause() {
		Log.w("tf", "onPause " + this);
		super.onPause();
		mView.onPause();
		if (main_activity == this) {
			// The sensor is removed before native code is paused, so no readings arrive
			// afterwards.
			deinstall_accelerometer();
			JNILib.onPause();
		}
		else
			Log.w("tf", "*** Wrong activity calling onResume " + this);
	}

	@Override
	protected void onStop() {
		Log.w("tf", "onStop " + this);
		super.onStop();
		if (main_activity == this)
			JNILib.onStop();
		else
			Log.w("tf", "*** Wrong activity calling onStop " + this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		Log.w("tf", "Configuration has changed!");
		Log.w("tf", "Orientation is now " + newConfig.orientation);
		Log.w("tf", "Language code is " + newConfig.locale.getLanguage());
		Log.w("tf", "Country code is " + newConfig.locale.getCountry());
	}
	
	/**
	 * These only log the SKU.
	 */
	static void iapRegisterProductNonconsumable(String sku) {
		Log.w("tf", "iapRegisterProductNonconsumable " + sku);
	}
	
	static void iapRegisterProductConsumable(String sku) {
		Log.w("tf", "iapRegisterProductConsumable " + sku);
	}
}
