/*
 * A loader for the newer slime plugin API that keeps exactly one world in one `.slime` file. Every
 * method ignores the world name it is given and acts on that file. Locking does nothing:
 * `isWorldLocked` always returns `false`, and `acquireLock` and `unlockWorld` are empty.
 */
package de.ralvoria.bedwars;

import com.infernalsuite.aswm.api.exceptions.UnknownWorldException;
import com.infernalsuite.aswm.api.loaders.SlimeLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

public class SlimeFileLoader implements SlimeLoader {

	private final File file;
	private final String worldName;

	public SlimeFileLoader(File file){
		if(!file.getName().endsWith(".slime")){
			throw new IllegalArgumentException("File's name does not end with .slime");
		}

		this.file = file;
		// For `arena.slime`, the world name becomes `arena`.
		this.worldName = NumberUtil.replaceLast(file.getName(), ".slime", "");

		// Creates the parent folders up front, so a later `saveWorld` can write the file.
		this.file.getParentFile().mkdirs();
	}

	public byte[] loadWorld(String s) throws UnknownWorldException, IOException {
		if(!this.file.exists()){
			// A missing file is reported with its path as an `UnknownWorldException`.
			throw new UnknownWorldException(this.file.getPath());
		}

		return Files.readAllBytes(this.file.toPath());
	}

	public boolean worldExists(String s) {
		return this.file.exists();
	}

	public List<String> listWorlds() {
		// Always names the single derived world, even when the file does not exist yet.
		return Collections.singletonList(this.worldName);
	}

	@Override
	public void saveWorld(String s, byte[] bytes) throws IOException {
		// Creates the file or overwrites it entirely with the given bytes.
		Files.write(this.file.toPath(), bytes);
	}

	public void deleteWorld(String s) throws UnknownWorldException, IOException {
		if (!this.file.exists()) {
			throw new UnknownWorldException(this.file.getPath());
		}

		this.file.delete();
		unlockWorld(s);
	}

	public void acquireLock(String s) {

	}

	@Override
	public boolean isWorldLocked(String s) {
		return false;
	}

	@Override
	public void unlockWorld(String s) {

	}

	public File getFile(){
		return this.file;
	}
}
