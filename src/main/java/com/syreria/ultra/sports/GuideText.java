/*
 * The sports schedule's texts in English or Arabic, chosen from the locale's language the same way
 * ExpiryReminder.arabic does. label(0) is the header button, 1 to 6 belong to the schedule screen,
 * and SPORT plus a Sport's ordinal gives that sport's name.
 */
package com.syreria.ultra.sports;

import java.util.Locale;

final class GuideText {
    static final int SPORT = 7;
    // Entries from SPORT on follow the order of the Sport constants.
    private static final String[] ENGLISH = {
            "Sports", "Sports schedule", "Close", "Loading…",
            "The sports schedule is turned off.", "The TV guide is unavailable.",
            "No sports events right now.",
            "Football", "Basketball", "Tennis", "Volleyball", "Handball", "Motorsport",
            "Combat sports"};
    private static final String[] ARABIC = {
            "الرياضة", "جدول الرياضة", "إغلاق", "جارٍ التحميل…",
            "جدول الرياضة متوقف حالياً.", "دليل البرامج غير متوفر.",
            "لا توجد أحداث رياضية حالياً.",
            "كرة القدم", "كرة السلة", "التنس", "الكرة الطائرة", "كرة اليد", "رياضة المحركات",
            "الرياضات القتالية"};

    private final String[] labels;

    GuideText(Locale locale) {
        labels = locale.getLanguage().equals(new Locale("ar").getLanguage()) ? ARABIC : ENGLISH;
    }

    String label(int index) { return labels[index]; }
}
