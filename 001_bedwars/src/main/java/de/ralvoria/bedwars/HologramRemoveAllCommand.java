/*
 * Removes every hologram of the configured controller type in the sender's current world. It then
 * reports how many were removed and in which world. The world comes from the player's position, so
 * only players can run it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HologramRemoveAllCommand extends SubCommand2 {

  private final HologramControllerType controllerType;

  public HologramRemoveAllCommand(final HologramControllerType controllerType) {
    this.controllerType = controllerType;
  }

  @Override
  public void onFire(final CommandSender sender, final String label, final String[] args) {
    final Player p = (Player) sender;
    final WorldUtil worldUtil = Registries.worlds.find(p.getWorld().getName()).get();
    // Starts at zero, so if nothing matches the message still goes out with amount 0.
    int amount = 0;

    for (final HologramEntity holo : worldUtil.getHolograms()) {
      // Holograms of other controller types are left alone and not counted.
      if (holo.getControllerType() != this.controllerType)
        continue;

      holo.remove();
      amount += 1;
    }

    MessageBuilder.ofConfig(Message.Holo_RemoveAll)
      .setPlaceholder("amount", amount)
      .setPlaceholder("world", worldUtil.asBukkit().getName())
      .send(sender);
  }

  @Override
  public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args) {
    return Collections.emptyList();
  }
}
