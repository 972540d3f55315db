/*
 * Enforces stored bans and mutes, plus the server-wide chat switches, at the points where players
 * connect, chat and run commands. Pre-login checks lockdown, records the player's name and
 * address, then asks the store for an active ban. Join records the address again, while the chat
 * and command handlers share activeMute. Config values are read on every event, so a reload
 * applies without re-registering. vars flattens a Punishment into the placeholder map that
 * MessageService expands.
 */
package net.belteza;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;

final class ModerationListener implements Listener {
    private final BelteZaPlugin plugin;
    /**
     * Concurrent because the asynchronous chat handler reads it while toggleChat can change it
     * from another thread.
     */
    private final Set<UUID> chatHidden = ConcurrentHashMap.newKeySet();

    ModerationListener(BelteZaPlugin plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        var uuid = event.getUniqueId().toString();
        var address = event.getAddress().getHostAddress();
        try {
            // Lockdown is checked first, so players turned away by it are neither recorded nor
            // ban-checked.
            if (plugin.getConfig().getBoolean("lockdown.enabled", false)) {
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, plugin.message("command.lockdown.kick_message", Map.of("reason", plugin.getConfig().getString("lockdown.reason", "Network maintenance"))));
                return;
            }
            plugin.store().remember(uuid, event.getName(), address);
            // This handler runs on the asynchronous pre-login thread, so the database lookup does
            // not stall the main thread. A storage error is only logged, and the login proceeds.
            plugin.store().active("BAN", uuid, event.getName(), address, plugin.getConfig().getString("server_name", "local"))
                .ifPresent(ban -> event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                    plugin.message(ban.permanent() ? "banned_message_permanent" : "banned_message", vars(ban))));
        } catch (SQLException exception) {
            plugin.getLogger().warning("Login check failed: " + exception.getMessage());
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        try {
            // address() yields null when the connection's socket address is unavailable.
            plugin.store().remember(event.getPlayer().getUniqueId().toString(), event.getPlayer().getName(), address(event.getPlayer()));
        } catch (SQLException exception) { plugin.getLogger().warning("Could not record player address: " + exception.getMessage()); }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // Players who hid chat are dropped from this message's recipients, so they stop seeing
        // others' chat.
        event.viewers().removeIf(audience -> audience instanceof Player player && chatHidden.contains(player.getUniqueId()));
        // The server-wide mute is checked before personal mutes, and the bypass permission skips
        // only this check.
        if (plugin.getConfig().getBoolean("chat.global_muted", false) && !event.getPlayer().hasPermission("belteza.mutechat.bypass")) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.message("command.chat.muted_error"));
            return;
        }
        var mute = activeMute(event.getPlayer());
        if (mute != null) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.message(mute.permanent() ? "muted_permanent" : "muted", vars(mute)));
        }
    }

    boolean toggleChat(UUID uuid) {
        // Returns true when the player is now hiding chat: add succeeds only if they were absent;
        // otherwise they are removed.
        if (chatHidden.add(uuid)) return true;
        chatHidden.remove(uuid); return false;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        var mute = activeMute(event.getPlayer());
        if (mute == null) return;
        // Drops the leading slash and keeps the first word. For example, "/minecraft:tell Steve
        // hi" gives minecraft:tell, and the part after the colon, tell, is also checked against
        // the blacklist.
        var root = event.getMessage().substring(1).split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        // Rebuilt on every event so reloads apply, and lower-cased to match the lower-cased root.
        Set<String> blocked = plugin.getConfig().getStringList("mutes.command_blacklist").stream().map(value -> value.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        if (blocked.contains(root) || root.contains(":") && blocked.contains(root.substring(root.indexOf(':') + 1))) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.message(mute.permanent() ? "muted_permanent" : "muted", vars(mute)));
        }
    }

    private Punishment activeMute(Player player) {
        // A storage error is logged and treated as no mute, so chat and commands go through.
        try { return plugin.store().active("MUTE", player.getUniqueId().toString(), player.getName(), address(player), plugin.getConfig().getString("server_name", "local")).orElse(null); }
        catch (SQLException exception) {
            plugin.getLogger().warning("Mute check failed: " + exception.getMessage()); return null; }
    }

    static String address(Player player) { return player.getAddress() == null ? null : player.getAddress().getAddress().getHostAddress(); }

    /**
     * Several placeholders are aliases of one value; executorUUID is always empty and playerServer
     * always local. When this map passes through MessageService, expiresAtMillis is always a key,
     * so the duration and date entries set here are replaced by that class's formatted values.
     */
    static Map<String, Object> vars(Punishment punishment) {
        var vars = new HashMap<String, Object>();
        var type = punishment.type().toLowerCase(Locale.ROOT);
        var duration = DurationParser.display(punishment.expiresAt());
        var active = punishment.active() && !punishment.expired();
        vars.put("id", punishment.id());
        // The mixed value is printed unsigned in base 36 and upper-cased, so consecutive ids give
        // unrelated-looking codes.
        vars.put("idRandom", Long.toUnsignedString(mixId(punishment.id()), 36).toUpperCase(Locale.ROOT));
        vars.put("type", type); vars.put("player", punishment.playerName()); vars.put("playerName", punishment.playerName()); vars.put("playerDisplayName", punishment.playerName()); vars.put("playerUUID", Objects.toString(punishment.playerUuid(), "")); vars.put("playerIP", Objects.toString(punishment.address(), "")); vars.put("playerServer", "local");
        // expiresAt is unboxed only in the non-permanent branch, where it is non-null.
        vars.put("executor", punishment.executor()); vars.put("executorUUID", ""); vars.put("reason", punishment.reason()); vars.put("duration", duration); vars.put("tempDuration", duration); vars.put("originalDuration", punishment.permanent() ? "forever" : DurationParser.displayLength(punishment.expiresAt() - punishment.createdAt()));
        vars.put("createdAtMillis", punishment.createdAt()); vars.put("expiresAtMillis", punishment.expiresAt()); vars.put("dateStart", new Date(punishment.createdAt())); vars.put("dateEnd", punishment.expiresAt() == null ? "forever" : new Date(punishment.expiresAt())); vars.put("dateRemoved", punishment.removedAt() == null ? "" : new Date(punishment.removedAt())); vars.put("timeSince", DurationParser.since(punishment.createdAt()));
        vars.put("permanent", punishment.permanent());
        vars.put("ipban", punishment.ipBased()); vars.put("silent", punishment.silent()); vars.put("active", active); vars.put("status", active ? "active" : "inactive");
        vars.put("serverScope", Objects.toString(punishment.serverScope(), "*")); vars.put("serverOrigin", Objects.toString(punishment.serverOrigin(), "local")); vars.put("removalReason", Objects.toString(punishment.removalReason(), "")); vars.put("templateName", Objects.toString(punishment.templateName(), "")); vars.put("templateStep", punishment.templateStep());
        return vars;
    }

    // SplitMix64 finalizer: scrambles sequential ids into a display code
    private static long mixId(long value) {
        // Arithmetic wraps modulo 2^64; both multipliers are odd and each xor-shift is reversible,
        // so distinct ids always give distinct codes.
        var mixed = value + 0x9e3779b97f4a7c15L;
        mixed = (mixed ^ (mixed >>> 30)) * 0xbf58476d1ce4e5b9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94d049bb133111ebL;
        return mixed ^ (mixed >>> 31);
    }
}
