package com.drarania.smartgatewayusb.utils;

/**
 * Types are looked up by exact constant name, so names must stay as spelled, including UNKONW.
 */
public enum DeviceTypeEnum {
	KG, // 普通开关
	CZ, // 插座：灯控贴, 电视广播, 播放器控制贴, 电脑等直流电源 插座控制贴, 通用电源开关
	WKQ,
	HW_KT, // 空调：海信 格力 大金 LG 等
	HW_ZYKT, // 中央空调
	HW_DSJ, // 电视机 小米电视 ：长虹 TCL 小米 坚果等
	HW_JDH, // 机顶盒：电信 移动 网络电视 海信 中兴 小米 洪卫等
	HW_JHQ, // 净化器 ：小米
	HW_BJYY, // 播放器 点歌机 点歌器 美的 小米
	HW_GH, // 功放 SC BL
	HW_DVD, // dvd等小音响
	HW_TYY, // 通用音源 收音机 蓝牙音箱 老式DVD 可外接音箱 MP3 MP4 等
	CL, // 窗帘控制
	BYCL, // 罢帘控制（百叶窗）
	KTCL, // 卷帘控制（卷帘门）
	KTG, // 有线开关（开关控制贴）
	RGB, // RGB3个灯集合 3个单独的开关各自控制 亮度 颜色
	LOCK, // 门锁
	MUSIC, // 音乐贴
	ROBOT, // 智能机器人
	UNKONW; // 未知类型

	/**
	 * Null or unrecognized names, including lowercase spellings, fall back to UNKONW instead of
	 * throwing.
	 */
	public static DeviceTypeEnum getDeviceTypeEnum(String desc) {
		try {
			return valueOf(desc);
		} catch (Exception e) {
			return UNKONW;
		}
	}
}
