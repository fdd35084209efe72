/*
 * Bridges the plugin's version-neutral adapter calls to CraftBukkit and net.minecraft internals by
 * building packets, moving NBT and calling entity, world and server handles directly. The
 * constructor resolves reflective handles once: a packet constructor, two static values, a
 * property method and two private fields. It fails at once if any private instance field is still
 * null, so later methods use them without checks. Most send methods build one packet and pass it
 * to each receiver's connection obtained through NbtUtils.getPlayerConnection. NBT moves between
 * the plugin's CompoundTag2/Tag types and NBTTagCompound through NbtUtils, and ItemDataUpgraderV1
 * rewrites older item and entity data before it is decoded.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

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
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.EnumChatFormat;
import net.minecraft.commands.arguments.item.ArgumentParserItemStack;
import net.minecraft.commands.arguments.item.ArgumentPredicateItemStack;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.Holder;
import net.minecraft.core.IRegistryCustom;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.MojangsonParser;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.numbers.BlankFormat;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutGameStateChange;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateTime;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.PropertyManager;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTameableAnimal;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.entity.ai.goal.PathfinderGoal;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSit;
import net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.entity.player.PlayerAbilities;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.EnchantmentManager;
import net.minecraft.world.level.EnumGamemode;
import net.minecraft.world.level.World;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.state.BlockStateList;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.block.state.properties.IBlockState;
import net.minecraft.world.level.chunk.ChunkSection;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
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
import org.bukkit.craftbukkit.v1_21_R5.CraftRegistry;
import org.bukkit.craftbukkit.v1_21_R5.CraftServer;
import org.bukkit.craftbukkit.v1_21_R5.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R5.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_21_R5.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R5.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_21_R5.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R5.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.v1_21_R5.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_21_R5.util.CraftMagicNumbers;
import org.bukkit.craftbukkit.v1_21_R5.util.CraftNamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.scoreboard.Objective;

/**
 * Every override casts Bukkit objects to their Craft implementation classes, so passing any other
 * implementation ends in a ClassCastException, except where a method catches it.
 */
public class NmsAdapter5 extends AttributeVersionAdapter2 {

	/**
	 * Shared by adaptObject, adaptEntityObject, createItemFromNbt, withItemData and the fallback
	 * path of applyItemTag.
	 */
	private final ItemDataUpgraderV1 itemConverter;
	/**
	 * Constructor taking a RegistryFriendlyByteBuf; sendTeamRemoval uses it to decode a team
	 * packet from bytes it writes by hand, since no team object exists for a removal.
	 */
	private final Constructor<?> teamPacketConstructor;
	/**
	 * Maps integer effect ids to the packet's effect type; sendGameStateChange looks ids up here
	 * and sends nothing for an id missing from the map.
	 */
	private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateEffects;
	/**
	 * Data watcher key read from a static field of EntityHuman; enableSkinLayers writes its byte
	 * under this key.
	 */
	private final DataWatcherObject<Byte> skinLayersWatcher;
	/**
	 * Two-string method of PropertyManager; getServerProperty invokes it with the key and null.
	 */
	private final Method serverPropertyGetter;
	/**
	 * Field of AttributeModifiable that getModifierTargets reads as a map keyed by MinecraftKey.
	 */
	private final Field attributeModifiersField;
	/**
	 * Entry list inside a ClientboundPlayerInfoUpdatePacket; setGameModeForPlayers reads it and
	 * writes a rebuilt list back.
	 */
	private final Field playerListEntries;

