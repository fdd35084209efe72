/*
 * Spawns a persistent upgrade-dealer hologram at the player's position through the world's own
 * spawnHologram and confirms to the sender. Only players can run it, since both the world and the
 * position come from the player.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SpawnUpgradeDealerCommand extends SubCommand2 {

  @Override
  public void onFire(CommandSender sender, String label, String[] args) {
    final Player p = (Player) sender;
    // The registry entry for the player's current world is looked up by name, and that entry is
    // what spawns the hologram.
    final WorldUtil worldUtil = Registries.worlds.find(p.getWorld().getName()).get();
    final HologramEntity holo = worldUtil.spawnHologram(HologramControllerType.UPGRADE_DEALER, p.getLocation());
    holo.setPersistent(true);

    MessageBuilder.ofConfig(Message.Spawned_UpgradeDealer)
      .send(sender);
  }

  @Nullable
  @Override
  public List<String> onAutocomplete(CommandSender sender, String[] args) {
    return Collections.emptyList();
  }
}
