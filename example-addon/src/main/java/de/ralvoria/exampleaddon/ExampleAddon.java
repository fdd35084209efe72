package de.ralvoria.exampleaddon;

import de.ralvoria.bedwars.api.BedwarsAddon;
import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.CommandExecuteEvent;
import de.ralvoria.bedwars.api.event.arena.ArenaBedBreakEvent;
import de.ralvoria.bedwars.api.event.arena.ArenaStatusChangeEvent;
import de.ralvoria.bedwars.api.event.arena.RoundEndEvent;
import de.ralvoria.bedwars.api.event.player.PlayerIngameDeathEvent;
import de.ralvoria.bedwars.api.event.player.PlayerKillPlayerEvent;
import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemUseHandler;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemUseSession;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * An example add-on of the bed-wars plug-in. It registers a special item of its own, "Team heal"
 * (a glistering melon slice that heals the user's whole team; every player gets one when a round
 * starts), and prints the events of the rounds that it sees and the /bw commands that it hears on the console.
 */
public class ExampleAddon extends JavaPlugin implements Listener {

	public static final String TEAM_HEAL_ID = "exampleaddon:team_heal";

	private SpecialItem teamHeal;

	@Override
	public void onEnable(){
		new BedwarsAddon(this).register();

		// The id carries the add-on's name as a prefix; the stack given here is the template that
		// getItemStack hands out.
		this.teamHeal = GameAPI.get().registerSpecialItem(TEAM_HEAL_ID, this, "Team heal", new ItemStack(Material.GLISTERING_MELON_SLICE));
		this.teamHeal.setHandler(new TeamHealHandler());
		log("Registered the special item " + this.teamHeal.getId() + " (" + this.teamHeal.getName()
				+ "), registered: " + this.teamHeal.isRegistered() + ", special items: " + GameAPI.get().getSpecialItems().size());

		// This registers every @EventHandler method below, including the ones that only log.
		getServer().getPluginManager().registerEvents(this, this);
	}

	@EventHandler
	public void onStatusChange(ArenaStatusChangeEvent event){
		final Arena arena = event.getArena();

		// Only the change into RUNNING counts as a round start; every other status change is
		// ignored.
		if(event.getNewStatus() != ArenaStatus.RUNNING)
			return;

		log("Round start in " + arena.getName() + ": teams " + arena.getEnabledTeams() + ", players " + arena.getPlayers().size());

		// every player starts with one team heal (a tick later: the plug-in sets the players up after this event)
		getServer().getScheduler().runTask(this, () -> {
			// arena.getPlayers() is read when the task runs, a tick later, so the list is the one
			// left after the setup.
			for(Player player : arena.getPlayers())
				player.getInventory().addItem(this.teamHeal.getItemStack());
		});
	}

	// only beds that do break: a listener before this one may have cancelled it
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onBedBreak(ArenaBedBreakEvent event){
		log("Bed broken in " + event.getArena().getName() + ": team " + event.getTeam()
				+ (event.getBreaker() != null ? " by " + event.getBreaker().getName() : ""));
	}

	@EventHandler
	public void onDeath(PlayerIngameDeathEvent event){
		log("Death in " + event.getArena().getName() + ": " + event.getPlayer().getName() + (event.isFatalDeath() ? " (final)" : ""));
	}

	@EventHandler
	public void onKill(PlayerKillPlayerEvent event){
		log("Kill in " + event.getArena().getName() + ": " + event.getKiller().getName() + " killed " + event.getPlayer().getName()
				+ (event.isFatalDeath() ? " (final)" : ""));
	}

	@EventHandler
	public void onRoundEnd(RoundEndEvent event){
		log("Round end in " + event.getArena().getName() + ": "
				+ (event.getWinnerTeam() != null ? "team " + event.getWinnerTeam() + " won" : "nobody won"));
	}

	@EventHandler
	public void onCommand(CommandExecuteEvent event){
		log("Command by " + event.getSender().getName() + ": /" + event.getLabel() + " " + String.join(" ", event.getArgs()));
	}

	/**
	 * Prints the line on the server's console.
	 */
	private void log(String text){
		getServer().getConsoleSender().sendMessage("[ExampleAddon] " + text);
	}

	/**
	 * Heals every player of the user's team and takes the item.
	 */
	private class TeamHealHandler implements SpecialItemUseHandler {

		@Override
		public Plugin getPlugin(){
			return ExampleAddon.this;
		}

		@Override
		public SpecialItemUseSession openSession(PlayerUseSpecialItemEvent event){
			// handleStop is empty because the heal happens at once and leaves nothing behind to
			// undo.
			final SpecialItemUseSession session = new SpecialItemUseSession(event){
				@Override
				protected void handleStop(){ }
			};
			final Player user = event.getPlayer();
			final Team team = event.getArena().getPlayerTeam(user);

			// Thanks to &&, a user without a team keeps the item; if takeItem fails, nobody is
			// healed.
			if(team != null && session.takeItem()){
				for(Player player : event.getArena().getPlayersInTeam(team)){
					player.setHealth(player.getMaxHealth());
					player.sendMessage(user.getName() + " healed your team");
				}

				log(user.getName() + " used " + teamHeal.getName() + " for team " + team);
			}

			// The session is stopped in every case, so a stopped session is returned.
			session.stop();

			return session;
		}
	}
}
