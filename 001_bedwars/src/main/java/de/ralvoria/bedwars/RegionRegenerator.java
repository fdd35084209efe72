package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.function.Consumer;

/**
 * Region regeneration; lock2 keeps the strategy setup in the load callback apart from stop().
 */
public class RegionRegenerator extends Regenerator {
	
	private final Object lock2 = new Object();
	private volatile RegenerationStrategy regenerator;
	private volatile LoadedRegionFile loadedFile;
	
	public RegionRegenerator(Arena2 arena, @Nullable Consumer<RegenerationResult> callback){
		super(arena, callback);
	}
	
	@Override
	protected void writeFile(File file, SaveBlocksOperation op){
		// The sizes are max minus min for each axis, cast to int.
		final RegionSaver saver = new RegionSaver(
			file,
			(int) (this.arena.getMaxPosition().getX() - this.arena.getMinPosition().getX()),
			(int) (this.arena.getMaxPosition().getY() - this.arena.getMinPosition().getY()),
			(int) (this.arena.getMaxPosition().getZ() - this.arena.getMinPosition().getZ()));
		
		try{
			saver.save(this.arena.getMinPosition().toLocation(this.arena.getWorld()),
				() -> op.finish(SaveBlocksOperation.Result.SUCCESS),
				op::notifyEta);
			
		}catch(Exception e){
			// On an exception the cause is dropped and only UNKNOWN is reported.
			op.finish(SaveBlocksOperation.Result.UNKNOWN);
		}
	}
	
	@Override
	protected void load(File file, Runnable callback){
		// The array is used so the lambdas below can read these values; both stay 0 without a
		// clone source.
		final int[] offset = new int[2]; // x and z offset relative to the clone source, if any
		
		if(this.arena.getCloneSource() != null){
			// Example: arena min x 1100 and source min x 1000 give an x offset of 100.
			offset[0] = this.arena.getMinPosition().getBlockX() - this.arena.getCloneSource().getMinPosition().getBlockX();
			offset[1] = this.arena.getMinPosition().getBlockZ() - this.arena.getCloneSource().getMinPosition().getBlockZ();
		}
		
		RegionFileLoader.load(
			file,
			offset[0],
			offset[1],
			done -> new RegionTask(RegionTask.Type.ARENA_REGION_REGENERATION, this.arena.getName(), done).start(),
			loaded -> {
				synchronized(this.lock2){
					// Any non-success status ends the run with a reason that includes that status.
					if(loaded.status != LoadStatus.SUCCESS){
						if(loaded.status == LoadStatus.ERROR_INVALID_MAGIC)
							stopWith("An error occurred while loading the file (invalid/corrupted file?): " + loaded.status);
						else if(loaded.status == LoadStatus.ERROR_MINECRAFT_VERSION_UNSUPPORTED)
							stopWith("An error occurred while loading the file (MCVersion: " + loaded.minecraftVersion + "): " + loaded.status);
						else
							stopWith("An error occurred while loading the file: " + loaded.status);
						
						return;
					}
					
					// Stored so stop() can run its cleanup later.
					this.loadedFile = loaded;
					
					if(this.arena.getCloneSource() == null){
						// The efficient strategy is used only when config allows it, the offsets
						// are supported and there is no clone source.
						if(Config2.regeneration_region_efficient && EfficientRegionStrategy.supports(offset[0], offset[1])){

							if(loaded.header.formatVersion >= 4){ // efficient strategy requires format version 4 or newer
								this.regenerator = new EfficientRegionStrategy();
							}else{
								Logger.warn("\"regeneration-region-efficient\" is enabled in config.yml. However, the regeneration file of the arena hasn't been updated to a newer file format." +
										" To update, use \"/bw arena saveblocks " + this.arena.getName() + "\". Using a legacy, slower regeneration method instead.", arena);
								this.regenerator = new LegacyRegionStrategy(false);
							}
							
						}else
							this.regenerator = new LegacyRegionStrategy(false);
						
					}else
						this.regenerator = new LegacyRegionStrategy(true);
					
					// init cache if required
					if(this.regenerator.requiresCache())
						loaded.cache = new RegionBlockCache(loaded.data);
					
					this.regenerator.regenerate(
							this.arena,
							loaded.header,
							loaded.data,
							loaded.cache,
							(success, failReason) -> {
								// Success finishes through the run callback; a failure reason goes
								// to stopWith.
								if(success)
									callback.run();
								else
									stopWith(failReason);
							});
				}
			},
			e -> {
				e.printStackTrace();
				stopWith("A big error occurred while loading the file");
			});
	}
	
	@Override
	protected void stop(){
		synchronized(this.lock2){
			// Null when loading has not reached strategy setup or it was already stopped.
			if(this.regenerator == null)
				return;
			
			this.regenerator.stop();
			this.regenerator = null;
			
			if(this.loadedFile != null && this.loadedFile.cleanup != null)
				this.loadedFile.cleanup.run();
		}
	}
}
