// Part of the stand-in for the Minecraft server.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Holds the registered event handlers and runs them when an event is called. */
public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
            EventPriority priority, boolean ignoreCancelled) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    // Handlers per event class, in call order; cleared whenever the handlers change.
    private final Map<Class<?>, List<Handler>> byClass = new ConcurrentHashMap<>();

    /**
     * Registers even when the plugin is not enabled; Bukkit throws IllegalPluginAccessException
     * then.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a non-public @EventHandler method is never
        // registered; Bukkit also takes the listener class's declared methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || Modifier.isStatic(m.getModifiers())
                    || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                continue;
            }
            // Listener classes are often not public; their public methods still need this.
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0],
                    eh.priority(), eh.ignoreCancelled()));
        }
        byClass.clear();
    }

    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
        byClass.clear();
    }

    /**
     * No thread check here; Bukkit throws when a synchronous event is called off the main thread.
     */
    public void callEvent(Event event) {
        List<Handler> list = byClass.computeIfAbsent(event.getClass(), this::matching);
        for (Handler h : list) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                log(h, event, e.getCause());
            } catch (IllegalAccessException | RuntimeException e) {
                log(h, event, e);
            }
        }
    }

    private List<Handler> matching(Class<?> eventClass) {
        List<Handler> list = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.type().isAssignableFrom(eventClass)) {
                list.add(h);
            }
        }
        // A stable sort keeps registration order within one priority.
        list.sort(Comparator.comparing(Handler::priority));
        return List.copyOf(list);
    }

    private static void log(Handler h, Event event, Throwable error) {
        Logger logger = h.plugin() == null ? null : h.plugin().getLogger();
        if (logger == null) {
            logger = Logger.getLogger("Server");
        }
        String name = h.plugin() == null ? "?" : h.plugin().getName();
        logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                + " to " + name + " (" + h.listener().getClass().getName() + "."
                + h.method().getName() + ")", error);
    }
}
