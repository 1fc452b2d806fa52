/*
 * Keeps at most one running transfer per download key in a table and fans each transfer's events
 * out to every callback attached to it. addNewDownload starts a transfer only for a key not yet in
 * the table, then attaches the entity's relay. Pause and cancel stop the handler, drop the entry
 * and detach that entity's relay. On success or failure the transfer's callback clears its list
 * and removes its own entry, so the same key can later start over. The public methods synchronize
 * on the one manager that getInstance creates.
 */
package com.jaltavel.callcenter.download;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.jaltavel.callcenter.utils.CcHttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DownloadManager
{
	private static DownloadManager mInstance = null;

	/**
	 * Keyed by DownLoadBase.getDownloadKey. An entry lasts from addNewDownload until pause,
	 * cancel, success or failure removes it.
	 */
	private Hashtable<String, ManagerDownloadCallback> mDownloadTable = new Hashtable<String, ManagerDownloadCallback>();

	private DownloadManager()
	{
	}

	/**
	 * Synchronized static, so threads racing into getInstance build only one manager.
	 */
	private synchronized static void init()
	{
		if (mInstance == null)
		{
			mInstance = new DownloadManager();
		}
	}

	public synchronized static DownloadManager getInstance()
	{
		if (mInstance == null)
		{
			init();
		}
		return mInstance;
	}

	/**
	 * Example: two entities with the same URL and path arrive here. The first starts the transfer
	 * and stores the entry; the second finds that entry and only adds its own relay, so both
	 * receive events from one download. addCallback skips a callback already in the list.
	 */
	private synchronized void addNewDownload(DownLoadBase downloadBase, DownloadCallback callback)
	{
		String key = downloadBase.getDownloadKey();
		ManagerDownloadCallback managerDownloadCallback = mDownloadTable.get(key);
		if (managerDownloadCallback == null)
		{
			managerDownloadCallback = new ManagerDownloadCallback(this, key);
			// download sets the handler on the callback before the entry goes into the table, so
			// pause or cancel finds the handler on any entry they look up.
			download(downloadBase, managerDownloadCallback);
			mDownloadTable.put(key, managerDownloadCallback);
		}
		if (downloadBase.getDownloadCallback() != null)
		{
			managerDownloadCallback.addCallback(downloadBase.getDownloadCallback());
		}
		if (callback != null)
		{
			managerDownloadCallback.addCallback(callback);
		}
	}

	public synchronized void addNewDownload(DownLoadBase downloadBase)
	{
		addNewDownload(downloadBase, null);
	}

	public synchronized void pauseDownload(DownLoadBase downloadBase)
	{
		String key = downloadBase.getDownloadKey();
		ManagerDownloadCallback managerDownloadCallback = mDownloadTable.get(key);
		if (managerDownloadCallback != null)
		{
			HttpHandler<File> handler = managerDownloadCallback.getDownloadHandler();
			// Pausing drops the entry, so a later addNewDownload for the same key starts the
			// transfer again, resuming it where auto-resume is set.
			handler.pause();
			mDownloadTable.remove(key);
			// Only this entity's relay is detached; relays of other entities that share the key
			// stay attached to the stopped callback.
			if (downloadBase.getDownloadCallback() != null)
			{
				managerDownloadCallback.removeCallback(downloadBase.getDownloadCallback());
			}
		}
	}

	public synchronized void cancelDownload(DownLoadBase downloadBase)
	{
		String key = downloadBase.getDownloadKey();
		ManagerDownloadCallback managerDownloadCallback = mDownloadTable.get(key);
		if (managerDownloadCallback != null)
		{
			HttpHandler<File> handler = managerDownloadCallback.getDownloadHandler();
			// Cancel drops the entry too, so a later addNewDownload for the same key starts a new
			// transfer.
			handler.cancel();
			mDownloadTable.remove(key);
			if (downloadBase.getDownloadCallback() != null)
			{
				managerDownloadCallback.removeCallback(downloadBase.getDownloadCallback());
			}
		}
	}

	/**
	 * Starts the transfer through CcHttpUtils with the entity's URL, path and flags, and sends its
	 * events to the manager's callback rather than straight to the entity.
	 */
	private void download(DownLoadBase downloadBase, ManagerDownloadCallback callback)
	{
		HttpHandler<File> handler = CcHttpUtils.download(downloadBase.getDownloadUrl(),
				downloadBase.getStoragePath(), downloadBase.autoResume(),
				downloadBase.autoRename(), callback);
		callback.setDownloadHandler(handler);
	}

	/**
	 * One fan-out per key. It holds the handler that pause and cancel need and the key it needs to
	 * remove its own table entry.
	 */
	private static class ManagerDownloadCallback extends DownloadCallback
	{
		private HttpHandler<File> mDownloadHandler;

		private List<DownloadCallback> mCallbacks = new ArrayList<DownloadCallback>();

		private DownloadManager mDownloadManager;

		private String mKey;

		private ManagerDownloadCallback(DownloadManager downloadManager, String key)
		{
			mDownloadManager = downloadManager;
			mKey = key;
		}

		private HttpHandler<File> getDownloadHandler()
		{
			return mDownloadHandler;
		}

		private void setDownloadHandler(HttpHandler<File> handler)
		{
			mDownloadHandler = handler;
		}

		private void addCallback(DownloadCallback callback)
		{
			synchronized (mCallbacks)
			{
				if (!mCallbacks.contains(callback))
					mCallbacks.add(callback);
			}
		}

		private void removeCallback(DownloadCallback callback)
		{
			synchronized (mCallbacks)
			{
				mCallbacks.remove(callback);
			}
		}

		private void clearCallbacks()
		{
			synchronized (mCallbacks)
			{
				mCallbacks.clear();
			}
		}

		@Override
		public void onStart()
		{
			super.onStart();
			synchronized (mCallbacks)
			{
				for (DownloadCallback downloadCallback : mCallbacks)
				{
					if (downloadCallback != null)
						downloadCallback.onStart();
				}
			}
		}

		@Override
		public void onCancelled()
		{
			super.onCancelled();
			synchronized (mCallbacks)
			{
				for (DownloadCallback downloadCallback : mCallbacks)
				{
					if (downloadCallback != null)
						downloadCallback.onCancelled();
				}

			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading)
		{
			super.onLoading(total, current, isUploading);
			synchronized (mCallbacks)
			{
				for (DownloadCallback downloadCallback : mCallbacks)
				{
					if (downloadCallback != null)
						downloadCallback.onLoading(total, current, isUploading);
				}
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo)
		{
			super.onSuccess(responseInfo);
			synchronized (mCallbacks)
			{
				for (DownloadCallback downloadCallback : mCallbacks)
				{
					if (downloadCallback != null)
						downloadCallback.onSuccess(responseInfo);
				}
				// Runs after every listener has heard the result and while mCallbacks is still
				// locked. It empties the list and frees the key, so the next addNewDownload for
				// that entity starts a new transfer.
				cancelDownload();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg)
		{
			super.onFailure(error, msg);
			synchronized (mCallbacks)
			{
				for (DownloadCallback downloadCallback : mCallbacks)
				{
					if (downloadCallback != null)
						downloadCallback.onFailure(error, msg);
				}
				cancelDownload();
			}
		}

		private void cancelDownload()
		{
			clearCallbacks();
			// Reaches the manager's table directly without the manager's lock; Hashtable's own
			// synchronized methods make this single removal atomic.
			mDownloadManager.mDownloadTable.remove(mKey);
		}
	}
}
