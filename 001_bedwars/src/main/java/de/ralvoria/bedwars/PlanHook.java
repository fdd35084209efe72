/*
 * Feeds MBedwars player data into the Plan analytics plugin. enable checks a required Plan
 * capability, registers this listener, registers a PlanDataExtension and keeps the returned
 * Caller, then validates the extension's annotations. Local and remote join, quit and status
 * events then ask that Caller to refresh the affected players, which makes Plan call the
 * extension's provider methods again. Those providers look the player up through RemoteAPI, and
 * the stat-based ones block on an asynchronous stats load. onDisable unregisters the listener and,
 * if one was created, the extension.
 */
package de.ralvoria.bedwars;

import com.djrapitops.plan.capability.CapabilityService;
import com.djrapitops.plan.component.Component;
import com.djrapitops.plan.component.ComponentService;
import com.djrapitops.plan.extension.CallEvents;
import com.djrapitops.plan.extension.Caller;
import com.djrapitops.plan.extension.DataExtension;
import com.djrapitops.plan.extension.ExtensionService;
import com.djrapitops.plan.extension.FormatType;
import com.djrapitops.plan.extension.annotation.ComponentProvider;
import com.djrapitops.plan.extension.annotation.NumberProvider;
import com.djrapitops.plan.extension.annotation.PluginInfo;
import com.djrapitops.plan.extension.annotation.StringProvider;
import com.djrapitops.plan.extension.extractor.ExtensionExtractor;
import com.djrapitops.plan.extension.icon.Color;
import com.djrapitops.plan.extension.icon.Family;

