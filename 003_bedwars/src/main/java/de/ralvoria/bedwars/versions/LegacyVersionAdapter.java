/*
 * Implements the version-specific server operations for the v1_7_R2 CraftBukkit internals by
 * casting Bukkit objects to their Craft classes and calling into their server handles. Packets go
 * out through each player's connection, and several methods reach non-public fields through
 * ReflectionUtil. The private pair nbtToFlag and flagToNbt convert between NBT tags and the
 * plugin's Flag values; the entity, tile entity, item, player ability and item-meta accessors all
 * pass their data through them, so a new Flag or tag type must be handled in both. The
 * chunk-provider methods share state with the world: getWorldHandle returns the current provider,
 * getWorldSettings builds a replacement whose chunk-loading overrides return null, and
 * setWorldHandle installs either one into both provider fields.
 */
package de.ralvoria.bedwars.versions;

import de.ralvoria.bedwars.api.gui.AnvilGUI;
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
import de.ralvoria.bedwars.flag.LongFlag;
import de.ralvoria.bedwars.flag.ShortFlag;
import de.ralvoria.bedwars.flag.StringFlag;
import de.ralvoria.bedwars.flag.Value;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.util.ReflectionUtil;
import de.ralvoria.bedwars.util.SkinData;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.v1_7_R2.AttributeInstance;
import net.minecraft.server.v1_7_R2.AttributeMapBase;
import net.minecraft.server.v1_7_R2.AttributeModifier;
import net.minecraft.server.v1_7_R2.Blocks;
import net.minecraft.server.v1_7_R2.Chunk;
import net.minecraft.server.v1_7_R2.ChunkPosition;
import net.minecraft.server.v1_7_R2.ChunkProviderServer;
import net.minecraft.server.v1_7_R2.ChunkSection;
import net.minecraft.server.v1_7_R2.ContainerAnvil;
import net.minecraft.server.v1_7_R2.ContainerMerchant;
import net.minecraft.server.v1_7_R2.DamageSource;
import net.minecraft.server.v1_7_R2.DedicatedServer;
import net.minecraft.server.v1_7_R2.EntityFireball;
import net.minecraft.server.v1_7_R2.EntityHuman;
import net.minecraft.server.v1_7_R2.EntityInsentient;
import net.minecraft.server.v1_7_R2.EntityLiving;
import net.minecraft.server.v1_7_R2.EntityPlayer;
import net.minecraft.server.v1_7_R2.EntityTameableAnimal;
import net.minecraft.server.v1_7_R2.EnumClientCommand;
import net.minecraft.server.v1_7_R2.EnumCreatureType;
import net.minecraft.server.v1_7_R2.GenericAttributes;
import net.minecraft.server.v1_7_R2.IChunkLoader;
import net.minecraft.server.v1_7_R2.IChunkProvider;
import net.minecraft.server.v1_7_R2.IMerchant;
import net.minecraft.server.v1_7_R2.InventoryMerchant;
import net.minecraft.server.v1_7_R2.LongHashMap;
import net.minecraft.server.v1_7_R2.MerchantRecipe;
import net.minecraft.server.v1_7_R2.MerchantRecipeList;
import net.minecraft.server.v1_7_R2.MinecraftServer;
import net.minecraft.server.v1_7_R2.MojangsonParser;
import net.minecraft.server.v1_7_R2.NBTBase;
import net.minecraft.server.v1_7_R2.NBTTagByte;
import net.minecraft.server.v1_7_R2.NBTTagByteArray;
import net.minecraft.server.v1_7_R2.NBTTagCompound;
import net.minecraft.server.v1_7_R2.NBTTagDouble;
import net.minecraft.server.v1_7_R2.NBTTagFloat;
import net.minecraft.server.v1_7_R2.NBTTagInt;
import net.minecraft.server.v1_7_R2.NBTTagIntArray;
import net.minecraft.server.v1_7_R2.NBTTagList;
import net.minecraft.server.v1_7_R2.NBTTagLong;
import net.minecraft.server.v1_7_R2.NBTTagShort;
import net.minecraft.server.v1_7_R2.NBTTagString;
import net.minecraft.server.v1_7_R2.Packet;
import net.minecraft.server.v1_7_R2.PacketPlayInClientCommand;
import net.minecraft.server.v1_7_R2.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_7_R2.PacketPlayOutMapChunk;
import net.minecraft.server.v1_7_R2.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_7_R2.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_7_R2.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_7_R2.PathEntity;
import net.minecraft.server.v1_7_R2.PathfinderGoalSelector;
import net.minecraft.server.v1_7_R2.PathfinderGoalSit;
import net.minecraft.server.v1_7_R2.PlayerChunkMap;
import net.minecraft.server.v1_7_R2.RegionFile;
import net.minecraft.server.v1_7_R2.RegionFileCache;
import net.minecraft.server.v1_7_R2.TileEntity;
import net.minecraft.server.v1_7_R2.TileEntityEnderChest;
import net.minecraft.server.v1_7_R2.World;
import net.minecraft.server.v1_7_R2.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Skull;
import org.bukkit.craftbukkit.v1_7_R2.CraftChunk;
import org.bukkit.craftbukkit.v1_7_R2.CraftServer;
import org.bukkit.craftbukkit.v1_7_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_7_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_7_R2.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_7_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_7_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

/**
 * Nearly every method casts Bukkit objects to CraftPlayer, CraftEntity, CraftWorld or CraftChunk
 * before touching the server handle, so objects from any other server implementation end in a
 * ClassCastException.
 */
public class LegacyVersionAdapter extends NmsAdapter3 {

	/**
	 * The type argument is not read; every message goes out as ordinary chat through
	 * Player.sendMessage.
	 */
	public void sendMessage(String msg, Player p, int type){
		p.sendMessage(msg);
	}
	
	@Override
	public void resetPlayer(Player player){
		((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(EnumClientCommand.PERFORM_RESPAWN));
	}

	/**
	 * Sets the base value of the GenericAttributes.b attribute, with the int widened to double;
	 * the handle must be an EntityInsentient, otherwise the cast throws ClassCastException.
	 */
	@Override
	public void setEntityInt(Entity entity, int p){
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.b).setValue(p);
	}

