/*
 * Receives the stages of AbsAsyncTask: before the request, on the worker thread, then after it
 * finishes.
 */
package com.jaltavel.callcenter.task;

public interface TaskCallback{
	public void onPreExecuteTask();
	public void doInBackground(int status,String info,String data);
	public void onPostExecute(int status,String info,String data);
}
