/*
 * Builds hex frames for the USB HID dongle and dispatches control commands parsed from hex
 * strings. sendControlCmd is the entry point. It slices mac, type, port and status out of fixed
 * character offsets and fires scene triggers for the matching devices. It then routes by the first
 * device's type to controlHW, to a status update through SocketOperation, or to the raw send in
 * control. controlHW looks up infrared codes cached in MyApplication and either builds a new frame
 * with getHwKtCmd or getHwNotKtCmd, or asks SocketOperation to fetch the missing code. The lookup
 * helpers walk MyApplication's device map keyed by mac; several match on the mac's last four
 * characters, the same short address sent by delete and the status queries.
 */
package com.drarania.smartgatewayusb.utils;

import android.util.Log;

import com.drarania.smartgatewayusb.MyApplication;
import com.drarania.smartgatewayusb.entity.Device;
import com.drarania.smartgatewayusb.entity.DeviceSta;
import com.drarania.smartgatewayusb.usb.UsbHidDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds hex command strings for the USB HID dongle and routes incoming control commands. Every
 * USB send here only happens in ConstantsUtils.USB_MODE; in any other mode the command is
 * silently dropped.
 */
public class USBOperation {
    /**
     * Frame template filled by getHwKtCmd. "011AF10102" takes characters 0-10, the mac 10-26, and
     * the "20" at 28-30 is the same type field that sendControlCmd tests.
     */
    public static String HW_KT_MODEL = "011AF10102[mac]03200104[len][type][dev_id][data][check]";
    /**
     * Data block of the frame; only these bytes feed getCheck.
     */
    public static String HW_KT_DATA = "3001[lid][sta][code]FF";
    /**
     * Matches one two-character hex pair, so getCheck can split a hex string into bytes.
     */
    private static final String regex = "(.{2})";

    /**
     * All arguments must already be hex text. mac, type and dev_id are inserted verbatim, and the
     * length field counts the bytes of code plus a fixed 19.
     */
    public static String getHwKtCmd(String mac, String type, String dev_id, String lid, String sta, String code){
        Log.i("new log", "lid == " + lid);
        String data = HW_KT_DATA.replace("[lid]", lid)
                .replace("[sta]", sta)
                .replace("[code]", code);
        String cmd = HW_KT_MODEL.replace("[mac]", mac);
        // Worked example: a 40-character code is 20 bytes, 20 + 19 = 39 = 0x27, giving "000027",
        // which the next line cuts to the last four characters "0027".
        String len = "0000" + Integer.toHexString((code.length() / 2  + 19));
        len = len.substring(len.length() - 4);
        cmd = cmd.replace("[len]", len)
                .replace("[type]", type)
                .replace("[dev_id]", dev_id)
                .replace("[data]", data);
        // The checksum covers only the data block, not the header, mac or dev_id.
        cmd = cmd.replace("[check]", getCheck(data));

        Log.i("new log", "cmd == " + cmd);
        return cmd;
    }

    /**
     * Sums the bytes of a hex string and returns the low byte as two lowercase hex digits.
     * Example: "300105" gives 0x30 + 0x01 + 0x05 = 0x36, so "36"; "FFFF" gives 0x1FE, so "fe".
     */
    public static String getCheck(String data){
        // A space after each pair makes "300105" into "30 01 05 "; split drops the trailing empty
        // piece.
        data = data.replaceAll(regex,"$1 ");
        Log.i("new log", "data == " + data);
        String[] ssArray= data.split(" ");
        int num = 0;
        for (int i = 0; i < ssArray.length; i++){
            num = num + Integer.valueOf(ssArray[i], 16);
        }
        // toHexString yields lowercase digits, so the check byte is lowercase even when the data
        // is uppercase.
        String check = Integer.toHexString(num);
        check = check.substring(check.length() - 2);
        Log.i("new log", "check == " + check);
        return check;
    }

