/*
 * Bridges the plugin's version-neutral adapter calls to the v1_7_R4 server internals. Each
 * override casts Bukkit objects to their CraftBukkit types and takes the underlying server handle,
 * then mutates it directly, reads private fields by reflection, or builds and sends protocol
 * packets. Two recursive converters, toValue and toNBT, translate between the server's NBT tags
 * and the plugin's Value/Flag tree; all entity, tile-entity, item, ability and item-meta flag
 * methods go through them. Chunk methods work on the chunk provider's loaded-chunk map, its unload
 * queue and the region file cache. getWorldSettings, getWorldHandle and setWorldHandle let a
 * caller swap a world's chunk provider and later put the old one back.
 */
package de.ralvoria.bedwars.versions;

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
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.util.ReflectionUtil;
import de.ralvoria.bedwars.util.SkinData;
import de.ralvoria.bedwars.versions.AttributeData.Modifier;
import de.ralvoria.bedwars.versions.VillagerMerchant.Trade;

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
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.v1_7_R4.AttributeInstance;
import net.minecraft.server.v1_7_R4.AttributeMapBase;
import net.minecraft.server.v1_7_R4.AttributeModifier;
import net.minecraft.server.v1_7_R4.Block;
import net.minecraft.server.v1_7_R4.Blocks;
import net.minecraft.server.v1_7_R4.ChatSerializer;
import net.minecraft.server.v1_7_R4.Chunk;
import net.minecraft.server.v1_7_R4.ChunkPosition;
import net.minecraft.server.v1_7_R4.ChunkProviderServer;
import net.minecraft.server.v1_7_R4.ChunkSection;
import net.minecraft.server.v1_7_R4.ContainerAnvil;
import net.minecraft.server.v1_7_R4.ContainerMerchant;
import net.minecraft.server.v1_7_R4.DamageSource;
import net.minecraft.server.v1_7_R4.DedicatedServer;
import net.minecraft.server.v1_7_R4.EntityFireball;
import net.minecraft.server.v1_7_R4.EntityHuman;
import net.minecraft.server.v1_7_R4.EntityInsentient;
import net.minecraft.server.v1_7_R4.EntityLiving;
import net.minecraft.server.v1_7_R4.EntityPlayer;
import net.minecraft.server.v1_7_R4.EntityTameableAnimal;
import net.minecraft.server.v1_7_R4.EntityTypes;
import net.minecraft.server.v1_7_R4.EnumClientCommand;
import net.minecraft.server.v1_7_R4.EnumCreatureType;
import net.minecraft.server.v1_7_R4.GenericAttributes;
import net.minecraft.server.v1_7_R4.IChunkLoader;
import net.minecraft.server.v1_7_R4.IChunkProvider;
import net.minecraft.server.v1_7_R4.IMerchant;
import net.minecraft.server.v1_7_R4.InventoryMerchant;
import net.minecraft.server.v1_7_R4.LongHashMap;
import net.minecraft.server.v1_7_R4.MerchantRecipe;
import net.minecraft.server.v1_7_R4.MerchantRecipeList;
import net.minecraft.server.v1_7_R4.MinecraftServer;
import net.minecraft.server.v1_7_R4.MojangsonParser;
import net.minecraft.server.v1_7_R4.NBTBase;
import net.minecraft.server.v1_7_R4.NBTTagByte;
import net.minecraft.server.v1_7_R4.NBTTagByteArray;
import net.minecraft.server.v1_7_R4.NBTTagCompound;
import net.minecraft.server.v1_7_R4.NBTTagDouble;
import net.minecraft.server.v1_7_R4.NBTTagFloat;
import net.minecraft.server.v1_7_R4.NBTTagInt;
import net.minecraft.server.v1_7_R4.NBTTagIntArray;
import net.minecraft.server.v1_7_R4.NBTTagList;
import net.minecraft.server.v1_7_R4.NBTTagLong;
import net.minecraft.server.v1_7_R4.NBTTagShort;
import net.minecraft.server.v1_7_R4.NBTTagString;
import net.minecraft.server.v1_7_R4.Packet;
import net.minecraft.server.v1_7_R4.PacketPlayInClientCommand;
import net.minecraft.server.v1_7_R4.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_7_R4.PacketPlayOutMapChunk;
import net.minecraft.server.v1_7_R4.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_7_R4.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_7_R4.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_7_R4.PathEntity;
import net.minecraft.server.v1_7_R4.PathfinderGoalSit;
import net.minecraft.server.v1_7_R4.PlayerChunkMap;
import net.minecraft.server.v1_7_R4.RegionFile;
import net.minecraft.server.v1_7_R4.RegionFileCache;
import net.minecraft.server.v1_7_R4.TileEntity;
import net.minecraft.server.v1_7_R4.TileEntityEnderChest;
import net.minecraft.server.v1_7_R4.World;
import net.minecraft.server.v1_7_R4.WorldServer;
import net.minecraft.util.com.mojang.authlib.GameProfile;
import net.minecraft.util.com.mojang.authlib.properties.Property;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Skull;
import org.bukkit.craftbukkit.v1_7_R4.CraftChunk;
import org.bukkit.craftbukkit.v1_7_R4.CraftServer;
import org.bukkit.craftbukkit.v1_7_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_7_R4.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_7_R4.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_7_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_7_R4.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;
import org.spigotmc.ProtocolInjector;

public class Version17Adapter2 extends NmsAdapter3 {

	/**
	 * Builds a PERFORM_RESPAWN client-command packet on the server side and passes it to the
	 * player's connection handler through a, rather than sending it with sendPacket.
	 */
	@Override
	public void resetPlayer(final Player p){
		((CraftPlayer) p).getHandle().playerConnection.a(new PacketPlayInClientCommand(EnumClientCommand.PERFORM_RESPAWN));
	}
	
	/**
	 * Sets the base value of attribute GenericAttributes.b on the handle. The handle is cast to
	 * EntityInsentient through Object, so an entity whose handle is not insentient, such as a
	 * player, throws ClassCastException.
	 */
	@Override
	public void setEntityInt(final Entity e, final int hp){
		final EntityInsentient en = (EntityInsentient) (Object) ((CraftEntity) e).getHandle();
		
		en.getAttributeInstance(GenericAttributes.b).setValue((int) hp);
	}
	
	/**
	 * Same pattern as setEntityInt, but uses attribute GenericAttributes.d and keeps the full
	 * double value.
	 */
	@Override
	public void setEntityDouble(final Entity e, final double d){
		final EntityInsentient en = (EntityInsentient) (Object) ((CraftEntity) e).getHandle();
		
		en.getAttributeInstance(GenericAttributes.d).setValue(d);
	}
	
