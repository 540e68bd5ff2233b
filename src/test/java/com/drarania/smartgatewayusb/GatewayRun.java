package com.drarania.smartgatewayusb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarania.smartgatewayusb.activity.MainActivity;
import com.drarania.smartgatewayusb.service.GatewayService;
import com.drarania.smartgatewayusb.utils.ConstantsUtils;
import com.drarania.smartgatewayusb.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/**
 * The start: Robolectric as the Android host. Prints the screen's state and, as StandInDongle, each
 * USB frame. Left out of a plain `mvn test`; run with
 * mvn test -Dtest=GatewayRun -Dsmartgateway.host=127.0.0.1 -Dsmartgateway.sn=SN -Dsmartgateway.seconds=120
 */
@Config(shadows = StandInDongle.class)
@RunWith(RobolectricTestRunner.class)
public class GatewayRun {

    @Test
    public void run() throws Exception {
        if (System.getProperty("smartgateway.host") == null) {
            // this machine unless told otherwise, never the fixed cloud address
            System.setProperty("smartgateway.host", "127.0.0.1");
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(MyApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID,
                "a1b2c3d4e5f60718");
        String sn = System.getProperty("smartgateway.sn");
        if (sn != null) {
            // as a user puts it on the SD card; then the application starts again
            FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_SN, sn);
            MyApplication.getInstance().onCreate();
        }
        StandInDongle.plug(25649, 27243, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(GatewayService.class, service).create().startCommand(0, 1);

        TextView status = activity.findViewById(R.id.tv_connect);
        ImageView qrcode = activity.findViewById(R.id.iv_qrcode);
        String shown = "";
        boolean shared = false;
        long seconds = Long.getLong("smartgateway.seconds", 60);
        for (long t = 0; t < seconds * 10; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            String screen = status.getText() + (qrcode.getDrawable() == null ? "" : ", QR image "
                    + qrcode.getDrawable().getIntrinsicWidth() + "x" + qrcode.getDrawable().getIntrinsicHeight());
            if (!screen.equals(shown)) {
                System.out.println("screen: " + screen);
                shown = screen;
            }
            if (!shared && MyApplication.getInstance().isLogin()) {
                // a user presses the share button once the gateway is connected
                activity.findViewById(R.id.btn_share).performClick();
                shared = true;
            }
        }
    }
}
