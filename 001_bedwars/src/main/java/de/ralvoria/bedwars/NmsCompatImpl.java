/*
 * Adapts the plugin's version-neutral operations to the 1.15 server by casting Bukkit objects to
 * their CraftBukkit and NMS handles, and by reaching private fields and methods through
 * reflection. The core is a two-way conversion between NMS NBT and the plugin's own tag types.
 * Entity, item, block, ability and item-meta methods all pass through fromNmsNbt and toNmsNbt.
 * Block snapshots take a fixed route: getBlockNbt builds a compound, toNbtValue turns it into an
 * NMS compound, and setBlockNbt places it again. Packet helpers build a packet and send it to each
 * given player's connection. The class has no fields of its own, and many reflective methods print
 * a failure and then return null or do nothing instead of throwing.
 */
package de.ralvoria.bedwars;

import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.server.v1_15_R1.AttributeInstance;
import net.minecraft.server.v1_15_R1.AttributeModifier;
import net.minecraft.server.v1_15_R1.BlockPosition;
import net.minecraft.server.v1_15_R1.BlockStateList;
import net.minecraft.server.v1_15_R1.ChatComponentText;
import net.minecraft.server.v1_15_R1.ChatMessage;
import net.minecraft.server.v1_15_R1.ChunkCoordIntPair;
import net.minecraft.server.v1_15_R1.ChunkSection;
import net.minecraft.server.v1_15_R1.ContainerAccess;
import net.minecraft.server.v1_15_R1.ContainerAnvil;
import net.minecraft.server.v1_15_R1.Containers;
import net.minecraft.server.v1_15_R1.DamageSource;
import net.minecraft.server.v1_15_R1.DataWatcherObject;
import net.minecraft.server.v1_15_R1.DedicatedServer;
import net.minecraft.server.v1_15_R1.DimensionManager;
import net.minecraft.server.v1_15_R1.EnchantmentManager;
import net.minecraft.server.v1_15_R1.EntityFireball;
import net.minecraft.server.v1_15_R1.EntityHuman;
import net.minecraft.server.v1_15_R1.EntityInsentient;
import net.minecraft.server.v1_15_R1.EntityLiving;
import net.minecraft.server.v1_15_R1.EntityPlayer;
import net.minecraft.server.v1_15_R1.EntityTameableAnimal;
import net.minecraft.server.v1_15_R1.EnumChatFormat;
import net.minecraft.server.v1_15_R1.EnumGamemode;
import net.minecraft.server.v1_15_R1.EnumItemSlot;
import net.minecraft.server.v1_15_R1.EnumMonsterType;
import net.minecraft.server.v1_15_R1.GenericAttributes;
import net.minecraft.server.v1_15_R1.IBlockData;
import net.minecraft.server.v1_15_R1.IBlockState;
import net.minecraft.server.v1_15_R1.IChatBaseComponent;
import net.minecraft.server.v1_15_R1.IChunkLoader;
import net.minecraft.server.v1_15_R1.IOWorker;
import net.minecraft.server.v1_15_R1.IRegistry;
import net.minecraft.server.v1_15_R1.MinecraftKey;
import net.minecraft.server.v1_15_R1.MinecraftServer;
import net.minecraft.server.v1_15_R1.MobEffects;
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
import net.minecraft.server.v1_15_R1.NextTickListEntry;
import net.minecraft.server.v1_15_R1.Packet;
import net.minecraft.server.v1_15_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_15_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_15_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_15_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_15_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_15_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_15_R1.PathfinderGoalSit;
import net.minecraft.server.v1_15_R1.PlayerChunkMap;
import net.minecraft.server.v1_15_R1.PropertyManager;
import net.minecraft.server.v1_15_R1.RegionFileCache;
import net.minecraft.server.v1_15_R1.ScoreboardTeamBase;
import net.minecraft.server.v1_15_R1.SoundEffect;
import net.minecraft.server.v1_15_R1.TickListServer;
import net.minecraft.server.v1_15_R1.TileEntity;
import net.minecraft.server.v1_15_R1.TileEntityEnderChest;
import net.minecraft.server.v1_15_R1.TileEntityLootable;
import net.minecraft.server.v1_15_R1.TileEntitySkull;
import net.minecraft.server.v1_15_R1.World;
import net.minecraft.server.v1_15_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_15_R1.CraftServer;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.block.CraftBlock;
import org.bukkit.craftbukkit.v1_15_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_15_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_15_R1.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_15_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_15_R1.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.util.Vector;

@SuppressWarnings("deprecation")
public class NmsCompatImpl extends BiomeVersionAdapter {

	public NmsCompatImpl(int version) {
		super(version);
	}

