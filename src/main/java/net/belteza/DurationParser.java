package net.belteza;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

final class DurationParser {
    private static final Pattern PART = Pattern.compile("(\\d+)(mo|[smhdwy])");
    private static final long[] UNITS = {31536000L, 2592000L, 604800L, 86400L, 3600L, 60L, 1L};
    private static final String[] NAMES = {"year", "month", "week", "day", "hour", "minute", "second"};

    private DurationParser() {}

    /** Parses lengths such as 30s, 10m, 2h, 1d12h, 1w, 1mo or 1y into milliseconds. */
    static long parse(String input) {
        var text = input.toLowerCase(Locale.ROOT);
        if (!text.matches("(" + PART.pattern() + ")+")) throw new IllegalArgumentException("Invalid duration: " + input);
        var seconds = 0L;
        var matcher = PART.matcher(text);
        while (matcher.find()) seconds += Long.parseLong(matcher.group(1)) * switch (matcher.group(2)) {
            case "s" -> 1L; case "m" -> 60L; case "h" -> 3600L; case "d" -> 86400L; case "w" -> 604800L; case "mo" -> 2592000L; default -> 31536000L;
        };
        if (seconds <= 0) throw new IllegalArgumentException("Invalid duration: " + input);
        return seconds * 1000L;
    }

    static String display(Long expiresAt) {
        if (expiresAt == null) return "forever";
        var left = expiresAt - System.currentTimeMillis();
        return left <= 0 ? "expired" : displayLength(left);
    }

    /** The two largest units, such as "1 day, 12 hours". */
    static String displayLength(long millis) {
        var seconds = Math.max(1L, (millis + 999L) / 1000L);
        var parts = new ArrayList<String>();
        for (var i = 0; i < UNITS.length && parts.size() < 2; i++) {
            var value = seconds / UNITS[i];
            if (value == 0) continue;
            seconds %= UNITS[i];
            parts.add(value + " " + NAMES[i] + (value == 1 ? "" : "s"));
        }
        return String.join(", ", parts);
    }

    static String since(long createdAt) { return displayLength(System.currentTimeMillis() - createdAt); }
}
