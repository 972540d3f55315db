// Stand-in for Paper's PluginManager: registers @EventHandler methods and calls them by priority.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler settings) {}
    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public handlers are found here; Bukkit also finds non-public ones.
        for (var method : listener.getClass().getMethods()) {
            var settings = method.getAnnotation(EventHandler.class);
            if (settings == null || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, settings));
        }
        handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    public void callEvent(Event event) {
        for (var handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            // A throwing handler aborts the event here; Bukkit logs it and continues.
            try { handler.method().invoke(handler.listener(), event); }
            catch (ReflectiveOperationException exception) { throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), exception); }
        }
    }

    public void disablePlugin(Plugin plugin) { plugin.onDisable(); }
}
