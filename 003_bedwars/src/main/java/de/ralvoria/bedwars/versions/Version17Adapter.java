/*
 * Bridges the plugin's version-neutral adapter calls to the server internals of one specific
 * server build, by casting Bukkit objects to their CraftBukkit types and working on the handles
 * underneath. The class keeps no fields of its own, so every call reads or changes live server
 * state such as connections, chunk maps, attribute maps and tile entities. Structured data moves
 * in both directions through the private pair nbtToValue and valueToNbt, which turn NBT tags into
 * the plugin's Flag values and back. Entity, tile entity, item, player ability and item meta data
 * all take that route. World handling is built from getWorldHandle, setWorldHandle and
 * getWorldSettings, which save, swap and create chunk providers, plus several methods that remove
 * chunks from the provider or close cached region files.
 */
package de.ralvoria.bedwars.versions;

import de.ralvoria.bedwars.api.gui.AnvilGUI;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.v1_7_R1.AttributeInstance;
import net.minecraft.server.v1_7_R1.AttributeMapBase;
import net.minecraft.server.v1_7_R1.AttributeModifier;
import net.minecraft.server.v1_7_R1.Block;
import net.minecraft.server.v1_7_R1.Blocks;
import net.minecraft.server.v1_7_R1.Chunk;
import net.minecraft.server.v1_7_R1.ChunkPosition;
import net.minecraft.server.v1_7_R1.ChunkProviderServer;
import net.minecraft.server.v1_7_R1.ChunkSection;
import net.minecraft.server.v1_7_R1.ContainerAnvil;
import net.minecraft.server.v1_7_R1.ContainerMerchant;
import net.minecraft.server.v1_7_R1.DamageSource;
import net.minecraft.server.v1_7_R1.DedicatedServer;
import net.minecraft.server.v1_7_R1.EntityFireball;
import net.minecraft.server.v1_7_R1.EntityHuman;
import net.minecraft.server.v1_7_R1.EntityInsentient;
import net.minecraft.server.v1_7_R1.EntityLiving;
import net.minecraft.server.v1_7_R1.EntityPlayer;
import net.minecraft.server.v1_7_R1.EntityTameableAnimal;
import net.minecraft.server.v1_7_R1.EntityTypes;
import net.minecraft.server.v1_7_R1.EnumClientCommand;
import net.minecraft.server.v1_7_R1.EnumCreatureType;
import net.minecraft.server.v1_7_R1.GenericAttributes;
import net.minecraft.server.v1_7_R1.IChunkLoader;
import net.minecraft.server.v1_7_R1.IChunkProvider;
import net.minecraft.server.v1_7_R1.IMerchant;
import net.minecraft.server.v1_7_R1.InventoryMerchant;
import net.minecraft.server.v1_7_R1.LongHashMap;
import net.minecraft.server.v1_7_R1.MerchantRecipe;
import net.minecraft.server.v1_7_R1.MerchantRecipeList;
import net.minecraft.server.v1_7_R1.MinecraftServer;
import net.minecraft.server.v1_7_R1.MojangsonParser;
import net.minecraft.server.v1_7_R1.NBTBase;
import net.minecraft.server.v1_7_R1.NBTTagByte;
import net.minecraft.server.v1_7_R1.NBTTagByteArray;
import net.minecraft.server.v1_7_R1.NBTTagCompound;
import net.minecraft.server.v1_7_R1.NBTTagDouble;
import net.minecraft.server.v1_7_R1.NBTTagFloat;
import net.minecraft.server.v1_7_R1.NBTTagInt;
import net.minecraft.server.v1_7_R1.NBTTagIntArray;
import net.minecraft.server.v1_7_R1.NBTTagList;
import net.minecraft.server.v1_7_R1.NBTTagLong;
import net.minecraft.server.v1_7_R1.NBTTagShort;
import net.minecraft.server.v1_7_R1.NBTTagString;
import net.minecraft.server.v1_7_R1.Packet;
import net.minecraft.server.v1_7_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_7_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_7_R1.PacketPlayOutMapChunk;
import net.minecraft.server.v1_7_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_7_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_7_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_7_R1.PathEntity;
import net.minecraft.server.v1_7_R1.PathfinderGoalSelector;
import net.minecraft.server.v1_7_R1.PathfinderGoalSit;
import net.minecraft.server.v1_7_R1.PlayerChunkMap;
import net.minecraft.server.v1_7_R1.RegionFile;
import net.minecraft.server.v1_7_R1.RegionFileCache;
import net.minecraft.server.v1_7_R1.TileEntity;
import net.minecraft.server.v1_7_R1.TileEntityEnderChest;
import net.minecraft.server.v1_7_R1.World;
import net.minecraft.server.v1_7_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Skull;
import org.bukkit.craftbukkit.v1_7_R1.CraftChunk;
import org.bukkit.craftbukkit.v1_7_R1.CraftServer;
import org.bukkit.craftbukkit.v1_7_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_7_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_7_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_7_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_7_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

public class Version17Adapter extends NmsAdapter3 {

	/**
	 * The layer argument is ignored, and the text is sent as an ordinary chat message.
	 */
	public void sendFormattedMessage(String msg, Player player, int layer) {
		player.sendMessage(msg);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void resetPlayer(final Player player){
		// Hands the player's connection a PERFORM_RESPAWN client command packet, the same kind of
		// packet the client sends, so the respawn runs on the server's normal handling path.
		final CraftPlayer craft = (CraftPlayer) player;
		craft.getHandle().playerConnection.a(new PacketPlayInClientCommand(EnumClientCommand.PERFORM_RESPAWN));
	}
	
	/**
	 * The entity must be backed by an EntityInsentient, or the cast throws; the int is written as
	 * the base value of attribute GenericAttributes.b.
	 */
	@Override
	public void setEntityInt(Entity entity, int i){
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.b).setValue(i);
	}

