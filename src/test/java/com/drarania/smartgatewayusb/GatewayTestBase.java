package com.drarania.smartgatewayusb;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.drarania.smartgatewayusb.service.GatewayService;
import com.drarania.smartgatewayusb.socket.MyDecoder;
import com.drarania.smartgatewayusb.socket.NettyClient;
import com.drarania.smartgatewayusb.socket.NettyClientHandler;
import com.drarania.smartgatewayusb.usb.UsbHidDevice;
import com.drarania.smartgatewayusb.utils.ConstantsUtils;
import com.drarania.smartgatewayusb.utils.FileUtils;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.CharsetUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Each test: storage mounted, a loopback cloud reached through the host setting, the dongle
 * frames recorded. Lines from the cloud are fed to the program's own decoder and handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInDongle.class)
public abstract class GatewayTestBase {
    protected static final String MAC = "00124b0001a2b3c4";
    protected static final String MAC2 = "00124b0001a2c5d6";
    protected static final String DEVICES = "{\"api\":\"app_set_dev_list\",\"data\":{\"dev_list\":{\"" + MAC + "\":["
            + device("客厅灯", "01", "7", "KG") + "," + device("门磁", "02", "8", "AF_MC") + ","
            + device("窗帘", "03", "9", "CL") + "," + device("温控器", "04", "10", "WKQ") + ","
            + device("调光灯", "05", "11", "KTG") + "],\"" + MAC2 + "\":[" + device("冷气机", "01", "12", "HW_KT") + "]}}}";
    protected MyApplication app;
    protected LoopbackCloud cloud;
    private EmbeddedChannel channel;

    @Before
    public void startCloud() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FILE_PATH keeps the first test's folder for the whole run
        new File(ConstantsUtils.FILE_PATH).mkdirs();
        app = MyApplication.getInstance();
        // a device has an ANDROID_ID, sent as the gateway's mac
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        cloud = new LoopbackCloud();
        System.setProperty("smartgateway.host", "127.0.0.1");
        System.setProperty("smartgateway.port", String.valueOf(cloud.port()));
        NettyClient.client = null;
        // as in the app, GatewayService (its static heartbeat Handler) is loaded on the main thread
        GatewayService.lastReplyTime = 0L;
        StandInDongle.FRAMES.clear();
    }

    @After
    public void stopCloud() throws Exception {
        NettyClient.getInstance().disconnect();
        cloud.close();
        UsbHidDevice.getInstance().close();
        File[] files = new File(ConstantsUtils.FILE_PATH).listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
    }

    /** Connects through NettyClient and waits for the loopback cloud's login answer. */
    protected void login() throws Exception {
        FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_SN, "SN0001");
        app.onCreate();
        NettyClient.getInstance().connect("test");
        assertNotNull(cloud.await("smart_client_connect", 5000));
        assertTrue(waitFor(app::isLogin));
    }

    /** One line from the cloud, read by MyDecoder and NettyClientHandler. */
    protected void receive(String line) {
        if (channel == null) {
            channel = new EmbeddedChannel();
            channel.pipeline().addLast(new MyDecoder(), new NettyClientHandler());
        }
        channel.writeInbound(Unpooled.copiedBuffer(line + "\n", CharsetUtil.UTF_8));
    }

    private static String device(String name, String port, String id, String type) {
        return "{\"dev_name\":\"" + name + "\",\"dev_port\":\"" + port + "\",\"hw_code\":\"10\",\"dev_id\":\""
                + id + "\",\"dev_type\":\"" + type + "\"}";
    }

    /** DEVICES read by the handler; frames it wrote to the dongle are dropped. */
    protected void devices() {
        receive(DEVICES);
        StandInDongle.FRAMES.clear();
    }

    /** A control command for a device of MAC, as the cloud sends it. */
    protected static String cmd(String port, String len, String sta) {
        return "011AF10102" + MAC + "0320" + port + "04" + len + sta;
    }

    /** The same command as the dongle records it. */
    protected static String frame(String port, String len, String sta) {
        return cmd(port, len, sta).toUpperCase();
    }

    /** The dongle plugged in with permission, connected and opened. */
    protected void plugDongle() {
        StandInDongle.plug(25649, 27243, true);
        UsbHidDevice.getInstance().init(app);
        assertTrue(UsbHidDevice.getInstance().scanDevices());
        UsbHidDevice.getInstance().open();
    }

    protected String read(String fileName) {
        return FileUtils.readFile(ConstantsUtils.FILE_PATH, fileName);
    }

    /** Runs the main looper until the condition holds, 5 s at most. */
    protected boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
