package net.belteza;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

final class ModerationCommands implements CommandExecutor, TabCompleter {
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static final Pattern COUNTRY = Pattern.compile("\"country\"\\s*:\\s*\"([^\"]*)\"");
    private static final Set<String> NO_TARGET = Set.of("banlist", "mutelist", "warnlist", "lockdown", "togglechat", "clearchat", "mutechat");
    private static final int PAGE_SIZE = 10;
    private final HttpClient http = HttpClient.newHttpClient();
    private final BelteZaPlugin plugin;

    ModerationCommands(BelteZaPlugin plugin) { this.plugin = plugin; }

    /** A player or address named in a command; uuid and address are null when unknown. */
    private record Target(String uuid, String name, String address) {}

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        var name = command.getName().toLowerCase(Locale.ROOT);
        var parsed = parse(args);
        var arguments = parsed.arguments();
        var optional = NO_TARGET.contains(name) || name.equals("belteza") || name.equals("warnings") && sender instanceof Player;
        if (arguments.isEmpty() && !optional) { usage(sender, name); return true; }
        try {
            switch (name) {
                case "ban", "tempban", "ipban", "tempipban", "mute", "tempmute", "ipmute", "tempipmute", "warn", "kick" -> punish(sender, name, args, parsed);
                case "unban", "unmute", "unwarn" -> unpunish(sender, name, parsed);
                case "staffrollback", "prunehistory" -> rollback(sender, name, parsed);
                case "history", "staffhistory", "checkban", "checkmute", "checkwarn", "iphistory", "lastuuid", "dupeip", "ipreport", "geoip" -> lookUp(sender, name, arguments);
                case "warnings" -> {
                    var target = target(arguments.isEmpty() ? sender.getName() : arguments.get(0));
                    list(sender, name, plugin.store().activeWarnings(target.uuid(), target.name(), Integer.MAX_VALUE), Map.of("player", target.name()));
                }
                case "banlist", "mutelist", "warnlist" -> {
                    var page = arguments.isEmpty() ? Integer.valueOf(1) : number(arguments.get(0));
                    if (page == null) { usage(sender, name); return true; }
                    page = Math.max(page, 1);
                    var offset = (page - 1) * PAGE_SIZE;
                    var rows = name.equals("banlist") ? plugin.store().activeBans(offset, PAGE_SIZE) : plugin.store().activeList(name.equals("mutelist") ? "MUTE" : "WARN", offset, PAGE_SIZE);
                    list(sender, name, rows, Map.of("page", page));
                }
                default -> server(sender, name, arguments);
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("/" + name + " failed: " + exception.getMessage());
            sender.sendMessage(plugin.message("command.error.database"));
        }
        return true;
    }

    private ParsedCommand parse(String[] args) {
        return ParsedCommand.parse(args, plugin.getConfig().getBoolean("punishments.silent_by_default", false), plugin.getConfig().getString("punishments.default_scope", "*"));
    }

