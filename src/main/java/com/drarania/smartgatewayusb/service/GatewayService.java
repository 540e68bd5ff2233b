/*
 * Runs the gateway as a foreground Android service that keeps a network link and a USB HID box
 * working. onCreate creates the receivers and takes the message list from MyApplication.
 * onStartCommand posts the notification, registers receivers, starts the heartbeat when getSn() is
 * non-empty, opens the USB device, and launches the resend thread, CronThread and a timer that
 * saves device states every minute. The static heartBeatHandler reconnects NettyClient when
 * lastReplyTime is older than LIMIT_TIME, and onDestroy undoes the receivers, threads and timer.
 */
package com.drarania.smartgatewayusb.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.drarania.smartgatewayusb.MyApplication;
import com.drarania.smartgatewayusb.R;
import com.drarania.smartgatewayusb.activity.MainActivity;
import com.drarania.smartgatewayusb.entity.UsbMessage;
import com.drarania.smartgatewayusb.receiver.ClientReceiver;
import com.drarania.smartgatewayusb.socket.NettyClient;
import com.drarania.smartgatewayusb.thread.CronThread;
import com.drarania.smartgatewayusb.usb.UsbHidDevice;
import com.drarania.smartgatewayusb.utils.ConstantsUtils;
import com.drarania.smartgatewayusb.utils.FileUtils;
import com.drarania.smartgatewayusb.utils.JsonUtils;
import com.drarania.smartgatewayusb.utils.ProtocolUtils;
import com.drarania.smartgatewayusb.utils.USBOperation;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GatewayService extends Service {

    /**
     * Matches each pair of characters; replacing with "$1 " puts a space after every pair, so
     * "A10B" becomes "A1 0B " before ProtocolUtils.GetByteArray is called on it.
     */
    private final String regex = "(.{2})";

    private USBBroadcastReceiver usbBroadcastReceiver;
    private CronThread cronThread;

    private List<UsbMessage> messages;
    /**
     * Cleared in onDestroy, which ends messageThread.
     */
    private volatile boolean running = true;
    private Timer timer;
    public static long lastReplyTime = 0L;

    /**
     * Compared with an attached device's vendor and product IDs to decide whether it is the
     * gateway box.
     */
    private final int VendorID = 25649;
    private final int ProductID = 27243;

    private ClientReceiver clientReceiver;

    public static final int LIMIT_TIME = 30000;

    public static Handler heartBeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://心跳包
                    long curTime = System.currentTimeMillis();
                    Log.i("beat", "currentTime - lastReplyTime == " + (curTime - lastReplyTime));
                    // Example: right after onStartCommand resets lastReplyTime, the first tick
                    // sees a gap near 10000 ms, below 30000, so it pings; a gap of 31000 ms, or a
                    // lost login, drops and reopens the connection.
                    if (curTime - lastReplyTime > LIMIT_TIME || !MyApplication.getInstance().isLogin()) { //超过30s没有收到服务端的返回包或未登录则重连
                        Log.i("netty ping", "超时重连");
                        NettyClient.getInstance().disconnect();
                        NettyClient.getInstance().connect("heartBeatHandler");
                        FileUtils.writeLog("HeartBeatOverTime");
                    } else {
                        FileUtils.writeLog("HeartBeat");
                        Log.i("心跳", "");
                        if (MyApplication.getInstance().isLogin())
                            NettyClient.getInstance().ping();
                    }
                    break;
            }
            // Re-posts message 1 after handling any message, whatever its what value, so once
            // started the check repeats every 10 s until those messages are removed.
            heartBeatHandler.sendEmptyMessageDelayed(1, 10000);

        }
    };

    /**
     * Resends pending USB messages on a pass every 3 s until running is cleared; a count of 0
     * means the message is skipped, and each pass advances a non-zero count by at most one.
     */
    private Thread messageThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (running) {
                synchronized (this) {
                    if (messages != null && messages.size() > 0) {
                        for (int i = 0; i < messages.size(); i++) {
                            UsbMessage message = messages.get(i);
                            if (message.getCmd().equals("01")) {
                                if (message.getCount() == 0) {

                                } else if (message.getCount() > 15) {
                                    message.clearCount();
                                } else {
                                    // The 1200 ms gap is shorter than the 3 s loop sleep, so
                                    // normally every active message advances once per pass.
                                    if (System.currentTimeMillis() - message.getLastTime() > 1200) {
                                        if (message.getCount() % 3 == 0) {
                                            if (ConstantsUtils.mode == ConstantsUtils.USB_MODE) {
                                                // The USB send happens only in USB mode, but the count
                                                // still advances below, so in other modes messages
                                                // run out their count without being sent.
                                                UsbHidDevice.getInstance().send(ProtocolUtils.GetByteArray(message.getData().replaceAll(regex, "$1 ")));
                                            }
                                            try {
                                                Thread.sleep(200);
                                            } catch (Exception e) {
                                            }
                                        }
                                        message.addCount();
                                        message.setLastTime(System.currentTimeMillis());
                                    }
                                }

                            } else {
                                if (message.getCount() == 0) {

                                } else if (message.getCount() > 5) {
                                    message.clearCount();
                                } else {
                                    if (System.currentTimeMillis() - message.getLastTime() > 1200) {
                                        if (ConstantsUtils.mode == ConstantsUtils.USB_MODE) {
                                            UsbHidDevice.getInstance().send(ProtocolUtils.GetByteArray(message.getData().replaceAll(regex, "$1 ")));
                                        }
                                        message.addCount();
                                        message.setLastTime(System.currentTimeMillis());
                                        try {
                                            Thread.sleep(200);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                }

            }
        }
    });

    /**
     * Runs on the Timer thread every 60 s; the file is rewritten only when the current all-device
     * status JSON differs from MyApplication's stored copy, so an unchanged state causes no write.
     */
    private TimerTask saveStaTask = new TimerTask() {
        @Override
        public void run() {
            String str = JsonUtils.getAllDevStaJson();
            Log.i("FileUtils", "定时保存状态");
            if (!str.equals(MyApplication.getInstance().getStaJson())) {
                if (FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_STA_LIST, JsonUtils.getAllDevStaJson())) {
                    Log.i("FileUtils", "状态写入成功");
                }
            }
        }
    };


    public GatewayService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The USB receiver exists only in USB mode, and onDestroy relies on it being null otherwise.
        if (ConstantsUtils.mode == ConstantsUtils.USB_MODE) {
            usbBroadcastReceiver = new USBBroadcastReceiver();
        }
        clientReceiver = new ClientReceiver();
        messages = MyApplication.getInstance().getMessages();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("new log", "服务已启动");
        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)  // 设置状态栏内的小图标
                .setTicker("智能网关服务已启动")
                .setContentTitle("SmartGateway")
                .setContentText("智能网关服务正在运行")
                .setContentIntent(pendingIntent) // 关联PendingIntent
                .build();
        // Running in the foreground with notification id 1 makes the system far less ready to kill
        // the service than a background one.
        startForeground(1, notification);

        regFilter();

        // 判断是否需要立即进行netty连接
        if (MyApplication.getInstance().getSn() != null && !MyApplication.getInstance().getSn().equals("")) {
            // Resetting lastReplyTime first keeps the first heartbeat, 10 s later, from seeing an
            // old or zero time and reconnecting at once; removing any pending message 1 stops a
            // repeated start from running two heartbeat chains.
            lastReplyTime = System.currentTimeMillis();
            heartBeatHandler.removeMessages(1);
            heartBeatHandler.sendEmptyMessageDelayed(1, 10000);
            NettyClient.getInstance().connect("onStartCommand");
        }

        UsbHidDevice.getInstance().init(MyApplication.getInstance());

        // A Thread can be started only once, and a second start() throws
        // IllegalThreadStateException, so a repeated start command reuses the running thread.
        if (!messageThread.isAlive()) {
            messageThread.start();
        }

        // One cron thread per service, like messageThread; onDestroy finishes it.
        if (cronThread == null) {
            cronThread = new CronThread();
            cronThread.start();
        }

        try {
            if (timer == null)
                timer = new Timer();
            // Scheduling the same TimerTask twice throws IllegalStateException, so on a repeated
            // start command the catch absorbs it and the first schedule keeps running.
            timer.schedule(saveStaTask, 60000, 60000);
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (ConstantsUtils.mode == ConstantsUtils.USB_MODE && UsbHidDevice.getInstance().scanDevices()) {
            UsbHidDevice.getInstance().open();
        }

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    private void regFilter() {

        IntentFilter clientFilter = new IntentFilter();
        clientFilter.addAction(ConstantsUtils.SMART_GATEWAY_ACTION.CLIENT_MSG_GET);
        registerReceiver(clientReceiver, clientFilter);

        if (ConstantsUtils.mode == ConstantsUtils.USB_MODE) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(usbBroadcastReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (clientReceiver != null)
            unregisterReceiver(clientReceiver);

        if (usbBroadcastReceiver != null)
            unregisterReceiver(usbBroadcastReceiver);

        if (MyApplication.getInstance().isOpenIn())
            USBOperation.closeIn();

        if (cronThread != null)
            cronThread.finish();

        // Clearing running and then interrupting wakes messageThread from its sleep; the swallowed
        // InterruptedException returns to the loop test, which now fails and ends the thread.
        running = false;
        messageThread.interrupt();
        if (timer != null)
            timer.cancel();
    }

    public class USBBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.i("USBtest", "USB插入 VendorId == " + usbDevice.getVendorId());
                //【插入型号对应的USB盒子】
                if (usbDevice.getVendorId() == VendorID && usbDevice.getProductId() == ProductID) {
                    if (!UsbHidDevice.getInstance().isActive()) {
                        if (UsbHidDevice.getInstance().connectDevice(usbDevice)) {
                            UsbHidDevice.getInstance().open();
                        }
                    }
                }
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                Log.i("USBtest", "USB拔出");
                // A detach closes the device only when scanDevices() returns false, so removing
                // some other USB device while scanDevices() still returns true leaves the
                // connection open.
                if (!UsbHidDevice.getInstance().scanDevices()) {
                    UsbHidDevice.getInstance().close();
                }
            }
        }
    }

}
