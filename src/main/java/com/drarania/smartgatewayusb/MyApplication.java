/*
 * Holds the gateway's process-wide state in one Application object reached through getInstance(),
 * and rebuilds that state in onCreate from files under ConstantsUtils.FILE_PATH. onCreate loads
 * the following in turn: the serial number, the per-device status object, the device list keyed by
 * mac, the scene and cron files (handed to SocketOperation), and the two infrared code tables. A
 * missing or unparsable JSON file becomes an empty object, so startup goes on with empty
 * collections. The getters return the concurrent collections themselves, so callers change the
 * shared state in place rather than through setters.
 */
package com.drarania.smartgatewayusb;

import android.app.Application;
import android.util.Log;

import com.drarania.smartgatewayusb.entity.Cron;
import com.drarania.smartgatewayusb.entity.Device;
import com.drarania.smartgatewayusb.entity.DeviceSta;
import com.drarania.smartgatewayusb.entity.Scene;
import com.drarania.smartgatewayusb.entity.UsbMessage;
import com.drarania.smartgatewayusb.utils.ConstantsUtils;
import com.drarania.smartgatewayusb.utils.FileUtils;
import com.drarania.smartgatewayusb.utils.JsonUtils;
import com.drarania.smartgatewayusb.utils.SocketOperation;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 全局状态：登录状态、设备表、设备状态、红外码库、场景、定时任务，启动时从SD卡恢复
 */
public class MyApplication extends Application {
    /**
     * Assigned at the top of onCreate; until then getInstance() returns null.
     */
    private static MyApplication instance;

    /**
     * Trimmed content of the SN file, or null when readFile gives null.
     */
    private String sn;
    private boolean isLogin = false;
    private boolean initSta = false;
    private boolean openIn = false;
    private String staJson;

    /**
     * Concurrent types, because other threads read these while they change; CronThread, for one,
     * reads cronList from its own thread, and a CopyOnWriteArrayList can be iterated while another
     * thread adds to it.
     */
    private final List<UsbMessage> messages = new CopyOnWriteArrayList<>();
    private final Map<String, DeviceSta> staMap = new ConcurrentHashMap<>();
    /**
     * deviceMapByMac and deviceMapById hold the same Device objects: each device added to a mac's
     * list is also put under its dev_id. A later device with the same dev_id replaces the earlier
     * one here but stays in its mac list.
     */
    private final Map<String, List<Device>> deviceMapByMac = new ConcurrentHashMap<>();
    private final Map<String, Device> deviceMapById = new ConcurrentHashMap<>();
    private final Map<String, String> hxdCode = new ConcurrentHashMap<>();
    /**
     * lid -> (key -> code), as read from the not-KT code file.
     */
    private final Map<String, Map<String, String>> notKTCode = new ConcurrentHashMap<>();
    private final Map<String, Scene> sceneMap = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> triggerMap = new ConcurrentHashMap<>();
    private final List<Cron> cronList = new CopyOnWriteArrayList<>();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // ConstantsUtils reads the package name through getInstance(), so this comes first.
        instance = this;
        super.onCreate();

