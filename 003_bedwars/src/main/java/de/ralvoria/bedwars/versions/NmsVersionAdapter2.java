/*
 * Adapts the plugin's version-neutral operations to the 1.13 R2 server internals. Most methods
 * cast Bukkit objects to their CraftBukkit wrappers, take the underlying server handle and call it
 * directly, build raw packets, or reach non-public fields by reflection. A recursive pair of
 * converters, nbtToValue and valueToNbt, translates between the server's NBT tags and the plugin's
 * flag value tree, and entity, block, item, ability and custom item-tag snapshots all pass through
 * them. Chunk methods edit the world's loaded-chunk map, unload queue and region file cache
 * directly, and the world's chunk provider can be swapped for an inert one. Many methods catch
 * reflection errors and only print the stack trace, so those failures show up only in the log.
 */
package de.ralvoria.bedwars.versions;

import com.google.common.util.concurrent.ListenableFuture;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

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
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.ChatUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.util.ReflectionUtil;
import de.ralvoria.bedwars.util.SkinData;
import de.ralvoria.bedwars.util.Synchronizer;
import de.ralvoria.bedwars.versions.AttributeData.Modifier;
import de.ralvoria.bedwars.versions.VillagerMerchant.Trade;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.server.v1_13_R2.AttributeInstance;
import net.minecraft.server.v1_13_R2.AttributeMapBase;
import net.minecraft.server.v1_13_R2.AttributeModifier;
import net.minecraft.server.v1_13_R2.Block;
import net.minecraft.server.v1_13_R2.BlockPosition;
import net.minecraft.server.v1_13_R2.BlockStateList;
import net.minecraft.server.v1_13_R2.Blocks;
import net.minecraft.server.v1_13_R2.ChatComponentText;
import net.minecraft.server.v1_13_R2.ChatMessage;
import net.minecraft.server.v1_13_R2.ChatMessageType;
import net.minecraft.server.v1_13_R2.Chunk;
import net.minecraft.server.v1_13_R2.ChunkProviderServer;
import net.minecraft.server.v1_13_R2.ChunkSection;
import net.minecraft.server.v1_13_R2.ContainerAnvil;
import net.minecraft.server.v1_13_R2.ContainerMerchant;
import net.minecraft.server.v1_13_R2.DamageSource;
import net.minecraft.server.v1_13_R2.DataWatcherObject;
import net.minecraft.server.v1_13_R2.DedicatedServer;
import net.minecraft.server.v1_13_R2.EntityFireball;
import net.minecraft.server.v1_13_R2.EntityHuman;
import net.minecraft.server.v1_13_R2.EntityInsentient;
import net.minecraft.server.v1_13_R2.EntityLiving;
import net.minecraft.server.v1_13_R2.EntityPlayer;
import net.minecraft.server.v1_13_R2.EntityTameableAnimal;
import net.minecraft.server.v1_13_R2.EntityTypes;
import net.minecraft.server.v1_13_R2.EnumGamemode;
import net.minecraft.server.v1_13_R2.GenericAttributes;
import net.minecraft.server.v1_13_R2.IAsyncTaskHandler;
import net.minecraft.server.v1_13_R2.IBlockData;
import net.minecraft.server.v1_13_R2.IBlockState;
import net.minecraft.server.v1_13_R2.IChatBaseComponent;
import net.minecraft.server.v1_13_R2.IChunkAccess;
import net.minecraft.server.v1_13_R2.IChunkLoader;
import net.minecraft.server.v1_13_R2.IMerchant;
import net.minecraft.server.v1_13_R2.IRegistry;
import net.minecraft.server.v1_13_R2.InventoryMerchant;
import net.minecraft.server.v1_13_R2.Item;
import net.minecraft.server.v1_13_R2.ItemAir;
import net.minecraft.server.v1_13_R2.MerchantRecipe;
import net.minecraft.server.v1_13_R2.MerchantRecipeList;
import net.minecraft.server.v1_13_R2.MinecraftKey;
import net.minecraft.server.v1_13_R2.MinecraftServer;
import net.minecraft.server.v1_13_R2.MojangsonParser;
import net.minecraft.server.v1_13_R2.NBTBase;
import net.minecraft.server.v1_13_R2.NBTTagByte;
import net.minecraft.server.v1_13_R2.NBTTagByteArray;
import net.minecraft.server.v1_13_R2.NBTTagCompound;
import net.minecraft.server.v1_13_R2.NBTTagDouble;
import net.minecraft.server.v1_13_R2.NBTTagFloat;
import net.minecraft.server.v1_13_R2.NBTTagInt;
import net.minecraft.server.v1_13_R2.NBTTagIntArray;
import net.minecraft.server.v1_13_R2.NBTTagList;
import net.minecraft.server.v1_13_R2.NBTTagLong;
import net.minecraft.server.v1_13_R2.NBTTagLongArray;
import net.minecraft.server.v1_13_R2.NBTTagShort;
import net.minecraft.server.v1_13_R2.NBTTagString;
import net.minecraft.server.v1_13_R2.Packet;
import net.minecraft.server.v1_13_R2.PacketPlayInClientCommand;
import net.minecraft.server.v1_13_R2.PacketPlayOutChat;
import net.minecraft.server.v1_13_R2.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_13_R2.PacketPlayOutMapChunk;
import net.minecraft.server.v1_13_R2.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_13_R2.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_13_R2.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_13_R2.PacketPlayOutTitle;
import net.minecraft.server.v1_13_R2.PacketPlayOutUnloadChunk;
import net.minecraft.server.v1_13_R2.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_13_R2.PathEntity;
import net.minecraft.server.v1_13_R2.PathfinderGoalSit;
import net.minecraft.server.v1_13_R2.PlayerChunk;
import net.minecraft.server.v1_13_R2.PlayerChunkMap;
import net.minecraft.server.v1_13_R2.RegionFile;
import net.minecraft.server.v1_13_R2.RegionFileCache;
import net.minecraft.server.v1_13_R2.ScoreboardTeam;
import net.minecraft.server.v1_13_R2.TileEntity;
import net.minecraft.server.v1_13_R2.TileEntityEnderChest;
import net.minecraft.server.v1_13_R2.TileEntitySkull;
import net.minecraft.server.v1_13_R2.World;
import net.minecraft.server.v1_13_R2.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.longs.Long2ObjectArrayMap;
import org.bukkit.craftbukkit.v1_13_R2.CraftChunk;
import org.bukkit.craftbukkit.v1_13_R2.CraftServer;
import org.bukkit.craftbukkit.v1_13_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_13_R2.block.CraftBlock;
import org.bukkit.craftbukkit.v1_13_R2.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_13_R2.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_13_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_13_R2.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_13_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_13_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_13_R2.util.CraftMagicNumbers;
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
import org.bukkit.util.Vector;

/**
 * Most overrides cast the given Bukkit objects straight to CraftEntity, CraftPlayer, CraftWorld,
 * CraftBlock and similar classes of this server build, so an object from any other implementation
 * ends in a ClassCastException rather than a fallback.
 */
@SuppressWarnings({"rawtypes", "unchecked", "deprecation"})
public class NmsVersionAdapter2 extends VersionAdapter {
	
	// A fresh compound is passed to the handle's c, then the flag is stored in it as int 1 or 0,
	// and then the same compound is passed to f. Booleans are therefore written as int tags, not
	// byte tags.
	public void setEntityFlag(Entity e, String flag, boolean value){
		net.minecraft.server.v1_13_R2.Entity ent = ((CraftEntity) e).getHandle();
		NBTTagCompound tag = new NBTTagCompound();
		ent.c(tag);
		// setInt replaces an existing entry under the same key, so whatever c put there for this
		// flag is overwritten before the compound goes to f.
		tag.setInt(flag, value ? 1:0);
		ent.f(tag);
	}

