/*
 * Tracks one USB frame for resending: its command and data strings, a send counter and the time of
 * the last send. Callers update these through addCount, clearCount and setLastTime.
 */
package com.drarania.smartgatewayusb.entity;

/**
 * 待重发的USB帧；count为0表示空闲，新建时为1（待发送）
 */
public class UsbMessage {
    private String cmd;
    private String data;
    private int count = 1;
    private long lastTime = 0L;

    public UsbMessage(String cmd, String data) {
        this.cmd = cmd;
        this.data = data;
    }

    public String getCmd() {
        return cmd;
    }

    public String getData() {
        return data;
    }

    public int getCount() {
        return count;
    }

    public void addCount() {
        count++;
    }

    public void clearCount() {
        count = 0;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
