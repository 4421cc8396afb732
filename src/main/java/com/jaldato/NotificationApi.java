package com.jaldato;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The consent prompt's notification channel (API 26 and up). High importance matches the prompt's
 * high priority.
 */
final class NotificationApi {
    static final String CONSENT_CHANNEL_ID = "jaldato.desk.consent";

    private NotificationApi() {
    }

    static NotificationChannel findConsentChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CONSENT_CHANNEL_ID);
    }

    static NotificationChannel newConsentChannel(String name) {
        return new NotificationChannel(CONSENT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
    }
}
