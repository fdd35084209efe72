/*
 * Routes block data, spawn eggs and player hiding through the Bukkit block-data API. Block data
 * strings are parsed by the server's createBlockData, spawn eggs map to and from materials by
 * name, and hiding uses plugin-scoped calls with the plugin from BedwarsAPI.getPlugin(). It
 * supplies a generator producing empty chunks, which AttributeVersionAdapter and
 * VoidVersionAdapter override in turn.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.Annotations.ExtensionMarker;
import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.tools.Helper;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public abstract class BlockDataVersionAdapter extends MessagingVersionAdapter {

    public BlockDataVersionAdapter(int threadPoolThreads) {
        super(threadPoolThreads);
    }

    public BlockData getBlockDataOf(final Block b){
        return b.getBlockData();
    }

    public void setBlockDataSafe(final Block b, BlockData blockData, final boolean applyPhysics){
        b.setBlockData(blockData, applyPhysics);
    }

    /**
     * Returns null instead of throwing when the string isn't valid block data.
     */
    public BlockData parseBlockData(final String data){
        try{
            return Bukkit.getServer().createBlockData(data);
        }catch(IllegalArgumentException e){
            return null;
        }
    }

    public abstract void setBedOrientation(Block block, BlockFace face, boolean isHead);

    public abstract Material getMaterialByData(Material type, byte data);

    public abstract String getBlockDataName(BlockData data);

    public BlockData getDefaultBlockData(final Material m){
        return Bukkit.getServer().createBlockData(m);
    }

    public BlockData createBlockDataWithState(Material mat, String blocksStates){
        return Bukkit.getServer().createBlockData(mat, blocksStates);
    }

    public org.bukkit.generator.ChunkGenerator createChunkGenerator(){
        return new BlockDataChunkGenerator();
    }

    @Override
    public ItemStack setSpawnEggType(ItemStack itemStack, EntityType type){
        // The material name is built from the entity type, so ZOMBIE gives ZOMBIE_SPAWN_EGG. Types
        // without such a material fall back to a sheep egg. The stack passed in is changed and
        // then returned.
        try{
            itemStack.setType(Material.valueOf(type.name() + "_SPAWN_EGG"));
        }catch(IllegalArgumentException e){
            itemStack.setType(Material.SHEEP_SPAWN_EGG);
        }

        return itemStack;
    }

    @Override
    public EntityType getSpawnEggType(ItemStack spawnEgg){
        // Reverses setSpawnEggType by stripping the suffix, so ZOMBIE_SPAWN_EGG looks up ZOMBIE; a
        // non-egg material's name is passed through whole.
        return Helper.get().getEntityTypeByName(spawnEgg.getType().name().replace("_SPAWN_EGG", ""));
    }

    @Override
    public void hidePlayerFrom(Player whoHid, final Player whoHidesFrom){
        final Plugin plugin = BedwarsAPI.getPlugin();

        // Nothing happens while the plugin is disabled, so visibility stays as it was.
        if(!plugin.isEnabled())
            return;

        // After this call whoHid no longer sees whoHidesFrom.
        whoHid.hidePlayer(plugin, whoHidesFrom);
    }

    @Override
    public void showPlayerTo(Player whoReveals, final Player whoRevealsFor){
        final Plugin plugin = BedwarsAPI.getPlugin();

        if(!plugin.isEnabled())
            return;

        whoReveals.showPlayer(plugin, whoRevealsFor);
    }

    /**
     * Empty-chunk generator with no populators and spawning allowed anywhere; unlike the
     * attribute-level one it does not declare parallel generation.
     */
    @ExtensionMarker
    static class BlockDataChunkGenerator extends org.bukkit.generator.ChunkGenerator {

        private BlockDataChunkGenerator() {}

        @Override
        public List<BlockPopulator> getDefaultPopulators(World world) {
            return Collections.emptyList();
        }

        @Override
        public ChunkGenerator.ChunkData generateChunkData(World world, Random random, int chunkX, int chunkZ, BiomeGrid biome) {
            return createChunkData(world);
        }

        @Override
        public boolean canSpawn(World world, int x, int z) {
            return true;
        }
    }
}
