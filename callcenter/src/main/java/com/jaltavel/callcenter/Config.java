/*
 * Holds app-wide static state: a context, package and version details, screen metrics, storage
 * folders, device ids and a hashed token. The first init call stores the context, reads package
 * info, sets up the database and helper utilities, and then restores the saved token. In the
 * non-SIP-stack mode it also reads mobile configurations and starts the SIP service. Getters
 * return whatever init or the setters stored, so before init they give null or zero. The token
 * hash includes mIMEI, so setIMEI must run before setToken or init for the hash to use the real
 * id.
 */
package com.jaltavel.callcenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.jaltavel.callcenter.db.CcDbUtils;
import com.jaltavel.callcenter.sip.SipProfileContentObserver;
import com.jaltavel.callcenter.utils.CcBitmapUtils;
import com.jaltavel.callcenter.utils.CcHttpUtils;
import com.jaltavel.callcenter.utils.ConfigurationsUtils;
import com.jaltavel.callcenter.utils.PreferenceUtils;
import com.jaltavel.callcenter.utils.Utils;

public class Config {
	/**
	 * A non-null value marks a finished init. It is public and non-final, so other code can read
	 * it directly.
	 */
	public static String mIsInited = null;
	private static Context mContext =null;
	/**
	 * Overwritten on every init call, including repeated ones that do nothing else.
	 */
	private static boolean mSipStack;
	private static String mVersionName = null;
	private static int mVersionCode = 0;
	private static String mIMEI = null;
	private static String mMac = null;
	private static String mMacEncoded = null;
	private static String mCacheFolder = null;
	private static String mDownloadFolder = null;
	private static String mApkFolder = null;
	private static String mToken = null;
	private static String mEncodedToken = null;
	private static String mPackagename = null;
	private static String mChannel = null;
	private static String mVersionType = null;
	
    /**
     * These five stay 0 in SIP-stack mode, because initDisplayInfo is skipped there.
     */
    private static float mDensity = 0;
    private static float mWidth = 0;
    private static float mHeight = 0;
    private static float mWDpi = 0;
    private static float mHDpi = 0;
    
    private static Handler mUiThreadHandler = null;
    
    /**
     * Handler() binds to the calling thread's Looper, so call this from the UI thread. Later calls
     * keep the first handler.
     */
    public static void initUiThreadHandler(){
    	if(mUiThreadHandler == null)mUiThreadHandler = new Handler();
    }
    
    public static Handler getUiThreadHandler(){
    	return mUiThreadHandler;
    }
	
	public static void init(Context context){
		init(context,false);
	}
	
	public static void init(Context context,boolean sipStack){
		mSipStack = sipStack;
		// On a repeated call only mSipStack changes; the stored context and all derived values
		// stay as they were.
		if(mIsInited != null){
			Log.e("CONFIG", sipStack+"AAAAAAAAAAAAAAAAAAAAAA");
		}else{
			Log.e("CONFIG", sipStack+"BBBBBBBBBBBBBBBBBBBBBB");
			mContext = context;
			
			preInit(sipStack);
			postInit(sipStack);
			
			
			// Set last, so if any step throws, the flag stays null and the next init call runs the
			// whole sequence again.
			mIsInited = new String();
		}
	}
	
	private static void preInit(boolean sipStack){
		// Must run first, because CcDbUtils.init takes mVersionCode, which this sets.
		readAppInfo();
		if(sipStack) {
			CcDbUtils.init(mContext, "cc_db", mVersionCode);}
		else {
			initDisplayInfo();
			
			CcDbUtils.init(mContext, "cc_db", mVersionCode) ;
		}
		
		// Must run before CcBitmapUtils.init, which receives mCacheFolder.
		initStorageInfo();
		Utils.init(mContext);
		PreferenceUtils.init(mContext);
		CcHttpUtils.init(mContext);
		CcBitmapUtils.init(mContext,mCacheFolder);
	}
	
	private static void postInit(boolean sipStack) {
		// SIP-stack mode skips mobile configurations and the service start. Both modes restore the
		// token and register the profile observer.
		if(!sipStack){ 
			ConfigurationsUtils.readMobileConfigurations(mContext);
			startSipService(mContext);
			}
		readAppConfigurations();
		SipProfileContentObserver.registerSipProfileContentObserver(mContext);
	}
	
	private static void initDisplayInfo(){
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		float wd = dm.xdpi;
		float hd = dm.ydpi;
		// Width and height are taken as the smaller and larger side, so they don't depend on
		// orientation. For example, 1920x1080 in landscape gives width 1080 and height 1920. The
		// dpi pair is handled the same way.
		mWidth = w < h ? w : h;
		mHeight = h > w ? h : w;
		mWDpi = wd < hd ? wd : hd;
		mHDpi = hd > wd ? hd : wd;
	}
	
