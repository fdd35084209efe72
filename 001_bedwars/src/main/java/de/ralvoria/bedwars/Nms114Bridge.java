/*
 * Implements the plugin's version adapter against the v1_14_R1 server internals by casting Bukkit
 * objects to their CraftBukkit classes and working on the server handles directly, using
 * reflection for private packet, container, profile and server fields. wrapNbt and unwrapNbt form
 * the shared core: they translate between server NBT and the plugin's Tag classes, and the entity,
 * block, item, ability, metadata and SNBT methods route their data through them. A getBlockNbt
 * snapshot, once converted by toNbtValue, has the shape setBlockNbt reads to place the block
 * again, and getPlayerAbilities and setPlayerAbilities pair up the same way. The nmsVersion given
 * to the constructor is kept for one branch in getAttributeSnapshots. Most reflective steps print
 * their exceptions and fall back to null, false or doing nothing, while parseSnbt, withItemData
 * and setFireballDirection throw on bad input.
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

import net.minecraft.server.v1_14_R1.AttributeInstance;
import net.minecraft.server.v1_14_R1.AttributeModifier;
import net.minecraft.server.v1_14_R1.BlockPosition;
import net.minecraft.server.v1_14_R1.BlockStateList;
import net.minecraft.server.v1_14_R1.ChatComponentText;
import net.minecraft.server.v1_14_R1.ChatMessage;
import net.minecraft.server.v1_14_R1.ChunkCoordIntPair;
import net.minecraft.server.v1_14_R1.ChunkSection;
import net.minecraft.server.v1_14_R1.ContainerAccess;
import net.minecraft.server.v1_14_R1.ContainerAnvil;
import net.minecraft.server.v1_14_R1.Containers;
import net.minecraft.server.v1_14_R1.DamageSource;
import net.minecraft.server.v1_14_R1.DataWatcherObject;
import net.minecraft.server.v1_14_R1.DedicatedServer;
import net.minecraft.server.v1_14_R1.DimensionManager;
import net.minecraft.server.v1_14_R1.EnchantmentManager;
import net.minecraft.server.v1_14_R1.EnumChatFormat;
import net.minecraft.server.v1_14_R1.EntityFireball;
import net.minecraft.server.v1_14_R1.EntityHuman;
import net.minecraft.server.v1_14_R1.EntityInsentient;
import net.minecraft.server.v1_14_R1.EntityLiving;
import net.minecraft.server.v1_14_R1.EntityPlayer;
import net.minecraft.server.v1_14_R1.EntityTameableAnimal;
import net.minecraft.server.v1_14_R1.EnumGamemode;
import net.minecraft.server.v1_14_R1.EnumItemSlot;
import net.minecraft.server.v1_14_R1.EnumMonsterType;
import net.minecraft.server.v1_14_R1.GenericAttributes;
import net.minecraft.server.v1_14_R1.IBlockData;
import net.minecraft.server.v1_14_R1.IBlockState;
import net.minecraft.server.v1_14_R1.IRegistry;
import net.minecraft.server.v1_14_R1.MinecraftKey;
import net.minecraft.server.v1_14_R1.MinecraftServer;
import net.minecraft.server.v1_14_R1.MobEffects;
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
import net.minecraft.server.v1_14_R1.NextTickListEntry;
import net.minecraft.server.v1_14_R1.Packet;
import net.minecraft.server.v1_14_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_14_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_14_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_14_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_14_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_14_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_14_R1.PathfinderGoalSit;
import net.minecraft.server.v1_14_R1.PlayerChunkMap;
import net.minecraft.server.v1_14_R1.PropertyManager;
import net.minecraft.server.v1_14_R1.ScoreboardTeamBase;
import net.minecraft.server.v1_14_R1.SoundEffect;
import net.minecraft.server.v1_14_R1.TickListServer;
import net.minecraft.server.v1_14_R1.TileEntity;
import net.minecraft.server.v1_14_R1.TileEntityEnderChest;
import net.minecraft.server.v1_14_R1.TileEntityLootable;
import net.minecraft.server.v1_14_R1.TileEntitySkull;
import net.minecraft.server.v1_14_R1.World;
import net.minecraft.server.v1_14_R1.WorldServer;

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
import org.bukkit.craftbukkit.v1_14_R1.CraftServer;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.block.CraftBlock;
import org.bukkit.craftbukkit.v1_14_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_14_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_14_R1.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_14_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_14_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_14_R1.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * The superclass receives nmsVersion through its constructor as well; this subclass keeps its own
 * copy because getAttributeSnapshots reads it here.
 */
public class Nms114Bridge extends AttributeVersionAdapter {
	/**
	 * getAttributeSnapshots compares this with 4: at 4 or above it uses the direct modifier
	 * getters, and below 4 it looks the same data up reflectively by method name.
	 */
	private final int nmsVersion;

	public Nms114Bridge(int nmsVersion) {
		super(nmsVersion);
		this.nmsVersion = nmsVersion;
	}

	/**
	 * The entity must be a CraftEntity, or the cast throws. A fresh compound goes to c, then one
	 * key is overwritten, then the same compound goes to f, so every other key in it travels to f
	 * unchanged.
	 */
	public void setEntityFlag(final Entity entity, final String flag, final boolean value) {
		final net.minecraft.server.v1_14_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
		final NBTTagCompound tag = new NBTTagCompound();

		nmsEntity.c(tag);
		// Booleans are stored as int 1 or 0, and setInt replaces any entry already under that key,
		// whatever its type.
		tag.setInt(flag, value ? 1 : 0);
		nmsEntity.f(tag);
	}

