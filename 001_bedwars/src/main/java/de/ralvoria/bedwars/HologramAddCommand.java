/*
 * Spawns a persistent hologram of kind EntityKind.HOLOGRAM_STATS at the player's exact location,
 * driven by the controller type fixed in the constructor. It then reports the world and block
 * coordinates to the player.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HologramAddCommand extends SubCommand2 {

  private final HologramControllerType controllerType;

  public HologramAddCommand(final HologramControllerType controllerType) {
    this.controllerType = controllerType;
  }

  @Override
  public void onFire(final CommandSender sender, final String label, final String[] args) {
    // Player-only, because both the spawn location and the reply depend on the player.
    final Player p = (Player) sender;
    final Location loc = p.getLocation();
    final HologramEntity holo = HologramFactory.spawnWithController(EntityKind.HOLOGRAM_STATS, loc, controllerType);
    holo.setPersistent(true);

    // The reported coordinates are block values. A hologram spawned at X 10.7 is placed at 10.7
    // but shown as X:10.
    MessageBuilder.ofConfig(Message.Holo_Add)
      .setPlaceholder("coord", "W:" + p.getWorld().getName() +
        " X:" + loc.getBlockX() +
        " Y:" + loc.getBlockY() +
        " Z:" + loc.getBlockZ())
      .send(p);
  }

  @Override
  public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args) {
    return Collections.emptyList();
  }
}
