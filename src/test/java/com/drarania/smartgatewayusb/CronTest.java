/*
 * Checks that a cron list downloaded from the cloud is saved and loaded in full, including an
 * entry with an invalid expression, and that the cron thread runs only the enabled cron's scene,
 * once a second, until the service is destroyed. The enabled cron points at scene 1, so the
 * expected frame is a control for port 01 with state 01.
 */
package com.drarania.smartgatewayusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarania.smartgatewayusb.service.GatewayService;
import com.drarania.smartgatewayusb.utils.ConstantsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Crons downloaded through NettyClientHandler, run by the CronThread that GatewayService starts. */
public class CronTest extends GatewayTestBase {

    /**
     * Builds one cron_list entry as JSON text with is_push fixed at 0, so running it sends no
     * push.
     */
    private static String cron(String id, String expression, String sceneId, String enabled) {
        return "{\"cron_id\":\"" + id + "\",\"name\":\"定时" + id + "\",\"type\":\"1\",\"cron\":\"" + expression
                + "\",\"scene_id\":\"" + sceneId + "\",\"is_enable\":\"" + enabled + "\",\"is_push\":\"0\"}";
    }

    @Test
    public void dueCronRunsItsSceneUntilTheThreadEnds() throws Exception {
        plugDongle();
        devices();
        receive("{\"api\":\"smart_download_scene\",\"data\":{\"scene_list\":[" + MessagesTest.scene("1", "一", "", "0") + ","
                + MessagesTest.scene("2", "二", "", "0") + "," + MessagesTest.scene("3", "三", "", "0") + "],\"scene_mx\":["
                + MessagesTest.step("1", "1", "7", "01") + "," + MessagesTest.step("2", "1", "9", "02") + ","
                + MessagesTest.step("3", "1", "11", "ff") + "]}}");
        // started twice, as repeated startService calls do: still one cron thread
        ServiceController<GatewayService> service = Robolectric.buildService(GatewayService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        receive("{\"api\":\"smart_download_cron\",\"data\":{\"cron_list\":[" + cron("1", "* * * * * ?", "1", "1") + ","
                + cron("2", "* * * * * ?", "2", "0") + "," + cron("3", "not a cron", "3", "1") + "]}}");
        // The invalid expression is kept both in the saved file and in the list of three;
        // CronThread skips it only when it runs.
        assertTrue(read(ConstantsUtils.FILE_NAME_CRON_LIST).contains("not a cron"));
        assertEquals(3, app.getCronList().size());

        // only the enabled cron's scene runs, once a second
        assertEquals(frame("01", "0002", "01"), StandInDongle.next(3000));
        // For 2.5 s, any frame seen must be the same scene-1 frame; scene 2 of the disabled cron
        // would produce a different frame.
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; ) {
            String f = StandInDongle.next(100);
            assertTrue(f, f == null || f.equals(frame("01", "0002", "01")));
        }
        service.destroy();
        // Waiting past one cron cycle lets a pass already under way finish before the frames are
        // cleared; after that, no frame may arrive within 2.5 s.
        Thread.sleep(1500);
        StandInDongle.FRAMES.clear();
        assertNull(StandInDongle.next(2500));
    }
}