	/**
	 * Same as setEntityInt but for GenericAttributes.d, and the double is passed through
	 * unchanged.
	 */
	@Override
	public void setEntityDouble(Entity entity, double p){
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.d).setValue(p);
	}
	
	/**
	 * Does not move the entity directly: it obtains a PathEntity for the coordinates of loc from
	 * the mob's navigation and hands it back to the navigation with factor 1d. For a null loc, a
	 * null path is handed over instead and the method returns early.
	 */
	@Override
	public void teleportEntity(final Entity entity, final Location loc){
		final EntityInsentient cworld = (EntityInsentient) ((CraftEntity) entity).getHandle();

		if(loc == null){
			cworld.getNavigation().a(null, 1d);
			return;
		}
		
		final PathEntity pe = cworld.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());
		
		cworld.getNavigation().a(pe, 1d);
	}
	
	/**
	 * Works on an NMS copy, so the argument stack is left as it was and the caller must use the
	 * returned CraftItemStack mirror. When flag is true, an empty list is stored under "ench";
	 * when it is false, "ench" is removed if it is present.
	 */
	@Override
	public ItemStack setUnbreakable(ItemStack stack, boolean flag){
		net.minecraft.server.v1_7_R2.ItemStack org = CraftItemStack.asNMSCopy(stack);
		NBTTagCompound tagCompound = null;
		
		// Creates and attaches a compound when the copy has none, so the compound used below is
		// never null.
		if(!org.hasTag()){
			tagCompound = new NBTTagCompound();
			org.setTag(tagCompound);
		}
		
		if(tagCompound == null)
			tagCompound = org.getTag();
		
		final NBTTagList nbtTagList = new NBTTagList();
		
		if(flag)
			tagCompound.set("ench", nbtTagList);
		else{
			if(tagCompound.hasKey("ench"))
				tagCompound.remove("ench");
		}
		
		org.setTag(tagCompound);
		
		return CraftItemStack.asCraftMirror(org);
	}
	
	/**
	 * A null stack is returned as null, and a BOOK_AND_QUILL is returned as the same object with
	 * no copy made. Any other stack is cloned, converted, and given an empty "AttributeModifiers"
	 * list that replaces whatever modifiers it had. For example, a sword that carries two
	 * modifiers comes back with zero.
	 */
	@Override
	public ItemStack removeAttributes(ItemStack stack){
		if(stack == null)
			return stack;

		if(stack.getType() == Material.BOOK_AND_QUILL)
			return stack;
		
		net.minecraft.server.v1_7_R2.ItemStack org = CraftItemStack.asNMSCopy(stack.clone());
		NBTTagCompound tagCompound;
		
		if(!org.hasTag()){
			tagCompound = new NBTTagCompound();
			org.setTag(tagCompound);
		}else{
			tagCompound = org.getTag();
		}
		
		tagCompound.set("AttributeModifiers", new NBTTagList());
		
		org.setTag(tagCompound);
		
		return CraftItemStack.asCraftMirror(org);
	}

	/**
	 * Writes the entity type id into the durability and returns the same stack object, so the
	 * caller's stack is changed as well.
	 */
	@Override
	public ItemStack setSpawnEggType(ItemStack stack, EntityType type){
		stack.setDurability(type.getTypeId());
		
		return stack;
	}

	/**
	 * Reads the durability back as an entity type id; EntityType.fromId gives null for an id that
	 * matches no type.
	 */
	@Override
	public EntityType getSpawnEggType(ItemStack stack){
		return EntityType.fromId(stack.getDurability());
	}
	
	/**
	 * The packet carries the player's current player time as its first value and the requested
	 * time as its second, and it goes to this one player only.
	 */
	@Override
	public void sendTime(Player p, long time){
		final CraftPlayer player = (CraftPlayer) p;
		PacketPlayOutUpdateTime timeP = new PacketPlayOutUpdateTime((long) p.getPlayerTime(), time, false);
		(player.getHandle()).playerConnection.sendPacket(timeP);
	}

	/**
	 * Sends a game state change packet with id and intensity as its two values; nothing is played
	 * on the server side.
	 */
	@Override
	public void playSound(Player p, int id, float intensity){
		final CraftPlayer player = (CraftPlayer) p;
		player.getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(id, intensity));
	}
	
	/**
	 * Empty body: both player lists and the color are ignored.
	 */
	@Override
	@Deprecated
	public void sendTeamMessage(List<Player> list, List<Player> list2, ChatColor c){
	}
	
	@Override
	@Deprecated
	public void sendColoredMessage(List<Player> playerList, ChatColor color) {
	}

	/**
	 * Deals amount damage to the entity, using a player-attack damage source tied to the given
	 * player, so the player counts as the attacker.
	 */
	@Override
	public void playSoundFor(Entity entity, Player player, float amount){
		((CraftEntity) entity).getHandle().damageEntity(DamageSource.playerAttack(((CraftPlayer) player).getHandle()), amount);
	}

	/**
	 * Deals f damage to the entity using the STUCK damage source.
	 */
	@Override
	public void setEntityFloat(Entity entity, float f){
		final CraftEntity cent = (CraftEntity) entity;
		cent.getHandle().damageEntity(DamageSource.STUCK, f);
	}

	/**
	 * Arrays.asList gives a fixed-size view of the server's array, so add and remove on the result
	 * throw UnsupportedOperationException.
	 */
	@Override
	public List<Player> getOnlinePlayers(){
		return Arrays.asList(((CraftServer) Bukkit.getServer()).getOnlinePlayers());
	}

	/**
	 * Writes the block straight into the chunk section, and no World.setTypeId call is involved.
	 * Example location (37, 70, -5): chunkX = 37 >> 4 = 2 and chunkZ = -5 >> 4 = -1 (an arithmetic
	 * shift rounds down), the section index is 70 >> 4 = 4, and the local coordinates are 37 & 0xF
	 * = 5, 70 & 0xF = 6 and -5 & 0xF = 11.
	 */
	@Override
	public void setBlockAt(Location location, Material blockId, byte blockData){
		final net.minecraft.server.v1_7_R2.World nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
		final int chunkX = location.getBlockX() >> 4;
		final int chunkZ = location.getBlockZ() >> 4;
		final Chunk nmsChunk = nmsWorld.getChunkAt(chunkX, chunkZ);
		final net.minecraft.server.v1_7_R2.Block nmsBlock = net.minecraft.server.v1_7_R2.Block.e(blockId.getId());
		net.minecraft.server.v1_7_R2.ChunkSection cs;

		ChunkSection chunksection = nmsChunk.i()[location.getBlockY() >> 4];
		
		// A missing section is created and stored in the chunk's array; its base y is (y >> 4) <<
		// 4, so y = 70 gives 64.
		if(chunksection == null)
			chunksection = nmsChunk.i()[location.getBlockY() >> 4] = new ChunkSection(location.getBlockY() >> 4 << 4, !nmsWorld.worldProvider.g);
		
		cs = chunksection;
		
		cs.setTypeId(location.getBlockX() & 0xF, location.getBlockY() & 0xF, location.getBlockZ() & 0xF, nmsBlock);
		cs.setData((location.getBlockX()) & 0xf, location.getBlockY() & 0xf, location.getBlockZ() & 0xf, blockData);
		
		// drop the old tile entity at this position
		nmsChunk.tileEntities.remove(new ChunkPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
	}

	/**
	 * Builds the chunk packet once and sends the same packet object to every listed player; with
	 * no players, nothing is sent.
	 */
	@Override
	public void sendChunkTo(final org.bukkit.Chunk c, Player... pArray){
		final Chunk chnk = ((CraftChunk) c).getHandle();
		final PacketPlayOutMapChunk data = new PacketPlayOutMapChunk(chnk, true, 65535);
		
		for(Player p : pArray)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(data);
	}

	/**
	 * Sends only a game state change packet with 3 and level as its values; the player's stored
	 * experience level is not changed.
	 */
	@Override
	public void setLevel(Player player, int level){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, level));
	}
	
	/**
	 * Sends one player-info packet for the player's listName with the given ping to every target.
	 * It uses true, as showPlayers does, while hidePlayers sends false.
	 */
	@Override
	public void showPlayersWithin(final Player player, final List<Player> target, final int ping){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(entityPlayer.listName, true, ping);
		
		for(Player t : target){
			((CraftPlayer) t).getHandle().playerConnection.sendPacket(packet);
		}
	}

	/**
	 * Each trade must supply at least two ingredients, because indexes 0 and 1 are read. The
	 * LinkedHashMap keeps the offer order for the recipe list and also maps each recipe back to
	 * its Trade for the callbacks below.
	 */
	@Override
	public void applyFlagTo(final VillagerMerchant m, final Player p){
		final EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();
		
		final MerchantRecipeList recipes = new MerchantRecipeList();
		final Map<MerchantRecipe, VillagerMerchant.Trade> map = new LinkedHashMap<>();
		
		for(VillagerMerchant.Trade trade : m.getOffers()){
			map.put(new MerchantRecipe(CraftItemStack.asNMSCopy(trade.getIngredients()[0]), CraftItemStack.asNMSCopy(trade.getIngredients()[1]), CraftItemStack.asNMSCopy(trade.getResult())), trade);
		}
		
		recipes.addAll(map.keySet());
		
		// The anonymous merchant captures recipes, map and entityPlayer, so each call opens a
		// window with its own offers and its own lookup table.
		entityPlayer.openTrade(new IMerchant() {
			public void a_(EntityHuman entityhuman){
			}

			public EntityHuman b(){
				return entityPlayer;
			}

			public MerchantRecipeList getOffers(EntityHuman entityhuman){
				return recipes;
			}

			// Ignores the recipe argument and reads the one that the merchant inventory reports.
			// It runs the buy listener only when that recipe maps to a Trade that has a listener.
			public void a(MerchantRecipe merchantrecipe){
				final InventoryMerchant inventoryMerchant = getMerchantInventory();
				final MerchantRecipe recipe = inventoryMerchant.getRecipe();
				final VillagerMerchant.Trade trade = map.get(recipe);

				if(trade == null || trade.getBuyListener() == null)
					return;
				
				trade.getBuyListener().run();
			}
			
			// Acts only when slot 2 already holds an item and the current recipe maps to a Trade.
			// It then puts a copy of getActualResult() in slot 2, so the item placed there can
			// differ from getResult(), which was used to build the offer.
			public void a_(net.minecraft.server.v1_7_R2.ItemStack itemstack){
				final InventoryMerchant inventoryMerchant = getMerchantInventory();
				
				if(inventoryMerchant.getItem(2) == null)
					return;
				
				final MerchantRecipe recipe = inventoryMerchant.getRecipe();
				final VillagerMerchant.Trade trade = map.get(recipe);
				
				if(trade == null)
					return;
				
				inventoryMerchant.setItem(2, CraftItemStack.asNMSCopy(trade.getActualResult()));
			}

			// Assumes the player's open container is a ContainerMerchant; any other container
			// makes the cast throw ClassCastException.
			private InventoryMerchant getMerchantInventory(){
				return ((ContainerMerchant) entityPlayer.activeContainer).getMerchantInventory();
			}

		}, m.getTitle());
	}
	
	@Override
	public Inventory createAnvilInventory(AnvilGUI agui, Player player){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		// The container is placed at block position 0,0,0 of the player's world, and the override
		// makes a return true for every human.
		final ContainerAnvil container = new ContainerAnvil(entityPlayer.inventory, entityPlayer.world, 0, 0, 0, entityPlayer) {
			@Override
			public boolean a(EntityHuman entityhuman){
				return true;
			}
		};

		final org.bukkit.inventory.InventoryView view = (org.bukkit.inventory.InventoryView) container.getBukkitView();
		final Inventory inv = view.getTopInventory();

		// Slot 0 is given a paper item that is named with the GUI's default message.
		final ItemStack stack = ItemUtil.withDisplayName(new ItemStack(Material.PAPER), agui.getDefaultMessage());
		
		inv.setItem(0, stack);
		
		// The counter is advanced first, so the window packet and the container's windowId carry
		// the same id.
		final int cId = entityPlayer.nextContainerCounter();
		final PacketPlayOutOpenWindow packetOpenWindow = new PacketPlayOutOpenWindow(cId, 8, Blocks.ANVIL.a() + ".name", 3, true);

		entityPlayer.playerConnection.sendPacket(packetOpenWindow);
			
		// The container is installed and registered as a listener only after the open-window
		// packet has been sent.
		entityPlayer.activeContainer = container;
		entityPlayer.activeContainer.windowId = cId;
		entityPlayer.activeContainer.addSlotListener(entityPlayer);
		
		return inv;
	}
	
	/**
	 * Falls back to chat: the title and then the subtitle are sent as messages, and the fade and
	 * stay timings are not used. An empty subtitle is skipped, and a null one throws
	 * NullPointerException at equals.
	 */
	@Override
	public void sendTitle(final String title, final String subTitle, final Player p, final int fadeIn, final int stay, final int fadeOut){
		p.sendMessage(title);

		if(!subTitle.equals(""))
			p.sendMessage(subTitle);
	}
	
	/**
	 * Returns the raw server property named prop from the dedicated server's properties, or null
	 * when the key is absent; no color translation is done.
	 */
	@Override
	public String translateColor(String prop){
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(prop);
	}

	@Override
	@Deprecated
	public void setEntityFlag(Entity entity, boolean flag){
	}
	
	/**
	 * Non-player entities are first moved with teleportTo when the target world differs, and then
	 * setLocation applies the coordinates, yaw and pitch in both cases. Players in the same world
	 * are teleported through their connection, while players in another world are moved with
	 * PlayerList.moveToWorld to the target world's dimension.
	 */
	@Override
	public void moveEntity(final Entity entity, final Location location){
		if(!(entity instanceof CraftPlayer)){
			final net.minecraft.server.v1_7_R2.Entity handle = ((CraftEntity) entity).getHandle();
			
			if(!location.getWorld().equals(entity.getWorld()))
				handle.teleportTo(location, false);
			
			handle.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
		}else{
			final EntityPlayer handle = ((CraftPlayer) entity).getHandle();
			
			if(entity.getWorld().equals(location.getWorld()))
				handle.playerConnection.teleport(location);
			else{
				final CraftServer craftServer = (CraftServer) Bukkit.getServer();
				final WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
				final net.minecraft.server.v1_7_R2.PlayerList playerList = craftServer.getHandle();
				
				playerList.moveToWorld(handle, nmsWorld.dimension, true, location, true);
			}
		}
	}
	
	@Override
	@Deprecated
	public void sendActionBar(Player player, String msg){
	}
	
	/**
	 * The object must be a v1_7_R2 Packet, otherwise the cast throws ClassCastException.
	 */
	@Override
	public void sendPacket(Player player, Object packet){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet) packet);
	}
	
	/**
	 * Sends one removal packet (false, ping 0) per hidden name to every recipient, which is list
	 * size times to size packets in total; for example, 3 hidden players and 4 viewers make 12
	 * packets.
	 */
	@Override
	public void hidePlayers(final List<Player> list, List<Player> to){
		final List<String> nameList = new ArrayList<>();
			
		for(Player p : list)
			nameList.add(p.getName());
		
		for(String name : nameList){
			final PacketPlayOutPlayerInfo info = new PacketPlayOutPlayerInfo(name, false, 0);
			
			for(Player p : to)
				sendPacket(p, info);
		}
	}
	
	/**
	 * The mirror of hidePlayers, with true instead of false in each player-info packet.
	 */
	@Override
	public void showPlayers(final List<Player> list, List<Player> to){
		final List<String> nameList = new ArrayList<>();
		
		for(Player p : list)
			nameList.add(p.getName());
		
		for(String name : nameList){
			final PacketPlayOutPlayerInfo info = new PacketPlayOutPlayerInfo(name, true, 0);
			
			for(Player p : to)
				sendPacket(p, info);
		}
	}

	/**
	 * Synchronized on this adapter, so two refreshes through the same adapter never overlap.
	 * Region files cover 32 by 32 chunks, so chunk (-1, 40) maps to r.-1.1.mca. The cached handle
	 * of that file is dropped, the chunk's entities are removed, the chunk is taken off the unload
	 * queue, and every loaded-chunk entry whose value equals this chunk is removed.
	 */
	@Override
	public synchronized void refreshChunk(org.bukkit.Chunk c){
		final int x = c.getX();
		final int z = c.getZ();
		final WorldServer w = ((CraftWorld) c.getWorld()).getHandle();
		final Chunk nms = w.getChunkAt(x, z);
		final File regionFolder = new File(c.getWorld().getWorldFolder(), "region");
		final java.io.File file = new java.io.File(regionFolder, "r." + (x >> 5) + "." + (z >> 5) + ".mca");
		
		closeRegionFile(file);
		
		nms.removeEntities();
		w.chunkProviderServer.unloadQueue.remove(x, z);
		
		for(Map.Entry entry : (Set<Map.Entry>) (Set) w.chunkProviderServer.chunks.entrySet()){
			if(((Chunk) w.chunkProviderServer.chunks.get((Long) entry.getKey())).equals(nms))
				w.chunkProviderServer.chunks.remove((Long) entry.getKey());
		}
	}
	
	/**
	 * Removes the file's entry from RegionFileCache.a and calls c only when an entry was present.
	 * An IOException is printed and not rethrown.
	 */
	private static void closeRegionFile(File file){
		final RegionFile region = (RegionFile) RegionFileCache.a.remove(file);
		
		if(region != null){
			try{
				region.c();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	@Override
	@Deprecated
	public void setSkullOwner(Skull skull, String owner){
		// not supported
	}

	@Override
	@Deprecated
	@Nullable
	public String getSkullOwner(Skull skull){
		// not supported
		return null;
	}

	@Override
	@Deprecated
	public void setSkullMetaOwner(SkullMeta meta, String owner){
		// not supported
	}

	@Override
	@Deprecated
	@Nullable
	public String getSkullMetaOwner(SkullMeta meta){
		// not supported
		return null;
	}

	/**
	 * Removes the entities of every loaded chunk, then clears the loaded-chunk map and the unload
	 * queue. Each step holds the lock of the collection it touches.
	 */
	@Override
	public void applyWorldRules(org.bukkit.World bw){
		final WorldServer w = ((CraftWorld) bw).getHandle();
		final ChunkProviderServer chunkProvider = w.chunkProviderServer;
		
		synchronized(chunkProvider.chunks){
			for(Chunk chunk : (Collection<Chunk>) (Collection) chunkProvider.chunks.values())
				chunk.removeEntities();
		}
		
		synchronized(chunkProvider.chunks){
			chunkProvider.chunks.clear();
		}
		
		synchronized(chunkProvider.unloadQueue){
			chunkProvider.unloadQueue.clear();
		}
	}

	/**
	 * Class.getField finds only public fields, inherited ones included, so a missing or non-public
	 * field is printed as NoSuchFieldException and the world is left unchanged.
	 */
	@Override
	public void setWorldFlag(org.bukkit.World world, boolean flag){ // isStatic
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		
		try{
			ReflectionUtil.setFieldValue(nmsWorld.getClass().getField("isStatic"), nmsWorld, flag);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}

	/**
	 * Writes the public captureBlockStates field of the world handle through reflection, in the
	 * same way as setWorldFlag.
	 */
	@Override
	public void setWorldRule(org.bukkit.World world, boolean flag){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		
		try{
			ReflectionUtil.setFieldValue(nmsWorld.getClass().getField("captureBlockStates"), nmsWorld, flag);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}

	@Override
	@Deprecated
	public boolean isModernVersion(){
		return false;
	}

	/**
	 * Fills a fresh compound through the handle's e and converts the result; the cast assumes that
	 * conversion yields a compound.
	 */
	@Override
	public CompoundFlag getEntityFlag(Entity entity){
		final NBTTagCompound nbt = new NBTTagCompound();
		
		((CraftEntity) entity).getHandle().e(nbt);
		
		return (CompoundFlag) nbtToFlag(nbt);
	}

	@Override
	public void setEntityFlagValue(Entity entity, CompoundFlag flag){
		applyEntityNbt(((CraftEntity) entity).getHandle(), flag);
	}
	
	/**
	 * The flag must convert to an NBTTagCompound, which is then passed to the entity's f.
	 */
	private void applyEntityNbt(net.minecraft.server.v1_7_R2.Entity entity, CompoundFlag flag){
		entity.f((NBTTagCompound) flagToNbt(flag));
	}
	
	// NBT TO FLAG
	private Value<?> nbtToFlag(NBTBase base){
		final int id = base.getTypeId();

		switch(id){

			case 1: // byte
				return new ByteFlag(((NBTTagByte) base).f());

			case 2: // short
				return new ShortFlag(((NBTTagShort) base).e());

			case 3: // int
				return new IntFlag(((NBTTagInt) base).d());

			case 4: // long
				return new LongFlag(((NBTTagLong) base).c());

			case 5: // float
				return new FloatFlag(((NBTTagFloat) base).h());

			case 6: // double
				return new DoubleFlag(((NBTTagDouble) base).g());

			case 7: // byte array
				return new ByteArrayFlag(((NBTTagByteArray) base).c());

			case 8: // string
				return new StringFlag(((NBTTagString) base).a_());

			// The elements come from the list's backing field, read through ReflectionUtil, and
			// each one is converted recursively.
			case 9: { // list
				final NBTTagList list = (NBTTagList) base;
				final ListFlag listFlag = new ListFlag(new ArrayDeque<Value<?>>(list.size()));

				List<NBTBase> listBase = null;

				try{
					listBase = (List<NBTBase>) ReflectionUtil.getField(list.getClass(), "").get(list);
				}catch(IllegalArgumentException | IllegalAccessException e){
					e.printStackTrace();
				}

				for(NBTBase nbt : listBase){
					Value<?> value = nbtToFlag(nbt);

					if(value != null)
						listFlag.getValue().add(value);
				}

				return listFlag;
			}

			// The keys come from compound.c() and are cast to String; the ArrayDeque keeps them in
			// the order that c() returns them.
			case 10: { // compound
				final NBTTagCompound compound = (NBTTagCompound) base;
				final CompoundFlag compoundFlag = new CompoundFlag(new ArrayDeque<FlagEntry>(compound.c().size()));

				for(Object key : compound.c()){
					final Value<?> value = nbtToFlag(compound.get((String) key));

					if(value != null)
						compoundFlag.getValue().add(new FlagEntry((String) key, value));
				}

				return compoundFlag;
			}

			case 11: // int array
				return new IntArrayFlag(((NBTTagIntArray) base).c());
		}

		return null;
	}
	
	// FLAG TO NBT
	@SuppressWarnings("rawtypes")
	private NBTBase flagToNbt(Value<?> vBase){
		final FlagType type = vBase.getType();

		switch(type){

			case BYTE:
				return new NBTTagByte(((ByteFlag) vBase).getValue());

			case SHORT:
				return new NBTTagShort(((ShortFlag) vBase).getValue());

			case INTEGER:
				return new NBTTagInt(((IntFlag) vBase).getValue());

			case LONG:
				return new NBTTagLong(((LongFlag) vBase).getValue());

			case FLOAT:
				return new NBTTagFloat(((FloatFlag) vBase).getValue());

			case DOUBLE:
				return new NBTTagDouble(((DoubleFlag) vBase).getValue());

			case STRING:
				return new NBTTagString(((StringFlag) vBase).getValue());

			case COLLECTION:{
				final ListFlag listFlag = (ListFlag) vBase;
				final NBTTagList list = new NBTTagList();

				for(Value value : listFlag.getValue()){
					final NBTBase base = flagToNbt(value);

					if(base != null)
						list.add(base);
				}

				return list;
			}

			case ARRAY_BYTE: // byte array
				return new NBTTagByteArray(((ByteArrayFlag) vBase).getValue());

			case ARRAY_INTEGER: // int array
				return new NBTTagIntArray(((IntArrayFlag) vBase).getValue());

			case COLLECTION_FLAGS: {
				final CompoundFlag compoundFlag = (CompoundFlag) vBase;
				final NBTTagCompound compound = new NBTTagCompound();

				for(FlagEntry entry : compoundFlag.getValue()){
					final NBTBase base = flagToNbt(entry.getValue());

					if(base != null)
						compound.set(entry.getKey(), base);
				}

				return compound;
			}

			default:
				break;
		}

		return null;
	}

	/**
	 * Returns null when the block has no tile entity; otherwise the compound filled by b is
	 * converted.
	 */
	@Override
	@Nullable
	public CompoundFlag getLocationFlag(Location loc){
		final WorldServer w = ((CraftWorld) loc.getWorld()).getHandle();
		final TileEntity tileEntity = w.getTileEntity(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		if(tileEntity == null)
			return null;

		final NBTTagCompound compound = new NBTTagCompound();

		tileEntity.b(compound);

		return (CompoundFlag) nbtToFlag(compound);
	}

	/**
	 * Does nothing when the block has no tile entity; otherwise the converted compound is passed
	 * to its a.
	 */
	@Override
	public void setLocationFlag(Location loc, CompoundFlag flag){
		final WorldServer w = ((CraftWorld) loc.getWorld()).getHandle();
		final TileEntity tileEntity = w.getTileEntity(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		if(tileEntity == null)
			return;

		tileEntity.a((NBTTagCompound) flagToNbt(flag));
	}
	
	/**
	 * The returned ChunkProviderServer is the world's current one, which setWorldHandle can put
	 * back later.
	 */
	@Override
	public Object getWorldHandle(final org.bukkit.World bworld){
		final WorldServer w = ((CraftWorld) bworld).getHandle();
		
		return w.chunkProviderServer;
	}
	
	/**
	 * Both the inherited World.chunkProvider field and WorldServer.chunkProviderServer are set, so
	 * both references point to the same provider. The reflective write happens before the cast, so
	 * a handle that is not a ChunkProviderServer can leave only the first field changed.
	 */
	@Override
	public void setWorldHandle(final org.bukkit.World bworld, Object handle){
		final Field chunkProvider = ReflectionUtil.getField(World.class, "chunkProvider");

		try{
			chunkProvider.set(((CraftWorld) bworld).getHandle(), handle);
			
			((CraftWorld) bworld).getHandle().chunkProviderServer = (ChunkProviderServer) handle;
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a provider over the same world with no loader or generator (both null). Its overrides
	 * return null from each chunk getter and loader, do nothing when asked to populate, and report
	 * true from unloadChunks.
	 */
	@Override
	public Object getWorldSettings(final org.bukkit.World bworld){
		return new ChunkProviderServer(((CraftWorld) bworld).getHandle(), null, null) {
			
			@Override
			public boolean unloadChunks(){
				return true;
			}
			
			@Override
			public Chunk originalGetChunkAt(int i, int j){
				return null;
			}
			
			@Override
			public Chunk loadChunk(int i, int j){
				return null;
			}
			
			@Override
			public Chunk getChunkAt(int i, int j, Runnable runnable){
				return null;
			}
			
			@Override
			public void getChunkAt(IChunkProvider provider, int chunkX, int chunkZ){}
			
			@Override
			public List<?> getMobsFor(EnumCreatureType creatureType, int x, int y, int z){
				return null;
			}
			
			@Override
			public ChunkPosition findNearestMapFeature(World world, String name, int x, int y, int z){
				return null;
			}
		};
	}
	
	/**
	 * Removes the handle through the world that the Bukkit entity currently reports.
	 */
	@Override
	public void killEntity(Entity entity){
		final net.minecraft.server.v1_7_R2.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		final WorldServer world = ((CraftWorld) entity.getWorld()).getHandle();

		world.removeEntity(nmsEntity);
	}
	
	/**
	 * The NBT is applied before addEntity, so the position and other data from the flag are
	 * already in place when the entity joins the world.
	 */
	@Override
	public Entity spawnEntity(org.bukkit.World bworld, EntityType type, CompoundFlag flag){
		final WorldServer w = ((CraftWorld) bworld).getHandle();
		final net.minecraft.server.v1_7_R2.Entity entity = net.minecraft.server.v1_7_R2.EntityTypes.createEntityByName(type.getName(), w);

		applyEntityNbt(entity, flag);
		
		w.addEntity(entity);

		return entity.getBukkitEntity();
	}
	
	/**
	 * Returns the client locale string reported by the Spigot API.
	 */
	@Override
	public String getPlayerTeam(final Player player){
		return player.spigot().getLocale();
	}
	
	/**
	 * The entity must be a tameable animal. Its sit goal, stored in the field pf, is taken out of
	 * the goal selector and replaced at priority 2 by a subclass whose a returns false, and pf is
	 * pointed to the new goal so later lookups use it. Any failure is printed.
	 */
	@Override
	public void hideEntity(Entity entity){
		final EntityTameableAnimal nms = (EntityTameableAnimal)((CraftEntity) entity).getHandle();
		final PathfinderGoalSit setDefaultPathfinderGoal = new PathfinderGoalSit(nms) {
			
			@Override
			public boolean a(){
				return false;
			}
		};

		try {
			final Field field_pf = ReflectionUtil.getField(EntityTameableAnimal.class, "pf");
			final PathfinderGoalSit pf = (PathfinderGoalSit) field_pf.get(nms);
			final PathfinderGoalSelector pgs_newGoalSelector = (PathfinderGoalSelector) ReflectionUtil.getField(EntityInsentient.class, "goalSelector").get(nms);
			
			pgs_newGoalSelector.a(pf);
			pgs_newGoalSelector.a(2, setDefaultPathfinderGoal);
			
			field_pf.set(nms, setDefaultPathfinderGoal);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * No file is read: the SkinData gets the player's UUID and two empty byte arrays.
	 */
	@Override
	public SkinData loadPlayerData(File file, Player player){
		return new SkinData(file, player.getUniqueId(), new byte[0], new byte[0]);
	}
	
	/**
	 * Passes id and value to the entity's DataWatcher through a.
	 */
	@Override
	public void setEntityMetadata(Entity entity, int id, Object obj){
		((CraftEntity) entity).getHandle().getDataWatcher().a(id, obj);
	}
	
	/**
	 * The chunk key puts x + 2147483647 in the low 32 bits and z + 2147483647 in the high bits;
	 * for example, x = 1 and z = -2 give 2147483648 | (2147483645 << 32). The method returns null
	 * when no entry exists or when any exception occurs. The player keys are copied before the
	 * loop.
	 */
	@Override
	@Nullable
	public List<Player> getPlayersInChunk(org.bukkit.World world, int x, int z){
		try{
			final PlayerChunkMap pcm = ((CraftWorld) world).getHandle().getPlayerChunkMap();
			final Field field_d = ReflectionUtil.getField(PlayerChunkMap.class, "d");
			final LongHashMap chunks = (LongHashMap) field_d.get(pcm);
			final Object chunk = chunks.getEntry(x+2147483647L | z+2147483647L << 32);

			if(chunk == null) // no one is in the chunk, so no bukkit players
				return null;

			@SuppressWarnings("unchecked")
			final Map<EntityPlayer, Object> players = (Map<EntityPlayer, Object>) ReflectionUtil.getField(chunk.getClass(), "players").get(chunk);
			final List<Player> bukkitPlayers = new ArrayList<Player>(players.size());

			for(EntityPlayer player : new ArrayList<>(players.keySet()))
				bukkitPlayers.add(player.getBukkitEntity());

			return bukkitPlayers;
		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Builds one AttributeData for each attribute instance and one Modifier for each of its
	 * modifiers. The operation int is used as an index into Operation.values(), so a value outside
	 * that range throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public List<AttributeData> getHotbarFlags(Player player){
		final Collection<AttributeInstance> instances = ((CraftPlayer) player).getHandle().bb().a();
		final List<AttributeData> list = new ArrayList<>(instances.size());

		for(AttributeInstance instance : instances){
			final String name = instance.a().a();
			final double baseValue = instance.b();
			final Collection<AttributeModifier> collectionModifiers = instance.c();
			final List<AttributeData.Modifier> newList = new ArrayList<>(collectionModifiers.size());

			for(AttributeModifier m : collectionModifiers){
				final UUID id = m.a();
				final String mName = m.b();
				final double mAmount = m.d();
				final int operation = m.c();
				final AttributeData.Modifier modifier = new AttributeData.Modifier(id, mName, mAmount, AttributeData.Modifier.Operation.values()[operation]);

				newList.add(modifier);
			}

			list.add(new AttributeData(name, baseValue, newList));
		}

		return list;
	}
	
	/**
	 * Names that match no instance are skipped. For the others, the base value is set, each
	 * current modifier is passed to b, and then each listed modifier is built and passed to a;
	 * Operation.ordinal() reverses the values() index used in getHotbarFlags.
	 */
	@Override
	public void setHotbarFlags(Player player, List<AttributeData> list){
		final AttributeMapBase attributeMap = ((CraftPlayer) player).getHandle().bb();

		for(AttributeData data : list){
			final AttributeInstance instance = attributeMap.a(data.getName());

			if(instance == null)
				continue;

			instance.setValue(data.getBaseValue());

			for(AttributeModifier m : (Collection<AttributeModifier>) (Collection) instance.c())
				instance.b(m);

			for(AttributeData.Modifier mData : data.getModifiers()){
				final AttributeModifier m = new AttributeModifier(mData.getId(), mData.getName(), mData.getAmount(), mData.getOperation().ordinal());

				instance.a(m);
			}
		}
	}
	
	/**
	 * Saves an NMS copy of the stack into a fresh compound and converts it, so the flag describes
	 * the whole saved item and not only its tag.
	 */
	@Override
	public CompoundFlag getItemFlag(ItemStack stack){
		final NBTBase base = CraftItemStack.asNMSCopy(stack).save(new NBTTagCompound());

		return (CompoundFlag) nbtToFlag(base);
	}
	
	@Override
	public ItemStack createItemFromFlag(CompoundFlag flag){
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_7_R2.ItemStack.createStack((NBTTagCompound) flagToNbt(flag)));
	}
	
	/**
	 * The abilities are written under an "abilities" key, and only that sub-compound is returned;
	 * setPlayerFlag wraps its flag in the same key.
	 */
	@Override
	public CompoundFlag getPlayerFlag(Player player){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound base = new NBTTagCompound();
		
		entityPlayer.abilities.a(base);
		
		return ((CompoundFlag) nbtToFlag(base)).get("abilities").cast(CompoundFlag.class);
	}

	/**
	 * Wraps the flag under "abilities" so that b finds it there, then calls updateAbilities once
	 * the values have been read.
	 */
	@Override
	public void setPlayerFlag(Player player, CompoundFlag flag){
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound base = new NBTTagCompound();

		base.set("abilities", flagToNbt(flag));

		entityPlayer.abilities.b(base);
		entityPlayer.updateAbilities();
	}
	
	/**
	 * Reads a File from the loader through its field e, and returns at once when that folder has
	 * no "region" subfolder. Otherwise it drops the cached handle of each file listed there,
	 * through closeRegionFile.
	 */
	@Override
	public void cleanWorld(org.bukkit.World world){
		try{
			final ChunkProviderServer server = ((CraftWorld) world).getHandle().chunkProviderServer;
			final IChunkLoader loader = (IChunkLoader) ReflectionUtil.getField(ChunkProviderServer.class, "f").get(server);
			final File file = (File) ReflectionUtil.getField(loader.getClass(), "e").get(loader);
			final File regionFolder = new File(file, "region");

			if(!regionFolder.exists())
				return;

			for(File file2 : regionFolder.listFiles())
				closeRegionFile(file2);

		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public String getPlayerDisplayName(Player player){
		// Returns a string reached through the combat tracker with b().c(), not
		// Player.getDisplayName().
		return ((CraftPlayer) player).getHandle().combatTracker.b().c();
	}

	@Override
	public void refreshInventory(Player player){
		// Removes the player from the chunk map and adds them again, in that order.
		final PlayerChunkMap map = ((CraftPlayer) player).getHandle().r().getPlayerChunkMap();
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

		map.removePlayer(entityPlayer);
		map.addPlayer(entityPlayer);
	}

	/**
	 * Loads or fetches the one chunk given and calls initLighting on it; no neighbouring chunks
	 * are touched.
	 */
	@Override
	public void loadChunkArea(org.bukkit.World world, int chunkX, int chunkZ){
		((CraftWorld) world).getHandle().getChunkAt(chunkX, chunkZ).initLighting();
	}

	/**
	 * Walks a square of (2 × viewDistance + 1)² chunks around the player, so a view distance of 10
	 * gives 441 chunks. It resends a map chunk packet only for chunks whose map entry lists this
	 * player. The first exception ends the whole loop.
	 */
	@Override
	public void clearPlayerEffects(Player player){
		final WorldServer world = ((CraftWorld) player.getWorld()).getHandle();
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final int viewDistance = world.spigotConfig.viewDistance;
		final PlayerChunkMap map = world.getPlayerChunkMap();
		final int centerX = player.getLocation().getBlockX() >> 4;
		final int centerZ = player.getLocation().getBlockZ() >> 4;

		try{
			for(int x=-viewDistance; x<=viewDistance; x++){
				for(int z=-viewDistance; z<=viewDistance; z++){
					final int chunkX = x+centerX;
					final int chunkZ = z+centerZ;
					final LongHashMap chunks = (LongHashMap) ReflectionUtil.getField(PlayerChunkMap.class, "d").get(map);
					// Uses the same key packing as getPlayersInChunk, with x in the low bits and z
					// in the high bits.
					final Object chunk = chunks.getEntry(chunkX+2147483647L | chunkZ+2147483647L << 32);

					if(chunk == null)
						continue;

					@SuppressWarnings("unchecked")
					final Map<EntityPlayer, Object> players = (Map<EntityPlayer, Object>) ReflectionUtil.getField(chunk.getClass(), "players").get(chunk);

					if(!players.containsKey(entityPlayer))
						continue;

					entityPlayer.playerConnection.sendPacket(new PacketPlayOutMapChunk(world.getChunkAt(chunkX, chunkZ), true, 0));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when the block holds an ender chest tile entity, and then calls its a; for any
	 * other block, nothing happens.
	 */
	@Override
	public void setBlockRegion(org.bukkit.World world, int x, int y, int z){
		final WorldServer w = ((CraftWorld) world).getHandle();
		final TileEntity tileEntity = w.getTileEntity(x, y, z);

		if(tileEntity == null)
			return;

		if(tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tileEntity).a();
	}

	/**
	 * The counterpart of setBlockRegion: it calls b on an ender chest tile entity and does nothing
	 * otherwise.
	 */
	@Override
	public void clearBlockRegion(org.bukkit.World world, int x, int y, int z){
		final WorldServer w = ((CraftWorld) world).getHandle();
		final TileEntity tileEntity = w.getTileEntity(x, y, z);

		if(tileEntity == null)
			return;

		if(tileEntity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tileEntity).b();
	}

	@Override
	@Deprecated
	public void releaseHandle(Object handle){
		// nothing to happen here
	}

	/**
	 * Writes into the meta's own unhandled-tag map. computeIfAbsent creates and stores the custom
	 * compound the first time, so a later getMetaValue finds the key. Errors are printed and the
	 * meta may be left unchanged.
	 */
	@Override
	public void setMetaValue(final ItemMeta meta, final String key, final Value<?> value){
		try{
			final Map<String, NBTBase> map = getMetaTagMap(meta);
			NBTTagCompound compound = (NBTTagCompound) map.computeIfAbsent(getCustomDataKey(), y -> new NBTTagCompound());
			final NBTBase base = flagToNbt(value);

			compound.set(key, base);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the custom compound is missing, the key is missing, or any exception
	 * occurs; otherwise it converts the stored tag.
	 */
	@Override
	public Value<?> getMetaValue(final ItemMeta meta, final String key){
		try{
			final Map<String, NBTBase> map = getMetaTagMap(meta);
			final NBTTagCompound compound = (NBTTagCompound) map.get(getCustomDataKey());

			if(compound == null)
				return null;

			final NBTBase base = compound.get(key);

			if(base == null)
				return null;

			return nbtToFlag(base);
		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	private Map<String, NBTBase> getMetaTagMap(final ItemMeta meta) throws Exception{
		return (Map<String, NBTBase>) NMSClass.unhandledTagsField.get(meta);
	}

	/**
	 * Passes the target handle and the tick count to the living entity's receive; the entity must
	 * be an EntityLiving.
	 */
	@Override
	public void setLeashTarget(Entity entity, Entity leashTo, int ticks){
		((EntityLiving) ((CraftEntity) entity).getHandle()).receive(((CraftEntity) leashTo).getHandle(), ticks);
	}

	/**
	 * Returns true when the section at sectionIdx is missing or isEmpty() reports it empty. For
	 * example, a chunk whose section 15 was never created yields true for index 15.
	 */
	@Override
	public boolean isProtectedBlock(org.bukkit.World world, int chunkX, int chunkZ, int sectionIdx){
		final WorldServer w = ((CraftWorld) world).getHandle();
		final Chunk chunk = w.getChunkAt(chunkX, chunkZ);
		final ChunkSection section = chunk.i()[sectionIdx];

		return section != null ? section.isEmpty() : true;
	}

	/**
	 * The parsed Mojangson string replaces the copy's whole tag and must parse to a compound. The
	 * original stack is left unchanged, and the mirror is returned.
	 */
	@Override
	public ItemStack setItemTag(ItemStack stack, String tag){
		final net.minecraft.server.v1_7_R2.ItemStack nmsItem = CraftItemStack.asNMSCopy(stack);

		nmsItem.setTag((NBTTagCompound) MojangsonParser.parse(tag));

		return CraftItemStack.asCraftMirror(nmsItem);
	}

	/**
	 * Returns null when asNMSCopy gives null or the item has no tag; otherwise it returns the
	 * tag's toString form.
	 */
	@Override
	public String getItemTag(ItemStack stack){
		final net.minecraft.server.v1_7_R2.ItemStack nmsItem = CraftItemStack.asNMSCopy(stack);

		return nmsItem == null ? null : (nmsItem.getTag() == null ? null : nmsItem.getTag().toString());
	}
	
	/**
	 * The entity must be a fireball. Scaling by 10 cancels out in the normalization, so the
	 * direction becomes the unit vector times 0.1: (3, 0, 4) becomes (30, 0, 40) with length 50,
	 * giving dir (0.06, 0, 0.08). A zero vector gives 0 / 0, which is NaN in each component.
	 */
	@Override
	public void pushEntity(final Entity entity, final Vector vector){
		final EntityFireball fireball = ((CraftFireball) entity).getHandle();
		
		double d1 = vector.getX() * 10;
		double d2 = vector.getY() * 10;
		double d3 = vector.getZ() * 10;
		
		double d4 = Math.sqrt(d1 * d1 + d2 * d2 + d3 * d3);
		
		fireball.dirX = d1 / d4 * 0.1;
		fireball.dirY = d2 / d4 * 0.1;
		fireball.dirZ = d3 / d4 * 0.1;
	}

	/**
	 * Always returns null; no sign lines are read.
	 */
	@Override
	@Nullable
	public String[] getPlayerSignLines(Player player){
		return null;
	}
}
