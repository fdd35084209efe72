/*
 * Adapts the plugin's version-neutral operations to one server build by casting Bukkit wrappers
 * such as CraftPlayer, CraftEntity, CraftWorld and CraftItemStack to their net.minecraft.server
 * handles and calling into them, often through reflection on private fields and methods. Most
 * methods stand alone: they convert their inputs, change a server object or build one packet and
 * send it to each listed player. The shared core is a pair of recursive converters between NBT
 * tags and the plugin's Value and Flag tree, which the entity, block, item, ability and item-meta
 * methods all pass through. Many reflective failures are caught and printed, so such a call then
 * does nothing or returns null. The class keeps no fields, so calls need no particular order.
 */
package de.ralvoria.bedwars.versions;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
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

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.server.v1_15_R1.AttributeInstance;
import net.minecraft.server.v1_15_R1.AttributeMapBase;
import net.minecraft.server.v1_15_R1.AttributeModifier;
import net.minecraft.server.v1_15_R1.Block;
import net.minecraft.server.v1_15_R1.BlockPosition;
import net.minecraft.server.v1_15_R1.BlockStateList;
import net.minecraft.server.v1_15_R1.ChatComponentText;
import net.minecraft.server.v1_15_R1.ChatMessage;
import net.minecraft.server.v1_15_R1.ChatMessageType;
import net.minecraft.server.v1_15_R1.Chunk;
import net.minecraft.server.v1_15_R1.ChunkCoordIntPair;
import net.minecraft.server.v1_15_R1.ChunkMapDistance;
import net.minecraft.server.v1_15_R1.ChunkProviderServer;
import net.minecraft.server.v1_15_R1.ChunkSection;
import net.minecraft.server.v1_15_R1.ContainerAccess;
import net.minecraft.server.v1_15_R1.ContainerAnvil;
import net.minecraft.server.v1_15_R1.ContainerMerchant;
import net.minecraft.server.v1_15_R1.Containers;
import net.minecraft.server.v1_15_R1.DamageSource;
import net.minecraft.server.v1_15_R1.DataWatcherObject;
import net.minecraft.server.v1_15_R1.DedicatedServer;
import net.minecraft.server.v1_15_R1.DimensionManager;
import net.minecraft.server.v1_15_R1.EntityFireball;
import net.minecraft.server.v1_15_R1.EntityHuman;
import net.minecraft.server.v1_15_R1.EntityInsentient;
import net.minecraft.server.v1_15_R1.EntityLiving;
import net.minecraft.server.v1_15_R1.EntityPlayer;
import net.minecraft.server.v1_15_R1.EntityTameableAnimal;
import net.minecraft.server.v1_15_R1.EntityTypes;
import net.minecraft.server.v1_15_R1.EnumGamemode;
import net.minecraft.server.v1_15_R1.GenericAttributes;
import net.minecraft.server.v1_15_R1.IBlockData;
import net.minecraft.server.v1_15_R1.IBlockState;
import net.minecraft.server.v1_15_R1.IChatBaseComponent;
import net.minecraft.server.v1_15_R1.IChunkLoader;
import net.minecraft.server.v1_15_R1.IMerchant;
import net.minecraft.server.v1_15_R1.IOWorker;
import net.minecraft.server.v1_15_R1.IRegistry;
import net.minecraft.server.v1_15_R1.InventoryMerchant;
import net.minecraft.server.v1_15_R1.Item;
import net.minecraft.server.v1_15_R1.ItemAir;
import net.minecraft.server.v1_15_R1.MerchantRecipe;
import net.minecraft.server.v1_15_R1.MerchantRecipeList;
import net.minecraft.server.v1_15_R1.MinecraftKey;
import net.minecraft.server.v1_15_R1.MinecraftServer;
import net.minecraft.server.v1_15_R1.MojangsonParser;
import net.minecraft.server.v1_15_R1.NBTBase;
import net.minecraft.server.v1_15_R1.NBTTagByte;
import net.minecraft.server.v1_15_R1.NBTTagByteArray;
import net.minecraft.server.v1_15_R1.NBTTagCompound;
import net.minecraft.server.v1_15_R1.NBTTagDouble;
import net.minecraft.server.v1_15_R1.NBTTagFloat;
import net.minecraft.server.v1_15_R1.NBTTagInt;
import net.minecraft.server.v1_15_R1.NBTTagIntArray;
import net.minecraft.server.v1_15_R1.NBTTagList;
import net.minecraft.server.v1_15_R1.NBTTagLong;
import net.minecraft.server.v1_15_R1.NBTTagLongArray;
import net.minecraft.server.v1_15_R1.NBTTagShort;
import net.minecraft.server.v1_15_R1.NBTTagString;
import net.minecraft.server.v1_15_R1.NavigationAbstract;
import net.minecraft.server.v1_15_R1.Packet;
import net.minecraft.server.v1_15_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_15_R1.PacketPlayOutChat;
import net.minecraft.server.v1_15_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_15_R1.PacketPlayOutMapChunk;
import net.minecraft.server.v1_15_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_15_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_15_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_15_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_15_R1.PacketPlayOutUnloadChunk;
import net.minecraft.server.v1_15_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_15_R1.PathfinderGoalSit;
import net.minecraft.server.v1_15_R1.PlayerChunk;
import net.minecraft.server.v1_15_R1.PlayerChunkMap;
import net.minecraft.server.v1_15_R1.PropertyManager;
import net.minecraft.server.v1_15_R1.RegionFileCache;
import net.minecraft.server.v1_15_R1.ScoreboardTeam;
import net.minecraft.server.v1_15_R1.SectionPosition;
import net.minecraft.server.v1_15_R1.SoundEffect;
import net.minecraft.server.v1_15_R1.SoundEffects;
import net.minecraft.server.v1_15_R1.TileEntity;
import net.minecraft.server.v1_15_R1.TileEntityEnderChest;
import net.minecraft.server.v1_15_R1.TileEntitySkull;
import net.minecraft.server.v1_15_R1.World;
import net.minecraft.server.v1_15_R1.WorldLoadListenerLogger;
import net.minecraft.server.v1_15_R1.WorldPersistentData;
import net.minecraft.server.v1_15_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.craftbukkit.v1_15_R1.CraftChunk;
import org.bukkit.craftbukkit.v1_15_R1.CraftServer;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.block.CraftBlock;
import org.bukkit.craftbukkit.v1_15_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_15_R1.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftMerchant;
import org.bukkit.craftbukkit.v1_15_R1.util.CraftMagicNumbers;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.util.Vector;

/**
 * Holds no state of its own; the anonymous classes in openTradeMenu, openAnvil,
 * createChunkProvider and setPetSitting capture the local variables they need instead.
 */
public class VersionAdapter1_15 extends VersionAdapter {

	/**
	 * Works on a fresh compound and changes only the one key, so any other values that travel
	 * through the tag are handed back unchanged.
	 */
	public void setEntityNbtBoolean(final Entity entity, final String key, final boolean bool){
		final net.minecraft.server.v1_15_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();

		// c runs on the empty tag before the key is written and f runs after it, so whatever c
		// puts into the tag reaches f together with the new key; writing the key first could lose
		// it if c replaces it.
		nmsEntity.c(tag);
		// The flag is stored as an int, 1 for true and 0 for false, not as a byte.
		tag.setInt(key, bool ? 1 : 0);
		nmsEntity.f(tag);
	}

