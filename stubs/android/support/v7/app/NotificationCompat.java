/*
 * Stand-in for android.support.v7.app.NotificationCompat, which is served only inside an AAR that
 * Maven can't put on a class path. Only the Builder that GatewayService uses, handing on to
 * android.app.Notification.Builder.
 */
package android.support.v7.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {
    public static class Builder extends Notification.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
