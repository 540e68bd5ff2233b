/*
 * Handles each line frame from the server: it decodes the bytes as UTF-8, trims them, and
 * dispatches on the JSON "api" field. Depending on the api it updates the shared device and
 * infrared code maps, drives USB operations, stores received lists to files, or notifies the UI.
 * When the connection opens it sends the login; a successful login reply sets the application's
 * logged-in flag and requests the scene and cron lists, and a dropped connection clears that flag.
 * The maps are fetched from the application once, when the handler is built, and are changed in
 * place. Infrared code files are rewritten on background threads.
 */
package com.drarania.smartgatewayusb.socket;

import android.content.Intent;
import android.util.Log;

import com.drarania.smartgatewayusb.MyApplication;
import com.drarania.smartgatewayusb.activity.MainActivity;
import com.drarania.smartgatewayusb.activity.TestActivity;
import com.drarania.smartgatewayusb.entity.Device;
import com.drarania.smartgatewayusb.entity.DeviceSta;
import com.drarania.smartgatewayusb.service.GatewayService;
import com.drarania.smartgatewayusb.utils.ConstantsUtils;
import com.drarania.smartgatewayusb.utils.DataIntFaceEnum;
import com.drarania.smartgatewayusb.utils.FileUtils;
import com.drarania.smartgatewayusb.utils.JsonUtils;
import com.drarania.smartgatewayusb.utils.SocketOperation;
import com.drarania.smartgatewayusb.utils.USBOperation;
import com.drarania.smartgatewayusb.utils.VoiceUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NettyClientHandler extends SimpleChannelInboundHandler<Object> {

	Map<String, DeviceSta> staMap = MyApplication.getInstance().getStaMap();
	Map<String, List<Device>> deviceMapByMac = MyApplication.getInstance().getDeviceMapByMac();
	Map<String, Device> deviceMapById = MyApplication.getInstance().getDeviceMapById();
	Map<String, String> hxdCode = MyApplication.getInstance().getHxdCode();
	Map<String, Map<String, String>> notKTCode = MyApplication.getInstance().getNotKTCode();

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		Log.i("netty", "channelActive");

		try {
			SocketOperation.login();
			FileUtils.writeLog("Login");

			// Records now as the time of the last server reply, the same stamp a ping reply sets.
			GatewayService.lastReplyTime = System.currentTimeMillis();
		} catch (Exception e) {
			Log.i("new log", e.toString());
			e.printStackTrace();
		}
	}

	@Override
	protected void channelRead0(ChannelHandlerContext channelHandlerContext, Object baseMsg) {

		// MyDecoder emits ByteBuf frames, so the cast holds in this pipeline;
		// SimpleChannelInboundHandler releases the frame after this method, which balances the
		// retain done in MyDecoder.
		ByteBuf buf = (ByteBuf) baseMsg;
		byte[] bytes = new byte[buf.readableBytes()];
		buf.readBytes(bytes);
		String data = null;
		try {
			// trim also removes a trailing CR or LF if the decoder was built to keep delimiters.
			data = new String(bytes, "UTF-8").trim();
			Log.i("netty", "data == " + data);
			dataAnalysis(data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		// With the flag cleared, NettyClient.send drops every message except the login until the
		// server confirms again; the UI gets message 2 here and message 1 on a successful login.
		MyApplication.getInstance().setIsLogin(false);
		if (ConstantsUtils.testMode) {
			TestActivity.updateConnectHandler.sendEmptyMessage(2);
		} else {
			MainActivity.updateConnectHandler.sendEmptyMessage(2);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		super.exceptionCaught(ctx, cause);
		System.out.println("出现异常了。。。。。。。。。。。。。");
		cause.printStackTrace();
	}

	private void dataAnalysis(String msg) {
		// The server heartbeat is matched as an exact string, so any other spacing falls through
		// to api parsing.
		if (msg.equals("{\"type\":\"ping\"}")) {
			Log.i("netty", "服务器来的心跳");
		} else {
			String api = JsonUtils.jsonStringToString(msg, "api");
			String data = JsonUtils.jsonStringToString(msg, "data");

			Log.i("nettyGet", "api == " + api);
			Log.i("nettyGet", "data == " + data);

			if (api != null) {

				switch (DataIntFaceEnum.getDataIntFace(api)) {
				case ping:// 心跳反馈
					Log.i("netty ping", "收到心跳反馈");
					GatewayService.lastReplyTime = System.currentTimeMillis();
					break;
				case smart_client_connect:// 网关登录服务器
					String retcode = JsonUtils.jsonStringToString(msg, "retcode");
					// Only retcode "0" counts as success; any other value leaves the flag false
					// and sends no UI update.
					if (retcode.equals("0")) {
						FileUtils.writeLog("LoginSuccess");
						Log.i("loginTest", "LoginSuccess");
						MyApplication.getInstance().setIsLogin(true);
						SocketOperation.downloadSceneList("0");// 下载场景
						SocketOperation.downloadCronList();// 下载定时任务

						if (ConstantsUtils.testMode) {
							TestActivity.updateConnectHandler.sendEmptyMessage(1);
						} else {
							MainActivity.updateConnectHandler.sendEmptyMessage(1);
						}
					}
					break;
				// The data carries dev_list, an object whose keys become the keys of
				// deviceMapByMac and whose values are device arrays; the whole device set is
				// rebuilt from it.
				case app_set_dev_list:// 加载整体设备列表，将没有的删除，将有的更新
					Map<String, List<Device>> newDeviceMap = new HashMap<>();

					List<String> idList = new ArrayList<>();
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(data);
						jsonObject = jsonObject.getJSONObject("dev_list");
					} catch (JSONException e2) {
						e2.printStackTrace();
						jsonObject = null;
					}
					// If data is not JSON or has no dev_list, the handler leaves before the file
					// is written, so the stored maps and the file keep their old contents.
					if (jsonObject == null) {
						Log.i("netty", "jsonObject == null");
						break;// 没有设备列表时不保存、不删除设备
					} else {
						FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_DEVICE_LIST, data);
						// deviceMapById is cleared and refilled at once, but deviceMapByMac is
						// replaced only after the delete checks, so those checks still see the old
						// map alongside newDeviceMap.
						deviceMapById.clear();
						Iterator<String> iterator = jsonObject.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							List<Map<String, Object>> mapList = null;
							try {
								// If one key's entry fails to parse, mapList stays null, and that
								// key adds nothing to newDeviceMap or idList.
								mapList = JsonUtils.jsonStringToList(jsonObject.getString(key), ConstantsUtils.ENTITY_KEYWORD.KW_DEVICE, null);
							} catch (JSONException e1) {
								e1.printStackTrace();
								Log.i("netty", e1.toString());
							}

							if (mapList != null) {
								List<Device> devList = new ArrayList<>();
								for (int i = 0; i < mapList.size(); i++) {
									Map<String, Object> map = mapList.get(i);
									Device device = new Device(map, key);
									devList.add(device);

									deviceMapById.put(device.getDev_id(), device);// 添加到设备ID表
									idList.add(device.getDev_id());

									Log.i("new log", "id == " + device.getDev_id());
									// Existing status entries are kept as they are; a device seen
									// for the first time starts with status "01" on either branch.
									if (!staMap.containsKey(device.getDev_id())) {
										String devType = device.getDev_type();
										if (devType.contains("AQ_") || devType.contains("AF_")) {
											staMap.put(device.getDev_id(), new DeviceSta(device.getDev_id(), device.getDev_type(), "01"));
										} else {
											staMap.put(device.getDev_id(), new DeviceSta(device.getDev_id(), device.getDev_type(), "01"));
										}
									}
								}
								Log.i("deviceMap", "key == " + key);
								newDeviceMap.put(key, devList);
							}
						}
					}

					USBOperation.checkDelete(newDeviceMap);// 删除不在线的设备
					USBOperation.checkStaDelete(idList);// 删除不在线的设备状态

					deviceMapByMac.clear();
					deviceMapByMac.putAll(newDeviceMap);
					SocketOperation.setAllDevSta();// 刷新服务器的所有设备状态显示

					// The initSta flag limits the USB status poll to the first device list
					// received while the flag is unset.
					if (!MyApplication.getInstance().isInitSta()) {
						Log.i("netty", "初始化状态");
						USBOperation.getAllDevSta();// 初始化所有子设备状态
						MyApplication.getInstance().setInitSta(true);
					}

					break;
				case app_get_all_dev_sta:// 刷新所有设备状态
					SocketOperation.setAllDevSta();// 刷新服务器的所有设备状态显示
					break;
				case app_dev_cmd:// 设备命令
					// cmd is a comma-separated list: "a, b,,c" sends "a", "b" and "c" with 200 ms
					// between them. The sends run on a new thread, so the sleeps do not hold up
					// the Netty event loop.
					String cmd = JsonUtils.jsonStringToString(data, "cmd");
					new Thread(new Runnable() {
						@Override
						public void run() {
							String[] pStr = cmd.split(",");
							for (String str : pStr) {
								Log.i("new log", "pstr == " + str);
								if (str != null && !str.equals("")) {
									USBOperation.sendControlCmd(str.trim());
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}).start();
					break;
				case app_del_dev:// 删除设备
					String mac = JsonUtils.jsonStringToString(data, "dev_mac");
					if (mac != null) {
						USBOperation.delete(mac);
					}
					break;
				case smart_get_auth_qrcode:// 发送配网二维码数据名称
					String qrcode = JsonUtils.jsonStringToString(data, "qrcode");// 获取qrcode的值
					if (qrcode != null) {
						// 发送广播
						Intent sendIntent = new Intent();
						sendIntent.setAction(ConstantsUtils.ACTIVITY_ACTION.GET_QRCODE);
						sendIntent.putExtra("qrcode", qrcode);
						MyApplication.getInstance().sendBroadcast(sendIntent);
					}
					break;
				case smart_get_hw_code:// 获取红外对码
					String lid = JsonUtils.jsonStringToString(data, "lid");
					String code = JsonUtils.jsonStringToString(data, "code");
					String key = JsonUtils.jsonStringToString(data, "key");
					String command = JsonUtils.jsonStringToString(data, "cmd");
					Log.i("hwtest", "code.lenth == " + code.length());
					if (lid == null)
						return;
					try {
						// Round-tripping through Integer normalises the key, so "00042" is stored
						// as "42"; if lid is not a number it keeps its raw text.
						lid = "" + Integer.valueOf(lid);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// Below 10000 the code goes to hxdCode under lid alone; above 10000000 it goes
					// to notKTCode under lid and then key. Values in between store nothing and
					// send no command.
					if (Integer.valueOf(lid) < 10000) {
						hxdCode.put(lid, code);
						USBOperation.controlHW(command);// 发送命令
						// The code table is rewritten to its file on a separate thread, off the
						// event loop.
						new Thread(new Runnable() {
							@Override
							public void run() {
								String json = JsonUtils.getHXDCodeJson();
								if (json != null) {
									if (FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_HXD_CODE, json)) {
										Log.i("FileUtils", "宏辛达码库写入成功");
									}
								}
							}
						}).start();
					} else if (Integer.valueOf(lid) > 10000000) {
						if (notKTCode.containsKey(lid)) {
							notKTCode.get(lid).put(key, code);
						} else {
							Map<String, String> map = new HashMap<>();
							map.put(key, code);
							notKTCode.put(lid, map);
						}
						USBOperation.controlHW(command);// 发送命令
						new Thread(new Runnable() {
							@Override
							public void run() {
								String json = JsonUtils.getNotKTCodeJson();
								if (json != null) {
									if (FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_NOT_KT_CODE, json)) {
										Log.i("FileUtils", "非空调码库写入成功");
									}
								}
							}
						}).start();
					}
					break;
				case smart_del_hw_code:// 删除红外对码
					String del_lid = JsonUtils.jsonStringToString(data, "lid");
					String del_key = JsonUtils.jsonStringToString(data, "key");
					if (del_lid == null)
						return;
					// Normalised the same way as in smart_get_hw_code, so a delete finds the key
					// stored there.
					del_lid = "" + Integer.valueOf(del_lid);
					if (Integer.valueOf(del_lid) < 10000) {
						if (hxdCode.containsKey(del_lid)) {
							hxdCode.remove(del_lid);
							String json = JsonUtils.getHXDCodeJson();
							if (FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_HXD_CODE, json)) {
								Log.i("FileUtils", "宏辛达码库写入成功");
							}
						}
					} else if (Integer.valueOf(del_lid) > 10000000) {
						// Only the named key is removed, and a lid left with no keys is dropped,
						// so notKTCode never keeps empty inner maps.
						if (notKTCode.containsKey(del_lid) && notKTCode.get(del_lid).containsKey(del_key)) {
							notKTCode.get(del_lid).remove(del_key);
							if (notKTCode.get(del_lid).size() == 0) {
								notKTCode.remove(del_lid);
							}
							String json = JsonUtils.getNotKTCodeJson();
							if (FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_NOT_KT_CODE, json)) {
								Log.i("FileUtils", "非空调码库写入成功");
							}
						}
					}

					break;
				case smart_download_scene:// 下载场景
					// The raw list is saved before it is parsed into memory, so the stored copy
					// matches the loaded one.
					FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_SCENE_LIST, data);
					SocketOperation.initSceneList(data);
					break;
				case smart_download_cron:// 下载/更新定时任务
				// Both cron apis share the same file and reload path.
				case app_download_cron:
					FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_CRON_LIST, data);
					SocketOperation.initCronList(data);
					break;
				case app_exec_scene:// 执行场景
					String scene_id = JsonUtils.jsonStringToString(data, "scene_id");
					SocketOperation.runScene(scene_id);
					break;
				case app_voice_cmd:// 语音控制
					String text = JsonUtils.jsonStringToString(data, "voice_text");
					VoiceUtils.voiceControl(text);
					break;
				}
			}
		}
	}

}