	/**
	 * A null location hands the navigation a null path. Otherwise a path to the location's
	 * coordinates is computed and installed with factor 2.0. Only EntityInsentient handles are
	 * accepted.
	 */
	@Override
	public void teleportEntity(final Entity bukkitEntity, final Location loc){
		final EntityInsentient en = (EntityInsentient) (Object) ((CraftEntity) bukkitEntity).getHandle();
		
		if(loc == null){
			en.getNavigation().a(null, 1.0);
		}else{
			en.getNavigation().a(2.0);
			final PathEntity path = en.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());
			
			en.getNavigation().a(path, 2.0);
		}
	}

	/**
	 * Works on an NMS copy, so item2 itself is left untouched and only the returned mirror carries
	 * the change. true writes an empty "ench" list into the tag; false removes an existing "ench"
	 * key. An item without a tag gets a fresh compound first.
	 */
	@Override
	public ItemStack setUnbreakable(final ItemStack item2, final boolean unbreakable){
		final ItemStack item = item2;
		
	    net.minecraft.server.v1_7_R4.ItemStack i = CraftItemStack.asNMSCopy(item);
	    NBTTagCompound compound = null;
	    if (!i.hasTag()){
	      compound = new NBTTagCompound();
	      i.setTag(compound);
	    }
	    // compound is still null here only when the copy already had a tag, and in that case the
	    // existing tag is edited.
	    if (compound == null){
	      compound = i.getTag();
	    }
	    NBTTagList ench = new NBTTagList();
	    if (unbreakable){
	      compound.set("ench", ench);
	    }else if (compound.hasKey("ench")){
			compound.remove("ench");
	    }
	    i.setTag(compound);

	    return CraftItemStack.asCraftMirror(i);
	}
	
	/**
	 * Null and BOOK_AND_QUILL items are returned as given. Any other item is cloned and converted
	 * to NMS, and its AttributeModifiers entry is replaced by an empty list, which drops every
	 * modifier the item had.
	 */
	@Override
	public ItemStack removeAttributes(ItemStack item){
		if(item == null)
			return item;
		
		if(item.getType() == Material.BOOK_AND_QUILL)
			return item;
		
		item = item.clone();
		
	    net.minecraft.server.v1_7_R4.ItemStack i = CraftItemStack.asNMSCopy(item);
	    NBTTagCompound compound;
	    
	    if (!i.hasTag()){
	      compound = new NBTTagCompound();
	      i.setTag(compound);
	    }else{
	    	compound = i.getTag();
	    }
	    
	    compound.set("AttributeModifiers", new NBTTagList());
	    
	    i.setTag(compound);
	    
	    return CraftItemStack.asCraftMirror(i);
	}
	
	/**
	 * Unlike the NMS-copy methods above, this changes the passed item in place: the entity type id
	 * becomes its durability, and the same instance is returned.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public ItemStack setSpawnEggType(final ItemStack item, final EntityType type){
		item.setDurability(type.getTypeId());
		return item;
	}
	
	/**
	 * Reverses setSpawnEggType by reading the durability as an entity type id; EntityType.fromId
	 * yields null for an id it does not know.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public EntityType getSpawnEggType(final ItemStack item){
		return EntityType.fromId(item.getDurability());
	}
	
	/**
	 * Goes to this player only: the packet carries p.getPlayerTime() first, ticks second and false
	 * as its flag. The world's own time is not changed.
	 */
	@Override
	public void sendTime(final Player p, final long ticks){
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(p.getPlayerTime(), ticks, false);
		
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Sends a game-state-change packet built from id and v to this player only; nothing on the
	 * server side changes.
	 */
	@Override
	public void playSound(final Player p, final int id, final float v){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(id, v));
	}
	
	@Deprecated
	@Override
	public void sendTeamMessage(final List<Player> to2, final List<Player> allies2, final ChatColor color){
	}
	
	@Deprecated
	@Override
	public void sendColoredMessage(final List<Player> to2, final ChatColor color){
	}
	
	/**
	 * Deals damage to e as a player attack by p through DamageSource.playerAttack, so p is
	 * recorded as the source; no sound is involved.
	 */
	@Override
	public void playSoundFor(final Entity e, final Player p, final float damage){
		((CraftEntity) e).getHandle().damageEntity(DamageSource.playerAttack(((CraftPlayer) p).getHandle()), damage);
	}

	/**
	 * Damages the entity by hp using the fixed DamageSource.STUCK source.
	 */
	@Override
	public void setEntityFloat(final Entity e, final float hp){
		((CraftEntity) e).getHandle().damageEntity(DamageSource.STUCK, hp);
	}
	
	/**
	 * Arrays.asList wraps the server's array in a fixed-size list, so add and remove on the result
	 * throw UnsupportedOperationException.
	 */
	@Override
	public List<Player> getOnlinePlayers(){
		return Arrays.asList(((CraftServer) Bukkit.getServer()).getOnlinePlayers());
	}
	
	/**
	 * Writes type and data straight into the chunk section instead of going through the world,
	 * then drops any tile-entity entry at that position. No packet is sent here, so viewers only
	 * see the change after the chunk is resent, for example with sendChunk.
	 */
	@SuppressWarnings({ "deprecation" })
	@Override
	public void setBlockAt(final Location loc, final Material material, final byte data){
		final World w = ((CraftWorld) loc.getWorld()).getHandle();
				
		final int x = loc.getBlockX();
		final int y = loc.getBlockY();
		final int z = loc.getBlockZ();
		
		final Chunk bukkitChunk = w.getChunkAt(x >> 4, z >> 4);
		final Block b = Block.getById(material.getId());
		
		// y >> 4 selects the section: y = 70 gives index 4, and a missing section is then created
		// with base y 4 << 4 = 64. y must map to an existing index of the sections array.
		ChunkSection cs = bukkitChunk.getSections()[y >> 4];
		
		// create the section if it doesn't exist yet
		if(cs == null){
			cs = new ChunkSection(y >> 4 << 4, !w.worldProvider.g);
			bukkitChunk.getSections()[y >> 4] = cs;
		}
		
		// Local X, Y and Z are masked to 0..15 inside the section.
		cs.setTypeId(loc.getBlockX() & 0x0F, loc.getBlockY() & 0x0F, loc.getBlockZ() & 0x0F, b);
		// The data value is written after the type, at the same local coordinates; for example,
		// world x = -3 masks to 13 and z = 35 masks to 3.
		cs.setData(loc.getBlockX() & 0x0F, loc.getBlockY() & 0x0F, loc.getBlockZ() & 0x0F, data);
		
		// drop the cached tile entity at this position
		bukkitChunk.tileEntities.remove(new ChunkPosition(x, y, z));
	}
	
	/**
	 * One packet is built for the whole chunk and reused for every listed player; an empty player
	 * list sends nothing.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void sendChunk(final org.bukkit.Chunk c, final Player... players){
		final Chunk chunk = ((CraftChunk) c).getHandle();
		
		final PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(chunk, true, 65535, 0);
		
		for(final Player p:players)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Sends a game-state-change packet with the constant 3 and level to this player only; the
	 * server-side player is not modified.
	 */
	@Override
	public void setLevel(final Player p, final int level){
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, level));
	}
	
	/**
	 * Starts from the executor's own gamemode-update packet and overwrites its private gamemode
	 * field by reflection. Viewers therefore receive gameMode while the executor's actual mode
	 * stays unchanged. The same packet instance goes to every listed player.
	 */
	@Override
	public void showPlayersWithin(final Player excecutor, final List<Player> players, final int gameMode){
		final PacketPlayOutPlayerInfo packet = PacketPlayOutPlayerInfo.updateGamemode(((CraftPlayer) excecutor).getHandle());
		
		ReflectionUtil.setField(ReflectionUtil.getField(PacketPlayOutPlayerInfo.class, "gamemode"), packet, gameMode);
		
		for(final Player p:players)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Opens a trade window for player, backed by a throwaway IMerchant built from trader's offers.
	 * Each Trade becomes a MerchantRecipe from its first two ingredients and its result, so every
	 * offer needs at least two ingredient entries.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void applyFlagTo(final VillagerMerchant trader, final Player player){
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();
		final MerchantRecipeList recipes = new MerchantRecipeList();
		
		// Keyed by the recipe objects placed in recipes, so the callbacks can get from the
		// inventory's current recipe back to its Trade; the linked map keeps the offers in their
		// original order.
		final Map<MerchantRecipe, Trade> tradeMap = new LinkedHashMap<>();
		
		for(final Trade t:trader.getOffers())
			tradeMap.put(new MerchantRecipe(CraftItemStack.asNMSCopy(t.getIngredients()[0]), CraftItemStack.asNMSCopy(t.getIngredients()[1]), CraftItemStack.asNMSCopy(t.getResult())), t);
		
		recipes.addAll(tradeMap.keySet());

		handle.openTrade(
				new IMerchant(){
					
					@Override
					public void a_(EntityHuman entityhuman){}

					@Override
					public EntityHuman b(){
						return handle;
					}

					@Override
					public MerchantRecipeList getOffers(EntityHuman entityhuman){
						return recipes;
					}

					// Looks up the Trade for the recipe currently in the merchant inventory and
					// runs its buy listener when both exist; recipes without an entry in tradeMap
					// are ignored.
					@Override
					public void a(MerchantRecipe merchantrecipe){
						final InventoryMerchant inventory = merchantInventory();
						final Trade trade = tradeMap.get(inventory.getRecipe());
						
						if(trade != null)
							if(trade.getBuyListener() != null)
								trade.getBuyListener().run();
					}

					// When result slot 2 holds an item, it is replaced with a copy of the trade's
					// getActualResult. The slot therefore shows that item instead of the getResult
					// item the recipe was built from.
					@Override
					public void a_(net.minecraft.server.v1_7_R4.ItemStack itemstack){
						final InventoryMerchant inventory = merchantInventory();
						
						if(inventory.getItem(2) != null){
							final Trade trade = tradeMap.get(inventory.getRecipe());
							
							if(trade != null)
								inventory.setItem(2, CraftItemStack.asNMSCopy(trade.getActualResult()));
						}
					}
					
					// Assumes the player's active container is the ContainerMerchant opened by
					// openTrade; any other container throws ClassCastException.
					private InventoryMerchant merchantInventory(){
						return ((ContainerMerchant) ((Object) handle.activeContainer)).getMerchantInventory();
					}
				},
				trader.getTitle());
	}
	
	/**
	 * Creates an anvil container at 0, 0, 0 whose a override always returns true, and opens it by
	 * hand. The first slot is filled with paper named after the gui's default message.
	 */
	@Override
	public Inventory createAnvilInventory(final AnvilGUI gui, final Player p){
		final EntityPlayer handle = ((CraftPlayer) p).getHandle();
		
		final ContainerAnvil con = new ContainerAnvil(handle.inventory, handle.world, 0, 0, 0, handle){
			
			@Override
			public boolean a(final EntityHuman entityhuman){
				return true;
			}			
		};
		
		final Inventory inv = con.getBukkitView().getTopInventory();
		inv.setItem(0, ItemUtil.setDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));
		
		final int windowId = handle.nextContainerCounter();
		
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(windowId, 8, Blocks.ANVIL.a() + ".name", 3, true);
		
		handle.playerConnection.sendPacket(packet);
		
		// The container becomes active only after the open-window packet is sent, and it gets that
		// packet's window id before the player is added as slot listener. The listener therefore
		// sees the container under the id the client just opened.
		handle.activeContainer = con;
		handle.activeContainer.windowId = windowId;
		handle.activeContainer.addSlotListener(handle);
		
		return inv;
	}
	
	/**
	 * With title_inchat off, title and subtitle are sent as separate title packets, each built on
	 * an empty JSON text component. With it on, both go to chat as plain messages and an empty
	 * subtitle is skipped. In chat mode subtitle must be non-null, because equals is called on it.
	 */
	@Override
	public void sendTitle(final String title, final String subtitle, final Player p, final int fadeIn, int stay, final int fadeOut){
		if(!ConfigValue.title_inchat){
			final ProtocolInjector.PacketTitle packet = new ProtocolInjector.PacketTitle(ProtocolInjector.PacketTitle.Action.TITLE, ChatSerializer.a("{\"text\": \"\"}").a(title));
			final ProtocolInjector.PacketTitle packet2 = new ProtocolInjector.PacketTitle(ProtocolInjector.PacketTitle.Action.SUBTITLE, ChatSerializer.a("{\"text\": \"\"}").a(subtitle));
			
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet2);
		
		// title in chat
		}else{
			p.sendMessage(title);
			
			if(!subtitle.equals("")){
				p.sendMessage(subtitle);
			}
		}
	}
	
	/**
	 * Looks color up as a key in the dedicated server's properties and returns the raw string, or
	 * null when the key is absent; no color conversion happens here.
	 */
	@Override
	public String translateColor(final String color){
		return ((DedicatedServer) (Object) MinecraftServer.getServer()).propertyManager.properties.getProperty(color);
	}
	
	@Deprecated
	@Override
	public void setEntityFlag(Entity e, boolean on){
	}

	
	/**
	 * Non-players first change worlds with teleportTo when needed, and then always get setLocation
	 * with yaw and pitch. Players in the same world are teleported through their connection.
	 * Across worlds, players go through the server player list's moveToWorld with the target
	 * world's dimension.
	 */
	@Override
	public void moveEntity(final Entity entity, final Location loc){
		if(!(entity instanceof CraftPlayer)){
			final net.minecraft.server.v1_7_R4.Entity nms = ((CraftEntity) entity).getHandle();
			
			if(!loc.getWorld().equals(entity.getWorld()))
				nms.teleportTo(loc, false);
			
			nms.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
		}else{
			final EntityPlayer nms = ((CraftPlayer) entity).getHandle();
			
			if(entity.getWorld().equals(loc.getWorld()))
				nms.playerConnection.teleport(loc);
			else{
	            final CraftServer craftserver = (CraftServer) Bukkit.getServer();
	            final WorldServer transferWorld = ((CraftWorld) loc.getWorld()).getHandle();
	            
	            craftserver.getHandle().moveToWorld(nms, transferWorld.dimension, true, loc, true);
			}
		}
	}
	
	@Deprecated
	@Override
	public void sendActionBar(final Player p, final String text){
	}
	
	/**
	 * packetObj must be a v1_7_R4 Packet; anything else throws ClassCastException.
	 */
	@Override
	public void sendPacket(final Player p, final Object packetObj){
		final Packet packet = (Packet) packetObj;
		
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Sends one remove-player info packet per hidden player to every viewer, so 3 hidden players
	 * and 4 viewers give 12 packets. Nothing on the server side is changed.
	 */
	@Override
	public void hidePlayers(final List<Player> toHide2, final List<Player> to) {
		final List<EntityPlayer> toHide = new ArrayList<>();
		
		for(final Player p:toHide2)
			toHide.add(((CraftPlayer) p).getHandle());
		
	    for(final EntityPlayer p:toHide){
	        final PacketPlayOutPlayerInfo packet = PacketPlayOutPlayerInfo.removePlayer(p);
	        
	        for(final Player viewer:to)
	          sendPacket(viewer, packet);
	      }
	}
	
	/**
	 * Mirror of hidePlayers using add-player info packets, with the same packet count.
	 */
	@Override
	public void showPlayers(final List<Player> toShow2, final List<Player> to) {
		final List<EntityPlayer> toShow = new ArrayList<>();
		
		for(final Player p:toShow2)
			toShow.add(((CraftPlayer) p).getHandle());
		
	    for(final EntityPlayer p:toShow){
	        final PacketPlayOutPlayerInfo packet = PacketPlayOutPlayerInfo.addPlayer(p);
	        
	        for(final Player viewer:to)
	          sendPacket(viewer, packet);
	      }
	}
	
	/**
	 * Takes the chunk out of memory: closes its cached region file, removes its entities, drops it
	 * from the unload queue and removes every map entry that holds it.
	 */
	@Override
	public synchronized void refreshChunk(final org.bukkit.Chunk c){
		final int x = c.getX();
		final int z = c.getZ();
		
		final WorldServer worldServer = ((CraftWorld) c.getWorld()).getHandle();
		final Chunk chunk = worldServer.getChunkAt(x, z);
		
		// The region file name uses the chunk coordinates shifted right by 5; chunk -1, 40 gives
		// r.-1.1.mca.
		final File file = new File(new File(c.getWorld().getWorldFolder(), "region"), "r." + (x >> 5) + "." + (z >> 5) + ".mca");
		
		closeRegionFile(file);
		
		chunk.removeEntities();
		
		worldServer.chunkProviderServer.unloadQueue.remove(x, z);
		
		// Scans a copied entry list, so removing entries from the live map does not disturb the
		// iteration; every key whose chunk equals this one is removed.
		for(final Map.Entry<Long, Chunk> e:new ArrayList<Map.Entry<Long, Chunk>>(worldServer.chunkProviderServer.chunks.entrySet()))
			if(worldServer.chunkProviderServer.chunks.get(e.getKey()).equals(chunk))
				worldServer.chunkProviderServer.chunks.remove(e.getKey());
	}
	
	/**
	 * Takes the file out of the static map RegionFileCache.a first, so the cache no longer hands
	 * out this instance, then calls c on the removed RegionFile. Files not in the cache are
	 * skipped, and an IOException is printed rather than thrown.
	 */
	private static void closeRegionFile(final File file){
		final RegionFile region = (RegionFile) RegionFileCache.a.remove(file);
		
		if(region != null){
			try{
				region.c();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	
	@Deprecated
	@Override
	public void setSkullOwner(final Skull skull, final String owner){
	}
	
	@Deprecated
	@Override
	@Nullable
	public String getSkullOwner(final Skull skull){
		return null;
	}
	
	@Deprecated
	@Override
	public void setSkullMetaOwner(final SkullMeta skull, final String owner){
	}
	
	@Deprecated
	@Override
	@Nullable
	public String getSkullMetaOwner(final SkullMeta skull){
		return null;
	}
	
	/**
	 * Removes the entities of every loaded chunk, then empties the loaded-chunk map and the unload
	 * queue, holding that collection's monitor for each step. Entities go first because once the
	 * map is cleared, the chunks can no longer be reached from here.
	 */
	@Override
	public void applyWorldRules(final org.bukkit.World world){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		
		synchronized(worldServer.chunkProviderServer.chunks){
			for(final Object obj:worldServer.chunkProviderServer.chunks.values())
				((Chunk) obj).removeEntities();
		}
		
		synchronized(worldServer.chunkProviderServer.chunks){
			worldServer.chunkProviderServer.chunks.clear();
		}
		
		synchronized(worldServer.chunkProviderServer.unloadQueue){
			worldServer.chunkProviderServer.unloadQueue.clear();
		}
	}
	
	/**
	 * Sets the world's isStatic field by reflection. getField finds public fields only, including
	 * inherited ones, and a missing field is printed rather than thrown.
	 */
	@Override
	public void setWorldFlag(final org.bukkit.World world, final boolean static2){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		
		try{
			final Field isStaticField = worldServer.getClass().getField("isStatic");
			
			ReflectionUtil.setField(isStaticField, worldServer, static2);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same reflection pattern as setWorldFlag, applied to the public captureBlockStates field.
	 */
	@Override
	public void setWorldRule(final org.bukkit.World world, final boolean l){
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		
		try{
			final Field isStaticField = worldServer.getClass().getField("captureBlockStates");
			
			ReflectionUtil.setField(isStaticField, worldServer, l);
		}catch(NoSuchFieldException | SecurityException e){
			e.printStackTrace();
		}
	}
	
	@Deprecated
	@Override
	public boolean isModernVersion(){
		return false;
	}
	
	/**
	 * The handle writes its state into a fresh compound through e, and the whole tree is converted
	 * with toValue; the top tag is a compound, so the cast holds.
	 */
	@Override
	public CompoundFlag getEntityFlag(final Entity e){
		final NBTTagCompound nbt = new NBTTagCompound();
		
		((CraftEntity) e).getHandle().e(nbt);
	    
	    return (CompoundFlag) toValue(nbt);
	}
	
	/**
	 * Goes through writeEntityFlags, the same path spawnEntity uses before the entity is added to
	 * a world.
	 */
	@Override
	public void setEntityFlagValue(final Entity e, final CompoundFlag flag){
		writeEntityFlags(((CraftEntity) e).getHandle(), flag);
	}
	
	/**
	 * Converts flag back with toNBT and passes the compound to the handle's f. Because the flag is
	 * a CompoundFlag, toNBT yields an NBTTagCompound.
	 */
	private void writeEntityFlags(final net.minecraft.server.v1_7_R4.Entity en, final CompoundFlag flag){
	    en.f((NBTTagCompound) toNBT(flag));
	}
	
	/**
	 * Recursively maps an NBT tag to the matching Flag by its numeric type id, 1 to 11; any other
	 * id returns null. Null children are dropped from lists and compounds, and the ArrayDeques are
	 * filled in iteration order, so element order is kept.
	 */
	@SuppressWarnings({ "unchecked" })
	private Value<?> toValue(final NBTBase t){
		switch(t.getTypeId()){
		case 1:
			return new ByteFlag(((NBTTagByte) t).f());
		case 2:
			return new ShortFlag(((NBTTagShort) t).e());
		case 3:
			return new IntFlag(((NBTTagInt) t).d());
		case 4:
			return new LongFlag(((NBTTagLong) t).c());
		case 5:
			return new FloatFlag(((NBTTagFloat) t).h());
		case 6:
			return new DoubleFlag(((NBTTagDouble) t).g());
		case 7:
			return new ByteArrayFlag(((NBTTagByteArray) t).c());
		case 8:
			return new StringFlag(((NBTTagString) t).a_());
		// List elements are read from the list's internal field by reflection and converted one by
		// one, each through this same method.
		case 9:
			final NBTTagList list = (NBTTagList) t;
			final ListFlag listFlag = new ListFlag(new ArrayDeque<Value<?>>(list.size()));
			
			List<NBTBase> tags = null;
			
			try{
				tags = (List<NBTBase>) ReflectionUtil.getField(list.getClass(), "").get(list);
			}catch(IllegalArgumentException | IllegalAccessException e){
				e.printStackTrace();
			}
			
			for(final NBTBase tag:tags){
				final Value<?> value = toValue(tag);
				
				if(value != null)
					listFlag.getValue().add(value);
			}
			
			return listFlag;
		// Each compound key becomes a FlagEntry under the same string, in the order the compound's
		// key set yields the keys.
		case 10:
			final NBTTagCompound nbtTag = (NBTTagCompound) t;
			final CompoundFlag mapFlag = new CompoundFlag(new ArrayDeque<FlagEntry>(nbtTag.c().size()));
			
			for(final Object obj:nbtTag.c()){
				final String key = (String) obj;
				final Value<?> value = toValue(nbtTag.get(key));
				
				if(value != null)
					mapFlag.getValue().add(new FlagEntry(key, value));
			}

			return mapFlag;
		case 11:
			return new IntArrayFlag(((NBTTagIntArray) t).c());
		default:
			return null;
		}
	}
	
	/**
	 * Inverse of toValue, switching on the Flag's type enum. COLLECTION becomes a list and
	 * COLLECTION_FLAGS a compound, both built recursively with null results skipped. Any other
	 * type returns null, and casting that null still gives null to the callers.
	 */
	private NBTBase toNBT(final Value<?> t){
		switch(t.getType()){
		case BYTE:
			return new NBTTagByte(((ByteFlag) t).getValue());
		case SHORT:
			return new NBTTagShort(((ShortFlag) t).getValue());
		case INTEGER:
			return new NBTTagInt(((IntFlag) t).getValue());
		case LONG:
			return new NBTTagLong(((LongFlag) t).getValue());
		case FLOAT:
			return new NBTTagFloat(((FloatFlag) t).getValue());
		case DOUBLE:
			return new NBTTagDouble(((DoubleFlag) t).getValue());
		case STRING:
			return new NBTTagString(((StringFlag) t).getValue());
		case COLLECTION:
			final ListFlag listFlag = (ListFlag) t;
			final NBTTagList list = new NBTTagList();
			
			for(final Value<?> r:listFlag.getValue()){
				final NBTBase tag = toNBT(r);
				
				if(tag != null)
					list.add(tag);
			}
			
			return list;
		case ARRAY_BYTE:
			return new NBTTagByteArray(((ByteArrayFlag) t).getValue());
		case ARRAY_INTEGER:
			return new NBTTagIntArray(((IntArrayFlag) t).getValue());
		case COLLECTION_FLAGS:
			final CompoundFlag mapFlag = (CompoundFlag) t;
			final NBTTagCompound compound = new NBTTagCompound();			
		    
			for(final FlagEntry value:mapFlag.getValue()){
				final NBTBase tag = toNBT(value.getValue());
				
				if(tag != null)
					compound.set(value.getKey(), tag);
			}
			
		    return compound;
		default:
			return null;
		}
	}
	
	/**
	 * Returns null when the block has no tile entity; otherwise the tile entity writes itself into
	 * a fresh compound through b, which is converted with toValue.
	 */
	@Nullable
	@Override
	public CompoundFlag getLocationFlag(final Location loc){
		final TileEntity b = ((CraftWorld) loc.getWorld()).getHandle().getTileEntity(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
		
		if(b == null)
			return null;
		
		final NBTTagCompound nbt = new NBTTagCompound();
		b.b(nbt);
		
		return (CompoundFlag) toValue(nbt);
	}
	
	/**
	 * Does nothing when there is no tile entity; otherwise the converted compound is handed to the
	 * tile entity's a.
	 */
	@Override
	public void setLocationFlag(final Location loc, final CompoundFlag flag){
		final TileEntity b = ((CraftWorld) loc.getWorld()).getHandle().getTileEntity(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
		
		if(b == null)
			return;
		
		b.a((NBTTagCompound) toNBT(flag));
	}
	
	/**
	 * Returns the world's current ChunkProviderServer as an opaque object; passing it back to
	 * setWorldHandle restores it.
	 */
	@Override
	public Object getWorldSettings(final org.bukkit.World world){
		return ((CraftWorld) world).getHandle().chunkProviderServer;
	}
	
	/**
	 * Stores desired both in World's chunkProvider field, via reflection, and in the public
	 * chunkProviderServer field, so the two references agree. desired must be a
	 * ChunkProviderServer.
	 */
	@Override
	public void setWorldHandle(final org.bukkit.World world, final Object desired){
		final Field chunkProviderField = ReflectionUtil.getField(World.class, "chunkProvider");
		
		try{
			chunkProviderField.set(((CraftWorld) world).getHandle(), desired);
			((CraftWorld) world).getHandle().chunkProviderServer = (ChunkProviderServer) desired;
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a ChunkProviderServer for the world with two null constructor arguments, whose
	 * overrides load and generate nothing. Chunk lookups and loads return null, mob lists and map
	 * features are null, the generator-taking getChunkAt is empty and unloadChunks just returns
	 * true.
	 */
	@Override
	public Object getWorldHandle(final org.bukkit.World world){
		return new ChunkProviderServer(((CraftWorld) world).getHandle(), null, null){
			
			@Override
			public boolean unloadChunks(){
				return true;
			}
			
			@Override
			public Chunk originalGetChunkAt(final int x, final int z){
				return null;
			}
			
			@Override
			public Chunk loadChunk(final int x, final int z){
				return null;
			}
			
			@Override
			public void getChunkAt(final IChunkProvider ichunkprovider, final int i, final int j){}
			
			@Override
			public List<?> getMobsFor(final EnumCreatureType enumcreaturetype, final int i, final int j, final int k){
				return null;
			}
			
			@Override
			public ChunkPosition findNearestMapFeature(final World world, final String s, final int i, final int j, final int k){
				return null;
			}
			
			@Override
			public Chunk getChunkAt(int i, int j, Runnable runnable){
				return null;
			}
		};
	}
	
	@Override
	public void killEntity(final Entity entity){
		((CraftWorld) entity.getWorld()).getHandle().removeEntity(((CraftEntity) entity).getHandle());
	}

	/**
	 * Creates the entity from type.getName() and loads flag into it before adding it to the world,
	 * so its stored state is in place before the world holds it.
	 */
	@Override
	public Entity spawnEntity(final org.bukkit.World world, final EntityType type, final CompoundFlag flag){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final net.minecraft.server.v1_7_R4.Entity nmsEntity = EntityTypes.createEntityByName(type.getName(), nmsWorld);
	    
	    writeEntityFlags(nmsEntity, flag);
	    nmsWorld.addEntity(nmsEntity);
	    
	    return nmsEntity.getBukkitEntity();
	}
	
	/**
	 * Returns the client's locale string, as reported through Player.spigot().
	 */
	@Override
	public String getPlayerTeam(final Player p){
		return p.spigot().getLocale();
	}
	
	/**
	 * Stores a PathfinderGoalSit whose a always returns true in the field looked up by name on
	 * EntityTameableAnimal. The handle must be an EntityTameableAnimal, and a failed lookup or set
	 * is printed and ignored.
	 */
	@Override
	public void hideEntity(final Entity e){
		final EntityTameableAnimal entity = (EntityTameableAnimal) ((Object) ((CraftEntity) e).getHandle());
		final PathfinderGoalSit sit = new PathfinderGoalSit(entity){
			
			@Override
			public boolean a(){
				return true;
			}
		};
		
		try{
			final Field field = ReflectionUtil.getField(EntityTameableAnimal.class, "bp");
			
			field.set(entity, sit);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	/**
	 * Uses the profile's first property, whatever its key, and stores its value and signature as
	 * bytes in the platform default charset; a profile without properties gives two empty arrays.
	 */
	@Override
	public SkinData loadPlayerData(final File skinDir, final Player p){
		final GameProfile profile = ((CraftPlayer) p).getHandle().getProfile();
		
		if(profile.getProperties().size() == 0)
			return new SkinData(skinDir, profile.getId(), new byte[0], new byte[0]);
		
		final Property prop = profile.getProperties().values().iterator().next();	
		final SkinData skinData = new SkinData(skinDir, profile.getId(), prop.getValue().getBytes(), prop.getSignature().getBytes());
		
		return skinData;
	}
	
	@Override
	public void setEntityMetadata(final Entity entity, final int index, final Object value){
		((CraftEntity) entity).getHandle().getDataWatcher().a(index, value);
	}
	
	/**
	 * Reads PlayerChunkMap's private map d by reflection and looks the chunk up by a packed key.
	 * null means the chunk has no entry or some step failed. Otherwise the keys of the players map
	 * are copied first, so the conversion loop works on a snapshot.
	 */
	@Nullable
	@Override
	public List<Player> getPlayersInChunk(final org.bukkit.World world, final int chunkX, final int chunkZ){
		try{
			final PlayerChunkMap manager = ((CraftWorld) world).getHandle().getPlayerChunkMap();
			final LongHashMap chunkMappings = (LongHashMap) ReflectionUtil.getField(PlayerChunkMap.class, "d").get(manager);
			// Both coordinates are shifted by Integer.MAX_VALUE into the non-negative range; x
			// fills the low 32 bits and z the high ones. Chunk 0, 0 gives 2147483647 in each half,
			// and a coordinate of -1 gives 2147483646 in its half.
			final Object chunkMap = chunkMappings.getEntry((long) chunkX + Integer.MAX_VALUE | (long) chunkZ + Integer.MAX_VALUE << 32);
			
			if(chunkMap == null)
				return null;
			
			final Field field = ReflectionUtil.getField(chunkMap.getClass(), "players");
			final HashMap<?, ?> playerMap = (HashMap<?, ?>) field.get(chunkMap);
			
			final List<Player> players = new ArrayList<>(playerMap.size());
			
			for(final Object player:new ArrayList<Object>(playerMap.keySet()))
				players.add(((EntityPlayer) player).getBukkitEntity());
			
			return players;
		}catch(final Exception ex){
			ex.printStackTrace();

			return null;
		}
	}
	
	/**
	 * Snapshots every attribute instance of the player with its name, base value and modifiers.
	 */
	@Override
	public List<AttributeData> getHotbarFlags(final Player player){
		final Collection<AttributeInstance> collection = ((CraftPlayer) player).getHandle().getAttributeMap().a();
		final List<AttributeData> list = new ArrayList<>(collection.size());
		
		for(final AttributeInstance ins:collection){
			final String name = ins.getAttribute().getName();
			final double baseValue = ins.b();
			
			final Collection<AttributeModifier> modCollection = ins.c();
			final List<Modifier> modList = new ArrayList<>(modCollection.size());
			
			for(final AttributeModifier mod:modCollection){
				final UUID id = mod.a();
				final String name2 = mod.b();
				final double amount = mod.d();
				final int operationInt = mod.c();
				
				// The modifier's integer operation is used as an index into
				// Modifier.Operation.values(), so 0 maps to the first constant and a value past
				// the last constant throws.
				modList.add(new Modifier(id, name2, amount, Modifier.Operation.values()[operationInt]));
			}
			
			list.add(new AttributeData(name, baseValue, modList));
		}
		
		return list;
	}
	
	/**
	 * Applies snapshots such as those from getHotbarFlags. Names the attribute map does not know
	 * are skipped, the base value is set, every current modifier is removed and the stored ones
	 * are added back. Clearing first means the result matches the snapshot instead of merging with
	 * it; each operation is written back as its ordinal.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setHotbarFlags(final Player p, final List<AttributeData> list){
		final AttributeMapBase manager = ((CraftPlayer) p).getHandle().getAttributeMap();
		
		for(final AttributeData data:list){
			final AttributeInstance ins = manager.a(data.getName());
			
			if(ins == null)
				continue; // strange, invalid data
			
			ins.setValue(data.getBaseValue());
			
			// clear modifiers
			for(final AttributeModifier modifier:(Collection<AttributeModifier>) ins.c())
				ins.b(modifier);
			
			// add new modifiers
			for(final AttributeData.Modifier modifier:data.getModifiers()){
				final AttributeModifier nmsModifier = new AttributeModifier(modifier.getId(), modifier.getName(), modifier.getAmount(), modifier.getOperation().ordinal());
				
				ins.a(nmsModifier);
			}
		}
	}
	
	/**
	 * Saves an NMS copy of the item into a fresh compound and converts it; createItemFromFlag
	 * turns such a flag back into an item through createStack.
	 */
	@Override
	public CompoundFlag getItemFlag(final ItemStack item){
		return (CompoundFlag) toValue(CraftItemStack.asNMSCopy(item).save(new NBTTagCompound()));
	}
	
	@Override
	public ItemStack createItemFromFlag(final CompoundFlag flag){
		return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_7_R4.ItemStack.createStack((NBTTagCompound) toNBT(flag)));
	}
	
	/**
	 * The abilities are written under an "abilities" key of a fresh compound, and only that inner
	 * compound is returned. setPlayerFlag wraps a flag under the same key before reading it back
	 * in.
	 */
	@Override
	public CompoundFlag getPlayerFlag(final Player p){
		final EntityPlayer handle = ((CraftPlayer) p).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();
		
		handle.abilities.a(nbt);
		
		return ((CompoundFlag) toValue(nbt)).get("abilities").cast(CompoundFlag.class);
	}
	
	/**
	 * The flag is wrapped under "abilities" so the abilities reader finds it, and updateAbilities
	 * follows the load so the player is brought up to date.
	 */
	@Override
	public void setPlayerFlag(final Player p, final CompoundFlag flag){	
		final EntityPlayer handle = ((CraftPlayer) p).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();
		
		nbt.set("abilities", toNBT(flag));
		
		handle.abilities.b(nbt);
		handle.updateAbilities();
	}
	
	/**
	 * Finds the world's folder through the provider's loader, taken from private field f and then
	 * field e by reflection. Every file in its region subfolder is dropped from the region cache
	 * via closeRegionFile. A world without a region folder is left alone, and no chunk or entity
	 * is touched.
	 */
	@Override
	public void cleanWorld(final org.bukkit.World world){
		try{
			final ChunkProviderServer provider = ((CraftWorld) world).getHandle().chunkProviderServer;
			
			final Field chunkLoaderField = ReflectionUtil.getField(ChunkProviderServer.class, "f");
			final IChunkLoader iloader = (IChunkLoader) chunkLoaderField.get(provider);
			
			final Field folderField = ReflectionUtil.getField(iloader.getClass(), "e");
			final File folder = (File) folderField.get(iloader);
			
			final File regionFolder = new File(folder, "region");
			
			if(!regionFolder.exists())
				return;
			
			for(final File file:regionFolder.listFiles())
				closeRegionFile(file);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public String getPlayerDisplayName(Player p){
		return ((CraftPlayer) p).getHandle().combatTracker.b().c();
	}
	
	/**
	 * Removes the player from the world's PlayerChunkMap and immediately adds them again; removal
	 * comes first, so the player is registered afresh.
	 */
	@Override
	public void refreshInventory(Player p){
		final PlayerChunkMap manager = ((CraftPlayer) p).getHandle().r().getPlayerChunkMap();
		final EntityPlayer handle = ((CraftPlayer) p).getHandle();
		
		manager.removePlayer(handle);
		manager.addPlayer(handle);
	}
	
	/**
	 * Gets the chunk at x, z from the world, which are chunk and not block coordinates, and runs
	 * initLighting on it.
	 */
	@Override
	public void loadChunkArea(final org.bukkit.World worldObj, final int x, final int z){
		final WorldServer w = ((CraftWorld) worldObj).getHandle();
		
		w.getChunkAt(x, z).initLighting();
	}
	
	/**
	 * Resends chunks within the world's view distance around the player, but only those whose
	 * PlayerChunkMap entry lists this player; chunks without an entry are skipped. A view distance
	 * of 10 checks 21 by 21 = 441 chunks. Each packet is built with the player's protocol version,
	 * and any exception ends the scan after being printed.
	 */
	@Override
	public void clearPlayerEffects(final Player p) {
	    WorldServer w = ((CraftWorld) p.getWorld()).getHandle();
	    EntityPlayer ep = ((CraftPlayer) p).getHandle();
	    int radius = w.spigotConfig.viewDistance;
	    PlayerChunkMap map = w.getPlayerChunkMap();
	    int x = p.getLocation().getBlockX() >> 4;
	    int z = p.getLocation().getBlockZ() >> 4;

	    try {
			for(int dx = -radius; dx <= radius; dx++)
				for(int dz = -radius; dz <= radius; dz++){
			        int chunkX = dx + x;
			        int chunkZ = dz + z;
					LongHashMap chunkMappings = (LongHashMap) ReflectionUtil.getField(PlayerChunkMap.class, "d").get(map);
					// Uses the same packed key as getPlayersInChunk.
					Object chunkMap = chunkMappings.getEntry((long) chunkX + Integer.MAX_VALUE | (long) chunkZ + Integer.MAX_VALUE << 32);
					
					if(chunkMap == null)
						continue;
					
					Field field = ReflectionUtil.getField(chunkMap.getClass(), "players");
					HashMap<?, ?> playerMap = (HashMap<?, ?>) field.get(chunkMap);
	
			        if (!playerMap.containsKey(ep))
			            continue;
			        
					ep.playerConnection.sendPacket(new PacketPlayOutMapChunk(w.getChunkAt(chunkX, chunkZ), true, 0, ep.playerConnection.networkManager.getVersion()));
				}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Affects only an ender-chest tile entity at the position, through its a; other tile entities
	 * and empty blocks are ignored.
	 */
	@Override
	public void setBlockRegion(final org.bukkit.World world, final int x, final int y, final int z){
		final TileEntity entity = ((CraftWorld) world).getHandle().getTileEntity(x, y, z);
		
		if(entity == null)
			return;
		
		if(entity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) entity).a();
	}
	
	/**
	 * Counterpart of setBlockRegion that calls the ender chest's b; other tile entities and empty
	 * blocks are ignored.
	 */
	@Override
	public void clearBlockRegion(final org.bukkit.World world, final int x, final int y, final int z){
		final TileEntity entity = ((CraftWorld) world).getHandle().getTileEntity(x, y, z);
		
		if(entity == null)
			return;
		
		if(entity instanceof TileEntityEnderChest)
			((TileEntityEnderChest) entity).b();
	}
	
	@Deprecated
	@Override
	public void releaseHandle(Object handle){
	}
	
	/**
	 * Stores the converted flag in a compound kept in the ItemMeta's unhandled tag map under
	 * getTagKey(), creating that compound on first use. Other entries of the map stay as they are,
	 * and failures are printed, not thrown.
	 */
	@Override
	public void setMetaValue(final ItemMeta meta, final String key, final Value<?> flag){
		try{
			final Map<String, NBTBase> nbtMap = getNbtMap(meta);
			
			((NBTTagCompound) nbtMap.computeIfAbsent(getTagKey(), k -> new NBTTagCompound())).set(key, toNBT(flag));
		}catch(final Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the compound under getTagKey() is missing, when the key inside it is
	 * missing, or when anything fails.
	 */
	@Override
	public Value<?> getMetaValue(final ItemMeta meta, final String key){
		try{
			final Map<String, NBTBase> nbtMap = getNbtMap(meta);
			final NBTTagCompound tag = (NBTTagCompound) nbtMap.get(getTagKey());
			
			if(tag == null)
				return null;
			
			final NBTBase base = tag.get(key);
			
			if(base == null)
				return null;
			
			return toValue(base);
		}catch(final Exception ex){
			ex.printStackTrace();
		}
		
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getNbtMap(final ItemMeta meta) throws Exception{
		return (Map<String, NBTBase>) NMSClass.unhandledTagsField.get(meta);
	}
	
	/**
	 * Calls receive on the entity's handle with the target's handle and damage; the entity's
	 * handle must be an EntityLiving.
	 */
	@Override
	public void setLeashTarget(final Entity entity, final Entity target, final int damage){
		((EntityLiving) ((Object) ((CraftEntity) entity).getHandle())).receive(((CraftEntity) target).getHandle(), damage);
	}
	
	/**
	 * Returns true when the section at sectionIndex is missing or its isEmpty reports true; the
	 * index must lie within the chunk's section array.
	 */
	@Override
	public boolean isProtectedBlock(final org.bukkit.World world, final int chunkX, final int chunkZ, final int sectionIndex){
		final ChunkSection section = ((CraftWorld) world).getHandle().getChunkAt(chunkX, chunkZ).getSections()[sectionIndex];
		
		return section != null ? section.isEmpty() : true;
	}

	/**
	 * Parses tag as Mojangson and replaces the copy's whole tag with it, so any existing tag data
	 * is dropped; the text must describe a compound, or the cast fails.
	 */
	@Override
	public ItemStack setItemTag(final ItemStack item, final String tag){
		final net.minecraft.server.v1_7_R4.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		
		nmsItem.setTag((NBTTagCompound) MojangsonParser.parse(tag));
		
		return CraftItemStack.asCraftMirror(nmsItem);
	}
	
	/**
	 * Returns the tag's string form, or null when there is no NMS copy or it has no tag.
	 */
	@Override
	public String getItemTag(final ItemStack item){
		final net.minecraft.server.v1_7_R4.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		
		return nmsItem == null ? null : nmsItem.getTag() == null ? null : nmsItem.getTag().toString();
	}
	
	/**
	 * The entity must be a fireball. The factor of 10 cancels in the division, so only the
	 * direction counts: (3, 0, 4) has length 50 and gives dir (0.06, 0, 0.08). A zero vector
	 * divides zero by zero, which leaves NaN components.
	 */
	@Override
	public void pushEntity(final Entity entity, final Vector vec){
		final EntityFireball fireball = ((CraftFireball) entity).getHandle();
		
		// normalize the direction and scale it to 0.1
		double d0 = vec.getX() * 10.0D;
		double d1 = vec.getY() * 10.0D;
		double d2 = vec.getZ() * 10.0D;
		double d3 = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);
		
		fireball.dirX = d0 / d3 * 0.1D;
	    fireball.dirY = d1 / d3 * 0.1D;
	    fireball.dirZ = d2 / d3 * 0.1D;
	}
	
	/**
	 * Returns the value and signature of the first "textures" property on the player's profile, or
	 * null when there is none.
	 */
	@Nullable
	@Override
	public String[] getPlayerSignLines(final Player p){
		final Optional<Property> opt = ((CraftPlayer) p).getHandle().getProfile().getProperties().get("textures").stream().findFirst();
		
		if(!opt.isPresent())
			return null;
		
		return new String[]{ opt.get().getValue(), opt.get().getSignature() };
	}
}
