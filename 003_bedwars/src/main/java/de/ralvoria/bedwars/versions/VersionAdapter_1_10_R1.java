/*
 * Implements the NmsAdapter3 operations for the v1_10_R1 server by casting Bukkit objects to their
 * CraftBukkit classes and working on the server handles behind them. Methods send packets straight
 * to a player's connection, call internal entity, world, chunk and item methods, or read and write
 * fields by reflection, where catch blocks print the stack trace rather than rethrow. The private
 * converters nbtToFlag and flagToNbt map NBT tags to and from the plugin's Value tree. They carry
 * data for the entity, tile entity, item, player abilities and item meta methods. closeRegionFile
 * is shared by refreshChunk and cleanWorld.
 */
package de.ralvoria.bedwars.versions;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import de.ralvoria.bedwars.api.gui.AnvilGUI;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.flag.ByteArrayFlag;
import de.ralvoria.bedwars.flag.ByteFlag;
import de.ralvoria.bedwars.flag.CompoundFlag;
import de.ralvoria.bedwars.flag.DoubleFlag;
import de.ralvoria.bedwars.flag.FlagEntry;
import de.ralvoria.bedwars.flag.FloatFlag;
import de.ralvoria.bedwars.flag.IntArrayFlag;
import de.ralvoria.bedwars.flag.IntFlag;
import de.ralvoria.bedwars.flag.ListFlag;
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

import it.unimi.dsi.fastutil.longs.Long2ObjectArrayMap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.v1_10_R1.AttributeInstance;
import net.minecraft.server.v1_10_R1.AttributeMapBase;
import net.minecraft.server.v1_10_R1.AttributeModifier;
import net.minecraft.server.v1_10_R1.Block;
import net.minecraft.server.v1_10_R1.BlockPosition;
import net.minecraft.server.v1_10_R1.Blocks;
import net.minecraft.server.v1_10_R1.ChatComponentText;
import net.minecraft.server.v1_10_R1.ChatMessage;
import net.minecraft.server.v1_10_R1.Chunk;
import net.minecraft.server.v1_10_R1.ChunkProviderServer;
import net.minecraft.server.v1_10_R1.ChunkSection;
import net.minecraft.server.v1_10_R1.ContainerAnvil;
import net.minecraft.server.v1_10_R1.ContainerMerchant;
import net.minecraft.server.v1_10_R1.DamageSource;
import net.minecraft.server.v1_10_R1.DataWatcherObject;
import net.minecraft.server.v1_10_R1.DedicatedServer;
import net.minecraft.server.v1_10_R1.EntityFireball;
import net.minecraft.server.v1_10_R1.EntityHuman;
import net.minecraft.server.v1_10_R1.EntityInsentient;
import net.minecraft.server.v1_10_R1.EntityLiving;
import net.minecraft.server.v1_10_R1.EntityPlayer;
import net.minecraft.server.v1_10_R1.EntityTameableAnimal;
import net.minecraft.server.v1_10_R1.EnumGamemode;
import net.minecraft.server.v1_10_R1.GenericAttributes;
import net.minecraft.server.v1_10_R1.IChatBaseComponent;
import net.minecraft.server.v1_10_R1.IChunkLoader;
import net.minecraft.server.v1_10_R1.IMerchant;
import net.minecraft.server.v1_10_R1.InventoryMerchant;
import net.minecraft.server.v1_10_R1.MerchantRecipe;
import net.minecraft.server.v1_10_R1.MerchantRecipeList;
import net.minecraft.server.v1_10_R1.MinecraftServer;
import net.minecraft.server.v1_10_R1.MojangsonParseException;
import net.minecraft.server.v1_10_R1.MojangsonParser;
import net.minecraft.server.v1_10_R1.NBTBase;
import net.minecraft.server.v1_10_R1.NBTTagByte;
import net.minecraft.server.v1_10_R1.NBTTagByteArray;
import net.minecraft.server.v1_10_R1.NBTTagCompound;
import net.minecraft.server.v1_10_R1.NBTTagDouble;
import net.minecraft.server.v1_10_R1.NBTTagFloat;
import net.minecraft.server.v1_10_R1.NBTTagInt;
import net.minecraft.server.v1_10_R1.NBTTagIntArray;
import net.minecraft.server.v1_10_R1.NBTTagList;
import net.minecraft.server.v1_10_R1.NBTTagLong;
import net.minecraft.server.v1_10_R1.NBTTagShort;
import net.minecraft.server.v1_10_R1.NBTTagString;
import net.minecraft.server.v1_10_R1.Packet;
import net.minecraft.server.v1_10_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_10_R1.PacketPlayOutChat;
import net.minecraft.server.v1_10_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_10_R1.PacketPlayOutMapChunk;
import net.minecraft.server.v1_10_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_10_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_10_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_10_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_10_R1.PacketPlayOutUnloadChunk;
import net.minecraft.server.v1_10_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_10_R1.PathEntity;
import net.minecraft.server.v1_10_R1.PathfinderGoalSit;
import net.minecraft.server.v1_10_R1.PlayerChunk;
import net.minecraft.server.v1_10_R1.PlayerChunkMap;
import net.minecraft.server.v1_10_R1.RegionFile;
import net.minecraft.server.v1_10_R1.RegionFileCache;
import net.minecraft.server.v1_10_R1.ScoreboardTeam;
import net.minecraft.server.v1_10_R1.TileEntity;
import net.minecraft.server.v1_10_R1.TileEntityEnderChest;
import net.minecraft.server.v1_10_R1.TileEntitySkull;
import net.minecraft.server.v1_10_R1.World;
import net.minecraft.server.v1_10_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Skull;
import org.bukkit.craftbukkit.v1_10_R1.CraftChunk;
import org.bukkit.craftbukkit.v1_10_R1.CraftServer;
import org.bukkit.craftbukkit.v1_10_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_10_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

/**
 * Holds no fields, so calls share nothing through the adapter itself; refreshChunk is the only
 * method synchronized on it.
 */
public class VersionAdapter_1_10_R1 extends NmsAdapter3 {

	/**
	 * Round-trips the entity's NBT: c fills a fresh compound from the handle, the flag is written
	 * as int 1 or 0 rather than as a boolean tag, and f applies the whole compound back, so every
	 * other key goes back with the value c produced.
	 */
	public void setNbtFlag(final Entity entity, final String flag, final boolean value){
		final net.minecraft.server.v1_10_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();

		nmsEntity.c(tag);

		if(value)
			tag.setInt(flag, 1);
		else
			tag.setInt(flag, 0);
		
		nmsEntity.f(tag);
	}

