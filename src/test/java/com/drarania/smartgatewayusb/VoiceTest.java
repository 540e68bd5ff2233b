/*
 * Feeds app_voice_cmd lines into the gateway through receive and checks what each one causes. The
 * result is either the next frame StandInDongle.next returns within a timeout, or the
 * smart_get_hw_code request that cloud.await captures. numberRules instead calls TextUtils
 * directly. Every test starts from the state the @Before method builds.
 */
package com.drarania.smartgatewayusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarania.smartgatewayusb.utils.TextUtils;

import org.junit.Before;
import org.junit.Test;

/** app_voice_cmd lines read by NettyClientHandler. */
public class VoiceTest extends GatewayTestBase {

    /**
     * Runs before every test in this order; the colour lamp test adds its own device on top of
     * this state.
     */
    @Before
    public void devicesAndDongle() throws Exception {
        login();
        plugDongle();
        devices();
    }

    private void say(String text) {
        // text is inserted into the JSON string without escaping, so it must not contain a double
        // quote or backslash.
        receive("{\"api\":\"app_voice_cmd\",\"data\":{\"voice_text\":\"" + text + "\"}}");
    }

    @Test
    public void sceneNameRunsTheScene() throws Exception {
        // The scene must be downloaded before the voice line, or there is no scene name to match.
        receive("{\"api\":\"smart_download_scene\",\"data\":{\"scene_list\":[" + MessagesTest.scene("1", "回家模式", "", "0")
                + "],\"scene_mx\":[" + MessagesTest.step("1", "1", "9", "00") + "]}}");
        // The scene name sits inside longer text, so matching must find a name within the
        // sentence, not only the whole sentence.
        say("我要回家模式");
        assertEquals(frame("03", "0002", "00"), StandInDongle.next(5000));
    }

    @Test
    public void deviceNameSendsItsControlFrame() throws Exception {
        say("打开客厅灯");
        assertEquals(frame("01", "0002", "01"), StandInDongle.next(5000));
    }

    @Test
    public void airConditionerTemperatureTakesTheIrPath() throws Exception {
        // The numerals are Chinese; numberRules shows 二十五度 becoming 25度 before the device is
        // matched.
        say("冷气机二十五度");
        String request = cloud.await("smart_get_hw_code", 5000);
        assertTrue(request, request.contains("\"type\":\"hxd_kt\",\"lid\":\"10\""));
        // 25 degrees is 0x19 in the state's first byte
        assertTrue(request, request.contains("3001000a19"));
    }

    @Test
    public void decimalNumbersAndAutoSettingsReachTheirDevices() throws Exception {
        say("温控器25.5度");
        assertEquals(frame("04", "0004", "0625"), StandInDongle.next(5000));
        say("温控器风量自动");
        assertEquals(frame("04", "0004", "0700"), StandInDongle.next(5000));
        say("调光灯调到20.5");
        // 0x14 is 20, so the fraction of 20.5 is dropped.
        assertEquals(frame("05", "0008", "00000014"), StandInDongle.next(5000));
        say("冷气机25.5度");
        String request = cloud.await("smart_get_hw_code", 5000);
        // The temperature byte is again 0x19 (25), so 25.5 is cut to 25 here too.
        assertTrue(request, request.contains("3001000a19010200010601"));
        // auto swing: chars 4-7 of the state are "0001", swing down would be "0300"
        say("冷气机扫风自动");
        request = cloud.await("smart_get_hw_code", 5000);
        assertTrue(request, request.contains("3001000a1a010001010401"));
    }

    @Test
    public void colourLampBrightnessStepsFromItsLastByte() throws Exception {
        receive("{\"api\":\"app_set_dev_list\",\"data\":{\"dev_list\":{\"" + MAC + "\":[{\"dev_name\":\"彩灯\","
                + "\"dev_port\":\"06\",\"hw_code\":\"\",\"dev_id\":\"13\",\"dev_type\":\"RGB\"}]}}}");
        // The last byte 0x64 (100) is the brightness the steps below start from.
        app.getStaMap().get("13").setSta("ff000064");
        // Clears queued frames so that next returns only frames caused by the commands below.
        StandInDongle.FRAMES.clear();
        say("彩灯暗点");
        // 0x46 is 70, that is 100 − 30.
        assertEquals(frame("06", "0008", "ff000046"), StandInDongle.next(5000));
        say("彩灯亮点");
        // 0x82 is 130, that is 100 + 30, so this step also starts from the stored 0x64, not from
        // the 0x46 just sent.
        assertEquals(frame("06", "0008", "ff000082"), StandInDongle.next(5000));
        say("彩灯调到20.5");
        // The first three bytes ff0000 are kept and only the last becomes 0x14 (20).
        assertEquals(frame("06", "0008", "ff000014"), StandInDongle.next(5000));
    }

    @Test
    public void nameHeardWrongWithTheSameInitialsStillFindsTheDevice() throws Exception {
        // 可听灯 shares the initials "ktd" with 客厅灯 (see the last assertion of numberRules), which is
        // how the device is still found.
        say("打开可听灯");
        assertEquals(frame("01", "0002", "01"), StandInDongle.next(5000));
    }

    @Test
    public void textWithNoKnownNameSendsNothing() throws Exception {
        say("今天天气怎么样");
        // The shorter 500 ms wait is enough because no frame is expected; null means nothing
        // arrived in that time.
        assertNull(StandInDongle.next(500));
    }

    @Test
    public void numberRules() {
        assertEquals("25度", TextUtils.tranferNumber("二十五度"));
        // A leading 十 counts as 10, so 十八 gives 18.
        assertEquals("18度", TextUtils.tranferNumber("十八度"));
        assertEquals("1半", TextUtils.tranferNumber("一半"));
        // Only the numerals change; 分之 stays as it is.
        assertEquals("2分之1", TextUtils.tranferNumber("二分之一"));
        assertEquals("暗1点", TextUtils.tranferNumber("暗一点"));
        assertEquals("调到50", TextUtils.tranferNumber("调到五十"));
        // 零 only holds the tens place, so 一百零五 gives 105 rather than 1005.
        assertEquals("105", TextUtils.tranferNumber("一百零五"));
        // 两 is read as 2 on its own.
        assertEquals("2", TextUtils.tranferNumber("两"));
        assertEquals("ktd", TextUtils.getAllFirstLetter("客厅灯"));
    }
}
