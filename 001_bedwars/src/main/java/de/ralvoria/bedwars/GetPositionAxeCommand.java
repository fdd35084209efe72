/*
 * Gives the player a wooden axe renamed to ConfigUtil.POSITION_AXE_NAME and sends the configured
 * confirmation message. It takes no arguments and offers no tab completions.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class GetPositionAxeCommand extends SubCommand2 {

  @Override
  public void onFire(CommandSender sender, String label, String[] args) {
    // The sender is cast without a check, so the command only works when a player runs it.
    final Player p = (Player) sender;

    // give axe
    BukkitLookup.giveItems(p, ItemUtils.setDisplayName(
      ItemFactory.create(MaterialMapping.WOODEN_AXE),
      ConfigUtil.POSITION_AXE_NAME));

    // send message
    MessageBuilder.ofConfig(Message.GetPositionAxe)
      .send(p);
  }

  @Override
  public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args) {
    return Collections.emptyList();
  }
}