	@Override
	public void resetPlayer(final Player player){
		((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	@Override
	public void setEntityInt(final Entity entity, final int value){
		// The cast needs a mob handle (EntityInsentient); any other entity, a player included,
		// throws ClassCastException here. The int becomes the follow range attribute's double
		// value.
		EntityInsentient ec = (EntityInsentient)(((CraftEntity)entity).getHandle());
		
		ec.getAttributeInstance(GenericAttributes.FOLLOW_RANGE).setValue(value);
	}

	@Override
	public void setEntityDouble(final Entity entity, final double value){
		((EntityInsentient)(((CraftEntity)entity).getHandle())).getAttributeInstance(GenericAttributes.MOVEMENT_SPEED).setValue(value);
	}

	@Override
	public void teleportEntity(final Entity entity, final Location loc){
		// Does not set a position; it only hands a path, or null, to the mob's navigation object.
		EntityInsentient ec = (EntityInsentient)(((CraftEntity)entity).getHandle());
		
		// A null location passes a null path with speed factor 1.0 instead of computing one.
		if(loc==null){
			ec.getNavigation().a(null, 1.0D);
			return;
		}

		// A path is computed to the exact double coordinates and then given back to the same
		// navigation with speed factor 1.0.
		PathEntity pe = ec.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());
		ec.getNavigation().a(pe, 1.0D);
	}
	
	@Override
	public ItemStack setUnbreakable(final ItemStack item, final boolean unbreakable){
		// Works on an NMS copy of the stack and returns a mirror of that copy.
		final net.minecraft.server.v1_10_R1.ItemStack nmsCopy = CraftItemStack.asNMSCopy(item);
		NBTTagCompound tag = null;
		
		//get tag for 'ench'
		if(!nmsCopy.hasTag()){
			tag = new NBTTagCompound();
			
			nmsCopy.setTag(tag);
		}
		
		if(tag==null)
			tag = nmsCopy.getTag();
		
		// empty list
		NBTTagList ench = new NBTTagList();
		
		// When false, the key is removed only if present, so a stack without 'ench' comes back
		// with its tag otherwise unchanged.
		if(unbreakable)
			tag.set("ench", (NBTBase) ench);
		else if(tag.hasKey("ench"))
			tag.remove("ench");
		
		nmsCopy.setTag(tag);
		
		return CraftItemStack.asCraftMirror(nmsCopy);
	}

	@Override
	public ItemStack removeAttributes(ItemStack item){
		// Null is returned as is, and BOOK_AND_QUILL stacks are returned untouched, without
		// cloning.
		if(item==null)
			return item;
		
		if(item.getType()==Material.BOOK_AND_QUILL)
			return item;
		
		// The clone is converted instead of the argument, so the caller's stack object is not
		// modified.
		item = item.clone();
		
		final net.minecraft.server.v1_10_R1.ItemStack stack = CraftItemStack.asNMSCopy(item);
		NBTTagCompound compound;
		
		if(!stack.hasTag()){
			compound = new NBTTagCompound();
			
			stack.setTag(compound);
		}else{
			compound = stack.getTag();
		}

		// Overwrites any existing AttributeModifiers list with an empty one; other tag keys stay
		// as they were.
		compound.set("AttributeModifiers", new NBTTagList());
		
		stack.setTag(compound);
		
		return CraftItemStack.asCraftMirror(stack);
	}
	
	@Override
	public ItemStack setSpawnEggType(final ItemStack item, final EntityType type){
		// Keeps an existing tag and replaces only its EntityTag compound; the result is a Bukkit
		// copy, unlike setUnbreakable and removeAttributes, which return mirrors.
		final net.minecraft.server.v1_10_R1.ItemStack stack = CraftItemStack.asNMSCopy(item);
		
		NBTTagCompound compound = stack.getTag();
		if(compound==null)
			compound = new NBTTagCompound();
		
		final NBTTagCompound entityTag = new NBTTagCompound();
		// The id is the entity's save name; for example, CAVE_SPIDER becomes "CaveSpider". Types
		// without one keep the enum name with only its first letter upper case.
		entityTag.setString("id", type.getName() != null ? type.getName() : type.name().charAt(0)+type.name().toLowerCase().substring(1));
		compound.set("EntityTag", entityTag);
		
		stack.setTag(compound);
		
		return CraftItemStack.asBukkitCopy(stack);
	}

	@Override
	public EntityType getSpawnEggType(final ItemStack item){
		// Returns null when the stack has no tag or no EntityTag. The cast assumes that EntityTag,
		// when present, is a compound.
		final net.minecraft.server.v1_10_R1.ItemStack stack = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound compound = stack.getTag();

		if(compound!=null){
			final NBTTagCompound entityTag = (NBTTagCompound) compound.get("EntityTag");
			if(entityTag==null)
				return null;
			
			final String name0 = entityTag.getString("id");
			
			// The 'minecraft:' prefix is stripped, so both 'minecraft:Creeper' and 'Creeper' reach
			// findEntityType as 'Creeper'.
			if(name0 != null)
				return findEntityType(name0.replace("minecraft:", ""));
		}

		return null;
	}

	/**
	 * Scans EntityType in declaration order and returns the first type whose enum name or save
	 * name equals the input, ignoring case; 'creeper' matches CREEPER either way. Types with a
	 * null save name are tested by enum name only, since equalsIgnoreCase(null) is false. No match
	 * returns null.
	 */
	private EntityType findEntityType(final String name){
		if(name == null)
			return null;

		for(EntityType type : EntityType.values()){
			if(type.name().equalsIgnoreCase(name) || name.equalsIgnoreCase(type.getName()))
				return type;
		}

		return null;
	}
	
	@Override
	public void sendTime(final Player player, final long time){
		// The packet carries the player's own player time first and the given time second, with
		// false as the third argument; it goes only to this player.
		PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public void playSound(final Player player, final int id, final float volume){	
		final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(id, volume);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public void sendTeamMessage(final List<Player> fromTeam, final List<Player> otherTeam, final ChatColor color){
		// sendColoredMessage runs first, so every player in otherTeam gets the packet with i set
		// to 1 before the one built here with i set to 0.
		sendColoredMessage(otherTeam, color);
	
		// One packet instance is filled by reflection and then sent unchanged to each player in
		// otherTeam; fromTeam only supplies the names written to field h.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		
		ReflectionUtil.setField(
				ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"),
				packet,
				getTeamName(color));

		ReflectionUtil.setField(
				ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "c"),
				packet,
				color.toString());

		ReflectionUtil.setField(
				ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "h"),
				packet, 
				ChatUtil.toTeamNames(EntityUtil.getNames(fromTeam)));
		
		ReflectionUtil.setField(
				ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"),
				packet, 
				0);
		
		for(final Player player: otherTeam)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void sendColoredMessage(final List<Player> players, final ChatColor color){	
		// Sets only field a, to the name from getTeamName, and field i, to 1; the same packet
		// object goes to every player in the list.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		
		ReflectionUtil.setField(
				ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "a"),
				packet,
				getTeamName(color));
		
		ReflectionUtil.setField(
				ReflectionUtil.getField(PacketPlayOutScoreboardTeam.class, "i"),
				packet, 
				1);
		
		for(final Player player: players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public void playSoundFor(final Entity entity, final Player damager, final float amount){
		// Deals amount as damage with a player-attack source built from the damager's handle; no
		// sound packet is built here.
		net.minecraft.server.v1_10_R1.Entity ec = ((CraftEntity)entity).getHandle();
		
		ec.damageEntity(DamageSource.playerAttack(((CraftPlayer)damager).getHandle()), amount);
	}
	
	@Override
	public void killEntity(final Entity entity, final float amount){
		// Applies amount as damage with the STUCK source, so the entity dies only if that damage
		// is enough; the one-argument overload removes the entity instead.
		net.minecraft.server.v1_10_R1.Entity ec = ((CraftEntity)entity).getHandle();
		
		ec.damageEntity(DamageSource.STUCK, amount);
	}
	
	@Override
	@SuppressWarnings("ucd")
	public Collection<? extends Player> getOnlinePlayers(){
		return Bukkit.getOnlinePlayers();
	}
	
	@Override
	public void setBlockAt(final Location loc, final Material type, final byte data){
        final World world = ((CraftWorld) loc.getWorld()).getHandle();
        // Block.getById takes the legacy numeric material id, and data picks the block state
        // through fromLegacyData.
        final Block block = Block.getById(type.getId());

        final int x = loc.getBlockX();
        final int y = loc.getBlockY();
        final int z = loc.getBlockZ();
        
        // Block coordinates map to chunk, section and local indices by shifting and masking: x=37,
        // y=70, z=-5 give chunk (2, -1), section 4 and local (5, 6, 11), since >> floors negatives
        // and & 15 keeps the low four bits.
        Chunk chunk = world.getChunkAt(x >> 4, z >> 4);
        
        ChunkSection section = chunk.getSections()[y >> 4];
        // A missing section is created with base y (y >> 4) << 4, 64 for y=70, and stored in the
        // array so later calls reuse it.
        if (section == null) {
            section = new ChunkSection(y >> 4 << 4, !world.worldProvider.m());
            chunk.getSections()[y >> 4] = section;
        }

        section.setType(x & 15, y & 15, z & 15, block.fromLegacyData(data));
        // Drops any tile entity entry at this position from the chunk's map, so the chunk no
        // longer lists one for the replaced block.
        chunk.getTileEntities().remove(new BlockPosition(x, y, z));
	}

	@Override
	public void sendChunkTo(final org.bukkit.Chunk chunk, final Player... players){
		final Chunk nmsChunk = ((CraftChunk) chunk).getHandle();
		// One map chunk packet is built and sent to every given player; with no players nothing is
		// sent.
		final PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(nmsChunk, 65535);
		
		for(final Player player: players){
			final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
			entityPlayer.playerConnection.sendPacket(packet);
		}
	}
	
	@Override
	public void setLevel(final Player player, final int level){
		PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(3, level);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void showPlayersWithin(final Player player, final List<Player> to, final int gameMode){
		// Only the game mode copy inside the packet is changed, so receivers are shown gameMode
		// while the player's mode on the server stays as it is.
		final EntityPlayer toAdd = ((CraftPlayer) player).getHandle();
		final PacketPlayOutPlayerInfo packetToAdd = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, toAdd);
		
		try{
			Field field = null;
			// Field b is read as a list; its first element, built for this single player, then has
			// its field c replaced with EnumGamemode.getById(gameMode).
			field = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			field.setAccessible(true);
			
			Object playerInfoData = ((List<?>) field.get(packetToAdd)).get(0);
			
			field = playerInfoData.getClass().getDeclaredField("c");
			field.setAccessible(true);
			
			field.set(playerInfoData, EnumGamemode.getById(gameMode));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		for(final Player myPlayer: to)
			((CraftPlayer) myPlayer).getHandle().playerConnection.sendPacket(packetToAdd);
	}

	@Override
	public void applyFlagTo(final VillagerMerchant flag, final Player player){
		// Opens a trading window backed by an anonymous merchant rather than a villager; the
		// recipe list and the recipe-to-trade map are captured by that anonymous class.
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final MerchantRecipeList list = new MerchantRecipeList();
		// LinkedHashMap keeps offer order, so the recipe list follows flag.getOffers(); it also
		// maps each recipe object back to its trade for the callbacks below.
		final Map<MerchantRecipe, VillagerMerchant.Trade> mrToV = new LinkedHashMap<MerchantRecipe, VillagerMerchant.Trade>();
		
		for(VillagerMerchant.Trade v: flag.getOffers()){
			// Each trade needs an ingredient array with at least two entries, since index 1 is
			// always read; uses start at 0 and the limit comes from getMaxUses.
			final MerchantRecipe entry = new MerchantRecipe(
					CraftItemStack.asNMSCopy(v.getIngredients()[0]),
					CraftItemStack.asNMSCopy(v.getIngredients()[1]),
					CraftItemStack.asNMSCopy(v.getResult()),
					0,
					v.getMaxUses());
			
			mrToV.put(entry, v);
		}
		
		list.addAll(mrToV.keySet());

		entityPlayer.openTrade(new IMerchant() {
			
			@Override
			public void setTradingPlayer(EntityHuman entityhuman){
				//unused
			}
			
			// The player acts as their own trader; getTrader returns the same handle for the whole
			// window.
			@Override
			public EntityHuman getTrader() {
				return entityPlayer;
			}
			
			@Override
			public MerchantRecipeList getOffers(EntityHuman entityhuman){
				return list;
			}
			
			// The trade is looked up by the recipe currently selected in the merchant inventory,
			// not by the argument, and its buy listener runs only if both the trade and the
			// listener exist.
			@Override
			public void a(MerchantRecipe mr){
				final InventoryMerchant inv = getMerchantInventory();
				final VillagerMerchant.Trade selected = mrToV.get(inv.getRecipe());
				
				// listener
				if(selected != null && selected.getBuyListener() != null)
					selected.getBuyListener().run();
			}
			
			// When slot 2 holds an item, it is replaced with a copy of getActualResult, while the
			// offer list was built from getResult.
			@Override
			public void a(net.minecraft.server.v1_10_R1.ItemStack item){
				final InventoryMerchant inv = getMerchantInventory();
				
				if(inv.getItem(2) != null){
					final VillagerMerchant.Trade selected = mrToV.get(inv.getRecipe());
					
					if(selected != null)
						inv.setItem(2, CraftItemStack.asNMSCopy(selected.getActualResult()));
				}
			}
			
			// The window title is the flag title passed through
			// ScoreboardTeam.getPlayerDisplayName with a null team.
			@Override
			public IChatBaseComponent getScoreboardDisplayName(){
				return new ChatComponentText(
						ScoreboardTeam.getPlayerDisplayName(null, flag.getTitle())
						);
			}
			
			// Valid only while the player's open container is a ContainerMerchant; any other
			// container throws ClassCastException.
			private InventoryMerchant getMerchantInventory(){
				return ((ContainerMerchant) entityPlayer.activeContainer).e();
			}
		});
	}
	
	@Override
	public org.bukkit.inventory.Inventory createAnvilInventory(final AnvilGUI gui, final Player player){
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		
		// Builds an anvil container at position 0,0,0 with no real block checked here; the
		// anonymous subclass overrides a to return true for any player.
		final ContainerAnvil anvil = new ContainerAnvil(p.inventory,
				p.world,
				new BlockPosition(0, 0, 0),
				p){
			
			@Override
			public boolean a(final EntityHuman entityhuman){
				return true;
			}
		};
		
		// Callers fill and read the Bukkit view of the container's top inventory; slot 0 starts
		// with a paper named by gui.getDefaultMessage().
		final org.bukkit.inventory.Inventory inv = anvil.getBukkitView().getTopInventory();

		inv.setItem(0, ItemUtil.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));
		
		// The id from nextContainerCounter goes both into the open-window packet and onto the
		// container as windowId, so both sides use one id. Setting activeContainer and adding the
		// player as slot listener follow the packet.
		final int l = p.nextContainerCounter();
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(l,
				"minecraft:anvil",
				new ChatMessage(Blocks.ANVIL.a() + ".name"));
		
		p.playerConnection.sendPacket(packet);
		
		p.activeContainer = anvil;
		p.activeContainer.windowId = l;
		p.activeContainer.addSlotListener(p);
		
		return inv;
	}

	@Override
	public void sendTitle(final String title, final String subTitle, final Player p, final int stay, final int fadeIn, final int fadeOut){
		// With title_inchat off, timing goes first, then subtitle, then title, each as its own
		// packet. With it on, both become chat lines, an empty subtitle is skipped and stay,
		// fadeIn and fadeOut are unused.
		if(!ConfigValue.title_inchat){
			((CraftPlayer)p).getHandle().playerConnection.sendPacket(new PacketPlayOutTitle(fadeIn, stay, fadeOut));
			
			((CraftPlayer)p).getHandle().playerConnection.sendPacket(
					new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, new ChatComponentText(subTitle)));
			((CraftPlayer)p).getHandle().playerConnection.sendPacket(
					new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, new ChatComponentText(title)));
		}else{
			p.sendMessage(title);
			
			if(!subTitle.equals(""))
				p.sendMessage(subTitle);
		}
	}

	@Override
	public String translateColor(final String key){
		// Returns the dedicated server's property named key; an unknown key yields null, as
		// Properties.getProperty does. The cast needs a dedicated server.
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(key);
	}
	
	@Override
	public void setEntityFlag(final Entity entity, final boolean flag){
		((CraftEntity) entity).getHandle().b(flag);
	}
	
	@Override
	public void moveEntity(final Entity entity, final Location location){
		// Non-players switch world with teleportTo only when the worlds differ, then always get
		// their position and rotation set. Players use the connection's teleport within a world
		// and the server's moveToWorld across worlds.
		if(entity instanceof CraftPlayer == false){
			final net.minecraft.server.v1_10_R1.Entity nms = ((CraftEntity) entity).getHandle();
			
			// change the world
			if(!location.getWorld().equals(entity.getWorld()))
				nms.teleportTo(location, false);
			
			nms.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
		}else{
			final EntityPlayer player = ((CraftPlayer) entity).getHandle();
			
			// move in same world
			if(entity.getWorld().equals(location.getWorld())){
				player.playerConnection.teleport(location);
				
			// change world
			}else{
				final CraftServer server = (CraftServer) Bukkit.getServer();
				final WorldServer nms = ((CraftWorld) location.getWorld()).getHandle();
								
				server.getHandle().moveToWorld(player, nms.dimension, true, location, true);
			}
		}
	}

	@Override
	public void sendActionBar(final Player player, final String message){
		IChatBaseComponent cbc = new ChatComponentText(message);
		PacketPlayOutChat packet = new PacketPlayOutChat(cbc, (byte) 2);
		
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public void sendPacket(final Player player, final Object packet){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	@Override
	public void hidePlayers(List<Player> from, List<Player> to){
		// All handles in from go into one REMOVE_PLAYER info packet that every player in to
		// receives; an empty from still sends a packet, just with no entries.
		List<EntityPlayer> list = new ArrayList<>();
	
		for(Player player: from)
			list.add(((CraftPlayer) player).getHandle());
		
		PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, list);
		
		for(Player player: to)
			sendPacket(player, packet);
	}

	@Override
	public void showPlayers(List<Player> from, List<Player> to){
		// Same as hidePlayers with ADD_PLAYER, so receivers get the from players listed again.
		List<EntityPlayer> list = new ArrayList<>();
	
		for(Player player: from)
			list.add(((CraftPlayer) player).getHandle());
		
		PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, list);
		
		for(Player player: to)
			sendPacket(player, packet);
	}
	
	@Override
	public synchronized void refreshChunk(final org.bukkit.Chunk chunk){
		int x = chunk.getX();
		int z = chunk.getZ();
		
		WorldServer wserver = ((CraftWorld) chunk.getWorld()).getHandle();
		Chunk c = wserver.getChunkAt(x, z);
		
		// Region files hold 32 by 32 chunks, so the file is found by shifting chunk coordinates by
		// 5: chunk (-3, 40) lies in r.-1.1.mca.
		File f = new File(new File(chunk.getWorld().getWorldFolder(), "region"), "r." + (x >> 5) + "." + (z >> 5) + ".mca");
		
        // Closing first removes the file's cached handle before the chunk's entities and map
        // entries are dropped.
        closeRegionFile(f);
        
        c.removeEntities();
        
        // Iterates a copy so removals from the live map inside the loop do not disturb the
        // iteration; each matching key is also removed from the unload queue.
        Long2ObjectArrayMap<Chunk> ogChunks = new Long2ObjectArrayMap<>(wserver.getChunkProviderServer().chunks);
        
        // remove every key that maps to this chunk
        for(Map.Entry<?, Chunk> entry: ogChunks.entrySet()){
            if(wserver.getChunkProviderServer().chunks.get(entry.getKey()).equals(c)){ // make sure if it is the right chunk
                wserver.getChunkProviderServer().chunks.remove(entry.getKey());
                wserver.getChunkProviderServer().unloadQueue.remove(entry.getKey());
            }
        }
	}

	/**
	 * Removes the file's entry from RegionFileCache.a and calls c on it; a file not in the cache
	 * returns at once, and an IOException is printed, not thrown.
	 */
	private void closeRegionFile(final File file){
		final RegionFile regionFile = RegionFileCache.a.remove(file);
		
		if(regionFile == null)
			return;
		
		try{
			regionFile.c();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	@Override
	public void setSkullOwner(final Skull skull, final String textureUrl){
		// The cast needs a skull tile entity at the block. A new profile with a random UUID and
		// null name carries the given string as its only textures property, replacing any previous
		// owner.
		final org.bukkit.block.Block block = skull.getBlock();
		
		final WorldServer wserver = ((CraftWorld) block.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
		final TileEntitySkull entityWallSign = (TileEntitySkull) wserver.getTileEntity(pos);

		GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		profile.getProperties().put("textures", new Property("textures", textureUrl));
		
		entityWallSign.setGameProfile(profile);
		
		block.getState().update(true);
	}

	@Override
	public @Nullable String getSkullOwner(final Skull skull){
		// Returns the value of the first textures property, or null when the skull has no profile
		// or the profile has no such property.
		final org.bukkit.block.Block block = skull.getBlock();
		
		final WorldServer wserver = ((CraftWorld) block.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
		final TileEntitySkull entityWallSign = (TileEntitySkull) wserver.getTileEntity(pos);

		if(entityWallSign.getGameProfile() == null)
			return null;

		final Collection<Property> list = entityWallSign.getGameProfile().getProperties().get("textures");
		
		return list.size() >= 1? list.iterator().next().getValue(): null;
	}
	
	@Override
	public void setSkullMetaOwner(final SkullMeta meta, final String textureUrl){
		// getDeclaredField looks only at the meta's runtime class, not its superclasses, so
		// profile must be declared there; reflection errors are printed and the meta is left as
		// is.
		GameProfile profile = new GameProfile(UUID.randomUUID(), null);
		profile.getProperties().put("textures", new Property("textures", textureUrl));
		
		try{
			Field field = meta.getClass().getDeclaredField("profile");
			field.setAccessible(true);
			field.set(meta, profile);
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public @Nullable String getSkullMetaOwner(final SkullMeta meta){
		// Same lookup as setSkullMetaOwner; returns the first textures value, null when the
		// profile is unset or has none, and null after printing any reflection error.
		try{
			Field field = meta.getClass().getDeclaredField("profile");
			field.setAccessible(true);
			
			if(field.get(meta) == null)
				return null;

			final Collection<Property> list = ((GameProfile) field.get(meta)).getProperties().get("textures");
			return list.size() >= 1? list.iterator().next().getValue(): null;
		}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public void applyWorldRules(final org.bukkit.World world){
        // Removes entities from every loaded chunk, then empties the chunk map and the unload
        // queue, each step under a lock on the collection it touches. No save call is made before
        // the clear.
        final WorldServer wserver = ((CraftWorld) world).getHandle();
		final ChunkProviderServer chunkServer = wserver.getChunkProviderServer();
		
		synchronized(chunkServer.chunks){
	        for(final Chunk chunk: chunkServer.chunks.values())
	        	chunk.removeEntities();
		}
		
		synchronized(chunkServer.chunks){
			chunkServer.chunks.clear();
		}
		
	    synchronized(chunkServer.unloadQueue){
	    	chunkServer.unloadQueue.clear();
	    }
	}

	@Override
	public void setWorldFlag(final org.bukkit.World world, final boolean flag){
		// getField finds public fields, inherited ones included, so isClientSide may be declared
		// on a superclass; a missing field is printed and nothing changes.
		final WorldServer wserver = ((CraftWorld) world).getHandle();
		
		try{
			ReflectionUtil.setField(
					(wserver.getClass().getField("isClientSide")),
					wserver,
					flag);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}

	@Override
	public void setWorldRule(final org.bukkit.World world, final boolean flag){
		// Same reflective write as setWorldFlag, applied to the public captureBlockStates field.
		final WorldServer wserver = ((CraftWorld) world).getHandle();

		try{
			ReflectionUtil.setField(
					(wserver.getClass().getField("captureBlockStates")),
					wserver,
					flag);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}
	
	@Override
	@Deprecated
	public boolean isModernVersion(){
		return false;
	}

	@Override
	public CompoundFlag getEntityFlag(final org.bukkit.entity.Entity entity){
		// Calls e on the handle with an empty compound and converts the result; the cast holds
		// because nbtToFlag turns a compound into a CompoundFlag.
		final NBTTagCompound tag = new NBTTagCompound();
		final net.minecraft.server.v1_10_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		
		nmsEntity.e(tag);
		
		return (CompoundFlag) nbtToFlag(tag);	
	}

	@Override
	public void setEntityFlagValue(final Entity entity, final CompoundFlag flag){
		final net.minecraft.server.v1_10_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		
		applyEntityFlags(nmsEntity, flag);
	}
	
	/**
	 * Converts the flag tree to a compound and passes it to f; boolean entries have no NBT form
	 * and are dropped on the way.
	 */
	private void applyEntityFlags(final net.minecraft.server.v1_10_R1.Entity e, final CompoundFlag flag){		
		e.f((NBTTagCompound) flagToNbt(flag));
	}

	/**
	 * Converts by numeric tag id, 1 through 11, recursing into lists and compounds. Any other id
	 * returns null, and null children are left out of lists and compounds, so an unsupported child
	 * vanishes rather than failing.
	 */
	private Value<?> nbtToFlag(final NBTBase n){
		switch(n.getTypeId()){
		case 1: // byte
			return new ByteFlag(((NBTTagByte) n).g());
			
		case 2: // short
			return new ShortFlag(((NBTTagShort) n).f());
			
		case 3: // int
			return new IntFlag(((NBTTagInt) n).e());
			
		case 4: // long
			return new LongFlag(((NBTTagLong) n).d());
			
		case 5: // float
			return new FloatFlag(((NBTTagFloat) n).i());
			
		case 6: // double
			return new DoubleFlag(((NBTTagDouble) n).h());
			
		case 7: // byte[]
			return new ByteArrayFlag(((NBTTagByteArray) n).c());
			
		case 8: // String
			return new StringFlag(((NBTTagString) n).c_());
			
		case 9:{ // List
			final NBTTagList list = (NBTTagList) n;
			// Sized from the list and filled in index order, so element order is kept.
			final ListFlag out = new ListFlag(new ArrayDeque<>(list.size()));
			
			for(int i=0; i<list.size(); i++){
				final Value<?> value = nbtToFlag(list.h(i));
				
				if(value != null)
					out.getValue().add(value);
			}
			
			return out;
		}
			
		case 10:{ // Compound
			final NBTTagCompound compound = (NBTTagCompound) n;
			// Entries follow the order in which compound.c() yields keys; a compound whose key Age
			// holds int tag 5 becomes one FlagEntry 'Age' holding IntFlag 5.
			final CompoundFlag out = new CompoundFlag(new ArrayDeque<>(compound.c().size()));
			
			for(final String key: compound.c()){
				final Value<?> value = nbtToFlag(compound.get(key));
				
				if(value != null)
					out.getValue().add(new FlagEntry(key, value));
			}
			
			return out;
		}
			
		case 11: // int[]
			return new IntArrayFlag(((NBTTagIntArray) n).d());
		
		default:
			return null;
		}
	}
	
	/**
	 * Inverse of nbtToFlag, chosen by flag type. BOOLEAN and unlisted types return null and are
	 * skipped inside lists and compounds, so a CompoundFlag with an IntFlag 5 and a boolean entry
	 * becomes a compound holding only the int.
	 */
	private NBTBase flagToNbt(final Value<?> v){
		switch(v.getType()){
		case BYTE:
			return new NBTTagByte(((ByteFlag) v).getValue());
			
		case SHORT:
			return new NBTTagShort(((ShortFlag) v).getValue());
			
		case INTEGER:
			return new NBTTagInt(((IntFlag) v).getValue());
			
		case LONG:
			return new NBTTagLong(((LongFlag) v).getValue());
			
		case FLOAT:
			return new NBTTagFloat(((FloatFlag) v).getValue());
			
		case DOUBLE:
			return new NBTTagDouble(((DoubleFlag) v).getValue());
			
		case STRING:
			return new NBTTagString(((StringFlag) v).getValue());
			
		case COLLECTION:{
			final ListFlag lf = (ListFlag) v;
			final NBTTagList list = new NBTTagList();
			
			for(final Value<?> value: lf.getValue()){
				final NBTBase n = flagToNbt(value);
				
				if(n != null)
					list.add(n);
			}
			
			return list;
		}
			
		case ARRAY_BYTE:
			return new NBTTagByteArray(((ByteArrayFlag) v).getValue());
			
		case ARRAY_INTEGER:
			return new NBTTagIntArray(((IntArrayFlag) v).getValue());
			
		case COLLECTION_FLAGS:{
			final CompoundFlag cf = (CompoundFlag) v;
			final NBTTagCompound compound = new NBTTagCompound();
			
			for(final FlagEntry entry: cf.getValue()){
				final NBTBase n = flagToNbt(entry.getValue());
				
				if(n != null)
					compound.set(entry.getKey(), n);
			}
			
			return compound;
		}
		
		case BOOLEAN:
		default:
			return null;
		}
	}

	@Override
	public @Nullable CompoundFlag getLocationFlag(final Location loc){
		// Returns null when no tile entity sits at the block; otherwise the tile entity is saved
		// into a fresh compound and converted.
		WorldServer wserver = ((CraftWorld) loc.getWorld()).getHandle();
		
		TileEntity entityWallSign = wserver.getTileEntity(
				new BlockPosition(
						loc.getBlockX(),
						loc.getBlockY(),
						loc.getBlockZ())
				);
		
		if(entityWallSign == null)
			return null;
		
		NBTTagCompound nms = new NBTTagCompound();
		entityWallSign.save(nms);
		return (CompoundFlag) nbtToFlag(nms);	
	}
	

	@Override
	public void setLocationFlag(final Location loc, final CompoundFlag flag){
		// Does nothing without a tile entity; otherwise the converted compound is passed to the
		// tile entity's a.
		WorldServer wserver = ((CraftWorld) loc.getWorld()).getHandle();
		
		TileEntity entityWallSign =  wserver.getTileEntity(
				new BlockPosition(
						loc.getBlockX(),
						loc.getBlockY(),
						loc.getBlockZ())
				);
		
		if(entityWallSign == null)
			return;
	
		entityWallSign.a((NBTTagCompound) flagToNbt(flag));
	}

	
	@Override
	public Object getWorldHandle(final org.bukkit.World world) {
		// Returns the world's current chunk provider; setWorldHandle takes such an object back and
		// writes it into the world's chunkProvider field.
		return ((CraftWorld) world).getHandle().getChunkProviderServer();
	}
	
	@Override
	public void setWorldHandle(final org.bukkit.World world, final Object chunkLoader) {
		// The field is looked up on World; a value of the wrong type makes set throw
		// IllegalArgumentException, which is printed and leaves the field unchanged.
		final Field field = ReflectionUtil.getField(World.class, "chunkProvider");
		
		try {
			field.set(((CraftWorld) world).getHandle(), chunkLoader);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Object getWorldSettings(final org.bukkit.World world){
		// Builds a chunk provider for the world with null loader and generator whose overrides
		// load nothing, save nothing and report unloading as done. It is not installed here;
		// setWorldHandle does that when given it.
		return new ChunkProviderServer(
				((CraftWorld) world).getHandle(),
				null,
				null) {
					public Chunk originalGetChunkAt(int arg0, int arg1) {return null;}
					public Chunk originalGetOrLoadChunkAt(int arg0, int arg1) {return null;}
					public Chunk loadChunk(int arg0, int arg1) {return null;}
					public void saveChunkNOP(Chunk chunk) {}
					public void c() {}
					public boolean unloadChunks() {return true;}
		};
	}

	@Override
	public void killEntity(final Entity entity){
		((CraftWorld) entity.getWorld()).getHandle().removeEntity(((CraftEntity) entity).getHandle());
	}

	@Override
	public Entity spawnEntity(final org.bukkit.World world, final EntityType type, final CompoundFlag compound){
		// The entity is created from the type's save name, gets the flag values through
		// applyEntityFlags and only then is added, so it enters the world with those values
		// already set.
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final net.minecraft.server.v1_10_R1.Entity e = net.minecraft.server.v1_10_R1.EntityTypes.createEntityByName(
				type.getName(),
				nmsWorld);
		
		this.applyEntityFlags(e, compound);
		nmsWorld.addEntity(e);
		
		return (Entity) e.getBukkitEntity();
	}

	@Override
	public String getPlayerTeam(final Player player){
		// Returns the client locale string reported through the Spigot API.
		return player.spigot().getLocale();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void hideEntity(final Entity ent){
		// Needs a tameable animal. The stored goalSit leaves the goal selector, the replacement
		// whose a returns false joins it with priority 2, and the field then points at the
		// replacement. On a reflection error the trace is printed after whichever steps already
		// ran.
		final EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) ent).getHandle();
		final PathfinderGoalSit goaltest = new PathfinderGoalSit(nmsEntity) {
		    @Override
		    public boolean a() {
		        return false;
		    }
		};

		try{
		    final Field field = ReflectionUtil.getField(net.minecraft.server.v1_10_R1.EntityTameableAnimal.class, "goalSit");
		    final PathfinderGoalSit goalSit = (PathfinderGoalSit) field.get(nmsEntity);
		
		    nmsEntity.goalSelector.a(goalSit);
		    nmsEntity.goalSelector.a(2, goaltest);
		
		    field.set(nmsEntity, goaltest);
		}catch(Exception e){
		    e.printStackTrace();
		}
	}

	@Override
	public SkinData loadPlayerData(File playerFolder, final Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final GameProfile profile = nmsPlayer.getProfile();
		
		// With no profile properties, the skin data gets empty arrays; otherwise the first
		// property's value and signature become bytes in the platform default charset.
		if(profile.getProperties().size() == 0)
			return new SkinData(playerFolder, profile.getId(), new byte[0], new byte[0]);
		
		final Property property = profile.getProperties().values().iterator().next();
		
		return new SkinData(playerFolder, profile.getId(), property.getValue().getBytes(), property.getSignature().getBytes());
	}

	@Override
	@Deprecated
	public void setEntityMetadata(final Entity nmsEntity, final int at, final Object data) {
		throw new RuntimeException("Unsupported");
	}

	@Override
	public @Nullable List<Player> getPlayersInChunk(final org.bukkit.World world, final int x, final int z) {
		// Returns null when no player chunk exists at x, z or when anything throws; list c is
		// copied before iterating, so changes to it during the loop do not affect the result.
		try{
			final WorldServer nms = ((CraftWorld) world).getHandle();
			final PlayerChunk chunk = nms.getPlayerChunkMap().getChunk(x, z);
			
			if(chunk == null)
				return null;
			
			final List<EntityPlayer> list = chunk.c;
			final List<Player> out = new ArrayList<>(list.size());
			
			for(final EntityPlayer entry: new ArrayList<>(list)) // iterate over a copy
				out.add(entry.getBukkitEntity());
			
			return out;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public List<AttributeData> getHotbarFlags(final Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		// Snapshots every attribute instance: its name, b as the base value and the modifiers from
		// c. Each modifier's int from c picks an Operation by ordinal, so 0 maps to the first
		// constant and an int past the last constant throws.
		final Collection<AttributeInstance> attributes = nmsPlayer.getAttributeMap().a();
		final List<AttributeData> datas = new ArrayList<>(attributes.size());
		
		for(final AttributeInstance attr: attributes) {
			final String name = attr.getAttribute().getName();
			final double baseValue = attr.b();
			final Collection<AttributeModifier> modifiersList = attr.c();
			final List<AttributeData.Modifier> outModifiers = new ArrayList<>(modifiersList.size());
			
			for(final AttributeModifier modifier: modifiersList)
				outModifiers.add(new AttributeData.Modifier(modifier.a(), modifier.b(), modifier.d(), AttributeData.Modifier.Operation.values()[modifier.c()]));
			
			datas.add(new AttributeData(name, baseValue, outModifiers));
		}
		
		return datas;
	}

	@Override
	public void setHotbarFlags(final Player player, final List<AttributeData> list) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final AttributeMapBase map = nmsPlayer.getAttributeMap(); 
		
		for(final AttributeData attrData: list) {
			// Names missing from the player's map are skipped. Each known attribute gets the
			// stored base value, loses its current modifiers and receives the stored ones, with
			// each Operation turned back into its ordinal.
			final AttributeInstance attr = map.a(attrData.getName());
			
			if(attr == null)
				continue;
			
			attr.setValue(attrData.getBaseValue());

			for(final AttributeModifier modifier: attr.c()) // remove all existing modifiers
				attr.c(modifier);
			
			for(final AttributeData.Modifier modifier: attrData.getModifiers()) // add all modifiers
				attr.b(new AttributeModifier(modifier.getId(), modifier.getName(), modifier.getAmount(), modifier.getOperation().ordinal()));
		}
	}

	@Override
	public CompoundFlag getItemFlag(final ItemStack item) {
		final net.minecraft.server.v1_10_R1.ItemStack nms = CraftItemStack.asNMSCopy(item);
		// save writes the stack into a fresh compound, which createItemFromFlag can turn back into
		// a stack.
		final NBTTagCompound compound = nms.save(new NBTTagCompound());

		return (CompoundFlag) nbtToFlag(compound);
	}

	@Override
	public ItemStack createItemFromFlag(final CompoundFlag flag) {
		// Expects a CompoundFlag in the layout getItemFlag produces; the result is a Bukkit copy
		// of the stack built by createStack.
		final NBTTagCompound compound = (NBTTagCompound) flagToNbt(flag);
		final net.minecraft.server.v1_10_R1.ItemStack nms = net.minecraft.server.v1_10_R1.ItemStack.createStack(compound);
		
		return CraftItemStack.asBukkitCopy(nms);
	}

	@Override
	public CompoundFlag getPlayerFlag(final Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound outerCompound = new NBTTagCompound();
		
		// a writes into the outer compound and only its 'abilities' entry is returned;
		// setPlayerFlag wraps the flag under the same key before handing it to b.
		nmsPlayer.abilities.a(outerCompound);
		
		final CompoundFlag flag = (CompoundFlag) nbtToFlag(outerCompound);
		final CompoundFlag abilities = flag.get("abilities").cast(CompoundFlag.class);
		
		return abilities;
	}

	@Override
	public void setPlayerFlag(final Player player, final CompoundFlag flag) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound outerCompound = new NBTTagCompound();
		
		outerCompound.set("abilities", flagToNbt(flag));
		nmsPlayer.abilities.b(outerCompound);
		
		nmsPlayer.updateAbilities();
	}

	@Override
	public void cleanWorld(final org.bukkit.World world) {
		try{
			final WorldServer wserver = ((CraftWorld) world).getHandle();
			final ChunkProviderServer chunkServer = wserver.getChunkProviderServer();
			// Finds the world folder through the provider's chunkLoader field and the loader's
			// field d, then closes each cached region file in its region folder. Without a region
			// folder nothing happens; reflection errors are printed.
			final IChunkLoader loader = (IChunkLoader) ReflectionUtil.getField(ChunkProviderServer.class, "chunkLoader").get(chunkServer);
			final Field dir = ReflectionUtil.getField(loader.getClass(), "d");
			final File worldFile = (File) dir.get(loader);
			final File region = new File(worldFile, "region");
			
			if(!region.exists())
				return;
			
			for(final File file: region.listFiles())
				closeRegionFile(file);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public String getPlayerDisplayName(final Player player) {
		// Returns the plain text of the combat tracker's current death message.
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().toPlainText();
	}

	@Override
	public void refreshInventory(final Player player) {
		((CraftPlayer) player).getHandle().x().getPlayerChunkMap().removePlayer(((CraftPlayer) player).getHandle());
		
		((CraftPlayer) player).getHandle().x().getPlayerChunkMap().addPlayer(((CraftPlayer) player).getHandle());
	}

	@Override
	public void loadChunkArea(final org.bukkit.World world, final int x, final int z){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		// getChunkAt takes chunk coordinates here, and initLighting then runs on that chunk.
		final net.minecraft.server.v1_10_R1.Chunk nmsChunk = nmsWorld.getChunkAt(x, z);
		
		nmsChunk.initLighting();
	}

	@Override
	public void clearPlayerEffects(final Player player){
		final WorldServer wserver = ((CraftWorld) player.getWorld()).getHandle();
		final EntityPlayer eplayer = ((CraftPlayer) player).getHandle(); 
		
        // Walks the square of chunks within the Spigot view distance around the player's chunk;
        // view 10 gives 21 by 21, so 441 chunks are checked.
        final int view = wserver.spigotConfig.viewDistance;
        PlayerChunkMap pcm = wserver.getPlayerChunkMap();
        
        // Block to chunk by >> 4 floors negatives: block x -20 lies in chunk -2.
        final int pcx = player.getLocation().getBlockX() >> 4;
        final int pcz = player.getLocation().getBlockZ() >> 4;
        
        for(int x=-view; x<=view; x++){
            for(int z=-view; z<=view; z++){
            	final int cx = x+pcx;
            	final int cz = z+pcz;
            	
                PlayerChunk pc = pcm.getChunk(cx, cz);
                
                // Chunks without a PlayerChunk, or whose PlayerChunk does not list the player, get
                // no unload packet.
                if(pc != null && pc.c.contains(eplayer))
                	eplayer.playerConnection.sendPacket(new PacketPlayOutUnloadChunk(cx, cz));
                
            }
        }
	}

	@Override
	public void setBlockRegion(final org.bukkit.World world, final int x, final int y, final int z){
		WorldServer wserver = ((CraftWorld) world).getHandle();
		
		// Acts only on an ender chest tile entity at the position, calling its d; any other or
		// missing tile entity is ignored. clearBlockRegion does the same with e.
		TileEntity entityWallSign = wserver.getTileEntity(new BlockPosition(x, y, z));
		if(entityWallSign == null)
			return;
		
		if(entityWallSign instanceof TileEntityEnderChest)
			((TileEntityEnderChest) entityWallSign).d();
	}

	@Override
	public void clearBlockRegion(final org.bukkit.World world, final int x, final int y, final int z){
		WorldServer wserver = ((CraftWorld) world).getHandle();
		
		TileEntity entityWallSign = wserver.getTileEntity(new BlockPosition(x, y, z));
		if(entityWallSign == null)
			return;
		
		if(entityWallSign instanceof TileEntityEnderChest)
			((TileEntityEnderChest) entityWallSign).e();
	}

	@Override
	public void releaseHandle(final Object _serverPlayer){
		// The argument must be an EntityHuman. The static field br supplies the data watcher key,
		// and the byte 127 is stored under it; reflection errors are printed.
		try{
			((EntityHuman) _serverPlayer).getDataWatcher().set((DataWatcherObject<Byte>) ReflectionUtil.getField(EntityHuman.class, "br").get(null), (byte) 127);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public void setMetaValue(final ItemMeta meta, final String key, final Value<?> value){
		// Stores the converted value under key in a compound kept in the meta's unhandled-tag map
		// at getCustomDataKey(), creating that compound on first use. A BOOLEAN value converts to
		// null before set.
		try{
			((NBTTagCompound) getMetaNbtMap(meta)
				.computeIfAbsent(getCustomDataKey(), x -> new NBTTagCompound()))
				.set(key, flagToNbt(value));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Value<?> getMetaValue(final ItemMeta meta, final String key){
		// Returns null when the custom compound or the key is absent, or after printing any error;
		// otherwise the stored tag is converted back with nbtToFlag.
		try{
			final NBTTagCompound n = (NBTTagCompound) getMetaNbtMap(meta).get(getCustomDataKey());
			
			if(n == null)
				return null;
			
			final NBTBase nn = n.get(key);
			
			if(nn == null)
				return null;
			
			return nbtToFlag(nn);
		}catch(Exception e){
			e.printStackTrace();
			
			return null; 
		}
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getMetaNbtMap(final ItemMeta meta) throws Exception{
		// Reads the meta's map through NMSClass.unhandledTagsField; the unchecked cast assumes
		// string keys and NBT values.
		return (Map<String, NBTBase>) NMSClass.unhandledTagsField.get(meta);
	}

	@Override
	public void setLeashTarget(final Entity entity, final Entity target, final int distance) {
		// Needs a living entity; the target handle and distance go to receive unchanged.
		final EntityLiving nmsLiving = (EntityLiving) ((CraftEntity) entity).getHandle();
		final net.minecraft.server.v1_10_R1.Entity nmsTarget = ((CraftEntity) target).getHandle();
		
		nmsLiving.receive(nmsTarget, distance);
	}

	@Override
	public boolean isProtectedBlock(final org.bukkit.World world, final int x, final int z, final int y){
		// x and z are chunk coordinates and y is a section index used directly, not a block
		// height: y=4 reads the section for blocks 64 to 79. A missing section returns true;
		// otherwise the section's a decides.
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final Chunk nmsChunk = nmsWorld.getChunkAt(x, z);
		final ChunkSection[] chunk = nmsChunk.getSections();
		final ChunkSection section = chunk[y];
		return section != null? section.a():
			true;
	}

	@Override
	public ItemStack setItemTag(final ItemStack item, final String tag){
		final net.minecraft.server.v1_10_R1.ItemStack nms = CraftItemStack.asNMSCopy(item);
		
		try {
			// The parsed compound replaces the stack's whole tag; a parse error becomes an
			// InvalidParameterException carrying the parser's message.
			final NBTTagCompound compound = MojangsonParser.parse(tag);
			nms.setTag(compound);
		} catch (MojangsonParseException e) {
			throw new InvalidParameterException(e.getMessage());
		}
		
		return CraftItemStack.asCraftMirror(nms);
	}

	@Override
	public String getItemTag(final ItemStack item){
		final net.minecraft.server.v1_10_R1.ItemStack nms = CraftItemStack.asNMSCopy(item);
		
		// Returns null when the copy or its tag is null; otherwise the tag's text form.
		if(nms == null || nms.getTag() == null)
			return null;
		
		return nms.getTag().toString();
	}

	@Override
	public void pushEntity(final Entity entity, final Vector direction){
		// Needs a fireball. The direction is normalised and scaled to 0.1, so the factor 10
		// cancels out: (3, 0, 4) becomes (30, 0, 40), length 50, giving (0.06, 0, 0.08). Only
		// dirX, dirY and dirZ change.
		final EntityFireball fb = ((CraftFireball) entity).getHandle();
		
		double x = direction.getX()*10;
		double y = direction.getY()*10;
		double z = direction.getZ()*10;
		
        double dis = Math.sqrt(x * x + y * y + z * z);

        double speed = 0.1;
        
        fb.dirX = x / dis * speed;
        fb.dirY = y / dis * speed;
        fb.dirZ = z / dis * speed;
	}
	
	@Override
	public @Nullable String[] getPlayerSignLines(final Player player) {
		// Returns the first textures property of the player's profile as value and signature, or
		// null when there is none.
		final Optional<Property> x = ((CraftPlayer) player).getHandle().getProfile().getProperties().get("textures").stream().findFirst();
		
		if(!x.isPresent())
			return null;
		
		return new String[]{x.get().getValue(), x.get().getSignature()};
	}
}
