// Stand-in for the Plan plug-in (not served here): the plug-in, with its capabilities and the registered data
// extensions. It calls an extension's providers for a player (off the main thread) when the extension asks for
// it (Caller.updatePlayerData) and on the join and leave of the player where the extension wants so, and keeps the
// values, which /plan player NAME lists.
package com.djrapitops.plan;

import com.djrapitops.plan.component.Component;
import com.djrapitops.plan.extension.CallEvents;
import com.djrapitops.plan.extension.Caller;
import com.djrapitops.plan.extension.DataExtension;
import com.djrapitops.plan.extension.annotation.ComponentProvider;
import com.djrapitops.plan.extension.annotation.NumberProvider;
import com.djrapitops.plan.extension.annotation.StringProvider;
import com.djrapitops.plan.extension.extractor.ExtensionExtractor;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PlanPlugin extends JavaPlugin implements Listener {

    private static PlanPlugin instance;

    /**
     * Plan reports many more capabilities; any name outside these three gives false here.
     */
    private final Set<String> capabilities = Set.of("DATA_EXTENSION_VALUES", "DATA_EXTENSION_TABLES", "COMPONENT_API");
    private final List<DataExtension> extensions = new CopyOnWriteArrayList<>();
    private final Map<UUID, Map<String, String>> values = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        instance = this;
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        extensions.clear();
        instance = null;
    }

    public static PlanPlugin getInstance() {
        return instance;
    }

    public boolean hasCapability(String name) {
        return capabilities.contains(name);
    }

    /** Registers the extension (after validating it); the caller updates its values of a player. */
    public Caller register(DataExtension extension) {
        new ExtensionExtractor(extension).validateAnnotations();
        extensions.add(extension);
        return (playerUUID, playerName) -> {
            if (extensions.contains(extension))
                update(extension, playerUUID);
        };
    }

    public void unregister(DataExtension extension) {
        extensions.remove(extension);
    }

    /** Calls the extension's providers for the player, off the main thread, and keeps their values. */
    private void update(DataExtension extension, UUID player) {
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            for (Method method : extension.getClass().getDeclaredMethods()) {
                final String text = providerText(method);
                if (text == null)
                    continue;
                try {
                    method.setAccessible(true);
                    // Each provider gets the UUID alone, so one taking the player name or no
                    // argument, as Plan allows, fails and is only logged.
                    final Object value = method.invoke(extension, player);
                    values.computeIfAbsent(player, k -> new TreeMap<>()).put(text, String.valueOf(value));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    getLogger().log(Level.WARNING, "Extension provider " + method.getName() + " failed", e);
                }
            }
        });
    }

    /**
     * Only string, number and component providers are read; Plan's other kinds, such as boolean
     * and table providers, are skipped here.
     */
    private static String providerText(Method method) {
        if (method.isAnnotationPresent(StringProvider.class))
            return method.getAnnotation(StringProvider.class).text();
        if (method.isAnnotationPresent(NumberProvider.class))
            return method.getAnnotation(NumberProvider.class).text();
        if (method.isAnnotationPresent(ComponentProvider.class))
            return method.getAnnotation(ComponentProvider.class).text();
        return null;
    }

    private void onPlayerEvent(Player player, CallEvents event) {
        for (DataExtension extension : extensions)
            if (Arrays.asList(extension.callExtensionMethodsOn()).contains(event))
                update(extension, player.getUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        onPlayerEvent(event.getPlayer(), CallEvents.PLAYER_JOIN);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        onPlayerEvent(event.getPlayer(), CallEvents.PLAYER_LEAVE);
    }

    /** /plan player NAME: the values kept of the player. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 2 || !args[0].equalsIgnoreCase("player"))
            return false;
        final OfflinePlayer player = Bukkit.getOfflinePlayer(args[1]);
        final Map<String, String> known = values.getOrDefault(player.getUniqueId(), Collections.emptyMap());
        sender.sendMessage("Plan data of " + args[1] + (known.isEmpty() ? ": none" : ":"));
        known.forEach((text, value) -> sender.sendMessage(" " + text + ": " + value));
        return true;
    }

    /** A text component. */
    public static final class TextComponent implements Component {
        private final String text;

        public TextComponent(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
