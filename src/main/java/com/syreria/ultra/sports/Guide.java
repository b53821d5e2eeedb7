/*
 * Reads an XMLTV guide into sports events. read walks the stream with a pull parser, collects each
 * channel's display name and each programme's title, categories, channel and times, and keeps the
 * programmes whose categories (or, failing those, title) name a Sport and that have not ended. A
 * title or display name in the locale's language is preferred over the others. The result is
 * ordered by start time.
 */
package com.syreria.ultra.sports;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Guide {
    private Guide() {}

    /** One programme of a known sport; times are epoch milliseconds. */
    static final class Event {
        final Sport sport;
        final String title;
        final String channel;
        final long start;
        final long stop;

        Event(Sport sport, String title, String channel, long start, long stop) {
            this.sport = sport;
            this.title = title;
            this.channel = channel;
            this.start = start;
            this.stop = stop;
        }
    }

    /**
     * channels maps a channel id to the name to show; ids it lacks show the guide's display name,
     * or the id itself when the guide has none.
     */
    static List<Event> read(InputStream xml, Locale locale, long now, Map<String, String> channels)
            throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(xml, null);
        String language = locale.getLanguage();
        Map<String, String> names = new HashMap<>();
        List<Event> found = new ArrayList<>();
        String id = null, channel = null, title = null;
        StringBuilder categories = new StringBuilder();
        long start = 0L, stop = 0L;
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.END_TAG && parser.getName().equals("programme")) {
                Sport sport = Sport.of(categories.toString());
                if (sport == null) sport = Sport.of(title);
                // A programme without a readable start or stop is skipped; stop <= now has ended.
                if (sport != null && start != 0L && stop > now) {
                    found.add(new Event(sport, title == null ? "" : title, channel, start, stop));
                }
            } else if (type == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "channel": id = parser.getAttributeValue(null, "id"); break;
                    case "display-name": names.put(id, pick(names.get(id), parser, language)); break;
                    case "programme":
                        channel = parser.getAttributeValue(null, "channel");
                        start = time(parser.getAttributeValue(null, "start"));
                        stop = time(parser.getAttributeValue(null, "stop"));
                        title = null;
                        categories.setLength(0);
                        break;
                    case "title": title = pick(title, parser, language); break;
                    case "category": categories.append(parser.nextText()).append('\n'); break;
                    default: break;
                }
            }
        }
        // Names are resolved at the end because a guide may list its channels after the programmes.
        List<Event> events = new ArrayList<>(found.size());
        for (Event event : found) {
            String name = channels.get(event.channel);
            if (name == null) name = names.get(event.channel);
            events.add(new Event(event.sport, event.title, name == null ? event.channel : name,
                    event.start, event.stop));
        }
        events.sort(Comparator.comparingLong(event -> event.start));
        return events;
    }

    /** Keeps the first text, unless this one is in the wanted language. */
    private static String pick(String current, XmlPullParser parser, String language) throws Exception {
        boolean wanted = language.equals(parser.getAttributeValue(null, "lang"));
        String text = parser.nextText().trim();
        return current == null || wanted ? text : current;
    }

    /** XMLTV's "yyyyMMddHHmmss +hhmm" in epoch milliseconds, UTC without an offset, 0 if unreadable. */
    private static long time(String value) {
        if (value == null) return 0L;
        value = value.trim();
        if (value.length() == 14) value += " +0000";
        Date date = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT).parse(value, new ParsePosition(0));
        return date == null ? 0L : date.getTime();
    }
}
