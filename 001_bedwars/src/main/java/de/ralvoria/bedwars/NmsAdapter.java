/*
 * Bridges the plugin's server-independent calls to CraftBukkit and Minecraft server internals: it
 * sends packets to player connections, converts between the plugin's Tag tree and the server's NBT
 * classes, reads and writes blocks, items, skulls and entities, and reaches private members
 * through reflection. The constructor resolves every reflected field, method, registry entry and
 * static lookup table once, and throws if any stays null, so later methods use them without null
 * checks. NBT passes through readNbtTag and writeNbtTag, which the block, item, entity, ability
 * and metadata methods all call. Most methods cast the Bukkit objects they receive to their Craft
 * implementations, and many catch reflection failures, print the stack trace and return null or do
 * nothing.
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
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import net.minecraft.EnumChatFormat;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.IRegistry;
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
import net.minecraft.network.chat.ChatMessage;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayInClientCommand;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutGameStateChange;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.network.protocol.game.PacketPlayOutPlayerInfo;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateTime;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.PropertyManager;
import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.sounds.SoundEffect;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.entity.ai.goal.PathfinderGoalSelector;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSit;
import net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.ai.navigation.NavigationAbstract;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.entity.projectile.EntityFireball;
import net.minecraft.world.inventory.ContainerAccess;
import net.minecraft.world.inventory.ContainerAnvil;
import net.minecraft.world.inventory.ContainerAnvilAbstract;
import net.minecraft.world.inventory.Containers;
import net.minecraft.world.item.enchantment.EnchantmentManager;
import net.minecraft.world.level.ChunkCoordIntPair;
import net.minecraft.world.level.EnumGamemode;
import net.minecraft.world.level.World;
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.entity.TileEntitySkull;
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
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_18_R1.CraftServer;
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_18_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_18_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_18_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_18_R1.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.v1_18_R1.util.CraftMagicNumbers;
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

@SuppressWarnings({"deprecation", "NotNullFieldNotInitialized"})
public class NmsAdapter extends NmsAdapterBase {

	// First constant of the client command enum, picked by position at construction; respawnPlayer
	// builds its packet from it.
	private final PacketPlayInClientCommand.EnumClientCommand respawnCommand;

	// Static lookup table read from field a of the nested type a, keyed by integer game state id;
	// sendGameStateChange resolves ids through it and drops ids it doesn't contain.
	private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateTypes;
	// Container type registered under the key anvil, sent as the window type in the open-window
	// packet built by openAnvilGui.
	private final Containers<?> anvilContainer;
	// Field q of ContainerAnvilAbstract; openAnvilGui overwrites it on each new container with its
	// own ContainerAccess.
	private final Field anvilAccessField;
	// Public field bR of EntityInsentient holding the PathfinderGoalSelector that disableSitting
	// edits.
	private final Field goalSelectorField;
	// Field d of PathfinderGoalSelector, read by disableSitting as the Set of
	// PathfinderGoalWrapped entries it rewrites in place.
	private final Field goalSet;
	// Static data watcher key read from field bQ of EntityHuman; enableSkinLayers writes a byte
	// under it.
	private final DataWatcherObject<Byte> skinLayersWatcher;
	// Field d of AttributeModifiable, read by getModifierTargets as a Set of AttributeModifier.
	private final Field attributeModifiersField;
	// PropertyManager method a(String, String); getServerProperty calls it with the property name
	// and a null second argument.
	private final Method getServerPropertyMethod;
	// Its name is picked by the constructor's version argument: n when version is 1 or more, o
	// otherwise; navigateTo invokes it when given a null location.
	private final Method navigationStopMethod;
	// EntityLiving method c(DamageSource) returning the SoundEffect that getHurtSoundName turns
	// into a registry key.
	private final Method damageSoundMethod;
	// No-argument EntityLiving method x_, used the same way by getDeathSoundName.
	private final Method deathSoundMethod;
	// Field b of PacketPlayOutPlayerInfo, read as the list of entries whose game mode
	// setGameModeForPlayers overwrites.
	private final Field playerInfoListField;

	// Resolves every reflective handle up front by fixed member names; the version argument is
	// passed to the base class and here only picks the navigation-stop method name. SneakyThrows
	// lets checked lookup exceptions escape without a throws clause.
	@SuppressWarnings("unchecked")
	@SneakyThrows
	public NmsAdapter(final int version) {
		super(version);

		this.respawnCommand = PacketPlayInClientCommand.EnumClientCommand.values()[0];
		// A null receiver makes the reflective read return the static value of the field.
		this.gameStateTypes = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", (Object) null);
		this.anvilContainer = getContainerType("anvil");
		this.goalSet = ReflectionUtil.findField(PathfinderGoalSelector.class, "d");
		this.skinLayersWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bQ", (Object) null);

		// Unlike the findField helper, getField only sees public fields, including inherited ones;
		// a missing one throws NoSuchFieldException out of the constructor.
		this.goalSelectorField = EntityInsentient.class.getField("bR");
		this.getServerPropertyMethod = ReflectionUtil.findDeclaredMethod(PropertyManager.class, "a", String.class, String.class);
		this.playerInfoListField = ReflectionUtil.findField(PacketPlayOutPlayerInfo.class, "b");
		this.anvilAccessField = ReflectionUtil.findField(ContainerAnvilAbstract.class, "q");
		this.navigationStopMethod = ReflectionUtil.findDeclaredMethod(NavigationAbstract.class, version >= 1 ? "n" : "o");
		this.damageSoundMethod = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "c", DamageSource.class);
		this.deathSoundMethod = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "x_");
		this.attributeModifiersField = ReflectionUtil.findField(AttributeModifiable.class, "d");

		// fail early if any reflective lookup did not resolve
		for (final Field field : getClass().getDeclaredFields()) {
			// Any private instance field of the runtime class still null at this point,
			// respawnCommand included, aborts construction with a SecurityException naming the
			// field and its type.
			if (Modifier.isPrivate(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()) && field.get(this) == null)
				throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
		}
	}

	// Builds a PacketPlayInClientCommand, the client-to-server packet type, from respawnCommand
	// and passes it to the player's own connection.
	@Override
	public void respawnPlayer(final Player p) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) p).getHandle();

		getPlayerConnection(nmsPlayer).a(new PacketPlayInClientCommand(this.respawnCommand));
	}

	// The entity must be backed by an EntityInsentient whose D() returns a Navigation, or the
	// casts throw. A null location invokes the reflected stop method instead of pathing, with
	// failures only printed; otherwise the coordinates and the factor 1D go to D().a.
	@Override
	public void navigateTo(final Entity entity, final Location location) {
		final EntityInsentient nms = (EntityInsentient) ((CraftEntity) entity).getHandle();
		final Navigation navigation = (Navigation) nms.D();

		if (location == null) {
			try {
				this.navigationStopMethod.invoke(navigation);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			return;
		}

		nms.D().a(location.getX(), location.getY(), location.getZ(), 1D);
	}

	// Sends the player's own getPlayerTime as the first value and the given time as the second,
	// with false last; only this one client receives it and no server state is changed here.
	@Override
	public void sendWorldTimePacket(final Player p, final long time) {
		final CraftPlayer cPlayer = (CraftPlayer) p;
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(cPlayer.getPlayerTime(), time, false);

		getPlayerConnection(cPlayer.getHandle()).a(packet);
	}

	// An id missing from gameStateTypes makes the call a no-op instead of an error.
	@Override
	public void sendGameStateChange(final Player p, final int gameStateId, final float value) {
		final PacketPlayOutGameStateChange.a gameStateType = this.gameStateTypes.get(gameStateId);

		if (gameStateType == null)
			return;

		getPlayerConnection(((CraftPlayer) p).getHandle()).a(new PacketPlayOutGameStateChange(gameStateType, value));
	}

	// Sends a removal packet for the name first, then builds a ScoreboardTeam on a throwaway
	// Scoreboard only to serialize it, so no server scoreboard is changed.
	@Override
	public void sendTeam(final Collection<Player> players, final ScoreboardTeam2 info) {
		// remove team before
		sendTeamRemoval(players, info.getName());

		// send new team
		final ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), info.getName());

		// Empty prefix or suffix strings and a null color are skipped, leaving those team
		// properties at whatever the new ScoreboardTeam starts with.
		if (!info.getPrefix().isEmpty())
			team.b(new ChatMessage(info.getPrefix()));
		if (!info.getSuffix().isEmpty())
			team.c(new ChatMessage(info.getSuffix()));
		if (info.getColor() != null)
			team.a(EnumChatFormat.a(info.getColor().getChar()));

		// Enums are mapped by ordinal, so the plugin's name tag visibility and collision rule
		// enums must declare their constants in the same order as the ScoreboardTeamBase enums; an
		// ordinal past the server enum's length throws ArrayIndexOutOfBoundsException.
		team.a(ScoreboardTeamBase.EnumNameTagVisibility.values()[info.getNameTagVisibility().ordinal()]);
		team.a(ScoreboardTeamBase.EnumTeamPush.values()[info.getCollisionRule().ordinal()]);
		team.g().addAll(info.getEntries());

		// One packet instance, built with true, is shared by every receiver.
		final Packet<?> packet = PacketPlayOutScoreboardTeam.a(team, true);

		for (final Player p: players)
			getPlayerConnection(((CraftPlayer) p).getHandle()).a(packet);
	}

	// Builds the packet by hand: the team name and then the byte 1 are written into a direct
	// buffer, and the packet is constructed by reading that buffer back.
	@Override
	public void sendTeamRemoval(final Collection<Player> players, final String name) {
		final ByteBuf byteBuf = Unpooled.directBuffer();

		try {
			final PacketDataSerializer serializer = new PacketDataSerializer(byteBuf);

			serializer.a(name);
			serializer.writeByte(1);

			final Packet<?> packet = new PacketPlayOutScoreboardTeam(serializer);

			for (final Player p: players)
				getPlayerConnection(((CraftPlayer) p).getHandle()).a(packet);
		} finally {
			// The buffer is released in finally even if construction or sending throws, so nothing
			// may read from it once this method returns.
			byteBuf.release();
		}
	}

	// Forwards to sendGameStateChange with state id 3, widening the mode id to the float value;
	// like that method it does nothing when the table lacks the id.
	@Override
	public void setGameModeValue(final Player p, final int gamemodeId) {
		sendGameStateChange(p, 3, gamemodeId);
	}

	// Builds a player-info packet for p with action b, rewrites the game mode inside its entries
	// and sends it only to receivers; only the packet's entries are edited here, not p.
	@SuppressWarnings("unchecked")
	@Override
	public void setGameModeForPlayers(final Player p, final List<Player> receivers, final int gamemode) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) p).getHandle();
		final PacketPlayOutPlayerInfo info = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.b, nmsPlayer);

		try {
			// Each entry is scanned by field type rather than name, and the break stops at its
			// first EnumGamemode field. If reflection fails, the trace is printed and the
			// unmodified packet is still sent below.
			for (final Object data: (List<?>) this.playerInfoListField.get(info))
				for (final Field field: data.getClass().getDeclaredFields())
					if (field.getType() == EnumGamemode.class) {
						field.setAccessible(true);
						field.set(data, EnumGamemode.a(gamemode));
						break;
					}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		for (final Player receiver: receivers)
			getPlayerConnection(((CraftPlayer) receiver).getHandle()).a(info);
	}

	// Opens an anvil window whose access object points at the player's location. The anonymous
	// ContainerAnvil overrides a(EntityHuman) to always return true and b(EntityHuman) to do
	// nothing.
	@Override
	public Inventory openAnvilGui(final AnvilGUI gui, final Player p) {
		final EntityPlayer nmsPlayer = ((CraftPlayer) p).getHandle();
		// Snapshot of the player's location at opening; the ContainerAccess below reports this
		// world and position for the window's whole lifetime.
		final Location anvilLocation = p.getLocation().clone();
		// The id comes from the player's own counter and is used for both the container and the
		// open-window packet, so the two refer to the same window.
		final int containerId = nmsPlayer.nextContainerCounter();
		final ContainerAnvil container = new ContainerAnvil(containerId, nmsPlayer.fq()) {
			@Override
			public boolean a(final EntityHuman entityhuman) {
				return true;
			}

			@Override
			public void b(final EntityHuman entityhuman) {
			}
		};

		try {
			// Replaces the container's access object through the reflected field; its
			// a(BiFunction) always returns Optional.empty() without calling the function. A
			// reflection failure is only printed and the container keeps the access it was built
			// with.
			anvilAccessField.set(container, new ContainerAccess() {
				@Override
				public <T> Optional<T> a(final BiFunction<World, BlockPosition, T> function) {
					return Optional.empty();
				}

				@Override
				public World getWorld() {
					return ((CraftWorld) anvilLocation.getWorld()).getHandle();
				}

				@Override
				public BlockPosition getPosition() {
					return new BlockPosition(anvilLocation.getX(), anvilLocation.getY(), anvilLocation.getZ());
				}
			});
		} catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
			e.printStackTrace();
		}

		final Inventory inv = container.getBukkitView().getTopInventory();

		// Slot 0 is filled with the item from createAnvilInputItem before the window is announced
		// to the client.
		inv.setItem(0, createAnvilInputItem(gui));

		// send inventory open packet
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(containerId, this.anvilContainer, new ChatMessage(gui.getTitle()));

		// The open packet goes out first; then the container is stored in the player's field bW
		// and passed to the player's a.
		getPlayerConnection(nmsPlayer).a(packet);
		nmsPlayer.bW = container;
		nmsPlayer.a(container);

		return inv;
	}

	// Calls the reflected property method on the dedicated server's a() with null as the second
	// argument. The DedicatedServer cast sits inside the try, so on another server type the
	// ClassCastException is printed and null returned, as for any other failure.
	@Override
	public String getServerProperty(final String name) {
		try {
			return (String) this.getServerPropertyMethod.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), name, null);
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Moves an entity through server internals instead of Bukkit's teleport. Non-player entities
	// changing world go through teleportTo with a BlockPosition, so whole-block coordinates and no
	// rotation; within one world the exact coordinates and rotation go to a(...) and the yaw again
	// to l(...).
	@Override
	public void teleportWithoutEvent(final Entity entity, final Location l) {
		final WorldServer nmsWorld = ((CraftWorld) l.getWorld()).getHandle();

		if (!(entity instanceof CraftPlayer)) {
			final net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();

			if (!l.getWorld().equals(entity.getWorld()))
				nmsEntity.teleportTo(nmsWorld, new BlockPosition(l.getX(), l.getY(), l.getZ()));
			else {
				nmsEntity.a(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
				nmsEntity.l(l.getYaw());
			}
		} else {
			// Players in the same world use the connection's teleport(Location); across worlds the
			// server's player list respawns them into the target world at l with both flags true.
			final EntityPlayer nmsPlayer = ((CraftPlayer) entity).getHandle();

			if (entity.getWorld().equals(l.getWorld()))
				getPlayerConnection(nmsPlayer).teleport(l);
			else
				((CraftServer) Bukkit.getServer()).getHandle().respawn(nmsPlayer, nmsWorld, true, l, true);
		}
	}

	// packet must be an NMS Packet; any other object fails the cast with ClassCastException.
	@Override
	public void sendPacket(final Player p, final Object packet) {
		getPlayerConnection(((CraftPlayer) p).getHandle()).a((Packet<?>) packet);
	}

	// Builds a GameProfile with the given id, a null name and one unsigned textures property, and
	// writes it into the CraftSkull's private profile field, looking the field up on every call.
	// Only the Skull state object is changed here; nothing writes it back to the block.
	@Override
	public void setSkullTexture(final Skull s, final String texture, final UUID id) {
		final CraftSkull skull = (CraftSkull) s;
		final GameProfile profile = new GameProfile(id, null);

		profile.getProperties().put("textures", new Property("textures", texture, null)); // no signature
		ReflectionUtil.setField(ReflectionUtil.findField(CraftSkull.class, "profile"), skull, profile);
	}

	// Reads the live tile entity at the block's position rather than the Skull state object, so
	// the block must hold a TileEntitySkull or the cast fails. Returns null without a profile or
	// textures property, otherwise the first textures value.
	@Nullable
	@Override
	public String getSkullTexture(final Skull s) {
		final Block b = s.getBlock();
		final CraftWorld bukkitWorld = (CraftWorld) b.getWorld();
		final WorldServer world = bukkitWorld.getHandle();
		final TileEntitySkull skull = (TileEntitySkull) world.c_(new BlockPosition(b.getX(), b.getY(), b.getZ()));

		final GameProfile gp = skull.d();
		if (gp == null)
			return null;

		final Collection<Property> textures = gp.getProperties().get("textures");
		if (textures.isEmpty())
			return null;

		return textures.iterator().next().getValue(); // base64
	}

	// The property here is built with the two-argument constructor, without a signature.
	// CraftMetaSkull is resolved by full name on each call and its setProfile invoked by
	// reflection; any failure is only printed.
	@Override
	public void setSkullMetaTexture(final SkullMeta meta, final String base64, final UUID id) {
		final GameProfile profile = new GameProfile(id, null);

		profile.getProperties().put("textures", new Property("textures", base64));

		try {
			final Class<?> craftMetaSkullClass = Class.forName("org.bukkit.craftbukkit.v1_18_R1.inventory.CraftMetaSkull");
			final Method methodSetProfile = ReflectionUtil.findDeclaredMethod(craftMetaSkullClass, "setProfile", GameProfile.class);

			methodSetProfile.invoke(meta, profile);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	// getDeclaredField searches only meta's own runtime class, not its superclasses, so that class
	// itself must declare profile; otherwise the NoSuchFieldException is printed and null
	// returned.
	@Nullable
	@Override
	public String getSkullMetaTexture(final SkullMeta meta) {
		try {
			final Field profileField = meta.getClass().getDeclaredField("profile");

			profileField.setAccessible(true);

			final GameProfile profile = (GameProfile) profileField.get(meta);
			if (profile == null)
				return null;

			final Collection<Property> textures = profile.getProperties().get("textures");

			return textures.size() >= 1 ? textures.iterator().next().getValue() : null;
		} catch (final NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
			return null;
		}
	}

	// A fresh compound is passed to the entity's f, and the compound it returns is converted with
	// readNbtTag; the cast assumes the result reads as a compound.
	@Override
	public CompoundTag2 getEntityNbt(final Entity entity) {
		final net.minecraft.world.entity.Entity nms = ((CraftEntity) entity).getHandle();
		final NBTTagCompound nmsNbt = nms.f(new NBTTagCompound());

		return (CompoundTag2) readNbtTag(nmsNbt);
	}

	// Converts one NMS tag, recursively, by switching on its numeric NBT type id, 1 to 12 in the
	// NBT format; each case casts to the matching NMS class and wraps the value, with id 8,
	// string, wrapped as ItemIdTag. Any other id, 0 included, gives null, and the list and
	// compound cases drop null children, so unsupported tags vanish silently.
	private Tag<?> readNbtTag(final NBTBase nbtBase) {
		switch (nbtBase.a()) {
			case 1:
				return new ByteTag2(((NBTTagByte) nbtBase).h());
			case 2:
				return new NBTShortValue(((NBTTagShort) nbtBase).g());
			case 3:
				return new IntTag2(((NBTTagInt) nbtBase).f());
			case 4:
				return new LongTagValue(((NBTTagLong) nbtBase).e());
			case 5:
				return new FloatTag2(((NBTTagFloat) nbtBase).j());
			case 6:
				return new DoubleTag2(((NBTTagDouble) nbtBase).i());
			case 7:
				return new ByteArrayTag2(((NBTTagByteArray) nbtBase).d());
			case 8:
				return new ItemIdTag(nbtBase.e_());
			case 9:
				final NBTTagList nbtList = (NBTTagList) nbtBase;
				// For a list of three ints the ArrayList is pre-sized to 3 and elements are
				// converted in index order, giving a ListTag of three IntTag2 values.
				final ListTag collectionTag = new ListTag(new ArrayList<>(nbtList.size()));

				for (int i = 0; i < nbtList.size(); i++) {
					final NBTBase nbtEntry = (NBTBase) nbtList.get(i);
					final Tag<?> tag = readNbtTag(nbtEntry);

					if (tag != null)
						collectionTag.getValue().add(tag);
				}

				return collectionTag;
			case 10:
				final NBTTagCompound nbtCompound = (NBTTagCompound) nbtBase;
				// Keys come from d() and each value from c(key); the result stores CompoundEntry
				// pairs in that key iteration order.
				final CompoundTag2 compoundTag = new CompoundTag2(new ArrayList<>(nbtCompound.e()));

				for (final String key: nbtCompound.d()) {
					final NBTBase nbtEntry = nbtCompound.c(key);
					final Tag<?> tag = readNbtTag(nbtEntry);

					if (tag != null)
						compoundTag.getValue().add(new CompoundEntry(key, tag));
				}

				return compoundTag;
			case 11:
				return new IntArrayTag2(((NBTTagIntArray) nbtBase).f());
			case 12:
				return new LongArrayTagValue(((NBTTagLongArray) nbtBase).f());
			default:
				return null;
		}
	}

	// Inverse of readNbtTag, dispatching on the plugin tag's type and casting to its concrete
	// class, so a tag whose class doesn't match its type throws ClassCastException. BOOLEAN has no
	// NBT type of its own and is written as byte 1 or 0, so reading it back gives a ByteTag2, not
	// a BooleanTag.
	public NBTBase writeNbtTag(final Tag<?> tag) {
		switch (tag.getType()) {
			case BYTE:
				return NBTTagByte.a(((ByteTag2) tag).getValue());
			case SHORT:
				return NBTTagShort.a(((NBTShortValue) tag).getValue());
			case INTEGER:
				return NBTTagInt.a(((IntTag2) tag).getValue());
			case LONG:
				return NBTTagLong.a(((LongTagValue) tag).getValue());
			case FLOAT:
				return NBTTagFloat.a(((FloatTag2) tag).getValue());
			case DOUBLE:
				return NBTTagDouble.a(((DoubleTag2) tag).getValue());
			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayTag2) tag).getValue());
			case STRING:
				return NBTTagString.a(((ItemIdTag) tag).getValue());
			case BOOLEAN:
				return NBTTagByte.a(((BooleanTag) tag).getValue() == true ? (byte) 1 : (byte) 0);
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayTag2) tag).getValue());
			case ARRAY_LONG:
				return new NBTTagLongArray(((LongArrayTagValue) tag).getValue());

			// COLLECTION becomes an NMS list and COLLECTION_FLAGS a compound; children whose
			// conversion returns null are skipped, as in readNbtTag.
			case COLLECTION:
				final ListTag collectionTag = (ListTag) tag;
				final NBTTagList listTag = new NBTTagList();

				for (final Tag<?> child: collectionTag.getValue()) {
					final NBTBase childNbt = writeNbtTag(child);

					if (childNbt != null)
						listTag.add(childNbt);
				}

				return listTag;

			case COLLECTION_FLAGS:
				final CompoundTag2 compoundTag = (CompoundTag2) tag;
				final NBTTagCompound compoundNbt = new NBTTagCompound();

				for (final CompoundEntry entry: compoundTag.getValue()) {
					final NBTBase nbt = writeNbtTag(entry.getValue());

					if (nbt != null)
						compoundNbt.a(entry.getKey(), nbt);
				}

				return compoundNbt;

			default:
				return null;
		}
	}

	// Captures a block as a compound: type holds the block's registry key, hologram holds its tile
	// entity data minus id and coordinates, and state maps each block property name to its value
	// name. Without coordinates the tile data can be restored at any position by setBlockNbt,
	// which writes fresh x, y and z back in.
	@SuppressWarnings("unchecked")
	@Nullable
	@Override
	public CompoundTag2 getBlockNbt(final Location l) {
		final CompoundTag2 nbt = new CompoundTag2();
		final CraftWorld bukkitWorld = (CraftWorld) l.getWorld();
		final World world = bukkitWorld.getHandle();
		final BlockPosition position = new BlockPosition(l.getBlockX(), l.getBlockY(), l.getBlockZ());

		nbt.addEntry(new CompoundEntry("type", new ItemIdTag(getBlockKey(world.a_(position).b()).a())));

		{
			final TileEntity tile = world.c_(position);

			if (tile != null) {
				final NBTTagCompound tileNmsNbt = tile.m();

				if (tileNmsNbt.e() >= 5) { // has data (we are checking for >= 5 cuz if only the 4 vars are set, it means we don't have any custom data and we can ignore the nbt)
					final CompoundTag2 tileNbt = (CompoundTag2) readNbtTag(tileNmsNbt);

					// delete unnecessary data
					tileNbt.removeEntry("id");
					tileNbt.removeEntry("x");
					tileNbt.removeEntry("y");
					tileNbt.removeEntry("z");

					nbt.getValue().add(new CompoundEntry("hologram", tileNbt));
				}
			}
		}

		{
			final CompoundTag2 stateNbt = new CompoundTag2();

			// Each entry of the block data's t() map pairs a property with its value; the
			// property's f() becomes the key and getStateValueName the string, so a block with two
			// properties gives a state compound with two string entries.
			for (final Map.Entry<?, ?> entry: world.a_(position).t().entrySet()) {
				final IBlockState stateKey = (IBlockState<?>) entry.getKey();

				stateNbt.addEntry(new CompoundEntry(stateKey.f(), new ItemIdTag(getStateValueName(stateKey, (Comparable) entry.getValue()))));
			}

			// The state compound is attached only when the block has at least one property.
			if (stateNbt.getValue().size() >= 1)
				nbt.addEntry(new CompoundEntry("state", stateNbt));
		}

		return (nbt.getValue().size() >= 1 ? nbt : null);
	}

	// Unchecked bridge letting a wildcard-typed property and its value from the state map be
	// passed to the typed a(T); the value must belong to that property.
	private static <T extends Comparable<T>> String getStateValueName(final IBlockState<T> state, final Comparable<?> value) {
		return state.a((T) value);
	}

	// Places a block described in the shape getBlockNbt produces, given here as an NMS compound.
	// type is required, hologram and state may be absent. The only false return, made before
	// anything is changed, is when neither the type nor any fallback key resolves to a block.
	@Override
	public boolean setBlockNbt(final Location location, final Object nbt0, final Function<String, Collection<String>> fallbackMapping) {
		final NBTTagCompound nbt = (NBTTagCompound) nbt0;
		final NBTTagCompound tileNbt = (NBTTagCompound) nbt.c("hologram");
		final NBTTagCompound stateNbt = (NBTTagCompound) nbt.c("state");
		final NBTTagString typeNbt = (NBTTagString) nbt.c("type");
		final CraftWorld bukkitWorld = (CraftWorld) location.getWorld();
		final World world = bukkitWorld.getHandle();
		final BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

		Optional<net.minecraft.world.level.block.Block> oBlock;

		{
			// If the type key isn't a registered block, fallbackMapping is applied to blockId.a()
			// and its keys are tried in order; with fallbacks k1 and k2 where only k2 is
			// registered, k1 misses, k2 is chosen and the loop stops.
			final MinecraftKey blockId = new MinecraftKey(typeNbt.e_());

			if (!(oBlock = getBlockFromKey(blockId)).isPresent()) {
				for (final String key: fallbackMapping.apply(blockId.a())) { // try the fallback keys
					if ((oBlock = getBlockFromKey(new MinecraftKey(key))).isPresent())
						break;
				}
			}
		}

		if (!oBlock.isPresent())
			return false;

		// Starts from the block's n() data and layers each stored state value on top.
		IBlockData blockData = oBlock.get().n();

		if (stateNbt != null) {
			final BlockStateList<?, ?> stateList = oBlock.get().m();

			// Entries whose tag type isn't 8, whose name isn't a property of this block, or whose
			// value string doesn't parse are skipped one by one, so a partly stale state compound
			// still applies its remaining valid values.
			for (final String stateKey: stateNbt.d()) {
				final NBTBase stateValueEntry = stateNbt.c(stateKey);
				if (stateValueEntry.a() != 8)
					continue;

				final IBlockState<?> state = stateList.a(stateKey);
				if (state == null)
					continue;

				final Optional<?> oStateValue = state.b(stateValueEntry.e_());
				if (oStateValue.isPresent())
					blockData = withStateValue(blockData, state, oStateValue.get());
			}
		}

		// set block
		final IBlockData oldBlockData = world.d(location.getBlockX() >> 4, location.getBlockZ() >> 4).a_(position);

		// The old data read just above comes from the chunk at x >> 4 and z >> 4, an arithmetic
		// shift (x = -1 gives chunk -1, x = 37 chunk 2), before the block changes. The block is
		// set with flags 1042, and only when that returns true is the second a call made with old
		// data, new data and 3.
		if (world.a(position, blockData, 1042))
			world.a(position, oldBlockData, blockData, 3);

		// set tile nbt
		if (tileNbt != null) {
			// The tile is looked up after placement; if there is none the hologram data is
			// ignored. x, y and z are written into the passed compound itself, changing the
			// caller's NBT, before it goes to the tile's a.
			final TileEntity tile = world.c_(position);

			if (tile != null) {
				// override x y z location
				tileNbt.a("x", location.getBlockX());
				tileNbt.a("y", location.getBlockY());
				tileNbt.a("z", location.getBlockZ());

				tile.a(tileNbt);
			}
		}

		return true;
	}

	// Unchecked bridge so an IBlockState<?> and the value from its own parser, held as
	// Optional<?>, can be passed to the typed a(IBlockState<T>, T).
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T extends Comparable<T>, V extends T> IBlockData withStateValue(final IBlockData data, final Object state, final Object value) {
		return data.a((IBlockState<T>) state, (T) value);
	}

	// Chunk provider of a Bukkit world's server handle, taken from the handle's k();
	// getPlayersSeeingChunk reads its field a.
	private static ChunkProviderServer getChunkProvider(final org.bukkit.World bukkitWorld) {
		final CraftWorld cworld = (CraftWorld) bukkitWorld;

		return getServerChunkProvider(cworld.getHandle());
	}

	private static ChunkProviderServer getServerChunkProvider(final WorldServer world) {
		return world.k();
	}

	// Creates an entity of the type named by type.getName() from the type registry, passes the NMS
	// compound nbt to its g, and only then passes it to the world's e; the new entity's Bukkit
	// wrapper is returned.
	@Override
	public Entity spawnEntity(final org.bukkit.World bukkitWorld, final EntityType type, final Object nbt) {
		final WorldServer nms = ((CraftWorld) bukkitWorld).getHandle();
		final net.minecraft.world.entity.Entity entity = getEntityType(type.getName()).a(nms);

		entity.g((NBTTagCompound) nbt);
		nms.e(entity);

		return entity.getBukkitEntity();
	}

	// Replaces each sit goal in the entity's selector with one whose a() always returns false; the
	// entity must be an EntityTameableAnimal. Matches are removed through the iterator and
	// replacements gathered in addList, added after the loop so the set changes only through the
	// iterator while iterating. Each replacement keeps the old wrapper's i() value, and one shared
	// goal instance backs all of them.
	@SuppressWarnings("unchecked")
	@Override
	public void disableSitting(final Entity entity) {
		final EntityTameableAnimal nms = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		final PathfinderGoalSit pathfinderGoalSit = new PathfinderGoalSit(nms) {
			@Override
			public boolean a() {
				return false;
			}
		};

		try {
			final PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) this.goalSelectorField.get(nms);
			final Set<PathfinderGoalWrapped> goalSet = (Set<PathfinderGoalWrapped>) this.goalSet.get(goalSelector);
			final Iterator<PathfinderGoalWrapped> iterator = goalSet.iterator();
			final List<PathfinderGoalWrapped> addList = new ArrayList<>(2);

			while (iterator.hasNext()) {
				final PathfinderGoalWrapped pathfinderGoalWrapped = iterator.next();

				if (pathfinderGoalWrapped.k() instanceof PathfinderGoalSit) {
					iterator.remove();
					addList.add(new PathfinderGoalWrapped(pathfinderGoalWrapped.i(), pathfinderGoalSit));
				}
			}

			goalSet.addAll(addList);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	// Returns the first textures property's value and signature from the player's profile, or null
	// when the profile has no properties or no textures entry.
	@Override
	public PlayerSkin getPlayerSkin(final Player p) {
		final CraftPlayer cplayer = (CraftPlayer) p;
		final GameProfile profile = cplayer.getProfile();

		if (profile.getProperties().isEmpty())
			return null;

		final Collection<Property> textures = profile.getProperties().get("textures");
		if (textures.isEmpty())
			return null;

		final Property property = textures.iterator().next();

		return new PlayerSkin(property.getValue(), property.getSignature());
	}

	// x and z are chunk coordinates. The chunk map is asked with false as second argument, null
	// entries are skipped and each player converted to Bukkit; a null chunk map or any exception
	// gives null rather than an empty list.
	@Override
	@Nullable
	public Collection<Player> getPlayersSeeingChunk(final org.bukkit.World world, final int x, final int z) {
		try {
			final PlayerChunkMap playerChunkMap = getChunkProvider(world).a;
			final ArrayList<Player> bukkitPlayers = new ArrayList<>();

			if (playerChunkMap == null)
				return null;

			playerChunkMap.a(new ChunkCoordIntPair(x, z), false)
					.forEach(p -> {
						if (p == null)
							return;

						bukkitPlayers.add((Player) p.getBukkitEntity());
					});

			return bukkitPlayers;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// The item is copied to NMS form and a fresh compound is passed to its b; a null copy gives
	// null.
	@Override
	public CompoundTag2 getItemNbt(final ItemStack item) {
		final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

		final NBTTagCompound nms = new NBTTagCompound();

		return nmsItem != null ? (CompoundTag2) readNbtTag(nmsItem.b(nms)) : null;
	}

	// nbt must convert to a compound, since the writeNbtTag result is cast to NBTTagCompound
	// before ItemStack.a builds the NMS item, which is then copied back to Bukkit.
	@Override
	public ItemStack createItemFromNbt(final CompoundTag2 nbt) {
		return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a((NBTTagCompound) writeNbtTag(nbt)));
	}

	// A fresh compound is passed to a on the player's fr(), and only the value under abilities is
	// returned; setPlayerAbilities rebuilds the same one-entry wrapper, so the two round-trip.
	@Override
	public CompoundTag2 getPlayerAbilities(final Player p) {
		final CraftPlayer player = (CraftPlayer) p;
		final EntityPlayer entity = player.getHandle();

		final NBTTagCompound nbt = new NBTTagCompound();

		entity.fr().a(nbt);

		final CompoundEntry tag = ((CompoundTag2) readNbtTag(nbt)).getEntry("abilities");

		return (CompoundTag2) tag.getValue();
	}

	// Wraps the tag under abilities in the layout getPlayerAbilities reads, passes the wrapper to
	// b on fr(), then calls the player's w().
	@Override
	public void setPlayerAbilities(final Player p, final CompoundTag2 nbt) {
		final CraftPlayer player = (CraftPlayer) p;
		final EntityPlayer entity = player.getHandle();

		final NBTTagCompound n = new NBTTagCompound();

		n.a("abilities", (NBTBase) writeNbtTag(nbt));
		entity.fr().b(n);
		entity.w();
	}

	// Plain text of the component reached through the player's ej().b().
	@Override
	public String getDeathMessage(final Player p) {
		final CraftPlayer cp = (CraftPlayer) p;
		final EntityPlayer np = cp.getHandle();

		return np.ej().b().getString();
	}

	// Goes through the legacy tables: material is turned into its legacy form, combined with data
	// as MaterialData and resolved back with fromLegacy.
	@Override
	public Material getMaterialByData(final Material material, final byte data) {
		final CraftMagicNumbers cmb = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;

		return cmb.fromLegacy(new MaterialData(cmb.toLegacy(material), (byte) data));
	}

	// The block's registry key in its namespace:path string form.
	@Override
	public String getBlockDataName(final BlockData data) {
		return getBlockKey(((CraftBlockData) data).getState().b()).toString();
	}

	// human0 must be an NMS EntityHuman; the byte 127 is written under skinLayersWatcher through
	// the entity's ai().
	@Override
	public void enableSkinLayers(final Object human0) {
		final EntityHuman human = (EntityHuman) human0;

		human.ai().b(this.skinLayersWatcher, (byte) 127);
	}

	// Each slot's getInternalIdV9 string must equal an EnumItemSlot constant name, since valueOf
	// throws IllegalArgumentException otherwise; items go in as NMS copies. The array holds
	// exactly one packet for entity id obId.
	@Override
	public Object[] createEquipmentPackets(final int obId, final Map<HologramEquipment.Slot, ItemStack> equipment) {
		final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = new ArrayList<>(equipment.size());

		for (final Map.Entry<HologramEquipment.Slot, ItemStack> entry: equipment.entrySet())
			list.add(new Pair<>(EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(entry.getValue())));

		return new Object[]{new PacketPlayOutEntityEquipment(obId, list)};
	}

	// Plugin tags live in one compound keyed by getPluginName() in the meta's raw persistent data
	// map. A null tag removes key and, when the compound's f() then returns true, the compound
	// itself; with no compound nothing happens. A non-null tag creates the compound on first use
	// and replaces any value under key. Failures are only printed.
	@Override
	public void setMetaData(final ItemMeta meta, final String key, @Nullable final Tag<?> tag) {
		try {
			final CraftPersistentDataContainer container = (CraftPersistentDataContainer) meta.getPersistentDataContainer();
			final Map<String, NBTBase> tags = container.getRaw();

			if (tag == null) {
				final NBTTagCompound compound = (NBTTagCompound) tags.get(getPluginName());
				if (compound == null)
					return;

				compound.r(key);
				if (compound.f())
					tags.remove(getPluginName());
			} else {
				final NBTTagCompound compound = (NBTTagCompound) tags.computeIfAbsent(getPluginName(), k -> new NBTTagCompound());

				compound.a(key, writeNbtTag(tag));
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	// Reads back what setMetaData stored: null when the plugin compound or the key is absent,
	// otherwise the converted tag.
	@Override
	public Tag<?> getMetaData(final ItemMeta meta, final String key) {
		try {
			final CraftPersistentDataContainer container = (CraftPersistentDataContainer) meta.getPersistentDataContainer();
			final Map<String, NBTBase> tags = container.getRaw();
			final NBTTagCompound compound = (NBTTagCompound) tags.get(getPluginName());
			if (compound == null)
				return null;

			final NBTBase nbt = compound.c(key);
			if (nbt == null)
				return null;

			return readNbtTag(nbt);
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// collector must be a living entity; its a receives the item's handle and amount.
	@Override
	public void playPickupAnimation(final Entity collector, final Entity item, final int amount) {
		final EntityLiving nms = (EntityLiving) ((CraftEntity) collector).getHandle();

		nms.a(((CraftEntity) item).getHandle(), amount);
	}

	// x and z are chunk coordinates passed to d; sectionY shifted left by 4 gives a block Y
	// (section 3 gives 48, section -1 gives -16) that e maps to the index b takes. A null section
	// counts as empty.
	@Override
	public boolean isSectionEmpty(final org.bukkit.World bukkitWorld, final int x, final int z, final int sectionY) {
		final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
		final ChunkSection section = world.d(x, z).b(world.e(sectionY << 4));

		return section == null || section.c();
	}

	// Syntax errors are rethrown as InvalidParameterException with the parser's message; a null
	// parse result becomes an empty CompoundTag2.
	@Override
	public Tag<?> parseSnbt(final String raw) {
		try {
			final NBTTagCompound nbt = MojangsonParser.a(raw);

			return nbt != null ? readNbtTag(nbt) : new CompoundTag2();
		} catch (final CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	// Applies parsed raw to an NMS copy of item: if the copy already has an s() tag, the parsed
	// compound goes to that tag's a, else it is set through c, and a mirror of the copy is
	// returned. A null parse or copy returns item itself; invalid syntax throws
	// InvalidParameterException.
	@Override
	public ItemStack withItemData(final ItemStack item, final String raw) {
		try {
			final net.minecraft.world.item.ItemStack itemStack = CraftItemStack.asNMSCopy(item);
			final NBTTagCompound itemNbt = MojangsonParser.a(raw);

			if (itemNbt == null || itemStack == null)
				return item;

			if (itemStack.s() != null)
				itemStack.s().a(itemNbt);
			else
				itemStack.c(itemNbt);

			return CraftItemStack.asCraftMirror(itemStack);
		} catch (final CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	// String form of the NMS copy's s() tag, or null when the copy or its tag is null.
	@Override
	public String getItemData(final ItemStack item) {
		final net.minecraft.world.item.ItemStack itemStack = CraftItemStack.asNMSCopy(item);

		return itemStack != null && itemStack.s() != null ? itemStack.s().toString() : null;
	}

	// Null when writeNbtTag returns null for the tag's type, otherwise the NMS tag's toString.
	@Override
	public String toSnbt(final CompoundTag2 nbt) {
		final NBTBase nms = writeNbtTag(nbt);

		return nms != null ? nms.toString() : null;
	}

	// setDirection runs first; the handle's b, c and d are read afterwards, each multiplied by
	// power, and passed to n, so power 2 with b of 0.1 gives a first argument of 0.2. D is then
	// set to true.
	@Override
	public void setFireballDirection(final Entity entity, final Vector velocity, final double power) {
		final EntityFireball handle = ((CraftFireball) entity).getHandle();

		handle.setDirection(velocity.getX(), velocity.getY(), velocity.getZ());
		handle.n(handle.b * power, handle.c * power, handle.d * power);

		handle.D = true;
	}

	@Override
	public void setMotd(final String motd) {
		final MinecraftServer nms = MinecraftServer.getServer();

		nms.e(motd);
	}

	// Accessor for the player's connection field b, used by each method here that hands a packet
	// to a player.
	private static PlayerConnection getPlayerConnection(final EntityPlayer nmsPlayer) {
		//noinspection deprecation
		return nmsPlayer.b;
	}

	// Scans the public static fields of DamageSource and returns the first whose u() equals n, or
	// null. Each such field is cast to DamageSource, and any reflective or cast failure is wrapped
	// in RuntimeException.
	@Nullable
	private static DamageSource findDamageSource(final String n) {
		try {
			for (final Field field: DamageSource.class.getFields())
				if (Modifier.isStatic(field.getModifiers())) {
					final DamageSource value = (DamageSource) field.get(null);

					if (value.u().equals(n))
						return value;
				}

			return null;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	// getBlockFromKey returns an empty Optional for keys absent from IRegistry.X, which
	// setBlockNbt relies on to move on to fallback keys.
	private static Optional<net.minecraft.world.level.block.Block> getBlockFromKey(final MinecraftKey key) {
		return IRegistry.X.b(key);
	}

	private static MinecraftKey getBlockKey(final net.minecraft.world.level.block.Block b) {
		return IRegistry.X.b(b);
	}

	// Entity type lookup in IRegistry.Z by the Bukkit type name, shared by spawnEntity and
	// createNmsEntity.
	private static EntityTypes<?> getEntityType(final String key) {
		return (EntityTypes<?>) IRegistry.Z.a(new MinecraftKey(key));
	}

	// Container type lookup in IRegistry.aj, used once by the constructor; a null result there
	// fails construction.
	@Nullable
	private static Containers<?> getContainerType(final String name) {
		return (Containers<?>) IRegistry.aj.a(new MinecraftKey(name));
	}

	// Estimates attack damage from the attack attribute and enchantment bonus, scaled by
	// attackSpeed s from v(0.5f): value = attack × (0.2 + s² × 0.8) and f1 = enchant × s. With
	// attack 7, s = 1 gives 7 and s = 0.5 gives 7 × 0.4 = 2.8.
	@Override
	public float getAttackDamage(final Player bukkitPlayer) {
		final EntityPlayer p = ((CraftPlayer) bukkitPlayer).getHandle();
		final float attackSpeed = p.v(0.5f);
		final float attack = (float) p.b(GenericAttributes.f);
		final float enchantAttack = EnchantmentManager.a(p.er(), EnumMonsterType.a);
		float value = 0;
		float f1 = 0;

		value = attack * (0.2f + attackSpeed * attackSpeed * 0.8f);
		f1 = enchantAttack * attackSpeed;

		// If both parts are zero or less the result is 0. Otherwise value is multiplied by 1.5
		// when s exceeds 0.9 and every player check in the chain holds, then f1 is added: attack
		// 7, s = 1, enchant 2 gives 7 × 1.5 + 2 = 12.5, or 9 without the multiplier.
		if (value > 0 || f1 > 0) {
			final boolean flag = attackSpeed > 0.9f;
			boolean flag1 = flag && p.K > 0 &&
					!p.aw() &&
					!p.b_() &&
					!p.aQ() &&
					!p.a(MobEffects.o) &&
					!p.bF();

			flag1 = flag1 && !p.bO();

			if (flag1) {
				value *= 1.5f;
			}

			value += f1;
		} else {
			value = 0;
		}

		return value;
	}

	// Resolves id through the world's a and returns the Bukkit wrapper, or null when a returns
	// null.
	@Override
	@Nullable
	public org.bukkit.entity.Entity getEntityById(final org.bukkit.World bukkitWorld, final int id) {
		final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
		final net.minecraft.world.entity.Entity nms = world.a(id);

		return nms != null ? (org.bukkit.entity.Entity) nms.getBukkitEntity() : null;
	}

	// Rebuilds damage from the item's modifiers for EnumItemSlot.a and GenericAttributes.f,
	// starting at 1, in three passes: Operation.a amounts are summed, each Operation.b adds sum ×
	// amount, each Operation.c multiplies. +6, +0.5 and +0.1 give 7, 10.5, then 11.55 before
	// GenericAttributes.f.a; the enchantment bonus is added last, even onto the bare 1 when there
	// are no modifiers.
	@Override
	public double getItemDamage(final ItemStack bukkitItem) {
		final net.minecraft.world.item.ItemStack item = CraftItemStack.asNMSCopy(bukkitItem);
		final Collection<AttributeModifier> modifiers = item.a(EnumItemSlot.a).get(GenericAttributes.f);
		double damage = 1D;

		if (!modifiers.isEmpty()) {
			double d0 = 1D;

			for (final AttributeModifier modifier: modifiers) {
				if (modifier.c() == AttributeModifier.Operation.a) {
					d0 += modifier.d();
				}
			}

			double d1 = d0;

			// Scales by d0, the sum after the first pass, not the running d1, so two +0.5
			// modifiers on 7 each add 3.5.
			for (final AttributeModifier modifier: modifiers) {
				if (modifier.c() == AttributeModifier.Operation.b) {
					d1 += d0 * modifier.d();
				}
			}

			for (final AttributeModifier modifier: modifiers) {
				if (modifier.c() == AttributeModifier.Operation.c) {
					// Each multiply-total modifier scales the running value by 1 + amount.
					d1 *= 1D + modifier.d();
				}
			}

			damage = GenericAttributes.f.a(d1);
		}

		final float enchantDamage = EnchantmentManager.a(item, EnumMonsterType.a);

		damage += enchantDamage;

		return damage;
	}

	// Puts command straight into the command map's knownCommands under name, replacing any command
	// already stored under that exact key; no alias or prefixed entries are created here.
	@SuppressWarnings("unchecked")
	@Override
	public void registerCommand(final String name, final Command command) {
		final SimpleCommandMap simpleCommandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
		final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", simpleCommandMap);

		knownCommands.put(name, command);
	}

	// Sends a game state change with constant l and value 1f or 0f; only the packet is sent,
	// nothing on the server side is changed here.
	@Override
	public void setFlightAllowed(final Player p, final boolean allow) {
		this.sendPacket(p, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, allow ? 1f : 0f));
	}

	// map must be a SimpleHelpMap or the cast throws. The returned map runs the normal
	// initializeGeneralTopics and then callback; anything callback throws is printed so topic
	// initialization still returns normally.
	@Override
	public HelpMap wrapHelpMap(final HelpMap map, final Runnable callback) {
		final SimpleHelpMap originalMap = (SimpleHelpMap) map;

		return new SimpleHelpMap(((CraftServer) Bukkit.getServer())) {
			@Override
			public synchronized void initializeGeneralTopics() {
				super.initializeGeneralTopics();

				try {
					callback.run();
				} catch (final Throwable t) {
					t.printStackTrace();
				}
			}
		};
	}

	// Writes map into CraftServer's helpMap field by reflection; failures are only printed.
	@Override
	public void setHelpMap(final HelpMap map) {
		try {
			ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), map);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	// Like spawnEntity but returns the bare NMS entity, with no NBT passed and not added to the
	// world.
	@Override
	public Object createNmsEntity(final EntityType type, final org.bukkit.World bukkitWorld) {
		return getEntityType(type.getName()).a(((CraftWorld) bukkitWorld).getHandle());
	}

	// Invokes the reflected c(DamageSource) with DamageSource.n and returns the sound's key from
	// IRegistry.U as a string, or null for no sound or a reflection failure.
	@Nullable
	@Override
	public String getHurtSoundName(final Entity bukkitEntity) {
		final EntityLiving entity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();

		try {
			final SoundEffect sound = (SoundEffect) this.damageSoundMethod.invoke(entity, DamageSource.n);

			return sound == null ? null : IRegistry.U.b(sound).toString();
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Same as getHurtSoundName but through the no-argument x_.
	@Nullable
	@Override
	public String getDeathSoundName(final Entity bukkitEntity) {
		final EntityLiving entity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();

		try {
			final SoundEffect sound = (SoundEffect) this.deathSoundMethod.invoke(entity);

			return sound == null ? null : IRegistry.U.b(sound).toString();
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Reads the NMS attribute behind the Bukkit instance from its handle field, takes the modifier
	// set through attributeModifiersField and maps each modifier through a() into a new set, so
	// modifiers mapping to equal values collapse into one element.
	@SuppressWarnings("unchecked")
	@Override
	public Set<Object> getModifierTargets(final AttributeInstance instance) {
		final Object attributeModifiable = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", instance);

		return ((Set<AttributeModifier>) ReflectionUtil.getField(this.attributeModifiersField, attributeModifiable)).stream()
				.map((Function<AttributeModifier, Object>) AttributeModifier::a)
				.collect(Collectors.toSet());
	}

	// Exposes writeNbtTag as a plain Object; a compound tag converted here has the NMS form
	// setBlockNbt takes.
	@Override
	public Object toNbtValue(final Tag tag) {
		return writeNbtTag(tag);
	}
}
