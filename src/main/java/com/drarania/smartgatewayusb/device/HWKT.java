/*
 * Turns a voice phrase into an air-conditioner command by editing the device's last known
 * 14-hex-char status. getVoiceCMD picks the first matching phrase, loads the status with getKTSta,
 * overwrites the fields that phrase controls plus chars 10-11, then has makeVoiceSta wrap the
 * result in HW_KT_MODEL before VoiceUtils.makeCMD. The status comes from the application-wide map
 * keyed by dev_id, which is only read here. Phrases are tested in order, so longer ones such as
 * 扫风自动 and 风量自动 match before the plain 自动 and 开 branches.
 */
package com.drarania.smartgatewayusb.device;

import com.drarania.smartgatewayusb.MyApplication;
import com.drarania.smartgatewayusb.entity.Device;
import com.drarania.smartgatewayusb.entity.DeviceSta;
import com.drarania.smartgatewayusb.utils.VoiceUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HWKT {
    /**
     * Template filled by makeVoiceSta: 4+4+8+4+4+14 = 38 chars when hw_code parses, 34 when [lid]
     * becomes empty.
     */
    public static final String HW_KT_MODEL = "0011[kt_type][dev_id]3001[lid][dev_sta]";

    /**
     * Returns null when no phrase matches; only the first match in the if-else chain counts, so
     * "制冷25度" sets just the temperature and leaves the mode chars as they were.
     */
    public static String getVoiceCMD(String text, Device device) {
        String cmd = null;
        // hw_code must be a decimal integer string, because every non-temperature branch parses it
        // with Integer.valueOf.
        String lid = device.getHw_code();

        //制冷25度
        Pattern setP = Pattern.compile("[0-9\\.]+度");
        Matcher setM = setP.matcher(text);
        if (setM.find()) {

            // 获取温度
            String str = setM.group();
            // The match ends in "度", so dropping the last char leaves the number; a decimal part
            // is dropped.
            int temp = Double.valueOf(str.substring(0, str.length() - 1)).intValue();
            //温度小于19时，设置为19
            if (temp < 19) temp = 19;
            //温度大于30时，设置为30
            if (temp > 30) temp = 30;
            // Example: "制冷25度" gives 25, hex "19", so chars 0-1 become "19"; "18.5度" gives 18,
            // raised to 19, hex "13".
            String temp_str = Integer.toHexString(temp);
            if (temp_str.length() == 1)
                temp_str = "0" + temp_str;

            String sta = getKTSta(device);
            sta = temp_str + sta.substring(2, 14);
            // Any temperature change writes "06" to chars 10-11, whatever hw_code is.
            sta = sta.substring(0, 10) + "06" +  sta.substring(12, 14);
            cmd = VoiceUtils.makeCMD(makeVoiceSta(device, sta), device);
        } else if (text.contains("扫风上")) {
            String sta = getKTSta(device);

            // The 扫风 branches write the swing value to chars 4-5 and clear chars 6-7 to "00";
            // 扫风自动 writes "00" and "01" instead.
            sta = sta.substring(0, 4) + "0100" + sta.substring(8, 14);

            // For chars 10-11, hw_code above 10000 writes "01", otherwise "04"; the same split
            // repeats in the next three swing branches.
            if (Integer.valueOf(lid) > 10000)
                sta = sta.substring(0, 10) + "01" + sta.substring(12, 14);
            else
                sta = sta.substring(0, 10) + "04" + sta.substring(12, 14);

            cmd = VoiceUtils.makeCMD(makeVoiceSta(device, sta), device);
        } else if (text.contains("扫风中")) {
            String sta = getKTSta(device);
            sta = sta.substring(0, 4) + "0200" + sta.substring(8, 14);
            if (Integer.valueOf(lid) > 10000)
                sta = sta.substring(0, 10) + "01" + sta.substring(12, 14);
            else
                sta = sta.substring(0, 10) + "04" + sta.substring(12, 14);
            cmd = VoiceUtils.makeCMD(makeVoiceSta(device, sta), device);
        } else if (text.contains("扫风下")) {
            String sta = getKTSta(device);
            sta = sta.substring(0, 4) + "0300" + sta.substring(8, 14);
            if (Integer.valueOf(lid) > 10000)
                sta = sta.substring(0, 10) + "01" + sta.substring(12, 14);
            else
                sta = sta.substring(0, 10) + "04" + sta.substring(12, 14);
            cmd = VoiceUtils.makeCMD(makeVoiceSta(device, sta), device);
        } else if (text.contains("扫风自动")) {
            String sta = getKTSta(device);
            // 扫风自动 contains 自动, so it has to be tested here, ahead of the mode branch for plain
            // 自动.
            sta = sta.substring(0, 4) + "0001" + sta.substring(8, 14);
            if (Integer.valueOf(lid) > 10000)
                sta = sta.substring(0, 10) + "01" + sta.substring(12, 14);
            else
                sta = sta.substring(0, 10) + "04" + sta.substring(12, 14);
            cmd = VoiceUtils.makeCMD(makeVoiceSta(device, sta), device);
        } else if (text.contains("风量大") || text.contains("风量高")) {
            String sta = getKTSta(device);
            // The 风量 branches write the fan level to chars 2-3 (04, 03, 02, 01 for 大/高, 中, 小/低,
            // 自动) and set chars 10-11 to "01" above 10000 or "02" otherwise.
            sta = sta.substring(0, 2) + "04" + sta.substring(4, 14);
            if (Integer.valueOf(lid) > 10000)
                sta = sta.substring(0, 10) + "01" + sta.substring(12, 14);
            else
                sta = sta.substring(0, 10) + "02" + sta.substring(12, 14);
            cmd = VoiceUtils.makeCMD(makeVoiceSta(device, sta), device);
        } else if (text.contains("风量中")) {
            String sta = getKTSta(device);
            sta = sta.substring(0, 2) + "03" + sta.substring(4, 14);
            if (Integer.valueOf(lid) > 10000)
                sta = sta.substring(0, 10) + "01" + sta.substring(12, 14);
            else
                sta = sta.substring(0, 10) + "02" + sta.substring(12, 14);
            cmd = VoiceUtils.makeCMD(makeVoiceSta(device, sta), device);
        } else if (text.contains("风量小") || text.contains("风量低")) {
            String sta = getKTSta(device);
            sta = sta.substring(0, 2) + "02" + sta.substring(4, 14);
            if (Integer.valueOf(lid) > 10000)
                sta = sta.substring(0, 10) + "01" + sta.substring(12, 14);
            else
                sta = sta.substring(0, 10) + "02" + sta.substring(12, 14);
            cmd = VoiceUtils.makeCMD(makeVoiceSta(device, sta), device);
        } else if (text.contains("风量自动")) {
            String sta = getKTSta(device);
            sta = sta.substring(0, 2) + "01" + sta.substring(4, 14);
            if (Integer.valueOf(lid) > 10000)
                sta = sta.substring(0, 10) + "01" + sta.substring(12, 14);
            else
                sta = sta.substring(0, 10) + "02" + sta.substring(12, 14);
            cmd = VoiceUtils.makeCMD(makeVoiceSta(device, sta), device);
        } else if (text.contains("制冷")) {
            String sta = getKTSta(device);
            // Mode branches rewrite the last four chars at once: chars 10-11 are "01" above 10000
            // or "02" otherwise, and chars 12-13 carry the mode (02 制冷, 05 制热/制暖, 03 除湿, 01 自动).
            if (Integer.valueOf(lid) > 10000)
                sta = sta.substring(0, 10) + "0102";
            else
                sta = sta.substring(0, 10) + "0202";
            cmd = VoiceUtils.makeCMD(makeVoiceSta(device, sta), device);
        } else if (text.contains("制热") || text.contains("制暖")) {
            String sta = getKTSta(device);
            if (Integer.valueOf(lid) > 10000)
                sta = sta.substring(0, 10) + "0105";
            else
                sta = sta.substring(0, 10) + "0205";
            cmd = VoiceUtils.makeCMD(makeVoiceSta(device, sta), device);
        } else if (text.contains("除湿")) {
            String sta = getKTSta(device);
            if (Integer.valueOf(lid) > 10000)
                sta = sta.substring(0, 10) + "0103";
            else
                sta = sta.substring(0, 10) + "0203";
            cmd = VoiceUtils.makeCMD(makeVoiceSta(device, sta), device);
        } else if (text.contains("自动")) {
            String sta = getKTSta(device);
            if (Integer.valueOf(lid) > 10000)
                sta = sta.substring(0, 10) + "0101";
            else
                sta = sta.substring(0, 10) + "0201";
            cmd = VoiceUtils.makeCMD(makeVoiceSta(device, sta), device);
        } else if (text.contains("开")) {
            String sta = getKTSta(device);
            // 开 and 关 set chars 8-9 to "01" or "00" and chars 10-11 to "01" whatever hw_code is;
            // they come last, so a phrase like "开制冷" takes the mode branch instead.
            sta = sta.substring(0, 8) + "01" + sta.substring(10, 14);
            sta = sta.substring(0, 10) + "01" + sta.substring(12, 14);
            cmd = VoiceUtils.makeCMD(makeVoiceSta(device, sta), device);
        } else if (text.contains("关")) {
            String sta = getKTSta(device);
            sta = sta.substring(0, 8) + "00" + sta.substring(10, 14);
            sta = sta.substring(0, 10) + "01" + sta.substring(12, 14);
            cmd = VoiceUtils.makeCMD(makeVoiceSta(device, sta), device);
        }
        return cmd;
    }

    /**
     * Reads this device's status from the shared map and falls back to a fixed 14-char default
     * when there is no entry, the status is null, or its length is not 14, so callers can always
     * take substrings up to index 14.
     */
    public static String getKTSta(Device device) {
        String sta;
        Map<String, DeviceSta> staMap = MyApplication.getInstance().getStaMap();
        DeviceSta deviceSta = staMap.get(device.getDev_id());
        if (deviceSta == null) {
            sta = "1a010200010101";
        } else {
            sta = deviceSta.getSta();
            if (sta == null || sta.length() != 14) {
                sta = "1a010200010101";
            }
        }

        // When chars 4-5 are "00", chars 6-7 are forced to "01". For example, "1a01000501..."
        // becomes "1a01000101...". Otherwise chars 6-7 are forced to "00".
        if (sta.substring(4, 6).equals("00") && !sta.substring(6, 8).equals("01")) {
            sta = sta.substring(0, 6) + "01" + sta.substring(8, 14);
        } else if (!sta.substring(4, 6).equals("00") && !sta.substring(6, 8).equals("00")) {
            sta = sta.substring(0, 6) + "00" + sta.substring(8, 14);
        }

        return sta;
    }

    /**
     * Fills HW_KT_MODEL with dev_id zero-padded or cut to its last 8 chars, hw_code as 4 lowercase
     * hex digits, and kt_type "0003" above 10000. Example: dev_id "123", hw_code "500", sta S
     * gives "0011" + "0001" + "00000123" + "3001" + "01f4" + S.
     */
    public static String makeVoiceSta(Device d, String sta) {
        String lid_16 = "";
        String dev_id_str = "00000000" + d.getDev_id();
        dev_id_str = dev_id_str.substring(dev_id_str.length() - 8, dev_id_str.length());
        //添加kt_type
        //默认hw kt
        String kt_type = "0001";
        // If hw_code does not parse, kt_type stays "0001" and lid_16 stays empty, so "[lid]" is
        // replaced with nothing.
        try {
            int lid_int = Integer.valueOf(d.getHw_code());
            // Example: hw_code "20001" -> 0x4e21 -> "4e21"; "10" -> "000a".
            lid_16 = "0000" + Integer.toHexString(lid_int);
            // Keeping the last 4 hex digits truncates codes above 0xffff: 70000 (0x11170) gives
            // "1170".
            lid_16 = lid_16.substring(lid_16.length() - 4, lid_16.length());
            if (lid_int > 10000)
                kt_type = "0003";
            else
                kt_type = "0001";
        } catch (Exception e) {
        }

        String str = HW_KT_MODEL.replace("[kt_type]", kt_type);
        str = str.replace("[dev_id]", dev_id_str);
        str = str.replace("[lid]", lid_16);
        str = str.replace("[dev_sta]", sta);

        return str;
    }
}
