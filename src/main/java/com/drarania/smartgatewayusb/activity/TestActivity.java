package com.drarania.smartgatewayusb.activity;

/**
 * 测试模式（ConstantsUtils.testMode）下的界面，与主界面共用updateConnectHandler
 */
public class TestActivity extends MainActivity {
}
