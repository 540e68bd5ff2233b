/*
 * Builds newline-terminated JSON request lines from fixed templates by text placeholder
 * replacement and sends each one through the NettyClient singleton. It also parses server-sent
 * scene and cron data into the shared maps and list held by MyApplication. checkTrigger turns a
 * device status change into an off or on value, looks it up in the trigger map that initSceneList
 * fills, and calls runScene. runScene plays the scene's steps on a background thread, either
 * sending USB control codes or updating the status map and uploading it through setDevSta.
 * initSceneList has to run before checkTrigger or runScene can find any scene.
 */
package com.drarania.smartgatewayusb.utils;

import android.provider.Settings;
import android.util.Log;

import com.drarania.smartgatewayusb.MyApplication;
import com.drarania.smartgatewayusb.entity.Cron;
import com.drarania.smartgatewayusb.entity.Device;
import com.drarania.smartgatewayusb.entity.DeviceSta;
import com.drarania.smartgatewayusb.entity.Scene;
import com.drarania.smartgatewayusb.entity.Step;
import com.drarania.smartgatewayusb.socket.NettyClient;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * socket操作工具类
 *
 */
public class SocketOperation {
    /**
     * 发送登录信息
     */
    public static void login(){
        // The same millisecond string goes into the message and into the password hash, so both
        // sides can rebuild the hash from the message fields.
        String timestamp = System.currentTimeMillis()+"";
        String sn = MyApplication.getInstance().getSn().trim();
        String mac = getID();
        // Short IDs are left-padded with zeros to exactly 16 characters: "abc" becomes sixteen
        // zeros plus "abc", then the last 16 characters give "0000000000000abc". IDs of 16 or more
        // characters pass unchanged.
        if(mac.length()<16) {
            mac ="0000000000000000"+mac;
            mac = mac.substring(mac.length()-16);
        }
        String msg = "{\"app\":\"smart\",\"co\":\"kjd\",\"api\":\"smart_client_connect\",\"data\":{\"mac\":\"[mac]\",\"sn\":\"[sn]\",\"pwd\":\"[pwd]\",\"timestamp\":\"[timestamp]\"}}\n";
        // Values are inserted as raw text with no JSON escaping, so they must not contain quotes
        // or backslashes.
        msg = msg.replace("[mac]", mac).replace("[sn]", sn).replace("[timestamp]", timestamp);
        Log.i("netty","timestamp == "+timestamp);
        // The password is the lowercase MD5 hex of a fixed prefix followed by the trimmed sn and
        // the timestamp, in that order.
        String str = "LOGIN_SALT_PLACEHOLDER"+sn+timestamp;
        String pwd = getMD5(str);
        // The password is substituted after the other fields, and the logged copy masks it by
        // plain text replacement.
        msg = msg.replace("[pwd]", pwd);

        // 日志中隐藏登录密码
        Log.i("netty", "msg == "+msg.replace(pwd, "******"));
        NettyClient.getInstance().send(msg);
    }

    /**
     * 获取授权分享二维码信息
     */
    public static void share(){
        // No parameters are needed, so data is sent as an empty JSON array.
        String msg = "{\"app\":\"smart\",\"co\":\"kjd\",\"api\":\"smart_get_auth_qrcode\",\"data\":[]}\n";
        NettyClient.getInstance().send(msg);
    }



    /**
     * 上传全部设备状态
     */
    public static void setAllDevSta(){
        String msg = "{\"app\":\"smart\",\"co\":\"kdj\",\"api\":\"smart_set_all_dev_sta\",\"data\":[data]}\n";
        // The returned string is spliced in unquoted, so it must already be valid JSON for the
        // line to parse.
        msg = msg.replace("[data]", JsonUtils.getAllDevStaJson());
        NettyClient.getInstance().send(msg);
    }

