/*
 * Runs one HTTP request off the UI thread and parses a JSON reply holding status, data and info.
 * It then passes them to an optional TaskCallback at each AsyncTask stage. Subclasses choose the
 * method and parameters through mHttpMethod and mParams before execution.
 */
package com.jaltavel.callcenter.task;

import android.os.AsyncTask;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.constant.Constant;
import com.jaltavel.callcenter.utils.CcHttpUtils;
import com.jaltavel.callcenter.utils.Utils;

import org.json.JSONObject;

public class AbsAsyncTask extends AsyncTask<Void, Void, Void> {
	
	protected String mUrl;
	protected int mStatus=Constant.RESULT_STATUS_ERROR;
	protected String mInfo=null;
	protected String mData=null;
	protected TaskCallback mCallback;

	protected HttpRequest.HttpMethod mHttpMethod = HttpRequest.HttpMethod.GET;
	protected RequestParams mParams = null;
	
	public AbsAsyncTask(){
		
	}
	
	public AbsAsyncTask(String url,TaskCallback callback) {
		this.mUrl = url;
		mCallback = callback;
	}

	public AbsAsyncTask(String url) {
		this(url,null);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mCallback != null) {
			mCallback.onPreExecuteTask();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		String respData = null;
		// A GET is sent whenever mParams is null, even if POST was chosen. Any other method leaves
		// the response null, which the parse below treats as a failure.
		if (mHttpMethod == HttpRequest.HttpMethod.GET || mParams == null) {
			respData = CcHttpUtils.httpGet(mUrl);
		} else if (mHttpMethod == HttpRequest.HttpMethod.POST) {
			respData = CcHttpUtils.httpPost(mUrl, mParams);
		}

		try {
			JSONObject json = new JSONObject(respData);
			// A reply without a status counts as an error.
			mStatus = json.optInt("status", Constant.RESULT_STATUS_ERROR);
			mData = json.optString("data", null);
			mInfo = json.optString("info", null);
		} catch (Exception e) {
			mStatus = Constant.RESULT_STATUS_ERROR;
			mInfo = Utils.getString(R.string.login_fail);
			mData = null;
			e.printStackTrace();
		}
		if (mCallback != null) {
			// This callback runs on the worker thread, while onPostExecute below runs on the UI
			// thread.
			mCallback.doInBackground(mStatus, mInfo, mData);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (mCallback != null) {
			mCallback.onPostExecute(mStatus, mInfo, mData);
		}
	}
}