    private void punish(CommandSender sender, String command, String[] args, ParsedCommand parsed) throws SQLException {
        var type = command.replace("temp", "").replace("ip", "").toUpperCase(Locale.ROOT);
        var key = type.toLowerCase(Locale.ROOT);
        var target = target(parsed.arguments().get(0));
        var rest = parsed.arguments().subList(1, parsed.arguments().size());
        var temporary = command.startsWith("temp");
        // A typed duration comes before the template and wins over the template's own.
        var typed = temporary && !rest.isEmpty() && millis(rest.get(0)) != null ? rest.get(0) : null;
        var match = plugin.templates().resolve(type, target.uuid(), target.name(), typed == null ? rest : rest.subList(1, rest.size()), plugin.store());
        if (!match.permission().isBlank() && !sender.hasPermission(match.permission())) {
            sender.sendMessage(plugin.message("command.punish.no_permission", Map.of("template", match.name()))); return;
        }
        if (!match.flags().isEmpty()) parsed = parse(Stream.concat(Arrays.stream(args), match.flags().stream()).toArray(String[]::new));
        rest = match.remaining();
        var length = typed != null ? typed : match.duration();
        if (length.isBlank() && temporary) {
            if (rest.isEmpty()) { usage(sender, command); return; }
            length = rest.get(0);
        }
        var millis = length.isBlank() ? null : millis(length);
        if (!length.isBlank() && millis == null) { sender.sendMessage(plugin.message("command.punish.invalid_duration", Map.of("input", length))); return; }
        var expiresAt = millis == null ? null : System.currentTimeMillis() + millis;
        var ipBased = parsed.ipBased() || command.contains("ip") || match.ipTemplate();
        if (ipBased && target.address() == null) { sender.sendMessage(plugin.message("command.punish.no_address", Map.of("player", target.name()))); return; }
        var store = plugin.store();
        if (parsed.noOverride()) {
            var existing = store.active(type, target.uuid(), target.name(), ipBased ? target.address() : null);
            if (existing.isPresent()) { sender.sendMessage(plugin.message("command.punish.already", ModerationListener.vars(existing.get()))); return; }
        }
        var affected = Bukkit.getOnlinePlayers().stream().filter(player -> ipBased ? target.address().equals(ModerationListener.address(player))
            : player.getUniqueId().toString().equals(target.uuid()) || player.getName().equalsIgnoreCase(target.name())).toList();
        if (type.equals("KICK") && affected.isEmpty()) { sender.sendMessage(plugin.message("command.kick.not_online", Map.of("player", target.name()))); return; }
        var reason = !rest.isEmpty() ? String.join(" ", rest) : !match.reason().isBlank() ? match.reason() : plugin.getConfig().getString("punishments.default_reason", "No reason given");
        var executor = executor(sender, parsed);
        if (parsed.modify()) store.deactivate(type, target.uuid(), target.name(), executor, reason);
        var origin = Objects.requireNonNullElse(parsed.serverOrigin(), plugin.getConfig().getString("server_name", "local"));
        var template = match.matched() ? match.name() : null;
        var id = store.create(type, target.uuid(), target.name(), target.address(), executor, reason, expiresAt, ipBased, parsed.silent(), parsed.serverScope(), origin, template, match.step());
        var vars = vars(new Punishment(id, type, target.uuid(), target.name(), target.address(), executor, reason, System.currentTimeMillis(), expiresAt,
            true, ipBased, parsed.silent(), parsed.serverScope(), origin, null, null, null, template, match.step()), sender, parsed);
        var shown = shown(vars, parsed);
        var text = !match.message().isBlank() ? plugin.messages().parse(match.message(), shown) : switch (type) {
            case "BAN" -> plugin.message(expiresAt == null ? "banned_message_permanent" : "banned_message", shown);
            case "MUTE" -> plugin.message(expiresAt == null ? "muted_permanent" : "muted", shown);
            default -> plugin.message("command." + key + ".message", shown);
        };
        for (var player : affected) { if (type.equals("BAN") || type.equals("KICK")) player.kick(text); else player.sendMessage(text); }
        notify(sender, parsed, match.broadcast().isBlank() ? plugin.message("command." + key + ".broadcast", shown) : plugin.messages().parse(match.broadcast(), shown));
        if (!parsed.skipAction()) for (var action : match.actions()) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), plugin.messages().replace(action, vars));
        if (!parsed.noQueue()) plugin.webhooks().send(key, vars);
    }

    private void unpunish(CommandSender sender, String command, ParsedCommand parsed) throws SQLException {
        var target = target(parsed.arguments().get(0));
        var executor = executor(sender, parsed);
        var reason = parsed.arguments().size() > 1 ? String.join(" ", parsed.arguments().subList(1, parsed.arguments().size())) : null;
        var type = command.substring(2).toUpperCase(Locale.ROOT);
        var store = plugin.store();
        var count = command.equals("unwarn") ? store.deactivateLatestWarning(target.uuid(), target.name(), executor)
            : parsed.delete() ? store.delete(type, target.uuid(), target.name()) : store.deactivate(type, target.uuid(), target.name(), executor, reason);
        Map<String, Object> vars = Map.of("player", target.name(), "executor", executor, "reason", Objects.toString(reason, ""), "count", count);
        if (count == 0) { sender.sendMessage(plugin.message("command." + command + ".none", vars)); return; }
        notify(sender, parsed, plugin.message("command." + command + ".broadcast", shown(vars, parsed)));
        if (!parsed.noQueue()) plugin.webhooks().send(command, vars);
    }

    private void rollback(CommandSender sender, String command, ParsedCommand parsed) throws SQLException {
        var name = parsed.arguments().get(0);
        var vars = new HashMap<String, Object>(Map.of("staff", name, "player", name));
        if (!parsed.confirm()) { sender.sendMessage(plugin.message("command." + command + ".confirm", vars)); return; }
        if (command.equals("staffrollback")) vars.put("count", plugin.store().rollbackStaff(name, executor(sender, parsed)));
        else { var target = target(name); vars.put("count", plugin.store().pruneInactive(target.uuid(), target.name())); }
        sender.sendMessage(plugin.message("command." + command + ".done", vars));
    }

    private void lookUp(CommandSender sender, String command, List<String> arguments) throws SQLException {
        var store = plugin.store();
        var target = target(arguments.get(0));
        var vars = new HashMap<String, Object>(Map.of("player", target.name(), "ip", Objects.toString(target.address(), "")));
        switch (command) {
            case "history", "staffhistory" -> {
                Integer limit = arguments.size() > 1 ? number(arguments.get(1)) : Integer.valueOf(10);
                if (limit == null) { usage(sender, command); return; }
                list(sender, command, command.equals("history") ? store.history(target.uuid(), target.name(), limit) : store.staffHistory(target.name(), limit), vars);
            }
            case "checkban", "checkmute" -> {
                var found = store.active(command.substring(5).toUpperCase(Locale.ROOT), target.uuid(), target.name(), target.address());
                found.ifPresent(punishment -> vars.putAll(ModerationListener.vars(punishment)));
                vars.put("player", target.name());
                sender.sendMessage(plugin.message("command." + command + (found.isPresent() ? ".found" : ".none"), vars));
            }
            case "checkwarn" -> {
                vars.put("count", store.activeWarnings(target.uuid(), target.name(), Integer.MAX_VALUE).size());
                sender.sendMessage(plugin.message("command.checkwarn.count", vars));
            }
            case "iphistory" -> {
                var entries = store.addressHistory(target.uuid(), target.name());
                if (entries.isEmpty()) sender.sendMessage(plugin.message("command.iphistory.empty", vars));
                for (var entry : entries) sender.sendMessage(plugin.message("command.iphistory.line", Map.of("player", entry.playerName(), "ip", entry.address(), "date", new Date(entry.lastSeen()))));
            }
            case "lastuuid" -> {
                vars.put("uuid", Objects.toString(target.uuid(), ""));
                sender.sendMessage(plugin.message(target.uuid() == null ? "command.lastuuid.none" : "command.lastuuid.found", vars));
            }
            case "dupeip" -> {
                var accounts = store.linkedAccounts(target.address(), Objects.toString(target.uuid(), ""));
                vars.put("accounts", String.join(", ", accounts));
                sender.sendMessage(plugin.message(accounts.isEmpty() ? "command.dupeip.none" : "command.dupeip.found", vars));
            }
            case "ipreport" -> {
                var accounts = store.linkedAccountDetails(target.address());
                sender.sendMessage(plugin.message(accounts.isEmpty() ? "command.ipreport.empty" : "command.ipreport.header", vars));
                for (var account : accounts) {
                    var status = store.banStatus(account.uuid(), account.name(), account.address(), plugin.getConfig().getString("server_name", "local"));
                    var state = plugin.messages().raw("command.ipreport." + (status.banned() ? "banned" : status.ipBanned() ? "ipbanned" : "clear"));
                    sender.sendMessage(plugin.message("command.ipreport.line", Map.of("player", account.name(), "status", state)));
                }
            }
            default -> geoip(sender, target, vars);
        }
    }

    private void geoip(CommandSender sender, Target target, Map<String, Object> vars) {
        var url = plugin.getConfig().getString("geoip.url", "");
        if (url.isBlank()) { sender.sendMessage(plugin.message("command.geoip.disabled")); return; }
        if (target.address() == null) { sender.sendMessage(plugin.message("command.punish.no_address", vars)); return; }
        try {
            http.sendAsync(HttpRequest.newBuilder(URI.create(url.replace("$ip", target.address()))).GET().build(), HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
                var country = error != null || response.statusCode() != 200 ? null : COUNTRY.matcher(response.body());
                if (country == null || !country.find()) { sender.sendMessage(plugin.message("command.geoip.failed", vars)); return; }
                vars.put("country", country.group(1));
                sender.sendMessage(plugin.message("command.geoip.result", vars));
            });
        } catch (IllegalArgumentException exception) { sender.sendMessage(plugin.message("command.geoip.failed", vars)); }
    }

    private void server(CommandSender sender, String command, List<String> arguments) {
        var config = plugin.getConfig();
        var vars = Map.of("executor", sender.getName());
        switch (command) {
            case "lockdown" -> {
                var enabled = !config.getBoolean("lockdown.enabled", false);
                config.set("lockdown.enabled", enabled);
                if (enabled && !arguments.isEmpty()) config.set("lockdown.reason", String.join(" ", arguments));
                plugin.saveConfig();
                sender.sendMessage(plugin.message(enabled ? "command.lockdown.enabled" : "command.lockdown.disabled", Map.of("reason", config.getString("lockdown.reason", ""))));
            }
            case "mutechat" -> {
                var muted = !config.getBoolean("chat.global_muted", false);
                config.set("chat.global_muted", muted);
                plugin.saveConfig();
                broadcast(plugin.message(muted ? "command.mutechat.muted" : "command.mutechat.unmuted", vars), false);
            }
            case "clearchat" -> {
                for (var player : Bukkit.getOnlinePlayers()) for (var i = 0; i < 100; i++) player.sendMessage(Component.empty());
                broadcast(plugin.message("command.clearchat.broadcast", vars), false);
            }
            case "togglechat" -> sender.sendMessage(plugin.message(!(sender instanceof Player player) ? "command.togglechat.players_only"
                : plugin.moderationListener().toggleChat(player.getUniqueId()) ? "command.togglechat.hidden" : "command.togglechat.shown"));
            default -> {
                if (arguments.isEmpty()) sender.sendMessage(plugin.message("command.belteza.info", Map.of("name", plugin.getName(), "version", plugin.getDescription().getVersion())));
                else if (arguments.get(0).equalsIgnoreCase("reload")) { plugin.reloadResources(); sender.sendMessage(plugin.message("command.belteza.reloaded")); }
                else usage(sender, command);
            }
        }
    }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        var name = command.getName().toLowerCase(Locale.ROOT);
        if (args.length != 1 || NO_TARGET.contains(name)) return List.of();
        var typed = args[0].toLowerCase(Locale.ROOT);
        var options = name.equals("belteza") ? Stream.of("reload") : Bukkit.getOnlinePlayers().stream().map(Player::getName);
        return options.filter(option -> option.toLowerCase(Locale.ROOT).startsWith(typed)).toList();
    }

    private Target target(String input) throws SQLException {
        if (IPV4.matcher(input).matches()) return new Target(null, input, input);
        var player = Bukkit.getPlayerExact(input);
        if (player != null) return new Target(player.getUniqueId().toString(), player.getName(), ModerationListener.address(player));
        var uuid = plugin.store().lastUuid(input);
        return new Target(uuid, input, uuid == null ? null : plugin.store().knownAddress(uuid));
    }

    private static String executor(CommandSender sender, ParsedCommand parsed) { return Objects.requireNonNullElse(parsed.senderName(), sender.getName()); }

    private static Map<String, Object> vars(Punishment punishment, CommandSender sender, ParsedCommand parsed) {
        var vars = ModerationListener.vars(punishment);
        vars.put("executorUUID", parsed.senderUuid() != null ? parsed.senderUuid() : sender instanceof Player player ? player.getUniqueId().toString() : "");
        return vars;
    }

    /** The variables as the target and the notice show them: --hide puts hidden_executor in place of the executor. */
    private Map<String, Object> shown(Map<String, Object> vars, ParsedCommand parsed) {
        var shown = new HashMap<>(vars);
        if (parsed.hidden()) shown.put("executor", plugin.messages().raw("hidden_executor"));
        return shown;
    }

    private void list(CommandSender sender, String command, List<Punishment> rows, Map<String, ?> vars) {
        sender.sendMessage(plugin.message("command." + command + (rows.isEmpty() ? ".empty" : ".header"), vars));
        for (var row : rows) sender.sendMessage(plugin.message("command.lookup.line", ModerationListener.vars(row)));
    }

    private void notify(CommandSender sender, ParsedCommand parsed, Component text) { if (parsed.extraSilent()) sender.sendMessage(text); else broadcast(text, parsed.silent()); }

    private static void broadcast(Component text, boolean silent) {
        for (var player : Bukkit.getOnlinePlayers()) if (!silent || player.hasPermission("belteza.notify.silent")) player.sendMessage(text);
        Bukkit.getConsoleSender().sendMessage(text);
    }

    private void usage(CommandSender sender, String command) { sender.sendMessage(plugin.message("command." + command + ".usage")); }
    private static Long millis(String input) { try { return DurationParser.parse(input); } catch (IllegalArgumentException exception) { return null; } }
    private static Integer number(String input) { try { return Integer.parseInt(input); } catch (NumberFormatException exception) { return null; } }
}
