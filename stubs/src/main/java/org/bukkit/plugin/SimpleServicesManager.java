// Stand-in for the Bukkit API (no registry here serves it): services by class, highest priority first.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleServicesManager implements ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Neither register nor unregisterAll fires an event here, while Bukkit calls
        // ServiceRegisterEvent and ServiceUnregisterEvent through the plugin manager.
        final List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        list.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        providers.values().forEach(list -> list.removeIf(r -> r.getPlugin() == plugin));
        providers.values().removeIf(List::isEmpty);
    }

    @Override
    public <T> T load(Class<T> service) {
        final RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        final List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        final List<RegisteredServiceProvider<T>> result = new ArrayList<>();
        for (RegisteredServiceProvider<?> r : providers.getOrDefault(service, new ArrayList<>()))
            result.add((RegisteredServiceProvider<T>) r);
        return result;
    }
}
