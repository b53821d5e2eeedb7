/*
 * Keeps one expiry notification and one wake-up alarm in step with the stored profile. install
 * registers a listener on two preference files and posts refresh to the main thread whenever the
 * expiry date, sign-in flag, username or server changes. The receiver runs the same refresh when
 * its own alarm fires, after boot, after an app update and after a clock change. refresh derives a
 * per-account key from server, username and expiry, clears any notification shown for a different
 * key, posts a reminder through notifyOnce, and re-arms the alarm for the next reminder time. A
 * separate preference file records which key was shown and which day counts were already notified,
 * so each count reaches the user once per expiry.
 */
package com.syreria.ultra.sports;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Posts subscription expiry reminders for the signed-in profile and schedules
 * the next check with an alarm.
 */
public final class ExpiryReminder extends BroadcastReceiver {

    private static final String ALARM = "com.syreria.ott4k.android.EXPIRY_REMINDER";
    private static final String CHANNEL = "subscription_expiry";
    /**
     * Shared by the alarm PendingIntent, the notification id and the launch PendingIntent; the
     * notification id is what lets refresh cancel a reminder that no longer applies.
     */
    private static final int REQUEST = 1212892504;
    private static SharedPreferences.OnSharedPreferenceChangeListener listener;

    public static void install(Application application) {
        Handler handler = new Handler(Looper.getMainLooper());
        // A single Runnable instance, so removeCallbacks below can find earlier posts of it.
        Runnable refresh = () -> refresh(application);
        listener = (preferences, key) -> {
            // A null key, which the platform passes when a preference file is cleared, also counts
            // as a relevant change.
            if (key == null || key.equals("expdate") || key.equals("userLogin")
                    || key.equals("username") || key.equals("url")) {
                // Removing before posting collapses a burst of edits, such as a login writing
                // several keys, into one queued refresh.
                handler.removeCallbacks(refresh);
                handler.post(refresh);
            }
        };
        // Held in a static field because SharedPreferences keeps its
        // change listeners only weakly.
        profile(application).registerOnSharedPreferenceChangeListener(listener);
        login(application).registerOnSharedPreferenceChangeListener(listener);
        // Runs once at install, so the notification and alarm match the current state even if no
        // preference changes later.
        handler.post(refresh);
    }

    static SharedPreferences profile(Context context) {
        return context.getSharedPreferences("xtreamplayerPreference", Context.MODE_PRIVATE);
    }

    private static SharedPreferences login(Context context) {
        return context.getSharedPreferences("xtreamplayerPreference_helper", Context.MODE_PRIVATE);
    }

    /**
     * The sign-in flag lives in the helper file while profile values live in the main file; when
     * the flag is false, every getter below returns an empty string or -1.
     */
    private static boolean signedIn(Context context) {
        return login(context).getBoolean("userLogin", false);
    }

    static String server(Context context) {
        return signedIn(context) ? profile(context).getString("url", "") : "";
    }

    static String username(Context context) {
        return signedIn(context) ? profile(context).getString("username", "") : "";
    }

    static String password(Context context) {
        return signedIn(context) ? profile(context).getString("password", "") : "";
    }

    /**
     * -1 means no signed-in profile; otherwise the value comes from SubscriptionWindow.expiry on
     * the stored expdate text, and the home header shows 0 as unlimited.
     */
    static long expiry(Context context) {
        return signedIn(context)
                ? SubscriptionWindow.expiry(profile(context).getString("expdate", null))
                : -1L;
    }

    static Locale locale(Context context) {
        // From API 24 the configuration holds a locale list, and the first entry is the primary
        // one; older releases expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    static boolean arabic(Context context) {
        // Only the language part is compared, so every Arabic region matches.
        return locale(context).getLanguage().equals(new Locale("ar").getLanguage());
    }

