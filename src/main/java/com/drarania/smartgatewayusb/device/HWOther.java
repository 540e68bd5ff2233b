/*
 * Builds an on/off command: 开 fills HW_OTHER_MODEL with "01FF", otherwise 关 with "00FF", and
 * passes the result to VoiceUtils.makeCMD; other text returns null.
 */
package com.drarania.smartgatewayusb.device;

import com.drarania.smartgatewayusb.entity.Device;
import com.drarania.smartgatewayusb.utils.VoiceUtils;

public class HWOther {
    public static final String HW_OTHER_MODEL = "0014[sta][dev_id]3001[lid][hw_key]";
    public static String getVoiceCMD(String text,Device device) {
        String cmd = null;
        if (text.contains("开"))
            cmd = VoiceUtils.makeCMD(makeVoiceSta("01FF", device,"hw_on_off_key"), device);
        else if (text.contains("关"))
            cmd = VoiceUtils.makeCMD(makeVoiceSta("00FF", device,"hw_on_off_key"), device);
        return cmd;
    }
    /**
     * key 参数目前未使用，[hw_key] 占位保持原样
     */
    public static String makeVoiceSta(String sta, Device d,String key) {
        String str = HW_OTHER_MODEL.replace("[sta]", sta);
        // Unlike HWKT, hw_code is inserted as-is, with no hex conversion or padding.
        str = str.replace("[lid]", d.getHw_code());
        // dev_id is left-padded with zeros to 8 chars, and longer ids keep their last 8, as in
        // HWKT.
        String dev_id_8 = "00000000" + d.getDev_id();
        dev_id_8 = dev_id_8.substring(dev_id_8.length() - 8, dev_id_8.length());
        str = str.replace("[dev_id]", dev_id_8);
        return str;
    }
}
