package com.jaltavel.contactcenter.task;

import android.os.AsyncTask;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.constant.Constant;
import com.jaltavel.contactcenter.entity.AbsCcJson;
import com.jaltavel.contactcenter.utils.CcHttpUtils;
import com.jaltavel.contactcenter.utils.Utils;

import org.json.JSONObject;

/**
 * Runs one HTTP request to mUrl off the main thread and parses the {status, info, data} reply.
 * Subclasses override the hooks: onPreExecute and onPostExecute run on the main thread,
 * doInBackground on a worker thread; a doInBackground that does not call super makes no request.
 */
public class AbsAsyncTask {

	protected String mUrl;
	protected HttpRequest.HttpMethod mHttpMethod = HttpRequest.HttpMethod.GET;
	protected RequestParams mParams = null;

	/** 0 is success; it stays 1 until a reply says otherwise. */
	protected int mStatus = Constant.RESULT_STATUS_ERROR;
	protected String mInfo = null;
	/** "data" of the reply when it is a JSON object, else null. */
	protected JSONObject mData = null;
	/** "data" of the reply as raw text, also when it is a JSON array. */
	protected String mDataString = null;

	private volatile boolean mRunning = false;

	public void onPreExecute() {
	}

	public void doInBackground() {
		String respData;
		// POST only when there are body params; otherwise the request is a GET.
		if (mHttpMethod == HttpRequest.HttpMethod.POST && mParams != null) {
			respData = CcHttpUtils.httpPost(mUrl, mParams);
		} else {
			respData = CcHttpUtils.httpGet(mUrl);
		}

		AbsCcJson json = AbsCcJson.parse(respData);
		if (json != null) {
			mStatus = json.getStatus();
			mInfo = json.getInfo();
			mData = json.getDataJsonObject();
			mDataString = json.getData();
		} else {
			// AbsCcJson gives up only when the reply itself is no JSON object: read the envelope
			// here and keep data as text.
			try {
				JSONObject jsonObject = new JSONObject(respData);
				mStatus = jsonObject.optInt(Constant.JSON_TAG_RESULT_STATUS, Constant.RESULT_STATUS_ERROR);
				mInfo = jsonObject.optString(Constant.JSON_TAG_RESULT_INFO, null);
				mDataString = jsonObject.optString(Constant.JSON_TAG_RESULT_DATA, null);
				mData = null;
			} catch (Exception e) {
				// No reply, or not JSON.
				mStatus = Constant.RESULT_STATUS_ERROR;
				mInfo = Utils.getString(R.string.error_appears);
				mData = null;
				mDataString = null;
			}
		}
	}

	public void onPostExecute() {
	}

	/**
	 * Call on the main thread: onPreExecute runs at once, then doInBackground on a pool thread,
	 * then onPostExecute back on the main thread.
	 */
	public void execute() {
		mRunning = true;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				AbsAsyncTask.this.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				AbsAsyncTask.this.doInBackground();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					AbsAsyncTask.this.onPostExecute();
				} finally {
					mRunning = false;
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * True from execute until onPostExecute has run.
	 */
	public boolean isRunning() {
		return mRunning;
	}
}
