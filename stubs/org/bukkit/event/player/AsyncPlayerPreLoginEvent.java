// Stand-in for Paper's AsyncPlayerPreLoginEvent: a login that listeners may refuse.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    /**
     * Paper's Result also has KICK_FULL and KICK_WHITELIST; this stub omits them.
     */
    public enum Result { ALLOWED, KICK_BANNED, KICK_OTHER }

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, InetAddress ipAddress, UUID uniqueId) { this.name = name; this.address = ipAddress; this.uniqueId = uniqueId; }
    public String getName() { return name; }
    public InetAddress getAddress() { return address; }
    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
    public Component kickMessage() { return message; }
    public void disallow(Result result, Component message) { this.result = result; this.message = message; }
}
