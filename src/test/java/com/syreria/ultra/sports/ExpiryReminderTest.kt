/*
 * Checks the subscription-expiry reminder: signing in with an expdate in seconds posts one
 * notification and schedules the next alarm, a reminder broadcast on the same day leaves that
 * notification as it is, and signing in as another account without an expdate clears both. A boot
 * broadcast must re-arm a cancelled alarm, and windowEdges pins SubscriptionWindow's arithmetic at
 * fixed times.
 */
package com.syreria.ultra.sports

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import iptv.app.core.data.UserPreferences
import iptv.app.core.database.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpiryReminderTest {
    private val day = 86_400_000L
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    private fun signIn(user: String, expdate: String) {
        AppPreferences.editor!!.putBoolean("userLogin", true).apply()
        UserPreferences.prefs!!.edit().putString("url", "http://localhost:1").putString("username", user)
            .putString("expdate", expdate).apply()
        // The notification and the alarm are asserted right after this idle, so the reaction to
        // the stored sign-in runs on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun oneNotificationPerDayCountUntilTheAccountChanges() {
        // Expiry is three days less an hour away, in whole seconds; expiry minus three days is
        // already past, so the expected next reminder is expiry minus two days.
        val expiry = (System.currentTimeMillis() / 1000 + 3 * 86_400 - 3600) * 1000
        signIn("a", (expiry / 1000).toString())
        assertEquals(1, notifications.allNotifications.size)
        val text = notifications.allNotifications[0].extras.getString(Notification.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("Your subscription expires on "))
        assertEquals(expiry - 2 * day, alarms.nextScheduledAlarm!!.triggerAtTime)

        val shown = notifications.allNotifications[0]
        app.sendBroadcast(Intent("com.syreria.ott4k.android.EXPIRY_REMINDER").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // assertSame: the broadcast neither posts a second notification nor replaces the first.
        assertSame(shown, notifications.allNotifications.single())

        signIn("b", "")
        assertTrue(notifications.allNotifications.isEmpty())
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun bootRearmsTheLostAlarm() {
        signIn("a", (System.currentTimeMillis() / 1000 + 30 * 86_400).toString())
        val alarm = alarms.peekNextScheduledAlarm()!!
        (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarm.operation)
        assertNull(alarms.peekNextScheduledAlarm())
        // The boot broadcast must schedule the same trigger time that the sign-in did.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(alarm.triggerAtTime, alarms.nextScheduledAlarm!!.triggerAtTime)
    }

    @Test
    fun windowEdges() {
        val now = 1_000_000_000_000L
        assertEquals(0L, SubscriptionWindow.expiry(""))
        // expdate is in seconds: "5" gives 5,000 ms, and an empty string gives 0.
        assertEquals(5_000L, SubscriptionWindow.expiry("5"))
        val overAWeek = now + 7 * day + 1
        assertEquals(0, SubscriptionWindow.daysLeft(overAWeek, now))
        // An expiry one week and 1 ms away counts 0 days left, yet its next reminder falls exactly
        // seven days before expiry.
        assertEquals(overAWeek - 7 * day, SubscriptionWindow.nextReminder(overAWeek, now))
        assertEquals(1, SubscriptionWindow.daysLeft(now + day, now))
        // With expiry one day away, expiry minus one day equals now and is not chosen; the
        // reminder falls on expiry itself.
        assertEquals(now + day, SubscriptionWindow.nextReminder(now + day, now))
        assertEquals(0, SubscriptionWindow.daysLeft(now, now))
        // An expiry already past gives 0, meaning no reminder.
        assertEquals(0L, SubscriptionWindow.nextReminder(now - 1, now))
    }
}
