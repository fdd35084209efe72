/*
 * Ties the older slime plugin's folder-based file loader to one `.slime` file. The constructor
 * points the parent at the file's folder and derives a world name from the file name. Each
 * override ignores the world name it is passed and hands that derived name to the parent instead.
 * Failures other than `IOException` are wrapped as `IOException`, except in `deleteWorld`, which
 * discards them.
 */
package de.ralvoria.bedwars;

import com.grinderwolf.swm.plugin.loaders.file.FileLoader;

import java.io.File;
import java.io.IOException;

class LegacySlimeFileLoader extends FileLoader {

	private final File file;
	private final String worldName;

	public LegacySlimeFileLoader(File file){
		// The parent looks worlds up by name inside this folder, so the file itself is found as
		// `<worldName>.slime` there.
		super(file.getParentFile());

		if(!file.getName().endsWith(".slime")){
			throw new IllegalArgumentException("File's name does not end with .slime");
		}

		this.file = file;
		// For `arena.slime`, the world name becomes `arena`.
		this.worldName = NumberUtil.replaceLast(file.getName(), ".slime", "");
	}

	@Override
	public byte[] loadWorld(String s, boolean x) throws IOException {
		try{
			return super.loadWorld(this.worldName, x);

		}catch(IOException e){
			// Rethrown as is, so the broader catch below only wraps exceptions that are not
			// already an `IOException`.
			throw e;

		}catch(Exception e){
			throw new IOException(e);
		}
	}

	@Override
	public boolean worldExists(String s) {
		return super.worldExists(this.worldName);
	}

	@Override
	public void saveWorld(String s, byte[] bytes, boolean x) {
		super.saveWorld(this.worldName, bytes, x);
	}

	@Override
	public void unlockWorld(String s) throws IOException {
		try{
			super.unlockWorld(this.worldName);
			
		}catch(IOException e){
			throw e;
			
		}catch(Exception e){
			throw new IOException(e);
		}
	}

	@Override
	public boolean isWorldLocked(String s) {
		return super.isWorldLocked(this.worldName);
	}

	@Override
	public void deleteWorld(String s){
		try{
			super.deleteWorld(this.worldName);
		}catch(Exception e){

		}
	}

	public File getFile(){
		return this.file;
	}
}
