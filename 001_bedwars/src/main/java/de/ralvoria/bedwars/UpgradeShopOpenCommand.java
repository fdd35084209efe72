/*
 * Opens the upgrade shop for the sender or for a named player, using either the default upgrade
 * layout or one looked up by key in Registries.upgradeLayouts. A console sender must name a
 * player. The SubCommand kept from onRegister only builds that usage line. Tab completion offers
 * player names first, then upgrade layout keys.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeShopOpenCause;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UpgradeShopOpenCommand extends SubCommand2 {

  private SubCommand subCommand;

  @Override
  public void onRegister(SubCommand subCommand) {
    super.onRegister(subCommand);

    this.subCommand = subCommand;
  }

  @Override
  public void onFire(final CommandSender cs, final String label, final String[] args) {
    if (args.length == 0 && !(cs instanceof Player)) {
      MessageBuilder.ofConfig(Message.Usage)
        .setPlaceholder("usage", this.subCommand.getFullName(getBukkitLabel(label)) + " <player> [layout name]")
        .send(cs);

      return;
    }

    final Player p;

    // Without arguments the sender opens its own upgrade shop, which is reachable only for players
    // because the console case returned above.
    if (args.length == 0)
      p = (Player) cs;
    else {
      // args[0] is resolved as a player name, and BukkitLookup returns null when no player
      // matches.
      p = BukkitLookup.getPlayerByName(args[0]);

      if (p == null) {
        MessageBuilder.ofConfig(Message.NotFound_Player)
          .setPlaceholder("player", args[0])
          .send(cs);

        return;
      }
    }

    // With zero or one argument the default upgrade layout is used. Otherwise the second argument
    // is the layout key, and extra arguments are ignored.
    if (args.length <= 1) // use default layout
      UpgradeShopOpener.openUpgradeShop(p, UpgradeShopOpenCause.COMMAND);
    else {
      final Optional<Registries.RegistryEntry<UpgradeShopLayout>> res = Registries.upgradeLayouts.find(args[1]);

      // An unknown layout key only sends an error, and no upgrade shop opens.
      if (!res.isPresent())
        MessageBuilder.ofConfig(Message.Unknown_Layout)
          .setPlaceholder("layout", args[1])
          .send(cs);
      else
        UpgradeShopOpener.openUpgradeShopWithLayout(p, res.get().get(), UpgradeShopOpenCause.COMMAND);
    }
  }

  @Override
  public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args) {
    // The first argument completes to player names, the second to registered upgrade layout keys,
    // and later arguments get nothing.
    if (args.length == 0)
      return completePlayers();
    else if (args.length == 1)
      return completePlayers(args[0]);
    else if (args.length == 2)
      return completeFrom(args[1], Registries.upgradeLayouts.getKeys().stream().toArray(String[]::new));
    else
      return Collections.emptyList();
  }
}
