/*
 * Spawns a persistent dealer hologram at the sending player's location in their world and confirms
 * it; the command takes no arguments.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SpawnDealerCommand extends SubCommand2 {

    @Override
    public void onFire(final CommandSender sender, final String label, final String[] args) {
        final Player player = (Player) sender;
        final WorldUtil worldUtil = Registries.worlds.find(player.getWorld().getName()).get();
        final HologramEntity entity = worldUtil.spawnHologram(HologramControllerType.DEALER, player.getLocation());

        // Persistence is set right after spawning, as the arenas GUI command also does for its
        // hologram.
        entity.setPersistent(true);

        MessageBuilder.ofConfig(Message.Spawned_Dealer)
                .send(sender);
    }

    @Nullable
    @Override
    public List<String> onAutocomplete(final CommandSender sender, final String[] args) {
        return Collections.emptyList();
    }
}
