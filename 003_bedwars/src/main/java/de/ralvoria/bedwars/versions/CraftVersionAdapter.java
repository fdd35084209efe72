/*
 * Implements the plugin's version adapter for a server built on the v1_7_R3 CraftBukkit and NMS
 * classes. Nearly every method casts the Bukkit object it is given to its Craft wrapper, takes the
 * NMS handle, and then makes direct NMS calls, sends packets or reaches into fields by reflection.
 * Much of the code converts between NMS NBT tags and the plugin's flag values: readFlagValue and
 * writeFlagValue recurse through lists and compounds, and the entity, tile entity, item,
 * player-ability and item-meta accessors all go through them. Reflection failures are printed, not
 * rethrown. Where a method's name asks for something this adapter does not do, it sends plain chat
 * messages, returns null or has an empty body.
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
import java.util.UUID;

import net.minecraft.server.v1_7_R3.AttributeInstance;
import net.minecraft.server.v1_7_R3.AttributeMapBase;
import net.minecraft.server.v1_7_R3.AttributeModifier;
import net.minecraft.server.v1_7_R3.Block;
import net.minecraft.server.v1_7_R3.Blocks;
import net.minecraft.server.v1_7_R3.ChatSerializer;
import net.minecraft.server.v1_7_R3.Chunk;
import net.minecraft.server.v1_7_R3.ChunkPosition;
import net.minecraft.server.v1_7_R3.ChunkProviderServer;
import net.minecraft.server.v1_7_R3.ChunkSection;
import net.minecraft.server.v1_7_R3.ContainerAnvil;
import net.minecraft.server.v1_7_R3.ContainerMerchant;
import net.minecraft.server.v1_7_R3.DamageSource;
import net.minecraft.server.v1_7_R3.DedicatedServer;
import net.minecraft.server.v1_7_R3.EntityFireball;
import net.minecraft.server.v1_7_R3.EntityHuman;
import net.minecraft.server.v1_7_R3.EntityInsentient;
import net.minecraft.server.v1_7_R3.EntityLiving;
import net.minecraft.server.v1_7_R3.EntityPlayer;
import net.minecraft.server.v1_7_R3.EntityTameableAnimal;
import net.minecraft.server.v1_7_R3.EntityTypes;
import net.minecraft.server.v1_7_R3.EnumClientCommand;
import net.minecraft.server.v1_7_R3.EnumCreatureType;
import net.minecraft.server.v1_7_R3.GenericAttributes;
import net.minecraft.server.v1_7_R3.IChatBaseComponent;
import net.minecraft.server.v1_7_R3.IChunkLoader;
import net.minecraft.server.v1_7_R3.IChunkProvider;
import net.minecraft.server.v1_7_R3.IMerchant;
import net.minecraft.server.v1_7_R3.InventoryMerchant;
import net.minecraft.server.v1_7_R3.LongHashMap;
import net.minecraft.server.v1_7_R3.MerchantRecipe;
import net.minecraft.server.v1_7_R3.MerchantRecipeList;
import net.minecraft.server.v1_7_R3.MinecraftServer;
import net.minecraft.server.v1_7_R3.MojangsonParser;
import net.minecraft.server.v1_7_R3.NBTBase;
import net.minecraft.server.v1_7_R3.NBTTagByte;
import net.minecraft.server.v1_7_R3.NBTTagByteArray;
import net.minecraft.server.v1_7_R3.NBTTagCompound;
import net.minecraft.server.v1_7_R3.NBTTagDouble;
import net.minecraft.server.v1_7_R3.NBTTagFloat;
import net.minecraft.server.v1_7_R3.NBTTagInt;
import net.minecraft.server.v1_7_R3.NBTTagIntArray;
import net.minecraft.server.v1_7_R3.NBTTagList;
import net.minecraft.server.v1_7_R3.NBTTagLong;
import net.minecraft.server.v1_7_R3.NBTTagShort;
import net.minecraft.server.v1_7_R3.NBTTagString;
import net.minecraft.server.v1_7_R3.Packet;
import net.minecraft.server.v1_7_R3.PacketPlayInClientCommand;
import net.minecraft.server.v1_7_R3.PacketPlayOutChat;
import net.minecraft.server.v1_7_R3.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_7_R3.PacketPlayOutMapChunk;
import net.minecraft.server.v1_7_R3.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_7_R3.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_7_R3.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_7_R3.PathEntity;
import net.minecraft.server.v1_7_R3.PathfinderGoalSelector;
import net.minecraft.server.v1_7_R3.PathfinderGoalSit;
import net.minecraft.server.v1_7_R3.PlayerChunkMap;
import net.minecraft.server.v1_7_R3.RegionFile;
import net.minecraft.server.v1_7_R3.RegionFileCache;
import net.minecraft.server.v1_7_R3.TileEntity;
import net.minecraft.server.v1_7_R3.TileEntityEnderChest;
import net.minecraft.server.v1_7_R3.World;
import net.minecraft.server.v1_7_R3.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Skull;
import org.bukkit.craftbukkit.v1_7_R3.CraftChunk;
import org.bukkit.craftbukkit.v1_7_R3.CraftServer;
import org.bukkit.craftbukkit.v1_7_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_7_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_7_R3.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_7_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_7_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

public class CraftVersionAdapter extends NmsAdapter3 {

	/**
	 * chatPosition is ignored, so the message always goes out through Bukkit's normal sendMessage
	 * path.
	 */
	public void sendChatMessage(String message, Player player, int chatPosition) {
        player.sendMessage(message);
    }

	@Override
    public void resetPlayer(Player player) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

        // An inbound PacketPlayInClientCommand is built and handed to the server-side connection's
        // a method, not sent to the client.
        nmsPlayer.playerConnection.a(new PacketPlayInClientCommand(EnumClientCommand.PERFORM_RESPAWN));
    }

	/**
	 * Casts the handle to EntityInsentient, so an entity whose handle is not one throws
	 * ClassCastException. The int is widened to double for setValue on the GenericAttributes.b
	 * instance.
	 */
	@Override
	public void setEntityInt(Entity entity, int amount) {
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.b).setValue(amount);
	}

	/**
	 * Same cast rule as setEntityInt, but writes the double unchanged to the GenericAttributes.d
	 * instance.
	 */
	@Override
	public void setEntityDouble(Entity entity, double damage) {
		((EntityInsentient) ((CraftEntity) entity).getHandle()).getAttributeInstance(GenericAttributes.d).setValue(damage);
	}

	@Override
	public void teleportEntity(Entity entity, Location loc) {
		// Requires an EntityInsentient handle. The navigation object is fetched again for each
		// call, not cached.
		EntityInsentient nmsEntity = ((EntityInsentient) ((CraftEntity) entity).getHandle());

		// A null location passes a null path to a(PathEntity, 1). Otherwise a path to the exact
		// coordinates is computed and handed over, with a(2) called both before and after.
		if (loc == null)
		    nmsEntity.getNavigation().a(null, 1);
		else {
            nmsEntity.getNavigation().a(2);

            final PathEntity path = nmsEntity.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());

            nmsEntity.getNavigation().a(path, 1);
            nmsEntity.getNavigation().a(2);
        }
	}

	@Override
	public ItemStack setUnbreakable(ItemStack bukkitStack, boolean unbreakable) {
		// Works on the NMS stack from asNMSCopy and returns asCraftMirror of that stack, not the
		// bukkitStack argument.
		net.minecraft.server.v1_7_R3.ItemStack stack = CraftItemStack.asNMSCopy(bukkitStack);
		NBTTagCompound nbtTagCompound = null;

		if (!stack.hasTag()) {
			nbtTagCompound = new NBTTagCompound();
			stack.setTag(nbtTagCompound);
		}

		if (nbtTagCompound == null)
			nbtTagCompound = stack.getTag();

		// The new list is empty, so enabling stores an empty "ench" list. Disabling removes the
		// key only when it is present.
		NBTTagList nbtTagList = new NBTTagList();

		if (unbreakable) {
			nbtTagCompound.set("ench", nbtTagList);
		} else {
			if(nbtTagCompound.hasKey("ench")) nbtTagCompound.remove("ench");
		}
		stack.setTag(nbtTagCompound);

		return CraftItemStack.asCraftMirror(stack);
	}

	@Override
	public ItemStack removeAttributes(ItemStack stack) {
	    // Null and BOOK_AND_QUILL stacks come back unchanged, so their existing tags are left as
	    // they are.
	    if (stack == null)
	        return stack;

	    if (stack.getType() == Material.BOOK_AND_QUILL)
	        return stack;

		// Clones before converting, so the caller's stack is not modified.
		stack = stack.clone();
		NBTTagCompound tag = null;
		net.minecraft.server.v1_7_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);

		if (!nmsStack.hasTag()) {
			tag = new NBTTagCompound();
			nmsStack.setTag(tag);
		} else {
			tag = nmsStack.getTag();
		}

		// Setting an empty AttributeModifiers list replaces any modifiers the item already had.
		NBTTagList attrList = new NBTTagList();
		tag.set("AttributeModifiers", attrList);
		nmsStack.setTag(tag);
		return CraftItemStack.asCraftMirror(nmsStack);
	}

	@Override
	public ItemStack setSpawnEggType(ItemStack stack, EntityType type) {
		// Mutates and returns the same stack, storing the entity type id in the durability.
		stack.setDurability(type.getTypeId());
		return stack;
	}

	@Override
	public EntityType getSpawnEggType(ItemStack bukkitStack) {
		// Reverses setSpawnEggType. Bukkit's fromId returns null for a durability that matches no
		// type.
		return EntityType.fromId(bukkitStack.getDurability());
	}

	@Override
	public void sendTime(Player player, long time) {
		// Passes the player's own time from getPlayerTime as the first argument and the given time
		// as the second.
		PacketPlayOutUpdateTime timePacket = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(timePacket);
	}

	@Override
	public void playSound(Player player, int id, float value) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(id, value));
	}

	@Override
    @Deprecated
	public void sendTeamMessage(List<Player> team, List<Player> target, ChatColor teamColor) {
		// not available
	}

	@Override
    @Deprecated
	public void sendColoredMessage(List<Player> target, ChatColor teamColor) {
		// not available
	}

	@Override
	public void playSoundFor(Entity zombie, Player player, float damage) {
		((CraftEntity) zombie).getHandle().damageEntity(DamageSource.playerAttack(((CraftPlayer) player).getHandle()), damage);
	}

	@Override
	public void setEntityFloat(Entity entity, float amount) {
		((CraftEntity) entity).getHandle().damageEntity(DamageSource.STUCK, amount);
	}

	@Override
	public List<Player> getOnlinePlayers() {
		// Arrays.asList gives a fixed-size view of the server's array, so callers that add or
		// remove elements get UnsupportedOperationException.
		return Arrays.asList(((CraftServer) Bukkit.getServer()).getOnlinePlayers());
	}

	@Override
	public void setBlockAt(Location loc, Material material, byte data) {
		// Writes straight into the chunk section, without world block-update calls.
		World nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
		int x = loc.getBlockX();
		int y = loc.getBlockY();
		int z = loc.getBlockZ();

		// Shifting right by 4 turns block coordinates into chunk coordinates. For example, x = -3
		// gives chunk -1 and x = 37 gives chunk 2.
		Chunk chunk = nmsWorld.getChunkAt(x >> 4, z >> 4);
		@SuppressWarnings("deprecation")
		Block nmsBlock = Block.e(material.getId());

		// y >> 4 picks the 16-block-high slot in the array returned by i(). For example, y = 70
		// selects slot 4.
		ChunkSection chunkSection = chunk.i()[y >> 4];

		if (chunkSection == null) {
			// A missing slot is filled with a new ChunkSection whose base height is y >> 4 << 4,
			// so y = 70 gives 64. The light flag is the negation of worldProvider.g.
			chunk.i()[y >> 4] = new ChunkSection(y >> 4 << 4, !nmsWorld.worldProvider.g);
			chunkSection = chunk.i()[y >> 4];
		}

		// X, Y and Z are masked to the 0-15 position inside the chunk and its section.
		chunkSection.setTypeId(loc.getBlockX() & 0xf, loc.getBlockY() & 0xf, loc.getBlockZ() & 0xf, nmsBlock);
		// The masked coordinate for x = -3 is -3 & 15 = 13, which matches chunk -1 from the shift
		// above.
		chunkSection.setData(loc.getBlockX() & 0xf, loc.getBlockY() & 0xf, loc.getBlockZ() & 0xf, data);
		// Drops any tile entity stored at this position so it does not stay attached to the
		// replaced block.
		chunk.tileEntities.remove(new ChunkPosition(x, y, z));
	}

	@Override
    public void sendChunkTo(org.bukkit.Chunk _chunk, Player... players) {
	    final Chunk chunk = ((CraftChunk) _chunk).getHandle();
	    // A single packet object is built once and sent to every listed player. An empty varargs
	    // array sends nothing.
	    final PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(chunk, true, 65535);

	    for (Player player : players)
	        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void setLevel(Player player, int level) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(3, level));
	}

	@Override
    public void showPlayersWithin(Player player, List<Player> viewers, int gamemode) {
	    final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		// Uses the player's listName as the packet's name and passes gamemode through unchanged as
		// its third argument.
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(nmsPlayer.listName, true, gamemode);

		for (Player viewer : viewers)
            ((CraftPlayer) viewer).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
    public void applyFlagTo(VillagerMerchant villagerMerchant, Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final MerchantRecipeList recipeList = new MerchantRecipeList();
		// A LinkedHashMap keeps the offers in getOffers order when keySet feeds the recipe list.
		// It also maps each recipe back to its Trade for the callbacks below.
		final Map<MerchantRecipe, Trade> recipeTrades = new LinkedHashMap<>();

		for (Trade trade : villagerMerchant.getOffers()) {
		    final ItemStack[] ingredients = trade.getIngredients();
		    // Reads ingredients[0] and ingredients[1], so every trade must supply an array of at
		    // least two entries.
		    final MerchantRecipe recipe = new MerchantRecipe(
		    		CraftItemStack.asNMSCopy(ingredients[0]),
		    		CraftItemStack.asNMSCopy(ingredients[1]),
		    		CraftItemStack.asNMSCopy(trade.getResult()));

		    recipeTrades.put(recipe, trade);
		}

		recipeList.addAll(recipeTrades.keySet());

		// The anonymous IMerchant closes over nmsPlayer, recipeList and recipeTrades, so each
		// opened trade window has its own lookup table.
		nmsPlayer.openTrade(new IMerchant() {

            @Override
            public void a_(EntityHuman entityhuman) {}

            @Override
            public EntityHuman b() {
                return nmsPlayer;
            }

            @Override
            public MerchantRecipeList getOffers(EntityHuman entityhuman) {
                return recipeList;
            }

            // Finds the Trade by the recipe the merchant inventory currently holds. Nothing runs
            // when no trade matches or the trade has no buy listener.
            @Override
            public void a(MerchantRecipe merchantrecipe) {
                final InventoryMerchant inv = getMerchantInventory();
                final Trade trade = recipeTrades.get(inv.getRecipe());

                if (trade != null && trade.getBuyListener() != null)
                    trade.getBuyListener().run();
            }

            // The recipe shows trade.getResult(), but the filled result slot is swapped for
            // trade.getActualResult(), so the item handed over can differ from the one displayed.
            @Override
            public void a_(net.minecraft.server.v1_7_R3.ItemStack itemstack) {
                final InventoryMerchant inv = getMerchantInventory();

                if (inv.getItem(2) != null) { // slot 2 is the result slot
                    final Trade trade = recipeTrades.get(inv.getRecipe());

                    if (trade != null)
                        inv.setItem(2, CraftItemStack.asNMSCopy(trade.getActualResult()));
                }
            }

            // Casts activeContainer to ContainerMerchant, so it is only valid while this trade
            // window is the player's open container.
            private InventoryMerchant getMerchantInventory() {
                return ((ContainerMerchant) nmsPlayer.activeContainer).getMerchantInventory();
            }
        }, villagerMerchant.getTitle());
	}

	@Override
    public Inventory createAnvilInventory(AnvilGUI anvil, Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // The container is built with the player's own inventory and world, and a is overridden to
        // always return true.
        final ContainerAnvil container = new ContainerAnvil(nmsPlayer.inventory, nmsPlayer.world, 0, 0, 0, nmsPlayer) {
            @Override
            public boolean a(EntityHuman entityhuman) {
                return true;
            }
        };
        final Inventory inv = container.getBukkitView().getTopInventory();

        // Slot 0 of the top inventory holds paper named with the anvil's default message.
        inv.setItem(0, ItemUtil.withDisplayName(new ItemStack(Material.PAPER), anvil.getDefaultMessage()));

        // The same counter value goes into the open-window packet and into container.windowId, so
        // the client and the server refer to the same window.
        final int c = nmsPlayer.nextContainerCounter();
        final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(
        		c,
        		8, // anvil
                Blocks.ANVIL.a() + ".name",
                3, // slots
                true);

        // After the packet is sent, the container becomes the player's active container and the
        // player is added as its slot listener.
        nmsPlayer.playerConnection.sendPacket(packet);
        nmsPlayer.activeContainer = container;
        container.windowId = c;
        container.addSlotListener(nmsPlayer);

        return inv;
    }

	@Override
    public void sendTitle(String title, String sub, Player player, int fadeIn, int show, int fadeOut) {
        // Titles become two chat lines and the fade and show timings are ignored. sub must not be
        // null because equals is called on it, and an empty sub adds no second line.
        player.sendMessage(title);

        if (!sub.equals(""))
            player.sendMessage(sub);
    }

	@Override
    public String translateColor(String color) {
	    final DedicatedServer mcServer = (DedicatedServer) MinecraftServer.getServer();
	    final String property;

	    // Uses the argument as a key into the dedicated server's property manager, so the result
	    // is whatever that key holds there, not a color code.
	    property = mcServer.propertyManager.properties.getProperty(color);

	    return property;
    }

    @Override
    @Deprecated
    public void setEntityFlag(Entity entity, boolean enable) {}

    @Override
    @SuppressWarnings("resource")
    public void moveEntity(Entity entity, Location loc) {
    	// Non-player entities take the first branch. Only a change of world goes through
    	// teleportTo, and setLocation then always applies the exact coordinates and rotation.
    	if (!(entity instanceof CraftPlayer)) {
    		net.minecraft.server.v1_7_R3.Entity nmsEntity = ((CraftEntity) entity).getHandle();

    		if (!loc.getWorld().equals(entity.getWorld()))
    			nmsEntity.teleportTo(loc, false);

    		nmsEntity.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        } else {
        	EntityPlayer nmsEntity = ((CraftPlayer) entity).getHandle();

        	// Players in the same world are moved by the connection's teleport. Across worlds, the
        	// server's player list moves them to the target world's dimension at the given
        	// location.
        	if (entity.getWorld().equals(loc.getWorld()))
                nmsEntity.playerConnection.teleport(loc);
        	else {
        		CraftServer craftServer = (CraftServer) Bukkit.getServer();
        		WorldServer toServer = ((CraftWorld) loc.getWorld()).getHandle();

        		craftServer.getHandle().moveToWorld(nmsEntity, toServer.dimension, true, loc, true);
        	}
        }
    }

    @Override
    public void sendActionBar(Player player, String text) {
    	// Backslashes are escaped before quotes so that the backslashes added for quotes are not
    	// doubled. For example, a"b becomes {"text":"a\"b"}. The component is sent as a
    	// PacketPlayOutChat.
    	IChatBaseComponent icb = ChatSerializer.a("{\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        PacketPlayOutChat packet = new PacketPlayOutChat(icb);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
    }

    @Override
    public void sendPacket(Player player, Object packet) {
    	((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet) packet);
    }

	@Override
	public void hidePlayers(List<Player> shown, List<Player> viewers) {
		// One info packet is built per shown name and sent to every viewer with the false flag, so
		// 3 shown players and 4 viewers give 12 sends.
		final List<String> playerNames = new ArrayList<>();

		for (Player player : shown)
			playerNames.add(player.getName());

		for (String name : playerNames) {
			final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(name, false, 0);

			for (Player viewer : viewers)
				sendPacket(viewer, packet);
		}
	}

	@Override
	public void showPlayers(List<Player> shown, List<Player> viewers) {
		final List<String> playerNames = new ArrayList<>();

		for (Player player : shown)
			playerNames.add(player.getName());

		// Mirrors hidePlayers but builds each packet with the true flag.
		for (String name : playerNames) {
			final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(name, true, 0);

			for (Player viewer : viewers)
				sendPacket(viewer, packet);
		}
	}

	@Override
	public synchronized void refreshChunk(org.bukkit.Chunk _chunk) {
		// unload it
		int x = _chunk.getX();
		// The method is synchronized on the adapter instance, so two refreshChunk calls never run
		// together.
		int z = _chunk.getZ();
		WorldServer nmsWorld = ((CraftWorld) _chunk.getWorld()).getHandle();
		net.minecraft.server.v1_7_R3.Chunk chunk = nmsWorld.getChunkAt(x, z);

		// drop the cached region file
		File regionFolder = new File(_chunk.getWorld().getWorldFolder(), "region");
		// Shifting the chunk coordinates right by 5 gives the region file coordinates. For
		// example, chunk (40, -3) maps to r.1.-1.mca, because -3 >> 5 is -1.
		File regionFile = new File(regionFolder, "r." + (x >> 5) + "." + (z >> 5) + ".mca");

		// The region file is closed before the chunk's entities are removed and before the chunk
		// is taken out of the unload queue and the chunk map.
		closeRegionFile(regionFile);

		chunk.removeEntities();
		nmsWorld.chunkProviderServer.unloadQueue.remove(x, z);

		// Iterates over a copy of the entry set so that removing from the live chunks map does not
		// disturb the loop. Every entry whose value equals this chunk is dropped.
		for (Map.Entry<Long, net.minecraft.server.v1_7_R3.Chunk> en : new ArrayList<>(nmsWorld.chunkProviderServer.chunks.entrySet())) {
            if (nmsWorld.chunkProviderServer.chunks.get(en.getKey()).equals(chunk))
                nmsWorld.chunkProviderServer.chunks.remove(en.getKey());
        }
	}

	private static void closeRegionFile(File file) {
		// Takes this file's entry out of RegionFileCache.a and calls c() on it only when one was
		// present. An IOException from c() is printed, not rethrown.
		RegionFile cachedRegion = (RegionFile) RegionFileCache.a.remove(file);

		if (cachedRegion != null) {
			try {
				cachedRegion.c();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
    @Deprecated
	public void setSkullOwner(Skull skull, String owner) {
		// can't set owner
	}

	@Override
	@Deprecated
	@Nullable
	public String getSkullOwner(Skull skull) {
		return null; // not available
    }

	@Override
    @Deprecated
	public void setSkullMetaOwner(SkullMeta skullMeta, String owner) {
		// can't set owner
	}

	@Override
	@Deprecated
	@Nullable
	public String getSkullMetaOwner(SkullMeta skullMeta) {
		return null; // not available
	}

	@Override
	public void applyWorldRules(org.bukkit.World w) {
		WorldServer world = ((CraftWorld) w).getHandle();

		// Entities are removed from every loaded chunk before the chunk map is cleared, and the
		// unload queue is then cleared as well. Each step holds the lock of the collection it
		// touches.
		synchronized (world.chunkProviderServer.chunks) {
			for (net.minecraft.server.v1_7_R3.Chunk chunk : world.chunkProviderServer.chunks.values())
				chunk.removeEntities();
		}
		synchronized (world.chunkProviderServer.chunks) {
			world.chunkProviderServer.chunks.clear();
		}
		synchronized (world.chunkProviderServer.unloadQueue) {
			world.chunkProviderServer.unloadQueue.clear();
		}
	}

	@Override
	public void setWorldFlag(org.bukkit.World w, boolean shouldBeStatic) {
		WorldServer world = ((CraftWorld) w).getHandle();

		try {
			// getField finds public fields only, including inherited ones. When no public isStatic
			// field exists, the error is printed and the world is left unchanged.
			Field field = ((Object) world).getClass().getField("isStatic");
			ReflectionUtil.setFieldValue(field, world, shouldBeStatic);
		} catch (NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setWorldRule(org.bukkit.World w, boolean captureBlockSnapshots) {
		WorldServer world = ((CraftWorld) w).getHandle();

		try {
			// Same reflective pattern as setWorldFlag, applied to the public captureBlockStates
			// field.
			Field field = ((Object) world).getClass().getField("captureBlockStates");
			ReflectionUtil.setFieldValue(field, world, captureBlockSnapshots);
		} catch (NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
    @Deprecated
	public boolean isModernVersion() {
	    return false;
	}

	@Override
    public CompoundFlag getEntityFlag(Entity entity) {
		// The handle's e method fills a fresh compound. The cast is valid because readFlagValue
		// returns a CompoundFlag for a compound tag.
		final NBTTagCompound compound = new NBTTagCompound();
		((CraftEntity) entity).getHandle().e(compound);

		return (CompoundFlag) readFlagValue(compound);
    }

	@Override
    public void setEntityFlagValue(Entity entity, CompoundFlag flags) {
        applyEntityFlags(((CraftEntity) entity).getHandle(), flags);
    }

	private void applyEntityFlags(net.minecraft.server.v1_7_R3.Entity entity, CompoundFlag flags) {
		// The flags are turned back into an NBTTagCompound and passed to the handle's f method.
		final NBTTagCompound compound = (NBTTagCompound) writeFlagValue((Value<?>) flags);

		entity.f(compound);
	}

	private Value<?> readFlagValue(NBTBase base) {
		// The switch dispatches on the NBT type id. Any id not listed, such as 0, returns null,
		// and the list and compound cases skip null children instead of storing them.
		switch (base.getTypeId()) {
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

			case 7: // byte[]
				return new ByteArrayFlag(((NBTTagByteArray) base).c());

			case 8: // string
				return new StringFlag(((NBTTagString) base).a_());

			// List tags become a ListFlag whose ArrayDeque is sized to the tag's size. The
			// elements are read reflectively from the list object and converted recursively.
			case 9: { // list
				final NBTTagList list = (NBTTagList) base;
				final ListFlag flag = new ListFlag(new ArrayDeque<>(list.size()));
				List<NBTBase> objs = null;

				try {
					final Field data = ReflectionUtil.getField(((Object) list).getClass(), "");
					objs = (List<NBTBase>) data.get(list);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					e.printStackTrace();
				}

				for (NBTBase o : objs) {
					final Value<?> value = readFlagValue(o);

					if (value != null)
						((Collection) flag.getValue()).add(value);
				}

				return flag;
			}

			case 10: { // compound
				final NBTTagCompound compound = (NBTTagCompound) base;
				// Compound tags become a CompoundFlag of FlagEntry key and value pairs. The keys
				// come from c(), and each value is converted recursively, so nested compounds
				// become nested CompoundFlags.
				final CompoundFlag flag = new CompoundFlag(new ArrayDeque<>(compound.c().size()));

				for (Object o : compound.c()) {
					final Value<?> value = readFlagValue(compound.get((String) o));

					if (value != null)
						((Collection) flag.getValue()).add(new FlagEntry((String) o, value));
				}

				return flag;
			}

			case 11: // int[]
				return new IntArrayFlag(((NBTTagIntArray) base).c());

			default:
				return null;
		}
	}

	private NBTBase writeFlagValue(Value<?> value) {
		// This is the inverse of readFlagValue, switching on the flag's Value type: COLLECTION
		// becomes a list tag, COLLECTION_FLAGS becomes a compound, and the other types become the
		// matching scalar or array tag.
		switch (value.getType()) {
			case BYTE:
				return new NBTTagByte(((ByteFlag) value).getValue());

			case SHORT:
				return new NBTTagShort(((ShortFlag) value).getValue());

			case INTEGER:
				return new NBTTagInt(((IntFlag) value).getValue());

			case LONG:
				return new NBTTagLong(((LongFlag) value).getValue());

			case FLOAT:
				return new NBTTagFloat(((FloatFlag) value).getValue());

			case DOUBLE:
				return new NBTTagDouble(((DoubleFlag) value).getValue());

			case STRING:
				return new NBTTagString(((StringFlag) value).getValue());

			case COLLECTION: {
				final ListFlag flag = (ListFlag) value;
				final NBTTagList list = new NBTTagList();

				// Children that convert to null are left out, so a list or compound that
				// round-trips can come back with fewer elements.
				for (Value<?> v : (Collection<Value<?>>) (Collection) flag.getValue()) {
					final NBTBase base = writeFlagValue(v);

					if (base != null)
						list.add(base);
				}

				return list;
			}

			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayFlag) value).getValue());

			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayFlag) value).getValue());

			case COLLECTION_FLAGS: {
				final CompoundFlag flag = (CompoundFlag) value;
				final NBTTagCompound compound = new NBTTagCompound();

				for (FlagEntry entry : (Collection<FlagEntry>) (Collection) flag.getValue()) {
					final NBTBase base = writeFlagValue(entry.getValue());

					if (base != null)
						compound.set(entry.getKey(), base);
				}

				return compound;
			}

			// Types without a case return null. At the top level, the callers cast that null
			// straight to NBTTagCompound.
			default:
				return null;
		}
	}

    @Override
    @Nullable
    public CompoundFlag getLocationFlag(Location location) {
        // The tile entity is looked up at the block coordinates of the location, so fractional
        // positions inside one block all give the same result.
        final TileEntity tile = ((CraftWorld) location.getWorld()).getHandle().getTileEntity(
        		location.getBlockX(),
        		location.getBlockY(),
        		location.getBlockZ());

        // Returns null for a block without a tile entity. Otherwise the tile's b method writes
        // into a fresh compound, which is then converted.
        if (tile == null)
            return null;

        final NBTTagCompound compound = new NBTTagCompound();
        tile.b(compound);

        return (CompoundFlag) readFlagValue(compound);
    }

    @Override
    public void setLocationFlag(Location location, CompoundFlag flags) {
        final TileEntity tile = ((CraftWorld) location.getWorld()).getHandle().getTileEntity(
        		location.getBlockX(),
        		location.getBlockY(),
        		location.getBlockZ());

        if (tile == null)
            return;

        // Blocks without a tile entity are silently skipped. Otherwise the converted compound is
        // handed to the tile's a method.
        final NBTTagCompound compound = (NBTTagCompound) writeFlagValue((Value<?>) flags);
        tile.a(compound);
    }

	@Override
	public Object getWorldHandle(org.bukkit.World world) {
		return ((CraftWorld) world).getHandle().chunkProviderServer;
	}

	@Override
    public void setWorldHandle(org.bukkit.World world, Object object) {
	    // The reflected World.chunkProvider field and the chunkProviderServer field are both set,
	    // so the two keep pointing at the same object.
	    final Field field = ReflectionUtil.getField(World.class, "chunkProvider");

	    try {
            // object must be a ChunkProviderServer. The cast on the next line throws
            // ClassCastException, which this catch does not cover.
            field.set(((CraftWorld) world).getHandle(), object);

            ((CraftWorld) world).getHandle().chunkProviderServer = (ChunkProviderServer) object;
        } catch (IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

	@Override
	public Object getWorldSettings(org.bukkit.World world) {
		// Builds a ChunkProviderServer for the world with null second and third constructor
		// arguments. Its loading methods return null, getChunkAt with a runnable returns null, and
		// unloadChunks returns true, so chunks are not produced from disk or a generator by it.
		// The result has the type setWorldHandle accepts.
		return new ChunkProviderServer(((CraftWorld) world).getHandle(), null, null) {
			@Override
			public net.minecraft.server.v1_7_R3.Chunk originalGetChunkAt(int x, int z) {
                return null;
            }

            @Override
            public net.minecraft.server.v1_7_R3.Chunk loadChunk(int i, int j) {
                return null;
            }

            @Override
            public void getChunkAt(IChunkProvider ichunkprovider, int i, int j) {}

            @Override
            public boolean unloadChunks() {
                return true;
            }

            @Override
            public List<?> getMobsFor(EnumCreatureType type, int i, int j, int k) {
                return null;
            }

            @Override
            public ChunkPosition findNearestMapFeature(World world, String s, int i, int j, int k) {
                return null;
            }

            @Override
            public net.minecraft.server.v1_7_R3.Chunk getChunkAt(int i, int j, Runnable runnable) {
                return null;
            }
		};
	}

	@Override
	public void killEntity(Entity entity) {
		((CraftWorld) entity.getWorld()).getHandle().removeEntity(((CraftEntity) entity).getHandle());
	}

	@Override
    public Entity spawnEntity(org.bukkit.World world, EntityType type, CompoundFlag flags) {
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        // The entity is created from the Bukkit type's name through
        // EntityTypes.createEntityByName.
        final net.minecraft.server.v1_7_R3.Entity nmsEntity = EntityTypes.createEntityByName(type.getName(), nmsWorld);

        // The flags are applied before addEntity, so the entity already has that state when the
        // world receives it.
        applyEntityFlags(nmsEntity, flags);
        nmsWorld.addEntity(nmsEntity);

        return nmsEntity.getBukkitEntity();
    }

    @Override
    public String getPlayerTeam(Player player) {
        // Returns the client locale reported through Spigot's player API.
        return player.spigot().getLocale();
    }

    @Override
    public void hideEntity(Entity entity) {
        // The handle must be an EntityTameableAnimal. The replacement sit goal overrides a() to
        // always return false.
        final EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
        final PathfinderGoalSit sitGoal = new PathfinderGoalSit(nmsEntity) {
            @Override
            public boolean a() {
                return false;
            }
        };

        try {
            final Field aIntel = ReflectionUtil.getField(EntityTameableAnimal.class, "bp");
            final PathfinderGoalSit normalGoal = (PathfinderGoalSit) aIntel.get(nmsEntity);
            final Field pickImportance = ReflectionUtil.getField(EntityInsentient.class, "goalSelector");
            final PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) pickImportance.get(nmsEntity);

            // The goal held in field bp is removed from the selector, the new goal is added at
            // priority 2, and bp is updated to the new goal. Any failure along the way is printed.
            goalSelector.a(normalGoal);
            goalSelector.a(2, sitGoal);

            aIntel.set(nmsEntity, sitGoal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public SkinData loadPlayerData(File f, Player player) {
    	// Nothing is read from f. The SkinData is built from the file, the player's UUID and two
    	// empty byte arrays.
    	return new SkinData(f, player.getUniqueId(), new byte[0], new byte[0]);
    }

    @Override
    public void setEntityMetadata(Entity entity, int index, Object object) {
        ((CraftEntity) entity).getHandle().getDataWatcher().a(index, object);
    }

    @Override
    @Nullable
    public List<Player> getPlayersInChunk(org.bukkit.World world, int chunkX, int chunkZ) {
        try {
            // The PlayerChunkMap's private field d is read by reflection as a LongHashMap.
            final PlayerChunkMap chunkMap = ((CraftWorld) world).getHandle().getPlayerChunkMap();
            final Field field = ReflectionUtil.getField(PlayerChunkMap.class, "d");
            final LongHashMap map = (LongHashMap) field.get(chunkMap);

            // The key puts chunkX + 2147483647 in the low bits and chunkZ + 2147483647 shifted
            // left by 32 in the high bits. For example, chunk (0, 0) gives 0x7FFFFFFF7FFFFFFF. The
            // lookup only finds an entry if keys were stored with the same packing.
            final Object entry = map.getEntry(((long) chunkX + 2147483647L | (long) chunkZ + 2147483647L << 32));

            // Returns null both when the chunk has no entry and, below, when reflection fails. An
            // empty list means an entry exists with no players in it.
            if (entry == null)
                return null;

            Field field2 = ReflectionUtil.getField(entry.getClass(), "players");
            HashMap chunkPlayerList = (HashMap) field2.get(entry);
            List<Player> players = new ArrayList<>(chunkPlayerList.size());

            // The entry's players HashMap is read reflectively, and its keys are copied before
            // being converted to Bukkit players.
            for (Object o : new ArrayList<Object>(chunkPlayerList.keySet())) {
                EntityPlayer player = (EntityPlayer) o;

                players.add(player.getBukkitEntity());
            }

            return players;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

	@Override
    public List<AttributeData> getHotbarFlags(Player player) {
        // Reads every attribute instance of the player's handle through bb().a() and converts each
        // one, with its modifiers, into AttributeData.
        final Collection<AttributeInstance> _instances = ((CraftPlayer) player).getHandle().bb().a();
        final List<AttributeData> attributes = new ArrayList<>(_instances.size());

        for (AttributeInstance instance : _instances) {
            final String name = instance.a().a();
            final double baseValue = instance.b();
            final List<AttributeData.Modifier> modifiers = new ArrayList<>();

            for (AttributeModifier nmsModifier : (Collection<AttributeModifier>) instance.c()) {
                final UUID id = nmsModifier.a();
                final String nmsName = nmsModifier.b();
                final double amount = nmsModifier.d();
                // The int from c() is used as an index into Operation.values(), and setHotbarFlags
                // writes ordinal() back. The round trip therefore depends on the enum's order
                // matching those integers.
                final AttributeData.Modifier.Operation operation = AttributeData.Modifier.Operation.values()[nmsModifier.c()];
                final AttributeData.Modifier modifier = new AttributeData.Modifier(id, nmsName, amount, operation);

                modifiers.add(modifier);
            }

            attributes.add(new AttributeData(name, baseValue, modifiers));
        }

        return attributes;
    }

	@Override
    public void setHotbarFlags(Player player, List<AttributeData> attributes) {
	    final AttributeMapBase map = ((CraftPlayer) player).getHandle().bb();

	    // For each known attribute, the base value is set, every existing modifier is removed, and
	    // the given modifiers are added. Names that a() does not resolve are skipped.
	    for (AttributeData attribute : attributes) { // modify attributes
	        final AttributeInstance instance = map.a(attribute.getName());

	        if (instance == null) // unknown attribute
	            continue;

	        // base value
	        instance.setValue(attribute.getBaseValue());

	        // remove modifiers
	        for (AttributeModifier modifier : (Collection<AttributeModifier>) instance.c())
	            instance.b(modifier);

	        // new modifiers
	        for (AttributeData.Modifier modifier : attribute.getModifiers())
	            instance.a(new AttributeModifier(
	            		modifier.getId(),
	            		modifier.getName(),
	            		modifier.getAmount(),
	            		modifier.getOperation().ordinal()));
	    }
    }

	@Override
    public CompoundFlag getItemFlag(ItemStack bukkitStack) {
        final net.minecraft.server.v1_7_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(bukkitStack);
        // save writes the whole stack into the compound, which is then converted into a flag tree.
        final NBTTagCompound compound = nmsStack.save(new NBTTagCompound());

        return (CompoundFlag) readFlagValue(compound);
    }

	@Override
    public ItemStack createItemFromFlag(CompoundFlag flags) {
	    final NBTTagCompound compound = (NBTTagCompound) writeFlagValue((Value<?>) flags);
	    // createStack rebuilds an NMS stack from the compound, and asBukkitCopy wraps it as a
	    // Bukkit stack.
	    final net.minecraft.server.v1_7_R3.ItemStack nmsStack = net.minecraft.server.v1_7_R3.ItemStack.createStack(compound);
	    final ItemStack stack = CraftItemStack.asBukkitCopy(nmsStack);

	    return stack;
    }

	@Override
    public CompoundFlag getPlayerFlag(Player player) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        final NBTTagCompound compound = new NBTTagCompound();

        // The abilities' a method writes into the compound, and the code expects its data under
        // the "abilities" key.
        nmsPlayer.abilities.a(compound);

        // Only the inner "abilities" compound is returned, so setPlayerFlag takes flags in the
        // same shape and wraps them under that key again.
        return ((CompoundFlag) readFlagValue(compound)).get("abilities").cast(CompoundFlag.class);
    }

	@Override
    public void setPlayerFlag(Player player, CompoundFlag flags) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        final NBTTagCompound compound = new NBTTagCompound();

        // The flags are wrapped under "abilities" to match what getPlayerFlag unwrapped. They are
        // loaded with b, and updateAbilities runs afterward.
        compound.set("abilities", (NBTBase) writeFlagValue((Value<?>) flags));
        nmsPlayer.abilities.b(compound);
        nmsPlayer.updateAbilities();
    }

	@Override
    public void cleanWorld(org.bukkit.World bukkitWorld) {
	    try {
	        final ChunkProviderServer chunkProvider = ((CraftWorld) bukkitWorld).getHandle().chunkProviderServer;
	        // The loader is read from the provider's field f, and its folder from the loader's
	        // field e, both by reflection.
	        final IChunkLoader chunkLoader = (IChunkLoader) ReflectionUtil.getField(ChunkProviderServer.class, "f").get(chunkProvider);
	        final File chunkFolder = (File) ReflectionUtil.getField(((Object) chunkLoader).getClass(), "e").get(chunkLoader);
	        final File regionFolder = new File(chunkFolder, "region");

	        // A world without a region folder is left alone. Otherwise every file in the folder is
	        // passed to closeRegionFile, which skips files with no cache entry.
	        if (!regionFolder.exists())
	            return;

	        for (File regionFile : regionFolder.listFiles())
	            closeRegionFile(regionFile);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

	@Override
    public String getPlayerDisplayName(Player player) {
	    return ((CraftPlayer) player).getHandle().combatTracker.b().c();
    }

	@Override
    public void refreshInventory(Player player) {
        final PlayerChunkMap chunkMap = ((CraftPlayer) player).getHandle().r().getPlayerChunkMap();
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

        // re-register the player in the chunk map
        chunkMap.removePlayer(nmsPlayer);
        chunkMap.addPlayer(nmsPlayer);
    }

	@Override
    public void loadChunkArea(org.bukkit.World world, int startX, int startZ) {
        ((CraftWorld) world).getHandle().getChunkAt(startX, startZ).initLighting();
    }

	@Override
	public void clearPlayerEffects(Player player) {
		final WorldServer nmsWorld = ((CraftWorld) player.getWorld()).getHandle();
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		// With a view distance of r, the loops visit (2r + 1)² chunks around the player's chunk,
		// for example 441 chunks when r is 10.
		final int radius = nmsWorld.spigotConfig.viewDistance;
		final PlayerChunkMap chunkMap = nmsWorld.getPlayerChunkMap();
		final int playerChunkX = player.getLocation().getBlockX() >> 4;
		final int playerChunkZ = player.getLocation().getBlockZ() >> 4;

		try {
			for (int x = -radius; x <= radius; x++)
				for (int z = -radius; z <= radius; z++) {
					final int chunkX = x + playerChunkX;
					final int chunkZ = z + playerChunkZ;
					// The field lookup and read are repeated on every iteration. The key packing
					// matches getPlayersInChunk.
					final Field field = ReflectionUtil.getField(PlayerChunkMap.class, "d");
					final LongHashMap map = (LongHashMap) field.get(chunkMap);

					final Object entry = map.getEntry(((long) chunkX + 2147483647L | (long) chunkZ + 2147483647L << 32));

					if (entry != null) {
						final Field field2 = ReflectionUtil.getField(entry.getClass(), "players");
						final HashMap chunkPlayerList = (HashMap) field2.get(entry);

						// A chunk is resent only when its entry exists and lists this player, so
						// chunks the player is not registered for are skipped.
						if (!chunkPlayerList.containsKey(nmsPlayer))
							continue;

						// resend the chunk
						nmsPlayer.playerConnection.sendPacket(new PacketPlayOutMapChunk(
								nmsWorld.getChunkAt(chunkX, chunkZ),
								true,
								0));
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
    public void setBlockRegion(org.bukkit.World world, int x, int y, int z) {
        final TileEntity tile = ((CraftWorld) world).getHandle().getTileEntity(x, y, z);

        if (tile == null)
            return;

        // Tile entities other than ender chests are ignored. For an ender chest, a() is called
        // here and b() in clearBlockRegion.
        if (tile instanceof TileEntityEnderChest) {
            ((TileEntityEnderChest) tile).a();
        }
    }

	@Override
    public void clearBlockRegion(org.bukkit.World world, int x, int y, int z) {
        final TileEntity tile = ((CraftWorld) world).getHandle().getTileEntity(x, y, z);

        if (tile == null)
            return;

        if (tile instanceof TileEntityEnderChest) {
            ((TileEntityEnderChest) tile).b();
        }
    }

	@Override
    @Deprecated
    public void releaseHandle(Object object) {}

	@Override
	public void setMetaValue(ItemMeta meta, String key, Value<?> value) {
		try {
			final Map<String, NBTBase> nbtMap = getNbtMap(meta);
			// The value is stored under getNbtTagKey() in a compound held in the meta's unhandled
			// tag map, and computeIfAbsent creates that compound on the first write.
			final NBTTagCompound localeTag = (NBTTagCompound) nbtMap.computeIfAbsent(getNbtTagKey(), x -> new NBTTagCompound());

			localeTag.set(key, writeFlagValue(value));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Value<?> getMetaValue(ItemMeta meta, String key) {
		try {
			final Map<String, NBTBase> nbtMap = getNbtMap(meta);
			final NBTTagCompound localeTag = (NBTTagCompound) nbtMap.get(getNbtTagKey());

			// Returns null when the compound or the key is missing, and also when any exception is
			// caught. An existing entry that is not an NBTTagCompound ends up in the catch.
			if (localeTag == null)
				return null;

			final NBTBase nbtBase = localeTag.get(key);

			if (nbtBase == null)
				return null;

			return readFlagValue(nbtBase);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getNbtMap(ItemMeta meta) throws Exception {
		// Reads the meta's tag map by reflection through NMSClass.unhandledTagsField, so writes go
		// into that live map.
		return (Map<String, NBTBase>) NMSClass.unhandledTagsField.get(meta);
	}

	@Override
	public void setLeashTarget(Entity leashed, Entity leasher, int taskId) {
		((EntityLiving) ((CraftEntity) leashed).getHandle()).receive(((CraftEntity) leasher).getHandle(), taskId);
	}

	@Override
    public boolean isProtectedBlock(org.bukkit.World world, int chunkX, int chunkZ, int sectionY) {
	    final ChunkSection section = ((CraftWorld) world).getHandle()
	    		.getChunkAt(chunkX, chunkZ)
	    		.i()[sectionY];

	    // A section slot with no section counts as protected, the same as an empty section.
	    return section != null ? section.isEmpty() : true;
    }

	@Override
    public ItemStack setItemTag(ItemStack bukkitStack, String tag) {
	    final net.minecraft.server.v1_7_R3.ItemStack stack = CraftItemStack.asNMSCopy(bukkitStack);

	    // The parsed Mojangson replaces the stack's whole tag, not just the keys it names.
	    stack.setTag((NBTTagCompound) MojangsonParser.parse(tag));

	    return CraftItemStack.asCraftMirror(stack);
    }

	@Override
    public String getItemTag(ItemStack bukkitStack) {
	    final net.minecraft.server.v1_7_R3.ItemStack stack = CraftItemStack.asNMSCopy(bukkitStack);

	    // Returns null when the converted stack is null or has no tag. Otherwise it returns the
	    // tag's string form.
	    return stack != null ? stack.getTag() != null ? stack.getTag().toString() : null : null;
    }

	@Override
    public void pushEntity(Entity fireball, Vector velocity) {
	    EntityFireball handle = ((CraftFireball) fireball).getHandle();
        // The scale by 10 cancels out in the normalization below, so only the direction of
        // velocity matters. For example, (3, 0, 4) becomes (30, 0, 40) with length 50.
        double dx = velocity.getX() * 10.0D;
        double dy = velocity.getY() * 10.0D;
        double dz = velocity.getZ() * 10.0D;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Each component is divided by the length and multiplied by 0.1, so the result always has
        // length 0.1, giving (0.06, 0, 0.08) in the example. A zero velocity gives a length of 0
        // and NaN components.
        handle.dirX = dx / length * 0.1D;
        handle.dirY = dy / length * 0.1D;
        handle.dirZ = dz / length * 0.1D;
    }

	@Override
	@Nullable
	public String[] getPlayerSignLines(Player player) {
		return null; // not available
	}
}
