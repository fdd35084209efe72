/*
 * Loads an arena world stored in slime format through the registered slime backend service. The
 * chain fails early without a backend, runs the shared base step, waits two ticks and then asks
 * the backend to load the world. If Bukkit can then find the world by name it is bound to the
 * arena; otherwise an error is passed to the chain's error consumer.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.ExecutionChain;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class SlimeWorldLoader extends WorldLoadStep {

	@SuppressWarnings("unchecked")
	@Override
	public ExecutionChain buildChain(Arena2 arena, File parentFolder, ExecutionChain chain) {
		// Looked up once when the chain is built; the null check only runs when the chain
		// executes.
		final SlimeBackendSelector slimeBackend = ServiceRegistry.hookManager.getService(SlimeBackendSelector.class);

		return chain
				.then(() -> {
					if (slimeBackend == null) {
						throw new IllegalStateException("World has been stored in SlimeFormat, but plugin \"" +
								HookType.SlimeWorldManager.getPluginName() + "\" is not loaded.");
					}
				})
				.thenLoose((runnable, consumer) -> runStep(arena, parentFolder, runnable, consumer, true))
				.syncLater(2L) // wait two ticks
				.thenLoose((runnable, consumer) -> slimeBackend.loadWorld(arena.getGameWorldName(), parentFolder, arena.getWorldLoadSettings(), error -> {
					if (error.isPresent())
						consumer.accept(error.get());
					else {
						// Even after reported success, the world is looked up by name and checked
						// before use.
						World world = Bukkit.getWorld(arena.getGameWorldName());

						if (world != null) {
							arena.setWorld(world, false);
							runnable.run();
						} else {
							consumer.accept(new IllegalStateException("It seems like we succeded, but the world is missing?"));
						}
					}
				}));
	}
}
