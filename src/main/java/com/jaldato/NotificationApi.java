package com.jaldato;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The consent prompt's notification channel (API 26 and up). High importance matches the prompt's
 * high priority.
 */
final class NotificationApi {
    private NotificationApi() {
    }

    static NotificationChannel findConsentChannel(NotificationManager nm) {
        return nm.getNotificationChannel(DeskConsentController.CHANNEL_ID);
    }

    static NotificationChannel newConsentChannel(String name) {
        return new NotificationChannel(DeskConsentController.CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
    }
}
