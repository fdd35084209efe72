// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public interface World {

    String getName();

    UUID getUID();

    File getWorldFolder();

    Environment getEnvironment();

    ChunkGenerator getGenerator();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    int getHighestBlockYAt(int x, int z);

    int getHighestBlockYAt(Location location);

    Block getHighestBlockAt(int x, int z);

    Block getHighestBlockAt(Location location);

    Chunk getChunkAt(int x, int z);

    Chunk getChunkAt(Location location);

    Chunk getChunkAt(Block block);

    /** Paper's: the chunk (loaded at once here) goes to the callback. */
    default void getChunkAtAsync(int x, int z, boolean gen, Consumer<? super Chunk> callback) {
        // Loads the chunk at once through getChunkAt and runs the callback on the calling thread
        // before returning, with gen ignored, unlike Paper, which loads or generates the chunk off
        // the main thread, calls back later and may pass null when gen is false.
        callback.accept(getChunkAt(x, z));
    }

    Chunk[] getLoadedChunks();

    boolean isChunkLoaded(int x, int z);

    boolean isChunkLoaded(Chunk chunk);

    void loadChunk(int x, int z);

    boolean loadChunk(int x, int z, boolean generate);

    void loadChunk(Chunk chunk);

    boolean unloadChunk(int x, int z);

    boolean unloadChunk(int x, int z, boolean save);

    boolean unloadChunk(Chunk chunk);

    boolean addPluginChunkTicket(int x, int z, Plugin plugin);

    boolean removePluginChunkTicket(int x, int z, Plugin plugin);

    Collection<Player> getPlayersSeeingChunk(int x, int z);

    Collection<Player> getPlayersSeeingChunk(Chunk chunk);

    List<Entity> getEntities();

    List<LivingEntity> getLivingEntities();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Entity spawnEntity(Location location, EntityType type);

    <T extends Entity> T spawn(Location location, Class<T> clazz);

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    boolean createExplosion(Location location, float power);

    boolean createExplosion(Location location, float power, boolean setFire);

    boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks);

    void strikeLightningEffect(Location location);

    Location getSpawnLocation();

    boolean setSpawnLocation(Location location);

    boolean setSpawnLocation(int x, int y, int z);

    long getTime();

    void setTime(long time);

    long getFullTime();

    void setFullTime(long time);

    boolean hasStorm();

    void setStorm(boolean hasStorm);

    int getWeatherDuration();

    void setWeatherDuration(int duration);

    boolean isThundering();

    void setThundering(boolean thundering);

    int getThunderDuration();

    void setThunderDuration(int duration);

    boolean getPVP();

    void setPVP(boolean pvp);

    Difficulty getDifficulty();

    void setDifficulty(Difficulty difficulty);

    boolean getAllowAnimals();

    boolean getAllowMonsters();

    void setSpawnFlags(boolean allowMonsters, boolean allowAnimals);

    int getAnimalSpawnLimit();

    int getMonsterSpawnLimit();

    int getWaterAnimalSpawnLimit();

    int getAmbientSpawnLimit();

    void setAnimalSpawnLimit(int limit);

    void setMonsterSpawnLimit(int limit);

    void setWaterAnimalSpawnLimit(int limit);

    void setAmbientSpawnLimit(int limit);

    int getMaxHeight();

    int getMinHeight();

    boolean isAutoSave();

    void setAutoSave(boolean value);

    void setKeepSpawnInMemory(boolean keepLoaded);

    boolean getKeepSpawnInMemory();

    void save();

    String getGameRuleValue(String rule);

    boolean setGameRuleValue(String rule, String value);

    String[] getGameRules();

    boolean isGameRule(String rule);

    Biome getBiome(int x, int z);

    Biome getBiome(int x, int y, int z);

    void setBiome(int x, int z, Biome biome);

    void setBiome(int x, int y, int z, Biome biome);

    WorldBorder getWorldBorder();

    long getSeed();

    void playEffect(Location location, Effect effect, int data);

    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    enum Environment {
        NORMAL(0), NETHER(-1), THE_END(1), CUSTOM(-999);

        private final int id;

        Environment(int id) {
            this.id = id;
        }

        @Deprecated
        public int getId() {
            return id;
        }

        @Deprecated
        public static Environment getEnvironment(int id) {
            for (Environment env : values())
                if (env.id == id)
                    return env;
            return null;
        }
    }
}
