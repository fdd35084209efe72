/*
 * Implements the plugin's version-neutral NmsAdapter calls against the 1.16 R1 server internals.
 * It casts Bukkit objects to their CraftBukkit handles and calls server classes directly, and it
 * uses reflection to reach non-public fields and methods such as packet fields, region caches,
 * goal sets and item-meta maps. Most methods are one-shot calls: they convert the inputs, then
 * change an entity, block, item or world, or build a packet and send it on each target player's
 * connection. The private converters nbtToValue and valueToNbt translate between server NBT tags
 * and the plugin's Flag value tree. The entity, item, block, ability and item-meta snapshot
 * methods all pass through them. Most reflection failures are caught and printed, so the call then
 * has no effect or returns null.
 */
package de.ralvoria.bedwars.versions;

import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;

import de.ralvoria.bedwars.api.gui.AnvilGUI;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.flag.ByteArrayFlag;
import de.ralvoria.bedwars.flag.ByteFlag;
import de.ralvoria.bedwars.flag.CompoundFlag;
import de.ralvoria.bedwars.flag.DoubleFlag;
import de.ralvoria.bedwars.flag.FlagEntry;
import de.ralvoria.bedwars.flag.FlagType;
import de.ralvoria.bedwars.flag.FloatFlag;
import de.ralvoria.bedwars.flag.IntArrayFlag;
import de.ralvoria.bedwars.flag.IntFlag;
import de.ralvoria.bedwars.flag.ListFlag;
import de.ralvoria.bedwars.flag.LongArrayFlag;
import de.ralvoria.bedwars.flag.LongFlag;
import de.ralvoria.bedwars.flag.ShortFlag;
import de.ralvoria.bedwars.flag.StringFlag;
import de.ralvoria.bedwars.flag.Value;
import de.ralvoria.bedwars.holographic.HologramEquipment.HologramSlot;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.ChatUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.util.ReflectionUtil;
import de.ralvoria.bedwars.util.SkinData;
import de.ralvoria.bedwars.util.Synchronizer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.server.v1_16_R1.AttributeBase;
import net.minecraft.server.v1_16_R1.AttributeMapBase;
import net.minecraft.server.v1_16_R1.AttributeModifiable;
import net.minecraft.server.v1_16_R1.AttributeModifier;
import net.minecraft.server.v1_16_R1.Block;
import net.minecraft.server.v1_16_R1.BlockPosition;
import net.minecraft.server.v1_16_R1.BlockStateList;
import net.minecraft.server.v1_16_R1.ChatComponentText;
import net.minecraft.server.v1_16_R1.ChatMessage;
import net.minecraft.server.v1_16_R1.ChatMessageType;
import net.minecraft.server.v1_16_R1.Chunk;
import net.minecraft.server.v1_16_R1.ChunkCoordIntPair;
import net.minecraft.server.v1_16_R1.ChunkMapDistance;
import net.minecraft.server.v1_16_R1.ChunkProviderServer;
import net.minecraft.server.v1_16_R1.ChunkSection;
import net.minecraft.server.v1_16_R1.ContainerAccess;
import net.minecraft.server.v1_16_R1.ContainerAnvil;
import net.minecraft.server.v1_16_R1.ContainerAnvilAbstract;
import net.minecraft.server.v1_16_R1.ContainerMerchant;
import net.minecraft.server.v1_16_R1.Containers;
import net.minecraft.server.v1_16_R1.DamageSource;
import net.minecraft.server.v1_16_R1.DataWatcherObject;
import net.minecraft.server.v1_16_R1.DedicatedServer;
import net.minecraft.server.v1_16_R1.EntityHuman;
import net.minecraft.server.v1_16_R1.EntityInsentient;
import net.minecraft.server.v1_16_R1.EntityLiving;
import net.minecraft.server.v1_16_R1.EntityPlayer;
import net.minecraft.server.v1_16_R1.EntityTameableAnimal;
import net.minecraft.server.v1_16_R1.EntityTypes;
import net.minecraft.server.v1_16_R1.EnumGamemode;
import net.minecraft.server.v1_16_R1.EnumItemSlot;
import net.minecraft.server.v1_16_R1.GenericAttributes;
import net.minecraft.server.v1_16_R1.IBlockData;
import net.minecraft.server.v1_16_R1.IBlockState;
import net.minecraft.server.v1_16_R1.IChatBaseComponent;
import net.minecraft.server.v1_16_R1.IChatMutableComponent;
import net.minecraft.server.v1_16_R1.IChunkLoader;
import net.minecraft.server.v1_16_R1.IMerchant;
import net.minecraft.server.v1_16_R1.IOWorker;
import net.minecraft.server.v1_16_R1.IRegistry;
import net.minecraft.server.v1_16_R1.InventoryMerchant;
import net.minecraft.server.v1_16_R1.Item;
import net.minecraft.server.v1_16_R1.ItemAir;
import net.minecraft.server.v1_16_R1.MerchantRecipe;
import net.minecraft.server.v1_16_R1.MerchantRecipeList;
import net.minecraft.server.v1_16_R1.MinecraftKey;
import net.minecraft.server.v1_16_R1.MinecraftServer;
import net.minecraft.server.v1_16_R1.MojangsonParser;
import net.minecraft.server.v1_16_R1.NBTBase;
import net.minecraft.server.v1_16_R1.NBTTagByte;
import net.minecraft.server.v1_16_R1.NBTTagByteArray;
import net.minecraft.server.v1_16_R1.NBTTagCompound;
import net.minecraft.server.v1_16_R1.NBTTagDouble;
import net.minecraft.server.v1_16_R1.NBTTagFloat;
import net.minecraft.server.v1_16_R1.NBTTagInt;
import net.minecraft.server.v1_16_R1.NBTTagIntArray;
import net.minecraft.server.v1_16_R1.NBTTagList;
import net.minecraft.server.v1_16_R1.NBTTagLong;
import net.minecraft.server.v1_16_R1.NBTTagLongArray;
import net.minecraft.server.v1_16_R1.NBTTagShort;
import net.minecraft.server.v1_16_R1.NBTTagString;
import net.minecraft.server.v1_16_R1.NavigationAbstract;
import net.minecraft.server.v1_16_R1.Packet;
import net.minecraft.server.v1_16_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_16_R1.PacketPlayOutChat;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_16_R1.PacketPlayOutMapChunk;
import net.minecraft.server.v1_16_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_16_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_16_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_16_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_16_R1.PacketPlayOutUnloadChunk;
import net.minecraft.server.v1_16_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_16_R1.PathfinderGoalSelector;
import net.minecraft.server.v1_16_R1.PathfinderGoalSit;
import net.minecraft.server.v1_16_R1.PathfinderGoalWrapped;
import net.minecraft.server.v1_16_R1.PlayerChunk;
import net.minecraft.server.v1_16_R1.PlayerChunkMap;
import net.minecraft.server.v1_16_R1.PropertyManager;
import net.minecraft.server.v1_16_R1.RegionFileCache;
import net.minecraft.server.v1_16_R1.ScoreboardTeam;
import net.minecraft.server.v1_16_R1.SectionPosition;
import net.minecraft.server.v1_16_R1.SoundEffect;
import net.minecraft.server.v1_16_R1.SoundEffects;
import net.minecraft.server.v1_16_R1.TileEntity;
import net.minecraft.server.v1_16_R1.TileEntityEnderChest;
import net.minecraft.server.v1_16_R1.TileEntitySkull;
import net.minecraft.server.v1_16_R1.World;
import net.minecraft.server.v1_16_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import org.bukkit.craftbukkit.v1_16_R1.CraftChunk;
import org.bukkit.craftbukkit.v1_16_R1.CraftServer;
import org.bukkit.craftbukkit.v1_16_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R1.block.CraftBlock;
import org.bukkit.craftbukkit.v1_16_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_16_R1.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_16_R1.inventory.CraftMerchant;
import org.bukkit.craftbukkit.v1_16_R1.util.CraftMagicNumbers;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Declares no instance fields, so its methods keep no state between calls; whatever they change
 * lives in the server objects reached through the handles passed in.
 */
public class Nms1_16R1VersionAdapter extends NmsAdapter {

    /**
     * Round-trips the whole entity through a fresh compound: the handle writes into nbt, only the
     * named tag is overwritten as an int, and load reads the full compound back, so the entity's
     * other saved fields come back with the values just written. For example, newValue true stores
     * tag = 1 and false stores tag = 0, never a boolean tag.
     */
    public void setEntityBooleanTag(Entity ent, String tag, boolean newValue){
        final net.minecraft.server.v1_16_R1.Entity entityHandle = ((CraftEntity) ent).getHandle();
        final NBTTagCompound nbt = new NBTTagCompound();

        entityHandle.a_(nbt); // Stores NBT
        nbt.setInt(tag, newValue ? 1 : 0);
        entityHandle.load(nbt);
    }

    /**
     * Builds a PERFORM_RESPAWN client command and hands it to the player's connection through its
     * method a, rather than sending it out with sendPacket as the other methods here do.
     */
    @Override
    public void respawnPlayer(Player player){
        final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        entityPlayer.playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
    }

