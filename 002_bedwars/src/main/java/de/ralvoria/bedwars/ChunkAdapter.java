/*
 * Reads and sets biomes by namespaced key string, and adds or removes plugin chunk tickets, which
 * keep chunks loaded while held. Setting fly mode stays abstract.
 */
package de.ralvoria.bedwars;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public abstract class ChunkAdapter extends WorldAdapter{

	public ChunkAdapter(int protocolVersion){
		super(protocolVersion);
	}

	// player
	public abstract void setFlyMode(Player p, boolean value);

	// block
	public String getBiomeKey(World world, int x, int y, int z){
        return world.getBiome(x, y, z).getKey().toString();
    }

    public void setBiomeByKey(World world, int x, int y, int z, String key){
		// Only keys of the exact form namespace:path are accepted, e.g. minecraft:plains; a key
		// with no colon, or with two, changes nothing.
		final String[] splits = key.split(":");

		if(splits.length != 2)
			return;

		final Biome biome = Registry.BIOME.get(new NamespacedKey(splits[0], splits[1]));

		// An unknown key leaves the biome unchanged.
		if(biome == null)
			return;

        world.setBiome(x, y, z, biome);
    }

	@Override
	public boolean addChunkTicket(World world, int x, int z, Plugin plugin){
		// Returns whether the ticket was newly added, as the Bukkit World API reports it.
		return world.addPluginChunkTicket(x, z, plugin);
	}

	@Override
	public boolean removeChunkTicket(World world, int x, int z, Plugin plugin){
		return world.removePluginChunkTicket(x, z, plugin);
	}
}
