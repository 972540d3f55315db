// Stand-in for Paper's Player: an online player as the plug-in sees it.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();
    InetSocketAddress getAddress();
    void kick(Component message);
}