	@Override
	public void refreshInventory(Player p) {
		EntityPlayer ep = ((CraftPlayer) p).getHandle();
		// The respawn command packet is built as the client would send it and handed to the
		// connection's a; sendPacket is not called, so nothing is sent to the client here.
		PacketPlayInClientCommand command = new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN);
		ep.playerConnection.a(command);
	}

	@Override
	public void setFollowRange(Entity e, int value) {
		// Both attribute setters cast the handle to EntityInsentient, so only mob-like entities
		// are accepted; a player or another non-insentient entity fails with ClassCastException.
		// Here the int range is widened to the attribute's double value.
		EntityInsentient ei = ((EntityInsentient) ((CraftEntity) e).getHandle());
		ei.getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(value);
	}

	@Override
	public void setMovementSpeed(Entity e, double value) {
		EntityInsentient ei = ((EntityInsentient) ((CraftEntity) e).getHandle());
		ei.getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(value);
	}

	@Override
	public void navigateTo(Entity e, Location destination) {
		EntityInsentient ei = ((EntityInsentient) ((CraftEntity) e).getHandle());
		// A null destination passes a null PathEntity to the navigation with the factor 1.0
		// instead of building a path.
		if(destination == null){
			ei.getNavigation().a((PathEntity) null, 1.0D);
			return;
		}
		// The navigation's a turns the exact coordinates into a PathEntity, which is then passed
		// on with the same 1.0 factor as the null case.
		PathEntity path = ei.getNavigation().a(destination.getX(), destination.getY(), destination.getZ());
		ei.getNavigation().a(path, 1.0D);
	}

	@Override
	public ItemStack setEnchantGlow(ItemStack is, boolean enabled) {
		is = is.clone();
		ItemMeta m = is.getItemMeta();
		// Enabling adds Unbreaking (DURABILITY) level 1 with the level restriction ignored and
		// hides enchantments; disabling removes that enchant at whatever level it has, together
		// with the hide flag.
		if(enabled){
			m.addEnchant(Enchantment.DURABILITY, 1, true);
			m.addItemFlags(ItemFlag.HIDE_ENCHANTS);
		}else{
			m.removeEnchant(Enchantment.DURABILITY);
			m.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
		}
		is.setItemMeta(m);
		
		return is;
	}

	@Override
	public ItemStack removeAttributes(ItemStack is) {
		// Null is returned as is; any other stack is cloned first, so the argument is never
		// modified.
		if(is == null)
			return is;
		
		is = is.clone();
		net.minecraft.server.v1_13_R2.ItemStack nis = CraftItemStack.asNMSCopy(is);
		NBTTagCompound nbttc;
		
		// asNMSCopy may produce a stack without a tag; a new compound is attached so the
		// AttributeModifiers entry has a place to go.
		if(!nis.hasTag()){
			nbttc = new NBTTagCompound();
			nis.setTag(nbttc);
		}else{
			nbttc = nis.getTag();
		}
		
		// An empty AttributeModifiers list replaces any modifier list already on the tag.
		nbttc.set("AttributeModifiers", new NBTTagList());
		nis.setTag(nbttc);
		// asCraftMirror wraps the NMS copy itself, so the returned stack is backed by nis rather
		// than copied once more.
		return CraftItemStack.asCraftMirror(nis);
	}

	@Override
	public ItemStack toSpawnEgg(ItemStack is, EntityType type){
		net.minecraft.server.v1_13_R2.ItemStack nmsStack = CraftItemStack.asNMSCopy(is);
		
		// The key is the enum name in lower case plus _spawn_egg, e.g. EntityType.ZOMBIE gives
		// zombie_spawn_egg and MUSHROOM_COW gives mushroom_cow_spawn_egg.
		Item item = (Item) IRegistry.ITEM.get(new MinecraftKey(type.name().toLowerCase() + "_spawn_egg"));
		
		// When the lookup yields null, sheep_spawn_egg is used, so every type gets some egg item.
		if(item == null)
			item = (Item) IRegistry.ITEM.get(new MinecraftKey("sheep_spawn_egg"));
		
		nmsStack.setItem(item);
		is = CraftItemStack.asBukkitCopy(nmsStack);
		return is;
	}

	@Override
	public EntityType getSpawnEggType(ItemStack is){
		net.minecraft.server.v1_13_R2.ItemStack nmsStack = CraftItemStack.asNMSCopy(is);
		Item item = nmsStack.getItem();
		// Reverses toSpawnEgg: the item's registry path, without namespace, has _spawn_egg removed
		// and is resolved by EntityUtil, e.g. zombie_spawn_egg gives zombie. A non-egg item passes
		// its plain path, such as stone, unchanged.
		return EntityUtil.getEntityType(IRegistry.ITEM.getKey(item).getKey().replace("_spawn_egg", ""));
	}
	
	@Override
	public void setPlayerTime(Player p, long time){
		// Only a packet is sent: its first value is the player's current player time, its second
		// the requested time, and false is passed as third argument. The server-side world time is
		// not touched.
		PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(p.getPlayerTime(), time, false);
		EntityPlayer ep = ((CraftPlayer) p).getHandle();
		ep.playerConnection.sendPacket(packet);
	}
	
	@Override
	public void sendGameStateChange(Player p, int id, float value){
		EntityPlayer ep = ((CraftPlayer) p).getHandle();
		// Id and value go into the packet unchecked; callers must supply numbers the client
		// understands.
		ep.playerConnection.sendPacket(new PacketPlayOutGameStateChange(id, value));
	}
	
	@Override
	public void createTeam(List<Player> players, List<Player> receiver, ChatColor color){
		// Update first the team color
		this.updateTeamColor(receiver, color);
		
		// The packet has no setters for these values, so its fields are written by reflection by
		// name: the team name from getTeamName(color), a text component holding the color's code
		// string, the players' names as a list, and 0 into i.
		PacketPlayOutScoreboardTeam team = new PacketPlayOutScoreboardTeam();
		
		// Each team name is derived from the color alone, so players sharing a color end up in one
		// team and the color update sent first targets the same team.
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), team, getTeamName(color));
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "c"), team, new ChatComponentText(color.toString()));
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "h"), team, ChatUtil.toList(EntityUtil.getNames(players)));
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), team, 0);
		
		// The same packet instance is sent to every receiver; an empty receiver list sends
		// nothing.
		for(Player p:receiver)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(team);
	}
	
	@Override
	public void updateTeamColor(List<Player> receiver, ChatColor color){
		PacketPlayOutScoreboardTeam team = new PacketPlayOutScoreboardTeam();
		
		// Only the team name and the value 1 in field i are set; every other field keeps the
		// packet's defaults.
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), team, this.getTeamName(color));
		ReflectionUtil.setValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), team, 1);
		
		for(Player p:receiver)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(team);
	}
	
	@Override
	public void damageByPlayer(Entity entity, Player damager, float damage){
		net.minecraft.server.v1_13_R2.Entity e = ((CraftEntity) entity).getHandle();
		
		// The damage is attributed to the damager's handle through DamageSource.playerAttack and
		// applied with the entity's own damageEntity.
		e.damageEntity(DamageSource.playerAttack(((CraftPlayer) damager).getHandle()), damage);
	}
	
	@Override
	public void damageStuck(Entity entity, float damage){
		net.minecraft.server.v1_13_R2.Entity e = ((CraftEntity) entity).getHandle();
		
		// Uses the fixed STUCK source, so no attacker is attached to this damage.
		e.damageEntity(DamageSource.STUCK, damage);
	}
	
	@Override
	public Collection<? extends Player> getOnlinePlayers(){
		return Bukkit.getOnlinePlayers();
	}
	
	@Override
	public void setBlockLegacy(Location loc, Material mat, byte data){
		try{
			// Places the block by writing into the chunk section directly instead of going through
			// the world's block setter; any exception is caught at the end and only printed.
			World world = ((CraftWorld) loc.getWorld()).getHandle();
			
			int x = loc.getBlockX();
			int y = loc.getBlockY();
			int z = loc.getBlockZ();
			
			// createBlockData is called reflectively on the Material; only the block of the
			// resulting CraftBlockData is kept, and its default state is what gets written below.
			CraftBlockData cdd = (CraftBlockData) Material.class.getMethod("createBlockData").invoke(mat);
			Block b = cdd.getState().getBlock();
			
			BlockPosition pos = new BlockPosition(x, y, z);
			// Chunk coordinates are block coordinates shifted right by 4, which floors for
			// negatives: x = -17 gives chunk -2.
			Chunk c = world.getChunkAt(x >> 4, z >> 4);
			ChunkSection[] sections = c.getSections();
			
			// y >> 4 picks the 16-block section; a y outside the array's range throws, which the
			// catch below prints.
			int cy = y >> 4;
			ChunkSection section = sections[cy];
			
			// Empty sections are null in the array. A new one is created with base y cy << 4
			// (section 3 starts at y = 48) and stored back so the write below is kept by the
			// chunk.
			if(section == null){
				section = new ChunkSection(cy << 4, world.worldProvider.g());
				sections[cy] = section;
			}
			
			// Local coordinates are the low four bits, e.g. x = -17 gives 15, the last column of
			// chunk -2.
			section.setType(x & 15, y & 15, z & 15, b.getBlockData());
			c.d(pos);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void sendChunk(org.bukkit.Chunk c, Player... p){
		Chunk chunk = ((CraftChunk) c).getHandle();
		// One packet built with 65535 is shared by every listed player; with no players given,
		// nothing is sent.
		PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(chunk, 65535);
		
		for(Player pp:p)
			((CraftPlayer) pp).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public void setGameMode(Player p, int gameMode){
		EntityPlayer ep = ((CraftPlayer) p).getHandle();
		// Only the client is told, with id 3 and the mode number as the packet's float value; the
		// server-side game mode stays as it was.
		ep.playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, gameMode));
	}
	
	@Override
	public void updateGameMode(Player p, List<Player> receiver, int gmId){
		EntityPlayer ep = ((CraftPlayer) p).getHandle();
		// The info packet first captures the player's real game mode; the reflection below
		// overwrites it before sending.
		PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, ep);
		try{
			// Each entry of the packet's private list b is patched: the first declared field of
			// type EnumGamemode is set to EnumGamemode.getById(gmId), so receivers see a mode
			// different from the one the server holds.
			Field field = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			field.setAccessible(true);
			
			List<Object> list = (List<Object>) field.get(packet);
			
			for(Object d:list){
				for(Field f:d.getClass().getDeclaredFields()){
					if(f.getType() == EnumGamemode.class){
						f.setAccessible(true);
						f.set(d, EnumGamemode.getById(gmId));
						break;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// If the reflection failed, the stack trace has been printed and the packet still goes out
		// unpatched, carrying the player's real mode.
		for(Player r:receiver)
			((CraftPlayer) r).getHandle().playerConnection.sendPacket(packet);
	}
	
	@SuppressWarnings("serial")
	@Override
	public void openTradeWindow(VillagerMerchant villagerMerchant, Player p){
		EntityPlayer player = ((CraftPlayer) p).getHandle();
		// Builds a merchant window backed by an anonymous IMerchant rather than a villager entity.
		// Each Trade becomes a MerchantRecipe with 0 uses and the trade's max uses, and the
		// LinkedHashMap keeps offer order while mapping recipes back to their Trade.
		MerchantRecipeList recipes = new MerchantRecipeList();
		final Map<MerchantRecipe, Trade> trades = new LinkedHashMap<MerchantRecipe, Trade>();
		
		for(Trade trade:villagerMerchant.getOffers()){
			// Index 1 of the ingredients is read unconditionally, so each trade must supply two
			// ingredient slots.
			MerchantRecipe recipe = new MerchantRecipe(CraftItemStack.asNMSCopy(trade.getIngredients()[0]), CraftItemStack.asNMSCopy(trade.getIngredients()[1]),
					CraftItemStack.asNMSCopy(trade.getResult()), 0, trade.getMaxUses());
			
			trades.put(recipe, trade);
		}
		
		// keySet of the LinkedHashMap yields recipes in insertion order, so the window lists
		// offers in the order getOffers returned them.
		recipes.addAll(trades.keySet());
		
		player.openTrade(new IMerchant(){

			// Setting a trader is ignored and getTrader always returns the viewing player, so the
			// merchant stays bound to that one player.
			@Override
			public void setTradingPlayer(EntityHuman entityhuman) {}

			@Override
			public EntityHuman getTrader() {
				return player;
			}

			@Override
			public MerchantRecipeList getOffers(EntityHuman entityhuman) {
				return recipes;
			}

			// The trade is looked up by the recipe currently selected in the merchant inventory,
			// not by the argument, and its buy listener runs only when both the trade and the
			// listener exist.
			@Override
			public void a(MerchantRecipe merchantrecipe) { // on buy item
				InventoryMerchant inventory = this.getMerchantInventory();
				Trade trade = trades.get(inventory.getRecipe());
				
				if(trade != null && trade.getBuyListener() != null)
					trade.getBuyListener().run();
			}

			@Override
			public void a(net.minecraft.server.v1_13_R2.ItemStack itemstack) { // on change item
				// When the result slot 2 holds an item, it is replaced by a copy of the trade's
				// actual result, so the output shows that stack instead of the one stored in the
				// recipe.
				InventoryMerchant inventory = this.getMerchantInventory();
				
				if(inventory.getItem(2) != null){
					// Fix trading result reset
					Trade trade = trades.get(inventory.getRecipe());
					
					if(trade != null)
						inventory.setItem(2, CraftItemStack.asNMSCopy(trade.getActualResult()));
				}
			}

			@Override
			public IChatBaseComponent getScoreboardDisplayName() {
				// The window title is the merchant's title wrapped in a text component; the static
				// ScoreboardTeam.a receives a null team together with it.
				return ScoreboardTeam.a((ScoreboardTeam) null, new ChatComponentText(villagerMerchant.getTitle()));
			}

			@Override
			public World getWorld() {
				return player.world;
			}

			@Override
			public BlockPosition getPosition() {
				return player.bedPosition;
			}
			
			// Casts the player's active container to ContainerMerchant; this only holds while the
			// window opened here is the active one, otherwise a ClassCastException is thrown.
			private InventoryMerchant getMerchantInventory(){
				return ((ContainerMerchant) player.activeContainer).d();
			}
			
		});
	}
	
	@SuppressWarnings("serial")
	@Override
	public Inventory createAnvilInventory(AnvilGUI anvilGUI, Player p){
		EntityPlayer ep = ((CraftPlayer) p).getHandle();
		
		// The container is tied to the dummy position 0,0,0; canUse is overridden to return true
		// so that position check always passes and no real anvil block is needed.
		ContainerAnvil container = new ContainerAnvil(ep.inventory, ep.world, new BlockPosition(0, 0, 0), ep){

			@Override
			public boolean canUse(EntityHuman entityhuman) {
				return true;
			}
			
		};
		
		Inventory inv = container.getBukkitView().getTopInventory();
		
		// Order matters: a new window id is taken, the paper is placed, the open packet is sent
		// with that id, and only then the container becomes active with the same id and the player
		// is added as slot listener so later slot changes reach the client.
		int containerId = ep.nextContainerCounter();
		// The paper in the first slot carries the default message as display name, which becomes
		// the initial text of the anvil field.
		inv.setItem(0, ItemUtil.withDisplayName(new ItemStack(Material.PAPER), anvilGUI.getDefaultMessage()));
		
		// The window type is the anvil id and the title is the translation key of the anvil block
		// plus .name, resolved by the client.
		PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(containerId, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.a() + ".name"));
		ep.playerConnection.sendPacket(packet);
		ep.activeContainer = container;
		container.windowId = containerId;
		container.addSlotListener(ep);
		
		return inv;
	}
	
	@Override
	public void sendTitle(String title, String subTitle, Player p, int stayTime, int fadeIn, int fadeOut){
		// With title_inchat off, three packets go out: timing, subtitle, then title. The timing
		// constructor receives fadeOut, stayTime and fadeIn in that order, and String.valueOf
		// turns a null title or subtitle into the text null.
		if(!ConfigValue.title_inchat){
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(fadeOut, stayTime, fadeIn));
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, new ChatComponentText(String.valueOf(subTitle))));
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, new ChatComponentText(String.valueOf(title))));
		}else{
			// In chat mode the title and the subtitle are sent as two messages, and an empty
			// subtitle is skipped; subTitle must not be null here because equals is called on it.
			p.sendMessage(title);
			if(!subTitle.equals(""))
				p.sendMessage(subTitle);
		}
	}
	
	@Override
	public String getServerProperty(String propertyName){
		// Reads the raw value from the dedicated server's property manager; an unknown name gives
		// null, as Properties.getProperty does for missing keys.
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(propertyName);
	}
	
	@Override
	public void setSilent(Entity e, boolean silent){
		((CraftEntity) e).getHandle().b(silent);
	}
	@Override
	public void teleportEntity(Entity entity, Location loc){
		// Non-players that change world are first moved with teleportTo; every non-player then
		// gets its exact position and rotation through setLocation.
		if(!(entity instanceof CraftPlayer)){
			net.minecraft.server.v1_13_R2.Entity e = ((CraftEntity) entity).getHandle();
			if(!loc.getWorld().equals(entity.getWorld())){
				e.teleportTo(loc, false);
			}
			e.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
		}else{
			EntityPlayer e = ((CraftPlayer) entity).getHandle();
			// Players in the same world are moved through their connection's teleport; across
			// worlds the server's player list moveToWorld is called with the target world's
			// dimension and the location.
			if(entity.getWorld().equals(loc.getWorld())){
				e.playerConnection.teleport(loc);
			}else{
				CraftServer server = (CraftServer) Bukkit.getServer();
				WorldServer newWorld = ((CraftWorld) loc.getWorld()).getHandle();
				server.getHandle().moveToWorld(e, newWorld.dimension, true, loc, true);
			}
		}
	}
	@Override
	public void sendActionBar(Player p, String text){
		IChatBaseComponent barComp = new ChatComponentText(String.valueOf(text));
		// The GAME_INFO message type shows the text above the hotbar instead of in chat; a null
		// text shows as null.
		PacketPlayOutChat barPacket = new PacketPlayOutChat(barComp, ChatMessageType.GAME_INFO);
		
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(barPacket);
	}
	
	// The parameter is Object so the interface carries no server types; anything that is not a
	// Packet fails with ClassCastException.
	@Override
	public void sendPacket(Player p, Object packet){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}
	
	@Override
	public void hidePlayers(List<Player> players, List<Player> receiver){
		List<EntityPlayer> toHide = new ArrayList<>();
		
		for(Player p:players)
			toHide.add(((CraftPlayer) p).getHandle());
		
		// One REMOVE_PLAYER info packet lists all given players and is sent to each receiver in
		// turn.
		PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, toHide);
		
		for(Player p:receiver)
			this.sendPacket(p, packet);
	}
	
	@Override
	public void showPlayers(List<Player> players, List<Player> receiver){
		// Mirror of hidePlayers with ADD_PLAYER; the list named toHide holds the players to be
		// shown.
		List<EntityPlayer> toHide = new ArrayList<>();
		
		for(Player p:players)
			toHide.add(((CraftPlayer) p).getHandle());
		
		PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, toHide);
		
		for(Player p:receiver)
			this.sendPacket(p, packet);
	}
	
	@Override
	public void unloadChunk2(org.bukkit.Chunk bchunk){
		// Drops one chunk from memory without any save call: its region file is closed and evicted
		// from the cache, its entities are removed, and its entry is taken out of both the
		// provider's loaded map and its unload queue.
		try{
			int chunkX = bchunk.getX();
			int chunkZ = bchunk.getZ();
			WorldServer world = ((CraftWorld) bchunk.getWorld()).getHandle();
			Chunk chunk = world.getChunkAt(chunkX, chunkZ);
			
			// Region files cover 32 by 32 chunks, so the name uses chunk coordinates shifted right
			// by 5, e.g. chunk (-1, 40) lies in r.-1.1.mca.
			File oldRegionFile = new File(new File(bchunk.getWorld().getWorldFolder(), "region"), "r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
			
			closeRegionFile(oldRegionFile);
			chunk.removeEntities();
			
			try{
				// Iterates a copy of the loaded-chunk map so removals from the live map do not
				// disturb the loop. Only the entry holding this chunk is removed.
				Long2ObjectArrayMap<Chunk> map = new Long2ObjectArrayMap(world.getChunkProvider().chunks);
				for(Map.Entry<Long, Chunk> entry:map.entrySet()){
					// The identity comparison finds the key that holds this exact Chunk object;
					// the containsKey check skips keys already gone from the live map.
					if(entry.getValue() == chunk && world.getChunkProvider().chunks.containsKey(entry.getKey())){
						world.getChunkProvider().chunks.remove(entry.getKey());
						world.getChunkProvider().unloadQueue.remove(entry.getKey());
					}
				}
			}catch(NoClassDefFoundError e){
				// fastutil is not relocated on this server
				it.unimi.dsi.fastutil.longs.Long2ObjectMap<Chunk> nmap = new it.unimi.dsi.fastutil.longs.Long2ObjectArrayMap(world.getChunkProvider().chunks);
				// Same removal as above, run when the relocated fastutil class cannot be loaded.
				for(Map.Entry<Long, Chunk> entry:nmap.entrySet()){
					if(entry.getValue() == chunk && world.getChunkProvider().chunks.containsKey(entry.getKey())){
						world.getChunkProvider().chunks.remove(entry.getKey());
						world.getChunkProvider().unloadQueue.remove(entry.getKey());
					}
				}
			}
		}catch(IllegalStateException | ConcurrentModificationException io){
			new Synchronizer(true){

				@Override
				public void run() {
					unloadChunk2(bchunk);
				}
				
			};
		}
	}

	private void closeRegionFile(final File file){
		// The entry is removed from the static RegionFileCache map before c is called, so the
		// cache no longer holds it even when c throws; a file that was never cached is ignored.
		final RegionFile regionFile = RegionFileCache.cache.remove(file);
		
		if(regionFile == null)
			return;
		
		try{
			regionFile.c();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void setSkullTexture(Skull skull, String texture){
		org.bukkit.block.Block b = skull.getBlock();
		TileEntitySkull nmsSkull = ((TileEntitySkull) ((CraftWorld) b.getWorld()).getHandle().getTileEntity(new BlockPosition(b.getX(), b.getY(), b.getZ())));
		// The skull tile at the block's position is cast to TileEntitySkull, so the block must
		// still be a skull. The new profile has a random UUID, no name and textures as its only
		// property.
		GameProfile profile = new GameProfile(UUID.randomUUID(), (String) null);
		profile.getProperties().put("textures", new Property("textures", texture));
		nmsSkull.setGameProfile(profile);
		// update(true) forces the block state to be written back even if the block type changed
		// meanwhile.
		skull.getBlock().getState().update(true);
		return;
	}
	
	@Override
	@Nullable
	public String getSkullTexture(Skull skull){
		org.bukkit.block.Block b = skull.getBlock();
		TileEntitySkull nmsSkull = ((TileEntitySkull) ((CraftWorld) b.getWorld()).getHandle().getTileEntity(new BlockPosition(b.getX(), b.getY(), b.getZ())));
		// Returns null when the skull has no profile or when that profile holds no textures entry;
		// otherwise the value of the first textures property.
		if(nmsSkull.getGameProfile() == null) return null;
		PropertyMap map = nmsSkull.getGameProfile().getProperties();
		Collection<Property> col = map.get("textures");
		return col.size() >= 1 ? col.iterator().next().getValue():null;
	}
	
	@Override
	public void setSkullMetaTexture(SkullMeta meta, String texture){
		// Builds the same kind of profile as setSkullTexture, then stores it into the meta
		// implementation's declared field profile.
		GameProfile profileText = new GameProfile(UUID.randomUUID(), (String) null);
		profileText.getProperties().put("textures", new Property("textures", texture));
		
		try{
			// getDeclaredField looks only at the meta's concrete class; a missing field or an
			// access failure is printed and the meta is left as it was.
			Field profileField = meta.getClass().getDeclaredField("profile"); // WHY CraftMetaSkull?!
			profileField.setAccessible(true);
			profileField.set(meta, profileText);
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta meta){
		try{
			Field profileField = meta.getClass().getDeclaredField("profile"); // WHY CraftMetaSkull?!
			profileField.setAccessible(true);
			GameProfile profile = (GameProfile) profileField.get(meta);
			// A meta with no stored profile gives null; the same happens after any reflection
			// failure, which is printed.
			if(profile == null) return null;
			PropertyMap map = profile.getProperties();
			Collection<Property> textureEntries = map.get("textures");
			
			return textureEntries.size() >= 1 ? textureEntries.iterator().next().getValue():null;
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void clearChunks(org.bukkit.World w){
		// Drops every loaded chunk of the world from memory with no save call: first entities are
		// removed from each chunk, then the loaded map is cleared, then the unload queue, each
		// under a lock on the collection it touches.
		ChunkProviderServer provider = ((CraftWorld) w).getHandle().getChunkProvider();
		
		synchronized(provider.chunks){
			for(Chunk chunk:provider.chunks.values())
				chunk.removeEntities();
		}
		
		synchronized(provider.chunks){
			provider.chunks.clear();
		}
		
		synchronized(provider.unloadQueue){
			provider.unloadQueue.clear();
		}
	}
	
	@Override
	public void setClientSide(org.bukkit.World w, boolean b){
		WorldServer ws = ((CraftWorld) w).getHandle();
		
		try{
			// getField finds public fields only, inherited ones included, so the lookup works on
			// the runtime subclass of the world as long as the field stays public under this name.
			Field field = ws.getClass().getField("isClientSide"); // TODO: Check name change on version update
			ReflectionUtil.setValue(field, ws, b);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void setCaptureBlockStates(org.bukkit.World w, boolean b){
		WorldServer ws = ((CraftWorld) w).getHandle();
		
		try{
			// Same reflective switch as setClientSide, applied to the world's captureBlockStates
			// field.
			Field field = ws.getClass().getField("captureBlockStates"); // TODO: Check name change on version update
			ReflectionUtil.setValue(field, ws, b);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isForceUpgrade(){
		MinecraftServer ms = MinecraftServer.getServer();
		
		try{
			// Reads the server's forceUpgrade field; on reflection failure the error is printed
			// and false is returned.
			return ReflectionUtil.getField(MinecraftServer.class, "forceUpgrade").getBoolean(ms);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public CompoundFlag getEntityFlags(Entity e){
		// The handle's full save data is converted into a flag tree; the cast holds because save
		// returns the compound it fills, which nbtToValue maps to a CompoundFlag.
		return (CompoundFlag) nbtToValue(((CraftEntity) e).getHandle().save(new NBTTagCompound()));
	}
	
	@Override
	public void applyEntityFlags(Entity e, CompoundFlag cf){
		this.applyEntityFlags(((CraftEntity) e).getHandle(), cf);
	}
	
	private void applyEntityFlags(net.minecraft.server.v1_13_R2.Entity e, CompoundFlag cf){
		// cf must be a CompoundFlag so valueToNbt yields the NBTTagCompound handed to the handle's
		// f.
		e.f((NBTTagCompound) valueToNbt(cf));
	}
	
	private Value<?> nbtToValue(NBTBase basetag){
		// Dispatches on the standard NBT type ids: 1 byte, 2 short, 3 int, 4 long, 5 float, 6
		// double, 7 byte array, 8 string, 9 list, 10 compound, 11 int array, 12 long array. Any
		// other id yields null, and the list and compound branches skip null children, so such
		// tags disappear from the result.
		switch(basetag.getTypeId()){
			case 1:
				NBTTagByte byteTag = (NBTTagByte) basetag;
				return new ByteFlag(byteTag.asByte());
			case 2:
				NBTTagShort shortTag = (NBTTagShort) basetag;
				return new ShortFlag(shortTag.asShort());
			case 3:
				NBTTagInt intTag = (NBTTagInt) basetag;
				return new IntFlag(intTag.asInt());
			case 4:
				NBTTagLong longTag = (NBTTagLong) basetag;
				return new LongFlag(longTag.asLong());
			case 5:
				NBTTagFloat floatTag = (NBTTagFloat) basetag;
				return new FloatFlag(floatTag.asFloat());
			case 6:
				NBTTagDouble doubleTag = (NBTTagDouble) basetag;
				return new DoubleFlag(doubleTag.asDouble());
			case 7:
				NBTTagByteArray byteArrayTag = (NBTTagByteArray) basetag;
				return new ByteArrayFlag(byteArrayTag.c());
			case 8:
				NBTTagString stringTag = (NBTTagString) basetag;
				return new StringFlag(stringTag.asString());
			case 9:
				NBTTagList list = (NBTTagList) basetag;
				// The list size is only a capacity hint; elements are appended in index order,
				// each converted recursively.
				ListFlag listFlag = new ListFlag(new ArrayDeque<>(list.size()));
				
				for(int i=0; i<list.size(); i++){
					Value<?> value = nbtToValue(list.get(i));
					
					if(value != null)
						listFlag.getValue().add(value);
				}
				
				return listFlag;
			case 10:
				NBTTagCompound compound = (NBTTagCompound) basetag;
				// compound.d() only sizes the deque; each key becomes a FlagEntry holding the
				// recursively converted value, in the order getKeys returns them.
				CompoundFlag compoundFlag = new CompoundFlag(new ArrayDeque<>(compound.d()));
				
				for(String key:compound.getKeys()){
					Value<?> value = nbtToValue(compound.get(key));
					
					if(value != null)
						compoundFlag.getValue().add(new FlagEntry(key, value));
				}
				
				return compoundFlag;
			case 11:
				NBTTagIntArray iA = (NBTTagIntArray) basetag;
				return new IntArrayFlag(iA.d());
			case 12:
				NBTTagLongArray lA = (NBTTagLongArray) basetag;
				return new LongArrayFlag(lA.d());
		}
		return null;
	}
	
	private NBTBase valueToNbt(Value<?> value){
		// Inverse of nbtToValue keyed by FlagType: COLLECTION builds a list and COLLECTION_FLAGS a
		// compound. An IntFlag(5) becomes NBTTagInt(5), which nbtToValue turns back into
		// IntFlag(5). Types without a case return null, which the list and compound branches skip.
		switch(value.getType()){
			case BYTE:
				ByteFlag byteFlag = (ByteFlag) value;
				return new NBTTagByte((byte) byteFlag.getValue());
			case SHORT:
				ShortFlag shortFlag = (ShortFlag) value;
				return new NBTTagShort((short) shortFlag.getValue());
			case INTEGER:
				IntFlag intFlag = (IntFlag) value;
				return new NBTTagInt((int) intFlag.getValue());
			case LONG:
				LongFlag longFlag = (LongFlag) value;
				return new NBTTagLong((long) longFlag.getValue());
			case FLOAT:
				FloatFlag floatFlag = (FloatFlag) value;
				return new NBTTagFloat((float) floatFlag.getValue());
			case DOUBLE:
				DoubleFlag doubleFlag = (DoubleFlag) value;
				return new NBTTagDouble((double) doubleFlag.getValue());
			case STRING:
				StringFlag stringFlag = (StringFlag) value;
				return new NBTTagString((String) stringFlag.getValue());
			case COLLECTION:
				ListFlag listFlag = (ListFlag) value;
				NBTTagList list = new NBTTagList();
				
				for(Value<?> subValue:listFlag.getValue()){
					NBTBase subNBT = this.valueToNbt(subValue);
					if(subNBT != null)
						list.add(subNBT);
				}
				return list;
			case ARRAY_BYTE:
				ByteArrayFlag byteArrayFlag = (ByteArrayFlag) value;
				return new NBTTagByteArray(byteArrayFlag.getValue());
			case ARRAY_INTEGER:
				IntArrayFlag intArrayFlag = (IntArrayFlag) value;
				return new NBTTagIntArray(intArrayFlag.getValue());
			case COLLECTION_FLAGS:
				CompoundFlag compoundFlag = (CompoundFlag) value;
				NBTTagCompound compound = new NBTTagCompound();
				
				for(FlagEntry subValue:compoundFlag.getValue()){
					NBTBase subNBT = this.valueToNbt(subValue.getValue());
					if(subNBT != null)
						compound.set(subValue.getKey(), subNBT);
				}
				return compound;
			case ARRAY_LONG:
				LongArrayFlag longArrayFlag = (LongArrayFlag) value;
				return new NBTTagLongArray(longArrayFlag.getValue());
		}
		return null;
	}
	@Override
	@Nullable
	public CompoundFlag getBlockFlags(Location loc){
		CompoundFlag cf = new CompoundFlag();

		World world = ((CraftWorld) loc.getWorld()).getHandle();
		BlockPosition blockPos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
		
		// Records the block's registry path without namespace, e.g. minecraft:stone is stored as
		// stone, which setBlockFlags resolves again in the default namespace.
		cf.add(new FlagEntry("type", new StringFlag(IRegistry.BLOCK.getKey(world.getType(blockPos).getBlock()).getKey()))); 
		
		TileEntity tile = world.getTileEntity(blockPos);
		if(tile != null){
			NBTTagCompound compound = tile.save(new NBTTagCompound());
			
			// Tile data is kept only when compound.d() is at least 5; id, x, y and z are then
			// removed so the data can be loaded at any other position, where setBlockFlags writes
			// the target coordinates back.
			if(compound.d() >= 5){
				CompoundFlag d2 = (CompoundFlag) nbtToValue(compound);
				d2.remove("id");
				d2.remove("x");
				d2.remove("y");
				d2.remove("z");
			
				cf.getValue().add(new FlagEntry("entity", d2));
			}
		}
		
		CompoundFlag d2 = new CompoundFlag();
		
		// Each block property becomes a string entry, property name to value name, e.g. facing to
		// north, through getStateName.
		for(Map.Entry<IBlockState<?>, Comparable<?>> entry:world.getType(blockPos).getStateMap().entrySet())
			d2.add(new FlagEntry(entry.getKey().a(), new StringFlag(getStateName(entry.getKey(), entry.getValue()))));
		
		// The state entry is added only when the block has at least one property.
		if(d2.getValue().size() >= 1)
			cf.add(new FlagEntry("state", d2));
		
		return cf.getValue().size() >= 1 ? cf:null;
	}
	
	private static <T extends Comparable<T>> String getStateName(IBlockState<T> bs, Comparable<?> comp){
		// The unchecked cast lets a wildcard-typed value reach the state's typed a; the value
		// comes from the same state's map, so the types agree at runtime.
		return bs.a((T) comp);
	}
	
	@Override
	public void setBlockFlags(Location loc, CompoundFlag cf){
		// Reverse of getBlockFlags: the block is placed only when a type entry exists, and tile
		// data is applied only when a tile entity is present afterwards.
		FlagEntry entityData = cf.get("entity");
		FlagEntry stateData = cf.get("state");
		FlagEntry typeData = cf.get("type");
		
		World world = ((CraftWorld) loc.getWorld()).getHandle();
		BlockPosition blockPos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
		
		if(typeData != null){
			// The type value must be a String registry key; a path without namespace resolves in
			// the minecraft namespace.
			Block block = IRegistry.BLOCK.get(new MinecraftKey((String) typeData.getValue().getValue()));
			IBlockData blockData = block.getBlockData();
			
			if(stateData != null){
				CompoundFlag states = (CompoundFlag) stateData.getValue();
				BlockStateList<Block, IBlockData> stateList = blockData.getBlock().getStates();
				
				for(FlagEntry entry:states.getValue()){
					// Non-string entries and property names unknown to this block are skipped, so
					// those properties keep the block's default.
					if(entry.getValue().getType() != FlagType.STRING)
						continue;
					
					IBlockState state = stateList.a(((FlagEntry) entry).getKey());
					
					if(state == null)
						continue;
					
					// When the Optional from state.b is empty the property keeps its current
					// value; otherwise withState applies it to blockData.
					Optional<? extends Comparable<?>> comparale = state.b((String) ((FlagEntry) entry).getValue().getValue());
					
					if(comparale.isPresent())
						blockData = withState(blockData, state, comparale.get());
				}
			}
			
			// Writes straight into the chunk section exactly as setBlockLegacy does, creating the
			// section when it is null.
			Chunk chunk = world.getChunkAt(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
			
			ChunkSection[] sections = chunk.getSections();
			ChunkSection section = sections[loc.getBlockY() >> 4];
			
			if(section == null){
				section = new ChunkSection(loc.getBlockY() >> 4 << 4, world.worldProvider.g());
				sections[loc.getBlockY() >> 4] = section;
			}
			
			section.setType(loc.getBlockX()  & 15, loc.getBlockY() & 15, loc.getBlockZ() & 15, blockData);
			chunk.d(blockPos);
		}
		
		if(entityData != null){
			TileEntity tile = world.getTileEntity(blockPos);
			
			// When no tile entity exists at the position, the entity data is dropped.
			if(tile != null){
				CompoundFlag cf2 = (CompoundFlag) entityData.getValue();
				
				// The coordinates are added to the caller's own CompoundFlag taken from cf, so the
				// argument is modified by this call.
				cf2.add(new FlagEntry("x", new IntFlag(loc.getBlockX())));
				cf2.add(new FlagEntry("y", new IntFlag(loc.getBlockY())));
				cf2.add(new FlagEntry("z", new IntFlag(loc.getBlockZ())));
				
				tile.load((NBTTagCompound) valueToNbt(cf2));
			}
		}
	}
	
	private static <T extends Comparable<T>, V extends T> IBlockData withState(IBlockData blockData, Object stateobj, Object value){
		// The unchecked casts bridge the raw state and value types into the typed set call; the
		// value must be one the state allows, which the parsing above ensures.
		return blockData.set((IBlockState<T>) stateobj, (V) value);
	}
	
	@Override
	public Object getChunkProvider4(org.bukkit.World w){
		return ((CraftWorld) w).getHandle().getChunkProvider();
	}
	
	@Override
	public void setChunkProvider(org.bukkit.World w, Object chunkProvider){
		// Replaces the world's chunkProvider field by reflection; the Object parameter lets
		// callers pass the result of createEmptyChunkProvider or a provider saved earlier with
		// getChunkProvider4.
		Field field = ReflectionUtil.getField(World.class, "chunkProvider");
		
		try{
			field.set(((CraftWorld) w).getHandle(), chunkProvider);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public Object createEmptyChunkProvider(org.bukkit.World w){
		// Inert provider: built with null loader and generator and a task handler that reports not
		// being the main thread and returns null futures. Its overrides return null for chunk
		// requests, report success for every unload, do nothing on unload of a single chunk and
		// return the given position unchanged.
		return new ChunkProviderServer(((CraftWorld) w).getHandle(), null, null, new IAsyncTaskHandler(){

			@Override
			public boolean isMainThread() {
				return false;
			}

			@Override
			public ListenableFuture<Object> postToMainThread(
					Runnable arg0) {
				return null;
			}
			
		}){

			@Override
			public void unload(Chunk arg0) {}

			@Override
			public IChunkAccess a(int x, int z, boolean create) {
				return null;
			}

			@Override
			public Chunk generateChunk(int x, int z) {
				return null;
			}

			@Override
			public boolean unloadChunks(BooleanSupplier arg0) {
				return true;
			}

			@Override
			public boolean unloadChunk(Chunk arg0, boolean arg1) {
				return true;
			}

			@Override
			public BlockPosition a(World arg0, String arg1, BlockPosition pos, int radius, boolean block) {
				return pos;
			}

		};
	}
	
	@Override
	public void removeEntity4(Entity e){
		((CraftWorld) e.getWorld()).getHandle().removeEntity(((CraftEntity) e).getHandle());
	}
	
	@Override
	public Entity spawnEntity(org.bukkit.World w, EntityType type, CompoundFlag cf){
		net.minecraft.server.v1_13_R2.World world = ((CraftWorld) w).getHandle();
		// The type's name is used as registry key to create the entity.
		net.minecraft.server.v1_13_R2.Entity e = EntityTypes.a(world, new MinecraftKey(type.getName()));
		
		// Flags are applied before addEntity, so the saved data, position included, is in place
		// when the world adds the entity.
		applyEntityFlags(e, cf);
		world.addEntity(e);
		
		return e.getBukkitEntity();
	}
	
	@Override
	public String getBlockKey(org.bukkit.World w, int x, int y, int z){
		WorldServer world = ((CraftWorld) w).getHandle();
		// Returns the registry path without namespace, unlike getBlockDataKey.
		return IRegistry.BLOCK.getKey(world.getType(new BlockPosition(x, y, z)).getBlock()).getKey();
	}
	
	@Override
	public boolean setBlockByName(org.bukkit.World w, int x, int y, int z, String key){
		WorldServer ws = ((CraftWorld) w).getHandle();
		// An unknown key returns false with the world unchanged; otherwise the default state is
		// set through the world's setter with 3 as flag value.
		Block b = IRegistry.BLOCK.get(new MinecraftKey(key));
		
		if(b == null)
			return false;
		
		ws.setTypeAndData(new BlockPosition(x, y, z), b.getBlockData(), 3);
		return true;
	}
	
	@Override
	public boolean setBlockSilently(org.bukkit.World w, int x, int y, int z, String key){
		WorldServer ws = ((CraftWorld) w).getHandle();
		Block b = IRegistry.BLOCK.get(new MinecraftKey(key));
		
		BlockPosition bp = new BlockPosition(x, y, z);
		
		// The position is built first, but the null check still returns false before any chunk is
		// touched.
		if(b == null)
			return false;
		
		// writes straight into the chunk, bypassing the world's block update logic
		ws.getChunkAtWorldCoords(bp).setType(bp, b.getBlockData(), false);
		return true;
	}
	
	@Override
	public void setBedDirection(org.bukkit.block.Block b, BlockFace face, boolean head){
		CraftBlock block = (CraftBlock) b;
		// The block must be a bed, or the cast fails. setBlockData with false skips physics, so
		// only this half changes and the other half must be set by a separate call.
		CraftBed bed = (CraftBed) block.getBlockData();
		
		bed.setFacing(face);
		bed.setPart(head ? Bed.Part.HEAD:Bed.Part.FOOT);
		
		block.setBlockData(bed, false);
	}
	
	@Override
	public BlockFace getBedFacing(org.bukkit.block.Block b){
		CraftBlock block = (CraftBlock) b;
		CraftBed bed = (CraftBed) block.getBlockData();
		return bed.getFacing();
	}
	
	@Override
	@Nullable
	public ItemStack setItemType(ItemStack is, String newItemKey){
		net.minecraft.server.v1_13_R2.ItemStack nmsStack = CraftItemStack.asNMSCopy(is);
		// The key is lower-cased before lookup; an unknown item gives null, otherwise the copy
		// keeps the count and tag of the original.
		Item item = IRegistry.ITEM.get(new MinecraftKey(newItemKey.toLowerCase()));
		
		if(item == null)
			return null;
		
		nmsStack.setItem(item);
		return CraftItemStack.asBukkitCopy(nmsStack);
	}
	
	@Override
	public String getItemKey(ItemStack is){
		net.minecraft.server.v1_13_R2.ItemStack nmsStack = CraftItemStack.asNMSCopy(is);
		return IRegistry.ITEM.getKey(nmsStack.getItem()).getKey();
	}
	
	@Override
	public String getLocale3(Player p){
		return ((CraftPlayer) p).getLocale();
	}
	
	@Override
	public void makePetSit(Entity e){
		EntityTameableAnimal pet = (EntityTameableAnimal) ((CraftEntity) e).getHandle();
		// Replaces the pet's sit goal with one whose a always returns false.
		PathfinderGoalSit newAI = new PathfinderGoalSit(pet){
			
			@Override
			public boolean a(){
				return false;
			}
			
		};
		
		try{
			String goalSitName = "goalSit";
			
			Field goalSitField = ReflectionUtil.getField(EntityTameableAnimal.class, goalSitName);
			PathfinderGoalSit goalSit = (PathfinderGoalSit) goalSitField.get(pet);
			
			// The old goal is removed from the goal selector, the new one is added with 2, and the
			// goalSit field is pointed at the new instance so code reading that field reaches it;
			// any failure is printed and the old goal may already be gone.
			pet.goalSelector.a(goalSit);
			pet.goalSelector.a(2, newAI);
			goalSitField.set(pet, newAI);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public SkinData createSkinData(File file, Player p){
		GameProfile gp = ((CraftPlayer) p).getHandle().getProfile();
		
		// A profile without properties gives a SkinData with empty value and signature arrays.
		if(gp.getProperties().size() == 0)
			return new SkinData(file, gp.getId(), new byte[0], new byte[0]);
		
		// Takes the first property of any name; value and signature are turned into bytes with the
		// platform default charset, so the property must carry a signature.
		Property property = gp.getProperties().values().iterator().next();
		return new SkinData(file, gp.getId(), property.getValue().getBytes(), property.getSignature().getBytes());
	}
	
	@Override
	@Deprecated
	public void unsupportedMetadata(Entity e, int id, Object value){
		// Always throws; callers on this server version must not use it.
		throw new RuntimeException("Unsupported");
	}
	
	@Override
	@Nullable
	public List<Player> getChunkViewers(org.bukkit.World world, int x, int z){
		try{
			PlayerChunkMap playerChunkMap = ((CraftWorld) world).getHandle().getPlayerChunkMap();
			
			PlayerChunk pc = playerChunkMap.getChunk(x, z);
			// Returns null when the chunk is not tracked by the player chunk map, and also after
			// any exception, which is printed.
			if(pc == null) return null;
			
			List<EntityPlayer> playersList = pc.players;
			List<Player> result = new ArrayList<>(playersList.size());
			
			// Iterates a copy of the watcher list so a change to the live list during the loop
			// cannot break it.
			for(EntityPlayer player:new ArrayList<>(playersList))
				result.add(player.getBukkitEntity());
			
			return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public List<AttributeData> getAttributes(Player p){
		AttributeMapBase b = ((CraftPlayer) p).getHandle().getAttributeMap();
		Collection<AttributeInstance> instances = b.a();
		List<AttributeData> output = new ArrayList<>(instances.size());
		
		for(AttributeInstance attr:instances){
			String name = attr.getAttribute().getName();
			double baseValue = attr.b();
			Collection<AttributeModifier> modifiers = attr.c();
			List<Modifier> modiOutput = new ArrayList<>(modifiers.size());
			
			for(AttributeModifier m:modifiers){
				UUID id = m.a();
				String mName = m.b();
				double amount = m.d();
				int operation = m.c();
				
				// The int from m.c() indexes Modifier.Operation.values(), so the enum order must
				// match those numbers, and an out-of-range number throws.
				modiOutput.add(new Modifier(id, mName, amount, Modifier.Operation.values()[operation]));
			}
			
			output.add(new AttributeData(name, baseValue, modiOutput));
		}
		
		return output;
	}
	
	@Override
	public void setAttributes(Player p, List<AttributeData> attributes){
		AttributeMapBase b = ((CraftPlayer) p).getHandle().getAttributeMap();
		
		attr:for(AttributeData data:attributes){
			// Attribute names unknown to this player's map are skipped.
			AttributeInstance a = b.a(data.getName());
			
			if(a == null)
				continue attr;
			
			// The base value is set, existing modifiers are removed, then the stored ones are
			// added; ordinal() reverses the values() lookup of getAttributes.
			a.setValue(data.getBaseValue());
			
			for(AttributeModifier m:a.c())
				a.c(m);
			
			for(Modifier m:data.getModifiers())
				a.b(new AttributeModifier(m.getId(), m.getName(), m.getAmount(), m.getOperation().ordinal()));
		}
	}
	
	@Override
	public CompoundFlag getItemFlags(ItemStack is){
		// Saves the whole stack into a compound and converts it; createItemStack accepts that same
		// shape back.
		return (CompoundFlag) nbtToValue(CraftItemStack.asNMSCopy(is).save(new NBTTagCompound()));
	}
	
	@Override
	public ItemStack createItemStack(CompoundFlag cf){
		// ItemStack.a builds a stack from the converted compound, so cf must have the shape
		// getItemFlags produces.
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_13_R2.ItemStack.a((NBTTagCompound) valueToNbt(cf)));
	}
	
	@Override
	public CompoundFlag getAbilities(Player p){
		EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		
		entityPlayer.abilities.a(compound);
		// abilities.a writes into a wrapper compound; only the inner abilities compound is
		// returned, and setAbilities wraps it again.
		return ((CompoundFlag) nbtToValue(compound)).get("abilities").getValueAs(CompoundFlag.class);
	}
	
	@Override
	public void setAbilities(Player p, CompoundFlag cf){
		EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();
		NBTTagCompound compound = new NBTTagCompound();
		
		// The flags are wrapped under abilities to match getAbilities, handed to abilities.b, and
		// updateAbilities is called afterwards.
		compound.set("abilities", valueToNbt(cf)); 
		entityPlayer.abilities.b(compound);
		entityPlayer.updateAbilities();
	}
	
	@Override
	public void clearRegionFiles(org.bukkit.World w){
		try{
			WorldServer world = ((CraftWorld) w).getHandle();
			IChunkLoader chunkLoader = world.getChunkProvider().chunkLoader;
			// The world folder is read from the chunk loader's field c; the region folder inside
			// it is scanned.
			Field dir = ReflectionUtil.getField(chunkLoader.getClass(), "c"); // TODO: Check name change on version update
			File folder = (File) dir.get(chunkLoader);
			File regionFolder = new File(folder, "region");
			// A missing region folder ends the call; otherwise every file in it is closed and
			// evicted from the region cache, even files that were never cached.
			if(!regionFolder.exists()) return;
			for(File region:regionFolder.listFiles()) closeRegionFile(region);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public String getDeathMessage(Player p){
		return ((CraftPlayer) p).getHandle().combatTracker.getDeathMessage().getString();
	}
	
	@Override
	public void resendPlayerChunks(Player p){
		PlayerChunkMap playerChunkMap = ((CraftPlayer) p).getHandle().getWorldServer().getPlayerChunkMap();
		EntityPlayer player = ((CraftPlayer) p).getHandle();
		
		// Removal must come before addition so the player is added back to the chunk map afresh.
		playerChunkMap.removePlayer(player);
		playerChunkMap.addPlayer(player);
	}
	
	@Override
	public BlockData getBlockData4(org.bukkit.block.Block b){
		CraftBlock block = (CraftBlock) b;
		
		return block.getBlockData();
	}
	
	@Override
	public Material legacyToMaterial(Material material, byte data){
		CraftMagicNumbers cmn = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;
		
		// Converts the material to its legacy form, combines it with the data byte and maps the
		// pair back to a current Material.
		return cmn.fromLegacy(new MaterialData(cmn.toLegacy(material), data));
	}
	
	@Override
	public void initLighting2(org.bukkit.World world, int x, int z){
		Chunk chunk = ((CraftWorld) world).getHandle().getChunkAt(x, z);
		
		chunk.initLighting();
	}
	
	@Override
	public void unloadNearbyChunks(Player player){
		WorldServer world = ((CraftWorld) player.getWorld()).getHandle();
		EntityPlayer craftPlayer = ((CraftPlayer) player).getHandle();
		
		int viewDistance = world.spigotConfig.viewDistance;
		
		PlayerChunkMap chunkMap = world.getPlayerChunkMap();
		
		int chunkX = player.getLocation().getBlockX() >> 4;
		int chunkZ = player.getLocation().getBlockZ() >> 4;
		
		// Scans a square of (2 * viewDistance + 1)² chunks around the player, e.g. view distance
		// 10 checks 441 chunks, and sends an unload packet for each one the player watches. The
		// player stays in the server's watcher lists.
		for(int x=-viewDistance; x <= viewDistance; ++x){
			for(int z=-viewDistance; z <= viewDistance; ++z){
				int xx = x + chunkX;
				int zz = z + chunkZ;
				
				PlayerChunk pc = chunkMap.getChunk(xx, zz);
				
				if(pc != null && pc.players.contains(craftPlayer))
					craftPlayer.playerConnection.sendPacket(new PacketPlayOutUnloadChunk(xx, zz));
			}
		}
	}
	
	@Override
	public void openEnderChest(org.bukkit.World world, int x, int y, int z){
		TileEntity tile = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));
		
		if(tile == null)
			return;
		
		// Tiles that are not ender chests are ignored, as is a missing tile; closeEnderChest below
		// follows the same rule with d.
		if(tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tile).c();
	}
	
	@Override
	public void closeEnderChest(org.bukkit.World world, int x, int y, int z){
		TileEntity tile = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));
		
		if(tile == null)
			return;
		
		if(tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tile).d();
	}
	
	@Override
	public void setBlockData3(org.bukkit.block.Block b, BlockData bd, boolean doPhysics){
		CraftBlock craftb = (CraftBlock) b;
		
		craftb.setBlockData(bd, doPhysics);
	}
	
	@Override
	public BlockData createBlockDataFromString(String input){
		try{
			// An invalid string gives null instead of the IllegalArgumentException.
			return ((CraftServer) Bukkit.getServer()).createBlockData(input);
		}catch(IllegalArgumentException e){}
		
		return null;
	}
	
	@Override
	public BlockData createBlockData(Material m){
		return ((CraftServer) Bukkit.getServer()).createBlockData(m);
	}
	
	@Override
	public BlockData createBlockDataWithState(Material m, String input){
		return ((CraftServer) Bukkit.getServer()).createBlockData(m, input);
	}
	
	@Override
	public String getBlockDataKey(BlockData bd){
		// toString keeps the namespace, e.g. minecraft:stone, unlike getBlockKey.
		return IRegistry.BLOCK.getKey(((CraftBlockData) bd).getState().getBlock()).toString();
	}
	
	@Override
	public void setSkinLayers(Object human){
		try{
			// data watcher entry of the displayed skin parts, 127 enables all of them
			Field skinLayers = ReflectionUtil.getField(EntityHuman.class, "bx");
			// The watcher object is a static field, hence get(null); human must be an EntityHuman
			// handle, not a Bukkit player.
			DataWatcherObject<Byte> watcher = (DataWatcherObject<Byte>) skinLayers.get(null);
			((EntityHuman) human).getDataWatcher().set(watcher, (byte) 127);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public Material getItemMaterial(int typeId) {
		// Air maps to null instead of a Material.
		final Item item = Item.getById(typeId);

		if (item instanceof ItemAir) {
			return null;
		}

		return CraftMagicNumbers.getMaterial(item);
	}
	
	@Override
	public void setNbtValue(ItemMeta m, String key, Value<?> value){
		// Stores the value inside one sub-compound under getCustomNbtKey in the meta's map of
		// unhandled tags, creating that compound on first use; other keys in it remain.
		try{
			((NBTTagCompound) getNbtTags(m).computeIfAbsent(getCustomNbtKey(), x -> new NBTTagCompound())).set(key, valueToNbt(value));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public Value<?> getNbtValue(ItemMeta m, String key){
		try{
			// Returns null when the custom compound or the key is missing, when conversion yields
			// null, or after any exception, which is printed.
			NBTTagCompound nbttag = (NBTTagCompound) getNbtTags(m).get(getCustomNbtKey());
			
			if(nbttag == null)
				return null;
			
			NBTBase nbt = nbttag.get(key);
			
			if(nbt == null)
				return null;
			
			return nbtToValue(nbt);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return null;
	}
	
	private Map<String, NBTBase> getNbtTags(ItemMeta m) throws Exception{
		// Returns the map object held by the meta itself, so writes through it change the meta
		// directly.
		return (Map<String, NBTBase>) NMSClass.unhandledTagsField.get(m);
	}
	
	@Override
	public void receiveDamage(Entity entity, Entity damangeSourceEntity, int damage) {
		final EntityLiving entityLiving = (EntityLiving) ((CraftEntity) entity).getHandle();

		// The target must be a living entity; both handles are passed to receive together with the
		// amount.
		entityLiving.receive(((CraftEntity) damangeSourceEntity).getHandle(), damage);
	}

	@Override
	public boolean isSectionEmpty(org.bukkit.World w, int chunkX, int chunkZ, int sectiony) {
		final Chunk chunk = ((CraftWorld) w).getHandle().getChunkAt(chunkX, chunkZ);
		final ChunkSection section = chunk.getSections()[sectiony];

		// A null section counts as empty; otherwise the section's a decides.
		return section != null ? section.a() : true;
	}

	@Override
	public ItemStack setItemNbt(ItemStack item, String json){
		try{
			final net.minecraft.server.v1_13_R2.ItemStack nms = CraftItemStack.asNMSCopy(item);

			// The whole tag is replaced by the parsed text; a syntax error is rethrown as
			// InvalidParameterException with the parser's message, and the result is a mirror of
			// the NMS copy.
			nms.setTag(MojangsonParser.parse(json));
			return CraftItemStack.asCraftMirror(nms);
		}catch(CommandSyntaxException ex){
			throw new InvalidParameterException(ex.getMessage());
		}
	}

	@Override
	public String getItemNbt(ItemStack item){
		final net.minecraft.server.v1_13_R2.ItemStack nms = CraftItemStack.asNMSCopy(item);

		// Returns null when the stack has no tag; otherwise the tag's text form.
		return (nms != null && nms.getTag() != null) ? nms.getTag().toString() : null;
	}

	@Override
	public void setFireballDirection(Entity e, Vector direction){
		final EntityFireball eFireball = ((CraftFireball) e).getHandle();

		// Scales by 10, normalises to unit length, then scales by 0.1, so the stored direction
		// always has length 0.1 whatever the input size. (3, 0, 4) becomes (30, 0, 40), length 50,
		// then (0.6, 0, 0.8), then (0.06, 0, 0.08). A zero vector gives 0 / 0, so every component
		// becomes NaN.
		double dirX = direction.getX() * 10.0;
		double dirY = direction.getY() * 10.0;
		double dirZ = direction.getZ() * 10.0;
		final double s = Math.sqrt((dirX * dirX) + (dirY * dirY) + (dirZ * dirZ));

		dirX /= s;
		dirY /= s;
		dirZ /= s;

		dirX *= 0.1;
		dirY *= 0.1;
		dirZ *= 0.1;

		eFireball.dirX = dirX;
		eFireball.dirY = dirY;
		eFireball.dirZ = dirZ;
	}

	@Override
	@Nullable
	public String[] getSkinTextures(Player p){
		final EntityPlayer nmsPlayer = ((CraftPlayer) p).getHandle();

		// Takes the first textures property; without one the method returns null, otherwise its
		// value and signature.
		final Optional<Property> property = nmsPlayer.getProfile().getProperties().get("textures").stream().findFirst();

		if(!property.isPresent())
			return null;
		else
			return new String[]{ property.get().getValue(), property.get().getSignature() };
	}
}
