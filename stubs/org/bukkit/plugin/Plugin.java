// Stand-in for Paper's Plugin interface.
package org.bukkit.plugin;

public interface Plugin {
    void onEnable();
    void onDisable();
}
