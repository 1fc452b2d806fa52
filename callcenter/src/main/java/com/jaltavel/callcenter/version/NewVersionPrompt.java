/*
 * Shows the new-version prompt and runs the APK download, reporting it in one status-bar
 * notification. setVersion fills in the version and hides Cancel when the installed version code
 * is below the required minimum. Update forwards to the DownloadVersionCallback and then starts
 * the download through DownloadManager. Download events arrive in MyDownloadCallback and are sent
 * as messages to MyHandler. MyHandler calls downloadLoading, downloadSuccess or downloadFail, and
 * each one updates the same notification id through the Builder made in downloadApk. The Builder
 * therefore has to exist before any download message is handled.
 */
package com.jaltavel.callcenter.version;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.callcenter.Config;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.download.DownloadCallback;
import com.jaltavel.callcenter.download.DownloadManager;
import com.jaltavel.callcenter.utils.Utils;

import java.io.File;

public class NewVersionPrompt extends LinearLayout implements View.OnClickListener, DownloadVersionCallback {

    private static final int NOTIFICATION_ID = R.id.download_new_version_notification;

    @ViewInject(R.id.llDescription) private LinearLayout llDescription;
    @ViewInject(R.id.tvVersion) private TextView tvVersion;
    @ViewInject(R.id.tvCancel) private TextView tvCancel;
    @ViewInject(R.id.tvUpdate) private TextView tvUpdate;

    private Version mVersion;
    /**
     * True when the installed version code is at least the version's minimum; false means the
     * update cannot be declined.
     */
    private boolean mCanCancel;

    private Context mContext;
    private DownloadVersionCallback mDownloadVersionCallback;

    private NotificationManager mNotificationManager;
    private Notification.Builder mBuilder;
    /**
     * Rebuilt from mBuilder on every update, because flags are set on the built Notification.
     */
    private Notification mNotification;

    private MyHandler mHandler;
    private MyDownloadCallback mDownloadCallback;

    /**
     * The message codes for the what field of the download messages that MyDownloadCallback sends
     * to MyHandler.
     */
    private static final int MSG_DOWNLOAD_SUCCESS = 1;
    private static final int MSG_DOWNLOAD_LOADING = 2;
    private static final String MSG_DOWNLOAD_LOADING_TOTAL_KEY    = "total";
    private static final String MSG_DOWNLOAD_LOADING_PROGRESS_KEY = "progress";
    private static final int MSG_DOWNLOAD_FAIL    = 3;

    public NewVersionPrompt(Context context, DownloadVersionCallback callback) {
        super(context);
        init(context, callback);
    }

