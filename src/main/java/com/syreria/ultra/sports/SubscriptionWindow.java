/*
 * The subscription's reminder window. expiry turns the stored expdate (Unix seconds) into
 * milliseconds, with 0 for an unlimited account; daysLeft counts the days left, rounded up, during
 * the last week before expiry; nextReminder is the moment that count next changes.
 */
package com.syreria.ultra.sports;

final class SubscriptionWindow {
    private static final long DAY = 86_400_000L;
    private static final int WINDOW_DAYS = 7;

    private SubscriptionWindow() {}

    /** 0 for no date, as the panel sends for an unlimited account, or for a text that is no number. */
    static long expiry(String expdate) {
        try {
            return expdate == null ? 0L : Long.parseLong(expdate.trim()) * 1000L;
        } catch (NumberFormatException unlimited) {
            return 0L;
        }
    }

    /** 1 to 7 while the expiry is at most a week ahead (1 meaning under a day), else 0. */
    static int daysLeft(long expiry, long now) {
        long left = expiry - now;
        if (left <= 0 || left > WINDOW_DAYS * DAY) return 0;
        return (int) ((left + DAY - 1) / DAY);
    }

    /** 0 once the account has expired or is unlimited. */
    static long nextReminder(long expiry, long now) {
        if (expiry <= now) return 0L;
        int days = daysLeft(expiry, now);
        // Outside the window the count next changes when it enters it (7 days before expiry);
        // inside, when the remaining time drops to the next whole day, which for 1 is the expiry.
        return expiry - (days == 0 ? WINDOW_DAYS : days - 1) * DAY;
    }
}
