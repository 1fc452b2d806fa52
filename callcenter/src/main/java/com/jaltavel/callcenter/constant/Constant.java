/*
 * Holds the app's shared values: preference, intent and JSON keys, date patterns, intent actions,
 * comparison operator strings and result codes. As interface fields they are all implicitly public
 * static final. Only the COLOR values and DATE_FORMATTER run code when their interface is first
 * used, through Utils.getColor and the SimpleDateFormat constructor.
 */
package com.jaltavel.callcenter.constant;

import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**自定义常量接口
 * 
 *配置文件 
 */

public interface Constant {

	/**
	 * Each color is read through Utils.getColor when COLOR is first touched, not at compile time.
	 */
	interface COLOR {
		int RED = Utils.getColor(R.color.red);
		int FONT_GRAY = Utils.getColor(R.color.font_gray);
		int FONT_LIGHT_GRAY = Utils.getColor(R.color.font_light_gray);
		int FONT_DARK_GRAY = Utils.getColor(R.color.font_dark_gray);
	}
	 String DB_NAME = "cc_db";

	String APP_NAME = "CallCenter";

	String DOWNLOAD_FOLDER_NAME = "downloads";
	
	/**
	 * Attribute default stored as text, where "0" stands for false.
	 */
	String  DEFAULT_BOOLEAN_ATTR_VALUE = "0";
	
	String TOKEN_PREFERENCE_KEY = "callid";


	/**
	 * DEBUG utils
	 */
	boolean DEBUG = false;


	String	UMENG_CHANNEL = "UMENG_CHANNEL";


	/**
	 * for startup page
	 */
	String EXTRAS_NEXT_STEP_KEY = "next_step";

	/**
	 * Values stored under EXTRAS_NEXT_STEP_KEY to tell the startup page what to do next.
	 */
	int EXTRAS_NEXT_STEP_NOTHING = 0;
	int EXTRAS_NEXT_STEP_START_MAIN_ACTIVITY = 1;

	/**
	 * 数据同步
	 */
	  /**
	 * 判断配置是否已上传服务器
	 */
	  String CONFIGURATIONS_UPLOADED_KEY = "configurations_updated";

	  /**
	 * 判断当前登陆用户的ID
	 */
	  String LOGGED_AGENT_SERVER_ID = "LOGGED_AGENT_SERVER_ID";

	 /**
	 * 设备型号
	 */
	  String CONFIGURATION_MODEL_KEY = "model";

	 /**
	 * MAC地址
	 */
	  String CONFIGURATION_MAC_KEY = "mac";

	 /**
	 * 手机电话号码
	 */
	  String CONFIGURATION_MOBILE_KEY = "mobile";

	 /**
	 * 手机IMEI号码
	 */
	  String CONFIGURATION_IMEI_KEY = "imei";

	 /**
	 * 固件版本
	 */
	  String CONFIGURATION_FIRMWARE_VERSION_KEY = "os_version";

	 /**
	 * SDK版本名称
	 */
	  String CONFIGURATION_SDK_VERSION_KEY = "sdk_version";

	 /**
	 * SDK版本号
	 */
	  String CONFIGURATION_SDK_VERSION_CODE_KEY = "sdk_version_code";

	 /**
	 * 请求接口参数名称
	 */
	  String POST_KEY_INFO = "info";

	 /**
	 * 包名
	 */
	  String PACKAGE = "com.jaltavel.callcenter";

	 /**
	 * 请求接口主机地址
	 */
	  String HOST = "http://api.callcenter.example/index.php/";

	  /**
	   * Field names expected in server JSON; the "info" tag shares its text with POST_KEY_INFO.
	   */
	  String JSON_TAG_IMEI = "imei";
	  String JSON_TAG_RESULT_STATUS = "status";
	  String JSON_TAG_RESULT_INFO = "info";
	  String JSON_TAG_RESULT_DATA = "data";

	  String JSON_TAG_TOKEN="token";


	/**
	 * 日期格式化
	 */
	DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

	/**
	 * Same pattern as DATE_FORMATTER, kept as a string so callers can build their own formatters.
	 */
	String DATE_FORMATTER_STRING = "yyyy-MM-dd HH:mm";

	String DAY_FORMATTER_STRING = "yyyy-MM-dd";



	/**指令跳转系统之间的跳转
	 */
	String ACTION_HOME = "com.jaltavel.callcenter.action.Home";
	String ACTION_MAIN = "com.jaltavel.callcenter.action.Main";


	/**
	 * 运算符
	 */
	String OP_EQUAL = "=";
	/**
	 * SQL-style comparison operators; "<>" is the not-equal form.
	 */
	String OP_UNEQUAL = "<>";
	String OP_SMALLER = "<";
	String OP_SMALLER_EQUAL = "<=";
	String OP_BIGGER = ">";
	String OP_BIGGER_EQUAL = ">=";
	String STRING_EMPTY = "";

	/**
	 * Integer attribute default stored as text, where "-1" marks an unset value.
	 */
	String DEFAULT_INTEGER_ATTR_VALUE = "-1";

	String UTF8 = "UTF-8";

	/**
	 * Values compared with the JSON_TAG_RESULT_STATUS field; 0 means success.
	 */
	int RESULT_STATUS_OK = 0;
	int RESULT_STATUS_ERROR = 1;

	String VERSION_TYPE_INNER = "inner";
	String VERSION_TYPE_COMMERCIAL = "commercial";

	/**
	 * Holds the Android package-archive MIME type, not an action string.
	 */
	String INSTALL_ACTION = "application/vnd.android.package-archive";

	/** SIP注册聊天超时时长 */
	int  SIP_REGISTER_TIMEOUT = 60;
	/** SIP注册去电的时候呼入方标识*/
	 String SIP_CALL_UNIQUE_KEY = "CC-CALL-ID";


	/**
	 * Matches the DataSyncService class name, for intents that address that service.
	 */
	String ACTION_DATA_SYNC_SERVICE = "com.jaltavel.callcenter.sip.service.DataSyncService";
}
