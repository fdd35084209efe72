/*
 * Registers every event listener of the plugin with Bukkit at startup. Each listener is built from
 * a constructor reference passed to registerAll, which creates it and hands it to the plugin
 * manager. Listeners that need newer server APIs are added only when the running server's minor
 * version is high enough.
 */
package de.ralvoria.bedwars;

import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.event.Listener;

public class ListenerRegistrar {

    public static void registerListeners() {
        // Listeners are created and registered in argument order. Any listener registered twice
        // would receive each event twice.
        registerAll(MBedwars.instance,
            PlayerJoinListener::new,
            ItemConsumeListener::new,
            InventoryClickListener::new,
            InventoryDragListener::new,
            InventoryCloseListener::new,
            PlayerInteractEntityListener::new,
            EntityDamageListener::new,
            PlayerDeathListener::new,
            MobAndItemSpawnListener::new,
            TeleportListener::new,
            HungerListener::new,
            HangingBreakListener::new,
            PlayerPickupListener::new,
            PlayerInteractListener::new,
            BlockBreakListener::new,
            ArenaEventListener::new,

            BlockPlaceListener::new,
            PlayerMoveListener::new,
            FlightToggleListener::new,
            GameModeChangeListener::new,
            PlayerDropItemListener::new,
            EntityTargetListener::new,

            PlayerCommandListener::new,
            MotdListener::new,
            ChatListener::new,
            ServerCommandListener::new,
            EntityDeathListener::new,
            WorldLoadListener::new,
            PlayerPortalListener::new,
            BedEnterListener::new,
            BucketEmptyListener::new,
            CraftItemListener::new,

            ChunkUnloadListener::new,
            PluginDisableListener::new,
            PluginEnableListener::new,
            ProjectileHitListener::new,
            PlayerLoginListener::new,
            WorldUnloadListener::new,
            ItemDespawnListener::new,
            ItemMergeListener::new,
            BlockFormListener::new,
            BlockSpreadListener::new,

            BlockIgniteListener::new,
            ExplosionFireListener::new,
            WorldInitListener::new,
            PrepareItemCraftListener::new,
            QuitListener::new,
            BedDestroyerRewards::new,
            RespawnListener::new,
            MiscEventListener::new,
            ExplodeHandler::new,
            EntityInteractListener::new,
            BlockExplodeHandler::new,
            WolfTeleportListener::new,
            SpawnLocationListener::new
        );

        // not on 1.8 and below
        if (ServerVersion.getCurrentHandler().getMinorVersion() >= 9)
            registerAll(MBedwars.instance,
                SwapHandItemsListener::new);

        // not on 1.12 and below
        if (ServerVersion.getCurrentHandler().getMinorVersion() >= 13)
            registerAll(MBedwars.instance,
                PotionInvisibilityListener::new);
    }

    /**
     * Each supplier is called exactly once. A supplier that yields something other than a Listener
     * fails the cast with ClassCastException, which stops the loop while the listeners already
     * registered stay active.
     */
    private static void registerAll(final MBedwars plugin, final Supplier<?>... listeners) {
        for (Supplier<?> listener: listeners)
            Bukkit.getPluginManager().registerEvents((Listener) listener.get(), plugin);
    }
}
