/*
 * Turns recognised speech into gateway actions. getCMD first looks for a scene name in the text,
 * then for a device by name or by first letters through findDevice. It hands the device to the
 * voice parser for its type, which returns a small JSON command. voiceControl reads that JSON and
 * either runs a scene, updates an AF_ device's status through SocketOperation, or builds a USB
 * frame and sends it through USBOperation. Device, scene and status maps all come from
 * MyApplication.
 */
package com.drarania.smartgatewayusb.utils;

import android.util.Log;

import com.drarania.smartgatewayusb.MyApplication;
import com.drarania.smartgatewayusb.device.AF;
import com.drarania.smartgatewayusb.device.CL;
import com.drarania.smartgatewayusb.device.HWKT;
import com.drarania.smartgatewayusb.device.HWOther;
import com.drarania.smartgatewayusb.device.KG;
import com.drarania.smartgatewayusb.device.KTG;
import com.drarania.smartgatewayusb.device.RGB;
import com.drarania.smartgatewayusb.device.WKQ;
import com.drarania.smartgatewayusb.entity.Device;
import com.drarania.smartgatewayusb.entity.DeviceSta;
import com.drarania.smartgatewayusb.entity.Scene;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class VoiceUtils {
    /**
     * JSON command shared by makeCMD and findScene; type is "scene" or "device", and values are
     * inserted as plain text.
     */
    public static final String CMD_MODEL = "{\"type\":\"[type]\",\"sta\":\"[sta]\",\"id\":\"[id]\"}";
    /**
     * A null text does nothing. Numbers in the text are normalised first, because scene and device
     * names are compared in the same normalised form.
     */
    public static void voiceControl(String text){
        if (text != null) {
            text = TextUtils.tranferNumber(text);
            Log.i("voiceTest", "text == " + text);
            String cmd = getCMD(text);
            if (cmd == null) {
                Log.i("voiceTest", "没有结果");
            } else {
                Log.i("voiceTest", "cmd == " + cmd);
                String type = JsonUtils.jsonStringToString(cmd, "type");
                String sta = JsonUtils.jsonStringToString(cmd, "sta");
                String id = JsonUtils.jsonStringToString(cmd, "id");
                // Scene commands carry only the scene id; their sta field remains the literal
                // placeholder and is not read.
                if (type.equals("scene")) {
                    SocketOperation.runScene(id);
                } else if (type.equals("device")) {
                    Map<String, Device> deviceMapById = MyApplication.getInstance().getDeviceMapById();
                    Device d = deviceMapById.get(id);
                    // AF_ devices get no USB frame; their status is stored in staMap (created when
                    // missing) and pushed through SocketOperation.
                    if (d.getDev_type().contains("AF_")){
                        Map<String, DeviceSta> staMap = MyApplication.getInstance().getStaMap();
                        if (!staMap.containsKey(d.getDev_id())){
                            staMap.put(d.getDev_id(), new DeviceSta(d.getDev_id(), d.getDev_type(), sta));
                        }else{
                            staMap.get(d.getDev_id()).setSta(sta);
                        }
                        SocketOperation.setDevSta(staMap.get(d.getDev_id()));
                    }else {
                        // Triggers are checked before any frame is sent, using the sta taken from
                        // the voice command.
                        SocketOperation.checkTrigger(d, sta);
                        if (d != null) {
                            // Same layout that USBOperation.sendControlCmd parses: mac at
                            // characters 10-26, port at 30-32, length at 34-38 and status from 38.
                            String _cmd = "011AF10102[mac]0320[port]04[len][sta]";
                            _cmd = _cmd.replace("[mac]", d.getMac());
                            _cmd = _cmd.replace("[port]", d.getDev_port());
                            if (d.getDev_type().contains("HW_")) {
                                // For HW_ devices sta must already hold the length and payload
                                // that controlHW slices from offset 38, so no length is computed
                                // here.
                                _cmd = _cmd.replace("[len][sta]", sta);
                                USBOperation.controlHW(_cmd);
                            } else {
                                if (d.getDev_type().equals("KTG")) {
                                    // KTG status is left-padded with six zeros before its length
                                    // is taken.
                                    sta = "000000" + sta;
                                }
                                // Length counts hex characters, not bytes. Example: sta "01" gives
                                // "0002"; for KTG, "01" becomes "00000001" and gives "0008".
                                String len = "0000" + Integer.toHexString(sta.length());
                                len = len.substring(len.length() - 4);
                                _cmd = _cmd.replace("[len]", len);
                                _cmd = _cmd.replace("[sta]", sta);
                                USBOperation.control(_cmd);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scene names are matched against the raw text. The character replacements below apply only to
     * device matching, and a device whose type has no parser leaves the result null.
     */
    public static String getCMD(String text){
        String cmd = findScene(text);
        if (cmd == null){
            // These substitutions swap characters for look-alike ones and one for a digit, so
            // device names and commands line up with what the parsers expect.
            text = text.replaceAll("零", "0");
            text = text.replaceAll("调试", "调色");
            text = text.replaceAll("登","灯");
            text = text.replaceAll("等","灯");
            text = text.replaceAll("官","关");
            text = text.replaceAll("山","3");
            Device device = findDevice(text);
            Log.i("voiceTest", "text == " + text);
            if (device != null){
                Log.i("voiceTest", device.toString());
                String type = device.getDev_type();
                // The HW_ test runs before the AF_/AQ_ test, so a type containing both goes to an
                // HW parser.
                if (type.contains("HW_")){
                    if (type.equals("HW_KT")){
                        cmd = HWKT.getVoiceCMD(text, device);
                    }else{
                        cmd = HWOther.getVoiceCMD(text, device);
                    }
                }else if (type.contains("AF_") || type.contains("AQ_")){
                    cmd = AF.getVoiceCMD(text, device);
                }else if (type.equals("KG") || type.equals("CZ")){
                    cmd = KG.getVoiceCMD(text, device);
                }else if(type.equals("CL")){
                    cmd = CL.getVoiceCMD(text, device);
                }else if(type.equals("KTG")){
                    cmd = KTG.getVoiceCMD(text, device);
                }else if(type.equals("RGB")){
                    cmd = RGB.getVoiceCMD(text, device);
                }else if(type.equals("WKQ")){
                    cmd = WKQ.getVoiceCMD(text, device);
                }
            }else{
                Log.i("voiceTest", "没有找到设备");
            }
        }
        return cmd;
    }

    /**
     * Builds the device command JSON with the given sta and the device's id.
     */
    public static String makeCMD(String sta, Device device){
        String cmd = CMD_MODEL.replace("[type]","device");
        cmd = cmd.replace("[sta]", sta);
        cmd = cmd.replace("[id]",device.getDev_id());
        return cmd;
    }

    /**
     * Returns a command for the first scene, in map iteration order, whose normalised name appears
     * in text, or null.
     */
    public static String findScene(String text){
        Map<String, Scene> sceneMap = MyApplication.getInstance().getSceneMap();
        Set<Map.Entry<String, Scene>> entrySet = sceneMap.entrySet();
        Iterator<Map.Entry<String, Scene>> iterator = entrySet.iterator();
        while(iterator.hasNext()){
            Map.Entry<String, Scene> entry = iterator.next();
            String sceneName = entry.getValue().getName();
            sceneName = TextUtils.tranferNumber(sceneName);
            if (text.contains(sceneName)){
                String cmd = CMD_MODEL.replace("[type]","scene");
                cmd = cmd.replace("[id]", entry.getKey());
                return cmd;
            }
        }
        return null;
    }

    /**
     * Tries two passes: first the normalised device name as a substring of text, then the same
     * test on first-letter strings. The first hit in map iteration order wins in each pass.
     */
    public static Device findDevice(String text){
        Map<String, Device> deviceMap = MyApplication.getInstance().getDeviceMapById();
        Set<Map.Entry<String, Device>> entrySet = deviceMap.entrySet();
        Iterator<Map.Entry<String, Device>> iterator = entrySet.iterator();
        while(iterator.hasNext()){
            Map.Entry<String, Device> entry = iterator.next();
            String deviceName = entry.getValue().getDev_name();
            deviceName = TextUtils.tranferNumber(deviceName);
            if (text.contains(deviceName)){
                return entry.getValue();
            }
        }

        // The second pass compares first letters, so text can match a name whose characters differ
        // but share initials.
        String textLetter = TextUtils.getAllFirstLetter(text);
        Set<Map.Entry<String, Device>> set = deviceMap.entrySet();
        Iterator<Map.Entry<String, Device>> iterator1 = set.iterator();
        while(iterator1.hasNext()){
            Map.Entry<String, Device> entry = iterator1.next();
            String deviceName = entry.getValue().getDev_name();
            deviceName = TextUtils.tranferNumber(deviceName);
            String nameLetter = TextUtils.getAllFirstLetter(deviceName);
            Log.i("voiceTest", textLetter + " " + nameLetter + " " + textLetter.contains(nameLetter));
            if (textLetter.contains(nameLetter)){
                Log.i("voiceTest", entry.getValue().toString());
                return entry.getValue();
            }
        }

        return null;
    }


}
