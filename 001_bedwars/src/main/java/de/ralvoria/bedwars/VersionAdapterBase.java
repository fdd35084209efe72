/*
 * Declares the contract for version adapters: player and entity control, packets, NBT, skulls,
 * attributes, GUIs, commands and sounds, mostly as abstract methods. A few members have defaults
 * built on Bukkit calls: game mode overloads that pass the enum's numeric value down, bow damage,
 * hide and show, chunk-distance visibility, event construction, and interaction hooks. Subclasses
 * such as BlockDataVersionAdapter and ServerAdapter override these defaults layer by layer.
 * createChunkGenerator is replaced at several levels, so the deepest override decides the world
 * generator.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.Annotations.ExtensionMarker;
import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Helper;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;
import de.ralvoria.bedwars.tools.gui.type.VillagerGUI;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Skull;
import org.bukkit.command.Command;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

abstract public class VersionAdapterBase {

    public VersionAdapterBase(int threadPoolThreads) {}

    abstract public void respawnPlayer(Player player);

    abstract public void setFollowRange(Entity e, double range);

    abstract public void setMovementSpeed(Entity e, double speed);

    abstract public void navigateTo(Entity e, Location target);

    abstract public ItemStack setSpawnEggType(ItemStack itemStack, EntityType type);

    abstract public EntityType getSpawnEggType(ItemStack spawnEgg);

    abstract public void sendWorldTimePacket(Player p, long time);

    abstract public void sendGameStateChange(Player p, int reason, float value);

    abstract public void sendTeam(Collection<Player> players, ScoreboardTeam2 team);

    abstract public void sendTeamRemoval(Collection<Player> players, String teamName);

    abstract public void setGameModeValue(Player p, int gameMode);

    /**
     * The enum is reduced to its numeric value, such as SURVIVAL 0, CREATIVE 1, ADVENTURE 2 or
     * SPECTATOR 3, before the abstract int variant runs.
     */
    public void setGameMode(Player p, GameMode mode){
        this.setGameModeValue(p, mode.getValue());
    }

    abstract public void setGameModeForPlayers(Player t, List<Player> viewers, int gameMode);

    /**
     * Same enum-to-number conversion, forwarded with the same player and viewer list.
     */
    public void setGameModeForPlayers(Player t, List<Player> viewers, GameMode mode){
        this.setGameModeForPlayers(t, viewers, mode.getValue());
    }

    abstract public void openVillagerGui(VillagerGUI gui, Player p);

    abstract public void sendTitle(Player player, String title, String subTitle, int fadeIn, int stay, int fadeOut);

    abstract public String getServerProperty(String key);

    abstract public Inventory openAnvilGui(AnvilGUI gui, Player p);

    abstract public void setEntitySilent(Entity e, boolean silent);

    abstract public void teleportWithoutEvent(Entity e, Location to);

    abstract public void sendActionBar(Player p, String text);

    abstract public void sendPacket(Player p, Object packet);

    abstract public void setSkullTexture(Skull skull, String texture, UUID profileId);
    abstract @Nullable public String getSkullTexture(Skull skull);

    abstract public void setSkullMetaTexture(SkullMeta meta, String texture, UUID profileId);
    abstract @Nullable public String getSkullMetaTexture(SkullMeta meta);

    abstract public CompoundTag2 getEntityNbt(Entity e);
    abstract @Nullable public CompoundTag2 getBlockNbt(Location loc);

    abstract public boolean setBlockNbt(Location loc, Object blockNbt, Function<String, Collection<String>> fallbackBlockIds);

    abstract public Entity spawnEntity(World world, EntityType type, Object nbt);

    abstract @Nullable public String getLocale(Player p);

    abstract public void disableSitting(Entity e);

    abstract @Nullable public PlayerSkin getPlayerSkin(Player p);

    abstract public Collection<Player> getPlayersSeeingChunk(World world, int chunkX, int chunkZ);

    /**
     * ServerAdapter implements this from the attribute registry; applyAttributeSnapshots restores
     * such a list, matching attributes by the name each entry carries.
     */
    abstract public List<AttributeData> getAttributeSnapshots(Player p);

    abstract public void applyAttributeSnapshots(Player p, List<AttributeData> attributeData);

    abstract public @Nullable CompoundTag2 getItemNbt(ItemStack itemStack);

    abstract public ItemStack createItemFromNbt(CompoundTag2 nbt);

    abstract public @Nullable CompoundTag2 getPlayerAbilities(Player p);

    abstract public void setPlayerAbilities(Player p, CompoundTag2 abilities);

    abstract public String getDeathMessage(Player p);

    abstract public void simulateChestOpening(World world, int x, int y, int z);

    abstract public void simulateChestClosing(World world, int x, int y, int z);

    abstract public void enableSkinLayers(Object nmsEntity);

    abstract public void setMetaData(ItemMeta itemMeta, String name, Tag<?> value);

    abstract public @Nullable Tag<?> getMetaData(ItemMeta itemMeta, String name);

    abstract public void playPickupAnimation(Entity collector, Entity collected, int amount);

    abstract public boolean isSectionEmpty(World world, int chunkX, int chunkZ, int sectionY);

    abstract public Tag<?> parseSnbt(String snbt);

    abstract public ItemStack withItemData(ItemStack item, String data);

    abstract public @Nullable String getItemData(ItemStack item);

    abstract public @Nullable String toSnbt(CompoundTag2 nbt);

    abstract public void setFireballDirection(Entity ball, Vector direction, double force);

    abstract public void setMotd(String motd);

    abstract public float getAttackDamage(Player p);

    abstract public @Nullable Entity getEntityById(World world, int id);

    abstract public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> equipment);

    abstract public double getItemDamage(ItemStack is);

    /**
     * Bows use a fixed formula: no Power gives 2.0, and Power from level 1 up gives 2.5 plus half
     * a point per level, so Power 1 gives 3.0 and Power 3 gives 4.0. Every other item goes to
     * getItemDamage.
     */
    public double getBowDamage(ItemStack is){
        if(is.getType() == Material.BOW){
            // getEnchantmentLevel gives 0 when the bow lacks the enchantment, which falls through
            // to the 2.0 result.
            final int powerLevel = is.getEnchantmentLevel(Helper.get().getEnchantmentByName("POWER"));

            if(powerLevel >= 1)
                return 2.5 + powerLevel * 0.5;
            return 2D;
        }else
            return getItemDamage(is);
    }

    abstract public void registerCommand(String key, Command command);

    abstract public HelpMap wrapHelpMap(HelpMap helpMap, Runnable callback);

    abstract public void setHelpMap(HelpMap helpMap);

    abstract public Object createNmsEntity(EntityType entityType, World world);

    abstract public @Nullable String getHurtSoundName(Entity entity);

    abstract public @Nullable String getDeathSoundName(Entity e);

    abstract public @Nullable Sound getSoundByName(String name);

    abstract public float getEntityWidth(Entity e);

    abstract public float getEntityHeight(Entity e);

    /**
     * HeightVersionAdapter implements this by always throwing IllegalStateException.
     */
    abstract public boolean removeScheduledTick(World world, int x, int y, int z);

    abstract public Object toNbtValue(Tag<?> value);

    abstract public void setArrowPickup(Arrow arrow, boolean pickup);

    /**
     * No-op by default, so callers can invoke it on any adapter without effect unless a subclass
     * overrides it.
     */
    public void resetContainerTickCount(Player p){
    }

    /**
     * The base versions use the Bukkit overloads without a plugin argument;
     * BlockDataVersionAdapter replaces hide and show with plugin-scoped calls that do nothing
     * while the plugin is disabled.
     */
    public void hidePlayerFrom(Player whoHid, Player whoHidesFrom){
        whoHid.hidePlayer(whoHidesFrom);
    }

    public void showPlayerTo(Player whoReveals, Player whoRevealsFor){
        whoReveals.showPlayer(whoRevealsFor);
    }

    /**
     * Whether a client-side entity at the given spot lies within the player's sight: the same
     * world, and a chunk inside the server's view distance around the player's chunk.
     */
    public boolean isVisible(Player p, World world, EntityType type, double x, double y, double z){
        if(p.getWorld() != world)
            return false;

        final Location loc = p.getLocation();
        final int range = org.bukkit.Bukkit.getViewDistance();

        // Chunk indices come from >> 4 after flooring, so negative positions round down. A player
        // at block x 100 sits in chunk 6, and an entity at x -3.5 floors to -4 and lands in chunk
        // -1, a distance of 7; it counts as visible when the view distance is at least 7. The test
        // runs per axis, so the area is square rather than round.
        return Math.abs((loc.getBlockX() >> 4) - ((int) Math.floor(x) >> 4)) <= range
                && Math.abs((loc.getBlockZ() >> 4) - ((int) Math.floor(z) >> 4)) <= range;
    }

    public PlayerDeathEvent createPlayerDeathEvent(Player player){
        try{
            // The constructor taking (player, drops, dropped experience, death message) is fetched
            // reflectively. The event gets no drops, 0 experience and a null message, and any
            // failure, including a missing constructor, surfaces as a RuntimeException.
            return PlayerDeathEvent.class
                    .getConstructor(Player.class, List.class, int.class, String.class)
                    .newInstance(player, Collections.emptyList(), 0, null);
        }catch(Throwable t){
            throw new RuntimeException("Failed to construct PlayerDeathEvent!", t);
        }
    }

    public EntityDamageEvent createDamageEvent(Player player, EntityDamageEvent.DamageCause cause, double damage){
        // The event is only built, not passed to the plugin manager; callers dispatch it if
        // needed.
        return new EntityDamageEvent(player, cause, damage);
    }

    /**
     * These hooks permit every interaction, entity interaction and item consumption unless a
     * subclass overrides them to veto.
     */
    public boolean allowInteraction(PlayerInteractEvent e){
        return true;
    }

    public boolean allowEntityInteraction(PlayerInteractEntityEvent e){
        return true;
    }

    public boolean allowItemConsume(PlayerItemConsumeEvent e){
        return true;
    }

    /**
     * Overridden further down the hierarchy; this base generator is used only when no subclass
     * replaces it.
     */
    public org.bukkit.generator.ChunkGenerator createChunkGenerator(){
        return new EmptyChunkGenerator();
    }

    protected static String getPluginName(){
        return "sample-plugin";
    }

    /**
     * A paper item named with the GUI's default message, which the anvil shows as the starting
     * text of its rename field.
     */
    protected static ItemStack createAnvilInputItem(AnvilGUI gui){
        ItemStack is = new ItemStack(Material.PAPER);
        ItemMeta im = is.getItemMeta();
        im.setDisplayName(gui.getDefaultMessage());
        is.setItemMeta(im);

        return is;
    }

    /**
     * Generator built on the legacy byte-array path, with no populators and spawning allowed
     * anywhere.
     */
    @ExtensionMarker
    static class EmptyChunkGenerator extends org.bukkit.generator.ChunkGenerator {

        private EmptyChunkGenerator() {}

        @Override
        public List<BlockPopulator> getDefaultPopulators(World world) {
            return Collections.emptyList();
        }

        @Override
        public boolean canSpawn(World world, int x, int z) {
            return true;
        }

        public byte[] generate(World world, Random random, int x, int z) {
            return new byte[32768];
        }
    }
}
