/*
 * Bridges the plugin's VersionAdapter contract to the v1_14_R1 server internals by casting Bukkit
 * objects (CraftPlayer, CraftEntity, CraftWorld, CraftItemStack, CraftBlock) to their server-side
 * handles and working on those directly or through reflection on named fields and methods. Packet
 * helpers build one packet and send that same instance to each listed player's connection. A
 * private pair of recursive converters, nbtToValue and valueToNbt, turns NBT trees into the
 * plugin's Value/CompoundFlag tree and back. The entity, item, block-location, player-ability and
 * item-meta methods all read or write through them. Reflection and lookup failures are mostly
 * printed and swallowed, after which the method returns null or false or simply stops.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.server.v1_14_R1.AttributeInstance;
import net.minecraft.server.v1_14_R1.AttributeMapBase;
import net.minecraft.server.v1_14_R1.AttributeModifier;
import net.minecraft.server.v1_14_R1.Block;
import net.minecraft.server.v1_14_R1.BlockPosition;
import net.minecraft.server.v1_14_R1.BlockStateList;
import net.minecraft.server.v1_14_R1.ChatComponentText;
import net.minecraft.server.v1_14_R1.ChatMessage;
import net.minecraft.server.v1_14_R1.ChatMessageType;
import net.minecraft.server.v1_14_R1.Chunk;
import net.minecraft.server.v1_14_R1.ChunkCoordIntPair;
import net.minecraft.server.v1_14_R1.ChunkMapDistance;
import net.minecraft.server.v1_14_R1.ChunkProviderServer;
import net.minecraft.server.v1_14_R1.ChunkSection;
import net.minecraft.server.v1_14_R1.ChunkStatus;
import net.minecraft.server.v1_14_R1.ContainerAccess;
import net.minecraft.server.v1_14_R1.ContainerAnvil;
import net.minecraft.server.v1_14_R1.ContainerMerchant;
import net.minecraft.server.v1_14_R1.Containers;
import net.minecraft.server.v1_14_R1.DamageSource;
import net.minecraft.server.v1_14_R1.DataWatcherObject;
import net.minecraft.server.v1_14_R1.DedicatedServer;
import net.minecraft.server.v1_14_R1.DimensionManager;
import net.minecraft.server.v1_14_R1.EntityFireball;
import net.minecraft.server.v1_14_R1.EntityHuman;
import net.minecraft.server.v1_14_R1.EntityInsentient;
import net.minecraft.server.v1_14_R1.EntityLiving;
import net.minecraft.server.v1_14_R1.EntityPlayer;
import net.minecraft.server.v1_14_R1.EntityTameableAnimal;
import net.minecraft.server.v1_14_R1.EnumGamemode;
import net.minecraft.server.v1_14_R1.GenericAttributes;
import net.minecraft.server.v1_14_R1.IBlockData;
import net.minecraft.server.v1_14_R1.IBlockState;
import net.minecraft.server.v1_14_R1.IChatBaseComponent;
import net.minecraft.server.v1_14_R1.IMerchant;
import net.minecraft.server.v1_14_R1.IRegistry;
import net.minecraft.server.v1_14_R1.InventoryMerchant;
import net.minecraft.server.v1_14_R1.Item;
import net.minecraft.server.v1_14_R1.ItemAir;
import net.minecraft.server.v1_14_R1.MerchantRecipe;
import net.minecraft.server.v1_14_R1.MerchantRecipeList;
import net.minecraft.server.v1_14_R1.MinecraftKey;
import net.minecraft.server.v1_14_R1.MinecraftServer;
import net.minecraft.server.v1_14_R1.MojangsonParser;
import net.minecraft.server.v1_14_R1.NBTBase;
import net.minecraft.server.v1_14_R1.NBTTagByte;
import net.minecraft.server.v1_14_R1.NBTTagByteArray;
import net.minecraft.server.v1_14_R1.NBTTagCompound;
import net.minecraft.server.v1_14_R1.NBTTagDouble;
import net.minecraft.server.v1_14_R1.NBTTagFloat;
import net.minecraft.server.v1_14_R1.NBTTagInt;
import net.minecraft.server.v1_14_R1.NBTTagIntArray;
import net.minecraft.server.v1_14_R1.NBTTagList;
import net.minecraft.server.v1_14_R1.NBTTagLong;
import net.minecraft.server.v1_14_R1.NBTTagLongArray;
import net.minecraft.server.v1_14_R1.NBTTagShort;
import net.minecraft.server.v1_14_R1.NBTTagString;
import net.minecraft.server.v1_14_R1.NavigationAbstract;
import net.minecraft.server.v1_14_R1.Packet;
import net.minecraft.server.v1_14_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_14_R1.PacketPlayOutChat;
import net.minecraft.server.v1_14_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_14_R1.PacketPlayOutMapChunk;
import net.minecraft.server.v1_14_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_14_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_14_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_14_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_14_R1.PacketPlayOutUnloadChunk;
import net.minecraft.server.v1_14_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_14_R1.PathfinderGoalSit;
import net.minecraft.server.v1_14_R1.PlayerChunk;
import net.minecraft.server.v1_14_R1.PlayerChunkMap;
import net.minecraft.server.v1_14_R1.PropertyManager;
import net.minecraft.server.v1_14_R1.ScoreboardTeam;
import net.minecraft.server.v1_14_R1.SectionPosition;
import net.minecraft.server.v1_14_R1.SoundEffect;
import net.minecraft.server.v1_14_R1.SoundEffects;
import net.minecraft.server.v1_14_R1.TileEntity;
import net.minecraft.server.v1_14_R1.TileEntityEnderChest;
import net.minecraft.server.v1_14_R1.TileEntitySkull;
import net.minecraft.server.v1_14_R1.World;
import net.minecraft.server.v1_14_R1.WorldLoadListener;
import net.minecraft.server.v1_14_R1.WorldLoadListenerLogger;
import net.minecraft.server.v1_14_R1.WorldPersistentData;
import net.minecraft.server.v1_14_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.craftbukkit.v1_14_R1.CraftChunk;
import org.bukkit.craftbukkit.v1_14_R1.CraftServer;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.block.CraftBlock;
import org.bukkit.craftbukkit.v1_14_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_14_R1.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_14_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_14_R1.inventory.CraftMerchant;
import org.bukkit.craftbukkit.v1_14_R1.util.CraftMagicNumbers;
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
 * Keeps no state of its own; methods work from their arguments, from server-wide singletons such
 * as Bukkit.getServer() and ConfigValue, and from members such as getTeamName and getCustomTagKey
 * that are called here but declared elsewhere.
 */
public class NmsVersionAdapter extends VersionAdapter {

	/**
	 * Round-trips the entity's compound: nmsEntity.c fills a fresh tag, the boolean is stored
	 * under tagName as an int (true gives 1, false gives 0), and the whole tag is handed to
	 * nmsEntity.f. Every other key goes back exactly as c wrote it, so only tagName is changed or
	 * added.
	 */
	public void setEntityNbtFlag(Entity e, final String tagName, final boolean value){
		final net.minecraft.server.v1_14_R1.Entity nmsEntity = ((CraftEntity) e).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();

		nmsEntity.c(tag);

		tag.setInt(tagName, value ? 1 : 0);
		nmsEntity.f(tag);
	}

	/**
	 * Builds an inbound PERFORM_RESPAWN client command, the packet type a client itself sends, and
	 * hands it to playerConnection.a on the server side; nothing is sent to the client by this
	 * method.
	 */
	@Override
	public void resetPlayer(final Player player){
		((CraftPlayer) player).getHandle().playerConnection
				.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}
	
	/**
	 * Sets the FOLLOW_RANGE attribute value of the entity to value. The handle must be an
	 * EntityInsentient (a mob); for a player or any other non-insentient entity the cast throws
	 * ClassCastException.
	 */
	@Override
	public void setEntityInt(final Entity e, final int value){
		((EntityInsentient)((CraftEntity) e).getHandle()).getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(value);
	}

	/**
	 * Same cast rule as setEntityInt, applied to the MOVEMENT_SPEED attribute; the double goes
	 * into the attribute unchanged.
	 */
	@Override
	public void setEntityDouble(final Entity e, final double value){
		((EntityInsentient)((CraftEntity) e).getHandle()).getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(value);
	}

	/**
	 * Acts on the mob's navigation only, never on its position directly: a null location calls
	 * nav.o(), any other location passes its exact double coordinates plus the literal 1 to nav.a.
	 * The handle must be an EntityInsentient.
	 */
	@Override
	public void teleportEntity(final Entity e, final Location loc){
		final NavigationAbstract nav = ((EntityInsentient)((CraftEntity) e).getHandle()).getNavigation();

		if(loc == null)
			nav.o();
		else
			nav.a(loc.getX(), loc.getY(), loc.getZ(), 1);
	}
	
	/**
	 * Marks an item through the Unbreaking (DURABILITY) enchantment at level 1 together with
	 * HIDE_ENCHANTS; passing false removes both again.
	 */
	@Override
	public ItemStack setUnbreakable(ItemStack is, final boolean unbreakable){
		is = is.clone();

		final ItemMeta meta = is.getItemMeta();

		if(unbreakable){
			// The third argument true skips the level restriction check, so level 1 is accepted
			// whatever limits would otherwise apply.
			meta.addEnchant(Enchantment.DURABILITY, 1, true);
			meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
		}else{
			meta.removeEnchant(Enchantment.DURABILITY);
			meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
		}

		// getItemMeta hands out a copy, so without setItemMeta none of the changes above would
		// reach the stack.
		is.setItemMeta(meta);
		return is;
	}
	
