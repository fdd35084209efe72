/*
 * Adapts the plugin's version-neutral operations to the v1_16_R3 server internals by casting
 * Bukkit objects to their Craft types and working on the underlying server objects, packets and
 * NBT. The class keeps no fields; helpers are shared between methods instead. nbtToValue and
 * valueToNbt convert between NBT tags and the plugin's flag values for entities, items, block
 * locations, player abilities and custom item flags, and getRegionFileCache serves both
 * unloadChunk and clearChunkCache. Many methods reach private fields or methods through reflection
 * and, on failure, print the stack trace and return null or do nothing rather than throw.
 * createScoreboardTeam sends the updateScoreboardTeam packet before its own.
 */
package de.ralvoria.bedwars.versions;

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
import de.ralvoria.bedwars.holographic.HologramEquipment;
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

import net.minecraft.server.v1_16_R3.AttributeBase;
import net.minecraft.server.v1_16_R3.AttributeMapBase;
import net.minecraft.server.v1_16_R3.AttributeModifiable;
import net.minecraft.server.v1_16_R3.AttributeModifier;
import net.minecraft.server.v1_16_R3.Block;
import net.minecraft.server.v1_16_R3.BlockPosition;
import net.minecraft.server.v1_16_R3.BlockStateList;
import net.minecraft.server.v1_16_R3.ChatComponentText;
import net.minecraft.server.v1_16_R3.ChatMessage;
import net.minecraft.server.v1_16_R3.ChatMessageType;
import net.minecraft.server.v1_16_R3.Chunk;
import net.minecraft.server.v1_16_R3.ChunkCoordIntPair;
import net.minecraft.server.v1_16_R3.ChunkMapDistance;
import net.minecraft.server.v1_16_R3.ChunkProviderServer;
import net.minecraft.server.v1_16_R3.ChunkSection;
import net.minecraft.server.v1_16_R3.ContainerAccess;
import net.minecraft.server.v1_16_R3.ContainerAnvil;
import net.minecraft.server.v1_16_R3.ContainerAnvilAbstract;
import net.minecraft.server.v1_16_R3.ContainerMerchant;
import net.minecraft.server.v1_16_R3.Containers;
import net.minecraft.server.v1_16_R3.DamageSource;
import net.minecraft.server.v1_16_R3.DataWatcherObject;
import net.minecraft.server.v1_16_R3.DedicatedServer;
import net.minecraft.server.v1_16_R3.EntityHuman;
import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.EntityLiving;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EntityTameableAnimal;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.EnumGamemode;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.GenericAttributes;
import net.minecraft.server.v1_16_R3.IBlockData;
import net.minecraft.server.v1_16_R3.IBlockState;
import net.minecraft.server.v1_16_R3.IChatMutableComponent;
import net.minecraft.server.v1_16_R3.IChunkLoader;
import net.minecraft.server.v1_16_R3.IMerchant;
import net.minecraft.server.v1_16_R3.IOWorker;
import net.minecraft.server.v1_16_R3.IRegistry;
import net.minecraft.server.v1_16_R3.InventoryMerchant;
import net.minecraft.server.v1_16_R3.Item;
import net.minecraft.server.v1_16_R3.ItemAir;
import net.minecraft.server.v1_16_R3.MerchantRecipe;
import net.minecraft.server.v1_16_R3.MerchantRecipeList;
import net.minecraft.server.v1_16_R3.MinecraftKey;
import net.minecraft.server.v1_16_R3.MinecraftServer;
import net.minecraft.server.v1_16_R3.MojangsonParser;
import net.minecraft.server.v1_16_R3.NBTBase;
import net.minecraft.server.v1_16_R3.NBTTagByte;
import net.minecraft.server.v1_16_R3.NBTTagByteArray;
import net.minecraft.server.v1_16_R3.NBTTagCompound;
import net.minecraft.server.v1_16_R3.NBTTagDouble;
import net.minecraft.server.v1_16_R3.NBTTagFloat;
import net.minecraft.server.v1_16_R3.NBTTagInt;
import net.minecraft.server.v1_16_R3.NBTTagIntArray;
import net.minecraft.server.v1_16_R3.NBTTagList;
import net.minecraft.server.v1_16_R3.NBTTagLong;
import net.minecraft.server.v1_16_R3.NBTTagLongArray;
import net.minecraft.server.v1_16_R3.NBTTagShort;
import net.minecraft.server.v1_16_R3.NBTTagString;
import net.minecraft.server.v1_16_R3.Navigation;
import net.minecraft.server.v1_16_R3.PacketPlayInClientCommand;
import net.minecraft.server.v1_16_R3.PacketPlayOutChat;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_16_R3.PacketPlayOutMapChunk;
import net.minecraft.server.v1_16_R3.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_16_R3.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_16_R3.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_16_R3.PacketPlayOutTitle;
import net.minecraft.server.v1_16_R3.PacketPlayOutUnloadChunk;
import net.minecraft.server.v1_16_R3.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_16_R3.PathfinderGoalSelector;
import net.minecraft.server.v1_16_R3.PathfinderGoalSit;
import net.minecraft.server.v1_16_R3.PathfinderGoalWrapped;
import net.minecraft.server.v1_16_R3.PlayerChunk;
import net.minecraft.server.v1_16_R3.PlayerChunkMap;
import net.minecraft.server.v1_16_R3.PropertyManager;
import net.minecraft.server.v1_16_R3.RegionFileCache;
import net.minecraft.server.v1_16_R3.ScoreboardTeam;
import net.minecraft.server.v1_16_R3.SectionPosition;
import net.minecraft.server.v1_16_R3.SoundEffect;
import net.minecraft.server.v1_16_R3.SoundEffects;
import net.minecraft.server.v1_16_R3.TileEntity;
import net.minecraft.server.v1_16_R3.TileEntityEnderChest;
import net.minecraft.server.v1_16_R3.TileEntitySkull;
import net.minecraft.server.v1_16_R3.World;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import org.bukkit.craftbukkit.v1_16_R3.CraftChunk;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.block.CraftBlock;
import org.bukkit.craftbukkit.v1_16_R3.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_16_R3.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftMerchant;
import org.bukkit.craftbukkit.v1_16_R3.util.CraftMagicNumbers;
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
 * Every method casts its Bukkit arguments to the matching Craft class, so passing an object from
 * another Bukkit implementation fails with a ClassCastException.
 */
public class NmsVersionAdapter3 extends NmsAdapter {
    
	/**
	 * Calls a_ with a fresh empty compound, then writes the key as the int 1 or 0 and passes that
	 * same compound to load, so the value is stored as an int tag rather than a boolean.
	 */
	public void setEntityNbtFlag(final Entity entity, final String key, final boolean value) {
		final net.minecraft.server.v1_16_R3.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        final NBTTagCompound compound = new NBTTagCompound();
        
        nmsEntity.a_(compound);
        
        compound.setInt(key, value ? 1 : 0);
        nmsEntity.load(compound);
	}
	
	/**
	 * Builds a PERFORM_RESPAWN client command packet and passes it to the connection's a method,
	 * the receiving side rather than sendPacket.
	 */
	@Override
	public void respawnPlayer(final Player player) {
		((CraftPlayer) player).getHandle().playerConnection
			.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}
	
	/**
	 * Needs an entity whose handle is an EntityInsentient; any other entity type fails on the cast
	 * before the attribute is touched.
	 */
	@Override
	public void setFollowRange(final Entity entity, final int value) {
		final EntityInsentient nmsEntity = (EntityInsentient) ((CraftEntity) entity).getHandle();
		
		nmsEntity.getAttributeInstance(GenericAttributes.FOLLOW_RANGE)
			.setValue(value);
	}
	
	/**
	 * Sets the base value of the movement speed attribute, with the same EntityInsentient cast
	 * requirement as setFollowRange.
	 */
	@Override
	public void setMovementSpeed(final Entity entity, final double value) {
		final EntityInsentient nmsEntity = (EntityInsentient) ((CraftEntity) entity).getHandle();
		
		nmsEntity.getAttributeInstance(GenericAttributes.MOVEMENT_SPEED)
			.setValue(value);
	}
	
	/**
	 * A null target takes the early branch, which calls o on the navigation; any other location is
	 * passed to a with its exact double coordinates and 1.0.
	 */
	@Override
	public void navigateTo(final Entity entity, final Location to) {
		final EntityInsentient nmsEntity = (EntityInsentient) ((CraftEntity) entity).getHandle();
		final Navigation navigation = (Navigation) nmsEntity.getNavigation();
		
		if(to == null) {
			navigation.o();
			return;
		}
		
		nmsEntity.getNavigation().a(
				to.getX(),
				to.getY(),
				to.getZ(),
				1.0);
	}
	