    /**
     * This is the single USB send path for control commands, gated on USB mode.
     */
    public static void control(String cmd){
        if (ConstantsUtils.mode == ConstantsUtils.USB_MODE){
            UsbHidDevice.getInstance().send(ProtocolUtils.control(cmd));
        }
    }

    /**
     * Expects a frame laid out like HW_KT_MODEL: the mac at characters 10-26, the type at 28-30,
     * the port at 30-32 and the status from 38 to the end.
     */
    public static void sendControlCmd(String cmd){
        Map<String, DeviceSta> staMap = MyApplication.getInstance().getStaMap();
        Map<String, List<Device>> deviceMapByMac = MyApplication.getInstance().getDeviceMapByMac();
        List<Device> devices = null;
        try {
            // These fixed offsets match the frame VoiceUtils builds
            // ("011AF10102[mac]0320[port]04[len][sta]"). A shorter string throws here, and the
            // outer catch then drops the command unsent.
            String mac = cmd.substring(10, 26);
            String port = cmd.substring(30, 32);
            String type = cmd.substring(28, 30);
            String sta = cmd.substring(38, cmd.length());
            devices = deviceMapByMac.get(mac);

            if (devices != null){
                if (devices.size() > 0){
                    for (int i = 0; i < devices.size(); i++){
                        Device d = devices.get(i);
                        Log.i("SceneTest", d.toString());
                        // Triggers fire only for the device on this exact port, and never for AF_
                        // or AQ_ types, since those take other paths.
                        if(d.getDev_port().equals(port)){
                            if (!d.getDev_type().contains("AF_")
                                    && !d.getDev_type().contains("AQ_")){
                                SocketOperation.checkTrigger(d, sta);
                            }
                        }                    }
                }
            }
            // Routing looks only at the first device registered for the mac and needs type "20".
            // An unknown mac (devices null) or any other type falls through to the plain control
            // send.
            if (devices != null
                    && devices.get(0).getDev_type().contains("HW")
                    && type.equals("20")){
                controlHW(cmd);
            }else if (devices != null
                    && devices.get(0).getDev_type().contains("AQ_")
                    && type.equals("20")){
                // AQ_ devices are not sent any command here
            }else if(devices != null
                    && devices.get(0).getDev_type().contains("AF_")
                    && type.equals("20")){
                try {
                    Device device = devices.get(0);
                    String id = device.getDev_id();
                    // staMap is keyed by device id. An existing entry is updated in place,
                    // otherwise a new one is stored, so SocketOperation always receives the map's
                    // own object.
                    DeviceSta deviceSta = staMap.get(id);
                    if (deviceSta != null){
                        deviceSta.setSta(sta);
                    }else{
                        deviceSta = new DeviceSta(id, device.getDev_type(), sta);
                        staMap.put(devices.get(0).getDev_id(), deviceSta);
                    }

                    SocketOperation.setDevSta(deviceSta);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }else {
                control(cmd);
            }
        }catch (Exception e){
            // Any parsing or lookup exception ends processing with only a stack trace; nothing is
            // sent.
            e.printStackTrace();
        }

    }

    /**
     * The dongle addresses devices by the last four characters of the mac, so mac must be at least
     * four characters long.
     */
    public static void delete(String mac){
        if (ConstantsUtils.mode == ConstantsUtils.USB_MODE){
            UsbHidDevice.getInstance().send(ProtocolUtils.delete(
                    mac.substring(mac.length() - 4, mac.length())));
        }
    }

    public static void openIn(){
        if (ConstantsUtils.mode == ConstantsUtils.USB_MODE){
            UsbHidDevice.getInstance().send(ProtocolUtils.openIn());
            // The open flag in MyApplication changes only when the command was actually sent in
            // USB mode.
            MyApplication.getInstance().setOpenIn(true);
        }
    }

    public static void closeIn(){
        if (ConstantsUtils.mode == ConstantsUtils.USB_MODE){
            UsbHidDevice.getInstance().send(ProtocolUtils.closeIn());
            MyApplication.getInstance().setOpenIn(false);
        }
    }

    public static void getDevSta(String mac, String dev_port){
        if (ConstantsUtils.mode == ConstantsUtils.USB_MODE){
            UsbHidDevice.getInstance().send(ProtocolUtils.getDevSta(
                    mac.substring(mac.length() - 4, mac.length()),
                    dev_port));
        }
    }

    public static void getAllDevSta(){
        Log.i("getAllDevSta", "getAllDevSta()");
        // Sends one status query per registered device, using the mac's short address and that
        // device's port.
        Map<String, List<Device>> existMap = MyApplication.getInstance().getDeviceMapByMac();
        for (Map.Entry<String, List<Device>> entity : existMap.entrySet()) {
            String mac = entity.getKey();
            List<Device> list = entity.getValue();
            for (int j = 0; j < list.size(); j++){
                Device d = list.get(j);
                if (ConstantsUtils.mode == ConstantsUtils.USB_MODE){
                    UsbHidDevice.getInstance().send(ProtocolUtils.getDevSta(
                            mac.substring(mac.length() - 4, mac.length()),
                            d.getDev_port()));
                }
            }
        }
    }

    public static void getDevAttribute(String mac){
        if (ConstantsUtils.mode == ConstantsUtils.USB_MODE){
            UsbHidDevice.getInstance().send(ProtocolUtils.getDevAttribute(mac.substring(mac.length() - 4, mac.length())));
        }
    }

    /**
     * Returns the device list of the first mac, in map iteration order, whose last four characters
     * equal addr, or null when none matches.
     */
    public static List<Device> getDeviceListByAddr(String addr){
        List<Device> r = null;
        Map<String, List<Device>> existMap = MyApplication.getInstance().getDeviceMapByMac();
        for (Map.Entry<String, List<Device>> entity : existMap.entrySet()) {
            String mac = entity.getKey();
            Log.i("usb test", "entry.getKey() == " + entity.getKey());
            if (mac.substring(mac.length() -4, mac.length()).equals(addr)){
                r = entity.getValue();
                break;
            }

        }
        return r;
    }

    public static Device getDeviceByAddrAndPort(String addr, String port){
        Log.i("usb test", "addr == " + addr + "port == " + port);
        Device r = null;
        // addr is lowercased before the case-sensitive equals, so it matches only mac keys whose
        // tail is lowercase.
        List<Device> list = getDeviceListByAddr(addr.toLowerCase());
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Device device = list.get(i);
                if (device.getDev_port().equals(port)) {
                    r = device;
                    Log.i("usb test", r.toString());
                    return r;
                }
            }
        }else {
            Log.i("usb test", "list == null");
        }
        Log.i("usb test", "找不到对应设备");
        return r;
    }

    /**
     * 根据Id找设备的Mac
     */
    public static String getMacById(String dev_id){
        // Returns the first mac whose device list contains dev_id, or null when no list does.
        Map<String, List<Device>> existMap = MyApplication.getInstance().getDeviceMapByMac();
        for (Map.Entry<String, List<Device>> entity : existMap.entrySet()) {
            List<Device> list = entity.getValue();
            for (int j = 0; j < list.size(); j++){
                Device d = list.get(j);
                if (d.getDev_id().equals(dev_id)){
                    return entity.getKey();
                }
            }
        }
        Log.i("usb test", "找不到对应设备");
        return null;
    }

    /**
     * 判断map中已经没有该设备，删除
     */
    public static void checkDelete(Map<String, List<Device>> map){
        Map<String, List<Device>> existMap = MyApplication.getInstance().getDeviceMapByMac();
        for (Map.Entry<String, List<Device>> entity : existMap.entrySet()) {
            String mac = entity.getKey();
            // Each mac known to MyApplication but absent from map gets a delete frame; existMap
            // itself is not modified here.
            if (!map.containsKey(mac)){
                if (ConstantsUtils.mode == ConstantsUtils.USB_MODE){
                    UsbHidDevice.getInstance().send(ProtocolUtils.delete(
                            mac.substring(mac.length() - 4, mac.length())));
                }

            }
        }

    }

    /**
     * Drops every status entry whose device id is not in list; a null list throws at contains.
     */
    public static void checkStaDelete(List<String> list){
        Log.i("new log", "checkStaDelete");
        List<String> removeList = new ArrayList();
        Map<String, DeviceSta> staMap = MyApplication.getInstance().getStaMap();
        Set<String> keySet = staMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        while(iterator.hasNext()){
            String id = iterator.next();
            if (!list.contains(id)){
                Log.i("new log", "remove sta");
                removeList.add(id);
            }
        }

        // Removal happens after the scan so the key-set iterator is not disturbed while it walks
        // the map.
        for (int i = 0; i < removeList.size(); i++){
            staMap.remove(removeList.get(i));
        }
    }

    /**
     * 控制kjd_not_kt或者hxd_kt
     */
    public static void controlHW(String cmd){
        Log.i("new log", "controlHW cmd == " + cmd);
        try {
            // Commas are stripped first so that the character offsets below apply to the bare hex.
            String _cmd = cmd.replace(",", "");
            _cmd = _cmd.trim();
            // The four characters at 38-42 sit at the start of the status payload, where
            // sendControlCmd's sta begins.
            String type = _cmd.substring(38, 42);
            if (type.equals("0001") || type.equals("0003")){
                if (type.equals("0001")){
                    Map<String, String> HXDCode = MyApplication.getInstance().getHxdCode();
                    String lid_16 = _cmd.substring(54, 58);
                    // The lid is cached under its decimal form, for example "000A" becomes "10",
                    // while getHwKtCmd still receives the hex form lid_16.
                    String lid = "" + Integer.valueOf(lid_16, 16);
                    if (HXDCode.containsKey(lid)){
                        String code = HXDCode.get(lid);
                        Log.i("new log", "code == " + code);
                        String mac = _cmd.substring(10, 26);
                        String dev_id = _cmd.substring(42, 50);
                        // The last 14 characters are passed on as the sta of the rebuilt frame.
                        String sta = _cmd.substring(_cmd.length() - 14);
                        USBOperation.control(getHwKtCmd(mac, type, dev_id,lid_16, sta, code));
                    }else{
                        // On a cache miss the code is requested by decimal lid with fourteen zeros
                        // as the key, and the original command is handed over with the request.
                        SocketOperation.getHWCode("hxd_kt", lid, "00000000000000", _cmd);
                    }
                }else if (type.equals("0003")){
                    // type 0003 is not handled
                }

            }else {
                Map<String, Map<String, String>> notKTCode = MyApplication.getInstance().getNotKTCode();
                // Codes are cached per lid (characters 50-58) and then per key, taken from the
                // last 20 characters with every '*' removed.
                String lid = _cmd.substring(50, 58);
                String hw_key = _cmd.substring(_cmd.length() - 20);
                hw_key = hw_key.replaceAll("\\*","");
                if (notKTCode.containsKey(lid)){
                    Map<String, String> map = notKTCode.get(lid);
                    if (map.containsKey(hw_key)){
                        String code = map.get(hw_key);
                        USBOperation.control(getHwNotKtCmd(_cmd, code));
                    }else {
                        //获取云端的
                        SocketOperation.getHWCode("kjd_not_kt", lid, hw_key, _cmd);
                    }
                }else{
                    //获取云端的
                    SocketOperation.getHWCode("kjd_not_kt", lid, hw_key, _cmd);
                }
            }
        }catch (Exception e){
            Log.i("new log", "controlHW" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 拼接非KT模块控制指令
     */
    public static String getHwNotKtCmd(String cmd, String code){
        Log.i("hwtest", "code.lenth == " + code.length());
        // Keeps the first 34 characters (header up to the port and "04"), puts "0076" in the
        // length field at 34-38, keeps the type and dev_id at 38-50, and appends code in place of
        // everything after 50.
        String cmd_send = cmd.substring(0, 34)
                + "0076"
                + cmd.substring(38, 50);
        cmd_send = cmd_send + code;
        return cmd_send;
    }
}