	/**
	 * Resolves all reflective handles before any other method can run, so a missing member is
	 * reported while the adapter is being created rather than on first use.
	 */
	@SuppressWarnings("unchecked")
	public NmsAdapter5(int version) {
		super(version);

		this.itemConverter = new ItemDataUpgraderV1();
		// A null target in getFieldValue reads a static field; the skin layer key on the next line
		// is read the same way.
		this.gameStateEffects = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
		this.skinLayersWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "cg", null);
		this.serverPropertyGetter = ReflectionUtil.findDeclaredMethod(PropertyManager.class, "a", String.class, String.class);
		this.playerListEntries = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "c");

		try {
			this.teamPacketConstructor = ReflectionUtil.findConstructor(PacketPlayOutScoreboardTeam.class, RegistryFriendlyByteBuf.class);
			this.attributeModifiersField = ReflectionUtil.findField(AttributeModifiable.class, "d");

			// Runs after every assignment above, so a lookup that returned null raises
			// SecurityException naming the field and its type instead of a NullPointerException
			// inside a later call.
			for (Field f : this.getClass().getDeclaredFields()) {
				if (Modifier.isPrivate(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()) && f.get(this) == null)
					throw new SecurityException("Failed to initialize field " + f.getName() + " (" + f.getType().getName() + ")");
			}

		} catch (Throwable e) {
			// Rethrows the original throwable, including checked reflection exceptions, without
			// wrapping it; the throw keyword lets the final fields count as definitely assigned on
			// the normal path.
			throw sneakyThrow(e);
		}
	}

	/**
	 * The entity handle must be an EntityInsentient. A null location takes the first branch, which
	 * calls the navigation object without coordinates; any other location passes its x, y and z
	 * with a last argument of 1.0.
	 */
	@Override
	public void navigateTo(Entity entity, Location loc) {
		final EntityInsentient nmsEntity = (EntityInsentient) ((CraftEntity) entity).getHandle();
		final Navigation navigation = (Navigation) nmsEntity.S();

		if (loc == null)
			navigation.n();
		else
			nmsEntity.S().a(loc.getX(), loc.getY(), loc.getZ(), 1.0);
	}

	/**
	 * The packet carries the player's own getPlayerTime as its first value and the given time as
	 * its second, with a false flag, and only this player receives it.
	 */
	@Override
	public void sendWorldTimePacket(Player player, long time) {
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);

		NbtUtils.getPlayerConnection(((CraftPlayer) player).getHandle()).b(packet);
	}

	/**
	 * Effect ids come from gameStateEffects, so an unknown id is dropped silently rather than
	 * raising an error.
	 */
	@Override
	public void sendGameStateChange(Player player, int effectId, float value) {
		final PacketPlayOutGameStateChange.a effect = gameStateEffects.get(effectId);

		if (effect != null) {
			final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(effect, value);

			NbtUtils.getPlayerConnection(((CraftPlayer) player).getHandle()).b(packet);
		}
	}

	/**
	 * Sends a removal for the team name first, so a receiver that already holds a team with that
	 * name drops it before the new definition arrives.
	 */
	@Override
	public void sendTeam(Collection<Player> receivers, ScoreboardTeam2 team) {
		this.sendTeamRemoval(receivers, team.getName());

		// The team lives on a fresh Scoreboard that exists only to build the packet; no server
		// scoreboard is changed.
		final ScoreboardTeam nmsTeam = new ScoreboardTeam(new Scoreboard(), team.getName());

		// An empty prefix or suffix is skipped, so the team keeps its default for that field
		// instead of receiving a parsed empty text.
		if (!team.getPrefix().isEmpty())
			nmsTeam.b(CraftChatMessage.fromStringOrNull(team.getPrefix()));
		if (!team.getSuffix().isEmpty())
			nmsTeam.c(CraftChatMessage.fromStringOrNull(team.getSuffix()));
		if (team.getColor() != null)
			nmsTeam.a(EnumChatFormat.a(team.getColor().getChar()));

		// Both enums are mapped by ordinal, so the plugin's visibility and collision enums must
		// declare their constants in the same order as the server's enums, or the wrong rule is
		// sent or the index overflows.
		nmsTeam.a(ScoreboardTeamBase.EnumNameTagVisibility.values()[team.getNameTagVisibility().ordinal()]);
		nmsTeam.a(ScoreboardTeamBase.EnumTeamPush.values()[team.getCollisionRule().ordinal()]);
		nmsTeam.h().addAll(team.getEntries());

		// Built once and the same instance goes to every receiver.
		final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(nmsTeam, true);

		for (Player receiver : receivers)
			NbtUtils.getPlayerConnection(((CraftPlayer) receiver).getHandle()).b(packet);
	}

	/**
	 * Writes the team name and the delete mode into a direct buffer and decodes a packet from it
	 * through teamPacketConstructor.
	 */
	@Override
	public void sendTeamRemoval(Collection<Player> players, String teamName) {
		final ByteBuf buf = Unpooled.directBuffer();

		try {
			// The buffer is wrapped with a registry access because the packet constructor requires
			// a RegistryFriendlyByteBuf.
			final RegistryFriendlyByteBuf friendlyBuf = new RegistryFriendlyByteBuf(buf, IRegistryCustom.b);

			friendlyBuf.a(teamName);
			friendlyBuf.l(1); // mode: 1 = delete

			// If decoding fails the stack trace is printed and no receiver gets a packet; the
			// method does not throw.
			try {
				final PacketPlayOutScoreboardTeam packet = (PacketPlayOutScoreboardTeam) teamPacketConstructor.newInstance(friendlyBuf);

				for (Player receiver : players)
					NbtUtils.getPlayerConnection(((CraftPlayer) receiver).getHandle()).b(packet);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} finally {
			// Runs whether or not decoding worked; the packet has already been built from the
			// buffer by the time it is released.
			buf.release();
		}
	}

	@Override
	public void setGameModeValue(Player player, int gameMode) {
		// Only a packet is sent; the player's game mode on the server is not changed by this
		// method.
		this.sendGameStateChange(player, 3, gameMode); // 3 = change gamemode
	}

	/**
	 * Lets receivers see the player in a different game mode by rewriting the player-info packet:
	 * each entry is rebuilt through its constructor with EnumGamemode.a(gm) in the game mode
	 * position and every other field copied from the old entry.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setGameModeForPlayers(Player player, List<Player> receivers, int gm) {
		final EntityPlayer enhandle = ((CraftPlayer) player).getHandle();
		final ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.c, enhandle);

		try {
			final List<ClientboundPlayerInfoUpdatePacket.b> entries = (List<ClientboundPlayerInfoUpdatePacket.b>) this.playerListEntries.get(packet);

			// An empty entry list leaves the packet as it was built, and it is still sent below.
			if (!entries.isEmpty()) {
				final List<ClientboundPlayerInfoUpdatePacket.b> newEntries = new ArrayList<>(entries.size());

				for (ClientboundPlayerInfoUpdatePacket.b prevEntry : entries) {
					newEntries.add(new ClientboundPlayerInfoUpdatePacket.b(
						prevEntry.a(),
						prevEntry.b(),
						prevEntry.c(),
						prevEntry.d(),
						EnumGamemode.a(gm),
						prevEntry.f(),
						prevEntry.g(),
						prevEntry.h(),
						prevEntry.i()
					));

					this.playerListEntries.set(packet, newEntries);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The player's real game mode on the server is not touched; only the listed receivers get
		// the packet.
		for (Player receiver : receivers)
			NbtUtils.getPlayerConnection(((CraftPlayer) receiver).getHandle()).b(packet);
	}

	@Override
	public String getServerProperty(String key) {
		// The server must be a DedicatedServer; otherwise the cast fails, the exception is printed
		// and null is returned, just as for a failed invoke.
		try {
			return (String) serverPropertyGetter.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), key, null);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void teleportWithoutEvent(Entity entity, Location to) {
		// Players in the same world are moved through their connection's teleport. A target in
		// another world goes through the player list's respawn with the PLUGIN reason and the
		// target location.
		if (entity instanceof CraftPlayer) {
			final EntityPlayer nmsEntity = ((CraftPlayer) entity).getHandle();

			if (entity.getWorld().equals(to.getWorld()))
				NbtUtils.getPlayerConnection(nmsEntity).teleport(to);
			else {
				((CraftServer) Bukkit.getServer()).getHandle()
						.respawn(nmsEntity, true, net.minecraft.world.entity.Entity.RemovalReason.e, PlayerRespawnEvent.RespawnReason.PLUGIN, to);
			}

		} else {
			final net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();

			// For other entities, a target in another world passes only x, y and z to b(). The
			// same world also passes yaw and pitch, and passes the yaw again to r().
			if (!to.getWorld().equals(entity.getWorld()))
				nmsEntity.b(to.getX(), to.getY(), to.getZ());
			else {
				nmsEntity.a(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
				nmsEntity.r(to.getYaw());
			}
		}
	}

	/**
	 * The object must be a net.minecraft Packet or the cast fails.
	 */
	@Override
	public void sendPacket(Player player, Object packet) {
		NbtUtils.getPlayerConnection(((CraftPlayer) player).getHandle()).b((Packet<?>) packet);
	}

	@Override
	public CompoundTag2 getEntityNbt(Entity entity) {
		// Writes the entity into a fresh TagValueOutput that uses the entity's registry access,
		// then converts the written compound into a plugin CompoundTag2.
		final TagValueOutput tagOutput = TagValueOutput.a(null, ((CraftEntity) entity).getHandle().eb());

		((CraftEntity) entity).getHandle().d(tagOutput);

		return (CompoundTag2) NbtUtils.readTag(tagOutput.b());
	}

	/**
	 * Also reached through toNbtValue, which forwards here.
	 */
	public NBTBase toNbt(Tag<?> value) {
		return NbtUtils.toNbtTag(value);
	}

	@Override
	public Object adaptObject(Object input, int fromVersion) {
		// The input must already be an NBTTagCompound; the converter receives the version the data
		// was saved with.
		return itemConverter.updateHologramEntity((NBTTagCompound) input, fromVersion);
	}

	@Override
	public Object adaptEntityObject(EntityType entityType, Object input, int fromVersion) {
		return itemConverter.updateEntityData(entityType, (NBTTagCompound) input, fromVersion);
	}

	@Nullable
	@Override
	public CompoundTag2 getBlockNbt(Location loc) {
		// Builds a compound with a "type" entry, plus "hologram" and "state" entries when they
		// have content.
		final CompoundTag2 packed = new CompoundTag2();
		final World level = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		// type
		{
			// The block's registry key is stored as an ItemIdTag under "type".
			final MinecraftKey blockId = NbtUtils.getBlockKey(level.a_(pos).b());

			packed.addEntry(new CompoundEntry("type", new ItemIdTag(blockId.a())));
		}

		// hologram (tile entity)
		{
			final TileEntity tileEntity = level.c_(pos);

			if (tileEntity != null) {
				final NBTTagCompound tile = tileEntity.b(IRegistryCustom.b); // here the registry gets used (not null)!

				if (tile.i() >= 5) { // not empty
					final CompoundTag2 packedTile = (CompoundTag2) NbtUtils.readTag(tile);

					// The id and coordinates are dropped so the saved data can be placed at any
					// position; setBlockNbt writes x, y and z of the target location back in.
					packedTile.removeEntry("id");
					packedTile.removeEntry("x");
					packedTile.removeEntry("y");
					packedTile.removeEntry("z");

					packed.getValue().add(new CompoundEntry("hologram", packedTile));
				}
			}
		}

		// state
		{
			final CompoundTag2 packedState = new CompoundTag2();

			// Each block property is stored as its name mapped to the name of its current value,
			// so a property "facing" holding north is saved as state {facing: "north"}.
			for (Map.Entry<IBlockState<?>, Comparable<?>> entry : level.a_(pos).G().entrySet())
				packedState.addEntry(new CompoundEntry(entry.getKey().f(), new ItemIdTag(NbtUtils.getPropertyValueName(entry.getKey(), entry.getValue()))));

			if (!packedState.getValue().isEmpty())
				packed.addEntry(new CompoundEntry("state", packedState));
		}

		return packed.getValue().isEmpty() ? null : packed;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean setBlockNbt(Location loc, Object obj, Function<String, Collection<String>> getAllowedVals) {
		final NBTTagCompound parsedLoc = (NBTTagCompound) obj;
		final NBTTagCompound parsedHologram = (NBTTagCompound) parsedLoc.a("hologram");
		final NBTTagCompound parsedStates = (NBTTagCompound) parsedLoc.a("state");
		final NBTTagString parsedType = (NBTTagString) parsedLoc.a("type");
		final World level = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
		IBlockData newState;

		// type
		{
			if (parsedType == null)
				return false;

			final Optional<Block> block = BuiltInRegistries.e.b(MinecraftKey.a(parsedType.k()));

			if (!block.isPresent())
				return false;

			// Starts from the block's state returned by m() and applies the parsed properties to
			// it one at a time.
			newState = block.get().m();

			// states
			if (parsedStates != null) {
				final BlockStateList<Block, IBlockData> stateHolder = block.get().l();

				for (String key : parsedStates.e()) {
					final NBTBase parsedVal = parsedStates.a(key);

					if (parsedVal.b() != 8) // not string
						continue;

					// Unknown property names are skipped, and a value string that the property
					// cannot parse leaves that property unchanged.
					final IBlockState<?> prop = stateHolder.a(key);

					if (prop == null)
						continue;

					final Optional<?> newVal = prop.b((String) parsedVal.p_().get());

					if (newVal.isPresent()) {
						newState = NbtUtils.withProperty(newState, prop, newVal.get());
					}
				}
			}

		}

		// load old state
		final IBlockData oldState = level.d(loc.getBlockX() >> 4, loc.getBlockZ() >> 4).a_(pos);

		// update the block
		if (level.a(pos, newState, 1024 | 2 | 16))
			level.a(pos, oldState, newState, 2 | 1);

		// Tile entity data is applied after the block is placed, because the tile entity is looked
		// up at the position only after the new state is set.
		if (parsedHologram != null) {
			final TileEntity tileEntity = level.c_(pos);

			if (tileEntity != null) {
				// Coordinates come from the target location, matching their removal in
				// getBlockNbt.
				parsedHologram.a("x", loc.getBlockX());
				parsedHologram.a("y", loc.getBlockY());
				parsedHologram.a("z", loc.getBlockZ());

				tileEntity.c(TagValueInput.a(null, IRegistryCustom.b, parsedHologram));
			}
		}

		return true;
	}

	/**
	 * Creates the entity from its Bukkit type name and loads the compound into it before adding it
	 * to the world, so it is added with the saved data already in place.
	 */
	@Override
	public Entity spawnEntity(org.bukkit.World world, EntityType entityType, Object rawCompoundTag) {
		final WorldServer level = ((CraftWorld) world).getHandle();
		final net.minecraft.world.entity.EntityTypes<?> type = NbtUtils.getEntityTypeByKey(entityType.getName());
		final net.minecraft.world.entity.Entity nmsEntity = type.a(level, EntitySpawnReason.f);

		nmsEntity.e(TagValueInput.a(null, nmsEntity.eb(), (NBTTagCompound) rawCompoundTag));
		level.e(nmsEntity);

		return nmsEntity.getBukkitEntity();
	}

	/**
	 * The handle must be an EntityTameableAnimal. Each PathfinderGoalSit in the goal set is
	 * replaced by a subclass whose b() always returns false, keeping the value from the old
	 * wrapper's i().
	 */
	@Override
	public void disableSitting(Entity entity) {
		final EntityTameableAnimal handle = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
		final PathfinderGoalSit newGoal = new PathfinderGoalSit(handle) {
			public boolean b() {
				return false;
			}
		};

		try {
			final Set<PathfinderGoalWrapped> goals = handle.ch.b();
			final Iterator<PathfinderGoalWrapped> it = goals.iterator();
			// Replacements are collected here and added after the loop, because adding to the set
			// while its iterator is active would break the iteration; removal goes through the
			// iterator for the same reason.
			final List<PathfinderGoalWrapped> newGoals = new ArrayList<>(2);

			while (it.hasNext()) {
				final PathfinderGoalWrapped wrappedGoal = it.next();
				final PathfinderGoal goal = wrappedGoal.k();

				if (goal instanceof PathfinderGoalSit) {
					it.remove();
					newGoals.add(new PathfinderGoalWrapped(wrappedGoal.i(), newGoal));
				}
			}

			goals.addAll(newGoals);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first "textures" property of the profile as a PlayerSkin, or null when the
	 * profile has no properties or none named "textures".
	 */
	@Override
	public PlayerSkin getPlayerSkin(Player player) {
		final GameProfile profile = ((CraftPlayer) player).getProfile();

		if (profile.getProperties().isEmpty())
			return null;

		final Collection<Property> textures = profile.getProperties().get("textures");

		if (textures.isEmpty())
			return null;

		final Property texture = textures.iterator().next();

		return new PlayerSkin(texture.value(), texture.signature());
	}

	/**
	 * Encodes the abilities under the temporary key ":)" in a fresh output and reads back only
	 * that child, so the caller gets the abilities compound alone.
	 */
	@Override
	public CompoundTag2 getPlayerAbilities(Player player) {
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		final PlayerAbilities playerAbilities = entity.gt();
		final TagValueOutput tagOutput = TagValueOutput.a(null, entity.eb());

		tagOutput.a(":)", PlayerAbilities.a.a, playerAbilities.c());

		return (CompoundTag2) NbtUtils.readTag(tagOutput.b().n(":)"));
	}

	/**
	 * Wraps the tag under ":P" and decodes it with the abilities codec. A tag that fails to decode
	 * leaves the abilities unchanged because of ifPresent, and entity.x() runs in either case.
	 */
	@Override
	public void setPlayerAbilities(Player player, CompoundTag2 tag) {
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		final NBTTagCompound wrapped = new NBTTagCompound();

		wrapped.a(":P", NbtUtils.toNbtTag(tag));

		TagValueInput.a(null, entity.eb(), wrapped)
			.a(":P", PlayerAbilities.a.a)
			.ifPresent(val -> entity.gt().a(val));

		entity.x();
	}

	@Override
	public String getDeathMessage(Player player) {
		// getString turns the text component into a plain string.
		return ((CraftPlayer) player).getHandle().eY().a().getString();
	}

	@Override
	public Material getMaterialByData(Material base, byte data) {
		// The material is turned into its legacy form first, because MaterialData pairs the data
		// byte with a legacy material; fromLegacy then maps the pair back to a current material.
		base = CraftMagicNumbers.INSTANCE.toLegacy(base);

		return CraftMagicNumbers.INSTANCE.fromLegacy(new MaterialData(base, data));
	}

	@Override
	public String getBlockDataName(BlockData blockData) {
		// Returns the block's namespaced registry key in string form.
		return NbtUtils.getBlockKey(((CraftBlockData) blockData).getState().b()).toString();
	}

	/**
	 * The entity must be an EntityHuman. The byte has bits 0 to 6 set: 1 + 2 + 4 + 8 + 16 + 32 +
	 * 64 = 127.
	 */
	@Override
	public void enableSkinLayers(Object entity) {
		((EntityHuman) entity).au().a(
				this.skinLayersWatcher,
				(byte) (
						1 | (1 << 1) | (1 << 2) | (1 << 3) | (1 << 4) | (1 << 5) | (1 << 6)
				)
		);
	}

	/**
	 * All slots go into one equipment packet, returned as an array of length one. Slots map
	 * through getInternalIdV17 and items through CraftItemStack.asNMSCopy.
	 */
	@Override
	public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> equipment) {
		final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> pairs = new ArrayList<>(equipment.size());

		for (Map.Entry<HologramEquipment.Slot, ItemStack> entry : equipment.entrySet())
			pairs.add(new Pair<>(
					EnumItemSlot.a(entry.getKey().getInternalIdV17()),
					CraftItemStack.asNMSCopy(entry.getValue())
			));

		return new Object[] { new PacketPlayOutEntityEquipment(entityId, pairs) };
	}

	/**
	 * Stores every value under one compound keyed by the plugin name inside the item's raw
	 * persistent data map. A null value removes the key and drops the compound once it is empty;
	 * any other value creates the compound on first use. Errors are printed, not thrown.
	 */
	@Override
	public void setMetaData(ItemMeta meta, String key, @Nullable Tag<?> value) {
		try {
			final Map<String, NBTBase> allData = ((CraftPersistentDataContainer) meta.getPersistentDataContainer()).getRaw();

			if (value == null) {
				final NBTTagCompound metaData = (NBTTagCompound) allData.get(this.getPluginName());

				if (metaData == null)
					return;

				metaData.r(key);

				// remove empty sections
				if (metaData.j())
					allData.remove(this.getPluginName());

			} else {
				((NBTTagCompound) allData.computeIfAbsent(this.getPluginName(), unused -> new NBTTagCompound()))
						.a(key, NbtUtils.toNbtTag(value));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the plugin's compound or the key is missing, and also after printing any
	 * exception.
	 */
	@Override
	public Tag<?> getMetaData(ItemMeta meta, String key) {
		try {
			final Map<String, NBTBase> allData = ((CraftPersistentDataContainer) meta.getPersistentDataContainer()).getRaw();
			final NBTTagCompound metaData = (NBTTagCompound) allData.get(this.getPluginName());

			if (metaData == null)
				return null;

			final NBTBase parsedValue = metaData.a(key);

			return parsedValue == null ? null : NbtUtils.wrapTag(parsedValue);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The collector must be a living entity; the amount is passed on with the item handle.
	 */
	@Override
	public void playPickupAnimation(Entity collector, Entity item, int amount) {
		((EntityLiving) ((CraftEntity) collector).getHandle()).a(((CraftEntity) item).getHandle(), amount);
	}

	@Override
	public boolean isSectionEmpty(org.bukkit.World bukkitWorld, int chunkX, int chunkZ, int sectionY) {
		final WorldServer level = ((CraftWorld) bukkitWorld).getHandle();
		// Section Y is turned into a block Y by shifting left 4, so section 3 gives 48 and section
		// -2 gives -32, before level.f converts it.
		final ChunkSection section = level.d(chunkX, chunkZ).b(level.f(sectionY << 4));

		// A missing section counts as empty.
		return section == null || section.c();
	}

	/**
	 * Unwraps the tag, upgrades it with the converter, then decodes it; a failed decode gives
	 * ItemStack.l, and any exception is rethrown as a RuntimeException.
	 */
	@Override
	public ItemStack createItemFromNbt(CompoundTag2 compound) {
		try {
			final NBTTagCompound parsed = (NBTTagCompound) NbtUtils.unwrapTag(compound);
			final NBTTagCompound converted = itemConverter.upgradeItemStack(parsed);

			return CraftItemStack.asCraftMirror((net.minecraft.world.item.ItemStack)
					NbtUtils.decodeItemStack(CraftRegistry.getMinecraftRegistry(), converted)
							.orElse(net.minecraft.world.item.ItemStack.l));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses rawData as SNBT and builds a compound from it with the base item's registry key and
	 * the value of M(). A null parse or NMS copy returns the base unchanged, a failed decode falls
	 * back to the base's NMS copy, and parse errors become IllegalArgumentException.
	 */
	@Override
	public ItemStack withItemData(ItemStack base, String rawData) {
		try {
			final net.minecraft.world.item.ItemStack nmsBaseItem = CraftItemStack.asNMSCopy(base);
			final NBTTagCompound parsed = MojangsonParser.a(rawData);

			if (parsed == null || nmsBaseItem == null)
				return base;

			final NBTTagCompound converted = itemConverter.buildItemStack(parsed, BuiltInRegistries.g.b(nmsBaseItem.h()).a(), nmsBaseItem.M());
			final NBTTagCompound nmsBaseItemNbt = (NBTTagCompound) NbtUtils.encodeItemStack(CraftRegistry.getMinecraftRegistry(), nmsBaseItem);

			NbtUtils.mergeCompound(nmsBaseItemNbt, converted);

			return CraftItemStack.asCraftMirror((net.minecraft.world.item.ItemStack)
					NbtUtils.decodeItemStack(CraftRegistry.getMinecraftRegistry(), converted)
							.orElse(nmsBaseItem));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A null parse result gives an empty CompoundTag2; a syntax error becomes
	 * InvalidParameterException carrying the parser's message.
	 */
	@Override
	public Tag<?> parseSnbt(String rawData) {
		try {
			final NBTTagCompound parsed = MojangsonParser.a(rawData);

			return parsed != null ? NbtUtils.wrapTag(parsed) : new CompoundTag2();
		} catch (CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public String toSnbt(CompoundTag2 compound) {
		// Returns the NBT's string form, or null when the conversion yields null.
		final NBTBase parsed = NbtUtils.toNbtTag(compound);

		return parsed != null ? parsed.toString() : null;
	}

	@Override
	public float getAttackDamage(Player player) {
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		// f scales both parts below: the attribute damage is multiplied by 0.2 + 0.8 * f * f, so f
		// = 1 keeps it whole and f = 0.5 gives 0.4, turning 5 into 2.
		float f = entity.G(0.5F);
		float f2 = (float) entity.i(GenericAttributes.c);
		final net.minecraft.world.item.ItemStack weaponItem = entity.ed();
		// f3 is only the enchantment bonus, since the unenchanted value f2 is subtracted from the
		// enchanted result.
		float f3 = EnchantmentManager.a(entity.y(), weaponItem, entity, entity.ea().p(), f2) - f2;

		f2 *= 0.2F + f * f * 0.8F;
		f3 *= f;

		// When neither part is positive the method returns 0.
		if (f2 > 0.0F || f3 > 0.0F) {
			// The 1.5 multiplier applies only when f is above 0.9 and every check in flag2 passes;
			// with f = 1, an attribute value of 6 and no bonus, the result is 6 * 1.5 = 9.
			boolean flag = f > 0.9F;

			f2 += entity.ed().h().a(entity, f2, entity.ea().p());
			boolean flag2 = flag && entity.al > 0.0F && !entity.aK() && !entity.eV() && !entity.bm() && !entity.d(MobEffects.o) && !entity.cc();

			if (flag2 && !entity.cm())
				f2 *= 1.5F;

			f2 += f3;

			return f2;
		}

		return 0;
	}

	@Override
	@Nullable
	public Entity getEntityById(org.bukkit.World world, int id) {
		// Returns null when the world holds no entity with that id.
		final net.minecraft.world.entity.Entity nmsEntity = ((CraftWorld) world).getHandle().a(id);

		return nmsEntity != null ? nmsEntity.getBukkitEntity() : null;
	}

	@Override
	public double getItemDamage(ItemStack item) {
		final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		final MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
		final ItemAttributeModifiers modifiers = nmsItem.a(DataComponents.o, ItemAttributeModifiers.a);
		final WorldServer level = server.L().iterator().next();
		// A player with a random UUID is only constructed here and never added to a world; it
		// exists so the enchantment calculation has an entity to use.
		final EntityPlayer player = new EntityPlayer(server, level, new GameProfile(UUID.randomUUID(), "ExamplePlayer"), ClientInformation.a());

		// Starts from 1 and applies each attack damage modifier in list order. Constant a adds d,
		// b adds d times the starting 1, and c adds d times the running total, so +6 with a then
		// 0.5 with c gives 1 + 6 = 7, then 7 + 3.5 = 10.5.
		double dflAttackDamage = 1;
		double newAttackDamage = dflAttackDamage;

		for (ItemAttributeModifiers.c modifier : modifiers.b()) {
			// Modifiers for any other attribute are skipped.
			if (modifier.a().a() != GenericAttributes.c.a())
				continue;

			double d = modifier.b().b();

			switch (modifier.b().c()) {
				case a:
					newAttackDamage += d;
					break;
				case b:
					newAttackDamage += d * dflAttackDamage;
					break;
				case c:
					newAttackDamage += d * newAttackDamage;
			}
		}

		return EnchantmentManager.a(MinecraftServer.getServer().L().iterator().next(), nmsItem, player, player.ea().a(player), (float) newAttackDamage);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void registerCommand(String name, Command command) {
		// The command goes straight into knownCommands with name as its label, replacing
		// any command already stored there. The command map's own register call is not used.
		final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();

		((Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap)).put(name, command);
	}

	@Override
	public void setFlightAllowed(Player player, boolean allow) {
		// Only the packet is sent, with value 1 to allow and 0 to deny; the player's flight state
		// on the server is not changed here.
		sendPacket(player, new PacketPlayOutGameStateChange(
				PacketPlayOutGameStateChange.m,
				allow ? 1F : 0F
		));
	}

	@Override
	public HelpMap wrapHelpMap(HelpMap helpMap, Runnable callback) {
		// The returned map is not installed here; setHelpMap does that.
		final SimpleHelpMap simpleHelpMap = (SimpleHelpMap) helpMap;

		// The callback runs after the parent has built its general topics; a failure in it is
		// printed, so the rest of help setup goes on.
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {
			@Override
			public synchronized void initializeGeneralTopics() {
				super.initializeGeneralTopics();

				try {
					callback.run();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public void setHelpMap(HelpMap helpMap) {
		try {
			// Replaces CraftServer's helpMap field reflectively; a failure is printed and the old
			// map stays.
			ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), helpMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike spawnEntity, the entity is created without loading data and without being added to
	 * the world.
	 */
	@Override
	public Object createNmsEntity(EntityType eType, org.bukkit.World world) {
		final WorldServer level = ((CraftWorld) world).getHandle();
		return NbtUtils.getEntityTypeByKey(eType.getName()).a(level, EntitySpawnReason.f);
	}

	/**
	 * Reads the private "objective" field of the Bukkit objective to reach the server objective.
	 */
	@Override
	public void initObjective(Objective objective) {
		((ScoreboardObjective) ReflectionUtil.getFieldValue(objective.getClass(), "objective", objective))
				.b(BlankFormat.a); // hide scores number: b = setScoreFormat
	}

	/**
	 * The packet is built once and passed on with the position, the world and a radius of 16 for
	 * volume up to 1, otherwise 16 times the volume, so volume 3 reaches 48.
	 */
	@Override
	public void playCustomSound(Location location, String key, float volume, float pitch, long seed) {
		final WorldServer world = ((CraftWorld) location.getWorld()).getHandle();
		final Packet<?> packet = NbtUtils.createSoundPacketByName(location, key, volume, pitch, seed);

		world.q()
				.ag()
				.a(null, location.getX(), location.getY(), location.getZ(), volume > 1 ? 16F * volume : 16D, world.aj(), packet);
	}

	/**
	 * Only this player receives the packet, whatever the volume.
	 */
	@Override
	public void playCustomSound(Player player, Location location, String key, float volume, float pitch, long seed) {
		sendPacket(player, NbtUtils.createSoundPacketByName(location, key, volume, pitch, seed));
	}

	/**
	 * Same radius rule as the custom sound version: volume 2.5 gives 40, volume 0.5 gives 16.
	 */
	@Override
	public void playSound(Location location, Sound sound, float volume, float pitch, long seed) {
		final WorldServer world = ((CraftWorld) location.getWorld()).getHandle();
		final Packet<?> packet = NbtUtils.createSoundPacket(location, sound, volume, pitch, seed);

		world.q()
				.ag()
				.a(null, location.getX(), location.getY(), location.getZ(), volume > 1 ? 16F * volume : 16D, world.aj(), packet);
	}

	/**
	 * Only this player receives the packet.
	 */
	@Override
	public void playSound(Player player, Location location, Sound sound, float volume, float pitch, long seed) {
		sendPacket(player, NbtUtils.createSoundPacket(location, sound, volume, pitch, seed));
	}

	/**
	 * Returns null for a null copy or an item for which f() is true; otherwise the encoded stack
	 * is converted into a CompoundTag2.
	 */
	@Override
	public CompoundTag2 itemToCompound(ItemStack item) {
		final net.minecraft.world.item.ItemStack nmsItemStack = CraftItemStack.asNMSCopy(item);

		if (nmsItemStack == null || nmsItemStack.f())
			return null; // nothing or air

		final NBTBase tag = NbtUtils.encodeItemStackWithPrefix(CraftRegistry.getMinecraftRegistry(), nmsItemStack, new NBTTagCompound());

		return (CompoundTag2) NbtUtils.readTag(tag);
	}

	/**
	 * A decode that yields nothing gives ItemStack.l instead of throwing.
	 */
	@Override
	public ItemStack compoundToItem(CompoundTag2 nbt) {
		final NBTBase nmsCompound = NbtUtils.toNbtTag(nbt);

		return CraftItemStack.asCraftMirror((net.minecraft.world.item.ItemStack)
				NbtUtils.decodeItemStack(CraftRegistry.getMinecraftRegistry(), nmsCompound)
						.orElseGet(() -> net.minecraft.world.item.ItemStack.l));
	}

	/**
	 * priorStripped is a component suffix. It is parsed after the "minecraft:stone" id, and only
	 * the resulting component patch is applied to the base item's copy, so the base item type is
	 * kept.
	 */
	@Override
	public ItemStack applyItemTag(ItemStack base, String priorStripped) {
		final net.minecraft.world.item.ItemStack nmsItemStack = CraftItemStack.asNMSCopy(base);

		if (nmsItemStack.f())
			return base; // nothing or air

		try {
			final DataComponentPatch components = new ArgumentParserItemStack(CraftRegistry.getMinecraftRegistry())
					.a(new StringReader("minecraft:stone" + priorStripped))
					.b();

			nmsItemStack.b(components);

			return CraftItemStack.asCraftMirror(nmsItemStack);
		} catch (Exception e) {
			try {
				final NBTTagCompound nmsParsed = this.itemConverter.parseComponentString(priorStripped);
				final NBTTagCompound nmsConverted = this.itemConverter.buildItemStack(nmsParsed, BuiltInRegistries.g.b(nmsItemStack.h()).toString(), nmsItemStack.M());

				return (ItemStack) NbtUtils.decodeItemStack(CraftRegistry.getMinecraftRegistry(), nmsConverted)
						.map(CraftItemStack::asCraftMirror)
						.get();
			} catch (Exception e2) {
				throw new IllegalStateException(e2);
			}
		}
	}

	/**
	 * Returns null for an empty item or one whose component check e() holds. Otherwise it returns
	 * the text from the second '[' onward, so "id[p][q]" gives "[q]", and null when there is no
	 * second bracket.
	 */
	@Override
	public String getItemTag(ItemStack item) {
		final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

		if (nmsItem.f() || nmsItem.a().e())
			return null;

		final ArgumentPredicateItemStack itemType = new ArgumentPredicateItemStack(Holder.a(nmsItem.h()), nmsItem.d());
		final String str = itemType.a(CraftRegistry.getMinecraftRegistry());
		final int index = str.indexOf('[', str.indexOf('[') + 1);

		return index == -1 ? null : str.substring(index);
	}

	/**
	 * Reads the server attribute instance from the Craft wrapper's "handle" field, then its
	 * modifier map, and returns the map keys as NamespacedKeys.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Set<Object> getModifierTargets(AttributeInstance attribute) {
		final Object nmsInstance = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", attribute);
		final Map<MinecraftKey, ?> modifiers = (Map<MinecraftKey, ?>) ReflectionUtil.getField(attributeModifiersField, nmsInstance);

		return modifiers
				.keySet()
				.stream()
				.map(CraftNamespacedKey::fromMinecraft)
				.collect(Collectors.toSet());
	}

	@Override
	public Object toNbtValue(Tag value) {
		return this.toNbt(value);
	}

	/**
	 * T is inferred as an unchecked type at each call, so a checked throwable passes through
	 * without being declared. The cast is erased, the original object is thrown, and the return
	 * type lets callers write throw sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