	@Override
	public ItemStack removeAttributes(ItemStack stack){
		// Null in, null out; any other stack is copied twice (clone, then asNMSCopy), so the
		// argument itself is never modified.
		if(stack == null)
			return stack;

		final net.minecraft.server.v1_14_R1.ItemStack i = CraftItemStack.asNMSCopy(stack.clone());

        NBTTagCompound tag;

		// An item without NBT gets a new compound first, so the put below has a compound to go
		// into.
		if(!i.hasTag()){
            tag = new NBTTagCompound();

			i.setTag(tag);
        } else
            tag = i.getTag();

        // An empty AttributeModifiers list replaces whatever list the tag held, so the returned
        // item carries no explicit attribute modifiers.
        NBTTagList modifiers = new NBTTagList();

        tag.set("AttributeModifiers", modifiers);

        i.setTag(tag);

        // asCraftMirror wraps the server-side copy instead of copying it again, so the returned
        // stack is backed by i.
        stack = CraftItemStack.asCraftMirror(i);

		return stack;
	}

	/**
	 * Swaps the item to the spawn egg registered under the entity constant name in lower case plus
	 * "_spawn_egg": EntityType.ZOMBIE looks up "zombie_spawn_egg". When the registry has no such
	 * item, the type falls back to SHEEP and sheep_spawn_egg is used. The input stack is copied
	 * first, so only the returned stack carries the new item, and its count and tag travel with
	 * the copy.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public ItemStack setSpawnEggType(final ItemStack is, EntityType type){
		net.minecraft.server.v1_14_R1.ItemStack i = CraftItemStack.asNMSCopy(is);

		Item newItem = IRegistry.ITEM.getOptional(new MinecraftKey(type.name().toLowerCase() + "_spawn_egg")).orElse(null);

		if(newItem == null){
			type = EntityType.SHEEP;

			newItem = IRegistry.ITEM.get(new MinecraftKey(type.name().toLowerCase() + "_spawn_egg"));
		}

		i.setItem(newItem);

		return CraftItemStack.asBukkitCopy(i);
	}

	/**
	 * Inverse of setSpawnEggType: the registry path of the item with "_spawn_egg" removed is
	 * passed to EntityUtil.getEntityType, so "zombie_spawn_egg" becomes "zombie". A non-egg item
	 * such as "stone" is passed through unchanged, and what comes back then depends on EntityUtil.
	 */
	@Override
	public EntityType getSpawnEggType(final ItemStack is){
		final net.minecraft.server.v1_14_R1.ItemStack i = CraftItemStack.asNMSCopy(is);
		final MinecraftKey key = IRegistry.ITEM.getKey(i.getItem());

		return EntityUtil.getEntityType(key.getKey().replace("_spawn_egg", ""));
	}

	/**
	 * Only this player's client is told a new time; the world itself is untouched.
	 * player.getPlayerTime() goes in as the first packet value, ticks as the second and false as
	 * the third.
	 */
	@Override
	public void sendTime(final Player player, final long ticks){
		final PacketPlayOutUpdateTime uptime = new PacketPlayOutUpdateTime(player.getPlayerTime(), ticks, false);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(uptime);
	}
	
