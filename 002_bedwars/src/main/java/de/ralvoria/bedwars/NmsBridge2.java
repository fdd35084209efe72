/*
 * Connects the plugin's version-neutral adapter calls to the server's internal classes: each
 * override unwraps Bukkit objects (CraftPlayer, CraftEntity, CraftWorld, CraftItemStack) to their
 * server handles and works on those directly or builds raw packets sent through
 * getPlayerConnection. Members that the public API does not expose are reached through reflected
 * fields and methods resolved as instance fields, and the constructor refuses to finish when any
 * of them came back null. Two recursive converters, fromNbt and toNbt, translate between server
 * NBT tags and the plugin's NbtValue tree. The block, item, entity, ability and item-meta tag
 * methods all route their data through those two converters. The four playSound overloads share
 * createSoundPacket and differ only in whether the packet is broadcast around a location or sent
 * to one player.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Helper;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import net.md_5.bungee.api.ChatColor;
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
import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunk;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.sounds.SoundCategory;
import net.minecraft.sounds.SoundEffect;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTameableAnimal;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMonsterType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSit;
import net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped;
import net.minecraft.world.entity.ai.navigation.NavigationAbstract;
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
import net.minecraft.world.phys.Vec3D;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.ScoreboardTeam;
import net.minecraft.world.scores.ScoreboardTeamBase;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_19_R2.CraftServer;
import org.bukkit.craftbukkit.v1_19_R2.CraftSound;
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R2.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R2.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_19_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_19_R2.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_19_R2.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.util.Vector;

/**
 * Every reflected member below is resolved when the instance is built, so a lookup that returns
 * null is caught once by the constructor instead of surfacing later as a NullPointerException in
 * some packet method.
 */
public class NmsBridge2 extends NmsAdapterBase {

