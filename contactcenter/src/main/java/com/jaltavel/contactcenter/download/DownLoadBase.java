/*
 * Describes one persisted file download and relays that download's transfer events to any number
 * of listeners. The persisted fields are a URL, a target path, saved progress, and resume and
 * rename flags, all mapped to xUtils columns. DownloadManager keys each transfer by getDownloadKey
 * and attaches the internal relay from getDownloadCallback. As a result, objects with the same URL
 * and path share one transfer, while each one passes the events on to its own listeners.
 */
package com.jaltavel.contactcenter.download;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jaltavel.contactcenter.entity.EntityBase;
import com.jaltavel.contactcenter.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class DownLoadBase extends EntityBase {
	public static final String ATTR_DOWNLOAD_URL = "download_url";
	public static final String ATTR_STORAGE_PATH = "storage_path";
	public static final String ATTR_PROGRESS = "progress";
	public static final String ATTR_AUTO_RESUME = "auto_resume";
	public static final String ATTR_AUTO_RENAME = "auto_rename";
	@Column(column = ATTR_DOWNLOAD_URL)
	protected String mDownloadUrl;
	@Column(column = ATTR_STORAGE_PATH)
	protected String mStoragePath;
	/**
	 * The field name mProgress is used by the getter and setter as is.
	 */
	@Column(column = ATTR_PROGRESS, defaultValue = "0")
	protected long mProgress;
	/**
	 * The column default "1" matches the field's initial true, so stored rows and new objects
	 * agree; mAutoRename's "0" and false match the same way.
	 */
	@Column(column = ATTR_AUTO_RESUME, defaultValue = "1")
	protected boolean mAutoResume = true;
	@Column(column = ATTR_AUTO_RENAME, defaultValue = "0")
	protected boolean mAutoRename = false;
	/**
	 * Created once per object, so DownloadManager can attach and later detach the same relay
	 * instance on a shared transfer.
	 */
	private MyDownloadCallback mDownloadCallback = new MyDownloadCallback();
	/**
	 * Every method that reads or changes this list synchronizes on the list itself.
	 */
	private List<DownloadCallback> mCallbackList = new ArrayList<DownloadCallback>();
	
	public void setDownloadUrl(String downloadUrl) {
		mDownloadUrl = downloadUrl;
	}

	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	public void setStoragePath(String path) {
		mStoragePath = path;
	}
	
	public String getStoragePath() {
		return mStoragePath;
	}
	
	public void setProgress(long progress) {
		mProgress = progress;
	}
	
	public void setAutoResume(boolean autoResume) {
		mAutoResume = autoResume;
	}
	
	public boolean autoResume() {
		return mAutoResume;
	}
	
	public void setAutoRename(boolean autoRename) {
		mAutoRename = autoRename;
	}
	
	public boolean autoRename() {
		return mAutoRename;
	}
	
	public long getProgress() {
		return mProgress;
	}
	
	/**
	 * Hashes the URL concatenated with the path, so two objects for the same URL saved to the same
	 * path get the same key and share one transfer in DownloadManager.
	 */
	public String getDownloadKey() {
		return Utils.md5(mDownloadUrl + mStoragePath);
	}

	@Override
	public void saveOrUpdate() {
		
	}
	
	/**
	 * Package-private; DownloadManager attaches this relay to the transfer for this object's key.
	 */
	DownloadCallback getDownloadCallback() {
		return mDownloadCallback;
	}
	
	/**
	 * Ignores null and any listener already present by equals, so registering twice still gives
	 * one call per event.
	 */
	public final void registerDownloadCallback(DownloadCallback downloadCallback) {
		synchronized(mCallbackList) {
			if (!mCallbackList.contains(downloadCallback) && downloadCallback != null)
				mCallbackList.add(downloadCallback);
		}
	}
	
	public final void unregisterDownloadCallback(DownloadCallback downloadCallback) {
		synchronized(mCallbackList) {
			mCallbackList.remove(downloadCallback);
		}
	}
	
	/**
	 * Removes every registered listener.
	 */
	public final void unregisterAllDownloadCallback(DownloadCallback downloadCallback) {
		synchronized(mCallbackList) {
			mCallbackList.clear();
		}
	}

	/**
	 * Forwards each transfer event to all registered listeners while holding the list lock, so a
	 * listener that registers or unregisters from inside a callback on another thread waits until
	 * the loop ends. The loop walks a copy, so a listener may unregister itself from its callback.
	 */
	private class MyDownloadCallback extends DownloadCallback {
		@Override
		public void onStart() {
			super.onStart();
			synchronized(mCallbackList) {
				for (DownloadCallback downloadCallback:new ArrayList<DownloadCallback>(mCallbackList)) {
					downloadCallback.onStart();
				}
			}
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			synchronized(mCallbackList) {
				for (DownloadCallback downloadCallback:new ArrayList<DownloadCallback>(mCallbackList)) {
					downloadCallback.onCancelled();
				}
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			super.onLoading(total, current, isUploading);
			synchronized(mCallbackList) {
				for (DownloadCallback downloadCallback:new ArrayList<DownloadCallback>(mCallbackList)) {
					downloadCallback.onLoading(total, current, isUploading);
				}
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			super.onSuccess(responseInfo);
			synchronized(mCallbackList) {
				for (DownloadCallback downloadCallback:new ArrayList<DownloadCallback>(mCallbackList)) {
					downloadCallback.onSuccess(responseInfo);
				}
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			super.onFailure(error, msg);
			synchronized(mCallbackList) {
				for (DownloadCallback downloadCallback:new ArrayList<DownloadCallback>(mCallbackList)) {
					downloadCallback.onFailure(error, msg);
				}
			}
		}
	}
}
