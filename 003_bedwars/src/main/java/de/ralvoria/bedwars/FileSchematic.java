/*
 * Saves a schematic to a file and loads it back, wrapping the ArenaSchematic stream format in a
 * file header. The file starts with a fixed magic byte sequence and a one-byte file version,
 * followed by the schematic stream, deflated at version 1 and raw at version 0. Writing goes only
 * through save: the inherited writeBlocks is blocked, and the output stream is closed in the
 * completion callback once the last slice has run.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.util.IoUtil;
import de.ralvoria.bedwars.versions.Version;
import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.function.Consumer;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.bukkit.Location;

public class FileSchematic extends ArenaSchematic {
	
	/**
	 * File-level version, separate from ArenaSchematic's own format byte; load accepts 0 and 1.
	 */
	public static final byte VERSION = 1;
	private static final byte COMPRESSION_LEVEL = 5;
	private static final byte[] magic = { 77, 97, 114, 99, 101, 108, 121, 115, 82, 103, 110, 83, 121, 115, 116, 101, 109 };
	
	private final File file;
	
	public FileSchematic(File file, int sizeX, int sizeY, int sizeZ){
		super(sizeX, sizeY, sizeZ);
		
		this.file = file;
	}
	
	public FileSchematic(File file, Version version, long timestamp, int sizeX, int sizeY, int sizeZ){
		super(sizeX, sizeY, sizeZ);
		
		this.file = file;
	}
	
	/**
	 * Any existing file is replaced; magic and version are written uncompressed so load can check
	 * them before inflating.
	 */
	public void save(Location cornerLocation, Runnable callback, Consumer<Long> process) throws Exception{
		if(this.file.exists())
			this.file.delete();
		
		this.file.createNewFile();
		
		final FileOutputStream os = new FileOutputStream(this.file);
		
		// save magic
		os.write(magic);
		
		// save version
		os.write(VERSION);
		
		// deflate the data as it gets written
		final BufferedWriteStream writer = new BufferedWriteStream(new DeflaterOutputStream(os, new Deflater(COMPRESSION_LEVEL)));
		
		// give everything to the parent super, we'll manage closing later ourselves.
		super.writeBlocks(writer, cornerLocation, new Runnable(){
			
			// Runs on the tick that writes the end marker; closing any earlier would cut off the
			// deflated body.
			@Override
			public void run(){
				writer.close(); // closes the underlying streams and therefore finishes writing
				callback.run(); // trigger parent callback
			}
		}, process);
	}
	
	/**
	 * Blocked so blocks cannot be written without the file header; save reaches the parent through
	 * super.
	 */
	@Override
	public void writeBlocks(BufferedWriteStream stream, Location cornerLocation, Runnable callback, Consumer<Long> process){
		// this here won't be allowed...
		throw new IllegalStateException("Operation not allowed");
	}
	
	/**
	 * Returns status errors for a missing file, a wrong magic or an unknown file version, and
	 * otherwise the result of ArenaSchematic.read.
	 */
	public static ArenaSchematic.LoadResult load(File file, Location cornerLocation) throws Exception{
		if(!file.exists())
			return new ArenaSchematic.LoadResult(ReadStatus.ERROR_FILE_NOT_FOUND, "?");

		FileInputStream fis = null;
		
		try{
			fis = new FileInputStream(file);
			
			final BufferedReadStream stream = new BufferedReadStream(fis);
			
			// check magic
			if(!stream.readAndCheckMagic(magic)){
				stream.close();
				return new ArenaSchematic.LoadResult(ReadStatus.ERROR_INVALID_MAGIC, "?");
			}

			// get version
			final byte fileVersion = stream.readByte();
			
			if (fileVersion < 0 || fileVersion > VERSION) {
				stream.close();
				return new ArenaSchematic.LoadResult(ReadStatus.ERROR_FILE_VERSION_UNSUPPORTED, "?");
			}
			
			final BufferedReadStream stream2;

			// fileVersion=0: uncompressed
			if (fileVersion == 0) {
				// Version 0 keeps reading from the file, so the stream stays open for the lazy
				// block reader.
				stream2 = new BufferedReadStream(fis);
				
			// fileVersion=1: compressed
			} else {
				// Version 1 inflates the whole remaining body into memory before parsing.
				final byte[] data = IoUtil.readFully(new InflaterInputStream(fis), -1, true);
				
				stream2 = new BufferedReadStream(data);
			}
			
			return ArenaSchematic.read(stream2, cornerLocation);
			
		}catch(Exception e){
			// Only failures close the file here, before rethrowing.
			if(fis != null)
				fis.close();
			
			throw e;
		}
	}
	
	/**
	* Get the schematic file.
	*
	* @return schematic file
	*/
	public File getFile(){
		return this.file;
	}

}