	/**
	 * Builds an incoming client command packet and passes it to the connection's a, on the server
	 * side, rather than sending an outgoing packet to the client.
	 */
	@Override
	public void respawnPlayer(final Player player){
		((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	@Override
	public void setFollowRange(final Entity entity, final int range){
		// The cast to EntityInsentient means any entity that is not such a mob, such as a player
		// or an item, throws ClassCastException here.
		final EntityInsentient living = (EntityInsentient) ((CraftEntity) entity).getHandle();

		// The int range is widened to double and becomes the value of the follow-range attribute
		// instance.
		living.getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(range);
	}

	@Override
	public void setMovementSpeed(final Entity entity, final double speed){
		// Same cast rule as setFollowRange: only EntityInsentient handles are accepted.
		final EntityInsentient living = (EntityInsentient) ((CraftEntity) entity).getHandle();

		living.getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(speed);
	}

	@Override
	public void navigateTo(final Entity entity, final Location target){
		// Navigation comes from the handle, so the target is reached through the mob's own pathing
		// rather than by moving the entity directly.
		final EntityInsentient living = (EntityInsentient) ((CraftEntity) entity).getHandle();
		final NavigationAbstract navigation = living.getNavigation();

		// A null target calls o on the navigation and returns at once; no path is requested.
		if(target == null){
			navigation.o();
			return;
		}

		// Uses the exact, unrounded coordinates of the target and passes 1d as the last argument
		// of a.
		navigation.a(target.getX(), target.getY(), target.getZ(), 1d);
	}

	@Override
	public ItemStack setGlowing(final ItemStack original, final boolean enable){
		// Works on a clone, so the caller's stack is left as it was and only the returned copy
		// changes.
		final ItemStack item = original.clone();
		final ItemMeta meta = item.getItemMeta();

		if(enable){
			// Adds Unbreaking at level 1 with the level restriction ignored, then hides all
			// enchantments, so the item shows the glint without a visible enchant line.
			meta.addEnchant(Enchantment.DURABILITY, 1, true);
			meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

		}else{
			// Disabling removes Unbreaking and the hide flag whatever their origin, so an item
			// that already carried Unbreaking III before being made glowing loses that enchantment
			// too.
			meta.removeEnchant(Enchantment.DURABILITY);
			meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
		}

		item.setItemMeta(meta);
		return item;
	}

	@Override
	public ItemStack removeAttributes(final ItemStack item1){
		// A null stack is returned as null without any conversion.
		if(item1 == null)
			return item1;

		// The NMS copy is made from a clone, so the caller's stack is never modified; an existing
		// tag is reused, otherwise a new one is created.
		final net.minecraft.server.v1_15_R1.ItemStack item = CraftItemStack.asNMSCopy(item1.clone());
		final NBTTagCompound tag = item.hasTag() ? item.getTag() : new NBTTagCompound();

		// The key is set to an empty list rather than removed, so the item carries an explicit
		// empty modifier list in its tag.
		tag.set("AttributeModifiers", new NBTTagList());

		item.setTag(tag);
		// asCraftMirror wraps the new NMS stack directly, so the returned Bukkit stack is backed
		// by the copy made above.
		return CraftItemStack.asCraftMirror(item);
	}

	@Override
	public ItemStack setSpawnEggType(final ItemStack item1, final EntityType type){
		// Only the item type changes; the NMS copy keeps the amount and tag of the given stack.
		final net.minecraft.server.v1_15_R1.ItemStack item = CraftItemStack.asNMSCopy(item1);
		// Builds the registry key from the lower-cased enum name, for example EntityType.ZOMBIE
		// gives "zombie_spawn_egg".
		Item nmsItem = (Item) IRegistry.ITEM.getOptional(new MinecraftKey(type.name().toLowerCase() + "_spawn_egg")).orElse(null);

		// A type with no matching egg, such as one whose key is not registered, falls back to the
		// sheep spawn egg instead of failing.
		if(nmsItem == null)
			nmsItem = (Item) IRegistry.ITEM.get(new MinecraftKey("sheep_spawn_egg"));

		item.setItem(nmsItem);
		return CraftItemStack.asBukkitCopy(item);
	}

	@Override
	public EntityType getSpawnEggType(final ItemStack item){
		// Reverses setSpawnEggType: the item's registry path "zombie_spawn_egg" becomes "zombie";
		// a non-egg item such as "stone" is passed on unchanged to EntityUtil.getEntityTypeByName.
		return EntityUtil.getEntityTypeByName(IRegistry.ITEM.getKey(CraftItemStack.asNMSCopy(item).getItem()).getKey().replace("_spawn_egg", ""));
	}

	@Override
	public void setPlayerTime(final Player player, final long time){
		// Sends a packet only; the player's server-side time is not changed here, and the first
		// argument is the time the server currently reports for the player.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Reason and value go into the packet unchanged; only this one player receives it.
	 */
	@Override
	public void sendGameStateChange(final Player p, final int reason, float value){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(reason, value));
	}

	@Override
	public void createTeam(final List<Player> teamPlayers, final List<Player> toSend, final ChatColor color){
		// sendTeamColor sends its own packet for the same team name, with i set to 1, to every
		// recipient before this packet with i set to 0 is built and sent.
		this.sendTeamColor(toSend, color);

		// The packet's fields are private, so they are filled reflectively by name; a server build
		// with different field names makes these lookups fail.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		// Both packets take the name from getTeamName(color), so they refer to the same team for a
		// given color.
		ReflectionUtil.setFieldValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(color));
		ReflectionUtil.setFieldValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "c"), packet, new ChatComponentText(color.toString()));
		// The members are sent as a list of player names built from teamPlayers, not as player
		// objects.
		ReflectionUtil.setFieldValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "h"), packet, ChatUtil.toList(EntityUtil.getNames(teamPlayers)));
		ReflectionUtil.setFieldValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

		// One packet instance is built and sent to every recipient; an empty toSend list sends
		// nothing.
		for(final Player p:toSend)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void sendTeamColor(final List<Player> toSend, final ChatColor color){
		// Only the name and i are set here, unlike the packet createTeam sends afterwards.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setFieldValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(color));
		ReflectionUtil.setFieldValue(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for(final Player p:toSend)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void damageEntityByPlayer(final Entity damagee, final Player damager, final float dmg){
		((CraftEntity) damagee).getHandle().damageEntity(DamageSource.playerAttack(((CraftPlayer) damager).getHandle()), dmg);
	}

	@Override
	public void damageEntity2(final Entity damagee, final float dmg){
		((CraftEntity) damagee).getHandle().damageEntity(DamageSource.STUCK, dmg);
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers(){
		return Bukkit.getOnlinePlayers();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setBlockFast(final Location location, final org.bukkit.Material m, final byte data){
		// Any failure in the block, including the reflective call and an out-of-range section
		// index, is caught and printed, and the world is left as it was at that point.
		try{
			// Writes straight into the chunk's section array; nothing here notifies the world or
			// players, so viewers need the chunk resent, for example through sendChunkToPlayers.
			final World nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
			final int x = location.getBlockX();
			final int y = location.getBlockY();
			final int z = location.getBlockZ();
			// Material.createBlockData is called reflectively, and only the block of the resulting
			// data is kept, so the section receives that block's default data.
			final Block nmsBlock = ((CraftBlockData) Material.class.getMethod("createBlockData").invoke(m)).getState().getBlock();
			final BlockPosition pPos = new BlockPosition(x, y, z);

			// The shift gives the chunk coordinate with floor rounding, for example x = -17 gives
			// -17 >> 4 = -2, and -2 * 16 + 15 = -17.
			final Chunk nmsChunk = nmsWorld.getChunkAt(x >> 4, z >> 4);
			final ChunkSection[] nmsChunkSections = nmsChunk.getSections();
			// Sections are indexed by y >> 4, for example y = 70 selects section 4.
			ChunkSection nmsChunkSection = nmsChunkSections[y >> 4];

			// A missing section is created and stored back in the array before writing, so placing
			// a block into an empty height range works.
			if(nmsChunkSection == null){
				// The constructor gets the section's base height: for y = 70, 70 >> 4 << 4 = 64.
				nmsChunkSection = new ChunkSection(y >> 4 << 4);
				nmsChunkSections[y >> 4] = nmsChunkSection;
			}

			// The low four bits give the position inside the section, for example x = -17 gives
			// -17 & 15 = 15.
			nmsChunkSection.setType(x & 15, y & 15, z & 15, nmsBlock.getBlockData(), false);
			// The tile entity at the position is removed so no block entity from the previous
			// block stays attached to the new one.
			nmsChunk.removeTileEntity(pPos);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void sendChunkToPlayers(final org.bukkit.Chunk chunk, final Player... players2){
		// The packet is built once from the chunk's current server-side contents and the same
		// instance goes to every given player; with no players nothing is sent.
		final Chunk nmsChunk = ((CraftChunk) chunk).getHandle();
		final PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(nmsChunk, 65535);

		for(final Player player:players2)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * The mode number is passed as the float value of a game state change with reason 3; only this
	 * client is told, and the server-side mode is untouched.
	 */
	@Override
	public void setGameModeState(final Player spectator, final int newGM){
		((CraftPlayer) spectator).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, newGM));
	}

	@Override
	public void updateGameMode(final Player target, final List<Player> sendTo, final int newGM){
		final EntityPlayer nmsTarget = ((CraftPlayer) target).getHandle();
		// The packet starts with the target's real server-side data, and its mode is then
		// rewritten so recipients see newGM instead.
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, nmsTarget);

		try{
			Field privateField = null;

			// Reads the packet's private list b and, for each entry in it, overwrites the first
			// field of type EnumGamemode; the break stops after one field per entry.
			privateField = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			privateField.setAccessible(true);

			for(final Object obj:(List<?>) privateField.get(packet)){
				for(final Field obj2:obj.getClass().getDeclaredFields()){
					if(obj2.getType() == EnumGamemode.class){
						obj2.setAccessible(true);
						obj2.set(obj, EnumGamemode.getById(newGM));
						break;
					}
				}
			}

		} catch(Exception e){
			e.printStackTrace();
		}

		// Every player in sendTo receives the same packet; the target itself only receives it if
		// listed there.
		for(final Player p:sendTo)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void openTradeMenu(final VillagerMerchant villager, final Player player){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		// recipes is the list the merchant shows, and recipes2 maps each built recipe back to the
		// trade it came from so the callbacks can find it.
		final MerchantRecipeList recipes = new MerchantRecipeList();
		// LinkedHashMap keeps the order of villager.getOffers(), so recipes is filled in that same
		// order.
		final Map<MerchantRecipe, VillagerMerchant.Trade> recipes2 = new LinkedHashMap<MerchantRecipe, VillagerMerchant.Trade>();

		for(final VillagerMerchant.Trade trade:villager.getOffers()){
			// Each trade must supply at least two ingredients, since indexes 0 and 1 are read; the
			// result, the trade's max uses and the fixed 0, 0 and 1f arguments go into the recipe
			// as given.
			final MerchantRecipe recipe = new MerchantRecipe(
					CraftItemStack.asNMSCopy(trade.getIngredients()[0]),
					CraftItemStack.asNMSCopy(trade.getIngredients()[1]),
					CraftItemStack.asNMSCopy(trade.getResult()),
					0,
					trade.getMaxUses(),
					0,
					1f);

			recipes2.put(recipe, trade);
		}

		recipes.addAll(recipes2.keySet());

		// The player is stored as the trader, so getTrader, getWorld and the container lookup all
		// refer to the player who opens the menu.
		final EntityHuman merchant = entityPlayer;
		// An ad-hoc merchant that exists only for this menu; it has no entity in the world.
		final IMerchant nmsMerchant = new IMerchant(){

			// Created once per merchant so getCraftMerchant always returns the same wrapper.
			private final CraftMerchant craftMerchant = new CraftMerchant(this);

			@Override
			public void setTradingPlayer(EntityHuman human){
			}

			@Override
			public EntityHuman getTrader(){
				return merchant;
			}

			@Override
			public MerchantRecipeList getOffers(){
				return recipes;
			}

			@Override
			public void a(MerchantRecipe selected){
				final InventoryMerchant inventory = this.getInventoryMerchant();
				final VillagerMerchant.Trade trade = recipes2.get(inventory.getRecipe());

				if(trade != null && trade.getBuyListener() != null)
					trade.getBuyListener().run();
			}

			@Override
			public void i(net.minecraft.server.v1_15_R1.ItemStack itemstack){
				final InventoryMerchant inventory = this.getInventoryMerchant();

				if(inventory.getItem(2) != null){
					final VillagerMerchant.Trade trade = recipes2.get(inventory.getRecipe());

					if(trade != null)
						inventory.setItem(2, CraftItemStack.asNMSCopy(trade.getActualResult()));
				}
			}

			@Override
			public World getWorld(){
				return merchant.world;
			}

			@Override
			public int getExperience(){
				// Always reports 0 experience, and setExperience ignores its argument.
				return 0;
			}

			@Override
			public void setExperience(int i){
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
				return this.craftMerchant;
			}

			// Reads the private inventoryMerchant field from the player's active container; on any
			// reflective error, such as a container that is not a ContainerMerchant, it prints the
			// error and returns null.
			private InventoryMerchant getInventoryMerchant(){
				try{
					final Field mainHand = ContainerMerchant.class.getDeclaredField("inventoryMerchant");

					mainHand.setAccessible(true);
					return (InventoryMerchant) mainHand.get(merchant.activeContainer);

				} catch(Exception e){
					e.printStackTrace();
					return null;
				}
			}
		};

		// Opens the menu through the merchant's own openTrade, with the villager's title as plain
		// text.
		nmsMerchant.openTrade(entityPlayer, ScoreboardTeam.a(null, new ChatComponentText(villager.getTitle())), 0);
	}

	@Override
	public org.bukkit.inventory.Inventory openAnvil(final AnvilGUI gui, final Player player){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		// The location is cloned, so the block position reported by the container stays where the
		// player stood when the anvil opened, even after they move.
		final Location baseLocation = player.getLocation().clone();
		// A fresh window id from the player's counter ties the open-window packet to this
		// container.
		final int windowId = entityPlayer.nextContainerCounter();
		final ContainerAnvil container = new ContainerAnvil(windowId, entityPlayer.inventory){

			// canUse is overridden to return true for any player, whatever the player's position.
			@Override
			public boolean canUse(EntityHuman entityhuman){
				return true;
			}
		};

		try{
			// Replaces the container's private containerAccess with one whose a always returns an
			// empty Optional, so functions passed to it are never run; world and position come
			// from the stored location.
			final Field field = ContainerAnvil.class.getDeclaredField("containerAccess");
			field.setAccessible(true);
			field.set(container, new ContainerAccess(){

				@Override
				public <T> Optional<T> a(final BiFunction<World, BlockPosition, T> function){
					return Optional.empty();
				}

				@Override
				public World getWorld(){
					return ((CraftWorld) baseLocation.getWorld()).getHandle();
				}

				@Override
				public BlockPosition getPosition(){
					return new BlockPosition(baseLocation.getX(), baseLocation.getY(), baseLocation.getZ());
				}
			});

		} catch(IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}

		// The top inventory of the container's Bukkit view is the anvil's own inventory, so the
		// paper placed here and the returned inventory are the same object.
		final org.bukkit.inventory.Inventory inventory = container.getBukkitView().getTopInventory();
		// Slot 0 gets a paper item named with the GUI's default message.
		inventory.setItem(0, ItemUtil.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));

		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(windowId, Containers.ANVIL, new ChatMessage(gui.getTitle()));

		// The open-window packet goes out first, then the container becomes the player's active
		// one and the player is registered as its slot listener, so slot updates use the window id
		// the client already knows.
		entityPlayer.playerConnection.sendPacket(packet);
		entityPlayer.activeContainer = container;
		entityPlayer.activeContainer.addSlotListener(entityPlayer);

		return inventory;
	}

	@Override
	public void sendTitle(final String title, final String subtitle, final Player player, final int stay, final int fadeIn, final int fadeOut){
		// ConfigValue.title_inchat chooses between real title packets and plain chat messages.
		if(!ConfigValue.title_inchat){
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(fadeIn, stay, fadeOut));
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, new ChatComponentText(subtitle)));
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, new ChatComponentText(title)));

		}else{
			// In chat mode the title is always sent, and the subtitle only when it is not the
			// empty string.
			player.sendMessage(title);
			if(!subtitle.equals(""))
				player.sendMessage(subtitle);
		}
	}

	@Override
	public String getServerProperty(final String key){
		try{
			// Calls PropertyManager.getString(key, null) reflectively on the dedicated server's
			// property object; any reflective or cast failure is printed and the method returns
			// null.
			final Method getString = PropertyManager.class.getDeclaredMethod("getString", String.class, String.class);
			getString.setAccessible(true);
			return (String) getString.invoke(((DedicatedServer) MinecraftServer.getServer()).propertyManager.getProperties(), key, null);

		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void setSilent2(final Entity entity, final boolean silent){
		((CraftEntity) entity).getHandle().setSilent(silent);
	}

	@Override
	public void teleportEntity(final Entity entity, final Location to){
		// The target dimension is looked up first, since both cross-world branches need it.
		final DimensionManager dim = ((CraftWorld) to.getWorld()).getHandle().getWorldProvider().getDimensionManager();

		if(!(entity instanceof CraftPlayer)){
			final net.minecraft.server.v1_15_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();

			// A non-player in another world is first moved with teleportTo to the block position,
			// then setLocation sets the exact coordinates, yaw and pitch; within the same world
			// only setLocation runs.
			if(!to.getWorld().equals(entity.getWorld()))
				nmsEntity.teleportTo(dim, new BlockPosition(to.getX(), to.getY(), to.getZ()));

			nmsEntity.setLocation(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());

		}else{
			final EntityPlayer nmsPlayer = ((CraftPlayer) entity).getHandle();

			// Players in the same world go through the connection's teleport; for another world
			// the server's player list moves them with the target dimension and location.
			if(entity.getWorld().equals(to.getWorld()))
				nmsPlayer.playerConnection.teleport(to);
			else
				((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(nmsPlayer, dim, true, to, true);
		}
	}

	@Override
	public void sendActionBar(final Player player, final String message){
		// The message becomes plain component text and is sent with GAME_INFO, the chat type shown
		// above the hotbar.
		final IChatBaseComponent component = new ChatComponentText(message);
		final PacketPlayOutChat packet = new PacketPlayOutChat(component, ChatMessageType.GAME_INFO);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * The object must be a server Packet; anything else throws ClassCastException at the cast.
	 */
	@Override
	public void sendPacket(final Player player, final Object packet){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	@Override
	public void removePlayerTabEntries(final List<Player> players, final List<Player> whoToSend){
		// All listed players go into one packet, which is then sent once to each recipient through
		// sendPacket.
		final List<EntityPlayer> nmsPlayers = new ArrayList<EntityPlayer>();

		for(final Player p:players)
			nmsPlayers.add(((CraftPlayer) p).getHandle());

		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, nmsPlayers);

		for(final Player to:whoToSend)
			sendPacket(to, packet);
	}

	@Override
	public void addPlayerTabEntries(final List<Player> players, final List<Player> whoToSend){
		// Same shape as removePlayerTabEntries, but the packet carries ADD_PLAYER.
		final List<EntityPlayer> nmsPlayers = new ArrayList<EntityPlayer>();

		for(final Player p:players)
			nmsPlayers.add(((CraftPlayer) p).getHandle());

		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, nmsPlayers);

		for(final Player to:whoToSend)
			sendPacket(to, packet);
	}

	@Override
	public void unloadChunk(final org.bukkit.Chunk chunk){
		// IllegalStateException and ConcurrentModificationException from any step lead to the
		// retry below; other exceptions are not caught.
		try{
			final int x = chunk.getX();
			final int z = chunk.getZ();
			final WorldServer worldServer = ((CraftWorld) chunk.getWorld()).getHandle();
			// The index is the chunk position packed by pair(), the same long key the three maps
			// below are keyed by.
			final long index = worldServer.getChunkAt(x, z).getPos().pair();

			// Clears the whole region-file cache of the world, not just the entry for this chunk.
			this.getRegionFileCache(worldServer).cache.clear();

			// Removes the chunk's key from all three chunk-map collections; a key absent from any
			// of them is simply skipped by remove.
			worldServer.getChunkProvider().playerChunkMap.updatingChunks.remove(index);
			worldServer.getChunkProvider().playerChunkMap.unloadQueue.remove(index);
			worldServer.getChunkProvider().playerChunkMap.visibleChunks.remove(index);

		} catch(IllegalStateException | ConcurrentModificationException e){
			// The retry is handed to a Synchronizer whose run calls unloadChunk again with the
			// same chunk.
			new Synchronizer(true){

				@Override
				public void run(){
					unloadChunk(chunk); // delay execution
				}
			};
		}
	}

	@Override
	public void setSkullTexture(final Skull b, final String id){
		final org.bukkit.block.Block block = b.getBlock();
		// The tile entity at the skull's position is cast to TileEntitySkull, so a block that is
		// not a skull throws ClassCastException.
		final TileEntitySkull entity = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		// Every call uses a new random UUID and a null name, so the profile carries only the
		// textures property.
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put("textures", new Property("textures", id));
		entity.setGameProfile(profile);

		// update(true) forces the block state to be written back so the new profile takes effect.
		block.getState().update(true);
	}

	@Override
	@Nullable
	public String getSkullTexture(final Skull b){
		final org.bukkit.block.Block block = b.getBlock();
		final TileEntitySkull entity = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		// Returns null when the skull has no profile; otherwise the value of the first textures
		// property, or null when there is none.
		if(entity.gameProfile == null)
			return null;

		final Collection<Property> properties = entity.gameProfile.getProperties().get("textures");

		return properties.size() >= 1 ? properties.iterator().next().getValue() : null;
	}

	@Override
	public void setSkullMetaTexture(final SkullMeta meta, final String id){
		// Builds the same kind of profile as setSkullTexture: random UUID, null name and one
		// textures property holding id.
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put("textures", new Property("textures", id));

		try{
			// The private profile field is looked up on the meta's runtime class, so a meta class
			// that does not itself declare it fails here, and the error is printed with the meta
			// unchanged.
			final Field field = meta.getClass().getDeclaredField("profile");
			field.setAccessible(true);
			field.set(meta, profile);

		} catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	@Nullable
	public String getSkullMetaTexture(final SkullMeta meta){
		// Reads the private profile field the same way setSkullMetaTexture writes it; a missing
		// profile or no textures property gives null, and a reflective failure is printed and also
		// gives null.
		try{
			final Field field = meta.getClass().getDeclaredField("profile");
			field.setAccessible(true);

			final GameProfile profile = (GameProfile) field.get(meta);
			if(profile == null)
				return null;

			final Collection<Property> properties = profile.getProperties().get("textures");

			return properties.size() >= 1 ? properties.iterator().next().getValue() : null;

		} catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void unloadAllChunks(final org.bukkit.World w){
		final WorldServer world = ((CraftWorld) w).getHandle();
		final PlayerChunkMap chunkMap = world.getChunkProvider().playerChunkMap;

		// Every loaded chunk is marked mustNotSave first; entries whose getChunk is null are
		// skipped.
		for(final PlayerChunk chunk:chunkMap.visibleChunks.values()){
			if(chunk.getChunk() == null)
				continue;

			chunk.getChunk().mustNotSave = true;
		}

		try{
			// The runtime type of unloadQueue is found reflectively, so the first public
			// one-argument addAll is invoked, and it receives every visible chunk key.
			for(final Method method:chunkMap.unloadQueue.getClass().getMethods())
				if(method.getName().equals("addAll") && method.getParameterCount() == 1){
					method.invoke(chunkMap.unloadQueue, (Collection<Long>) chunkMap.visibleChunks.keySet());
					break;
				}

			// chunkMapDistance is a private field of ChunkProviderServer; its tickets are cleared
			// after the chunks are queued.
			final Field mapDist = ReflectionUtil.getField(ChunkProviderServer.class, "chunkMapDistance");
			final ChunkMapDistance dist = (ChunkMapDistance) mapDist.get(world.getChunkProvider());

			dist.tickets.clear();

		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void setWorldClientSide(final org.bukkit.World world, final boolean clientSide){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();

		try{
			// getField finds only public fields, including inherited ones, on the world's runtime
			// class; a lookup failure is printed and the world is unchanged.
			ReflectionUtil.setFieldValue(nmsWorld.getClass().getField("isClientSide"), nmsWorld, clientSide);

		} catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}

	@Override
	public void setCaptureBlockStates(final org.bukkit.World world, final boolean enable){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();

		try{
			// Same lookup as setWorldClientSide, applied to captureBlockStates.
			ReflectionUtil.setFieldValue(nmsWorld.getClass().getField("captureBlockStates"), nmsWorld, enable);

		} catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean isForceUpgrade(){
		try{
			// Reads the server's forceUpgrade field; a reflective failure is printed and reported
			// as false.
			final Field field = ReflectionUtil.getField(MinecraftServer.class, "forceUpgrade");
			return field.getBoolean(MinecraftServer.getServer());

		} catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public CompoundFlag getEntityFlags(final Entity entity){
		// The entity is saved into a fresh compound, which nbtToValue turns into a CompoundFlag
		// through its compound branch.
		return (CompoundFlag) this.nbtToValue(((CraftEntity) entity).getHandle().save(new NBTTagCompound()));
	}

	@Override
	public void applyEntityFlags(final Entity entity, final CompoundFlag flags){
		this.applyNmsEntityFlags(((CraftEntity) entity).getHandle(), flags);
	}

	private void applyNmsEntityFlags(final net.minecraft.server.v1_15_R1.Entity nmsEntity, final CompoundFlag flags){
		// The cast requires that valueToNbt turns the given flags into a compound; the result is
		// passed to the handle's f.
		nmsEntity.f((NBTTagCompound) this.valueToNbt(flags));
	}

	@SuppressWarnings({
			"unchecked",
	})
	private Value<?> nbtToValue(final NBTBase base){
		switch(base.getTypeId()){
			case 1:
				return new ByteFlag(((NBTTagByte) base).asByte());

			case 2:
				return new ShortFlag(((NBTTagShort) base).asShort());

			case 3:
				return new IntFlag(((NBTTagInt) base).asInt());

			case 4:
				return new LongFlag(((NBTTagLong) base).asLong());

			case 5:
				return new FloatFlag(((NBTTagFloat) base).asFloat());

			case 6:
				return new DoubleFlag(((NBTTagDouble) base).asDouble());

			case 7:
				return new ByteArrayFlag(((NBTTagByteArray) base).getBytes());

			case 8:
				return new StringFlag(((NBTTagString) base).asString());

			case 9:{
				final NBTTagList list = (NBTTagList) base;
				// The deque is sized from the list, and each element is converted recursively;
				// elements that give null are left out, so the list can come back shorter.
				final ListFlag listFlag = new ListFlag(new ArrayDeque<>(list.size()));

				for(int i = 0; i < list.size(); i++){
					final Value value = this.nbtToValue(list.get(i));

					if(value != null)
						listFlag.getValue().add(value);
				}

				return listFlag;
			}

			case 10:{
				final NBTTagCompound compound = (NBTTagCompound) base;
				// Each key becomes a FlagEntry holding the converted value; entries whose value
				// converts to null are dropped. For example {a:1b,b:[1,2]} becomes a with a
				// ByteFlag and b with a ListFlag of two IntFlags.
				final CompoundFlag compoundFlag = new CompoundFlag(new ArrayDeque<>(compound.e()));

				for(final String key:compound.getKeys()){
					final Value value2 = this.nbtToValue(compound.get(key));

					if(value2 != null)
						compoundFlag.getValue().add(new FlagEntry(key, value2));
				}

				return compoundFlag;
			}

			case 11:
				return new IntArrayFlag(((NBTTagIntArray) base).getInts());

			case 12:
				return new LongArrayFlag(((NBTTagLongArray) base).getLongs());
		}

		return null;
	}

	/**
	 * Inverse of nbtToValue: each of the twelve cases mirrors one branch there, and any other type
	 * gives null.
	 */
	private NBTBase valueToNbt(final Value<?> flag){
		switch(flag.getType()){
			case BYTE:
				return NBTTagByte.a(((ByteFlag) flag).getValue());

			case SHORT:
				return NBTTagShort.a(((ShortFlag) flag).getValue());

			case INTEGER:
				return NBTTagInt.a(((IntFlag) flag).getValue());

			case LONG:
				return NBTTagLong.a(((LongFlag) flag).getValue());

			case FLOAT:
				return NBTTagFloat.a(((FloatFlag) flag).getValue());

			case DOUBLE:
				return NBTTagDouble.a(((DoubleFlag) flag).getValue());

			case STRING:
				return NBTTagString.a(((StringFlag) flag).getValue());

			case COLLECTION:{
				final ListFlag listFlag = (ListFlag) flag;
				final NBTTagList list = new NBTTagList();

				// Children that convert to null are skipped, so they are absent from the resulting
				// list.
				for(final Value value:listFlag.getValue()){
					final NBTBase base = this.valueToNbt(value);

					if(base != null)
						list.add(base);
				}

				return list;
			}

			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayFlag) flag).getValue());

			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayFlag) flag).getValue());

			case COLLECTION_FLAGS:{
				final CompoundFlag compoundFlag = (CompoundFlag) flag;
				final NBTTagCompound compound = new NBTTagCompound();

				// Entries are written with set in iteration order, so a later entry with the same
				// key replaces an earlier one.
				for(final FlagEntry entry:compoundFlag.getValue()){
					final NBTBase base2 = this.valueToNbt(entry.getValue());

					if(base2 != null)
						compound.set(entry.getKey(), base2);
				}

				return compound;
			}

			case ARRAY_LONG:
				return new NBTTagLongArray(((LongArrayFlag) flag).getValue());
		}

		return null;
	}

	@Override
	@SuppressWarnings({
			"deprecation"
	})
	@Nullable
	public CompoundFlag getBlockFlags(final Location pos){
		// Builds a compound with up to three entries: type, entity when the tile entity data
		// qualifies, and state when the block has properties.
		final CompoundFlag flags = new CompoundFlag();
		final World world = ((CraftWorld) pos.getWorld()).getHandle();
		final BlockPosition position = new BlockPosition(pos.getBlockX(), pos.getBlockY(), pos.getBlockZ());

		// The type is the path of the block's registry key, without a namespace; getBlockKeyOf
		// uses toString instead, which keeps it.
		flags.add(new FlagEntry("type", new StringFlag(IRegistry.BLOCK.getKey(world.getType(position).getBlock()).getKey())));

		final TileEntity entity = world.getTileEntity(position);

		if(entity != null){
			// The tile entity is saved into a fresh compound; e() on that tag must be at least 5
			// for it to be kept.
			final NBTTagCompound tag = entity.save(new NBTTagCompound());

			if(tag.e() >= 5){
				final CompoundFlag entityFlags = (CompoundFlag) this.nbtToValue(tag);

				// id and the x, y and z coordinates are removed so the data is not tied to this
				// position; setBlockFlags adds the target's coordinates back.
				entityFlags.remove("id");
				entityFlags.remove("x");
				entityFlags.remove("y");
				entityFlags.remove("z");

				flags.getValue().add(new FlagEntry(("entity"), entityFlags));
			}
		}

		final CompoundFlag stateFlags = new CompoundFlag();

		// Each block property becomes an entry named by a() of the property, with its current
		// value stored as a string through getStateName.
		for(final Map.Entry<IBlockState<?>, Comparable<?>> state:world.getType(position).getStateMap().entrySet()){
			final IBlockState state2 = state.getKey();

			stateFlags.add(new FlagEntry(state2.a(), new StringFlag(getStateName(state2, state.getValue()))));
		}

		if(stateFlags.getValue().size() >= 1)
			flags.add(new FlagEntry("state", stateFlags));

		return flags.getValue().size() >= 1 ? flags : null;
	}

	/**
	 * Casts the wildcard-typed value to the property's own type so it can be passed to a(T), which
	 * the raw map entry type does not allow directly.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Comparable<T>> String getStateName(final IBlockState<T> state, final Comparable<?> obj){
		return state.a((T) obj);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setBlockFlags(final Location location, final CompoundFlag flags){
		// Each of the three entries is optional; with no type the block is left alone, and with no
		// entity no tile data is loaded.
		final FlagEntry entryEntity = flags.get("entity");
		final FlagEntry entryState = flags.get("state");
		final FlagEntry entryType = flags.get("type");

		final World world = ((CraftWorld) location.getWorld()).getHandle();
		final BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

		if(entryType != null){
			// The type string is read as a registry key and its block's default data is the
			// starting point for the states below.
			IBlockData blockData = ((net.minecraft.server.v1_15_R1.Block) IRegistry.BLOCK.get(new MinecraftKey((String) entryType.getValue().getValue()))).getBlockData();

			if(entryState != null){
				final CompoundFlag states = (CompoundFlag) entryState.getValue();
				final BlockStateList blockStates = blockData.getBlock().getStates();

				for(final FlagEntry entry:states.getValue()){
					// States that are not strings, name no property of this block, or hold a value
					// that b cannot parse are skipped and leave the default value. For example
					// facing set to north on a bed changes only that property.
					if(entry.getValue().getType() != FlagType.STRING)
						continue;

					final IBlockState<?> blockState = blockStates.a(entry.getKey());

					if(blockState == null)
						continue;

					final Optional<?> value = blockState.b((String) entry.getValue().getValue());

					if(value.isPresent())
						blockData = withBlockState(blockData, blockState, value.get());
				}
			}

			final IBlockData newBlockData = blockData;
			final IBlockData oldBlockData = world.getType(position);

			// The old tile entity is removed before the block is set, so it is not carried over to
			// the new block.
			world.removeTileEntity(position);

			// The world's notify only runs when setTypeAndData reports a change, with the old and
			// new data, so nothing is sent for a failed placement.
			if(world.setTypeAndData(position, newBlockData, 1042)){
				final WorldServer server = world.getMinecraftWorld();

				server.notify(position, oldBlockData, newBlockData, 1 | 2);
			}
		}

		if(entryEntity != null){
			// Tile data is loaded into whatever tile entity exists now at the position, which
			// after a type change is the one created for the new block; with none, the entity
			// entry is ignored.
			final TileEntity entity = world.getTileEntity(position);

			if(entity != null){
				final CompoundFlag compound = (CompoundFlag) entryEntity.getValue();

				// The target coordinates are added to the caller's own CompoundFlag, so that
				// object is changed by this call.
				compound.add(new FlagEntry("x", new IntFlag(location.getBlockX())));
				compound.add(new FlagEntry("y", new IntFlag(location.getBlockY())));
				compound.add(new FlagEntry("z", new IntFlag(location.getBlockZ())));

				entity.load((NBTTagCompound) this.valueToNbt(compound));
			}
		}
	}

	/**
	 * Applies a property value whose generic types are only known at runtime.
	 */
	@SuppressWarnings({
			"unchecked",
			"rawtypes"
	})
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(final IBlockData data, final Object key, final Object value){
		// The raw casts let a property and value found at runtime be applied through the typed set
		// method.
		return data.set((IBlockState<T>) key, (T) value);
	}

	@Override
	public Object getChunkProvider2(org.bukkit.World world){
		// Returns the world's current chunk provider as a plain Object, the form setChunkProvider
		// accepts.
		return ((CraftWorld) world).getHandle().getChunkProvider();
	}

	@Override
	public void setChunkProvider(org.bukkit.World world, Object provider){
		// Replaces the private chunkProvider field of the world; a reflective failure is printed
		// and the provider stays as it was.
		final Field field = ReflectionUtil.getField(World.class, "chunkProvider");

		try{
			field.set(((CraftWorld) world).getHandle(), provider);

		} catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public Object createChunkProvider(org.bukkit.World world){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();

		// The new provider reuses the world's data fixer and chunk generator, passes null and 0
		// for two arguments, and gets an executor that never runs the tasks it is given.
		return new ChunkProviderServer(worldServer, null, worldServer.getDataManager().getDataFixer(), worldServer.getDataManager().f(), new Executor(){

			@Override
			public void execute(Runnable r){
				// tasks are discarded
			}

		}, worldServer.getChunkProvider().getChunkGenerator(), 0, new WorldLoadListenerLogger(1), new Supplier<WorldPersistentData>(){

			@Override
			public WorldPersistentData get(){
				return null;
			}
		});
	}

	@Override
	public void removeEntity2(final Entity entity){
		((CraftWorld) entity.getWorld()).getHandle().removeEntity(((CraftEntity) entity).getHandle());
	}

	@Override
	public Entity spawnEntity(final org.bukkit.World world, final EntityType type, final CompoundFlag flags){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		// The type is looked up by its Bukkit name as a registry key, and a creates the entity for
		// this world.
		final net.minecraft.server.v1_15_R1.Entity entity = ((EntityTypes) IRegistry.ENTITY_TYPE.get(new MinecraftKey(type.getName()))).a(worldServer);

		// Flags are applied before addEntity, so the entity enters the world with the given data
		// already set.
		this.applyNmsEntityFlags(entity, flags);

		worldServer.addEntity(entity);

		return entity.getBukkitEntity();
	}

	@Override
	public String getBlockKey(final org.bukkit.World world, final int x, final int y, final int z){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		final BlockPosition pos = new BlockPosition(x, y, z);
		final net.minecraft.server.v1_15_R1.Block block = worldServer.getType(pos).getBlock();

		// Returns the registry path without a namespace, for example "stone" rather than
		// "minecraft:stone".
		return IRegistry.BLOCK.getKey(block).getKey();
	}

	@Override
	public boolean setBlockByKey(final org.bukkit.World world, final int x, final int y, final int z, final String key){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		final BlockPosition pos = new BlockPosition(x, y, z);
		// Unknown keys give an empty Optional and the method returns false with the world
		// untouched.
		final net.minecraft.server.v1_15_R1.Block block = (net.minecraft.server.v1_15_R1.Block) IRegistry.BLOCK.getOptional(new MinecraftKey(key)).orElse(null);

		if(block == null)
			return false;

		// Places the block's default data with flag value 3 through the world.
		worldServer.setTypeAndData(pos, block.getBlockData(), 3);

		return true;
	}

	@Override
	public boolean setBlockByKeyInChunk(final org.bukkit.World world, final int x, final int y, final int z, final String key){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		final net.minecraft.server.v1_15_R1.Block block = (net.minecraft.server.v1_15_R1.Block) IRegistry.BLOCK.getOptional(new MinecraftKey(key)).orElse(null);
		final BlockPosition pos = new BlockPosition(x, y, z);

		if(block == null)
			return false;

		// Writes through the chunk's setType with false, not through the world's setTypeAndData
		// path that setBlockByKey uses.
		worldServer.getChunkAtWorldCoords(pos).setType(pos, block.getBlockData(), false);

		return true;
	}

	@Override
	public void setBedOrientation(final org.bukkit.block.Block block, final BlockFace orientation, final boolean top){
		final CraftBlock craftBlock = (CraftBlock) block;
		// The block must already be a bed, since its data is cast to CraftBed.
		final CraftBed data = (CraftBed) craftBlock.getBlockData();

		data.setFacing(orientation);
		data.setPart(top ? Bed.Part.HEAD : Bed.Part.FOOT);

		// Physics is off, so only this block changes; the other half of the bed has to be set with
		// its own call.
		craftBlock.setBlockData(data, false);
	}

	@Override
	public BlockFace getBedFacing(org.bukkit.block.Block block){
		// Throws ClassCastException when the block is not a bed.
		return ((CraftBed) ((CraftBlock) block).getBlockData()).getFacing();
	}

	@Override
	@Nullable
	@SuppressWarnings("deprecation")
	public ItemStack withItemType(ItemStack item1, String type){
		// Only the item type changes; amount and tag are kept, and an unknown key gives null.
		final net.minecraft.server.v1_15_R1.ItemStack item = CraftItemStack.asNMSCopy(item1);
		final net.minecraft.server.v1_15_R1.Item nmsItem = (net.minecraft.server.v1_15_R1.Item) IRegistry.ITEM.getOptional(new MinecraftKey(type.toLowerCase())).orElse(null);

		if(nmsItem == null)
			return null;

		item.setItem(nmsItem);
		return CraftItemStack.asBukkitCopy(item);
	}

	@Override
	public String getItemKey(final ItemStack item){
		// Registry path of the item without a namespace, in the same form withItemType takes.
		return IRegistry.ITEM.getKey(CraftItemStack.asNMSCopy(item).getItem()).getKey();
	}

	@Override
	public String getPlayerLocale(final Player player){
		return ((CraftPlayer) player).getLocale();
	}

	@Override
	public void setPetSitting(final Entity entity){
		final EntityTameableAnimal pet = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		// The replacement goal overrides a() to always return false.
		final PathfinderGoalSit goal2 = new PathfinderGoalSit(pet){

			@Override
			public boolean a(){
				return false;
			}
		};

		try{
			// The old goal is removed from the goal selector, the new one is added at priority 2,
			// and it is stored in the goalSit field so later uses of that field get the
			// replacement.
			final Field field = ReflectionUtil.getField(EntityTameableAnimal.class, "goalSit");
			final PathfinderGoalSit goal1 = (PathfinderGoalSit) field.get(pet);

			pet.goalSelector.a(goal1);
			pet.goalSelector.a(2, goal2);

			field.set(pet, goal2);

		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public SkinData createPlayerSkinData(final File file, final Player player){
		final GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();

		// A profile with no properties gives empty value and signature arrays.
		if(profile.getProperties().size() == 0)
			return new SkinData(file, profile.getId(), new byte[0], new byte[0]);

		// Takes the first property of any name, and its value and signature are converted with the
		// platform's default charset.
		final Property property = profile.getProperties().values().iterator().next();

		return new SkinData(file, profile.getId(), property.getValue().getBytes(), property.getSignature().getBytes());
	}

	@Override
	@Deprecated
	public void setEntityUnsupported(Entity entity, int id, Object value){
		// Always throws, whatever the arguments.
		throw new RuntimeException("Unsupported");
	}

	@Override
	@Nullable
	public List<Player> getPlayersViewingChunk(final org.bukkit.World world, final int chunkX, final int chunkZ){
		try{
			final PlayerChunkMap playerChunkMap = ((CraftWorld) world).getHandle().getChunkProvider().playerChunkMap;
			final ArrayList<Player> players = new ArrayList<>();

			// Each player that a of the chunk map yields for this position is converted to its
			// Bukkit entity; any failure is printed and the method returns null.
			playerChunkMap.a(new ChunkCoordIntPair(chunkX, chunkZ), false).forEach(p -> {
				players.add(p.getBukkitEntity());
			});

			return players;

		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public List<AttributeData> getAttributeSnapshots(final Player player){
		final Collection<AttributeInstance> instances = ((CraftPlayer) player).getHandle().getAttributeMap().a();
		final List<AttributeData> list = new ArrayList<>(instances.size());

		for(final AttributeInstance instance:instances){
			final String name = instance.getAttribute().getName();
			final double baseValue = instance.getBaseValue();
			final Collection<AttributeModifier> modifiers = instance.getModifiers();
			final List<AttributeData.Modifier> list2 = new ArrayList<>(modifiers.size());

			for(final AttributeModifier modifier:modifiers){
				final UUID id = modifier.getUniqueId();
				final String name2 = modifier.getName();
				final double amount = modifier.getAmount();
				// The server operation's index a() is used as an ordinal into the plugin's
				// Operation enum, so both must list operations in the same order; for example
				// index 1 picks values()[1].
				final int operation = modifier.getOperation().a();

				list2.add(new AttributeData.Modifier(id, name2, amount, AttributeData.Modifier.Operation.values()[operation]));
			}

			list.add(new AttributeData(name, baseValue, list2));
		}

		return list;
	}

	@Override
	public void applyAttributeSnapshots(final Player player, final List<AttributeData> list){
		final AttributeMapBase attributeMap = ((CraftPlayer) player).getHandle().getAttributeMap();

		// One try wraps the whole loop, so an exception stops the remaining snapshots and leaves
		// the ones already applied in place.
		try{
			for(final AttributeData data:list){
				final AttributeInstance instance = attributeMap.a(data.getName());

				// A snapshot naming an attribute this player does not have is skipped.
				if(instance == null)
					continue;

				instance.setValue(data.getBaseValue());

				// All current modifiers are removed before the saved ones are added, so the
				// instance ends with only the snapshot's modifiers.
				for(final AttributeModifier modifier:instance.getModifiers())
					instance.removeModifier(modifier);

				for(final AttributeData.Modifier modifier:data.getModifiers()){
					// The operation is mapped back by ordinal, the reverse of
					// getAttributeSnapshots.
					instance.addModifier(new AttributeModifier(
							modifier.getId(),
							modifier.getName(),
							modifier.getAmount(),
							AttributeModifier.Operation.a(modifier.getOperation().ordinal())));
				}
			}

		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public CompoundFlag getItemFlags(final ItemStack item){
		// The stack is saved into a fresh compound and converted; createItemFromFlags turns such a
		// tree back into a stack.
		return (CompoundFlag) this.nbtToValue(CraftItemStack.asNMSCopy(item).save(new NBTTagCompound()));
	}

	@Override
	public ItemStack createItemFromFlags(final CompoundFlag itemFlag){
		// The value tree is turned back into a compound and read with the item's a factory.
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_15_R1.ItemStack.a((NBTTagCompound) this.valueToNbt(itemFlag)));
	}

	@Override
	public CompoundFlag getAbilityFlags(final Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		// a writes the abilities under an "abilities" key, and only that sub-compound is returned.
		nmsPlayer.abilities.a(compound);

		return ((CompoundFlag) this.nbtToValue(compound)).get("abilities").getValueAs(CompoundFlag.class);
	}

	@Override
	public void setAbilityFlags(final Player player, final CompoundFlag abilities){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		// Wraps the flags under "abilities" again, the shape getAbilityFlags reads, before passing
		// them to b.
		compound.set("abilities", this.valueToNbt(abilities));

		nmsPlayer.abilities.b(compound);
		// updateAbilities runs after the values are loaded.
		nmsPlayer.updateAbilities();
	}

	@Override
	public void clearChunkCache(final org.bukkit.World world){
		// Clears the whole region-file cache of the world.
		this.getRegionFileCache(((CraftWorld) world).getHandle()).cache.clear();
	}

	@Override
	public String getDeathMessage(final Player player){
		// Returns the combat tracker's current death message as a plain string.
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().getString();
	}

	@Override
	public void refreshPlayerChunks(final Player player){
		final WorldServer nmsWorldServer = ((CraftPlayer) player).getHandle().getWorldServer();
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final double origX = nmsPlayer.locX();
		final double origY = nmsPlayer.locY();
		final double origZ = nmsPlayer.locZ();

		// Moves the raw position 1000 blocks, about 62 chunks, on both x and z and lets the chunk
		// map handle the move, then restores the exact original position and handles the move
		// again.
		nmsPlayer.setPositionRaw(origX + 1_000d, origY, origZ + 1_000d);
		nmsWorldServer.getChunkProvider().playerChunkMap.movePlayer(nmsPlayer);

		nmsPlayer.setPositionRaw(origX, origY, origZ);
		nmsWorldServer.getChunkProvider().playerChunkMap.movePlayer(nmsPlayer);
	}

	@Override
	public BlockData getBlockData2(final org.bukkit.block.Block block){
		return ((CraftBlock) block).getBlockData();
	}

	private RegionFileCache getRegionFileCache(final WorldServer w){
		try{
			// Two reflective reads: a from the chunk map, then e from that object; any failure is
			// printed and null is returned.
			final Field field1 = ReflectionUtil.getField(IChunkLoader.class, "a");
			final Object field1Value = field1.get(w.getChunkProvider().playerChunkMap);
			final Field field2 = ReflectionUtil.getField(IOWorker.class, "e");

			return (RegionFileCache) field2.get(field1Value);

		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public org.bukkit.Material materialFromLegacy(final org.bukkit.Material material, final byte data){
		// Converts the material to its legacy form, pairs it with the data byte and maps the pair
		// back to a current material.
		final CraftMagicNumbers nms = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;

		return nms.fromLegacy(new MaterialData(nms.toLegacy(material), data));
	}

	@Override
	public void updateChunkLight(final org.bukkit.World w, final int x, final int z){
		final Chunk ck = ((CraftWorld) w).getHandle().getChunkAt(x, z);

		// Checks sections 0 to 14 and passes each one that is not the same object as Chunk.a to
		// the light engine's a with its section position.
		for(int y = 0; y < 15; y++){
			if(ck.getSections()[y] != Chunk.a){
				((CraftWorld) w).getHandle().getChunkProvider().getLightEngine().a(SectionPosition.a(new ChunkCoordIntPair(x, z), y), false);
			}
		}
	}

	@Override
	public void unloadNearbyChunks(final Player player){
		final WorldServer nmsWorld = ((CraftWorld) player.getWorld()).getHandle();
		final EntityPlayer pEntityPlayer = ((CraftPlayer) player).getHandle();

		// The square runs view distance chunks each way around the player's chunk, for example 10
		// gives 21 by 21, 441 positions.
		final int viewDistance = nmsWorld.spigotConfig.viewDistance;

		final PlayerChunkMap playerChunkMap = nmsWorld.getChunkProvider().playerChunkMap;

		final int pChunkX = player.getLocation().getBlockX() >> 4;
		final int pChunkZ = player.getLocation().getBlockZ() >> 4;

		for(int dx = -viewDistance; dx <= viewDistance; ++dx){
			for(int dz = -viewDistance; dz <= viewDistance; ++dz){

				final ChunkCoordIntPair pos = new ChunkCoordIntPair(pChunkX + dx, pChunkZ + dz);
				PlayerChunk playerChunk = null;

				try{
					// getVisibleChunk is looked up again for each position; a failure is printed
					// and that position is skipped.
					final Method method = PlayerChunkMap.class.getDeclaredMethod("getVisibleChunk", long.class);
					method.setAccessible(true);

					playerChunk = (PlayerChunk) method.invoke(playerChunkMap, pos.pair());

				} catch(Exception e){
					e.printStackTrace();
				}

				// Only the player's client is told to unload the chunk; the server-side chunk
				// stays loaded.
				if(playerChunk != null)
					pEntityPlayer.playerConnection.sendPacket(new PacketPlayOutUnloadChunk(pos.x, pos.z));
			}
		}
	}

	@Override
	public void closeEnderChest(final org.bukkit.World world, final int x, final int y, final int z){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final TileEntity entity = nmsWorld.getTileEntity(new BlockPosition(x, y, z));

		// A missing tile entity or one that is not an ender chest is ignored.
		if(entity == null)
			return;

		if(entity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) entity).d();
	}

	@Override
	public void openEnderChest(final org.bukkit.World world, final int x, final int y, final int z){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final TileEntity entity = nmsWorld.getTileEntity(new BlockPosition(x, y, z));

		if(entity == null)
			return;

		if(entity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) entity).f();
	}

	@Override
	public void setBlockDataOf(final org.bukkit.block.Block block, final BlockData data, final boolean physics){
		((CraftBlock) block).setBlockData(data, physics);
	}

	@Override
	public BlockData createBlockDataFromString(final String raw){
		// A string the server cannot parse throws IllegalArgumentException, which is turned into
		// null.
		try{
			return ((CraftServer) Bukkit.getServer()).createBlockData(raw);

		} catch(IllegalArgumentException e){
			return null;
		}
	}

	@Override
	public BlockData createBlockData(final org.bukkit.Material material){
		return ((CraftServer) Bukkit.getServer()).createBlockData(material);
	}

	@Override
	public BlockData createBlockDataWithState(final org.bukkit.Material material, final String data){
		return ((CraftServer) Bukkit.getServer()).createBlockData(material, data);
	}

	@Override
	public String getBlockKeyOf(final BlockData blockData){
		// Unlike getBlockKey, toString keeps the namespace, for example "minecraft:stone".
		return IRegistry.BLOCK.getKey(((CraftBlockData) blockData).getState().getBlock()).toString();
	}

	@Override
	public void setDataWatcherFlags(Object obj){
		try{
			// bq is read as a static field, hence get(null); obj must be an EntityHuman, or the
			// cast below throws.
			final Field field = ReflectionUtil.getField(EntityHuman.class, "bq");
			final DataWatcherObject<Byte> value = (DataWatcherObject<Byte>) field.get(null);

			((EntityHuman) obj).getDataWatcher().set(value, (byte) 127);

		} catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public org.bukkit.Material getMaterialById(final int id){
		final Item nmsItem = net.minecraft.server.v1_15_R1.Item.getById(id);

		// Air maps to null instead of a material.
		if(nmsItem instanceof ItemAir)
			return null;

		return CraftMagicNumbers.getMaterial(nmsItem);
	}

	@Override
	public void setNbtValue(final ItemMeta meta, final String key, final Value<?> value){
		try{
			// Works on the meta's own tag map, so the change lands in this meta; a missing
			// compound under getNbtTagKey() is created first.
			final Map<String, NBTBase> tagMap = this.getNbtMap(meta);
			final NBTTagCompound compound = (NBTTagCompound) tagMap.computeIfAbsent(getNbtTagKey(), k -> new NBTTagCompound());

			compound.set(key, this.valueToNbt(value));

		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Value<?> getNbtValue(final ItemMeta meta, final String key){
		try{
			final Map<String, NBTBase> tagMap = this.getNbtMap(meta);
			// Returns null when the compound or the key is absent; any reflective error is printed
			// and also gives null.
			final NBTTagCompound compound = (NBTTagCompound) tagMap.get(getNbtTagKey());

			if(compound == null)
				return null;

			final NBTBase base = compound.get(key);

			if(base == null)
				return null;

			return this.nbtToValue(base);

		} catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getNbtMap(final ItemMeta meta) throws Exception{
		// Returns the map held in the meta's field through NMSClass.unhandledTagsField, not a
		// copy.
		return (Map<String, NBTBase>) NMSClass.unhandledTagsField.get(meta);
	}

	@Override
	public void collectItem(final Entity collector, final Entity item, final int amount){
		final EntityLiving notNmsCollector = (EntityLiving) ((CraftEntity) collector).getHandle();
		final net.minecraft.server.v1_15_R1.Entity notNmsEntity = ((CraftEntity) item).getHandle();

		// The collecting entity must be an EntityLiving; the amount is passed on unchanged.
		notNmsCollector.receive(notNmsEntity, amount);
	}

	@Override
	public boolean isSectionEmpty(final org.bukkit.World world, final int chunkX, final int chunkZ, final int ySection){
		final ChunkSection section = ((CraftWorld) world).getHandle().getChunkAt(chunkX, chunkZ).getSections()[ySection];

		// A null section counts as empty; otherwise the result of c() is returned.
		return section != null ? section.c() : true;
	}

	@Override
	public ItemStack setItemNbt(final ItemStack item, final String raw){
		try{
			final net.minecraft.server.v1_15_R1.ItemStack nms = CraftItemStack.asNMSCopy(item);

			// The parsed tag replaces the whole existing tag, and a syntax error becomes
			// InvalidParameterException with the parser's message.
			nms.setTag(MojangsonParser.parse(raw));

			return CraftItemStack.asCraftMirror(nms);

		} catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public String getItemNbt(final ItemStack item){
		final net.minecraft.server.v1_15_R1.ItemStack nms = CraftItemStack.asNMSCopy(item);

		// Returns null when the copy or its tag is null, otherwise the tag in its text form.
		return nms == null || nms.getTag() == null ? null : nms.getTag().toString();
	}

	@Override
	public void setFireballDirection(final Entity entity, final Vector direction){
		final EntityFireball nmsEntity = ((CraftFireball) entity).getHandle();
		final double d0 = direction.getX() * 10.d;
		final double d1 = direction.getY() * 10.d;
		final double d2 = direction.getZ() * 10.d;
		// The factor 10 cancels in the division, so each component becomes the unit vector times
		// 0.1; for example (3, 0, 4) gives d3 = 50, dirX = 0.06 and dirZ = 0.08.
		final double d3 = Math.sqrt(d0*d0 + d1*d1 + d2*d2);

		nmsEntity.dirX = d0 / d3 * 0.1;
		nmsEntity.dirY = d1 / d3 * 0.1;
		nmsEntity.dirZ = d2 / d3 * 0.1;
	}

	@Override
	@Nullable
	public String[] getSkinTextures(final Player player){
		// Takes the first textures property; the returned array holds its value, then its
		// signature.
		final Optional<Property> property = ((CraftPlayer) player).getHandle().getProfile().getProperties().get("textures").stream().findFirst();

		if(property.isPresent() == false)
			return null;

		return new String[]{
				property.get().getValue(),
				property.get().getSignature(),
		};
	}

}