    /**
     * 上传单个设备状态
     */
    public static void setDevSta(DeviceSta s){
        // The sta text is inserted as a JSON string without escaping.
        String msg = "{\"app\":\"smart\",\"co\":\"kdj\",\"api\":\"smart_set_dev_sta\",\"data\":{\"dev_id\":\"[dev_id]\",\"dev_type\":\"[dev_type]\",\"sta\":\"[sta]\"}}\n";
        msg = msg.replace("[dev_id]", s.getDev_id());
        msg = msg.replace("[dev_type]", s.getDev_type());
        msg = msg.replace("[sta]", s.getSta());
        NettyClient.getInstance().send(msg);
    }

    /**
     * 上传单个设备状态
     */
    public static void setDevSta(Device d,String sta){
        // This overload builds the same request as the DeviceSta one, but takes id and type from
        // the Device and the status from the caller.
        String msg = "{\"app\":\"smart\",\"co\":\"kdj\",\"api\":\"smart_set_dev_sta\",\"data\":{\"dev_id\":\"[dev_id]\",\"dev_type\":\"[dev_type]\",\"sta\":\"[sta]\"}}\n";
        msg = msg.replace("[dev_id]", d.getDev_id());
        msg = msg.replace("[dev_type]", d.getDev_type());
        msg = msg.replace("[sta]", sta);
        NettyClient.getInstance().send(msg);
    }

    /**
     * 发送添加设备请求
     */
    public static void addDevice(String dev_mac,String dev_attribute){
        String msg = "{\"app\":\"smart\",\"co\":\"kjd\",\"api\":\"smart_ins_dev_list\",\"data\":{\"dev_mac\":\"[dev_mac]\",\"dev_attribute\":\"[dev_attribute]\"}}\n";
        msg = msg.replace("[dev_mac]", dev_mac);
        msg = msg.replace("[dev_attribute]", dev_attribute);
        // The whole line is lowercased, keys and values alike, so "AB12" is sent as "ab12".
        msg = msg.toLowerCase();
        NettyClient.getInstance().send(msg);
    }

    /**
     * 获取红外类设备编码
     */
    public static void getHWCode(String type,String lid,String key,String cmd){
        String msg = "{\"app\":\"smart\",\"co\":\"kjd\",\"api\":\"smart_get_hw_code\",\"data\":{\"type\":\"[type]\",\"lid\":\"[lid]\",\"key\":\"[key]\",\"cmd\":\"[cmd]\"}}\n";
        msg = msg.replace("[type]", type);
        msg = msg.replace("[lid]", lid);
        msg = msg.replace("[key]", key);
        msg = msg.replace("[cmd]", cmd);
        NettyClient.getInstance().send(msg);
    }

    /**
     * 给用户推送消息。
     * @param type 消息类型，如 "scene"
     * @param text 消息内容
     * @param dev_id 设备id
     */
    public static void pushMSG(String type,String text,String dev_id){
        String msg = "{\"app\":\"smart\",\"co\":\"kjd\",\"api\":\"smart_push_msg\",\"data\":{\"type\":\"[type]\",\"text\":\"[text]\",\"dev_id\":\"[dev_id]\",\"msg_id\":\"[msg_id]\"}}\n";
        msg = msg.replace("[type]", type);
        // The text is escaped as a JSON string, so a quote or backslash in a name keeps the line valid.
        String quoted = JSONObject.quote(text);
        // JSONObject.quote adds surrounding double quotes that the template already supplies, so
        // they are stripped: for text a"b, quote gives "a\"b" and a\"b is inserted.
        msg = msg.replace("[text]", quoted.substring(1, quoted.length()-1));
        msg = msg.replace("[dev_id]", dev_id);
        // The message id is always the constant "1".
        msg = msg.replace("[msg_id]", "1");
        NettyClient.getInstance().send(msg);
    }

    /**
     * 获取红外学习到的编码
     */
    public static void getHWLearnCode(String type,String mac,String code){
        String msg = "{\"app\":\"smart\",\"co\":\"kjd\",\"api\":\"smart_hw_learn_code\",\"data\":{\"type\":\"[type]\",\"mac\":\"[mac]\",\"code\":\"[code]\"}}\n";
        msg = msg.replace("[type]", type);
        msg = msg.replace("[mac]", mac);
        msg = msg.replace("[code]", code);
        NettyClient.getInstance().send(msg);
    }


