/*
 * Spawns a persistent hologram at the player's location that opens an arenas GUI for a layout. The
 * arguments are a layout id, a display name and an optional condition starting at the first "[".
 * onFire validates the layout, checks the condition's syntax by parsing it once, then spawns the
 * hologram. It gives the controller the layout id, the colour-translated name and the raw
 * condition text before applying the properties.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.exception.ArenaConditionParseException;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SpawnArenasGuiCommand extends SubCommand2 {

    @Override
    public void onFire(final CommandSender sender, final String label, final String[] args) {
        // Both a layout id and at least one word of the name are required.
        if (args.length < 2) {
            MessageBuilder.ofConfig(Message.Usage)
                    .setPlaceholder("usage", label)
                    .send(sender);
            return;
        }

        final Player player = (Player) sender;

        // check layout id
        final ArenaLayout layout = Registries.arenaLayouts.find(args[0]).orElse(null);

        if (layout == null) {
            MessageBuilder.ofConfig(Message.Unknown_Layout)
                    .setPlaceholder("layout", args[0])
                    .send(player);
            return;
        }

        // split off the optional condition
        @Nullable
        String conditionText = null;
        // Rejoining with single spaces lets the name and the condition be cut from one string by
        // character position.
        final String fullStr = String.join(" ", args);
        final int i = fullStr.indexOf("[");

        {
            if (i != -1) {
                // Example: "lay [x]" puts "[" at 4, below 3 + 3 + 2 = 8, so it gets the usage
                // message. "lay Name [x]" puts "[" at 9, which is not below 3 + 4 + 2, so it is
                // accepted. A "[" inside the layout id or the first name word is rejected.
                if (i < args[0].length() + args[1].length() + 2) {
                    MessageBuilder.ofConfig(Message.Usage)
                            .setPlaceholder("usage", label)
                            .send(sender);
                    return;
                }

                // parse condition
                conditionText = fullStr.substring(i);

                try {
                    new ArenaConditionParser()
                            .parse(conditionText);
                } catch (final ArenaConditionParseException e) {
                    MessageBuilder.ofConfig(Message.Error_Occurred_Syntax)
                            .setPlaceholder("message", e.getMessage())
                            .send(player);
                    return;
                }
            }
        }

        // spawn it
        final WorldUtil worldUtil = Registries.worlds.find(player.getWorld().getName()).get();
        final HologramEntity hologramEntity = worldUtil.spawnHologram(HologramControllerType.ARENASGUI_OPENER, player.getLocation());

        final ArenasGuiHologramController controller = (ArenasGuiHologramController) hologramEntity.getController();

        hologramEntity.setPersistent(true);
        controller.setLayoutId(args[0]);
        // Example: "lay My Arena [x]" has "[" at 13, so the name is substring(4, 12), "My Arena".
        // Without a condition the name runs to the end of the string, and the condition text stays
        // null.
        controller.setName(LegacyColor.translate(fullStr.substring(
                args[0].length() + 1,
                i == -1 ? fullStr.length() : i - 1
        )));
        controller.setConditionText(conditionText);
        controller.applyProperties();
        MessageBuilder.ofConfig(Message.Spawned_Dealer).send(sender);
    }

    @Nullable
    @Override
    public List<String> onAutocomplete(final CommandSender sender, final String[] args) {
        // Layout ids are suggested for the first argument only.
        if (args.length == 0)
            return completeLayouts();

        else if (args.length == 1)
            return completeLayouts(args[0]);

        else return Collections.emptyList();
    }
}