	/**
	 * Static map read from field "a" with a null receiver; playLevelSound uses it to turn plain
	 * integer ids into game state event objects.
	 */
	private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateEvents = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
	/**
	 * Static watcher key read from EntityHuman field "bO"; disposeObject writes a byte through it.
	 */
	private final DataWatcherObject<Byte> entityFlags = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bO", null);
	/**
	 * Takes a long chunk key, which is why canSpawnAt passes chunkpos.a() rather than the
	 * coordinate pair itself.
	 */
	private final Method chunkHolderGetter = ReflectionUtil.getAccessibleMethod(PlayerChunkMap.class, "b", long.class);
	/**
	 * Invoked by formatMessage with a String argument and a null second String.
	 */
	private final Method serverPropertyGetter = ReflectionUtil.getAccessibleMethod(PropertyManager.class, "a", String.class, String.class);
	/**
	 * Private entry list of the player info packet; sendListPackets reads it and replaces it with
	 * a rebuilt copy.
	 */
	private final Field playerInfoEntries = ReflectionUtil.getAccessibleField(ClientboundPlayerInfoUpdatePacket.class, "b");
	/**
	 * Settable field on the anvil container that createAnvilInventory overwrites with its own
	 * ContainerAccess.
	 */
	private final Field anvilContainerAccess = ReflectionUtil.getAccessibleField(ContainerAnvilAbstract.class, "q");
	/**
	 * Invoked with a DamageSource argument by getEntityName.
	 */
	private final Method hurtSoundMethod = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "c", DamageSource.class);
	/**
	 * No-argument method invoked by getEntityNameTag.
	 */
	private final Method deathSoundMethod = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "c_");

	/**
	 * Field initialisers run after super(version) returns and before the loop below, so by the
	 * time the loop runs every reflected value already exists or is null.
	 */
	public NmsBridge2(int version) throws Exception {
		super(version);

		// test reflection fields
		for(Field field : getClass().getDeclaredFields()) {
			// Only private instance fields are checked, which covers all eight reflected members
			// above and nothing inherited from NmsAdapterBase.
			if(Modifier.isPrivate(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
				// A null value means a reflection lookup failed; the thrown message names the
				// field and its type so the broken lookup can be found.
				if(field.get(this) == null)
					throw new SecurityException("Failed to initialize field "+field.getName()+" ("+field.getType().getName()+")");
			}
		}
	}

	/**
	 * Works on the server entity rather than the Bukkit wrapper so that an arbitrary key can be
	 * written.
	 */
	public void setBooleanTag(Entity bukkitEntity, String key, boolean value) {
		final net.minecraft.world.entity.Entity entity = ((CraftEntity) bukkitEntity).getHandle();
		final NBTTagCompound nbt = new NBTTagCompound();

		// The compound is handed to d before the key is set and to g after it, so the ordering of
		// these three calls matters: setting the key first would leave it exposed to whatever d
		// writes.
		entity.d(nbt);
		// The boolean is stored as the int 1 or 0, not as a byte tag.
		nbt.a(key, value ? 1 : 0);
		entity.g(nbt);
	}

	@Override
	public void teleportEntity(Entity entity, Location loc) {
		// The cast requires a mob-type handle; any other entity throws ClassCastException.
		final EntityInsentient insentient = (EntityInsentient) ((CraftEntity) entity).getHandle();
		final NavigationAbstract navi = insentient.E();

		// A null location is the stop case and goes to navi.n(); any other location goes to E().a
		// with the coordinates and a fixed speed factor of 1.0.
		if(loc == null)
			navi.n();
		else
			insentient.E().a(loc.getX(), loc.getY(), loc.getZ(), 1.0);
	}

	@Override
	public void sendWorldTimePacket(Player player, long time) {
		// The player's own current player time is passed first and the requested time second, with
		// false as the last flag.
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);

		getPlayerConnection(((CraftPlayer) player).getHandle()).a(packet);
	}

	@Override
	public void playLevelSound(Player player, int id, float arg) {
		// Ids missing from the reflected map give null and the method then does nothing, so an
		// unknown id is silently ignored.
		final PacketPlayOutGameStateChange.a e = gameStateEvents.get(id);

		if(e != null)
			getPlayerConnection(((CraftPlayer) player).getHandle()).a(new PacketPlayOutGameStateChange(e, arg));
	}

	@Override
	public void sendTeamTabs(Collection<Player> players, Collection<Player> to, ChatColor color) {
		// The colour packet goes out before the emptiness check, so recipients still get it when
		// players is empty.
		sendTeamColor(to, color);

		if(players.isEmpty())
			return;

		// A fresh Scoreboard is created only to host the team object for packet building; it is
		// never registered with the server.
		final ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), NmsAdapter7.getTeamColorKey(color));
		// The Bungee colour is converted to a Bukkit colour and its format character is then
		// mapped through EnumChatFormat.a.
		team.a(EnumChatFormat.a(Helper.get().getBukkitChatColorFromBungee(color).getChar()));

		// Members are added by colour-stripped display name, so two players whose names differ
		// only in colour codes end up as one entry.
		for(Player p : players)
			team.g().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(p)));

		// One packet is built and reused for every recipient in the loop below.
		final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

		for(Player p : to)
			getPlayerConnection(((CraftPlayer) p).getHandle()).a(packet);
	}

	@Override
	public void updateTeam(Collection<Player> players, Collection<Player> to) {
		// Recipients are reset before the emptiness check, so an empty players list still clears
		// the team on their side.
		resetTeam(to);

		if(players.isEmpty())
			return;

		final ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), NmsAdapter7.getPlayerKey());
		// Sets the name tag visibility rule of this team to the b constant of
		// EnumNameTagVisibility.
		team.a(ScoreboardTeamBase.EnumNameTagVisibility.b);

		for(Player p : players)
			team.g().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(p)));

		final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

		for(Player p : to)
			getPlayerConnection(((CraftPlayer) p).getHandle()).a(packet);
	}

	@Override
	public void setTeamName(Collection<Player> to, String newName) {
		// The packet is decoded from a hand-built byte buffer: the team name string first, then
		// the byte 1.
		final ByteBuf byteBuf = Unpooled.directBuffer();

		try {
			final PacketDataSerializer data = new PacketDataSerializer(byteBuf);

			data.a(newName);
			data.writeByte(1);

			// The packet is constructed from data, so both writes above must happen before this
			// line.
			final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam(data);

			for(Player p : to)
				getPlayerConnection(((CraftPlayer) p).getHandle()).a(packet);
		}finally {
			// Runs in finally so the direct buffer is released even when sending to a recipient
			// throws.
			byteBuf.release();
		}
	}

	@Override
	public void setLevel(Player p, int level) {
		// Reuses the game state route with event id 3 and the level passed as the float argument,
		// for example level 5 becomes 5.0F.
		playLevelSound(p, 3, level);
	}

	@Override
	public void sendListPackets(Player enable, List<Player> to, int gamemode) {
		final EntityPlayer player = ((CraftPlayer) enable).getHandle();

		// Built from the single player in enable using the c action; only that player's entry is
		// rewritten below.
		ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.c, player);

		try {
			// The reflected entry list is read so each entry can be copied with a different game
			// mode.
			final List<ClientboundPlayerInfoUpdatePacket.b> entries = (List<ClientboundPlayerInfoUpdatePacket.b>) playerInfoEntries.get(packet);

			if(!entries.isEmpty()) {
				final List<ClientboundPlayerInfoUpdatePacket.b> entries2 = new ArrayList<>(entries.size());

				for(ClientboundPlayerInfoUpdatePacket.b data : entries) {
					// Each copy keeps every value of the original entry except the game mode,
					// which comes from EnumGamemode.a(gamemode).
					entries2.add(new ClientboundPlayerInfoUpdatePacket.b(
							data.a(),
							data.b(),
							data.c(),
							data.d(),
							EnumGamemode.a(gamemode),
							data.f(),
							data.g()
					));

					// The rebuilt list is written back into the packet through the reflected
					// field.
					playerInfoEntries.set(packet, entries2);
				}
			}
		}catch(Exception e) {    // failed to change the gamemode, use the default one
			// When anything in the copy fails the unmodified packet is still sent by the loop
			// below.
			e.printStackTrace();
		}

		for(Player p : to)
			getPlayerConnection(((CraftPlayer) p).getHandle()).a(packet);
	}

	@Override
	public Inventory createAnvilInventory(AnvilGUI gui, Player p) {
		final EntityPlayer player = ((CraftPlayer) p).getHandle();
		// Cloned because Location is mutable; the ContainerAccess below reads this snapshot rather
		// than the player's live position.
		final Location loc = p.getLocation().clone();
		// The id from nextContainerCounter is shared by the container and the open window packet,
		// which must agree for the client to match them.
		final int containerId = player.nextContainerCounter();
		final PlayerInventory playerInv = player.fE();
		// Anonymous subclass: a(EntityHuman) always returns true and b(EntityHuman) is an empty
		// override.
		final ContainerAnvil container = new ContainerAnvil(containerId, playerInv) {

			@Override
			public boolean a(EntityHuman entityhuman) {
				return true;
			}

			@Override
			public void b(EntityHuman h) {
			}
		};

		try {
			// The access object answers every a(BiFunction) call with an empty Optional and
			// reports the snapshot world and block position.
			anvilContainerAccess.set(container, new ContainerAccess() {

				@Override
				public <T> Optional<T> a(BiFunction<World, BlockPosition, T> biFunction) {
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
		}catch(IllegalArgumentException | IllegalAccessException | SecurityException e) {
			// A failed reflective set is only printed; the anvil still opens with the container's
			// default access.
			e.printStackTrace();
		}

		final Inventory newInv = container.getBukkitView().getTopInventory();
		final ItemStack paper = new ItemStack(Material.PAPER);
		final ItemMeta meta = paper.getItemMeta();

		meta.setDisplayName(gui.getDefaultMessage());
		paper.setItemMeta(meta);
		// Slot 0 holds a paper whose display name is the GUI's default message.
		newInv.setItem(0, paper);

		// Containers.h is the window type sent for this container; the title goes through
		// CraftChatMessage.fromStringOrNull.
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(containerId, Containers.h, CraftChatMessage.fromStringOrNull(gui.getTitle()));

		getPlayerConnection(player).a(packet);
		// Assigned after the open window packet is sent, then passed to player.a, so the
		// server-side container is attached to the player once the client has been told to open
		// it.
		player.bU = container;
		player.a(container);

		return newInv;
	}

	@Override
	public String formatMessage(String message) {
		try {
			// The dedicated server cast throws for any other server type; that exception and any
			// invocation error are printed and the method returns null.
			return (String) serverPropertyGetter.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), message, null);
		}catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void teleportWithoutEvent(Entity bukkitEntity, Location newLoc) {
		final WorldServer newWorld = ((CraftWorld) newLoc.getWorld()).getHandle();

		// Non-player entities and players take different routes, and within each route the world
		// comparison decides between a cross-world call and a same-world move.
		if(!(bukkitEntity instanceof CraftPlayer)) {
			final net.minecraft.world.entity.Entity mcEntity = ((CraftEntity) bukkitEntity).getHandle();

			if(!newLoc.getWorld().equals(bukkitEntity.getWorld())) {
				// Moving to another world goes through teleportTo with the target world handle and
				// a Position.
				mcEntity.teleportTo(newWorld, new Position(newLoc.getX(), newLoc.getY(), newLoc.getZ()));
			}else {
				// Same-world moves set position, yaw and pitch, and l then receives the yaw on its
				// own.
				mcEntity.a(newLoc.getX(), newLoc.getY(), newLoc.getZ(), newLoc.getYaw(), newLoc.getPitch());
				mcEntity.l(newLoc.getYaw());
			}
		}else {
			final EntityPlayer player = ((CraftPlayer) bukkitEntity).getHandle();

			if(bukkitEntity.getWorld().equals(newLoc.getWorld())) {
				// Players in the same world are moved through their connection's teleport.
				getPlayerConnection(player).teleport(newLoc);
			}else {
				((CraftServer) Bukkit.getServer()).getHandle().respawn(player, newWorld, true, newLoc, true);
			}
		}
	}

	@Override
	public void sendPacket(Player p, Object packet) {
		// The packet is cast to the server Packet type; any other object throws
		// ClassCastException.
		getPlayerConnection(((CraftPlayer) p).getHandle()).a((Packet<?>) packet);
	}

	@Override
	public NbtCompound wrapEntity(Entity bukkit) {
		// The entity handle's f fills a new compound and the result is converted; the cast assumes
		// fromNbt returned a compound.
		return (NbtCompound) fromNbt(((CraftEntity) bukkit).getHandle().f(new NBTTagCompound()));
	}

	/**
	 * Recursive converter keyed on the tag's numeric type id; ids not listed, for example 0,
	 * return null, and callers drop null children.
	 */
	private NbtValue<?> fromNbt(NBTBase base) {
		switch(base.b()) {
			case 1:    // byte
				return new ByteNbtValue(((NBTTagByte) base).i());
			case 2:    // short
				return new ShortNbtValue(((NBTTagShort) base).h());
			case 3:    // int
				return new IntNbtValue(((NBTTagInt) base).g());
			case 4:    // long
				return new LongNbtValue(((NBTTagLong) base).f());
			case 5:    // float
				return new FloatNbtValue(((NBTTagFloat) base).k());
			case 6:    // double
				return new DoubleNbtValue(((NBTTagDouble) base).j());
			case 7:    // byte array
				return new ByteArrayNbtValue(((NBTTagByteArray) base).e());
			case 8:    // string
				return new StringNbtValue(base.f_());
			case 9:    // collection
				final NBTTagList nbtColl = ((NBTTagList) base);
				// The list is pre-sized to the tag list size, but any child that converts to null
				// is skipped, so the result can be shorter.
				final NbtList coll = new NbtList(new ArrayList<>(nbtColl.size()));

				for(int i = 0; i < nbtColl.size(); i++) {
					final NbtValue<?> v = fromNbt(nbtColl.k(i));

					if(v != null)
						coll.getValue().add(v);
				}

				return coll;
			case 10:    // compound
				final NBTTagCompound nbtFlags = ((NBTTagCompound) base);
				// Each key becomes an EnchantTag in an ArrayDeque sized by nbtFlags.f(), in the
				// order nbtFlags.e() yields the keys.
				final NbtCompound flags = new NbtCompound(new ArrayDeque<>(nbtFlags.f()));

				for(String key : nbtFlags.e()) {
					final NbtValue<?> v = fromNbt(nbtFlags.c(key));

					if(v != null)
						flags.getValue().add(new EnchantTag(key, v));
				}

				return flags;
			case 11:    // int array
				return new IntArrayNbtValue(((NBTTagIntArray) base).g());
			case 12:    // long array
				return new LongArrayNbtValue(((NBTTagLongArray) base).g());
			default:
				return null;
		}
	}

	/**
	 * Inverse of fromNbt, keyed on the value's kind; kinds not listed fall through to return null,
	 * and lists and compounds skip null children.
	 */
	@Override
	public NBTBase toNbt(NbtValue<?> base) {
		switch(base.getKind()) {
			case BYTE:
				return NBTTagByte.a(((ByteNbtValue) base).getValue());
			case SHORT:
				return NBTTagShort.a(((ShortNbtValue) base).getValue());
			case INTEGER:
				return NBTTagInt.a(((IntNbtValue) base).getValue());
			case LONG:
				return NBTTagLong.a(((LongNbtValue) base).getValue());
			case FLOAT:
				return NBTTagFloat.a(((FloatNbtValue) base).getValue());
			case DOUBLE:
				return NBTTagDouble.a(((DoubleNbtValue) base).getValue());
			case ARRAY_BYTE:
				return new NBTTagByteArray(((ByteArrayNbtValue) base).getValue());
			case STRING:
				return NBTTagString.a(((StringNbtValue) base).getValue());
			case BOOLEAN:
				// BOOLEAN has no NBT type of its own and is stored as byte 1 or 0, so a round trip
				// through fromNbt gives back a ByteNbtValue, not an NbtBoolean.
				return NBTTagByte.a(((NbtBoolean) base).getValue() ? (byte) 1 : 0);
			case COLLECTION:
				final NbtList coll = (NbtList) base;
				final NBTTagList collNbt = new NBTTagList();

				for(NbtValue<?> v : coll.getValue()) {
					final NBTBase b = toNbt(v);

					if(b != null)
						collNbt.add(b);
				}

				return collNbt;
			// COLLECTION_FLAGS is the kind that maps to a compound; each EnchantTag key becomes a
			// compound key.
			case COLLECTION_FLAGS:
				final NbtCompound flags = (NbtCompound) base;
				final NBTTagCompound flagsNbt = new NBTTagCompound();

				for(EnchantTag entry : flags.getValue()) {
					final NBTBase b = toNbt(entry.getNbtValue());

					if(b != null)
						flagsNbt.a(entry.getKey(), b);
				}

				return flagsNbt;
			case ARRAY_INTEGER:
				return new NBTTagIntArray(((IntArrayNbtValue) base).getValue());
			case ARRAY_LONG:
				return new NBTTagLongArray(((LongArrayNbtValue) base).getValue());
		}

		return null;
	}

	@Override
	@Nullable
	public NbtCompound wrapBlock(Location loc) {
		// Builds up to three entries: "type", "hologram" and "state", which setBlockRaw reads back
		// under the same keys.
		final NbtCompound result = new NbtCompound();
		final World mcWorld = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		// block id
		result.addEntry(new EnchantTag("type", new StringNbtValue(getBlockKey(mcWorld.a_(pos).b()).a())));

		// hologram
		final TileEntity hologram = mcWorld.c_(pos);

		if(hologram != null) {
			// The tile entity compound from m is checked for its size before conversion.
			final NBTTagCompound holoNbt = hologram.m();

			if(holoNbt.f() >= 5) {    // more than just the id and position
				// The cast assumes a compound tag converts to a compound value, which matches case
				// 10 of fromNbt.
				final NbtCompound holoCompound = (NbtCompound) fromNbt(holoNbt);

				// remove junk
				holoCompound.remove("id");
				// Position keys are dropped because setBlockRaw writes the target position back in
				// before loading.
				holoCompound.remove("x");
				holoCompound.remove("y");
				holoCompound.remove("z");

				result.getValue().add(new EnchantTag("hologram", holoCompound));
			}
		}

		// block data
		final NbtCompound blockState = new NbtCompound();

		// One string entry per block state property, keyed by the property's f name, with the
		// value formatted by stateToString.
		for(final Map.Entry<IBlockState<?>, Comparable<?>> e : mcWorld.a_(pos).y().entrySet()) {
			final IBlockState<?> state = e.getKey();

			blockState.addEntry(new EnchantTag(state.f(), new StringNbtValue(stateToString(state, e.getValue()))));
		}

		// An empty state compound is left out so blocks without properties produce no "state" key.
		if(blockState.getValue().size() >= 1)
			result.addEntry(new EnchantTag("state", blockState));

		return result.getValue().size() >= 1 ? result : null;
	}

	/**
	 * Generic helper that lets the wildcard property be formatted with its own value type through
	 * an unchecked cast.
	 */
	private static <T extends Comparable<T>> String stateToString(IBlockState<T> state, Comparable<?> value) {
		return state.a((T) value);
	}

	@Override
	public void setBlockRaw(Location loc, Object data) {
		// Expects the same layout wrapBlock produces; a data object that is not an NBTTagCompound
		// throws ClassCastException.
		final NBTTagCompound compound = (NBTTagCompound) data;
		final NBTTagCompound hologram = (NBTTagCompound) compound.c("hologram");
		final NBTTagCompound state = (NBTTagCompound) compound.c("state");
		final NBTTagString type = (NBTTagString) compound.c("type");
		final World mcWorld = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		// set state
		if(type != null) {
			// Starts from the block's n() data for the stored key; when the "state" compound is
			// absent this data is placed unchanged.
			IBlockData newData = getBlockByKey(type.f_()).n();

			if(state != null) {
				final BlockStateList stateList = newData.b().k();

				// go through all state entries
				for(String tagKey : state.e()) {
					final NBTBase stateValue = state.c(tagKey);

					// can only be a string
					if(stateValue.b() != 8)
						continue;

					// Property names the new block does not have are skipped rather than failing
					// the whole placement.
					final IBlockState<?> iblockstate = stateList.a(tagKey);

					if(iblockstate == null)
						continue;

					// Values that fail to parse give an empty Optional and leave the property at
					// its current value.
					final Optional<?> optional = iblockstate.b(stateValue.f_());

					if(optional.isPresent())
						newData = withBlockState(newData, iblockstate, optional.get());
				}
			}

			// The chunk is addressed by block coordinate shifted right by 4, for example x 37 and
			// z -20 give chunk 2 and -2, and the old data is read from it before the change.
			final IBlockData oldData = mcWorld.d(loc.getBlockX() >> 4, loc.getBlockZ() >> 4).a_(pos);

			// The second call, with the old and new data and flag 3, is made only when the first
			// call returns true.
			if(mcWorld.a(pos, newData, 1042)) {
				mcWorld.a(pos, oldData, newData, 3);
			}
		}

		// set hologram
		if(hologram != null) {
			// The hologram is applied only when a tile entity exists at the position after the
			// block was placed; otherwise it is dropped.
			final TileEntity hologramEntity = mcWorld.c_(pos);

			if(hologramEntity != null) {
				// Writes the x, y and z keys that wrapBlock removed back into the passed compound,
				// so the caller's tag is changed.
				hologram.a("x", loc.getBlockX());
				hologram.a("y", loc.getBlockY());
				hologram.a("z", loc.getBlockZ());

				hologramEntity.a(hologram);
			}
		}
	}

	/**
	 * Unchecked casts let setBlockRaw apply a property and value whose generic types are only
	 * known at runtime.
	 */
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(IBlockData data, Object state, Object value) {
		return data.a((IBlockState<T>) state, (V) value);
	}

	/**
	 * Both overloads end at world.k(); this one first unwraps the Bukkit world.
	 */
	private static ChunkProviderServer getChunkProvider(org.bukkit.World world) {
		return getChunkProvider(((CraftWorld) world).getHandle());
	}

	private static ChunkProviderServer getChunkProvider(WorldServer world) {
		return world.k();
	}

	@Override
	public Entity spawnEntity(org.bukkit.World world, EntityType type, Object data) {
		final WorldServer mcWorld = ((CraftWorld) world).getHandle();
		// The entity type is looked up by the Bukkit type's getName in registry h.
		final net.minecraft.world.entity.Entity entity = getEntityTypeByKey(type.getName()).a(mcWorld);

		// The passed data is applied with g before e is called, so the entity already carries it
		// when added to the world.
		entity.g((NBTTagCompound) data);
		mcWorld.e(entity);

		return entity.getBukkitEntity();
	}

	@Override
	public void removeEntity(Entity bukkit) {
		// Only tameable animals are accepted; other handles throw ClassCastException.
		final EntityTameableAnimal entity = (EntityTameableAnimal) ((CraftEntity) bukkit).getHandle();
		// One shared replacement goal whose a() always returns false is installed in place of
		// every sit goal found.
		final PathfinderGoalSit aiSit = new PathfinderGoalSit(entity) {

			@Override
			public boolean a() {
				return false;
			}
		};

		try {
			// The goal set comes from entity.bS.b(), and the loop below edits it directly.
			final Set<PathfinderGoalWrapped> aiGoals = entity.bS.b();
			final Iterator<PathfinderGoalWrapped> it = aiGoals.iterator();
			final List<PathfinderGoalWrapped> toAdd = new ArrayList<>(2);

			while(it.hasNext()) {
				final PathfinderGoalWrapped ai = it.next();

				if(ai.k() instanceof PathfinderGoalSit) {
					it.remove();
					// Each replacement keeps the old wrapper's i() value, so only the inner goal
					// changes.
					toAdd.add(new PathfinderGoalWrapped(ai.i(), aiSit));
				}
			}

			// Replacements are collected and added after iteration because adding to the set while
			// its iterator is in use would throw ConcurrentModificationException.
			aiGoals.addAll(toAdd);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public PlayerProfile getPlayerProfile(Player p) {
		final GameProfile profile = ((CraftPlayer) p).getProfile();

		// Returns null when the profile has no properties at all or none under "textures".
		if(profile.getProperties().isEmpty())
			return null;

		final Collection<Property> props = profile.getProperties().get("textures");

		if(props.isEmpty())
			return null;

		// Only the first "textures" property is used; both value and signature are turned into
		// bytes with the platform default charset.
		final Property theProp = props.iterator().next();

		return new PlayerProfile(theProp.getValue().getBytes(), theProp.getSignature().getBytes());
	}

	@Override
	@Nullable
	public List<Player> getPlayersSeeingChunk(org.bukkit.World bukkitWorld, int x, int y) {
		try {
			final PlayerChunkMap holder = getChunkProvider(bukkitWorld).a;
			final List<Player> players = new ArrayList<>();

			// The chunk map's a is called with false, null players are skipped, and the rest are
			// turned into Bukkit players.
			holder.a(new ChunkCoordIntPair(x, y), false).forEach(p -> {
				if(p == null)
					return;

				players.add((Player) p.getBukkitEntity());
			});

			return players;
		}catch(Exception e) {
			e.printStackTrace();
		}

		// Reached only after an exception, so callers must handle null apart from an empty list.
		return null;
	}

	@Override
	public NbtCompound wrapItem(ItemStack item) {
		final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound compound = new NBTTagCompound();

		// A null result from asNMSCopy is passed through as null; otherwise the item is saved into
		// the empty compound by b and converted.
		return nmsItem != null ? (NbtCompound) fromNbt(nmsItem.b(compound)) : null;
	}

	@Override
	public ItemStack unwrapItem(NbtCompound nbt) {
		// Inverse of wrapItem: the compound is converted back to NBT, loaded by ItemStack.a and
		// wrapped as a Bukkit stack.
		return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a((NBTTagCompound) toNbt(nbt)));
	}

	@Override
	public NbtCompound getPlayerAbilities(Player p) {
		final EntityPlayer player = ((CraftPlayer) p).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		// fF().a receives an empty compound and the code then reads its "abilities" entry, so a
		// missing entry would throw at get.
		player.fF().a(compound);
		return ((NbtCompound) fromNbt(compound)).get("abilities").cast(NbtCompound.class);
	}

	@Override
	public void setHeldItem(Player p, NbtCompound value) {
		final EntityPlayer player = ((CraftPlayer) p).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		// Takes the same shape getPlayerAbilities returns and wraps it under "abilities" before
		// passing the compound to fF().b.
		compound.a("abilities", toNbt(value));
		player.fF().b(compound);

		// player.x() runs after the compound is loaded.
		player.x();
	}

	@Override
	public String getDisplayName(Player p) {
		return ((CraftPlayer) p).getHandle().ex().b().getString();
	}

	@Override
	public void resendChunks(Player player) {
		final WorldServer world = ((CraftPlayer) player).getHandle().y();
		final EntityPlayer entity = ((CraftPlayer) player).getHandle();
		// The position is saved first so it can be restored exactly after the temporary move.
		final Vec3D backup = entity.dd();
		final double x = backup.a(), y = backup.b(), z = backup.c();

		// change players arbitrary pos
		entity.o(x + 1000, y, z + 1000);
		getChunkProvider(world).a.a(entity);    // update HERE
		entity.o(x, y, z);
		getChunkProvider(world).a.a(entity);    // update HERE
	}

	@Override
	public Material getMaterialByLegacyData(Material mat, byte data) {
		final CraftMagicNumbers cmn = ((CraftMagicNumbers) CraftMagicNumbers.INSTANCE);

		// Round trip through the legacy format: the material is converted to legacy, paired with
		// the data byte, then converted back.
		return cmn.fromLegacy(new MaterialData(cmn.toLegacy(mat), data));
	}

	@Override
	public String getBlockTypeKey(BlockData data) {
		// Uses the full key's toString, while wrapBlock stores a() of the same key.
		return getBlockKey(((CraftBlockData) data).getState().b()).toString();
	}

	@Override
	public void disposeObject(Object entity) {
		final EntityHuman human = (EntityHuman) entity;

		// Writes the byte 127 into the watcher entry held in entityFlags; the object must be an
		// EntityHuman.
		human.al().b(entityFlags, (byte) 127);
	}

	@Override
	public Object[] createHologramEquipment(int eid, Map<HologramEquipment.Slot, ItemStack> equipment) {
		final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = new ArrayList<>(equipment.size());

		for(Map.Entry<HologramEquipment.Slot, ItemStack> e : equipment.entrySet()) {
			// Slots are mapped by their getInternalIdV17 id through EnumItemSlot.a.
			final EnumItemSlot slot = EnumItemSlot.a(e.getKey().getInternalIdV17());
			final net.minecraft.world.item.ItemStack item = CraftItemStack.asNMSCopy(e.getValue());

			list.add(new Pair<>(slot, item));
		}

		// All slots go into one equipment packet, returned as a one-element array; an empty map
		// still yields a packet with an empty list.
		return new Object[] {
				new PacketPlayOutEntityEquipment(eid, list)
		};
	}

	@Override
	public void setItemNbtTag(ItemMeta meta, String key, NbtValue<?> value) {
		try {
			// The map comes from the reflected itemMetaTagsField on the meta, and custom tags live
			// in a compound under the key from unhandledTagsField().
			final Map<String, NBTBase> map = getItemNbtMap(meta);
			// computeIfAbsent creates that compound on the first write, so writing to a fresh meta
			// works without setup.
			final NBTTagCompound nbt = (NBTTagCompound) map.computeIfAbsent(unhandledTagsField(), k -> new NBTTagCompound());

			nbt.a(key, toNbt(value));
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public NbtValue<?> getItemNbtTag(ItemMeta meta, String key) {
		try {
			final Map<String, NBTBase> map = getItemNbtMap(meta);
			// Unlike setItemNbtTag this never creates the compound; a missing compound, a missing
			// key or any error gives null.
			final NBTTagCompound nbt = (NBTTagCompound) map.get(unhandledTagsField());

			if(nbt == null)
				return null;

			final NBTBase value = nbt.c(key);

			if(value == null)
				return null;

			return fromNbt(value);
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private Map<String, NBTBase> getItemNbtMap(ItemMeta meta) throws Exception {
		return (Map<String, NBTBase>) NmsReflection.itemMetaTagsField.get(meta);
	}

	@Override
	public void mountEntity(Entity bukkitVehicle, Entity bukkitPassenger, int index) {
		((EntityLiving) ((CraftEntity) bukkitVehicle).getHandle()).a(((CraftEntity) bukkitPassenger).getHandle(), index);
	}

	@Override
	public boolean canInteractBlock(org.bukkit.World bukkitWorld, int x, int y, int z) {
		final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
		// Chunk d(x, y) is fetched and the section chosen by e(z << 4); a null section or a true
		// c() counts as interactable.
		final ChunkSection cps = world.d(x, y).b(world.e(z << 4));
		final boolean interactable = cps == null || cps.c();

		return interactable;
	}

	@Override
	public NbtValue<?> createNbtTag(String nbt) {
		try {
			final NBTTagCompound compound = MojangsonParser.a(nbt);

			// A null parse result becomes an empty compound; malformed text throws
			// InvalidParameterException carrying the parser message.
			return compound != null ? fromNbt(compound) : new NbtCompound();
		}catch(CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public ItemStack setItemTag(ItemStack item, String nbt) {
		try {
			final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
			final NBTTagCompound compound = MojangsonParser.a(nbt);

			// A null parse result returns the original item unchanged.
			if(compound == null)
				return item;

			// When u() is present the parsed compound goes into u().a; otherwise it is set through
			// c.
			if(nmsItem.u() != null)
				nmsItem.u().a(compound);
			else
				nmsItem.c(compound);

			// The result is a mirror of nmsItem, the stack that was edited, not the stack passed
			// in.
			return CraftItemStack.asCraftMirror(nmsItem);
		}catch(CommandSyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public String getItemTag(ItemStack item) {
		final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

		// Returns null when the copy is null or has no u() compound; otherwise the compound's
		// toString text.
		return nmsItem != null && nmsItem.u() != null ? nmsItem.u().toString() : null;
	}

	@Override
	public String getItemName(NbtCompound nbt) {
		// Returns the text form of the converted tag, or null when toNbt returns null for the
		// value's kind.
		final NBTBase base = toNbt(nbt);

		return base != null ? base.toString() : null;
	}

	@Override
	public void pushEntity(Entity p, Vector dir, double speed) {
		// The handle must be a fireball type; its b, c and d fields are overwritten directly.
		final EntityFireball proj = (EntityFireball) ((CraftEntity) p).getHandle();
		final double d0 = dir.getX() * 10;
		final double d1 = dir.getY() * 10;
		final double d2 = dir.getZ() * 10;
		// The direction is normalised, so only speed sets the size: dir (1, 0, 0) and speed 2 give
		// d0 10, d3 10 and b = 10 / 10 * 2 * 0.1 = 0.2.
		final double d3 = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);

		proj.b = d0 / d3 * speed * 0.1;
		proj.c = d1 / d3 * speed * 0.1;
		proj.d = d2 / d3 * speed * 0.1;
	}

	@Override
	public void registerEntityType(String key) {
		MinecraftServer.getServer().d(key);
	}

	private static PlayerConnection getPlayerConnection(EntityPlayer player) {
		// Every packet in this file reaches the client through this connection field.
		return player.b;
	}

	@Nullable
	private static DamageSource findDamageSource(String name) {
		try {
			for(final Field field : DamageSource.class.getFields()) {
				if(!Modifier.isStatic(field.getModifiers()))
					continue;

				final DamageSource source = (DamageSource) field.get(null);

				if(source.v().equals(name))
					return source;
			}

			return null;
		}catch(Exception e) {
			// Reflection errors and cast failures from non-DamageSource fields are rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	private static Block getBlockByKey(String key) {
		// Blocks come from registry f and entity types from registry h, both keyed by
		// MinecraftKey.
		return (Block) BuiltInRegistries.f.a(new MinecraftKey(key));
	}

	private static MinecraftKey getBlockKey(Block b) {
		return BuiltInRegistries.f.b(b);
	}

	private static EntityTypes<?> getEntityTypeByKey(String key) {
		return (EntityTypes<?>) BuiltInRegistries.h.a(new MinecraftKey(key));
	}

	@Override
	public float getAttackDamage(Player player) {
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		// Example: with f2 1.0 and f3 6 the base is 6 * (0.2 + 0.8) = 6; with f2 0.5 it is 6 *
		// (0.2 + 0.25 * 0.8) = 2.4.
		final float f2 = entityPlayer.w(0.5F);    // attack cooldown
		final float f3 = (float) entityPlayer.b(GenericAttributes.f);    // attack damage
		final float f4 = EnchantmentManager.a(entityPlayer.eF(), EnumMonsterType.a);    // enchantment damage

		float f5 = f3 * (0.2F + f2 * f2 * 0.8F);
		float f6 = f4 * f2;    // enchant bonus

		if(f5 > 0.0F || f6 > 0.0F) {
			// The 1.5 multiplier needs f2 above 0.9 and every check on entityPlayer in the
			// condition below, plus bU() false.
			boolean flag2 = f2 > 0.9F;
			boolean flag3 = false;
			float f7 = 1.0F;

			if(flag2 && entityPlayer.K > 0.0F && !entityPlayer.az() && !entityPlayer.y_()
					&& !entityPlayer.aV() && !entityPlayer.a(MobEffects.o) && !entityPlayer.bL())
				flag3 = true;

			// Example: base 6 with the multiplier becomes 9, then f7 is 9 plus the enchant bonus.
			if(flag3 && !entityPlayer.bU())
				f5 *= 1.5F;

			f7 *= f5 + f6;

			return f7;
		}

		// Reached when both the scaled damage and the enchant bonus are zero or negative.
		return 0.0F;
	}

	@Override
	@Nullable
	public Entity getEntityById(org.bukkit.World world, int id) {
		final net.minecraft.world.entity.Entity entity = ((CraftWorld) world).getHandle().a(id);

		return entity != null ? entity.getBukkitEntity() : null;
	}

	@Override
	public boolean canSpawnAt(Player player, org.bukkit.World bukkitWorld, EntityType type, double x, double y, double z) {
		try {
			// The coordinate is truncated to int before the shift, for example x 37.9 becomes 37
			// and chunk 2.
			final int chunkX = (int) x >> 4;
			final int chunkZ = (int) z >> 4;
			final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
			final PlayerChunkMap holder = getChunkProvider(world).a;
			final EntityPlayer playerNMS = ((CraftPlayer) player).getHandle();
			final EntityTypes<?> nmsType = EntityTypes.a(type.getName()).get();
			final Vec3D diff = (new Vec3D(playerNMS.dk(), playerNMS.dm(), playerNMS.dq())).d(new Vec3D(x, y, z));  // getting difference

			// entity tracking range check
			final int k1 = nmsType.o();
			// Example: k1 5 and view distance 10 give min(80, 144), so l1 is 80 blocks.
			final int l1 = Math.min(k1 * 16, (world.spigotConfig.viewDistance - 1) * 16);

			// Only the c and e components of the difference are range checked; the y difference is
			// not.
			if(diff.c >= -l1 && diff.c <= l1 && diff.e >= -l1 && diff.e <= l1) {
				final ChunkCoordIntPair chunkpos = new ChunkCoordIntPair(chunkX, chunkZ);
				final PlayerChunk chunkHolder = (PlayerChunk) chunkHolderGetter.invoke(holder, chunkpos.a());

				// True only when the chunk holder exists and its d() is non-null; any exception or
				// an out-of-range position gives false.
				return chunkHolder != null && chunkHolder.d() != null;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public double getItemDamage(ItemStack itemstack) {
		final net.minecraft.world.item.ItemStack item = CraftItemStack.asNMSCopy(itemstack);
		// Attribute modifiers are read for slot EnumItemSlot.a only.
		final EnumItemSlot slot = EnumItemSlot.a;
		final Collection<AttributeModifier> modus = item.a(slot).get(GenericAttributes.f);
		double d0 = 1.0;

		// With no modifiers d0 stays 1.0, so an item with no enchantments returns 1.0.
		if(!modus.isEmpty()) {
			double d1 = 1.0;

			for(AttributeModifier nbttagcompound : modus) {
				if(nbttagcompound.c() == AttributeModifier.Operation.a)
					d1 += nbttagcompound.d();
			}

			double d5 = d1;

			for(AttributeModifier nbttagcompound1 : modus) {
				if(nbttagcompound1.c() == AttributeModifier.Operation.b)
					d5 += d1 * nbttagcompound1.d();
			}

			for(AttributeModifier nbttagcompound1 : modus) {
				if(nbttagcompound1.c() == AttributeModifier.Operation.c)
					d5 *= 1.0D + nbttagcompound1.d();
			}

			// The result is the sum of three passes over the modifiers. Operation a amounts are
			// added onto 1.0. Operation b adds d1 times its amount. Operation c multiplies by 1 +
			// its amount. Example: a single operation a modifier of 6 gives d1 = 7 and d5
			// = 7 before GenericAttributes.f.a(d5).
			d0 = GenericAttributes.f.a(d5);
		}

		// The enchantment damage for EnumMonsterType.a is added after the attribute value, outside
		// the modifier passes.
		return d0 + EnchantmentManager.a(item, EnumMonsterType.a);
	}

	@Override
	public void registerCommand(String name, Command cmd) {
		final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
		// Writes straight into the command map's knownCommands field, so an existing entry under
		// the same name is replaced.
		final Map<String, Command> map = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);

		map.put(name, cmd);
	}

	@Override
	public void sendGameStateToggle(Player player, boolean value) {
		// Sends event l with 1 for true and 0 for false.
		sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, value ? 1 : 0));
	}

	@Override
	public HelpMap wrapHelpMap(final HelpMap map, Runnable callback) {
		// Throws ClassCastException when the map passed in is not a SimpleHelpMap.
		final SimpleHelpMap originalMap = (SimpleHelpMap) map;

		return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {

			@Override
			public synchronized void initializeGeneralTopics() {
				// The new map initialises its topics first. Errors from the callback are
				// printed so they cannot abort initialisation.
				super.initializeGeneralTopics();

				try {
					callback.run();
				}catch(Throwable t) {
					t.printStackTrace();
				}
			}
		};
	}

	@Override
	public void setHelpMap(HelpMap map) {
		try {
			// Replaces the server's helpMap field through reflection; failures are printed and the
			// old map stays.
			ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap").set(Bukkit.getServer(), map);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object spawnEntityRaw(EntityType type, org.bukkit.World world) {
		// Unlike spawnEntity this neither loads NBT with g nor calls e; the raw handle is
		// returned.
		return getEntityTypeByKey(type.getName()).a(((CraftWorld) world).getHandle());
	}

	@Nullable
	@Override
	public String getEntityName(Entity bukkit) {
		final EntityLiving entity = (EntityLiving) ((CraftEntity) bukkit).getHandle();

		try {
			// Returns the registry key text of the sound from the method in hurtSoundMethod,
			// called with DamageSource.n; null when there is no sound or on error.
			final SoundEffect sound = (SoundEffect) this.hurtSoundMethod.invoke(entity, DamageSource.n);

			if(sound == null)
				return null;

			return BuiltInRegistries.c.b(sound).toString();
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	@Override
	public String getEntityNameTag(Entity bukkit) {
		final EntityLiving entity = (EntityLiving) ((CraftEntity) bukkit).getHandle();

		try {
			// Same lookup with the no-argument method in deathSoundMethod.
			final SoundEffect sound = (SoundEffect) this.deathSoundMethod.invoke(entity);

			if(sound == null)
				return null;

			return BuiltInRegistries.c.b(sound).toString();
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void playSound(Location location, String key, float volume, float pitch, long seed) {
		// fromString returns null for malformed keys, which is turned into a RuntimeException
		// naming the key.
		final NamespacedKey nkey = NamespacedKey.fromString(key);

		if(nkey == null)
			throw new RuntimeException("Invalid sound key format: "+key);

		final WorldServer mcWorld = ((CraftWorld) location.getWorld()).getHandle();
		final Packet<?> packet = createSoundPacket(location, nkey, volume, pitch, seed);

		// Broadcast range is 16 blocks, scaled by volume only above 1: volume 2.5 gives 40, while
		// volume 0.8 still gives 16.
		mcWorld.n().ab().a((EntityHuman) null, location.getX(), location.getY(), location.getZ(), volume > 1F ? 16.0F*volume : 16, mcWorld.ac(), packet);
	}

	@Override
	public void playSound(Player player, Location location, String key, float volume, float pitch, long seed) {
		final NamespacedKey nkey = NamespacedKey.fromString(key);

		if(nkey == null)
			throw new RuntimeException("Invalid sound key format: "+key);

		final Packet<?> packet = createSoundPacket(location, nkey, volume, pitch, seed);

		// Sent to this one player only, with no range check against the location.
		sendPacket(player, packet);
	}

	@Override
	public void playSound(Location location, Sound sound, float volume, float pitch, long seed) {
		final WorldServer mcWorld = ((CraftWorld) location.getWorld()).getHandle();
		final Packet<?> packet = createSoundPacket(location, sound.getKey(), volume, pitch, seed);

		mcWorld.n().ab().a((EntityHuman) null, location.getX(), location.getY(), location.getZ(), volume > 1F ? 16.0F*volume : 16, mcWorld.ac(), packet);
	}

	@Override
	public void playSound(Player player, Location location, Sound sound, float volume, float pitch, long seed) {
		final Packet<?> packet = createSoundPacket(location, sound.getKey(), volume, pitch, seed);

		sendPacket(player, packet);
	}

	private Packet<?> createSoundPacket(Location location, NamespacedKey key, float volume, float pitch, long seed) {
		Holder<SoundEffect> sound;

		// Keys in the minecraft namespace are resolved through CraftSound and the registry; any
		// other namespace gets a direct holder, so custom sound keys still produce a packet.
		if(key.getNamespace().equals("minecraft"))
			sound = BuiltInRegistries.c.d(CraftSound.getSoundEffect(key.getKey()));
		else
			sound = Holder.a(SoundEffect.a(new MinecraftKey(key.getNamespace(), key.getKey())));

		return new PacketPlayOutNamedSoundEffect(sound, SoundCategory.a, location.getX(), location.getY(), location.getZ(), volume, pitch, seed);
	}
}
