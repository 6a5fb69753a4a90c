/*
 * Takes incoming push messages and turns each notification that has a non-empty title into a local
 * notification. The title, not the body, becomes the displayed text. The title "Recipes" is
 * replaced by one of eight random string resources. Tapping the notification opens the language
 * picker when no language has been saved yet, and the home screen otherwise.
 */
package com.melvonex.a15minuterecipes

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val message = "Refreshed token: $token"
        sendRegistrationToServer(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.notification != null) {
            // Both the empty-title check and the null-title check must pass. Messages without a
            // notification part, or without a title, show nothing.
            if (remoteMessage.notification?.title != "")
                if (remoteMessage.notification?.title != null) {
                    sendNotification(remoteMessage.notification?.title.toString())
                }
        }
    }
    private fun handleNow() {}
    private fun sendRegistrationToServer(token: String?) {}
    private fun sendNotification(messageBodyfull: String) {
        lateinit var messageBody: String
        if (messageBodyfull == "Recipes") {
            // The range 0..7 gives each of the eight cases an equal chance; for example, a roll of
            // 3 shows message3.
            val rnds = (0..7).random()
                when (rnds) {
                    0 -> {
                        messageBody = getString(R.string.message0)
                    }
                    1 -> {
                        messageBody = getString(R.string.message1)
                    }
                    2 -> {
                        messageBody = getString(R.string.message2)
                    }
                    3 -> {
                        messageBody = getString(R.string.message3)
                    }
                    4 -> {
                        messageBody = getString(R.string.message4)
                    }
                    5 -> {
                        messageBody = getString(R.string.message5)
                    }
                    6 -> {
                        messageBody = getString(R.string.message6)
                    }
                    7 -> {
                        messageBody = getString(R.string.message7)
                    }
                    else -> {
                        messageBody = ""
                    }
                }
        } else {
            messageBody = messageBodyfull
        }
        val themename: SharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // The default of "" stands for no language chosen yet, which sends the tap to
        // LanguageActivity.
        val lang: String? = themename.getString("lang", "")
        val intent: Intent
        intent = if (lang == "")
            Intent(this, LanguageActivity::class.java)
        else Intent(this, HomeActivity::class.java)
        // CLEAR_TOP removes any activities above an existing instance of the target, so the tap
        // lands on that instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets the pending intent fire only once. FLAG_IMMUTABLE stops receivers
        // from altering the intent and is required for pending intents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(this, 0
            /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        // The app name is used as both the channel id and the channel name. The builder can name
        // the channel before it exists because the channel is created before notify runs.
        val channelId = getString(R.string.app_name)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_restaurant_black_24dp)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelId,
                NotificationManager.IMPORTANCE_DEFAULT)
            // Creating a channel that already exists again leaves its importance unchanged.
            notificationManager.createNotificationChannel(channel)
        }
        // Because the id is fixed at 0, each new message replaces the previous notification rather
        // than stacking under it.
        notificationManager.notify(0, notificationBuilder.build())
    }

    companion object {
        private const val TAG = "FirebaseMsgService"
    }
}
