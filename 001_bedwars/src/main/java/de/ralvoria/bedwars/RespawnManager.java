/*
 * Runs a player's respawn after death. scheduleRespawn puts the player into death spectating and
 * starts a timer that calls tickRespawnCountdown every 10 ticks. That method shows the seconds
 * left and, once they run out, fires the respawn event, teleports the player, ends spectating and
 * calls respawn. respawn resets the player, drops temporary purchases and hands out items and
 * effects, using collectRespawnItems and formatItemStack through giveRespawnItems.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerIngamePostRespawnEvent;
import de.ralvoria.bedwars.api.event.player.PlayerIngameRespawnEvent;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.product.ShopProduct;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.tools.Either;
import de.ralvoria.bedwars.tools.Pair;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableLong;
import org.bukkit.Bukkit;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;

public class RespawnManager {

	private final Arena2 arena;

	RespawnManager(Arena2 arena) {
		this.arena = arena;
	}

	public void scheduleRespawn(ArenaPlayersHandler.PlayerRecord playerRecord, int waitTimeInSeconds) {
		final Player player = playerRecord.getPlayer();
		// One extra second is added because the countdown floors to whole seconds. With a wait of
		// 5, the first display shows 5 (just under 6 s left), and respawn happens once less than 1
		// s remains, about 5 s later.
		final Instant end = Instant.now().plusSeconds(waitTimeInSeconds + 1);

		// No countdown is started if spectating could not begin.
		if (SpectatorManager.spectate(player, this.arena, SpectateReason.DEATH, end) == null)
			return;

		// hide the actionbar, unless the respawn message is shown as a title
		{
			final ActionBarDisplay actionBar = playerRecord.getActionBar();

			if (actionBar != null && !Config2.death_spectate_respawnmsg_astitle)
				actionBar.setVisible(false);
		}

		new BukkitRunnable() {

			// Starts at -1 so the first run always draws the countdown.
			final MutableLong lastSeconds = new MutableLong(-1);

			@Override
			public void run() {
				// The task cancels itself once the countdown reports it is finished.
				if (tickRespawnCountdown(playerRecord, end, this.lastSeconds))
					cancel();
			}
		}.runTaskTimer(MBedwars.instance, 0L, 10L);
	}

	/**
	 * Returns true when the repeating task should stop, either because the player respawned or
	 * because the countdown no longer applies.
	 */
	private boolean tickRespawnCountdown(ArenaPlayersHandler.PlayerRecord playerRecord, Instant end, MutableLong lastSeconds) {
		final Player player = playerRecord.getPlayer();
		final Team team = playerRecord.getTeam();

		// Stops without respawning if the player left the arena or the game is no longer running.
		if (!this.arena.getPlayersHandler().containsPlayer(player)
				|| this.arena.getStatus() != ArenaStatus.RUNNING)
			return true;

		// getSeconds drops fractions, so 0.6 s left already counts as 0.
		final long remainingDuration = Duration.between(Instant.now(), end).getSeconds();

		// end spectating, player respawned
		if (remainingDuration <= 0) {
			this.arena.resetRespawnCountdown();

			if (Config2.death_spectate_respawnmsg_astitle)
				BukkitLookup.sendTitle(player, "", "");

			// call respawn event
			final PlayerIngameRespawnEvent respawnEvent = createRespawnEvent(player, team);

			// The spawn location comes from the event, so listeners may move it. Spectating ends
			// and respawn runs only inside the teleport callback.
			this.arena.teleportAndRun(player, respawnEvent.getSpawnLocation(), () -> {
				// kick player from spectating
				SpectatorManager.kick(player, KickSpectatorReason.DEATH_RESPAWN);

				// respawn the player
				respawn(respawnEvent, team);
			});
			return true;
		}

		// still spectating, update respawn countdown
		else {
			// The task runs twice per second, so messages are resent only when the shown second
			// changes.
			if (lastSeconds.longValue() != remainingDuration) {
				final String bigTitle = MessageBuilder.ofConfig(Message.Death_Spectate_RespawnIn_BigTitle)
						.setPlaceholder("time", "" + remainingDuration)
						.done(player);
				final String smallTitle = MessageBuilder.ofConfig(Message.Death_Spectate_RespawnIn_SmallTitle)
						.setPlaceholder("time", "" + remainingDuration)
						.done(player);

				if (Config2.death_spectate_respawnmsg_astitle)
					BukkitLookup.sendTitle(player, bigTitle, smallTitle, 0, 100, 10);
				else if (playerRecord.getActionBar() != null)
					playerRecord.getActionBar().setMessage(smallTitle);

				lastSeconds.setValue(remainingDuration);
			}
			return false;
		}
	}

	public PlayerIngameRespawnEvent createRespawnEvent(Player player, Team team) {
		// The event is fired before it is returned, so callers see any spawn location or flags
		// changed by listeners.
		final PlayerIngameRespawnEvent event = new PlayerIngameRespawnEvent(player, this.arena.getApi(), true, true, BukkitLookup.getSafeLocation(this.arena.getTeamManager().getTeamSpawn(team).toLocation(this.arena.getWorld())));

		Bukkit.getPluginManager().callEvent(event);
		return event;
	}

	public void respawn(PlayerIngameRespawnEvent event, Team team) {
		final Player player = event.getPlayer();

		// Skips respawning if the game ended or the player left while the teleport was pending.
		if (this.arena.getStatus() != ArenaStatus.RUNNING
				|| !this.arena.getPlayersHandler().containsPlayer(player))
			return;

		ServiceRegistry.playerMetadata.set(player, PlayerAction.MetadataKey.LAST_RESPAWN_TIME, Instant.now());

		BukkitLookup.resetPlayer(player);
		this.arena.resetPlayerState(player);

		// remove temp bought items
		final ArenaPlayersHandler.PlayerRecord record = this.arena.getPlayersHandler().getRecord(player);
		final Map<BuyGroupImpl, Integer> buyGroupLevels = record.getBuyGroupLevels();
		final Set<ShopItem2> oneTimePurchaseItems = record.getOneTimePurchaseBoughtItems();

		if (buyGroupLevels != null) {
			boolean found;

			// For each buy group, levels are walked down from the stored one. Items not kept on
			// death are taken out of the one-time purchases, and the walk stops at the first level
			// holding a kept item, leaving the stored level unchanged. If no level has such an
			// item, the group's entry is removed.
			for (Iterator<Map.Entry<BuyGroupImpl, Integer>> iterator = buyGroupLevels.entrySet().iterator(); iterator.hasNext();) {
				final Map.Entry<BuyGroupImpl, Integer> entry = iterator.next();
				final BuyGroupImpl buyGroup = entry.getKey();

				found = false;

				for (int level = entry.getValue(); level >= buyGroup.getLowestLevel(); --level) {
					final List<ShopItem2> items = buyGroup.levelItems.get(level);

					if (items == null
							|| items.isEmpty()
					)
						continue;

					for (ShopItem2 other : items) {
						if (other.isKeptOnDeath())
							found = true;
						else
							oneTimePurchaseItems.remove(other);
					}

					if (found)
						break;
				}

				if (!found)
					iterator.remove();
			}
		}

		// give re-spawn items
		if (event.isGivingItems())
			giveRespawnItems(player, team, false);

		// re-apply potion effects
		{
			// apply team effects
			for (PotionEffect effect : this.arena.getTeamManager().getInactivePotionEffects(team))
				player.addPotionEffect(effect);

			// let config-provided effects overwrite team-effects, as we are giving config-provided effects after team-effects
			if (event.isGivingEffects())
				Config2.giveeffects_on_respawn.forEach(it -> player.addPotionEffect(it, true));
		}

		// The post event fires only after items and effects are in place.
		Bukkit.getPluginManager().callEvent(new PlayerIngamePostRespawnEvent(player, this.arena.getApi()));
	}

	public void giveRespawnItems(Player player, Team team, boolean roundstart) {
		final List<Either<Pair<ItemStack, Boolean>, ShopProduct>> list = collectRespawnItems(player, team, roundstart, true);

		if (list.isEmpty())
			return;

		for (Either<Pair<ItemStack, Boolean>, ShopProduct> either : list) {
			if (either.hasLeft()) {
				final Pair<ItemStack, Boolean> pair = either.left();

				// A true flag marks armor, which is equipped into its slot; a failure is only
				// logged.
				if (pair.getValue()) {
					if (!BukkitLookup.equipArmor(player, formatItemStack(pair.getKey(), player, team)))
						Logger.warn("'" + pair.getKey().getType() + "' isn't a valid armor (Config: giveitems-on-respawn-armor)");
				} else {
					BukkitLookup.giveItems(player, pair.getKey());
				}
			} else
				either.right().give(player, team, this.arena.getApi(), 1);
		}
	}

	/**
	 * Left entries are config items paired with an armor flag; right entries are shop products.
	 * Config items come first, then config armor, then kept one-time purchases, then, at round
	 * start only, level-0 buy group items that are not kept on death. With shopUpgrades false,
	 * only the config items are returned.
	 */
	public List<Either<Pair<ItemStack, Boolean>, ShopProduct>> collectRespawnItems(Player player, Team team, boolean roundstart, boolean shopUpgrades) {
		final List<Either<Pair<ItemStack, Boolean>, ShopProduct>> list = new ArrayList<>();
		final ArenaPlayersHandler.PlayerRecord record = this.arena.getPlayersHandler().getRecord(player);

		// prepare custom items
		if (Config2.giveitems_on_enabled) {
			final List<ItemStack> items = roundstart ? Config2.giveitems_on_roundstart : Config2.giveitems_on_respawn;
			final List<ItemStack> armor = roundstart ? Config2.giveitems_on_roundstart_armor : Config2.giveitems_on_respawn_armor;

			for (ItemStack it : items)
				list.add(Either.left(new Pair<>(formatItemStack(it, player, team), false)));

			for (ItemStack it : armor)
				list.add(Either.left(new Pair<>(formatItemStack(it, player, team), true)));
		}

		if (!shopUpgrades)
			return list;

		// prepare temp bought items
		final Set<ShopItem2> oneTimePurchaseItems = record.getOneTimePurchaseBoughtItems();

		if (oneTimePurchaseItems != null) {
			for (ShopItem item : oneTimePurchaseItems) {
				// Only purchases kept on death are given again.
				if (!item.isKeptOnDeath())
					continue;

				for (ShopProduct product : item.getProducts())
					list.add(Either.right(product));
			}
		}

		// prepare buy group items (e.g. team upgrades)
		if (roundstart) {
			for (BuyGroupImpl buyGroup : Registries.buyGroups.getValues()) {
				final List<ShopItem2> levels = buyGroup.levelItems.get(0);

				if (levels == null)
					continue;

				for (ShopItem2 item : levels) {
					if (item.isKeptOnDeath())
						continue;

					for (ShopProduct product : item.getProducts())
						list.add(Either.right(product));
				}
			}
		}

		return list;
	}

	public ItemStack formatItemStack(ItemStack stack, Player player, Team team) {
		// fetch dye color
		{
			// Cloned so the config template is never changed by the tinting and enchanting below.
			stack = stack.clone();

			if (Config2.dye_block)
				stack = ItemUtils.applyTeamColor(stack, team);
		}

		// Team upgrade enchantments for this material; the meta is written back only when at least
		// one applies.
		final Map<Enchantment, Integer> enchantments = this.arena.getTeamManager().getEnchantmentsForMaterial(team, stack.getType());
		final ItemMeta meta = stack.getItemMeta();

		// enchantments
		if (!enchantments.isEmpty()) {
			// apply enchants to item-stack
			for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet())
				meta.addEnchant(entry.getKey(), entry.getValue(), true);

			// apply enchants as lore
			ItemProductImpl.applyEnchants(meta, enchantments);

			// re-apply meta
			stack.setItemMeta(meta);
		}

		return stack;
	}

}
