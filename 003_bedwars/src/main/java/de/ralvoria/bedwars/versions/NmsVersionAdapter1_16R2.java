/*
 * Translates the plugin's version-neutral NmsAdapter calls into calls on the v1_16_R2 server
 * internals. Almost every method casts a Bukkit object to its CraftBukkit class, takes the
 * server-side handle, and either calls it directly or reaches private fields and methods through
 * reflection. The class keeps no state of its own, so its methods may be called in any order. What
 * they share is the pair nbtToValue and valueToNbt, which turn NBT tags into the plugin's
 * Value/Flag tree and back. That pair carries entity state, block captures, item state, player
 * abilities and custom item-meta tags. Most reflective steps catch their exceptions and print the
 * stack trace, so the action is left undone rather than thrown to the caller.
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
import de.ralvoria.bedwars.holographic.HologramSlot;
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

import net.minecraft.server.v1_16_R2.AttributeBase;
import net.minecraft.server.v1_16_R2.AttributeMapBase;
import net.minecraft.server.v1_16_R2.AttributeModifiable;
import net.minecraft.server.v1_16_R2.AttributeModifier;
import net.minecraft.server.v1_16_R2.Block;
import net.minecraft.server.v1_16_R2.BlockPosition;
import net.minecraft.server.v1_16_R2.BlockStateList;
import net.minecraft.server.v1_16_R2.ChatComponentText;
import net.minecraft.server.v1_16_R2.ChatMessage;
import net.minecraft.server.v1_16_R2.ChatMessageType;
import net.minecraft.server.v1_16_R2.Chunk;
import net.minecraft.server.v1_16_R2.ChunkCoordIntPair;
import net.minecraft.server.v1_16_R2.ChunkMapDistance;
import net.minecraft.server.v1_16_R2.ChunkProviderServer;
import net.minecraft.server.v1_16_R2.ChunkSection;
import net.minecraft.server.v1_16_R2.ContainerAccess;
import net.minecraft.server.v1_16_R2.ContainerAnvil;
import net.minecraft.server.v1_16_R2.ContainerAnvilAbstract;
import net.minecraft.server.v1_16_R2.ContainerMerchant;
import net.minecraft.server.v1_16_R2.Containers;
import net.minecraft.server.v1_16_R2.DamageSource;
import net.minecraft.server.v1_16_R2.DataWatcherObject;
import net.minecraft.server.v1_16_R2.DedicatedServer;
import net.minecraft.server.v1_16_R2.EntityHuman;
import net.minecraft.server.v1_16_R2.EntityInsentient;
import net.minecraft.server.v1_16_R2.EntityLiving;
import net.minecraft.server.v1_16_R2.EntityPlayer;
import net.minecraft.server.v1_16_R2.EntityTameableAnimal;
import net.minecraft.server.v1_16_R2.EntityTypes;
import net.minecraft.server.v1_16_R2.EnumGamemode;
import net.minecraft.server.v1_16_R2.EnumItemSlot;
import net.minecraft.server.v1_16_R2.GenericAttributes;
import net.minecraft.server.v1_16_R2.IBlockData;
import net.minecraft.server.v1_16_R2.IBlockState;
import net.minecraft.server.v1_16_R2.IChatBaseComponent;
import net.minecraft.server.v1_16_R2.IChatMutableComponent;
import net.minecraft.server.v1_16_R2.IChunkLoader;
import net.minecraft.server.v1_16_R2.IMerchant;
import net.minecraft.server.v1_16_R2.IOWorker;
import net.minecraft.server.v1_16_R2.IRegistry;
import net.minecraft.server.v1_16_R2.InventoryMerchant;
import net.minecraft.server.v1_16_R2.Item;
import net.minecraft.server.v1_16_R2.ItemAir;
import net.minecraft.server.v1_16_R2.MerchantRecipe;
import net.minecraft.server.v1_16_R2.MerchantRecipeList;
import net.minecraft.server.v1_16_R2.MinecraftKey;
import net.minecraft.server.v1_16_R2.MinecraftServer;
import net.minecraft.server.v1_16_R2.MojangsonParser;
import net.minecraft.server.v1_16_R2.NBTBase;
import net.minecraft.server.v1_16_R2.NBTTagByte;
import net.minecraft.server.v1_16_R2.NBTTagByteArray;
import net.minecraft.server.v1_16_R2.NBTTagCompound;
import net.minecraft.server.v1_16_R2.NBTTagDouble;
import net.minecraft.server.v1_16_R2.NBTTagFloat;
import net.minecraft.server.v1_16_R2.NBTTagInt;
import net.minecraft.server.v1_16_R2.NBTTagIntArray;
import net.minecraft.server.v1_16_R2.NBTTagList;
import net.minecraft.server.v1_16_R2.NBTTagLong;
import net.minecraft.server.v1_16_R2.NBTTagLongArray;
import net.minecraft.server.v1_16_R2.NBTTagShort;
import net.minecraft.server.v1_16_R2.NBTTagString;
import net.minecraft.server.v1_16_R2.NavigationAbstract;
import net.minecraft.server.v1_16_R2.Packet;
import net.minecraft.server.v1_16_R2.PacketPlayInClientCommand;
import net.minecraft.server.v1_16_R2.PacketPlayOutChat;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R2.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_16_R2.PacketPlayOutMapChunk;
import net.minecraft.server.v1_16_R2.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_16_R2.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_16_R2.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_16_R2.PacketPlayOutTitle;
import net.minecraft.server.v1_16_R2.PacketPlayOutUnloadChunk;
import net.minecraft.server.v1_16_R2.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_16_R2.PathfinderGoalSelector;
import net.minecraft.server.v1_16_R2.PathfinderGoalSit;
import net.minecraft.server.v1_16_R2.PathfinderGoalWrapped;
import net.minecraft.server.v1_16_R2.PlayerChunk;
import net.minecraft.server.v1_16_R2.PlayerChunkMap;
import net.minecraft.server.v1_16_R2.PropertyManager;
import net.minecraft.server.v1_16_R2.RegionFileCache;
import net.minecraft.server.v1_16_R2.ScoreboardTeam;
import net.minecraft.server.v1_16_R2.SectionPosition;
import net.minecraft.server.v1_16_R2.SoundEffect;
import net.minecraft.server.v1_16_R2.SoundEffects;
import net.minecraft.server.v1_16_R2.TileEntity;
import net.minecraft.server.v1_16_R2.TileEntityEnderChest;
import net.minecraft.server.v1_16_R2.TileEntitySkull;
import net.minecraft.server.v1_16_R2.World;
import net.minecraft.server.v1_16_R2.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import org.bukkit.craftbukkit.v1_16_R2.CraftChunk;
import org.bukkit.craftbukkit.v1_16_R2.CraftServer;
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R2.block.CraftBlock;
import org.bukkit.craftbukkit.v1_16_R2.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_16_R2.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_16_R2.inventory.CraftMerchant;
import org.bukkit.craftbukkit.v1_16_R2.util.CraftMagicNumbers;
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
 * Adapter for the v1_16_R2 server build. Every override relies on the Bukkit objects it receives
 * being the CraftBukkit implementations (CraftPlayer, CraftEntity, CraftWorld and so on); any
 * other implementation fails the casts with a ClassCastException.
 */
public class NmsVersionAdapter1_16R2 extends NmsAdapter {
	
	public void setNbtFlag(Entity entity, String flag, boolean value){
		final net.minecraft.server.v1_16_R2.Entity nmsEntity = ((CraftEntity)entity).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();
		
		// The empty compound goes through the entity's a_ method before the single key is written,
		// and the same compound is then passed to load. Whatever a_ puts into it is therefore
		// loaded back together with the flag, which is stored as int 1 for true and 0 for false.
		nmsEntity.a_(nbt);
		nbt.setInt(flag, value ? 1 : 0);
		nmsEntity.load(nbt);
	}
	
