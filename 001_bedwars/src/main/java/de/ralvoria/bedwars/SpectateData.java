/*
 * Holds one player's spectator state for an arena: the reason, the entry time (taken at
 * construction) and an optional release time, with Lombok generating accessors, equals and
 * toString. Presence checks and kicks are delegated to SpectatorManager. The static giveItems
 * fills a spectator's inventory from the registered spectator item entries.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.time.Instant;

import lombok.Data;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * a class that collects data about a player
 * when he is in spectate mode
 */
@Data
public class SpectateData implements Spectator {

	private final Player player;
	private final Arena2 arena;
	private final SpectateReason reason;
	private final Instant enterTime, releaseTime;
	/**
	 * This is the only non-final field, so it is the only one for which Lombok generates a setter.
	 */
	private boolean processingKick = false;

	public SpectateData(Player p, Arena2 a, SpectateReason reason, @Nullable Instant releaseTime){
		this.player = p;
		this.arena = a;
		this.reason = reason;
		this.enterTime = Instant.now();
		this.releaseTime = releaseTime;
	}

	public Arena2 getNativeArena(){
		return arena;
	}

	@Override
	public Arena getArena() {
		return this.arena.toApiArena();
	}

	@Override
	public boolean isPresent(){
		// Identity comparison: true only while the manager still maps the player to this very
		// object, not merely to an equal one.
		return SpectatorManager.getSpectator(this.player) == (Spectator) this;
	}

	@Override
	public boolean kick(KickSpectatorReason forceReason){
		return SpectatorManager.kick(this.player, forceReason);
	}

	public void giveItems(){
		giveItems(this);
	}

	/**
	 * The same for any spectator (e.g. the spectator manager's session).
	 */
	static void giveItems(Spectator spectator){
		final Player player = spectator.getPlayer();

		// The player is reset before any spectator item is placed.
		BukkitLookup.resetPlayer(player);

		for(SpectatorHandler spectatorHandler:Registries.spectatorItems.getValues()){
			// Entries without a handler are always given. With a handler, its isVisible decides
			// for each spectator.
			if(spectatorHandler.getHandler() != null){
				if(!spectatorHandler.getHandler().isVisible(spectator, spectatorHandler))
					continue;
			}

			// Cloned so that the per-player display name does not change the registered template
			// item.
			final ItemStack item = ItemUtils.setDisplayName(spectatorHandler.getItem()
				.clone(), spectatorHandler.getName(player));

			player.getInventory().setItem(spectatorHandler.getSlot(), item);
		}
	}
}
