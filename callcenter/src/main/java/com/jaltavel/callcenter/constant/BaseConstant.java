package com.jaltavel.callcenter.constant;

/**自定义常量接口
 * 
 *配置文件 
 */

interface BaseConstant {
	
	/**
	 * 包名
	 */
	String PACKAGE = "com.jaltavel.callcenter";

	/**
	 * 请求接口主机地址
	 */
	String HOST = "http://api.callcenter.example/index.php/";
}