	/**
	 * Works on a clone, so the caller's stack is left unchanged. Level 1 DURABILITY is added with
	 * the level restriction ignored and hidden by HIDE_ENCHANTS. Disabling removes DURABILITY and
	 * the hide flag whatever put them there, so a real Unbreaking enchant on the item is removed
	 * too.
	 */
	@Override
	public ItemStack setEnchantGlow(final ItemStack itemStack, final boolean enabled){
		final ItemStack result = itemStack.clone();
        final ItemMeta meta = result.getItemMeta();
        
        if(enabled){
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }else{
            meta.removeEnchant(Enchantment.DURABILITY);
            meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        
        result.setItemMeta(meta);
        return result;
    }
	
	/**
	 * A null item is returned as null. Otherwise a copy is made and its AttributeModifiers entry
	 * is replaced by an empty list, creating the tag first when the copy has none.
	 */
	@Override
	public ItemStack removeAttributes(final ItemStack item) {
		if(item == null)
			return item;
		
		final net.minecraft.server.v1_16_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item.clone());
		final NBTTagCompound tag;
		
		if(!nmsStack.hasTag()) {
			tag = new NBTTagCompound();
			nmsStack.setTag(tag);
		}else
			tag = nmsStack.getTag();
		
		tag.set("AttributeModifiers", new NBTTagList());
		nmsStack.setTag(tag);
		
		return CraftItemStack.asCraftMirror(nmsStack);
	}
	
	/**
	 * The key is the enum name lowercased plus "_spawn_egg", e.g. ZOMBIE becomes zombie_spawn_egg.
	 * When the registry has no such item, the sheep spawn egg is used instead.
	 */
	@Override
	public ItemStack setSpawnEggType(final ItemStack item, final EntityType type) {
		final net.minecraft.server.v1_16_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		Item nmsItem = IRegistry.ITEM.getOptional(new MinecraftKey(type.name().toLowerCase() + "_spawn_egg")).orElse(null);
		
		if(nmsItem == null)
			nmsItem = IRegistry.ITEM.get(new MinecraftKey("sheep_spawn_egg"));
		
		nmsStack.setItem(nmsItem);
		return CraftItemStack.asBukkitCopy(nmsStack);
	}
	
	/**
	 * Reverses setSpawnEggType by stripping "_spawn_egg" from the item's registry path, e.g.
	 * "zombie_spawn_egg" gives "zombie", then looks the name up through EntityUtil. An item that
	 * is not an egg passes its unchanged path.
	 */
	@Override
	public EntityType getSpawnEggType(final ItemStack item) {
		final net.minecraft.server.v1_16_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		
		final MinecraftKey key = IRegistry.ITEM.getKey(nmsStack.getItem());
		
		return EntityUtil.getEntityTypeByName(key.getKey().replace("_spawn_egg", ""));
	}
	
