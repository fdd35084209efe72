/*
 * Regenerates an arena whose world is stored in slime format, through the SlimeWorldManager hook.
 * It fails early when the hook is missing or when players cannot be moved out of the world. After
 * a short delay it passes the world, the file and the regeneration settings to the hook's loader,
 * then rebinds the arena to the resulting world. The running flag is set on entry and cleared
 * wherever an outcome is reported.
 */
package de.ralvoria.bedwars;


import java.io.File;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class SlimeWorldRegenerator implements ArenaRegenerator {

	/**
	 * Set at the start of regenerate and cleared right after each call to the result consumer.
	 */
	private boolean running;
	private BukkitTask task;

	@Override
	public boolean regenerate(Arena2 arena, File file, BiConsumer<Boolean, String> resultConsumer){
		this.running = true;

		if(!BedwarsGlobals.hookManager.isHooked(HookType.SlimeWorldManager)){
			resultConsumer.accept(false, "World has been stored in SlimeFormat, but plugin \""+HookType.SlimeWorldManager.getPluginName()+"\" is not loaded.");
			this.running = false;
			return false;
		}

		// teleport players away
		final World world = arena.getWorld();
		final SlimeWorldStorage loader = BedwarsGlobals.hookManager.getHook(SlimeWorldStorage.class);

		// Each player is sent to the hub or lobby first; anyone still in the world falls back to
		// the main world's spawn.
		for(Player p:world.getPlayers()){
			BedwarsGlobals.teleportToHubOrLobby(p, false);

			if(p.getWorld() == world)
				p.teleport(ParseUtil.getMainWorld().getSpawnLocation());
		}

		if(!world.getPlayers().isEmpty()){
			resultConsumer.accept(false, "Failed to unload the world: Couldn't teleport players away, maybe an other plugin blocked it?"+
					" Remaining players: "+world.getPlayers().stream().map(OfflinePlayer::getName).collect(Collectors.joining(", "))+
					"; Main World: "+ParseUtil.getMainWorld().getName());
			this.running = false;
			return false;
		}

		// Runs two ticks later on the main thread; stop() can cancel it only until then.
		this.task = Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {

			loader.saveWorldAsync(arena.getWorld(), file, arena.getRegenerationSettings(), (failedCause) -> {
				if(failedCause.isPresent()){
					failedCause.get().printStackTrace();

					resultConsumer.accept(false, "An error occured while trying to load and regenerate from the stored SWM file. Check the logs for more info");
					this.running = false;
					return;
				}

				// catch the new world
				final World newWorld = Bukkit.getWorld(arena.worldName);

				// The world is looked up again by name. If none is found, the arena keeps its
				// previous World object and success is still reported.
				if(newWorld != null)
					arena.setWorld(newWorld);

				resultConsumer.accept(true, null);
				this.running = false;
			});
		}, 2L);

		return true;
	}

	@Override
	public boolean stop(){
		if(!this.running)
			return false;

		if(this.task != null){
			this.task.cancel();
			this.task = null;
		}

		return true;
	}

	@Override
	public boolean isRunning(){
		return this.running;
	}

}