        sn = FileUtils.readFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_SN);
        if (sn != null) {
            sn = sn.trim();
        }

        JSONObject sta = readJson(ConstantsUtils.FILE_NAME_STA_LIST);
        for (Iterator<String> ids = sta.keys(); ids.hasNext(); ) {
            String id = ids.next();
            // Each status value is a single object; wrapping it in brackets lets jsonStringToList
            // parse it as a one-element array. For example, {"7":{"dev_type":"KG","sta":"01"}}
            // gives [{dev_type=KG, sta=01}] for id 7. A value that is not an object yields an
            // empty list and is skipped.
            List<Map<String, Object>> list = JsonUtils.jsonStringToList("[" + sta.optString(id) + "]",
                    ConstantsUtils.ENTITY_KEYWORD.KW_STA, null);
            if (list.size() > 0) {
                staMap.put(id, new DeviceSta(id, list.get(0)));
            }
        }
        // Serialises staMap as it stands just after loading, so this must come after the loop that
        // fills it.
        staJson = JsonUtils.getAllDevStaJson();

        // the same shape app_set_dev_list writes
        JSONObject devList = readJson(ConstantsUtils.FILE_NAME_DEVICE_LIST).optJSONObject("dev_list");
        // optJSONObject gives null when the file has no dev_list object, which leaves both device
        // maps empty. Otherwise each mac's array becomes Device objects that carry that mac, for
        // example the devices with dev_id 7 and 8 under mac 00124b0001a2b3c4.
        if (devList != null) {
            for (Iterator<String> macs = devList.keys(); macs.hasNext(); ) {
                String mac = macs.next();
                List<Device> list = new ArrayList<>();
                for (Map<String, Object> m : JsonUtils.jsonStringToList(devList.optString(mac),
                        ConstantsUtils.ENTITY_KEYWORD.KW_DEVICE, null)) {
                    Device device = new Device(m, mac);
                    list.add(device);
                    deviceMapById.put(device.getDev_id(), device);
                }
                deviceMapByMac.put(mac, list);
            }
        }

        // The scene text is passed on only when the file was read, while initCronList receives the
        // cron file's content even when readFile returns null.
        String scenes = FileUtils.readFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_SCENE_LIST);
        if (scenes != null) {
            SocketOperation.initSceneList(scenes);
        }
        SocketOperation.initCronList(FileUtils.readFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_CRON_LIST));

        // Every top-level key of the code file maps to its value as text.
        JSONObject hxd = readJson(ConstantsUtils.FILE_NAME_HXD_CODE);
        for (Iterator<String> lids = hxd.keys(); lids.hasNext(); ) {
            String lid = lids.next();
            hxdCode.put(lid, hxd.optString(lid));
        }

        JSONObject notKT = readJson(ConstantsUtils.FILE_NAME_NOT_KT_CODE);
        for (Iterator<String> lids = notKT.keys(); lids.hasNext(); ) {
            String lid = lids.next();
            // Each lid must map to an object of key -> code; a lid whose value is anything else is
            // skipped.
            JSONObject keys = notKT.optJSONObject(lid);
            if (keys == null) {
                continue;
            }
            Map<String, String> codes = new HashMap<>();
            for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
                String key = it.next();
                codes.put(key, keys.optString(key));
            }
            notKTCode.put(lid, codes);
        }
        Log.i("MyApplication", "sn == " + sn + " devices == " + deviceMapById.size() + " sta == " + staMap.size()
                + " scenes == " + sceneMap.size() + " crons == " + cronList.size());
    }

    /**
     * 读取SD卡上的JSON对象文件，文件不存在或读不出时为空对象
     */
    private static JSONObject readJson(String fileName) {
        // Parse errors are logged and fall back to an empty object too, so callers can walk keys()
        // without a null check.
        String text = FileUtils.readFile(ConstantsUtils.FILE_PATH, fileName);
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                Log.i("MyApplication", fileName + " " + e);
            }
        }
        return new JSONObject();
    }

    public String getSn() {
        return sn;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public boolean isInitSta() {
        return initSta;
    }

    public void setInitSta(boolean initSta) {
        this.initSta = initSta;
    }

    public boolean isOpenIn() {
        return openIn;
    }

    public void setOpenIn(boolean openIn) {
        this.openIn = openIn;
    }

    /**
     * 启动时恢复的状态JSON，定时保存时与当前状态比较
     */
    public String getStaJson() {
        return staJson;
    }

    public List<UsbMessage> getMessages() {
        return messages;
    }

    public Map<String, DeviceSta> getStaMap() {
        return staMap;
    }

    public Map<String, List<Device>> getDeviceMapByMac() {
        return deviceMapByMac;
    }

    public Map<String, Device> getDeviceMapById() {
        return deviceMapById;
    }

    public Map<String, String> getHxdCode() {
        return hxdCode;
    }

    public Map<String, Map<String, String>> getNotKTCode() {
        return notKTCode;
    }

    public Map<String, Scene> getSceneMap() {
        return sceneMap;
    }

    public Map<String, Map<String, String>> getTriggerMap() {
        return triggerMap;
    }

    public List<Cron> getCronList() {
        return cronList;
    }
}
