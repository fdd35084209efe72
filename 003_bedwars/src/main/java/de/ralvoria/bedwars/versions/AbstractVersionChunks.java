/*
 * Adds abstract chunk claim and release operations, taking a world, chunk coordinates and a
 * plugin, on top of VersionAdapter.
 */
package de.ralvoria.bedwars.versions;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public abstract class AbstractVersionChunks extends VersionAdapter {

	public abstract boolean claimChunk(World w, int x, int z, Plugin plugin);
	public abstract boolean releaseChunk(World w, int x, int z, Plugin plugin);
}
