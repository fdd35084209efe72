/*
 * Resolves biomes by namespaced key strings and implements chunk tickets with Bukkit's plugin
 * chunk tickets, leaving flight control abstract.
 */
package de.ralvoria.bedwars;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public abstract class BiomeVersionAdapter extends AttributeVersionAdapter {

    public BiomeVersionAdapter(int threadPoolThreads) {
        super(threadPoolThreads);
    }

    public abstract void setFlightAllowed(Player player, boolean allow);

    public String getBiomeName(World world, int x, int y, int z){
        return this.getKeyOf(world.getBiome(x, y, z)).toString();
    }

    /**
     * Expects the "namespace:key" form that getBiomeName returns, such as "minecraft:plains". A
     * string without exactly one colon, or a key absent from the biome registry, leaves the world
     * unchanged.
     */
    public void setBiomeByName(World world, int x, int y, int z, String biomeName){
        final String[] split = biomeName.split(":");

        if(split.length != 2)
            return;

        final Biome biome = Registry.BIOME.get(new NamespacedKey(split[0], split[1]));

        if(biome != null)
            world.setBiome(x, y, z, biome);
    }

    /**
     * Returns Bukkit's result for the plugin ticket, which holds the chunk loaded until
     * removeChunkTicket drops it.
     */
    @Override
    public boolean addChunkTicket(World world, int chunkX, int chunkZ, Plugin plugin){
        return world.addPluginChunkTicket(chunkX, chunkZ, plugin);
    }

    @Override
    public boolean removeChunkTicket(World world, int chunkX, int chunkZ, Plugin plugin){
        return world.removePluginChunkTicket(chunkX, chunkZ, plugin);
    }
}
