/*
 * Holds process-wide app state in static fields, filled once by init: package and version info,
 * screen metrics and storage folders, then the database, preference, HTTP and bitmap helpers, then
 * mobile configurations and the saved token. In a non-SIP-stack process init also starts the SIP
 * service and watches SIP profile changes. init must run before any getter that needs mContext.
 * The token is kept raw in preferences under "callid" and cached as an md5 of token plus mIMEI, so
 * the IMEI set at that moment shapes the hash.
 */
package com.jaltavel.contactcenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.normetix.api.ISipService;
import com.jaltavel.contactcenter.db.CcDbUtils;
import com.jaltavel.contactcenter.sip.SipProfileContentObserver;
import com.jaltavel.contactcenter.utils.CcBitmapUtils;
import com.jaltavel.contactcenter.utils.CcHttpUtils;
import com.jaltavel.contactcenter.utils.ConfigurationsUtils;
import com.jaltavel.contactcenter.utils.PreferenceUtils;
import com.jaltavel.contactcenter.utils.Utils;

public class Config {
	public static ISipService mSipService;

	/**
	 * Non-null only after one init has fully finished; it acts as a once-only flag.
	 */
	public static String mIsInited = null;

	private static boolean mSipStack;

	private static Context mContext = null;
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

	private static float mDensity = 0.0f;
	private static float mWidth = 0.0f;
	private static float mHeight = 0.0f;
	private static float mWDpi = 0.0f;
	private static float mHDpi = 0.0f;

	private static Handler mUiThreadHandler = null;

	private static String mProcessAppName = null;
	
	/**
	 * One shared instance, so every caller of getConferenceInfo reads and writes the same
	 * conference id.
	 */
	private static ConferenceInfo conferenceInfo = new ConferenceInfo();

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on the UI thread;
	 * only the first call creates it.
	 */
	public static void initUiThreadHandler() {
		if (mUiThreadHandler == null) {
			mUiThreadHandler = new Handler();
		}
	}

	public static Handler getUiThreadHandler() {
		return mUiThreadHandler;
	}
	//等同于init(context, false)
	public static void init(Context context) {
		init(context, false);
	}
	//初始化全局数据
	public static void init(Context context, boolean sipStack) {
		// Set before the early return, so a repeated init still changes isSipStack and the
		// isMainProcess fallback.
		mSipStack = sipStack;
		if (mIsInited != null) {
			Log.e("CONFIG", sipStack + "AAAAAAAAAAAAAAAAAAAAAA");
			return;
		}
		Log.e("CONFIG", sipStack + "BBBBBBBBBBBBBBBBBBBBBB");
		mContext = context;
		preInit(sipStack);
		postInit(sipStack);
		
		// Set last, so if preInit or postInit throws, the flag stays null and a later init runs
		// the whole setup again.
		mIsInited = new String();
	}

	/**
	 * Order matters: readAppInfo fills mVersionCode before CcDbUtils uses it, and initStorageInfo
	 * fills mCacheFolder before CcBitmapUtils gets it.
	 */
	private static void preInit(boolean sipStack) {
		//从清单配置文件中读应用信息
		readAppInfo();

		Utils.init(mContext);
		// Both branches open the same database; only the SIP-stack process skips reading display
		// metrics, which then stay 0.
		if (sipStack) {
			CcDbUtils.init(mContext, "cc_db", mVersionCode);
		} else {
			initDisplayInfo();
			CcDbUtils.init(mContext, "cc_db", mVersionCode);
		}
		//初始化存储信息:报文缓存目录、下载目录、存放在下载目录下的cc文件夹
		initStorageInfo();
		
		PreferenceUtils.init(mContext);
		CcHttpUtils.init(mContext);
		CcBitmapUtils.init(mContext, mCacheFolder);
	}

