/*
 * Runs file downloads through CcHttpUtils with at most one transfer per download key. Each key
 * maps to a ManagerDownloadCallback that holds the transfer's handler and fans events out to the
 * callbacks attached to it. addNewDownload starts a transfer only when the key has no entry;
 * otherwise it just attaches more callbacks. An entry leaves the table when the transfer succeeds
 * or fails, or when pauseDownload or cancelDownload stops it.
 */
package com.jaltavel.contactcenter.download;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.jaltavel.contactcenter.utils.CcHttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DownloadManager {
	private static DownloadManager mInstance = null;
	/**
	 * Changed by the manager's synchronized methods, and also by ManagerDownloadCallback on
	 * completion without the manager's lock, which relies on Hashtable's own per-call locking.
	 */
	private Hashtable<String, ManagerDownloadCallback> mDownloadTable;
	
	private DownloadManager() {
		mDownloadTable = new Hashtable<String, ManagerDownloadCallback>();
	}

	/**
	 * Both methods lock on the class, so the null check cannot race, and the first call creates
	 * the single manager.
	 */
	private static synchronized void init() {
		if (mInstance == null)
			mInstance = new DownloadManager();
	}
	
	public static synchronized DownloadManager getInstance() {
		if (mInstance == null)
			init();
		return mInstance;
	}
	
	/**
	 * Example: two DownLoadBase objects with the same URL and path give one key. The first call
	 * starts the transfer; the second finds the entry and only attaches its own relay.
	 */
	private synchronized void addNewDownload(DownLoadBase downloadBase, DownloadCallback callback) {
		String key = downloadBase.getDownloadKey();
		ManagerDownloadCallback managerDownloadCallback = mDownloadTable.get(key);
		if (managerDownloadCallback == null) {
			managerDownloadCallback = new ManagerDownloadCallback(this, key);
			download(downloadBase, managerDownloadCallback);
			mDownloadTable.put(key, managerDownloadCallback);
		}
		// The object's relay is attached on every call and deduplicated by addCallback, so events
		// reach the listeners registered on that object.
		if (downloadBase.getDownloadCallback() != null)
			managerDownloadCallback.addCallback(downloadBase.getDownloadCallback());
		if (callback != null)
			managerDownloadCallback.addCallback(callback);
	}
	
	public synchronized void addNewDownload(DownLoadBase downloadBase) {
		addNewDownload(downloadBase, null);
	}
	
	public synchronized void pauseDownload(DownLoadBase downloadBase) {
		String key = downloadBase.getDownloadKey();
		ManagerDownloadCallback managerDownloadCallback = mDownloadTable.get(key);
		if (managerDownloadCallback != null) {
			HttpHandler<File> handler = managerDownloadCallback.getDownloadHandler();
			// Pausing drops the table entry, so a later addNewDownload for the same key starts a
			// new transfer, which resumes the partial file when autoResume is set.
			mDownloadTable.remove(key);
			handler.pause();
			// Only this object's relay is detached; other callbacks stay on the removed entry.
			if (downloadBase.getDownloadCallback() != null)
				managerDownloadCallback.removeCallback(downloadBase.getDownloadCallback());
		}
	}

	public synchronized void cancelDownload(DownLoadBase downloadBase) {
		String key = downloadBase.getDownloadKey();
		ManagerDownloadCallback managerDownloadCallback = mDownloadTable.get(key);
		if (managerDownloadCallback != null) {
			HttpHandler<File> handler = managerDownloadCallback.getDownloadHandler();
			// A cancelled transfer reports neither success nor failure, so its entry is removed
			// here and a later request for the same key starts a new transfer.
			mDownloadTable.remove(key);
			handler.cancel();
			if (downloadBase.getDownloadCallback() != null)
				managerDownloadCallback.removeCallback(downloadBase.getDownloadCallback());
		}
	}
	
	/**
	 * The manager callback is handed to CcHttpUtils.download, so every event of the transfer
	 * passes through it first.
	 */
	private void download(DownLoadBase downloadBase, ManagerDownloadCallback callback) {
		HttpHandler<File> handler = CcHttpUtils.download(
				downloadBase.getDownloadUrl(), downloadBase.getStoragePath(), 
				downloadBase.autoResume(), downloadBase.autoRename(), callback);
		callback.setDownloadHandler(handler);
	}
	
	private static class ManagerDownloadCallback extends DownloadCallback {
		private List<DownloadCallback> mCallbacks;
		private DownloadManager mDownloadManager;
		private HttpHandler<File> mDownloadHandler;
		/**
		 * Table key of this entry, used to remove it once the transfer ends.
		 */
		private String mKey;

		private ManagerDownloadCallback(DownloadManager downloadManager, String key) {
			mCallbacks = new ArrayList<DownloadCallback>();
			mDownloadManager = downloadManager;
			mKey = key;
		}

		private HttpHandler<File> getDownloadHandler() {
			return mDownloadHandler;
		}

		private void setDownloadHandler(HttpHandler<File> handler) {
			mDownloadHandler = handler;
		}

		private void addCallback(DownloadCallback callback) {
			synchronized (mCallbacks) {
				if (!mCallbacks.contains(callback))
					mCallbacks.add(callback);
			}
		}
		
		private void removeCallback(DownloadCallback callback) {
			synchronized (mCallbacks) {
				mCallbacks.remove(callback);
			}
		}
		
		private void clearCallbacks() {
			synchronized (mCallbacks) {
				mCallbacks.clear();
			}
		}
		
		@Override
		public void onStart() {
			super.onStart();
			synchronized (mCallbacks) {
				for (DownloadCallback downloadCallback:mCallbacks) {
					if (downloadCallback != null)
						downloadCallback.onStart();
				}
			}
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			synchronized (mCallbacks) {
				for (DownloadCallback downloadCallback:mCallbacks) {
					if (downloadCallback != null)
						downloadCallback.onCancelled();
				}
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			super.onLoading(total, current, isUploading);
			synchronized (mCallbacks) {
				for (DownloadCallback downloadCallback:mCallbacks) {
					if (downloadCallback != null)
						downloadCallback.onLoading(total, current, isUploading);
				}
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			super.onSuccess(responseInfo);
			synchronized (mCallbacks) {
				for (DownloadCallback downloadCallback:mCallbacks) {
					if (downloadCallback != null)
						downloadCallback.onSuccess(responseInfo);
				}
				// Runs after every callback has been told, still under the list lock. It clears
				// the callbacks and drops the table entry, so the next addNewDownload for this key
				// starts a new transfer.
				cancelDownload();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			super.onFailure(error, msg);
			synchronized (mCallbacks) {
				for (DownloadCallback downloadCallback:mCallbacks) {
					if (downloadCallback != null)
						downloadCallback.onFailure(error, msg);
				}
				// Failure ends the entry the same way success does.
				cancelDownload();
			}
		}
		
		private void cancelDownload() {
			clearCallbacks();
			mDownloadManager.mDownloadTable.remove(mKey);
		}
	}
}
