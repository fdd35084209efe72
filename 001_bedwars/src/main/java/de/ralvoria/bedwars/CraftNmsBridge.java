/*
 * Connects the plugin's own abstractions (tag trees, scoreboard teams, hologram equipment, anvil
 * GUIs) to the server's internal classes for one server build. Most methods unwrap a Bukkit object
 * to its internal handle and then either build a packet and push it through the player's
 * connection, or read and write internal state directly. The plugin's Tag tree and internal NBT
 * are converted in both directions by fromNbt and toNbtValue, which the entity, block, item,
 * ability and metadata methods all share. Stored block, entity and item data is upgraded from an
 * older data version with the server's data fixers. Reflective handles are resolved once in the
 * constructor, which fails fast if any of them is missing.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Dynamic;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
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
import net.minecraft.SharedConstants;
import net.minecraft.commands.arguments.item.ArgumentParserItemStack;
import net.minecraft.commands.arguments.item.ArgumentPredicateItemStack;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.IRegistryCustom;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.DynamicOpsNBT;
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
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.chat.numbers.BlankFormat;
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
import net.minecraft.sounds.SoundCategory;
import net.minecraft.sounds.SoundEffect;
import net.minecraft.util.datafix.DataConverterRegistry;
import net.minecraft.util.datafix.fixes.DataConverterTypes;
import net.minecraft.util.datafix.fixes.ItemStackComponentizationFix;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTameableAnimal;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.ai.attributes.AttributeBase;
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
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.EnchantmentManager;
import net.minecraft.world.level.ChunkCoordIntPair;
import net.minecraft.world.level.EnumGamemode;
import net.minecraft.world.level.World;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ITileEntity;
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.state.BlockStateList;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.block.state.properties.IBlockState;
import net.minecraft.world.level.chunk.ChunkSection;
import net.minecraft.world.phys.Vec3D;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.ScoreboardObjective;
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
import org.bukkit.craftbukkit.v1_20_R4.CraftRegistry;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.bukkit.craftbukkit.v1_20_R4.CraftSound;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R4.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_20_R4.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R4.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_20_R4.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R4.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.v1_20_R4.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_20_R4.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.scoreboard.Objective;
import org.bukkit.util.Vector;

/**
 * Every override here casts Bukkit objects to their Craft implementations, so callers must pass
 * objects created by this server, not custom implementations.
 */
public class CraftNmsBridge extends ItemVersionAdapter {
	
	/**
	 * Constructor that builds a team packet by reading from a RegistryFriendlyByteBuf;
	 * sendTeamRemoval uses it to write only a name and one int instead of a full team.
	 */
	private final Constructor<?> teamPacketConstructor;
	/**
	 * Copied from the static field "a" of the reason class, mapping an int id to a game state
	 * reason; sendGameStateChange silently skips ids missing from it.
	 */
	private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateReasons;
	/**
	 * Data watcher key read from a static field of EntityHuman and written by enableSkinLayers.
	 */
	private final DataWatcherObject<Byte> skinLayersWatcher;
	/**
	 * Two-String lookup on the server properties; getServerProperty passes the key and null as the
	 * second argument.
	 */
	private final Method propertyLookupMethod;
	/**
	 * Entry list of the player info update packet, replaced by setGameModeForPlayers after the
	 * packet is built.
	 */
	private final Field playerInfoEntriesField;
	/**
	 * Field of the abstract anvil container that openAnvilGui overwrites with a custom
	 * ContainerAccess.
	 */
	private final Field anvilContainerField;
	/**
	 * Map inside an attribute instance whose key set getModifierTargets exposes.
	 */
	private final Field attributeModifiersField;
	/**
	 * These three handles must be used together in the order shown in applyDataFix: construct the
	 * nested fixer object, pass it to the static apply method, then read its result.
	 */
	private final Constructor<?> fixerConstructor;
	private final Method fixerResultMethod;
	private final Method fixerApplyMethod;
	
	public CraftNmsBridge(int protocolVersion) {
		super(protocolVersion);

		try {
			// The "$a" suffix is the binary name of a nested class, which cannot be referenced
			// directly, so it is loaded by name and reached only through reflection.
			final Class fixerClass = Class.forName(ItemStackComponentizationFix.class.getName() + "$a");

			// init
			this.gameStateReasons = (Map) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
			// These lookups run against the server classes of this exact build, so a renamed
			// member surfaces here as an exception or a null.
			this.skinLayersWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bV", null);
			this.propertyLookupMethod = ReflectionUtil.findDeclaredMethod(PropertyManager.class, "a", String.class, String.class);
			this.playerInfoEntriesField = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "c");
			this.anvilContainerField = ReflectionUtil.findField(ContainerAnvilAbstract.class, "o");
			this.teamPacketConstructor = ReflectionUtil.findConstructor(PacketPlayOutScoreboardTeam.class, RegistryFriendlyByteBuf.class);
			this.fixerConstructor = ReflectionUtil.findConstructor(fixerClass, String.class, int.class, Dynamic.class);
			this.fixerResultMethod = ReflectionUtil.findDeclaredMethod(fixerClass, "a");
			this.fixerApplyMethod = ReflectionUtil.findDeclaredMethod(ItemStackComponentizationFix.class, "a", fixerClass, Dynamic.class);
			this.attributeModifiersField = ReflectionUtil.findField(AttributeModifiable.class, "d");

			// Every private instance field has already been assigned above, so this loop only
			// catches lookups that returned null instead of throwing, and it names the first such
			// field in the error.
			for(Field field: getClass().getDeclaredFields()) {
				if(Modifier.isPrivate(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
					if(field.get(this) == null)
						throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
				}
			}
		} catch(Throwable t) {
			// Rethrows the original Throwable unchanged, so a failed lookup keeps its own
			// exception type instead of being wrapped.
			throw sneakyThrow(t);
		}
	}

	/**
	 * The entity must be a mob (EntityInsentient) and its K() result a Navigation, otherwise the
	 * casts throw ClassCastException; a null destination takes the n() branch instead of pathing
	 * to coordinates.
	 */
	@Override
	public void navigateTo(Entity bukkitEntity, Location destination) {
		final EntityInsentient entity = (EntityInsentient) ((CraftEntity) bukkitEntity).getHandle();
		final Navigation nav = (Navigation) entity.K();

		if(destination == null)
			nav.n();
		else
			entity.K().a(destination.getX(), destination.getY(), destination.getZ(), 1.0D);
	}

	@Override
	public void sendWorldTimePacket(Player p, long timeSec) {
		// The player's current time is sent alongside timeSec; the packet only goes to this one
		// player, so the world time itself is unchanged.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(p.getPlayerTime(), timeSec, false);
		final EntityPlayer entity = ((CraftPlayer) p).getHandle();

		getConnection(entity).b((Packet<?>) packet);
	}

