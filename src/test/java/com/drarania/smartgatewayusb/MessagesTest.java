/*
 * Drives the gateway with server messages and checks three kinds of result: the device, state,
 * scene, trigger and infrared-code maps in the application, the files read back by name, and the
 * lines and frames seen by the loopback cloud and StandInDongle. The string builders at the top
 * compose smart_download_scene messages from scene, trigger and step fragments. Each test feeds a
 * message through receive, then awaits the expected lines or frames in the order they are
 * produced.
 */
package com.drarania.smartgatewayusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.drarania.smartgatewayusb.entity.DeviceSta;
import com.drarania.smartgatewayusb.service.GatewayService;
import com.drarania.smartgatewayusb.utils.ConstantsUtils;
import com.drarania.smartgatewayusb.utils.JsonUtils;
import com.drarania.smartgatewayusb.utils.SocketOperation;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;

/** Server messages read by NettyClientHandler, answers sent to the loopback cloud. */
public class MessagesTest extends GatewayTestBase {

    @Before
    public void loggedIn() throws Exception {
        login();
    }

    /**
     * Splices already-joined JSON fragments into the scene_list and scene_mx arrays. An empty
     * string gives an empty array, as for the step-less scenes in triggerOnAllWinsOverOnAndOff.
     */
    private static String scenes(String sceneList, String steps) {
        return "{\"api\":\"smart_download_scene\",\"data\":{\"scene_list\":[" + sceneList + "],\"scene_mx\":[" + steps + "]}}";
    }

    /**
     * Every scene built here is enabled; an empty triggers string gives a scene with no
     * trigger_dev entries.
     */
    static String scene(String id, String name, String triggers, String isPush) {
        return "{\"scene_id\":\"" + id + "\",\"name\":\"" + name + "\",\"trigger_dev\":[" + triggers
                + "],\"is_enable\":\"1\",\"is_push\":\"" + isPush + "\"}";
    }

    static String trigger(String devId, String sta) {
        return "{\"dev_id\":\"" + devId + "\",\"sta\":\"" + sta + "\"}";
    }

    /**
     * The cmd value is a JSON string holding an escaped object: step("1", "2", "9", "00") gives
     * the cmd text {"dev_id":"9","sta":"00"}, which the gateway must parse again. xh sets the
     * step's order, and sleep is always 0.
     */
    static String step(String sceneId, String xh, String devId, String sta) {
        return "{\"scene_id\":\"" + sceneId + "\",\"xh\":\"" + xh + "\",\"cmd\":\"{\\\"dev_id\\\":\\\"" + devId
                + "\\\",\\\"sta\\\":\\\"" + sta + "\\\"}\",\"sleep\":\"0\"}";
    }

    @Test
    public void devListWritesFileRebuildsMapsAndSendsAllStates() throws Exception {
        // Seeds state 01 for 99, which the received list does not hold, and state 02 for 9, which
        // it does. Afterwards 99 is gone, 9 keeps 02 and 7 reads 01.
        app.getStaMap().put("99", new DeviceSta("99", "KG", "01"));
        app.getStaMap().put("9", new DeviceSta("9", "CL", "02"));
        receive(DEVICES);
        assertTrue(read(ConstantsUtils.FILE_NAME_DEVICE_LIST).contains(MAC2));
        assertEquals(5, app.getDeviceMapByMac().get(MAC).size());
        assertEquals(MAC2, app.getDeviceMapById().get("12").getMac());
        assertEquals("01", app.getStaMap().get("7").getSta());
        assertEquals("02", app.getStaMap().get("9").getSta());
        assertNull(app.getStaMap().get("99"));
        // The reply holds one entry per device id, keyed by dev_id and carrying dev_type; there
        // are six for this list.
        JSONObject all = new JSONObject(cloud.await("smart_set_all_dev_sta", 5000)).getJSONObject("data");
        assertEquals(6, all.length());
        assertEquals("AF_MC", all.getJSONObject("8").getString("dev_type"));
    }

    @Test
    public void allStatesAreSentOnRequest() throws Exception {
        // The reply reads the state map at request time, so the 00 set here appears for device 7.
        app.getStaMap().put("7", new DeviceSta("7", "KG", "00"));
        receive("{\"api\":\"app_get_all_dev_sta\",\"data\":{}}");
        String line = cloud.await("smart_set_all_dev_sta", 5000);
        assertEquals("00", new JSONObject(line).getJSONObject("data").getJSONObject("7").getString("sta"));
    }

    @Test
    public void qrcodeIsBroadcast() {
        receive("{\"api\":\"smart_get_auth_qrcode\",\"data\":{\"qrcode\":\"share-123\"}}");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(ConstantsUtils.ACTIVITY_ACTION.GET_QRCODE, last.getAction());
        assertEquals("share-123", last.getStringExtra("qrcode"));
    }

