package com.drarania.smartgatewayusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.drarania.smartgatewayusb.activity.MainActivity;
import com.drarania.smartgatewayusb.service.GatewayService;
import com.drarania.smartgatewayusb.utils.ConstantsUtils;
import com.drarania.smartgatewayusb.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends GatewayTestBase {

    @Test
    public void startRestoresStateShowsScreenAndConnectsWithTheSavedSn() throws Exception {
        FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_SN, "SN0001\n");
        FileUtils.writeFile(ConstantsUtils.FILE_PATH, ConstantsUtils.FILE_NAME_STA_LIST,
                "{\"7\":{\"dev_type\":\"KG\",\"sta\":\"00\"}}");
        app.onCreate();
        assertEquals("00", app.getStaMap().get("7").getSta());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.tv_connect);
        assertEquals(activity.getString(R.string.not_connected), status.getText().toString());
        assertNotNull(ShadowToast.getTextOfLatestToast());

        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GatewayService.class.getName(), intent.getComponent().getClassName());
        ServiceController<GatewayService> service = Robolectric.buildService(GatewayService.class, intent);
        service.create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        String login = cloud.await("smart_client_connect", 5000);
        assertTrue(login, login.contains("\"sn\":\"SN0001\""));
        assertNotNull(cloud.await("smart_download_scene", 5000));
        assertNotNull(cloud.await("smart_download_cron", 5000));
        assertTrue(waitFor(() -> status.getText().toString().equals(activity.getString(R.string.connected))));

        cloud.dropConnection();
        assertTrue(waitFor(() -> status.getText().toString().equals(activity.getString(R.string.not_connected))));
        service.destroy();
    }
}