import de.ralvoria.bedwars.api.event.arena.ArenaStatusChangeEvent;
import de.ralvoria.bedwars.api.event.player.PlayerJoinArenaEvent;
import de.ralvoria.bedwars.api.event.player.PlayerQuitArenaEvent;
import de.ralvoria.bedwars.api.event.player.SpectatorJoinArenaEvent;
import de.ralvoria.bedwars.api.event.player.SpectatorQuitArenaEvent;
import de.ralvoria.bedwars.api.event.remote.RemoteArenaPropertiesChangeEvent;
import de.ralvoria.bedwars.api.event.remote.RemotePlayerJoinArenaEvent;
import de.ralvoria.bedwars.api.event.remote.RemotePlayerJoinServerEvent;
import de.ralvoria.bedwars.api.event.remote.RemotePlayerQuitArenaEvent;
import de.ralvoria.bedwars.api.event.remote.RemotePlayerQuitServerEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerStatSet;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.remote.RemotePlayer;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class PlanHook extends PluginHookBase implements Listener {

  /**
   * Created just before registration, so it stays null only if enable returns at the capability
   * check. onDisable uses that null to skip unregistering.
   */
  private PlanDataExtension extension;
  /**
   * Handle for manual refreshes. Every handler checks it for null because the listener is
   * registered before it is assigned, and it stays null if registration throws.
   */
  private Caller caller;

  @Override
  public HookType getType() {
    return HookType.Plan;
  }

  @Override
  public void enable(Plugin plugin) {
    final CapabilityService capaService = CapabilityService.getInstance();

    // Each required capability must be present. The first missing one is logged and enable returns
    // before anything is registered, so the hook stays inert.
    for (String capa : new String[]{
      "DATA_EXTENSION_VALUES"
    }) {
      if (!capaService.hasCapability(capa)) {
        Logger.error("Plan is missing capability " + capa + ", MBedwars integration has been disabled.");
        return;
      }
    }

    // try creating the extension
    try {
      // Registered before the Caller exists, so events arriving in between see a null caller and
      // do nothing.
      Bukkit.getServer().getPluginManager().registerEvents(this, MBedwars.instance); // start updating

      extension = new PlanDataExtension();
      // Any exception thrown while registering, including from get() on the result, is logged and
      // rethrown, so enabling the hook fails.
      caller = ExtensionService.getInstance().register(extension).get();
    } catch (Exception e) {
      Logger.error("Failed to hook into Plan, data extensions has an implementation error (likely not caused by MBedwars)");
      throw new RuntimeException(e);
    }

    // Runs after registration. An annotation problem is logged and rethrown as a RuntimeException.
    try {
      // this will crash if something has been done wrong with the data extensions
      new ExtensionExtractor(extension).validateAnnotations();
    } catch (Exception e) {
      Logger.error("Failed to hook into Plan, it seems like as if MBedwars isn't implementing something correctly");
      throw new RuntimeException(e);
    }
  }

  @Override
  public void onDisable() {
    // The listener is removed even when enable stopped early, since unregistering an unregistered
    // listener has no effect.
    HandlerList.unregisterAll(this);
    if (extension == null) return;
    ExtensionService.getInstance().unregister(extension);
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onPlayerJoinArena(PlayerJoinArenaEvent event) {
    // Joins that report issues are not refreshed, so only joins without issues update Plan.
    if (event.hasIssues())
      return;

    final Player player = event.getPlayer();
    // Refreshes this player's Plan data under the name from BukkitLookup.getRealName, so Plan
    // calls the providers again for this UUID.
    if (caller != null) caller.updatePlayerData(player.getUniqueId(), BukkitLookup.getRealName(player));
  }

  @EventHandler
  public void onPlayerQuitArena(PlayerQuitArenaEvent event) {
    final Player player = event.getPlayer();
    if (caller != null) caller.updatePlayerData(player.getUniqueId(), BukkitLookup.getRealName(player));
  }

  /**
   * Runs last, and cancelled spectator joins are skipped.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onSpectatorJoinArena(SpectatorJoinArenaEvent event) {
    final Player player = event.getPlayer();
    if (caller != null) caller.updatePlayerData(player.getUniqueId(), BukkitLookup.getRealName(player));
  }

  @EventHandler
  public void onSpectatorQuitArena(SpectatorQuitArenaEvent event) {
    final Player player = event.getPlayer();
    if (caller != null) caller.updatePlayerData(player.getUniqueId(), BukkitLookup.getRealName(player));
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onArenaStatusChange(final ArenaStatusChangeEvent event) {
    if (caller == null) return;

    // A status change alters the Arena Status text of every player in the arena, so all of them
    // are refreshed and not just one.
    for (Player player : event.getArena().getPlayers())
      caller.updatePlayerData(player.getUniqueId(), BukkitLookup.getRealName(player));
  }

  @EventHandler
  public void onRemotePlayerJoinArena(RemotePlayerJoinArenaEvent event) {
    final RemotePlayer player = event.getPlayer();
    // Remote events carry a RemotePlayer, so the name comes from getName instead of BukkitLookup.
    if (caller != null) caller.updatePlayerData(player.getUniqueId(), player.getName());
  }

  @EventHandler
  public void onRemotePlayerQuitArena(RemotePlayerQuitArenaEvent event) {
    final RemotePlayer player = event.getPlayer();
    if (caller != null) caller.updatePlayerData(player.getUniqueId(), player.getName());
  }

  @EventHandler
  public void onRemotePlayerJoinServer(RemotePlayerJoinServerEvent event) {
    final RemotePlayer player = event.getPlayer();
    if (caller != null) caller.updatePlayerData(player.getUniqueId(), player.getName());
  }

  @EventHandler
  public void onRemotePlayerQuitServer(RemotePlayerQuitServerEvent event) {
    final RemotePlayer player = event.getPlayer();
    if (caller != null) caller.updatePlayerData(player.getUniqueId(), player.getName());
  }

  @EventHandler
  public void onRemoteArenaPropertiesChange(RemoteArenaPropertiesChangeEvent event) {
    if (caller == null) return;

    // Only changes that include STATUS refresh the arena's remote players; other property changes
    // are ignored.
    if (event.getProperties().contains(RemoteArenaPropertiesChangeEvent.Property.STATUS)) {
      for (RemotePlayer player : event.getArena().getRemotePlayers())
        caller.updatePlayerData(player.getUniqueId(), player.getName());
    }
  }

  @PluginInfo(
    name = "MBedwars",
    iconName = "bed",
    iconFamily = Family.SOLID,
    color = Color.LIGHT_BLUE
  )
  @Annotations.ExtensionMarker
  static class PlanDataExtension implements DataExtension, Listener {

    /**
     * Private, so only the enclosing PlanHook creates the extension.
     */
    private PlanDataExtension() {}

    @Override
    public CallEvents[] callExtensionMethodsOn() {
      return new CallEvents[]{
        CallEvents.MANUAL,
        CallEvents.PLAYER_JOIN,
        CallEvents.PLAYER_LEAVE
      };
    }

    @StringProvider(
      text = "Activity",
      description = "What the player is currently doing (Offline, Not Playing, In-Game, Spectating)",
      priority = 5,
      iconName = "person-walking",
      iconFamily = Family.SOLID,
      iconColor = Color.LIGHT_BLUE
    )
    public String activity(UUID uuid) {
      // A null result means the player is not online anywhere the RemoteAPI knows of. Playing is
      // checked before spectating, so the first matching state wins.
      final RemotePlayer player = RemoteAPI.get().getOnlinePlayer(uuid);

      if (player == null)
        return "Offline";
      if (player.isPlaying())
        return "In-Game";
      if (player.isSpectating())
        return "Spectating";

      return "Not Playing";
    }

    @ComponentProvider(
      text = "Arena",
      description = "The name of the arena the player is currently in",
      priority = 4,
      iconName = "location-dot",
      iconFamily = Family.SOLID,
      iconColor = Color.LIGHT_BLUE
    )
    public Component arenaName(UUID uuid) {
      final RemotePlayer player = RemoteAPI.get().getOnlinePlayer(uuid);
      // Offline players and players outside an arena get an empty component instead of null.
      if (player == null) return ComponentService.getInstance().fromLegacy("");

      final RemoteArena arena = player.getArena();
      if (arena == null) return ComponentService.getInstance().fromLegacy("");

      final StringBuilder builder = new StringBuilder(arena.getDisplayName());

      // The real name is appended only when it differs. For example, display "Castle" with real
      // name "castle2" becomes "Castle§r (castle2)", where the reset stops the display name's
      // colors from spilling over.
      if (!arena.getRealName().equals(arena.getDisplayName()))
        builder.append(ChatColor.RESET).append(" (").append(arena.getRealName()).append(")");

      return ComponentService.getInstance().fromBungeeLegacy(builder.toString());
    }

    @StringProvider(
      text = "Arena Status",
      description = "The status of the arena the player is currently in",
      priority = 3,
      iconName = "gauge-simple-high",
      iconFamily = Family.SOLID,
      iconColor = Color.LIGHT_BLUE
    )
    public String arenaStatus(UUID uuid) {
      final RemotePlayer player = RemoteAPI.get().getOnlinePlayer(uuid);
      if (player == null) return "";

      final RemoteArena arena = player.getArena();
      if (arena == null) return "";

      final StringBuilder builder = new StringBuilder();
      // Builds the stripped sign name with the player count. For example, a sign name "Lobby" with
      // 3 of 8 players gives "Lobby (3 / 8)".
      builder.append(ChatColor.stripColor(arena.getStatus().getSignName())).append(" (")
        .append(arena.getPlayersCount()).append(" / ").append(arena.getMaxPlayers())
        .append(")");

      return builder.toString();
    }

    @StringProvider(
      text = "Server",
      description = "The name of the server the player is currently in",
      priority = 2,
      iconName = "server",
      iconFamily = Family.SOLID,
      iconColor = Color.LIGHT_BLUE
    )
    public String serverName(UUID uuid) {
      final RemotePlayer player = RemoteAPI.get().getOnlinePlayer(uuid);
      if (player == null) return "";

      // Reports the server's Bungee channel name; offline players get an empty string.
      return player.getServer().getBungeeChannelName();
    }

    @NumberProvider(
      text = "Play Time",
      description = "The amount of time a player has spent in matches",
      priority = 1,
      iconName = "clock",
      iconFamily = Family.SOLID,
      iconColor = Color.BLUE_GREY,
      format = FormatType.TIME_MILLISECONDS
    )
    public long playTime(UUID uuid) {
      // Blocks the calling thread until the asynchronous stats load completes.
      final PlayerStats2 stats = getStats(uuid);

      // The play time stat is returned as a long in milliseconds, matching the TIME_MILLISECONDS
      // format declared above.
      return DefaultPlayerStatSet.PLAY_TIME.getValue(stats).longValue();
    }

    @StringProvider(
      text = "Rank",
      description = "The rank of the player according to your \"ranking-sortation\" configuration",
      priority = 0,
      iconName = "ranking-star",
      iconFamily = Family.SOLID,
      iconColor = Color.BLUE_GREY
    )
    public String rank(UUID uuid) {
      final PlayerStats2 stats = getStats(uuid);

      // Prefixes the displayed rank with "#", so a displayed value of 12 shows as "#12".
      return "#" + DefaultPlayerStatSet.RANK.getDisplayedValue(stats);
    }

    /**
     * Turns a callback-style call into a blocking one. It hands the consumer a callback that
     * stores the result and releases a one-count latch, then waits on that latch and returns the
     * stored value.
     */
    private <T> T await(Consumer<Consumer<T>> consumer) {
      final CountDownLatch latch = new CountDownLatch(1);
      final AtomicReference<T> result = new AtomicReference<>();

      // If the callback runs synchronously inside accept, the latch is already at zero and the
      // wait below returns at once.
      consumer.accept(cbResult -> {
        result.set(cbResult);
        latch.countDown();
      });

      try {
        // Waits with no timeout, so the thread keeps waiting until the callback fires.
        latch.await();
      } catch (InterruptedException e) {
        // Interruption is rethrown unchecked, so the provider call fails instead of returning
        // null.
        throw new RuntimeException(e);
      }

      return result.get();
    }

    private PlayerStats2 getStats(UUID uuid) {
      // Wraps PlayerStats2.loadAsync so the providers can read stats synchronously.
      return await(cb -> PlayerStats2.loadAsync(uuid, cb));
    }
  }
}
