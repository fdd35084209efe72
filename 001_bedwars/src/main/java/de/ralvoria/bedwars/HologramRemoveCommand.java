/*
 * Removes one hologram of the configured controller type in the sender's current world. The
 * position is either the player's own block or X Y Z given as arguments. removeHologramAt stops at
 * the first match and reports either the removed coordinate or a not-found message. Tab completion
 * suggests existing hologram coordinates one axis at a time.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HologramRemoveCommand extends SubCommand2 {

  private final HologramControllerType controllerType;

  public HologramRemoveCommand(final HologramControllerType controllerType) {
    this.controllerType = controllerType;
  }

  @Override
  public void onFire(final CommandSender sender, final String label, final String[] args) {
    // With no arguments, the player's current block is the target. One or two arguments only print
    // the usage. Arguments beyond the third are ignored.
    if (args == null || args.length == 0) {
      final Location loc = ((Player) sender).getLocation();

      removeHologramAt(sender, loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    } else if (args.length < 3)
      MessageBuilder.ofConfig(Message.Usage)
        .setPlaceholder("usage", label)
        .send(sender);
    else {
      // check args
      for (int i = 0; i < 3; i++)
        if (!NumberUtil.isInt(args[i])) {
          // Every one of the three values must be an integer. The first one that is not is named
          // in the error, and nothing is removed.
          MessageBuilder.ofConfig(Message.Number_NotOne)
            .setPlaceholder("number", args[i])
            .send(sender);

          return;
        }

      // remove
      removeHologramAt(sender, Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
    }
  }

  /**
   * Matches on block coordinates, which are floored. A hologram standing at 10.7, 64.2, -3.5
   * matches x=10, y=64, z=-4.
   */
  private void removeHologramAt(final CommandSender sender, final int x, final int y, final int z) {
    final Player p = (Player) sender;
    final WorldUtil worldUtil = Registries.worlds.find(p.getWorld().getName()).get();

    for (final HologramEntity holo : worldUtil.getHolograms()) {
      final Location loc = holo.getLocation();
      if (holo.getControllerType() == this.controllerType && loc.getBlockX() == x && loc.getBlockY() == y && loc.getBlockZ() == z) {
        holo.remove();

        MessageBuilder.ofConfig(Message.Holo_Remove)
          .setPlaceholder("coord", "W:" + worldUtil.asBukkit().getName() + " X" + x + " Y:" + y + " Z:" + z)
          .send(sender);

        // Returning here means only the first matching hologram is removed, even if several share
        // that block.
        return;
      }
    }

    MessageBuilder.ofConfig(Message.Holo_RemoveNotFound)
      .setPlaceholder("world", worldUtil.asBukkit().getName())
      .send(sender);
  }

  @Override
  public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args) {
    if (!(sender instanceof Player) || args.length > 3)
      return Collections.emptyList();

    final Player p = (Player) sender;
    final WorldUtil worldUtil = Registries.worlds.find(p.getWorld().getName()).get();
    final String[] arr = worldUtil.getHolograms()
      .stream()
      .filter(it -> it.getControllerType() == HologramControllerType.STATS_HOLO) // suggestions only cover stats holograms
      .filter(it -> {
        // The axes already typed narrow the candidates. With args ["12", ""], only holograms whose
        // block X is 12 remain, and their Y values are offered.
        if (args.length <= 1)
          return true;
        else if (args.length == 2)
          return it.getLocation().getBlockX() == Integer.parseInt(args[0]);
        else if (args.length == 3)
          return it.getLocation().getBlockX() == Integer.parseInt(args[0]) && it.getLocation().getBlockY() == Integer.parseInt(args[1]);
        else
          return false;
      })
      .map(it -> {
        // Each remaining hologram is turned into the value of the axis being typed: X for the
        // first argument, Y for the second, Z for the third.
        if (args.length <= 1)
          return "" + it.getLocation().getBlockX();
        else if (args.length == 2)
          return "" + it.getLocation().getBlockY();
        else if (args.length == 3)
          return "" + it.getLocation().getBlockZ();
        else
          return null;
      })
      .toArray(String[]::new);

    // When there are no arguments, every X value is returned unfiltered. Otherwise the partial
    // last argument is completed against the collected values.
    if (args.length >= 1)
      return completeFrom(args[args.length - 1], arr);
    else
      return Arrays.asList(arr);
  }
}
