/*
 * The sports the schedule tells apart. The policy names them by constant (ScheduleSettings matches
 * the names upper-cased), and of finds the first sport whose English or Arabic keyword appears in a
 * guide text as a whole word, so "tennis" matches "Tennis: Final" but "تنس" does not match "تنسيق".
 */
package com.syreria.ultra.sports;

import java.util.Locale;

enum Sport {
    FOOTBALL("football", "soccer", "premier league", "la liga", "champions league", "bundesliga",
            "كرة القدم", "كرة قدم"),
    BASKETBALL("basketball", "nba", "كرة السلة", "كرة سلة"),
    TENNIS("tennis", "wimbledon", "تنس"),
    VOLLEYBALL("volleyball", "الكرة الطائرة", "كرة طائرة"),
    HANDBALL("handball", "كرة اليد", "كرة يد"),
    MOTORSPORT("formula 1", "f1", "motogp", "nascar", "فورمولا"),
    COMBAT("boxing", "ufc", "mma", "wrestling", "ملاكمة", "مصارعة");

    private final String[] words;

    Sport(String... words) { this.words = words; }

    /** null when the text names none of the sports. */
    static Sport of(String text) {
        if (text == null) return null;
        String lower = text.toLowerCase(Locale.ROOT);
        for (Sport sport : values()) {
            for (String word : sport.words) {
                for (int at = lower.indexOf(word); at >= 0; at = lower.indexOf(word, at + 1)) {
                    int end = at + word.length();
                    // Arabic words may carry an attached prefix such as "ال" or "ل", so only Latin
                    // words need a word boundary before them; every word needs one after it.
                    if ((at == 0 || word.charAt(0) >= 128 || !Character.isLetterOrDigit(lower.charAt(at - 1)))
                            && (end == lower.length() || !Character.isLetterOrDigit(lower.charAt(end)))) {
                        return sport;
                    }
                }
            }
        }
        return null;
    }
}