	@Override
	public void sendGameStateChange(Player p, int reasonId, float value) {
		// Unknown ids return null from the map and nothing is sent, so no exception signals an
		// unsupported reason.
		final PacketPlayOutGameStateChange.a state = this.gameStateReasons.get(reasonId);

		if(state != null) {
			final EntityPlayer entity = ((CraftPlayer) p).getHandle();

			getConnection(entity).b((Packet<?>) (new PacketPlayOutGameStateChange(state, value)));
		}
	}

	/**
	 * The removal is sent first so clients that already know a team with this name drop it before
	 * receiving the new definition.
	 */
	@Override
	public void sendTeam(Collection<Player> players, ScoreboardTeam2 team) {
		sendTeamRemoval(players, team.getName());

		// A throwaway Scoreboard holds the team only so the creation packet can be built; it is
		// never registered with the server.
		final ScoreboardTeam internalTeam = new ScoreboardTeam(new Scoreboard(), team.getName());

		// Empty prefix or suffix strings are skipped, leaving the internal defaults in place.
		if(!team.getPrefix().isEmpty())
			internalTeam.b(CraftChatMessage.fromStringOrNull(team.getPrefix()));

		if(!team.getSuffix().isEmpty())
			internalTeam.c(CraftChatMessage.fromStringOrNull(team.getSuffix()));

		if(team.getColor() != null)
			internalTeam.a(EnumChatFormat.a(team.getColor().getChar()));
		// Visibility and collision are mapped by ordinal, so the plugin's enums must list their
		// constants in the same order as the internal ones; a larger ordinal throws
		// ArrayIndexOutOfBoundsException.
		internalTeam.a(ScoreboardTeamBase.EnumNameTagVisibility.values()[team.getNameTagVisibility().ordinal()]);
		internalTeam.a(ScoreboardTeamBase.EnumTeamPush.values()[team.getCollisionRule().ordinal()]);

		internalTeam.g().addAll(team.getEntries());

		// One packet instance is built and the same object is sent to every player in the
		// collection.
		final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(internalTeam, true);

		for(Player p: players)
			getConnection(((CraftPlayer) p).getHandle()).b((Packet<?>) packet);
	}

	@Override
	public void sendTeamRemoval(Collection<Player> players, String teamName) {
		// The buffer is released in finally, which is safe because the packet constructor has read
		// the name and the int before release.
		final ByteBuf byteBuf = Unpooled.directBuffer();

		try {
			final RegistryFriendlyByteBuf byteBuffer = new RegistryFriendlyByteBuf(byteBuf, IRegistryCustom.b);
			// Writes the team name, then the int 1; the reading constructor parses exactly these
			// fields in this order, so the two writes must not be swapped.
			byteBuffer.a(teamName);
			byteBuffer.k(1);
	
			try {
				final PacketPlayOutScoreboardTeam packet = (PacketPlayOutScoreboardTeam) this.teamPacketConstructor.newInstance(new Object[] {
					byteBuffer
				});
	
				for(Player p: players)
					getConnection(((CraftPlayer) p).getHandle()).b((Packet<?>) packet);
			} catch(Exception e) {
				// A reflection failure is only printed; no player receives a packet and the method
				// still returns normally.
				e.printStackTrace();
			}
		} finally {
			byteBuf.release();
		}
	}

	@Override
	public void setGameModeValue(Player player, int mode) {
		// Delegates with reason id 3 and the mode as a float, so the mode only reaches the client
		// if the reason map holds id 3.
		sendGameStateChange(player, 3, mode);
	}

	@Override
	public void setGameModeForPlayers(Player actingPlayer, List<Player> players, int mode) {
		// Only the packet describes actingPlayer; the server-side game mode of actingPlayer is not
		// changed here.
		final EntityPlayer entity = ((CraftPlayer) actingPlayer).getHandle();

		final ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(
				ClientboundPlayerInfoUpdatePacket.a.c,
				entity
		);

		try {
			// The constructor fills the entry list from the entity, so the list is read back
			// through reflection and rebuilt rather than created from scratch.
			final List list = (List) this.playerInfoEntriesField.get(packet);

			if(!list.isEmpty()) {
				final List updatedEntries = new ArrayList(list.size());

				for(Iterator it = list.iterator(); it.hasNext(); ) {
					final ClientboundPlayerInfoUpdatePacket.b infoEntry = (ClientboundPlayerInfoUpdatePacket.b) it.next();

					// Each entry is copied with every field from the original except the game mode
					// slot, which becomes EnumGamemode.a(mode).
					updatedEntries.add(new ClientboundPlayerInfoUpdatePacket.b(
							infoEntry.a(),
							infoEntry.b(),
							infoEntry.c(),
							infoEntry.d(),
							EnumGamemode.a(mode),
							infoEntry.f(),
							infoEntry.g())
					);

					this.playerInfoEntriesField.set(packet, updatedEntries);
				}
			}
		} catch(Exception e) {
			// If the reflective swap fails, the packet still goes out below with the player's real
			// game mode.
			e.printStackTrace();
		}

		// The packet goes to every listed player, so each of them sees actingPlayer with the new
		// mode; actingPlayer itself receives it only if it is in the list.
		for(Player p: players)
			getConnection(((CraftPlayer) p).getHandle()).b((Packet<?>) packet);
	}

	@Override
	public Inventory openAnvilGui(AnvilGUI gui, Player player) {
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		// The location is cloned at opening time; the ContainerAccess below reads this copy, so
		// later player movement does not change the world or position it reports.
		final Location location = player.getLocation().clone();

		// The same counter value is used for the container and for the open-window packet, so the
		// client's window id matches the server container.
		final int nextId = entity.nextContainerCounter();
		final PlayerInventory inventory = entity.gc();

		final ContainerAnvil container = new ContainerAnvil(nextId, inventory) {

			// a returns true for any human and b is overridden with an empty body.
			public boolean a(EntityHuman hu) {
				return true;
			}

			public void b(EntityHuman human) {
			}
		};

		try {
			// The replacement access has no real block behind it: its a(...) always returns an
			// empty Optional, while getWorld and getPosition answer from the cloned location.
			this.anvilContainerField.set(container, new ContainerAccess() {

				@Override
				public <T> Optional<T> a(BiFunction<World, BlockPosition, T> function) {
					return Optional.empty();
				}

				@Override
				public World getWorld() {
					return ((CraftWorld) location.getWorld()).getHandle();
				}

				@Override
				public BlockPosition getPosition() {
					return new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
				}
			});
		} catch(IllegalArgumentException | IllegalAccessException | SecurityException e) {
			// On failure the container keeps its default access and the GUI still opens.
			e.printStackTrace();
		}

		container.setTitle(IChatBaseComponent.i());

		// The input item is placed in slot 0 of the top inventory before the window packet is
		// sent, so the item is already in place when the client opens the window.
		final Inventory bukkitInv = container.getBukkitView().getTopInventory();
		bukkitInv.setItem(0, createAnvilInputItem(gui));

		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(
				nextId,
				Containers.i,
				CraftChatMessage.fromStringOrNull(gui.getTitle())
		);
		// The window title comes from gui.getTitle(), not from the empty title set on the
		// container above.
		getConnection(entity).b((Packet<?>) packet);

		// The container is assigned to cb and passed to a(container) only after the packet, so the
		// server starts tracking it once the client has been told about the window.
		entity.cb = container;
		entity.a(container);

		// Returns the Bukkit view of the container's top inventory, the same inventory that
		// received the input item.
		return bukkitInv;
	}

