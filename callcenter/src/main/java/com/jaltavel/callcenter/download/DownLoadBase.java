/*
 * Stores one download as a persisted entity whose URL, target path, progress and resume and rename
 * flags map to columns. The URL and the path together form the key that DownloadManager uses to
 * share one transfer among entities. DownloadManager attaches this entity's inner relay callback
 * to the transfer, and the relay passes every event on to the listeners registered here. UI code
 * therefore registers on the entity rather than on the transfer.
 */
package com.jaltavel.callcenter.download;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jaltavel.callcenter.entity.EntityBase;
import com.jaltavel.callcenter.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class DownLoadBase extends EntityBase {

    /**
     * key: download url
     */
    public static final String ATTR_DOWNLOAD_URL = "download_url";

    @Column(column = ATTR_DOWNLOAD_URL)
    protected String mDownloadUrl;

    public static final String ATTR_STORAGE_PATH = "storage_path";

    @Column(column = ATTR_STORAGE_PATH)
    protected String mStoragePath;

    public static final String ATTR_PROGRESS = "progress";

    /**
     * Progress changes only through setProgress; the relayed onLoading events do not update this
     * field.
     */
    @Column(column = ATTR_PROGRESS, defaultValue = "0")
    protected long mProgress;
    
    public static final String ATTR_AUTO_RESUME = "auto_resume";

    /**
     * true: 断点续传
     */
    @Column(column = ATTR_AUTO_RESUME,defaultValue = "1")
    protected boolean mAutoResume = true;
    
    public static final String ATTR_AUTO_RENAME = "auto_rename";

    /**
     * true: 下载完成后自动重命名
     */
    @Column(column = ATTR_AUTO_RENAME,defaultValue = "0")
    protected boolean mAutoRename = false;
    
    /**
     * One relay per entity. DownloadManager reaches it through the package-private
     * getDownloadCallback, adds it to the transfer's callback list, and removes it again on pause
     * or cancel.
     */
    private MyDownloadCallback mDownloadCallback = new MyDownloadCallback();

    /**
     * Listeners for this entity, guarded by the list's own monitor, which the relay also holds
     * while it dispatches.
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
     * Empty body, so calling saveOrUpdate on a download entity writes nothing here.
     */
    @Override
    public void saveOrUpdate() {
    }

    /**
     * DownloadManager use it
     */
    public String getDownloadKey() {
        // Hashes the string formed by joining the URL and the path; in Java a null field joins as
        // "null". Different entity objects with the same URL and path get the same key and so
        // share one transfer.
        return Utils.md5(mDownloadUrl + mStoragePath);
    }

    DownloadCallback getDownloadCallback() {
        return mDownloadCallback;
    }
    
    public final void registerDownloadCallback(DownloadCallback downloadCallback) {
        synchronized (mCallbackList) {
            // Null and a listener already present (by equals) are ignored, so registering twice
            // still gives one call per event.
            if (!mCallbackList.contains(downloadCallback) && downloadCallback != null) {
                mCallbackList.add(downloadCallback);
            }
        }
    }

    public final void unregisterDownloadCallback(DownloadCallback downloadCallback) {
        synchronized (mCallbackList) {
            mCallbackList.remove(downloadCallback);
        }
    }

    /**
     * Clears every listener; the argument is not used.
     */
    public final void unregisterAllDownloadCallback(DownloadCallback downloadCallback) {
        synchronized (mCallbackList) {
            mCallbackList.clear();
        }
    }

    /**
     * Callbacks run while holding the list lock, so a listener must not register or unregister
     * from another thread it waits on, or it deadlocks. Each runs over a copy of the list, so a
     * listener may unregister itself in its callback.
     */
    private class MyDownloadCallback extends DownloadCallback {
        @Override
        public void onStart() {
            super.onStart();
            synchronized (mCallbackList) {
                for (DownloadCallback downloadCallback : new ArrayList<DownloadCallback>(mCallbackList)) {
                    downloadCallback.onStart();
                }
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            synchronized (mCallbackList) {
                for (DownloadCallback downloadCallback : new ArrayList<DownloadCallback>(mCallbackList)) {
                    downloadCallback.onCancelled();
                }
            }
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            super.onLoading(total, current, isUploading);
            synchronized (mCallbackList) {
                for (DownloadCallback downloadCallback : new ArrayList<DownloadCallback>(mCallbackList)) {
                    downloadCallback.onLoading(total, current, isUploading);
                }
            }
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            super.onSuccess(responseInfo);
            synchronized (mCallbackList) {
                for (DownloadCallback downloadCallback : new ArrayList<DownloadCallback>(mCallbackList)) {
                    downloadCallback.onSuccess(responseInfo);
                }
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            super.onFailure(error, msg);
            synchronized (mCallbackList) {
                for (DownloadCallback downloadCallback : new ArrayList<DownloadCallback>(mCallbackList)) {
                    downloadCallback.onFailure(error, msg);
                }
            }
        }
    }
}
