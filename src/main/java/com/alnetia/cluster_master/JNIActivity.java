package com.alnetia.cluster_master;

import android.os.Bundle;

import com.alnetia.tf.TfActivity;

public class JNIActivity extends TfActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		// The package name is passed on to look up application info for assets.
		super.onCreate(icicle, "com.alnetia.cluster_master");
	}

}
