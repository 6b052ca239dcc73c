package model;

import android.app.Notification;
import android.content.Context;

public class NotificationBuilders {

    /**
     * A notification builder that posts on the given channel (Android O and later).
     */
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
