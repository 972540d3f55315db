// Stand-in for Paper's CommandSender: whoever runs a command; messages arrive through Adventure's Audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String name);
}