    /**
     * Call after construction with a non-null Version. With an installed code of 12, a minimum of
     * 10 shows Cancel and a minimum of 15 hides it.
     */
    public void setVersion(Version v) {
        mVersion = v;
        mCanCancel = Config.getVersionCode() >= v.getRequiredMinVersionCode();
        tvVersion.setText(Utils.getString(R.string.find_new_version) + mVersion.getVersionName());
        if(mCanCancel) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }
    }

    private void init(Context context, DownloadVersionCallback callback) {
        mContext = context;
        mDownloadVersionCallback = callback;
        // The layout must be inflated before ViewUtils.inject can find the annotated views, and
        // listeners are set only after injection.
        inflate(mContext, R.layout.layout_new_version_prompt, this);
        ViewUtils.inject(this);

        tvCancel.setOnClickListener(this);
        tvUpdate.setOnClickListener(this);

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The no-argument Handler binds to the constructing thread's Looper, so notification
        // updates run on that thread.
        mHandler = new MyHandler(this);
        mDownloadCallback = new MyDownloadCallback();
    }

    private static class MyHandler extends Handler {

        private NewVersionPrompt mNewVersionPrompt;

        private MyHandler(NewVersionPrompt np){
            mNewVersionPrompt = np;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DOWNLOAD_FAIL:
                    mNewVersionPrompt.downloadFail();
                    break;
                case MSG_DOWNLOAD_SUCCESS:
                    mNewVersionPrompt.downloadSuccess();
                    break;
                case MSG_DOWNLOAD_LOADING:
                    // A missing total defaults to 0, which downloadLoading skips.
                    long total    = msg.getData().getLong(MSG_DOWNLOAD_LOADING_TOTAL_KEY,0);
                    long progress = msg.getData().getLong(MSG_DOWNLOAD_LOADING_PROGRESS_KEY,0);
                    mNewVersionPrompt.downloadLoading(total,progress);
                    break;
            }
        }
    }

    /**
     * An inner class, so it posts through the enclosing prompt's mHandler.
     */
    private class MyDownloadCallback extends DownloadCallback{

        /**
         * Bytes received at the last posted update. The count is kept for this callback's lifetime
         * and is not reset between downloads.
         */
        private long mLastProgress = 0;

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            super.onFailure(error, msg);
            Message message = mHandler.obtainMessage(MSG_DOWNLOAD_FAIL);
            message.sendToTarget();
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            super.onLoading(total, current, isUploading);
            // only post an update after at least another 1% has been received
            long step = total / 100;
            // With total 2,000,000 the step is 20,000 bytes, so about 100 updates are posted. When
            // total is under 100 the step is 0 and every call posts.
            if(current - mLastProgress >= step) {
                mLastProgress = current;
                Message message = mHandler.obtainMessage(MSG_DOWNLOAD_LOADING);
                Bundle bundle = new Bundle();
                bundle.putLong(MSG_DOWNLOAD_LOADING_TOTAL_KEY,total);
                bundle.putLong(MSG_DOWNLOAD_LOADING_PROGRESS_KEY,current);
                message.setData(bundle);
                message.sendToTarget();
            }
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            super.onSuccess(responseInfo);
            Message message = mHandler.obtainMessage(MSG_DOWNLOAD_SUCCESS);
            message.sendToTarget();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCancel:
                cancel();
                break;

            case R.id.tvUpdate:
                download();
                break;
        }
    }

    @Override
    public void download() {
        if(mDownloadVersionCallback != null) {
            mDownloadVersionCallback.download();
        }

        downloadApk();
    }

    /**
     * Only notifies the owner; no download or notification is touched.
     */
    @Override
    public void cancel() {
        if(mDownloadVersionCallback != null) {
            mDownloadVersionCallback.cancel();
        }
    }

    /**
     * Creates the Builder that every later update reuses and posts the notification at 0%.
     */
    private void downloadApk() {
        mBuilder = new Notification.Builder(mContext);
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        mBuilder.setTicker(Utils.getString(R.string.start_downloading));
        mBuilder.setProgress(100, 0, false);
        mBuilder.setContentTitle(Utils.getString(R.string.downloading_yxh_new_version));
        mBuilder.setContentText("0%");

        mNotification = mBuilder.build();
        // Ongoing plus no-clear keeps the user from dismissing the notification while the download
        // runs.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(R.id.download_new_version_notification, mNotification);

        // The callback is registered before the download is queued, so no early event is missed.
        mVersion.registerDownloadCallback(mDownloadCallback);
        DownloadManager.getInstance().addNewDownload(mVersion);
    }

    /**
     * Replaces the notification under the same id. The progress bar keeps its last value, and
     * auto-cancel lets a tap remove it.
     */
    private void downloadFail() {
        mBuilder.setTicker(Utils.getString(R.string.download_yxh_new_version_fail));
        mBuilder.setContentTitle(Utils.getString(R.string.download_yxh_new_version_fail));
        mNotification = mBuilder.build();
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(R.id.download_new_version_notification, mNotification);
    }

    private void downloadSuccess() {
        // Success is trusted only when the file exists at the version's storage path; otherwise it
        // is reported as a failure.
        if(!Utils.fileExists(mVersion.getStoragePath())) {
            downloadFail();
        } else {
            // A tap opens the downloaded file by file URI with the APK MIME type, which starts the
            // installer.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(mVersion.getStoragePath())),
                    "application/vnd.android.package-archive");
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setProgress(100, 100, false);

            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            mBuilder.setTicker(Utils.getString(R.string.download_yxh_new_version_success));
            mBuilder.setContentTitle(Utils.getString(R.string.download_yxh_new_version_success));
            mBuilder.setContentText(Utils.getString(R.string.click_to_install));
            mNotification = mBuilder.build();
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(R.id.download_new_version_notification, mNotification);
        }
    }

    private void downloadLoading(long total, long current) {
        if(total > 0) {
            // The percentage is truncated: 750,000 of 3,000,000 gives 25.
            int progress = (int)(current * 100 / total);
            String progressString = progress + "%";
            mBuilder.setProgress(100, progress, false);
            mBuilder.setContentTitle(Utils.getString(R.string.downloading_yxh_new_version));
            mBuilder.setContentText(progressString);
            mNotification = mBuilder.build();
            mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            mNotificationManager.notify(R.id.download_new_version_notification, mNotification);
        }
    }
}
