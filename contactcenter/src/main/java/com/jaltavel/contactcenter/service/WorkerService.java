/*
 * Runs background jobs chosen by an int "type" extra. newIntent builds the start intent with that
 * extra, and onHandleIntent dispatches on it on the service's worker thread.
 */
package com.jaltavel.contactcenter.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.jaltavel.contactcenter.utils.Utils;
import com.jaltavel.contactcenter.version.Version;

public class WorkerService extends IntentService {
	public static final int TYPE_INSTALL_NEW_VERSION = 1;
	private static final String TYPE_KEY = "type";
	
	public WorkerService() {
		this(WorkerService.class.getSimpleName());
	}

	public WorkerService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra reads as 0, which matches no job, so the intent is ignored.
		int type = intent.getIntExtra(TYPE_KEY, 0);
		switch (type) {
		case TYPE_INSTALL_NEW_VERSION:
			this.installNewVersion(intent);
			break;
		default:
			break;
		}
	}
	
	private void installNewVersion(Intent intent) {
		// The "version" Parcelable must be on the intent; this step only shows its version name in
		// a toast.
		Version version = intent.getParcelableExtra("version");
		
		Utils.toast(version.getVersionName());
	}
	
	public static Intent newIntent(Context context, int type) {
		Intent intent = new Intent(context, WorkerService.class);
		intent.putExtra(TYPE_KEY, type);
		return intent;
	}
}