	/**
	 * Hands a PERFORM_RESPAWN client command packet to the player's connection through its a
	 * method. Nothing is sent to the client here.
	 */
	@Override
	public void respawnPlayer(Player player){
		((CraftPlayer)player).getHandle().playerConnection.a(new PacketPlayInClientCommand(
				PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}
	
	/**
	 * Works only for entities whose handle is an EntityInsentient; other entities fail the cast.
	 * The int range is written straight in as the attribute value.
	 */
	@Override
	public void setFollowRange(Entity entity, int followRange){
		((EntityInsentient)((CraftEntity)entity).getHandle())
		.getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(followRange);
	}
	
	/**
	 * Same cast rule as setFollowRange: the speed replaces the attribute's value, so modifiers on
	 * that attribute still apply on top of it.
	 */
	@Override
	public void setMovementSpeed(Entity entity, double movementSpeed){
		((EntityInsentient)((CraftEntity)entity).getHandle())
			.getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(movementSpeed);
	}
	
	@Override
	public void navigateTo(Entity entity, Location location){
		// A null location calls the navigation's o method. Any other location calls a with the
		// block-independent double coordinates and a fixed speed argument of 1.
		final NavigationAbstract navigation = ((EntityInsentient)((CraftEntity)entity).getHandle()).getNavigation();
		
		if(location == null)
			navigation.o();
		else
			navigation.a(location.getX(), location.getY(), location.getZ(), 1d); // destination, speed
	}
	
	@Override
	public ItemStack setEnchantGlow(ItemStack itemstack, boolean value){
		// Cloning first keeps the caller's stack unchanged; the method returns the edited copy.
		itemstack = itemstack.clone();
		
		final ItemMeta meta = itemstack.getItemMeta();
		
		if(value){
			// Level 1 of DURABILITY is added with the level restriction ignored, and HIDE_ENCHANTS
			// keeps the enchantment line out of the tooltip, so only the glint shows.
			meta.addEnchant(Enchantment.DURABILITY, 1, true);
			meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
		}else{
			// The removal is not limited to the glow: an Unbreaking enchantment the item really
			// had is stripped as well, and so is a HIDE_ENCHANTS flag set elsewhere.
			meta.removeEnchant(Enchantment.DURABILITY);
			meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
		}
		
		itemstack.setItemMeta(meta);
		
		return itemstack;
	}
	
	@Override
	public ItemStack removeAttributes(ItemStack itemstack){
		// A null stack is returned as null rather than throwing.
		if(itemstack == null)
			return itemstack;
		
		// The NMS copy is taken from a clone, so the argument stays unchanged. When the copy has
		// no tag, a fresh compound is attached first so the list can be written into it.
		final net.minecraft.server.v1_16_R2.ItemStack nmsItemstack = CraftItemStack.asNMSCopy(itemstack.clone());
		final NBTTagCompound compound;
		
		if(!nmsItemstack.hasTag()){
			compound = new NBTTagCompound();
			nmsItemstack.setTag(compound);
		}else{
			compound = nmsItemstack.getTag();
		}
		
		// An explicit empty AttributeModifiers list replaces any list already on the item, so no
		// attribute modifiers are listed in the tag afterwards.
		compound.set("AttributeModifiers", new NBTTagList());
		nmsItemstack.setTag(compound);
		
		// asCraftMirror wraps the edited NMS copy, so the returned stack is a new object backed by
		// that copy.
		return CraftItemStack.asCraftMirror(nmsItemstack);
	}
	
	@Override
	public ItemStack setSpawnEggType(ItemStack egg, EntityType type){
		final net.minecraft.server.v1_16_R2.ItemStack stack = CraftItemStack.asNMSCopy(egg);
		// The item key is built from the enum name, for example EntityType.ZOMBIE gives
		// "zombie_spawn_egg". Only the item is swapped on the NMS copy, so the egg's other tag
		// data is kept.
		Item item = IRegistry.ITEM.getOptional(new MinecraftKey(type.name().toLowerCase() + "_spawn_egg")).orElse(null);
		
		// Entity types without a matching egg item fall back to the sheep egg instead of returning
		// null.
		if(item == null)
			item = IRegistry.ITEM.get(new MinecraftKey("sheep_spawn_egg"));
		
		stack.setItem(item);
		
		return CraftItemStack.asBukkitCopy(stack);
	}
	
	@Override
	public EntityType getSpawnEggType(ItemStack item){
		final net.minecraft.server.v1_16_R2.ItemStack stack = CraftItemStack.asNMSCopy(item);
		
		// The reverse of setSpawnEggType: "zombie_spawn_egg" becomes "zombie" before the
		// EntityUtil lookup. A non-egg item such as "stone" passes through unchanged as "stone".
		return EntityUtil.entityTypeFromName(IRegistry.ITEM.getKey(stack.getItem()).getKey().replace("_spawn_egg", ""));
	}
	
	@Override
	public void setPlayerTime(Player player, long time){
		// The packet is built with the player's current player time as the first argument, the
		// requested time as the second, and false as the boolean, and it is sent only to this
		// player.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);
		
		((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public void sendGameState(Player player, int state, float value){
		try{
			// Reads the static Int2ObjectMap held in field a of the nested class
			// PacketPlayOutGameStateChange.a. That map supplies the packet's first argument for a
			// given int state.
			final Field field = PacketPlayOutGameStateChange.a.class.getDeclaredField("a");
			field.setAccessible(true);
			
			final Int2ObjectMap<PacketPlayOutGameStateChange.a> map = (Int2ObjectMap<PacketPlayOutGameStateChange.a>)field.get(null);
			final PacketPlayOutGameStateChange.a reason = map.get(state);
			
			// A state that has no entry in the map sends nothing and reports nothing. Reflection
			// errors are only printed.
			if(reason != null){
				final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(reason, value);
				
				((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void createTeam(List<Player> players, List<Player> toSend, ChatColor color){
		// Removing the team first, for the same receivers, lets this method be called again for a
		// color whose team the clients already know.
		removeTeam(toSend, color);
		
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		// Fills the private fields of the team packet by name: a gets the team name derived from
		// the color, c gets a text component of the color code, h gets the member names, and i
		// gets 0. removeTeam sends the same name with i set to 1.
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, 
				getTeamName(color));
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "c"), packet, 
				new ChatComponentText(color.toString()));
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "h"), packet, 
				ChatUtil.toList(EntityUtil.getNames(players)));
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);
		
		// One packet object is built and sent to every receiver; the players listed as members
		// need not be among the receivers.
		for(Player player:toSend)
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public void removeTeam(List<Player> players, ChatColor color){
		// Only the team name and the field i are set, so the packet carries no members or text,
		// just the name to drop.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet,
				getTeamName(color));
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);
		
		for(Player player:players)
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public void damageEntityByPlayer(Entity entity, Player attacker, float damage){
		((CraftEntity)entity).getHandle().damageEntity(DamageSource.playerAttack(
				((CraftPlayer)attacker).getHandle()), damage);
	}
	
	@Override
	public void damageEntity3(Entity entity, float damage){
		((CraftEntity)entity).getHandle().damageEntity(DamageSource.STUCK, damage);
	}
	
	@Override
	public Collection<? extends Player> getOnlinePlayers(){
		return Bukkit.getOnlinePlayers();
	}
	
	@Override
	public void setBlockFast(Location location, Material material, byte data){
		try{
			// Writes the block straight into the chunk's section array, bypassing the world's
			// normal set-block path. Nothing here sends a packet, so clients do not see the change
			// until a chunk packet such as the one from sendChunk reaches them. Any failure is
			// caught and printed.
			final WorldServer worldServer = ((CraftWorld)location.getWorld()).getHandle();
			final int x = location.getBlockX();
			final int y = location.getBlockY();
			final int z = location.getBlockZ();
			// Arithmetic shifts floor toward negative infinity, so x = -17 gives chunkX = -2. The
			// mask gives the local coordinate: -17 & 0xF is 15.
			final int chunkX = x >> 4;
			final int chunkZ = z >> 4;
			// The block state is taken from material.createBlockData, called through reflection,
			// so the data byte has no part in choosing it.
			final Block block = ((CraftBlockData)Material.class.getMethod("createBlockData").invoke(material)).getState().getBlock();
			final BlockPosition pos = new BlockPosition(x, y, z);
			final Chunk chunk = worldServer.getChunkAt(chunkX, chunkZ);
			final ChunkSection[] sections = chunk.getSections();
			
			// Section index is y >> 4, for example y = 70 falls in section 4 at local y 6.
			ChunkSection section = sections[y >> 4];
			
			// An empty section slot is null, so a new section is created at base height (y >> 4)
			// << 4, which is 64 for y = 70, and stored back into the array before use.
			if(section == null)
				sections[y >> 4] = section = new ChunkSection(y >> 4 << 4);
			
			section.setType(x & 0xF, y & 0xF, z & 0xF, block.getBlockData(), false);
			// The tile entity at the position is removed after the write, so a block placed over a
			// chest or sign does not keep the old tile entity.
			chunk.removeTileEntity(pos);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void sendChunk(org.bukkit.Chunk chunk, Player... players){
		final Chunk nmsChunk = ((CraftChunk)chunk).getHandle();
		// A single map-chunk packet is built from the current chunk contents, with 65535 as its
		// second argument, and reused for every listed player.
		final PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(nmsChunk, 65535);
		
		for(Player player:players)
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public void clearChunkTickets(org.bukkit.World world){
		final WorldServer worldServer = ((CraftWorld)world).getHandle();
		final PlayerChunkMap manager = worldServer.getChunkProvider().playerChunkMap;
		
		// First marks every loaded chunk known to the player chunk map so it must not be saved.
		// Entries whose getChunk is null are skipped.
		for(PlayerChunk chunk:manager.visibleChunks.values()){
				if(chunk.getChunk() == null)
					continue;
				
				chunk.getChunk().mustNotSave = true;
			}
		
		try{
			// The unload queue's concrete type is not fixed here, so its one-argument addAll is
			// found by name among the public methods and invoked with every visible chunk key.
			for(Method method:manager.unloadQueue.getClass().getMethods()){
				if(method.getName().equals("addAll") && method.getParameterCount() == 1){
					method.invoke(manager.unloadQueue, manager.visibleChunks.keySet());
					break;
				}
			}
			
			// The private chunkMapDistance field of the chunk provider is read so that all of its
			// tickets can be cleared.
			final ChunkMapDistance chunkMapDistance = (ChunkMapDistance)ReflectionUtil.getField(ChunkProviderServer.class, "chunkMapDistance")
				.get(worldServer.getChunkProvider());
			
			chunkMapDistance.tickets.clear();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void setGameMode(Player player, int gameMode){
		// Delegates to sendGameState with state 3, using the game mode number as the float value.
		// Only this client is told; the server-side mode is not changed.
		sendGameState(player, 3, gameMode);
	}
	
	@Override
	public void updateGameMode(Player player, List<Player> toSend, int gameMode){
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		// The packet starts out carrying the player's real game mode.
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, nmsPlayer);
		
		try{
			// Reaches the packet's private entry list in field b. In each entry the first declared
			// field of type EnumGamemode is overwritten with the requested mode, so receivers see
			// that mode while the server keeps the real one.
			Field field = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			field.setAccessible(true);
			
			List<Object> list = (List<Object>)field.get(packet);
			
			for(Object o:list){
				for(Field f:o.getClass().getDeclaredFields()){
					if(f.getType() == EnumGamemode.class){
						f.setAccessible(true);
						f.set(o, EnumGamemode.getById(gameMode));
						break;
					}
				}
			}
		}catch(Exception e){
			// If reflection fails, the packet is still sent, now with the player's real game mode.
			e.printStackTrace();
		}
				
		for(Player send:toSend)
			((CraftPlayer)send).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void openTrade3(VillagerMerchant merchantObj, Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		final MerchantRecipeList recipes = new MerchantRecipeList();
		// The LinkedHashMap keeps the offers in their original order, so recipes built from its
		// key set appear in the same order as merchantObj.getOffers(). It also lets the callbacks
		// below map the selected recipe back to its Trade.
		final Map<MerchantRecipe, VillagerMerchant.Trade> trades = new LinkedHashMap<>();
		
		for(VillagerMerchant.Trade trade:merchantObj.getOffers()){
			// Both ingredient slots are read, so every trade must return an ingredients array of
			// at least two elements. Uses start at 0, experience is 0 and the price multiplier is
			// 1.
			final MerchantRecipe recipe = new MerchantRecipe(
					CraftItemStack.asNMSCopy(trade.getIngredients()[0]),
					CraftItemStack.asNMSCopy(trade.getIngredients()[1]),
					CraftItemStack.asNMSCopy(trade.getResult()),
					0, // uses
					trade.getMaxUses(),
					0, // villager experience
					1f); // price multiplier
			
			trades.put(recipe, trade);
		}
		
		recipes.addAll(trades.keySet());
		
		// An IMerchant that exists only for this trade window: it reports the given player as its
		// trading partner, its world as the player's world, and the captured recipe list as its
		// offers.
		final IMerchant merchant = new IMerchant(){
			
			// One CraftMerchant is made per anonymous merchant and returned by a_7.
			final CraftMerchant craftMerchant = new CraftMerchant(this);
			
			@Override
			public void a(EntityHuman entityHuman){
			}
			
			@Override
			public EntityHuman a(){
				return nmsPlayer;
			}
			
			@Override
			public MerchantRecipeList a_4(){
				return recipes;
			}
			
			// Runs the buy listener of the trade whose recipe is currently selected in the open
			// merchant inventory. Trades without a listener, or recipes not found in the map, are
			// ignored.
			@Override
			public void a(MerchantRecipe recipe){
				final InventoryMerchant inventory = getInventoryMerchant();
				
				final VillagerMerchant.Trade trade = trades.get(inventory.getRecipe());
				
				if(trade == null || trade.getBuyListener() == null)
					return;
				
				trade.getBuyListener().run();
			}
			
			@Override
			public void a(net.minecraft.server.v1_16_R2.ItemStack itemStack){
				// When slot 2 of the merchant inventory holds an item, it is overwritten with the
				// trade's actual result. The offer can therefore show one stack in the recipe
				// while handing out another.
				final InventoryMerchant inventory = getInventoryMerchant();
				
				if(inventory.getItem(2) == null)
					return;
				
				final VillagerMerchant.Trade trade = trades.get(inventory.getRecipe());
				
				if(trade == null)
					return;
				
				inventory.setItem(2, CraftItemStack.asNMSCopy(trade.getActualResult()));
			}
			
			@Override
			public World a_5(){
				return nmsPlayer.world;
			}
			
			@Override
			public SoundEffect a_6(){
				return SoundEffects.ENTITY_VILLAGER_YES;
			}
			
			@Override
			public CraftMerchant a_7(){
				return craftMerchant;
			}
			
			// Experience is fixed at 0 and setForcedExperience ignores its input, so trading here
			// never changes any villager level.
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
			
			// Reads the private inventoryMerchant field from the player's active container. This
			// only works while that container is a ContainerMerchant; otherwise the exception is
			// printed and null is returned.
			private InventoryMerchant getInventoryMerchant(){
				try{
					Field field = ContainerMerchant.class.getDeclaredField("inventoryMerchant");
					field.setAccessible(true);
					
					return (InventoryMerchant)field.get(nmsPlayer.activeContainer);
				}catch(Exception e){
					e.printStackTrace();
					return null;
				}
			}
		};
		
		// Opens the window for nmsPlayer with the title text from merchantObj and 0 as the last
		// argument.
		merchant.openTrade(nmsPlayer, ScoreboardTeam.a(null, new ChatComponentText(merchantObj.getTitle())), 0);
	}
	
	@Override
	public Inventory openAnvilGui(AnvilGUI gui, Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		final Location location = player.getLocation().clone();
		// The same container id goes into the container and the open-window packet, so the
		// client's clicks are matched to this container.
		final int id = nmsPlayer.nextContainerCounter();
		// Overriding a(EntityHuman) to return true replaces the container's own check with one
		// that accepts any player.
		final ContainerAnvil container = new ContainerAnvil(id, nmsPlayer.inventory){
			
			@Override
			public boolean a(EntityHuman human){
				return true;
			}
			
		};
		
		try{
			final Field field = ContainerAnvilAbstract.class.getDeclaredField("containerAccess");
			field.setAccessible(true);
			// Swaps the anvil's private containerAccess for one built on the player's location
			// captured at open time. Its a(BiFunction) returns an empty Optional without calling
			// the function, and the position is the captured location converted to a
			// BlockPosition.
			field.set(container, new ContainerAccess(){
				
				@Override
				public <T> Optional<T> a(BiFunction<World, BlockPosition, T> biFunction){
					return Optional.empty();
				}
				
				@Override
				public World a(){
					return ((CraftWorld)location.getWorld()).getHandle();
				}
				
				@Override
				public BlockPosition a_4(){
					return new BlockPosition(location.getX(), location.getY(), location.getZ());
				}
			});
		}catch(IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
		
		final Inventory inv = container.getBukkitView().getTopInventory();
		// Slot 0 gets a paper item whose display name is the GUI's default message.
		inv.setItem(0, ItemUtil.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));
		
		// open gui
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(id, Containers.ANVIL,
				new ChatMessage(gui.getTitle()));
		
		nmsPlayer.playerConnection.sendPacket(packet);
		// The container becomes the player's active container only after the open packet is
		// queued. addSlotListener then registers the player on it, and the returned top inventory
		// is the container's own Bukkit view.
		nmsPlayer.activeContainer = container;
		nmsPlayer.activeContainer.addSlotListener(nmsPlayer);
		
		return inv;
	}
	
	@Override
	public void sendTitle(String title, String subtitle, Player player, int fadeIn, int stay, int fadeOut){
		// Unless the config sends titles to chat, three packets go out: first the timing packet
		// (stay, fadeIn, fadeOut in that constructor order), then the subtitle, then the title.
		// Both texts are escaped before being placed inside the JSON string.
		if(!ConfigValue.title_inchat){
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(stay, fadeIn, fadeOut));
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE,
					IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + escapeJson(subtitle) + "\"}")));
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE,
					IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + escapeJson(title) + "\"}")));
		}else{
			// In chat mode the title is always sent as a message, and the subtitle only when it is
			// not the empty string.
			player.sendMessage(title);
			
			if(!subtitle.equals(""))
				player.sendMessage(subtitle);
		}
	}
	
	@Override
	public String getServerProperty(String key){
		try{
			// The properties object's getString(String, String) is called reflectively with null
			// as the second argument. Any failure is printed and returns null.
			final Method method = PropertyManager.class.getDeclaredMethod("getString", String.class, String.class);
			method.setAccessible(true);
			
			return (String)method.invoke(((DedicatedServer)MinecraftServer.getServer()).propertyManager.getProperties(), key, null);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public void setSilent4(Entity bukkitEntity, boolean silent){
		((CraftEntity)bukkitEntity).getHandle().setSilent(silent);
	}
	
	@Override
	public void teleport(Entity entity, Location location){
		final WorldServer worldServer = ((CraftWorld)location.getWorld()).getHandle();
		
		// For non-players, a different target world first goes through teleportTo with the
		// block-aligned position. setLocation then applies the exact coordinates, yaw and pitch in
		// either case.
		if(!(entity instanceof CraftPlayer)){
			final net.minecraft.server.v1_16_R2.Entity nmsEntity = ((CraftEntity)entity).getHandle();
			
			if(!location.getWorld().equals(entity.getWorld()))
				nmsEntity.teleportTo(worldServer, new BlockPosition(location.getX(), location.getY(), location.getZ()));
			
			nmsEntity.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
		}else{
			final EntityPlayer nmsPlayer = ((CraftPlayer)entity).getHandle();
			
			// Players in the same world are moved through their connection's teleport, so the
			// client is told the new position. A different world goes through the server player
			// list's moveToWorld.
			if(entity.getWorld().equals(location.getWorld()))
				nmsPlayer.playerConnection.teleport(location);
			else
				((CraftServer)Bukkit.getServer()).getHandle().moveToWorld(nmsPlayer, worldServer, true, location, true);
		}
	}
	
	@Override
	public void sendActionBar(Player player, String text){
		// The text is escaped and wrapped as a JSON text component. It is sent as GAME_INFO chat
		// with a random sender UUID, which puts it in the action bar.
		final IChatMutableComponent comp = IChatBaseComponent.ChatSerializer.a("{\"text\": \"" + escapeJson(text) + "\"}");
		final PacketPlayOutChat packet = new PacketPlayOutChat(comp, ChatMessageType.GAME_INFO, UUID.randomUUID());
		
		((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
	}
	
	// keeps quotes and backslashes in the text from ending the JSON string early
	private static String escapeJson(String text){
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again. For example a"b\c becomes a\"b\\c. A null text becomes the four
		// letters null through String.valueOf.
		return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	@Override
	public void sendPacket(Player player, Object nmsPacket){
		((CraftPlayer)player).getHandle().playerConnection.sendPacket((Packet<?>)nmsPacket);
	}
	
	@Override
	public void hidePlayers(List<Player> players, List<Player> toSend){
		final List<EntityPlayer> list = new ArrayList<>();
		
		for(Player player:players)
			list.add(((CraftPlayer)player).getHandle());
		
		// One REMOVE_PLAYER info packet lists all the given players at once and is sent to each
		// receiver. Only the tab-list entry is dropped here; the entities are not despawned.
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, list);
		
		for(Player send:toSend)
			sendPacket(send, packet);
	}
	
	@Override
	public void showPlayers(List<Player> players, List<Player> toSend){
		final List<EntityPlayer> list = new ArrayList<>();
		
		for(Player player:players)
			list.add(((CraftPlayer)player).getHandle());
		
		// Mirror of hidePlayers: one ADD_PLAYER packet listing all the players is sent to each
		// receiver.
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, list);
		
		for(Player send:toSend)
			sendPacket(send, packet);
	}
	
	@Override
	public void unloadChunk(org.bukkit.Chunk chunk){
		try{
			final int x = chunk.getX();
			final int z = chunk.getZ();
			final WorldServer worldServer = ((CraftWorld)chunk.getWorld()).getHandle();
			// The chunk key from pos.pair() is removed from the updating, unload-queue and visible
			// maps of the player chunk map. The region file cache is cleared first.
			final ChunkCoordIntPair pos = worldServer.getChunkAt(x, z).getPos();
			
			getRegionFileCache(worldServer).cache.clear();
			worldServer.getChunkProvider().playerChunkMap.updatingChunks.remove(pos.pair());
			worldServer.getChunkProvider().playerChunkMap.unloadQueue.remove(pos.pair());
			worldServer.getChunkProvider().playerChunkMap.visibleChunks.remove(pos.pair());
		}catch(IllegalStateException | ConcurrentModificationException e){
			// These maps can be in use while this runs; on IllegalStateException or
			// ConcurrentModificationException the same unload is handed to a Synchronizer created
			// with true, whose run calls unloadChunk again.
			new Synchronizer(true){
				
				@Override
				public void run(){
					unloadChunk(chunk);
				}
				
			};
		}
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void setSkullTexture(Skull skull, String url){
		final org.bukkit.block.Block block = skull.getBlock();
		final World nmsWorld = ((CraftWorld)block.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
		final TileEntitySkull tileEntity = (TileEntitySkull)nmsWorld.getTileEntity(pos);
		// A new profile with a random UUID and no name carries one "textures" property whose value
		// is the given string, stored as given.
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		
		profile.getProperties().put("textures", new Property("textures", url));
		
		tileEntity.setGameProfile(profile);
		// update(true) is called on a freshly read block state after the tile entity has been
		// given the profile.
		block.getState().update(true);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	@Nullable
	public String getSkullTexture(Skull skull){
		final org.bukkit.block.Block block = skull.getBlock();
		final World nmsWorld = ((CraftWorld)block.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
		final TileEntitySkull tileEntity = (TileEntitySkull)nmsWorld.getTileEntity(pos);
		// A skull with no profile gives null. Otherwise the value of the first "textures" property
		// is returned, or null when there is none.
		if(tileEntity.gameProfile == null)
			return null;

		Collection<Property> properties = tileEntity.gameProfile.getProperties().get("textures");
		
		return properties.size() >= 1 ? properties.iterator().next().getValue() : null;
	}
	
	@Override
	public void setSkullMetaTexture(SkullMeta meta, String url){
		// Built the same way as in setSkullTexture: random UUID, no name, one "textures" property.
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		
		profile.getProperties().put("textures", new Property("textures", url));
		
		try{
			// The private profile field is looked up on the meta's runtime class, so the meta must
			// be the CraftBukkit skull meta; a missing field is only printed.
			final Field profileField = meta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);
			profileField.set(meta, profile);
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta meta){
		try{
			final Field profileField = meta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);
			
			// Returns null when the profile is unset or has no "textures" property. Otherwise the
			// value of the first one is returned.
			final GameProfile profile = (GameProfile)profileField.get(meta);
			if(profile == null)
				return null;

			final Collection<Property> properties = profile.getProperties().get("textures");
			
			return properties.size() >= 1 ? properties.iterator().next().getValue() : null;
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
			
			return null;
		}
	}
	
	@Override
	public void setClientSide(org.bukkit.World world, boolean value){
		final WorldServer worldServer = ((CraftWorld)world).getHandle();
		
		try{
			// getField finds only public fields, including inherited ones, on the world's runtime
			// class. A missing field is printed and the flag stays as it was.
			Field field = worldServer.getClass().getField("isClientSide");
			ReflectionUtil.setField(field, worldServer, value);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void setCaptureBlockStates(org.bukkit.World world, boolean value){
		final WorldServer worldServer = ((CraftWorld)world).getHandle();
		
		try{
			// Same lookup as setClientSide, applied to the public captureBlockStates field.
			final Field field = worldServer.getClass().getField("captureBlockStates");
			ReflectionUtil.setField(field, worldServer, value);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean hasForceUpgradeOption(){
		final MinecraftServer server = MinecraftServer.getServer();
		
		// Tests whether the server's parsed launch options include forceUpgrade.
		return server.options.has("forceUpgrade");
	}
	
	@Override
	public CompoundFlag saveEntityState(Entity bukkitEntity){
		final net.minecraft.server.v1_16_R2.Entity nmsEntity = ((CraftEntity)bukkitEntity).getHandle();
		// The entity saves itself into a fresh compound, which nbtToValue turns into a
		// CompoundFlag. The result can go back through setEntityFlagValue or spawnEntity.
		final NBTTagCompound nbt = nmsEntity.save(new NBTTagCompound());
		
		return (CompoundFlag)nbtToValue(nbt);
	}
	
	@Override
	public void setEntityFlagValue(Entity bukkitEntity, CompoundFlag rawValue){
		final net.minecraft.server.v1_16_R2.Entity nmsEntity = ((CraftEntity)bukkitEntity).getHandle();
		loadEntityFlags(nmsEntity, rawValue);
	}
	
	private void loadEntityFlags(net.minecraft.server.v1_16_R2.Entity entity, CompoundFlag rawValue){
		// The flag tree becomes an NBT compound that load applies to the entity. Children whose
		// type valueToNbt does not handle are left out.
		final NBTTagCompound nbt = (NBTTagCompound)valueToNbt(rawValue);
		entity.load(nbt);
	}
	
	private Value<?> nbtToValue(NBTBase nbt){
		// Dispatches on the NBT type id and returns null for any id outside 1 to 12. Lists and
		// compounds recurse, and children that come back null are skipped rather than stored. For
		// example {a:1b, l:[1,2]} becomes a CompoundFlag with entries a = ByteFlag(1) and l =
		// ListFlag[IntFlag(1), IntFlag(2)].
		switch(nbt.getTypeId()){
			case 1:
				// Byte
				return new ByteFlag(((NBTTagByte)nbt).asByte());
				
			case 2:
				// Short
				return new ShortFlag(((NBTTagShort)nbt).asShort());
				
			case 3:
				// Integer
				return new IntFlag(((NBTTagInt)nbt).asInt());
				
			case 4:
				// Long
				return new LongFlag(((NBTTagLong)nbt).asLong());
				
			case 5:
				// Float
				return new FloatFlag(((NBTTagFloat)nbt).asFloat());
				
			case 6:
				// Double
				return new DoubleFlag(((NBTTagDouble)nbt).asDouble());
				
			case 7:
				// Byte Array
				return new ByteArrayFlag(((NBTTagByteArray)nbt).getBytes());
				
			case 8:
				// String
				return new StringFlag(((NBTTagString)nbt).asString());
				
			case 9:{
				// List
				final NBTTagList subNbt = (NBTTagList)nbt;
				// The ArrayDeque is sized from the list's element count. Elements keep their list
				// order.
				final ListFlag flag = new ListFlag(new ArrayDeque<>(subNbt.size()));
				
				for(int i=0; i<subNbt.size(); i++){
					final Value<?> value = nbtToValue(subNbt.get(i));
					
					if(value != null)
						flag.getValue().add(value);
				}
				
				return flag;
			}
			case 10:{
				// Compound
				final NBTTagCompound subNbt = (NBTTagCompound)nbt;
				// The deque's initial capacity comes from e(). Entries follow the order of
				// getKeys, and each one keeps its key in a FlagEntry.
				final CompoundFlag flag = new CompoundFlag(new ArrayDeque<>(subNbt.e()));
				
				for(String key:subNbt.getKeys()){
					final NBTBase value = subNbt.get(key);
					final Value<?> rawValue = nbtToValue(value);
					
					if(rawValue != null)
						flag.getValue().add(new FlagEntry(key, rawValue));
				}
				
				return flag;
			}
				
			case 11:
				// Integer Array
				return new IntArrayFlag(((NBTTagIntArray)nbt).getInts());
				
			case 12:
				// Long Array
				return new LongArrayFlag(((NBTTagLongArray)nbt).getLongs());
		}
		
		return null;
	}
	
	private NBTBase valueToNbt(Value<?> element){
		// The reverse of nbtToValue, chosen by the flag's FlagType. Any type without a case
		// returns null. Inside lists and compounds such children are dropped; at the top level the
		// null goes back to the caller.
		switch(element.getType()){
			case BYTE:
				// Byte
				return NBTTagByte.a(((ByteFlag)element).getValue());
				
			case SHORT:
				// Short
				return NBTTagShort.a(((ShortFlag)element).getValue());
				
			case INTEGER:
				// Integer
				return NBTTagInt.a(((IntFlag)element).getValue());
				
			case LONG:
				// Long
				return NBTTagLong.a(((LongFlag)element).getValue());
				
			case FLOAT:
				// Float
				return NBTTagFloat.a(((FloatFlag)element).getValue());
				
			case DOUBLE:
				// Double
				return NBTTagDouble.a(((DoubleFlag)element).getValue());
				
			case STRING:
				// String
				return NBTTagString.a(((StringFlag)element).getValue());
				
			case COLLECTION:{
				// List
				final ListFlag list = (ListFlag)element;
				// Sub-values are converted one by one and appended in the flag's order.
				final NBTTagList nbt = new NBTTagList();
				
				for(Value<?> sub:list.getValue()){
					final NBTBase tag = valueToNbt(sub);
					
					if(tag != null)
						nbt.add(tag);
				}
				
				return nbt;
			}
			case ARRAY_BYTE:
				// Byte Array
				return new NBTTagByteArray(((ByteArrayFlag)element).getValue());
				
			case ARRAY_INTEGER:
				// Integer Array
				return new NBTTagIntArray(((IntArrayFlag)element).getValue());
				
			case COLLECTION_FLAGS:{
				// Compound
				final CompoundFlag compound = (CompoundFlag)element;
				// Each entry is written under its key. A later entry with the same key overwrites
				// an earlier one in the compound.
				final NBTTagCompound nbt = new NBTTagCompound();
				
				for(FlagEntry sub:compound.getValue()){
					final NBTBase tag = valueToNbt(sub.getValue());
					
					if(tag != null)
						nbt.set(sub.getKey(), tag);
				}
				
				return nbt;
			}
			case ARRAY_LONG:
				// Long Array
				return new NBTTagLongArray(((LongArrayFlag)element).getValue());
		}
		
		return null;
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	@Nullable
	public CompoundFlag captureBlockState(Location location){
		// The capture is a compound with up to three entries: "type" holds the block's registry
		// key path, "entity" the tile entity data, and "state" the block state properties as
		// strings. setLocationFlag reads the same three keys.
		final CompoundFlag compound = new CompoundFlag();
		final World world = ((CraftWorld)location.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
		
		// Collection<FlagEntry> entry = type
		compound.add(new FlagEntry("type", new StringFlag(IRegistry.BLOCK.getKey(
				world.getType(pos).getBlock()).getKey())));
		
		// Collection<FlagEntry> entry = entity
		TileEntity tileEntity = world.getTileEntity(pos);
		
		// The tile entity is saved into a fresh compound. Its data is kept only when e() on the
		// saved compound reports at least 5.
		if(tileEntity != null){
			NBTTagCompound nbt = new NBTTagCompound();
			nbt = tileEntity.save(nbt);
			
			if(nbt.e() >= 5){
				// id, x, y and z are dropped so the capture is not tied to its original position.
				// setLocationFlag writes the target coordinates back in before loading.
				final CompoundFlag flag = (CompoundFlag)nbtToValue(nbt);
				// remove following entries
				flag.remove("id");
				flag.remove("x");
				flag.remove("y");
				flag.remove("z");
				
				compound.getValue().add(new FlagEntry("entity", flag));
			}
		}
		
		// Collection<FlagEntry> entry = state
		CompoundFlag state = new CompoundFlag();
		
		// Every property of the current block state is stored as its name mapped to its value's
		// text form, for example facing mapped to "north".
		for(Map.Entry<IBlockState<?>, Comparable<?>> entry:world.getType(pos).getStateMap().entrySet())
			state.add(new FlagEntry(entry.getKey().getName(), new StringFlag(propertyValueName(entry.getKey(), entry.getValue()))));
		
		// The "state" entry is added only when the block has at least one property.
		if(state.getValue().size() >= 1)
			compound.add(new FlagEntry("state", state));
		
		return compound.getValue().size() >= 1 ? compound : null;
	}
	
	private static <T extends Comparable<T>> String propertyValueName(IBlockState<T> property, Comparable<?> object){
		// Binds the property's type parameter so the wildcard value from the state map can be
		// passed to property.a.
		return property.a((T)object);
	}
	
	@Override
	@SuppressWarnings({"deprecation", "rawtypes"})
	public void setLocationFlag(Location location, CompoundFlag value){
		final FlagEntry entity = value.getEntry("entity");
		final FlagEntry state = value.getEntry("state");
		final FlagEntry type = value.getEntry("type");
		final World world = ((CraftWorld)location.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
		
		// Without a "type" entry the block is left as it is, and only the tile entity data, if
		// present, is applied to whatever is there.
		if(type != null){
			// Starts from the block's default state and applies the stored properties one by one
			// on top of it.
			IBlockData blockData = IRegistry.BLOCK.get(new MinecraftKey((String)type.getValue().getValue())).getBlockData();
			
			// apply state
			if(state != null){
				CompoundFlag stateCompound = (CompoundFlag)state.getValue();
				BlockStateList blockStateList = blockData.getBlock().getStates();
				
				for(FlagEntry entry:stateCompound.getValue()){
					// Entries that are not strings, name a property the block lacks, or hold a
					// value the property rejects (an empty Optional from b) are skipped. The block
					// keeps its default for that property.
					if(entry.getValue().getType() != FlagType.STRING)
						continue;
					
					IBlockState blockState = blockStateList.a(entry.getKey());
					
					if(blockState == null)
						continue;
					
					Optional<?> optional = blockState.b((String)entry.getValue().getValue());
					
					if(!optional.isPresent())
						continue;
					
					blockData = withProperty(blockData, blockState, optional.get());
				}
			}
			
			// update block
			IBlockData oldIBlockData = world.getType(pos);
			
			// The old tile entity is removed before the new block is set, so data from the
			// previous block is not carried over.
			world.removeTileEntity(pos);
			// notify runs with the old and new states only when setTypeAndData reports success.
			// The flag values 1042 and 3 are passed as they are.
			if(world.setTypeAndData(pos, blockData, 1042))
				world.getMinecraftWorld().notify(pos, oldIBlockData, blockData, 3);
		}
		
		if(entity != null){
			// Tile entity data is applied only when a tile entity exists at the position after the
			// block was set.
			final TileEntity tileEntity = world.getTileEntity(pos);
			
			if(tileEntity != null){
				final CompoundFlag flag = (CompoundFlag)entity.getValue();
				// Adds the target position as x, y and z, the keys captureBlockState removed, so
				// the tile entity loads with this location's coordinates.
				flag.add(new FlagEntry("x", new IntFlag(location.getBlockX())));
				flag.add(new FlagEntry("y", new IntFlag(location.getBlockY())));
				flag.add(new FlagEntry("z", new IntFlag(location.getBlockZ())));
				
				final NBTTagCompound nbt = (NBTTagCompound)valueToNbt(flag);
				tileEntity.load(tileEntity.getBlock(), nbt);
			}
		}
	}
	
	private static <T extends Comparable<T>, V extends T> IBlockData withProperty(IBlockData state, Object property, Object value){
		// Generic helper that casts the raw property and value so set can be called with matching
		// type arguments.
		return state.set((IBlockState<T>)property, (T)value);
	}
	
	@Override
	public Object getChunkProvider5(org.bukkit.World craftWorld){
		final WorldServer worldServer = ((CraftWorld)craftWorld).getHandle();
		return worldServer.getChunkProvider();
	}
	
	@Override
	public void setChunkProvider(org.bukkit.World craftWorld, Object object){
		final WorldServer worldServer = ((CraftWorld)craftWorld).getHandle();
		// Replaces the world's chunkProvider field, declared on World, with the given object. The
		// object must be of that field's type or set throws IllegalArgumentException, which is
		// only printed.
		final Field f = ReflectionUtil.getField(World.class, "chunkProvider");
		
		try{
			f.set(worldServer, object);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	@Override
	@Deprecated
	public Object unsupportedWorldOp(org.bukkit.World craftWorld){
		// Every call throws IllegalStateException.
		throw new IllegalStateException("Not supported");
	}
	
	@Override
	public void removeEntity5(Entity bukkitEntity){
		final WorldServer world = ((CraftWorld)bukkitEntity.getWorld()).getHandle();
		final net.minecraft.server.v1_16_R2.Entity nmsEntity = ((CraftEntity)bukkitEntity).getHandle();
		
		world.removeEntity(nmsEntity);
	}
	
	@Override
	public Entity spawnEntity(org.bukkit.World craftWorld, EntityType type, CompoundFlag flags){
		final WorldServer worldServer = ((CraftWorld)craftWorld).getHandle();
		// The registry key is built from the Bukkit type's getName.
		final EntityTypes<?> nmsType = IRegistry.ENTITY_TYPE.get(new MinecraftKey(type.getName()));
		final net.minecraft.server.v1_16_R2.Entity nmsEntity = nmsType.a(worldServer);
		
		// Flags are loaded before the entity is added to the world, so position and other saved
		// values are in place when it joins.
		loadEntityFlags(nmsEntity, flags);
		worldServer.addEntity(nmsEntity);
		
		return nmsEntity.getBukkitEntity();
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public String getBlockKey(org.bukkit.World craftWorld, int x, int y, int z){
		final WorldServer worldServer = ((CraftWorld)craftWorld).getHandle();
		
		// Returns only the key path, without the namespace, for example "stone"; getBlockDataKey
		// returns the full key.
		return IRegistry.BLOCK.getKey(worldServer.getType(new BlockPosition(x, y, z)).getBlock()).getKey();
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public boolean setBlockByKey(org.bukkit.World craftWorld, int x, int y, int z, String key){
		final WorldServer worldServer = ((CraftWorld)craftWorld).getHandle();
		final Block block = IRegistry.BLOCK.getOptional(new MinecraftKey(key)).orElse(null);
		
		// An unknown key returns false and changes nothing. Otherwise the block's default state is
		// set with flag 3.
		if(block == null)
			return false;
		
		worldServer.setTypeAndData(new BlockPosition(x, y, z), block.getBlockData(), 3);
		
		return true;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public boolean setBlockByKeyWithChunk(org.bukkit.World craftWorld, int x, int y, int z, String key){
		final WorldServer worldServer = ((CraftWorld)craftWorld).getHandle();
		final Block block = IRegistry.BLOCK.getOptional(new MinecraftKey(key)).orElse(null);
		final BlockPosition pos = new BlockPosition(x, y, z);
		
		if(block == null)
			return false;
		
		// Writes through the chunk's own setType instead of the world, with false as the last
		// argument. Unknown keys return false, as in setBlockByKey.
		worldServer.getChunkAtWorldCoords(pos).setType(pos, block.getBlockData(), false);
		
		return true;
	}
	
	@Override
	public void setBedData(org.bukkit.block.Block block, BlockFace facing, boolean head){
		final CraftBlock craftBlock = (CraftBlock)block;
		// The block must currently be a bed, since its data is cast to CraftBed.
		final CraftBed blockData = (CraftBed)craftBlock.getBlockData();
		
		blockData.setFacing(facing);
		blockData.setPart(head ? Bed.Part.HEAD : Bed.Part.FOOT);
		
		// The edited data is written back with false as the second argument, the applyPhysics flag
		// of CraftBlock.setBlockData.
		craftBlock.setBlockData(blockData, false);
	}
	
	@Override
	public BlockFace getBedFacing(org.bukkit.block.Block block){
		CraftBlock craftBlock = (CraftBlock)block;
		CraftBed blockData = (CraftBed)craftBlock.getBlockData();
		
		return blockData.getFacing();
	}
	
	@Override
	@Nullable
	@SuppressWarnings("deprecation")
	public ItemStack setItemType(ItemStack item, String type){
		final net.minecraft.server.v1_16_R2.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		// The type is lowercased before lookup. An unknown key returns null; otherwise the NMS
		// copy keeps its count and tag, and only the item changes.
		final Item newType = IRegistry.ITEM.getOptional(new MinecraftKey(type.toLowerCase())).orElse(null);
		
		if(newType == null)
			return null;
		
		nmsItem.setItem(newType);
		
		return CraftItemStack.asBukkitCopy(nmsItem);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public String getItemKey(ItemStack item){
		final net.minecraft.server.v1_16_R2.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		
		// Like getBlockKey, only the key path is returned.
		return IRegistry.ITEM.getKey(nmsItem.getItem()).getKey();
	}
	
	@Override
	public String getLocale4(Player player){
		return ((CraftPlayer)player).getLocale();
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public void replaceSitGoal(Entity wolf){
		final EntityTameableAnimal nmsEntity = ((EntityTameableAnimal)((CraftEntity)wolf).getHandle());
		// A sit goal whose a() returns false, used to replace the entity's own sit goals.
		final PathfinderGoalSit petGoalSit = new PathfinderGoalSit(nmsEntity){
			
			@Override
			public boolean a(){
				return false;
			}
			
		};
		
		try{
			final PathfinderGoalSelector goalSelector = nmsEntity.goalSelector;
			// Reads the goal selector's private goal set from field d. Matching entries are
			// removed through the iterator and their replacements are collected in a separate
			// list. Adding them after the loop avoids changing the set while it is being iterated.
			final Field field = ReflectionUtil.getField(PathfinderGoalSelector.class, "d");
			final Set<PathfinderGoalWrapped> set = (Set)field.get(goalSelector);
			final Iterator<PathfinderGoalWrapped> iterator = set.iterator();
			final List<PathfinderGoalWrapped> list = new ArrayList<>();
			
			while(iterator.hasNext()){
				final PathfinderGoalWrapped goal = iterator.next();
			
				if(goal.j() instanceof PathfinderGoalSit){
					iterator.remove();
					// Each replacement keeps the h() value of the goal it replaces.
					list.add(new PathfinderGoalWrapped(goal.h(), petGoalSit));
				}
			}
			
			set.addAll(list);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public SkinData createSkinData(File file, Player player){
		final GameProfile profile = ((CraftPlayer)player).getHandle().getProfile();
		
		// With no profile properties, the skin data gets empty byte arrays.
		if(profile.getProperties().size() == 0)
			return new SkinData(file, profile.getId(), new byte[]{}, new byte[]{});
		
		// Takes the first property of any key. Its value and signature are turned into bytes with
		// the platform's default charset.
		final Property property = profile.getProperties().values().iterator().next();
		
		return new SkinData(file, profile.getId(), property.getValue().getBytes(), property.getSignature().getBytes());
	}
	
	@Override
	@Deprecated
	public void unsupportedEntityOp(Entity bukkitEntity, int func, Object input){
		// Every call throws a RuntimeException.
		throw new RuntimeException("Unsupported");
	}

	@Override
	@Nullable
	public List<Player> getTrackedPlayers(org.bukkit.World craftWorld, int x, int z){
		try{
			final WorldServer worldServer = ((CraftWorld)craftWorld).getHandle();
			final PlayerChunkMap playerChunkMap = worldServer.getChunkProvider().playerChunkMap;
			final ArrayList<Player> list = new ArrayList<>();

			// Collects the Bukkit players returned by the player chunk map's a for the chunk
			// position, with false as the second argument. Any exception is printed and null is
			// returned.
			playerChunkMap.a(new ChunkCoordIntPair(x, z), false).forEach(player -> list.add(player.getBukkitEntity()));

			return list;
		}catch(Exception e){
			e.printStackTrace();

			return null;
		}
	}
	
	@Override
	public List<AttributeData> getAttributeSnapshots(Player player){
		final Collection<AttributeModifiable> attributes = ((CraftPlayer)player).getHandle().getAttributeMap().getAttributes();
		final List<AttributeData> list = new ArrayList<>(attributes.size());
		
		for(AttributeModifiable attr:attributes){
			// remember base value
			final String name = attr.getAttribute().getName();
			final double baseValue = attr.getBaseValue();
			
			// get modifiers
			final Collection<AttributeModifier> modifiers = attr.getModifiers();
			final List<AttributeData.Modifier> modifierList = new ArrayList<>(modifiers.size());
			
			for(AttributeModifier modifier:modifiers){
				final UUID id = modifier.getUniqueId();
				final String modifierName = modifier.getName();
				final double amount = modifier.getAmount();
				// The operation's a() number is used as an index into
				// AttributeData.Modifier.Operation.values(). setAttributeSnapshots maps back by
				// ordinal, so both enums must keep the same order.
				final int opId = modifier.getOperation().a();
				
				modifierList.add(new AttributeData.Modifier(id, modifierName, amount, AttributeData.Modifier.Operation.values()[opId]));
			}
			
			list.add(new AttributeData(name, baseValue, modifierList));
		}
		
		return list;
	}
	
	@Override
	@SuppressWarnings({"deprecation"})
	public void setAttributeSnapshots(Player player, List<AttributeData> data){
		final AttributeMapBase attrMap = ((CraftPlayer)player).getHandle().getAttributeMap();

		try{
			for(AttributeData snapshot:data){
				// The attribute is found by matching names over the registry's entries. Names not
				// found in the registry, or attributes the player lacks, are skipped.
				final Optional<AttributeBase> optional = IRegistry.ATTRIBUTE.g().filter(entry -> entry.getName().equals(snapshot.getName())).findAny();

				if(!optional.isPresent())
					continue;

				final AttributeModifiable modfiable = attrMap.a(optional.get());
				
				if(modfiable == null)
					continue;

				// The base value is restored first. Then the existing modifiers are removed and
				// the saved ones are added, so the attribute ends up with exactly the snapshot's
				// modifiers.
				modfiable.setValue(snapshot.getBaseValue());
				
				for(AttributeModifier mod:modfiable.getModifiers())
					modfiable.removeModifier(mod);

				for(AttributeData.Modifier mod:snapshot.getModifiers())
					modfiable.addModifier(new AttributeModifier(mod.getId(), mod.getName(), mod.getAmount(), AttributeModifier.Operation.a(mod.getOperation().ordinal())));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public CompoundFlag itemStackToState(ItemStack item){
		// Saves the item into a compound and converts it. createItemFromFlag turns such a flag
		// back into a stack.
		final NBTBase compound = CraftItemStack.asNMSCopy(item).save(new NBTTagCompound());
		
		return (CompoundFlag)nbtToValue(compound);
	}
	
	@Override
	public ItemStack createItemFromFlag(CompoundFlag rawValue){
		final NBTTagCompound nbt = (NBTTagCompound)valueToNbt(rawValue);
		// The flag must convert to an NBT compound, which is passed to ItemStack.a to build the
		// NMS stack.
		final net.minecraft.server.v1_16_R2.ItemStack nmsItem = net.minecraft.server.v1_16_R2.ItemStack.a(nbt);
		
		return CraftItemStack.asBukkitCopy(nmsItem);
	}
	
	@Override
	public CompoundFlag getAbilities(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		
		final NBTTagCompound nbt = new NBTTagCompound();
		// abilities.a is given an empty compound, and the result is taken from its "abilities"
		// entry. setAbilities wraps the flag under the same key before calling b.
		nmsPlayer.abilities.a(nbt);
		
		return ((CompoundFlag)nbtToValue(nbt))
			.getEntry("abilities")
			.getValueAs(CompoundFlag.class);
	}
	
	@Override
	public void setAbilities(Player player, CompoundFlag rawValue){
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		
		final NBTTagCompound nbt = new NBTTagCompound();
		nbt.set("abilities", valueToNbt(rawValue));
		nmsPlayer.abilities.b(nbt);
		// updateAbilities is called after b so the changed abilities take effect for the player.
		nmsPlayer.updateAbilities();
	}
	
	@Override
	public void forceChunkReload(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		final WorldServer nmsWorld = ((CraftPlayer)player).getHandle().getWorldServer();
		final double x = nmsPlayer.locX();
		final double y = nmsPlayer.locY();
		final double z = nmsPlayer.locZ();
		
		// The player's raw position is moved 1000 blocks on x and z, and the chunk map is told
		// about it. The position is then restored and the map told again, so the chunks around the
		// player leave and re-enter view without the player seeing any teleport.
		nmsPlayer.setPositionRaw(x + 1000, y, z + 1000);
		nmsWorld.getChunkProvider().playerChunkMap.movePlayer(nmsPlayer);
		nmsPlayer.setPositionRaw(x, y, z);
		nmsWorld.getChunkProvider().playerChunkMap.movePlayer(nmsPlayer);
	}
	
	@Override
	public String getDeathMessage(Player victim){
		final EntityPlayer nmsPlayer = ((CraftPlayer)victim).getHandle();
		
		// Reads the message the player's combat tracker currently builds and returns it as plain
		// text.
		return nmsPlayer.combatTracker.getDeathMessage().getString();
	}
	
	@Override
	public BlockData getBukkitBlockData(org.bukkit.block.Block block){
		return ((CraftBlock)block).getBlockData();
	}
	
	@Override
	public void clearChunkCache(org.bukkit.World craftWorld){
		final WorldServer worldServer = ((CraftWorld)craftWorld).getHandle();
		getRegionFileCache(worldServer).cache.clear();
	}
	
	/**
	 * Reads the object stored in field a, declared on IChunkLoader, from the world's player chunk
	 * map. Field e of that object is then read as the RegionFileCache. Any failure is printed and
	 * null is returned.
	 */
	private RegionFileCache getRegionFileCache(WorldServer worldServer){
		try{
			final Object tmp = ReflectionUtil.getField(IChunkLoader.class, "a")
				.get(worldServer.getChunkProvider().playerChunkMap);
			
			return (RegionFileCache)ReflectionUtil.getField(IOWorker.class, "e").get(tmp);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public Material getMaterialFromLegacy(Material type, byte data){
		final CraftMagicNumbers cmc = (CraftMagicNumbers)CraftMagicNumbers.INSTANCE;	
		
		// Converts the modern material to its legacy form and pairs it with the data byte. The
		// resulting legacy MaterialData is converted back to a modern material.
		return cmc.fromLegacy(new MaterialData(cmc.toLegacy(type), data));
	}
	
	@Override
	public void updateChunkLight(org.bukkit.World craftWorld, int chunkX, int chunkZ){
		final Chunk chunk = ((CraftWorld)craftWorld).getHandle().getChunkAt(chunkX, chunkZ);
		
		// Visits section indices 0 through 14. For each section that differs from Chunk.a, the
		// light engine's a is called with that section's position and false.
		for(int y=0; y<15; y++)
			if(chunk.getSections()[y] != Chunk.a)
				((CraftWorld)craftWorld).getHandle().getChunkProvider().getLightEngine().a(
					SectionPosition.a(new ChunkCoordIntPair(chunkX, chunkZ), y), false);
	}
	
	@Override
	public void unloadChunksOutOfView(Player player){
		final WorldServer worldServer = ((CraftWorld)player.getWorld()).getHandle();
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		// The range comes from the world's Spigot view distance. With a view distance of 10, 21 by
		// 21 = 441 chunk positions around the player's chunk are checked.
		final int range = worldServer.spigotConfig.viewDistance;
		final PlayerChunkMap playerChunkMap = worldServer.getChunkProvider().playerChunkMap;
		
		int chunkX = player.getLocation().getBlockX() >> 4;
		int chunkZ = player.getLocation().getBlockZ() >> 4;
		
		for(int x=-range; x<=range; x++){
			for(int z=-range; z<=range; z++){
				final ChunkCoordIntPair pos = new ChunkCoordIntPair(x + chunkX, z + chunkZ);
				PlayerChunk playerChunk = null;
				
				try{
					// The private getVisibleChunk method is looked up again for every position. A
					// failed lookup leaves playerChunk null and sends nothing for that position.
					Method m = PlayerChunkMap.class.getDeclaredMethod("getVisibleChunk", long.class);
					m.setAccessible(true);
					
					playerChunk = (PlayerChunk)m.invoke(playerChunkMap, pos.pair());
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// An unload packet is sent to this player for every position that has a visible
				// chunk in range. The server-side chunk is not touched.
				if(playerChunk != null) nmsPlayer.playerConnection.sendPacket(
						new PacketPlayOutUnloadChunk(pos.x, pos.z));
			}
		}
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void openEnderChest(org.bukkit.World craftWorld, int x, int y, int z){
		final TileEntity tileEntity = ((CraftWorld)craftWorld).getHandle().getTileEntity(new BlockPosition(x, y, z));
		
		// A missing tile entity, or one that is not an ender chest, does nothing. Otherwise d() is
		// called; closeEnderChest calls f().
		if(tileEntity == null)
			return;
		
		if(tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest)tileEntity).d();
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void closeEnderChest(org.bukkit.World craftWorld, int x, int y, int z){
		final TileEntity tileEntity = ((CraftWorld)craftWorld).getHandle().getTileEntity(new BlockPosition(x, y, z));
		
		if(tileEntity == null)
			return;
		
		if(tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest)tileEntity).f();
	}
	
	@Override
	public void setBlockData4(org.bukkit.block.Block block, BlockData data, boolean update){
		((CraftBlock)block).setBlockData(data, update);
	}
	
	@Override
	@Nullable
	public BlockData createBlockDataOrNull(String data){
		try{
			// An unparsable data string returns null instead of throwing.
			return ((CraftServer)Bukkit.getServer()).createBlockData(data);
		}catch(IllegalArgumentException e){
			return null;
		}
	}
	
	@Override
	public BlockData createBlockData(Material material){
		return ((CraftServer)Bukkit.getServer()).createBlockData(material);
	}
	
	@Override
	public BlockData createBlockDataWithState(Material material, String state){
		return ((CraftServer)Bukkit.getServer()).createBlockData(material, state);
	}
	
	@Override
	public String getBlockDataKey(BlockData data){
		// Returns the full registry key including its namespace, for example "minecraft:stone".
		return IRegistry.BLOCK.getKey(((CraftBlockData)data).getState().getBlock()).toString();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void setSkinLayersAll(Object craftPlayer){
		try{
			// Reads the static DataWatcherObject in EntityHuman's field bi and sets it to 127 on
			// the given object. The parameter must be an EntityHuman handle, not a CraftPlayer, or
			// the cast fails.
			final DataWatcherObject<Byte> d = (DataWatcherObject<Byte>)ReflectionUtil
					.getField(EntityHuman.class, "bi").get(null);
			
			((EntityHuman)craftPlayer).getDataWatcher().set(d, (byte)127);
		} catch (IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	@Override
	@Nullable
	@SuppressWarnings("deprecation")
	public Material getMaterialById(int id){
		final Item item = Item.getById(id);
		
		// Ids that resolve to air return null.
		if(item instanceof ItemAir)
			return null;
		
		return CraftMagicNumbers.getMaterial(item);
	}

	@Override
	@SuppressWarnings({ "unchecked", "deprecation" })
	public Object createEquipmentPacket(int entityId, Map<HologramSlot, ItemStack> map){
		final List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R2.ItemStack>> itemPairs = new ArrayList<>(map.size());
		
		// Each hologram slot's nmsName must equal an EnumItemSlot constant name, or valueOf throws
		// IllegalArgumentException. Pairs follow the map's iteration order.
		map.entrySet().forEach(e -> itemPairs.add(
						new Pair<>(EnumItemSlot.valueOf(e.getKey().nmsName), CraftItemStack.asNMSCopy(e.getValue()))
					));
		
		return new PacketPlayOutEntityEquipment(entityId, (List)itemPairs);
	}
	
	@Override
	public void setNbtValue(ItemMeta meta, String key, Value<?> value){
		// The value is stored inside a compound that sits in the meta's unhandled-tags map under
		// getNbtCompoundKey(). That compound is created on first use. Any exception is printed.
		try{
			((NBTTagCompound)getNbtMap(meta)
					.computeIfAbsent(getNbtCompoundKey(), s1 -> new NBTTagCompound()))
					.set(key, valueToNbt(value));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	@Nullable
	public Value<?> getNbtValue(ItemMeta meta, String key){
		try{
			// Returns null when the compound or the key is missing. Otherwise the tag is converted
			// with nbtToValue, which can itself return null.
			final NBTTagCompound nbtCompound = (NBTTagCompound)getNbtMap(meta).get(getNbtCompoundKey());
			
			if(nbtCompound == null)
				return null;
			
			final NBTBase nbtBase = nbtCompound.get(key);
			
			if(nbtBase == null)
				return null;
			
			return nbtToValue(nbtBase);
		}catch (Exception e){
			e.printStackTrace();
			
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getNbtMap(ItemMeta meta) throws Exception {
		// Reads the meta's unhandled-tags map through the field NMSClass keeps, so changes to the
		// map change the meta itself.
		return (Map<String, NBTBase>)NMSClass.unhandledTagsField.get(meta);
	}

	@Override
	public void collectItem(Entity entity, Entity item, int stackSize){
		((EntityLiving)((CraftEntity)entity).getHandle()).receive(((CraftEntity)item).getHandle(), stackSize);
	}
	
	@Override
	public boolean hasBlocks(org.bukkit.World bworld, int chunkX, int chunkZ, int ySection){
		final ChunkSection section = ((CraftWorld)bworld).getHandle()
				.getChunkAt(chunkX, chunkZ)
				.getSections()[ySection];
		
		// A null section slot gives true. Otherwise the result is whatever the section's c()
		// returns.
		return section != null ? section.c() : true;
	}
	
	@Override
	public ItemStack setNbtFromJson(ItemStack itemStack, String json){
		final net.minecraft.server.v1_16_R2.ItemStack realStack = CraftItemStack.asNMSCopy(itemStack);
		
		try{
			// The parsed JSON replaces the whole tag of the copy. A syntax error is rethrown as
			// InvalidParameterException with the parser's message.
			realStack.setTag(MojangsonParser.parse(json));
		}catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
		
		return CraftItemStack.asCraftMirror(realStack);
	}
	
	@Override
	public String getNbtJson(ItemStack itemStack){
		final net.minecraft.server.v1_16_R2.ItemStack realStack = CraftItemStack.asNMSCopy(itemStack);
		
		// Returns null when the copy is null or has no tag. Otherwise the tag's string form is
		// returned.
		return realStack == null || realStack.getTag() == null ? null : realStack.getTag().toString();
	}

	@Override
	public void setFireballDirection(Entity fireball, Vector direction){
		((CraftFireball)fireball).getHandle().setDirection(direction.getX() * 10, direction.getY() * 10, direction.getZ() * 10);
	}

	@Override
	@Nullable
	public String[] getSkinTextures(Player player){
		final EntityPlayer nmsP = ((CraftPlayer)player).getHandle();
		// Takes the first "textures" property of the player's profile. The result holds the value
		// at index 0 and the signature at index 1, or is null when the property is missing.
		final Optional<Property> optProperty = nmsP.getProfile().getProperties().get("textures").stream().findFirst();
		
		if(!optProperty.isPresent())
			return null;
		
		return new String[]{ /* value: */ optProperty.get().getValue(), /* signature: */ optProperty.get().getSignature() };
	}

	@Override
	public boolean addChunkTicket(org.bukkit.World world, int cx, int cz, Plugin plugin){
		// Delegates to CraftWorld's plugin chunk tickets and returns its result; removeChunkTicket
		// mirrors this.
		return ((CraftWorld)world).addPluginChunkTicket(cx, cz, plugin);
	}

	@Override
	public boolean removeChunkTicket(org.bukkit.World world, int cx, int cz, Plugin plugin){
		return ((CraftWorld)world).removePluginChunkTicket(cx, cz, plugin);
	}
	
}
