/*
 * Opens a one-row chest GUI that lists each enabled achievement. Earned achievements use one
 * configured item and text list, and unearned ones use another. The player's achievement data is
 * loaded first. The first callback of runAsync builds the GUI, and the second takes the result,
 * fires a PlayerOpenUIEvent and opens the GUI unless a listener cancelled it. onFire passes the
 * sender, cast to Player, straight to openAchievements.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerOpenUIEvent;
import de.ralvoria.bedwars.api.player.PlayerAchievement;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AchievementsCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		AchievementsCommand.openAchievements((Player) sender);
	}
	
	@Override
	public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args){
		return Collections.emptyList();
	}
	
	public static void openAchievements(Player player){
		PlayerAchievements.loadAndAcquire(
				player.getUniqueId(),
				(playerAchievements) -> ServiceRegistry.asyncTaskRunner.runAsync(
						() -> {
							// The title is the configured achievements-title message, resolved for
							// this player.
							final ChestGUI gui = new ChestGUI(1, MessageBuilder.ofConfig(Message.GUI_Achievements_Title).done(player));
							
							for(PlayerAchievement achievement : Registries.achievements.getValues()){
								if(!achievement.isEnabled())
									continue;
								
								// A null earn date means the player has not earned the
								// achievement, and that single test picks both the item and the
								// text list below.
								final OffsetDateTime earnDate = playerAchievements.getEarnDate(achievement);
								final boolean earned = earnDate != null;
								// The configured item is cloned so that setting name and lore here
								// leaves the shared config item untouched for the other entries.
								final ItemStack item = (earned
										? Config2.gui_achievements_material_earned
										: Config2.gui_achievements_material_unearned)
										.clone();
								final List<String> lores = earned
										? Config2.gui_achievements_text_earned
										: Config2.gui_achievements_text_unearned;
								
								final String title = achievement.getName(player);
								final String description = achievement.getDescription(player);
								// An unearned achievement gets an empty string, so its earn-date
								// placeholder renders as nothing.
								final String earnDateStr = earned
										? NumberFormatter.formatTime(earnDate)
										: "";

								// Each configured line has the name, description and earn-date
								// placeholders filled in for this player and is prefixed with
								// white, which acts as its base colour.
								final UnaryOperator<String> formatText = (key) -> ChatColor.WHITE + MessageBuilder.ofString(key)
										.setPlaceholder("name", title)
										.setPlaceholder("description", description)
										.setPlaceholder("earn-date", earnDateStr)
										.done(player);
								
								// The first configured line becomes the display name and any
								// further lines become the lore. For example, a three-line list
								// gives a name plus two lore lines. With an empty list the item
								// keeps its own meta.
								if(!lores.isEmpty()){
									final ItemMeta itemMeta = item.getItemMeta();
									itemMeta.setDisplayName(formatText.apply(lores.get(0)));
									
									if(lores.size() >= 2)
										itemMeta.setLore(
												lores.stream()
														.skip(1)
														.map(formatText)
														.collect(Collectors.toList()));
									
									item.setItemMeta(itemMeta);
								}

								// A click only plays a sound to the viewing player and does
								// nothing else.
								gui.addItem(item, (clicker, left, shift) -> SoundEffects.LOBBY_ACHIEVEMENTS_CLICK.play(player));
							}
							
							if(Config2.gui_achievements_centered)
								gui.formatAnyRow(CenterFormat.CENTRALIZED_EVEN);
							
							// Every slot left empty is filled with the background item, named with
							// a single space so that it shows no visible label.
							gui.fillSpace(ItemUtils.setDisplayName(Config2.gui_achievements_backgroundmaterial.clone(), " "));
							
							return gui;
						},
						(gui) -> {
							// This runs after the GUI is built; a listener that cancels the event
							// keeps the GUI from opening.
							final PlayerOpenUIEvent event = new PlayerOpenUIEvent(player, gui, PlayerOpenUIEvent.UIType.ACHIEVEMENTS);
							Bukkit.getPluginManager().callEvent(event);
						
							if(event.isCancelled())
								return;
							
							gui.open(player);
						}));
	}
}
