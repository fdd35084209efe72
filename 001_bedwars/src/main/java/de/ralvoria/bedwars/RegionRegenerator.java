/*
 * Regenerates a region arena from its block file. The file is loaded asynchronously on a managed
 * thread. A reset task is then chosen, based on whether the arena is a clone and whether efficient
 * regeneration applies. Records of a clone are shifted by its offset to the clone source. A stop
 * may come before or after the load result arrives; a stopped flag and the stored load result make
 * sure the loader's completion hook runs in both cases.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.function.Consumer;

public class RegionRegenerator extends Regenerator {
	
	/**
	 * How many block records the file reader reads at once, and how many such batches may wait.
	 */
	private static final int BLOCK_BATCH_SIZE = 1024;
	private static final int BLOCK_MAX_PENDING = 16;
	
	/**
	 * Guards stopped, the task and the stored load result between the loader thread and stop().
	 */
	private final Object lock2 = new Object();
	private volatile RegenTask regenerator;
	/**
	 * Kept so that stop() can run the loader's completion hook.
	 */
	private volatile LoadResult loadedFile;
	/**
	 * Once set, a load result that arrives later is dropped after running its completion hook.
	 */
	private boolean stopped; // guarded by lock2
	
	public RegionRegenerator(Arena2 arena, @Nullable Consumer<RegenerationResult> callback){
		super(arena, callback);
	}
	
	@Override
	protected void writeFile(File file, SaveBlocksOperation op){
		// Dimensions are the max minus the min per axis, so x from 10 to 74 gives 64.
		final ArenaFile saver = new ArenaFile(
			file,
			(int) (this.arena.getMaxPosition().getX() - this.arena.getMinPosition().getX()),
			(int) (this.arena.getMaxPosition().getY() - this.arena.getMinPosition().getY()),
			(int) (this.arena.getMaxPosition().getZ() - this.arena.getMinPosition().getZ()));
		
		try{
			// Saving starts at the arena's minimum corner; progress estimates are forwarded to the
			// operation for its ETA message.
			saver.save(this.arena.getMinPosition().toLocation(this.arena.getWorld()),
				() -> op.finish(SaveBlocksOperation.Result.SUCCESS),
				op::notifyEta);
			
		}catch(Exception e){
			// A save that throws ends the operation as UNKNOWN.
			op.finish(SaveBlocksOperation.Result.UNKNOWN);
		}
	}
	
	@Override
	protected void load(File file, Runnable callback){
		// An array so the lambdas below can read it; both values stay 0 when the arena has no
		// clone source.
		final int[] offset = new int[2]; // x and z offset relative to the clone source, if any
		
		// Example: an arena minimum X of 200 and a source minimum X of 100 give an X offset of
		// 100.
		if(this.arena.getCloneSource() != null){
			offset[0] = this.arena.getMinPosition().getBlockX() - this.arena.getCloneSource().getMinPosition().getBlockX();
			offset[1] = this.arena.getMinPosition().getBlockZ() - this.arena.getCloneSource().getMinPosition().getBlockZ();
		}
		
		// Reads in batches of BLOCK_BATCH_SIZE records, with up to BLOCK_MAX_PENDING batches
		// waiting. The loader's work runs on a ManagedThread named after the arena.
		AsyncArenaLoader.loadAsync(
			file,
			BLOCK_BATCH_SIZE,
			BLOCK_MAX_PENDING,
			done -> new ManagedThread(ManagedThread.ThreadKind.ARENA_REGENERATION, this.arena.getName(), done).start(),
			loaded -> {
				// Any non-success status ends the run with a reason that includes that status. Not
				// inside lock2: stopWith takes the run's lock first and then lock2 (through stop), as
				// a cancel does at the same time.
				if(loaded.status != LoadStatus.SUCCESS){
					if(loaded.status == LoadStatus.ERROR_INVALID_MAGIC)
						stopWith("An error occurred while loading the file (invalid/corrupted file?): " + loaded.status);
					else if(loaded.status == LoadStatus.ERROR_MINECRAFT_VERSION_UNSUPPORTED)
						stopWith("An error occurred while loading the file (MCVersion: " + loaded.message + "): " + loaded.status);
					else
						stopWith("An error occurred while loading the file: " + loaded.status);
					
					return;
				}
				
				synchronized(this.lock2){
					// A stop that came first has already run, so the completion hook is run here
					// instead.
					if(this.stopped){
						if(loaded.onComplete != null)
							loaded.onComplete.run();
						
						return;
					}
					
					this.loadedFile = loaded;
					
					// Records of a clone are moved by the offset to the clone source.
					if(offset[0] != 0 || offset[1] != 0){
						// Wrapped before the block cache is built, so the cache also sees shifted
						// records.
						final RecordReader fileReader = loaded.reader;
						
						loaded.reader = new RecordReader(){
							@Override
							public boolean hasAvailable(){
								return fileReader.hasAvailable();
							}
							
							@Override
							public BlockRecord nextRecord(){
								final BlockRecord record = fileReader.nextRecord();
								
								return record != null ? record.withOffset(offset[0], offset[1]) : null;
							}
						};
					}
					
					// Clones always use ArenaResetTask(true); the efficient task is only
					// considered for arenas that are not clones.
					if(this.arena.getCloneSource() == null){
						if(Config2.regeneration_region_efficient && ArenaRegenTask.isChunkAligned(offset[0], offset[1]))
							this.regenerator = new ArenaRegenTask();
						else
							this.regenerator = new ArenaResetTask(false);
						
					}else
						this.regenerator = new ArenaResetTask(true);
					
					// init cache if required
					if(this.regenerator.usesBlockMemory())
						loaded.blockStore = new BlockMemory(loaded.reader);
					
					// Started under lock2, so stop() cannot run between assigning the task and
					// starting it.
					this.regenerator.start(
							this.arena,
							loaded.arena,
							loaded.reader,
							loaded.blockStore,
							(success, failReason) -> {
								// Success reaches Regenerator.finish through the run callback;
								// failure ends the run with the task's reason.
								if(success)
									callback.run();
								else
									stopWith(failReason);
							});
				}
			},
			e -> {
				// Exceptions from loading end the run as failed.
				e.printStackTrace();
				stopWith("A big error occurred while loading the file");
			});
	}
	
	@Override
	protected void stop(){
		// Runs from stopWith, so the run's lock is already held when lock2 is taken.
		synchronized(this.lock2){
			this.stopped = true;
			
			// With no task yet, the completion hook is left to the load callback, which sees
			// stopped.
			if(this.regenerator == null)
				return;
			
			this.regenerator.stop();
			this.regenerator = null;
			
			if(this.loadedFile != null && this.loadedFile.onComplete != null)
				this.loadedFile.onComplete.run();
		}
	}
}
