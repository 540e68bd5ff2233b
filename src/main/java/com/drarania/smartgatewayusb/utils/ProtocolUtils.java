/*
 * Builds the byte frames sent to the USB box from hex text. Each builder joins the header, a
 * command byte and tagged fields into one string, and toBytes splits that string into two-digit
 * pairs and parses each pair as a byte.
 */
package com.drarania.smartgatewayusb.utils;

/**
 * USB盒子帧：帧头"011AF1"，命令字节，再按标签依次是字段：02+地址，03+类型+端口，04+长度+状态
 */
public class ProtocolUtils {
    private static final String HEAD = "011AF1";
    /**
     * 命令字节：01 控制，02 删除设备，03 开启配对，04 关闭配对，05 查询状态，06 查询属性
     */
    private static final String CMD_DELETE = "02";
    private static final String CMD_OPEN_IN = "03";
    private static final String CMD_CLOSE_IN = "04";
    private static final String CMD_GET_STA = "05";
    private static final String CMD_GET_ATTRIBUTE = "06";

    /**
     * "0A 1B " -> {0x0A, 0x1B}
     */
    public static byte[] GetByteArray(String hex) {
        String[] pairs = hex.trim().split(" +");
        byte[] bytes = new byte[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pairs[i], 16);
        }
        return bytes;
    }

    /**
     * 控制命令本身就是完整的十六进制帧
     */
    public static byte[] control(String cmd) {
        return toBytes(cmd);
    }

    public static byte[] delete(String addr) {
        return toBytes(HEAD + CMD_DELETE + "02" + addr);
    }

    public static byte[] openIn() {
        return toBytes(HEAD + CMD_OPEN_IN);
    }

    public static byte[] closeIn() {
        return toBytes(HEAD + CMD_CLOSE_IN);
    }

    public static byte[] getDevSta(String addr, String port) {
        // For example, addr 00124b0001a2b3c4 and port 01 give "011AF105" + "02" +
        // "00124b0001a2b3c4" + "03" + "01".
        return toBytes(HEAD + CMD_GET_STA + "02" + addr + "03" + port);
    }

    public static byte[] getDevAttribute(String addr) {
        return toBytes(HEAD + CMD_GET_ATTRIBUTE + "02" + addr);
    }

    private static byte[] toBytes(String hex) {
        // Puts a space after every two characters, for example "011AF103" -> "01 1A F1 03 " ->
        // {0x01, 0x1A, 0xF1, 0x03}; text of odd length leaves a one-digit last pair.
        return GetByteArray(hex.replaceAll("(.{2})", "$1 "));
    }
}