	/**
	 * Sends one game state change to this player only, with effect and sound forwarded unchanged
	 * as the packet's two values; neither is checked.
	 */
	@Override
	public void playSound(final Player player, final int effect, final float sound){
		final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(effect, sound);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Throws on every call, whatever the arguments.
	 */
	@Override
	@Deprecated
	public void setEntityMetadata(final Entity e, final int index, final Object value){
		throw new RuntimeException("Unsupported");
	}

	/**
	 * Sends in a fixed order: receivers first get the packet from sendColoredMessage (team name
	 * only, i = 1), then a second packet for the same team name carrying prefix, player names and
	 * i = 0. Both packets go only to receivers; all only supplies the names listed in the second
	 * packet.
	 */
	@Override
	public void sendTeamMessage(final List<Player> all, final List<Player> receivers, final ChatColor color){
		sendColoredMessage(receivers, color);

		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		// The four fields are resolved by name through ReflectionUtil on every call, so this
		// depends on PacketPlayOutScoreboardTeam declaring fields a, c, h and i.
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(color)); // name
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "c"), packet, new ChatComponentText(color.toString())); // prefix
		// The name list is EntityUtil.getNames(all) run through ChatUtil.colorize and stored into
		// the packet as it comes back.
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "h"), packet, ChatUtil.colorize(EntityUtil.getNames(all))); // players
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

		// One packet object is built and reused for every receiver; an empty receivers list sends
		// nothing.
		for(Player receiver : receivers)
			((CraftPlayer) receiver).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Minimal packet: only the team name from getTeamName(color) and i = 1 are set, and every
	 * other field keeps the value the no-argument constructor gave it.
	 */
	@Override
	public void sendColoredMessage(final List<Player> receivers, final ChatColor color){
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName(color));
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for(Player receiver : receivers)
			((CraftPlayer) receiver).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Deals volume as damage to e, with a player-attack damage source attributed to damager;
	 * damager must be a CraftPlayer for the cast to hold.
	 */
	@Override
	public void playSoundFor(final Entity e, final Player damager, final float volume){
		((CraftEntity) e).getHandle().damageEntity(DamageSource.playerAttack(((CraftPlayer) damager).getHandle()), volume);
	}
	
	/**
	 * Deals loudness as damage to e with the fixed DamageSource.STUCK source; no player is
	 * involved.
	 */
	@Override
	public void setEntityFloat(final Entity e, final float loudness){
		((CraftEntity) e).getHandle().damageEntity(DamageSource.STUCK, loudness);
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers(){
		return Bukkit.getOnlinePlayers();
	}

	/**
	 * Writes one block straight into the chunk's section array rather than through the world's
	 * setType path; the byte argument is ignored. Worked example for loc (-3, 70, 5): chunk (-3 >>
	 * 4, 5 >> 4) = (-1, 0), section 70 >> 4 = 4 with base y 64, local coordinates (-3 & 15, 70 &
	 * 15, 5 & 15) = (13, 6, 5). Any exception, such as a y whose section index falls outside the
	 * array, is printed and nothing is written.
	 */
	@Override
	public void setBlockAt(
			final Location loc,
			final Material material,
			@SuppressWarnings("unused") final byte b){
		try{
			final WorldServer world = ((CraftWorld) loc.getWorld()).getHandle();
			final int x = loc.getBlockX();
			final int y = loc.getBlockY();
			final int z = loc.getBlockZ();
			// Material.createBlockData is reached by reflection and only the Block of its default
			// state is kept, so the default block data of that material is what gets written.
			final Block block = (Block) ((CraftBlockData)Material.class.getMethod("createBlockData").invoke(material)).getState().getBlock();

			final BlockPosition pos = new BlockPosition(x, y, z);
			final Chunk chunk = world.getChunkAt(x >> 4, z >> 4);
			final ChunkSection[] sections = chunk.getSections();
			ChunkSection cs = sections[y >> 4];

			// A missing (null) section is allocated with base y (y >> 4 << 4), 64 for y 70, and
			// stored back into the array before the write.
			if(cs == null)
				sections[y >> 4] = (cs = new ChunkSection(y >> 4 << 4));

			cs.setType(x & 15, y & 15, z & 15, block.getBlockData(), false);

			// Any tile entity left at the position is removed, so the new block does not inherit
			// the previous block's tile entity.
			chunk.removeTileEntity(pos);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds one map chunk packet from the chunk handle with the fixed second argument 65535 and
	 * sends it to each given player; calling with no players sends nothing.
	 */
	@Override
	public void sendChunk(org.bukkit.Chunk chunk, final Player... players){
		final Chunk nmsChunk = ((CraftChunk) chunk).getHandle();
		final PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(nmsChunk, 65535);

		for(Player player : players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Sends a game state change whose first value is the fixed 3 and whose second is level widened
	 * to float; the server-side player is not changed.
	 */
	@Override
	public void setLevel(final Player player, final int level){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, level));
	}
	
	/**
	 * The distance argument is used only as a game-mode id for EnumGamemode.getById. An
	 * UPDATE_GAME_MODE info packet is built for player, then its entry list (private field b) is
	 * opened by reflection and, in each entry, the first declared field of type EnumGamemode is
	 * overwritten with that mode. Every player in players receives the edited packet, while
	 * player's actual game mode stays as it is.
	 */
	@Override
	public void showPlayersWithin(final Player player, final List<Player> players, final int distance){
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		final PacketPlayOutPlayerInfo info = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, p);
		
		try{
			final Field field = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			
			field.setAccessible(true);
			
			for(final Object obj : (List<?>)field.get(info))
				for(final Field f : obj.getClass().getDeclaredFields())
					if(f.getType() == EnumGamemode.class){
						f.setAccessible(true);
						f.set(obj, EnumGamemode.getById(distance));
						// break stops at the first EnumGamemode field of each entry; any further
						// field of that type is left alone.
						break;
					}
		}catch(Exception e){
			// On a reflection failure the packet is still sent below, carrying player's actual
			// game mode.
			e.printStackTrace();
		}
		
		for(final Player each : players)
			((CraftPlayer) each).getHandle().playerConnection.sendPacket(info);
	}
	
	/**
	 * Opens a trade window backed by an anonymous IMerchant instead of an entity. Each
	 * VillagerMerchant.Trade becomes a MerchantRecipe, and tradeMap links each recipe object back
	 * to its Trade, so the callbacks can find the plugin's Trade for whichever recipe the open
	 * merchant inventory reports, run its buy listener and swap in its actual result.
	 */
	@Override
	public void openMerchant(final VillagerMerchant merchant, final Player player){
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		
		// Read inside the anonymous class, so it must stay effectively final even though it is not
		// declared final.
		MerchantRecipeList offers = new MerchantRecipeList();
		
		// LinkedHashMap keeps insertion order, so offers lists the recipes in the same order as
		// merchant.getOffers().
		final Map<MerchantRecipe, VillagerMerchant.Trade> tradeMap = new LinkedHashMap<MerchantRecipe, VillagerMerchant.Trade>();
		
		for(final VillagerMerchant.Trade trade : merchant.getOffers()){
			// Every trade must supply at least two ingredients; index 1 is read unconditionally
			// and a shorter array throws ArrayIndexOutOfBoundsException.
			final net.minecraft.server.v1_14_R1.ItemStack input1 = CraftItemStack.asNMSCopy(trade.getIngredients()[0]);
			final net.minecraft.server.v1_14_R1.ItemStack input2 = CraftItemStack.asNMSCopy(trade.getIngredients()[1]);
			final net.minecraft.server.v1_14_R1.ItemStack output = CraftItemStack.asNMSCopy(trade.getResult());
			
			// The recipe gets trade.getMaxUses() as its max-uses argument and the literals 0, 0
			// and 1f for its other numeric arguments; the recipe object itself becomes the map
			// key.
			tradeMap.put(new MerchantRecipe(input1, input2, output, 0, trade.getMaxUses(), 0, 1f), trade);
		}
		
		offers.addAll(tradeMap.keySet());
		
		// Alias of p used inside the anonymous class.
		final EntityPlayer traderPlayer = p;
		
		final IMerchant nmsMerchant = new IMerchant(){
			// Created once per merchant with this anonymous merchant as its argument and handed
			// out by getCraftMerchant.
			private final CraftMerchant craftMerchant = new CraftMerchant(this);

			// Ignored, so the trader stays traderPlayer for the life of this merchant.
			@Override
			public void setTradingPlayer(EntityHuman human){
			}
	
			@Override
			public EntityHuman getTrader(){
				return traderPlayer;
			}
	
			@Override
			public MerchantRecipeList getOffers(){
				return offers;
			}

			// Ignores its argument and looks up the trade for inventory.getRecipe() instead; the
			// buy listener runs only when that recipe is one of those built above and its trade
			// has a listener.
			@Override
			public void a(MerchantRecipe merchantrecipe){
				final InventoryMerchant inventory = getMerchantInventory();
				final MerchantRecipe merchantRecipe = inventory.getRecipe();
				final VillagerMerchant.Trade trade = tradeMap.get(merchantRecipe);
				
				if(trade != null && trade.getBuyListener() != null)
					trade.getBuyListener().run();
			}

			// When slot 2 holds an item and the current recipe maps to a trade, slot 2 is
			// overwritten with a copy of trade.getActualResult(), while the offer list was built
			// from trade.getResult().
			@Override
			public void i(net.minecraft.server.v1_14_R1.ItemStack stack){
				final InventoryMerchant inventory = getMerchantInventory();
				
				if(inventory.getItem(2) != null){
					final MerchantRecipe merchantRecipe = inventory.getRecipe();
					final VillagerMerchant.Trade trade = tradeMap.get(merchantRecipe);
					
					if(trade != null){
						final net.minecraft.server.v1_14_R1.ItemStack result = CraftItemStack.asNMSCopy(trade.getActualResult());
						
						inventory.setItem(2, result);
					}
				}
			}

			@Override
			public World getWorld(){
				return traderPlayer.world;
			}

			// Fixed answer; no experience is tracked for this merchant.
			@Override
			public int getExperience(){
				return 0;
			}

			// No-op; the value passed to s is discarded.
			@Override
			public void s(int value){
			}

			@Override
			public boolean ea(){
				return false;
			}

			@Override
			public SoundEffect eb(){
				return SoundEffects.ENTITY_VILLAGER_YES;
			}
			
			public CraftMerchant getCraftMerchant(){
				return craftMerchant;
			}
			
			// Reads the private inventoryMerchant field of the trader's active container. It only
			// works while that container is a ContainerMerchant; for any other container Field.get
			// throws, the error is printed and null is returned.
			private InventoryMerchant getMerchantInventory(){
				try{
					final Field merchantField = ContainerMerchant.class.getDeclaredField("inventoryMerchant");
					
					merchantField.setAccessible(true);
					
					return (InventoryMerchant)merchantField.get(traderPlayer.activeContainer);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				return null;
			}
		};
		
		// The title is wrapped in a ChatComponentText and passed through ScoreboardTeam.a with a
		// null team before openTrade; the last argument is the literal 0.
		nmsMerchant.openTrade(p, ScoreboardTeam.a(null, new ChatComponentText(merchant.getTitle())), 0);
	}

	/**
	 * Opens an anvil window that needs no anvil block. The container accepts any viewer, and its
	 * containerAccess is replaced by reflection with one pinned to the player's position at call
	 * time. Slot 0 gets a paper named gui.getDefaultMessage(), then the open-window packet is
	 * sent, and only then does the container become the player's active one. The returned
	 * Inventory is the top inventory of that container's Bukkit view.
	 */
	@Override
	public Inventory createAnvilInventory(final AnvilGUI gui, final Player player){
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		// Cloned so later movement of the player does not shift the position the container access
		// reports.
		final Location l = player.getLocation().clone();
		// The same id goes into the container and the open-window packet; the two must agree for
		// the client window and the server container to be paired.
		final int containerId = p.nextContainerCounter();
		final ContainerAnvil c = new ContainerAnvil(containerId, p.inventory){
			
			// Accepts any human, so this container never refuses its viewer.
			@Override
			public boolean canUse(EntityHuman human){
				return true;
			}
		};
		
		try{
			final Field f = ContainerAnvil.class.getDeclaredField("containerAccess");
			
			f.setAccessible(true);
			
			// If the field cannot be set, the error is printed and the container keeps the
			// containerAccess it was constructed with.
			f.set(c, new ContainerAccess(){
				
				@Override
				public World getWorld(){
					return ((CraftWorld)l.getWorld()).getHandle();
				}
				
				// Answers every a(...) query with an empty Optional without running the
				// BiFunction.
				@Override
				public <T> Optional<T> a(BiFunction<World, BlockPosition, T> arg) {
					return Optional.empty();
				}
				
				@Override
				public BlockPosition getPosition() {
					return new BlockPosition(l.getX(), l.getY(), l.getZ());
				}
			});
		}catch(IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
		
		final Inventory inv = c.getBukkitView().getTopInventory();
		final ItemStack item = new ItemStack(Material.PAPER);
		
		// Slot 0 is filled before the window is opened, so the named paper is already in the
		// container when the packet goes out.
		inv.setItem(0, ItemUtil.withDisplayName(item, gui.getDefaultMessage()));
		
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(containerId, Containers.ANVIL, new ChatMessage(gui.getTitle()));
		
		p.playerConnection.sendPacket(packet);
		p.activeContainer = c;
		// Registers p as a slot listener of the container that has just become active.
		p.activeContainer.addSlotListener(p);
		
		return inv;
	}

	/**
	 * With ConfigValue.title_inchat false, three title packets go out in order: timings (start,
	 * duration, end as fade-in, stay and fade-out), then subtitle, then title. With title_inchat
	 * true the strings are sent as chat lines instead, and an empty subtitle is skipped.
	 */
	@Override
	public void sendTitle(
			final String title,
			final String subtitle,
			final Player player,
			final int duration,
			final int start,
			final int end){
		if(!ConfigValue.title_inchat){
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(start, duration, end));
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE,
					new ChatComponentText(String.valueOf(subtitle))));
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE,
					new ChatComponentText(String.valueOf(title))));
		}else{
			player.sendMessage(title);
			
			// In this branch subtitle must be non-null, because equals is called on it.
			if(!subtitle.equals(""))
				player.sendMessage(subtitle);
		}
	}

	/**
	 * Reads a value from the dedicated server's properties: the argument is the key, looked up
	 * through the private getString(key, null) reached by reflection. Any failure, including a
	 * server that is not a DedicatedServer, is printed and yields null.
	 */
	@Override
	public String translateColor(final String color){
		try{
			final Method f = PropertyManager.class.getDeclaredMethod("getString", String.class, String.class);
			
			f.setAccessible(true);
			
			return (String) f.invoke(((DedicatedServer) MinecraftServer.getServer()).propertyManager.getProperties(), color, null);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Sets the entity's silent flag to visible: true silences it, false lets it make sounds again.
	 */
	@Override
	public void setEntityFlag(final Entity e, final boolean visible){
		((CraftEntity) e).getHandle().setSilent(visible);
	}

	/**
	 * A non-player entity is first moved to the target dimension with teleportTo only when the
	 * worlds differ, then placed at the exact position, yaw and pitch with setLocation. A player
	 * in the same world goes through playerConnection.teleport(to); across worlds the server's
	 * player list moveToWorld handles the move.
	 */
	@Override
	public void moveEntity(final Entity entity, final Location to){
		// Resolved up front from the target world and used only for cross-world moves.
		final DimensionManager nmsWorld = ((CraftWorld) to.getWorld()).getHandle().getWorldProvider().getDimensionManager();

		if(!(entity instanceof CraftPlayer)){
			final net.minecraft.server.v1_14_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();

			if(!to.getWorld().equals(entity.getWorld()))
				nmsEntity.teleportTo(nmsWorld, new BlockPosition(to.getX(), to.getY(), to.getZ()));

			nmsEntity.setLocation(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
		}else{
			final EntityPlayer p = ((CraftPlayer) entity).getHandle();

			if(entity.getWorld().equals(to.getWorld()))
				p.playerConnection.teleport(to);
			else
				((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(p, nmsWorld, true, to, true);
		}
	}
	
	/**
	 * GAME_INFO puts the text in the action bar; a null message is sent as the text "null".
	 */
	@Override
	public void sendActionBar(final Player player, final String message){
		final IChatBaseComponent component = new ChatComponentText(String.valueOf(message));
		final PacketPlayOutChat packet = new PacketPlayOutChat(component, ChatMessageType.GAME_INFO);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * o must be a server Packet; anything else throws ClassCastException on the cast.
	 */
	@Override
	public void sendPacket(final Player player, final Object o){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>)o);
	}

	/**
	 * Builds one REMOVE_PLAYER info packet listing every player in players and sends that same
	 * packet to each player in who; only what the receivers are told changes on the server side.
	 */
	@Override
	public void hidePlayers(final List<Player> players, final List<Player> who){
		final List<EntityPlayer> handles = new ArrayList<>();

		for(Player player : players)
			handles.add(((CraftPlayer) player).getHandle());

		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, handles);

		for(Player player : who)
			sendPacket(player, packet);
	}

	/**
	 * Counterpart of hidePlayers using ADD_PLAYER, with one packet for all of players sent to each
	 * player in who.
	 */
	@Override
	public void showPlayers(final List<Player> players, final List<Player> who){
		final List<EntityPlayer> handles = new ArrayList<>();

		for(Player player : players)
			handles.add(((CraftPlayer) player).getHandle());

		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, handles);

		for(Player player : who)
			sendPacket(player, packet);
	}

	/**
	 * Drops the chunk's entry from four maps of the player chunk map, all keyed by the packed
	 * position from ChunkCoordIntPair.pair (x in the low 32 bits, z in the high 32 bits). If
	 * removal throws IllegalStateException or ConcurrentModificationException, the whole call is
	 * handed to a Synchronizer that runs refreshChunk again.
	 */
	@Override
	public void refreshChunk(final org.bukkit.Chunk chunk){
		try{
			final int x = chunk.getX();
			final int z = chunk.getZ();
			final WorldServer worldServer = ((CraftWorld)chunk.getWorld()).getHandle();
			final PlayerChunkMap chunkMap = worldServer.getChunkProvider().playerChunkMap;
			// getChunkAt is used to obtain the key, so the chunk is fetched, loading it if needed,
			// before its entries are removed.
			final long pair = worldServer.getChunkAt(x, z).getPos().pair();
			
			chunkMap.cache.remove(pair);
			chunkMap.updatingChunks.remove(pair);
			chunkMap.unloadQueue.remove(pair);
			chunkMap.visibleChunks.remove(pair);
		}catch(IllegalStateException | ConcurrentModificationException e){
			// retry on the main thread
			new Synchronizer(true) {

				@Override
				public void run() {
					refreshChunk(chunk);
				}
			};
		}
	}

	/**
	 * Sets a custom skin on a placed skull: a GameProfile with a random UUID, no name and a single
	 * "textures" property holding skin is stored in the skull's tile entity. The block must hold a
	 * TileEntitySkull, otherwise the cast or the null tile entity throws. Every call draws a new
	 * random UUID.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void setSkullOwner(final Skull skull, final String skin){
		final org.bukkit.block.Block block = skull.getBlock();
		final World nmsWorld = ((CraftWorld)block.getWorld()).getHandle();
		final TileEntitySkull te = (TileEntitySkull)nmsWorld.getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put("textures", new Property("textures", skin));

		te.setGameProfile(profile);
		
		// A fresh BlockState snapshot is written back with force set, so the block is re-applied
		// after the profile change.
		block.getState().update(true);
	}

	/**
	 * Returns the value of the first "textures" property of the skull's profile rather than a
	 * player name; null when the skull has no profile or no such property.
	 */
	@Override
	@Nullable
	@SuppressWarnings("deprecation")
	public String getSkullOwner(final Skull skull){
		final org.bukkit.block.Block block = skull.getBlock();
		final World nmsWorld = ((CraftWorld)block.getWorld()).getHandle();
		final TileEntitySkull te = (TileEntitySkull)nmsWorld.getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		if(te.gameProfile == null)
			return null;

		final Collection<Property> property = te.gameProfile.getProperties().get("textures");
		
		return property.size() >= 1 ? property.iterator().next().getValue() : null;
	}

	/**
	 * Builds the same profile shape as setSkullOwner and stores it in the meta's private profile
	 * field. getDeclaredField only sees fields declared on the meta's own runtime class, so a
	 * class that does not declare profile itself leaves the meta unchanged and the error is
	 * printed.
	 */
	@Override
	public void setSkullMetaOwner(final SkullMeta meta, final String skin){
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put("textures", new Property("textures", skin));

		try{
			final Field f = meta.getClass().getDeclaredField("profile");

			f.setAccessible(true);
			f.set(meta, profile);
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads the same private profile field; returns the first "textures" value, or null if there
	 * is no profile, no such property, or the reflection fails.
	 */
	@Override
	@Nullable
	public String getSkullMetaOwner(final SkullMeta meta){
		try{
			final Field f = meta.getClass().getDeclaredField("profile");

			f.setAccessible(true);

			final GameProfile prof = (GameProfile)f.get(meta);
			if(prof == null)
				return null;

			final Collection<Property> property = prof.getProperties().get("textures");
			
			return property.size() >= 1 ? property.iterator().next().getValue() : null;
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Marks every chunk in visibleChunks with mustNotSave, queues all their keys for unloading,
	 * then clears every ticket held by the chunk provider's chunkMapDistance. The flag is set
	 * before the keys are queued, so each queued chunk already carries it; a PlayerChunk with no
	 * chunk yet gets no flag but its key is still queued. A failure in the ticket step is printed
	 * after the first two steps have already happened.
	 */
	@Override
	public void applyWorldRules(final org.bukkit.World world){
		final WorldServer nmsWorld = ((CraftWorld)world).getHandle();
		final PlayerChunkMap chunkMap = nmsWorld.getChunkProvider().playerChunkMap;
		
		for(final Iterator<PlayerChunk> iterator = chunkMap.visibleChunks.values().iterator(); iterator.hasNext();){
			final PlayerChunk pc = iterator.next();
			
			if(pc.getChunk() != null)
				pc.getChunk().mustNotSave = true;
		}

		chunkMap.unloadQueue.addAll(chunkMap.visibleChunks.keySet());
		
		try{
			final Field field = ReflectionUtil.getField(ChunkProviderServer.class, "chunkMapDistance");
			final ChunkMapDistance map = (ChunkMapDistance) field.get(nmsWorld.getChunkProvider());

			map.tickets.clear();
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	/**
	 * Overwrites the world's public isClientSide field with flag. getField finds public fields
	 * including inherited ones; if none is found the error is printed and nothing changes.
	 */
	@Override
	public void setWorldFlag(final org.bukkit.World world, final boolean flag){
		final WorldServer nmsWorld = ((CraftWorld)world).getHandle();
		final Field f;

		try{
			f = nmsWorld.getClass().getField("isClientSide");
			ReflectionUtil.setField(f, nmsWorld, flag);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}

	/**
	 * Same approach as setWorldFlag, applied to the public captureBlockStates field.
	 */
	@Override
	public void setWorldRule(final org.bukkit.World world, final boolean state){
		final WorldServer nmsWorld = ((CraftWorld)world).getHandle();
		final Field f;

		try {
			f = nmsWorld.getClass().getField("captureBlockStates");
			ReflectionUtil.setField(f, nmsWorld, state);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns MinecraftServer's forceUpgrade value; false when the field cannot be read.
	 */
	@Override
	public boolean isModernVersion(){
		try{
			final Field f = ReflectionUtil.getField(MinecraftServer.class, "forceUpgrade");

			return f.getBoolean(MinecraftServer.getServer());
		}catch (IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Serialises the entity with save into a fresh compound and converts it; the cast holds
	 * because nbtToValue turns a compound into a CompoundFlag.
	 */
	@Override
	public CompoundFlag getEntityFlag(final Entity entity){
		final net.minecraft.server.v1_14_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();
		
		nmsEntity.save(tag);
		
		return (CompoundFlag) nbtToValue(tag);
	}
	
	@Override
	public void setEntityFlagValue(final Entity entity, final CompoundFlag flag){
		final net.minecraft.server.v1_14_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		
		loadEntityFlags(nmsEntity, flag);
	}
	
	/**
	 * Shared by setEntityFlagValue and spawnEntity: the flag tree is turned back into NBT and
	 * handed to nmsEntity.f. The flag must be of type COLLECTION_FLAGS, otherwise the result is
	 * not a compound and the cast throws.
	 */
	private void loadEntityFlags(final net.minecraft.server.v1_14_R1.Entity nmsEntity, final CompoundFlag flag){
		nmsEntity.f((NBTTagCompound)valueToNbt(flag));
	}
	
	/**
	 * Recursive NBT-to-flag conversion keyed on the tag type id. Lists and compounds convert each
	 * child the same way and drop any child that maps to null, which is what every id not listed
	 * here yields. Example: a compound {a:1b, b:[1,2]} gives a CompoundFlag with entries a =
	 * ByteFlag(1) and b = ListFlag[IntFlag(1), IntFlag(2)].
	 */
	private Value<?> nbtToValue(final NBTBase nbt){
		switch(nbt.getTypeId()){
			// byte
			case 1:
				return new ByteFlag(((NBTTagByte)nbt).asByte());
			
			// short
			case 2:
				return new ShortFlag(((NBTTagShort)nbt).asShort());
			
			// int
			case 3:
				return new IntFlag(((NBTTagInt)nbt).asInt());
				
			// long
			case 4:
				return new LongFlag(((NBTTagLong)nbt).asLong());
				
			// float
			case 5:
				return new FloatFlag(((NBTTagFloat)nbt).asFloat());
				
			// double
			case 6:
				return new DoubleFlag(((NBTTagDouble)nbt).asDouble());
				
			// byte array
			case 7:
				return new ByteArrayFlag(((NBTTagByteArray)nbt).getBytes());
				
			// string
			case 8:
				return new StringFlag(((NBTTagString)nbt).asString());
				
			// list
			case 9:{
				final NBTTagList list = (NBTTagList)nbt;
				// The deque is sized from list.size() as a capacity hint; children are appended in
				// list order.
				final ListFlag listFlag = new ListFlag(new ArrayDeque<Value<?>>(list.size()));
				
				for(int i = 0; i < list.size(); i++){
					final NBTBase base = list.get(i);
					final Value<?> value = nbtToValue(base);
					
					if(value != null)
						listFlag.getValue().add(value);
				}
					
				return listFlag;
			}
			
			// compound
			case 10:{
				final NBTTagCompound compound = (NBTTagCompound)nbt;
				// compound.d() only sets the initial deque capacity; entries are appended in the
				// order getKeys() yields them.
				final CompoundFlag compoundFlag = new CompoundFlag(new ArrayDeque<FlagEntry>(compound.d()));
				
				for(final String key : compound.getKeys()){
					final NBTBase base = compound.get(key);
					final Value<?> value = nbtToValue(base);
					
					if(value != null)
						compoundFlag.getValue().add(new FlagEntry(key, value));
				}
				
				return compoundFlag;
			}
				
			// int array
			case 11:
				return new IntArrayFlag(((NBTTagIntArray)nbt).getInts());
				
			// long array
			case 12:
				return new LongArrayFlag(((NBTTagLongArray)nbt).getLongs());
		}
		
		return null;
	}
	
	/**
	 * Inverse of nbtToValue, dispatched on the flag's FlagType. Each scalar flag is cast to its
	 * concrete class, so a Value whose getType() disagrees with its class throws
	 * ClassCastException. Lists and compounds skip children that convert to null, and any type not
	 * handled here returns null.
	 */
	private NBTBase valueToNbt(final Value<?> value){
		switch(value.getType()){
			case BYTE:
				return new NBTTagByte(((ByteFlag)value).getValue());
				
			case SHORT:
				return new NBTTagShort(((ShortFlag)value).getValue());
				
			case INTEGER:
				return new NBTTagInt(((IntFlag)value).getValue());
				
			case LONG:
				return new NBTTagLong(((LongFlag)value).getValue());
				
			case FLOAT:
				return new NBTTagFloat(((FloatFlag)value).getValue());
				
			case DOUBLE:
				return new NBTTagDouble(((DoubleFlag)value).getValue());
				
			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayFlag)value).getValue());
				
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayFlag)value).getValue());
				
			case ARRAY_LONG:
				return new NBTTagLongArray(((LongArrayFlag)value).getValue());
				
			case STRING:
				return new NBTTagString(((StringFlag)value).getValue());
				
			case COLLECTION:{
				final ListFlag flag = (ListFlag)value;
				final NBTTagList list = new NBTTagList();
				
				for(final Value<?> v : flag.getValue()){
					final NBTBase base = valueToNbt(v);
					
					if(base != null)
						list.add(base);
				}
				
				return list;
			}
			
			case COLLECTION_FLAGS:{
				final CompoundFlag flag = (CompoundFlag)value;
				final NBTTagCompound compound = new NBTTagCompound();
				
				// compound.set replaces an earlier entry with the same key, so among duplicate
				// FlagEntry keys the last one wins.
				for(final FlagEntry e : flag.getValue()){
					final NBTBase base = valueToNbt(e.getValue());
					
					if(base != null)
						compound.set(e.getKey(), base);
				}
				
				return compound;
			}
		}
		
		return null;
	}
	
	/**
	 * Captures one block as a CompoundFlag with up to three entries: "type" is the block's
	 * registry path without namespace (minecraft:chest becomes "chest"), "entity" is its tile
	 * entity data minus id, x, y and z, and "state" maps each block property name to its value as
	 * a string. type is always added; entity and state appear only when there is data to store.
	 */
	@Override
	@Nullable
	public CompoundFlag getLocationFlag(final Location loc){
		final CompoundFlag flag = new CompoundFlag();
		final World nmsWorld = ((CraftWorld)loc.getWorld()).getHandle();
		final BlockPosition blockPos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
		
		flag.add(new FlagEntry("type", new StringFlag(IRegistry.BLOCK.getKey(nmsWorld.getType(blockPos).getBlock()).getKey())));
		
		// entity data
		final TileEntity tileEntity = nmsWorld.getTileEntity(blockPos);
		
		if(tileEntity != null){
			final NBTTagCompound nbt = tileEntity.save(new NBTTagCompound());
			
			// Tile entity data is kept only when nbt.d() is at least 5.
			if(nbt.d() >= 5){
				final CompoundFlag entityFlag = (CompoundFlag)nbtToValue(nbt);
				
				// Position and id are stripped so the flag is not tied to this spot;
				// setLocationFlag adds the target coordinates back.
				entityFlag.remove("id");
				entityFlag.remove("x");
				entityFlag.remove("y");
				entityFlag.remove("z");
				
				flag.getValue().add(new FlagEntry("entity", entityFlag));
			}
		}
		
		// state data
		final CompoundFlag stateFlag = new CompoundFlag();
		
		// Property names come from key.a() and values from blockStateValueName, both as strings,
		// which is the form setLocationFlag parses back.
		for(Map.Entry<IBlockState<?>, Comparable<?>> entry : nmsWorld.getType(blockPos).getStateMap().entrySet()){
			final IBlockState<?> key = entry.getKey();
			
			stateFlag.add(new FlagEntry(key.a(), new StringFlag(blockStateValueName(key, entry.getValue()))));
		}
		
		if(stateFlag.getValue().size() >= 1)
			flag.add(new FlagEntry("state", stateFlag));
		
		return flag.getValue().size() >= 1 ? flag : null;
	}
	
	/**
	 * The unchecked cast lets key.a(T) accept a value that arrives as Comparable<?>; it holds
	 * because each value comes from the same key's own map entry.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Comparable<T>> String blockStateValueName(final IBlockState<T> key, final Comparable<?> value){
		return key.a((T)value);
	}
	
	/**
	 * Applies a flag from getLocationFlag at loc. When "type" is present the block is rebuilt from
	 * its default data, each string-valued "state" entry naming a known property with a parsable
	 * value is applied in turn, the old tile entity is removed and the new data is set. "state"
	 * without "type" is ignored. When "entity" is present and the block now has a tile entity, its
	 * data is loaded after x, y and z are added back.
	 */
	@Override
	public void setLocationFlag(final Location loc, final CompoundFlag flag){
		final FlagEntry entityEntry = flag.get("entity");
		final FlagEntry stateEntry = flag.get("state");
		final FlagEntry typeEntry = flag.get("type");
		
		final World nmsWorld = ((CraftWorld)loc.getWorld()).getHandle();
		final BlockPosition blockPos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
		
		// set type
		if(typeEntry != null){
			// A bare path resolves in the default minecraft namespace, matching the path-only
			// names getLocationFlag writes.
			IBlockData data = IRegistry.BLOCK.get(new MinecraftKey((String)typeEntry.getValue().getValue())).getBlockData();
			
			// set state
			if(stateEntry != null){
				final CompoundFlag stateFlag = (CompoundFlag)stateEntry.getValue();
				final BlockStateList<Block, IBlockData> stateList = data.getBlock().getStates();
				
				for(final FlagEntry e : stateFlag.getValue()){
					// Non-string entries are skipped; getLocationFlag only writes strings.
					if(e.getValue().getType() != de.ralvoria.bedwars.flag.FlagType.STRING)
						continue;
					
					final IBlockState<?> state = stateList.a(e.getKey());
					
					// A name that stateList.a does not know gives null, and that entry is skipped.
					if(state == null)
						continue;
					
					final Optional<?> result = state.b((String)e.getValue().getValue());
					
					// An unparsable value gives an empty Optional and is skipped, so the data
					// keeps its previous value for that property.
					if(result.isPresent())
						data = withBlockStateValue(data, state, result.get());
				}
			}
			
			final IBlockData oldData = nmsWorld.getType(blockPos);
			
			nmsWorld.removeTileEntity(blockPos);
			
			// notify runs only when setTypeAndData returns true.
			if(nmsWorld.setTypeAndData(blockPos, data, 1042))
				nmsWorld.getMinecraftWorld().notify(blockPos, oldData, data, 3);
		}
		
		// set entity data
		if(entityEntry != null){
			final TileEntity entity = nmsWorld.getTileEntity(blockPos);
			
			if(entity != null){
				final CompoundFlag compound = (CompoundFlag)entityEntry.getValue();
				
				// These adds go into the caller's CompoundFlag itself, so the flag passed in is
				// changed by this call.
				compound.add(new FlagEntry("x", new IntFlag(loc.getBlockX())));
				compound.add(new FlagEntry("y", new IntFlag(loc.getBlockY())));
				compound.add(new FlagEntry("z", new IntFlag(loc.getBlockZ())));
				
				entity.load((NBTTagCompound)valueToNbt(compound));
			}
		}
	}
	
	/**
	 * Bridges the wildcard IBlockState<?> and the Optional's value to the typed obj.set(key,
	 * value); the casts hold because the value was parsed by that same state.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockStateValue(final IBlockData obj, final Object _key, final Object _value){
		final IBlockState<T> key = (IBlockState<T>)_key;
		final T value = (T)_value;
		
		return obj.set(key, value);
	}
	
	/**
	 * Returns the world's chunk provider as an opaque Object; setWorldHandle puts such an object
	 * back into World.chunkProvider, for example one built by getWorldSettings.
	 */
	@Override
	public Object getWorldHandle(final org.bukkit.World bukkit){
		final WorldServer world = ((CraftWorld)bukkit).getHandle();
		
		return world.getChunkProvider();
	}
	
	/**
	 * obj must be assignable to the chunkProvider field's type; otherwise Field.set throws
	 * IllegalArgumentException, which is printed and leaves the field as it was.
	 */
	@Override
	public void setWorldHandle(final org.bukkit.World world, final Object obj){
		final Field f = ReflectionUtil.getField(World.class, "chunkProvider");
		
		try {
			f.set(((CraftWorld)world).getHandle(), obj);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a second ChunkProviderServer for the world whose executor discards every task, whose
	 * persistent-data supplier yields null and whose second argument is null. Sub-version 3 and
	 * above call the constructor directly; older ones go through the first public constructor by
	 * reflection with an extra 0 and a listener that ignores every callback. The provider is only
	 * returned, not installed; setWorldHandle does that. A reflection failure yields null.
	 */
	@Override
	public Object getWorldSettings(final org.bukkit.World bukkit){
		final WorldServer nmsWorld = ((CraftWorld)bukkit).getHandle();
		
		if(Version.getCurrent().getSubVersion() >= 3){
			final ChunkProviderServer provider = new ChunkProviderServer(
					nmsWorld,
					null,
					nmsWorld.getDataManager().getDataFixer(),
					nmsWorld.getDataManager().f(),
					new Executor(){
					
						// Tasks submitted here are dropped without running.
						@Override
						public void execute(Runnable command){
						}
					},
					nmsWorld.getChunkProvider().getChunkGenerator(),
					0,
					new WorldLoadListenerLogger(1),
					new Supplier<WorldPersistentData>(){

						@Override
						public WorldPersistentData get() {
							return createPersistentData();
						}
						
						// Returns null, so the supplier never yields persistent data.
						public WorldPersistentData createPersistentData(){
							return null;
						}
					});
			
			return provider;
		}
		
		// older constructor signature, resolved via reflection
		try{
			return ChunkProviderServer.class.getConstructors()[0].newInstance(
					nmsWorld,
					null,
					nmsWorld.getDataManager().getDataFixer(),
					nmsWorld.getDataManager().f(),
					new Executor(){
						
						@Override
						public void execute(Runnable command){
						}
					},
					nmsWorld.getChunkProvider().getChunkGenerator(),
					0,
					0,
					new WorldLoadListener(){
						@Override
						public void a(ChunkCoordIntPair pair) {
						}
						
						@Override
						public void a(ChunkCoordIntPair pair, ChunkStatus status) {
						}
						
						@Override
						public void b() {
						}
					},
					new Supplier<WorldPersistentData>(){

						@Override
						public WorldPersistentData get() {
							return createPersistentData();
						}
						
						public WorldPersistentData createPersistentData(){
							return null;
						}
					});
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Removes the entity's handle from the world it is currently in.
	 */
	@Override
	public void killEntity(final Entity entity){
		((CraftWorld) entity.getWorld()).getHandle().removeEntity(((CraftEntity) entity).getHandle());
	}
	
	/**
	 * Creates an entity of the registry type named by type.getName(), loads the flag into it, and
	 * only then adds it to the world, so the entity is registered already carrying the flag's
	 * data.
	 */
	@Override
	public Entity spawnEntity(final org.bukkit.World bukkit, final EntityType type, final CompoundFlag compound){
		final WorldServer world = ((CraftWorld)bukkit).getHandle();
		final net.minecraft.server.v1_14_R1.Entity entity = IRegistry.ENTITY_TYPE.get(new MinecraftKey(type.getName())).a(world);

		loadEntityFlags(entity, compound);

		world.addEntity(entity);
		
		return entity.getBukkitEntity();
	}
	
	/**
	 * Returns the path part of the block's key, "stone" for minecraft:stone; getBlockName returns
	 * the full key instead.
	 */
	@Override
	public String getBlockTypeName(final org.bukkit.World bukkit, final int x, final int y, final int z){
		final WorldServer world = ((CraftWorld)bukkit).getHandle();
		
		return IRegistry.BLOCK.getKey(world.getType(new BlockPosition(x, y, z)).getBlock()).getKey();
	}
	
	/**
	 * Places the named block's default data through setTypeAndData; an unknown name returns false
	 * before anything changes. true only means the name resolved, since the result of
	 * setTypeAndData is not checked.
	 */
	@Override
	public boolean setBlockByName(final org.bukkit.World bukkit, final int x, final int y, final int z, final String name){
		final WorldServer world = ((CraftWorld)bukkit).getHandle();
		final Block nmsBlock = IRegistry.BLOCK.getOptional(new MinecraftKey(name)).orElse(null);
		
		if(nmsBlock == null)
			return false;
		
		world.setTypeAndData(new BlockPosition(x, y, z), nmsBlock.getBlockData(), 3);
		
		return true;
	}
	
	/**
	 * Same lookup as setBlockByName, but the data is written through the chunk's setType with
	 * false as last argument instead of the world's setTypeAndData.
	 */
	@Override
	public boolean setBlockByNameRaw(final org.bukkit.World bukkit, final int x, final int y, final int z, final String name){
		final WorldServer world = ((CraftWorld)bukkit).getHandle();
		final Block nmsBlock = IRegistry.BLOCK.getOptional(new MinecraftKey(name)).orElse(null);
		final BlockPosition loc = new BlockPosition(x, y, z);
		
		if(nmsBlock == null)
			return false;

		world.getChunkAtWorldCoords(loc).setType(loc, nmsBlock.getBlockData(), false);

		return true;
	}

	/**
	 * The block must currently be a bed, else the cast throws. Facing and part are set on the
	 * block's data, which is written with physics off, so no neighbour physics run while a caller
	 * sets the two halves one after the other.
	 */
	@Override
	public void setBedOrientation(final org.bukkit.block.Block block, final BlockFace face, final boolean head){
		final CraftBlock craftBlock = (CraftBlock) block;
		final CraftBed craftBed = (CraftBed) craftBlock.getBlockData();

		craftBed.setFacing(face);
		craftBed.setPart(head ? Bed.Part.HEAD : Bed.Part.FOOT);

		craftBlock.setBlockData(craftBed, false);
	}

	/**
	 * Also requires a bed at the block, else the cast throws.
	 */
	@Override
	public BlockFace getBedFacing(final org.bukkit.block.Block block){
		final CraftBlock craftBlock = (CraftBlock) block;
		final CraftBed craftBed = (CraftBed) craftBlock.getBlockData();

		return craftBed.getFacing();
	}
	
	/**
	 * Swaps the item for the registry entry named type in lower case, keeping the copied count and
	 * tag; "DIAMOND_SWORD" looks up "diamond_sword", and an unknown name returns null.
	 */
	@Override
	@Nullable
	public ItemStack setItemType(final ItemStack item, final String type){
		final net.minecraft.server.v1_14_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		final Item nmsType = IRegistry.ITEM.getOptional(new MinecraftKey(type.toLowerCase())).orElse(null);
		
		if(nmsType == null)
			return null;
		
		nmsItem.setItem(nmsType);
		
		return CraftItemStack.asBukkitCopy(nmsItem);
	}
	
	/**
	 * Only the path part of the item's key, "paper" for minecraft:paper.
	 */
	@Override
	public String getItemKey(final ItemStack item){
		final net.minecraft.server.v1_14_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		
		return IRegistry.ITEM.getKey(nmsItem.getItem()).getKey();
	}
	
	@Override
	public String getPlayerLocale(final Player player){
		return ((CraftPlayer) player).getLocale();
	}

	/**
	 * The entity must be tameable. Its sit goal is replaced by a subclass whose a() always returns
	 * false: the old goal, read from the goalSit field, is removed from goalSelector, the new one
	 * is registered with goalSelector.a(2, ...), and goalSit is pointed at it so the field and the
	 * selector hold the same object.
	 */
	@Override
	public void hideEntity(final Entity entity){
		final EntityTameableAnimal e = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		final PathfinderGoalSit newPathify = new PathfinderGoalSit(e) {

			@Override
			public boolean a(){
				return false;
			}
		};

		try{
			final Field f = ReflectionUtil.getField(EntityTameableAnimal.class, "goalSit");
			// The old goal is read before the field is overwritten; afterwards there would be no
			// reference left to remove it from the selector.
			final PathfinderGoalSit aiSit = (PathfinderGoalSit) f.get(e);

			e.goalSelector.a(aiSit);
			e.goalSelector.a(2, newPathify);

			f.set(e, newPathify);
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}

	/**
	 * Packs the player's current skin into SkinData. A profile with no properties yields empty
	 * value and signature arrays; otherwise the first property the profile's map yields is used,
	 * whatever its key, and its value and signature are turned into bytes with String.getBytes in
	 * the platform default charset.
	 */
	@Override
	public SkinData loadPlayerData(final File texturesDir, final Player p){
		final EntityPlayer player = ((CraftPlayer) p).getHandle();
		final UUID uuid = player.getProfile().getId();
		final GameProfile profile = player.getProfile();

		// is it loaded?
		if(profile.getProperties().size() == 0)
			return new SkinData(texturesDir, uuid, new byte[0], new byte[0]);
		else{
			final Property texture = profile.getProperties().values().iterator().next();

			return new SkinData(texturesDir, uuid, texture.getValue().getBytes(), texture.getSignature().getBytes());
		}
	}
	
	/**
	 * Collects the Bukkit players that chunkMap.a(pair, false) returns for chunk (cx, cz); any
	 * failure is printed and null is returned instead of a list.
	 */
	@Override
	@Nullable
	public List<Player> getPlayersInChunk(final org.bukkit.World bukkit, final int cx, final int cz){
		try{
			final WorldServer world = ((CraftWorld)bukkit).getHandle();
			final PlayerChunkMap chunkMap = world.getChunkProvider().playerChunkMap;
			final List<Player> result = new ArrayList<Player>();
			
			chunkMap.a(new ChunkCoordIntPair(cx, cz), false).forEach((p) -> result.add((Player)p.getBukkitEntity()));
			
			return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Snapshots every attribute instance the attribute map's a() returns: name, base value, and
	 * each modifier's id, name, amount and operation. Version number 4 and above use the typed
	 * getters; lower ones reach the same data through methods named c, a, b and d by reflection.
	 * The operation is kept as an index into AttributeData.Modifier.Operation.values(), so that
	 * enum must list operations in the same order as the server's.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<AttributeData> getHotbarFlags(final Player player){
		final EntityPlayer nmsEntity = ((CraftPlayer) player).getHandle();
		final AttributeMapBase inattributes = nmsEntity.getAttributeMap();
		final Collection<AttributeInstance> attributes = inattributes.a();
		final List<AttributeData> attrList = new ArrayList<>(attributes.size());

		for (final AttributeInstance attr : attributes){
			final String name = attr.getAttribute().getName();
			final double baseValue = attr.getBaseValue();
			Collection<AttributeModifier> modifiers = null;

			if(Version.getCurrent().getVersionNumber() >= 4)
				modifiers = attr.getModifiers();
			else {
	            try{
	                modifiers = (Collection<AttributeModifier>) attr.getClass().getMethod("c").invoke(attr);
	            } catch (Exception e){ e.printStackTrace(); }
			}

			final List<AttributeData.Modifier> modifierList = new ArrayList<>(modifiers.size());

			for (AttributeModifier mod : modifiers){
				UUID uuid = null;
				String modName = null;
				// Defaults that stay in place if the reflective reads below throw.
				double modAmount = -1;
				int modOperation = -1;

				if(Version.getCurrent().getVersionNumber() >= 4){
					uuid = mod.getUniqueId();
					modName = mod.getName();
					modAmount = mod.getAmount();
					modOperation = mod.getOperation().a();
				}else{
					try{
						uuid = (UUID) mod.getClass().getMethod("a").invoke(mod);
						modName = (String) mod.getClass().getMethod("b").invoke(mod);
						modAmount = (double) mod.getClass().getMethod("d").invoke(mod);
						modOperation = ((AttributeModifier.Operation) mod.getClass().getMethod("c").invoke(mod)).a();
					}catch(Exception e){ e.printStackTrace(); }
				}

				modifierList.add(new AttributeData.Modifier(uuid, modName, modAmount, AttributeData.Modifier.Operation.values()[modOperation]));
			}

			attrList.add(new AttributeData(name, baseValue, modifierList));
		}

		return attrList;
	}

	/**
	 * Restores attributes captured by getHotbarFlags: for each entry it finds the instance by
	 * name, skipping unknown names, sets the base value, removes every current modifier and adds
	 * the stored ones. One try wraps the whole loop, so an exception on one attribute stops every
	 * later one from being applied.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setHotbarFlags(final Player player, final List<AttributeData> attributes){
		final EntityPlayer nmsEntity = ((CraftPlayer) player).getHandle();
        final AttributeMapBase inattributes = nmsEntity.getAttributeMap();

        try{
            for (AttributeData attributeData : attributes){
                AttributeInstance instance = inattributes.a(attributeData.getName());

                if(instance == null)
                    continue;

                instance.setValue(attributeData.getBaseValue());

				if(Version.getCurrent().getVersionNumber() >= 4){
	                for (final AttributeModifier mod : instance.getModifiers())
	                    instance.removeModifier(mod);
				}else{
					for (final AttributeModifier mod : (Collection<AttributeModifier>) instance.getClass().getMethod("c").invoke(instance))
						instance.getClass().getMethod("c", AttributeModifier.class).invoke(instance, mod);
				}

                for (AttributeData.Modifier modData : attributeData.getModifiers()){
                    // The stored ordinal goes back through AttributeModifier.Operation.a, the
                    // reverse of the index taken in getHotbarFlags.
                    final AttributeModifier modifier = new AttributeModifier(modData.getId(), modData.getName(), modData.getAmount(),
                    		AttributeModifier.Operation.a(modData.getOperation().ordinal()));

                    if(Version.getCurrent().getVersionNumber() >= 4)
                    	instance.addModifier(modifier);
                    else
                    	instance.getClass().getMethod("b", AttributeModifier.class).invoke(instance, modifier);
                }
            }
        }catch(Exception e){ e.printStackTrace(); }
	}

	/**
	 * Serialises the item with save into a fresh compound and converts it; createItemFromFlag
	 * turns such a flag back into a stack.
	 */
	@Override
	public CompoundFlag getItemFlag(final ItemStack item){
		final net.minecraft.server.v1_14_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound nbt = nmsItem.save(new NBTTagCompound());
		
		return (CompoundFlag) nbtToValue(nbt);
	}
	
	@Override
	public ItemStack createItemFromFlag(final CompoundFlag flag){
		// The converted compound is handed to ItemStack.a, and its result is copied into a Bukkit
		// stack.
		final net.minecraft.server.v1_14_R1.ItemStack nmsItem = net.minecraft.server.v1_14_R1.ItemStack.a((NBTTagCompound)valueToNbt(flag));
		
		return CraftItemStack.asBukkitCopy(nmsItem);
	}
	
	/**
	 * abilities.a fills a fresh compound whose "abilities" child is returned; setPlayerFlag wraps
	 * its input under the same "abilities" key, so a flag read here can be written back there.
	 */
	@Override
	public CompoundFlag getPlayerFlag(final Player player){
		final EntityPlayer nmsCompound = ((CraftPlayer) player).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();
		
		nmsCompound.abilities.a(tag);
		
		final CompoundFlag flag = (CompoundFlag) nbtToValue(tag);
		
		return flag.get("abilities").as(CompoundFlag.class);
	}
	
	@Override
	public void setPlayerFlag(final Player player, final CompoundFlag compound){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();
		
		tag.set("abilities", valueToNbt(compound));
		
		nmsPlayer.abilities.b(tag);
		// Called after b so the client is told the new abilities.
		nmsPlayer.updateAbilities();
	}

	/**
	 * Empties the player chunk map's cache for this world and touches nothing else.
	 */
	@Override
	public void cleanWorld(final org.bukkit.World world){
		final WorldServer nmsWorld = ((CraftWorld)world).getHandle();
		final PlayerChunkMap playerChunkMap = nmsWorld.getChunkProvider().playerChunkMap;

		playerChunkMap.cache.clear();
	}

	/**
	 * Returns the text of the player's current combat-tracker death message as getString renders
	 * it.
	 */
	@Override
	public String getPlayerDisplayName(final Player player){
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().getString();
	}

	/**
	 * Moves the player's tracked position 1000 blocks along x and z (62.5 chunks) and back,
	 * calling movePlayer after each step so the chunk map sees the player leave and return. After
	 * both calls the player is at the original coordinates again.
	 */
	@Override
	public void refreshInventory(final Player player){
		final WorldServer worldserver = ((CraftPlayer) player).getHandle().getWorldServer();
		final PlayerChunkMap playerChunkMap = worldserver.getChunkProvider().playerChunkMap;
		final EntityPlayer entityplayer = ((CraftPlayer) player).getHandle();
		final double oldX = entityplayer.locX;
		final double oldY = entityplayer.locY;
		final double oldZ = entityplayer.locZ;

		entityplayer.setPosition((oldX + 1000), oldY, (oldZ + 1000));
		playerChunkMap.movePlayer(entityplayer);

		entityplayer.setPosition(oldX, oldY, oldZ);
		playerChunkMap.movePlayer(entityplayer);
	}

	@Override
	public BlockData getBlockData(final org.bukkit.block.Block block){
		return ((CraftBlock)block).getBlockData();
	}

	/**
	 * Converts through the legacy id space: material becomes its legacy form, is paired with the
	 * data byte b, and is mapped back to a modern Material.
	 */
	@Override
	public Material materialFromLegacy(final Material material, final byte b){
		final CraftMagicNumbers mn = (CraftMagicNumbers)CraftMagicNumbers.INSTANCE;

		return mn.fromLegacy(new MaterialData(mn.toLegacy(material), b));
	}

	/**
	 * Walks section indices 0 through 14 of the chunk at (cx, cz) and, for each section that is
	 * not the same object as Chunk.a, calls the light engine's a with that section's position and
	 * false.
	 */
	@Override
	public void loadChunkArea(final org.bukkit.World world, final int cx, final int cz){
		final Chunk chunk = ((CraftWorld)world).getHandle().getChunkAt(cx, cz);

		for(int y = 0; y < 15; y++)
			if(chunk.getSections()[y] != Chunk.a)
				((CraftWorld)world).getHandle().getChunkProvider().getLightEngine().a(SectionPosition.a(new ChunkCoordIntPair(cx, cz), y), false);
	}

	/**
	 * Tells only this client to drop every chunk within the world's spigot view distance of the
	 * player's chunk (blockX >> 4, blockZ >> 4) that visibleChunks holds; nothing changes on the
	 * server. With view distance 10 that is a 21 by 21 square, 441 positions checked.
	 */
	@Override
	public void clearPlayerEffects(final Player player){
		final WorldServer ws = ((CraftWorld) player.getWorld()).getHandle();
		final EntityPlayer ep = ((CraftPlayer) player).getHandle();
		final int viewDistance = ws.spigotConfig.viewDistance;
		final PlayerChunkMap playerChunkMap = ws.getChunkProvider().playerChunkMap;
		final int plXChunk = player.getLocation().getBlockX() >> 4;
		final int plZChunk = player.getLocation().getBlockZ() >> 4;

		for(int x = -viewDistance; x <= viewDistance; x++){
			for(int z = -viewDistance; z <= viewDistance; z++){
				final ChunkCoordIntPair chunkCoordIntPair = new ChunkCoordIntPair(x + plXChunk, z + plZChunk);
				final PlayerChunk chunk = playerChunkMap.visibleChunks.get(chunkCoordIntPair.pair());

				if(chunk != null)
					ep.playerConnection.sendPacket(new PacketPlayOutUnloadChunk(chunkCoordIntPair.x, chunkCoordIntPair.z));
			}
		}
	}

	/**
	 * Acts only when the tile entity at (x, y, z) is an ender chest, calling its d(); any other
	 * tile entity, or none, leaves the block untouched.
	 */
	@Override
	public void setBlockRegion(final org.bukkit.World world, final int x, final int y, final int z){
		final WorldServer w = ((CraftWorld) world).getHandle();
		final TileEntity tileEntity = w.getTileEntity(new BlockPosition(x, y, z));

		if(tileEntity == null)
			return;

		if(tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tileEntity).d();
	}

	/**
	 * Counterpart of setBlockRegion that calls f() on an ender chest at (x, y, z) and ignores
	 * everything else.
	 */
	@Override
	public void clearBlockRegion(final org.bukkit.World world, final int x, int y, final int z){
		final WorldServer w = ((CraftWorld) world).getHandle();
		final TileEntity tileEntity = w.getTileEntity(new BlockPosition(x, y, z));

		if(tileEntity == null)
			return;

		if(tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tileEntity).f();
	}

	@Override
	public void setBlockData(final org.bukkit.block.Block block, final BlockData data, final boolean physics){
		((CraftBlock) block).setBlockData(data, physics);
	}

	/**
	 * Parses a block data string such as "minecraft:oak_stairs[facing=east]"; a string the server
	 * rejects with IllegalArgumentException returns null.
	 */
	@Override
	public BlockData parseBlockData(final String s){
		try {
			return (BlockData) ((CraftServer) Bukkit.getServer()).createBlockData(s);
		}catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public BlockData createBlockData(final Material material){
		return (BlockData) ((CraftServer) Bukkit.getServer()).createBlockData(material);
	}

	@Override
	public BlockData createBlockDataWithState(final Material material, final String data){
		return (BlockData) ((CraftServer) Bukkit.getServer()).createBlockData(material, data);
	}

	/**
	 * Full namespaced key such as "minecraft:stone", unlike getBlockTypeName, which returns only
	 * the path.
	 */
	@Override
	public String getBlockName(final BlockData blockData){
		return IRegistry.BLOCK.getKey(((CraftBlockData) blockData).getState().getBlock()).toString();
	}

	/**
	 * playerSpectator must be a server EntityHuman handle, not a Bukkit Player. The static
	 * DataWatcherObject in EntityHuman's field bt is read with get(null), and the data watcher
	 * entry for it is set to 127.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void releaseHandle(final Object playerSpectator){
		try{
			final Field field = ReflectionUtil.getField(EntityHuman.class, "bt");
			final DataWatcherObject<Byte> skinMeta = (DataWatcherObject<Byte>) field.get(null);
			final EntityHuman p = (EntityHuman) playerSpectator;

			p.getDataWatcher().set(skinMeta, (byte) 127);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * An id that resolves to air returns null; any other item maps to its Material.
	 */
	@Override
	public Material getMaterialById(final int id){
		final Item nmsItem = Item.getById(id);
		
		if(nmsItem instanceof ItemAir)
			return null;
		else
			return CraftMagicNumbers.getMaterial(nmsItem);
	}

	/**
	 * Stores value under key inside the custom compound of the meta's unhandled-tag map, read by
	 * reflection through NMSClass.unhandledTagsField. computeIfAbsent both creates and inserts
	 * that compound on first use, so the write below lands in the meta's map.
	 */
	@Override
	public void setMetaValue(final ItemMeta meta, final String key, final Value<?> value){
		try{
			final Map<String, NBTBase> map = getItemNbtMap(meta);
			final NBTTagCompound compound = (NBTTagCompound)map.computeIfAbsent(getCustomTagKey(), k -> new NBTTagCompound());

			compound.set(key, valueToNbt(value));
		}catch(Exception e){ e.printStackTrace(); }
	}

	/**
	 * Returns null when the custom compound or the key is missing, or when reflection fails;
	 * otherwise the tag is converted back with nbtToValue.
	 */
	@Override
	public Value<?> getMetaValue(final ItemMeta meta, final String key){
		try{
			final Map<String, NBTBase> map = getItemNbtMap(meta);
			final NBTTagCompound nbt = (NBTTagCompound) map.get(getCustomTagKey());

			if(nbt == null)
				return null;

			final NBTBase base = nbt.get(key);

			if(base == null)
				return null;
			else
				return nbtToValue(base);
		}catch(Exception e){ e.printStackTrace(); }

		return null;
	}

	/**
	 * Field.get returns the map object the meta holds, not a copy, so writes through it change the
	 * meta.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getItemNbtMap(final ItemMeta meta) throws Exception{
		return (Map<String, NBTBase>) NMSClass.unhandledTagsField.get(meta);
	}

	/**
	 * entity must be an EntityLiving for the cast; its receive method is called with target's
	 * handle and ticks.
	 */
	@Override
	public void setLeashTarget(final Entity entity, final Entity target, final int ticks){
		final net.minecraft.server.v1_14_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();

		((EntityLiving)nmsEntity).receive(((CraftEntity) target).getHandle(), ticks);
	}
	
	/**
	 * A null section counts as true; otherwise the answer is section.c(). sectionIndex must lie
	 * within the chunk's section array.
	 */
	@Override
	public boolean isProtectedBlock(org.bukkit.World world, final int cx, final int cz, final int sectionIndex){
		final ChunkSection section = ((CraftWorld)world).getHandle().getChunkAt(cx, cz).getSections()[sectionIndex];
		
		return section != null ? section.c() : true;
	}

	/**
	 * Replaces the item's whole tag with SNBT parsed from tag, for example "{Unbreakable:1b}"; a
	 * syntax error is rethrown as InvalidParameterException carrying the parser's message. The
	 * result mirrors the new server-side copy.
	 */
	@Override
	public ItemStack setItemTag(final ItemStack item, final String tag){
		try{
			final net.minecraft.server.v1_14_R1.ItemStack i = CraftItemStack.asNMSCopy(item);
			final NBTTagCompound nbt = MojangsonParser.parse(tag);

			i.setTag(nbt);

			return CraftItemStack.asCraftMirror(i);
		}catch (CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	/**
	 * The tag as SNBT text, or null when the item has none.
	 */
	@Override
	public String getItemTag(final ItemStack item){
		final net.minecraft.server.v1_14_R1.ItemStack i = CraftItemStack.asNMSCopy(item);

		return i != null && i.getTag() != null ? i.getTag().toString() : null;
	}

	/**
	 * The entity must be a fireball. Its direction becomes the vector's direction scaled to length
	 * 0.1; the factor 10 cancels when dividing by the length. Example: (3, 0, 4) becomes (30, 0,
	 * 40), length 50, direction (0.06, 0, 0.08). A zero vector gives 0 / 0, so all three
	 * components become NaN.
	 */
	@Override
	public void pushEntity(final Entity entity, final Vector vector){
		final EntityFireball fireball = ((CraftFireball) entity).getHandle();
		double d0 = vector.getX() * 10;
        double d1 = vector.getY() * 10;
        double d2 = vector.getZ() * 10;
        double f3 = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);

        fireball.dirX = d0 / f3 * 0.1D;
        fireball.dirY = d1 / f3 * 0.1D;
        fireball.dirZ = d2 / f3 * 0.1D;
	}

	/**
	 * Returns the value and signature of the player's first "textures" property as a two-element
	 * array, or null when the profile has none.
	 */
	@Override
	@Nullable
	public String[] getPlayerSignLines(final Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		final Optional<Property> optionalTextureProps = nmsPlayer.getProfile().getProperties().get("textures").stream().findFirst();

		if(!optionalTextureProps.isPresent())
			return null;

		return new String[]{
			optionalTextureProps.get().getValue(),
			optionalTextureProps.get().getSignature()
		};
	}
}
