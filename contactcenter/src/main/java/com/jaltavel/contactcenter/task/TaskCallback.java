package com.jaltavel.contactcenter.task;

import org.json.JSONObject;

/**
 * Receives the three stages of a task; the status, msg and result arguments carry the request
 * outcome and any failure message.
 */
public interface TaskCallback {

	/**
	 * when the task has finished
	 * @param status  请求结果
	 * @param msg request exception
	 * @param result request result
	 */
	void onPostExecute(int status, String msg, JSONObject result);

	/**
	 * before the task start
	 */
	void onPreExecuteTask();

	/**
	 * when the task doing
	 * @param status  请求结果
	 * @param msg request exception
	 * @param result request result
	 */
	void doInBackground(int status, String msg, JSONObject result);

}
