package com.jaltavel.contactcenter.version;

import android.app.Activity;
import android.content.Context;

import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.jaltavel.contactcenter.ui.view.LockableLayout;

/**
 * Offers a newer version: shows a NewVersionPrompt over the activity's lockLayout until the user
 * chooses update or cancel.
 */
public class UpdateManager {
	private Context mContext;

	/**
	 * context is the activity whose layout has a LockableLayout with id lockLayout.
	 */
	public UpdateManager(Context context) {
		mContext = context;
	}

	public void checkUpdateInfo(Version version) {
		// mContext must be an Activity. Without a lockLayout view this is null and lock() below
		// fails.
		final LockableLayout lockLayout = (LockableLayout) ((Activity) mContext).findViewById(R.id.lockLayout);
		NewVersionPrompt prompt = new NewVersionPrompt(mContext, new DownloadVersionCallback() {
			@Override
			public void download() {
				// Both choices only unlock; the prompt itself starts the download after this
				// callback.
				lockLayout.unlock();
			}

			@Override
			public void cancel() {
				lockLayout.unlock();
			}
		});
		prompt.setVersion(version);
		// LeaderActivity shows the prompt again, as an install offer, once the download is done.
		if (mContext instanceof LeaderActivity) {
			((LeaderActivity) mContext).mNewVersionPrompt = prompt;
		}
		// Locks after setVersion, so the prompt already shows the name and whether it can be
		// cancelled.
		lockLayout.lock(prompt);
	}
}
