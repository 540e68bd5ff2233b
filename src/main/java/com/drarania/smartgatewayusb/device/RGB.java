/*
 * Turns a voice phrase into an RGB-light command built from an 8-hex-char status: chars 0-5 the
 * colour, chars 6-7 the brightness. Colour phrases replace the first six chars and keep the
 * current brightness; brightness phrases keep the current colour and replace the last two. getSta
 * supplies the current status from the shared map and getLight parses the brightness byte for
 * relative steps; the first matching phrase wins and no match returns null.
 */
package com.drarania.smartgatewayusb.device;

import android.util.Log;

import com.drarania.smartgatewayusb.MyApplication;
import com.drarania.smartgatewayusb.entity.Device;
import com.drarania.smartgatewayusb.entity.DeviceSta;
import com.drarania.smartgatewayusb.utils.VoiceUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RGB灯
 */
public class RGB {
    public static String getVoiceCMD(String text, Device device) {
        String cmd = null;
        // 粉红色 has to be tested before 红色, since it contains 红色 and would otherwise send "ff0000".
        if (text.contains("粉红色")) {
            String sta = getSta(device);
            cmd = VoiceUtils.makeCMD("ff78d2" + sta.substring(6), device);
        } else if (text.contains("红色")) {
            String sta = getSta(device);
            cmd = VoiceUtils.makeCMD("ff0000" + sta.substring(6), device);
        } else if (text.contains("绿色")) {
            String sta = getSta(device);
            cmd = VoiceUtils.makeCMD("00ff00" + sta.substring(6), device);
        } else if (text.contains("黄色")) {
            String sta = getSta(device);
            cmd = VoiceUtils.makeCMD("ffff00" + sta.substring(6), device);
        } else if (text.contains("蓝色")) {
            String sta = getSta(device);
            cmd = VoiceUtils.makeCMD("0000ff" + sta.substring(6), device);
        } else if (text.contains("白色")) {
            String sta = getSta(device);
            cmd = VoiceUtils.makeCMD("000000" + sta.substring(6), device);
        } else if (text.contains("1/2") || text.contains("2分之1") || text.contains("1半") || text.contains("50%")) {
            Log.i("voiceTest", "一半");
            String sta = getSta(device);
            // Fraction phrases keep the colour: status "00ff0020" with 1/2 sends "00ff007f".
            cmd = VoiceUtils.makeCMD(sta.substring(0, 6) + "7f", device);
        } else if (text.contains("1/3") || text.contains("3分之1")) {
            String sta = getSta(device);
            cmd = VoiceUtils.makeCMD(sta.substring(0, 6) + "55", device);
        } else if (text.contains("1/4") || text.contains("4分之1") || text.contains("25%")) {
            String sta = getSta(device);
            cmd = VoiceUtils.makeCMD(sta.substring(0, 6) + "3f", device);
        } else if (text.contains("太亮了") || text.contains("暗点") || text.contains("小点") || text.contains("暗1点") || text.contains("小1点")) {
            String sta = getSta(device);
            // Only chars 6-7 are parsed: "ff000080" gives 128, minus 30 is 98, sent as "ff000062".
            int light = getLight(sta.substring(6));
            if (light < 30)
                light = 0;
            else
                light -= 30;

            String result = "00" + Integer.toHexString(light);

            cmd = VoiceUtils.makeCMD(sta.substring(0, 6) + result.substring(result.length() - 2), device);
        } else if (text.contains("太暗了") || text.contains("亮点") || text.contains("大点") || text.contains("亮1点") || text.contains("大1点")) {
            String sta = getSta(device);
            int light = getLight(sta.substring(6));
            // Same step as KTG: a level above 225 jumps to 255, otherwise it rises by 30.
            if (light > 225)
                light = 255;
            else
                light += 30;
            String result = "00" + Integer.toHexString(light);
            result = result.substring(result.length() - 2);
            cmd = VoiceUtils.makeCMD(sta.substring(0, 6) + result, device);
        } else {
            Pattern setP = Pattern.compile("调到[0-9\\.]+");
            Matcher setM = setP.matcher(text);
            //如果有亮度具体等级设置选项，则根据语音解析亮度等级。
            if (setM.find()) {
                String sta = getSta(device);
                // 去掉"调到"前缀后取数值
                int num = Double.valueOf(setM.group().substring(2)).intValue();
                // Capped at 64, so "调到100" on status "0000ff10" sends "0000ff40".
                if (num > 64)
                    num = 64;
                String result = "00" + Integer.toHexString(num);
                result = result.substring(result.length() - 2);
                cmd = VoiceUtils.makeCMD(sta.substring(0, 6) + result, device);
            } else if (text.contains("开") || text.contains("最亮")) {
                // 开 and 最亮 keep the colour and set brightness "ff"; 关 sets "00" while still
                // sending the colour part.
                String sta = getSta(device);
                cmd = VoiceUtils.makeCMD(sta.substring(0, 6) + "ff", device);
            } else if (text.contains("关")) {
                String sta = getSta(device);
                cmd = VoiceUtils.makeCMD(sta.substring(0, 6) + "00", device);
            }
        }
        return cmd;
    }

    /**
     * Returns the cached status for dev_id, or "00000000" when there is no entry or its length is
     * not 8; that fixed length lets callers take substring(0, 6) and substring(6).
     */
    public static String getSta(Device device) {
        String sta;
        Map<String, DeviceSta> staMap = MyApplication.getInstance().getStaMap();
        DeviceSta deviceSta = staMap.get(device.getDev_id());
        if (deviceSta != null) {
            sta = deviceSta.getSta();
            if (sta.length() != 8)
                sta = "00000000";
        } else {
            sta = "00000000";
        }
        return sta;
    }

    /**
     * Parses a hex string to an int; a non-hex value is caught, printed, and returns 0.
     */
    public static int getLight(String sta) {
        int light = 0;
        try {
            light = Integer.valueOf(sta, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return light;
    }
}
