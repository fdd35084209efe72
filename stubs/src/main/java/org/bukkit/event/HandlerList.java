// Stand-in for the Bukkit API (no registry here serves it): the registered handlers of one event class, by priority.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final Map<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values())
            slots.put(priority, new ArrayList<>());
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        final List<RegisteredListener> slot = slots.get(listener.getPriority());
        if (slot.contains(listener))
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        slot.add(listener);
        baked = null;
    }

    public synchronized void unregister(RegisteredListener listener) {
        if (slots.get(listener.getPriority()).remove(listener))
            baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        boolean changed = false;
        for (List<RegisteredListener> slot : slots.values())
            changed |= slot.removeIf(l -> l.getPlugin().equals(plugin));
        if (changed)
            baked = null;
    }

    public synchronized void unregister(Listener listener) {
        boolean changed = false;
        for (List<RegisteredListener> slot : slots.values())
            changed |= slot.removeIf(l -> l.getListener().equals(listener));
        if (changed)
            baked = null;
    }

    public synchronized void bake() {
        if (baked != null)
            return;
        final List<RegisteredListener> all = new ArrayList<>();
        for (EventPriority priority : EventPriority.values())
            all.addAll(slots.get(priority));
        baked = all.toArray(new RegisteredListener[0]);
    }

    /** All handlers, lowest priority first. */
    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] handlers = baked;
        if (handlers == null) {
            bake();
            handlers = baked;
        }
        return handlers;
    }

    public static void unregisterAll() {
        for (HandlerList list : ALL) {
            synchronized (list) {
                for (List<RegisteredListener> slot : list.slots.values())
                    slot.clear();
                list.baked = null;
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL)
            list.unregister(plugin);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL)
            list.unregister(listener);
    }

    @Override
    public String toString() {
        return "HandlerList" + Arrays.toString(getRegisteredListeners());
    }
}
