/*
 * Keeps the application object as a static context and, on process start, records this process's
 * name in Config so that Config.isMainProcess can tell the main process from others. The name is
 * found by matching this process's pid against the list of running app processes.
 */
package com.jaltavel.contactcenter;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Iterator;

public class CcApplication extends Application {
	//注意该成员，防止内存泄露
	private static Context mAppContext;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mAppContext = this;
		int pid = android.os.Process.myPid();  
		String processAppName = getAppName(pid);
		Config.setProcessAppName(processAppName);
	}
	
	/**
	 * Returns the processName of the running process whose pid matches, or null if none matches;
	 * an exception on one entry skips only that entry.
	 */
	private String getAppName(int pID) {  
	    String processName = null;  
	    android.app.ActivityManager activityManager = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
	    Iterator i = activityManager.getRunningAppProcesses().iterator();  
	    PackageManager pm = getPackageManager();  
	    while (i.hasNext()) {  
	        android.app.ActivityManager.RunningAppProcessInfo info = (android.app.ActivityManager.RunningAppProcessInfo) (i.next());  
	        try {  
	            if (info.pid == pID) {  
	                pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));  
	                processName = info.processName;  
	                return processName;  
	            }  
	        } catch (Exception e) {  
	        }  
	    }  
	    return processName;  
	}  
	

}
