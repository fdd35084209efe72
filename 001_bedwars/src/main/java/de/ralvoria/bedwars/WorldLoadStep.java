package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.ExecutionChain;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Loads an arena's game world anew from its regeneration file (see Regenerator.fileOf). A subclass
 * builds the steps for its file format onto a chain; the common first step (runStep) checks the
 * file and unloads the current world without saving it.
 */
public abstract class WorldLoadStep {

	private volatile ExecutionChain chain;

	/**
	 * Adds the steps that load the arena's world from the given file.
	 */
	public abstract ExecutionChain buildChain(Arena2 arena, File parentFolder, ExecutionChain chain);

	/**
	 * Starts loading. onDone runs on the main thread once the world is loaded; onError gets the
	 * exception of the step that failed.
	 */
	public void run(Arena2 arena, File file, Runnable onDone, Consumer<Exception> onError) {
		// onDone is added after the subclass's steps and behind sync(), so it runs on the main
		// thread at the end of the chain.
		final ExecutionChain chain = buildChain(arena, file, ExecutionChain.init(MBedwars.instance).error(onError))
				.sync()
				.then(onDone);

		// Stored before the chain starts, so a cancel right after run reaches it.
		this.chain = chain;
		chain.run();
	}

	/**
	 * Whether loading has started and has neither finished, failed nor been cancelled.
	 */
	public boolean isRunning() {
		final ExecutionChain chain = this.chain;

		return chain != null && chain.isRunning();
	}

	/**
	 * Stops loading after the current step. The callback (may be null) runs on the main thread once
	 * that step has ended.
	 */
	public void cancel(Runnable callback) {
		final ExecutionChain chain = this.chain;

		// With no chain yet, the callback still runs on the main thread, as it would after a
		// cancel.
		if (chain != null)
			chain.cancel(callback);
		else if (callback != null)
			Scheduler.runOnMainThread(callback);
	}

	/**
	 * The common first step, to be run on the main thread: fails if the file is missing or the world
	 * is the server's main world; else moves all players out of the current game world and unloads
	 * it without saving.
	 */
	protected void runStep(Arena2 arena, File parentFolder, Runnable done, Consumer<Exception> fail, boolean slime) {
		if (!parentFolder.exists()) {
			fail.accept(new FileNotFoundException("The world of the arena hasn't been saved yet (missing " + parentFolder.getName() + "). Use /bw arena saveblocks " + arena.getName()));
			return;
		}

		World world = arena.getGameWorld();

		// A game world not yet tied to the arena is looked up by its name.
		if (world == null)
			world = Bukkit.getWorld(arena.getGameWorldName());

		// No loaded world means there is nothing to unload.
		if (world == null) {
			done.run();
			return;
		}

		final List<World> worlds = Bukkit.getWorlds();

		// The first of Bukkit.getWorlds() is the server's main world.
		if (!worlds.isEmpty() && worlds.get(0) == world) {
			fail.accept(new IllegalStateException("The arena is in the main world of the server (" + world.getName() + "), which can't be regenerated"));
			return;
		}

		// players may not stay in a world that gets unloaded
		final World fallback = worlds.stream().filter(w -> w != null && !w.getName().equals(arena.getGameWorldName())).findFirst().orElse(null);

		// If no other world exists, players are left where they are.
		if (fallback != null) {
			final Location spawn = fallback.getSpawnLocation();

			for (Player player : world.getPlayers())
				player.teleport(spawn);
		}

		// Unloading without saving drops every change made during the game. A false result ends
		// the load through fail.
		if (!Bukkit.unloadWorld(world, false)) {
			fail.accept(new IllegalStateException("Failed to unload the world " + world.getName() + (slime ? " (slime world)" : "")));
			return;
		}

		done.run();
	}
}
