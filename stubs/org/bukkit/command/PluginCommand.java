// Stand-in for Paper's PluginCommand: checks the command's permission, then runs its executor or completer.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;
    private String permission;
    private String usage = "";

    /**
     * The owner is ignored in this stub.
     */
    public PluginCommand(String name, Plugin owner) { super(name); }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public void setPermission(String permission) { this.permission = permission; }
    public void setUsage(String usage) { this.usage = usage == null ? "" : usage; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) { sender.sendMessage(Component.text("You do not have permission to use this command.")); return true; }
        // Returns true even when the executor fails and sends even an empty usage, unlike Bukkit.
        if (executor == null || !executor.onCommand(sender, this, label, args)) sender.sendMessage(Component.text(usage.replace("<command>", label)));
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
