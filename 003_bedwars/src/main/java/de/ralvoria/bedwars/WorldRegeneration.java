/*
 * Regenerates an arena's world with one of two regenerators picked by configuration, and exports a
 * world by copying it. regenerate sets the regenerator and forwards its result to finish;
 * stopWorker stops and drops it, so it relies on regenerate having run first.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.RegenerationType;

import java.io.File;

import org.bukkit.command.CommandSender;

public class WorldRegeneration extends AbstractRegeneration {

	private Regenerator regenerator;
	
	public WorldRegeneration(Arena2 arena, CommandSender agent){
		super(RegenerationType.World, arena, agent);
	}
	
	@Override
	protected void regenerate(File tmpFile){
		if(ConfigValue.regeneration_threaded)
			this.regenerator = new ArenaRegenerator();
		else
			this.regenerator = new SimpleWorldCopier();
		
		this.regenerator.regenerate(arena, tmpFile, (success, error) -> {
			finish(success, error);
		});
	}
	
	@Override
	protected void stopWorker(){
		this.regenerator.stop();
		this.regenerator = null;
	}
	
	@Override
	protected void exportWorld(File destination, RegenerationCallback callback){
		callback.done(WorldGenerators.copyWorld(this.arena.getWorld(), destination));
	}
}
