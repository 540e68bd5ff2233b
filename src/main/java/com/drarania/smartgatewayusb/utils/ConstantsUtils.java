/*
 * Shared constants for the gateway: external-storage paths and file names, the package-based
 * service and action names, record key lists, and the connection mode. Paths are meant to be
 * joined by plain string concatenation, as FileUtils does with its filePath and fileName
 * arguments. PACKAGE_NAME is read from MyApplication.getInstance() during class initialisation, so
 * the application instance must exist before this class is first touched. The mode and testMode
 * fields are mutable statics shared by the whole process.
 */
package com.drarania.smartgatewayusb.utils;

import android.os.Environment;

import com.drarania.smartgatewayusb.MyApplication;

public class ConstantsUtils {
	public static final String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SmartGateway";// 文件保存路径
	/**
	 * Each name starts with a slash because it is appended straight to a directory string, e.g.
	 * FILE_PATH + FILE_NAME_SN gives .../SmartGateway/sn.txt.
	 */
	public static final String FILE_NAME_SN = "/sn.txt";// 文件名称
	public static final String FILE_NAME_DEVICE_LIST = "/DeviceList.txt";// 文件名称
	public static final String FILE_NAME_CRON_LIST = "/CronList.txt";// 文件名称
	public static final String FILE_NAME_SCENE_LIST = "/SceneList.txt";// 文件名称
	public static final String FILE_NAME_NOT_KT_CODE = "/notKTCode.txt";
	public static final String FILE_NAME_STA_LIST = "/StaList.txt";
	public static final String FILE_NAME_PUSH_MESSAGE = "/pushMessage.txt";
	public static final String FILE_NAME_HXD_CODE = "/hxdCode.txt";

	public static final String FILE_PATH_TEST = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SmartGateway/TESTLog";// 文件保存路径
	public static final String FILE_PATH_CRASH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/SmartGateway/CrashLog";// 文件保存路径

	/**
	 * Evaluated once when the class loads; SERVICE_NAME and GET_QRCODE are built from it in that
	 * same step.
	 */
	public static final String PACKAGE_NAME = MyApplication.getInstance().getPackageName();
	public static final String SERVICE_NAME = PACKAGE_NAME + ".GatewayService";

	public static class ACTIVITY_ACTION {
		public static final String GET_QRCODE = PACKAGE_NAME + ".GET_QRCODE";
	}

	public static class SMART_GATEWAY_ACTION {
		public static final String CLIENT_MSG_GET = "com.drarania.smartgateway.MSG_GET";
	}

	public static class ENTITY_KEYWORD {
		/**
		 * One key list per record kind; some keys recur across kinds, such as scene_id in the
		 * scene, scene-step and cron lists.
		 */
		public static final String[] KW_DEVICE = { "dev_name", "dev_port", "hw_code", "dev_id", "dev_type" };
		public static final String[] KW_STA = { "dev_type", "sta" };
		public static final String[] KW_SCENE = { "scene_id", "name", "trigger_dev", "is_enable", "is_push" };
		public static final String[] KW_TRIGGER = { "dev_id", "sta" };
		public static final String[] KW_SCENE_MX = { "scene_id", "xh", "cmd", "sleep" };
		public static final String[] KW_CRON = { "cron_id", "name", "type", "cron", "scene_id", "is_enable", "is_push" };
	}

	/**
	 * The two values that mode can hold.
	 */
	public static final int USB_MODE = 1;
	public static final int SERIAL_PORT_MODE = 2;

	/**
	 * Not final, so any code can switch the mode at runtime; it starts as USB_MODE.
	 */
	public static int mode = USB_MODE;

	public static boolean testMode = false;

}
