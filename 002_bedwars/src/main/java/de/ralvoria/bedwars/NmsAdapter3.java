/*
 * Implements the BlockDataAdapter operations directly on the server's internal classes. Each
 * method casts the Bukkit objects it gets to their CraftBukkit types, takes the internal handle
 * and calls into it, sends packets it builds itself, or reaches private fields and methods by
 * reflection. NBT crosses the boundary through wrapNbt and unwrapNbt, which convert between the
 * server's tag tree and the plugin's NbtValue types. The block-state, entity, item, ability and
 * item-meta helpers all rely on that pair. setGameMode and sendGameModeUpdate only send packets
 * and leave the player's server-side state alone. Most reflection failures are printed and
 * swallowed, so callers get null, false or an unchanged object instead of an exception.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.minecraft.server.v1_13_R1.AttributeInstance;
import net.minecraft.server.v1_13_R1.AttributeMapBase;
import net.minecraft.server.v1_13_R1.AttributeModifier;
import net.minecraft.server.v1_13_R1.BlockPosition;
import net.minecraft.server.v1_13_R1.BlockStateList;
import net.minecraft.server.v1_13_R1.Blocks;
import net.minecraft.server.v1_13_R1.ChatMessage;
import net.minecraft.server.v1_13_R1.Chunk;
import net.minecraft.server.v1_13_R1.ChunkSection;
import net.minecraft.server.v1_13_R1.ContainerAnvil;
import net.minecraft.server.v1_13_R1.DamageSource;
import net.minecraft.server.v1_13_R1.DataWatcherObject;
import net.minecraft.server.v1_13_R1.DedicatedServer;
import net.minecraft.server.v1_13_R1.EnchantmentManager;
import net.minecraft.server.v1_13_R1.EntityFireball;
import net.minecraft.server.v1_13_R1.EntityHuman;
import net.minecraft.server.v1_13_R1.EntityInsentient;
import net.minecraft.server.v1_13_R1.EntityLiving;
import net.minecraft.server.v1_13_R1.EntityPlayer;
import net.minecraft.server.v1_13_R1.EntityTameableAnimal;
import net.minecraft.server.v1_13_R1.EntityTypes;
import net.minecraft.server.v1_13_R1.EnumGamemode;
import net.minecraft.server.v1_13_R1.EnumItemSlot;
import net.minecraft.server.v1_13_R1.EnumMonsterType;
import net.minecraft.server.v1_13_R1.GenericAttributes;
import net.minecraft.server.v1_13_R1.IBlockData;
import net.minecraft.server.v1_13_R1.IBlockState;
import net.minecraft.server.v1_13_R1.MinecraftKey;
import net.minecraft.server.v1_13_R1.MinecraftServer;
import net.minecraft.server.v1_13_R1.MobEffects;
import net.minecraft.server.v1_13_R1.MojangsonParser;
import net.minecraft.server.v1_13_R1.NBTBase;
import net.minecraft.server.v1_13_R1.NBTTagByte;
import net.minecraft.server.v1_13_R1.NBTTagByteArray;
import net.minecraft.server.v1_13_R1.NBTTagCompound;
import net.minecraft.server.v1_13_R1.NBTTagDouble;
import net.minecraft.server.v1_13_R1.NBTTagFloat;
import net.minecraft.server.v1_13_R1.NBTTagInt;
import net.minecraft.server.v1_13_R1.NBTTagIntArray;
import net.minecraft.server.v1_13_R1.NBTTagList;
import net.minecraft.server.v1_13_R1.NBTTagLong;
import net.minecraft.server.v1_13_R1.NBTTagLongArray;
import net.minecraft.server.v1_13_R1.NBTTagShort;
import net.minecraft.server.v1_13_R1.NBTTagString;
import net.minecraft.server.v1_13_R1.NextTickListEntry;
import net.minecraft.server.v1_13_R1.Packet;
import net.minecraft.server.v1_13_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_13_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_13_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_13_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_13_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_13_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_13_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_13_R1.PathEntity;
import net.minecraft.server.v1_13_R1.PathfinderGoalSit;
import net.minecraft.server.v1_13_R1.PlayerChunk;
import net.minecraft.server.v1_13_R1.PlayerChunkMap;
import net.minecraft.server.v1_13_R1.ScoreboardTeamBase;
import net.minecraft.server.v1_13_R1.SoundEffect;
import net.minecraft.server.v1_13_R1.TickListServer;
import net.minecraft.server.v1_13_R1.TileEntity;
import net.minecraft.server.v1_13_R1.TileEntityEnderChest;
import net.minecraft.server.v1_13_R1.TileEntityLootable;
import net.minecraft.server.v1_13_R1.TileEntitySkull;
import net.minecraft.server.v1_13_R1.World;
import net.minecraft.server.v1_13_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_13_R1.CraftServer;
import org.bukkit.craftbukkit.v1_13_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_13_R1.block.CraftBlock;
import org.bukkit.craftbukkit.v1_13_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_13_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_13_R1.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_13_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_13_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_13_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_13_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_13_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_13_R1.util.CraftMagicNumbers;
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

/**
 * The int passed to the constructor goes straight to BlockDataAdapter, and the class adds no
 * fields. Most public methods cast the Bukkit interfaces they receive to CraftPlayer, CraftEntity,
 * CraftWorld or CraftBlock without checking, so any other implementation fails with
 * ClassCastException.
 */
public class NmsAdapter3 extends BlockDataAdapter {

	public NmsAdapter3(int version) {
		super(version);
	}

	/**
	 * The flag is stored as an int 1 or 0, not as a byte. The fresh tag first goes to the entity's
	 * c, then the key is written into it, and then the whole tag goes to f.
	 */
	public void setNbtFlag(Entity bukkitEntity, String key, boolean b) {
		final net.minecraft.server.v1_13_R1.Entity nmsEntity = ((CraftEntity) bukkitEntity).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();

		nmsEntity.c(tag);
		tag.setInt(key, b ? 1 : 0);
		nmsEntity.f(tag);
	}

