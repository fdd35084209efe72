package de.ralvoria.bedwars;

import de.ralvoria.bedwars.versions.Version;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.bukkit.Location;

/**
 * Load-only variant: a worker on the executor fills a bounded queue that the consumer drains.
 */
public class  AsyncFileSchematic extends FileSchematic {
	
	public AsyncFileSchematic(File file, Executor executor, int sizeX, int sizeY, int sizeZ){
		super(file, sizeX, sizeY, sizeZ);
	}

	public AsyncFileSchematic(File file, Executor executor, Version version, long timestamp, int sizeX, int sizeY, int sizeZ){
		super(file, version, timestamp, sizeX, sizeY, sizeZ);
	}

	@Override
	public void save(Location cornerLocation, Runnable callback, Consumer<Long> process){
		// saving isn't supported here
		throw new IllegalStateException("Operation not allowed");
	}
	
	public static ArenaSchematic.LoadResult load(File file, Location cornerLocation){
		// this should be done in the other static loadAsync method that will read the blocks async into a queue
		throw new IllegalStateException("Operation not allowed");
	}
	
	/**
	 * callback gets the result before any block is read, and its blockReader waits until the
	 * worker supplies blocks. Exceptions go to error.
	 */
	public static void loadAsync(File file, Location cornerLocation, Executor executor, Consumer<ArenaSchematic.LoadResult> callback, Consumer<Exception> error){
		executor.execute(() -> {
			try{
				final ArenaSchematic.LoadResult loadResult = FileSchematic.load(file, cornerLocation);
				
				// check if the data is not faulty or has no blocks
				if(loadResult.blockReader != null){
					// Capacity 1000 bounds how many blocks are held ahead of the consumer.
					final BlockingQueue<ArenaBlock> queue = new ArrayBlockingQueue<>(1000);
					final BlockReader blockReader = loadResult.blockReader;
					
					// give our own blockReader to cope with the queue that is sensitive to access via multiple threads
					loadResult.blockReader = new BlockReader() {
						
						@Override
						public ArenaBlock readNextBlock() throws Exception{
							// take() waits until a block or the end marker arrives.
							final ArenaBlock block = queue.take();
							
							// Real y values come from an unsigned byte, so Integer.MIN_VALUE can
							// only be the end marker pushed below.
							if(block.y == Integer.MIN_VALUE)
								return null;
							
							return block;
						}
					};
					
					// let consumer know that we are ready
					callback.accept(loadResult);
					
					// read blocks to queue
					while(true){
						final ArenaBlock block;
						
						try{
							block = blockReader.readNextBlock();
						}catch(Exception e){
							// push end marker so the consumer's reader does not wait forever
							queue.put(new ArenaBlock(0, Integer.MIN_VALUE, 0, 0, (byte) 0, null, null, null));
							throw e;
						}
						
						if(block == null){
							// push end marker into queue (similar to writing a zero terminator to a string)
							queue.put(new ArenaBlock(0, Integer.MIN_VALUE, 0, 0, (byte) 0, null, null, null));
							break;
						}
						
						// queue waits as long as it's full, so this will automatically stop the thread whenever the queue is full.
						queue.put(block);
					}
					
				}else // let consumer know that we are ready
					callback.accept(loadResult);
				
			}catch(Exception e){
				error.accept(e);
			}
		});
	}
}
