/*
 * Filters right-clicks on entities. Spectators are always blocked, and arena lobbies block the
 * click. In running games it can stop use of hanging entities, turns villager clicks into a shop
 * opening and an optional command, and then hands tagged special items to the special item
 * handler. Players in no arena keep vanilla behaviour.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.game.shop.ShopOpenCause;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PlayerInteractEntityListener implements Listener {

	@EventHandler
	public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
		final Entity entity = event.getRightClicked();
		final Player player = event.getPlayer();

		if (entity == null || player == null)
			return;

		// is spectating
		if (SpectatorManager.isSpectating(player)) {
			event.setCancelled(true);
			return;
		}

		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

		if (arena != null) {
			// in lobby
			if (arena.getStatus().isLobby()) {
				// cancel
				if (arena.getStatus() == ArenaStatus.LOBBY)
					event.setCancelled(true);
				else if (Config2.endlobby_tptolobby)
					event.setCancelled(true);

			} else if (arena.getStatus() == ArenaStatus.RUNNING) {
				// interacting with hanging entity
				if (!Config2.hanging_interactable && (entity instanceof Hanging)) {
					event.setCancelled(true);
					return;
				}

				// interacting with villager
				if (entity.getType() == EntityType.VILLAGER) {
					// Villager clicks are always cancelled, so the later isCancelled check ends
					// the handler before any special item is used on a villager.
					event.setCancelled(true);

					if (Config2.villager_interact_openshop) {
						// A consumer stored on the villager under the minishop key takes
						// precedence over opening the regular arena shop.
						final Consumer<Player> handler = (Consumer<Player>) ServiceRegistry.playerMetadata.get(entity, PlayerAction.MetadataKey.SPECIALITEM_MINISHOP);

						if (handler != null)
							handler.accept(player);
						else
							ShopOpener.openShop(player, arena, ShopOpenCause.VILLAGER);
					}

					if (!Config2.villager_interact_runcommand.isEmpty()) {
						// Every occurrence of each placeholder is replaced, e.g. a template "say
						// {entityid}" on entity 42 becomes "say 42".
						final String command = Config2.villager_interact_runcommand
								.replace("{player}", player.getName())
								.replace("{playeruuid}", player.getUniqueId().toString())
								.replace("{entityid}", "" + entity.getEntityId());

						// With asop the command runs from the console; otherwise it runs with the
						// player's own permissions.
						if (Config2.villager_interact_runcommand_asop)
							Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
						else
							Bukkit.dispatchCommand(player, command);
					}
				}

				// Any cancellation above ends handling here, so a blocked or villager click never
				// also triggers a special item.
				if (event.isCancelled())
					return;

				final ItemStack itemInHand = player.getItemInHand();
				final MaterialMapping item = MaterialMapping.findByMaterial(itemInHand.getType(), ItemKind.ITEM, MaterialMapping.AIR);

				// special item
				{
					final ItemMeta meta = itemInHand.getItemMeta();

					// Only tagged items whose material mapping is not itself special are routed; a
					// null mapping counts as not special.
					if (ItemTags.fromMeta(meta) == ItemTags.SPECIAL_ITEM && (item == null || !item.isSpecial())) {
						final boolean mainHand = ServerVersion.getNms().allowEntityInteraction(event);

						event.setCancelled(SpecialItemUseHandler2.useSpecialItem(player, arena, null, null, meta, itemInHand, mainHand, event.isCancelled()));
						return;
					}
				}
			}
		}
	}

}
