/*
 * Implements the plugin's server-internals handler on top of the CraftBukkit and net.minecraft
 * classes it imports, covering packets sent straight to player connections, NBT conversion, block
 * and item data, entity control, sounds, commands and the help map. Reflective fields and methods
 * are looked up once as instance fields, and the constructor refuses to finish if any of them came
 * back null. The converters nbtToData and dataToNbt turn native NBT into the plugin's Tag types
 * and back, and every method that reads or writes block, item, entity, ability or metadata tags
 * goes through them. Player-bound packets all reach the client through getPlayerConnection.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.EnumChatFormat;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.Holder;
import net.minecraft.core.Position;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.MojangsonParser;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagInt;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLong;
import net.minecraft.nbt.NBTTagLongArray;
import net.minecraft.nbt.NBTTagShort;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutGameStateChange;
import net.minecraft.network.protocol.game.PacketPlayOutNamedSoundEffect;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateTime;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.PropertyManager;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.players.PlayerList;
import net.minecraft.sounds.SoundCategory;
import net.minecraft.sounds.SoundEffect;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTameableAnimal;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMonsterType;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSit;
import net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.entity.player.PlayerInventory;
import net.minecraft.world.entity.projectile.EntityFireball;
import net.minecraft.world.inventory.ContainerAccess;
import net.minecraft.world.inventory.ContainerAnvil;
import net.minecraft.world.inventory.ContainerAnvilAbstract;
import net.minecraft.world.inventory.Containers;
import net.minecraft.world.item.enchantment.EnchantmentManager;
import net.minecraft.world.level.ChunkCoordIntPair;
import net.minecraft.world.level.EnumGamemode;
import net.minecraft.world.level.World;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.state.BlockStateList;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.block.state.properties.IBlockState;
import net.minecraft.world.level.chunk.ChunkSection;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.ScoreboardTeam;
import net.minecraft.world.scores.ScoreboardTeamBase;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.CraftSound;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_19_R3.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R3.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_19_R3.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.util.Vector;

@SuppressWarnings({"ConstantConditions", "unchecked", "rawtypes", "unused", "JavaReflectionMemberAccess", "IfStatementWithIdenticalBranches", "deprecation"})
public class NmsAdapter3 extends NmsHandler {

	// Read once from the static field a of PacketPlayOutGameStateChange.a, with null as the owner
	// because the field is static. sendGameStateChange looks its integer ids up in this map.
	private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateReasons = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
	// Watcher key read from the static field bJ of EntityHuman. enableSkinLayers writes to it.
	private final DataWatcherObject<Byte> skinLayersWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bJ", null);
	// Handle for PropertyManager.a(String, String), which getServerProperty invokes with the
	// property name and null.
	private final Method propertyGetter = ReflectionUtil.findDeclaredMethod(
			PropertyManager.class, "a", String.class, String.class);
	// Field b of the player-info packet, which holds its entry list. setGameModeForPlayers reads
	// it and replaces it.
	private final Field playerInfoEntries = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "b");
	private final Field anvilAccess = ReflectionUtil.findField(ContainerAnvilAbstract.class, "o");
	private final Method hurtSoundMethod = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "d", DamageSource.class);
	private final Method deathSoundMethod = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "x_");
	// Field d of AttributeModifiable. getModifierTargets reads the modifier set from it.
	private final Field modifiersField = ReflectionUtil.findField(AttributeModifiable.class, "d");

	// The field initializers above run after super(version) returns and before this body. The loop
	// below therefore sees every reflective lookup already done.
	public NmsAdapter3(final int version) {
		super(version);

		// check if all fields are initialized
		try {
			// Each private instance field is checked. A null, meaning a lookup failed, becomes a
			// SecurityException naming the field. sneakyThrow rethrows it, or any reflection
			// error, unchecked, so construction fails instead of leaving an adapter that would
			// break later on first use.
			for (final Field field: getClass().getDeclaredFields()) {
				if (Modifier.isPrivate(field.getModifiers())
						&& !Modifier.isStatic(field.getModifiers())
						&& field.get(this) == null)
					throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
			}
		} catch (final Throwable error) { throw sneakyThrow(error); }
	}

	@Override
	public void navigateTo(final Entity entity, final Location loc) {
		// The entity's handle must be an EntityInsentient, or the cast throws ClassCastException.
		// Its G() result is cast to Navigation.
		final EntityInsentient handle = (EntityInsentient) ((CraftEntity) entity).getHandle();
		final Navigation navi = (Navigation) handle.G();

		// A null location calls n() on the navigation. Any other location passes its coordinates
		// to a with 1D as the last argument.
		if (loc == null) {
			navi.n();
		} else
			handle.G().a(loc.getX(), loc.getY(), loc.getZ(), 1D);
	}

	@Override
	public void sendWorldTimePacket(final Player pl, final long time) {
		// Built from the player's own current time plus the given time, with false as the last
		// argument, and sent only to this player.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(pl.getPlayerTime(), time, false);

		getPlayerConnection(((CraftPlayer) pl).getHandle()).a(packet);
	}

	@Override
	public void sendGameStateChange(final Player pl, final int id, final float value) {
		// Ids with no entry in gameStateReasons are dropped without any packet being sent.
		final PacketPlayOutGameStateChange.a reason = gameStateReasons.get(id);

		if (reason != null)
			getPlayerConnection(((CraftPlayer) pl).getHandle()).a(new PacketPlayOutGameStateChange(reason, value));
	}

	@Override
	public void sendTeam(final Collection<Player> players, final ScoreboardTeam2 data) {
		// The packet from sendTeamRemoval for the same team name is sent to every player before
		// the team packet built below, so each player receives the two in that order.
		sendTeamRemoval(players, data.getName());

		// The team lives on a fresh, throwaway Scoreboard and only supplies the data for the
		// packet. Nothing is registered on the server's scoreboard.
		final ScoreboardTeam nmsTeam = new ScoreboardTeam(new Scoreboard(), data.getName());

		// Empty prefix or suffix strings are skipped, so the team keeps its default for them.
		if (!data.getPrefix().isEmpty())
			nmsTeam.b(CraftChatMessage.fromStringOrNull(data.getPrefix()));

		if (!data.getSuffix().isEmpty())
			nmsTeam.c(CraftChatMessage.fromStringOrNull(data.getSuffix()));

		if (data.getColor() != null)
			nmsTeam.a(EnumChatFormat.a(data.getColor().getChar()));

		// Plugin enums map to server enums by ordinal. Both enums must declare their constants in
		// the same order, or the wrong value is chosen or the index is out of bounds.
		nmsTeam.a(ScoreboardTeamBase.EnumNameTagVisibility.values()[data.getNameTagVisibility().ordinal()]);
		nmsTeam.a(ScoreboardTeamBase.EnumTeamPush.values()[data.getCollisionRule().ordinal()]);
		nmsTeam.g().addAll(data.getEntries());

		// One packet is built and the same instance is sent to every player.
		final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(nmsTeam, true);
		for (final Player pl : players)
			getPlayerConnection(((CraftPlayer) pl).getHandle()).a(packet);
	}

	@Override
	public void sendTeamRemoval(final Collection<Player> players, final String name){

		// The removal packet is parsed from a hand-written buffer that holds the team name
		// followed by the byte 1. The packet constructor reads from the serializer, so the buffer
		// must stay valid until it returns.
		final ByteBuf byteBuf = Unpooled.directBuffer();

		try {
			final PacketDataSerializer dataSerial = new PacketDataSerializer(byteBuf);
			dataSerial.a(name);
			dataSerial.writeByte(1);

			final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam(dataSerial);

			for (final Player pl: players)
				getPlayerConnection(((CraftPlayer) pl).getHandle()).a(packet);
		} finally {
			// Released in finally, so the direct buffer is freed whether sending succeeds or
			// throws.
			byteBuf.release();
		}
	}

	@Override
	public void setGameModeValue(final Player pl, final int gameMode){
		// Routes through sendGameStateChange with id 3. If that id is absent from the reason map,
		// nothing is sent.
		sendGameStateChange(pl, 3, gameMode);
	}

	@Override
	public void setGameModeForPlayers(final Player pl, final List<Player> receivers, final int gameMode){
		final EntityPlayer nmsPlayer = ((CraftPlayer) pl).getHandle();
		// The packet starts out describing nmsPlayer's real entry. Its entries are then rebuilt
		// with the requested game mode, so receivers see that mode while the server-side player is
		// unchanged.
		final ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(
				ClientboundPlayerInfoUpdatePacket.a.c, nmsPlayer);

		try {
			final List<ClientboundPlayerInfoUpdatePacket.b> entries = (List<ClientboundPlayerInfoUpdatePacket.b>) playerInfoEntries.get(packet);

			if (!entries.isEmpty()) {
				// Each entry is copied field by field except the fifth, which becomes
				// EnumGamemode.a(gameMode).
				final List<ClientboundPlayerInfoUpdatePacket.b> newData = new ArrayList<>(entries.size());

				for (final ClientboundPlayerInfoUpdatePacket.b data : entries) {
					newData.add(new ClientboundPlayerInfoUpdatePacket.b(data.a(),
							data.b(),
							data.c(),
							data.d(),
							EnumGamemode.a(gameMode),
							data.f(),
							data.g()));
					// The packet's entry list is swapped for the rebuilt one through reflection.
					// If reading or setting it throws, the stack trace is printed and the packet
					// is still sent with its original entries.
					playerInfoEntries.set(packet, newData);
				}
			}
		} catch (final Exception e) { e.printStackTrace(); }

		// The packet goes only to the listed receivers. The player described in it gets it only if
		// listed among them.
		for (final Player receiver : receivers)
			getPlayerConnection(((CraftPlayer) receiver).getHandle()).a(packet);
	}

	@Override
	public org.bukkit.inventory.Inventory openAnvilGui(final AnvilGUI gui, final Player pl) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) pl).getHandle();
		// Cloned, so the ContainerAccess below keeps the position from when the GUI opened even if
		// the player moves.
		final Location loc = pl.getLocation().clone();

		// The same id goes to the container and to the open-window packet, so client and server
		// refer to the same window.
		final int id = nmsPlayer.nextContainerCounter();
		final PlayerInventory playerInventory = nmsPlayer.fJ();

		// Anonymous subclass where a(EntityHuman) always returns true and b(EntityHuman) does
		// nothing.
		final ContainerAnvil anvil = new ContainerAnvil(id, playerInventory) {
			public boolean a(final EntityHuman pl){
				return true;
			}

			public void b(final EntityHuman pl){}
		};

		try {
			// The access is installed through reflection on field o. Its a method returns empty
			// for any function, and world and position come from the cloned location. If setting
			// the field fails, the error is printed and the anvil still opens.
			anvilAccess.set(anvil, new ContainerAccess() {
				public <T> Optional<T> a(final BiFunction<World, BlockPosition, T> worldpositionBiFunction){
					return Optional.empty();
				}

				public World getWorld(){
					return ((CraftWorld) loc.getWorld()).getHandle();
				}

				public BlockPosition getPosition(){
					return new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
				}
			});
		} catch (final IllegalArgumentException | IllegalAccessException | SecurityException error){
			error.printStackTrace();
		}

		final Inventory inv = anvil.getBukkitView().getTopInventory();
		// Slot 0 receives the item built by createAnvilInputItem from the GUI.
		inv.setItem(0, createAnvilInputItem(gui));

		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(
				id,
				Containers.h,
				CraftChatMessage.fromStringOrNull(gui.getTitle()));

		// The open-window packet is sent first. Then the anvil is assigned to bP and passed to a
		// on the player.
		getPlayerConnection(nmsPlayer).a(packet);
		nmsPlayer.bP = anvil;
		nmsPlayer.a(anvil);

		// Returns the anvil's top inventory view, so the caller can read and change its slots.
		return inv;
	}

	@Override
	public String getServerProperty(final String name) {
		try {
			// Invokes the property method on the dedicated server's a() result, with null as the
			// second argument. Any exception prints and yields null.
			return (String) this.propertyGetter.invoke(
					((DedicatedServer) MinecraftServer.getServer()).a(),
					name,
					null);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void teleportWithoutEvent(final org.bukkit.entity.Entity ent, final Location loc) {
		final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();

		// Non-player entities either move to another world with teleportTo or, within their own
		// world, get a(x, y, z, yaw, pitch) followed by r(yaw).
		if (!(ent instanceof CraftPlayer)) {
			final net.minecraft.world.entity.Entity nmsEnt = ((CraftEntity) ent).getHandle();

			if (!loc.getWorld().equals(ent.getWorld()))
				nmsEnt.teleportTo(nmsWorld, new Position(loc.getX(), loc.getY(), loc.getZ()));
			else {
				nmsEnt.a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
				nmsEnt.r(loc.getYaw());
			}
		} else {
			final EntityPlayer nmsPlayer = ((CraftPlayer) ent).getHandle();

			// A player staying in the same world is moved by the connection's teleport method.
			if (ent.getWorld().equals(loc.getWorld()))
				getPlayerConnection(nmsPlayer).teleport(loc);
			else {
				final CraftServer server = (CraftServer) Bukkit.getServer();

				try {
					// Cross-world moves first try a five-argument respawn overload looked up by
					// reflection. If the lookup or the call throws, the six-argument overload is
					// called directly with RespawnReason.PLUGIN.
					PlayerList.class
							.getMethod("respawn", EntityPlayer.class, WorldServer.class, boolean.class, Location.class, boolean.class)
							.invoke(server.getHandle(), nmsPlayer, nmsWorld, true, loc, true);
				} catch (final Exception e) {
					server.getHandle().respawn(nmsPlayer, nmsWorld, true, loc, true, PlayerRespawnEvent.RespawnReason.PLUGIN);
				}
			}
		}
	}

	@Override
	public void sendPacket(final Player pl, final Object packet) {
		// The object must be a Packet, or the cast throws ClassCastException.
		getPlayerConnection(((CraftPlayer) pl).getHandle()).a((Packet<?>) packet);
	}

	@Override
	public CompoundTag2 getEntityNbt(final org.bukkit.entity.Entity ent) {
		// The entity writes its data into a fresh compound through f, and that compound is
		// converted. The cast assumes the result is a compound.
		return (CompoundTag2) nbtToData(((CraftEntity) ent).getHandle().f(new NBTTagCompound()));
	}

	// Recursive converter keyed on the numeric tag type from b(). Ids outside 1 to 12 return null,
	// and the list and compound branches skip null children, so unsupported tags are left out of
	// the result.
	private Tag<?> nbtToData(final NBTBase tag) {
		switch (tag.b()) {
			case 1:
				return new ByteTag2(((NBTTagByte) tag).i());
			case 2:
				return new NBTShortValue(((NBTTagShort) tag).h());
			case 3:
				return new IntTag2(((NBTTagInt) tag).g());
			case 4:
				return new LongTagValue(((NBTTagLong) tag).f());
			case 5:
				return new FloatTag2(((NBTTagFloat) tag).k());
			case 6:
				return new DoubleTag2(((NBTTagDouble) tag).j());
			case 7:
				return new ByteArrayTag2(((NBTTagByteArray) tag).e());
			case 8:
				// Type 8 is read as a string through f_ and wrapped in an ItemIdTag. That is the
				// only string-valued tag type in this converter.
				return new ItemIdTag(tag.f_());
			case 9:{
				final NBTTagList nbtList = (NBTTagList) tag;
				// Capacity is taken from the native size, but entries that convert to null are
				// skipped, so the result can be shorter.
				final ListTag list = new ListTag(new ArrayList<>(nbtList.size()));

				for (int i = 0; i < nbtList.size(); i++) {
					final Tag<?> entry = nbtToData(nbtList.k(i));
					if (entry != null)
						list.getValue().add(entry);
				}

				return list;
			}
			case 10:{
				final NBTTagCompound nbtCom = (NBTTagCompound) tag;
				// Keys are taken in the order e() returns them. Each value becomes a
				// CompoundEntry, unless it converts to null.
				final CompoundTag2 com = new CompoundTag2(new ArrayList<>(nbtCom.f()));

				for (final String key : nbtCom.e()) {
					final Tag<?> entry = nbtToData(nbtCom.c(key));
					if (entry != null)
						com.getValue().add(new CompoundEntry(key, entry));
				}

				return com;
			}
			case 11:
				return new IntArrayTag2(((NBTTagIntArray) tag).g());
			case 12:
				return new LongArrayTagValue(((NBTTagLongArray) tag).g());
			default:
				return null;
		}
	}

	// Inverse of nbtToData, switching on the plugin tag type. Types with no case return null, and
	// list and compound parents then skip them.
	public NBTBase dataToNbt(final Tag<?> data) {
		switch (data.getType()) {
			case BYTE:
				return NBTTagByte.a(((ByteTag2) data).getValue());
			case SHORT:
				return NBTTagShort.a(((NBTShortValue) data).getValue());
			case INTEGER:
				return NBTTagInt.a(((IntTag2) data).getValue());
			case LONG:
				return NBTTagLong.a(((LongTagValue) data).getValue());
			case FLOAT:
				return NBTTagFloat.a(((FloatTag2) data).getValue());
			case DOUBLE:
				return NBTTagDouble.a(((DoubleTag2) data).getValue());
			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayTag2) data).getValue());
			case STRING:
				return NBTTagString.a(((ItemIdTag) data).getValue());
			case BOOLEAN:
				// Booleans become a byte, 1 for true and 0 for false. A BooleanTag(true) read back
				// through nbtToData comes out as ByteTag2 with value 1, not as a boolean.
				return NBTTagByte.a(((BooleanTag) data).getValue() ? (byte) 1 : (byte) 0);
			case COLLECTION:{
				final ListTag list = (ListTag) data;
				final NBTTagList nbtList = new NBTTagList();

				for (final Tag<?> entry : list.getValue()) {
					final NBTBase subTag = dataToNbt(entry);
					if (subTag != null)
						nbtList.add(subTag);
				}

				return nbtList;
			}
			// COLLECTION_FLAGS is the compound case. Each CompoundEntry is written under its own
			// key, and a later entry with the same key goes through the same a(key, tag) call.
			case COLLECTION_FLAGS:{
				final CompoundTag2 list = (CompoundTag2) data;
				final NBTTagCompound nbtCompound = new NBTTagCompound();

				for (final CompoundEntry entry : list.getValue()) {
					final NBTBase subTag = dataToNbt(entry.getValue());
					if (subTag != null)
						nbtCompound.a(entry.getKey(), subTag);
				}

				return nbtCompound;
			}
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayTag2) data).getValue());
			case ARRAY_LONG:
				return new NBTTagLongArray(((LongArrayTagValue) data).getValue());
			default:
				return null;
		}
	}

	@Override
	@Nullable
	public CompoundTag2 getBlockNbt(final Location loc) {
		// Built as a compound with "type", an optional "hologram" holding the tile data, and an
		// optional "state". setBlockNbt reads the same three keys.
		final CompoundTag2 list = new CompoundTag2();
		final World nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		// The block's registry key string is stored as a string tag under "type".
		list.addEntry(new CompoundEntry("type", new ItemIdTag(getBlockKey(nmsWorld.a_(pos).b()).a())));

		{
			final TileEntity tile = nmsWorld.c_(pos);

			if (tile != null) {
				final NBTTagCompound tag = tile.m();

				// Tile data with fewer than five entries is ignored. Above that, id, x, y and z
				// are removed so the data carries no position and can be reapplied at any location
				// by setBlockNbt.
				if (tag.f() >= 5) {
					final CompoundTag2 hologram = (CompoundTag2) nbtToData(tag);

					// drop the tile's id and position
					hologram.removeEntry("id");
					hologram.removeEntry("x");
					hologram.removeEntry("y");
					hologram.removeEntry("z");

					list.getValue().add(new CompoundEntry("hologram", hologram));
				}
			}
		}

		// block state
		{
			final CompoundTag2 state = new CompoundTag2();

			// Each block state property is stored as its name mapped to a string form of its
			// value. setBlockNbt parses these strings back.
			for (final Map.Entry<IBlockState<?>, Comparable<?>> entry: nmsWorld.a_(pos).y().entrySet())
				state.addEntry(new CompoundEntry(
						entry.getKey().f(),
						new ItemIdTag(getStateValueName(entry.getKey(), entry.getValue()))));

			// A block with no properties gets no "state" entry at all, rather than an empty one.
			if (state.getValue().size() >= 1)
				list.addEntry(new CompoundEntry("state", state));
		}

		return list.getValue().size() >= 1 ? list : null;
	}

	// The unchecked cast ties the wildcard value to the property's type so a can turn it into a
	// name. The value must belong to that property.
	private static <T extends Comparable<T>> String getStateValueName(final IBlockState<T> state, final Comparable<?> value) {
		return state.a((T) value);
	}

	@Override
	public boolean setBlockNbt(final Location loc, final Object rawData, final Function<String, Collection<String>> mapping) {
		// rawData must be a native NBTTagCompound, such as the output of toNbtValue on a
		// getBlockNbt result, or the cast fails.
		final NBTTagCompound compound = (NBTTagCompound) rawData;
		final NBTTagCompound hologram = (NBTTagCompound) compound.c("hologram");
		final NBTTagCompound state = (NBTTagCompound) compound.c("state");
		final NBTTagString type = (NBTTagString) compound.c("type");
		final World nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		// Without a "type" entry nothing is placed and false is returned.
		if (type == null)
			return false;

		final MinecraftKey key = new MinecraftKey(type.f_());
		Optional<Block> optBlock;

		// An unknown key gives the mapping function a chance. Its alternatives are tried in order
		// and the first one found in the registry wins. If none is known, false is returned.
		if (!(optBlock = BuiltInRegistries.f.b(key)).isPresent()) {
			boolean found = false;

			// try the alternative identifiers of the block
			for (final String newKey : mapping.apply(key.a())) {
				if ((optBlock = BuiltInRegistries.f.b(new MinecraftKey(newKey))).isPresent()) {
					found = true;
					break;
				}
			}

			// none of the alternative identifiers is known either
			if (!found)
				return false;
		}

		// Starts from the block's o() state. Each recognized stored property is then applied on
		// top of it.
		IBlockData blockData = optBlock.get().o();

		// apply state
		if (state != null) {
			IBlockData nmsData = blockData;
			final BlockStateList blockStateList = optBlock.get().n();

			for (final String stateName : state.e()) {
				final NBTBase tag = state.c(stateName);

				if (tag.b() != 8) // tag types other than String are not supported
					continue;

				// Property names the block does not have, and values that b cannot parse, are
				// skipped without failing the whole call.
				final IBlockState<?> blockState = blockStateList.a(stateName);

				if (blockState == null)
					continue;

				final Optional<?> optEnumVal = blockState.b(tag.f_());

				if (optEnumVal.isPresent())
					nmsData = withBlockState(nmsData, blockState, optEnumVal.get());
			}

			blockData = nmsData;
		}

		// The state before the change is read from the chunk at the block's chunk coordinates. The
		// arithmetic shift floors, so block x -17 gives chunk -2. The old and new states are then
		// passed to the second call.
		final IBlockData old = nmsWorld.d(loc.getBlockX() >> 4, loc.getBlockZ() >> 4).a_(pos);

		// The follow-up call with old and new states runs only if the first call returns true.
		// Either way the method goes on to the tile data and returns true.
		if (nmsWorld.a(pos, blockData, 1042))
			nmsWorld.a(pos, old, blockData, 3);

		// apply hologram
		if (hologram != null) {
			final TileEntity tile = nmsWorld.c_(pos);

			if (tile != null) {
				// The target position is written back into the tile data, replacing the id and
				// position that getBlockNbt removed, before the tile loads it through a.
				hologram.a("x", loc.getBlockX());
				hologram.a("y", loc.getBlockY());
				hologram.a("z", loc.getBlockZ());

				tile.a(hologram);
			}
		}

		return true;
	}

	// Unchecked casts let raw property and value objects pass into the generic a method. The value
	// must be valid for that property.
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(final IBlockData nmsData, final Object rawState, final Object value) {
		return nmsData.a((IBlockState<T>) rawState, (V) value);
	}

	@Override
	public org.bukkit.entity.Entity spawnEntity(final org.bukkit.World world, final EntityType type, final Object rawTag) {
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		// The entity is created from the registry entry named by type.getName(). Its data is
		// loaded with g from the tag, and only then is it added to the world with e.
		final net.minecraft.world.entity.Entity nmsEnt = getEntityType(type.getName()).a(nmsWorld);

		nmsEnt.g((NBTTagCompound) rawTag);
		nmsWorld.e(nmsEnt);

		return nmsEnt.getBukkitEntity();
	}

	@Override
	public void disableSitting(final org.bukkit.entity.Entity ent) {
		final EntityTameableAnimal nmsEnt = (EntityTameableAnimal) ((CraftEntity) ent).getHandle();
		// Replacement sit goal whose a() always returns false.
		final PathfinderGoalSit sitGoal = new PathfinderGoalSit(nmsEnt){
			public boolean a() { // canUse
				return false;
			}
		};

		try {
			/*
				Remove the "sit" goal, and add the custom
				"sit" goal in the place of that "sit" goal
			*/
			final Set<PathfinderGoalWrapped> set = (Set<PathfinderGoalWrapped>) nmsEnt.bN.b();
			// The iterator's remove is used during the loop, and new wrappers are collected in add
			// and inserted afterwards. Adding to the set while iterating it would throw
			// ConcurrentModificationException.
			final Iterator<PathfinderGoalWrapped> it = set.iterator();
			final List<PathfinderGoalWrapped> add = new ArrayList<>(2);

			while (it.hasNext()) {
				final PathfinderGoalWrapped entry = it.next();

				if (entry.k() instanceof PathfinderGoalSit) {
					it.remove();
					// Each wrapper around a PathfinderGoalSit is replaced by a new wrapper keeping
					// entry.i(). One shared sitGoal instance serves every replacement.
					add.add(new PathfinderGoalWrapped(entry.i(), sitGoal));
				}
			}

			set.addAll(add);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public PlayerSkin getPlayerSkin(final Player pl) {
		final GameProfile gp = ((CraftPlayer) pl).getProfile();

		// Returns null when the profile has no properties or no "textures" property. If several
		// exist, only the first is used.
		if (gp.getProperties().isEmpty())
			return null;

		final Collection<Property> collection = gp.getProperties().get("textures");

		if (collection.isEmpty())
			return null;

		final Property property = collection.iterator().next();

		return new PlayerSkin(property.getValue(), property.getSignature());
	}

	@Override
	@Nullable
	public Collection<Player> getPlayersSeeingChunk(final org.bukkit.World world, final int chunkX, final int chunkZ) {
		final PlayerChunkMap chunk = ((CraftWorld) world).getHandle().k().a;

		if (chunk == null)
			return null;

		// A list that is empty returns null, not an empty collection, so callers must check for
		// null in both cases.
		final List<EntityPlayer> list = chunk.a(new ChunkCoordIntPair(chunkX, chunkZ), false);

		if (list.isEmpty())
			return null;

		// Null entries are filtered out before each player is converted to its Bukkit entity.
		return list.stream()
				.filter(Objects::nonNull)
				.map(p -> (Player) p.getBukkitEntity())
				.collect(Collectors.toCollection(() -> new ArrayList<>(list.size())));
	}

	@Override
	public CompoundTag2 getItemNbt(final ItemStack itemStack) {
		final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(itemStack);
		final NBTTagCompound compound = new NBTTagCompound();

		// b writes the item's data into the fresh compound, which is then converted. A null copy
		// yields null.
		return nmsStack != null
				? (CompoundTag2) nbtToData(nmsStack.b(compound))
				: null;
	}

	@Override
	public ItemStack createItemFromNbt(final CompoundTag2 data) {
		// The plugin compound is converted to native NBT and the item is built from it, so data
		// must convert to a compound.
		return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a((NBTTagCompound) dataToNbt(data)));
	}

	@Override
	public CompoundTag2 getPlayerAbilities(final Player pl) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) pl).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		nmsPlayer.fK().a(compound);
		// The ability data is read from the "abilities" entry written by the call above.
		// setPlayerAbilities wraps its input under the same key.
		return (CompoundTag2) ((CompoundTag2) nbtToData(compound)).getEntry("abilities").getValue();
	}

	@Override
	public void setPlayerAbilities(final Player pl, final CompoundTag2 data) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) pl).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		// Wrapped under "abilities" so the compound has the same shape that getPlayerAbilities unwraps.
		compound.a("abilities", dataToNbt(data));
		nmsPlayer.fK().b(compound);
		// After loading the abilities, w() is called on the player.
		nmsPlayer.w();
	}

	@Override
	public String getDeathMessage(final Player pl) {
		return ((CraftPlayer) pl).getHandle().eC().b().getString();
	}

	@Override
	public Material getMaterialByData(final Material material, final byte data) {
		final CraftMagicNumbers util = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;

		// The material is converted to its legacy form, paired with the data byte, and mapped back
		// to a current material.
		return util.fromLegacy(new MaterialData(util.toLegacy(material), data));
	}

	@Override
	public String getBlockDataName(final BlockData blockData) {
		return getBlockKey(((CraftBlockData) blockData).getState().b()).toString();
	}

	@Override
	public void enableSkinLayers(final Object human) {
		((EntityHuman) human).aj().b(skinLayersWatcher, (byte) 0x7f);
	}

	@Override
	public Object[] createEquipmentPackets(final int id, final Map<HologramEquipment.Slot, ItemStack> equipment) {
		final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = new ArrayList<>(equipment.size());

		for (final Map.Entry<HologramEquipment.Slot, ItemStack> slot : equipment.entrySet()) {
			list.add(new Pair<>(EnumItemSlot.a(slot.getKey().getInternalIdV17()),
					CraftItemStack.asNMSCopy(slot.getValue())));
		}

		return new Object[] {
				new PacketPlayOutEntityEquipment(id, list)
		};
	}

	@Override
	public void setMetaData(final ItemMeta meta, final String key, final @Nullable Tag<?> value) {
		try {
			// Plugin values live in one native compound stored in the container's raw map under
			// getPluginName(), with each key inside it. computeIfAbsent creates that compound on
			// the first write.
			final CraftPersistentDataContainer c = (CraftPersistentDataContainer) meta.getPersistentDataContainer();
			final Map<String, NBTBase> raw = c.getRaw();

			if (value != null) {
				((NBTTagCompound) raw.computeIfAbsent(getPluginName(), str -> new NBTTagCompound()))
						.a(key, dataToNbt(value));
			} else {
				// Removing a value is a no-op when the plugin compound is absent. After removal,
				// an empty compound is taken out of the raw map as well.
				final NBTTagCompound tag = (NBTTagCompound) raw.get(getPluginName());

				if (tag == null)
					return;

				tag.r(key);

				if (tag.g()) // no more data
					raw.remove(getPluginName());
			}
		} catch (final Exception e) { e.printStackTrace(); }
	}

	@Override
	public Tag<?> getMetaData(final ItemMeta meta, final String key) {
		try {
			final CraftPersistentDataContainer c = (CraftPersistentDataContainer) meta.getPersistentDataContainer();
			// Returns null when the plugin compound or the key is missing. Exceptions are printed
			// and also yield null.
			final NBTTagCompound tag = (NBTTagCompound) c.getRaw().get(getPluginName());

			if (tag == null)
				return null;

			final NBTBase data = tag.c(key);

			if (data == null)
				return null;

			return nbtToData(data);
		} catch (final Exception e) { e.printStackTrace(); }

		return null;
	}

	@Override
	public void playPickupAnimation(final org.bukkit.entity.Entity collector, final org.bukkit.entity.Entity item, final int amount) {
		((EntityLiving) ((CraftEntity) collector).getHandle()).a(((CraftEntity) item).getHandle(), amount);
	}

	@Override
	public boolean isSectionEmpty(final org.bukkit.World world, final int x, final int z, final int y) {
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		// x and z are chunk coordinates and y is a section index. The shift turns the index into a
		// block height, so section 3 becomes block y 48, before e maps it to the section slot.
		final ChunkSection section = nmsWorld.d(x, z).b(nmsWorld.e(y << 4));

		// A section that is null counts as empty, as does one where c() returns true.
		return section == null || section.c();
	}

	@Override
	public Tag<?> parseSnbt(final String key) {
		try {
			// Parse errors surface as InvalidParameterException carrying the parser's message. A
			// null result from the parser becomes an empty compound.
			final NBTTagCompound compound = MojangsonParser.a(key);
			return compound != null
					? nbtToData(compound)
					: new CompoundTag2();
		} catch (final CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public ItemStack withItemData(final ItemStack original, final String data) {
		try {
			final net.minecraft.world.item.ItemStack nmsOriginal = CraftItemStack.asNMSCopy(original);
			final NBTTagCompound compound = MojangsonParser.a(data);

			// When parsing yields null or the item has no native copy, the original stack is
			// returned unchanged.
			if (compound == null || nmsOriginal == null)
				return original;

			// merge item data
			if (nmsOriginal.u() != null)
				nmsOriginal.u().a(compound);
			else
				nmsOriginal.c(compound);

			// Returns a mirror of the modified copy. The stack passed in is not changed.
			return CraftItemStack.asCraftMirror(nmsOriginal);
		} catch (final CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public String getItemData(final ItemStack itemStack) {
		final net.minecraft.world.item.ItemStack nmsItemStack = CraftItemStack.asNMSCopy(itemStack);

		// Returns the tag's string form, or null if the item has no native copy or no tag.
		return nmsItemStack != null && nmsItemStack.u() != null
				? nmsItemStack.u().toString()
				: null;
	}

	@Override
	public String toSnbt(final CompoundTag2 data) {
		// Returns null when the data has no case in dataToNbt.
		final NBTBase tag = dataToNbt(data);

		return tag != null
				? tag.toString()
				: null;
	}

	@Override
	public void setFireballDirection(final org.bukkit.entity.Entity bukkitFireball, final Vector direction, final double speed) {
		final EntityFireball fireball = (EntityFireball) ((CraftEntity) bukkitFireball).getHandle();

		// After setDirection, the fields b, c and d are each multiplied by speed and passed to o.
		// A speed of 2 doubles all three. S is then set to true.
		fireball.setDirection(direction.getX(), direction.getY(), direction.getZ());
		fireball.o(fireball.b * speed, fireball.c * speed, fireball.d * speed);
		fireball.S = true;
	}

	@Override
	public void setMotd(final String motd) {
		MinecraftServer.getServer().d(motd);
	}

	private static PlayerConnection getPlayerConnection(final EntityPlayer nmsPlayer) {
		return nmsPlayer.b; // b is the id for "playerConnection"
	}

	// Looks up the key of a block in registry f. getBlockNbt and getBlockDataName use it.
	private static MinecraftKey getBlockKey(final Block block) {
		return BuiltInRegistries.f.b(block);
	}

	// Looks up an entity type by key in registry h. The cast assumes the lookup returns an
	// EntityTypes.
	private static EntityTypes<?> getEntityType(final String name) {
		return (EntityTypes<?>) BuiltInRegistries.h.a(new MinecraftKey(name));
	}

	@Override
	public float getAttackDamage(final Player pl) {
		final EntityPlayer nms = ((CraftPlayer) pl).getHandle();
		// The value from z(0.5F) scales both parts of the damage. With a base of 6 and a scale of
		// 0.5, the damage is 6 × (0.2 + 0.25 × 0.8) = 2.4, and the enchantment bonus is halved.
		final float atkSpeedScale = nms.z(0.5F);
		final float baseDamage = (float) nms.b(GenericAttributes.f);
		float enchantmentDamage = EnchantmentManager.a(nms.eK(), EnumMonsterType.a);
		float damage = baseDamage * (0.2f + atkSpeedScale * atkSpeedScale * 0.8f);
		enchantmentDamage *= atkSpeedScale;

		// Returns 0 early only when both the scaled base damage and the scaled enchantment bonus
		// are zero or below.
		if (damage <= 0f && enchantmentDamage <= 0f)
			return 0f;

		// A critical hit needs a scale above 0.9 and a positive Z, and every one of ax, z_, aT,
		// the effect check and bL must be false.
		final boolean crit = atkSpeedScale > 0.9f
				&& nms.Z > 0f
				&& !nms.ax()
				&& !nms.z_()
				&& !nms.aT()
				&& !nms.a(MobEffects.o_2)
				&& !nms.bL();

		// A crit is also skipped when bU() is true. Otherwise the base part becomes 1.5 times as
		// large, so 2.4 would become 3.6, and the enchantment bonus is added afterwards without
		// the multiplier.
		if (crit && !nms.bU())
			damage *= 1.5f;

		return damage + enchantmentDamage;
	}

	@Override
	@Nullable
	public org.bukkit.entity.Entity getEntityById(final org.bukkit.World world, final int id) {
		final net.minecraft.world.entity.Entity ent = ((CraftWorld) world).getHandle().a(id);

		return ent != null ? ent.getBukkitEntity() : null;
	}

	@Override
	public double getItemDamage(final ItemStack itemStack) {
		final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(itemStack);
		final Collection<AttributeModifier> attrModifiers = nmsItem.a(EnumItemSlot.a).get(GenericAttributes.f);
		// An item with no modifiers for the attribute keeps a damage of 1 before the enchantment
		// bonus is added.
		double damage = 1D;

		if (!attrModifiers.isEmpty()) {
			// Three passes in fixed order: operation a adds to A, starting at 1. Operation b adds
			// A·d to B, starting at A. Operation c multiplies C, starting at B, by 1 + d. With
			// one +3 (a) and one 0.5 (b): A = 4, B = 4 + 2 = 6.
			double modifierA = 1D, modifierB = 0D, modifierC = 0D;

			for (final AttributeModifier modifier : attrModifiers) {
				if (modifier.c() == AttributeModifier.Operation.a)
					modifierA += modifier.d();
			}
			modifierB = modifierA;

			for (final AttributeModifier modifier : attrModifiers) {
				if (modifier.c() == AttributeModifier.Operation.b)
					modifierB += modifierA * modifier.d();
			}
			modifierC = modifierB;

			// Continuing the example, a single c modifier of 0.1 turns C = 6 into 6.6, which is
			// then passed through a on the attribute.
			for (final AttributeModifier modifier : attrModifiers) {
				if (modifier.c() == AttributeModifier.Operation.c)
					modifierC *= 1D + modifier.d();
			}
			damage = GenericAttributes.f.a(modifierC);
		}

		// The enchantment bonus is added on top of the attribute result. Items with no modifiers
		// therefore return 1 plus the bonus.
		return damage + EnchantmentManager.a(nmsItem, EnumMonsterType.a);
	}

	@Override
	public void registerCommand(final String label, final Command command) {
		final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
		// Writes straight into the command map's knownCommands map. Any command already stored
		// under the same label is replaced, and no other registration step is performed.
		final Map<String, Command> knownCmds = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);

		knownCmds.put(label, command);
	}

	@Override
	public void setFlightAllowed(final Player pl, final boolean allowed) {
		// Sends game state l to this player only, with 1 when allowed and 0 otherwise.
		sendPacket(pl, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, allowed ? 1f : 0f));
	}

	@Override
	public HelpMap wrapHelpMap(final HelpMap originalHelpMap, final Runnable callback) {
		final SimpleHelpMap originalMap = (SimpleHelpMap) originalHelpMap;

		// Builds the replacement map only. It is not used until setHelpMap installs it into
		// the server's helpMap field.
		final SimpleHelpMap modifiedHelpMap = new SimpleHelpMap((CraftServer) Bukkit.getServer()) {
			// The original map builds its general topics first. The callback then runs, and any
			// error it throws is printed instead of being passed on.
			@Override
			public synchronized void initializeGeneralTopics() {
				originalMap.initializeGeneralTopics();

				try {
					callback.run();
				} catch (final Throwable error) {
					error.printStackTrace();
				}
			}
		};

		return modifiedHelpMap;
	}

	@Override
	public void setHelpMap(final HelpMap modifiedHelpMap) {
		try {
			// The field is looked up again on each call. A failure is printed and the server keeps
			// its current help map.
			ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), modifiedHelpMap);
		} catch (final Exception e) { e.printStackTrace(); }
	}

	@Override
	public Object createNmsEntity(final EntityType type, final org.bukkit.World world) {
		// Creates the entity from its registry type only. Unlike spawnEntity, it loads no tag and
		// does not call e on the world.
		return getEntityType(type.getName()).a(((CraftWorld) world).getHandle());
	}

	@Override
	@Nullable
	public String getHurtSoundName(final org.bukkit.entity.Entity ent) {
		final EntityLiving nmsEnt = (EntityLiving) ((CraftEntity) ent).getHandle();

		try {
			// Invokes the reflected d method with the damage source returned by n() on the
			// entity's dG(). The sound is then turned into its key string through registry c.
			final SoundEffect soundEffect = (SoundEffect) this.hurtSoundMethod.invoke(nmsEnt, ((DamageSources) nmsEnt.dG()).n());

			if (soundEffect == null)
				return null;

			return BuiltInRegistries.c.b(soundEffect).toString();
		} catch (final Exception e) { e.printStackTrace(); }

		return null;
	}

	@Override
	@Nullable
	public String getDeathSoundName(final org.bukkit.entity.Entity ent) {
		final EntityLiving nmsEnt = (EntityLiving) ((CraftEntity) ent).getHandle();

		try {
			// Returns null when the entity has no death sound. Reflection errors are printed and
			// also yield null.
			final SoundEffect soundEffect = (SoundEffect) this.deathSoundMethod.invoke(nmsEnt);

			if (soundEffect == null)
				return null;

			return BuiltInRegistries.c.b(soundEffect).toString();
		} catch (final Exception e) { e.printStackTrace(); }

		return null;
	}

	@Override
	public void playCustomSound(final Location loc, final String packetName, final float volume, final float pitch, final long seed) {
		final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
		final Packet<?> packet = createNamedSoundPacket(loc, packetName, volume, pitch, seed);

		// The packet is passed to a with null as the first argument and nmsWorld.ab(). The range
		// is 16 for a volume up to 1 and 16 × volume above that, so a volume of 2 gives 32.
		nmsWorld.n().ac().a(
				null,
				loc.getX(),
				loc.getY(),
				loc.getZ(),
				volume > 1F ? 16F * volume : 16D,
				nmsWorld.ab(),
				packet);
	}

	@Override
	public void playCustomSound(final Player pl, final Location loc, final String packetName, final float volume, final float pitch, final long seed) {
		// Sends the sound packet to this one player only, whatever the location.
		sendPacket(pl, createNamedSoundPacket(loc, packetName, volume, pitch, seed));
	}

	@Override
	public void playSound(final Location loc, final Sound sound, final float volume, final float pitch, final long seed) {
		final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
		final Packet<?> packet = createSoundPacket(loc, sound, volume, pitch, seed);

		nmsWorld.n().ac().a(
				null,
				loc.getX(),
				loc.getY(),
				loc.getZ(),
				volume > 1F ? 16F * volume : 16D,
				nmsWorld.ab(),
				packet);
	}

	@Override
	public void playSound(final Player pl, final Location loc, final Sound sound, final float volume, final float pitch, final long seed) {
		sendPacket(pl, createSoundPacket(loc, sound, volume, pitch, seed));
	}

	@SuppressWarnings("rawtypes")
	private Packet<?> createSoundPacket(final Location loc, final Sound sound, final float volume, final float pitch, final long seed) {
		// Resolves the Bukkit sound to its registry holder through d on registry c. Sounds built
		// this way are always in category SoundCategory.a.
		return new PacketPlayOutNamedSoundEffect(
				BuiltInRegistries.c.d(CraftSound.getSoundEffect(sound)),
				SoundCategory.a,
				loc.getX(),
				loc.getY(),
				loc.getZ(),
				volume,
				pitch,
				seed);
	}

	@SuppressWarnings("rawtypes")
	private Packet<?> createNamedSoundPacket(final Location loc, final String packetName, final float volume, final float pitch, final long seed) {
		// Wraps a SoundEffect built from the key with Holder.a rather than looking it up in
		// registry c. The same category and position arguments are used as for registered sounds.
		return new PacketPlayOutNamedSoundEffect(
				Holder.a(SoundEffect.a(new MinecraftKey(packetName))),
				SoundCategory.a,
				loc.getX(),
				loc.getY(),
				loc.getZ(),
				volume,
				pitch,
				seed);
	}

	@Override
	public Set<Object> getModifierTargets(final AttributeInstance instance) {
		// Reads the server-side instance behind the Bukkit wrapper from its handle field, then
		// reads that instance's modifier set through modifiersField.
		final Object handle = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", instance);
		final Set<AttributeModifier> modifiers = (Set<AttributeModifier>) ReflectionUtil.getField(modifiersField, handle);

		// Each modifier is mapped through a() and gathered into a set, so modifiers that share a
		// value appear only once.
		return (Set) modifiers.stream()
				.map(m -> m.a())
				.collect(Collectors.toSet());
	}

	@Override
	public Object toNbtValue(final Tag data) {
		// Gives callers outside this class native NBT for a plugin tag. setBlockNbt and
		// spawnEntity accept that as their raw input.
		return dataToNbt(data);
	}

	@SuppressWarnings({ "unchecked", "TypeParameterHidesVisibleType" })
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable exception) throws T {
		throw (T) exception;
	}
}