	/**
	 * Reads the field named a of IChunkLoader from the world's player chunk map, then the field
	 * named e of IOWorker from that result. Any reflection failure is printed and gives null.
	 */
	private RegionFileCache getRegionFileCache(WorldServer world) {
		try {
			// The cast to IOWorker assumes field a holds one. A different value raises a
			// ClassCastException, which the catch below also handles.
			final IOWorker ioWorker = (IOWorker) ReflectionUtil.findField(IChunkLoader.class, "a").get(world.getChunkProvider().playerChunkMap);
			return (RegionFileCache) ReflectionUtil.findField(IOWorker.class, "e").get(ioWorker);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Goes through a compound tag instead of a setter, so any key name can be written. The flag is
	 * stored as the int 1 or 0, not as a boolean tag.
	 */
	public void setEntityNbtFlag(Entity entity, String key, boolean value) {
		final net.minecraft.server.v1_15_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		final NBTTagCompound compoundTag = new NBTTagCompound();
		// c fills the fresh compound first. The key is set after that, so its value is the one
		// passed to f on the next step.
		nmsEntity.c(compoundTag);

		compoundTag.setInt(key, value ? 1 : 0);

		nmsEntity.f(compoundTag);
	}

	/**
	 * Builds the PERFORM_RESPAWN client command and hands it to a on the player's own connection,
	 * instead of sending it out with sendPacket.
	 */
	@Override
	public void respawnPlayer(Player player) {
		((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	/**
	 * The entity's handle must be an EntityInsentient, or the cast throws. A null location calls o
	 * on the navigation. Any other location passes its exact double coordinates to a, with 1.0 as
	 * the last argument.
	 */
	@Override
	public void navigateTo(Entity entity, Location loc) {
		NavigationAbstract nav = ((EntityInsentient)((CraftEntity) entity).getHandle()).getNavigation();

		// Only loc is checked for null. entity must be non-null and castable.
		if (loc == null)
			nav.o();
		else
			nav.a(loc.getX(), loc.getY(), loc.getZ(), 1.0);
	}

	/**
	 * Only this one player receives the packet. Its first argument is the player's own
	 * getPlayerTime, and l is passed through unchanged as the second.
	 */
	@Override
	public void sendWorldTimePacket(Player player, long l) {
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), l, false);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void sendGameStateChange(Player player, int id, float value) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(id, value));
	}

	/**
	 * Sends a removal for the team name first, then a full team packet built by writing private
	 * fields. Each receiver therefore gets both packets in that order.
	 */
	@Override
	public void sendTeam(Collection<Player> players, ScoreboardTeam2 team) {
		// The removal is sent outside the try block, so it still goes out even if building the
		// second packet fails.
		sendTeamRemoval(players, team.getName());

		try {
			final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a").set(packet, team.getName());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c").set(packet, new ChatComponentText(team.getPrefix()));
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "d").set(packet, new ChatComponentText(team.getSuffix()));
			// The plugin enums map to NMS enums by index into values(). getId must be a valid
			// index; otherwise the Throwable catch prints the error and the second packet is never
			// sent.
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "e").set(packet, ScoreboardTeamBase.EnumNameTagVisibility.values()[team.getNameTagVisibility().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "f").set(packet, ScoreboardTeamBase.EnumTeamPush.values()[team.getCollisionRule().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h").set(packet, team.getEntries());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i").set(packet, 0);

			// Without a color, field g keeps its default. The color maps by ordinal, so the
			// plugin's color enum must list its constants in the same order as EnumChatFormat.
			if (team.getColor() != null)
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "g").set(packet, EnumChatFormat.values()[team.getColor().ordinal()]);

			// The same packet instance goes to every player in the collection.
			for (Player player : players)
				((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Sets only the name and the mode field i to 1. No other field is filled before the packet is
	 * sent to each player.
	 */
	@Override
	public void sendTeamRemoval(Collection<Player> players, String team) {
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
		ReflectionUtil.setField(
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"),
				packet, team);
		ReflectionUtil.setField(
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"),
				packet, 1);
		for (Player player : players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Sends only a game state change packet with the id 3 and the given value. The server-side
	 * player object is not changed here.
	 */
	@Override
	public void setGameModeValue(Player player, int gamemode) {
		final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(3, gamemode);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Builds one UPDATE_GAME_MODE info packet for player, then sends it to every player in
	 * players, which may include or leave out player itself.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setGameModeForPlayers(Player player, List<Player> players,
									  int gamemode) {
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, entityPlayer);

		try {
			final Field changesField = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
			changesField.setAccessible(true);

			// Field b is read as the packet's list of entries. In each entry, the first declared
			// field of type EnumGamemode is overwritten with EnumGamemode.getById(gamemode).
			for (Object o : (List<Object>) changesField.get(packet)) {
				for (Field field : o.getClass().getDeclaredFields()) {
					if (field.getType() == EnumGamemode.class) {
						field.setAccessible(true);
						field.set(o, EnumGamemode.getById(gamemode));

						// The search stops at the first field of that type in each entry.
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This loop runs even when the reflective change failed, so the packet then goes out
		// carrying the player's current game mode.
		for (Player p : players)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Opens an anvil window built on the server side without a real anvil block, puts the input
	 * item into slot 0, and returns its top Bukkit inventory so the caller can watch it.
	 */
	@Override
	public Inventory openAnvilGui(AnvilGUI guiObj, Player player) {
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		// The location is cloned once when the window opens. The container access below answers
		// with this fixed world and block position.
		final Location loc = player.getLocation().clone();
		final int windowId = entityPlayer.nextContainerCounter();
		// canUse always returns true and b is overridden with an empty body, so the window's
		// checks no longer depend on the player's distance to a block.
		final ContainerAnvil containerAnvil = new ContainerAnvil(windowId, entityPlayer.inventory) {

			@Override
			public boolean canUse(EntityHuman entityHuman) {
				return true;
			}

			@Override
			public void b(EntityHuman humanentity) {};
		};

		// The private containerAccess field is replaced by an access whose a always returns an
		// empty Optional. If reflection fails, the error is printed and the anvil keeps its
		// original access.
		try {
			final Field containerAccessField = ContainerAnvil.class.getDeclaredField("containerAccess");
			containerAccessField.setAccessible(true);
			containerAccessField.set(containerAnvil, new ContainerAccess() {

				@Override
				public <T> Optional<T> a(BiFunction<World, BlockPosition, T> arg0) {
					return Optional.empty();
				}

				@Override
				public World getWorld() {
					return ((CraftWorld) loc.getWorld()).getHandle();
				}

				@Override
				public BlockPosition getPosition() {
					return new BlockPosition(loc.getX(), loc.getY(), loc.getZ());
				}
			});
		} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
		}

		// Slot 0 is filled before the open-window packet is sent.
		final Inventory bukkitNewInventory = containerAnvil.getBukkitView().getTopInventory();

		bukkitNewInventory.setItem(0, createAnvilInputItem(guiObj));

		// The window id here must equal the one given to the container, or the client's clicks
		// will not match this container.
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(windowId, Containers.ANVIL,
				new ChatMessage(guiObj.getTitle(), new Object[0]));

		// The packet is sent first. The container is then made active and the player is added as
		// its slot listener.
		entityPlayer.playerConnection.sendPacket(packet);
		entityPlayer.activeContainer = containerAnvil;
		containerAnvil.addSlotListener(entityPlayer);

		return bukkitNewInventory;
	}

	/**
	 * Calls PropertyManager's private getString(name, default) reflectively, with null as the
	 * default. A missing key or any reflection failure gives null.
	 */
	@Override
	public String getServerProperty(String name) {
		try {
			final Method method = PropertyManager.class.getDeclaredMethod("getString", String.class, String.class);
			method.setAccessible(true);

			// The cast assumes the running server is a DedicatedServer.
			return (String) method.invoke(((DedicatedServer) MinecraftServer.getServer()).propertyManager.getProperties(), name, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Moves the entity by changing its position directly, instead of through Bukkit's teleport.
	 * Players and other entities take different paths, and each path depends on whether the world
	 * changes.
	 */
	@Override
	public void teleportWithoutEvent(Entity entity, Location target) {
		// The dimension is looked up from the target world every time, but it is only used on the
		// cross-world branches.
		final DimensionManager dim = ((CraftWorld) target.getWorld()).getHandle().getWorldProvider().getDimensionManager();

		if (entity instanceof CraftPlayer) {
			final EntityPlayer handle = ((CraftPlayer) entity).getHandle();

			// A player in the same world is moved through its connection. Otherwise moveToWorld
			// moves it to the target's dimension and location.
			if (entity.getWorld().equals(target.getWorld()))
				handle.playerConnection.teleport(target);
			else {
				((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(handle, dim, true, target, true);
			}

		} else {
			final net.minecraft.server.v1_15_R1.Entity handle = ((CraftEntity) entity).getHandle();

			// Other entities that change world get only a BlockPosition, so the coordinates are
			// truncated to whole blocks and yaw and pitch are not passed.
			if (!target.getWorld().equals(entity.getWorld()))
				handle.teleportTo(dim, new BlockPosition(target.getX(), target.getY(), target.getZ()));
			else {
				// In the same world, the exact position, yaw and pitch are set, the head is turned
				// to the same yaw, and chunkCheck is run on the handle.
				handle.setLocation(target.getX(), target.getY(), target.getZ(), target.getYaw(), target.getPitch());
				handle.setHeadRotation(target.getYaw());

				((WorldServer) handle.world).chunkCheck(handle);
			}
		}
	}

	/**
	 * packet must be an NMS Packet; any other object fails the cast with a ClassCastException.
	 */
	@Override
	public void sendPacket(Player player, Object packet) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	/**
	 * Builds a GameProfile with the given uuid, no name and one textures property holding value.
	 * This profile is written into the CraftSkull's private profile field, changing only this
	 * block state object.
	 */
	@Override
	public void setSkullTexture(Skull skull, String value, UUID uuid) {
		final CraftSkull craftSkull = (CraftSkull) skull;
		final GameProfile profile = new GameProfile(uuid, null);

		profile.getProperties().put("textures", new Property("textures", value));

		// ReflectionUtil.setField is used here without a try block. Its failure handling is
		// defined in ReflectionUtil.
		ReflectionUtil.setField(ReflectionUtil.findField(CraftSkull.class, "profile"), craftSkull, profile);
	}

	/**
	 * Reads the tile entity at the block's position straight from the world, not the Skull state
	 * object. It returns the value of the first textures property, or null when there is no
	 * profile or no textures.
	 */
	@Override
	@Nullable
	public String getSkullTexture(Skull skull) {
		final Block block = skull.getBlock();
		final WorldServer worldServer = ((CraftWorld) block.getWorld()).getHandle();
		// The cast assumes a skull tile entity is at that position. A null result would fail on
		// the gameProfile check.
		final TileEntitySkull entitySkull = (TileEntitySkull) worldServer.getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));

		if (entitySkull.gameProfile == null)
			return null;

		final Collection<Property> textures = entitySkull.gameProfile.getProperties().get("textures");

		return !textures.isEmpty() ? textures.iterator().next().getValue() : null;
	}

	/**
	 * Same profile shape as setSkullTexture, but the Property has an explicit null signature. The
	 * profile is applied by invoking CraftMetaSkull.setProfile reflectively.
	 */
	@Override
	public void setSkullMetaTexture(SkullMeta meta, String value, UUID uuid) {
		final GameProfile profile = new GameProfile(uuid, null);

		// Any exception from the lookup or the invoke is printed, and the meta is then left
		// unchanged.
		profile.getProperties().put("textures", new Property("textures", value, null));

		try {
			ReflectionUtil.findDeclaredMethod(
							Class.forName("org.bukkit.craftbukkit.v1_15_R1.inventory.CraftMetaSkull"), "setProfile", GameProfile.class)
					.invoke(meta, profile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the private profile field of the meta and returns the first textures value. No
	 * profile, no textures, or a reflection error all give null.
	 */
	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta meta) {
		try {
			// getDeclaredField only searches the meta's exact runtime class. The field must be
			// declared there, not in a superclass.
			final Field field = meta.getClass().getDeclaredField("profile");
			field.setAccessible(true);
			final GameProfile profile = (GameProfile) field.get(meta);

			if (profile == null)
				return null;

			final Collection<Property> textures = profile.getProperties().get("textures");

			return !textures.isEmpty() ? textures.iterator().next().getValue() : null;
		} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException | SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Saves the entity into a fresh compound, then converts the whole tree to the plugin's tag
	 * types.
	 */
	@Override
	public CompoundTag2 getEntityNbt(Entity entity) {
		final net.minecraft.server.v1_15_R1.Entity nms = ((CraftEntity) entity).getHandle();
		final NBTTagCompound rootNbt = (NBTTagCompound) nms.save(new NBTTagCompound());

		return (CompoundTag2) fromNmsNbt(rootNbt);
	}

	/**
	 * Converts one NMS tag by its type id, recursing into lists and compounds. Ids outside 1 to
	 * 12, including 0, give null, and list and compound entries that give null are dropped.
	 */
	private Tag<?> fromNmsNbt(NBTBase nbt) {
		switch (nbt.getTypeId()) {
			case 1: // Byte
				return new ByteTag2(((NBTTagByte) nbt).asByte());
			case 2: // Short
				return new NBTShortValue(((NBTTagShort) nbt).asShort());
			case 3: // Integer
				return new IntTag2(((NBTTagInt) nbt).asInt());
			case 4: // Long
				return new LongTagValue(((NBTTagLong) nbt).asLong());
			case 5: // Float
				return new FloatTag2(((NBTTagFloat) nbt).asFloat());
			case 6: // Double
				return new DoubleTag2(((NBTTagDouble) nbt).asDouble());
			case 7: // Array: byte
				return new ByteArrayTag2(((NBTTagByteArray) nbt).getBytes());
			case 8: // String
				return new ItemIdTag(nbt.asString());
			case 9: { // List
				final NBTTagList list = (NBTTagList) nbt;
				// The new list is presized to the NMS list's size. Dropped nulls can make it
				// shorter.
				final ListTag listTag = new ListTag(new ArrayList<>(list.size()));

				for (int i = 0; i < list.size(); i++) {
					final NBTBase nested = list.get(i);

					final Tag<?> nestedNmsNbt = fromNmsNbt(nested);

					// A nested tag that converts to null is skipped, so for example a list holding
					// an unsupported tag comes back one element shorter.
					if (nestedNmsNbt != null)
						listTag.getValue().add(nestedNmsNbt);
				}

				return listTag;
			}
			case 10: { // Compound
				final NBTTagCompound compound = (NBTTagCompound) nbt;
				// The initial capacity comes from compound.e(). Entries are then added in the
				// order getKeys returns them.
				final CompoundTag2 compoundTag = new CompoundTag2(new ArrayList<>(compound.e()));

				for (String key : compound.getKeys()) {
					final NBTBase nested = compound.get(key);

					final Tag<?> nestedNmsNbt = fromNmsNbt(nested);

					if (nestedNmsNbt != null)
						compoundTag.getValue().add(new CompoundEntry(key, nestedNmsNbt));
				}

				return compoundTag;
			}

			case 11: { // Array: IntArray
				return new IntArrayTag2(((NBTTagIntArray) nbt).getInts());
			}
			case 12: { // Array: Array of Longs
				return new LongArrayTagValue(((NBTTagLongArray) nbt).getLongs());
			}
		}

		// Also reached for any id no case handles, so callers must allow null.
		return null;
	}

	/**
	 * Converts a plugin tag back to NMS by its getType value, recursing into collections. A type
	 * no case handles gives null, and such entries are dropped from lists and compounds.
	 */
	public NBTBase toNmsNbt(Tag<?> anyTag) {
		switch (anyTag.getType()) {
			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayTag2) anyTag).getValue());
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayTag2) anyTag).getValue());
			case ARRAY_LONG:
				return new NBTTagLongArray(((LongArrayTagValue) anyTag).getValue());
			// Booleans become a byte of 1 or 0, so a round trip turns a BooleanTag true into a
			// ByteTag2 holding 1, since fromNmsNbt maps id 1 to ByteTag2.
			case BOOLEAN:
				return NBTTagByte.a(((BooleanTag)anyTag).getValue() ? (byte) 1 : (byte) 0);
			case BYTE:
				return NBTTagByte.a(((ByteTag2)anyTag).getValue());
			case COLLECTION:
				final ListTag listTag = (ListTag) anyTag;
				final NBTTagList list = new NBTTagList();

				for (final Tag<?> item : listTag.getValue()) {
					final NBTBase nested = toNmsNbt(item);

					if (nested != null)
						list.add(nested);
				}

				return list;
			// COLLECTION_FLAGS is the compound case. Each entry is written under its key, and a
			// later entry with the same key replaces an earlier one.
			case COLLECTION_FLAGS:
				final CompoundTag2 compoundTag = (CompoundTag2) anyTag;
				final NBTTagCompound compound = new NBTTagCompound();

				for (CompoundEntry entry : compoundTag.getValue()) {
					final NBTBase nested = toNmsNbt(entry.getValue());

					if (nested != null)
						compound.set(entry.getKey(), nested);
				}

				return compound;
			case DOUBLE:
				return NBTTagDouble.a(((DoubleTag2)anyTag).getValue());
			case FLOAT:
				return NBTTagFloat.a(((FloatTag2)anyTag).getValue());
			case INTEGER:
				return NBTTagInt.a(((IntTag2)anyTag).getValue());
			case LONG:
				return NBTTagLong.a(((LongTagValue)anyTag).getValue());
			case SHORT:
				return NBTTagShort.a(((NBTShortValue)anyTag).getValue());
			case STRING:
				return NBTTagString.a(((ItemIdTag)anyTag).getValue());
		}

		// null here makes createItemFromNbt's cast and toSnbt's check see a missing result.
		return null;
	}

	@Override
	@Nullable
	public CompoundTag2 getBlockNbt(Location loc) {
		// Captures the block at loc as a compound with three keys: "type" for the block,
		// "hologram" for the tile entity data, and "state" for its block state properties.
		// setBlockNbt reads the same three keys back.
		final CompoundTag2 configTag = new CompoundTag2();
		final World world = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition blockPos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		// Only getKey() of the block's registry id is stored, and setBlockNbt turns it back
		// into a MinecraftKey.
		configTag.addEntry(new CompoundEntry("type", new ItemIdTag(IRegistry.BLOCK.getKey(world.getType(blockPos).getBlock()).getKey())));

		final TileEntity tileEntity = world.getTileEntity(blockPos);

		if (tileEntity != null) {
			final NBTTagCompound nmsNbtTag = (NBTTagCompound) tileEntity.save(new NBTTagCompound());

			// Tile entity data is kept only when e() of the saved compound is at least 5.
			// Otherwise no hologram entry is written.
			if (nmsNbtTag.e() >= 5) {
				final CompoundTag2 hologramTag = (CompoundTag2) fromNmsNbt(nmsNbtTag);
				// The id and position entries are removed so the saved data carries no fixed
				// coordinates. setBlockNbt writes the target x, y and z back before loading.
				hologramTag.removeEntry("id");
				hologramTag.removeEntry("x");
				hologramTag.removeEntry("y");
				hologramTag.removeEntry("z");
				configTag.getValue().add(new CompoundEntry("hologram", hologramTag));
			}
		}

		// state
		final CompoundTag2 stateTag = new CompoundTag2();

		for (Map.Entry<IBlockState<?>, Comparable<?>> entry : world.getType(blockPos).getStateMap().entrySet()) {
			IBlockState<?> iblockstate = entry.getKey();
			// Values are stored as strings from getStateValueName, keyed by iblockstate.a().
			// setBlockNbt looks the keys up with states.a() and parses the values with b().
			stateTag.addEntry(new CompoundEntry(iblockstate.a(), new ItemIdTag(getStateValueName(iblockstate, entry.getValue()))));
		}

		// The state entry is added only for blocks that have at least one property.
		if (!stateTag.getValue().isEmpty())
			configTag.addEntry(new CompoundEntry("state", stateTag));

		return !configTag.getValue().isEmpty() ? configTag : null;
	}

	/**
	 * The state map's entries are wildcard-typed. Casting the value to T lets it reach the typed
	 * a(T) of the same property.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static <T extends Comparable<T>> String getStateValueName(IBlockState<T> iBlockState, java.lang.Comparable<?> comparable) {
		return iBlockState.a((T) comparable);
	}

	/**
	 * Places the block described by nbtTag, in the shape getBlockNbt writes, at loc and returns
	 * true. It returns false without touching the world when no block type resolves. nbtTag must
	 * hold a "type" string.
	 */
	@Override
	public boolean setBlockNbt(Location loc, Object nbtTag,
			Function<String, Collection<String>> alternativeBlockTypes) {
		// nbtTag must already be an NMS compound, such as the result of toNbtValue on
		// getBlockNbt's output. A CompoundTag2 passed directly fails this cast.
		final NBTTagCompound configTag = (NBTTagCompound) nbtTag;
		final NBTTagCompound hologramTag = (NBTTagCompound) configTag.get("hologram");
		final NBTTagCompound stateTag = (NBTTagCompound) configTag.get("state");
		final NBTTagString typeTag = (NBTTagString) configTag.get("type");
		final World world = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition blockPos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
		// A missing type entry makes typeTag null, and this line then throws.
		final MinecraftKey blockKey = new MinecraftKey(typeTag.asString());

		// block
		Optional<net.minecraft.server.v1_15_R1.Block> blockObj = IRegistry.BLOCK.getOptional(blockKey);

		// When the stored id is not registered, alternativeBlockTypes is called with the key's
		// path without the namespace. Each returned name is tried in order, and the first one
		// found wins.
		if (!blockObj.isPresent()) {
			// For a stored "minecraft:foo" that is unknown, the function receives "foo", and an
			// answer of ["bar"] is looked up as the key "bar".
			for (String alternative : alternativeBlockTypes.apply(blockKey.getKey())) {
				blockObj = IRegistry.BLOCK.getOptional(new MinecraftKey(alternative));

				if (blockObj.isPresent())
					break;
			}
		}

		if (!blockObj.isPresent())
			return false;

		// state
		IBlockData blockData = blockObj.get().getBlockData();

		// States start from the block's default data and change one property at a time. Any
		// property left out of the tag keeps its default value.
		if (stateTag != null) {
			final BlockStateList<?, ?> states = blockObj.get().getStates();

			for (String key : stateTag.getKeys()) {
				final NBTBase nbt = stateTag.get(key);

				// Only string entries are applied; id 8 is the NBT string type. Other entries are
				// skipped.
				if (nbt.getTypeId() != 8)
					continue;

				final IBlockState<?> iBlockState = states.a(key);

				if (iBlockState == null)
					continue;

				// A key the block does not have, or a value b cannot parse, is skipped silently
				// instead of failing the whole placement.
				final Optional<?> optionalComparable =
						iBlockState.b(nbt.asString());

				if (optionalComparable.isPresent()) {
					blockData = withBlockState(
							blockData, iBlockState, optionalComparable.get());
				}
			}
		}

		// The old data is read before the change so it can be passed to notify.
		final IBlockData oldBlockData = world.getType(blockPos);

		// The old tile entity is removed before the new block is set.
		world.removeTileEntity(blockPos);

		// notify runs only when setTypeAndData reports a change, with the old data, the new data
		// and 3.
		if (world.setTypeAndData(blockPos, blockData, 1042))
			world.getMinecraftWorld().notify(blockPos, oldBlockData, blockData, 3);

		// hologram
		if (hologramTag != null) {
			// Tile entity data is loaded only when the placed block has a tile entity. Otherwise
			// the hologram entry is ignored and true is still returned.
			final TileEntity te = world.getTileEntity(blockPos);

			if (te != null) {
				// The target coordinates are written into the caller's compound itself, replacing
				// any x, y and z from earlier calls.
				hologramTag.setInt("x", loc.getBlockX());
				hologramTag.setInt("y", loc.getBlockY());
				hologramTag.setInt("z", loc.getBlockZ());

				te.load(hologramTag);
			}
		}

		return true;
	}

	/**
	 * Raw casts let an untyped property and value reach IBlockData.set. A value of the wrong type
	 * for the property fails inside set, not here.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(
			IBlockData iBlockData, Object key, Object value) {

		return (IBlockData) iBlockData.set((IBlockState) key, (V)value);
	}

	/**
	 * Creates the entity from the registry, applies nbtTag, and then adds it to the world, so the
	 * tag is in place before the entity joins the world.
	 */
	@Override
	public Entity spawnEntity(org.bukkit.World world, EntityType entityType, Object nbtTag) {
		final WorldServer worldServer = ((CraftWorld) world).getHandle();
		// entityType.getName() is used as the registry key, and the resulting registry entry's a
		// is given the world handle.
		final net.minecraft.server.v1_15_R1.Entity nmsEntity = IRegistry.ENTITY_TYPE.get(
				new MinecraftKey(entityType.getName())
		).a(worldServer);

		// nbtTag must be an NMS compound and non-null, or the cast or f fails.
		nmsEntity.f((NBTTagCompound) nbtTag);
		worldServer.addEntity(nmsEntity);

		return nmsEntity.getBukkitEntity();
	}

	/**
	 * Changes only this one block: first selects the HEAD part and false selects FOOT. A full bed
	 * needs two calls, one for each half.
	 */
	@Override
	public void setBedOrientation(Block block, BlockFace facing, boolean first) {
		final CraftBlock craftBlock = (CraftBlock) block;
		final CraftBed blockData = (CraftBed) craftBlock.getBlockData();

		blockData.setFacing(facing);
		blockData.setPart(first ? Bed.Part.HEAD : Bed.Part.FOOT);

		// The data is applied without physics, so neighbours get no physics update from this call.
		craftBlock.setBlockData(blockData, false);
	}

	/**
	 * Replaces the tameable entity's sit goal with one whose a always returns false. The entity's
	 * handle must be an EntityTameableAnimal.
	 */
	@Override
	public void disableSitting(Entity entity) {
		final EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		// Only a is overridden. The rest of the goal's behaviour comes from PathfinderGoalSit.
		final PathfinderGoalSit newPathFinder = new PathfinderGoalSit(nmsEntity) {

			@Override
			public boolean a() {
				return false;
			}
		};

		try {
			final Field pathFinderSitField = ReflectionUtil.findField(EntityTameableAnimal.class, "goalSit");

			// remove
			final PathfinderGoalSit oldPathFinder = (PathfinderGoalSit) pathFinderSitField.get(nmsEntity);

			// The old goal is removed from the selector before the new one is added at priority 2.
			// The goalSit field is then pointed at the new goal so both refer to the same object.
			nmsEntity.goalSelector.a(oldPathFinder);
			nmsEntity.goalSelector.a(2, newPathFinder);

			// update
			pathFinderSitField.set(nmsEntity, newPathFinder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the value and signature of the first textures property of the player's profile, or
	 * null when there are no properties or no textures.
	 */
	@Override
	public PlayerSkin getPlayerSkin(Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final GameProfile profile = nmsPlayer.getProfile();

		// Checked before get("textures") so a profile with no properties at all returns null
		// early.
		if (profile.getProperties().isEmpty())
			return null;

		final Collection<Property> textures = profile.getProperties().get("textures");

		if (textures.isEmpty())
			return null;

		final Property property = textures.iterator().next();

		return new PlayerSkin(property.getValue(), property.getSignature());
	}

	/**
	 * Converts the NMS players that a returns for the chunk into Bukkit players. A missing chunk
	 * map or any exception gives null rather than an empty list.
	 */
	@Override
	@Nullable
	public Collection<Player> getPlayersSeeingChunk(final org.bukkit.World world, final int x, final int z) {
		try {
			final WorldServer worldServer = ((CraftWorld) world).getHandle();
			final PlayerChunkMap playerChunkMap = worldServer.getChunkProvider().playerChunkMap;

			if (playerChunkMap == null)
				return null;

			final Collection<Player> players = new ArrayList<>();
			// x and z are chunk coordinates, as ChunkCoordIntPair takes them, and false is passed
			// as a's second argument.
			playerChunkMap.a(new ChunkCoordIntPair(x, z), false).forEach(nmsPlayer -> players.add(nmsPlayer.getBukkitEntity()));

			return players;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies each attribute's name, base value and modifiers. The base value is used, not the
	 * final value, so modifiers are only in the modifier list.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public List<AttributeData> getAttributeSnapshots(final Player player) {
		final EntityPlayer p = ((CraftPlayer) player).getHandle();

		final Collection<AttributeInstance> instances = p.getAttributeMap().a();
		final List<AttributeData> list = new ArrayList<>(instances.size());
		for (final AttributeInstance instance : instances) {
			final String key = instance.getAttribute().getName();
			final double value = instance.getBaseValue();

			final Collection<AttributeModifier> modifiers = instance.getModifiers();
			final List<AttributeData.Modifier2> modifierList = new ArrayList<>(modifiers.size());
			// Operations map by index: the number from getOperation().a() indexes
			// AttributeData.Modifier2.Operation.values(), so that enum's order must match.
			for (final AttributeModifier modifier : modifiers)
				modifierList.add(new AttributeData.Modifier2.UuidModifier(modifier.getUniqueId(), modifier.getName(), modifier.getAmount(), AttributeData.Modifier2.Operation.values()[modifier.getOperation().a()]));

			list.add(new AttributeData(key, value, modifierList));
		}

		return list;
	}

	/**
	 * Saves an NMS copy of the item into a compound and converts it. When asNMSCopy gives null,
	 * the method returns null.
	 */
	@Override
	public CompoundTag2 getItemNbt(final ItemStack item) {
		final net.minecraft.server.v1_15_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound emptyNbt = new NBTTagCompound();

		if (nmsItem != null) {
			final NBTTagCompound nbt = (NBTTagCompound) nmsItem.save(emptyNbt);

			return (CompoundTag2) fromNmsNbt(nbt);
		}

		return null;
	}

	/**
	 * tag must convert to an NMS compound, or the cast fails. The NMS stack made by ItemStack.a is
	 * then copied into a Bukkit stack.
	 */
	@Override
	public ItemStack createItemFromNbt(final CompoundTag2 tag) {
		final NBTBase nmsNbt = toNmsNbt(tag);
		final net.minecraft.server.v1_15_R1.ItemStack nmsItem = net.minecraft.server.v1_15_R1.ItemStack.a((NBTTagCompound) nmsNbt);
		return CraftItemStack.asBukkitCopy(nmsItem);
	}

	/**
	 * The abilities are written into an empty compound, and only its nested "abilities" entry is
	 * returned, without the wrapper.
	 */
	@Override
	public CompoundTag2 getPlayerAbilities(final Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();

		// A missing "abilities" entry in the written compound would make getEntry return null and
		// fail on the next call.
		nmsPlayer.abilities.a(tag);

		final CompoundTag2 rootTag = (CompoundTag2) fromNmsNbt(tag);

		return (CompoundTag2) rootTag.getEntry("abilities").getValue();
	}

	@Override
	public void setPlayerAbilities(final Player player, final CompoundTag2 tag) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nbtTag = new NBTTagCompound();

		// Wrapped under "abilities" to match the shape getPlayerAbilities reads. updateAbilities is
		// then called so the change takes effect.
		nbtTag.set("abilities", toNmsNbt(tag));

		nmsPlayer.abilities.b(nbtTag);
		nmsPlayer.updateAbilities();
	}

	/**
	 * Returns the combat tracker's current death message as plain text from getString, with all
	 * formatting dropped.
	 */
	@Override
	public String getDeathMessage(Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final IChatBaseComponent rawMessage = nmsPlayer.combatTracker.getDeathMessage();
		return rawMessage.getString();
	}

	@Override
	public BlockData getBlockDataOf(Block block) {
		return ((CraftBlock)block).getBlockData();
	}

	/**
	 * Goes through the legacy system: type becomes its legacy material, it is paired with the data
	 * byte, and the result is mapped back to a current Material.
	 */
	@Override
	public Material getMaterialByData(Material type, byte data) {
		final CraftMagicNumbers craftMagicNumbers = (CraftMagicNumbers)CraftMagicNumbers.INSTANCE;

		return craftMagicNumbers.fromLegacy(new MaterialData(craftMagicNumbers.toLegacy(type), (byte)data));
	}

	/**
	 * Plays the opening of a container without a real viewer. Ender chests use d; other lootable
	 * containers get startOpen with a fallback player. Other tile entities, or none, are ignored.
	 */
	@Override
	public void simulateChestOpening(org.bukkit.World bukkitWorld, int x, int y, int z) {
		final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
		final TileEntity tileEntity = world.getTileEntity(new BlockPosition(x, y, z));

		if (tileEntity == null)
			return;

		if (tileEntity instanceof TileEntityEnderChest) {
			((TileEntityEnderChest) tileEntity).d();
		} else if (tileEntity instanceof TileEntityLootable) {
			((TileEntityLootable) tileEntity).startOpen(getFallbackPlayer((World) tileEntity.getWorld()));
		}
	}

	/**
	 * The counterpart of simulateChestOpening, using f for ender chests and closeContainer for
	 * lootable containers. Every open should be matched by one close.
	 */
	@Override
	public void simulateChestClosing(org.bukkit.World bukkitWorld, int x, int y, int z) {
		final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
		final TileEntity tileEntity = world.getTileEntity(new BlockPosition(x, y, z));

		if (tileEntity == null)
			return;

		if (tileEntity instanceof TileEntityEnderChest) {
			((TileEntityEnderChest) tileEntity).f();
		} else if (tileEntity instanceof TileEntityLootable) {
			((TileEntityLootable) tileEntity).closeContainer(getFallbackPlayer((World) tileEntity.getWorld()));
		}
	}

	// first online non-spectator, otherwise a dummy human
	private EntityHuman getFallbackPlayer(World world) {
		// Spectators are skipped, and the dummy reports that it is neither spectator nor creative.
		// Either way the chest calls receive a human in the normal game mode.
		for (Player player : Bukkit.getOnlinePlayers()) {
			if (player.getGameMode() == GameMode.SPECTATOR)
				continue;

			return ((CraftPlayer) player).getHandle();
		}

		// The dummy gets a new random UUID on every call and is never added to the world.
		return new EntityHuman(world, new GameProfile(UUID.randomUUID(), "asd")) {

			@Override
			public boolean isSpectator() {
				return false;
			}

			@Override
			public boolean isCreative() {
				return false;
			}
		};
	}

	@Override
	public void setBlockDataSafe(Block block, BlockData data, boolean applyPhysics) {
		((CraftBlock) block).setBlockData(data, applyPhysics);
	}

	/**
	 * Parses a block data string such as "minecraft:oak_stairs[facing=north]". An unparsable
	 * string gives null instead of throwing.
	 */
	@Override
	public BlockData parseBlockData(String key) {
		try {
			return ((CraftServer)Bukkit.getServer()).createBlockData(key);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Unlike parseBlockData, this and createBlockDataWithState let any exception from
	 * createBlockData reach the caller.
	 */
	@Override
	public BlockData getDefaultBlockData(Material mat) {
		return ((CraftServer)Bukkit.getServer()).createBlockData(mat);
	}

	@Override
	public BlockData createBlockDataWithState(Material mat, String stateStr) {
		return ((CraftServer)Bukkit.getServer()).createBlockData(mat, stateStr);
	}

	@Override
	public String getBlockDataName(BlockData data) {
		return IRegistry.BLOCK.getKey(((CraftBlockData)data).getState().getBlock()).toString();
	}

	/**
	 * entityObj must be an NMS EntityHuman, not a Bukkit entity. A wrong type throws a
	 * ClassCastException, which is not caught here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void enableSkinLayers(Object entityObj) {
		try {
			// sets every bit of the byte stored under the "bq" data watcher
			final DataWatcherObject<Byte> watcherObject = (DataWatcherObject<Byte>) ReflectionUtil.findField(EntityHuman.class, "bq").get(null);
			((EntityHuman) entityObj).getDataWatcher().set(watcherObject, (byte) 127);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores tags in a compound named by getPluginName inside the meta's private unhandled-tags
	 * map. A null value removes the key instead of storing it.
	 */
	@Override
	public void setMetaData(ItemMeta meta, String key, Tag<?> value) {
		try {
			final Map<String, NBTBase> map = getMetaNbtMap(meta);

			// Removing the last key also removes the plugin's compound, because returning null
			// from computeIfPresent deletes the mapping.
			if (value == null) {
				map.computeIfPresent(getPluginName(), (name, nested) -> {
					final NBTTagCompound tag = (NBTTagCompound) nested;
					tag.remove(key);
					return tag.isEmpty() ? null : tag;
				});
			} else {
				NBTTagCompound tag = (NBTTagCompound) map.get(getPluginName());

				// When the plugin's compound does not exist yet, the meta's map field is replaced
				// by a HashMap copy, and the new compound goes into that copy. Later calls then
				// find it through the field.
				if (tag == null) {
					final Map<String, NBTBase> copy;
					PacketClassRegistry.unhandledTagsField.set(meta, (copy = new HashMap<>(map)));
					copy.put(getPluginName(), (tag = new NBTTagCompound()));
				}

				// When the compound already exists, the key is written into it in place, and no
				// copy is made.
				tag.set(key, toNmsNbt(value));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the plugin's compound or the key is absent. Otherwise the stored NMS tag
	 * is converted back, so booleans written by setMetaData come back as ByteTag2.
	 */
	@Override
	public Tag<?> getMetaData(ItemMeta meta, String key) {
		try {
			final NBTTagCompound tag = (NBTTagCompound) getMetaNbtMap(meta).get(getPluginName());

			if (tag == null)
				return null;

			final NBTBase nbt = tag.get(key);

			return nbt == null ? null : fromNmsNbt(nbt);
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the meta's unhandled-tags map through PacketClassRegistry.unhandledTagsField. Any
	 * failure is rethrown unchecked through sneakyThrow, and both callers catch it.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getMetaNbtMap(ItemMeta meta) {
		try {
			return (Map<String, NBTBase>) PacketClassRegistry.unhandledTagsField.get(meta);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * collector's handle must be an EntityLiving. receive is given the item's handle and the
	 * amount.
	 */
	@Override
	public void playPickupAnimation(Entity collector, Entity item, int amount) {
		((EntityLiving)((CraftEntity)collector).getHandle()).receive(((CraftEntity)item).getHandle(), amount);
	}

	@Override
	public boolean isSectionEmpty(org.bukkit.World world, int chunkX, int chunkZ, int sectionY) {
		// chunkX and chunkZ are passed to getChunkAt as chunk coordinates, and sectionY indexes the
		// section array. A null section counts as true.
		final net.minecraft.server.v1_15_R1.Chunk chunk = ((CraftWorld)world).getHandle().getChunkAt(chunkX, chunkZ);

		final ChunkSection section = chunk.getSections()[sectionY];

		if (section == null)
			return true;

		return section.c();
	}

	/**
	 * Parses SNBT into the plugin's tag types. Bad syntax becomes an InvalidParameterException
	 * carrying the parser's message, and a null parse result gives an empty CompoundTag2.
	 */
	@Override
	public Tag<?> parseSnbt(String raw) {
		try {
			final NBTTagCompound tag = (NBTTagCompound) MojangsonParser.parse(raw);

			return tag != null ? fromNmsNbt(tag) : new CompoundTag2();
		} catch (CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	/**
	 * Works on an NMS copy of stack and returns a new mirror of that copy. Parsed data is merged
	 * into an existing tag with a, or set as the tag when the item has none.
	 */
	@Override
	public ItemStack withItemData(ItemStack stack, String raw) {
		try {
			final net.minecraft.server.v1_15_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(stack);
			final NBTTagCompound tag = (NBTTagCompound) MojangsonParser.parse(raw);

			if (tag == null || nmsItem == null)
				return stack;

			// With an existing tag, keys that are not in the parsed data are kept. Without one,
			// the parsed compound becomes the whole tag.
			if (nmsItem.getTag() != null)
				nmsItem.getTag().a(tag);
			else
				nmsItem.setTag(tag);

			return CraftItemStack.asCraftMirror(nmsItem);
		} catch (CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	/**
	 * Returns the item's tag as SNBT text, or null when the stack has no NMS form or no tag.
	 */
	@Override
	public String getItemData(ItemStack stack) {
		final net.minecraft.server.v1_15_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(stack);

		if (nmsItem == null || nmsItem.getTag() == null)
			return null;

		return nmsItem.getTag().toString();
	}

	/**
	 * Returns null when the tag cannot be converted, for example when the root type has no case in
	 * toNmsNbt.
	 */
	@Override
	public String toSnbt(CompoundTag2 tag) {
		final NBTBase nbt = toNmsNbt(tag);

		return nbt != null ? nbt.toString() : null;
	}

	/**
	 * Points a fireball along vector with a fixed step of 0.1 per axis unit, then sets its motion
	 * to that step scaled by power.
	 */
	@Override
	public void setFireballDirection(Entity entity, Vector vector, double power) {
		final EntityFireball nmsFireball = ((CraftFireball) entity).getHandle();

		{
			double d0 = vector.getX(), d1 = vector.getY(), d2 = vector.getZ();
			// The vector is normalized first. For (3, 0, 4) the length is 5, so the direction
			// becomes (0.06, 0, 0.08).
			double d3 = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);

			if (d3 == 0.0D) {
				throw new IllegalArgumentException("direction is zero");
			} else {
				nmsFireball.dirX = d0 / d3 * 0.1D;
				nmsFireball.dirY = d1 / d3 * 0.1D;
				nmsFireball.dirZ = d2 / d3 * 0.1D;
			}
		}

		// With that direction and power 2, the motion is (0.12, 0, 0.16). dirX, dirY and dirZ keep
		// the unscaled values.
		nmsFireball.setMot(nmsFireball.dirX * power, nmsFireball.dirY * power, nmsFireball.dirZ * power);

		// velocityChanged is set after the motion so the new motion is marked as changed.
		nmsFireball.velocityChanged = true;

	}

	@Override
	public void setMotd(String motd) {
		// Sets the server MOTD to motd.
		MinecraftServer.getServer().setMotd(motd);
	}

	/**
	 * Rebuilds the player's melee damage from the current cooldown, main-hand enchantments and
	 * critical conditions. No target is involved, so UNDEFINED is passed to EnchantmentManager.a.
	 */
	@Override
	public float getAttackDamage(Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
		final float attackCooldown = nmsPlayer.s(0.5F);
		final float baseDamage = (float) nmsPlayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		final float f1 = EnchantmentManager.a(nmsPlayer.getItemInMainHand(), EnumMonsterType.UNDEFINED);

		// Damage scales with the square of the cooldown value. Base 7 at 1.0 stays 7, and at 0.5
		// it is 7 × (0.2 + 0.25 × 0.8) = 2.8.
		float damage = baseDamage * (0.2F + attackCooldown * attackCooldown * 0.8F);
		// The enchantment bonus scales linearly. A bonus of 1.25 at cooldown 0.5 adds 0.625.
		float f3 = f1 * attackCooldown;

		if (damage > 0.0F || f3 > 0.0D) {
			// A critical hit needs cooldown above 0.9, a positive fall distance, being off the
			// ground, and not climbing, in water, blind or riding.
			final boolean isCrit = attackCooldown > 0.9F
					&& nmsPlayer.fallDistance > 0.0F
					&& !nmsPlayer.onGround
					&& !nmsPlayer.isClimbing()
					&& !nmsPlayer.isInWater()
					&& !nmsPlayer.hasEffect(MobEffects.BLINDNESS)
					&& !nmsPlayer.isPassenger();

			// Sprinting cancels the critical multiplier. Base 7, cooldown 1, bonus 1.25 and a
			// critical hit give 7 × 1.5 + 1.25 = 11.75.
			if (isCrit && !nmsPlayer.isSprinting())
				damage *= 1.5F;

			damage = damage + f3;
		} else
			damage = 0.0F;

		return damage;
	}

	/**
	 * Looks the id up in the given world only, and returns null when no entity there has that id.
	 */
	@Override
	@Nullable
	public Entity getEntityById(org.bukkit.World bukkitWorld, int entityId) {
		final WorldServer world = ((CraftWorld)bukkitWorld).getHandle();
		final net.minecraft.server.v1_15_R1.Entity entity = world.getEntity(entityId);

		return entity != null ? entity.getBukkitEntity() : null;
	}

	/**
	 * Builds one equipment packet per map entry, in the map's iteration order, for the entity id
	 * holoId. No packet is sent here.
	 */
	@Override
	public Object[] createEquipmentPackets(int holoId, Map<HologramEquipment.Slot, ItemStack> items) {
		final Object[] packets = new Object[items.size()];

		int index = 0;
		// getInternalIdV9 must name an EnumItemSlot constant exactly, or valueOf throws an
		// IllegalArgumentException.
		for (Map.Entry<HologramEquipment.Slot, ItemStack> entry : items.entrySet())
			packets[index++] = new PacketPlayOutEntityEquipment(holoId,
					EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()),
					CraftItemStack.asNMSCopy(entry.getValue()));

		return packets;
	}

	/**
	 * Computes the attack damage the tool's main-hand modifiers produce, starting from a base of
	 * 1.0, then adds the enchantment value from EnchantmentManager.a.
	 */
	@Override
	public double getItemDamage(ItemStack tool) {
		final net.minecraft.server.v1_15_R1.ItemStack item = CraftItemStack.asNMSCopy(tool);
		final Multimap<String, AttributeModifier> map = item.a(EnumItemSlot.MAINHAND);
		final Collection<AttributeModifier> modifiers = map.get(GenericAttributes.ATTACK_DAMAGE.getName());

		// An item with no attack-damage modifiers keeps 1.0, and only the enchantment value is
		// added to it.
		double d0 = 1.0D;

		if (!modifiers.isEmpty()) {
			// Additions are summed first. A single ADDITION of 6 gives 1 + 6 = 7.
			double d1 = 1.0D;

			for (AttributeModifier attributemodifier : modifiers)
				if (attributemodifier.getOperation() == AttributeModifier.Operation.ADDITION)
					d1 += attributemodifier.getAmount();

			d0 = d1;

			// Each MULTIPLY_BASE adds a share of the post-addition value. From 7, an amount of 0.5
			// gives 7 + 3.5 = 10.5.
			for (AttributeModifier attributemodifier : modifiers)
				if (attributemodifier.getOperation() == AttributeModifier.Operation.MULTIPLY_BASE)
					d0 += d1 * attributemodifier.getAmount();

			// MULTIPLY_TOTAL factors then multiply the running total. From 10.5, an amount of 0.1
			// gives 11.55.
			for (AttributeModifier attributemodifier : modifiers)
				if (attributemodifier.getOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL)
					d0 *= 1.0D + attributemodifier.getAmount();

			// The attribute's a is applied only in the branch with modifiers, before the
			// enchantment value is added.
			d0 = GenericAttributes.ATTACK_DAMAGE.a(d0);
		}

		return d0 + EnchantmentManager.a(item, EnumMonsterType.UNDEFINED);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void registerCommand(String name, Command command) {
		// The command goes straight into knownCommands under name as its label,
		// replacing any command already there. No aliases or prefixed label are added.
		final SimpleCommandMap commandMap = (SimpleCommandMap) ((CraftServer)Bukkit.getServer()).getCommandMap();

		((Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap)).put(name, command);
	}

	/**
	 * Sends a game state change with id 11 and a value of 1 or 0 to this player only. The
	 * server-side flight settings are not touched.
	 */
	@Override
	public void setFlightAllowed(Player player, boolean allow) {
		sendPacket(player, new PacketPlayOutGameStateChange(11, allow ? 1f : 0f));
	}

	/**
	 * Calls World.getBiome(int, int, int) reflectively and returns the biome's namespaced key as
	 * text. Any failure is rethrown wrapped in a RuntimeException.
	 */
	@Override
	public String getBiomeName(org.bukkit.World world, int x, int y, int z) {
		try {
			// The result is cast to Keyed, so the returned Biome must implement it for getKey to
			// work.
			return ((Keyed) org.bukkit.World.class.getMethod("getBiome", new Class[] {int.class, int.class, int.class}).invoke(world, x, y, z))
					.getKey().toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes a name in namespace:path form, looks it up in Bukkit's biome registry, and sets it
	 * reflectively through World.setBiome(int, int, int, Biome).
	 */
	@Override
	public void setBiomeByName(org.bukkit.World world, int x, int y, int z, String biomeName) {
		// "minecraft:plains" splits into two parts and is looked up. "plains" or "a:b:c" do not
		// give two parts, so the method returns without a change, as it does for an unknown biome.
		final String[] split = biomeName.split(":");

		if (split.length != 2)
			return;

		final Biome biome = Registry.BIOME.get(new NamespacedKey(split[0], split[1]));

		if (biome == null)
			return;

		try {
			org.bukkit.World.class.getMethod("setBiome", new Class[] {int.class, int.class, int.class, Biome.class}).invoke(world, x, y, z, biome);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a new SimpleHelpMap whose initializeGeneralTopics first initializes the given map
	 * and then runs callback. rootHelpMap must be a SimpleHelpMap.
	 */
	@Override
	public HelpMap wrapHelpMap(final HelpMap rootHelpMap, final Runnable callback) {
		final SimpleHelpMap earlyHelpMap = (SimpleHelpMap) rootHelpMap;

		// Only initializeGeneralTopics is overridden. Other calls on the returned map use its own,
		// separately built state, not rootHelpMap's.
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {

			@Override
			public synchronized void initializeGeneralTopics() {
				// Topics are initialized on earlyHelpMap, not on this new instance, before the
				// callback runs.
				earlyHelpMap.initializeGeneralTopics();

				try {
					// Errors from the callback are printed and not propagated, so topic setup is
					// not interrupted by them.
					callback.run();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		};
	}

	/**
	 * Writes helpMap into CraftServer's private helpMap field. A reflection failure is printed and
	 * the server keeps its old map.
	 */
	@Override
	public void setHelpMap(HelpMap helpMap) {
		try {
			ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), helpMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the NMS entity in the given world the same way spawnEntity does, but applies no tag
	 * and does not add it to the world.
	 */
	@Override
	public Object createNmsEntity(EntityType type, org.bukkit.World world) {
		return IRegistry.ENTITY_TYPE.get(new MinecraftKey(type.getName())).a(((CraftWorld) world).getHandle());
	}

	/**
	 * Invokes EntityLiving's getSoundHurt reflectively with DamageSource.GENERIC, then returns the
	 * sound's registry key as text. A null sound or any failure gives null.
	 */
	@Override
	@Nullable
	public String getHurtSoundName(Entity entity) {
		final EntityLiving nms = (EntityLiving) ((CraftEntity) entity).getHandle();

		try {
			final SoundEffect sound = (SoundEffect) ReflectionUtil.findDeclaredMethod(EntityLiving.class, "getSoundHurt", DamageSource.class).invoke(nms, DamageSource.GENERIC);

			return sound == null ? null : IRegistry.SOUND_EVENT.getKey(sound).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	@Nullable
	public String getDeathSoundName(Entity entity) {
		// Same as getHurtSoundName, but for the death sound.
		final EntityLiving nms = (EntityLiving) ((CraftEntity) entity).getHandle();

		try {
			final SoundEffect sound = (SoundEffect) ReflectionUtil.findDeclaredMethod(EntityLiving.class, "getSoundDeath").invoke(nms);

			return sound == null ? null : IRegistry.SOUND_EVENT.getKey(sound).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Removes the first scheduled block tick at the given coordinates from both the nextTickList
	 * and nextTickListHash collections, and returns true. No match, or a reflection failure, gives
	 * false.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean removeScheduledTick(org.bukkit.World world, int x, int y, int z) {
		final WorldServer worldServer = ((CraftWorld) world).getHandle();

		try {
			// The list is read reflectively from the world's block tick list and iterated
			// directly, so removal goes through the iterator.
			final Iterable<NextTickListEntry> entries = (Iterable<NextTickListEntry>) ReflectionUtil.findField(TickListServer.class, "nextTickList").get(worldServer.getBlockTickList());

			for (Iterator<NextTickListEntry> it = entries.iterator(); it.hasNext();) {
				NextTickListEntry entry = (NextTickListEntry) it.next();

				// Coordinates are compared on the position in the entry's field a. The loop stops
				// at the first match, so any further ticks at the same spot stay scheduled.
				if (entry.a.getX() == x && entry.a.getY() == y && entry.a.getZ() == z) {
					// The entry is removed from the iterated list and also from nextTickListHash,
					// so the two collections stay in step.
					it.remove();
					((Collection<?>) ReflectionUtil.findField(TickListServer.class, "nextTickListHash").get(worldServer.getBlockTickList())).remove(entry);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Public form of toNmsNbt. It turns a CompoundTag2 from getBlockNbt into the NMS compound that
	 * setBlockNbt takes.
	 */
	@Override
	public Object toNbtValue(Tag anyTag) {
		return toNmsNbt(anyTag);
	}

	/**
	 * T is inferred as an unchecked exception at the call site, so checked exceptions pass through
	 * without a throws clause. The method never returns normally; the return type only lets
	 * callers write throw sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
