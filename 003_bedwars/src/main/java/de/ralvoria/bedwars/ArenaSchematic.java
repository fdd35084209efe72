/*
 * Holds a schematic's header (game version, timestamp, size and entity snapshots) and streams its
 * blocks to or from a binary stream. writeBlocks writes the header at once, then writes blocks
 * across server ticks in slices of at most 250 ms and calls back after the end marker. read parses
 * and validates the header into a LoadResult and returns a BlockReader that decodes one ArenaBlock
 * per call. lastX and lastZ are the delta cursor that ArenaBlock.read and write share through this
 * object, so one schematic must not serve two streams at once.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.versions.Version;
import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.scheduler.BukkitRunnable;

public class ArenaSchematic {
	
	private static final short MAX_SLICE_MILLIS = 250; // max time in milliseconds to use for the slice task to process blocks
	/**
	 * Format byte written first; read accepts 0 up to 2 and passes it on to ArenaBlock.read.
	 */
	private static final byte VERSION = 2;
	
	public final Version version;
	public final long timestamp;
	
	public final int sizeX;
	public final int sizeY;
	public final int sizeZ;
	
	/**
	 * Stays null after the five-argument constructor until read fills it.
	 */
	public List<EntitySnapshot> entities;
	
	// block info
	public int lastX;
	public int lastZ;
	
	/**
	 * Stamps the running server's version and the current time and starts with an empty entity
	 * list, for capturing a new schematic.
	 */
	public ArenaSchematic(int sizeX, int sizeY, int sizeZ){
		this(
				Version.getCurrent().toVersion(),
				System.currentTimeMillis(),
				
				sizeX,
				sizeY,
				sizeZ
		);
		
		this.entities = new ArrayList<>();
	}
	
	public ArenaSchematic(Version version, long timestamp, int sizeX, int sizeY, int sizeZ){
		this.version = version;
		this.timestamp = timestamp;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.sizeZ = sizeZ;
	}
	
	public void writeBlocks(BufferedWriteStream stream, Location cornerLocation, Runnable callback, Consumer<Long> process){
		// write header
		this.lastX = 0;
		this.lastZ = 0;
		
		// Header order here must match read field for field.
		stream.writeByte(VERSION);
		stream.writeString(this.version.name());
		stream.writeSignedLong(this.timestamp);
		stream.writeUnsignedInt(this.sizeX);
		stream.writeUnsignedInt(this.sizeY);
		stream.writeUnsignedInt(this.sizeZ);
		
		stream.writeUnsignedInt(this.entities.size());
		
		for(EntitySnapshot entitySnapshot: this.entities)
			entitySnapshot.write(stream);
		
		// write body
		final Iterator<Location> iter = BedwarsUtil.iterateLocations(cornerLocation, this.sizeX, this.sizeY, this.sizeZ);
		
		new BukkitRunnable(){
			
			// Counts every location in the box, air included, e.g. 100 by 50 by 100 gives 500000.
			final long total = sizeX * sizeY * sizeZ;
			long remaining = total;
			Timer timer;
			
			@Override
			public void run(){
				// The timer is created on the first tick only and runs its task once, 500 ms
				// later; it is cancelled together with the task at the end.
				if(this.timer == null){
					this.timer = new Timer();
					this.timer.schedule(new TimerTask() {
						
						@Override
						public void run(){
							if(remaining <= 50)
								return;
							
							process.accept((total/(total-remaining))*500);
						}
					}, 500);
				}
				
				final long start = System.currentTimeMillis();
				
				while(true){
					// Out of time: return and continue on the next tick, without writing the end
					// marker yet.
					if(System.currentTimeMillis() - start > MAX_SLICE_MILLIS)
						return;
					
					if(!iter.hasNext())
						break;
					
					// remaining drops for air too, since ArenaBlock.write skips air by itself.
					ArenaBlock.write(iter.next().getBlock(), stream, ArenaSchematic.this);
					this.remaining--;
				}
				
				// write an end marker
				stream.writeSignedInt(Integer.MIN_VALUE);
				
				// Task and timer are cancelled before the callback so no further slice runs after
				// completion.
				this.cancel();
				this.timer.cancel();
				callback.run();
			}
		}.runTaskTimer(MBedwars.plugin, 1, 1);
	}
	
	public static LoadResult read(BufferedReadStream stream, Location cornerLocation) throws Exception{
		final byte formatVersion = stream.readByte();
		
		if(formatVersion < 0) // if this is < 0, then it's the old file format
			return new ArenaSchematic.LoadResult(ReadStatus.ERROR_VERSION_TOO_OLD, "?");
		
		if(formatVersion > 2)
			return new ArenaSchematic.LoadResult(ReadStatus.ERROR_VERSION_TOO_NEW, "?");
		
		final String versionName = stream.readString();
		final Version version = Version.fromName(versionName);
		
		// A schematic from 1.13 or later is refused on a server below 1.13; the reverse is allowed
		// and handled by ArenaBlock.place.
		if(version == null || (version.getVersion() >= 13 && Version.getCurrent().getVersionNumber() < 13))
			return new ArenaSchematic.LoadResult(ReadStatus.ERROR_MINECRAFT_VERSION_UNSUPPORTED, versionName);
		
		final long timestamp = stream.readSignedLong();
		
		// Sizes and count are unsigned in the stream; a value above Integer.MAX_VALUE turns
		// negative after the cast and is rejected below as corrupted.
		final int sizeX = (int) stream.readUnsignedInt();
		final int sizeY = (int) stream.readUnsignedInt();
		final int sizeZ = (int) stream.readUnsignedInt();
		
		final int entityCount = (int) stream.readUnsignedInt();
		
		if(timestamp <= 0 || sizeX < 0 || sizeY < 0 || sizeZ < 0)
			return new ArenaSchematic.LoadResult(ReadStatus.ERROR_CORRUPTED, versionName);
		
		if(entityCount < 0)
			return new ArenaSchematic.LoadResult(ReadStatus.ERROR_CORRUPTED, versionName);
		
		// all good, create schematic instance
		final ArenaSchematic schematic = new ArenaSchematic(version, timestamp, sizeX, sizeY, sizeZ);
		
		// read body
		schematic.entities = new ArrayList<>(entityCount);
		
		// An entity that fails to decode is printed and skipped, and loading continues with the
		// next one.
		for(int i=0; i<entityCount; i++){
			try{
				schematic.entities.add(EntitySnapshot.read(stream));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// Blocks are not read here: the returned reader decodes them lazily from the same stream,
		// which stays open until the reader yields null or throws.
		return new ArenaSchematic.LoadResult(schematic, new BlockReader() {
			
			@Override
			public ArenaBlock readNextBlock() throws Exception{
				try{
					// Closing on the end marker and on error means a caller must read until null
					// or an exception to release the stream.
					final ArenaBlock block = ArenaBlock.read(stream, version, schematic, formatVersion);
					
					if(block == null)
						stream.close();
					
					return block;
					
				}catch(Exception e){
					try{
						stream.close();
					}catch(IOException e1){
						e1.printStackTrace();
					}
					
					throw e;
				}
			}
		});
	}
	
	public enum ReadStatus {
		
		ERROR_INVALID_MAGIC,
		ERROR_VERSION_TOO_NEW,
		ERROR_VERSION_TOO_OLD,
		ERROR_MINECRAFT_VERSION_UNSUPPORTED,
		ERROR_CORRUPTED,
		ERROR_FILE_NOT_FOUND,
		ERROR_FILE_VERSION_UNSUPPORTED,
		ERROR_UNKNOWN,
		
		SUCCESS;
	}
	
	/**
	 * Either an error status with a message and null schematic and reader, or SUCCESS with a
	 * schematic, a reader and a null error.
	 */
	public static class LoadResult {
		
		public final ReadStatus status;
		public final String error;
		public final ArenaSchematic schematic;
		/**
		 * Not final, so a caller can wrap the reader, as the async loader does with its queue.
		 */
		public BlockReader blockReader;
		
		// generate an error
		public LoadResult(ReadStatus status, String error){
			this.status = status;
			this.error = error;
			this.schematic = null;
			this.blockReader = null;
		}
		
		// a successful load
		public LoadResult(ArenaSchematic schematic, BlockReader blockReader){
			this.status = ReadStatus.SUCCESS;
			this.error = null;
			this.schematic = schematic;
			this.blockReader = blockReader;
		}
		
	}
	
	/**
	 * Returns the next block, or null once the end marker is reached.
	 */
	public interface BlockReader {
		
		@Nullable
		public ArenaBlock readNextBlock() throws Exception;
	}
}
