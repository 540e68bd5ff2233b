/*
 * Maps a voice phrase to a command: 开 sends "00", otherwise 关 sends "02"; 开 is tested first, so
 * text holding both sends "00", and other text returns null.
 */
package com.drarania.smartgatewayusb.device;

import com.drarania.smartgatewayusb.entity.Device;
import com.drarania.smartgatewayusb.utils.VoiceUtils;

public class CL {

    public static String getVoiceCMD(String text, Device device) {
        String cmd = null;
        if (text.contains("开"))
            cmd = VoiceUtils.makeCMD("00",device);
        else if (text.contains("关"))
            cmd = VoiceUtils.makeCMD("02",device);
        return cmd;
    }
}
