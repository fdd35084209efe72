/*
 * Lists the block coordinates of every hologram with the configured controller type in one world.
 * With no argument, the world is the sender's own world. The SubCommand kept from onRegister is
 * used only to build the usage line. getContentAmount counts the same holograms in the player's
 * current world.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HologramListCommand extends SubCommand2 {

  private final HologramControllerType controllerType;
  /**
   * Set by onRegister, so onFire relies on registration having happened first.
   */
  private SubCommand subCommand;

  public HologramListCommand(final HologramControllerType controllerType) {
    this.controllerType = controllerType;
  }

  @Override
  public void onRegister(SubCommand subCommand) {
    this.subCommand = subCommand;
  }

  @Override
  public void onFire(final CommandSender sender, final String label, final String[] args) {
    // A console sender has no world of its own, so it must name one.
    if (!(sender instanceof Player) && args.length == 0) {
      MessageBuilder.ofConfig(Message.Usage)
        .setPlaceholder("usage", this.subCommand.getFullName(getBukkitLabel(label)) + " <world>")
        .send(sender);

      return;
    }

    // Only args[0] is read and any later arguments are ignored. Bukkit.getWorld returns null for
    // an unknown name, which is handled just below.
    final World world = args.length >= 1 ? Bukkit.getWorld(args[0]) : ((Player) sender).getWorld();
    if (world == null) {
      MessageBuilder.ofConfig(Message.Unknown_World)
        .setPlaceholder("world", args[0])
        .send(sender);

      return;
    }

    final WorldUtil w = Registries.worlds.find(world.getName()).get();
    final String[] arr = w.getHolograms()
      .stream()
      .filter(it -> it.getControllerType() == this.controllerType)
      .map(it -> {
        final Location loc = it.getLocation();
        return ChatColor.BOLD + "[" + ChatColor.YELLOW + "W:" + loc.getBlockX() +
          " Y:" + loc.getBlockY() +
          " Z:" + loc.getBlockZ() +
          ChatColor.BOLD + "]";
      })
      .toArray(String[]::new);

    // When nothing matches, the list placeholder gets the configured None text, resolved for this
    // sender and colored red, instead of an empty string.
    if (arr.length == 0)
      MessageBuilder.ofConfig(Message.Holo_List)
        .setPlaceholder("world", world.getName())
        .setPlaceholder("holos", ChatColor.RED + MessageBuilder.ofConfig(Message.None).done(sender))
        .send(sender);
    else
      MessageBuilder.ofConfig(Message.Holo_List)
        .setPlaceholder("world", world.getName())
        .setPlaceholder("holos", String.join(", ", arr))
        .send(sender);
  }

  @Override
  public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args) {
    // Only the first argument, the world name, gets completions.
    if (args.length == 0)
      return completeWorlds();
    else if (args.length == 1)
      return completeWorlds(args[0]);
    else
      return Collections.emptyList();
  }

  @Override
  public Integer getContentAmount(CommandSender sender) {
    // Returns null for non-players, because the count is taken from the sender's current world.
    if (!(sender instanceof Player))
      return null;

    final WorldUtil w = Registries.worlds.find(((Player) sender).getWorld().getName()).get();
    return (int) w.getHolograms().stream().filter(it -> it.getControllerType() == this.controllerType).count();
  }
}
