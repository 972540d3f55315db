/*
 * Loads punishment templates from a YAML file and matches a command's arguments against them.
 * resolve picks a template section by punishment type and finds the first argument that names a
 * template, ignoring case. It asks the store how many times that template was used before and
 * picks a ladder step from that count. Each field is read from the step and falls back to the
 * template's own section. The matched argument is dropped from the returned remaining list.
 */
package net.belteza;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class TemplateService {
    private final File file;
    /**
     * Volatile so a reload on one thread is seen by resolve on another; resolve reads it once per
     * call.
     */
    private volatile YamlConfiguration config;

    TemplateService(File file) {
        this.file = file;
        reload();
    }

    void reload() {
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    Match resolve(String type, String uuid, String playerName, List<String> input, PunishmentStore store) throws SQLException {
        String sectionKey = switch (type.toUpperCase(Locale.ROOT)) {
            case "BAN" -> "ban-templates";
            case "MUTE" -> "mute-templates";
            case "WARN" -> "warn-templates";
            case "KICK" -> "kick-templates";
            default -> "";
        };
        ConfigurationSection templates = config.getConfigurationSection(sectionKey);
        if (templates == null) return Match.none(input);

        int templateIndex = -1;
        String templateName = null;
        // The earliest matching argument wins, and for it the first key in section order; e.g.
        // arguments ["spam", "1d"] with a template "Spam" give index 0 and name "Spam", in the
        // config's spelling.
        for (int i = 0; i < input.size(); i++) {
            for (String candidate : templates.getKeys(false)) {
                if (candidate.equalsIgnoreCase(input.get(i))) {
                    templateIndex = i;
                    templateName = candidate;
                    break;
                }
            }
            if (templateName != null) break;
        }
        if (templateName == null) return Match.none(input);
        ConfigurationSection base = templates.getConfigurationSection(templateName);
        if (base == null) return Match.none(input);

        int previous = store.templateCount(type, uuid, playerName, templateName, 0);
        int step = 0;
        ConfigurationSection ladderStep = null;
        ConfigurationSection ladder = base.getConfigurationSection("ladder");
        if (ladder != null && !ladder.getKeys(false).isEmpty()) {
            var keys = new ArrayList<>(ladder.getKeys(false));
            // Numeric keys sort as numbers, so "10" comes after "2"; if either key of a pair is
            // not a number, the pair compares as text ignoring case.
            keys.sort((left, right) -> {
                try { return Integer.compare(Integer.parseInt(left), Integer.parseInt(right)); }
                catch (NumberFormatException ignored) { return left.compareToIgnoreCase(right); }
            });
            // The prior count selects the next step and is capped at the last one; e.g. with three
            // keys, a count of 0 gives index 0 and step 1, and a count of 5 gives index 2 and step
            // 3. Without a ladder, step stays 0.
            int selectedIndex = Math.min(previous, keys.size() - 1);
            step = selectedIndex + 1;
            ladderStep = ladder.getConfigurationSection(keys.get(selectedIndex));
        }

        var remaining = new ArrayList<>(input);
        // Removes by index, not by value, so only the matched position goes even if the same word
        // appears twice.
        remaining.remove(templateIndex);
        return new Match(true, templateName, step, string(ladderStep, base, "reason"), string(ladderStep, base, "message"),
                string(ladderStep, base, "broadcast"), string(ladderStep, base, "duration"), string(ladderStep, base, "permission"),
                strings(ladderStep, base, "actions"), strings(ladderStep, base, "flags"), bool(ladderStep, base, "ip_template"),
                List.copyOf(remaining));
    }

    private static String string(ConfigurationSection step, ConfigurationSection base, String key) {
        // A step value is used only when the step has the key; otherwise the template's value, or
        // "" if it has none.
        return step != null && step.contains(key) ? step.getString(key, "") : base.getString(key, "");
    }

    private static List<String> strings(ConfigurationSection step, ConfigurationSection base, String key) {
        return step != null && step.contains(key) ? step.getStringList(key) : base.getStringList(key);
    }

    private static boolean bool(ConfigurationSection step, ConfigurationSection base, String key) {
        // If neither section sets the flag, the result is false.
        return step != null && step.contains(key) ? step.getBoolean(key) : base.getBoolean(key, false);
    }

    record Match(boolean matched, String name, int step, String reason, String message, String broadcast,
                 String duration, String permission, List<String> actions, List<String> flags,
                 boolean ipTemplate, List<String> remaining) {
        static Match none(List<String> remaining) {
            // A non-match keeps every input argument as remaining, in an unmodifiable copy.
            return new Match(false, "", 0, "", "", "", "", "", Collections.emptyList(), Collections.emptyList(),
                    false, List.copyOf(remaining));
        }
    }
}
