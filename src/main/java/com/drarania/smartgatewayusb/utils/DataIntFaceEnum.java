package com.drarania.smartgatewayusb.utils;

/**
 * Constant names are matched exactly against incoming names, so renaming one stops that name from
 * resolving.
 */
public enum DataIntFaceEnum {
  smart_client_connect,//客户端连接
  app_set_dev_list,//客户端设备添加
  app_get_all_dev_sta,//查询所有设备状态
  app_dev_cmd,// 发送控制命令
  app_del_dev,//删除设备
  smart_set_dev_sta,// 上传设备状态
  smart_get_auth_qrcode,//获取鉴权二维码
  smart_get_hw_code,//获取红外码
  smart_del_hw_code, //删除红外码
  app_download_cron, //客户端下载定时任务
  smart_download_cron,  //客户端上传定时任务
  smart_download_scene,  //上传场景列表
  app_exec_scene, //执行场景
  smart_push_msg,//推送消息
  ping, //心跳
  app_voice_cmd, //语音指令
  error;
  
  /**
   * Unknown, mis-cased or null names return error instead of throwing.
   */
  public static DataIntFaceEnum getDataIntFace(String desc){
    try {
        return valueOf(desc);
      } catch (Exception e) {
        return error;
      }
  }
}
