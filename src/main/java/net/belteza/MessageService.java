/*
 * Turns message templates from a YAML file into Adventure text components. A template is looked up
 * by path and its $name placeholders are filled from the caller's variables plus derived duration
 * and date values. {feature: value} blocks are then cut out and turned into hover and click
 * events. Finally, hex and &-style colour codes are converted to section-sign codes for the legacy
 * serializer. Duration and date wording is read from the same file, with built-in fallbacks when a
 * key is blank.
 */
package net.belteza;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;

final class MessageService {
    private static final Pattern HEX = Pattern.compile("(?:&|<|\\{)?#([A-Fa-f0-9]{6})(?:>|})?");
    private static final Pattern FEATURE = Pattern.compile("\\{(hoverText|run|url|suggest|copy):\\s*(.*?)}", Pattern.DOTALL);
    private final File file;
    /**
     * Volatile because reload swaps the whole configuration while asynchronous chat and pre-login
     * handlers read it, so each reader sees either the old or the new file.
     */
    private volatile YamlConfiguration config;

    MessageService(File file) { this.file = file; reload(); }
    void reload() { config = YamlConfiguration.loadConfiguration(file); }
    String raw(String path) { return config.getString(path, ""); }

    String text(String path, Map<String, ?> supplied) {
        return replace(raw(path), variables(supplied));
    }

    Component render(String path, Map<String, ?> supplied) {
        var raw = raw(path);
        if (raw.isEmpty()) return Component.empty();
        var variables = variables(supplied);
        return parse(replace(raw, variables), variables);
    }

    Component parse(String text, Map<String, ?> variables) {
        text = replace(text, variables);
        var matcher = FEATURE.matcher(text);
        var body = new StringBuffer();
        var features = new LinkedHashMap<String, String>();
        while (matcher.find()) {
            features.put(matcher.group(1), replace(matcher.group(2).trim(), variables));
            // Each block is removed from the visible text; if a feature name repeats, the later
            // value replaces the earlier one.
            matcher.appendReplacement(body, "");
        }
        matcher.appendTail(body);
        var component = legacy(body.toString());
        var hover = features.get("hoverText");
        if (hover != null) component = component.hoverEvent(HoverEvent.showText(legacy(hover)));
        var run = features.get("run"); var url = features.get("url"); var suggest = features.get("suggest"); var copy = features.get("copy");
        // A component holds one click event, so run wins over url, then suggest, then copy; text
        // with both {url: ...} and {copy: ...} opens the link.
        if (run != null) component = component.clickEvent(ClickEvent.runCommand(run));
        else if (url != null) component = component.clickEvent(ClickEvent.openUrl(url));
        else if (suggest != null) component = component.clickEvent(ClickEvent.suggestCommand(suggest));
        else if (copy != null) component = component.clickEvent(ClickEvent.copyToClipboard(copy));
        return component;
    }

    private Map<String, Object> variables(Map<String, ?> supplied) {
        var result = new LinkedHashMap<String, Object>();
        supplied.forEach(result::put);
        // Caller values take priority; these defaults let any message embed the shared ban-screen
        // pieces through $base, $appealMessage and $appeal.
        result.putIfAbsent("base", raw("banned_message_base"));
        result.putIfAbsent("appealMessage", raw("banned_message_appeal_message"));
        result.putIfAbsent("appeal", raw("appeal_message"));
        var expires = number(result.get("expiresAtMillis"));
        var created = number(result.get("createdAtMillis"));
        // Keyed on presence, not value: a null expiry still enters this branch and yields the
        // forever wording for duration and dateEnd. originalDuration measures from now when no
        // creation time was supplied.
        if (result.containsKey("expiresAtMillis")) {
            var duration = formatDuration(expires == null ? null : expires - System.currentTimeMillis());
            result.put("duration", duration); result.put("tempDuration", duration);
            result.put("originalDuration", expires == null ? formatDuration(null) : formatDuration(expires - (created == null ? System.currentTimeMillis() : created)));
            if (created != null) result.put("dateStart", formatDate(created));
            result.put("dateEnd", expires == null ? formatDuration(null) : formatDate(expires));
        }
        return result;
    }

    private String formatDuration(Long millis) {
        if (millis == null) return rawOr("duration.forever", "ғᴏʀᴇᴠᴇʀ");
        if (millis <= 0L) return rawOr("duration.expired", "ᴇxᴘɪʀᴇᴅ");
        // Rounds up to whole seconds and counts a month as 30 days and a year as 365. For example,
        // 90061000 ms is 90061 s, which gives 1 day and leaves 3661 s for 1 hour; the loop stops
        // at two parts, so the defaults give "1 day, 1 hour". Zero units are skipped, so 3601 s
        // reads "1 hour, 1 second".
        var seconds = Math.max(1L, (millis + 999L) / 1000L);
        var units = new long[]{31536000L, 2592000L, 604800L, 86400L, 3600L, 60L, 1L};
        var names = new String[]{"year", "month", "week", "day", "hour", "minute", "second"};
        var parts = new ArrayList<String>();
        for (var i = 0; i < units.length; i++) {
            var value = seconds / units[i];
            if (value == 0) continue;
            seconds %= units[i];
            var key = "duration." + names[i] + (value == 1 ? "" : "s");
            var unit = rawOr(key, names[i] + (value == 1 ? "" : "s"));
            var pattern = rawOr("duration.format", "%d %s");
            // Patterns using $amount or $unit are filled by text substitution; others go through
            // String.format, and a format error falls back to plain "amount unit".
            if (pattern.contains("$amount") || pattern.contains("$unit")) {
                parts.add(pattern.replace("$amount", Long.toString(value)).replace("$unit", unit));
            } else {
                try { parts.add(String.format(pattern, value, unit)); } catch (IllegalArgumentException ignored) { parts.add(value + " " + unit); }
            }
            if (parts.size() == 2) break;
        }
        return String.join(rawOr("duration.separator", ", "), parts);
    }

    private String formatDate(long millis) {
        var pattern = rawOr("time_format", "yyyy-MM-dd");
        // An invalid time_format makes ofPattern throw, and the date falls back to ISO
        // year-month-day in the server's zone.
        try { return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(millis)); }
        catch (IllegalArgumentException ignored) { return DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(millis)); }
    }
    private String rawOr(String path, String fallback) { var value = raw(path); return value.isBlank() ? fallback : value; }
    private static Long number(Object value) { return value instanceof Number number ? number.longValue() : null; }

    private Component legacy(String input) {
        var matcher = HEX.matcher(input);
        var buffer = new StringBuffer();
        while (matcher.find()) {
            var replacement = new StringBuilder("§x");
            // &#FF8800, <#FF8800>, {#FF8800} and bare #FF8800 all become §x followed by each hex
            // digit prefixed with §.
            for (var c : matcher.group(1).toCharArray()) replacement.append('§').append(c);
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement.toString()));
        }
        matcher.appendTail(buffer);
        // Every remaining & becomes a section sign, so &c-style codes are read as formatting.
        return LegacyComponentSerializer.legacySection().deserialize(buffer.toString().replace('&', '§'));
    }

    String replace(String input, Map<String, ?> variables) {
        var result = input;
        // Longest keys go first so $playerName is not consumed by $player, which would leave
        // "SteveName". The literal two-character \n becomes a line break only after all
        // substitutions.
        for (var entry : variables.entrySet().stream().sorted((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length())).toList())
            result = result.replace("$" + entry.getKey(), String.valueOf(entry.getValue()));
        return result.replace("\\n", "\n");
    }

}