    /**
     * Casts straight to EntityInsentient, so the entity must be a mob handle; any other entity
     * fails with ClassCastException. The int range is widened to double and replaces the
     * attribute's base value.
     */
    @Override
    public void setFollowRange(Entity entity, int range){
        ((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(range);
    }

    /**
     * Same mob-only cast as setFollowRange; the parameter named range is the new base value of the
     * movement speed attribute, not a distance.
     */
    @Override
    public void setMovementSpeed(Entity entity, double range){
        ((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(range);
    }

    @Override
    public void navigateTo(Entity entity, Location location){
        final NavigationAbstract navi = ((EntityInsentient) ((CraftEntity) entity).getHandle()).getNavigation();

        // A null location takes the no-argument call on the navigation object instead of a path
        // request; otherwise the exact double coordinates are passed without rounding to block
        // values, together with the constant 1.
        if(location == null)
            navi.o();
        else
            navi.a(location.getX(), location.getY(), location.getZ(), 1);
    }

    /**
     * Works on a clone, so the caller's stack is left as it was and only the returned stack
     * carries the change. Glow comes from a level 1 Unbreaking enchantment, added with the level
     * restriction ignored, while HIDE_ENCHANTS keeps the enchantment line out of the tooltip.
     */
    @Override
    public ItemStack setItemGlowing(ItemStack item, boolean glow){
        item = item.clone();

        final ItemMeta meta = item.getItemMeta();

        if(glow){
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

        }else{
            // Turning glow off removes Unbreaking and the hide flag unconditionally, so an item
            // that carried a real Unbreaking enchantment loses it as well.
            meta.removeEnchant(Enchantment.DURABILITY);
            meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        item.setItemMeta(meta);

        return item;
    }

    /**
     * Null passes straight through. Otherwise the clone is copied into a server stack, and the
     * result is a CraftItemStack mirror wrapping that server stack rather than a further Bukkit
     * copy.
     */
    @Override
    public ItemStack removeAttributes(ItemStack item){
        if(item == null)
            return item;

        item = item.clone();

        final net.minecraft.server.v1_16_R1.ItemStack craftStack = CraftItemStack.asNMSCopy(item);
        final NBTTagCompound tag;

        // A stack without a tag gets a fresh compound attached first, so there is always a
        // compound to write the list into.
        if(!craftStack.hasTag()){
            tag = new NBTTagCompound();
            craftStack.setTag(tag);
            
        }else
            tag = craftStack.getTag();

        // Putting an empty AttributeModifiers list under that key replaces whatever modifier list
        // the tag held before.
        tag.set("AttributeModifiers", new NBTTagList());

        craftStack.setTag(tag);

        return CraftItemStack.asCraftMirror(craftStack);
    }

    /**
     * Builds the registry key from the lowercased Bukkit enum name plus _spawn_egg, so
     * EntityType.ZOMBIE gives zombie_spawn_egg. Only the item type of a server copy is swapped, so
     * the count and tag of the input carry over into the returned Bukkit copy.
     */
    @Override
    public ItemStack setSpawnEggType(ItemStack item, EntityType type){
        final net.minecraft.server.v1_16_R1.ItemStack craftStack = CraftItemStack.asNMSCopy(item);
        Item spawnEgg = IRegistry.ITEM.getOptional(new MinecraftKey(type.name().toLowerCase() + "_spawn_egg")).orElse(null);

        // A type with no matching egg item in the registry falls back to sheep_spawn_egg instead
        // of failing or returning null.
        if(spawnEgg == null)
            spawnEgg = IRegistry.ITEM.get(new MinecraftKey("sheep_spawn_egg"));

        craftStack.setItem(spawnEgg);

        return CraftItemStack.asBukkitCopy(craftStack);
    }

    /**
     * Inverse of setSpawnEggType: takes the path of the item's registry key and strips _spawn_egg,
     * so zombie_spawn_egg gives zombie, which EntityUtil then maps to a type. A non-egg item
     * passes its whole path on unchanged, for example stone.
     */
    @Override
    public EntityType getSpawnEggType(ItemStack item){
        final net.minecraft.server.v1_16_R1.ItemStack craftStack = CraftItemStack.asNMSCopy(item);

        final String name = IRegistry.ITEM.getKey(craftStack.getItem()).getKey();

        return EntityUtil.getEntityType(name.replace("_spawn_egg", ""));
    }

    /**
     * The packet goes only to this player, so the world's own time is left untouched. The first
     * argument is the player's current getPlayerTime value, the second the requested time, and the
     * trailing false is passed as it is.
     */
    @Override
    public void setPlayerTime(Player player, long time){
        final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);
        
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
    }

    /**
     * Looks up the reason object for a numeric id in the static Int2ObjectMap held in field a of
     * the nested reason class, then sends a game state packet carrying that reason and the float
     * value. setGameMode reaches this with id 3.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void sendGameStateChange(Player player, int id, float value){
        try{
            Field field = PacketPlayOutGameStateChange.a.class.getDeclaredField("a");
            field.setAccessible(true);

            final Int2ObjectMap<PacketPlayOutGameStateChange.a> map = (Int2ObjectMap<PacketPlayOutGameStateChange.a>) field.get(null);
            final PacketPlayOutGameStateChange.a reason = map.get(id);

            // An id with no entry in the map sends nothing; a failed reflective read is printed
            // and also sends nothing.
            if(reason != null)
                ((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(reason, value));

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Puts members into a scoreboard team named after the colour and tells only the notify players
     * about it; members who are not in notify are listed in the team but receive no packet.
     */
    @Override
    public void createTeam(List<Player> members, List<Player> notify, ChatColor color){
        // A removal for the same colour's team goes out first, so the team creation that follows
        // replaces any team with that name the clients already hold.
        removeTeam(notify, color);

        final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
        final String teamName = getTeamName(color);

        // Packet fields are filled by name: a gets the team name from getTeamName, c a text
        // component of the colour code, h the member names, and i the value 0, the same field that
        // removeTeam sets to 1.
        ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, teamName);
        ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "c"), packet, new ChatComponentText(color.toString()));
        ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "h"), packet, ChatUtil.toCollection(EntityUtil.getNames(members)));
        ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);
        
        for(Player p: notify)
            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    /**
     * Sends a team packet carrying only the colour's team name and the value 1 in field i.
     * createTeam sends this first for the same colour.
     */
    @Override
    public void removeTeam(List<Player> notify, ChatColor color){
        final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
        final String teamName = getTeamName(color);

        ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, teamName);
        ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

        for(Player p: notify)
            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    /**
     * Credits the damage to the player through a player-attack damage source, unlike
     * damageEntityStuck, whose source names no attacker.
     */
    @Override
    public void damageEntityByPlayer(Entity entity, Player damager, float damage){
        ((CraftEntity) entity).getHandle().damageEntity(DamageSource.playerAttack(((CraftPlayer) damager).getHandle()), damage);
    }

    /**
     * Applies the damage with the STUCK source, so no entity is recorded as the attacker.
     */
    @Override
    public void damageEntityStuck(Entity entity, float damage){
        ((CraftEntity) entity).getHandle().damageEntity(DamageSource.STUCK, damage);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers(){
        return Bukkit.getOnlinePlayers();
    }

    /**
     * Writes the block directly into the chunk's section array, bypassing the world and chunk
     * setType methods, then drops any tile entity at that position. Errors are printed and the
     * block is left unchanged. The chunk is not sent to clients here, and sendChunkTo is the
     * method that does that.
     */
    @Override
    public void setBlockLegacy(Location location, Material material, byte data){
        try{
            final WorldServer worldServer = ((CraftWorld) location.getWorld()).getHandle();
            final int x = location.getBlockX();
            final int y = location.getBlockY();
            final int z = location.getBlockZ();

            // createBlockData is looked up reflectively on Material and invoked on the given
            // material, which yields its default block data.
            final Method method = Material.class.getMethod("createBlockData");
            final BlockData blocData = (BlockData) method.invoke(material);
            final IBlockData iBlockData = ((CraftBlockData) blocData).getState();
            final Block block = iBlockData.getBlock();
            final BlockPosition bp = new BlockPosition(x, y, z);
            // Block coordinates become chunk, section and local indexes by shifting and masking.
            // For x = -17, y = 70: chunk x is -17 >> 4 = -2 because the arithmetic shift floors,
            // section index is 70 >> 4 = 4, local x is -17 & 15 = 15, and local y is 70 & 15 = 6.
            final Chunk chunk = worldServer.getChunkAt(x >> 4, z >> 4);
            final ChunkSection sec = chunk.getSections()[y >> 4];
            ChunkSection chunksection = sec;

            // A section that does not exist yet is created with its base height and stored back
            // into the array so the write below has a target; y = 70 gives 70 >> 4 << 4 = 64.
            if(chunksection == null){
                chunksection = new ChunkSection(y >> 4 << 4);
                chunk.getSections()[y >> 4] = chunksection;
            }

            chunksection.setType(x & 15, y & 15, z & 15, block.getBlockData(), false);
            
            // Remove TileEntity
            chunk.removeTileEntity(bp);
            
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds one map-chunk packet from the chunk handle and sends the same instance to each listed
     * player; with no players it is built and dropped. The mask 65535, sixteen set bits, and true
     * are passed as they are.
     */
    @Override
    public void sendChunkTo(org.bukkit.Chunk chunk, Player... players){
        final CraftChunk craftChunk = (CraftChunk) chunk;
        final net.minecraft.server.v1_16_R1.Chunk chunkHandle = craftChunk.getHandle();
        final PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(chunkHandle, 65535, true);

        for(Player p: players)
            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }
    
    /**
     * Only sends a game state change with id 3 and the mode number as the float value through
     * sendGameStateChange; the player's mode on the server is not changed.
     */
    @Override
    public void setGameMode(Player player, int gamemode){
        sendGameStateChange(player, 3, gamemode);
    }

    /**
     * Builds an UPDATE_GAME_MODE info packet from the player's handle and then patches its
     * entries, so receivers see the requested mode rather than the one the packet was built with.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void updateGameMode(Player player, List<Player> destination, int gamemode){
        final EntityPlayer playerHandle = ((CraftPlayer) player).getHandle();
        final PacketPlayOutPlayerInfo updateGamemode = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, playerHandle);
        
        // Change packet data
        try{
            Object obj = null;

            // Field b of the packet holds its entry list. In each entry the first declared field
            // of type EnumGamemode is overwritten with EnumGamemode.getById(gamemode), and the
            // break stops after that one field.
            Field field = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
            field.setAccessible(true);
            
            final List<Object> declaredList = (List<Object>) field.get(updateGamemode);

            for(Object entry: declaredList){
                for(Field f: entry.getClass().getDeclaredFields()){
                    if(f.getType() != EnumGamemode.class)
                        continue;

                    f.setAccessible(true);

                    obj = EnumGamemode.getById(gamemode);

                    f.set(entry, obj);
                    break;
                }
            }
            
        }catch(Exception e){
            e.printStackTrace();
        }
        
        // The packet goes out even when the reflective patch failed, in which case receivers get
        // it as first built from the handle.
        for(int i = 0; i < destination.size(); i++){
            final Player p = destination.get(i);
            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(updateGamemode);
        }
    }

    /**
     * Opens a trade window backed by an anonymous IMerchant with no villager behind it. Each Trade
     * becomes a MerchantRecipe, and tradeMap keeps the link back, so the callbacks can find the
     * Trade for whichever recipe the open container reports.
     */
    @Override
    public void openTrade2(VillagerMerchant merchant, Player player){
        final EntityPlayer trader = ((CraftPlayer) player).getHandle();
        final MerchantRecipeList recipes = new MerchantRecipeList();
        // The LinkedHashMap keeps insertion order, so recipes reach the list in the same order as
        // merchant.getOffers.
        final Map<MerchantRecipe, VillagerMerchant.Trade> tradeMap = new LinkedHashMap<>();
    
        for(VillagerMerchant.Trade trade: merchant.getOffers()){
            // Ingredients 0 and 1 are both read, so getIngredients must hold at least two entries.
            // The numbers 0, maxUses, 0 and 1f are passed positionally to the recipe constructor.
            final MerchantRecipe recipe = new MerchantRecipe(
                    CraftItemStack.asNMSCopy(trade.getIngredients()[0]),
                    CraftItemStack.asNMSCopy(trade.getIngredients()[1]),
                    CraftItemStack.asNMSCopy(trade.getResult()), 0, trade.getMaxUses(), 0, 1f);

            tradeMap.put(recipe, trade);
        }
    
        recipes.addAll(tradeMap.keySet());
           
        final IMerchant imerchant = new IMerchant(){
            
            // Created once for this anonymous instance, so getCraftMerchant always returns the
            // same wrapper.
            final CraftMerchant craftMerchant = new CraftMerchant(this);
            
            // Left empty: the trader stays fixed to the opening player, whom getTrader always
            // returns.
            @Override
            public void setTradingPlayer(EntityHuman human){
            }

            @Override
            public EntityHuman getTrader(){
                return trader;
            }

            @Override
            public MerchantRecipeList getOffers(){
                return recipes;
            }

            // Ignores its argument and instead asks the container's merchant inventory for its
            // current recipe. It runs that Trade's buy listener when one is set, and does nothing
            // for recipes not in tradeMap or for a null listener.
            @Override
            public void a(MerchantRecipe trade){ // on buy
                final InventoryMerchant inventoryMerchant = getInventoryMerchant();
            
                final MerchantRecipe curRecipe = inventoryMerchant.getRecipe();
                final VillagerMerchant.Trade vTrade = tradeMap.get(curRecipe);
            
                if(vTrade != null){
                    if(vTrade.getBuyListener() != null)
                        vTrade.getBuyListener().run();
                }
            }
            
            // When result slot 2 is not null, replaces it with a server copy of the Trade's actual
            // result, so what lands in the slot can differ from the result listed in the recipe.
            @Override
            public void k(net.minecraft.server.v1_16_R1.ItemStack itemstack){
                final InventoryMerchant inventoryMerchant = getInventoryMerchant();
                
                if(inventoryMerchant.getItem(2) != null){
                    final MerchantRecipe curRecipe = inventoryMerchant.getRecipe();
                    final VillagerMerchant.Trade vTrade = tradeMap.get(curRecipe);
                
                    // show the actual result in the result slot
                    if(vTrade != null)
                        inventoryMerchant.setItem(2, CraftItemStack.asNMSCopy(vTrade.getActualResult()));
                } 
            }

            @Override
            public World getWorld(){
                return trader.world;
            }

            // Always reports zero experience, and setForcedExperience ignores what it is given.
            @Override
            public int getExperience(){
                return 0;
            }

            @Override
            public void setForcedExperience(int i){
            }

            @Override
            public boolean isRegularVillager(){
                return false;
            }

            @Override
            public SoundEffect getTradeSound(){
                return SoundEffects.ENTITY_VILLAGER_YES;
            }
            
            @Override
            public CraftMerchant getCraftMerchant(){
                return craftMerchant;
            }
            
            // Reads the non-public inventoryMerchant field of ContainerMerchant from the trader's
            // active container. This only succeeds while the trade window is the active container;
            // any failure is printed and returns null.
            private InventoryMerchant getInventoryMerchant(){
                try{
                    final Field inventoryMerchantField = ContainerMerchant.class.getDeclaredField("inventoryMerchant");
                    inventoryMerchantField.setAccessible(true);
                    return (InventoryMerchant) inventoryMerchantField.get(trader.activeContainer);
                    
                }catch(Exception e){
                    e.printStackTrace();
                    return null;
                }
            }
        };
            
        // The title reaches the window as a chat component passed through ScoreboardTeam.a with a
        // null team; the trailing 0 is passed as it is.
        imerchant.openTrade(trader, ScoreboardTeam.a(null, new ChatComponentText(merchant.getTitle())), 0);
    }

    /**
     * Opens an anvil window without an anvil block. It reserves the next container id, builds a
     * ContainerAnvil whose canUse always answers true, replaces its container access, and seeds
     * slot 0. It then sends the open-window packet and makes the anvil the player's active
     * container, and the caller gets the anvil's Bukkit inventory back.
     */
    @Override
    public Inventory openAnvilGui(AnvilGUI anvilGui, Player player){
        final EntityPlayer p = ((CraftPlayer) player).getHandle();
        // Cloned so the access object keeps the position at the moment of opening, even if the
        // player moves afterwards.
        final Location loc = player.getLocation().clone();
        final int nextContainerCounter = p.nextContainerCounter();

        final ContainerAnvil anvil = new ContainerAnvil(nextContainerCounter, p.inventory){

            @Override
            public boolean canUse(EntityHuman human){
                return true;
            }
        };
            
        try{
            final Field field = ContainerAnvilAbstract.class.getDeclaredField("containerAccess");
            field.setAccessible(true);
            // The replacement access returns an empty Optional from a and reports the captured
            // world and a block position built from the player's location, so the container has a
            // place to refer to without a real anvil there.
            final ContainerAccess access = new ContainerAccess(){

                @Override
                public <T> Optional<T> a(BiFunction<World, BlockPosition, T> paramBiFunction){
                    return Optional.empty();
                }

                @Override
                public World getWorld(){
                    return ((CraftWorld) loc.getWorld()).getHandle();
                }

                @Override
                public BlockPosition getPosition(){
                    // BlockPosition is built from the doubles, which floors them; x 10.7 becomes
                    // 10 and -10.7 becomes -11.
                    return new BlockPosition(loc.getX(), loc.getY(), loc.getZ());
                }
            };
    
            field.set(anvil, access);
            
        }catch(IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e){
            e.printStackTrace();
        }
    
        // The top inventory of the Bukkit view holds the anvil's own slots, not the player's
        // inventory.
        final Inventory inv = anvil.getBukkitView().getTopInventory();
        // Slot 0 gets a paper item named with the default message, which becomes the starting text
        // the player edits.
        inv.setItem(0, ItemUtil.withDisplayName(new ItemStack(Material.PAPER), anvilGui.getDefaultMessage()));

        // Reuses nextContainerCounter from above, so the window id in the packet matches the id
        // the container was created with.
        final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(nextContainerCounter, Containers.ANVIL, new ChatMessage(anvilGui.getTitle()));

        p.playerConnection.sendPacket(packet);
        // The anvil becomes the active container before the player is added as its slot listener,
        // so slot contents, including the paper, are reported to this player.
        p.activeContainer = anvil;
        p.activeContainer.addSlotListener(p);
        
        return inv;
    }

    /**
     * With title_inchat off it sends timings first, then the subtitle and then the title, so the
     * subtitle is set before the title packet that shows it. With it on, both texts go out as chat
     * lines and the timing values are unused.
     */
    @Override
    public void sendTitle(String title, String subtitle, Player player, int stay, int fadeIn, int fadeOut){
        final CraftPlayer craftPlayer = (CraftPlayer) player;

        if(!ConfigValue.title_inchat){
            // The method takes stay, fadeIn, fadeOut, but the packet constructor takes fadeIn,
            // stay, fadeOut; the call reorders them to match.
            craftPlayer.getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(fadeIn, stay, fadeOut));
    
            // The text is JSON-escaped through a Gson JsonPrimitive, so quotes or backslashes in
            // it cannot break the component: a"b becomes "a\"b". String.valueOf turns a null
            // argument into the text null.
            craftPlayer.getHandle().playerConnection.sendPacket(
                    new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, IChatBaseComponent.ChatSerializer.a("{\"text\":" + new JsonPrimitive(String.valueOf(subtitle)) + "}")));
    
            craftPlayer.getHandle().playerConnection.sendPacket(
                    new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, IChatBaseComponent.ChatSerializer.a("{\"text\":" + new JsonPrimitive(String.valueOf(title)) + "}")));
        
        }else{
            // The title line is always sent, while the subtitle is sent only when it is not the
            // empty string.
            player.sendMessage(title);

            if(!subtitle.equals(""))
                player.sendMessage(subtitle);
        }
    }

    /**
     * Calls the non-public getString(key, default) on the dedicated server's property manager with
     * a null default, so a missing key yields null. A failed cast or reflective call is printed
     * and also returns null.
     */
    @Override
    public String getServerProperty(String property){
        try{
            final MinecraftServer server = MinecraftServer.getServer();
            final Method method = PropertyManager.class.getDeclaredMethod("getString", String.class, String.class);
            method.setAccessible(true);

            return (String) method.invoke(((DedicatedServer) server).propertyManager.getProperties(), property, null);
            
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void setSilent3(Entity entity, boolean value){
        ((CraftEntity) entity).getHandle().setSilent(value);
    }

    /**
     * Non-player entities that change world first go through teleportTo with the target world and
     * a floored block position, and then setLocation sets the exact coordinates, yaw and pitch
     * whether or not the world changed. Players use their connection's teleport within a world and
     * the server player list's moveToWorld across worlds.
     */
    @Override
    public void teleport(Entity target, Location location){
        final WorldServer world = ((CraftWorld) location.getWorld()).getHandle();

        if(!(target instanceof CraftPlayer)){
            final net.minecraft.server.v1_16_R1.Entity entity = ((CraftEntity) target).getHandle();

            if(!location.getWorld().equals(target.getWorld()))
                entity.teleportTo(world, new BlockPosition(location.getX(), location.getY(), location.getZ()));
            
            entity.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
            
        }else{
            final EntityPlayer player = ((CraftPlayer) target).getHandle();

            // Compares the Bukkit world objects with equals to choose between the connection
            // teleport and a full world move.
            if(((Object) target.getWorld()).equals(location.getWorld())){
                player.playerConnection.teleport(location);
                
            }else{
                CraftServer server = (CraftServer) Bukkit.getServer();
                
                server.getHandle().moveToWorld(player, world, true, location, true);
            }
        }
    }

    /**
     * Uses the same JSON escaping as sendTitle and sends a GAME_INFO chat packet, the type clients
     * show above the hotbar; a fresh random UUID is supplied for each call.
     */
    @Override
    public void sendActionBar(Player player, String msg){
        final IChatMutableComponent comp = IChatBaseComponent.ChatSerializer.a("{\"text\": " + new JsonPrimitive(String.valueOf(msg)) + "}");
        final PacketPlayOutChat packet = new PacketPlayOutChat(comp, ChatMessageType.GAME_INFO, UUID.randomUUID());

        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
    }

    /**
     * Casts the untyped object to Packet, so callers can pass packets built by methods such as
     * createEquipmentPacket. Anything that is not a server packet fails with ClassCastException.
     */
    @Override
    public void sendPacket(Player player, Object packet){
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
    }

    /**
     * Builds one REMOVE_PLAYER info packet listing all players to hide and sends that same packet
     * to each receiver; showPlayers sends the matching ADD_PLAYER packet.
     */
    @Override
    public void hidePlayers(List<Player> hide, List<Player> to){
        final List<EntityPlayer> toHide = new ArrayList<>();

        for(Player p: hide)
            toHide.add(((CraftPlayer) p).getHandle());

        final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(
                PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, toHide);

        for(Player p: to)
            sendPacket(p, packet);
    }

    /**
     * Mirror of hidePlayers with ADD_PLAYER; only the info entries are sent, no entity spawn
     * packets.
     */
    @Override
    public void showPlayers(List<Player> show, List<Player> to){
        final List<EntityPlayer> toShow = new ArrayList<>();

        for(Player p: show)
            toShow.add(((CraftPlayer) p).getHandle());

        final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(
                PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, toShow);

        for(Player p: to)
            sendPacket(p, packet);
    }

    /**
     * Removes one chunk from the chunk map's bookkeeping: it empties the world's region file cache
     * and then removes the chunk's long key from the updating, unload-queue and visible maps. The
     * chunk itself is fetched with getChunkAt first, only to compute that key.
     */
    @Override
    public void unloadChunk(org.bukkit.Chunk chunk){
        try{
            final int chunkX = chunk.getX();
            final int chunkZ = chunk.getZ();

            final WorldServer worldServer = ((CraftWorld) chunk.getWorld()).getHandle();
            final net.minecraft.server.v1_16_R1.Chunk chunk1 = worldServer.getChunkAt(chunkX, chunkZ);
            // The same long from pair() is used as the key for all three map removals below.
            final long chunkKey = chunk1.getPos().pair();

            // Clear the region file cache
            final RegionFileCache cache = getRegionFileCache(worldServer);
            // Clears every cached region file of the world, not only the one holding this chunk.
            cache.cache.clear();

            worldServer.getChunkProvider().playerChunkMap.updatingChunks.remove(chunkKey);
            worldServer.getChunkProvider().playerChunkMap.unloadQueue.remove(chunkKey);
            worldServer.getChunkProvider().playerChunkMap.visibleChunks.remove(chunkKey);
            
        }catch(IllegalStateException | ConcurrentModificationException e){
            // retry synchronized
            final org.bukkit.Chunk finalChunk = chunk;

            // On IllegalStateException or ConcurrentModificationException the exception is dropped
            // and a Synchronizer created with true is used, whose run calls unloadChunk again with
            // the same chunk.
            new Synchronizer(true){

                @Override
                public void run(){
                    unloadChunk(finalChunk);
                }
            };
        }
    }
    
    /**
     * Reads two non-public fields: field a, declared on IChunkLoader, is read from the player
     * chunk map, and field e of that IOWorker object is cast to RegionFileCache. On any failure it
     * prints and returns null, and its callers use the result directly.
     */
    private RegionFileCache getRegionFileCache(WorldServer world){
        try{
            final Object ioWorker = ReflectionUtil.getField(IChunkLoader.class, "a").get(world.getChunkProvider().playerChunkMap);
            
            return (RegionFileCache) ReflectionUtil.getField(IOWorker.class, "e").get(ioWorker);
        
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * Gives the skull's tile entity a profile with a random UUID and no name whose textures
     * property holds the given value, then forces a block state update. A new random id is
     * generated on every call, so two calls with the same texture produce different profile ids.
     */
    @Override
    public void setSkullTexture(Skull skull, String texture){
        final org.bukkit.block.Block block = skull.getBlock();
        final World world = ((CraftWorld) block.getWorld()).getHandle();
        final BlockPosition bp = new BlockPosition(block.getX(), block.getY(), block.getZ());
        final TileEntitySkull tileEntity = (TileEntitySkull) world.getTileEntity(bp);
        
        GameProfile profile = new GameProfile(UUID.randomUUID(), null);
        profile.getProperties().put("textures", new Property("textures", texture));
        
        tileEntity.setGameProfile(profile);
        block.getState().update(true);
    }
    
    /**
     * Returns the value of the first textures property, or null when the skull has no profile or
     * the profile has no textures property; other properties are ignored.
     */
    @Override
    @Nullable
    public String getSkullTexture(Skull skull){
        final org.bukkit.block.Block block = skull.getBlock();
        final TileEntitySkull tileEntity = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle()
              .getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
        if(tileEntity.gameProfile == null)
            return null;

        // The profile's property map returns an empty collection rather than null for a missing
        // key, which is why the size is checked.
        Collection<Property> properties = tileEntity.gameProfile.getProperties().get("textures");

        return properties.size() >= 1 ? properties.iterator().next().getValue() : null;
    }

    /**
     * Builds the same kind of nameless, random-id profile as setSkullTexture and writes it into
     * the meta's non-public profile field. The field is looked up on the meta's runtime class, so
     * a meta class that does not itself declare profile is printed and left unchanged.
     */
    @Override
    public void setSkullMetaTexture(SkullMeta meta, String texture){
        GameProfile profile = new GameProfile(UUID.randomUUID(), null);
        profile.getProperties().put("textures", new Property("textures", texture));

        try{
            Field profileField = meta.getClass().getDeclaredField("profile");
            profileField.setAccessible(true);
            profileField.set(meta, profile);

        }catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the profile back through the same runtime-class field that setSkullMetaTexture writes,
     * with the same null results as getSkullTexture; reflective failures also return null.
     */
    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public String getSkullMetaTexture(SkullMeta meta){
        try{
            Field profileField = meta.getClass().getDeclaredField("profile");
            profileField.setAccessible(true);
            GameProfile profile = (GameProfile) profileField.get(meta);
            if(profile == null)
                return null;

            Collection<Property> properties = profile.getProperties().get("textures");

            return properties.size() >= 1 ? properties.iterator().next().getValue() : null;

        }catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Prepares all of a world's chunks to be dropped. It sets mustNotSave on each visible chunk
     * that is loaded, adds every visible chunk key to the unload queue, and then clears the
     * tickets of the chunk distance manager.
     */
    @Override
    public void forceUnloadChunks(org.bukkit.World world){
        final WorldServer worldServer = ((CraftWorld) world).getHandle();
        final PlayerChunkMap playerChunkMap = worldServer.getChunkProvider().playerChunkMap;
    
        // PlayerChunks whose getChunk is null are skipped because there is no chunk object to
        // flag.
        for(PlayerChunk pc: playerChunkMap.visibleChunks.values()){
            if(pc.getChunk() != null)
                pc.getChunk().mustNotSave = true;
        }
        
        try{
            // The queue's addAll is found by name and a single parameter, and only the first match
            // is invoked. If none matches, nothing is queued but the tickets are still cleared; an
            // exception here skips the ticket clearing.
            for(Method mMethod: playerChunkMap.unloadQueue.getClass().getMethods()){
                if(!mMethod.getName().equals("addAll") || mMethod.getParameterCount() != 1)
                    continue;
                
                mMethod.invoke(playerChunkMap.unloadQueue, playerChunkMap.visibleChunks.keySet());
                break;
            }
    
            ((ChunkMapDistance) ReflectionUtil.getField(ChunkProviderServer.class, "chunkMapDistance").get(worldServer.getChunkProvider())).tickets.clear();
        
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the public isClientSide field found through getField on the world's runtime class.
     * getField also searches superclasses, so the field may be declared on World itself, and a
     * missing field is printed and ignored.
     */
    @Override
    public void setClientSide(org.bukkit.World world, final boolean b){
        final WorldServer worldServer = ((CraftWorld) world).getHandle();
        
        try{
            ReflectionUtil.setField(worldServer.getClass().getField("isClientSide"), worldServer, b);
        
        }catch(NoSuchFieldException | SecurityException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Same reflective public-field write as setClientSide, here for captureBlockStates.
     */
    @Override
    public void setCaptureBlockStates(org.bukkit.World world, final boolean b){
        WorldServer worldServer = ((CraftWorld) world).getHandle();

        try{
            ReflectionUtil.setField(worldServer.getClass().getField("captureBlockStates"), worldServer, b);

        }catch(NoSuchFieldException | SecurityException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Checks the server's parsed startup options for forceUpgrade.
     */
    @Override
    public boolean hasForceUpgradeOption(){
        return MinecraftServer.getServer().options.has("forceUpgrade");
    }
    
    /**
     * Saves the entity into a fresh compound and converts the whole tree; the root is a compound,
     * tag id 10, so nbtToValue returns a CompoundFlag and the cast holds.
     */
    @Override
    public CompoundFlag saveEntityFlags(Entity entity){
        final net.minecraft.server.v1_16_R1.Entity e = ((CraftEntity) entity).getHandle();
        final NBTTagCompound comp = new NBTTagCompound();

        e.save(comp);

        return (CompoundFlag) nbtToValue(comp);
    }

    @Override
    public void applyEntityFlags(Entity entity, CompoundFlag flags){
        applyEntityFlags(((CraftEntity) entity).getHandle(), flags);
    }
    
    /**
     * Shared by the public overload and spawnEntity. valueToNbt must turn flags into an
     * NBTTagCompound for the cast, and load then reads it into the entity.
     */
    private void applyEntityFlags(net.minecraft.server.v1_16_R1.Entity entity, CompoundFlag flags){
        entity.load((NBTTagCompound) valueToNbt(flags));
    }
    
    /**
     * Recursively maps each NBT tag id to the matching Flag type; lists and compounds recurse into
     * their children. Ids not listed, 0 among them, return null, and null children are dropped
     * from their parent rather than stored. For example, a compound with Health 20.0f and a Tags
     * list of "a" becomes a CompoundFlag with a FloatFlag under Health and a ListFlag holding one
     * StringFlag under Tags.
     */
    private Value<?> nbtToValue(NBTBase base){
        switch(base.getTypeId()){
            case 1: // byte
                return new ByteFlag(((NBTTagByte) base).asByte());
                
            case 2: // short
                return new ShortFlag(((NBTTagShort) base).asShort());
                
            case 3: // int
                return new IntFlag(((NBTTagInt) base).asInt());
                
            case 4: // long
                return new LongFlag(((NBTTagLong) base).asLong());
                
            case 5: // float
                return new FloatFlag(((NBTTagFloat) base).asFloat());
                
            case 6: // double
                return new DoubleFlag(((NBTTagDouble) base).asDouble());
                
            case 7: // byte array
                return new ByteArrayFlag(((NBTTagByteArray) base).getBytes());
                
            case 8: // string
                return new StringFlag(((NBTTagString) base).asString());
                
            case 9: // list
                final NBTTagList list = (NBTTagList) base;
                // The deque is presized to the list length and filled in index order from 0 to
                // size - 1.
                final ListFlag listFlag = new ListFlag(new ArrayDeque<>(list.size()));
                
                // v is declared in the switch block's scope, so the compound case below reuses it
                // without redeclaring it.
                Value<?> v;
                for(int i = 0; i < list.size(); i++){
                    v = nbtToValue(list.get(i));
                    
                    if(v != null)
                        listFlag.getValue().add(v);
                }
                
                return listFlag;
                
            case 10: // map
                final NBTTagCompound compound = (NBTTagCompound) base;
                // The deque is presized from compound.e(), and each key becomes a FlagEntry
                // wrapping its converted value.
                final CompoundFlag compoundFlag = new CompoundFlag(new ArrayDeque<>(compound.e()));
    
                for(String key: compound.getKeys()){
                    v = nbtToValue(compound.get(key));
    
                    if(v != null)
                        compoundFlag.getValue().add(new FlagEntry(key, v));
                }
                
                return compoundFlag;
                
            case 11: // int array
                return new IntArrayFlag(((NBTTagIntArray) base).getInts());
                
            case 12: // long array
                return new LongArrayFlag(((NBTTagLongArray) base).getLongs());
        }
        
        return null;
    }
    
    /**
     * Inverse of nbtToValue, keyed on FlagType instead of the tag id. Scalars use the tag classes'
     * a factories and arrays their constructors. Types not listed return null, and null children
     * are skipped, so such values disappear when a tree is converted back to NBT.
     */
    private NBTBase valueToNbt(Value<?> value){
        switch(value.getType()){
            case BYTE:
                return NBTTagByte.a(((ByteFlag) value).getValue());
                
            case SHORT:
                return NBTTagShort.a(((ShortFlag) value).getValue());
                
            case INTEGER:
                return NBTTagInt.a(((IntFlag) value).getValue());
                
            case LONG:
                return NBTTagLong.a(((LongFlag) value).getValue());
                
            case FLOAT:
                return NBTTagFloat.a(((FloatFlag) value).getValue());
                
            case DOUBLE:
                return NBTTagDouble.a(((DoubleFlag) value).getValue());
                
            case STRING:
                return NBTTagString.a(((StringFlag) value).getValue());
                
            case COLLECTION:
                final ListFlag listFlag = (ListFlag) value;
                final NBTTagList list = new NBTTagList();
                
                NBTBase v;
                // Each element is converted in deque order, so the list keeps the order of the
                // ListFlag.
                for(Value<?> v2: listFlag.getValue()){
                    v = valueToNbt(v2);
                    
                    if(v != null)
                        list.add(v);
                }
                
                return list;
                
            case ARRAY_BYTE:
                return new NBTTagByteArray(((ByteArrayFlag) value).getValue());
                
            case ARRAY_INTEGER:
                return new NBTTagIntArray(((IntArrayFlag) value).getValue());
                
            case COLLECTION_FLAGS:
                final CompoundFlag compoundFlag = (CompoundFlag) value;
                final NBTTagCompound compound = new NBTTagCompound();
    
                for(FlagEntry fEntry: compoundFlag.getValue()){
                    v = valueToNbt(fEntry.getValue());
    
                    if(v != null)
                        compound.set(fEntry.getKey(), v);
                }
                
                return compound;
                
            case ARRAY_LONG:
                return new NBTTagLongArray(((LongArrayFlag) value).getValue());
        }
        
        return null;
    }
    
    /**
     * Captures a block as up to three entries: type with the registry path, entity with the tile
     * entity's saved NBT minus id and coordinates, and state with each block property as a string.
     * For a chest facing north, state would hold facing = north next to the chest's other
     * properties.
     */
    @Override
    @Nullable
    public CompoundFlag getBlockFlags(org.bukkit.Location location){
        final CompoundFlag flags = new CompoundFlag();
        final World world = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        
        // Block type
        flags.add(new FlagEntry("type", new StringFlag(IRegistry.BLOCK.getKey(world.getType(pos).getBlock()).getKey())));
    
        // Blocks without a tile entity produce no entity entry at all.
        final TileEntity tile = world.getTileEntity(pos);
        
        if(tile != null){
            final NBTTagCompound comp = tile.save(new NBTTagCompound());
    
            if(comp.e() >= 5){ // has more than id, x, y, z tags
                final CompoundFlag entityFlags = (CompoundFlag) nbtToValue(comp);
    
                // The coordinates are stripped so the snapshot is not tied to this position;
                // setBlockFromFlags adds the target's coordinates back before loading.
                entityFlags.remove("id");
                entityFlags.remove("x");
                entityFlags.remove("y");
                entityFlags.remove("z");
                
                flags.getValue().add(new FlagEntry("entity", entityFlags));
            }
        }
        
        // Block states
        final CompoundFlag stateFlags = new CompoundFlag();
    
        // Each property is stored under its getName key, with the value string produced by
        // getStateValueName, so every state value is kept as a StringFlag.
        for(Map.Entry<IBlockState<?>, Comparable<?>> entry: world.getType(pos).getStateMap().entrySet()){
            final IBlockState key = entry.getKey();
    
            stateFlags.add(new FlagEntry(key.getName(), new StringFlag(getStateValueName(key, entry.getValue()))));
        }
        
        // A block with no properties gets no state entry.
        if(stateFlags.getValue().size() >= 1)
            flags.add(new FlagEntry("state", stateFlags));
    
        return flags.getValue().size() >= 1 ? flags : null;
    }
    
    /**
     * Captures T so the wildcard-typed value can be cast to the property's own type before it is
     * passed to state.a; the cast is unchecked.
     */
    private static <T extends Comparable<T>> String getStateValueName(IBlockState<T> state, Comparable<?> value){
        return state.a((T) value);
    }
    
    /**
     * Reverse of getBlockFlags: starts from the default data of the type, folds in each state
     * entry, writes the block, and then loads the tile entity data with fresh coordinates. Without
     * a type entry the block is left as it is, and only the entity data is applied to any tile
     * entity already there.
     */
    @Override
    public void setBlockFromFlags(org.bukkit.Location location, CompoundFlag flags){
        FlagEntry entityEntry = flags.get("entity"), stateEntry = flags.get("state"), typeEntry = flags.get("type");
        final World world = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        
        // Set type
        if(typeEntry != null){
            IBlockData iblockdata = IRegistry.BLOCK.get(new MinecraftKey((String) typeEntry.getValue().getValue())).getBlockData();
        
            // Set block states
            if(stateEntry != null){
                final CompoundFlag compoundFlag = (CompoundFlag) stateEntry.getValue();
                final BlockStateList<Block, IBlockData> blockstatelist = iblockdata.getBlock().getStates();
                
                IBlockState iblockstate;
                Optional<?> optional;
                
                for(FlagEntry entry: compoundFlag.getValue()){
                    // Only string-valued entries are used. An entry naming a property this block
                    // lacks, or whose text gives an empty Optional from iblockstate.b, is skipped,
                    // so that property keeps its default.
                    if(entry.getValue().getType() != FlagType.STRING)
                        continue;
                    
                    iblockstate = blockstatelist.a(entry.getKey());
                
                    if(iblockstate == null)
                        continue;
                
                    optional = iblockstate.b((String) entry.getValue().getValue());
                
                    if(optional.isPresent())
                        iblockdata = withBlockState(iblockdata, iblockstate, optional.get());
                }
            }
        
            // The old data is read before the write so notify can be given both the old and the
            // new state.
            final IBlockData oldData = world.getType(pos);
            
            // The existing tile entity is removed before the new block is written.
            world.removeTileEntity(pos);
            
            // notify runs only when setTypeAndData returns true; the values 1042 and 3 are passed
            // as they are.
            if(world.setTypeAndData(pos, iblockdata, 1042))
                world.getMinecraftWorld().notify(pos, oldData, iblockdata, 3);
        }
    
        // Runs independently of the type step, against whatever tile entity sits at the position
        // after it.
        if(entityEntry != null){
            final TileEntity tile = world.getTileEntity(pos);
        
            if(tile != null){
                // The target location's block coordinates are added to the caller's own
                // CompoundFlag before loading, so the flag object is changed by this call.
                final CompoundFlag compoundFlag = (CompoundFlag) entityEntry.getValue();
            
                // Set block location
                compoundFlag.add(new FlagEntry("x", new IntFlag((int) location.getBlockX())));
                compoundFlag.add(new FlagEntry("y", new IntFlag((int) location.getBlockY())));
                compoundFlag.add(new FlagEntry("z", new IntFlag((int) location.getBlockZ())));
            
                tile.load(tile.getBlock(), (NBTTagCompound) valueToNbt(compoundFlag));
            }
        }
    }
    
    /**
     * Lets the raw IBlockState and Object pair from the flag loop reach IBlockData.set, which
     * needs matching type parameters. The value must come from that same state, as the loop's
     * values do through b.
     */
    private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(IBlockData iblockdata, Object state, Object value){
        return iblockdata.set((IBlockState<T>) state, (V) value);
    }
    
    @Override
    public Object getChunkProvider3(org.bukkit.World world){
        return ((CraftWorld) world).getHandle().getChunkProvider();
    }
    
    /**
     * Replaces the world handle's chunkProvider field. An object not assignable to the field's
     * type makes Field.set throw IllegalArgumentException, which is printed, and the field keeps
     * its old value.
     */
    @Override
    public void setChunkProvider(org.bukkit.World world, Object chunkProvider){
        final Field field = ReflectionUtil.getField(net.minecraft.server.v1_16_R1.World.class, "chunkProvider");
        
        try{
            field.set(((CraftWorld) world).getHandle(), chunkProvider);
            
        }catch(IllegalArgumentException | IllegalAccessException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Always throws IllegalStateException.
     */
    @Override
    @Deprecated
    public Object getChunkProviderUnsupported(org.bukkit.World world){
        throw new IllegalStateException("Not supported");
    }
    
    @Override
    public void removeEntity3(Entity entity){
        ((CraftWorld) entity.getWorld()).getHandle().removeEntity(((CraftEntity) entity).getHandle());
    }
    
    /**
     * Resolves the server entity type from the Bukkit type's getName key and constructs the entity
     * through entityTypes.a on this world. The flags are loaded before addEntity, so the position
     * and other saved fields are already in place when the entity joins the world.
     */
    @Override
    public Entity spawnEntity(org.bukkit.World world, EntityType entityType, CompoundFlag flags){
        final WorldServer worldHandle = ((CraftWorld) world).getHandle();
        final EntityTypes<?> entityTypes = IRegistry.ENTITY_TYPE.get(new MinecraftKey(entityType.getName()));
        final net.minecraft.server.v1_16_R1.Entity entity = entityTypes.a(worldHandle);
        
        // Set flags
        applyEntityFlags(entity, flags);
        // Spawn
        worldHandle.addEntity(entity);
        
        return entity.getBukkitEntity();
    }
    
    /**
     * Returns only the path of the block's key, for example stone rather than minecraft:stone;
     * getBlockDataString returns the full key.
     */
    @Override
    public String getBlockTypeName(org.bukkit.World world, int x, int y, int z){
        final WorldServer worldHandle = ((CraftWorld) world).getHandle();
        
        return IRegistry.BLOCK.getKey(worldHandle.getType(new BlockPosition(x, y, z)).getBlock()).getKey();
    }
    
    /**
     * An unknown name returns false and changes nothing; a known one is placed in its default
     * state through the world's setTypeAndData with the value 3.
     */
    @Override
    public boolean setBlockByName(org.bukkit.World world, int x, int y, int z, String name){
        final WorldServer worldHandle = ((CraftWorld) world).getHandle();
        final Block block = IRegistry.BLOCK.getOptional(new MinecraftKey(name)).orElse(null);
        
        if(block == null)
            return false;
        
        worldHandle.setTypeAndData(new BlockPosition(x, y, z), block.getBlockData(), 3);
        return true;
    }
    
    /**
     * Writes through the chunk at those world coordinates instead of the world's setTypeAndData
     * used by setBlockByName. The name is resolved before anything is written, so an unknown name
     * leaves the block unchanged and returns false.
     */
    @Override
    public boolean setBlockWithoutUpdate(org.bukkit.World world, int x, int y, int z, String name){
        final WorldServer worldHandle = ((CraftWorld) world).getHandle();
        final Block block = IRegistry.BLOCK.getOptional(new MinecraftKey(name)).orElse(null);
        final BlockPosition bp = new BlockPosition(x, y, z);
        
        if(block == null)
            return false;
    
        worldHandle.getChunkAtWorldCoords(bp).setType(bp, block.getBlockData(), false);
        return true;
    }
    
    /**
     * Changes only this block's facing and part, with physics off; the other half of the bed is a
     * separate block and is not touched.
     */
    @Override
    public void setBedOrientation(org.bukkit.block.Block block, BlockFace orientation, boolean isTopPart){
        final CraftBlock craftBlock = (CraftBlock) block;
        final CraftBed blockData = (CraftBed) craftBlock.getBlockData();
        
        blockData.setFacing(orientation);
        blockData.setPart(isTopPart ? Bed.Part.HEAD : Bed.Part.FOOT);
        craftBlock.setBlockData(blockData, false);
    }
    
    @Override
    public BlockFace getBedFacing(org.bukkit.block.Block block){
        final CraftBlock craftBlock = (CraftBlock) block;
        final CraftBed blockData = (CraftBed) craftBlock.getBlockData();
        
        return blockData.getFacing();
    }
    
    /**
     * Lowercases the name before the lookup, so STONE and stone both resolve; an unknown name
     * returns null. Count and tag carry over from the original stack onto the returned copy.
     */
    @Override
    @Nullable
    public ItemStack setItemByName(ItemStack bukkitItem, String name){
        final net.minecraft.server.v1_16_R1.ItemStack item = CraftItemStack.asNMSCopy(bukkitItem);
        final Item itemType = IRegistry.ITEM.getOptional(new MinecraftKey(name.toLowerCase())).orElse(null);
        
        if(itemType == null)
            return null;
        
        item.setItem(itemType);
        
        return CraftItemStack.asBukkitCopy(item);
    }
    
    /**
     * Returns the path of the item's registry key, for example diamond_sword, which setItemByName
     * accepts back.
     */
    @Override
    public String getItemTypeName(ItemStack bukkitItem){
        final net.minecraft.server.v1_16_R1.ItemStack item = CraftItemStack.asNMSCopy(bukkitItem);
        
        return IRegistry.ITEM.getKey(item.getItem()).getKey();
    }
    
    @Override
    public String getLocale2(Player player){
        return ((CraftPlayer) player).getLocale();
    }
    
    /**
     * Replaces every sit goal in the animal's goal selector with a sit goal whose a always returns
     * false, and passes each original wrapper's h value into the new wrapper. The entity must be a
     * tameable animal handle or the cast fails.
     */
    @Override
    public void disableSitGoal(Entity entity){
        net.minecraft.server.v1_16_R1.Entity entity2 = ((CraftEntity) entity).getHandle();
        EntityTameableAnimal animal = (EntityTameableAnimal) entity2;
        
        // One overriding goal instance is shared by all the replacement wrappers.
        PathfinderGoalSit goal = new PathfinderGoalSit(animal){
            
            @Override
            public boolean a(){
                return false;
            }
        };
        
        try{
            final PathfinderGoalSelector goalSelector = animal.goalSelector;
            
            @SuppressWarnings("unchecked")
            Set<PathfinderGoalWrapped> set = (Set<PathfinderGoalWrapped>) ReflectionUtil.getField(PathfinderGoalSelector.class, "d").get(goalSelector);
            // Removal goes through the iterator, and the replacements are collected and added
            // after the loop, since adding to the set while iterating over it would throw
            // ConcurrentModificationException.
            final Iterator<PathfinderGoalWrapped> it = set.iterator();
            final List<PathfinderGoalWrapped> toAdd = new ArrayList<>();
            
            while(it.hasNext()){
                PathfinderGoalWrapped p = it.next();
                
                if(p.j() instanceof PathfinderGoalSit){
                    it.remove();
                    toAdd.add(new PathfinderGoalWrapped(p.h(), goal));
                }
            }
            
            set.addAll(toAdd);
            
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Takes the first property of the profile, whatever its name, and stores its value and
     * signature as bytes from String.getBytes, which uses the platform default charset. A profile
     * with no properties gives two empty arrays.
     */
    @Override
    public SkinData createSkinData(File file, Player player){
        final GameProfile gameProfile = ((CraftPlayer) player).getHandle().getProfile();
        
        if(gameProfile.getProperties().size() == 0)
            return new SkinData(file, gameProfile.getId(), new byte[0], new byte[0]);
        else{
            Property property = gameProfile.getProperties().values().iterator().next();
            
            return new SkinData(file, gameProfile.getId(), property.getValue().getBytes(), property.getSignature().getBytes());
        }
    }
    
    @Override
    @Deprecated
    public void unsupportedEntityOperation(Entity entity, int id, Object value){
        throw new RuntimeException("Unsupported");
    }
    
    /**
     * Collects the Bukkit players that the chunk map's a returns for the chunk when given false.
     * Any failure is printed and returns null rather than an empty list.
     */
    @Override
    @Nullable
    public List<Player> getPlayersInChunk(org.bukkit.World world, int chunkX, int chunkZ){
        try{
            final PlayerChunkMap playerChunkMap = ((CraftWorld) world).getHandle().getChunkProvider().playerChunkMap;
            final List<Player> list = new ArrayList<>();
            
            playerChunkMap.a(new ChunkCoordIntPair(chunkX, chunkZ), false).forEach(entityPlayer -> list.add(entityPlayer.getBukkitEntity()));
            
            return list;
            
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Snapshots each attribute instance as its name, base value and modifiers. The int from the
     * modifier operation's a is used as an index into AttributeData's Operation values, so index 0
     * picks that enum's first constant and both enums must list their operations in the same
     * order.
     */
    @Override
    public List<AttributeData> getAttributes2(Player player){
        final EntityPlayer handle = ((CraftPlayer) player).getHandle();
        final Collection<AttributeModifiable> collection = handle.getAttributeMap().getAttributes();
        final List<AttributeData> list = new ArrayList<>(collection.size());
        
        for(AttributeModifiable attr: collection){
            final String name = attr.getAttribute().getName();
            final double baseValue = attr.getBaseValue();
            final Collection<AttributeModifier> modCol = attr.getModifiers();
            final List<AttributeData.Modifier> mods = new ArrayList<>(modCol.size());
            
            for(AttributeModifier mod: modCol){
                final UUID id = mod.getUniqueId();
                final String n = mod.getName();
                final double amount = mod.getAmount();
                final int op = mod.getOperation().a();
                
                mods.add(new AttributeData.Modifier(id, n, amount, AttributeData.Modifier.Operation.values()[op]));
            }
            
            list.add(new AttributeData(name, baseValue, mods));
        }
        
        return list;
    }
    
    /**
     * For each entry, looks for a registered attribute with the same name by scanning the registry
     * stream, and skips names that are not registered and attributes the player's map does not
     * return. It then sets the base value, removes the current modifiers and adds the saved ones,
     * so the modifiers match the snapshot instead of merging with it.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public void setAttributes(Player player, List<AttributeData> list){
        final EntityPlayer handle = ((CraftPlayer) player).getHandle();
        final AttributeMapBase attrMap = handle.getAttributeMap();
        
        try{
            for(AttributeData data: list){
                final Optional<AttributeBase> optional = IRegistry.ATTRIBUTE.e().filter(attribute -> attribute.getName().equals(data.getName())).findAny();
                
                if(!optional.isPresent())
                    continue;
                
                final AttributeBase attr = optional.get();
                final AttributeModifiable attrModifiable = attrMap.a(attr);
                
                if(attrModifiable == null)
                    continue;
                
                attrModifiable.setValue(data.getBaseValue());
                
                for(AttributeModifier impl: attrModifiable.getModifiers())
                    attrModifiable.removeModifier(impl);
                
                // The operation goes back through its ordinal, the reverse of the index lookup in
                // getAttributes2.
                for(AttributeData.Modifier mod: data.getModifiers()){
                    attrModifiable
                          .addModifier(new AttributeModifier(mod.getId(), mod.getName(), mod.getAmount(), AttributeModifier.Operation.a(mod.getOperation().ordinal())));
                }
            }
            
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Saves the whole stack into a compound and converts it; createItemFromFlag turns such a flag
     * back into an item.
     */
    @Override
    public CompoundFlag getItemFlag(ItemStack itemStack){
        final net.minecraft.server.v1_16_R1.ItemStack craftItemStack = CraftItemStack.asNMSCopy(itemStack);
        final NBTTagCompound comp = new NBTTagCompound();
        
        craftItemStack.save(comp);
        
        return (CompoundFlag) nbtToValue(comp);
    }
    
    /**
     * Converts the flags to a compound, rebuilds a server stack from it through ItemStack.a, and
     * returns a Bukkit copy.
     */
    @Override
    public ItemStack createItemFromFlag(CompoundFlag flags){
        final NBTTagCompound compound = (NBTTagCompound) valueToNbt(flags);
        final ItemStack item = CraftItemStack.asBukkitCopy(net.minecraft.server.v1_16_R1.ItemStack.a(compound));
        
        return item;
    }
    
    /**
     * The abilities data ends up under an abilities child of the fresh compound, which is why only
     * that child is returned.
     */
    @Override
    public CompoundFlag getAbilities(Player player){
        final EntityPlayer handle = ((CraftPlayer) player).getHandle();
        final NBTTagCompound compound = new NBTTagCompound();
        
        handle.abilities.a(compound); // save abilities
        
        return ((CompoundFlag) nbtToValue(compound)).get("abilities").getValueAs(CompoundFlag.class);
    }
    
    /**
     * Wraps the flags back under the abilities key read by the load, and calls updateAbilities
     * after loading.
     */
    @Override
    public void setAbilities(Player player, CompoundFlag flags){
        final EntityPlayer handle = ((CraftPlayer) player).getHandle();
        final NBTTagCompound compound = new NBTTagCompound();
        
        compound.set("abilities", valueToNbt(flags)); // set abilities
        handle.abilities.b(compound); // load abilities
        
        handle.updateAbilities();
    }
    
    /**
     * Empties the world's region file cache through getRegionFileCache; unlike unloadChunk it
     * leaves the chunk maps alone.
     */
    @Override
    public void clearChunkCache(org.bukkit.World world){
        final RegionFileCache cache = getRegionFileCache(((CraftWorld) world).getHandle());
        
        cache.cache.clear();
    }
    
    /**
     * Returns the combat tracker's current death message as plain text, without formatting.
     */
    @Override
    public String getDeathMessage(Player player){
        final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        
        return entityPlayer.combatTracker.getDeathMessage().getString();
    }
    
    /**
     * Moves the player's raw position 1000 blocks away on x and z (62.5 chunks) and runs
     * movePlayer, then restores the position and runs movePlayer again. The chunk map thus
     * processes the player moving far off and coming back, while the stored position ends where it
     * started.
     */
    @Override
    public void refreshChunks(Player player){
        final WorldServer worldServer = ((CraftPlayer) player).getHandle().getWorldServer();
        final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
    
        final double x = entityPlayer.locX();
        final double y = entityPlayer.locY();
        final double z = entityPlayer.locZ();
        entityPlayer.setPositionRaw(x + 1000, y, z + 1000);
    
       worldServer.getChunkProvider().playerChunkMap.movePlayer(entityPlayer);
       entityPlayer.setPositionRaw(x, y, z);
    
       worldServer.getChunkProvider().playerChunkMap.movePlayer(entityPlayer);
    }
    
    @Override
    public BlockData getBlockData3(org.bukkit.block.Block block){
        return ((CraftBlock) block).getBlockData();
    }

    /**
     * Turns the material into its legacy form, pairs it with the data byte, and asks
     * CraftMagicNumbers for the modern material, so a legacy material with a data value maps to
     * its specific modern variant.
     */
    @Override
    public Material fromLegacyMaterial(Material material, byte data){
    	final CraftMagicNumbers craftMagicNumbers = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;
    	final MaterialData materialData = new MaterialData(craftMagicNumbers.toLegacy(material), data);
    	
		return craftMagicNumbers.fromLegacy(materialData);
	}

	/**
	 * Visits section indexes 0 to 14 of the chunk and skips any section equal to the shared
	 * Chunk.a value. Each other section's position, built from the chunk coordinates and index i,
	 * is passed to the light engine's a with false.
	 */
	@Override
	public void updateChunkLighting(org.bukkit.World world, int cx, int cz){
		final net.minecraft.server.v1_16_R1.Chunk chunk = ((CraftWorld) world).getHandle().getChunkAt(cx, cz);
		
		for(int i = 0; i < 15; ++i){
			final ChunkSection chunkSection = chunk.getSections()[i];
			
			if(chunkSection == net.minecraft.server.v1_16_R1.Chunk.a)
				continue;
			
			((CraftWorld) world).getHandle().getChunkProvider().getLightEngine().a(SectionPosition.a(new ChunkCoordIntPair(cx, cz), i), false);
		}
	}

	/**
	 * Sends an unload packet for each chunk in the square of view distance around the player that
	 * the chunk map still reports as visible. With a view distance of 10 that checks 21 by 21 =
	 * 441 positions.
	 */
	@Override
	public void updateViewedChunks(Player player){
		final WorldServer worldServer = ((CraftWorld) player.getWorld()).getHandle();
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final int range = worldServer.spigotConfig.viewDistance;
		
		
		final PlayerChunkMap chunkMap = worldServer.getChunkProvider().playerChunkMap;
		// Shifting by 4 floors block coordinates to chunk coordinates; block x -1 gives chunk -1
		// and block x 31 gives chunk 1.
		final int chunkX = player.getLocation().getBlockX() >> 4;
		final int chunkZ = player.getLocation().getBlockZ() >> 4;
		
		for(int x = -range; x <= range; ++x){
			for(int z = -range; z <= range; ++z){
				final ChunkCoordIntPair ccip = new ChunkCoordIntPair(x + chunkX, z + chunkZ);
				PlayerChunk visibleChunk = null;
				
				try{
					// getVisibleChunk is non-public and looked up reflectively; if the call fails
					// it is printed, visibleChunk stays null, and that position sends nothing.
					final Method method = PlayerChunkMap.class.getDeclaredMethod("getVisibleChunk", long.class);
					method.setAccessible(true);
					visibleChunk = (PlayerChunk) method.invoke(chunkMap, ccip.pair());
					
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				if(visibleChunk != null)
					entityPlayer.playerConnection.sendPacket(new PacketPlayOutUnloadChunk(ccip.x, ccip.z));
			}
		}
	}
	
	/**
	 * Acts only when the position holds an ender chest tile entity, on which it calls d; empty
	 * positions and other tile entities are ignored. closeEnderChest applies the same checks and
	 * calls f.
	 */
	@Override
	public void openEnderChest(org.bukkit.World world, int x, int y, int z){
		final BlockPosition blockPosition = new BlockPosition(x, y, z);
		final TileEntity tileEntity = ((CraftWorld) world).getHandle().getTileEntity(blockPosition);
		
		if(tileEntity == null)
			return;
		
		if(tileEntity instanceof TileEntityEnderChest){
			final TileEntityEnderChest enderChest = (TileEntityEnderChest) tileEntity;
			
			enderChest.d();
		}
	}

	@Override
	public void closeEnderChest(org.bukkit.World world, int x, int y, int z){
		final BlockPosition blockPosition = new BlockPosition(x, y, z);
		final TileEntity tileEntity = ((CraftWorld) world).getHandle().getTileEntity(blockPosition);
		
		if(tileEntity == null)
			return;
		
		if(tileEntity instanceof TileEntityEnderChest){
			final TileEntityEnderChest enderChest = (TileEntityEnderChest) tileEntity;
			
			enderChest.f();
		}
	}

	@Override
	public void setBlockData2(org.bukkit.block.Block block, BlockData blockData, boolean applyPhysics){
		((CraftBlock) block).setBlockData(blockData, applyPhysics);
	}

	/**
	 * An unparseable string returns null instead of letting the IllegalArgumentException escape.
	 */
	@Override
	public BlockData createBlockDataFromString(String data){
		try{
			return ((CraftServer) Bukkit.getServer()).createBlockData(data);
			
		}catch(IllegalArgumentException ex){
			return null;
		}
	}

	@Override
	public BlockData createBlockData(Material material){
		return ((CraftServer) Bukkit.getServer()).createBlockData(material);
	}

	@Override
	public BlockData createBlockDataWithState(Material material, String withState){
		return ((CraftServer) Bukkit.getServer()).createBlockData(material, withState);
	}

	/**
	 * Returns only the block's full key, for example minecraft:chest; the state properties of the
	 * block data are left out.
	 */
	@Override
	public String getBlockDataString(BlockData blockData){
		final CraftBlockData craftBlockData = (CraftBlockData) blockData;
		final Block block = craftBlockData.getState().getBlock();
		
		return IRegistry.BLOCK.getKey(block).toString();
	}

	/**
	 * Reads the static data watcher key from EntityHuman's field bp and sets it to 0x7F on the
	 * given object, which must be an EntityHuman handle.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setAllSkinLayersVisible(Object entityHuman){
		try{
			final Field field = ReflectionUtil.getField(EntityHuman.class, "bp");
			final DataWatcherObject<Byte> dataWatcherObj = (DataWatcherObject<Byte>) field.get(null);
	
			((EntityHuman) entityHuman).getDataWatcher().set(dataWatcherObj, (byte) 0x7F);
			
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	/**
	 * Maps a numeric item id through Item.getById; any id that resolves to an air item returns
	 * null instead of a material.
	 */
	@Override
	public Material getMaterialById(int id){
		final Item item = Item.getById(id);
		
		if(item instanceof ItemAir)
			return null;
		
		return CraftMagicNumbers.getMaterial(item);
	}

	/**
	 * Each hologram slot's slotName must match an EnumItemSlot constant name exactly, or valueOf
	 * throws. Items are copied to server stacks and sent together in one packet for the entity id,
	 * in the map's iteration order.
	 */
	@Override
	public Object createEquipmentPacket(int entityId, Map<HologramSlot, ItemStack> items){
		final List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R1.ItemStack>> slots = new ArrayList<>(items.size());
		
		items.entrySet().forEach(entry -> slots.add(new Pair<>(EnumItemSlot.valueOf(entry.getKey().slotName), CraftItemStack.asNMSCopy(entry.getValue()))));
		
		return new PacketPlayOutEntityEquipment(entityId, slots);
	}

	/**
	 * Stores the converted value in a compound kept under getNbtTagKey in the map read from
	 * NMSClass.unhandledTagsField, and creates that compound on first use; the map's other keys
	 * are left alone. Failures are printed.
	 */
	@Override
	public void setNbtValue(ItemMeta itemMeta, String key, Value<?> value){
		try{
			final Map<String, NBTBase> map = getNbtTagMap(itemMeta);
			final NBTTagCompound nbtTag = (NBTTagCompound) map.computeIfAbsent(getNbtTagKey(), s -> new NBTTagCompound());
			
			nbtTag.set(key, valueToNbt(value));
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the compound is missing, when the key is missing inside it, or when
	 * reflection fails; otherwise it converts the stored tag back through nbtToValue.
	 */
	@Override
	public Value<?> getNbtValue(ItemMeta itemMeta, String key){
		try{
			final Map<String, NBTBase> map = getNbtTagMap(itemMeta);
			final NBTTagCompound nbtTag = (NBTTagCompound) map.get(getNbtTagKey());
			
			if(nbtTag == null)
				return null;
			
			final NBTBase nbtBase = nbtTag.get(key);
			
			if(nbtBase == null)
				return null;
			
			return nbtToValue(nbtBase);
			
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads the meta's map through a field held on NMSClass; the unchecked cast expects string
	 * keys and NBT values.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getNbtTagMap(ItemMeta itemMeta) throws Exception{
		return (Map<String, NBTBase>) NMSClass.unhandledTagsField.get(itemMeta);
	}

	/**
	 * The collector must be a living entity handle; receive gets the item's handle and the amount
	 * as they are.
	 */
	@Override
	public void collectItem(Entity collector, Entity item, int amount){
		((EntityLiving) ((CraftEntity) collector).getHandle()).receive(((CraftEntity) item).getHandle(), amount);
	}

	/**
	 * The parameters named x and y are used as the chunk coordinates for getChunkAt. A null
	 * section returns true; otherwise the result is the section's own c().
	 */
	@Override
	public boolean hasBlocksInSection(org.bukkit.World world, int x, int y, int section){
		ChunkSection[] chunkSections = ((CraftWorld) world).getHandle().getChunkAt(x, y).getSections();
		final ChunkSection chunkSection = chunkSections[section];
		
	    if(chunkSection == null)
			return true;
	    
	    return chunkSection.c();
	}

	/**
	 * Parses the string as SNBT and replaces the stack's whole tag with the result, so
	 * {Unbreakable:1b} leaves only that tag. A syntax error becomes an InvalidParameterException
	 * with the parser's message, and the result is a mirror of the server copy.
	 */
	@Override
	public ItemStack setItemNbtFromString(ItemStack itemStack, String data){
		try{
			final net.minecraft.server.v1_16_R1.ItemStack item = CraftItemStack.asNMSCopy(itemStack);
			
			item.setTag(MojangsonParser.parse(data));
			
			return CraftItemStack.asCraftMirror(item);
			
		}catch(CommandSyntaxException ex){
			throw new InvalidParameterException(ex.getMessage());
		}
	}
	
	/**
	 * Returns the tag's text form, or null when the copy or its tag is null; that text is the same
	 * SNBT form setItemNbtFromString parses.
	 */
	@Override
	public String getItemNbtString(ItemStack item){
		final net.minecraft.server.v1_16_R1.ItemStack craftItemStack1 = CraftItemStack.asNMSCopy(item);
		
		return craftItemStack1 == null || craftItemStack1.getTag() == null ? null : craftItemStack1.getTag().toString();
	}

	/**
	 * Scales the vector by 10 before passing it on, so (0, 0, 1) becomes (0, 0, 10); the entity
	 * must be a Bukkit fireball.
	 */
	@Override
	public void setFireballDirection(Entity entity, Vector vector){
		((CraftFireball) entity).getHandle().setDirection(vector.getX() * 10, vector.getY() * 10, vector.getZ() * 10);
	}
	
	/**
	 * Returns the value and signature of the first textures property, or null when the profile has
	 * none; the signature entry is null for an unsigned property.
	 */
	@Override
	@Nullable
	public String[] getSkinTextures(Player player){
    	final Optional<Property> optional = ((CraftPlayer) player).getHandle().getProfile().getProperties().get("textures").stream().findFirst();
    	
    	if(!optional.isPresent())
        	return null;
    	
    	return new String[]{optional.get().getValue(), optional.get().getSignature()};
	}

	/**
	 * Passes through CraftWorld's boolean result for a plugin chunk ticket; removeChunkTicket
	 * releases the ticket held by the same plugin at the same coordinates.
	 */
	@Override
	public boolean addChunkTicket(org.bukkit.World world, int x, int z, Plugin plugin){
		return ((CraftWorld) world).addPluginChunkTicket(x, z, plugin);
	}

	@Override
	public boolean removeChunkTicket(org.bukkit.World world, int x, int z, Plugin plugin){
		return ((CraftWorld) world).removePluginChunkTicket(x, z, plugin);
	}

}
