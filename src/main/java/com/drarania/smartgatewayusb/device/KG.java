/*
 * Maps a voice phrase to a switch command: 开 is checked first and sends "01", otherwise 关 sends
 * "00", and any other text returns null.
 */
package com.drarania.smartgatewayusb.device;

import com.drarania.smartgatewayusb.entity.Device;
import com.drarania.smartgatewayusb.utils.VoiceUtils;

public class KG {

    public static String getVoiceCMD(String text, Device device) {
        String cmd = null;
        if (text.contains("开"))
            cmd = VoiceUtils.makeCMD("01", device);
        else if (text.contains("关"))
            cmd = VoiceUtils.makeCMD("00",device);
        return cmd;
    }
}
