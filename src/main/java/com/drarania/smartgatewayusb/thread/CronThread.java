/*
 * Runs enabled crons from a background thread. About once a second it copies MyApplication's cron
 * list and, for each cron whose expression fires within the window since the previous pass,
 * optionally pushes a message and runs the cron's scene through SocketOperation. finish() ends the
 * loop by clearing the flag and interrupting the sleep.
 */
package com.drarania.smartgatewayusb.thread;

import android.util.Log;

import com.drarania.smartgatewayusb.MyApplication;
import com.drarania.smartgatewayusb.entity.Cron;
import com.drarania.smartgatewayusb.utils.SocketOperation;

import org.quartz.CronExpression;

import java.util.ArrayList;
import java.util.Date;

/**
 * 定时任务线程：约每秒检查一次定时列表，到点的定时执行其场景
 */
public class CronThread extends Thread {
    private volatile boolean running = true;

    @Override
    public void run() {
        long lastTime = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Iterating a copy keeps a pass unaffected by crons added or removed meanwhile.
            for (Cron cron : new ArrayList<>(MyApplication.getInstance().getCronList())) {
                if (cron.getIs_enable().equals("0")) {
                    continue;
                }
                Date next;
                try {
                    // This is the next fire time strictly after the previous check. For example,
                    // with checks at 10:00:00.300 and 10:00:01.305, "* * * * * ?" gives 10:00:01,
                    // which is not later than now, so it fires once; setting lastTime = now
                    // afterwards keeps that time out of the next window.
                    next = new CronExpression(cron.getCron()).getNextValidTimeAfter(new Date(lastTime));
                } catch (Exception e) {
                    Log.i("CronThread", "bad cron " + cron.getCron() + ": " + e);
                    continue;
                }
                // 上次检查之后到现在之间到点
                if (next != null && next.getTime() <= now) {
                    Log.i("CronThread", "run " + cron);
                    if (cron.getIs_push().equals("1")) {
                        SocketOperation.pushMSG("cron", "执行定时:[" + cron.getName() + "]", "");
                    }
                    SocketOperation.runScene(cron.getScene_id());
                }
            }
            lastTime = now;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void finish() {
        running = false;
        interrupt();
    }
}