    /**
     * 获取场景列表
     * @param ver 当前版本
     */
    public static void downloadSceneList(String ver){
        String msg = "{\"app\":\"smart\",\"co\":\"kjd\",\"api\":\"smart_download_scene\",\"data\":{\"ver\":\"[ver]\"}}\n";
        msg = msg.replace("[ver]", ver);
        NettyClient.getInstance().send(msg);
    }

    /**
     * 获取定时列表
     */
    public static void downloadCronList(){
        String msg = "{\"app\":\"smart\",\"co\":\"kjd\",\"api\":\"smart_download_cron\",\"data\":[]}\n";
        NettyClient.getInstance().send(msg);
    }

    /**
     * 初始化场景列表
     */
    public static void initSceneList(String data){
        // Both shared maps are emptied before the rebuild, so scenes or triggers missing from the
        // new data do not survive.
        Map<String, Scene> sceneMap = MyApplication.getInstance().getSceneMap();
        Map<String, Map<String, String>> triggerMap = MyApplication.getInstance().getTriggerMap();
        sceneMap.clear();
        triggerMap.clear();
        // Every scene entry must carry scene_id, name, is_push, is_enable and trigger_dev; a
        // missing key makes toString throw a NullPointerException.
        List<Map<String, Object>> sceneList = JsonUtils.jsonStringToList(data, ConstantsUtils.ENTITY_KEYWORD.KW_SCENE,"scene_list");
        for(int i = 0 ; i < sceneList.size() ; i++){
            Map<String, Object> m = sceneList.get(i);
            String scene_id = m.get("scene_id").toString();
            Scene scene = new Scene(m.get("name").toString(), m.get("is_push").toString(), m.get("is_enable").toString());

            sceneMap.put(scene_id, scene);


            // trigger_dev is itself a JSON string, parsed on its own with no wrapping key.
            String triggerStr = m.get("trigger_dev").toString();
            List<Map<String, Object>> triggerList = JsonUtils.jsonStringToList(triggerStr, ConstantsUtils.ENTITY_KEYWORD.KW_TRIGGER,null);
            for(int j = 0 ; j < triggerList.size() ; j++){
                Map<String, Object> m2 = triggerList.get(j);
                String dev_id = m2.get("dev_id").toString();
                // triggerMap maps dev_id to a map from trigger status to scene_id. When two scenes
                // use the same device and status, the later one overwrites the earlier, so each
                // device and status pair fires at most one scene.
                if(triggerMap.containsKey(dev_id)){
                    Map<String, String> triggers = triggerMap.get(dev_id);
                    triggers.put(m2.get("sta").toString(), scene_id);
                }else{
                    Map<String, String> triggers = new HashMap<String, String>();
                    triggers.put(m2.get("sta").toString(), scene_id);
                    triggerMap.put(dev_id, triggers);
                }
            }
        }

        // Steps are read only after all scenes exist, so their order in the data does not matter;
        // a step whose scene_id is unknown is dropped.
        List<Map<String, Object>> stepList = JsonUtils.jsonStringToList(data, ConstantsUtils.ENTITY_KEYWORD.KW_SCENE_MX,"scene_mx");
        for(int i = 0 ; i < stepList.size() ; i++){
            Map<String, Object> m = stepList.get(i);
            String scene_id = m.get("scene_id").toString();
            if(sceneMap.containsKey(scene_id)){
                List<Step> steps = sceneMap.get(scene_id).getSteps();
                // xh, cmd and sleep are kept as strings, and runScene converts them when it plays
                // the step.
                Step s = new Step(m.get("xh").toString(), m.get("cmd").toString(), m.get("sleep").toString());
                steps.add(s);
            }
        }
        Log.i("new log", "sceneMap.size() == "+sceneMap.size()+" triggerMap.size() == "+triggerMap.size());
    }