	/**
	 * No packet is sent outward here: an incoming client-command packet with PERFORM_RESPAWN is
	 * built and handed to the connection's a method.
	 */
	@Override
	public void respawnPlayer(final Player player) {
		((CraftPlayer) player).getHandle().playerConnection
				.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	@Override
	public void navigateTo(final Entity entity, final Location location) {
		// Only mob handles that are EntityInsentient have a navigation, so any other entity fails
		// this cast with ClassCastException.
		final EntityInsentient nmsEntity = (EntityInsentient) ((CraftEntity) entity).getHandle();
		final NavigationAbstract nav = nmsEntity.getNavigation();

		// A null location selects the o branch. Any other location passes its exact double
		// coordinates, which are not floored, to a, together with a fourth argument of 1.0.
		if(location == null)
			nav.o();
		else
			nav.a(location.getX(), location.getY(), location.getZ(), 1.0);
	}

	@Override
	public void sendWorldTimePacket(final Player player, final long time) {
		// The first packet value is the player's own player time and the second is the caller's
		// time; the false flag is passed through as given.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);

		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * effect and value go into the packet unchecked, so any range rule for effect rests with the
	 * caller.
	 */
	@Override
	public void sendGameStateChange(final Player player, final int effect, final float value) {
		((CraftPlayer) player).getHandle().playerConnection
				.sendPacket(new PacketPlayOutGameStateChange(effect, value));
	}

	@Override
	public void sendTeam(final Collection<Player> players, final ScoreboardTeam2 team) {
		// sendTeamRemoval for the same name is sent first. The packet built below then carries the
		// full team state with field i set to 0.
		sendTeamRemoval(players, team.getName());

		try {
			final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

			// Every field is set before anything is sent, so if any reflective set fails, the
			// catch below runs and no player receives the packet.
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a").set(packet, team.getName());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "c").set(packet, new ChatComponentText(team.getPrefix()));
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "d").set(packet, new ChatComponentText(team.getSuffix()));
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "e").set(packet,
						ScoreboardTeamBase.EnumNameTagVisibility.values()[team.getNameTagVisibility().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "f").set(packet,
						ScoreboardTeamBase.EnumTeamPush.values()[team.getCollisionRule().getId()].e);
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "h").set(packet, team.getEntries());
			ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i").set(packet, 0);

			// With no color, field g keeps whatever the packet constructor gave it. With a color,
			// the ordinal maps into EnumChatFormat, so both enums must list the colors in the same
			// order.
			if(team.getColor() != null)
				ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "g").set(packet, EnumChatFormat.values()[team.getColor().ordinal()]);

			for (final Player p : players)
				((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);

		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendTeamRemoval(final Collection<Player> players, final String teamName) {
		// Only the name and field i (set to 1) are filled in. No try block wraps these setField
		// calls in this method.
		final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "a"), packet, teamName);
		ReflectionUtil.setField(ReflectionUtil.findField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

		for (final Player player : players)
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public void setGameModeValue(final Player player, final int gameMode) {
		((CraftPlayer) player).getHandle().playerConnection
				.sendPacket(new PacketPlayOutGameStateChange(3, gameMode));
	}

	@Override
	public void setGameModeForPlayers(final Player player, final List<Player> players, final int gameMode) {
		// Builds one info packet about player and sends it to every entry of players. player
		// itself receives it only if it appears in that list.
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final PacketPlayOutPlayerInfo updatePacket = new PacketPlayOutPlayerInfo(
				PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE,
				new EntityPlayer[]{nmsPlayer}
		);

		try{
			// overwrite the game mode of every entry in the packet
			Field dataListField = PacketPlayOutPlayerInfo.class.getDeclaredField("b");

			// b is the packet's private entry list. The entry class is not imported, so the fields
			// of each entry are scanned by type and the first EnumGamemode field is overwritten.
			dataListField.setAccessible(true);

			for(Object data : (List<?>) dataListField.get(updatePacket)){
				for(Field field : data.getClass().getDeclaredFields()){
					if(field.getType() == EnumGamemode.class){
						field.setAccessible(true);
						// getById converts the int mode, and the break limits each entry to its
						// first matching field.
						field.set(data, EnumGamemode.getById(gameMode));
						break;
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		// Sending sits outside the try, so if the rewrite throws, the packet still goes out
		// without the rewritten modes.
		for(Player p : players)
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(updatePacket);
	}

	@Override
	public Inventory openAnvilGui(final AnvilGUI gui, final Player player) {
		// Opens an anvil window with no anvil block: the container uses the player's next
		// container id, its access points at the player's position, slot 0 gets the GUI's input
		// item, and then the open packet is sent and the container made active.
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		// The location is cloned now, so the access object below keeps the position from the
		// moment of opening even if the player moves later.
		final Location location = player.getLocation().clone();
		final int id = nmsPlayer.nextContainerCounter();
		final ContainerAnvil inventory = new ContainerAnvil(id, nmsPlayer.inventory) {
			@Override
			public boolean canUse(EntityHuman arg0) {
				return true; // bypass requirements
			}

			// b is overridden with an empty body, so nothing from the parent implementation runs
			// for this container there.
			@Override
			public void b(net.minecraft.server.v1_14_R1.EntityHuman entityhuman) {
			}
		};

		try {
			// containerAccess is swapped in by reflection after construction. If that fails, the
			// exception is printed and the container keeps the access it was built with.
			final Field f = ContainerAnvil.class.getDeclaredField("containerAccess");

			f.setAccessible(true);
			f.set(inventory, new ContainerAccess() {
				// a returns an empty Optional for every function passed in, so no lookup through
				// this access ever produces a value.
				public <T> Optional<T> a(BiFunction<World, BlockPosition, T> arg0) {
					return Optional.empty();
				}

				public World getWorld() {
					return ((CraftWorld) location.getWorld()).getHandle();
				}

				public BlockPosition getPosition() {
					return new BlockPosition(location.getX(), location.getY(), location.getZ());
				}
			});

		} catch (final IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
		}

		// The Bukkit top inventory wraps this same container, so the item placed in slot 0 lands
		// in the anvil's first input.
		final Inventory bukkitInventory = inventory.getBukkitView().getTopInventory();
		bukkitInventory.setItem(0, createAnvilInputItem(gui));

		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(id,
				Containers.ANVIL, new ChatMessage(gui.getTitle()));

		// The window packet uses the same id as the container. activeContainer and the slot
		// listener are set only after the packet has been sent.
		nmsPlayer.playerConnection.sendPacket(packet);
		nmsPlayer.activeContainer = inventory;

		inventory.addSlotListener(nmsPlayer);

		return bukkitInventory;
	}

	@Override
	public String getServerProperty(String key) {
		try{
			// getString is private, so it is made accessible and called with the key and a null
			// second argument.
			Method method = PropertyManager.class.getDeclaredMethod("getString", String.class, String.class);

			method.setAccessible(true);

			// If the running server is not a DedicatedServer this cast throws; the catch prints
			// the exception and the method returns null.
			final PropertyManager props = ((DedicatedServer) MinecraftServer.getServer()).propertyManager;

			return (String) method.invoke(props.getProperties(), key, null);
		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void teleportWithoutEvent(final Entity entity, final Location location) {
		// The target dimension is resolved up front, although only the cross-world branches use
		// it.
		final DimensionManager dimension = ((CraftWorld) location.getWorld()).getHandle().getWorldProvider().getDimensionManager();

		if(!(entity instanceof CraftPlayer)){
			// Entities other than players are moved on their handle: across worlds with
			// teleportTo, and within a world by setting position, yaw, pitch and head rotation
			// directly.
			final net.minecraft.server.v1_14_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();

			// different world: move the entity over to the target dimension
			if(!location.getWorld().equals(entity.getWorld()))
				nmsEntity.teleportTo(dimension, new BlockPosition(
						location.getX(), location.getY(), location.getZ()));
			else{
				nmsEntity.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
				nmsEntity.setHeadRotation(location.getYaw());
				
				((WorldServer) nmsEntity.world).chunkCheck(nmsEntity);
			}

		}else{
			final EntityPlayer nmsPlayer = ((CraftPlayer) entity).getHandle();

			// Players in the same world go through the connection's teleport; across worlds the
			// player list's moveToWorld takes the precomputed dimension and the location.
			if(entity.getWorld().equals(location.getWorld()))
				nmsPlayer.playerConnection.teleport(location);
			else{
				CraftServer cs = (CraftServer) Bukkit.getServer();

				cs.getHandle().moveToWorld(nmsPlayer, dimension, true, location, true);
			}
		}
	}

	@Override
	public void sendPacket(final Player player, final Object packet) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}

	@Override
	public void setSkullTexture(final Skull skull, final String base64EncodedTexture, final UUID skin) {
		final CraftSkull craftSkull = (CraftSkull) skull;
		// The profile carries the skin UUID, a null name and one textures property holding the
		// encoded value.
		final GameProfile profile = new GameProfile(skin, null);

		profile.getProperties().put("textures", new Property("textures", base64EncodedTexture));

		// Only the skull state object changes; nothing is written to the world in this method.
		ReflectionUtil.setField(ReflectionUtil.findField(CraftSkull.class, "profile"), craftSkull, profile);
	}

	@Override
	@Nullable
	public String getSkullTexture(final Skull skull) {
		final Block block = skull.getBlock();
		// Reads the live tile entity at the skull's position rather than the state snapshot. If a
		// different tile entity sits there, the cast fails.
		final TileEntitySkull nmsTile = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle()
				.getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));

		if (nmsTile.gameProfile == null)
			return null;

		final Collection<Property> rawTextures = nmsTile.gameProfile.getProperties().get("textures");

		if (rawTextures.isEmpty())
			return null;

		// When several textures values exist, only the first one the collection yields is
		// returned.
		return rawTextures.iterator().next().getValue();
	}

	@Override
	public void setSkullMetaTexture(final SkullMeta skullMeta, final String base64EncodedTexture, final UUID skin) {
		final GameProfile profile = new GameProfile(skin, null);

		// Same profile as setSkullTexture, but the property is built with an explicit null
		// signature.
		profile.getProperties().put("textures", new Property("textures", base64EncodedTexture, null));

		try {
			// The field is looked up on the meta's runtime class, so the lookup succeeds only if
			// that exact class declares profile; otherwise the exception is printed and the meta
			// is left as it was.
			final Field f = skullMeta.getClass().getDeclaredField("profile");

			f.setAccessible(true);
			f.set(skullMeta, profile);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	@Nullable
	public String getSkullMetaTexture(final SkullMeta skullMeta) {
		try {
			final Field f = skullMeta.getClass().getDeclaredField("profile");
			f.setAccessible(true);

			// Returns null when the profile field holds no profile, when there is no textures
			// entry, or when reflection fails.
			final GameProfile profile = (GameProfile) f.get(skullMeta);

			if (profile == null)
				return null;

			final Collection<Property> rawTextures = profile.getProperties().get("textures");

			if (rawTextures.isEmpty())
				return null;

			return rawTextures.iterator().next().getValue();

		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public CompoundTag2 getEntityNbt(final Entity entity) {
		// save fills a fresh compound, and because the value is a compound, wrapNbt takes its case
		// 10 and returns a CompoundTag2.
		return (CompoundTag2) wrapNbt(((CraftEntity) entity).getHandle().save(new NBTTagCompound()));
	}

	/**
	 * Recursive conversion from server NBT to plugin tags, chosen by the numeric type id. Lists
	 * and compounds recurse element by element, and ids with no case return null. Example: a
	 * compound holding a byte under key a and a string under key b becomes a CompoundTag2 with
	 * entries a → ByteTag2 and b → ItemIdTag.
	 */
	private Tag<?> wrapNbt(final NBTBase _tag){
		switch(_tag.getTypeId()){
			case 1: // byte
				return new ByteTag2(((NBTTagByte) _tag).asByte());

			case 2: // short
				return new NBTShortValue(((NBTTagShort) _tag).asShort());

			case 3: // int
				return new IntTag2(((NBTTagInt) _tag).asInt());

			case 4: // long
				return new LongTagValue(((NBTTagLong) _tag).asLong());

			case 5: // float
				return new FloatTag2(((NBTTagFloat) _tag).asFloat());

			case 6: // double
				return new DoubleTag2(((NBTTagDouble) _tag).asDouble());

			case 7: // byte array
				return new ByteArrayTag2(((NBTTagByteArray) _tag).getBytes());

			case 8: // string
				// Strings become ItemIdTag, which is the class unwrapNbt casts to for STRING, so
				// the two directions match.
				return new ItemIdTag(_tag.asString());

			case 9: { // list
				final NBTTagList raw = (NBTTagList) _tag;
				// The backing list is presized to the source size, but only elements that convert
				// are appended, so the result can be shorter than the source.
				final ListTag tag = new ListTag(new ArrayList<>(raw.size()));

				for(int i = 0; i < raw.size(); i++){
					Tag<?> value = wrapNbt(raw.get(i));

					// value will be null in case the tag type is not supported
					if(value != null)
						tag.getValue().add(value);
				}

				return tag;
			}

			case 10: { // compound
				final NBTTagCompound raw = (NBTTagCompound) _tag;
				final CompoundTag2 tag = new CompoundTag2(new ArrayList<>(raw.d()));

				// Each key becomes one CompoundEntry, added in the order getKeys yields the keys.
				for(String key : raw.getKeys()){
					Tag<?> value = wrapNbt(raw.get(key));

					// value will be null in case the tag type is not supported
					if(value != null)
						tag.getValue().add(new CompoundEntry(key, value));
				}

				return tag;
			}

			case 11: // int[]
				return new IntArrayTag2(((NBTTagIntArray) _tag).getInts());

			case 12: // long[]
				return new LongArrayTagValue(((NBTTagLongArray) _tag).getLongs());
		}

		return null;
	}

	/**
	 * Inverse of wrapNbt, chosen by the plugin's tag type enum instead of a number. Tag types
	 * without a case return null, and the list and compound cases skip those children.
	 */
	public NBTBase unwrapNbt(final Tag<?> _tag){
		switch(_tag.getType()){
			case BYTE: // byte
				return new NBTTagByte(((ByteTag2) _tag).getValue().byteValue());

			case SHORT: // short
				return new NBTTagShort(((NBTShortValue) _tag).getValue().shortValue());

			case INTEGER: // int
				return new NBTTagInt(((IntTag2) _tag).getValue().intValue());

			case LONG: // long
				return new NBTTagLong(((LongTagValue) _tag).getValue().longValue());

			case FLOAT: // float
				return new NBTTagFloat(((FloatTag2) _tag).getValue().floatValue());

			case DOUBLE: // double
				return new NBTTagDouble(((DoubleTag2) _tag).getValue().doubleValue());

			case ARRAY_BYTE: // byte[]
				return new NBTTagByteArray(((ByteArrayTag2) _tag).getValue());

			case STRING: // string
				return new NBTTagString(((ItemIdTag) _tag).getValue());

			case BOOLEAN: // boolean
				// BOOLEAN has no server tag of its own: true becomes byte 1 and false becomes byte
				// 0, so a boolean sent through unwrapNbt and back through wrapNbt returns as a
				// ByteTag2.
				return new NBTTagByte((byte) ((boolean) ((BooleanTag) _tag).getValue() ? 1 : 0));

			case COLLECTION: { // list
				final ListTag raw = (ListTag) _tag;
				final NBTTagList tag = new NBTTagList();

				for(final Tag<?> rawTag : raw.getValue()){
					NBTBase value = unwrapNbt(rawTag);

					// value will be null in case the tag type is not supported
					if(value != null)
						tag.add(value);
				}

				return tag;
			}

			// COLLECTION_FLAGS is the case that turns a CompoundTag2 back into a compound. If a
			// key appears twice, tag.set keeps the later value.
			case COLLECTION_FLAGS: { // compound
				final CompoundTag2 raw = (CompoundTag2) _tag;
				final NBTTagCompound tag = new NBTTagCompound();

				for(final CompoundEntry rawEntry : raw.getValue()){
					NBTBase value = unwrapNbt(rawEntry.getValue());

					// value will be null in case the tag type is not supported
					if(value != null)
						tag.set(rawEntry.getKey(), value);
				}

				return tag;
			}

			case ARRAY_INTEGER: // int[]
				return new NBTTagIntArray(((IntArrayTag2) _tag).getValue());

			case ARRAY_LONG: // long[]
				return new NBTTagLongArray(((LongArrayTagValue) _tag).getValue());
		}

		return null;
	}

	/**
	 * Snapshot of the block at location. "type" holds only the key part of the registry name,
	 * without the namespace. setBlockNbt reads it back through new MinecraftKey, so the
	 * default namespace applies there.
	 */
	@Override
	@Nullable
	public CompoundTag2 getBlockNbt(final Location location) {
		// block data
		final CompoundTag2 tag = new CompoundTag2();
		World world = ((CraftWorld) location.getWorld()).getHandle();
		// getBlockX, getBlockY and getBlockZ floor the coordinates, so a fractional location
		// addresses the block that contains it.
		BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

		// Example: a block registered as minecraft:oak_log is stored here as oak_log.
		tag.addEntry(new CompoundEntry("type", new ItemIdTag(IRegistry.BLOCK.getKey(world.getType(pos).getBlock()).getKey())));

		// tile-data
		final TileEntity tile = world.getTileEntity(pos);

		if(tile != null){
			// hologram is only the local name for the tile entity's saved compound; it ends up
			// under the key hologram.
			final NBTTagCompound hologram = tile.save(new NBTTagCompound());

			// The tile data is kept only when d() of the saved compound is at least 5; otherwise
			// no hologram entry is written.
			if(hologram.d() >= 5){
				final CompoundTag2 holoTag = (CompoundTag2) wrapNbt(hologram);
				// Id and position are stripped so the snapshot can be placed anywhere.
				// setBlockNbt writes x, y and z back from its target location before loading.
				holoTag.removeEntry("id");
				holoTag.removeEntry("x");
				holoTag.removeEntry("y");
				holoTag.removeEntry("z");

				tag.getValue().add(new CompoundEntry("hologram", holoTag));
			}
		}

		final CompoundTag2 stateTag = new CompoundTag2();
		// The block data is read again here for its properties; nothing writes to the world
		// between the two reads.
		final IBlockData data = world.getType(pos);

		// State values are stored as strings, the only value type setBlockNbt accepts when
		// reading states back.
		for(final Map.Entry<IBlockState<?>, Comparable<?>> state : data.getStateMap().entrySet())
			stateTag.addEntry(new CompoundEntry(state.getKey().a(),
					new ItemIdTag(Nms114Bridge.getPropertyValueName(state.getKey(), state.getValue()))));

		// Blocks without properties get no state entry. setBlockNbt then finds state missing and
		// keeps the block's default data.
		if(!stateTag.getValue().isEmpty())
			tag.addEntry(new CompoundEntry("state", stateTag));

		if(tag.getValue().isEmpty())
			return null;

		return tag;
	}

	/**
	 * The generic parameter T lets the raw Comparable be cast to the property's own value type
	 * before it is passed to the property's a method. The value must come from that same property,
	 * which the state-map loop in getBlockNbt ensures.
	 */
	private static <T extends Comparable<T>> String getPropertyValueName(IBlockState<T> iblockstate, Comparable<?> object) {
        return iblockstate.a((T) object);
    }

	/**
	 * Places a block from a tag shaped like getBlockNbt's output but given as server NBT. The type
	 * key is resolved, falling back through the fixer's candidates; every string state the block
	 * recognizes is applied; the block is replaced with flag 1042; then the hologram compound is
	 * loaded into the new tile entity. The only false return is for a type that does not resolve.
	 */
	@Override
	public boolean setBlockNbt(final Location location, final Object _tag, final Function<String, Collection<String>> fixer) {
		// _tag must already be a server NBTTagCompound, such as toNbtValue produces from a
		// CompoundTag2, and it must contain a type string.
		final NBTTagCompound tag = (NBTTagCompound) _tag;
		final NBTTagCompound holoTag = (NBTTagCompound) tag.get("hologram");
		final NBTTagCompound stateTag = (NBTTagCompound) tag.get("state");
		final NBTTagString typeTag = (NBTTagString) tag.get("type");

		final World world = ((CraftWorld) location.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
		final MinecraftKey key = new MinecraftKey(typeTag.asString());

		// load type
		Optional<net.minecraft.server.v1_14_R1.Block> optional = IRegistry.BLOCK.getOptional(key);

		// not found: try the alternative keys
		if(!optional.isPresent()){
			// fixer receives the key without its namespace and may return several candidates; the
			// first one that resolves is used. Example: if old_name is unknown and fixer returns
			// [a, b] with only b registered, b is used.
			for(String fixedKey : fixer.apply(key.getKey())){
				optional = IRegistry.BLOCK.getOptional(new MinecraftKey(fixedKey));

				if(optional.isPresent())
					break;
			}
		}

		if(!optional.isPresent())
			return false;

		IBlockData data = optional.get().getBlockData();

		// load states
		if(stateTag != null){
			BlockStateList<net.minecraft.server.v1_14_R1.Block, IBlockData> list =
					optional.get().getStates();

			// Unknown state names and values that do not parse are skipped one at a time, so a
			// partly valid state tag still applies the parts that do resolve.
			for(String stateName : stateTag.getKeys()){
				NBTBase stateValue = stateTag.get(stateName);

				if(stateValue.getTypeId() != 8) // String
					continue;

				IBlockState state = list.a(stateName);

				if(state == null)
					continue;

				Optional<Comparable> stateOptional = state.b(stateValue.asString());

				// An empty result from b leaves data as it was.
				if(stateOptional.isPresent())
					data = setBlockState(data, state, stateOptional.get());
			}
		}

		// set type
		IBlockData oldData = world.getType(pos);

		// The old tile entity is removed before setTypeAndData runs, so the tile looked up
		// afterward belongs to the block placed here.
		world.removeTileEntity(pos);

		// notify runs only when setTypeAndData returns true. It receives the data read before the
		// write, and the value 3 is passed through as given.
		if(world.setTypeAndData(pos, data, 1042))
			world.getMinecraftWorld().notify(pos, oldData, data, 3);

		// set hologram
		if(holoTag != null){
			// If the new block has no tile entity, the hologram data is dropped without any error.
			TileEntity tile = world.getTileEntity(pos);

			if(tile != null){
				// holoTag is changed in place, so the caller's tag carries these coordinates after
				// the call.
				holoTag.setInt("x", location.getBlockX());
				holoTag.setInt("y", location.getBlockY());
				holoTag.setInt("z", location.getBlockZ());

				tile.load(holoTag);
			}
		}

		return true;
	}

	/**
	 * Uses raw casts. Callers must pass a value obtained from the same state, as setBlockNbt
	 * does with state.b(...).
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T extends Comparable<T>, V extends T> IBlockData setBlockState(IBlockData data, Object key, Object value) {
		return data.set((IBlockState<T>) key, (V) value);
	}

	@Override
	public Entity spawnEntity(final org.bukkit.World _world, final EntityType _type, final Object _tag) {
		// The entity type comes from the registry key built from the Bukkit type name. The tag is
		// passed to f before addEntity, so the entity is configured before it joins the world.
		final WorldServer world = ((CraftWorld) _world).getHandle();
		final MinecraftKey key = new MinecraftKey(_type.getName());
		final net.minecraft.server.v1_14_R1.Entity entity = IRegistry.ENTITY_TYPE.get(key).a(world);

		entity.f((NBTTagCompound) _tag);

		world.addEntity(entity);

		return entity.getBukkitEntity();
	}

	@Override
	public void setBedOrientation(final Block block, final BlockFace orientation, final boolean head) {
		CraftBlock craftBlock = (CraftBlock) block;
		// The block's current data must be a bed, or the CraftBed cast fails.
		CraftBed craftBed = (CraftBed) craftBlock.getBlockData();

		craftBed.setFacing(orientation);
		craftBed.setPart(head ? Bed.Part.HEAD : Bed.Part.FOOT);

		// false is passed through as the physics flag, the same parameter setBlockDataSafe
		// forwards from doPhysics.
		craftBlock.setBlockData(craftBed, false);
	}

	@Override
	public void disableSitting(final Entity entity) {
		// replace the sit goal with one that never starts

		final EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();

		// Only a is overridden, returning false; construction for this entity follows the parent
		// class.
		final PathfinderGoalSit newGoal = new PathfinderGoalSit(nmsEntity) {
			@Override
			public boolean a() {
				return false;
			}
		};

		try {
			// The current goalSit is passed to the one-argument goalSelector.a and the replacement
			// to the two-argument form with 2. goalSit is then pointed at the replacement, so the
			// field and the selector hold the same object.
			final Field sittingsField = ReflectionUtil.findField(EntityTameableAnimal.class, "goalSit");
			final PathfinderGoalSit sitGoal = (PathfinderGoalSit) sittingsField.get(nmsEntity);

			nmsEntity.goalSelector.a(sitGoal);
			nmsEntity.goalSelector.a(2, newGoal);

			sittingsField.set(nmsEntity, newGoal);
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public PlayerSkin getPlayerSkin(final Player player) {
		// Returns the value and signature of the first textures property, or null when the profile
		// has no properties at all or none under textures.
		final GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();

		if(profile.getProperties().isEmpty())
			return null;

		final Collection<Property> rawTextures = profile.getProperties().get("textures");

		if(rawTextures.isEmpty())
			return null;

		Property skinsProperty = rawTextures.iterator().next();
		return new PlayerSkin(skinsProperty.getValue(), skinsProperty.getSignature());
	}

	@Override
	@SuppressWarnings("rawtypes")
	@Nullable
	public Collection<Player> getPlayersSeeingChunk(org.bukkit.World world, int chunkX, int chunkZ) {
		try {
			// Null is returned when the chunk provider has no playerChunkMap, and also after any
			// exception.
			PlayerChunkMap playerChunkMap = ((CraftWorld) world).getHandle().getChunkProvider().playerChunkMap;

			if (playerChunkMap == null)
				return null;

			final List<Player> result = new ArrayList<>();

			// Each server player that a yields for this chunk pair, with false, is converted
			// through getBukkitEntity and cast to Player.
			playerChunkMap.a(new ChunkCoordIntPair(chunkX, chunkZ), false)
					.forEach(nmsPlayer -> result.add((Player) nmsPlayer.getBukkitEntity()));

			return result;
		}catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public List<AttributeData> getAttributeSnapshots(final Player player) {
		@SuppressWarnings("rawtypes")
		Collection<AttributeInstance> instances = ((CraftPlayer) player).getHandle().getAttributeMap().a();
		List<AttributeData> result = new ArrayList<>(instances.size());

		for(final AttributeInstance instance : instances){
			final String name = instance.getAttribute().getName();
			final double baseValue = instance.getBaseValue();
			Collection<AttributeModifier> modifiers = null;

			if(nmsVersion >= 4)
				modifiers = instance.getModifiers();
			else{
				try{
					// Below version 4 the modifiers come from the instance's c method, which is
					// found by name at run time.
					modifiers = (Collection<AttributeModifier>) instance.getClass().getMethod("c").invoke(instance);
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			List modResult = new ArrayList<>(modifiers.size());

			for(AttributeModifier modifier : modifiers){
				UUID uuid = null;
				String modName = null;
				double amount = -1.0;
				int operation = -1;

				if(nmsVersion >= 4){
					uuid = modifier.getUniqueId();
					modName = modifier.getName();
					amount = modifier.getAmount();
					operation = modifier.getOperation().a();

				}else{
					try{
						// Below version 4 the id, name, amount and operation come from modifier
						// methods a, b, d and c, which are found by name at run time.
						uuid = (UUID) modifier.getClass().getMethod("a").invoke(modifier);
						modName = (String) modifier.getClass().getMethod("b").invoke(modifier);
						amount = (double) modifier.getClass().getMethod("d").invoke(modifier);
						operation = ((AttributeModifier.Operation) modifier.getClass().getMethod("c")
								.invoke(modifier)).a();

					}catch(Exception e){
						e.printStackTrace();
					}
				}

				// The server operation's a() result indexes
				// AttributeData.Modifier2.Operation.values(), so both enums must list their
				// operations in the same order.
				modResult.add(new AttributeData.Modifier2.UuidModifier(
						uuid,
						modName,
						amount,
						AttributeData.Modifier2.Operation.values()[operation]
				));
			}

			result.add(new AttributeData(name, baseValue, modResult));
		}

		return result;
	}

	@Override
	public CompoundTag2 getItemNbt(ItemStack item) {
		// Works on a server copy, so the Bukkit item is never changed. If the copy is null, the
		// method returns null.
		net.minecraft.server.v1_14_R1.ItemStack stack = CraftItemStack.asNMSCopy(item);

		final NBTTagCompound tag = new NBTTagCompound();

		return stack != null ? (CompoundTag2) wrapNbt(stack.save(tag)) : null;
	}

	@Override
	public ItemStack createItemFromNbt(CompoundTag2 _tag) {
		NBTTagCompound raw = (NBTTagCompound) unwrapNbt(_tag);
		// Inverse of getItemNbt: the tag is converted back to server NBT and passed to
		// ItemStack.a, and the result is wrapped as a new Bukkit copy.
		net.minecraft.server.v1_14_R1.ItemStack stack = net.minecraft.server.v1_14_R1.ItemStack.a(raw);

		return CraftItemStack.asBukkitCopy(stack);
	}

	/**
	 * Only the "abilities" compound is returned. setPlayerAbilities wraps the value back under that
	 * key, so the two methods round-trip.
	 */
	@Override
	public CompoundTag2 getPlayerAbilities(Player player) {
		EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		NBTTagCompound tag = new NBTTagCompound();

		nmsPlayer.abilities.a(tag);

		// only the 'abilities' tag
		final CompoundTag2 wrapper = (CompoundTag2) wrapNbt(tag);
		// Only the abilities entry is returned, so any other keys written by abilities.a are
		// discarded.
		return (CompoundTag2) wrapper.getEntry("abilities").getValue();
	}

	@Override
	public void setPlayerAbilities(Player player, CompoundTag2 _tag) {
		EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		NBTTagCompound raw = new NBTTagCompound();

		// The wrapper compound has the same layout that getPlayerAbilities unwrapped, and
		// updateAbilities runs only after b has received it.
		raw.set("abilities", unwrapNbt(_tag));

		nmsPlayer.abilities.b(raw);
		nmsPlayer.updateAbilities();
	}

	@SuppressWarnings("deprecation")
	@Override
	public String getDeathMessage(Player player){
		// Returns the combat tracker's current death message as a plain string, without
		// formatting.
		return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().getString();
	}

	@Override
	public BlockData getBlockDataOf(Block block){
		return ((CraftBlock) block).getBlockData();
	}

	@SuppressWarnings("deprecation")
	@Override
	public Material getMaterialByData(Material type, byte data){
		// Goes through the legacy system: type becomes its legacy material, it is paired with the
		// data byte, and the pair is mapped back to a current material.
		return CraftMagicNumbers.INSTANCE.fromLegacy(new MaterialData(CraftMagicNumbers.INSTANCE.toLegacy(type), data));
	}

	@Override
	public void simulateChestOpening(org.bukkit.World world, int x, int y, int z){
		// Ender chests use their own d method, and other lootable containers get startOpen with a
		// viewer from getChestViewer. Any other tile entity, or an empty position, leaves the
		// world as it is.
		TileEntity tile = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));

		if(tile == null)
			return;

		if(tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tile).d();
		else if(tile instanceof TileEntityLootable)
			((TileEntityLootable) tile).startOpen(getChestViewer(tile.getWorld()));
	}

	@Override
	public void simulateChestClosing(org.bukkit.World world, int x, int y, int z){
		// Mirrors simulateChestOpening: f for ender chests and closeContainer for lootable
		// containers, with the same fallback viewer rules.
		TileEntity tile = ((CraftWorld) world).getHandle().getTileEntity(new BlockPosition(x, y, z));

		if(tile == null)
			return;

		if(tile instanceof TileEntityEnderChest)
			((TileEntityEnderChest) tile).f();
		else if(tile instanceof TileEntityLootable)
			((TileEntityLootable) tile).closeContainer(getChestViewer(tile.getWorld()));
	}

	private EntityHuman getChestViewer(World world){
		// Returns the first online player in iteration order who is not a spectator. The world
		// parameter is used only by the fallback below.
		for(Player p : Bukkit.getOnlinePlayers()){
			if(p.getGameMode() != GameMode.SPECTATOR){
				return ((CraftPlayer) p).getHandle();
			}
		}

		// The fallback human has a random UUID, overrides isSpectator and isCreative to return
		// false, and is never added to the world; it exists only as the argument for the chest
		// call.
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
	public void setBlockDataSafe(Block block, BlockData data, boolean doPhysics){
		((CraftBlock) block).setBlockData(data, doPhysics);
	}

	@Override
	public BlockData parseBlockData(String data){
		try{
			// Only IllegalArgumentException is turned into null; any other exception still
			// propagates.
			return ((CraftServer) Bukkit.getServer()).createBlockData(data);
		}catch(IllegalArgumentException e){
			return null; // invalid block data name
		}
	}

	@Override
	public BlockData getDefaultBlockData(Material material){
		// Unlike parseBlockData, this method does not catch exceptions.
		return ((CraftServer) Bukkit.getServer()).createBlockData(material);
	}

	@Override
	public BlockData createBlockDataWithState(Material material, String states){
		return ((CraftServer) Bukkit.getServer()).createBlockData(material, states);
	}

	@Override
	public String getBlockDataName(BlockData data){
		// Returns the namespaced key such as minecraft:stone, whereas getBlockNbt keeps only the
		// part after the namespace.
		return IRegistry.BLOCK.getKey(((CraftBlockData) data).getState().getBlock()).toString();
	}

	@Override
	public void enableSkinLayers(Object nmsEntity){
		try{
			// The DataWatcherObject is read from EntityHuman's static bt field and then set to 127
			// on the given handle, which must be an EntityHuman.
			DataWatcherObject<Byte> watcher = (DataWatcherObject<Byte>) ReflectionUtil.findField(EntityHuman.class, "bt").get(null);

			((EntityHuman) nmsEntity).getDataWatcher().set(watcher, (byte) 127);
		}catch(IllegalArgumentException | IllegalAccessException e){
			e.printStackTrace();
		}
	}

	@Override
	public void setMetaData(final ItemMeta meta, final String key, final Tag<?> value){
		try{
			// Values live in one compound per plugin, stored under getPluginName() in the meta's
			// unhandled-tags map.
			Map<String, NBTBase> tagMap = getMetaNbtMap(meta);

			if(value == null){
				// A null value deletes the key. When the function returns null, computeIfPresent
				// drops the mapping, so an emptied plugin compound disappears from the map.
				tagMap.computeIfPresent(getPluginName(), (x, tagBase) -> {
					final NBTTagCompound tag = (NBTTagCompound) tagBase;

					tag.remove(key);
					return tag.isEmpty() ? null : tag;
				});

				return;
			}

			NBTTagCompound tag = (NBTTagCompound) tagMap.get(getPluginName());

			if(tag == null){
				// create a copy
				PacketClassRegistry.unhandledTagsField.set(meta, tagMap = new HashMap<>(tagMap));
				tagMap.put(getPluginName(), tag = new NBTTagCompound());
			}

			// An existing plugin compound is updated in place, and a second set under the same key
			// replaces the first.
			tag.set(key, unwrapNbt(value));

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Tag<?> getMetaData(final ItemMeta meta, final String key){
		try{
			final Map<String, NBTBase> tagMap = getMetaNbtMap(meta);
			// Reads back what setMetaData stored: null when the plugin compound or the key is
			// missing, and also after any exception.
			final NBTTagCompound tag = (NBTTagCompound) tagMap.get(getPluginName());
			
			if(tag == null)
				return null;
			
			final NBTBase raw = tag.get(key);

			if(raw == null)
				return null;

			return wrapNbt(raw);
		}catch(Exception e){
			e.printStackTrace();		
		}

		return null;
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, NBTBase> getMetaNbtMap(final ItemMeta meta){
		try{
			// Any failure is rethrown unchanged through sneakyThrow, and setMetaData and
			// getMetaData catch it in their own try blocks.
			return (Map<String, NBTBase>) PacketClassRegistry.unhandledTagsField.get(meta);
		}catch(Throwable e){
			throw sneakyThrow(e);
		}
	}

	@Override
	public void playPickupAnimation(Entity collector, Entity collected, int amount){
		((EntityLiving) ((CraftEntity) collector).getHandle()).receive(((CraftEntity) collected).getHandle(), amount);
	}

	/**
	 * The arguments serve as chunk x, chunk z and section index, not block coordinates. A missing
	 * section yields true, and a sectionIndex outside the section array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public boolean isSectionEmpty(org.bukkit.World world, int chunkX, int chunkZ, int sectionIndex){
		final ChunkSection section = ((CraftWorld) world).getHandle().getChunkAt(chunkX, chunkZ).getSections()[sectionIndex];

		return section == null || section.c();
	}

	@Override
	public Tag<?> parseSnbt(final String _tag){
		try{
			NBTTagCompound nms = MojangsonParser.parse(_tag);

			// Syntax errors become InvalidParameterException carrying the parser's message, and a
			// null parse result becomes an empty CompoundTag2. Example: {a:1b} yields a
			// CompoundTag2 whose entry a holds a ByteTag2.
			return nms != null ? wrapNbt(nms) : new CompoundTag2();
		}catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public ItemStack withItemData(final ItemStack item, final String _tag){
		try{
			// The input item is not changed: the parsed compound goes to the copy's existing tag
			// through a, or becomes the whole tag when there is none, and a CraftItemStack
			// mirroring the copy is returned.
			final net.minecraft.server.v1_14_R1.ItemStack stack = CraftItemStack.asNMSCopy(item);
			final NBTTagCompound tag = MojangsonParser.parse(_tag);

			// If the parse result or the copy is null, the original item is returned unchanged.
			if(tag == null || stack == null)
				return item;

			if(stack.getTag() != null)
				stack.getTag().a(tag);
			else
				stack.setTag(tag);

			return CraftItemStack.asCraftMirror(stack);
		}catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public String getItemData(final ItemStack item){
		final net.minecraft.server.v1_14_R1.ItemStack stack = CraftItemStack.asNMSCopy(item);

		// Returns null when the copy is null or has no tag; otherwise it returns the tag's
		// toString form.
		if(stack == null || stack.getTag() == null)
			return null;

		return stack.getTag().toString();
	}

	@Override
	public String toSnbt(final CompoundTag2 tag){
		// A tag type with no unwrap case gives null here instead of a string.
		final NBTBase nms = unwrapNbt(tag);

		return nms == null ? null : nms.toString();
	}
	
	@Override
	public void setFireballDirection(final Entity fireball, final Vector direction, final double speed){
		final EntityFireball fi = ((CraftFireball) fireball).getHandle();
	    final double d0 = direction.getX();
	    final double d1 = direction.getY();
	    final double d2 = direction.getZ();
	    // direction is normalized and scaled to length 0.1 for the dir fields, and the motion is
	    // dir times speed. Example: (3, 0, 4) has length 5, so dir becomes (0.06, 0, 0.08), and
	    // with speed 2 the motion is (0.12, 0, 0.16).
	    final double d3 = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);

	    if(d3 != 0.0D){
	    	fi.dirX = (d0 / d3 * 0.1D);
	    	fi.dirY = (d1 / d3 * 0.1D);
	    	fi.dirZ = (d2 / d3 * 0.1D);
	    	fi.setMot(fi.dirX * speed, fi.dirY * speed, fi.dirZ * speed);
	    	// velocityChanged is set after setMot, so the new motion is flagged on the handle.
	    	fi.velocityChanged = true;
	    } else
	      throw new IllegalArgumentException("direction is zero");
	}
	
	@Override
	public boolean addChunkTicket(org.bukkit.World world, int x, int z, Plugin plugin){
		// Forwards to CraftWorld's plugin chunk tickets and returns their boolean result
		// unchanged.
		return ((CraftWorld) world).addPluginChunkTicket(x, z, plugin);
	}
	
	@Override
	public boolean removeChunkTicket(org.bukkit.World world, int x, int z, Plugin plugin){
		// Same forwarding as addChunkTicket, for removal.
		return ((CraftWorld) world).removePluginChunkTicket(x, z, plugin);
	}

	@Override
	public void setMotd(String name){
		MinecraftServer.getServer().setMotd(name);
	}

	@Override
	public float getAttackDamage(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		// attackCooldown comes from s(0.5F). It scales the base damage by 0.2 + 0.8·c² and the
		// enchantment damage by c. Example: c = 0.5 gives 0.2 + 0.25·0.8 = 0.4 of the base.
		final float attackCooldown = nmsPlayer.s(0.5F);

		float damage = (float) nmsPlayer.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue(); // base damage
		// EnumMonsterType.UNDEFINED is passed, so the enchantment bonus is computed without a
		// specific target type.
		final float enchDamage = EnchantmentManager.a(nmsPlayer.getItemInMainHand(), EnumMonsterType.UNDEFINED); // enchantments damage

		// calculate damage
		damage *= (0.2F + attackCooldown * attackCooldown * 0.8F);
		float scaledEnchDamage = enchDamage * attackCooldown; // apply cooldown on enchantment damage

		// test crit
		if(damage > 0.0F || scaledEnchDamage > 0.0F){
			// Every condition must hold for a crit: cooldown above 0.9, a positive fall distance,
			// and not on the ground, climbing, in water, blind, or riding as a passenger.
			boolean crit = ((attackCooldown > 0.9F) &&
					(nmsPlayer.fallDistance > 0.0F) &&
					(!nmsPlayer.onGround) &&
					(!nmsPlayer.isClimbing()) &&
					(!nmsPlayer.isInWater()) &&
					(!nmsPlayer.hasEffect(MobEffects.BLINDNESS)) &&
					(!nmsPlayer.isPassenger()));

			// Sprinting blocks the 1.5 multiplier even when crit is true. Example: base 1.0,
			// enchantment 1.25 and c = 1 give 2.25 without a crit and 1.5 + 1.25 = 2.75 with one.
			if((crit) && (!nmsPlayer.isSprinting()))
				damage *= 1.5F;

			return damage + scaledEnchDamage;
		}

		// Zero is returned when neither part is positive, for example a base damage of 0 with no
		// enchantment.
		return 0.0F;
	}

	@Override
	@Nullable
	public Entity getEntityById(final org.bukkit.World world, final int id){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		// Looks up by numeric entity id in this world only, and returns null when nothing has that
		// id.
		final net.minecraft.server.v1_14_R1.Entity entity = nmsWorld.getEntity(id);
		
		if(entity == null)
			return null;

		return entity.getBukkitEntity();
	}
	
	@Override
	public Object[] createEquipmentPackets(final int id, final Map<HologramEquipment.Slot, ItemStack> items){
		// Builds one packet per map entry, in the map's iteration order. getInternalIdV9 must name
		// an EnumItemSlot constant, or valueOf throws IllegalArgumentException.
		final Object[] res = new Object[items.size()];
		int i = 0;
		
		for(Map.Entry<HologramEquipment.Slot, ItemStack> m : items.entrySet()){
			res[i++] = new PacketPlayOutEntityEquipment(id, EnumItemSlot.valueOf(m.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(m.getValue()));
		}
		
		return res;
	}
	
	@Override
	public double getItemDamage(final ItemStack item){
		final net.minecraft.server.v1_14_R1.ItemStack nms = CraftItemStack.asNMSCopy(item);
		// Only modifiers under the attack damage name for the main hand slot count here, taken
		// from the server copy of the item.
		final Collection<AttributeModifier> dmgMods = nms.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE.getName());
		double dmg = 1.0;
		
		if(!dmgMods.isEmpty()){
			// The additions start from 1.0, the same value dmg keeps when the item has no such
			// modifiers.
			double f = 1.0;
			
			for(AttributeModifier m : dmgMods){
				if(m.getOperation() == AttributeModifier.Operation.ADDITION)
					f += m.getAmount();
			}
			
			double f1 = f;
			
			// MULTIPLY_BASE adds a share of the post-addition sum f rather than of the running f1,
			// so several of them do not compound. Example: an addition of 6 gives f = 7, and a
			// MULTIPLY_BASE of 0.5 gives f1 = 10.5.
			for(AttributeModifier m : dmgMods){
				if(m.getOperation() == AttributeModifier.Operation.MULTIPLY_BASE)
					f1 += f * m.getAmount();
			}
			
			// MULTIPLY_TOTAL factors do compound: continuing the example, 0.1 turns 10.5 into
			// 11.55 before ATTACK_DAMAGE.a is applied.
			for(AttributeModifier m : dmgMods){
				if(m.getOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL)
					f1 *= 1.0 + m.getAmount();
			}
			
			dmg = GenericAttributes.ATTACK_DAMAGE.a(f1);
		}
		
		// Enchantment damage is added after the attribute result, using the same UNDEFINED target
		// type as getAttackDamage.
		return dmg + EnchantmentManager.a(nms, EnumMonsterType.UNDEFINED);
	}
	
	@Override
	public void registerCommand(final String key, final Command command){
		final SimpleCommandMap map = ((CraftServer) Bukkit.getServer()).getCommandMap();
		// Writes straight into SimpleCommandMap's private knownCommands, so any command already
		// stored under key is replaced.
		final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", map);

		knownCommands.put(key, command);
	}
	
	@Override
	public HelpMap wrapHelpMap(final HelpMap helpMap, final Runnable callback){
		// helpMap must be a SimpleHelpMap. The returned map's initializeGeneralTopics first runs
		// the original map's method and then callback; a failure in callback is printed and not
		// rethrown.
		final SimpleHelpMap map = (SimpleHelpMap) helpMap;
		
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()){
			@Override
            public synchronized void initializeGeneralTopics() {
				map.initializeGeneralTopics();
				
                try{
                	callback.run();
                }catch(Throwable e){
					e.printStackTrace();
				}
            }
		};
	}
	
	@Override
	public void setHelpMap(final HelpMap helpMap){
		try{
			// Replaces CraftServer's private helpMap field. Any failure is printed, and the old
			// map then stays in place.
			ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), helpMap);

		}catch(Exception e){
			e.printStackTrace();		
		}
	}

	@Override
	public Object createNmsEntity(EntityType type, org.bukkit.World world){
		final MinecraftKey key = new MinecraftKey(type.getName());

		// Uses the same registry lookup as spawnEntity, but the entity is only created: no tag is
		// applied and it is not added to the world.
		return IRegistry.ENTITY_TYPE.get(key).a(((CraftWorld) world).getHandle());
	}

	@Override
	@Nullable
	public String getHurtSoundName(Entity entity){
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();

		try{
			// getSoundHurt is called with DamageSource.GENERIC, and the result is returned as its
			// namespaced sound registry key. Null comes back when there is no sound or an
			// exception occurs.
			SoundEffect sound = (SoundEffect) ReflectionUtil.findDeclaredMethod(EntityLiving.class, "getSoundHurt", DamageSource.class)
					.invoke(nmsEntity, DamageSource.GENERIC);

			if(sound == null)
				return null;

			return IRegistry.SOUND_EVENT.getKey(sound).toString();
		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	@Nullable
	public String getDeathSoundName(Entity entity){
		final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();

		try{
			// Same lookup as getHurtSoundName, but getSoundDeath is called with no arguments.
			SoundEffect sound = (SoundEffect) ReflectionUtil.findDeclaredMethod(EntityLiving.class, "getSoundDeath")
					.invoke(nmsEntity);

			if(sound == null)
				return null;

			return IRegistry.SOUND_EVENT.getKey(sound).toString();
		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public boolean removeScheduledTick(org.bukkit.World world, int x, int y, int z){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();

		try{
			// Scans the world's block tick list and removes at most one entry per call: the first
			// one positioned exactly at x, y, z. False means nothing matched or reflection failed.
			final Iterator<?> iterator = ((Iterable<?>) ReflectionUtil.findField(TickListServer.class, "nextTickList")
					.get(nmsWorld.getBlockTickList())).iterator();

			while(iterator.hasNext()){
				final NextTickListEntry<?> rawEntry = (NextTickListEntry<?>) iterator.next();

				// An entry is skipped when its a position differs on any axis.
				if(rawEntry.a.getX() != x || rawEntry.a.getY() != y || rawEntry.a.getZ() != z)
					continue;

				// Removal goes through the iterator so the scan can continue safely, and the same
				// entry is also removed from nextTickListHash, keeping both collections in step.
				iterator.remove();
				((Collection<?>) ReflectionUtil.findField(TickListServer.class, "nextTickListHash")
						.get(nmsWorld.getBlockTickList())).remove(rawEntry);
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public Object toNbtValue(final Tag tag){
		// Returns unwrapNbt's result typed as Object. A CompoundTag2 passed here yields the
		// NBTTagCompound form that setBlockNbt and spawnEntity cast their _tag to.
		return unwrapNbt(tag);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T
	{
		// Throws t unchanged. The unchecked cast to T lets a checked exception pass without a
		// throws clause, and the RuntimeException return type only makes the call usable as throw
		// sneakyThrow(e); the method never returns normally.
		throw (T) t;
	}

}
