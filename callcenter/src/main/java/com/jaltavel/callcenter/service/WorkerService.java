/*
 * Runs background jobs on the IntentService worker thread, chosen by an int type extra; newIntent
 * builds the matching start intent.
 */
package com.jaltavel.callcenter.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.jaltavel.callcenter.utils.Utils;
import com.jaltavel.callcenter.version.Version;

public class WorkerService extends IntentService {
	
	public static final int TYPE_INSTALL_NEW_VERSION = 1;
	private static final String TYPE_KEY = "type";
	
	public WorkerService() {
		this("WorkerService");
	}

	public WorkerService(String name) {
		super(name);
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// A missing type reads as 0 and, like any unknown type, is ignored.
		int type = workIntent.getIntExtra(TYPE_KEY, 0);
		switch (type) {
		case TYPE_INSTALL_NEW_VERSION:
			installNewVersion(workIntent);
			break;
		}
	}
	
	private void installNewVersion(Intent intent) {
		Version version = intent.getParcelableExtra("version");
		Utils.toast(version.getVersionName());
	}
	
	
	/**
	 * For TYPE_INSTALL_NEW_VERSION the caller must also add a Parcelable Version under the
	 * "version" key.
	 */
	public static Intent newIntent(Context context, int type) {
		Intent intent = new Intent(context, WorkerService.class);
		intent.putExtra(TYPE_KEY, type);
		return intent;
	}

}