	/**
	 * Builds an incoming PERFORM_RESPAWN client command and passes it to the connection's a
	 * instead of calling sendPacket.
	 */
	@Override
	public void respawnPlayer(Player player) {
		((CraftPlayer) player).getHandle().playerConnection
				.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	/**
	 * Casts the handle to EntityInsentient, so only mob entities are accepted here; any other
	 * entity throws ClassCastException.
	 */
	@Override
	public void setFollowRange(Entity bukkitEntity, double range) {
		((EntityInsentient) ((CraftEntity) bukkitEntity).getHandle()).getAttributeInstance(
				GenericAttributes.FOLLOW_RANGE)
				.setValue(range);
	}

	/**
	 * The stored value is twice the argument: speed 0.15 sets MOVEMENT_SPEED to 0.3, so callers
	 * pass half of the attribute value they want. It uses the same EntityInsentient cast as
	 * setFollowRange.
	 */
	@Override
	public void setMovementSpeed(Entity bukkitEntity, double speed) {
		((EntityInsentient) ((CraftEntity) bukkitEntity).getHandle()).getAttributeInstance(
				GenericAttributes.MOVEMENT_SPEED)
				.setValue(speed * 2);
	}

	@Override
	public void navigateTo(Entity entity, Location loc) {
		final EntityInsentient c = (EntityInsentient) ((CraftEntity) entity).getHandle();

		// A null location installs a null path, which ends the current navigation. The speed
		// factor 1 is passed in both branches.
		if (loc == null) {
			c.getNavigation().a((PathEntity) null, 1);
			return;
		}

		// The path is computed from the exact double coordinates and replaces the current one,
		// with speed factor 1.
		final PathEntity path = c.getNavigation().a(loc.getX(), loc.getY(), loc.getZ());

		c.getNavigation().a(path, 1);
	}

	/**
	 * Returns a new item whose NBT holds an empty AttributeModifiers list. The argument is left
	 * untouched, because the clone is copied again by asNMSCopy and the result mirrors that copy.
	 * An empty list is written rather than the key being removed, and an item without a tag gets
	 * one here. A null item comes back as null.
	 */
	@Override
	public ItemStack stripAttributeModifiers(ItemStack item) {
		if (item == null)
			return item;

		final net.minecraft.server.v1_13_R1.ItemStack copy =
				CraftItemStack.asNMSCopy(item.clone());

		final NBTTagCompound nbt;

		if (!copy.hasTag()) {
			nbt = new NBTTagCompound();
			copy.setTag(nbt);
		} else
			nbt = copy.getTag();

		nbt.set("AttributeModifiers", new NBTTagList());
		copy.setTag(nbt);

		return CraftItemStack.asCraftMirror(copy);
	}

	/**
	 * The first value comes from the player's own getPlayerTime and rel is the second. Neither the
	 * world time nor the player's stored time is changed.
	 */
	@Override
	public void sendWorldTimePacket(Player player, long rel) {
		final long abs = player.getPlayerTime();
		final PacketPlayOutUpdateTime packet =
				new PacketPlayOutUpdateTime(abs, rel, false);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Only sends the packet. reason and value are passed on without any check.
	 */
	@Override
	public void sendGameStateChange(Player player, int reason, float value) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(reason, value));
	}