	/**
	 * Only this player's client gets the packet. The player's current time goes in as the first
	 * argument and the requested time as the second.
	 */
	@Override
	public void setPlayerTime(final Player player, final long time) {
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(
				player.getPlayerTime(),
				time,
				false);
		
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * The game-state reasons are held in a private static map, field "a" of the nested class a, so
	 * the int reason is looked up there by reflection. An unknown reason sends nothing, and
	 * reflection errors are only printed.
	 */
	@Override
	public void sendGameStateChange(final Player player, final int reason, final float value){
		try{
			final Field field = PacketPlayOutGameStateChange.a.class.getDeclaredField("a");
			
			field.setAccessible(true);
			
			final Int2ObjectMap<PacketPlayOutGameStateChange.a> headers =
					(Int2ObjectMap<PacketPlayOutGameStateChange.a>) field.get(null);
			
			// get reason
			final PacketPlayOutGameStateChange.a header = headers.get(reason);
			
			if(header != null)
				((CraftPlayer) player).getHandle().playerConnection
					.sendPacket(new PacketPlayOutGameStateChange(
							header,
							value));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the updateScoreboardTeam packet to the same players before building its own, so the
	 * two packets reach each viewer in that order.
	 */
	@Override
	public void createScoreboardTeam(final List<Player> members, final List<Player> send, final ChatColor color){
		updateScoreboardTeam(send, color);
		
		// create the team
		final PacketPlayOutScoreboardTeam packet1 = new PacketPlayOutScoreboardTeam();
		
		// The packet fields are private, so values are written by reflection: "a" gets the team
		// name from getColorName(color) and "c" a text component of the color code.
		ReflectionUtil.setFieldValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet1,
				getColorName(color));
		
		ReflectionUtil.setFieldValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "c"), packet1,
				new ChatComponentText(color.toString()));
		
		
		// add members
		ReflectionUtil.setFieldValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "h"), packet1,
				ChatUtil.asList(EntityUtil.getNames(members)));
		
		ReflectionUtil.setFieldValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet1,
				Integer.valueOf(0));
		
		// One packet instance is built once and sent to every player in send; members and
		// receivers can be different lists.
		for(Player player:send)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet1);
	}
	
	/**
	 * Sets only the team name in "a" and the value 1 in "i"; fields not written keep the values
	 * the packet's no-argument constructor gives them.
	 */
	@Override
	public void updateScoreboardTeam(final List<Player> send, final ChatColor color){
		final PacketPlayOutScoreboardTeam packet1 = new PacketPlayOutScoreboardTeam();
		
		ReflectionUtil.setFieldValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet1,
				getColorName(color));
		
		ReflectionUtil.setFieldValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet1,
				Integer.valueOf(1));
		
		for(Player player:send)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet1);
	}

	/**
	 * Builds the damage source from the player, so the damage is attributed to that player rather
	 * than being anonymous.
	 */
	@Override
	public void damageByPlayer(final Entity entity, final Player player, final float dmg){
		final net.minecraft.server.v1_16_R3.Entity victimEntity =
				((CraftEntity) entity).getHandle();
		
		final EntityHuman damagerEntity =
				((CraftPlayer) player).getHandle();

		victimEntity.damageEntity(DamageSource.playerAttack(damagerEntity), dmg);
	}

	/**
	 * Uses the STUCK damage source, so the hit carries no attacker.
	 */
	@Override
	public void damageStuck(final Entity entity, final float amount){
		final net.minecraft.server.v1_16_R3.Entity victimEntity =
				((CraftEntity) entity).getHandle();

		victimEntity.damageEntity(DamageSource.STUCK, amount);
	}
	
	@Override
	public Collection<? extends Player> getOnlinePlayers() {
		return Bukkit.getOnlinePlayers();
	}

	/**
	 * Writes straight into the chunk section and skips the world's block-update path. The
	 * material's block data comes from Material.createBlockData called by reflection, and the data
	 * byte is not used.
	 */
	@Override
	public void setBlockInChunk(final Location loc, final Material material, final byte data){
		try{
			final int x = loc.getBlockX();
			final int y = loc.getBlockY();
			final int z = loc.getBlockZ();
			final World nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();

			final Method createBlockDataMethod = Material.class.getMethod("createBlockData");
			final CraftBlockData craftBlockData = (CraftBlockData) createBlockDataMethod.invoke(material);
			final Block nmsBlock = craftBlockData.getState().getBlock();
			final BlockPosition blockPos = new BlockPosition(x, y, z);
			// Coordinates split into a chunk index by >> 4 and an in-chunk offset by & 15, e.g. x
			// = 37 gives chunk 2 and offset 5, and x = -1 gives chunk -1 and offset 15.
			final Chunk nmsChunk = nmsWorld.getChunkAt(x >> 4, z >> 4);
			final ChunkSection[] nmsChunkSections = nmsChunk.getSections();
			// The section index is y >> 4, e.g. y = 70 gives section 4. A y outside the array's
			// range throws, which the catch below only prints.
			ChunkSection nmsChunkSection = nmsChunkSections[y >> 4];

			// A missing section is created with its base y, y >> 4 << 4, e.g. 64 for y = 70, and
			// stored back into the array so the write below has a target.
			if(nmsChunkSection == null){
				nmsChunkSection = new ChunkSection(y >> 4 << 4);
				nmsChunkSections[y >> 4] = nmsChunkSection;
			}

			nmsChunkSection.setType(x & 15, y & 15, z & 15, nmsBlock.getBlockData(), false);
			// Removes any tile entity at the position so none is left from the block that was
			// replaced.
			nmsChunk.removeTileEntity(blockPos);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds one map-chunk packet with the mask 0xffff from the chunk's current contents and sends
	 * the same instance to every listed player; no players means nothing is sent.
	 */
	@Override
	public void sendChunkToPlayers(final org.bukkit.Chunk chunk, final Player... players){
		final Chunk nmsChunk = ((CraftChunk) chunk).getHandle();
		final net.minecraft.server.v1_16_R3.Packet packet =
				new PacketPlayOutMapChunk(nmsChunk, 0xffff);

		for(final Player player:players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Implemented as game-state reason 3 with the mode as a float value, e.g. mode 1 is sent as
	 * 1.0f.
	 */
	@Override
	public void setGameMode(final Player player, final int mode){
		sendGameStateChange(
				player,
				3,
				(float) mode);
	}

	/**
	 * The packet is built with the player's real game mode. Its entries are then changed by
	 * reflection so that viewers see the given mode while the server state stays the same.
	 */
	@Override
	public void updateGameModeFor(final Player player, final List<Player> forPlayers, final int mode){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final PacketPlayOutPlayerInfo packet =
				new PacketPlayOutPlayerInfo(
						PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE,
						new EntityPlayer[]{ nmsPlayer });

		try{
			final Field listField = PacketPlayOutPlayerInfo.class.getDeclaredField("b");

			listField.setAccessible(true);

			// The private list "b" holds one entry per player; in each entry the first declared
			// field of type EnumGamemode is overwritten with EnumGamemode.getById(mode).
			for(final Object infoData:(List<?>) listField.get(packet)){
				for(final Field field:infoData.getClass().getDeclaredFields()){
					if(field.getType() != EnumGamemode.class)
						continue;

					field.setAccessible(true);
					field.set(infoData, EnumGamemode.getById(mode));
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// Runs even when the reflection above failed, in which case viewers get the packet with
		// the player's real mode.
		for(final Player viewer:forPlayers)
			((CraftPlayer) viewer).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Turns the plugin's trade list into a merchant recipe list and opens it through a throwaway
	 * IMerchant that belongs to no entity.
	 */
	@Override
	public void openTradeWindow(final VillagerMerchant trade, final Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		
		// parse trades
		final MerchantRecipeList recipeList = new MerchantRecipeList();
		final Map<MerchantRecipe, VillagerMerchant.Trade> tradeMap = new LinkedHashMap<>(); // to listen to buying
		
		// Each offer must have at least two ingredients, since indexes 0 and 1 are read. The max
		// uses come from the offer, and the other numbers are fixed.
		for(VillagerMerchant.Trade offer:trade.getOffers()) {
			MerchantRecipe recipe = new MerchantRecipe(
					CraftItemStack.asNMSCopy(offer.getIngredients()[0]),
					CraftItemStack.asNMSCopy(offer.getIngredients()[1]),
					CraftItemStack.asNMSCopy(offer.getResult()),
					0,
					offer.getMaxUses(),
					0,
					1.0f);
			
			tradeMap.put(recipe, offer);
		}
		
		// The insertion order of the LinkedHashMap keeps the recipe list in the same order as
		// trade.getOffers().
		recipeList.addAll(tradeMap.keySet());
		
		// init merchant
		final EntityPlayer playerHandle = nmsPlayer;
		// The anonymous merchant captures recipeList, tradeMap and the player, so it serves only
		// this one window.
		final IMerchant merchant = new IMerchant() {
			
			// Created in the field initializer with this, so getCraftMerchant always returns the
			// same wrapper for this merchant.
			final CraftMerchant craftMerchant = new CraftMerchant(this);
			
			@Override
			public void setTradingPlayer(final EntityHuman entityhuman) {}
			
			@Override
			public EntityHuman getTrader() {
				return playerHandle;
			}
			
			@Override
			public MerchantRecipeList getOffers() {
				return recipeList;
			}
			
			// Finds the recipe currently selected in the open merchant inventory in tradeMap and
			// runs that trade's buy listener if it has one; the recipe argument is not used.
			@Override
			public void a(final MerchantRecipe recipe) {
				final InventoryMerchant inventory = merchantInventory();
				
				// find the trade thats been bought
				VillagerMerchant.Trade clicked = tradeMap.get(inventory.getRecipe());
				
				if(clicked != null && clicked.getBuyListener() != null)
					clicked.getBuyListener().run();
			}
			
			// When result slot 2 holds an item, replaces it with a copy of the matching trade's
			// actual result, so the item given can differ from the one shown in the offer.
			@Override
			public void k(final net.minecraft.server.v1_16_R3.ItemStack stack) {
				final InventoryMerchant inventory = merchantInventory();
				
				// is crafting?
				if(inventory.getItem(2) != null) {
					// find the trade thats been bought
					final VillagerMerchant.Trade clicked = tradeMap.get(inventory.getRecipe());
					
					if(clicked != null)
						inventory.setItem(2, CraftItemStack.asNMSCopy(clicked.getActualResult()));
				}
			}
			
			@Override
			public World getWorld() {
				return playerHandle.world;
			}
			
			// The merchant has no experience and ignores changes to it, since no villager stands
			// behind it.
			@Override
			public int getExperience() {
				return 0;
			}
			
			@Override
			public void setForcedExperience(final int i) {}
			
			@Override
			public boolean isRegularVillager() {
				return false;
			}
			
			@Override
			public SoundEffect getTradeSound() {
				return SoundEffects.ENTITY_VILLAGER_YES;
			}

			@Override
			public CraftMerchant getCraftMerchant() {
				return craftMerchant;
			}
			
			// Reads the private inventoryMerchant field of whatever container the player has open,
			// so it only works while that container is the merchant window; failures print and
			// return null.
			private InventoryMerchant merchantInventory() {
				try{
					Field inventoryField = ContainerMerchant.class.getDeclaredField("inventoryMerchant");
					inventoryField.setAccessible(true);
					return (InventoryMerchant) inventoryField.get(playerHandle.activeContainer);
				}catch(Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		};
		
		// Opens the window for the player with the trade title as a text component and the level
		// 0.
		merchant.openTrade(
				nmsPlayer,
				ScoreboardTeam.a(null, new ChatComponentText(trade.getTitle())),
				0);
	}
	
	/**
	 * Builds an anvil container by hand, sends the open-window packet itself and returns the top
	 * inventory so the caller can read the typed name.
	 */
	@Override
	public Inventory openAnvilWindow(final AnvilGUI gui, final Player player) {
		final EntityPlayer nmsPlayer =
				((CraftPlayer) player).getHandle();
		final Location loc = player.getLocation().clone();
		// The same id is given to the container and the open-window packet; if they differ, the
		// client's window does not match the server's container.
		final int containerId = nmsPlayer.nextContainerCounter(); // container id

		// canUse always returns true so the container stays open although there is no real anvil
		// block near the player.
		final ContainerAnvil anvil = new ContainerAnvil(containerId, nmsPlayer.inventory) {
			@Override
			public boolean canUse(final EntityHuman entityhuman) {
				return true;
			}
		};

		try{
			// The private containerAccess is replaced with one tied to the player's location when
			// the window opened. Its a always returns an empty Optional, so a callback passed to
			// it never runs.
			final Field containerField = ContainerAnvilAbstract.class.getDeclaredField("containerAccess");

			containerField.setAccessible(true);
			containerField.set(anvil, new ContainerAccess() {

				@Override
				public World getWorld() {
					return ((CraftWorld) loc.getWorld()).getHandle();
				}

				@Override
				public BlockPosition getPosition() {
					return new BlockPosition(loc.getX(), loc.getY(), loc.getZ());
				}

				@Override
				public <T> Optional<T> a(final BiFunction<World, BlockPosition, T> biFunction) {
					return Optional.empty();
				}
			});
		}catch(final IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}

		// Slot 0 is filled with paper named with the GUI's default message, which the client shows
		// as the starting text.
		final Inventory inventory = anvil.getBukkitView().getTopInventory();

		// default values
		inventory.setItem(0, ItemUtil.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(containerId, Containers.ANVIL,
				new ChatMessage(gui.getTitle()));
		nmsPlayer.playerConnection.sendPacket(packet);

		// The container becomes the player's active one only after the packet is sent, and the
		// player is added as slot listener so slot changes reach the client.
		nmsPlayer.activeContainer = anvil;
		nmsPlayer.activeContainer.addSlotListener(nmsPlayer);
		return inventory;
	}

	/**
	 * With title_inchat set, title and subtitle go to chat and an empty subtitle is skipped.
	 * Otherwise three title packets are sent: timing first (fadeIn, duration, fadeOut), then
	 * subtitle, then title. subtitle must not be null, since equals is called on it in the chat
	 * branch.
	 */
	@Override
	public void sendTitle(final String title, final String subtitle, final Player player, final int duration, final int fadeIn, final int fadeOut) {
		if(ConfigValue.title_inchat) {
			player.sendMessage(title);
			
			if(!subtitle.equals(""))
				player.sendMessage(subtitle);
		}else{
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(
					fadeIn, 
					duration, 
					fadeOut));
			
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(
					PacketPlayOutTitle.EnumTitleAction.SUBTITLE, 
					new ChatComponentText(subtitle)));
			
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(
					PacketPlayOutTitle.EnumTitleAction.TITLE, 
					new ChatComponentText(title)));
		}
	}

	/**
	 * Calls the property manager's protected getString(key, null) through reflection; a key that
	 * is not set, or any reflection error, yields null.
	 */
	@Override
	public String getServerProperty(final String key){
		try{
			final Method m = PropertyManager.class.getDeclaredMethod("getString", String.class, String.class);

			m.setAccessible(true);

			return (String) m.invoke(
					((DedicatedServer) MinecraftServer.getServer())
						.propertyManager.getProperties(),
					key,
					null);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void setSilent5(final Entity entity, final boolean b){
		((CraftEntity) entity).getHandle().setSilent(b);
	}
	
	/**
	 * Players in the same world are moved through their connection, and across worlds through the
	 * server's player list. Other entities are first moved to the target world at the block
	 * position when the world differs, then placed at the exact coordinates with yaw and pitch.
	 */
	@Override
	public void teleportEntity(final Entity entity, final Location to){
		WorldServer nmsToWorld = ((CraftWorld) to.getWorld()).getHandle();
				
		if(entity instanceof CraftPlayer){
			EntityPlayer nmsPlayer = ((CraftPlayer) entity).getHandle();
						
			if(entity.getWorld().equals(to.getWorld()))
				nmsPlayer.playerConnection.teleport(to);
			else
				((CraftServer) Bukkit.getServer()).getHandle()
						.moveToWorld(nmsPlayer, nmsToWorld, true, to, true);
		}else{
			net.minecraft.server.v1_16_R3.Entity nmsEntity = ((CraftEntity) entity).getHandle();
			
			if(!to.getWorld().equals(entity.getWorld()))
				nmsEntity.teleportTo(nmsToWorld, new BlockPosition(to.getX(), to.getY(), to.getZ()));
			
			nmsEntity.setLocation(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
		}
	}

	/**
	 * A GAME_INFO chat packet shows the text in the action bar; each call uses a new random UUID
	 * as sender.
	 */
	@Override
	public void sendActionBar(final Player player, final String s){
		final IChatMutableComponent cbc = new ChatComponentText(s);
		final PacketPlayOutChat packet = new PacketPlayOutChat(
				cbc,
				ChatMessageType.GAME_INFO,
				UUID.randomUUID());
		
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * The object must be a packet of this server version, or the cast throws ClassCastException.
	 */
	@Override
	public void sendPacket(final Player player, final Object packet){
		((CraftPlayer) player).getHandle().playerConnection
			.sendPacket((net.minecraft.server.v1_16_R3.Packet<?>) packet);
	}

	/**
	 * Builds one REMOVE_PLAYER info packet listing all players and sends it to each viewer, so
	 * viewers stop seeing them in the tab list.
	 */
	@Override
	public void removePlayersFromTab(final List<Player> players, final List<Player> inviewers){
		final List<EntityPlayer> nmsPlayers = new ArrayList<>();

		for(final Player p:players)
			nmsPlayers.add(((CraftPlayer) p).getHandle());

		final PacketPlayOutPlayerInfo packet =
				new PacketPlayOutPlayerInfo(
					PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER,
					nmsPlayers);

		for(final Player viewer:inviewers)
			sendPacket(viewer, packet);
	}

	/**
	 * Same as removePlayersFromTab but with ADD_PLAYER, putting the players back in the viewers'
	 * tab lists.
	 */
	@Override
	public void addPlayersToTab(final List<Player> players, final List<Player> inviewers){
		final List<EntityPlayer> nmsPlayers = new ArrayList<>();

		for(final Player p:players)
			nmsPlayers.add(((CraftPlayer) p).getHandle());

		final PacketPlayOutPlayerInfo packet =
				new PacketPlayOutPlayerInfo(
					PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER,
					nmsPlayers);

		for(final Player viewer:inviewers)
			sendPacket(viewer, packet);
	}
	
	/**
	 * Removes a chunk by hand from the chunk map's tables instead of going through a normal
	 * unload.
	 */
	@Override
	public void unloadChunk(final org.bukkit.Chunk bukkitChunk){
		try{
			final int x = bukkitChunk.getX();
			final int z = bukkitChunk.getZ();
			final WorldServer world = ((CraftWorld) bukkitChunk.getWorld()).getHandle();
			// The chunk position is packed into one long with pair(), the key under which the
			// three maps below store it.
			final Chunk craftChunk = world.getChunkAt(x, z);
			final long i = craftChunk.getPos().pair();
			final RegionFileCache cache = getRegionFileCache(world);

			// Clears the whole region-file cache of the world, not only the entry for this chunk.
			cache.cache.clear(); // clear region file cache
			world.getChunkProvider().playerChunkMap.updatingChunks.remove(i);
			world.getChunkProvider().playerChunkMap.unloadQueue.remove(i);
			world.getChunkProvider().playerChunkMap.visibleChunks.remove(i);
		}catch(final IllegalStateException|ConcurrentModificationException e){
			// retry later
			new Synchronizer(true){
				@Override
				public void run(){
					unloadChunk(bukkitChunk);
				}
			};
		}
	}

	/**
	 * The block's tile entity must be a skull, or the cast fails. A new profile with a random UUID
	 * and no name carries the texture value as its only "textures" property, and update(true) then
	 * forces the block state to be written.
	 */
	@Override
	public void setSkullTexture(final Skull skull, final String texture){
		final org.bukkit.block.Block bukkitBlock = skull.getBlock();
		final TileEntitySkull nmsSkull = (TileEntitySkull) ((CraftWorld) bukkitBlock.getWorld()).getHandle()
				.getTileEntity(new BlockPosition(
						bukkitBlock.getX(),
						bukkitBlock.getY(),
						bukkitBlock.getZ()));

		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		profile.getProperties().put("textures", new Property("textures", texture));

		nmsSkull.setGameProfile(profile);
		bukkitBlock.getState().update(true);
	}
	
	/**
	 * Returns null when the skull has no profile or the profile has no "textures" property;
	 * otherwise returns the value of the first such property.
	 */
	@Override
	public @Nullable String getSkullTexture(final Skull skull){
		final org.bukkit.block.Block bukkitBlock = skull.getBlock();
		final TileEntitySkull nmsSkull = (TileEntitySkull) ((CraftWorld) bukkitBlock.getWorld()).getHandle()
				.getTileEntity(new BlockPosition(
						bukkitBlock.getX(),
						bukkitBlock.getY(),
						bukkitBlock.getZ()));

		if(nmsSkull.gameProfile == null)
			return null;

		final Collection<Property> properties = nmsSkull.gameProfile.getProperties().get("textures");
		
		return properties.size() >= 1
				? properties.iterator().next().getValue()
				: null;
	}
	
	/**
	 * The profile is written into the private "profile" field of the meta's runtime class;
	 * getDeclaredField only looks at that exact class, so a subclass without its own field fails
	 * and is only printed.
	 */
	@Override
	public void setSkullMetaTexture(final SkullMeta meta, final String texture) {
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		profile.getProperties().put("textures", new Property("textures", texture));

		try{
			final Field profileField = meta.getClass().getDeclaredField("profile");

			profileField.setAccessible(true);
			profileField.set(meta, profile);
		}catch(final NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads the same private "profile" field; a missing profile, a missing "textures" property or
	 * a reflection error all give null.
	 */
	@Override
	public @Nullable String getSkullMetaTexture(final SkullMeta meta) {
		try{
			final Field profileField = meta.getClass().getDeclaredField("profile");

			profileField.setAccessible(true);

			final GameProfile profile = (GameProfile) profileField.get(meta);
			if(profile == null)
				return null;

			final Collection<Property> properties = profile.getProperties().get("textures");

			return properties.size() >= 1
					? properties.iterator().next().getValue()
					: null;
		}catch(final NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Marks every loaded visible chunk as mustNotSave, then queues all visible chunk keys for
	 * unload and clears every ticket of the world's distance manager.
	 */
	@Override
	public void clearChunkTickets(final org.bukkit.World world){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		final PlayerChunkMap playerChunkMapServer = worldServer.getChunkProvider().playerChunkMap;

		for(final PlayerChunk holder:playerChunkMapServer.visibleChunks.values()){
			if(holder.getChunk() == null)
				continue;

			holder.getChunk().mustNotSave = true;
		}

		try{
			final Object chunksToUnload = playerChunkMapServer.unloadQueue; // as collection
			final Collection<Long> keys = playerChunkMapServer.visibleChunks.keySet(); // as collection

			// unloadQueue is handled as a plain Object, so the first public one-argument addAll
			// found on its runtime class is called with the key set; if none exists, nothing is
			// queued.
			for(final Method method: chunksToUnload.getClass().getMethods()){
				if(method.getName().equals("addAll") && method.getParameterCount() == 1){
					method.invoke(chunksToUnload, keys);
					break;
				}
			}

			// chunkMapDistance is private in ChunkProviderServer, so the distance manager is
			// fetched by reflection before its tickets are cleared.
			final ChunkMapDistance manager = (ChunkMapDistance) ReflectionUtil.getField(ChunkProviderServer.class, "chunkMapDistance")
					.get(worldServer.getChunkProvider());

			manager.tickets.clear();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * getField finds only public fields, including inherited ones; a missing field is printed and
	 * the world is left unchanged.
	 */
	@Override
	public void setClientSide(final org.bukkit.World world, final boolean flag) {
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		
		try{
			final Field field = worldServer.getClass().getField("isClientSide");
			
			ReflectionUtil.setFieldValue(field, worldServer, Boolean.valueOf(flag));
		}catch(final NoSuchFieldException|SecurityException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same lookup as setClientSide, writing the public captureBlockStates field of the world.
	 */
	@Override
	public void setCaptureBlockStates(final org.bukkit.World world, final boolean flag) {
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		
		try{
			final Field field = worldServer.getClass().getField("captureBlockStates");
			
			ReflectionUtil.setFieldValue(field, worldServer, Boolean.valueOf(flag));
		}catch(final NoSuchFieldException|SecurityException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when the server was started with the forceUpgrade option.
	 */
	@Override
	public boolean hasForceUpgrade() {
		return MinecraftServer.getServer().options.has("forceUpgrade");
	}

	/**
	 * Saves the entity into a new compound and converts it; the root is a compound tag, so the
	 * cast to CompoundFlag holds.
	 */
	@Override
	public CompoundFlag saveEntityFlags(final Entity entity){
		return (CompoundFlag) nbtToValue(((CraftEntity) entity).getHandle().save(new NBTTagCompound()));
	}

	@Override
	public void applyFlagsToEntity(final Entity entity, final CompoundFlag flags){
		loadEntityFlags(((CraftEntity) entity).getHandle(), flags);
	}

	/**
	 * Converts the flags back to a compound and loads it into the entity; valueToNbt of a
	 * CompoundFlag always yields an NBTTagCompound, so the cast holds.
	 */
	private void loadEntityFlags(final net.minecraft.server.v1_16_R3.Entity entity, final CompoundFlag flags){
		entity.load((NBTTagCompound) valueToNbt(flags));
	}

	/**
	 * Recursively maps an NBT tag to the matching flag by its numeric type id. Ids without a case,
	 * such as 0, give null, and lists and compounds drop children that convert to null.
	 */
	private Value<?> nbtToValue(final NBTBase base){
		switch(base.getTypeId()){
			case 1:{ // Byte
				return new ByteFlag(((NBTTagByte) base).asByte());
			}

			case 2:{ // Short
				return new ShortFlag(((NBTTagShort) base).asShort());
			}

			case 3:{ // Integer
				return new IntFlag(((NBTTagInt) base).asInt());
			}

			case 4:{ // Long
				return new LongFlag(((NBTTagLong) base).asLong());
			}

			case 5:{ // Float
				return new FloatFlag(((NBTTagFloat) base).asFloat());
			}

			case 6:{ // Double
				return new DoubleFlag(((NBTTagDouble) base).asDouble());
			}

			case 7:{ // Array of Byte
				return new ByteArrayFlag(((NBTTagByteArray) base).getBytes());
			}

			case 8:{ // String
				return new StringFlag(((NBTTagString) base).asString());
			}

			case 9:{ // Collection
				final NBTTagList list = (NBTTagList) base;
				// Children are converted in index order and appended, so the list keeps its order,
				// e.g. a list of two ints becomes a ListFlag with two IntFlags.
				final ListFlag collectionFlag = new ListFlag(new ArrayDeque<>(list.size()));

				for(int i=0; i<list.size(); i++){
					final NBTBase nbt = list.get(i);
					final Value<?> value = nbtToValue(nbt);

					if(value != null)
						collectionFlag.getValue().add(value);
				}

				return collectionFlag;
			}

			case 10:{ // Compound Flags
				final NBTTagCompound map = (NBTTagCompound) base;
				// Each key is converted with its tag, e.g. {a: 1b, b: "x"} becomes a CompoundFlag
				// holding a ByteFlag under "a" and a StringFlag under "b".
				final CompoundFlag compoundFlag = new CompoundFlag(new ArrayDeque<>(map.e()));

				for(final String key:map.getKeys()){
					final NBTBase nbt = map.get(key);
					final Value<?> value = nbtToValue(nbt);

					if(value != null)
						compoundFlag.getValue().add(new FlagEntry(key, value));
				}

				return compoundFlag;
			}

			case 11:{ // Array of Integer
				return new IntArrayFlag(((NBTTagIntArray) base).getInts());
			}

			case 12:{ // Array of Long
				return new LongArrayFlag(((NBTTagLongArray) base).getLongs());
			}

			default: return null;
		}
	}

	/**
	 * Inverse of nbtToValue, chosen by the flag's FlagType. Types without a case return null, and
	 * list and compound members that convert to null are left out.
	 */
	private NBTBase valueToNbt(final Value<?> value){
		switch(value.getType()){
			case BYTE:{
				return NBTTagByte.a(((ByteFlag) value).getValue());
			}

			case SHORT:{
				return NBTTagShort.a(((ShortFlag) value).getValue());
			}

			case INTEGER:{
				return NBTTagInt.a(((IntFlag) value).getValue());
			}

			case LONG:{
				return NBTTagLong.a(((LongFlag) value).getValue());
			}

			case FLOAT:{
				return NBTTagFloat.a(((FloatFlag) value).getValue());
			}

			case DOUBLE:{
				return NBTTagDouble.a(((DoubleFlag) value).getValue());
			}

			case STRING:{
				return NBTTagString.a(((StringFlag) value).getValue());
			}

			case COLLECTION:{
				final ListFlag flag = (ListFlag) value;
				final NBTTagList list = new NBTTagList();

				for(final Value<?> value1:flag.getValue()){
					final NBTBase base = valueToNbt(value1);

					if(base != null)
						list.add(base);
				}

				return list;
			}

			case ARRAY_BYTE:{
				return new NBTTagByteArray(((ByteArrayFlag) value).getValue());
			}

			case ARRAY_INTEGER:{
				return new NBTTagIntArray(((IntArrayFlag) value).getValue());
			}

			case COLLECTION_FLAGS:{
				final CompoundFlag flag = (CompoundFlag) value;
				final NBTTagCompound map = new NBTTagCompound();

				for(final FlagEntry entry:flag.getValue()){
					final NBTBase base = valueToNbt(entry.getValue());

					if(base != null)
						map.set(entry.getKey(), base);
				}

				return map;
			}

			case ARRAY_LONG:{
				return new NBTTagLongArray(((LongArrayFlag) value).getValue());
			}
		}

		return null;
	}

	/**
	 * Describes the block at the location as a compound with "type" holding the block's registry
	 * path, an optional "entity" holding its tile entity data and an optional "state" holding its
	 * block states.
	 */
	@Override
	@Nullable
	public CompoundFlag getLocationFlag(final Location location){
		final CompoundFlag result = new CompoundFlag();
		final World nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
		final BlockPosition blockPosition = new BlockPosition(
				location.getBlockX(),
				location.getBlockY(),
				location.getBlockZ());

		result.add(new FlagEntry(
				"type",
				new StringFlag(IRegistry.BLOCK.getKey(
						nmsWorld.getType(blockPosition).getBlock()).getKey())));

		// get block entity data
		final TileEntity entity = nmsWorld.getTileEntity(blockPosition);

		// The tile entity is saved to a compound, and only when e() of that compound is at least 5
		// is it converted and stored.
		if(entity != null){
			final NBTTagCompound map = entity.save(new NBTTagCompound());

			if(map.e() >= 5){
				final CompoundFlag flag = (CompoundFlag) nbtToValue(map);

				// The id and coordinates are removed so the data can later be applied at another
				// position; setLocationFlag writes x, y and z back.
				flag.remove("id");
				flag.remove("x");
				flag.remove("y");
				flag.remove("z");

				result.getValue().add(new FlagEntry("entity", flag));
			}
		}

		// get block states
		final CompoundFlag stateFlag = new CompoundFlag();

		// Each block-state property is stored under its name with its value turned into a string
		// by the property.
		for(Map.Entry<IBlockState<?>, Comparable<?>> entry2:nmsWorld.getType(blockPosition).getStateMap().entrySet()){
			final IBlockState<?> state = entry2.getKey();
			final Comparable<?> value = entry2.getValue();

			stateFlag.add(new FlagEntry(
					state.getName(),
					new StringFlag(stateValueToString(state, value))));
		}

		if(stateFlag.getValue().size() >= 1)
			result.add(new FlagEntry("state", stateFlag));

		return result.getValue().size() >= 1 ? result : null;
	}
	
	/**
	 * The unchecked cast lets the wildcard property hand its value to a, which takes the
	 * property's own type parameter.
	 */
	private static <T extends Comparable<T>> String stateValueToString(IBlockState<T> state, Comparable<?> value) {
		return state.a((T) value);
	}

	/**
	 * Restores what getLocationFlag produced: type and state set the block, then entity data goes
	 * into the tile entity at that position. Any of the three entries may be missing.
	 */
	@Override
	public void setLocationFlag(final Location location, final CompoundFlag flags){
		final FlagEntry entityFlag = flags.getEntry("entity");
		final FlagEntry stateFlag = flags.getEntry("state");
		final FlagEntry typeFlag = flags.getEntry("type");
		final World nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
		final BlockPosition blockPosition = new BlockPosition(
				location.getBlockX(),
				location.getBlockY(),
				location.getBlockZ());

		if(typeFlag != null){
			final MinecraftKey name = new MinecraftKey((String) typeFlag.getValue().getValue());
			Block block = IRegistry.BLOCK.get(name);
			IBlockData blockData = block.getBlockData();

			// Starts from the block's default data and applies each stored state: entries that are
			// not strings, names a returns null for, and values b gives no result for are skipped.
			if(stateFlag != null){
				final CompoundFlag flag = (CompoundFlag) stateFlag.getValue();
				final BlockStateList stateList = block.getStates();

				for(final FlagEntry entry:flag.getValue()){
					 if(entry.getValue().getType() != FlagType.STRING)
						 continue;

					final IBlockState<?> state = stateList.a(entry.getKey());

					if(state == null)
						continue;

					final Optional<?> value = state.b(((StringFlag) entry.getValue()).getValue());

					if(value.isPresent())
						blockData = withBlockState(blockData, state, value.get());
				}
			}

			// Writes to the chunk directly with false as the last argument instead of going
			// through the world's setter.
			nmsWorld.getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4)
				.setType(blockPosition, blockData, false);
		}

		// Runs after the block was placed, so the tile entity found is the one at the new block;
		// no tile entity means the entity data is dropped.
		if(entityFlag != null){
			final TileEntity nmsEntity = nmsWorld.getTileEntity(blockPosition);

			if(nmsEntity != null){
				final CompoundFlag flag = (CompoundFlag) entityFlag.getValue();

				// Adds the target coordinates to the passed-in flag, so the caller's CompoundFlag
				// is changed in place.
				flag.add(new FlagEntry("x", new IntFlag(location.getBlockX())));
				flag.add(new FlagEntry("y", new IntFlag(location.getBlockY())));
				flag.add(new FlagEntry("z", new IntFlag(location.getBlockZ())));

				nmsEntity.load(nmsEntity.getBlock(),
						(NBTTagCompound) valueToNbt(flag));
			}
		}
	}

	/**
	 * The property and value arrive as plain Objects; the unchecked casts line their types up for
	 * set, which requires a value of the property's own type.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(IBlockData data, Object state, Object value){
		return data.set((IBlockState<T>) state, (T) value);
	}

	@Override
	public Object getChunkProvider6(final org.bukkit.World world){
		return ((CraftWorld) world).getHandle().getChunkProvider();
	}

	/**
	 * The chunkProvider field lives in World, so it is looked up there and written on the world's
	 * handle; a value of the wrong type fails and is only printed.
	 */
	@Override
	public void setChunkProvider(final org.bukkit.World world, final Object provider){
		final Field field = ReflectionUtil.getField(World.class, "chunkProvider");

		try {
			field.set(((CraftWorld) world).getHandle(), provider);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	@Deprecated
	public Object unsupportedChunkProvider(final org.bukkit.World world){
		throw new IllegalStateException("Not supported");
	}

	@Override
	public void removeEntity6(final Entity entity){
		((CraftWorld) entity.getWorld()).getHandle().removeEntity(
				((CraftEntity) entity).getHandle());
	}

	/**
	 * The registry key comes from type.getName(). The flags are loaded before the entity is added
	 * to the world, so it enters with its restored data.
	 */
	@Override
	public Entity spawnEntity(final org.bukkit.World world, final EntityType type, final CompoundFlag flags){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final MinecraftKey key = new MinecraftKey(type.getName());
		final EntityTypes<?> entityTypes = IRegistry.ENTITY_TYPE.get(key);
		final net.minecraft.server.v1_16_R3.Entity nmsEntity = entityTypes.a(nmsWorld);

		loadEntityFlags(nmsEntity, flags);
		nmsWorld.addEntity(nmsEntity);

		return nmsEntity.getBukkitEntity();
	}
	
	/**
	 * Returns only the path of the block's registry key, whereas getBlockDataKey returns the whole
	 * key as a string.
	 */
	@Override
	public String getBlockKey(final org.bukkit.World world, final int x, final int y, final int z) {
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final IBlockData blockData = nmsWorld.getType(new BlockPosition(x, y, z));
		
		return IRegistry.BLOCK.getKey(blockData.getBlock()).getKey();
	}
	
	/**
	 * Unknown names return false without touching the world; known ones go through the world
	 * setter with flag value 3.
	 */
	@Override
	public boolean setBlockByName(final org.bukkit.World world, final int x, final int y, final int z, final String name) {
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final Block block = IRegistry.BLOCK.getOptional(new MinecraftKey(name)).orElse(null);
		
		if(block == null)
			return false;
		
		nmsWorld.setTypeAndData(
				new BlockPosition(x, y, z),
				block.getBlockData(),
				3);
		
		return true;
	}
	
	/**
	 * Same lookup as setBlockByName, but writes to the chunk with false instead of the world
	 * setter.
	 */
	@Override
	public boolean setBlockByNameNoUpdate(final org.bukkit.World world, final int x, final int y, final int z, final String name){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final Block block = IRegistry.BLOCK.getOptional(new MinecraftKey(name)).orElse(null);
		final BlockPosition pos = new BlockPosition(x, y, z);
		
		if(block == null)
			return false;
		
		nmsWorld.getChunkAtWorldCoords(pos).setType(pos, block.getBlockData(), false);
		return true;
	}
	
	/**
	 * Needs a bed block, or the cast to CraftBed fails; sets facing and head or foot part and
	 * writes the data with physics off.
	 */
	@Override
	public void setBedOrientation(final org.bukkit.block.Block bukkitBlock,
			final BlockFace orientation,
			final boolean isHead){
		final CraftBlock block = (CraftBlock) bukkitBlock;
		final CraftBed bedData = (CraftBed) block.getBlockData();
		
		bedData.setFacing(orientation);
		bedData.setPart(isHead
				? Bed.Part.HEAD
				: Bed.Part.FOOT);
		
		block.setBlockData(bedData, false);
	}
	
	@Override
	public BlockFace getBedFacing(final org.bukkit.block.Block block){
		return ((CraftBed) ((CraftBlock) block).getBlockData()).getFacing();
	}
	
	/**
	 * The key is lowercased first; an unknown item key returns null instead of the original stack.
	 */
	@Override
	public @Nullable ItemStack setItemType(final ItemStack item, final String typeKey){
		final net.minecraft.server.v1_16_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		final MinecraftKey key = new MinecraftKey(typeKey.toLowerCase());
		final Item type = IRegistry.ITEM.getOptional(key).orElse(null);
		
		if(type == null)
			return null;
		else{
			nmsStack.setItem(type);
			return CraftItemStack.asBukkitCopy(nmsStack);
		}
	}
	
	@Override
	public String getItemKey(final ItemStack item){
		final net.minecraft.server.v1_16_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		return IRegistry.ITEM.getKey(nmsStack.getItem()).getKey();
	}
	
	@Override
	public String getPlayerLocale(final Player player){
		return ((CraftPlayer) player).getLocale();
	}
	
	/**
	 * Builds a sit goal whose a always returns false and replaces every PathfinderGoalSit in the
	 * entity's goal set with it, keeping each entry's h value.
	 */
	@Override
	public void makePetSit(final Entity entity){
		final EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		final PathfinderGoalSit goalSit = new PathfinderGoalSit(nmsEntity){
			@Override
			public boolean a(){
				return false;
			}
		};
		
		try{
			final PathfinderGoalSelector goalSelector = nmsEntity.goalSelector;
			// Goals are held in the private set "d" of the selector, read by reflection.
			final Set<PathfinderGoalWrapped> set = (Set<PathfinderGoalWrapped>) ReflectionUtil.getField(PathfinderGoalSelector.class, "d").get(goalSelector);
			final Iterator<PathfinderGoalWrapped> iter = set.iterator();
			final List<PathfinderGoalWrapped> newSet = new ArrayList<>();
			
			while(iter.hasNext()){
				final PathfinderGoalWrapped entry = iter.next();
				
				// Matches are removed through the iterator and their replacements collected in a
				// separate list; adding to the set during the loop would break the running
				// iteration.
				if(entry.j() instanceof PathfinderGoalSit){
					iter.remove();
					newSet.add(new PathfinderGoalWrapped(entry.h(), goalSit));
				}
			}
			
			set.addAll(newSet);
		}catch(final Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * A profile with no properties gives empty byte arrays. Otherwise the first property of any
	 * key is used, with its value and signature turned into bytes in the platform's default
	 * charset.
	 */
	@Override
	public SkinData loadPlayerSkin(final File file, final Player player){
		final GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();
		
		if(profile.getProperties().size() == 0) // if player has no skin
			return new SkinData(file,
					profile.getId(),
					new byte[0],
					new byte[0]);
				
		final Property prop = profile.getProperties().values().iterator().next();
		
		return new SkinData(file,
				profile.getId(),
				prop.getValue().getBytes(),
				prop.getSignature().getBytes());
	}
	
	@Override
	@Deprecated
	public void unsupportedEntityMetadata(final Entity entity, final int index, final Object obj){
		throw new RuntimeException("Unsupported");
	}
	
	/**
	 * Converts every player returned by a for the chunk position into Bukkit players; errors print
	 * and return null.
	 */
	@Override
	public @Nullable List<Player> getPlayersInChunk(final org.bukkit.World world, final int x, final int z){
		try{
			final PlayerChunkMap entryServer = ((CraftWorld) world).getHandle().getChunkProvider().playerChunkMap;
			final ChunkCoordIntPair pos = new ChunkCoordIntPair(x, z);
			final List<Player> list = new ArrayList<>();
			
			entryServer.a(pos, false).forEach(p -> list.add((Player) p.getBukkitEntity()));
			
			return list;
		}catch(final Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies each attribute's name, base value and modifiers. The int from the operation's a is
	 * used as an index into AttributeData.Modifier.Operation.values(), so both enums must list
	 * operations in the same order.
	 */
	@Override
	public List<AttributeData> getAttributeSnapshots(final Player player){
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		final Collection<AttributeModifiable> modifiables = entity.getAttributeMap().getAttributes();
		final List<AttributeData> result = new ArrayList<>(modifiables.size());

		for(final AttributeModifiable modifiable:modifiables){
			final String name = modifiable.getAttribute().getName();
			final double baseValue = modifiable.getBaseValue();
			final Collection<AttributeModifier> modifiers = modifiable.getModifiers();
			final List<AttributeData.Modifier> modifiers2 = new ArrayList<>(modifiers.size());

			for(final AttributeModifier modifier:modifiers){
				final UUID id = modifier.getUniqueId();
				final String name1 = modifier.getName();
				final double amount = modifier.getAmount();
				final int operation = modifier.getOperation().a();

				modifiers2.add(new AttributeData.Modifier(id, name1, amount, AttributeData.Modifier.Operation.values()[operation]));
			}

			result.add(new AttributeData(name, baseValue, modifiers2));
		}

		return result;
	}

	/**
	 * Attributes are matched by name against the registry, and names with no match, or with no
	 * instance on the player, are skipped. For each match the base value is set, all current
	 * modifiers removed and the snapshot's modifiers added, so the result mirrors the snapshot.
	 */
	@Override
	public void setAttributeSnapshots(final Player player, final List<AttributeData> snapshots){
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		final AttributeMapBase attributeMap0 = entity.getAttributeMap();

		try{
			for(final AttributeData snapshot:snapshots){
				final Optional<AttributeBase> optional = IRegistry.ATTRIBUTE.g().filter(
						attributeBase -> attributeBase.getName().equals(snapshot.getName())).findAny();

				if(!optional.isPresent())
					continue;

				final AttributeModifiable attributeModifiable = attributeMap0.a(optional.get());

				if(attributeModifiable == null)
					continue;

				attributeModifiable.setValue(snapshot.getBaseValue());

				for(final AttributeModifier modifier:attributeModifiable.getModifiers()){
					attributeModifiable.removeModifier(modifier);
				}

				for(final AttributeData.Modifier modifier:snapshot.getModifiers()){
					attributeModifiable.addModifier(new AttributeModifier(
							modifier.getId(),
							modifier.getName(),
							modifier.getAmount(),
							AttributeModifier.Operation.a(modifier.getOperation().ordinal())));
				}
			}
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Saves the whole stack, item id and count included, so createItemStack can rebuild it from
	 * the result.
	 */
	@Override
	public CompoundFlag getItemFlags(final ItemStack item){
		final net.minecraft.server.v1_16_R3.ItemStack nmsItemStack = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound nbt = nmsItemStack.save(new NBTTagCompound());

		return (CompoundFlag) nbtToValue(nbt);
	}

	/**
	 * Expects a compound in the layout getItemFlags produces; the flags are turned into NBT and
	 * passed to ItemStack.a.
	 */
	@Override
	public ItemStack createItemStack(final CompoundFlag flags){
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_16_R3.ItemStack.a(
				(NBTTagCompound) valueToNbt(flags)));
	}

	/**
	 * Passes an empty compound to abilities.a and returns the "abilities" entry of the result.
	 */
	@Override
	public CompoundFlag getAbilities(final Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();

		nmsPlayer.abilities.a(nbt);
		return ((CompoundFlag) nbtToValue(nbt)).getEntry("abilities")
				.getValueAs(CompoundFlag.class);
	}

	/**
	 * Wraps the data under "abilities", the layout getAbilities reads, before passing it to b;
	 * updateAbilities then sends the new abilities to the client.
	 */
	@Override
	public void setAbilities(final Player player, final CompoundFlag data){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();

		nbt.set("abilities", valueToNbt(data));
		nmsPlayer.abilities.b(nbt);
		nmsPlayer.updateAbilities();
	}

	/**
	 * getRegionFileCache returns null when its reflection fails, which makes this call throw
	 * NullPointerException.
	 */
	@Override
	public void clearChunkCache(final org.bukkit.World world){
		getRegionFileCache(((CraftWorld) world).getHandle()).cache.clear();
	}

	@Override
	public String getDeathMessage(final Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

		return nmsPlayer.combatTracker.getDeathMessage()
				.getString();
	}

	/**
	 * Moves the player 1000 blocks along x and z and back, calling movePlayer after each step,
	 * e.g. from x = 10 to 1010, chunk 0 to chunk 63, so the chunk map treats the chunks around the
	 * player as left and entered again.
	 */
	@Override
	public void refreshPlayerChunks(final Player player){
		final WorldServer world = ((CraftPlayer) player).getHandle().getWorldServer();
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final double x = nmsPlayer.locX();
		final double y = nmsPlayer.locY();
		final double z = nmsPlayer.locZ();

		nmsPlayer.setPositionRaw(x + 1000, y, z + 1000);
		world.getChunkProvider().playerChunkMap.movePlayer(nmsPlayer);

		nmsPlayer.setPositionRaw(x, y, z);
		world.getChunkProvider().playerChunkMap.movePlayer(nmsPlayer);
	}

	@Override
	public BlockData getBlockData5(final org.bukkit.block.Block block){
		return ((CraftBlock) block).getBlockData();
	}

	/**
	 * The chunk map's IOWorker is in private field "a" of IChunkLoader, and the cache in its
	 * private field "e"; both are read by reflection, and any failure gives null.
	 */
	private RegionFileCache getRegionFileCache(final WorldServer world){
		try{
			final Object ioWorker = ReflectionUtil.getField(IChunkLoader.class, "a")
					.get(world.getChunkProvider().playerChunkMap);

			return (RegionFileCache) ReflectionUtil.getField(IOWorker.class, "e").get(ioWorker);
		}catch(final Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Converts a modern material to its legacy form, attaches the data byte and converts back, so
	 * a legacy material-and-data pair resolves to its flattened material.
	 */
	@Override
	public Material fromLegacyMaterial(final Material mat, final byte data){
		final CraftMagicNumbers magic = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;

		return magic.fromLegacy(
				new MaterialData(magic.toLegacy(mat), data));
	}

	/**
	 * Walks section indexes 0 to 14, skips those equal to Chunk.a and passes the position of each
	 * other section to the light engine's a.
	 */
	@Override
	public void relightChunk(final org.bukkit.World world, final int chunkX, final int chunkZ){
		final Chunk nmsChunk = ((CraftWorld) world).getHandle().getChunkAt(chunkX, chunkZ);

		for(int i=0; i<15; i++){
			if(nmsChunk.getSections()[i] == Chunk.a) // section empty
				continue;

			((CraftWorld) world).getHandle().getChunkProvider().getLightEngine()
				.a(SectionPosition.a(new ChunkCoordIntPair(chunkX, chunkZ), i), false);
		}
	}

	/**
	 * Sends an unload packet for every loaded chunk in a square of view distance around the
	 * player's chunk, e.g. a distance of 10 covers 21 × 21 = 441 chunks.
	 */
	@Override
	public void resendChunks(final Player player){
		final WorldServer world = ((CraftWorld) player.getWorld()).getHandle();
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final int playerViewDist = world.spigotConfig.viewDistance;
		final PlayerChunkMap chunkManager = world.getChunkProvider().playerChunkMap;
		final int centerChunkX = player.getLocation().getBlockX() >> 4;
		final int centerChunkZ = player.getLocation().getBlockZ() >> 4;

		for(int x=-playerViewDist; x<=playerViewDist; x++){
			for(int z=-playerViewDist; z<=playerViewDist; z++){
				final ChunkCoordIntPair chunkCoords = new ChunkCoordIntPair(x+centerChunkX, z+centerChunkZ);
				PlayerChunk chunkHolder = null;

				try{
					// getVisibleChunk is not public, so it is looked up and invoked reflectively
					// for each coordinate; a failure leaves the holder null and that chunk is
					// skipped.
					final Method m = PlayerChunkMap.class.getDeclaredMethod("getVisibleChunk", long.class);
					
					m.setAccessible(true);
					
					chunkHolder = (PlayerChunk) m.invoke(chunkManager, chunkCoords.pair());
				}catch(final Exception e){
					e.printStackTrace();
				}

				if(chunkHolder != null)
					nmsPlayer.playerConnection.sendPacket(
							new PacketPlayOutUnloadChunk(chunkCoords.x, chunkCoords.z)); // unsee chunk
			}
		}
	}

	/**
	 * Does nothing when there is no tile entity or it is not an ender chest; otherwise calls d on
	 * it. closeEnderChest calls f the same way.
	 */
	@Override
	public void openEnderChest(final org.bukkit.World world, final int x, final int y, final int z){
		final TileEntity nmsTile = ((CraftWorld) world).getHandle()
				.getTileEntity(new BlockPosition(x, y, z));

		if(nmsTile == null)
			return;

		if(nmsTile instanceof TileEntityEnderChest){
			((TileEntityEnderChest) nmsTile).d();
		}
	}

	@Override
	public void closeEnderChest(final org.bukkit.World world, final int x, final int y, final int z){
		final TileEntity nmsTile = ((CraftWorld) world).getHandle()
				.getTileEntity(new BlockPosition(x, y, z));

		if(nmsTile == null)
			return;

		if(nmsTile instanceof TileEntityEnderChest){
			((TileEntityEnderChest) nmsTile).f();
		}
	}

	@Override
	public void setBlockData5(final org.bukkit.block.Block block, final BlockData blockData, final boolean updateAndNotify) {
		((CraftBlock) block).setBlockData(blockData, updateAndNotify);
	}
	
	/**
	 * A string Bukkit cannot parse gives null instead of an exception.
	 */
	@Override
	public BlockData parseBlockData(final String data) {
		try{
			return ((CraftServer) Bukkit.getServer()).createBlockData(data);
		}catch(final IllegalArgumentException e){
			return null;
		}
	}

	@Override
	public BlockData createBlockData(final Material type) {
		return ((CraftServer) Bukkit.getServer()).createBlockData(type);
	}

	@Override
	public BlockData createBlockDataFromState(final Material type, final String state){
		return ((CraftServer) Bukkit.getServer()).createBlockData(type, state);
	}

	/**
	 * Returns the full registry key as a string, unlike getBlockKey, which returns only its path.
	 */
	@Override
	public String getBlockDataKey(final BlockData blockData){
		return IRegistry.BLOCK.getKey(((CraftBlockData) blockData).getState().getBlock())
				.toString();
	}

	/**
	 * The data watcher key is read from the static field "bi" of EntityHuman, and the byte 127 is
	 * written under it; the argument must be an EntityHuman.
	 */
	@Override
	public void showAllSkinLayers(final Object nmsPlayerObj){
		try{
			final DataWatcherObject<Byte> dataObject =
					(DataWatcherObject<Byte>) ReflectionUtil.getField(EntityHuman.class, "bi").get(null);

			((EntityHuman) nmsPlayerObj).getDataWatcher().set(dataObject, (byte) 127);
		}catch(final IllegalArgumentException|IllegalAccessException e){
			e.printStackTrace();
		}
	}

	/**
	 * The air item yields null instead of a material.
	 */
	@Override
	public Material getMaterialById(final int id){
		final Item nmsItem = Item.getById(id);

		if(nmsItem instanceof ItemAir)
			return null;

		return CraftMagicNumbers.getMaterial(nmsItem);
	}

	/**
	 * Each slot is mapped by its nmsSlotName through EnumItemSlot.valueOf, which throws
	 * IllegalArgumentException for a name with no matching constant.
	 */
	@Override
	public Object createEquipmentPacket(final int entityId, final Map<HologramEquipment.HologramSlot, ItemStack> items){
		final List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack>> nmsItems = new ArrayList<>(items.size());

		items.entrySet().forEach(entry ->
				nmsItems.add(new Pair<>(
						EnumItemSlot.valueOf(entry.getKey().nmsSlotName),
						CraftItemStack.asNMSCopy(entry.getValue()))));

		return new PacketPlayOutEntityEquipment(entityId, nmsItems);
	}

	/**
	 * The map read by reflection is the meta's own unhandled-tags map, so writing to it changes
	 * the meta directly. All plugin keys share one compound under getCustomFlagKey(), created on
	 * first use.
	 */
	@Override
	public void setCustomFlag(final ItemMeta itemMeta, final String pluginKey, final Value<?> value) {
		try{
			final Map<String, NBTBase> flagMap = getFlagNbtMap(itemMeta);
			final NBTBase nbt = flagMap.computeIfAbsent(getCustomFlagKey(), s -> new NBTTagCompound());
			final NBTTagCompound compound = (NBTTagCompound) nbt;

			compound.set(pluginKey, valueToNbt(value));
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the shared compound is missing, when it has no entry for the plugin key,
	 * or on any error.
	 */
	@Override
	public Value<?> getCustomFlag(final ItemMeta itemMeta, final String pluginKey) {
		try{
			final Map<String, NBTBase> flagMap = getFlagNbtMap(itemMeta);
			final NBTTagCompound data = (NBTTagCompound) flagMap.get(getCustomFlagKey());

			if(data == null)
				return null;

			final NBTBase nbt = data.get(pluginKey);

			if(nbt == null)
				return null;

			return nbtToValue(nbt);
		}catch(final Exception e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The map is taken from the meta through NMSClass.unhandledTagsField, so later changes to it
	 * show up in the meta.
	 */
	private Map<String, NBTBase> getFlagNbtMap(final ItemMeta itemMeta) throws Exception {
		return (Map<String, NBTBase>) NMSClass.unhandledTagsField.get(itemMeta);
	}

	@Override
	public void collectEntity(final Entity entity, final Entity collectedEntity, final int amount) {
		((EntityLiving) ((CraftEntity) entity).getHandle()).receive(
				((CraftEntity) collectedEntity).getHandle(), amount);
	}

	/**
	 * y is a section index, not a block height. A missing section counts as empty; otherwise the
	 * section's c decides.
	 */
	@Override
	public boolean isSectionEmpty(final org.bukkit.World world, final int chunkX, final int chunkZ, final int y) {
		WorldServer worldServer = ((CraftWorld) world).getHandle();
		Chunk chunk = worldServer.getChunkAt(chunkX, chunkZ);
		ChunkSection section = chunk.getSections()[y];
		
		return section != null ? section.c() : true;
	}
	
	/**
	 * The parsed compound replaces the whole tag instead of merging with it, and a parse error is
	 * rethrown as InvalidParameterException with the parser's message.
	 */
	@Override
	public ItemStack setItemNbt(final ItemStack item, final String json) {
		try {
			final net.minecraft.server.v1_16_R3.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
			final NBTTagCompound compound = MojangsonParser.parse(json);
			
			nmsItem.setTag(compound);
			
			return CraftItemStack.asCraftMirror(nmsItem);
		}catch(CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}
	
	/**
	 * Returns null when the copy or its tag is null; otherwise returns the tag in its toString
	 * form, which setItemNbt can parse again.
	 */
	@Override
	public String getItemNbt(final ItemStack item) {
		final net.minecraft.server.v1_16_R3.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		
		return nmsItem == null
				? null
				: nmsItem.getTag() == null
					? null
						: nmsItem.getTag().toString();
	}
	
	/**
	 * Each component is multiplied by 10 before being passed on, e.g. (0, 0.5, 1) becomes (0, 5,
	 * 10).
	 */
	@Override
	public void setFireballDirection(final Entity fireball, final Vector vector) {
		((CraftFireball) fireball).getHandle().setDirection(
				vector.getX() * 10,
				vector.getY() * 10,
				vector.getZ() * 10);
	}
	
	/**
	 * Returns the first "textures" property's value and signature as a two-element array, or null
	 * when the profile has none.
	 */
	@Override
	public @Nullable String[] getSkinTextures(final Player player) {
		final Optional<Property> textures = ((CraftPlayer) player).getHandle().getProfile()
				.getProperties()
				.get("textures")
				.stream()
				.findFirst();
		
		if(!textures.isPresent())
			return null;
		
        return new String[] {textures.get().getValue(),
                textures.get().getSignature()};
    }
	
	/**
	 * Hands the ticket to CraftWorld's plugin chunk tickets and returns its result;
	 * removeChunkTicket mirrors this.
	 */
	@Override
	public boolean addChunkTicket(final org.bukkit.World world, final int chunkX, final int chunkZ, final Plugin plugin) {
		return ((CraftWorld) world).addPluginChunkTicket(chunkX, chunkZ, plugin);
	}
	
	@Override
	public boolean removeChunkTicket(final org.bukkit.World world, final int chunkX, final int chunkZ, final Plugin plugin) {
		return ((CraftWorld) world).removePluginChunkTicket(chunkX, chunkZ, plugin);
	}
}