    static String date(Context context, long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale(context)).format(new Date(time));
    }

    static String reminderText(Context context, long expiry, int daysLeft) {
        if (arabic(context)) {
            // A day count of 1 gets fixed less-than-a-day wording; any other count shows the
            // formatted expiry date instead of a number of days.
            return daysLeft == 1
                    ? "ينتهي اشتراكك خلال 24 ساعة."
                    : String.format(locale(context),
                    "تاريخ انتهاء اشتراكك %s.", date(context, expiry));
        }
        return daysLeft == 1
                ? "Your subscription expires in less than a day."
                : String.format(locale(context),
                "Your subscription expires on %s.", date(context, expiry));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Scheduled alarms are lost on reboot, so boot re-arms them; a clock change shifts both
        // the day count and the alarm time.
        if (ALARM.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)) {
            refresh(context);
        }
    }

    private static void refresh(Context context) {
        long expiry = expiry(context);
        long now = System.currentTimeMillis();

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without either service there is nothing to show or schedule, so nothing is changed.
        if (alarms == null || notifications == null) return;

        Intent intent = new Intent(context, ExpiryReminder.class).setAction(ALARM);
        // The same request code and action give back the same PendingIntent, so each refresh
        // replaces the earlier alarm instead of adding another.
        PendingIntent tick = PendingIntent.getBroadcast(context, REQUEST, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int days = SubscriptionWindow.daysLeft(expiry, now);
        SharedPreferences memory = context.getSharedPreferences("syreria_expiry_alerts", Context.MODE_PRIVATE);
        // An expired or missing subscription gets an empty key, so any stored non-empty key no
        // longer matches and its notification is removed.
        String tracked = expiry > now ? reminderKey(context, expiry) : "";
        // A different key means another server, user or expiry date, so the visible reminder and
        // its record belong to the old one.
        if (!tracked.equals(memory.getString("shownFor", ""))) {
            notifications.cancel(REQUEST);
            memory.edit().remove("shownFor").apply();
        }

        if (expiry > now) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists only updates its name, so repeating this
                // on every refresh keeps the name in the current language.
                notifications.createNotificationChannel(new NotificationChannel(
                        CHANNEL,
                        arabic(context) ? "تذكيرات انتهاء الاشتراك" : "Subscription expiry reminders",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            // A day count of 0 posts nothing, but the alarm below is still scheduled.
            if (days != 0) notifyOnce(context, notifications, memory, tracked, expiry, days);
        }

        long nextReminder = SubscriptionWindow.nextReminder(expiry, now);
        // 0 from nextReminder means no further reminder, so a pending alarm is dropped.
        if (nextReminder == 0L) {
            alarms.cancel(tick);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setAndAllowWhileIdle lets the alarm fire during Doze from API 23; older releases use
            // plain set.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextReminder, tick);
        } else {
            alarms.set(AlarmManager.RTC_WAKEUP, nextReminder, tick);
        }
    }

    private static void notifyOnce(Context context, NotificationManager notifications,
                                   SharedPreferences memory, String expiryKey, long expiry,
                                   int daysLeft) {
        // Returns before recording anything when notifications or the channel are turned off, so
        // after the user re-enables them a later refresh can still post this day.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notifications.areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notifications.getNotificationChannel(CHANNEL);
            if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        }

        // Day counts are stored under the expiry key, so a new expiry starts with no bits set.
        String daysKey = "days." + expiryKey;
        int sentDays = memory.getInt(daysKey, 0);
        // Bit daysLeft-1 marks one count: for 3 days the bit is 1 << 2 = 4, and a stored mask of 5
        // (counts 1 and 3) already has it, so nothing is posted.
        int dayBit = 1 << (daysLeft - 1);
        if ((sentDays & dayBit) != 0) return; // each day count is notified once per expiry

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);

        // Tapping opens the launcher activity when the package has one; otherwise the notification
        // has no tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, REQUEST, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        String text = reminderText(context, expiry, daysLeft);
        builder
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(arabic(context) ? "انتهاء اشتراك StreamBox" : "StreamBox subscription expiry")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true);

        try {
            notifications.notify(REQUEST, builder.build());
            // The shown key and the new day bit are written together, and only after notify
            // returned.
            memory.edit().putString("shownFor", expiryKey).putInt(daysKey, sentDays | dayBit).apply();
        } catch (SecurityException ignored) {
            // Nothing is recorded, so a later refresh tries again.
        }
    }

    private static String reminderKey(Context context, long expiry) {
        // Newlines separate the parts, so server "a" with user "bc" does not give the same text as
        // server "ab" with user "c".
        String material = server(context) + "\n" + username(context) + "\n" + expiry;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(material.getBytes(StandardCharsets.UTF_8));
            // Only the Base64 SHA-256 digest is stored: 32 bytes, which encode to 44 characters.
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(exception);
        }
    }
}