	/**
	 * resetColorTeam runs before the empty check, so an empty member collection only clears the
	 * color team for the viewers. Otherwise one packet is filled by reflection: a gets the color
	 * team name, c the color string, h the color-stripped display names and i the int 0. The same
	 * packet instance then goes to every viewer.
	 */
	@Override
	public void setTeamColor(Collection<Player> members, Collection<Player> players, ChatColor color) {
		resetColorTeam(players, color);

		if (members.isEmpty())
			return;

		// name tag stuff
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"),
				packet, getColorTeamName(color));
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "c"),
				packet, color.toString());
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"),
				packet, StringUtil.stripColorsAll(ParseUtil.getDisplayNames(members)));
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"),
				packet, 0);

		for (Player player: players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Same steps as setTeamColor, but for the hidden-name-tag team. The previous team is removed
	 * first, e gets the NEVER visibility value and h the stripped member names. With no members,
	 * the viewers are left with the team removed and nothing sent in its place.
	 */
	@Override
	public void hideNameTags(Collection<Player> members, Collection<Player> players) {
		removeHiddenNameTagTeam(players);

		if (members.isEmpty())
			return;

		// name tag stuff
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"),
				packet, getHiddenNameTagTeamName());
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "e"),
				packet, ScoreboardTeamBase.EnumNameTagVisibility.NEVER.e);
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"),
				packet, StringUtil.stripColorsAll(ParseUtil.getDisplayNames(members)));
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"),
				packet, 0);

		for (Player player: players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Only the team name in a and the int 1 in i are set; every other packet field keeps its
	 * constructor default.
	 */
	@Override
	public void removeTeam(Collection<Player> players, String teamName) {
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"),
				packet, teamName);
		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"),
				packet, 1);

		for (Player player: players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Sends a client packet with reason 3 and the mode widened to the packet's float. The server
	 * still holds the player's real game mode, so getGameMode is unaffected.
	 */
	@Override
	public void setGameMode(Player player, int gameMode) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(
				new PacketPlayOutGameStateChange(3, gameMode));
	}

	/**
	 * Builds an UPDATE_GAME_MODE player-info packet for the player, then rewrites the mode inside
	 * it so that watchers see newGM while the server keeps the real mode. For each entry of the
	 * list in field b, the first declared field of type EnumGamemode is overwritten and the inner
	 * loop breaks. If reflection fails, the trace is printed and the unmodified packet, still
	 * carrying the real mode, is sent anyway.
	 */
	@Override
	public void sendGameModeUpdate(Player player, List<Player> watchers, int newGM) {
		final EntityPlayer nmsBuyer = ((CraftPlayer) player).getHandle();
		final PacketPlayOutPlayerInfo packet =
				new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, new EntityPlayer[] {
						nmsBuyer
				});

		try {
			final Object insertedData = null;
			final Field dataField = PacketPlayOutPlayerInfo.class.getDeclaredField("b");

			dataField.setAccessible(true);

			for (Object entTrackerData: (List<?>) dataField.get(packet)) {
				for (Field field: entTrackerData.getClass().getDeclaredFields()) {
					if (field.getType() != EnumGamemode.class)
						continue;

					field.setAccessible(true);
					field.set(entTrackerData, EnumGamemode.getById(newGM));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (Player w: watchers) {
			((CraftPlayer) w).getHandle().playerConnection.sendPacket(packet);
		}
	}

	/**
	 * Opens an anvil window backed by a container that is tied to no real block. Its BlockPosition
	 * is the origin, and canUse answers true for any human regardless of that position. Slot 0 is
	 * filled before the window opens, so the default message appears as the input item's name. The
	 * top inventory is returned to the caller.
	 */
	@Override
	public Inventory openAnvilGui(AnvilGUI gui, Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final ContainerAnvil container = new ContainerAnvil(nmsPlayer.inventory,
				nmsPlayer.world, new BlockPosition(0D, 0D, 0D), nmsPlayer) {

			@Override
			public boolean canUse(EntityHuman entityhuman) {
				return true;
			}

			@Override
			public void b(EntityHuman entityhuman) {}
		};
		final Inventory inv = container.getBukkitView().getTopInventory();

		// set default input
		inv.setItem(0, ItemUtils.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));

		// One counter value is used both in the open-window packet and as container.windowId. The
		// two must match for the client's window to refer to this container.
		final int containerId = nmsPlayer.nextContainerCounter();
		final PacketPlayOutOpenWindow packet =
				new PacketPlayOutOpenWindow(containerId, "minecraft:anvil", new ChatMessage(Blocks.ANVIL.m() + ".name"));

		nmsPlayer.playerConnection.sendPacket(packet);

		// The window packet goes out first. Only then does the container become the player's
		// active one and the player get registered as its slot listener.
		nmsPlayer.activeContainer = container;
		container.windowId = containerId;
		container.addSlotListener(nmsPlayer);

		return inv;
	}

	/**
	 * Reads straight from the dedicated server's property table, so a missing key gives null, as
	 * java.util.Properties returns. On a server that is not a DedicatedServer, the cast throws.
	 */
	@Override
	public String getServerProperty(String property) {
		return ((DedicatedServer) MinecraftServer.getServer()).propertyManager.properties.getProperty(property);
	}

	/**
	 * Moves an entity without calling Bukkit's Entity.teleport. A non-player in the same world
	 * gets its position and head yaw set directly and is then passed to entityJoinedWorld with
	 * false; across worlds, teleportTo is used. A player in the same world goes through
	 * playerConnection.teleport. Across worlds, the server's player list moves the player into the
	 * target world's dimension at loc.
	 */
	@Override
	public void teleportWithoutEvent(Entity entity, Location loc) {
		// normal entity
		if (!(entity instanceof CraftPlayer)) {
			final net.minecraft.server.v1_13_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();

			if (!loc.getWorld().equals(entity.getWorld())) // different world
				nmsEntity.teleportTo(loc, false);

			else { // same world
				nmsEntity.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
				nmsEntity.setHeadRotation(loc.getYaw());

				nmsEntity.world.entityJoinedWorld(nmsEntity, false);
			}
		}

		// player
		else {
			final EntityPlayer nmsEntity = ((CraftPlayer) entity).getHandle();

			if (entity.getWorld().equals(loc.getWorld()))
				nmsEntity.playerConnection.teleport(loc);

			else { // different world
				final CraftServer server = (CraftServer) Bukkit.getServer();
				final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();

				server.getHandle().moveToWorld(nmsEntity, nmsWorld.dimension, true, loc, true);
			}
		}
	}

	/**
	 * object must be a server Packet; anything else fails the cast.
	 */
	@Override
	public void sendPacket(Player player, Object object) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) object);
	}

	/**
	 * Puts a new profile into the CraftSkull state passed in. The profile has a random UUID, a
	 * null name and one unsigned textures property holding value unchanged.
	 */
	@Override
	public void setSkullTexture(Skull skull, String value) {
		final CraftSkull c = (CraftSkull) skull;
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put("textures", new Property("textures", value));

		ReflectionUtil.setFieldValue(
				ReflectionUtil.getAccessibleField(CraftSkull.class, "profile"),
				c, profile);
	}

	/**
	 * Reads the tile entity at the block's position in the world, not the profile inside the Skull
	 * state. A block without a skull tile fails the cast or the dereference. A null profile or an
	 * empty textures collection gives null, and when there are several textures the first from the
	 * iterator wins.
	 */
	@Override
	@Nullable
	public String getSkullTexture(Skull skull) {
		final Block block = skull.getBlock();
		final TileEntitySkull tile = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle()
				.getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		final GameProfile profile = tile.getGameProfile();

		if (profile == null)
			return null;

		final Collection<Property> props = profile.getProperties().get("textures");

		if (props.size() >= 1) {
			return props.iterator().next().getValue();
		} else
			return null;
	}

	/**
	 * Builds the same profile shape as setSkullTexture, but with an explicit null signature, and
	 * writes it into the meta's profile field. getDeclaredField looks only at the meta's runtime
	 * class, not its superclasses. Any reflection failure is printed and leaves the old profile in
	 * place.
	 */
	@Override
	public void setSkullMetaTexture(SkullMeta skull, String value) {
		final GameProfile profile = new GameProfile(UUID.randomUUID(), null);

		profile.getProperties().put("textures", new Property("textures", value, null));

		try {
			final Field profileField = skull.getClass().getDeclaredField("profile");

			profileField.setAccessible(true);
			profileField.set(skull, profile);

		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirror of setSkullMetaTexture. A null profile or no textures gives null, the first textures
	 * value wins, and reflection failures are printed and give null.
	 */
	@Override
	@Nullable
	public String getSkullMetaTexture(SkullMeta skull) {
		try {
			final Field profileField = skull.getClass().getDeclaredField("profile");

			profileField.setAccessible(true);

			final GameProfile profile = (GameProfile) profileField.get(skull);

			if (profile == null)
				return null;

			final Collection<Property> props = profile.getProperties().get("textures");

			if (props.size() >= 1) {
				return props.iterator().next().getValue();
			} else
				return null;

		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Wraps the entity's full save output. The cast holds because wrapNbt turns a type-10 compound
	 * into a CompoundNbtValue.
	 */
	@Override
	public CompoundNbtValue getEntityNbt(Entity entity) {
		final NBTTagCompound nmsTag = new NBTTagCompound();

		((CraftEntity) entity).getHandle().save(nmsTag);

		return (CompoundNbtValue) wrapNbt(nmsTag);
	}

	/**
	 * Recursively converts a server tag into the plugin's value tree by switching on the NBT type
	 * id, from 1 for byte to 12 for long array, and casting to the matching tag class. Any other
	 * id returns null. Lists and compounds drop children that come back null instead of storing
	 * them. Compound entries become EnchantTag key/value pairs in an ArrayDeque, in the order
	 * getKeys yields them.
	 */
	private NbtValue<?> wrapNbt(NBTBase nbt) {
		switch (nbt.getTypeId()) {
			case 1: {
				return new ByteNbtValue(((NBTTagByte) nbt).g());
			}
			case 2: {
				return new ShortNbtValue(((NBTTagShort) nbt).f());
			}
			case 3: {
				return new IntNbtValue(((NBTTagInt) nbt).e());
			}
			case 4: {
				return new LongNbtValue(((NBTTagLong) nbt).d());
			}
			case 5: {
				return new FloatNbtValue(((NBTTagFloat) nbt).i());
			}
			case 6: {
				return new DoubleNbtValue(((NBTTagDouble) nbt).asDouble());
			}
			case 7: {
				return new ByteArrayNbtValue(((NBTTagByteArray) nbt).c());
			}
			case 8: {
				return new StringNbtValue(nbt.b_());
			}
			case 9: {
				final NBTTagList list = (NBTTagList) nbt;
				final NbtList result = new NbtList(new ArrayList<>(list.size()));

				for (int i = 0; i < list.size(); i++) {
					final NbtValue<?> entry = wrapNbt(list.get(i));

					if (entry != null)
						result.getValue().add(entry);
				}

				return result;
			}
			case 10: {
				final NBTTagCompound compound = (NBTTagCompound) nbt;
				final CompoundNbtValue result = new CompoundNbtValue(new ArrayDeque<>(compound.getKeys().size()));

				for (String key: compound.getKeys()) {
					final NbtValue<?> entry = wrapNbt(compound.get(key));

					if (entry == null)
						continue;

					result.getValue().add(new EnchantTag(key, entry));
				}

				return result;
			}
			case 11: {
				return new IntArrayNbtValue(((NBTTagIntArray) nbt).d());
			}
			case 12: {
				return new LongArrayNbtValue(((NBTTagLongArray) nbt).d());
			}
		}

		return null;
	}

	/**
	 * Inverse of wrapNbt, switching on the plugin type instead of an id. BOOLEAN has no tag of its
	 * own and becomes a byte, so a round trip changes its type: true becomes byte 1, then case 1
	 * of wrapNbt, then ByteNbtValue 1. COLLECTION_FLAGS is the compound case, rebuilt from its
	 * EnchantTag entries with null children skipped. Unmatched types return null, and a null
	 * argument throws at getType.
	 */
	@Override
	public NBTBase unwrapNbt(NbtValue<?> nbt) {
		switch (nbt.getType()) {
			case BOOLEAN: {
				return new NBTTagByte((byte) (((NbtBoolean) nbt).getValue() ? 1 : 0));
			}
			case BYTE: {
				return new NBTTagByte(((ByteNbtValue) nbt).getValue().byteValue());
			}
			case SHORT: {
				return new NBTTagShort(((ShortNbtValue) nbt).getValue().shortValue());
			}
			case INTEGER: {
				return new NBTTagInt(((IntNbtValue) nbt).getValue().intValue());
			}
			case LONG: {
				return new NBTTagLong(((LongNbtValue) nbt).getValue().longValue());
			}
			case FLOAT: {
				return new NBTTagFloat(((FloatNbtValue) nbt).getValue().floatValue());
			}
			case DOUBLE: {
				return new NBTTagDouble(((DoubleNbtValue) nbt).getValue().doubleValue());
			}
			case ARRAY_BYTE: {
				return new NBTTagByteArray(((ByteArrayNbtValue) nbt).getValue());
			}
			case STRING: {
				return new NBTTagString(((StringNbtValue) nbt).getValue());
			}
			case COLLECTION: {
				final NbtList list = (NbtList) nbt;
				final NBTTagList result = new NBTTagList();

				for (NbtValue<?> entry: list.getValue()) {
					final NBTBase unwrapped = unwrapNbt(entry);

					if (unwrapped != null)
						result.add(unwrapped);
				}

				return result;
			}
			case COLLECTION_FLAGS: {
				final CompoundNbtValue compound = (CompoundNbtValue) nbt;
				final NBTTagCompound result = new NBTTagCompound();

				for (EnchantTag entry: compound.getValue()) {
					final NBTBase unwrapped = unwrapNbt((NbtValue<?>) entry.getNbtValue());

					if (unwrapped != null)
						result.set(entry.getKey(), unwrapped);
				}

				return result;
			}
			case ARRAY_INTEGER: {
				return new NBTTagIntArray(((IntArrayNbtValue) nbt).getValue());
			}
			case ARRAY_LONG: {
				return new NBTTagLongArray(((LongArrayNbtValue) nbt).getValue());
			}
		}

		return null;
	}

	/**
	 * Captures the block at loc as a compound with up to three keys. type holds the block's
	 * registry key from getKey. hologram holds the block entity's saved data with id, x, y and z
	 * removed. state maps each block property name to its value name as a string.
	 * placeBlockFromNbt reads the same keys but takes a raw NBTTagCompound, so this result must
	 * pass through unwrapNbt first.
	 */
	@Override
	@Nullable
	public CompoundNbtValue captureBlockState(Location loc) {
		final CompoundNbtValue container = new CompoundNbtValue();
		final World w = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		container.add(new EnchantTag("type", new StringNbtValue(((MinecraftKey) net.minecraft.server.v1_13_R1.Block.REGISTRY.b(w.getType(pos).getBlock())).getKey())));

		final TileEntity tile = w.getTileEntity(pos);

		if (tile != null) {
			final NBTTagCompound hologramTag = tile.save(new NBTTagCompound());

			// The block entity data is kept only when d() on the saved tag is at least 5;
			// otherwise no hologram key is written.
			if (hologramTag.d() >= 5) {
				@SuppressWarnings("unchecked")
				final CompoundNbtValue cv = (CompoundNbtValue) wrapNbt(hologramTag);

				cv.remove("id");
				cv.remove("x");
				cv.remove("y");
				cv.remove("z");

				container.getValue().add(new EnchantTag("hologram", cv));
			}
		}

		final CompoundNbtValue stateTag = new CompoundNbtValue();

		// The block data at pos is read again here. Each property's value goes through
		// getPropertyValueName to get its text form, for example facing stored as the string
		// "north".
		for (Map.Entry<IBlockState<?>, Comparable<?>> blockStateValue: w.getType(pos).b().entrySet()) {
			final IBlockState<?> key = blockStateValue.getKey();

			stateTag.add(new EnchantTag(key.a(), new StringNbtValue(getPropertyValueName(key, blockStateValue.getValue()))));
		}

		// The state key is added only when the block has at least one property.
		if (stateTag.getValue().size() >= 1)
			container.add(new EnchantTag("state", stateTag));

		if (container.getValue().size() < 1)
			return null;

		return container;
	}

	/**
	 * Casts the wildcard value to the property's own type T so that IBlockState<T>.a(T) can be
	 * called. The wildcard types from the entry set do not match that signature otherwise.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Comparable<T>> String getPropertyValueName(IBlockState<T> iblockstate, Comparable<?> comparable) {
		return iblockstate.a((T) comparable);
	}

	/**
	 * Expects the raw tag produced by unwrapping a captureBlockState result. The block is resolved
	 * from its registry key, and each string-typed state entry is applied on top of the default
	 * block data. Entries of another type, property names the block lacks and values that do not
	 * parse are skipped, so those properties keep their defaults. The block is written straight
	 * into the chunk section rather than through a world setType call. Afterwards, hologram data
	 * is loaded if a tile exists at the position.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void placeBlockFromNbt(Location loc, Object originalNbt) {
		final NBTTagCompound container = (NBTTagCompound) originalNbt;

		final NBTTagCompound hologramTag = (NBTTagCompound) container.get("hologram");
		final NBTTagCompound blockStates = (NBTTagCompound) container.get("state");
		final NBTTagString type = (NBTTagString) container.get("type");
		final World w = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		if (type != null) {
			IBlockData data = ((net.minecraft.server.v1_13_R1.Block) net.minecraft.server.v1_13_R1.Block.REGISTRY.get(new MinecraftKey((type).b_()))).getBlockData();

			if (blockStates != null) {
				final BlockStateList<net.minecraft.server.v1_13_R1.Block, IBlockData> blockStateList = data.getBlock().getStates();

				for (String key: blockStates.getKeys()) {
					final NBTBase dataValue = blockStates.get(key);

					if (dataValue.getTypeId() != 8)
						continue;

					final IBlockState<?> property = blockStateList.a(key);

					if (property == null)
						continue;

					// property.b turns the text into an Optional; an empty one leaves data as it
					// was.
					final Optional<?> value = property.b(dataValue.b_());

					if (value.isPresent())
						data = withProperty(data, property, value.get());
				}
			}

			// Block coordinates are split into chunk, section and in-section parts. For x=-17,
			// y=70, z=33: the chunk is (-17>>4, 33>>4) = (-2, 2), the section is 70>>4 = 4, and
			// the & 15 masks give local (15, 6, 1). The arithmetic shift keeps negative
			// coordinates in the right chunk. y>>4 must be a valid index into the section array,
			// or the access throws.
			final int x = loc.getBlockX();
			final int y = loc.getBlockY();
			final int z = loc.getBlockZ();
			final BlockPosition blockPos = new BlockPosition(x, y, z);
			final Chunk chunk = w.getChunkAt(x >> 4, z >> 4);
			final ChunkSection[] chunkSections = chunk.getSections();
			ChunkSection chunksection = chunkSections[y >> 4];

			// A missing section is created with base y (y>>4)<<4, which is 64 in the example, and
			// stored in the array before it is used. The world provider's g supplies the second
			// constructor argument.
			if (chunksection == null)
				chunkSections[y >> 4] = chunksection = new ChunkSection(y >> 4 << 4, w.worldProvider.g());

			chunksection.setType(x & 15, y & 15, z & 15, data);

			chunk.d(blockPos);
		}

		// x, y and z are set to the target position before load, replacing the coordinates that
		// captureBlockState stripped. Without a tile at pos, the hologram data is ignored.
		if (hologramTag != null) {
			final TileEntity tile = w.getTileEntity(pos);

			if (tile != null) {
				hologramTag.setInt("x", loc.getBlockX());
				hologramTag.setInt("y", loc.getBlockY());
				hologramTag.setInt("z", loc.getBlockZ());
				tile.load(hologramTag);
			}
		}
	}

	private static <T extends Comparable<T>, V extends T> IBlockData withProperty(IBlockData data, Object property,
	                                                                              Object value) {
		return data.set((IBlockState<T>) property, (T) value);
	}

	/**
	 * Creates the entity from the Bukkit type's name, passes the raw tag to f, and only then adds
	 * the entity to the world, so it enters the world with that data already applied. createEntity
	 * stops before both of those steps.
	 */
	@Override
	public Entity spawnEntityFromNbt(org.bukkit.World world, EntityType type, Object originalNbt) {
		final WorldServer w = ((CraftWorld) world).getHandle();
		final net.minecraft.server.v1_13_R1.Entity nmsEnt = EntityTypes.a(w, new MinecraftKey(type.getName()));

		nmsEnt.f((NBTTagCompound) originalNbt);
		w.addEntity(nmsEnt);

		return nmsEnt.getBukkitEntity();
	}

	/**
	 * Rewrites the bed data at b with the given facing and part. The false is applyPhysics, so
	 * neighbouring blocks get no physics update from this change. The block must already be a bed,
	 * or the cast to CraftBed throws.
	 */
	@Override
	public void setBedFacing(Block b, BlockFace face, boolean isHead) {
		final CraftBlock cblock = (CraftBlock) b;
		final CraftBed bed = (CraftBed) cblock.getBlockData();

		bed.setFacing(face);
		bed.setPart(isHead ? Bed.Part.HEAD : Bed.Part.FOOT);

		cblock.setBlockData(bed, false);
	}

	/**
	 * Replaces the tameable animal's sit goal with one whose a() answers false. The old goal is
	 * read from the goalSit field and removed from the goal selector. The new goal is then added
	 * with the int 2, and the field is pointed at it so later readers of goalSit get the new goal.
	 * The cast sits outside the try, so a non-tameable entity throws; reflection failures inside
	 * the try are only printed.
	 */
	@Override
	public void disableSitGoal(Entity entity) {
		final EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		final PathfinderGoalSit newGoal = new PathfinderGoalSit(nmsEntity) {

			@Override
			public boolean a() {
				return false;
			}
		};

		try {
			final Field sitGoalField = ReflectionUtil.getAccessibleField(EntityTameableAnimal.class, "goalSit");
			final PathfinderGoalSit sitGoal = (PathfinderGoalSit) sitGoalField.get(nmsEntity);

			// remove the old goal and add the new one
			nmsEntity.goalSelector.a(sitGoal);
			nmsEntity.goalSelector.a(2, newGoal);

			// update field
			sitGoalField.set(nmsEntity, newGoal);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first textures property of the player's own profile as the bytes of its value
	 * and signature, using String.getBytes with the platform default charset. A profile with no
	 * properties, or none under textures, gives null.
	 */
	@Override
	public SkinData2 getSkinTextures(Player player) {
		final GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();

		if (profile.getProperties().isEmpty())
			return null;

		final Collection<Property> props = profile.getProperties().get("textures");

		if (props.isEmpty())
			return null;

		final Property prop = props.iterator().next();

		return new SkinData2(prop.getValue().getBytes(), prop.getSignature().getBytes());
	}

	/**
	 * A null PlayerChunk means the map has no entry for these chunk coordinates. The list from
	 * field c is copied before the loop, so changes to that list during iteration cannot disturb
	 * it. Any exception is printed and gives null.
	 */
	@Override
	@Nullable
	public List<Player> getPlayersInChunk(org.bukkit.World world, int x, int z) {
		try {
			final PlayerChunk chunk = ((CraftWorld) world).getHandle().getPlayerChunkMap().getChunk(x, z);

			if (chunk == null)
				return null;

			final List<EntityPlayer> nmsPlayers = chunk.c;
			final List<Player> result = new ArrayList<>(nmsPlayers.size());

			for (EntityPlayer p: new ArrayList<>(nmsPlayers)) { // iterate over a copy
				result.add(p.getBukkitEntity());
			}

			return result;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each attribute becomes a snapshot holding its name, b() as the base, and its modifiers. Each
	 * modifier's numeric c() picks Operation.values()[n], so the Operation constants must be in id
	 * order: id 0 maps to the first constant. setAttributeSnapshots turns the operation back into
	 * a number with ordinal().
	 */
	@Override
	public List<AttributeData> getAttributeSnapshots(Player player) {
		final Collection<AttributeInstance> originalAttributes = ((CraftPlayer) player).getHandle().getAttributeMap().a();
		final List<AttributeData> result = new ArrayList<>(originalAttributes.size());

		for (AttributeInstance entry: originalAttributes) {
			final String name = entry.getAttribute().getName();
			final double base = entry.b();
			final Collection<AttributeModifier> originalModifiers = entry.c();
			final List<AttributeData.Modifier2> modifiers = new ArrayList<>(originalModifiers.size());

			for (AttributeModifier m: originalModifiers) {
				modifiers.add(
						new AttributeData.Modifier2(m.a(), m.b(), m.d(), AttributeData.Modifier2.Operation.values()[m.c()]));
			}

			result.add(new AttributeData(name, base, modifiers));
		}

		return result;
	}

	/**
	 * Restores snapshots by attribute name; a name the player's map does not know is skipped. For
	 * each snapshot, the base value is set first, then the existing modifiers are passed to c one
	 * by one, then the snapshot's modifiers are passed to b. Attributes missing from the list keep
	 * their current state.
	 */
	@Override
	public void setAttributeSnapshots(Player player, List<AttributeData> snapshots) {
		final AttributeMapBase attributes = ((CraftPlayer) player).getHandle().getAttributeMap();

		for (AttributeData entry: snapshots) {
			final AttributeInstance attr = attributes.a(entry.getName());

			if (attr == null)
				continue;

			attr.setValue(entry.getBaseValue());

			// reset modifiers
			for (AttributeModifier def: attr.c())
				attr.c(def);

			// add new ones
			for (AttributeData.Modifier2 m: entry.getModifiers()) {
				attr.b(new AttributeModifier(
						m.getId(), m.getName(), m.getAmount(),
						m.getOperation().ordinal()));
			}
		}
	}

	/**
	 * When asNMSCopy returns null the result is null; otherwise the item's save output is wrapped
	 * into a compound.
	 */
	@Override
	public CompoundNbtValue itemToNbt(ItemStack item) {
		final net.minecraft.server.v1_13_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound nbt = new NBTTagCompound();

		return nmsItem != null ?
				(CompoundNbtValue) wrapNbt(nmsItem.save(nbt))
				: null;
	}

	/**
	 * Inverse of itemToNbt: the compound is unwrapped, handed to the server ItemStack.a, and the
	 * Bukkit copy of the result is returned.
	 */
	@Override
	public ItemStack nbtToItem(CompoundNbtValue compound) {
		return CraftItemStack.asBukkitCopy(
				net.minecraft.server.v1_13_R1.ItemStack.a((NBTTagCompound) unwrapNbt(compound)));
	}

	/**
	 * After abilities.a has received the fresh tag, only the compound under its abilities key is
	 * returned.
	 */
	@Override
	public CompoundNbtValue getAbilitiesNbt(Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nmsTag = new NBTTagCompound();

		nmsPlayer.abilities.a(nmsTag);

		return ((CompoundNbtValue) wrapNbt(nmsTag))
				.get("abilities")
				.as(CompoundNbtValue.class);
	}

	/**
	 * Mirror of getAbilitiesNbt. The compound is nested under the same abilities key before the
	 * tag goes to b, and updateAbilities runs only after that.
	 */
	@Override
	public void setAbilitiesNbt(Player player, CompoundNbtValue tag) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound nmsTag = new NBTTagCompound();

		nmsTag.set("abilities", unwrapNbt(tag));
		nmsPlayer.abilities.b(nmsTag);
		nmsPlayer.updateAbilities();
	}

	@Override
	public String getDeathMessage(Player player) {
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().getString();
	}

	/**
	 * Removing comes before adding, so the player is registered with the chunk map afresh.
	 * Reversing the two calls would leave the player removed.
	 */
	@Override
	public void refreshPlayerChunk(Player player) {
		final PlayerChunkMap playerChunkMap = ((CraftPlayer) player).getHandle().getWorldServer().getPlayerChunkMap();
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

		playerChunkMap.removePlayer(entityPlayer);
		playerChunkMap.addPlayer(entityPlayer);
	}

	@Override
	public BlockData getBlockData3(Block block) {
		return ((CraftBlock) block).getBlockData();
	}

	/**
	 * Converts material to its legacy form, pairs it with the data byte in a MaterialData, and
	 * asks CraftMagicNumbers for the matching current material.
	 */
	@Override
	public Material getLegacyMaterial(Material material, byte data) {
		return ((CraftMagicNumbers) CraftMagicNumbers.INSTANCE)
				.fromLegacy(new MaterialData(CraftMagicNumbers.toLegacy(material), data));
	}

	/**
	 * An ender chest uses its own c() with no human involved. Other lootable containers need a
	 * human for startOpen, which getContainerViewer supplies. Any other block entity, or none at
	 * all, is ignored.
	 */
	@Override
	public void openContainer(org.bukkit.World world, int x, int y, int z) {
		TileEntity tile = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));

		if (tile == null)
			return;

		else if (tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tile).c();

		else if (tile instanceof TileEntityLootable) {
			final EntityHuman dummyHuman = getContainerViewer(tile.getWorld());

			((TileEntityLootable) tile).startOpen(dummyHuman);
		}
	}

	/**
	 * Counterpart of openContainer using d() and closeContainer. The human may differ from the one
	 * used at open time, because getContainerViewer picks again on every call.
	 */
	@Override
	public void closeContainer2(org.bukkit.World world, int x, int y, int z) {
		TileEntity tile = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));

		if (tile == null)
			return;

		else if (tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tile).d();

		else if (tile instanceof TileEntityLootable) {
			final EntityHuman dummyHuman = getContainerViewer(tile.getWorld());

			((TileEntityLootable) tile).closeContainer(dummyHuman);
		}
	}

	/**
	 * Returns the first online non-spectator player from any world, not necessarily w. Only when
	 * there is none is a throwaway EntityHuman built in w with a random UUID, with isSpectator and
	 * u overridden to return false.
	 */
	private EntityHuman getContainerViewer(World w) {
		// find existing player
		for (Player p: Bukkit.getOnlinePlayers()) {
			if (p.getGameMode() != GameMode.SPECTATOR)
				return ((CraftPlayer) p).getHandle();
		}

		// no player present, create custom dummy entity
		return new EntityHuman(w, new GameProfile(UUID.randomUUID(), "asd")) {

			@Override
			public boolean isSpectator() {
				return false;
			}

			@Override
			public boolean u() {
				return false;
			}
		};
	}

	@Override
	public void setBlockData3(Block block, BlockData data, boolean applyPhysics) {
		((CraftBlock) block).setBlockData(data, applyPhysics);
	}

	/**
	 * Only IllegalArgumentException from parsing becomes null; other exceptions propagate to the
	 * caller.
	 */
	@Override
	public BlockData createBlockDataFromString(String data) {
		try {
			return ((CraftServer) Bukkit.getServer()).createBlockData(data);

		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public BlockData createBlockDataFromMaterial(Material material) {
		return ((CraftServer) Bukkit.getServer()).createBlockData(material);
	}

	@Override
	public BlockData createBlockDataWithState(Material material, String state) {
		return ((CraftServer) Bukkit.getServer()).createBlockData(material, state);
	}

	/**
	 * Returns only the block's registry key as text, with no property values, so different states
	 * of one block give the same string.
	 */
	@Override
	public String getBlockDataString(BlockData data) {
		return ((MinecraftKey) net.minecraft.server.v1_13_R1.Block.REGISTRY.b(((CraftBlockData) data).getState().getBlock())).toString();
	}

	/**
	 * Reads the DataWatcherObject from EntityHuman's bx field; get(null) works because the field
	 * is static. It then sets the seven low bits, 0x7F or 127. An argument that is not an
	 * EntityHuman throws ClassCastException, which the catch does not cover.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setAllEntityFlags(Object _entity) {
		try {
			final EntityHuman entity = (EntityHuman) _entity;
			final Field dwoField = ReflectionUtil.getAccessibleField(EntityHuman.class, "bx");
			final DataWatcherObject<Byte> dwo = (DataWatcherObject<Byte>) dwoField.get(null);

			entity.getDataWatcher().set(dwo, (byte) (0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40));
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes value into a compound kept under getCustomTagKey in the map from the meta's
	 * unhandled-tags field, creating that compound on first use. Failures are printed.
	 */
	@Override
	public void setMetaNbt(ItemMeta meta, String key, NbtValue<?> value) {
		try {
			final Map<String, NBTBase> map = getMetaTagMap(meta);
			final NBTTagCompound tag = (NBTTagCompound) map.computeIfAbsent(getCustomTagKey(), (k) -> new NBTTagCompound());

			tag.set(key, unwrapNbt(value));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike setMetaNbt, this never creates the compound. A missing compound and a missing key
	 * both give null.
	 */
	@Override
	public NbtValue<?> getMetaNbt(ItemMeta meta, String key) {
		try {
			final Map<String, NBTBase> map = getMetaTagMap(meta);
			final NBTTagCompound tag = (NBTTagCompound) map.get(getCustomTagKey());

			if (tag == null)
				return null;

			final NBTBase nbt = tag.get(key);

			return nbt != null ? wrapNbt(nbt) : null;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getMetaTagMap(ItemMeta meta) throws Exception {
		return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
	}

	/**
	 * dmg is widened to the float receive takes, and the source entity's handle is passed as the
	 * first argument.
	 */
	@Override
	public void hurtEntity(Entity bukkitEntity, Entity sourceBukkitEntity, int dmg) {
		((EntityLiving) ((CraftEntity) bukkitEntity).getHandle()).receive(((CraftEntity) sourceBukkitEntity).getHandle(), dmg);
	}

	/**
	 * A null section counts as empty without asking the section. sectionIndex must lie inside the
	 * section array.
	 */
	@Override
	public boolean isChunkSectionEmpty(org.bukkit.World world, int chunkX, int chunkZ, int sectionIndex) {
		final ChunkSection section = ((CraftWorld) world).getHandle().getChunkAt(chunkX, chunkZ).getSections()[sectionIndex];

		return section == null || section.a();
	}

	/**
	 * Syntax errors surface as InvalidParameterException carrying the parser's message. A null
	 * parse result gives an empty compound.
	 */
	@Override
	public NbtValue<?> parseNbt(String nbt) {
		try {
			final NBTTagCompound c = MojangsonParser.parse(nbt);

			return c != null ? wrapNbt(c) : new CompoundNbtValue();

		} catch (CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	/**
	 * Works on a copy. The parsed compound goes to the existing tag's a, or becomes the tag when
	 * there is none. The mirror of the copy is returned, so stack itself is not changed. A null
	 * parse result returns the original stack.
	 */
	@Override
	public ItemStack mergeItemNbt(ItemStack stack, String nbt) {
		try {
			final net.minecraft.server.v1_13_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(stack);
			final NBTTagCompound c = MojangsonParser.parse(nbt);

			if (c == null)
				return stack;

			if (nmsItem.getTag() != null)
				nmsItem.getTag().a(c);
			else
				nmsItem.setTag(c);

			return CraftItemStack.asCraftMirror(nmsItem);

		} catch (CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	/**
	 * Null when the copy or its tag is missing; otherwise the tag's own toString text.
	 */
	@Override
	public String getItemNbtString(ItemStack stack) {
		final net.minecraft.server.v1_13_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);

		return nmsStack != null && nmsStack.getTag() != null ?
				nmsStack.getTag().toString() : null;
	}

	@Override
	public String nbtToString(CompoundNbtValue compound) {
		final NBTBase nbt = unwrapNbt(compound);

		return nbt != null ? nbt.toString() : null;
	}

	/**
	 * Sets the fireball's direction fields to a vector of length speed * 0.1 along direction. The
	 * * 10 cancels out in the normalisation: direction (0, 3, 4) with speed 2 gives d = (0, 30,
	 * 40), f = 50, and dir = (0, 0.12, 0.16), whose length is 0.2. A zero direction makes f zero
	 * and every component NaN.
	 */
	@Override
	public void setFireballDirection(Entity entity, Vector direction, double speed) {
		final EntityFireball fireball = ((CraftFireball) entity).getHandle();

		double d0 = direction.getX() * 10.0D;
		double d1 = direction.getY() * 10.0D;
		double d2 = direction.getZ() * 10.0D;
		double f = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);

		fireball.dirX = d0 / f * speed * 0.1D;
		fireball.dirY = d1 / f * speed * 0.1D;
		fireball.dirZ = d2 / f * speed * 0.1D;
	}

	@Override
	public void setMotd6(String motd) {
		MinecraftServer.getServer().setMotd(motd);
	}

	/**
	 * Estimates the current melee damage. f from r(0.5F) scales the attribute by 0.2 + 0.8 f² and
	 * the enchantment bonus by f, so f = 0.5 leaves 40 percent of the base and half the bonus. A
	 * critical hit needs f above 0.9, falling, airborne, not z_(), not in water, not blind, not
	 * riding and not sprinting. It multiplies the base by 1.5 before the bonus is added: base 7,
	 * bonus 1.25 and f = 1 give 10.5 + 1.25 = 11.75. When both parts are 0 or less, the result is
	 * 0.
	 */
	@Override
	public float getAttackDamage(Player player) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

		final float f = nmsPlayer.r(0.5F);
		float dmg = (float)nmsPlayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
		float enchantBonus = EnchantmentManager.a(nmsPlayer.getItemInMainHand(), EnumMonsterType.UNDEFINED);

		dmg *= 0.2F + f * f * 0.8F;
		enchantBonus *= f;

		if (dmg > 0.0F || enchantBonus > 0.0F) {
			final boolean crit = f > 0.9F
					&& nmsPlayer.fallDistance > 0.0F
					&& !nmsPlayer.onGround
					&& !nmsPlayer.z_()
					&& !nmsPlayer.isInWater()
					&& !nmsPlayer.hasEffect(MobEffects.BLINDNESS)
					&& !nmsPlayer.isPassenger();

			if (crit && !nmsPlayer.isSprinting())
				dmg *= 1.5F;

			return dmg + enchantBonus;
		}

		return 0.0f;
	}

	/**
	 * Returns null when the world has no entity with that id.
	 */
	@Override
	@Nullable
	public Entity getEntityById(org.bukkit.World world, int entityId) {
		final net.minecraft.server.v1_13_R1.Entity nmsEntity = ((CraftWorld) world).getHandle().getEntity(entityId);

		return nmsEntity != null ? nmsEntity.getBukkitEntity() : null;
	}

	/**
	 * Builds one equipment packet per map entry, stored in the map's iteration order. The slot
	 * name from getInternalIdV9 is resolved with EnumItemSlot.valueOf, which throws for a name
	 * that matches no constant.
	 */
	@Override
	public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> equipment) {
		final Object[] result = new Object[equipment.size()];
		int i = 0;

		for (Map.Entry<HologramEquipment.Slot, ItemStack> entry: equipment.entrySet()) {
			result[i++] = new PacketPlayOutEntityEquipment(
					entityId, EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()),
					CraftItemStack.asNMSCopy(entry.getValue()));
		}

		return result;
	}

	/**
	 * First comes a square test on x and z only: with a view distance of 10, the half-width is (10
	 * - 1) * 16 = 144 blocks around the player. The final answer then comes from the chunk map's a
	 * with the player and the chunk coordinates. The cast happens before the shift, so x = -1.5
	 * becomes -1 and then chunk -1.
	 */
	@Override
	public boolean isLocationInView(Player p, org.bukkit.World world, EntityType entityType, double x, double y, double z) {
		final int locChunkX = (int) x >> 4;
		final int locChunkZ = (int) z >> 4;

		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final EntityPlayer nmsPlayer = ((CraftPlayer) p).getHandle();

		final int viewDistance = (nmsWorld.spigotConfig.viewDistance - 1) * 16;
		final double diffX = nmsPlayer.locX - x;
		final double diffZ = nmsPlayer.locZ - z;

		final boolean inRange = diffX >= -viewDistance
				&& diffX <= viewDistance
				&& diffZ >= -viewDistance
				&& diffZ <= viewDistance;

		if (!inRange)
			return false;

		final PlayerChunkMap chunkMap = ((CraftWorld) world).getHandle().getPlayerChunkMap();

		return chunkMap.a(nmsPlayer, locChunkX, locChunkZ);
	}

	@Override
	public double getItemDamage(ItemStack item) {
		final net.minecraft.server.v1_13_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		final Collection<AttributeModifier> attrs = nmsItem.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE.getName());

		// Operation ids other than 0, 1 and 2 are ignored by all three loops below.
		double result = 1D;

		if (!attrs.isEmpty()) {
			// Operation 0 modifiers add to a base of 1. Operation 1 modifiers then add multiples
			// of that sum, and operation 2 modifiers multiply by 1 + amount. For example,
			// +6 (op 0), 0.5 (op 1) and 0.1 (op 2) give added 7, total 7 + 3.5 = 10.5, then 10.5 *
			// 1.1 = 11.55. With no modifiers at all, the result stays 1 plus the enchantment
			// bonus.
			double added = 1D;

			for (AttributeModifier mod: attrs) {
				if (mod.c() == 0)
					added += mod.d();
			}

			double total = added;

			for (AttributeModifier mod: attrs) {
				if (mod.c() == 1)
					total += added * mod.d();
			}

			for (AttributeModifier mod: attrs) {
				if (mod.c() == 2)
					total *= 1D + mod.d();
			}

			// The total goes through ATTACK_DAMAGE.a, and that value, not the raw total, receives
			// the enchantment bonus against UNDEFINED.
			result = GenericAttributes.ATTACK_DAMAGE.a(total);
		}

		return result + EnchantmentManager.a(nmsItem, EnumMonsterType.UNDEFINED);
	}

	/**
	 * Writes straight into the command map's knownCommands by reflection, replacing any command
	 * already stored under name. No other keys or aliases are added.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void registerCommand(String name, Command command) {
		final CraftServer server = (CraftServer) Bukkit.getServer();
		final SimpleCommandMap commandMap = server.getCommandMap();
		final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);

		knownCommands.put(name, command);
	}

	/**
	 * Returns a new SimpleHelpMap built on the current server, whose initializeGeneralTopics also
	 * runs onUpdateCall. setHelpMap is what installs it in the server.
	 */
	@Override
	public HelpMap wrapHelpMap(HelpMap originalMap, Runnable onUpdateCall) {
		final SimpleHelpMap original = (SimpleHelpMap) originalMap;

		return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {

			@Override
			public synchronized void initializeGeneralTopics() {
				// The general topics are built first. Errors from the callback are printed so
				// they cannot escape from initializeGeneralTopics.
				super.initializeGeneralTopics();

				try {
					onUpdateCall.run();

				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Replaces CraftServer's private helpMap field. On failure the trace is printed and the old
	 * map stays in place.
	 */
	@Override
	public void setHelpMap(HelpMap helpMap) {
		try {
			final Field field = ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap");

			field.set(Bukkit.getServer(), helpMap);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the server entity for the type's name without loading NBT or adding it to the world,
	 * and returns the raw server object.
	 */
	@Override
	public Object createEntity(EntityType type, org.bukkit.World world) {
		return EntityTypes.a(((CraftWorld) world).getHandle(), new MinecraftKey(type.getName()));
	}

	/**
	 * Calls EntityLiving's d reflectively with the generic damage source and returns the sound's
	 * key from SoundEffect.a as text. A null sound, or any reflective failure (which is printed),
	 * gives null.
	 */
	@Override
	@Nullable
	public String getHurtSound(Entity entity) {
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();

		try {
			final Method method = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "d", DamageSource.class);
			final SoundEffect sound = (SoundEffect) method.invoke(nmsEntity, DamageSource.GENERIC);

			if (sound == null)
				return null;

			return ((MinecraftKey) SoundEffect.a.b(sound)).toString();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same lookup as getHurtSound, through the no-argument cs.
	 */
	@Override
	@Nullable
	public String getAmbientSound(Entity entity) {
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();

		try {
			final Method method = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "cs");
			final SoundEffect sound = (SoundEffect) method.invoke(nmsEntity);

			if (sound == null)
				return null;

			return ((MinecraftKey) SoundEffect.a.b(sound)).toString();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Removes one pending tick at x, y, z from the tick list obtained through w(). The first entry
	 * whose a field has matching coordinates is removed from nextTickList through the iterator and
	 * from nextTickListHash, and true is returned. Further entries at the same position stay. No
	 * match, or any failure, gives false.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean removeScheduledTick(org.bukkit.World world, int x, int y, int z) {
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();

		try {
			final Field field = ReflectionUtil.getAccessibleField(TickListServer.class, "nextTickList");
			final Iterator<NextTickListEntry> it = ((Iterable<NextTickListEntry>) field.get(nmsWorld.w())).iterator();

			while (it.hasNext()) {
				final NextTickListEntry entry = it.next();

				if (entry.a.getX() == x
						&& entry.a.getY() == y
						&& entry.a.getZ() == z) {
					it.remove();
					((Collection<?>) ReflectionUtil.getAccessibleField(TickListServer.class, "nextTickListHash").get(nmsWorld.w())).remove(entry);
					return true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
