/*
 * Builds the VPN service's ongoing notification from the core's status JSON and keeps it posted
 * under one fixed id. attach registers a low-importance channel and puts the service in the
 * foreground with the first notification, update re-posts under the same id so the shown one is
 * replaced in place, and dismiss takes it down. build reads the status leniently, so bad JSON
 * still yields a notification.
 */
package com.jaldato

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/** The VPN service's foreground notification: the node's state, and its address when known. */
object VpnNotification {
    /**
     * attach registers the channel under this id and build posts to it, so the two must stay
     * equal.
     */
    private const val CHANNEL_ID = "jaldato.vpn"
    /**
     * startForeground, notify and cancel all share this id, so update replaces and dismiss removes
     * the one notification; it differs from 4713, the consent notification's id that DeskTest
     * reads.
     */
    private const val NOTIFICATION_ID = 4712

    fun attach(service: Service, statusJSON: String) {
        // The channel has to exist before the first post on API 26 and up; re-creating an existing
        // channel keeps its importance, so attach may run on each start.
        manager(service).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW),
        )
        service.startForeground(NOTIFICATION_ID, build(service, statusJSON))
    }

    fun update(service: Service, statusJSON: String) {
        manager(service).notify(NOTIFICATION_ID, build(service, statusJSON))
    }

    fun dismiss(service: Service) {
        // STOP_FOREGROUND_REMOVE drops the notification as the service leaves the foreground;
        // cancel then clears anything still posted under the id.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        manager(service).cancel(NOTIFICATION_ID)
    }

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun build(service: Service, statusJSON: String): Notification {
        // Malformed or empty status text falls back to an empty object, so the notification still
        // shows with state "Unknown".
        val status = runCatching { JSONObject(statusJSON) }.getOrElse { JSONObject() }
        val state = status.optString("state").ifBlank { "Unknown" }
        val address = status.optString("ipv4")
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds; API 31
        // and up require a mutability flag.
        val tap = PendingIntent.getActivity(
            service,
            0,
            Intent(service, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(service, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Jaldato VPN")
            .setContentText(if (address.isBlank()) state else "$state · $address")
            .setOngoing(true)
            .setContentIntent(tap)
            .build()
    }
}