    /**
     * Sets type to 0 for off, 1 for on, or leaves it at -1, which fires nothing. A null device or
     * status returns at once.
     */
    public static void checkTrigger(Device device,String sta){
        if(device==null || sta==null){
            return;
        }
        // 检查是否为触发设备
        Map<String, Map<String, String>> triggerMap = MyApplication.getInstance().getTriggerMap();
        // Only devices listed as a trigger in some scene are classified.
        if (triggerMap.containsKey(device.getDev_id())) {// 当前设备为触发设备
            int type = -1;
            // 判断触发点，即场景是在设置为有变化的时候执行还是打开关闭状态的时候执行
            if(device.getDev_type().contains("AF_") || device.getDev_type().contains("AQ_")){
                if (sta.equals("00")) {
                    type = 0;
                } else {
                    type = 1;
                }
            }else{
                switch (DeviceTypeEnum.getDeviceTypeEnum(device.getDev_type())) {
                    case CZ:
                    case KG:
                        if (sta.equals("00")) {
                            type = 0;
                        } else {
                            type = 1;
                        }
                        break;
                    case CL:
                        if (sta.equals("00")) {
                            type = 0;
                        } else {
                            type = 1;
                        }
                        break;
                    case KTG:
                    case RGB:
                        if (sta == null || sta.length() < 2) {
                            return;
                        }
                        // Only the last two characters count: "0A1B00" gives "00", so type 0.
                        String str = sta.substring(sta.length() - 2);
                        if (str.equals("00")) {
                            type = 0;
                        } else {
                            type = 1;
                        }
                        break;
                    case HW_KT:
                    case HW_ZYKT:
                        // Statuses shorter than 14 characters stop the check without firing a
                        // scene.
                        if (sta == null || sta.length() < 14) {
                            return;
                        }
                        // Takes the last 14 characters, then characters 8 and 9 of that slice. For
                        // a 20-character status these are absolute positions 14 and 15. "01" means
                        // on; any other value means off.
                        String str1 = sta.substring(sta.length() - 14).substring(8, 10);
                        if (str1.equals("01")) {
                            type = 1;
                        } else {
                            type = 0;
                        }
                        break;
                    case BYCL:
                        try {
                            // A status shorter than two characters throws, and the catch returns
                            // without firing.
                            if (sta.substring(0, 2).equals("00")) {
                                type = 0;
                            } else {
                                type = 1;
                            }
                        } catch (Exception e) {
                            return;
                        }
                        break;
                    case KTCL:
                        if (sta.equals("00")) {
                            type = 0;
                        } else {
                            type = 1;
                        }
                        break;
                    case WKQ:
                        // An empty status counts as off; otherwise characters 2 and 3 decide.
                        if(sta.length()==0){
                            type = 0;
                        }else if (sta.substring(2, 4).equals("00")) {
                            type = 0;
                        } else {
                            type = 1;
                        }
                        break;
                    case HW_DSJ:
                    case HW_DVD:
                    case HW_GH:
                    case HW_JDH:
                    case HW_TYY:
                    case HW_JHQ:
                    case HW_BJYY:
                        // Characters 38 and 39 decide. Values other than "00" or "01" leave type
                        // at -1, so no scene runs.
                        String s = sta.substring(38,40);
                        if(s.equals("00")){
                            type = 0;
                        }else if(s.equals("01")){
                            type = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            Log.i("SceneTest","type == "+type);
            if (type != -1) {
                Map<String, String> triggers = triggerMap.get(device.getDev_id());
                Log.i("SceneTest","triggers.size() == "+triggers.size());
                String scene_id = "";
                // An "all" entry wins over the 00 and 01 entries whatever the type.
                if (triggers.containsKey("all")) {// 打开和关闭
                    scene_id = triggers.get("all");
                } else {
                    if (type == 0 && triggers.containsKey("00")) {// 关闭
                        scene_id = triggers.get("00");
                    } else if (type == 1 && triggers.containsKey("01")) {// 打开
                        scene_id = triggers.get("01");
                    }
                }
                // scene_id stays empty when no entry matches the type, and then nothing runs.
                if (scene_id != null && !scene_id.equals("")) {
                    runScene(scene_id);
                }
            }
        }
    }

    /**
     * Does nothing for an unknown id. Otherwise it may push a notice, then plays the sorted steps
     * on a new thread, so the caller returns at once.
     */
    public static void runScene(String scene_id){
        Map<String, Scene> sceneMap = MyApplication.getInstance().getSceneMap();
        final Map<String, Device> deviceMapById = MyApplication.getInstance().getDeviceMapById();
        Scene scene = sceneMap.get(scene_id);
        if (scene != null) {
            Log.i("SceneTest",scene.toString());
            // Any is_enable value other than "0" counts as enabled, but the push needs is_push to
            // be exactly "1".
            if (!scene.getIs_enable().equals("0")) {// 情景可用
                if (scene.getIs_push().equals("1")) {// 情景执行后推送消息
                    SocketOperation.pushMSG("scene", "执行情景:[" + scene.getName()	+ "]", "");
                }
                final List<Step> steps = scene.getSteps();
                // Sorting follows Step's natural ordering and changes the shared list held in the
                // scene.
                Collections.sort(steps);
                if (steps != null && steps.size() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < steps.size(); i++) {
                                Step s = steps.get(i);
                                // The sleep field is in seconds. "3" gives 3000 ms. Non-numeric
                                // text keeps 200, and any result under 500 ms, such as "0" or a
                                // negative value, becomes 200.
                                long sleep  = 200;
                                try{
                                    sleep = Integer.valueOf(s.getSleep())*1000;
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                if(sleep<500){
                                    sleep = 200;
                                }
                                try {
                                    // The delay comes before the step's command, so the first step
                                    // also waits.
                                    Thread.sleep(sleep);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                String cmd = s.getCmd();
                                // cmd is a JSON string that holds the target dev_id and the sta to
                                // apply.
                                String dev_id = JsonUtils.jsonStringToString(cmd, "dev_id");
                                String sta = JsonUtils.jsonStringToString(cmd, "sta");

                                // Steps for devices missing from the id map are skipped silently.
                                Device d = deviceMapById.get(dev_id);
                                if(d!=null){
                                    if(!d.getDev_type().contains("AF_") && !d.getDev_type().contains("AQ_") ){
                                        if(d!=null){
                                            // The mac and port are filled in here; [len] and [sta]
                                            // are filled per device type below.
                                            String code = "011AF10102[mac]0320[port]04[len][sta]";
                                            code = code.replace("[mac]", d.getMac());
                                            code = code.replace("[port]", d.getDev_port());
                                            Log.i("FZTest", "sta == "+sta);
                                            // FZ means toggle. CZ and KG flip between "01" and
                                            // "00" based on the stored status, and default to "01"
                                            // if none is stored. CL sends "02" when the stored
                                            // status is "00", and "00" otherwise. Any other type
                                            // skips this step through continue.
                                            if(sta.equals("FZ")){// 处理翻转
                                                Map<String, DeviceSta> staMap = MyApplication.getInstance().getStaMap();
                                                if(d.getDev_type().equals("CZ") || d.getDev_type().equals("KG")){
                                                    if(staMap.containsKey(d.getDev_id())){
                                                        String curSta = staMap.get(d.getDev_id()).getSta();
                                                        if(curSta.equals("01")){
                                                            sta = "00";
                                                        }else{
                                                            sta = "01";
                                                        }
                                                    }else{
                                                        sta = "01";
                                                    }
                                                }else if(d.getDev_type().equals("CL")){
                                                    if(staMap.containsKey(d.getDev_id())){
                                                        String curSta = staMap.get(d.getDev_id()).getSta();
                                                        if(curSta.equals("00")){
                                                            sta = "02";
                                                        }else{
                                                            sta = "00";
                                                        }
                                                    }else{
                                                        sta = "00";
                                                    }
                                                }else{
                                                    continue;
                                                }
                                            }
                                            if(!sta.equals("FZ")){
                                                if(d.getDev_type().contains("HW_")){
                                                    // For HW_ types the [len][sta] pair is replaced by
                                                    // the status alone, so no length field is added, and
                                                    // the code goes to controlHW.
                                                    USBOperation.controlHW(code.replace("[len][sta]", sta));
                                                }else{
                                                    if(d.getDev_type().equals("WKQ")){// 状态按分号分段，逐段下发
                                                        // WKQ statuses are split on semicolons, and each
                                                        // non-empty segment is sent as its own frame 200 ms
                                                        // apart. This runs on a further thread, so the step
                                                        // loop does not wait for it.
                                                        final String[] staArray = sta.split(";");
                                                        // A final copy is needed because the inner Runnable
                                                        // cannot capture the reassigned local code.
                                                        final String codeTemp = code;
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                for(String pstr : staArray){
                                                                    if(pstr==null || pstr.equals("")){
                                                                        continue;
                                                                    }
                                                                    String newCode = codeTemp;
                                                                    // The length is the segment's character count in
                                                                    // hex, padded to four digits: "0102" gives "0004".
                                                                    String len = "0000"+Integer.toHexString(pstr.length());
                                                                    len = len.substring(len.length()-4);
                                                                    USBOperation.control(newCode.replace("[len]", len).replace("[sta]", pstr));
                                                                    try {
                                                                        Thread.sleep(200);
                                                                    } catch (InterruptedException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                        }).start();
                                                    }else{
                                                        if(d.getDev_type().equals("KTG")){
                                                            // KTG statuses get six leading zeros: "01" becomes
                                                            // "00000001", so the length field is "0008".
                                                            sta = "000000"+sta;
                                                        }
                                                        // The length is the status character count in hex,
                                                        // padded to four digits: 2 characters give "0002",
                                                        // 20 give "0014".
                                                        String len = "0000"+Integer.toHexString(sta.length());
                                                        len = len.substring(len.length()-4);
                                                        code = code.replace("[len]", len);
                                                        USBOperation.control(code.replace("[sta]", sta));
                                                    }
                                                }
                                            }
                                        }
                                    }else{// AF_/AQ_ 类设备只更新并上传状态
                                        // AF_ and AQ_ steps send nothing over USB. They only store
                                        // the status, creating the entry if needed, and upload it
                                        // to the server.
                                        Map<String, DeviceSta> staMap = MyApplication.getInstance().getStaMap();

                                        if(!staMap.containsKey(d.getDev_id())){
                                            staMap.put(d.getDev_id(), new DeviceSta(d.getDev_id(), d.getDev_type(), sta));
                                        }else{
                                            staMap.get(d.getDev_id()).setSta(sta);
                                        }
                                        SocketOperation.setDevSta(staMap.get(d.getDev_id()));
                                    }
                                }
                            }
                        }
                    }).start();
                }

            }
        }
    }


    /**
     * 解析定时列表
     */
    public static void initCronList(String data){
        // Null data leaves the existing cron list untouched; otherwise the list is cleared and
        // rebuilt from cron_list.
        if(data!=null){
            List<Cron> cronList = MyApplication.getInstance().getCronList();
            cronList.clear();
            List<Map<String, Object>> list = JsonUtils.jsonStringToList(data, ConstantsUtils.ENTITY_KEYWORD.KW_CRON,"cron_list");
            Log.i("new log", "list.size() == "+list.size());
            for(int i = 0 ; i < list.size() ; i++){
                // Each Cron is built straight from its parsed field map.
                Cron c = new Cron(list.get(i));
                cronList.add(c);
            }
        }
    }

    public static String getMD5(String data){
        byte[] hash = null;
        try {
            // Hashes the UTF-8 bytes of the input. The two checked exceptions are rethrown
            // unchecked, since both MD5 and UTF-8 are required on every Java platform.
            hash = MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Bytes below 0x10 get a leading zero, so 0x0A becomes "0a" and the result is always
            // 32 lowercase hex characters.
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * 获取设备 ANDROID_ID
     */
    public static String getID() {
        // Returns the Settings.Secure ANDROID_ID, which login uses as the mac field after padding.
        return Settings.Secure.getString(MyApplication
                        .getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
