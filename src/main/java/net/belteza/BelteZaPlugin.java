/*
 * Wires the plugin together at startup. It copies the bundled YAML files into the data folder,
 * adds any keys they lack, and loads the message, webhook and template services. It then opens the
 * punishment store and binds one shared ModerationCommands instance to every command name before
 * registering the event listener. Other classes reach these shared objects through the
 * package-private accessors. The store is the only step whose failure stops startup: the plugin
 * then disables itself before any command or listener is registered.
 */
package net.belteza;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class BelteZaPlugin extends JavaPlugin {
    /**
     * Stays null when opening storage fails in onEnable, which is why onDisable checks it before
     * closing.
     */
    private PunishmentStore store;
    private WebhookClient webhooks;
    private MessageService messages;
    private ModerationListener moderationListener;
    private TemplateService templates;

    @Override public void onEnable() {
        saveDefaultConfig();
        // A bundled copy is written only when no file of that name exists, so an edited file is
        // kept and mergeDefaults only tops it up.
        saveIfMissing("messages.yml");
        saveIfMissing("webhooks.yml");
        saveIfMissing("templates.yml");
        mergeDefaults("config.yml");
        mergeDefaults("messages.yml");
        mergeDefaults("webhooks.yml");
        mergeDefaults("templates.yml");
        // Services must be loaded before the handlers below are created, since message() and the
        // other accessors dereference them.
        reloadResources();
        try {
            store = new PunishmentStore(getDataFolder().toPath().resolve("punishments"));
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Could not open punishment storage.", exception);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        var commands = new ModerationCommands(this);
        for (var name : new String[]{"ban", "tempban", "ipban", "tempipban", "unban", "mute", "tempmute", "ipmute", "tempipmute", "unmute", "warn", "unwarn", "kick", "history", "checkban", "checkmute", "checkwarn", "banlist", "mutelist", "warnlist", "warnings", "staffhistory", "staffrollback", "prunehistory", "iphistory", "lastuuid", "dupeip", "ipreport", "lockdown", "togglechat", "clearchat", "mutechat", "geoip", "belteza"}) {
            // getCommand returns null for a name missing from the plugin descriptor, so such a
            // mismatch makes enabling fail instead of leaving a command unbound.
            Objects.requireNonNull(getCommand(name)).setExecutor(commands);
            Objects.requireNonNull(getCommand(name)).setTabCompleter(commands);
        }
        moderationListener = new ModerationListener(this);
        Bukkit.getPluginManager().registerEvents(moderationListener, this);
        getLogger().info("BelteZa 1.2.0 enabled.");
    }

    @Override public void onDisable() { if (store != null) { try { store.close(); } catch (SQLException exception) { getLogger().warning("Could not close punishment storage: " + exception.getMessage()); } } }

    void reloadResources() {
        reloadConfig();
        if (messages == null) messages = new MessageService(new File(getDataFolder(), "messages.yml")); else messages.reload();
        // Built after messages because the client is handed that service; on later calls the
        // existing instances reload in place, so references held elsewhere stay current.
        if (webhooks == null) webhooks = new WebhookClient(getDataFolder().toPath().resolve("webhooks.yml"), getLogger(), messages); else webhooks.reload(getDataFolder().toPath().resolve("webhooks.yml"));
        if (templates == null) templates = new TemplateService(new File(getDataFolder(), "templates.yml")); else templates.reload();
    }
    private void saveIfMissing(String name) { var file = new File(getDataFolder(), name); if (!file.exists()) saveResource(name, false); }

    private void mergeDefaults(String name) {
        var file = new File(getDataFolder(), name);
        try (InputStream stream = getResource(name)) {
            if (stream == null) return;
            var current = YamlConfiguration.loadConfiguration(file);
            var defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
            var changed = false;
            // getKeys(true) lists section paths as well as leaves, so a missing section is copied
            // whole, and its children then already count as present. Existing values are never
            // overwritten.
            for (var key : defaults.getKeys(true)) if (!current.contains(key)) { current.set(key, defaults.get(key)); changed = true; }
            if (changed) current.save(file);
        } catch (Exception exception) { getLogger().warning("Could not merge defaults into " + name + ": " + exception.getMessage()); }
    }

    PunishmentStore store() { return store; }
    WebhookClient webhooks() { return webhooks; }
    ModerationListener moderationListener() { return moderationListener; }
    TemplateService templates() { return templates; }

    Component message(String path, Map<String, ?> variables) { return messages.render(path, variables); }
    Component message(String path) { return message(path, Map.of()); }
    Component component(String input) { return messages.parse(input == null ? "" : input, Map.of()); }
    MessageService messages() { return messages; }
}
