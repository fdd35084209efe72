/*
 * Base for blocks the plugin tracks at fixed coordinates in a world. It resolves the live Bukkit
 * block either directly or through a callback, keeps per-block metadata and a persistent storage,
 * and leaves JSON load and save to subclasses. create maps a BlockType to its subclass.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.WorldStorage;
import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.SpecialBlock;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.tools.PersistentStorage;

import java.util.List;
import java.util.function.Consumer;

import lombok.Getter;

import org.bukkit.block.Block;
import org.bukkit.metadata.MetadataStoreBase;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public abstract class SpecialBlockImpl implements SpecialBlock{

    private final WorldUtil world;
    private final int x, z;
    private final short y;
    /**
     * Each block owns its own store, so keys are used unchanged without being combined with the
     * owner.
     */
    private final MetadataStoreBase<SpecialBlock> metadataStore;
    @Getter private final PersistentStorageImpl storage;

    public SpecialBlockImpl(WorldUtil world, int x, short y, int z){
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;

        this.metadataStore = new MetadataStoreBase<SpecialBlock>(){
            protected String disambiguate(SpecialBlock owner, String key){
                return key;
            }
        };

        // The callback given to PersistentStorageImpl saves the storage of the whole world.
        this.storage = new PersistentStorageImpl(() -> this.world.getStorage().saveAsync(() -> {}));
    }

    /**
     * Subclasses read and write their own fields, such as the arena name or ranking place, in the
     * given JSON object.
     */
    public abstract void load(JsonObject data);
    public abstract void save(JsonObject data);

    @Override
    public WorldStorage getWorld(){
        return this.world;
    }

    @Override
    public Block asBukkit(){
        return this.world.asBukkit().getBlockAt(this.x, this.y, this.z);
    }

    @Override
    public void asBukkitAsync(Consumer<Block> cb){
        // The block is handed to the callback, which the sign and skull subclasses use for their
        // updates.
        BukkitLookup.getBlockAsync(this.world.asBukkit(), this.x, this.y, this.z, cb);
    }

    @Override
    public int getX(){
        return this.x;
    }

    @Override
    public short getY(){
        return this.y;
    }

    @Override
    public int getZ(){
        return this.z;
    }

    @Override
    public boolean exists(){
        // Compares by identity: true only while the world still has this very instance registered
        // at these coordinates, so a replaced or removed block reports false.
        return world.getSpecialBlock(this.x, this.y, this.z) == this;
    }

    @Override
    public boolean remove(){
        // Subclass updates call this when the block no longer has the expected type.
        return this.world.removeSpecialBlock(this);
    }

    @Override
    public PersistentStorage getPersistentStorage(){
        return this.getStorage();
    }

    public List<MetadataValue> getMetadata(String key){
        return this.metadataStore.getMetadata(this, key);
    }

    public boolean hasMetadata(String key){
        return this.metadataStore.hasMetadata(this, key);
    }

    public void removeMetadata(String key, Plugin plugin){
        this.metadataStore.removeMetadata(this, key, plugin);
    }

    public void setMetadata(String key, MetadataValue val){
        this.metadataStore.setMetadata(this, key, val);
    }


    public static SpecialBlockImpl create(BlockType type, WorldUtil world, int x, short y, int z){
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

        // A BlockType without a case here ends in a SecurityException naming it.
        throw new SecurityException("Must add " + type);
    }
}
