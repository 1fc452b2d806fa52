/*
 * Gathers the app's shared constants: colours, date patterns, codec names, the server endpoint,
 * JSON tags and status codes, SQL comparison operators, intent action strings, preference keys and
 * content-provider authorities. Most fields are compile-time constants inlined where they are
 * used, but the colours, DATE_FORMATTER, HOST_IP and HOST_PORT are computed when their interface
 * is initialized, so Utils and the system properties are read only at that moment.
 */
package com.jaltavel.contactcenter.constant;

import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public interface Constant {
	boolean DEBUG = true;

	/** 颜色常量 */
	interface Color {
		/**
		 * Evaluated when Color is first initialized, not on each use, so the resource lookup in
		 * Utils.getColor happens then and the values never refresh afterwards.
		 */
		int RED = Utils.getColor(R.color.red);
		int FONT_GRAY = Utils.getColor(R.color.font_gray);
		int FONT_LIGHT_GRAY = Utils.getColor(R.color.font_light_gray);
		int FONT_DARK_GRAY = Utils.getColor(R.color.font_dark_gray);
	}

	/** 注册sip服务器的超时时间 */
	int SIP_REGISTER_TIMEOUT = 60;
	/**
	 * Same pattern as DATE_FORMATTER_STRING with a fixed Chinese locale; this one formatter
	 * instance is shared by every caller.
	 */
	DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm",
			Locale.CHINA);
	String DATE_FORMATTER_STRING = "yyyy-MM-dd HH:mm";
	String DAY_FORMATTER_STRING = "yyyy-MM-dd";
	String ILBC_CODEC_NAME = "ILBC/8000/1";
	String PCMU_CODEC_NAME = "PCMU/8000/1";

	/**
	 * Same value as BaseConstant.PACKAGE; the provider authorities and action strings spell this
	 * text out literally rather than referencing it, so renaming the package means editing each of
	 * them.
	 */
	String PACKAGE = "com.jaltavel.contactcenter";
	/** 数据库名称 */
	String DB_NAME = "cc_db";
	String APP_NAME = "CallCenter";
	String HOST = "http://sip.service.example/app/";
	/**
	 * Read from the system property cc.socket.host, falling back to the built-in address when it
	 * is unset; unlike HOST, this is not a compile-time constant.
	 */
	String HOST_IP = System.getProperty("cc.socket.host", "203.0.113.62");
	String PING_IP_ADDRESS = "203.0.113.20";
	/**
	 * Integer.getInteger also falls back to 9900 when cc.socket.port is set but is not a valid
	 * integer.
	 */
	int HOST_PORT = Integer.getInteger("cc.socket.port", 9900);
	String UTF8 = "UTF-8";
	String STRING_EMPTY = "";
	String DOWNLOAD_FOLDER_NAME = "downloads";

	String SIP_CALL_UNIQUE_KEY = "CC-CALL-ID";
	/** 所有常用线程的缺省线程池容量 */
	int THREAD_POOL_SIZE = 16;

	/** JSON中所使用的 Tag 常量 */
	String JSON_TAG_ACTION = "action";
	String JSON_TAG_IMEI = "imei";
	String JSON_TAG_TOKEN = "token";
	String JSON_TAG_NUMBER = "number";
	String JSON_TAG_NUMBERS = "numbers";
	String JSON_TAG_RESULT_STATUS = "status";
	String JSON_TAG_RESULT_INFO = "info";
	String JSON_TAG_RESULT_DATA = "data";
	String POST_KEY_INFO = "info";
	int RESULT_STATUS_OK = 0;
	int RESULT_STATUS_ERROR = 1;

	/** 数据库中常用运算符 */
	String OP_EQUAL = "=";
	/**
	 * Comparison operators as SQL text; OP_UNEQUAL uses the standard SQL <> form rather than !=.
	 */
	String OP_BIGGER = ">";
	String OP_SMALLER = "<";
	String OP_BIGGER_EQUAL = ">=";
	String OP_SMALLER_EQUAL = "<=";
	String OP_UNEQUAL = "<>";

	/**
	 * Most entries are the package prefix plus .action., but ACTION_NEW_CALL_LOG and
	 * ACTION_DATA_SYNC_SERVICE omit it, ACTION_SMS_RECEIVED is the platform's own broadcast, and
	 * INSTALL_ACTION is a MIME type rather than an action, so receivers must match each exact
	 * string.
	 */
	interface Action {
		/** 从短信Broadcast中发起发送短信的Intent Action */
		String ACTION_SMS_SENT_TO_WRITE = "com.jaltavel.contactcenter.action.ACTION_SMS_SENT_TO_WRITE";
		/** 此APP发出的短信被Broadcast out的Intent Action */
		String ACTION_SMS_SENT = "com.jaltavel.contactcenter.action.ACTION_SMS_SENT";
		/** 此APP发出的短信的到达通知被Broadcast的 Intent Action */
		String ACTION_SMS_DELIVER = "com.jaltavel.contactcenter.action.ACTION_SMS_DELIVER";
		/** 收到新短信的Intent Action */
		String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
		/** 帐号状态变化的Intent Action */
		String ACTION_AGENT_STATE_CHANGED = "com.jaltavel.contactcenter.action.ACTION_AGENT_STATE_CHANGED";
		/** SipServer状态（注册、未注册）变化的Intent Action */
		String ACTION_SIP_STATE_CHANGED = "com.jaltavel.contactcenter.action.ACTION_SIP_STATE_CHANGED";
		/** 新增通话记录 */
		String ACTION_NEW_CALL_LOG = "com.jaltavel.contactcenter.ACTION_NEW_CALL_LOG";
		/** 从DataSyncService返回一条内容载入完成的通知 */
		String ACTION_CONTENT_LOAD_COMPLETE = "com.jaltavel.contactcenter.action.ACTION_CONTENT_LOAD_COMPLETE";

		/** 弹出主页面的Intent Action */
		String ACTION_MAIN = "com.jaltavel.contactcenter.action.Main";
		String ACTION_HOME = "com.jaltavel.contactcenter.action.Home";
		String ACTION_CALL_LAUNCHED_STATUS = "com.jaltavel.contactcenter.action.ACTION_CALL_LAUNCHED_STATUS";

		/** 正常发起呼叫的Intent Action */
		String ACTION_CALL_LAUNCHED_SUCCESS = "com.jaltavel.contactcenter.action.ACTION_CALL_LAUNCHED_SUCCESS";
		/** 下载安装包完成 */
		String ACTION_DOWNLOAD_NEW_VERSION_SUCCESS = "com.jaltavel.contactcenter.action.ACTION_DOWNLOAD_NEW_VERSION_SUCCESS";
		/** 联系人列表页面 */
		String ACTION_CONTACT_LIST_ACTIVITY = "com.jaltavel.contactcenter.action.ACTION_CONTACT_LIST_ACTIVITY";
		/**
		 * 安装包类型
		 */
		String INSTALL_ACTION = "application/vnd.android.package-archive";
		/** 数据同步服务的Action */
		String ACTION_DATA_SYNC_SERVICE = "com.jaltavel.contactcenter.sip.service.DataSyncService";
		String ACTION_HX_GROUP_LIST_ACTIVITY = "com.jaltavel.contactcenter.action.ACTION_HX_GROUP_LIST_ACTIVITY";
		String ACTION_HX_GROUP_DETAIL_ACTIVITY = "com.jaltavel.contactcenter.action.ACTION_HX_GROUP_DETAIL_ACTIVITY";
		String ACTION_ADD_HX_FRIEND_ACTIVITY = "com.jaltavel.contactcenter.action.ACTION_ADD_HX_FRIEND_ACTIVITY";
		String ACTION_NEW_HX_FRIEND_ACTIVITY = "com.jaltavel.contactcenter.action.ACTION_NEW_HX_FRIEND_ACTIVITY";
		String ACTION_CREATE_HX_GROUP_ACTIVITY = "com.jaltavel.contactcenter.action.ACTION_CREATE_HX_GROUP_ACTIVITY";
	}

	String CONFIGURATION_MAC_KEY = "mac";
	String CONFIGURATION_IMEI_KEY = "imei";
	String CONFIGURATION_MOBILE_KEY = "mobile";
	String CONFIGURATION_MODEL_KEY = "model";
	String CONFIGURATION_FIRMWARE_VERSION_KEY = "os_version";
	String CONFIGURATION_SDK_VERSION_KEY = "sdk_version";
	String CONFIGURATION_SDK_VERSION_CODE_KEY = "sdk_version_code";
	String CONFIGURATIONS_UPLOADED_KEY = "configurations_updated";
	/**
	 * The stored key text is callid, not token.
	 */
	String TOKEN_PREFERENCE_KEY = "callid";
	String LOGGED_AGENT_SERVER_ID = "LOGGED_AGENT_SERVER_ID";

	/** 布尔属性的默认值 */
	String DEFAULT_BOOLEAN_ATTR_VALUE = "0";

	/** 整数属性的默认值 */
	String DEFAULT_INTEGER_ATTR_VALUE = "-1";
	String STRING_SERIAL_NUMBER = "serial";

	String CALLEE = "callee";
	/** 传递返回的参数名称 */
	String CALL_LAUNCHED_STATUS = "status";
	String CALL_LAUNCHED_SUCCESS_STATUS = "success_status";
	String EXTRAS_NEXT_STEP_KEY = "next_step";
	int EXTRAS_NEXT_STEP_NOTHING = 0;
	int EXTRAS_NEXT_STEP_START_MAIN_ACTIVITY = 1;

	/** 访问ContentProvider前用于授权的字符串 */
	String PROVIDER_PREFS_AUTHORITY = "com.jaltavel.contactcenter.sip.provider.prefs";

	/** 访问该ContentProvider前用于授权的字符串 */
	String PROVIDER_DB_AUTHORITY = "com.jaltavel.contactcenter.sip.provider.db";

	String VERSION_TYPE_COMMERCIAL = "commercial";
	String VERSION_TYPE_INNER = "inner";

	String UMENG_CHANNEL = "UMENG_CHANNEL";
}
