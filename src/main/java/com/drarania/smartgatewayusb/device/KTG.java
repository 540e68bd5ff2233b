/*
 * Turns a voice phrase into a one-byte brightness command of two lowercase hex chars. Fixed
 * fractions, relative steps from the current level read by getLight, a spoken 调到 value, and
 * finally 开/最亮 or 关 are tried in that order; the first match wins and no match returns null.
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

public class KTG {

    public static String getVoiceCMD(String text, Device device) {
        String cmd = null;
        if (text.contains("1/2") || text.contains("2分之1") || text.contains("1半") || text.contains("50%")) {
            Log.i("voiceTest", "一半");
            cmd = VoiceUtils.makeCMD("7f", device);
        } else if (text.contains("1/3") || text.contains("3分之1")) {
            cmd = VoiceUtils.makeCMD("55", device);
        } else if (text.contains("1/4") || text.contains("4分之1") || text.contains("25%")) {
            cmd = VoiceUtils.makeCMD("3f", device);
        } else if (text.contains("太亮了") || text.contains("暗点") || text.contains("小点") || text.contains("暗1点") || text.contains("小1点")) {
            // Dimming subtracts 30 with a floor of 0: current "64" (100) gives 70, sent as "46".
            int light = getLight(device);
            if (light < 30)
                light = 0;
            else
                light -= 30;

            // Prefixing "00" and keeping the last two chars yields exactly two hex digits, e.g. 5
            // gives "05".
            String result = "00" + Integer.toHexString(light);
            cmd = VoiceUtils.makeCMD(result.substring(result.length() - 2), device);
        } else if (text.contains("太暗了") || text.contains("亮点") || text.contains("大点") || text.contains("亮1点") || text.contains("大1点")) {
            int light = getLight(device);
            // Brightening adds 30 capped at 255: 225 and anything above become 255, while 200
            // becomes 230 ("e6").
            if (light > 225)
                light = 255;
            else
                light += 30;
            String result = "00" + Integer.toHexString(light);
            cmd = VoiceUtils.makeCMD(result.substring(result.length() - 2), device);
        } else {
            //如果有亮度具体等级设置选项，则根据语音解析亮度等级。
            Pattern setP = Pattern.compile("调到[0-9\\.]+");
            Matcher setM = setP.matcher(text);
            if (setM.find()) {
                // 去掉"调到"前缀后取数值
                int num = Double.valueOf(setM.group().substring(2)).intValue();
                // Spoken values are capped at 64 and then hex-encoded: "调到50" sends "32", "调到80"
                // sends "40".
                if (num > 64)
                    num = 64;
                String result = "00" + Integer.toHexString(num);
                cmd = VoiceUtils.makeCMD(result.substring(result.length() - 2), device);
            } else if (text.contains("开") || text.contains("最亮")) {
                cmd = VoiceUtils.makeCMD("ff", device);
            } else if (text.contains("关")) {
                cmd = VoiceUtils.makeCMD("00", device);
            }
        }
        return cmd;
    }

    /**
     * Parses the whole cached status as hex; a missing entry or non-hex status is caught and
     * yields 0, so dimming then sends "00" and brightening "1e".
     */
    public static int getLight(Device device) {
        Map<String, DeviceSta> staMap = MyApplication.getInstance().getStaMap();
        DeviceSta sta = staMap.get(device.getDev_id());
        int light = 0;
        try {
            light = Integer.valueOf(sta.getSta(), 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return light;
    }
}
