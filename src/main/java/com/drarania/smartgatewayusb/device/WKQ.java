/*
 * Turns a voice phrase into a fixed four-char command without reading any status: a two-char group
 * code followed by a two-char value. A temperature phrase sends "06" plus the temperature in
 * decimal, not hex, and the other phrases map to fixed codes in groups 07, 05 and 04; the first
 * match wins and no match returns null.
 */
package com.drarania.smartgatewayusb.device;

import android.util.Log;

import com.drarania.smartgatewayusb.entity.Device;
import com.drarania.smartgatewayusb.utils.VoiceUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WKQ {

    public static String getVoiceCMD(String text,Device device) {
        String cmd;
        //制冷25度
        Pattern setP = Pattern.compile("[0-9\\.]+度");
        Matcher setM = setP.matcher(text);
        if (setM.find()) {

            // 获取温度
            String str = setM.group();
            // The number precedes the trailing "度"; a decimal part is dropped.
            int temp = Double.valueOf(str.substring(0, str.length() - 1)).intValue();
            //温度小于16时，设置为16
            if (temp < 16)
                temp = 16;
            //温度大于30时，设置为30
            if (temp > 30)
                temp = 30;
            String temp_str = "" + temp;
            if (temp_str.length() == 1) {
                temp_str = "0" + temp_str;
            }

            // Example: "制冷25度" sends "0625"; "10度" is raised to 16 and sends "0616"; "32.5度"
            // becomes 32, lowered to 30, and sends "0630".
            String sta = "06" + temp_str;
            Log.i("Temp", "sta == " + sta);
            cmd = VoiceUtils.makeCMD(sta, device);
        } else if (text.contains("风量大") || text.contains("风量高")) {
            cmd = VoiceUtils.makeCMD("0703", device);

        } else if (text.contains("风量中")) {
            cmd = VoiceUtils.makeCMD("0702", device);

        } else if (text.contains("风量小") || text.contains("风量低")) {
            cmd = VoiceUtils.makeCMD("0701", device);

        } else if (text.contains("风量自动")) {
            // "风量自动" is sent in the 07 (fan) group, and it is tested before "制冷", so it never
            // falls through to a mode branch.
            cmd = VoiceUtils.makeCMD("0700", device);
        } else if (text.contains("制冷")) {
            // Mode phrases are checked before 开 and 关, so "开制冷" sends only "0501".
            cmd = VoiceUtils.makeCMD("0501", device);
        } else if (text.contains("制热") || text.contains("制暖")) {
            cmd = VoiceUtils.makeCMD("0504", device);
        } else if (text.contains("除湿")) {
            cmd = VoiceUtils.makeCMD("0502", device);
        } else if (text.contains("开")) {
            cmd = VoiceUtils.makeCMD("04FF", device);
        } else if (text.contains("关")) {
            cmd = VoiceUtils.makeCMD("0400", device);
        } else {
            cmd = null;
        }

        return cmd;
    }
}