    @Test
    public void hwCodesAreStoredWrittenAndDeleted() throws Exception {
        // lid 0010 is stored under 10 in the hxd map, with one code per lid. lid 10000001 keeps a
        // map per key, here the key on.
        receive("{\"api\":\"smart_get_hw_code\",\"data\":{\"lid\":\"0010\",\"code\":\"AABB\",\"key\":\"k\",\"cmd\":\"\"}}");
        receive("{\"api\":\"smart_get_hw_code\",\"data\":{\"lid\":\"10000001\",\"code\":\"CCDD\",\"key\":\"on\",\"cmd\":\"\"}}");
        assertEquals("AABB", app.getHxdCode().get("10"));
        assertEquals("CCDD", app.getNotKTCode().get("10000001").get("on"));
        // The files are polled with waitFor, while the maps above are checked straight after
        // receive.
        assertTrue(waitFor(() -> "{\"10\":\"AABB\"}".equals(read(ConstantsUtils.FILE_NAME_HXD_CODE))));
        assertTrue(waitFor(() -> "{\"10000001\":{\"on\":\"CCDD\"}}".equals(read(ConstantsUtils.FILE_NAME_NOT_KT_CODE))));

        // An empty key removes the whole hxd entry for the lid. Key on removes the only key of
        // 10000001, which leaves that map empty too, and both files then read {}.
        receive("{\"api\":\"smart_del_hw_code\",\"data\":{\"lid\":\"0010\",\"key\":\"\"}}");
        receive("{\"api\":\"smart_del_hw_code\",\"data\":{\"lid\":\"10000001\",\"key\":\"on\"}}");
        assertTrue(app.getHxdCode().isEmpty());
        assertTrue(app.getNotKTCode().isEmpty());
        assertEquals("{}", read(ConstantsUtils.FILE_NAME_HXD_CODE));
        assertEquals("{}", read(ConstantsUtils.FILE_NAME_NOT_KT_CODE));
    }

    @Test
    public void downloadedSceneRunsItsStepsInOrder() throws Exception {
        plugDongle();
        devices();
        // The scene has is_push 1, so running it pushes its name. Its steps are listed with xh 3,
        // 1, 2 but run by xh. Step 1 sets the AF_MC device 8, which shows as a smart_set_dev_sta
        // line. Then step 2 (device 9 to 00) and step 3 (device 7 to 01) reach the dongle in that
        // order.
        receive(scenes(scene("1", "回家", trigger("8", "01"), "1"),
                step("1", "3", "7", "01") + "," + step("1", "1", "8", "01") + "," + step("1", "2", "9", "00")));
        assertTrue(read(ConstantsUtils.FILE_NAME_SCENE_LIST).contains("回家"));
        assertEquals(3, app.getSceneMap().get("1").getSteps().size());
        // The trigger map is keyed by device id, then by state, and gives the scene id.
        assertEquals("1", app.getTriggerMap().get("8").get("01"));

        receive("{\"api\":\"app_exec_scene\",\"data\":{\"scene_id\":\"1\"}}");
        assertTrue(cloud.await("smart_push_msg", 5000).contains("回家"));
        assertTrue(cloud.await("smart_set_dev_sta", 5000).contains("\"dev_id\":\"8\",\"dev_type\":\"AF_MC\",\"sta\":\"01\""));
        assertEquals(frame("03", "0002", "00"), StandInDongle.next(5000));
        assertEquals(frame("01", "0002", "01"), StandInDongle.next(5000));
    }

    @Test
    public void sceneStepRulesToggleSegmentAndPad() throws Exception {
        plugDongle();
        devices();
        // Device 9 starts at 00, so its FZ step yields a frame ending 02, while device 7's FZ step
        // yields one ending 00.
        app.getStaMap().get("9").setSta("00");
        receive(scenes(scene("1", "规则", "", "0"), step("1", "1", "7", "FZ") + "," + step("1", "2", "9", "FZ") + ","
                + step("1", "3", "11", "7f") + "," + step("1", "4", "10", "0401;0619")));
        receive("{\"api\":\"app_exec_scene\",\"data\":{\"scene_id\":\"1\"}}");
        assertEquals(frame("01", "0002", "00"), StandInDongle.next(5000));
        assertEquals(frame("03", "0002", "02"), StandInDongle.next(5000));
        // The third frame argument counts hex characters. The value 7f for device 11 is padded to
        // 0000007f with 0008, and 0401;0619 splits at the semicolon into two frames of 0004 each.
        assertEquals(frame("05", "0008", "0000007f"), StandInDongle.next(5000));
        assertEquals(frame("04", "0004", "0401"), StandInDongle.next(5000));
        assertEquals(frame("04", "0004", "0619"), StandInDongle.next(5000));
    }