	@Override
	public String getServerProperty(String key) {
		try {
			// Works only on a DedicatedServer; a cast failure or reflection error is caught,
			// printed, and turns into a null return, the same as any other failure.
			return (String) this.propertyLookupMethod.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), key, null);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void teleportWithoutEvent(Entity entity, Location to) {
		// The target world handle is resolved up front because both the entity and the player
		// branches may need it.
		final WorldServer worldServer = ((CraftWorld) to.getWorld()).getHandle();

		if(!(entity instanceof CraftPlayer)) {
			final net.minecraft.world.entity.Entity mcEntity = ((CraftEntity) entity).getHandle();

			// A world change goes through teleportTo with the target WorldServer; inside the same
			// world a(...) sets position and rotation and n receives the yaw as well.
			if(!to.getWorld().equals(entity.getWorld()))
				mcEntity.teleportTo(worldServer, new Vec3D(to.getX(), to.getY(), to.getZ()));
			else {
				mcEntity.a(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
				mcEntity.n(to.getYaw());
			}
		} else {
			final EntityPlayer playerEntity = ((CraftPlayer) entity).getHandle();

			// Players in the same world are moved through their connection; a cross-world move
			// goes through the player list's respawn with reason PLUGIN instead.
			if(entity.getWorld().equals(to.getWorld()))
				getConnection(playerEntity).teleport(to);
			else
				((CraftServer) Bukkit.getServer()).getHandle().respawn(
						playerEntity,
						worldServer,
						true,
						to,
						true,
						PlayerRespawnEvent.RespawnReason.PLUGIN);
		}
	}

	@Override
	public void sendPacket(Player p, Object packet) {
		// The packet object is cast unchecked, so anything that is not a Packet throws
		// ClassCastException here.
		getConnection(((CraftPlayer) p).getHandle()).b((Packet<?>) packet);
	}

	@Override
	public CompoundTag2 getEntityNbt(Entity bukkitEntity) {
		final net.minecraft.world.entity.Entity entity = ((CraftEntity) bukkitEntity).getHandle();
		final NBTTagCompound mcNBT = new NBTTagCompound();

		// f fills the empty compound from the entity; the result is converted to the plugin's tag
		// tree, and the cast assumes fromNbt returns a compound for type 10.
		entity.f(mcNBT);

		return (CompoundTag2) fromNbt(mcNBT);
	}

	/**
	 * Dispatches on the numeric NBT type id; ids not listed, such as 0, return null, and list and
	 * compound cases recurse into their children.
	 */
	private Tag<?> fromNbt(NBTBase mcNBT) {
		switch(mcNBT.b()) {
			case 1: // byte
				return new ByteTag2(((NBTTagByte) mcNBT).i());
			case 2: // short
				return new NBTShortValue(((NBTTagShort) mcNBT).h());
			case 3: // int
				return new IntTag2(((NBTTagInt) mcNBT).g());
			case 4: // long
				return new LongTagValue(((NBTTagLong) mcNBT).f());
			case 5: // float
				return new FloatTag2(((NBTTagFloat) mcNBT).k());
			case 6: // double
				return new DoubleTag2(((NBTTagDouble) mcNBT).j());
			case 7: { // byte array
				return new ByteArrayTag2(((NBTTagByteArray) mcNBT).e());
			}
			case 8: { // string
				return new ItemIdTag(mcNBT.s_());
			}
			case 9: { // list
				final NBTTagList mcList = (NBTTagList) mcNBT;
				// The list is presized from the source size but may end up shorter, because
				// children that convert to null are dropped.
				final ListTag list = new ListTag(new ArrayList(mcList.size()));

				for(int i = 0; i < mcList.size(); i++) {
					final Tag<?> node = fromNbt(mcList.k(i));

					if(node != null)
						list.getValue().add(node);
				}

				return list;
			}
			case 10: { // compound
				final NBTTagCompound mcCompound = (NBTTagCompound) mcNBT;

				// Keys keep the iteration order of e(), and each value is converted recursively
				// before being added as a CompoundEntry.
				final CompoundTag2 compound = new CompoundTag2(new ArrayList<>(mcCompound.f()));

				for(String key : mcCompound.e()) {
					final Tag<?> node = fromNbt(mcCompound.c(key));

					if(node != null)
						compound.getValue().add(new CompoundEntry(key, node));
				}

				return compound;
			}
			case 11: { // int array
				return new IntArrayTag2(((NBTTagIntArray) mcNBT).g());
			}
			case 12: { // long array
				return new LongArrayTagValue(((NBTTagLongArray) mcNBT).g());
			}
		}

		return null;
	}

	/**
	 * Inverse of fromNbt for every type except BOOLEAN, which has no NBT type of its own; returns
	 * null for types not listed here.
	 */
	public NBTBase toNbtValue(Tag val) {
		switch(val.getType()) {
			case BYTE: {
				return NBTTagByte.a(((ByteTag2) val).getValue().byteValue());
			}
			case SHORT: {
				return NBTTagShort.a(((NBTShortValue) val).getValue().shortValue());
			}
			case INTEGER: {
				return NBTTagInt.a(((IntTag2) val).getValue().intValue());
			}
			case LONG: {
				return NBTTagLong.a(((LongTagValue) val).getValue().longValue());
			}
			case FLOAT: {
				return NBTTagFloat.a(((FloatTag2) val).getValue().floatValue());
			}
			case DOUBLE: {
				return NBTTagDouble.a(((DoubleTag2) val).getValue().doubleValue());
			}
			case ARRAY_BYTE: {
				return new NBTTagByteArray(((ByteArrayTag2) val).getValue());
			}
			case STRING: {
				return NBTTagString.a(((ItemIdTag) val).getValue());
			}
			case BOOLEAN: {
				// true becomes byte 1 and false byte 0, so reading the value back through fromNbt
				// yields a ByteTag2, not a BooleanTag.
				return NBTTagByte.a((byte) (((BooleanTag) val).getValue() ? 1 : 0));
			}
			// COLLECTION maps to an NBT list and COLLECTION_FLAGS to an NBT compound; in both,
			// children that convert to null are skipped.
			case COLLECTION: {
				final ListTag list = (ListTag) val;
				final NBTTagList mcList = new NBTTagList();

				for(Tag<?> node: list.getValue()) {
					final NBTBase mcNBT = toNbtValue(node);

					if(mcNBT != null)
						mcList.add(mcNBT);
				}

				return mcList;
			}
			case COLLECTION_FLAGS: {
				final CompoundTag2 compound = (CompoundTag2) val;
				final NBTTagCompound mcCompound = new NBTTagCompound();

				for(CompoundEntry entry: compound.getValue()) {
					final NBTBase mcNBT = toNbtValue(entry.getValue());

					if(mcNBT != null)
						mcCompound.a(entry.getKey(), mcNBT);
				}

				return mcCompound;
			}
			case ARRAY_INTEGER: {
				return new NBTTagIntArray(((IntArrayTag2) val).getValue());
			}
			case ARRAY_LONG: {
				return new NBTTagLongArray(((LongArrayTagValue) val).getValue());
			}
		}

		return null;
	}

	@Override
	public Object adaptObject(Object object, int version) {
		// The object must be an NBTTagCompound; a compound without a "type" string is returned
		// untouched.
		final NBTTagCompound nbt = (NBTTagCompound) object;
		final NBTTagString typeV = (NBTTagString) nbt.c("type");

		if(typeV == null)
			return nbt;

		// The current data version is the target of every fix below, while the version argument is
		// the version the data was saved with.
		final int currentDataVersion = SharedConstants.b()
				.d()
				.c();
		MinecraftKey key = MinecraftKey.a(typeV.s_());
		Optional<Block> optionalType = BuiltInRegistries.e.b(key);

		// unknown block id: upgrade it from the given data version
		if(!optionalType.isPresent()) {
			final Dynamic<NBTBase> oldIdDynamic = new Dynamic(DynamicOpsNBT.a, NBTTagString.a(key.toString()));
			final Dynamic<NBTBase> newIdDynamic = DataConverterRegistry.a()
					.update(DataConverterTypes.C, oldIdDynamic, version, currentDataVersion);

			key = MinecraftKey.a(newIdDynamic.getValue().s_());
			optionalType = BuiltInRegistries.e.b(key);

			if(!optionalType.isPresent())
				return nbt;

			// Only a successfully upgraded id is written back under "type", replacing the old
			// string.
			nbt.a("type", newIdDynamic.getValue());
		}

		// import holo type
		{
			// A hologram entry is upgraded only when the block type implements ITileEntity;
			// otherwise it stays as stored.
			final NBTTagCompound holoCompound = (NBTTagCompound) nbt.c("hologram");

			if(holoCompound != null && optionalType.get() instanceof ITileEntity) {
				MinecraftKey typeV2 = key;

				// When the block key is not itself a registered key in registry k, the first entry
				// whose a(...) accepts the block's default state o() is used; if none does, the
				// hologram is left as is.
				if(!BuiltInRegistries.k.d(typeV2)) {
					final IBlockData blockV = optionalType.get().o();

					typeV2 = BuiltInRegistries.k.s()
							.filter(t -> t.a(blockV))
							.findFirst()
							.map(t -> BuiltInRegistries.k.b(t))
							.orElse(null);

					if(typeV2 == null)
						return nbt;
				}

				// clone
				final NBTTagCompound holoCompoundCopy = holoCompound.i();

				// The fixer needs an "id" to know which data it is upgrading, so the copy receives
				// the resolved key before being fixed.
				holoCompoundCopy.a("id", typeV2.toString());

				final Dynamic<NBTBase> oldIdDynamic = new Dynamic(DynamicOpsNBT.a, holoCompoundCopy);
				final Dynamic<NBTBase> newIdDynamic = DataConverterRegistry.a()
						.update(DataConverterTypes.s, oldIdDynamic, version, currentDataVersion);

				// The fixed copy replaces the stored "hologram" entry; the same nbt object is
				// mutated in place and returned.
				nbt.a("hologram", newIdDynamic.getValue());
			}
		}

		return nbt;
	}

	@Override
	public Object adaptEntityObject(EntityType type, Object object, final int version) {
		final int currentDataVersion = SharedConstants.b()
				.d()
				.c();
		// Works on i() of the input, the call the hologram branch above labels a clone, before
		// adding the "id" the fixer requires.
		final NBTTagCompound compound = ((NBTTagCompound) object).i();

		// set type
		compound.a("id", type.getKey().toString());

		final Dynamic<NBTBase> oldIdDynamic = new Dynamic(DynamicOpsNBT.a, compound);
		// Unlike adaptObject this returns the fixed NBT value itself.
		return DataConverterRegistry.a()
				.update(DataConverterTypes.B, oldIdDynamic, version, currentDataVersion)
				.getValue();
	}

	@Nullable
	@Override
	public CompoundTag2 getBlockNbt(Location location) {
		// The result holds "type" as a block key string, an optional "hologram" compound and an
		// optional "state" compound, the same layout setBlockNbt reads.
		final CompoundTag2 compound = new CompoundTag2();
		final World world = ((CraftWorld) location.getWorld()).getHandle();
		final BlockPosition position = new BlockPosition(
				location.getBlockX(),
				location.getBlockY(),
				location.getBlockZ());

		// type
		compound.addEntry(new CompoundEntry(
				"type",
				new ItemIdTag(blockKey(world.a_(position)
						.b()).a())));

		// holo
		final TileEntity te = world.c_(position);

		if(te != null) {
			// The tile data is saved with the built-in registry access and only exported when f()
			// is at least 5.
			final NBTTagCompound tileNbt = te.b(IRegistryCustom.b);

			if(tileNbt.f() >= 5) {
				final CompoundTag2 holoNbt = (CompoundTag2) fromNbt(tileNbt);

				// remove unnecessary
				holoNbt.removeEntry("id");
				holoNbt.removeEntry("x");
				holoNbt.removeEntry("y");
				holoNbt.removeEntry("z");

				compound.getValue()
						.add(new CompoundEntry("hologram", holoNbt));
			}
		}

		// state
		final CompoundTag2 stateCompound = new CompoundTag2();

		for(Map.Entry<IBlockState<?>, Comparable<?>> e : world.a_(position)
				.C()
				.entrySet()) {

			// The raw IBlockState lets the helper below name a value of any property type.
			final IBlockState property = e.getKey();

			// Property names and value names are stored as strings. setBlockNbt reads only
			// string values back.
			stateCompound.addEntry(
					new CompoundEntry(
							property.f(),
							new ItemIdTag(propertyValueName(property, e.getValue()))
					)
			);
		}

		if(!stateCompound.getValue()
				.isEmpty())
			compound.addEntry(new CompoundEntry("state", stateCompound));

		return !compound.getValue()
				.isEmpty() ? compound: null;
	}

	/**
	 * Casts the value to the property's own type so the property's a method can turn it into its
	 * name.
	 */
	private static <T extends Comparable<T>> String propertyValueName(IBlockState<T> state, Comparable<?> val) {
		return state.a((T) val);
	}

	@Override
	public boolean setBlockNbt(Location location, Object dataObject, Function<String, Collection<String>> propertyValuesFunction) {
		final NBTTagCompound topCompound = (NBTTagCompound) dataObject;
		final NBTTagCompound holoCompound = (NBTTagCompound) topCompound.c("hologram");
		final NBTTagCompound stateCompound = (NBTTagCompound) topCompound.c("state");
		final NBTTagString typeV = (NBTTagString) topCompound.c("type");

		final World world = ((CraftWorld) location.getWorld()).getHandle();
		final BlockPosition position = new BlockPosition(
				location.getBlockX(),
				location.getBlockY(),
				location.getBlockZ());

		if(typeV == null)
			return false;

		final MinecraftKey key = MinecraftKey.a(typeV.s_());
		final Optional<Block> optionalType = BuiltInRegistries.e.b(key);

		if(!optionalType.isPresent())
			return false;

		// Starts from the block's default state o(); every accepted property from "state" is then
		// applied on top of it.
		IBlockData newBlockState = optionalType.get()
				.o();

		// import state
		if(stateCompound != null) {
			final BlockStateList states = optionalType.get()
					.l();

			for(String propertyName : stateCompound.e()) {
				final NBTBase propertyValueV = stateCompound.c(propertyName);

				// Non-string values are skipped, as are property names the block does not have and
				// values the property cannot parse, so a partial state still applies.
				if(propertyValueV.b() != 8) // only allow strings
					continue;

				final IBlockState<?> typeStateProperty = states.a(propertyName);

				if(typeStateProperty != null) {
					final Optional<?> optionalNewEnumValue = typeStateProperty.b(propertyValueV.s_());

					if(optionalNewEnumValue.isPresent())
						newBlockState = withBlockState(newBlockState, typeStateProperty, optionalNewEnumValue.get());
				}
			}
		}

		// Block coordinates shifted right by 4 give chunk coordinates, for example x 37 gives
		// chunk 2 and x -1 gives chunk -1; the old state is read before the change so both states
		// can be passed in the second call.
		final IBlockData curBlockData = world.d(location.getBlockX() >> 4, location.getBlockZ() >> 4)
				.a_(position);

		// The second call receives both the old and the new state and runs only when the first
		// call returns true.
		if(world.a(position, newBlockState, 1042))
			world.a(position, curBlockData, newBlockState, 3);

		// change hologram
		if(holoCompound != null) {
			final TileEntity te = world.c_(position);

			if(te != null) {
				// The coordinates removed by getBlockNbt are written back for this location, which
				// mutates the caller's hologram compound.
				holoCompound.a("x", location.getBlockX());
				holoCompound.a("y", location.getBlockY());
				holoCompound.a("z", location.getBlockZ());

				// Hologram data is applied only if a tile entity exists after placement, so it is
				// silently ignored for blocks without one.
				te.d(holoCompound, IRegistryCustom.b);
			}
		}

		return true;
	}

	@SuppressWarnings({
			"unchecked",
			"rawtypes"
	})
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(IBlockData data, Object property, Object v) {
		return data.a((IBlockState<T>) property, (V) v);
	}

	@Override
	public org.bukkit.entity.Entity spawnEntity(org.bukkit.World world, EntityType type, Object dataObject) {
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		// The entity is created from the registry by the Bukkit type name, loaded from the given
		// compound with g, and only then added to the world with e, so it enters the world with
		// its saved data already set.
		final net.minecraft.world.entity.Entity entity = entityType(type.getName()).a(nmsWorld);
		entity.g((NBTTagCompound) dataObject);

		nmsWorld.e(entity);

		return entity.getBukkitEntity();
	}

	@Override
	public void disableSitting(org.bukkit.entity.Entity bukkitEntity) {
		final EntityTameableAnimal entity = (EntityTameableAnimal) ((CraftEntity) bukkitEntity).getHandle();
		// The replacement's a() always returns false.
		final PathfinderGoalSit pathfinderGoalSit = new PathfinderGoalSit(entity) {

			@Override
			public boolean a() {
				return false;
			}
		};

		try {
			// Matching goals are collected and added after the loop, because adding to the set
			// while iterating it would break the iterator; removal goes through the iterator
			// itself.
			final Set set = entity.bS.b();
			final Iterator it = set.iterator();
			final List list = new ArrayList(2);

			while(it.hasNext()) {
				final PathfinderGoalWrapped wrapped = (PathfinderGoalWrapped) it.next();

				if(wrapped.k() instanceof PathfinderGoalSit) {
					it.remove();
					// Each replacement keeps the original wrapper's i() value and only swaps in
					// the new goal.
					list.add(new PathfinderGoalWrapped(wrapped.i(), pathfinderGoalSit));
				}
			}

			set.addAll(list);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public PlayerSkin getPlayerSkin(Player player) {
		// Returns null when the profile has no properties or no "textures" entry; with several
		// textures entries only the first one from the iterator is used.
		final GameProfile profile = ((CraftPlayer) player).getProfile();

		if(profile.getProperties()
				.isEmpty())
			return null;

		final Collection<Property> collection = profile.getProperties()
				.get("textures");

		if(collection.isEmpty())
			return null;

		final Property prop = collection.iterator()
				.next();

		return new PlayerSkin(prop.value(), prop.signature());
	}

	@Nullable
	@Override
	public Collection<Player> getPlayersSeeingChunk(org.bukkit.World world, int chunkX, int chunkZ) {
		final PlayerChunkMap playerChunkMap = ((CraftWorld) world).getHandle()
				.l().a;
		if(playerChunkMap == null)
			return null;

		final List<EntityPlayer> players = playerChunkMap.a(
				new ChunkCoordIntPair(chunkX, chunkZ),
				false);

		if(players.isEmpty())
			return null;

		// Null handles are filtered out, so the result can be smaller than the internal list it
		// was sized from.
		return players.stream()
				.filter(Objects::nonNull)
				.map(iPlayer -> (Player) iPlayer.getBukkitEntity())
				.collect(Collectors.toCollection(() -> new ArrayList<>(players.size())));
	}

	@Override
	public CompoundTag2 getPlayerAbilities(Player player) {
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();
		// Abilities are written into a fresh compound through gd().a and then read back from the
		// "abilities" entry of the converted tree.
		entity.gd()
				.a(compound);

		return (CompoundTag2) ((CompoundTag2) fromNbt(compound)).getEntry("abilities")
				.getValue();
	}

	/**
	 * The value is wrapped under "abilities", the same key getPlayerAbilities reads.
	 */
	@Override
	public void setPlayerAbilities(Player player, CompoundTag2 ability) {
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();
		compound.a("abilities", toNbtValue(ability));
		entity.gd()
				.b(compound);
		// y() is called only after the new abilities have been loaded through gd().b.
		entity.y();
	}

	@Override
	public String getDeathMessage(Player player) {
		// Reads the death message from eP().a() as plain text with getString, dropping any
		// formatting.
		return ((CraftPlayer) player).getHandle()
				.eP()
				.a()
				.getString();
	}

	@Override
	public Material getMaterialByData(Material material, byte data) {
		// Round trip through the legacy material with the data byte, so a material and data value
		// map to the current Material; the result depends on the server's legacy table.
		final CraftMagicNumbers numbers = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;
		return numbers.fromLegacy(new MaterialData(numbers.toLegacy(material), data));
	}

	@Override
	public String getBlockDataName(BlockData bukkitData) {
		final CraftBlockData data = (CraftBlockData) bukkitData;
		// Returns the registry key string of the state's block, the same form getBlockNbt stores
		// under "type".
		final MinecraftKey key = blockKey(data.getState()
				.b());
		return key.toString();
	}

	/**
	 * The argument must be an internal EntityHuman, not a Bukkit Player; the value goes to the
	 * watcher key resolved in the constructor.
	 */
	@Override
	public void enableSkinLayers(Object entity) {
		((EntityHuman) entity).ap()
				.a(this.skinLayersWatcher, (byte) 127);
	}

	@Override
	public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> slots) {
		// All slots go into a single packet as pairs of internal slot and item copy, in the map's
		// iteration order; the array always has exactly one element.
		final List pairedList = new ArrayList(slots.size());

		for(Map.Entry<HologramEquipment.Slot, ItemStack> e: slots.entrySet())
			pairedList.add(new Pair(EnumItemSlot.a(e.getKey().getInternalIdV17()), CraftItemStack.asNMSCopy(e.getValue())));

		return new Object[] {
				new PacketPlayOutEntityEquipment(entityId, pairedList)
		};
	}

	/**
	 * All values live in a single compound under getPluginName(). A null value removes the
	 * key, and errors are printed rather than thrown.
	 */
	@Override
	public void setMetaData(ItemMeta meta, String key, @Nullable Tag<?> nbtVal) {
		try {
			final CraftPersistentDataContainer dataContainer = (CraftPersistentDataContainer) meta.getPersistentDataContainer();
			final Map<String, NBTBase> tags = dataContainer.getRaw();

			if(nbtVal == null) {
				final NBTTagCompound compound = (NBTTagCompound) tags.get(getPluginName());

				if(compound == null)
					return;

				// After removing the key, the plugin compound is also dropped from the container
				// when g() reports true for it.
				compound.r(key);

				if(compound.g())
					tags.remove(getPluginName());

				return;
			}

			// add value
			final NBTBase nbt = tags.computeIfAbsent(getPluginName(), rawKey -> new NBTTagCompound());

			((NBTTagCompound) nbt).a(key, toNbtValue(nbtVal));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Tag<?> getMetaData(ItemMeta meta, String key) {
		try {
			// Returns null when the plugin compound is missing, the key is missing, or any error
			// occurs, so these three cases look the same to callers.
			final CraftPersistentDataContainer dataContainer = (CraftPersistentDataContainer) meta.getPersistentDataContainer();
			final Map<String, NBTBase> tags = dataContainer.getRaw();
			final NBTTagCompound compound = (NBTTagCompound) tags.get(getPluginName());

			if(compound == null)
				return null;

			final NBTBase data = compound.c(key);

			if(data == null)
				return null;

			return fromNbt(data);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void playPickupAnimation(org.bukkit.entity.Entity collector, org.bukkit.entity.Entity collected, int amount) {
		((EntityLiving) ((CraftEntity) collector).getHandle()).a(((CraftEntity) collected).getHandle(), amount);
	}

	@Override
	public boolean isSectionEmpty(org.bukkit.World world, int x, int z, int y) {
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		// y is a section index: shifting left by 4 gives its lowest block y, for example index 3
		// gives y 48, which e converts before b looks up the section; a null section counts as
		// empty.
		final ChunkSection section = nmsWorld.d(x, z)
				.b(nmsWorld.e(y << 4));

		return section == null || section.c();
	}

	@Override
	public ItemStack createItemFromNbt(CompoundTag2 compound) {
		try {
			// The tag tree is expected to hold the item in the older layout, with "id", "Count"
			// and an optional "tag" compound.
			final NBTTagCompound itemNbt = (NBTTagCompound) toNbtValue(compound);

			// check components
			final String itemId = itemNbt.l("id");
			final int amount = itemNbt.f("Count");
			// A missing "tag" becomes an empty compound, so the data fix always receives a
			// compound.
			NBTTagCompound componentNbt = itemNbt.e("tag") ?
					itemNbt.p("tag"):
					new NBTTagCompound();

			// The fixed compound is parsed with the server registry; a failed parse falls back to
			// ItemStack.l, and any exception is wrapped in RuntimeException.
			componentNbt = applyDataFix(componentNbt, itemId, amount);

			// create item stack
			final net.minecraft.world.item.ItemStack item = net.minecraft.world.item.ItemStack.a(
					(HolderLookup.a) CraftRegistry.getMinecraftRegistry(),
					componentNbt
			).orElse(net.minecraft.world.item.ItemStack.l);

			return CraftItemStack.asCraftMirror(item);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public ItemStack withItemData(ItemStack bukkitStack, String data) {
		try {
			final net.minecraft.world.item.ItemStack stack = CraftItemStack.asNMSCopy(bukkitStack);
			// The data string is parsed as SNBT; a syntax error is caught below and rethrown as
			// IllegalArgumentException.
			final NBTTagCompound nbt = MojangsonParser.a(data);

			if(nbt == null || stack == null)
				return bukkitStack;

			// merge in new nbt
			final NBTTagCompound toCompound = applyDataFix(
					nbt,
					BuiltInRegistries.h.b(stack.g())
							.a(),
					stack.I());

			// The fixed compound is merged into the stack's own saved data. Plain values from the
			// supplied data overwrite the existing ones with the same key, and nested compounds
			// are merged key by key.
			final NBTTagCompound mergedCompound = (NBTTagCompound) stack.a(CraftRegistry.getMinecraftRegistry());
			mergeCompound(toCompound, mergedCompound);

			// create back item stack
			final Optional<net.minecraft.world.item.ItemStack> optionalMergedItem = net.minecraft.world.item.ItemStack.a(
					(HolderLookup.a) CraftRegistry.getMinecraftRegistry(),
					mergedCompound
			);

			// If the merged data no longer parses, the unmerged copy is returned instead of
			// failing.
			return CraftItemStack.asCraftMirror(optionalMergedItem.orElse(stack));
		} catch(Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Recursive merge into to. Example: from {a:1,b:{c:2}} and to {a:0,b:{d:3}} give to
	 * {a:1,b:{c:2,d:3}}; when g() is true for to's sub-compound, from's sub-compound is put in
	 * whole.
	 */
	private void mergeCompound(NBTTagCompound from, NBTTagCompound to) {
		for(String key : from.e()) {
			final NBTBase nbt = from.c(key);

			if(nbt.b() == 10) {
				final NBTTagCompound subTag = (NBTTagCompound) nbt;
				final NBTTagCompound subTo = to.p(key);

				if(subTo.g())
					to.a(key, subTag);
				else
					mergeCompound(subTag, subTo);
			} else
				to.a(key, nbt);
		}
	}

	private NBTTagCompound applyDataFix(NBTTagCompound nbt, String itemId, int amount) {
		try {
			// The input is passed through i() before wrapping, so the Dynamic does not refer to
			// the caller's compound object.
			final Dynamic<NBTBase> dynamic = new Dynamic(DynamicOpsNBT.a, nbt.i());
			// The fixer object takes the item id, the amount and a map with the data under "tag",
			// mirroring the older item layout.
			final Object object = this.fixerConstructor.newInstance(itemId, amount, dynamic.emptyMap()
					.set("tag", dynamic));

			// The static apply method is invoked with a null receiver and an empty map; the fixed
			// data is then read back through the result method.
			this.fixerApplyMethod.invoke(null, object, dynamic.emptyMap());

			return (NBTTagCompound) ((Dynamic) this.fixerResultMethod.invoke(object)).getValue();
		} catch(Throwable t) {
			// Any reflection or fixer error is rethrown unchanged and unchecked, so callers must
			// not rely on a checked exception.
			throw sneakyThrow(t);
		}
	}

	@Override
	public Tag<?> parseSnbt(String mojangson) {
		try {
			// A null parse result falls through to an empty CompoundTag2; syntax errors become
			// InvalidParameterException carrying the parser message.
			final NBTTagCompound nbt = MojangsonParser.a(mojangson);

			if(nbt != null)
				return fromNbt(nbt);
		} catch(CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}

		return new CompoundTag2();
	}

	@Override
	public String toSnbt(CompoundTag2 val) {
		// Returns null when the value converts to null, for example a tag type toNbtValue does not
		// handle.
		final NBTBase nbt = toNbtValue(val);
		return nbt != null ? nbt.toString(): null;
	}

	@Override
	public void setFireballDirection(org.bukkit.entity.Entity fireball, Vector direction, double speed) {
		final EntityFireball entity = (EntityFireball) ((CraftEntity) fireball).getHandle();

		final double x = direction.getX();
		final double y = direction.getY();
		final double z = direction.getZ();

		// The direction is normalized and scaled by 0.1 before use; for example (3, 0, 4) has
		// length 5 and becomes d 0.06, e 0 and f 0.08.
		final double dm = Math.sqrt(x * x + y * y + z * z);

		// A zero vector would divide by zero, so it is rejected before any field is written.
		if(dm == 0.d)
			throw new IllegalArgumentException("direction is zero");

		entity.d = (x / dm) * 0.1d;
		entity.e = (y / dm) * 0.1d;
		entity.f = (z / dm) * 0.1d;

		// o receives the stored direction multiplied by speed, so speed 2 on the example above
		// gives 0.12, 0 and 0.16; U is set to true afterwards.
		entity.o(entity.d * speed, entity.e * speed, entity.f * speed);
		entity.U = true;
	}

	/**
	 * Used by every packet-sending method; it reads the connection field c directly.
	 */
	private static PlayerConnection getConnection(EntityPlayer entity) {
		return entity.c;
	}

	/**
	 * Looks up the registry key of a block in registry e, the same registry the block lookups in
	 * this class use.
	 */
	private static MinecraftKey blockKey(Block block) {
		return BuiltInRegistries.e.b(block);
	}

	private static EntityTypes<?> entityType(String minecraftEntityName) {
		// The name is turned into a key directly, so it must be a valid key string or the key
		// constructor fails.
		return BuiltInRegistries.g.a(new MinecraftKey(minecraftEntityName));
	}

	@Override
	public float getAttackDamage(Player p) {
		final EntityPlayer e = ((CraftPlayer) p).getHandle();
		// Example: f 0.5 and f1 10 give 10 * (0.2 + 0.25 * 0.8) = 4 base damage; f2 3 adds k =
		// 1.5, so the result is 5.5 without the critical bonus.
		final float f = e.D(0.5F);
		final float f1 = (float) e.g(GenericAttributes.c);
		final float f2 = EnchantmentManager.a(e.eX(), EntityTypes.by);

		float finalDamage = f1 * (0.2F + f * f * 0.8F); // normal damage
		float k = f2 * f;

		// When both parts are zero or less the method returns 0 at once, before the critical
		// checks.
		if(finalDamage <= 0f && k <= 0f)
			return 0f;

		// The 1.5 factor applies only when f exceeds 0.9, ab is positive, four flags and cb() are
		// false, and the effect MobEffects.o is absent.
		final boolean crit = f > 0.9F && e.ab > 0.0F && !e.aE() && !e.q_() && !e.be() && !e.b(MobEffects.o) && !e.bR();
		boolean sweep = crit && !e.cb();

		if(sweep)
			finalDamage *= 1.5F;

		return finalDamage + k;
	}

	@Override
	@Nullable
	public org.bukkit.entity.Entity getEntityById(org.bukkit.World bukkitWorld, int id) {
		// Returns null when the id is not present in this world.
		final net.minecraft.world.entity.Entity entity = ((CraftWorld) bukkitWorld).getHandle()
				.a(id);

		return entity != null ? entity.getBukkitEntity(): null;
	}

	/**
	 * Starts from a base of 1. Additive modifiers add to it, the second kind adds base times
	 * amount, and the third multiplies by one plus amount. For example, +3 gives 4,
	 * then 0.5 of the second kind gives 6, then 0.5 of the third gives 9. Without modifiers, only
	 * the enchantment bonus is added to 1.
	 */
	@Override
	public double getItemDamage(ItemStack bukkitStack) {
		final net.minecraft.world.item.ItemStack itemStack = CraftItemStack.asNMSCopy(bukkitStack);
		// The attribute modifier component is read with a as the second argument.
		final ItemAttributeModifiers modifiers = (ItemAttributeModifiers) itemStack.a(
				DataComponents.n,
				ItemAttributeModifiers.a
		);

		final Collection<AttributeModifier> attributeModifierList = new ArrayList<>();

		// Only b() of each entry is kept, so the loops below count every modifier on the item,
		// whatever attribute or slot it belongs to.
		for(ItemAttributeModifiers.b modifier: modifiers.b())
			attributeModifierList.add(modifier.b());

		double finalDamage = 1;

		if(!attributeModifierList.isEmpty()) {
			double k = 1;

			for(AttributeModifier modifier: attributeModifierList) {
				if(modifier.e() == AttributeModifier.Operation.a)
					k += modifier.d();
			}

			double k2 = k;

			for(AttributeModifier modifier: attributeModifierList) {
				if(modifier.e() == AttributeModifier.Operation.b)
					k2 += k * modifier.d();
			}

			for(AttributeModifier modifier: attributeModifierList) {
				if(modifier.e() == AttributeModifier.Operation.c)
					k2 *= 1 + modifier.d();
			}

			// The computed value is passed through a of the attribute reached through
			// GenericAttributes.c before the enchantment bonus is added.
			finalDamage = ((AttributeBase) GenericAttributes.c.a())
					.a(k2);
		}

		finalDamage += EnchantmentManager.a(itemStack, EntityTypes.by);

		return finalDamage;
	}

	@Override
	public void registerCommand(String fallbackPrefix, Command command) {
		final SimpleCommandMap scm = ((CraftServer) Bukkit.getServer()).getCommandMap();
		final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", scm);
		// The command is stored under the exact fallbackPrefix string, replacing any command
		// already registered under that key.
		knownCommands.put(fallbackPrefix, command);
	}

	@Override
	public void setFlightAllowed(Player player, boolean allowed) {
		// allowed maps to 1 and not allowed to 0 for game state reason m.
		sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.m, allowed ? 1f: 0f));
	}

	@Override
	public HelpMap wrapHelpMap(HelpMap map, Runnable callback) {
		final SimpleHelpMap simpleHelpMap = (SimpleHelpMap) map;

		// The returned map runs the original map's topic setup first and then the callback; a
		// failing callback is only printed, so help setup still completes.
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {

			@Override
			public synchronized void initializeGeneralTopics() {
				simpleHelpMap.initializeGeneralTopics();

				try {
					callback.run();
				} catch(Throwable e) {
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public void setHelpMap(HelpMap map) {
		try {
			// Replaces the server's helpMap field directly, which is how a map from wrapHelpMap
			// takes effect; errors are printed, not thrown.
			ReflectionUtil.findField(CraftServer.class, "helpMap")
					.set(Bukkit.getServer(), map);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object createNmsEntity(EntityType type, org.bukkit.World world) {
		// Creates the entity only; unlike spawnEntity it loads no data and does not add it to the
		// world.
		return entityType(type.getName()).a(((CraftWorld) world).getHandle());
	}

	@Override
	public void initObjective(Objective objective) {
		((ScoreboardObjective) ReflectionUtil.getFieldValue(objective.getClass(), "objective", objective)).b(BlankFormat.a);
	}

	@Override
	public void playCustomSound(Location location, String sound, float volume, float pitch, long seed) {
		final WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
		final Packet<?> packet = namedSoundPacket(location, sound, volume, pitch, seed);

		// The range is 16 blocks, or 16 times the volume when the volume exceeds 1, for example
		// volume 2 gives 32 and volume 0.5 stays 16.
		nmsWorld.o().ah().a(
				null,
				location.getX(),
				location.getY(),
				location.getZ(),
				volume > 1F ? (16D * volume):16D,
				nmsWorld.af(),
				packet);
	}

	@Override
	public void playCustomSound(Player player, Location location, String sound, float volume, float pitch, long seed) {
		// Sends only to this player, with no range check against the location.
		sendPacket(player, namedSoundPacket(location, sound, volume, pitch, seed));
	}

	@Override
	public void playSound(Location location, Sound sound, float volume, float pitch, long seed) {
		final WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
		final Packet<?> packet = soundPacket(location, sound, volume, pitch, seed);

		nmsWorld.o().ah().a(
				null,
				location.getX(),
				location.getY(),
				location.getZ(),
				volume > 1F ? (16D * volume):16D,
				nmsWorld.af(),
				packet);
	}

	@Override
	public void playSound(Player player, Location location, Sound sound, float volume, float pitch, long seed) {
		sendPacket(player, soundPacket(location, sound, volume, pitch, seed));
	}

	/**
	 * Both sound packet builders use SoundCategory.a; this one maps a Bukkit Sound through
	 * CraftSound.
	 */
	private static Packet<?> soundPacket(Location location, Sound sound, float volume, float pitch, long seed) {
		return new PacketPlayOutNamedSoundEffect(
				CraftSound.bukkitToMinecraftHolder(sound),
				SoundCategory.a,
				location.getX(),
				location.getY(),
				location.getZ(),
				volume,
				pitch,
				seed);
	}

	private static Packet<?> namedSoundPacket(Location location, String sound, float volume, float pitch, long seed) {
		return new PacketPlayOutNamedSoundEffect(
				Holder.a(SoundEffect.a(new MinecraftKey(sound))),
				SoundCategory.a,
				location.getX(),
				location.getY(),
				location.getZ(),
				volume,
				pitch,
				seed);
	}

	@Override
	public CompoundTag2 itemToCompound(ItemStack item) {
		final net.minecraft.world.item.ItemStack nms = CraftItemStack.asNMSCopy(item);

		// Null and e() stacks return null instead of an empty compound.
		if(nms == null || nms.e())
			return null;

		final Tag<?> nbtTag = fromNbt(nms.b(CraftRegistry.getMinecraftRegistry(), new NBTTagCompound()));
		return (CompoundTag2) nbtTag;
	}

	public ItemStack createMirroredItemStack(CompoundTag2 compound) {
		// Unlike createItemFromNbt, no data fix is applied, so the compound must already be in the
		// current item layout.
		final net.minecraft.world.item.ItemStack nms = net.minecraft.world.item.ItemStack.a(
				CraftRegistry.getMinecraftRegistry(),
				(NBTTagCompound) toNbtValue(compound)
		);

		return CraftItemStack.asCraftMirror(nms);
	}

	@Override
	public ItemStack applyItemTag(ItemStack bukkitStack, String tag) {
		// The tag is applied to the copy made here, so the Bukkit stack passed in is left
		// unchanged and a mirror of the copy is returned.
		final net.minecraft.world.item.ItemStack stack = CraftItemStack.asNMSCopy(bukkitStack);

		if(stack.e())
			return bukkitStack;

		final ArgumentParserItemStack parser = new ArgumentParserItemStack(CraftRegistry.getMinecraftRegistry());

		try {
			// The fixed "minecraft:stone" prefix only turns the tag into a full item string for
			// the parser; only the parsed result's b() is passed to the stack.
			stack.b(parser.a(new StringReader("minecraft:stone" + tag))
					.b());

			return CraftItemStack.asCraftMirror(stack);
		} catch(Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	@Override
	public String getItemTag(ItemStack bukkitStack) {
		final net.minecraft.world.item.ItemStack stack = CraftItemStack.asNMSCopy(bukkitStack);

		if(stack.e() || stack.a()
				.e())
			return null;

		final ArgumentPredicateItemStack predicate = new ArgumentPredicateItemStack(
				Holder.a(stack.g()),
				stack.a()
		);

		final String string = predicate.a(CraftRegistry.getMinecraftRegistry());

		// Example: a predicate string "x[y][z]" gives "[z]"; with at most one '[' the second
		// search returns -1 and the method returns null.
		final int firstSquareBracket = string.indexOf('[');
		final int secondIndexSquareBracket = string.indexOf('[', firstSquareBracket + 1);

		if(secondIndexSquareBracket == -1)
			return null; // means: no tag-data

		return string.substring(secondIndexSquareBracket);
	}

	@Override
	public Set<Object> getModifierTargets(AttributeInstance attribute) {
		// The Bukkit attribute's internal handle is read first, then the modifier map from it
		// through the field cached in the constructor.
		final Object handle = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", attribute);
		final Map<?, ?> modifiers = (Map<?, ?>) ReflectionUtil.getField(this.attributeModifiersField, handle);

		// keySet is a view backed by the internal map, so removing from the returned set also
		// removes the modifiers.
		return (Set) modifiers.keySet();
	}

	/**
	 * Public entry point that returns the NBT conversion as a plain Object, for callers that do
	 * not use the internal NBT types.
	 */
	public Object toNbtObject(Tag val) {
		return toNbtValue(val);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
