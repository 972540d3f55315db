// Stand-in for a Paper server: a console host that loads the plug-in named by plugin.yml, enables it and
// turns typed lines into logins, chat, player commands and console commands (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Host implements Server {
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, OnlinePlayer> online = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new Console();
    private final PrintStream out;
    private final JavaPlugin plugin;

    public Host(File dataFolder, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Bukkit.setServer(this);
        var description = new PluginDescriptionFile(Host.class.getClassLoader().getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(dataFolder, description);
        description.getCommands().forEach((name, settings) -> {
            var command = new PluginCommand(name, plugin);
            command.setPermission((String) settings.get("permission"));
            command.setUsage((String) settings.get("usage"));
            commands.put(name, command);
        });
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        var host = new Host(new File(args.length > 0 ? args[0] : "run"), System.out);
        var input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            try { if (!host.line(line.stripLeading())) break; }
            catch (Exception exception) { System.out.println("[host] could not run that line: " + exception); }
        }
    }

    /** Runs one input line; false after {@code stop}. */
    public boolean line(String line) throws Exception {
        var words = line.split(" ", 3);
        var rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "" -> {}
            case "stop" -> { plugin.onDisable(); return false; }
            case "join" -> join(words[1], rest.split(" ", 2));
            // Leaving fires no PlayerQuitEvent here, unlike Paper.
            case "quit" -> online.remove(words[1].toLowerCase(Locale.ROOT));
            case "chat" -> chat(player(words[1]), rest);
            case "as" -> {
                var event = new PlayerCommandPreprocessEvent(player(words[1]), "/" + rest.replaceFirst("^/", ""));
                pluginManager.callEvent(event);
                if (!event.isCancelled()) dispatchCommand(event.getPlayer(), event.getMessage());
            }
            case "tab" -> {
                var args = line.substring(4).replaceFirst("^/", "").split(" ", -1);
                var command = commands.get(args[0].toLowerCase(Locale.ROOT));
                if (command != null) console.sendMessage(Component.text(String.join(" ", command.tabComplete(console, args[0], Arrays.copyOfRange(args, 1, args.length)))));
            }
            // Console lines go straight to dispatchCommand; Paper first fires a ServerCommandEvent
            // for them.
            default -> dispatchCommand(console, line);
        }
        return true;
    }

    private void join(String name, String[] details) throws Exception {
        var uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (details[0].isBlank()) throw new IllegalArgumentException("usage: join NAME IP [op|perm,perm...]");
        var address = InetAddress.getByName(details[0]);
        var login = new AsyncPlayerPreLoginEvent(name, address, uuid);
        // The pre-login event runs on this thread, not asynchronously as in Paper, and no
        // PlayerLoginEvent follows before the join.
        pluginManager.callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) { print(name + " refused", login.kickMessage()); return; }
        var permissions = details.length < 2 ? Set.<String>of() : details[1].equals("op") ? null : Set.of(details[1].split(","));
        // The port is fixed at 25565 here; Paper reports the client's own port.
        var player = new OnlinePlayer(name, uuid, new InetSocketAddress(address, 25565), permissions);
        online.put(name.toLowerCase(Locale.ROOT), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void chat(Player player, String text) {
        var viewers = new LinkedHashSet<Audience>(online.values());
        viewers.add(console);
        var event = new AsyncChatEvent(player, viewers, Component.text(text));
        // The chat event also runs on this thread; Paper fires it off the main thread.
        pluginManager.callEvent(event);
        if (!event.isCancelled()) event.viewers().forEach(viewer -> viewer.sendMessage(Component.text("<" + player.getName() + "> " + text)));
    }

    private Player player(String name) {
        var player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    public JavaPlugin plugin() { return plugin; }

    private void print(String who, Component message) { out.println("[" + who + "] " + PlainTextComponentSerializer.plainText().serialize(message)); }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayerExact(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        var words = commandLine.replaceFirst("^/", "").split(" +");
        var command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) { sender.sendMessage(Component.text("Unknown command: " + words[0])); return false; }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private final class Console implements ConsoleCommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public void sendMessage(Component message) { print("console", message); }
    }

    private final class OnlinePlayer implements Player {
        private final String name;
        private final UUID uuid;
        private final InetSocketAddress address;
        private final Set<String> permissions;

        OnlinePlayer(String name, UUID uuid, InetSocketAddress address, Set<String> permissions) { this.name = name; this.uuid = uuid; this.address = address; this.permissions = permissions; }
        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return uuid; }
        @Override public InetSocketAddress getAddress() { return address; }
        @Override public boolean hasPermission(String permission) { return permissions == null || permissions.contains(permission); }
        @Override public void sendMessage(Component message) { print(name, message); }
        /**
         * Kicking fires no PlayerKickEvent or PlayerQuitEvent here; the player is only dropped
         * from the online map.
         */
        @Override public void kick(Component message) { online.remove(name.toLowerCase(Locale.ROOT)); print(name + " kicked", message); }
    }
}
