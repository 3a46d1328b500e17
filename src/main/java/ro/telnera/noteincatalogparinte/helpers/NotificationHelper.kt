/*
 * Builds and posts system notifications for the app, registering a notification channel first on
 * Android 8.0 (API 26) and later, where posting needs one. showStartTestNotification and
 * showNotification post at once through NotificationManager.notify, while
 * showAppInBackgroundNotification only builds a notification and returns it to the caller.
 * showNotification gets its channel id from the private createNotificationChannel, which registers
 * the channel and returns its id on API 26+ and returns null below it. It then attaches a one-shot
 * PendingIntent that opens MainActivity. Every method sits in the companion object and keeps no
 * state between calls.
 */
package ro.telnera.noteincatalogparinte.helpers

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import ro.telnera.noteincatalogparinte.R
import ro.telnera.noteincatalogparinte._activities.MainActivity

class NotificationHelper {

    /**
     * Members are reached through the class name, as NotificationHelper.showNotification(...),
     * with no instance needed.
     */
    companion object {
        @RequiresApi(Build.VERSION_CODES.GINGERBREAD)
        fun showStartTestNotification(
            context: Context,
            title: String,
            description: String,
            notificationId: Int,
            pendingIntent: PendingIntent?
        ) {

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notification: Notification

            // The channel and the two-argument Notification.Builder constructor exist only from
            // API 26, and there the channel must be registered before notify for the notification
            // to show.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // IMPORTANCE_HIGH allows the notification to pop up as a heads-up banner.
                @SuppressLint("NewApi") val channel: NotificationChannel =
                    NotificationChannel(
                        "start_test_channel",
                        "Start test notification channel",
                        NotificationManager.IMPORTANCE_HIGH
                    )

                channel.description = "Channel description"
                channel.enableLights(false)
                channel.lightColor = Color.RED
                channel.enableVibration(false)

                // Registering an id that already exists does not reset its settings, so changes
                // made here reach existing installs only under a new channel id.
                notificationManager.createNotificationChannel(channel)

                notification = Notification.Builder(context, "start_test_channel")
                    .setContentTitle(title)
                    .setContentText(description)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.logo_nic2_small).build()
            } else {
                notification = Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(description)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.logo_nic2_small).build()
            }
            // The intent goes on the built Notification's contentIntent field; with auto-cancel, a
            // tap opens it and dismisses the notification, while a null leaves no tap action.
            if (pendingIntent != null) {
                notification.contentIntent = pendingIntent
            }
            // A notification already on screen with this id is replaced rather than shown twice.
            notificationManager.notify(notificationId, notification)
        }

        @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
        fun showAppInBackgroundNotification(context: Context) : Notification {

            var channelId = "app_in_background_channel"

            var notification: Notification
            // Channels exist only from API 26 (O); NotificationCompat ignores the id below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // IMPORTANCE_LOW shows the notification without sound or a heads-up banner.
                @SuppressLint("NewApi") val channel: NotificationChannel =
                    NotificationChannel(
                        channelId,
                        "Se actualizeaza datele",
                        NotificationManager.IMPORTANCE_LOW
                    )

                // Create a notification manager object.
                var notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
            // Title and text are empty and nothing is posted here; the caller decides how to use
            // the returned notification.
            notification = NotificationCompat.Builder(context, channelId).setContentTitle("")
                .setContentText("").setSmallIcon(R.drawable.logo_nic2_small).build()
            return notification
        }

        @RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        fun showNotification(
            context: Context,
            idNotification: Int,
            title: String,
            contextText: String,
            subText: String
        ) {

            val intent = Intent(context, MainActivity::class.java)
            // If MainActivity is already in the task, the activities above it are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // FLAG_IMMUTABLE exists only from API 23 (M), so older versions get FLAG_ONE_SHOT
            // alone.
            val flagType: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_ONE_SHOT
            }
            // The request code is the notification's id, so each notification keeps its own
            // PendingIntent, which FLAG_ONE_SHOT cancels after its first use.
            val pendingIntent = PendingIntent.getActivity(context, idNotification, intent, flagType)

            var channelName="Alerts"
            var channelDescription="Test alerts"
            // All notifications from this method share this one channel id, and the first call
            // registers it.
            var channelId = "channel_id_33"
            //NotificationChannel
            var id: String? = createNotificationChannel(
                context,
                channelName,
                channelDescription,
                channelId
            )
            // Below API 26 no channel id is returned; NotificationCompat ignores the id there.
            if (id == null) id = channelId
            //NotificationCompat Builder
            val mBuilder = NotificationCompat.Builder(context, id)
            mBuilder.setContentTitle(title)
                .setOngoing(false)
                .setContentText(contextText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(title))
                .setStyle(NotificationCompat.BigTextStyle().bigText(contextText))
                .setSubText(subText)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.logo_nic2)
                .setContentIntent(pendingIntent)
            // The accent color for the icon and header is supported from API 21 (LOLLIPOP).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setColor(context.resources.getColor(R.color.colorPrimary))
            }
            //Show Notification
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(idNotification, mBuilder.build())
        }
        @RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private fun createNotificationChannel(
            context: Context,
            channelName: String, channelDescription: String,
            channelId: String
        ): String? {

            // On API 26+ the channel is registered and its id returned; below that, null comes
            // back and the caller supplies its own id.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                @SuppressLint("NewApi") val channel: NotificationChannel =
                    NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT
                    )

                channel.description = channelDescription
                channel.enableVibration(true)
                // Vibration is on but the sound is cleared, so notifications on this channel
                // vibrate without a tone.
                channel.setSound(null, null)

                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
                return channelId
            }
            return null
        }
}}