	/**
	 * Like setEntityInt, but it writes the double into attribute GenericAttributes.d.
	 */
	@Override
	public void setEntityDouble(Entity entity, double d){
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.d).setValue(d);
	}

	/**
	 * A null location passes a null path to the navigation with 1D. Any other location has a path
	 * computed to its coordinates, and that path is followed with 2D.
	 */
	@Override
	public void teleportEntity(Entity e, Location l){
		final EntityInsentient creature = (EntityInsentient) ((CraftEntity) e).getHandle();
		
		if(l == null){
			creature.getNavigation().a(null, 1D);
			return;
		}

		final PathEntity path = creature.getNavigation().a(l.getX(), l.getY(), l.getZ());
		creature.getNavigation().a(path, 2D);
	}
	
	/**
	 * Works on an NMS copy of the item and returns a new mirror, so the passed stack is not
	 * changed. When enabled, the tag gets an empty list under "ench"; when disabled, an existing
	 * "ench" key is removed. An item without a tag first gets a fresh compound.
	 */
	@Override
	public ItemStack setUnbreakable(ItemStack itemstack, boolean enabled){
		net.minecraft.server.v1_7_R1.ItemStack nms = CraftItemStack.asNMSCopy(itemstack);
		NBTTagCompound comp = null;
		
		if(!nms.hasTag()){
			comp = new NBTTagCompound();
			nms.setTag(comp);
		}
		
		if(comp == null)
			comp = nms.getTag();
		
		final NBTTagList ench = new NBTTagList();
		
		if(enabled)
			comp.set("ench", ench);
		else if(comp.hasKey("ench"))
			comp.remove("ench");
		
		nms.setTag(comp);
		return CraftItemStack.asCraftMirror(nms);
	}

	/**
	 * Null and BOOK_AND_QUILL items come back as they are. Any other item is cloned and copied,
	 * and its "AttributeModifiers" entry is replaced by an empty list, which drops whatever
	 * modifiers the tag listed.
	 */
	@Override
	public ItemStack removeAttributes(ItemStack it){
		if(it == null)
			return it;

		if(it.getType() == Material.BOOK_AND_QUILL)
			return it;

		net.minecraft.server.v1_7_R1.ItemStack nms = CraftItemStack.asNMSCopy(it.clone());
		NBTTagCompound comp;

		if(!nms.hasTag()){
			comp = new NBTTagCompound();
			nms.setTag(comp);
		}else
			comp = nms.getTag();

		final NBTTagList taglist = new NBTTagList();

		comp.set("AttributeModifiers", taglist);
		nms.setTag(comp);

		return CraftItemStack.asCraftMirror(nms);
	}

	/**
	 * Changes the passed stack in place by storing the entity type id as its durability;
	 * getSpawnEggType reads it back with EntityType.fromId.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public ItemStack setSpawnEggType(ItemStack it, EntityType et){
		it.setDurability(et.getTypeId());
		return it;
	}

	@SuppressWarnings("deprecation")
	@Override
	public EntityType getSpawnEggType(ItemStack it){
		return EntityType.fromId(it.getDurability());
	}
	
	/**
	 * The packet carries the player's own time followed by the given time, with false as the last
	 * argument, and it goes only to this player.
	 */
	@Override
	public void sendTime(Player player, long time){
		PacketPlayOutUpdateTime pp = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);
		((CraftPlayer)player).getHandle().playerConnection.sendPacket(pp);
	}
	
	/**
	 * Sends a game state change packet with the caller's type and pitch; despite the method name,
	 * no sound is constructed here.
	 */
	@Override
	public void playSound(Player player, int type, float pitch){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(type, pitch));
	}

	@Override
	@Deprecated
	public void sendTeamMessage(List<Player> all, List<Player> list, ChatColor color){ }

	@Override
	@Deprecated
	public void sendColoredMessage(List<Player> list, ChatColor color){ }

	/**
	 * Deals f damage to the entity, with a player attack damage source attributed to the causing
	 * player.
	 */
	@Override
	public void playSoundFor(Entity ent, Player caused, float f){
		net.minecraft.server.v1_7_R1.Entity e = ((CraftEntity) ent).getHandle();
		
		e.damageEntity(DamageSource.playerAttack(((CraftPlayer) caused).getHandle()), f);
	}

	/**
	 * Deals f damage to the entity using DamageSource.STUCK.
	 */
	@Override
	public void setEntityFloat(Entity e, float f){
		((CraftEntity)e).getHandle().damageEntity(DamageSource.STUCK, f);
	}
	
	/**
	 * Arrays.asList returns a fixed-size list backed by the server's array, so callers must not
	 * add or remove elements.
	 */
	@Override
	public List<Player> getOnlinePlayers(){
		return Arrays.asList(((CraftServer) Bukkit.getServer()).getOnlinePlayers());
	}

	/**
	 * Writes the block straight into the chunk's section array instead of going through the
	 * world's block setters. Players see the change only when a chunk packet is sent, for example
	 * by sendChunkTo. The chunk is chosen from the block coordinates shifted right by 4.
	 */
	@Override
	public void setBlockAt(Location loc, Material id, byte data)
	{
		final World w = ((CraftWorld) loc.getWorld()).getHandle();
		final int x = loc.getBlockX();
		final int y = loc.getBlockY();
		final int z = loc.getBlockZ();
		final Chunk chunk = w.getChunkAt(x >> 4, z >> 4);
		final Block b = Block.e(id.getId());
		final ChunkSection[] sections = chunk.i();
		// Sections are 16 blocks tall; for y = 70 the index is 70 >> 4 = 4, and a missing section
		// is created with base height 4 << 4 = 64.
		ChunkSection s = sections[y >> 4];
		
		if(s == null)
			sections[y >> 4] = s = new ChunkSection(y >> 4 << 4, !w.worldProvider.g);
		
		// x, y and z are masked to 0..15 inside the section.
		s.setTypeId(loc.getBlockX() & 15, loc.getBlockY() & 15, loc.getBlockZ() & 15, b);
		s.setData(loc.getBlockX() & 15, loc.getBlockY() & 15, loc.getBlockZ() & 15, data);
		
		// drop any tile entity that was registered at this position
		chunk.tileEntities.remove(new ChunkPosition(x, y, z));
	}

	/**
	 * One map chunk packet is built and the same instance is sent to every listed player; with an
	 * empty varargs array nothing is sent.
	 */
	@Override
	public void sendChunkTo(org.bukkit.Chunk chunk, Player... players)
	{
		final net.minecraft.server.v1_7_R1.Chunk c = ((CraftChunk) chunk).getHandle();
		final PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(c, true, 65535);
		
		for(Player player:players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Sends game state change 3 with the level as its value; the player's stored level is not
	 * touched.
	 */
	@Override
	public void setLevel(Player player, int level)
	{
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(
				new PacketPlayOutGameStateChange(3, level));
	}

	/**
	 * Builds one player-info packet from the player's list name, true and d, then sends it to each
	 * player in the list.
	 */
	@Override
	public void showPlayersWithin(Player player, List<Player> players, int d)
	{
		final EntityPlayer pl = ((CraftPlayer) player).getHandle();

		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(pl.listName, true, d);

		for(Player p:players)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Opens a trade window for the player from the merchant's offers. Each trade reads indexes 0
	 * and 1 of its ingredients array, so every trade needs at least two entries there.
	 */
	@Override
	public void addOffer(final VillagerMerchant art, Player player)
	{
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		final MerchantRecipeList merchantOffers = new MerchantRecipeList();
		// The LinkedHashMap keeps trades in offer order. Its keys are the same recipe objects that
		// go into merchantOffers, so the recipe the open inventory reports can be looked up to
		// find its Trade.
		final Map<MerchantRecipe, VillagerMerchant.Trade> mapOffers = new LinkedHashMap<>();
		
		for(VillagerMerchant.Trade offer:art.getOffers())
			mapOffers.put(new MerchantRecipe(CraftItemStack.asNMSCopy(offer.getIngredients()[0]), CraftItemStack.asNMSCopy(offer.getIngredients()[1]), CraftItemStack.asNMSCopy(offer.getResult())), offer);
		
		merchantOffers.addAll(mapOffers.keySet());
		
		// The merchant is an anonymous IMerchant. It reports the player as its partner and serves
		// the fixed offer list, and it forwards trade events to the plugin's Trade objects.
		IMerchant merchantTrade = new IMerchant(){

			@Override
			public void a_(EntityHuman entityhuman) { }

			@Override
			public EntityHuman b() { return handle; }

			@Override
			public MerchantRecipeList getOffers(EntityHuman entityhuman) { return merchantOffers; }

			// Called with a completed recipe. It finds the Trade for the inventory's current
			// recipe and runs its buy listener when there is one.
			@Override
			public void a(MerchantRecipe merchantrecipe)
			{
				final InventoryMerchant inven = merchantInventory();
				final VillagerMerchant.Trade offer = mapOffers.get(inven.getRecipe());
				
				if(offer != null && offer.getBuyListener() != null)
					offer.getBuyListener().run();
			}

			// When result slot 2 holds an item, it is replaced with the trade's actual result, so
			// what the player takes can differ from the displayed recipe output.
			@Override
			public void a_(net.minecraft.server.v1_7_R1.ItemStack itemstack) {
				final InventoryMerchant inven = merchantInventory();
				
				if(inven.getItem(2) != null){
					final VillagerMerchant.Trade offer = mapOffers.get(inven.getRecipe());
					
					if(offer != null)
						inven.setItem(2, CraftItemStack.asNMSCopy(offer.getActualResult()));
				}
			}
			
			// Assumes the player's active container is the merchant container opened by openTrade
			// below; any other container makes the cast fail.
			private InventoryMerchant merchantInventory(){
				return ((ContainerMerchant) handle.activeContainer).getMerchantInventory();
			}
		};
		
		handle.openTrade(merchantTrade, art.getTitle());
	}

	/**
	 * Builds an anvil container for the player and opens it by hand. Slot 0 is filled with paper
	 * named after the GUI's default message, and the returned top inventory is the live Bukkit
	 * view of that container.
	 */
	@Override
	public Inventory createAnvilInventory(AnvilGUI gui, Player player)
	{
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		// The overridden a(EntityHuman) answers true for every player.
		final ContainerAnvil container = new ContainerAnvil(handle.inventory, handle.world, 0, 0, 0, handle){
			@Override public boolean a(EntityHuman human){ return true; }
		};
		final Inventory inven = container.getBukkitView().getTopInventory();
		
		inven.setItem(0, ItemUtil.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));
		
		// The same counter value goes into the open-window packet and into the container's
		// windowId. If they differed, the client's clicks would refer to a window the server does
		// not track.
		int ncc = handle.nextContainerCounter();
		PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(ncc, 8, Blocks.ANVIL.a() + ".name", 3, true);
		
		handle.playerConnection.sendPacket(packet);
		handle.activeContainer = container;
		handle.activeContainer.windowId = ncc;
		handle.activeContainer.addSlotListener(handle);
		
		return inven;
	}

	/**
	 * Title and subtitle are sent as plain chat lines and the three timing arguments are ignored.
	 * An empty subtitle is skipped, and a null subtitle would throw on equals.
	 */
	@Override
	public void sendTitle(String title, String subtitle, Player player, int i1, int i2, int i3)
	{
		player.sendMessage(title);
		
		if(!subtitle.equals(""))
			player.sendMessage(subtitle);
	}

	/**
	 * Looks up text as a key in the dedicated server's properties; Properties.getProperty returns
	 * null for a missing key.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public String translateColor(String text)
	{
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(text);
	}

	@Override
	@Deprecated
	public void setEntityFlag(final Entity entity, boolean toFly){ }

	/**
	 * Non-player entities are moved with teleportTo when the worlds differ, then placed with
	 * setLocation. Players use a connection teleport within the same world, or the server's
	 * moveToWorld with the target world's dimension otherwise.
	 */
	@Override
	public void moveEntity(Entity entity, Location to) {
		if(!(entity instanceof CraftPlayer)) {
			net.minecraft.server.v1_7_R1.Entity e = ((CraftEntity) entity).getHandle();
	
			if(!to.getWorld().equals(entity.getWorld()))
				e.teleportTo(to, false);
	
			e.setLocation(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
			return;
		}
		
		final EntityPlayer craft = ((CraftPlayer) entity).getHandle();
		
		if(entity.getWorld().equals(to.getWorld()))
			craft.playerConnection.teleport(to);
		else {
	        EntityPlayer entityplayer = craft;
	        CraftServer server = (CraftServer) Bukkit.getServer();
	        WorldServer exitWorld = ((CraftWorld) to.getWorld()).getHandle();
	        
	        server.getHandle().moveToWorld(entityplayer, exitWorld.dimension, true, to,
	        		true);
		}
	}

	@Override
	@Deprecated
	public void sendActionBar(Player player, String message){ }

	/**
	 * The object must be a Packet of this server build, or the cast throws ClassCastException.
	 */
	@Override
	public void sendPacket(Player player, Object packet){
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet) packet);
	}

	/**
	 * Sends one hide packet per pair of hidden name and recipient; 3 hidden players and 4
	 * recipients give 12 packets.
	 */
	@Override
	public void hidePlayers(List<Player> list, List<Player> to){
		final List<String> hideNames = new ArrayList<>();
		
		for(Player p:list)
			hideNames.add(p.getName());
		
		for (String hideName:hideNames) {
			
			for (Player p:to) {
				// Hide builds the packet with the flag false and ping 0; show sets the flag true.
				final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(hideName, false, 0);
				this.sendPacket(p, packet);
			}
		}
	}
	
	/**
	 * Mirror of hidePlayers with the flag set to true: one show packet per name and recipient.
	 */
	@Override
	public void showPlayers(List<Player> list, List<Player> to){
		final List<String> hideNames = new ArrayList<>();
		
		for(Player p:list)
			hideNames.add(p.getName());
		
		for (String hideName:hideNames) {
			
			for (Player p:to) {
				final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(hideName, true, 0);
				this.sendPacket(p, packet);
			}
		}
	}

	/**
	 * Drops a chunk from the server's memory so it is loaded again from disk. The method is
	 * synchronized on the adapter, so two refreshes never run at the same time.
	 */
	@SuppressWarnings("resource")
	@Override
	public synchronized void refreshChunk(org.bukkit.Chunk bukkitChunk){
		final int x = bukkitChunk.getX();
		final int z = bukkitChunk.getZ();
		
		WorldServer ws = ((CraftWorld) bukkitChunk.getWorld()).getHandle();
		Chunk c = ws.getChunkAt(x, z);

		// Region files cover 32 by 32 chunks, so the file name uses the chunk coordinates shifted
		// by 5; chunk (40, -1) maps to r.1.-1.mca.
		File region = new File(new File(bukkitChunk.getWorld().getWorldFolder(), "region"), "r." + (x >> 5) + "." + (z >> 5) + ".mca");
		
		// The cached region file is closed and evicted first, so a later load opens the file again
		// instead of reusing the open handle.
		closeRegionFile(region);
		
		c.removeEntities();
		
		ws.chunkProviderServer.unloadQueue.remove(x, z);

		// Iterates over a copy of the entries, because removing keys from the live map while
		// iterating it would break the iteration. Every key whose chunk equals c is removed.
		for(Map.Entry<Long, Chunk> entry:new ArrayList<>(ws.chunkProviderServer.chunks.entrySet()))
			if(ws.chunkProviderServer.chunks.get(entry.getKey()).equals(c))
				ws.chunkProviderServer.chunks.remove(entry.getKey());
	}

	/**
	 * The file is removed from the region file cache before it is closed, so no other caller gets
	 * the closed handle; a failing close only prints its stack trace.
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

	/**
	 * This skull setter and the three skull and skull meta methods below do nothing here; the
	 * getters return null.
	 */
	@Override
	@Deprecated
	public void setSkullOwner(final Skull skull, final String owner){ }

	@Override
	@Deprecated
	@Nullable
	public String getSkullOwner(final Skull skull){
		return null;
	}
	
	@Override
	@Deprecated
	public void setSkullMetaOwner(final SkullMeta meta, final String owner){ }

	@Override
	@Deprecated
	@Nullable
	public String getSkullMetaOwner(final SkullMeta meta){
		return null;
	}

	/**
	 * Removes entities from every loaded chunk, then empties the loaded-chunk map and the unload
	 * queue. Each step holds the lock of the collection it touches.
	 */
	@Override
	public void applyWorldRules(final org.bukkit.World rulable){
		final WorldServer ws = ((CraftWorld) rulable).getHandle();
		final ChunkProviderServer provider = ws.chunkProviderServer;
		
		synchronized(provider.chunks){
			
			for(Chunk c:provider.chunks.values())
				c.removeEntities();
		}
		
		synchronized(provider.chunks){
			provider.chunks.clear();
		}
		
		synchronized(provider.unloadQueue){
			provider.unloadQueue.clear();
		}
	}

	/**
	 * Sets the world's public field "isStatic" through reflection; a missing field only prints a
	 * stack trace.
	 */
	@Override
	public void setWorldFlag(final org.bukkit.World rulable, boolean enable)
	{
		final WorldServer ws = ((CraftWorld) rulable).getHandle();
		
		try {
			ReflectionUtil.setValue(ws.getClass().getField("isStatic"), ws, enable);
		} catch (NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same reflective write as setWorldFlag, but to the field "captureBlockStates".
	 */
	@Override
	public void setWorldRule(final org.bukkit.World rulable, boolean enable){
		final WorldServer ws = ((CraftWorld) rulable).getHandle();
		
		try {
			ReflectionUtil.setValue(ws.getClass().getField("captureBlockStates"), ws, enable);
		} catch (NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	@Deprecated
	public boolean isModernVersion(){
		return false;
	}

	/**
	 * handle.e fills the empty compound from the entity, and the result is converted to a
	 * CompoundFlag. That cast relies on nbtToValue's type 10 branch.
	 */
	@Override
	public CompoundFlag getEntityFlag(final Entity entity)
	{
		final NBTTagCompound comp = new NBTTagCompound();
		final net.minecraft.server.v1_7_R1.Entity handle = ((CraftEntity) entity).getHandle();
		
		handle.e(comp);
		return (CompoundFlag) nbtToValue(comp);
	}

	@Override
	public void setEntityFlagValue(final Entity entity, final CompoundFlag flag)
	{
		applyFlagToEntity(((CraftEntity) entity).getHandle(), flag);
	}
	
	/**
	 * Converts the flag back to a compound and passes it to the entity's f method; spawnEntity and
	 * setEntityFlagValue both use it.
	 */
	private void applyFlagToEntity(net.minecraft.server.v1_7_R1.Entity handle, final CompoundFlag flag)
	{
		handle.f((NBTTagCompound) valueToNbt(flag));
	}

	/**
	 * Dispatches on the NBT type id: 1 to 6 are the number types, 7 is byte array, 8 is string, 9
	 * is list, 10 is compound and 11 is int array. Any other id returns null, and the list and
	 * compound branches skip null children instead of adding them.
	 */
	@SuppressWarnings("unchecked")
	private Value<?> nbtToValue(NBTBase base)
	{
		switch(base.getTypeId()){
		case 1:
			return new ByteFlag(Byte.valueOf(((NBTTagByte) base).f()));
		case 2:
			return new ShortFlag(Short.valueOf(((NBTTagShort) base).e()));
		case 3:
			return new IntFlag(Integer.valueOf(((NBTTagInt) base).d()));
		case 4:
			return new LongFlag(Long.valueOf(((NBTTagLong) base).c()));
		case 5:
			return new FloatFlag(Float.valueOf(((NBTTagFloat) base).h()));
		case 6:
			return new DoubleFlag(Double.valueOf(((NBTTagDouble) base).g()));
		case 7:
			return new ByteArrayFlag(((NBTTagByteArray) base).c());
		case 8:
			return new StringFlag(((NBTTagString) base).a_());
		case 9:
			// The list's elements are read from an internal field through reflection and converted
			// one by one, recursing for nested lists and compounds.
			NBTTagList ensureCap2 = ((NBTTagList) base);
			ListFlag listFlag = new ListFlag(new ArrayDeque<Value<?>>(ensureCap2.size()));
			Value<?> it = null;

			List<NBTBase> list = null;

			try {
				list = (List<NBTBase>) ReflectionUtil.getField(ensureCap2.getClass(), "").get(ensureCap2);
			} catch (IllegalArgumentException | IllegalAccessException e2) {
				e2.printStackTrace();
			}
			
			for(NBTBase item:list){
				
				if((it = nbtToValue(item)) != null)
					listFlag.getValue().add(it);
			}
			
			return listFlag;
		// Compound entries keep the order in which comp.c() yields its keys; each child is
		// converted recursively and stored as a key and value FlagEntry.
		case 10:
			NBTTagCompound comp = (NBTTagCompound) base;
			CompoundFlag compFlag = new CompoundFlag(new ArrayDeque<FlagEntry>(comp.c().size()));
			it = null;

			for(Object key:comp.c()){
				
				if((it = nbtToValue(comp.get((String) key))) != null)
					compFlag.getValue().add(new FlagEntry((String) key, it));
			}
			
			return compFlag;
		case 11:
			return new IntArrayFlag(((NBTTagIntArray) base).c());
		default:
			return null;
		}
	}

	/**
	 * Reverse of nbtToValue, dispatching on the flag's declared type. COLLECTION becomes a list
	 * and COLLECTION_FLAGS a compound, and a null child result is left out of its parent. An
	 * unknown type returns null, so callers that cast the result to NBTTagCompound must pass a
	 * CompoundFlag.
	 */
	private NBTBase valueToNbt(Value<?> value)
	{
		NBTBase base;
		
		switch(value.getType()){
		case BYTE:
			return new NBTTagByte(((ByteFlag) value).getValue().byteValue());
		case SHORT:
			return new NBTTagShort(((ShortFlag) value).getValue().shortValue());
		case INTEGER:
			return new NBTTagInt(((IntFlag) value).getValue().intValue());
		case LONG:
			return new NBTTagLong(((LongFlag) value).getValue().longValue());
		case FLOAT:
			return new NBTTagFloat(((FloatFlag) value).getValue().floatValue());
		case DOUBLE:
			return new NBTTagDouble(((DoubleFlag) value).getValue().doubleValue());
		case STRING:
			return new NBTTagString(((StringFlag) value).getValue());
		case COLLECTION:
			final ListFlag val = ((ListFlag) value);
			final NBTTagList item2 = new NBTTagList();
			
			for(Value<?> v:val.getValue()){
				
				if((base = valueToNbt(v)) != null)
					item2.add(base);
			}

			return item2;
		case ARRAY_BYTE:
			return new NBTTagByteArray(((ByteArrayFlag) value).getValue());
		case ARRAY_INTEGER:
			return new NBTTagIntArray(((IntArrayFlag) value).getValue());
		case COLLECTION_FLAGS:
			final CompoundFlag comp = (CompoundFlag) value;
			final NBTTagCompound item = new NBTTagCompound();
			
			for(FlagEntry val1:comp.getValue()){
				
				if((base = valueToNbt(val1.getValue())) != null)
					item.set(val1.getKey(), base);
			}
			
			return item;
		default:
			return null;
		}
	}
	
	/**
	 * Returns null when the block has no tile entity; otherwise tileEntity.b fills a fresh
	 * compound, which is converted to a CompoundFlag.
	 */
	@Override
	@Nullable
	public CompoundFlag getLocationFlag(final Location location){
		final TileEntity tileEntity = ((CraftWorld) location.getWorld()).getHandle()
				.getTileEntity(location.getBlockX(), location.getBlockY(), location.getBlockZ());
		
		if(tileEntity == null)
			return null;
		
		final NBTTagCompound comp = new NBTTagCompound();
		
		tileEntity.b(comp);
		return (CompoundFlag) nbtToValue(comp);
	}

	/**
	 * Does nothing when the block has no tile entity; otherwise the converted compound is handed
	 * to the tile entity's a method.
	 */
	@Override
	public void setLocationFlag(final Location location, final CompoundFlag data){
		final TileEntity tileEntity = ((CraftWorld) location.getWorld()).getHandle()
				.getTileEntity(location.getBlockX(), location.getBlockY(), location.getBlockZ());
		
		if(tileEntity == null)
			return;
		
		tileEntity.a((NBTTagCompound) valueToNbt(data));
	}

	/**
	 * Returns the world's current chunk provider as an opaque object, so a caller can store it and
	 * later put it back with setWorldHandle.
	 */
	@Override
	public Object getWorldHandle(final org.bukkit.World world){
		return ((CraftWorld) world).getHandle().chunkProviderServer;
	}

	/**
	 * Writes the provider into the world's "chunkProvider" field through reflection and into
	 * chunkProviderServer. The handle must be a ChunkProviderServer, such as one returned by
	 * getWorldHandle or getWorldSettings, or the cast throws.
	 */
	@Override
	public void setWorldHandle(final org.bukkit.World world, final Object handle)
	{
		final Field field = ReflectionUtil.getField(World.class, "chunkProvider");
		
		try {
			field.set(((CraftWorld) world).getHandle(), handle);
			((CraftWorld) world).getHandle().chunkProviderServer = (ChunkProviderServer) handle;
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a chunk provider for the world with a null loader and a null fallback provider. Its
	 * chunk lookups, mob and map feature queries return null, getChunkAt with a provider does
	 * nothing, and unloadChunks reports true. It is meant to be installed with setWorldHandle.
	 */
	@Override
	public Object getWorldSettings(final org.bukkit.World world)
	{
		return new ChunkProviderServer((World) ((CraftWorld) world).getHandle(), (IChunkLoader) null,
				(IChunkProvider) null) {
					
					@Override
					public Chunk originalGetChunkAt(int i, int j){
						return null;
					}

					@Override
					public Chunk loadChunk(int i, int j){
						return null;
					}

					@Override
					public void getChunkAt(IChunkProvider icp, int i, int j) { }

					@Override
					public boolean unloadChunks(){
						return true;
					}

					@Override
					public List<?> getMobsFor(EnumCreatureType enumcreaturetype, int i, int j, int k){
						return null;
					}

					@Override
					public ChunkPosition findNearestMapFeature(World world, String s, int i, int j, int k){
						return null;
					}

					@Override
					public Chunk getChunkAt(int i, int j, Runnable runnable){
						return null;
					}
		};
	}

	@Override
	public void removeEntity(Entity entity)
	{
		((CraftWorld) entity.getWorld()).getHandle().removeEntity(((CraftEntity) entity).getHandle());
	}

	/**
	 * Creates the entity from the type's name and applies the flag data before addEntity, so the
	 * entity enters the world already carrying that data.
	 */
	@Override
	public Entity spawnEntity(org.bukkit.World world, EntityType entity, CompoundFlag data)
	{
		WorldServer w = ((CraftWorld) world).getHandle();
		net.minecraft.server.v1_7_R1.Entity spawned = EntityTypes.createEntityByName(entity.getName(), w);
		
		applyFlagToEntity(spawned, data);
		w.addEntity(spawned);
		return spawned.getBukkitEntity();
	}
	
	/**
	 * Returns the player's client locale string through the Spigot API.
	 */
	@Override
	public String getPlayerTeam(Player player){
		return player.spigot().getLocale();
	}

	/**
	 * The entity must be an EntityTameableAnimal. The sit goal built here overrides a() to return
	 * false. It replaces the goal stored in field "pb" both in the goal selector, at priority 2,
	 * and in that field.
	 */
	@Override
	public void hideEntity(Entity entityTouhou)
	{
		EntityTameableAnimal handle = (EntityTameableAnimal) ((CraftEntity) entityTouhou).getHandle();
		PathfinderGoalSit freezeGoal = new PathfinderGoalSit(handle){
			@Override
			public boolean a(){ return false; }
		};
		
		try {
			java.lang.reflect.Field fieldSittingGoal = ReflectionUtil.getField(EntityTameableAnimal.class, "pb");
			PathfinderGoalSit sittingGoal = (PathfinderGoalSit) fieldSittingGoal.get(handle);
			PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) ReflectionUtil.getField(EntityInsentient.class, "goalSelector").get(handle);
			
			// swap the sitting goal for one that never starts
			goalSelector.a(sittingGoal);
			goalSelector.a(2, freezeGoal);
			fieldSittingGoal.set(handle, freezeGoal);
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * No data is read from the path: the result pairs the path and the player's UUID with two
	 * empty byte arrays.
	 */
	@Override
	public SkinData loadPlayerData(File path, Player player)
	{
		final UUID uuid = player.getUniqueId();
		
		return new SkinData(path, uuid, new byte[0], new byte[0]);
	}

	/**
	 * Passes the id and the object straight to the entity's data watcher a method; the object's
	 * type must be one the watcher accepts for that id.
	 */
	@Override
	public void setEntityMetadata(Entity entity, int id, Object recieve)
	{
		((CraftEntity) entity).getHandle().getDataWatcher().a(id, recieve);
	}
	
	/**
	 * Reads the player chunk map's internal "d" map through reflection. The key is built as (locX
	 * + 2147483647) | ((locZ + 2147483647) << 32), because + binds tighter than << and << tighter
	 * than |. Returns null when the chunk has no entry or reflection fails, and otherwise a new
	 * list made from the entry's "players" map keys.
	 */
	@Override
	@Nullable
	public List<Player> getPlayersInChunk(final org.bukkit.World world, final int locX, final int locZ)
	{
		try {
			final PlayerChunkMap playerChunkMap = ((CraftWorld) world).getHandle().getPlayerChunkMap();
			final java.lang.reflect.Field mapfield = ReflectionUtil.getField(PlayerChunkMap.class, "d");
			final LongHashMap map = (LongHashMap) mapfield.get(playerChunkMap);
			// chunk coordinates packed into the map's long key
			final Object chunk = map.getEntry(locX + 2147483647L | locZ + 2147483647L << 32);
			
			if(chunk == null){
				return null;
			}else{
				final HashMap<?, ?> fieldPlayers = (HashMap<?, ?>) ReflectionUtil.getField(chunk.getClass(), "players").get(chunk);
				final List<Player> players = new ArrayList<>(fieldPlayers.size());
				
				for(Object nmsPlayer:new ArrayList<Object>(fieldPlayers.keySet()))
					players.add(((EntityPlayer) nmsPlayer).getBukkitEntity());
				
				return players;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Snapshots each attribute of the player's attribute map as its name, base value and modifier
	 * list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<AttributeData> getHotbarFlags(Player player)
	{
		final AttributeMapBase map = ((CraftPlayer) player).getHandle().bc();
		final List<AttributeData> flags = new ArrayList<>(map.a().size());
		
		for(AttributeInstance attribute:(Collection<AttributeInstance>) map.a()){
			final String name = attribute.a().a();
			final double defaultValue = attribute.b();
			final List<AttributeData.Modifier> current = new ArrayList<>(attribute.c().size());
			
			for(AttributeModifier modifier:(Collection<AttributeModifier>) attribute.c()){
				final UUID uuid = modifier.a();
				final String modName = modifier.b();
				final double dou = modifier.d();
				final int opOrdinal = modifier.c();
				// The stored operation number is used directly as an index into
				// Operation.values(); operation 2 gives the third constant, and a number past the
				// enum's size throws.
				final AttributeData.Modifier.Operation op = AttributeData.Modifier.Operation.values()[opOrdinal];
				
				current.add(new AttributeData.Modifier(uuid, modName, dou, op));
			}
			
			flags.add(new AttributeData(name, defaultValue, current));
		}
		
		return flags;
	}
	
	/**
	 * Applies each snapshot to the attribute of the same name. The base value is set, the existing
	 * modifiers are removed, and the snapshot's modifiers are added with their operation ordinal.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setHotbarFlags(Player player, List<AttributeData> datas)
	{
		final AttributeMapBase map = ((CraftPlayer) player).getHandle().bc();
		
		for(AttributeData data:datas){
			final AttributeInstance current = map.a(data.getName());
			
			// Names the player's attribute map does not contain are skipped without error.
			if(current == null)
				continue;
			
			current.setValue(data.getBaseValue());
			
			for(AttributeModifier modifier:(Collection<AttributeModifier>) current.c())
				current.b(modifier); // remove
			
			for(AttributeData.Modifier modifier:data.getModifiers()){
				current.a(new AttributeModifier(modifier.getId(), modifier.getName(), modifier.getAmount(), modifier.getOperation().ordinal()));
			}
		}
	}

	/**
	 * Saves the whole item, not just its tag, into a compound, so the flag holds everything that
	 * save writes.
	 */
	@Override
	public CompoundFlag getItemFlag(ItemStack item){
		return (CompoundFlag) nbtToValue(CraftItemStack.asNMSCopy(item).save(new NBTTagCompound()));
	}

	/**
	 * The flag must describe a saved item as produced by getItemFlag, since createStack reads the
	 * full compound.
	 */
	@Override
	public ItemStack createItemFromFlag(CompoundFlag data){
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_7_R1.ItemStack.createStack((NBTTagCompound) valueToNbt(data)));
	}

	/**
	 * abilities.a writes the abilities into a wrapper compound under "abilities", and only that
	 * inner compound is returned.
	 */
	@Override
	public CompoundFlag getPlayerFlag(Player player)
	{
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		final NBTTagCompound savedInto = new NBTTagCompound();
		
		handle.abilities.a(savedInto);
		return ((CompoundFlag) nbtToValue(savedInto)).get("abilities").cast(CompoundFlag.class);
	}

	/**
	 * Wraps the data under "abilities" to match the layout getPlayerFlag reads. updateAbilities
	 * then runs after the abilities are loaded.
	 */
	@Override
	public void setPlayerFlag(Player player, CompoundFlag data)
	{
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		final NBTTagCompound comp = new NBTTagCompound();
		comp.set("abilities", valueToNbt(data));
		handle.abilities.b(comp);
		handle.updateAbilities();
	}
	
	/**
	 * Finds the world folder through the chunk provider's loader fields "f" and "e" using
	 * reflection, then closes and evicts the cached region file for each file in its "region"
	 * folder. Nothing is deleted, and a missing folder returns early.
	 */
	@SuppressWarnings("resource")
	@Override
	public void cleanWorld(org.bukkit.World world)
	{
		try {
			final ChunkProviderServer srv = ((CraftWorld) world).getHandle().chunkProviderServer;
			final IChunkLoader loader = (IChunkLoader) ReflectionUtil.getField(ChunkProviderServer.class, "f").get(srv);
			final File file = (File) ReflectionUtil.getField(loader.getClass(), "e").get(loader);
			final File file2 = new File(file, "region");
			
			if(!file2.exists())
				return;
			
			for(File tbd:file2.listFiles()){
				closeRegionFile(tbd);
			}
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the string at the end of the combat tracker chain b().c().
	 */
	@Override
	public String getPlayerDisplayName(Player player)
	{
		return ((CraftPlayer) player).getHandle().combatTracker.b().c();
	}

	/**
	 * Removes the player from the world's player chunk map and then adds the player back, in that
	 * order, so chunk tracking for the player starts again from the current position.
	 */
	@Override
	public void refreshInventoryView(Player player)
	{
		final PlayerChunkMap map = ((CraftPlayer) player).getHandle().r().getPlayerChunkMap();
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		
		map.removePlayer(p);
		map.addPlayer(p);
	}

	/**
	 * Gets the chunk at the chunk coordinates, loading it if needed, and then runs initLighting on
	 * it.
	 */
	@Override
	public void loadChunkArea(org.bukkit.World world, int locX, int locZ)
	{
		((CraftWorld) world).getHandle().getChunkAt(locX, locZ).initLighting();
	}

	/**
	 * Scans a square of chunks around the player whose radius is the world's Spigot view distance;
	 * a distance of 10 gives 21 by 21 = 441 chunks. For each chunk whose tracking entry lists the
	 * player, it sends a map chunk packet built with true and 0.
	 */
	@Override
	@SuppressWarnings("resource")
	public void clearPlayerEffects(Player player)
	{
		final WorldServer ws = ((CraftWorld) player.getWorld()).getHandle();
		final EntityPlayer p = ((CraftPlayer) player).getHandle();
		final int distance = ws.spigotConfig.viewDistance;
		final PlayerChunkMap map = ws.getPlayerChunkMap();
		final int chunkX = player.getLocation().getBlockX() >> 4;
		final int chunkZ = player.getLocation().getBlockZ() >> 4;
		
		try {
			for(int ix = -distance; ix <= distance; ix++){
				
				for(int iz = -distance; iz <= distance; iz++){
					final int locX = ix + chunkX;
					final int locZ = iz + chunkZ;
					// The reflective field lookup runs again for every chunk; the map key is
					// packed the same way as in getPlayersInChunk.
					final LongHashMap v = (LongHashMap) ReflectionUtil.getField(PlayerChunkMap.class, "d").get(map);
					final Object chunk2 = v.getEntry(locX + 2147483647L | locZ + 2147483647L << 32);

					if(chunk2 != null && ((HashMap<?, ?>) ReflectionUtil.getField(chunk2.getClass(), "players").get(chunk2)).containsKey(p)){
						final PacketPlayOutMapChunk packetplayoutmapchunk = new PacketPlayOutMapChunk(ws.getChunkAt(locX, locZ), true, 0);
						p.playerConnection.sendPacket(packetplayoutmapchunk);
					}
					
				}
			} 
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Acts only on ender chest tile entities, calling their a method; other blocks and empty
	 * positions are ignored. clearBlockRegion does the same with b.
	 */
	@Override
	public void setBlockRegion(org.bukkit.World world, int x, int y, int z){
		final WorldServer ws = ((CraftWorld) world).getHandle();
		final TileEntity handle = ws.getTileEntity(x, y, z);
		
		if(handle == null)
			return;
		
		if(handle instanceof TileEntityEnderChest)
			((TileEntityEnderChest) handle).a();
	}
	
	@Override
	public void clearBlockRegion(org.bukkit.World world, int x, int y, int z){
		final WorldServer ws = ((CraftWorld) world).getHandle();
		final TileEntity handle = ws.getTileEntity(x, y, z);
		
		if(handle == null)
			return;
		
		if(handle instanceof TileEntityEnderChest)
			((TileEntityEnderChest) handle).b();
	}
	
	@Override
	@Deprecated
	public void releaseHandle(Object handle){ }

	/**
	 * Stores the converted value under key inside a compound kept in the meta's unhandled tags map
	 * under getDataTagKey(). The compound is created on first use, and failures only print a stack
	 * trace.
	 */
	@Override
	public void setMetaValue(ItemMeta meta, String key, Value<?> value)
	{
		try {
			((NBTTagCompound) this.getMetaNbtMap(meta).computeIfAbsent(this.getDataTagKey(), k -> new NBTTagCompound())).set(key, this.valueToNbt(value));
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the container compound or the key is missing, when conversion yields null,
	 * or when reflection fails.
	 */
	@Override
	public Value<?> getMetaValue(ItemMeta meta, String key){
		
		try {
			final NBTTagCompound map = (NBTTagCompound) this.getMetaNbtMap(meta).get(this.getDataTagKey());
			
			if(map == null)
				return null;
			
			NBTBase nbt = map.get(key);
			
			if(nbt == null)
				return null;
			
			return this.nbtToValue(nbt);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Reads the meta's unhandled tags map through the reflective field
	 * NMSClass.unhandledTagsField; the returned map is the live one, so writes change the meta.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getMetaNbtMap(ItemMeta meta) throws Exception{
		return (Map<String, NBTBase>) NMSClass.unhandledTagsField.get(meta);
	}

	/**
	 * Calls the leashed living entity's receive method with the target's handle and the given
	 * holder id.
	 */
	@Override
	public void setLeashTarget(Entity leashed, Entity target, int leashHolderID) {
		((EntityLiving) ((CraftEntity) leashed).getHandle()).receive(((CraftEntity) target).getHandle(), leashHolderID);
	}

	/**
	 * y here is a section index, not a block height: y = 4 covers blocks 64 to 79. It returns true
	 * when that section is missing or empty.
	 */
	@Override
	public boolean isProtectedBlock(org.bukkit.World world, int chunkX, int chunkZ, int y)
	{
		WorldServer nms = ((CraftWorld) world).getHandle();
		net.minecraft.server.v1_7_R1.Chunk c = nms.getChunkAt(chunkX, chunkZ);
		ChunkSection section = c.i()[y];
		
	    return section == null ? true : section.isEmpty();
	}

	/**
	 * The parsed string replaces the item's whole tag; MojangsonParser.a must yield a compound, or
	 * the cast throws.
	 */
	@Override
	public ItemStack setItemTag(ItemStack item, String nbt)
	{
		net.minecraft.server.v1_7_R1.ItemStack nms = CraftItemStack.asNMSCopy(item);
		
		nms.setTag((NBTTagCompound) MojangsonParser.a(nbt));
		
		return CraftItemStack.asCraftMirror(nms);
	}

	/**
	 * Returns null when the copy or its tag is missing, and otherwise the tag's toString form.
	 */
	@Override
	public String getItemTag(ItemStack item)
	{
		net.minecraft.server.v1_7_R1.ItemStack nms = CraftItemStack.asNMSCopy(item);
		
		if(nms == null || nms.getTag() == null)
			return null;
		
		return nms.getTag().toString();
	}
	
	/**
	 * The entity must be a fireball. Its direction is set to the unit vector of dirVec times 0.1,
	 * so only the direction of dirVec matters, not its length.
	 */
	@Override
	public void pushEntity(Entity entity, Vector dirVec)
	{
		EntityFireball fireball = ((CraftFireball) entity).getHandle();
		
		double x = dirVec.getX() * 10D;
		double y = dirVec.getY() * 10D;
		double z = dirVec.getZ() * 10D;
		
		// For dirVec (3, 4, 0) the scaled vector is (30, 40, 0), d0 is 50, and the direction
		// becomes (0.06, 0.08, 0). dirVec must be non-zero, because d0 divides every component.
		double d0 = Math.sqrt(x * x + y * y + z * z);

        fireball.dirX = x / d0 * 0.1D;
        fireball.dirY = y / d0 * 0.1D;
        fireball.dirZ = z / d0 * 0.1D;
	}

	/**
	 * Returns null for every player.
	 */
	@Override
	@Nullable
	public String[] getPlayerSignLines(Player player){
		return null;
	}
}
