package com.drarania.smartgatewayusb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.drarania.smartgatewayusb.activity.MainActivity;
import com.drarania.smartgatewayusb.service.GatewayService;
import com.drarania.smartgatewayusb.utils.ConstantsUtils;
import com.drarania.smartgatewayusb.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/**
 * The start: Robolectric as the Android host. Left out of a plain `mvn test`; run with
 * mvn test -Dtest=GatewayRun -Dsmartgateway.host=127.0.0.1 -Dsmartgateway.sn=SN -Dsmartgateway.seconds=120
 */
@Config(shadows = StandInDongle.class)
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner.class)
public class GatewayRun {

    @Test
    public void run() throws Exception {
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

        long seconds = Long.getLong("smartgateway.seconds", 60);
        for (long t = 0; t < seconds * 10; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
