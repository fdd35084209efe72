/*
 * Base for special blocks pinned to fixed block coordinates in one world. It gives each block a
 * per-instance Bukkit metadata store and a persistent storage whose change hook queues an
 * asynchronous save of the world's files. Subclasses provide their type and their JSON load and
 * save, and the static create method picks the subclass for a BlockType when blocks are read back.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.WorldStorage;
import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.SpecialBlock;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.tools.PersistentStorage;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.metadata.MetadataStoreBase;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public abstract class SpecialBlockImpl implements SpecialBlock {

    private final WorldInitializer world;
    /**
     * Fixed at construction; the block never moves, and exists and remove look it up by these
     * coordinates.
     */
    private final int blockX, blockZ;
    private final short blockY;
    private final MetadataStoreBase<SpecialBlock> metadataStore;
    private final PersistentStorageImpl persistentStorage;

    public SpecialBlockImpl(final WorldInitializer world, final int x, final short y, final int z){
        this.world = world;
        this.blockX = x;
        this.blockY = y;
        this.blockZ = z;
        this.metadataStore = new MetadataStoreBase<SpecialBlock>() {

            @Override
            protected String disambiguate(final SpecialBlock block, final String key){
                // The store belongs to one block only, so the key alone is enough to tell entries
                // apart.
                return key;
            }
        };
        // The lambda queues a save of the world's file storage with a no-op finish; the folder
        // lock keeps such saves in order.
        this.persistentStorage = new PersistentStorageImpl(() -> this.world.getFileStorage().saveAsync(() -> {}));
    }

    public abstract void load(JsonObject jsonObject) throws Exception;

    public abstract void save(JsonObject jsonObject) throws Exception;

    @Override
    public WorldStorage getWorld(){
        return world;
    }

    @Override
    public Block asBukkit(){
        // Looks the block up afresh on each call; no Block reference is kept.
        return world.asBukkit().getBlockAt(blockX, blockY, blockZ);
    }

    @Override
    public void asBukkitAsync(final Consumer<Block> finish){
        ParseUtil.getBlockAsync(world.asBukkit(), blockX, blockY, blockZ, finish);
    }

    @Override
    public int getX(){
        return blockX;
    }

    @Override
    public short getY(){
        return blockY;
    }

    @Override
    public int getZ(){
        return blockZ;
    }

    @Override
    public boolean exists(){
        // Identity, not equality: another instance registered at the same coordinates makes this
        // one count as gone.
        return world.findBlock(blockX, blockY, blockZ) == this;
    }

    @Override
    public boolean remove(){
        return world.removeBlock(this);
    }

    @Override
    public List<MetadataValue> getMetadata(final String key){
        return this.metadataStore.getMetadata(this, key);
    }

    @Override
    public boolean hasMetadata(final String key){
        return this.metadataStore.hasMetadata(this, key);
    }

    @Override
    public void removeMetadata(final String key, final Plugin plugin){
        this.metadataStore.removeMetadata(this, key, plugin);
    }

    @Override
    public void setMetadata(final String key, final MetadataValue meta){
        this.metadataStore.setMetadata(this, key, meta);
    }

    public static SpecialBlockImpl create(final BlockType type, final WorldInitializer world, final int x, final short y, final int z){
        switch(type){
            case RANKING_SIGN:
                return new RankingSignBlockImpl(world, x, y, z);
            case RANKING_SKULL:
                return new RankingSkullBlockImpl(world, x, y, z);
            case JOIN_ARENA_SIGN:
                return new JoinArenaSignBlockImpl(world, x, y, z);

            case CUSTOM:
                return new CustomBlockImpl(world, x, y, z);
        }

        // Any BlockType without a case here ends up at this throw instead of returning null.
        throw new SecurityException("Must add " + type);
    }

    public PersistentStorageImpl getStorage(){
        return persistentStorage;
    }

    @Override
    public PersistentStorage getPersistentStorage(){
        return getStorage();
    }
}
