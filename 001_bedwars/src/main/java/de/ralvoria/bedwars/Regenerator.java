/*
 * Base for arena regenerators, each restoring an arena from a saved file named by its regeneration
 * type. run() starts the subclass load() once per instance. The end of the run comes either from
 * load's callback or from stopWith, and is guarded by a shared lock. Completion then runs on the
 * main thread: beds are placed again on success, and the optional result callback is called.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.Getter;

public abstract class Regenerator {
	
	@Getter
	protected final Arena2 arena;
	private final Consumer<RegenerationResult> callback;
	private final Object lock = new Object();
	/**
	 * running is true only between run() and finish; startTime is never cleared, which marks the
	 * instance as used.
	 */
	private boolean running;
	private Instant startTime;
	@Getter
	private final List<Runnable> finishTasks = new ArrayList<>();
	
	public Regenerator(Arena2 arena, @Nullable Consumer<RegenerationResult> callback){
		this.arena = arena;
		this.callback = callback;
	}
	
	protected abstract void load(File file, Runnable callback);
	
	protected abstract void stop();
	
	protected abstract void writeFile(File file, SaveBlocksOperation op);
	
	/**
	 * Does nothing unless a run is active, so only the first of a success and a stop takes effect.
	 */
	private void finish(boolean success, @Nullable String failReason){
		synchronized(this.lock){
			if(!this.running)
				return;
			
			final Duration duration = Duration.between(this.startTime, Instant.now());
			
			this.running = false;
			
			// Duration and running are settled under the lock, while the bed placement and the
			// callback are queued for the main thread.
			Scheduler.runOnMainThread(() -> {
				// respawn beds
				if(success){
					for(Team team:this.arena.getTeamManager().getEnabledTeams())
						this.arena.getTeamManager().placeBedBlocks(team);
				}
				
				// callback
				if(this.callback != null){
					try{
						this.callback.accept(new RegenerationResult(success, failReason, duration));
					}catch(Throwable e){
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Returns false if the instance is running or has run before, because startTime stays set
	 * after finish.
	 */
	public boolean run(){
		synchronized(this.lock){
			if(this.running || this.startTime != null)
				return false;
			
			this.running = true;
			this.startTime = Instant.now();
			
			// The subclass must call this callback once the load completes successfully.
			load(getFile(), () -> finish(true, null));
			return true;
		}
	}
	
	public boolean cancel(){
		return stopWith(RegenerationResult.CANCELLED);
	}
	
	/**
	 * Calls the subclass stop() while holding the lock, then ends the run as failed; returns false
	 * when no run is active.
	 */
	public boolean stopWith(String failReason){
		synchronized(this.lock){
			if(!this.running)
				return false;
			
			stop();
			finish(false, failReason);
			return true;
		}
	}
	
	public void save(SaveBlocksOperation op){
		writeFile(getFile(), op);
	}
	
	public File getFile(){
		return fileOf(this.arena);
	}
	
	/**
	 * REGION uses a .bin file, and WORLD uses .slime or .zip depending on isSlimeWorld. Any other
	 * type throws.
	 */
	public static File fileOf(Arena2 arena){
		final String fileName;
		
		if(arena.getRegenerationType() == RegenerationType.REGION)
			fileName = "match-blocks.bin";
		else if(arena.getRegenerationType() == RegenerationType.WORLD){
			if(arena.isSlimeWorld())
				fileName = "match-blocks.slime";
			else
				fileName = "match-blocks.zip";
		}else
			throw new IllegalArgumentException("Regeneration-type does not have a file");
		
		return new File(arena.getFolder(), fileName);
	}
	
	/**
	 * Returns null for any type other than REGION or WORLD.
	 */
	public static @Nullable Regenerator create(RegenerationType type, Arena2 arena, @Nullable Consumer<RegenerationResult> callback){
		switch(type){
			case REGION:
				return new RegionRegenerator(arena, callback);
			case WORLD:
				return new WorldRegenerator(arena, callback);
		}
		
		return null;
	}
}
