/*
 * Misc-tools page of the setup menu, drawn into rows 2 to 4 below the menu's header rows. Buttons
 * spawn a dealer or upgrade dealer, or hand out the setup tool, by running plugin subcommands
 * through the parent menu. Another button lists the arenas at the player's position. Two more set
 * the first or second corner of the player's WorldEdit selection to the current location and
 * report the block coordinates.
 */
package de.ralvoria.bedwars;

import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class MiscToolsPage extends SetupMainGUI.SetupPage {

	public MiscToolsPage(SetupMainGUI parent, Player player){
		super(parent, player);
	}

	@Override
	public void buildItems(){
		// Five rows: rows 0 and 1 belong to the parent's page buttons and separator, rows 2 to 4
		// to this page.
		this.parent.setHeight(5);

		{ // dealer
			this.parent.setItem(ItemUtils.setNameAndLore(
					ItemFactory.create(MaterialMapping.VILLAGER_SPAWN_EGG),
					ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupGUI_MiscTools_Spawn_Dealer).done(this.player),
					ChatColor.GRAY
			), 1, 3, (p, clickType, shift) -> {
				// The button only runs the command; the menu stays open.
				this.parent.runCommand("spawn dealer");
			});
		}

		{ // upgrade dealer
			this.parent.setItem(ItemUtils.setNameAndLore(
					ItemFactory.create(MaterialMapping.COW_SPAWN_EGG),
					ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupGUI_MiscTools_Spawn_UpgradeDealer).done(this.player),
					ChatColor.GRAY
			), 2, 3, (p, clickType, shift) -> {
				this.parent.runCommand("spawn upgradedealer");
			});
		}

		{ // setup-tool
			this.parent.setItem(ItemUtils.setNameAndLore(
					ItemFactory.create(MaterialMapping.CHEST),
					ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupGUI_MiscTools_SetupTool).done(this.player),
					ChatColor.GRAY
			), 4, 3, (p, clickType, shift) -> {
				this.parent.runCommand("arena setuptool");
				// Only the setup-tool button closes the inventory, so the player can use the
				// hotbar tool right away.
				this.player.closeInventory();
			});
		}

		{ // show arenas at the current position
			this.parent.setItem(ItemUtils.setNameAndLore(
					ItemFactory.create(MaterialMapping.COMPASS),
					ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupGUI_MiscTools_DisplayArenasAtPos).done(this.player),
					ChatColor.GRAY
			), 4, 4, (p, clickType, shift) -> {
				// Joins the names of every arena containing the player's location, for example "a,
				// b" for two arenas.
				final String arenaNames = ServiceRegistry.arenaManager.getArenasAt(this.player.getLocation()).stream()
						.map(Arena2::getName)
						.collect(Collectors.joining(", "));
				// An empty joined string means no arena was found at that position.
				if(arenaNames.isEmpty()){
					SoundEffects.SETUPGUI_FAILURE.play(this.player);
					MessageBuilder.ofConfig(Message.IdentifyArena_None).send(this.player);
				}else{
					SoundEffects.SETUPGUI_SUCCESS.play(this.player);
					MessageBuilder.ofConfig(Message.IdentifyArena_Found)
							.setPlaceholder("arena", arenaNames)
							.send(this.player);
				}
			});
		}

		// Shared handler for both corner buttons: 1 sets pos1, and any other value sets pos2.
		final Consumer<Integer> setCorner = (i) -> {
			final Location pos = this.player.getLocation();
			// The selection is fetched from the WorldEdit hook on every click, so it reflects the
			// player's current selection.
			final RegionSelection selection = ServiceRegistry.hookManager
					.get(WorldEditSelectionTool.class)
					.getSelection(this.player);

			if(i == 1)
				selection.setPos1(pos);
			else
				selection.setPos2(pos);

			SoundEffects.SETUPGUI_CLICK_PRIMARY.play(this.player);

			// Coordinates are block-rounded; for example, a location x=10.7 is reported as 10.
			MessageBuilder.ofConfig(Message.WorldEdit_Changed)
					.setPlaceholder("id", i)
					.setPlaceholder("x", pos.getBlockX() + "")
					.setPlaceholder("y", pos.getBlockY() + "")
					.setPlaceholder("z", pos.getBlockZ() + "")
					.send(this.player);
		};

		{ // corner 1
			this.parent.setItem(ItemUtils.setNameAndLore(
					SkullType2.NUMBER_SLICK_1.toItemStack(),
					ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupGUI_MiscTools_SetCorner_1).done(this.player),
					ChatColor.GRAY
			), 6, 3, (p, clickType, shift) -> setCorner.accept(1));
		}

		{ // corner 2
			this.parent.setItem(ItemUtils.setNameAndLore(
					SkullType2.NUMBER_SLICK_2.toItemStack(),
					ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupGUI_MiscTools_SetCorner_2).done(this.player),
					ChatColor.GRAY
			), 7, 3, (p, clickType, shift) -> setCorner.accept(2));
		}
	}
}
