/*
 * Covers start-up and shutdown. The tests check saved files reloaded by the application's
 * onCreate, the main screen's connection label and QR image, the GatewayService login, heartbeat
 * and teardown, the UDP listener and bitmap files. Results are read from the loopback cloud, the
 * StandInDongle queue, Robolectric's shadows and private fields taken by reflection.
 */
package com.drarania.smartgatewayusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarania.smartgatewayusb.activity.MainActivity;
import com.drarania.smartgatewayusb.service.GatewayService;
import com.drarania.smartgatewayusb.socket.UDPServer;
import com.drarania.smartgatewayusb.utils.ConstantsUtils;
import com.drarania.smartgatewayusb.utils.FileUtils;
import com.drarania.smartgatewayusb.utils.USBOperation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class StartTest extends GatewayTestBase {

    /**
     * This label text is what the tests compare with the connected and not_connected strings.
     */
    private String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_connect)).getText().toString();
    }

    @Test
    public void startRestoresStateShowsScreenAndConnectsWithTheSavedSn() throws Exception {
        // The files are written before onCreate reads them back. The SN file's trailing newline
        // does not reach the login line, which carries sn SN0001.
        FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_SN, "SN0001\n");
        FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_STA_LIST,
                "{\"7\":{\"dev_type\":\"KG\",\"sta\":\"00\"}}");
        FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_DEVICE_LIST, "{\"dev_list\":{\"" + MAC
                + "\":[{\"dev_name\":\"灯\",\"dev_port\":\"01\",\"hw_code\":\"\",\"dev_id\":\"7\",\"dev_type\":\"KG\"}]}}");
        FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_NOT_KT_CODE, "{\"10000001\":{\"on\":\"CCDD\"}}");
        app.onCreate();
        assertEquals("00", app.getStaMap().get("7").getSta());
        assertEquals(MAC, app.getDeviceMapById().get("7").getMac());
        assertEquals("CCDD", app.getNotKTCode().get("10000001").get("on"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.not_connected), status(activity));
        // no su on this host: the permission helper says why in a toast
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // The service the activity started is rebuilt from that same intent, since Robolectric
        // only records the start.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GatewayService.class.getName(), intent.getComponent().getClassName());
        ServiceController<GatewayService> service = Robolectric.buildService(GatewayService.class, intent);
        // After startCommand, the service is in the foreground and its login line carries the
        // saved sn.
        service.create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        String login = cloud.await("smart_client_connect", 5000);
        assertTrue(login, login.contains("\"sn\":\"SN0001\""));
        service.destroy();
    }

    @Test
    public void loginAsksForScenesAndCronsAndTheScreenFollowsTheLink() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        login();
        // The scene request is awaited before the cron request because await drops the lines it
        // skips.
        assertNotNull(cloud.await("smart_download_scene", 5000));
        assertNotNull(cloud.await("smart_download_cron", 5000));
        assertTrue(waitFor(() -> status(activity).equals(activity.getString(R.string.connected))));

        // Closing the socket from the cloud side must set the label back to not_connected and
        // clear the login flag.
        cloud.dropConnection();
        assertTrue(waitFor(() -> status(activity).equals(activity.getString(R.string.not_connected))));
        assertFalse(app.isLogin());
    }

    @Test
    public void refusedLoginLeavesTheGatewayLoggedOut() throws Exception {
        // A retcode other than 0, here 1, must not set the login flag.
        receive("{\"api\":\"smart_client_connect\",\"retcode\":\"1\"}");
        assertFalse(app.isLogin());
    }

    @Test
    public void heartbeatPingsWhileLoggedInAndReconnectsAStaleLink() throws Exception {
        login();
        long before = System.currentTimeMillis();
        // lastReplyTime is set to now, so the first heartbeat counts as fresh and only pings; the
        // cloud's ping reply then moves it forward.
        GatewayService.lastReplyTime = before;
        GatewayService.heartBeatHandler.handleMessage(Message.obtain(GatewayService.heartBeatHandler, 1));
        assertNotNull(cloud.await("ping", 5000));
        assertTrue(waitFor(() -> GatewayService.lastReplyTime > before));

        // Setting the last reply 1000 ms past LIMIT_TIME makes the next heartbeat treat the link
        // as stale and log in again.
        GatewayService.lastReplyTime = System.currentTimeMillis() - GatewayService.LIMIT_TIME - 1000;
        GatewayService.heartBeatHandler.handleMessage(Message.obtain(GatewayService.heartBeatHandler, 1));
        assertNotNull(cloud.await("smart_client_connect", 5000));
    }

    @Test
    public void shareAsksForTheQrcodeAndShowsIt() throws Exception {
        login();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_share).performClick();
        assertNotNull(cloud.await("smart_get_auth_qrcode", 5000));
        // The reply is sent by hand, since LoopbackCloud answers only login and ping lines.
        cloud.send("{\"api\":\"smart_get_auth_qrcode\",\"data\":{\"qrcode\":\"share-123\"}}");
        ImageView qrcode = activity.findViewById(R.id.iv_qrcode);
        assertTrue(waitFor(() -> qrcode.getDrawable() != null));
    }

    @Test
    public void stopUnregistersClosesPairingAndEndsTheCronThread() throws Exception {
        plugDongle();
        ServiceController<GatewayService> service = Robolectric.buildService(GatewayService.class).create().startCommand(0, 1);
        // Counted after start, so that destroy can be shown to unregister exactly two receivers.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        USBOperation.openIn();
        // 011AF103 is the frame openIn writes. destroy must then write 011AF104, the frame closeIn
        // writes in UsbTest.
        assertEquals("011AF103", StandInDongle.next(5000));
        Field field = GatewayService.class.getDeclaredField("cronThread");
        field.setAccessible(true);
        Thread cronThread = (Thread) field.get(service.get());
        field = GatewayService.class.getDeclaredField("messageThread");
        field.setAccessible(true);
        Thread messageThread = (Thread) field.get(service.get());

        service.destroy();
        assertEquals(receivers - 2, shadowOf(app).getRegisteredReceivers().size());
        assertEquals("011AF104", StandInDongle.next(5000));
        // Each thread gets up to 3 s to finish after destroy.
        cronThread.join(3000);
        assertFalse(cronThread.isAlive());
        messageThread.join(3000);
        assertFalse(messageThread.isAlive());
    }

    @Test
    public void udpListenerLogsDatagramsUntilStopped() throws Exception {
        UDPServer server = new UDPServer(app);
        server.startReceive();
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = "hello gateway".getBytes();
            // The datagram goes to loopback port 8981 and must show up in a log line under the tag
            // UDP.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 8981));
        }
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("UDP").stream().anyMatch(l -> l.msg.contains("hello gateway"))));
        server.stopReceive();
        // mMultiSocket is private, and stopReceive must leave it closed.
        Field field = UDPServer.class.getDeclaredField("mMultiSocket");
        field.setAccessible(true);
        assertTrue(((MulticastSocket) field.get(server)).isClosed());
    }

    @Test
    public void bitmapFilesReportFailureAndCloseTheirStreams() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertTrue(FileUtils.saveBitmapToFile(ConstantsUtils.FILE_PATH, "/qr.png", bitmap));
        // Saving into a directory that does not exist must return false rather than throw.
        assertFalse(FileUtils.saveBitmapToFile(ConstantsUtils.FILE_PATH + "/no/such", "/qr.png", bitmap));
        // Counts entries in /proc/self/fd, which exists only on Linux, before and after 50
        // getBitmap calls. Fewer than 25 new descriptors means the streams are being closed.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            assertNotNull(FileUtils.getBitmap(ConstantsUtils.FILE_PATH, "/qr.png"));
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 25);
    }
}
