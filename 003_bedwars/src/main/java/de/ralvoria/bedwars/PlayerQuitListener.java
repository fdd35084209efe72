/*
 * Tears down a leaving player. It uninjects and forgets the packet manager registered on join, can
 * blank the quit message, and kicks the player from their arena with reason Leave, granting
 * RAGE_QUIT if the game is running. It also ends any spectating and drops cached stats,
 * achievements, properties and per-player tracking.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.command.ParentCommandExecutor;
import de.ralvoria.bedwars.command.arena.ArenaGuiCommand;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.ArenaStatus;
import de.ralvoria.bedwars.game.arena.KickReason;
import de.ralvoria.bedwars.game.playerdata.PlayerAchievements;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.game.playerdata.PlayerStat;
import de.ralvoria.bedwars.util.BedwarsUtil;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener {
	
	public static void onPlayerQuit(PlayerQuitEvent e){
		Player p = e.getPlayer();
		UUID uuid = p.getUniqueId();
		// Null when no packet manager was stored on join; nothing is uninjected then.
		PlayerPacketManager openShop = BedwarsUtil.openShops.get(p);

		if(openShop != null){
			openShop.uninject();
			BedwarsUtil.openShops.remove(p);
		}
		
		Arena2 a = BedwarsUtil.getPlayerArena(p);
		
		if(!ConfigValue.server_joinquitmessage_enabled)
			e.setQuitMessage("");
		
		if(a != null){
			a.kickPlayer(KickReason.Leave, p);
			
			// The status is read after the kick, and the achievement is only earned when it is
			// Running.
			if(a.getStatus() == ArenaStatus.Running)
				PlayerAchievements.load(p, (achievements) -> achievements.earn(DefaultPlayerAchievement.RAGE_QUIT));
		}

		if(ArenaPlayers.spectators.containsKey(p))
			ArenaPlayers.removeSpectator(p, SpectateEndReason.LEAVE);
		
		// unregister
        PlayerStat.unload(uuid);
        PlayerAchievements.unload(uuid);
        PlayerProperties.unload(uuid);
        PendingPlayers.players.remove(p);
        TrackedPlayers.players.remove(p);
        BedwarsUtil.hologramManager.removePlayer(p);
        BedwarsUtil.extensionManager.get(PlayerExtension.class).removePlayer(p);
        ((ArenaGuiCommand) ((ParentCommandExecutor) MBedwars.commandHandler.getCommand("arena").getExecutor()).subCommands.get("gui").getExecutor()).players.remove(p);
	}
}