	private static void postInit(boolean sipStack) {
		ConfigurationsUtils.readMobileConfigurations(mContext, sipStack);
		if (!sipStack) {
			//启动sip服务
			startSipService(mContext);
			//监听Sip配置文件变化
			SipProfileContentObserver.registerSipProfileContentObserver(mContext);
		}
		// Runs after PreferenceUtils.init in preInit, which it needs to read the saved "callid".
		readAppConfigurations();
	}
	//初始化屏幕信息
	private static void initDisplayInfo() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		float wd = dm.xdpi;
		float hd = dm.ydpi;
		// Width always takes the short side and height the long side, so 1920x1080 and 1080x1920
		// both give width 1080 and height 1920; the dpi pair is ordered the same way.
		mWidth = w < h ? w : h;
		mHeight = h > w ? h : w;
		mWDpi = wd < hd ? wd : hd;
		mHDpi = hd > wd ? hd : wd;
	}
	//初始化存储信息
	private static void initStorageInfo() {
		// External app-specific folders are used only when external storage is mounted; otherwise
		// the internal cache and files directories are used.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mCacheFolder = mContext.getExternalCacheDir().getAbsolutePath() + "/";
			mDownloadFolder = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
					+ "/";
			mApkFolder = mDownloadFolder + "cc/";
		} else {
			mCacheFolder = mContext.getCacheDir().getAbsolutePath() + "/";
			mDownloadFolder = mContext.getFilesDir().getAbsolutePath() + "/downloads";
		}
	}
	//从清单配置文件中读应用信息
	private static void readAppInfo() {
		//从清单配置文件获取 应用信息
		PackageManager pm = mContext.getPackageManager();
		mPackagename = mContext.getPackageName();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(mPackagename, 0);
			// The channel comes from the application meta-data key "UMENG_CHANNEL".
			mChannel = pm.getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pi != null) {
			mVersionCode = pi.versionCode;
			mVersionName = pi.versionName;
		} else {
			mVersionCode = 0;
			mVersionName = "";
		}
		String[] ss = mVersionName.split("\\.");
		if (ss == null) {
			mVersionType = "commercial";
		} else if (ss.length >= 4) {
			mVersionType = "inner";
		} else {
			mVersionType = "commercial";
		}
	}

	public static String getPackagename() {
		return mPackagename;
	}

	public static String getChannel() {
		return mChannel;
	}

	public static String getVersionName() {
		return mVersionName;
	}

	public static int getVersionCode() {
		return mVersionCode;
	}

	public static float getDensity() {
		return mDensity;
	}

	public static float getWidth() {
		return mWidth;
	}

	public static float getHeight() {
		return mHeight;
	}

	public static float getWDpi() {
		return mWDpi;
	}

	public static float getHDpi() {
		return mHDpi;
	}

	public static String getApkFolder() {
		return mApkFolder;
	}

	/**
	 * The MAC is fetched and encoded on the first call and cached after that; setMac replaces both
	 * cached values.
	 */
	public static String getMacEncoded() {
		if (mMac == null) {
			mMac = ConfigurationsUtils.getMac(mContext);
			mMacEncoded = Utils.urlEncode(mMac);
		}
		return mMacEncoded;
	}

	public static String getIMEI() {
		return mIMEI;
	}

	/**
	 * An empty token clears the stored "callid", mToken and mEncodedToken.
	 */
	public static void setToken(String token) {
		if (TextUtils.isEmpty(token)) {
			PreferenceUtils.set("callid", "");
			mToken = null;
			mEncodedToken = null;
		} else {
			// The raw token is persisted so readAppConfigurations can rebuild the hashed form on
			// the next init.
			PreferenceUtils.set("callid", token);
			setTokenValue(token);
		}
	}

	private static void setTokenValue(String token) {
		// mToken is the md5 of the token joined with the current mIMEI; mEncodedToken is its
		// URL-encoded form.
		mToken = Utils.md5(token + mIMEI);
		mEncodedToken = Utils.urlEncode(mToken);
	}

	public static String getToken() {
		return mToken;
	}

	public static String getEncodedToken() {
		return mEncodedToken;
	}

	public static void readAppConfigurations() {
		String token = PreferenceUtils.get("callid", "");
		// An empty saved token leaves mToken and mEncodedToken as they are.
		if (!TextUtils.isEmpty(token)) {
			setTokenValue(token);
		}
	}

	public static Context getContext() {
		return mContext;
	}

	public static void setMac(String mac) {
		mMac = mac;
		mMacEncoded = Utils.urlEncode(mac);
	}

	public static void setIMEI(String imei) {
		mIMEI = imei;
	}

	public static boolean isSipStack() {
		return mSipStack;
	}

	public static boolean isMainProcess() {
		// When no process name was recorded, a process that called init with sipStack false counts
		// as main; otherwise only a process named exactly the package name counts.
		return TextUtils.isEmpty(mProcessAppName) ? !mSipStack : "com.jaltavel.contactcenter".equals(mProcessAppName);
	}

	public static String getDownloadFolder() {
		return mDownloadFolder;
	}

	public static String getVersionType() {
		return mVersionType;
	}

	private static void startSipService(final Context context) {
		// Starts the service on a separate thread named "StartSip", so init does not wait for it.
		Thread t = new Thread("StartSip") {
			public void run() {
				Intent serviceIntent = new Intent("com.normetix.service.SipService");
				// Restrict the intent to this application's package
				serviceIntent.setPackage(context.getPackageName());
				mContext.startService(serviceIntent);
			}
		};
		t.start();
	}

	public static void setProcessAppName(String processAppName) {
		mProcessAppName = processAppName;

	}

	public static String getProcessAppName() {
		return mProcessAppName;

	}
	
	public static ConferenceInfo getConferenceInfo() {
		return conferenceInfo;
	}

	private static Boolean mIsDjwDebug = null;

	/**
	 * The result is worked out once and cached: true only if the asset root holds a file named
	 * "DjwDebug.tcf" in any letter case, and any exception while listing leaves it false.
	 */
	public static boolean isDjwDebug() {
		if (mIsDjwDebug != null) {
			return mIsDjwDebug;
		}

		mIsDjwDebug = false;
		try {
			String[] assets = mContext.getAssets().list("");
			for (String s : assets) {
				if (s.equalsIgnoreCase("DjwDebug.tcf")) {
					mIsDjwDebug = true;
					break;
				}
			}
		} catch (Exception e) {
		}
		return mIsDjwDebug;
	}
}