	private static void initStorageInfo(){
		// Every path ends with "/", and the apk folder is always the download folder plus "cc/".
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			mCacheFolder = mContext.getExternalCacheDir().getAbsolutePath() + "/";
			mDownloadFolder = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
			mApkFolder = mDownloadFolder + "cc/";
		}else{
			mCacheFolder =  mContext.getCacheDir().getAbsolutePath() + "/";
			mDownloadFolder = mContext.getFilesDir().getAbsolutePath() + "/" + "downloads" + "/";
			mApkFolder = mDownloadFolder + "cc/";
		}
	}
	
	private static void readAppInfo(){
        PackageManager pm = mContext.getPackageManager();
        mPackagename = mContext.getPackageName();
        PackageInfo pi = null;
        try {
			pi = pm.getPackageInfo(mPackagename, 0);
			// If getPackageInfo throws, this line is skipped and mChannel keeps its earlier value.
			mChannel = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA)
			.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(pi != null){
			mVersionCode = pi.versionCode;
			mVersionName = pi.versionName;
		}else{
			mVersionCode = 0;
			mVersionName = "";
		}
		String[] ss = mVersionName.split("\\.");
		if(ss == null)mVersionType = "commercial";
		else if(ss.length >= 4) mVersionType = "inner";
		else mVersionType = "commercial";
        
	}
	
	public static String getPackagename(){
		return mPackagename;
	}
	
	public static String getChannel(){
		return mChannel;
	}
	
	public static String getVersionName(){
		return mVersionName;
	}
	
	public static int getVersionCode(){
		return mVersionCode;
	}
	
	public static float getDensity(){
		return mDensity;
	}
	
	public static float getWidth(){
		return mWidth;
	}
	
	public static float getHeight(){
		return mHeight;
	}
	
	public static float getWDpi(){
		return mWDpi;
	}
	
	public static float getHDpi(){
		return mHDpi;
	}
	
	public static String getApkFolder(){
		return mApkFolder;
	}
	
	public static String getMacEncoded(){
		// The MAC is fetched lazily on the first call. setMac fills both fields in advance, so no
		// lookup happens after it.
		if(mMac == null){
			mMac = ConfigurationsUtils.getMac(mContext);
			mMacEncoded = Utils.urlEncode(mMac);
		}
		return mMacEncoded;
	}
	
	public static String getIMEI(){
		return mIMEI;
	}
	
	/**
	 * The raw token is persisted under "callid"; only the hashed form is kept in memory. A null or
	 * empty token clears mToken and mEncodedToken.
	 */
	public static void setToken(String token) {
		if (Utils.isNull(token)) {
			PreferenceUtils.set("callid", "");
			mToken = null;
			mEncodedToken = null;
		} else {
			PreferenceUtils.set("callid", token);
			setTokenValue(token);
		}
	}
	
	private static void setTokenValue(String token){
		// If mIMEI is still null, Java string concatenation appends the text "null" before
		// hashing.
		mToken = Utils.md5(token + mIMEI);
		mEncodedToken = Utils.urlEncode(mToken);
	}
	
	public static String getToken(){
		return mToken;
	}
	
	public static String getEncodedToken(){
		return mEncodedToken;
	}
	
	public static void readAppConfigurations() {
		// An empty stored value leaves the current token fields untouched; it does not clear them.
		String token = PreferenceUtils.get("callid","");
		if(!Utils.isNull(token)){
			setTokenValue(token);
		}
	}
	
	public static Context getContext(){
		return mContext;
	}
	
	public static void setMac(String mac) {
		mMac = mac;
		mMacEncoded = Utils.urlEncode(mac);
	}
	
	public static void setIMEI(String imei) {
		mIMEI = imei;
	}
	
	public static boolean isSipStack(){
		return mSipStack;
	}
	
	public static String getDownloadFolder(){
		return mDownloadFolder;
	}
	
	public static String getVersionType(){
		return mVersionType;
	}
	
	private static void startSipService(Context context)
	{                                               
	    // The service is started on a separate thread so the caller is not blocked.
	    Thread t = new Thread("StartSip") {
	        @Override
			public void run() {
	            Intent serviceIntent = new Intent("com.normetix.service.SipService");
	            // Setting the package limits the service intent to this app, which Android
	            // requires for startService on newer API levels.
	            serviceIntent.setPackage(context.getPackageName());
	            mContext.startService(serviceIntent);
	        }
	    };
	    t.start();                                          
	}
}