    @Test
    public void deviceStateThatASceneWaitsForRunsIt() throws Exception {
        plugDongle();
        devices();
        receive(scenes(scene("2", "开灯联动", trigger("7", "01"), "0"), step("2", "1", "9", "02")));
        // The command sets device 7 to 01, which matches scene 2's trigger, so the scene's step
        // for device 9 follows as a second frame.
        receive("{\"api\":\"app_dev_cmd\",\"data\":{\"cmd\":\"" + cmd("01", "0002", "01") + "\"}}");
        assertEquals(frame("01", "0002", "01"), StandInDongle.next(5000));
        assertEquals(frame("03", "0002", "02"), StandInDongle.next(5000));
    }

    @Test
    public void triggerOnAllWinsOverOnAndOff() throws Exception {
        devices();
        receive(scenes(scene("A", "全部", trigger("7", "all"), "1") + "," + scene("B", "打开", trigger("7", "01") + ","
                + trigger("9", "01"), "1") + "," + scene("C", "关闭", trigger("9", "00"), "1"), ""));
        // checkTrigger is called directly, and only push lines show which scene ran, since all
        // three scenes are step-less with is_push 1. For device 7 at 01, both A (all) and B (01)
        // match, and A is chosen. For device 9, 00 picks C and 02 picks B, whose trigger says 01.
        SocketOperation.checkTrigger(app.getDeviceMapById().get("7"), "01");
        assertTrue(cloud.await("smart_push_msg", 5000).contains("全部"));
        SocketOperation.checkTrigger(app.getDeviceMapById().get("9"), "00");
        assertTrue(cloud.await("smart_push_msg", 5000).contains("关闭"));
        SocketOperation.checkTrigger(app.getDeviceMapById().get("9"), "02");
        assertTrue(cloud.await("smart_push_msg", 5000).contains("打开"));
    }

    @Test
    public void statesAreSavedOnlyWhenChangedAndReadBackAtStart() throws Exception {
        GatewayService service = Robolectric.buildService(GatewayService.class).create().get();
        // saveStaTask is private, so it is read by reflection and run directly on the test thread.
        Field field = GatewayService.class.getDeclaredField("saveStaTask");
        field.setAccessible(true);
        Runnable saveStaTask = (Runnable) field.get(service);
        saveStaTask.run();
        // With an empty state map, the first run writes no file.
        assertNull(read(ConstantsUtils.FILE_NAME_STA_LIST));

        app.getStaMap().put("7", new DeviceSta("7", "KG", "00"));
        saveStaTask.run();
        assertNotNull(read(ConstantsUtils.FILE_NAME_STA_LIST));
        app.getStaMap().clear();
        // onCreate reloads the map from the saved file, keeping both sta and dev_type.
        app.onCreate();
        assertEquals("00", app.getStaMap().get("7").getSta());
        assertEquals("KG", app.getStaMap().get("7").getDev_type());
    }

    @Test
    public void missingKeyReadsAsNull() throws Exception {
        // A missing key and a non-object document both give null, and a number reads back as its
        // text.
        assertNull(JsonUtils.jsonStringToString("{\"a\":1}", "b"));
        assertNull(JsonUtils.jsonStringToString("[1]", "a"));
        assertEquals("1", JsonUtils.jsonStringToString("{\"a\":1}", "a"));
        plugDongle();
        // app_del_dev without dev_mac must send nothing to the dongle within 300 ms.
        receive("{\"api\":\"app_del_dev\",\"data\":{}}");
        assertNull(StandInDongle.next(300));
    }

    @Test
    public void cloudCallsSendTheirLines() throws Exception {
        SocketOperation.addDevice("00124B0001A2B3C4", "KG");
        // The MAC is given in upper case and sent in lower case in dev_mac.
        assertTrue(cloud.await("smart_ins_dev_list", 5000).contains("\"dev_mac\":\"00124b0001a2b3c4\""));
        SocketOperation.getHWLearnCode("hw", MAC, "ABCD");
        assertTrue(cloud.await("smart_hw_learn_code", 5000).contains("\"code\":\"ABCD\""));
        SocketOperation.setDevSta(new DeviceSta("7", "KG", "01"));
        assertTrue(cloud.await("smart_set_dev_sta", 5000).contains("\"dev_id\":\"7\""));
        SocketOperation.pushMSG("scene", "hello", "7");
        assertTrue(cloud.await("smart_push_msg", 5000).contains("\"text\":\"hello\""));
    }
}
