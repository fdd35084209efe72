/*
 * Decides what a right-click on an entity does, and keeps the lobby villager menus. Spectators,
 * ranking-statue armor stands and players in an arena lobby get the click cancelled. During a
 * running game a villager click opens the shop and/or runs a configured command. Otherwise an
 * extra item in hand fires a PlayerUseExtraItemEvent and then its listeners. For the menus,
 * createVillagerGui builds or refills one GUI per entity in villagerGuis, and updateVillagerGuis
 * rebuilds each one from the arena names read back out of its current items.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.ExtraItem;
import de.ralvoria.bedwars.api.ExtraItemListener;
import de.ralvoria.bedwars.api.ShopOpenType;
import de.ralvoria.bedwars.api.event.PlayerUseExtraItemEvent;
import de.ralvoria.bedwars.api.gui.GUI;
import de.ralvoria.bedwars.api.gui.GUIItem;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.IEntity;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.game.arena.ArenaStatus;
import de.ralvoria.bedwars.game.shop.Shop;
import de.ralvoria.bedwars.game.stats.RankingStatue;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEntityListener{
	
	/**
	 * Shared map from a lobby villager entity to its menu; createVillagerGui adds entries and
	 * getVillagerGui reads it.
	 */
	public static Map<IEntity, GUI> villagerGuis = new HashMap<>();
	
	public static void onPlayerInteractEntity(PlayerInteractEntityEvent e){
		Entity entity = e.getRightClicked();
		Player p = e.getPlayer();
		
		if(entity == null || p == null)
			return;
		
		// cancel for spectators
		if(ArenaPlayers.spectators.containsKey(p)){
			e.setCancelled(true);
			return;
		}
		
		// statues
		if(entity.getType() == EntityType.ARMOR_STAND){
			// Only armor stands that belong to a ranking statue are protected; statues without a
			// spawned entity are skipped, and other armor stands fall through to the arena checks.
			for(RankingStatue statue : BedwarsUtil.rankingStatues){
				if(statue.getEntity() == null)
					continue;
				
				if(statue.getEntity().getEntityId() == entity.getEntityId()){
					e.setCancelled(true);
					return;
				}
			}
		}
		
		// Players outside any arena keep default behaviour, because nothing past this point runs
		// for them.
		Arena arena = BedwarsUtil.getPlayerArena(p);
		
		if(arena == null)
			return;

        // cancel lobby
        if(arena.getStatus().isLobby()){
            e.setCancelled(true);
            return;
        }

        // only while running
        if(arena.getStatus() != ArenaStatus.Running)
            return;

		// During a running game a villager click is cancelled before anything else, so the vanilla
		// trade screen never opens; the shop and the command can both run on the same click.
		if(entity.getType() == EntityType.VILLAGER){
			e.setCancelled(true);

			// open shop
			if(ConfigValue.villager_interact_openshop){
				// A villager carrying the "mbw_isMinishop" metadata opens the minishop; any other
				// villager opens the normal shop.
				ShopOpenType type = entity.hasMetadata("mbw_isMinishop") ? ShopOpenType.MINISHOP : ShopOpenType.VILLAGER;

				Shop.eOpen(p, arena, type);
			}

			// run command
			if(!ConfigValue.villager_interact_runcommand.isEmpty()){
				// Placeholders are replaced in the configured text; for example, with entity id
				// 42, "{entityid}" becomes "42", and "{player}" becomes the clicker's name.
				String command = ConfigValue.villager_interact_runcommand
						.replace("{player}", p.getName())
						.replace("{playeruuid}", p.getUniqueId().toString())
						.replace("{entityid}", entity.getEntityId()+"");

				// With the asop flag the console sender runs the command, so the player's own
				// permissions play no part.
				if(ConfigValue.villager_interact_runcommand_asop)
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
				else
					Bukkit.dispatchCommand(p, command);
			}
		}

        // cancel if already cancelled
        if(e.isCancelled())
            return;
		
		// check for extra item
        ItemStack iteminhand = p.getItemInHand();
        // A null result means the held stack is not an extra item, and the interaction goes on
        // unchanged.
        ExtraItem extraItem = BedwarsUtil.getExtraItemByStack(p, iteminhand);

        if(extraItem != null){
            // Another plugin can cancel this API event to veto the use; the original interaction
            // is then left untouched.
            PlayerUseExtraItemEvent pe = new PlayerUseExtraItemEvent(extraItem, arena, e, iteminhand);
            Bukkit.getPluginManager().callEvent(pe);

            if(pe.isCancelled())
                return;

            // Once the use is accepted, the entity interaction itself is cancelled, so the click
            // only triggers item logic.
            e.setCancelled(true);

            for(ExtraItemListener listener : extraItem.getListeners()){
                // Each listener is wrapped on its own, so one that throws does not stop the rest;
                // the exception is only printed.
                try{
                    listener.onUse(pe);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }

            return;
        }
	}

	public static void updateVillagerGuis(){
		for(Map.Entry<IEntity, GUI> entry: villagerGuis.entrySet()){
			IEntity entity = entry.getKey();
			GUI gui = entry.getValue();

			List<Arena> arenas = new ArrayList<>();

			// Scans every slot, height times 9 columns; a one-row GUI gives slots 0 to 8.
			for(int i = 0; i < gui.getHeight()*9; i++){
				GUIItem item = gui.getItemAt(i);

				if(item == null || item.getItemStack() == null)
					continue;

				// Colour codes, including the UNDERLINE prefix that createVillagerGui adds, are
				// stripped before the lookup by name; items whose name matches no arena drop out
				// of the rebuilt menu.
				String name = StringUtil.removeChatColor(ItemUtil.getDisplayName(item.getItemStack()));

				if(ItemUtil.getDisplayName(item.getItemStack()).equals(""))
					continue;

				Arena arena = BedwarsUtil.getArenaByName(name);

				if(arena == null)
					continue;

				arenas.add(arena);
			}

			// createVillagerGui prepends lobbyvillager_prefix again, so it is cut off here first;
			// with a 4-character prefix, "XXXXSolo" is passed on as "Solo". The entity already has
			// an entry, so the same GUI object is cleared and refilled.
			createVillagerGui(entity, arenas, gui.getTitle().substring(ConfigValue.lobbyvillager_prefix.length()));
		}
	}

	/**
	 * A new GUI has one row and is registered in villagerGuis; an existing one is cleared and
	 * refilled in the order of the arenas list, then updated and returned.
	 */
	public static GUI createVillagerGui(IEntity entity, List<Arena> arenas, String title){
        // define gui
        GUI gui = getVillagerGui(entity);

        if(gui == null){
            gui = new GUI(ConfigValue.lobbyvillager_prefix+title, 1);
            villagerGuis.put(entity, gui);
        }else
            gui.clear();

        // add items
		for(Arena arena : arenas){
			List<String> loreList = arena.getGuiLore();

			gui.addItem(new GUIItem(ItemUtil.setLore(ItemUtil.withDisplayName(arena.getIcon(),
					ChatColor.UNDERLINE+arena.getDisplayName()), loreList.toArray(new String[loreList.size()]))){
				@Override
				public void onClick(Player clicker, boolean shift, boolean rightclick){
					// The click handler only sends a non-null join issue text to the clicker.
					String error = BedwarsUtil.getJoinIssue(clicker, arena);

					if(error != null)
						clicker.sendMessage(error);
				}
			});

			// Centering runs after each added item, so the layout left after the loop covers all
			// of them.
			if(ConfigValue.gui_hubvillager_centered)
				gui.centerAtYAll(GUI.CenterFormatType.Beautiful);
		}

		gui.update();

		return gui;
	}

    private static GUI getVillagerGui(IEntity entity){
        // Iterates over a copy of the entries, so the map may change during the loop; entries
        // whose entity is gone are passed to BedwarsUtil.removeEntity and skipped.
        for(Map.Entry<IEntity, GUI> entry : new ArrayList<>(villagerGuis.entrySet())){
            if(entry.getKey().getEntity() == null){
                BedwarsUtil.removeEntity(entry.getKey());
                continue;
            }

            if(entry.getKey().equals(entity))
                return entry.getValue();
        }

        return null;
    }
}
