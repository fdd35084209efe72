/*
 * Runs per-player setup tool sessions, each kept in player metadata under SETUP_TOOL_SESSION
 * rather than in a field. activate finds the arena at the player's position, ends any session on
 * another arena, starts a new session and stores it; endSession removes and stops one. The
 * listener and the watchdog exist only while at least one session does: the first session starts
 * them, and removing the last stops them. The listener cancels drops, pickups, damage and hunger
 * loss for session players and forwards interact, inventory and hologram events to the session.
 * Quitting, joining an arena, arena unload, teleporting or standing outside the arena ends a
 * session.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.arena.ArenaUnloadEvent;
import de.ralvoria.bedwars.api.event.player.PlayerInteractHologramEntityEvent;
import de.ralvoria.bedwars.api.event.player.PlayerJoinArenaEvent;
import de.ralvoria.bedwars.api.event.player.SpectatorJoinArenaEvent;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;

public class SetupToolManager {

    private final MBedwars plugin;
    private final SetupToolListener listener = new SetupToolListener();
    private final SessionWatchdog watchdog = new SessionWatchdog();

    /**
     * The plugin instance is needed to register the listener with Bukkit.
     */
    public SetupToolManager() {
        this.plugin = MBedwars.instance;
    }

    /**
     * getSession, getAllSessions and isActive all read the same metadata store, so a session
     * counts as active exactly while its metadata entry exists.
     */
    @Nullable
    private SetupToolSession getSession(Player player) {
        return ServiceRegistry.playerMetadata.get(player, PlayerAction.MetadataKey.SETUP_TOOL_SESSION);
    }

    private Collection<SetupToolSession> getAllSessions() {
        return ServiceRegistry.playerMetadata.getValuesOf(PlayerAction.MetadataKey.SETUP_TOOL_SESSION);
    }

    private boolean isActive(Player player) {
        return ServiceRegistry.playerMetadata.has(player, PlayerAction.MetadataKey.SETUP_TOOL_SESSION);
    }

    public void activate(Player player) {
        final Arena2 arena = ServiceRegistry.arenaManager.getArenaAt(player.getLocation());

        if (arena == null) {
            player.spigot().sendMessage(buildClickableMessage(Message.SetupTool_NotInsideArena, player, "/bw arena setupgui"));
            SoundEffects.SETUPGUI_FAILURE.play(player);
            return;
        }

        // Calling activate again inside the same arena returns without change. A session on a
        // different arena is ended first, with its deactivation message, which may briefly stop
        // the watchdog and listener before they are restarted below.
        SetupToolSession session = getSession(player);

        if (session != null) {
            if (session.getArena() == arena)
                return;
            else
                deactivate(player);
        }

        session = new SetupToolSession(this, player, arena);

        // This must be read before the new session is stored below; once stored, the collection
        // would never be empty and the watchdog and listener would not start.
        final boolean firstLaunch = getAllSessions().isEmpty();
        // start throws IllegalStateException if the player is offline or the session is running;
        // the session is then never stored.
        session.start();

        ServiceRegistry.playerMetadata.set(player, PlayerAction.MetadataKey.SETUP_TOOL_SESSION, session);

        if (firstLaunch) {
            this.watchdog.start();
            this.listener.registerListeners();
        }

        MessageBuilder.ofConfig(Message.SetupTool_Activated)
            .setPlaceholder("arena", arena.getName())
            .send(player);

        SoundEffects.SETUPTOOL_ACTIVATE.play(player);
    }

    public void deactivate(Player player) {
        endSession(player, Message.SetupTool_Deactivated);
    }

    private void endSession(Player player, Message message) {
        // remove hands back the stored session, so a player without one gets a null and nothing
        // happens; handlers can therefore call deactivate without checking first.
        final SetupToolSession session = ServiceRegistry.playerMetadata.remove(player, PlayerAction.MetadataKey.SETUP_TOOL_SESSION);

        if (session == null)
            return;

        session.stop();

        // The session was already removed above, so an empty collection means this was the last
        // one.
        if (getAllSessions().isEmpty()) {
            this.watchdog.stop();
            this.listener.unregisterListeners();
        }

        // The clickable part of the message suggests reopening the setup GUI for the arena just
        // left.
        player.spigot().sendMessage(buildClickableMessage(message, player, "/bw arena setupgui " + session.getArena().getName()));
        SoundEffects.SETUPTOOL_DEACTIVATE.play(player);
    }

    private boolean isInsideArena(Player player, Arena2 arena) {
        return arena.isInside(player.getLocation());
    }

    /**
     * Builds an insertion-ordered map of four readiness checks for a team: bed location set, spawn
     * point set, any drop spawner near the team, and any dealer hologram near the team.
     * TeamSelectTool relies on this order for its lore lines and counts the true values for its
     * status skull.
     */
    Map<Message, Boolean> getTeamStatus(final Arena2 arena, final Team team) {
        return new LinkedHashMap<Message, Boolean>() {{
            final World world = arena.getWorld();

            this.put(Message.SetupTool_TeamComponent_Bed, arena.getTeamManager().getBedLocation(team) != null);
            this.put(Message.SetupTool_TeamComponent_SpawnPoint, arena.getTeamManager().getTeamSpawn(team) != null);

            boolean hasSpawner = false;

            for (final DropSpawner spawner : arena.getDropSpawners()) {
                if (arena.isNearTeam(spawner.getLocation(), team)) {
                    hasSpawner = true;
                    break;
                }
            }

            this.put(Message.SetupGUI_Category_Spawners, hasSpawner);

            boolean hasDealer = false;

            // With no loaded world, the dealer check stays false.
            if (world != null) {
                outer:
                for (final HologramEntity hologram : WorldUtil.get(world).getHolograms()) {
                    final HologramControllerType controllerType = hologram.getControllerType();

                    // Only DEALER and UPGRADE_DEALER holograms count as dealers.
                    if (controllerType != HologramControllerType.DEALER && controllerType != HologramControllerType.UPGRADE_DEALER)
                        continue;

                    if (arena.isNearTeam(new XYZ(hologram.getLocation()), team)) {
                        hasDealer = true;
                        break outer;
                    }
                }
            }

            this.put(Message.SetupTool_Type_Dealer, hasDealer);
        }};
    }

    /**
     * Makes the first gold-bold region of the configured message clickable. The region starts at
     * the "§6§l" marker and ends at the next "§" after its four characters. Example: "Use
     * §6§l/bw§7 now" gives regionStart 4, the search starting at 8 finds "§7" at 11, and "§6§l/bw"
     * becomes clickable. Without a marker or a closing colour code, the text is returned with no
     * click action.
     */
    BaseComponent[] buildClickableMessage(Message message, Player player, String command) {
        final String messageText = MessageBuilder.ofConfig(message).done(player);

        final int regionStart = messageText.indexOf("§6§l");

        if (regionStart == -1)
            return TextComponent.fromLegacyText(messageText);

        final int regionEnd = messageText.indexOf("§", regionStart + 4);

        if (regionEnd == -1)
            return TextComponent.fromLegacyText(messageText);

        final List<BaseComponent> comps = new ArrayList<>();

        final String hoverText = MessageBuilder.ofConfig(Message.Click).done(player);
        // The region suggests the command, and hovering shows the configured Click text.
        final TextComponent compRegion = new TextComponent(TextComponent.fromLegacyText(messageText.substring(regionStart, regionEnd)));

        compRegion.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command));
        compRegion.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(hoverText)));

        // The prefix, the clickable region and the suffix are converted separately and joined in
        // order.
        comps.addAll(Arrays.asList(TextComponent.fromLegacyText(messageText.substring(0, regionStart))));
        comps.add(compRegion);
        comps.addAll(Arrays.asList(TextComponent.fromLegacyText(messageText.substring(regionEnd))));

        return comps.toArray(new BaseComponent[0]);
    }

    /**
     * Registered only while sessions exist, so every handler starts by looking up the event
     * player's session.
     */
    class SetupToolListener implements Listener {

        private SetupToolListener() {}

        public void registerListeners() {
            Bukkit.getPluginManager().registerEvents(this, SetupToolManager.this.plugin);
        }

        public void unregisterListeners() {
            HandlerList.unregisterAll(this);
        }

        // stop setup mode when player quits game
        @EventHandler(priority = EventPriority.LOWEST)
        public void onPlayerQuit(PlayerQuitEvent event) {
            // LOWEST priority makes this run before other handlers of the quit event.
            deactivate(event.getPlayer());
        }

        @EventHandler
        public void onArenaUnload(ArenaUnloadEvent event) {
            // Iterates over a copy because deactivate removes entries from the metadata store. The
            // last removal also unregisters this listener.
            for (SetupToolSession session : new ArrayList<>(getAllSessions())) {
                // The session holds the native arena, so the event's wrapper arena is unwrapped
                // before the identity comparison.
                if (session.getArena() != event.getArena().getNative())
                    continue;

                deactivate(session.getPlayer());
            }
        }

        @EventHandler
        public void onPlayerTeleport(PlayerTeleportEvent event) {
            final Player player = event.getPlayer();
            final SetupToolSession session = getSession(player);

            if (session == null)
                return;

            // deactivate
            if (!isInsideArena(player, session.getArena()))
                deactivate(player);
        }

        // deactivate the setup tool once player joins an arena
        @EventHandler
        public void onPlayerJoinArena(PlayerJoinArenaEvent event) {
            // Joining an arena as a player ends the setup session.
            final Player player = event.getPlayer();

            if (getSession(player) == null)
                return;

            deactivate(player);
        }

        // same as normal players
        @EventHandler
        public void onSpectatorJoinArena(SpectatorJoinArenaEvent event) {
            final Player player = event.getPlayer();

            if (getSession(player) == null)
                return;

            deactivate(player);
        }

        @EventHandler
        public void onPlayerInteract(PlayerInteractEvent event) {
            // Session players' interactions are always cancelled, so tool items are not used
            // normally. The held item's own listener then decides what to do.
            final SetupToolSession session = getSession(event.getPlayer());

            if (session == null)
                return;

            event.setCancelled(true);

            session.onPlayerInteract(event);
        }

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            // Every inventory click by a session player is cancelled before being passed to the
            // session, including clicks in GUIs the tools open.
            final SetupToolSession session = getSession((Player) event.getWhoClicked());

            if (session == null)
                return;

            event.setCancelled(true);

            session.onInventoryClick(event);
        }

        @EventHandler
        public void onPlayerDropItem(PlayerDropItemEvent event) {
            if (!isActive(event.getPlayer()))
                return;

            event.setCancelled(true);
        }

        @EventHandler
        public void onPlayerPickupItem(PlayerPickupItemEvent event) {
            if (!isActive(event.getPlayer()))
                return;

            event.setCancelled(true);
        }

        // disable damage for in-setup mode players
        @EventHandler
        public void onEntityDamage(EntityDamageEvent event) {
            // Only player damage is cancelled; other entities are unaffected.
            if (event.getEntityType() == EntityType.PLAYER) {
                final Player player = ((Player) event.getEntity());

                if (!isActive(player))
                    return;

                event.setCancelled(true);
            }
        }

        @EventHandler
        public void onFoodLevelChange(FoodLevelChangeEvent event) {
            final Player player = (Player) event.getEntity();

            // A rise in food level is allowed through. Only drops or unchanged values are
            // cancelled: for example 20 to 19 is cancelled, and 18 to 20 passes.
            if (event.getFoodLevel() > player.getFoodLevel())
                return;

            if (!isActive(player))
                return;

            event.setCancelled(true);
        }

        @EventHandler
        public void onPlayerInteractHologram(PlayerInteractHologramEntityEvent event) {
            // Hologram interactions are forwarded to the session but not cancelled.
            final SetupToolSession session = getSession(event.getPlayer());

            if (session == null)
                return;

            session.onHologramInteract(event);
        }
    }

    /**
     * Runs every 10 ticks while sessions exist and ends sessions whose players are outside their
     * arena.
     */
    class SessionWatchdog implements Runnable {

        private BukkitTask task;

        private SessionWatchdog() {}

        @Override
        public void run() {
            // At most one session is ended per run. deactivate changes the collection being
            // iterated and may stop this watchdog, so the loop returns at once. Other stray
            // sessions are ended on later runs.
            for (SetupToolSession session : getAllSessions()) {
                if (isInsideArena(session.getPlayer(), session.getArena()))
                    continue;

                deactivate(session.getPlayer());
                return;
            }
        }

        public void start() {
            // Starts after 10 ticks and then repeats every 10 ticks.
            this.task = Bukkit.getScheduler().runTaskTimer(
                MBedwars.instance,
                      this,
                      10L,
                      10L);
        }

        /**
         * Called only from endSession after start has assigned the task. Clearing the field lets
         * the next start store a fresh task.
         */
        public void stop() {
            this.task.cancel();
            this.task = null;
        }
    }
}
