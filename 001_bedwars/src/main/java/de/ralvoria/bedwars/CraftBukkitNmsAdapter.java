/*
 * Adapts a plugin's version-neutral calls to the CraftBukkit server internals it imports, by
 * casting Bukkit objects to their Craft types, reaching their server handles and building or
 * sending packets directly. Non-public members are looked up by reflection once, as instance
 * fields, and the constructor rejects the instance if any of them came back null. Tag data crosses
 * the boundary through wrapNbt and unwrapNbt, which convert between the server's NBT classes and
 * the plugin's tag wrappers for the entity, item, block, ability and metadata methods. Packets go
 * out through getConnection, and several methods print reflective failures instead of throwing
 * them.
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
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.CraftSound;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_20_R3.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R3.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftMagicNumbers;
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

public class CraftBukkitNmsAdapter extends ItemVersionAdapter {

	// Fields
	private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateEnums = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
	/**
	 * Data watcher key read from a static field of EntityHuman; enableSkinLayers writes its value
	 * on a given human entity.
	 */
	private final DataWatcherObject<Byte> skinLayersWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bM", null);
	/**
	 * Reflective two-string method of PropertyManager; getServerProperty invokes it with the key
	 * and a null second argument.
	 */
	private final Method getServerPropertyMethod = ReflectionUtil.findDeclaredMethod(PropertyManager.class, "a", String.class, String.class);
	/**
	 * Entry list field of the player info packet, replaced by setGameModeForPlayers after the
	 * packet is built.
	 */
	private final Field playerInfoEntries = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "b");
	/**
	 * Container access field of the abstract anvil container, overwritten by openAnvilGui so the
	 * anvil is not bound to a real block.
	 */
	private final Field anvilContainerAccess = ReflectionUtil.findField(ContainerAnvilAbstract.class, "o");
	/**
	 * Modifier set field of AttributeModifiable, read by getModifierTargets.
	 */
	private final Field attributeModifierMap = ReflectionUtil.findField(AttributeModifiable.class, "d");

	/**
	 * The version is handed to ItemVersionAdapter unchanged. Field initializers run after
	 * super(version) and before this body, so all reflective lookups have finished when the null
	 * check runs.
	 */
	public CraftBukkitNmsAdapter(int version) {
		super(version);

		// fail early if a reflective lookup returned null
		try{
			// Uses the runtime class's own declared fields, so the check covers the reflective
			// fields above when the class is used as is.
			final Field[] fields = getClass().getDeclaredFields();

			for(Field field : fields){
				// only check private non-static fields
				if(Modifier.isPrivate(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())){
					// Any reflective access error here is caught below and rethrown unchanged,
					// together with the SecurityException for a null field.
					final Object val = field.get(this);

					if(val == null)
						throw new SecurityException("Failed to initialize field "+field.getName()+" ("+field.getType().getName()+')');
				}
			}
		}catch(Throwable t){
			// sneakyThrow always throws, so the throw keyword never runs; it only lets the
			// compiler see that the constructor ends here.
			throw sneakyThrow(t);
		}
	}

	@Override
	public void navigateTo(Entity entity, Location location){
		// The entity must be backed by an EntityInsentient, or the cast throws ClassCastException.
		final EntityInsentient handle = (EntityInsentient) ((CraftEntity) entity).getHandle();
		final Navigation navigation = (Navigation) handle.N();

		// A null location calls n() on the navigation object; any other location passes its x, y
		// and z with a factor of 1.0.
		if(location == null)
			navigation.n();
		else
			handle.N().a(location.getX(), location.getY(), location.getZ(), 1.D);
	}

	@Override
	public void sendWorldTimePacket(Player player, long time){
		// Create packet
		final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);

		// Send packet
		getConnection(((CraftPlayer) player).getHandle())
			.b((Packet<?>) packet);
	}

	@Override
	public void sendGameStateChange(Player player, int actionIndex, float value){
		// Looks up the game state action by index in the map read reflectively; an index with no
		// entry sends nothing and raises no error.
		final PacketPlayOutGameStateChange.a action = gameStateEnums.get(actionIndex);

		if(action != null){
			getConnection(((CraftPlayer) player).getHandle())
				.b((Packet<?>) new PacketPlayOutGameStateChange(action, value));
		}
	}

	/**
	 * Each call sends a removal for the team name first, so the create packet that follows
	 * replaces any earlier copy on the clients rather than clashing with it.
	 */
	@Override
	public void sendTeam(Collection<Player> players, ScoreboardTeam2 team){
		// unregister first
		sendTeamRemoval(players, team.getName());

		// Create team
		final ScoreboardTeam sbt = new ScoreboardTeam(new Scoreboard(), team.getName());

		// Adapt team
		if(!team.getPrefix().isEmpty())
			sbt.b(CraftChatMessage.fromStringOrNull(team.getPrefix()));

		// Empty prefix or suffix strings are skipped, so the team keeps its defaults instead of
		// getting an empty component.
		if(!team.getSuffix().isEmpty())
			sbt.c(CraftChatMessage.fromStringOrNull(team.getSuffix()));

		// The color is converted through its format character; a null color leaves the team color
		// unset.
		if(team.getColor() != null)
			sbt.a(EnumChatFormat.a(team.getColor().getChar()));

		// Both enums are mapped by ordinal, so the plugin's visibility and collision enums must
		// declare their constants in the same order as the server enums, or the wrong rule is sent
		// or the index runs out of range.
		sbt.a(ScoreboardTeamBase.EnumNameTagVisibility.values()[team.getNameTagVisibility().ordinal()]);
		sbt.a(ScoreboardTeamBase.EnumTeamPush.values()[team.getCollisionRule().ordinal()]);
		// Every entry name is added to the team's player set so the clients receive the membership
		// in the same packet.
		sbt.g().addAll(team.getEntries());

		// Send packet
		final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(sbt, true);

		// One packet instance is built and sent to every listed player.
		for(Player player : players)
			getConnection(((CraftPlayer) player).getHandle()).b((Packet<?>) packet);
	}

	@Override
	public void sendTeamRemoval(Collection<Player> players, String name){
		// Prepare constructor args
		final ByteBuf byteBuffer = Unpooled.directBuffer();

		// The removal packet is decoded from a hand-written buffer: the team name and then the
		// value 1 are written with the serializer before the packet is constructed from it.
		try{
			final PacketDataSerializer packetSerializer = new PacketDataSerializer(byteBuffer);
			packetSerializer.a(name);
			packetSerializer.k(1);

			// Send packet
			final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam(packetSerializer);

			for(Player player : players){
				getConnection(((CraftPlayer) player).getHandle())
					.b((Packet<?>) packet);
			}
		}finally {
			// Released in finally, so the direct buffer is freed even when sending throws.
			byteBuffer.release();
		}
	}

	@Override
	public void setGameModeValue(Player player, int gameMode){
		// Goes through sendGameStateChange with action index 3 and the game mode number as the
		// float value; an index missing from the map makes this a no-op.
		sendGameStateChange(player, 3, gameMode);
	}

	@Override
	public void setGameModeForPlayers(Player player, List<Player> players, int gameMode){
		final EntityPlayer self = ((CraftPlayer) player).getHandle();
		// The packet is built for the given player only, so it normally carries one entry, the
		// player's own.
		final ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.c, self);

		// patch packet to have the correct gamemode
		try{
			// Entries are rebuilt rather than edited: each copy keeps every field of the original
			// except the game mode, which becomes EnumGamemode.a(gameMode).
			final List<ClientboundPlayerInfoUpdatePacket.b> entries = (List<ClientboundPlayerInfoUpdatePacket.b>) playerInfoEntries.get(packet);

			if(!entries.isEmpty()){
				final List<ClientboundPlayerInfoUpdatePacket.b> newEntries = new ArrayList<>(entries.size());

				for(ClientboundPlayerInfoUpdatePacket.b entry : entries){
					newEntries.add(new ClientboundPlayerInfoUpdatePacket.b(entry.a(),
							entry.b(),
							entry.c(),
							entry.d(),
							EnumGamemode.a(gameMode),
							entry.f(),
							entry.g()));
					playerInfoEntries.set(packet, newEntries);
				}
			}
		}catch(Exception e){
			// If patching fails the stack trace is printed and the unpatched packet is still
			// broadcast.
			e.printStackTrace();
		}

		// broadcast
		for(Player iplayer : players)
			getConnection(((CraftPlayer) iplayer).getHandle()).b((Packet<?>) packet);
	}

	@Override
	public Inventory openAnvilGui(AnvilGUI gui, Player player){
		final EntityPlayer handle = ((CraftPlayer) player).getHandle();

		// Constructor args
		final Location loc = player.getLocation().clone();
		// The same id goes into the container and the open-window packet; the client ties later
		// slot traffic to this id, so they must match.
		final int id = handle.nextContainerCounter();
		final PlayerInventory playerInv = handle.fS();

		// Create anvil
		final ContainerAnvil anvil = new ContainerAnvil(id, playerInv){
			@Override
			public boolean a(EntityHuman human){ return true; }

			@Override
			public void b(EntityHuman human){}
		};

		try{
			// The location was cloned above, so the world and block position this access reports
			// stay fixed to where the player stood when the GUI opened.
			anvilContainerAccess.set(anvil, new ContainerAccess(){
				@Override
				public <T> Optional<T> a(BiFunction<World, BlockPosition, T> arg0){ return Optional.empty(); }

				@Override
				public World getWorld(){ return ((CraftWorld) loc.getWorld()).getHandle(); }

				@Override
				public BlockPosition getPosition(){ return new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()); }
			});
		}catch(IllegalArgumentException|IllegalAccessException|SecurityException e){
			// A failed reflective write is printed and the anvil still opens with its default
			// container access.
			e.printStackTrace();
		}

		// Set title
		anvil.setTitle(IChatBaseComponent.i());

		// Get inventory
		final Inventory inventory = anvil.getBukkitView().getTopInventory();

		// Set input item
		inventory.setItem(0, createAnvilInputItem(gui));

		// Send packet
		final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(id, Containers.i, CraftChatMessage.fromStringOrNull(gui.getTitle()));
		// The window packet carries the GUI title; the container's own title above is set to the
		// component from IChatBaseComponent.i().
		getConnection(handle).b((Packet<?>) packet);

		// Set anvil as activeContainer
		handle.bS = anvil;
		// The anvil is assigned to bS and then passed to a(...) only after the open packet has
		// been sent.
		handle.a(anvil);

		// Return inventory
		return inventory;
	}

	@Override
	public String getServerProperty(String key){
		try{
			// Any failure, including a non-dedicated server failing the cast, is printed and turns
			// into a null result.
			return (String) getServerPropertyMethod.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), key, null);
		}catch(Exception e){
			e.printStackTrace();

			return null;
		}
	}

	@Override
	public void teleportWithoutEvent(Entity entity, Location dest){
		final WorldServer world = ((CraftWorld) dest.getWorld()).getHandle();

		// Players and other entities take different paths, and each splits again on whether the
		// destination is in the entity's current world.
		if(!(entity instanceof CraftPlayer)){
			final net.minecraft.world.entity.Entity handle = (net.minecraft.world.entity.Entity) ((CraftEntity) entity).getHandle();

			if(!dest.getWorld().equals(entity.getWorld()))
				handle.teleportTo(world, new Vec3D(dest.getX(), dest.getY(), dest.getZ()));
			else{
				// Within the same world the position and rotation are set in place, and n(...) is
				// then given the destination yaw as well.
				handle.a(dest.getX(), dest.getY(), dest.getZ(), dest.getYaw(), dest.getPitch());
				handle.n(dest.getYaw());
			}
		}else{
			final EntityPlayer player = (EntityPlayer) ((CraftPlayer) entity).getHandle();

			// A player in the same world is moved through their connection; across worlds the
			// server's player list respawns them in the target world at the destination, with the
			// respawn reason PLUGIN.
			if(entity.getWorld().equals(dest.getWorld()))
				getConnection(player).teleport(dest);
			else
				((CraftServer) Bukkit.getServer()).getHandle().respawn(player, world, true, dest, true, PlayerRespawnEvent.RespawnReason.PLUGIN);
		}
	}

	@Override
	public void sendPacket(Player player, Object packet){
		// The packet must be a server Packet instance; any other object fails the cast.
		getConnection(((CraftPlayer) player).getHandle()).b((Packet<?>) packet);
	}

	@Override
	public CompoundTag2 getEntityNbt(Entity entity){
		// The entity writes its data into a fresh compound through f(...), and the result is
		// wrapped as a compound tag.
		return (CompoundTag2) wrapNbt(((CraftEntity) entity).getHandle().f(new NBTTagCompound()));
	}

	/**
	 * Maps the NBT type id from b() to the matching wrapper, with the cast on each branch naming
	 * the server class. Ids 1 to 12 are handled; any other id returns null, and the list and
	 * compound branches drop null children instead of adding them.
	 */
	private Tag<?> wrapNbt(NBTBase tag){
		switch(tag.b()){
		case 1:
			return new ByteTag2(((NBTTagByte) tag).i()); // NBTTagByte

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
			// Type 8 is read through t_() without a cast and wrapped as an ItemIdTag, the wrapper
			// unwrapNbt turns back into a string tag.
			return new ItemIdTag(tag.t_());

		case 9:{
			final NBTTagList cast = (NBTTagList) tag;
			final ListTag list = new ListTag(new ArrayList<>(cast.size()));

			for(int i=0; i<cast.size(); i++){
				final NBTBase base = cast.k(i);
				// Recurses into each element, so nested lists and compounds are converted all the
				// way down.
				final Tag<?> val = wrapNbt(base);

				if(val != null)
					list.getValue().add(val);
			}

			return list;
		}

		case 10:{
			final NBTTagCompound cast = (NBTTagCompound) tag;
			final CompoundTag2 compound = new CompoundTag2(new ArrayList<>(cast.f()));

			// Keys are walked in the order e() yields them, and each value is converted
			// recursively before it is added.
			for(String key : cast.e()){
				final NBTBase base = cast.c(key);
				final Tag<?> val = wrapNbt(base);

				if(val != null)
					compound.getValue().add(new CompoundEntry(key, val));
			}

			return compound;
		}

		case 11:
			return new IntArrayTag2(((NBTTagIntArray) tag).g());

		case 12:
			return new LongArrayTagValue(((NBTTagLongArray) tag).g());
		}

		return null;
	}

	/**
	 * Converts a plugin tag back into a server NBT value, recursing through lists and compounds.
	 * BOOLEAN has no NBT type of its own and becomes a byte of 1 or 0, so a boolean round trip
	 * through unwrapNbt and wrapNbt comes back as a ByteTag2; an unhandled type returns null and
	 * is skipped by its parent list or compound.
	 */
	public NBTBase unwrapNbt(Tag<?> tag){
		switch(tag.getType()){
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
			return NBTTagByte.a((byte) (((BooleanTag) tag).getValue() ? 1 : 0));

		case COLLECTION:{
			final ListTag cast = (ListTag) tag;
			final NBTTagList list = new NBTTagList();

			for(Tag<?> val : cast.getValue()){
				final NBTBase base = unwrapNbt(val);

				if(base != null)
					list.add(base);
			}

			return list;
		}

		case COLLECTION_FLAGS:{
			final CompoundTag2 cast = (CompoundTag2) tag;
			final NBTTagCompound compound = new NBTTagCompound();

			for(CompoundEntry entry : cast.getValue()){
				final NBTBase base = unwrapNbt(entry.getValue());

				if(base != null)
					compound.a(entry.getKey(), base);
			}

			return compound;
		}

		case ARRAY_INTEGER:
			return new NBTTagIntArray(((IntArrayTag2) tag).getValue());

		case ARRAY_LONG:
			return new NBTTagLongArray(((LongArrayTagValue) tag).getValue());
		}

		return null;
	}

	@Override
	@Nullable
	public CompoundTag2 getBlockNbt(Location loc){
		// The result always holds "type"; "hologram" and "state" are added only when the block
		// provides them.
		final CompoundTag2 base = new CompoundTag2();

		final World world = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		// Type
		base.addEntry(new CompoundEntry("type", new ItemIdTag(getBlockKey(world.a_(pos).b()).a())));

		// Hologram
		final TileEntity tile = world.c_(pos);

		if(tile != null){
			final NBTTagCompound compound = tile.o();

			// The tile entity data is kept only when its compound reports a count of at least 5
			// through f().
			if(compound.f() >= 5){
				final CompoundTag2 data = (CompoundTag2) wrapNbt(compound);
				// Position keys are stripped so the data is not tied to this block.
				// setBlockNbt writes the target coordinates back before loading it.
				data.removeEntry("id");
				data.removeEntry("x");
				data.removeEntry("y");
				data.removeEntry("z");

				base.getValue().add(new CompoundEntry("hologram", data));
			}
		}

		// Block state
		final CompoundTag2 state = new CompoundTag2();

		// Every property value is stored as its string name. setBlockNbt only accepts string
		// tags when it reads them back.
		for(Map.Entry<IBlockState<?>, Comparable<?>> entry : world.a_(pos).C().entrySet())
			state.addEntry(new CompoundEntry(entry.getKey().f(), new ItemIdTag(stateValueName(entry.getKey(), entry.getValue()))));

		if(state.getValue().size() >= 1)
			base.addEntry(new CompoundEntry("state", state));

		return base.getValue().size() >= 1 ? base : null;
	}

	/**
	 * Captures the property's value type as T so the unchecked cast lets a(T) be called on a
	 * wildcard property.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T extends Comparable<T>> String stateValueName(IBlockState<T> state, Comparable<?> comparable){
		return state.a((T) comparable);
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean setBlockNbt(Location loc, Object _base, Function<String, Collection<String>> altType){
		// The caller must pass an NBTTagCompound; each of the three keys is optional in it, but
		// "type" is required for anything to happen.
		final NBTTagCompound base = (NBTTagCompound) _base;
		final NBTTagCompound hologram = (NBTTagCompound) base.c("hologram");
		final NBTTagCompound state = (NBTTagCompound) base.c("state");
		final NBTTagString type = (NBTTagString) base.c("type");

		final World world = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		// Get type
		if(type == null)
			return false;

		// A missing "type" has already returned false with the world untouched.
		final MinecraftKey key = new MinecraftKey(type.t_());
		Optional<Block> block;

		// Fallback keys from altType are tried in the order given and the first one found in the
		// registry wins; if none is found the method returns false and nothing is placed.
		if(!(block = BuiltInRegistries.e.b(key)).isPresent()){
			for(String altKey : altType.apply(key.a())){
				if((block = BuiltInRegistries.e.b(new MinecraftKey(altKey))).isPresent())
					break;
			}
		}

		if(!block.isPresent())
			return false;

		// Set state
		IBlockData data = block.get().o();

		if(state != null){
			final BlockStateList stateDefinition = block.get().n();

			for(String name : state.e()){
				final NBTBase tag = state.c(name);

				if(tag.b() != 8) // only accept string tags
					continue;

				// Names the block does not define are skipped, and so are values s.b(...) cannot
				// parse, so stale or foreign state entries never abort placement.
				final IBlockState<?> s = stateDefinition.a(name);

				if(s == null)
					continue;

				final Optional value = s.b(tag.t_());

				if(value.isPresent())
					data = withBlockState(data, s, value.get());
			}
		}

		// The current state is read from the chunk holding the position, whose coordinates are the
		// block coordinates shifted right by 4; block x 37 lies in chunk x 2, and block x -1 in
		// chunk x -1.
		final IBlockData oldState = world.d(loc.getBlockX() >> 4, loc.getBlockZ() >> 4).a_(pos); // current state

		// The second call, with the old and new state, runs only when placing the new state
		// reported success.
		if(world.a(pos, data, 1042))
			world.a(pos, oldState, data, 3);

		// Set hologram
		if(hologram != null){
			final TileEntity tile = world.c_(pos);

			if(tile != null){
				hologram.a("x", loc.getBlockX());
				hologram.a("y", loc.getBlockY());
				hologram.a("z", loc.getBlockZ());
				tile.a(hologram);
			}
		}

		// Returns true once a block type was resolved, whether or not the placement call above
		// reported success.
		return true;
	}

	/**
	 * Unchecked casts reconcile the raw property and value types coming from NBT parsing so a(...)
	 * can be called.
	 */
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(IBlockData data, Object state, Object value){
		return data.a((IBlockState<T>) state, (V) value);
	}

	@Override
	public Entity spawnEntity(org.bukkit.World world, EntityType type, Object _tag){
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		// The entity type is looked up by the Bukkit type name as a resource key and created in
		// the world.
		final net.minecraft.world.entity.Entity entity = getEntityType(type.getName()).a(nmsWorld);
		final NBTTagCompound data = (NBTTagCompound) _tag;

		// The NBT is applied before the entity is added to the world, so it enters the world with
		// the loaded data.
		entity.g(data);
		nmsWorld.e(entity);

		return (Entity) entity.getBukkitEntity();
	}

	@Override
	public void disableSitting(Entity _entity){
		final EntityTameableAnimal entity = (EntityTameableAnimal) ((CraftEntity) _entity).getHandle();

		// Override PathfinderGoalSit
		final PathfinderGoalSit newGoal = new PathfinderGoalSit(entity){
			@Override
			public boolean a(){
				return false;
			}
		};

		// Remove old AI and add new AI
		try{
			// Wrappers are collected in a side list and added after the loop; adding to the set
			// while iterating it would throw ConcurrentModificationException.
			final Set<PathfinderGoalWrapped> toAdd = entity.bO.b();
			final Iterator<PathfinderGoalWrapped> it = toAdd.iterator();
			final List<PathfinderGoalWrapped> added = new ArrayList<>(2);

			while(it.hasNext()){
				final PathfinderGoalWrapped wrapped = it.next();

				if(wrapped.k() instanceof PathfinderGoalSit){
					it.remove();
					// Each new wrapper reuses the priority value i() from the wrapper it replaces,
					// so the goal keeps its slot in the goal order.
					added.add(new PathfinderGoalWrapped(wrapped.i() , newGoal));
				}
			}

			toAdd.addAll(added);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public PlayerSkin getPlayerSkin(Player player){
		final GameProfile profile = ((CraftPlayer) player).getProfile();

		// Returns null when the profile has no properties or no "textures" property; otherwise the
		// first texture value and signature are used.
		if(profile.getProperties().isEmpty())
			return null;

		final Collection<Property> collection = profile.getProperties().get("textures");

		if(collection.isEmpty())
			return null;

		final Property t = collection.iterator().next();

		return new PlayerSkin(t.value(), t.signature());
	}

	@Override
	@Nullable
	public Collection<Player> getPlayersSeeingChunk(org.bukkit.World bworld, int x, int z){
		final WorldServer world = ((CraftWorld) bworld).getHandle();
		final PlayerChunkMap access = world.l().a;

		// Returns null, never an empty collection, when there is no chunk map or no player is
		// listed for the chunk.
		if(access == null)
			return null;

		// The chunk coordinates are chunk indices, not block coordinates, and the false argument
		// is passed through to the chunk map.
		final List<EntityPlayer> list = access.a(new ChunkCoordIntPair(x, z), false);

		if(list.isEmpty())
			return null;

		return list.stream()
			.filter(Objects::nonNull)
			.map(player -> player.getBukkitEntity())
			.collect(Collectors.toCollection(() -> new ArrayList<>(list.size())));
	}

	@Override
	public CompoundTag2 getItemNbt(ItemStack item){
		final net.minecraft.world.item.ItemStack nms = CraftItemStack.asNMSCopy(item);
		final NBTTagCompound out = new NBTTagCompound();

		// Null is returned when the Bukkit item yields no server copy.
		return nms != null ? (CompoundTag2) wrapNbt(nms.b(out)) : null;
	}

	@Override
	public ItemStack createItemFromNbt(CompoundTag2 _holder){
		// The holder must unwrap to a compound, or the cast throws.
		return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a((NBTTagCompound) unwrapNbt(_holder)));
	}

	@Override
	public CompoundTag2 getPlayerAbilities(Player player){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound wrapper = new NBTTagCompound();
		// The abilities are written under "abilities", and only that sub-compound is returned.
		// setPlayerAbilities expects the same shape.
		nmsPlayer.fT().a(wrapper);

		// The abilities written by a(...) are wrapped and the compound under "abilities" is taken
		// out of the wrapper.
		return (CompoundTag2) ((CompoundTag2) wrapNbt(wrapper)).getEntry("abilities").getValue();
	}

	@Override
	public void setPlayerAbilities(Player player, CompoundTag2 _holder){
		final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		final NBTTagCompound wrapper = new NBTTagCompound();
		// Wrapping the holder under "abilities" mirrors the shape getPlayerAbilities returns, so
		// its result can be passed straight back.
		wrapper.a("abilities", unwrapNbt(_holder));
		nmsPlayer.fT().b(wrapper);
		nmsPlayer.y(); // update
	}

	@Override
	public String getDeathMessage(Player player){
		// Returns the plain string of the message built from the player's combat data.
		return ((CraftPlayer) player).getHandle().eK().a().getString();
	}

	@Override
	@SuppressWarnings("deprecation")
	public Material getMaterialByData(Material item, byte data){
		final CraftMagicNumbers craftMagicNumbers = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;

		// The material is converted to its legacy form, combined with the data byte and converted
		// back.
		return craftMagicNumbers.fromLegacy(new MaterialData(craftMagicNumbers.toLegacy(item), data));
	}

	@Override
	public String getBlockDataName(BlockData data){
		// Resolves the registry key of the block behind the data's state and returns it as a
		// string.
		return getBlockKey(((CraftBlockData) data).getState().b()).toString();
	}

	@Override
	public void enableSkinLayers(Object _entity){
		final EntityHuman entity = (EntityHuman) _entity;

		((net.minecraft.network.syncher.DataWatcher) entity.an()).b(this.skinLayersWatcher, (byte) 127);
	}

	@Override
	public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> content){
		// All slots are put into one equipment packet, in the map's iteration order, and the array
		// always has that single packet.
		final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipment = new ArrayList<>(content.size());

		for(Map.Entry<HologramEquipment.Slot, ItemStack> entry : content.entrySet()){
			// The server slot is chosen from each slot's internal id through EnumItemSlot.a(...);
			// the item is converted to a server copy.
			equipment.add(new Pair<>(EnumItemSlot.a(entry.getKey().getInternalIdV17()),
					CraftItemStack.asNMSCopy(entry.getValue())));
		}

		return new Object[]{ new PacketPlayOutEntityEquipment(entityId, equipment) };
	}

	@Override
	public void setMetaData(ItemMeta _meta, String key, @Nullable Tag<?> tag){
		// All keys of this plugin are kept inside one compound stored in the raw container under
		// the plugin's name.
		try{
			final CraftPersistentDataContainer meta = (CraftPersistentDataContainer) _meta.getPersistentDataContainer();
			final Map<String, NBTBase> raw = meta.getRaw();

			// A null tag deletes the key; when no plugin compound exists yet there is nothing to
			// delete and the call returns.
			if(tag == null){
				final NBTTagCompound pluginTag = (NBTTagCompound) raw.get(getPluginName());

				if(pluginTag == null)
					return;

				pluginTag.r(key); // remove

				// remove plugin's tag if empty
				if(pluginTag.g())
					raw.remove(getPluginName());
			}else{
				// The plugin compound is created on the first write, and an existing value for the
				// key is replaced.
				final NBTTagCompound pluginTag = (NBTTagCompound) raw.computeIfAbsent(getPluginName(), name -> new NBTTagCompound()); // create tag
				pluginTag.a(key, unwrapNbt(tag));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Tag<?> getMetaData(ItemMeta _meta, String key){
		try{
			final CraftPersistentDataContainer meta = (CraftPersistentDataContainer) _meta.getPersistentDataContainer();
			final Map<String, NBTBase> raw = meta.getRaw();
			// Returns null when the plugin has no compound in the container or the key is absent,
			// and also after a printed failure.
			final NBTTagCompound pluginTag = (NBTTagCompound) raw.get(getPluginName());

			if(pluginTag == null)
				return null;

			final NBTBase val = pluginTag.c(key);

			return val == null ? null : wrapNbt(val);
		}catch(Exception e){
			e.printStackTrace();

			return null;
		}
	}

	@Override
	public void playPickupAnimation(Entity collector, Entity collected, int amount){
		final EntityLiving collectorHandle = (EntityLiving) ((CraftEntity) collector).getHandle();
		final net.minecraft.world.entity.Entity collectedHandle = ((CraftEntity) collected).getHandle();

		// Passes the collected entity and the amount to the collector's a(...).
		collectorHandle.a(collectedHandle, amount);
	}

	@Override
	public boolean isSectionEmpty(org.bukkit.World bworld, int chunkX, int chunkZ, int sectionY){
		final WorldServer world = ((CraftWorld) bworld).getHandle();
		// The section index is turned into a block Y by shifting left by 4 before e(...) is
		// applied: section 3 becomes Y 48, section -2 becomes Y -32.
		final ChunkSection section = world.d(chunkX, chunkZ).b(world.e(sectionY << 4));

		// A missing section counts as empty.
		return section == null || section.c();
	}

	@Override
	public Tag<?> parseSnbt(String data){
		try{
			// A null parse result becomes an empty compound; a syntax error is rethrown as
			// InvalidParameterException with the parser's message.
			final NBTTagCompound tag = MojangsonParser.a(data);

			return tag == null ? new CompoundTag2() : wrapNbt(tag);
		}catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public ItemStack withItemData(ItemStack bukkitStack, String data){
		try{
			// Works on a server copy of the stack, so the passed stack stays unchanged and a new
			// mirror is returned.
			final net.minecraft.world.item.ItemStack itemStack = CraftItemStack.asNMSCopy(bukkitStack);
			final NBTTagCompound tag = MojangsonParser.a(data);

			// The input stack itself is returned when parsing gives null or no server copy exists.
			if(tag == null || itemStack == null)
				return bukkitStack;

			// When the copy already has tag data, the parsed tag goes to a(...) on it; otherwise
			// it is set with c(...).
			if(itemStack.v() != null)
				itemStack.v().a(tag);
			else
				itemStack.c(tag);

			return CraftItemStack.asCraftMirror(itemStack);
		}catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public String getItemData(ItemStack bukkitStack){
		final net.minecraft.world.item.ItemStack itemStack = CraftItemStack.asNMSCopy(bukkitStack);

		// Returns the text form of the item's tag data, or null when the item has no server copy
		// or no tag data.
		return itemStack == null || itemStack.v() == null ? null : itemStack.v().toString();
	}

	@Override
	public String toSnbt(CompoundTag2 holder){
		final NBTBase val = unwrapNbt(holder);

		// Returns null when the holder's type cannot be unwrapped.
		return val == null ? null : val.toString();
	}

	@Override
	public void setFireballDirection(Entity fireball, Vector direction, double explosionPower){
		final EntityFireball entity = (EntityFireball) ((CraftEntity) fireball).getHandle();

		// After the direction is set, its b, c and d fields are each multiplied by explosionPower
		// and passed to o(...): b of 0.1 with a power of 2 gives 0.2. T is then set to true.
		entity.setDirection(direction.getX(), direction.getY(), direction.getZ());
		entity.o(entity.b * explosionPower,
				entity.c * explosionPower,
				entity.d * explosionPower);
		entity.T = true;
	}

	private static PlayerConnection getConnection(EntityPlayer handle){
		return handle.c;
	}

	private static MinecraftKey getBlockKey(Block block){
		return BuiltInRegistries.e.b(block);
	}

	private static EntityTypes<?> getEntityType(String name){
		// Looks up the entity type by name as a resource key; the raw cast returns the result as
		// EntityTypes<?>.
		return (EntityTypes) BuiltInRegistries.g.a(new MinecraftKey(name));
	}

	@Override
	public float getAttackDamage(Player bukkitPlayer){
		final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
		// The strength factor s scales attribute damage by 0.2 + 0.8 s²: s of 1 gives the full
		// value, s of 0.5 gives 0.4 of it. The enchantment bonus scales by s alone.
		float strength = player.B(0.5F);
		float attributeDamage = (float) player.b(GenericAttributes.c_3);
		float enchantDamage = EnchantmentManager.a(player.eT(), EnumMonsterType.a);
		float damage = attributeDamage * (0.2F + strength * strength * 0.8F);
		float enchantBonus = enchantDamage * strength;

		// When neither part is positive the result is 0. Otherwise a critical hit needs s above
		// 0.9 plus the listed player checks, multiplies only the attribute part by 1.5, and the
		// enchantment bonus is added after: attribute 7, s of 1, a critical and bonus 1.25 give
		// 10.5 + 1.25 = 11.75.
		if(damage > 0.0F || enchantBonus > 0.0F){
			boolean charged = strength > 0.9F;
			boolean critical = charged && player.aa > 0.0F && !player.aC() && !player.e_() && !player.aZ() && !player.a(MobEffects.o_2) && !player.bO();

			if(critical && !player.bY())
				damage *= 1.5F;

			damage += enchantBonus;

			return damage;
		}

		return 0.0F;
	}

	@Override
	@Nullable
	public Entity getEntityById(org.bukkit.World world, int id){
		// Returns null when no entity with this id exists in the world.
		final net.minecraft.world.entity.Entity entity = ((CraftWorld) world).getHandle().a(id);

		return entity == null ? null : (Entity) entity.getBukkitEntity();
	}

	@Override
	public double getItemDamage(ItemStack item){
		net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
		// Reads the damage modifiers of the item for slot EnumItemSlot.a; with no modifiers the
		// damage stays 1.0 and only the enchantment bonus is added.
		Collection<AttributeModifier> modifiers = nmsStack.a(EnumItemSlot.a).get(GenericAttributes.c_3);
		double damage = 1.0;

		if(!modifiers.isEmpty()){
			// Modifiers are applied in three passes by operation: a adds to the base, b adds base
			// times amount, and c multiplies the total by one plus amount. With a of +5, b of +0.5
			// and c of +0.2 the base is 6, the total 6 + 3 = 9, then 9 × 1.2 = 10.8.
			double base = 1.0;

			for(AttributeModifier mod : modifiers){
				if(mod.b() == AttributeModifier.Operation.a)
					base += mod.c();
			}

			double total = base;

			for(AttributeModifier mod : modifiers){
				if(mod.b() == AttributeModifier.Operation.b)
					total += base * mod.c();
			}

			for(AttributeModifier mod : modifiers){
				if(mod.b() == AttributeModifier.Operation.c)
					total *= 1 + mod.c();
			}

			// The total is passed through the damage attribute's a(...) before the enchantment
			// bonus is added.
			damage = GenericAttributes.c_3.a(total);
		}

		return damage + EnchantmentManager.a(nmsStack, EnumMonsterType.a);
	}

	@Override
	public void registerCommand(String name, org.bukkit.command.Command command){
		final CraftServer server = (CraftServer) Bukkit.getServer();
		final SimpleCommandMap commandMap = server.getCommandMap();
		// Writes straight into the map's known commands, replacing any command already stored
		// under the name without going through the map's register method.
		final Map<String, org.bukkit.command.Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);

		knownCommands.put(name, command);
	}

	@Override
	public void setFlightAllowed(Player player, boolean allow){
		// Sends game state change l with 1 when flight is allowed and 0 when not; only this player
		// receives it.
		sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, allow ? 1.F : 0.F));
	}

	@Override
	public HelpMap wrapHelpMap(HelpMap _originalMap, Runnable helpCallback){
		final SimpleHelpMap originalMap = (SimpleHelpMap) _originalMap;
		final CraftServer server = (CraftServer) Bukkit.getServer();

		// The wrapper builds its own general topics first, then runs the callback. A failure in
		// the callback is printed and not propagated, so building the topics still completes.
		return new SimpleHelpMap(server){
			@Override
			public synchronized void initializeGeneralTopics(){
				super.initializeGeneralTopics();

				try{
					helpCallback.run();
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		};
	}

	@Override
	public void setHelpMap(HelpMap map){
		try{
			// Replaces the server's help map field reflectively; a failure is printed and the old
			// map stays.
			ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), map);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Object createNmsEntity(EntityType entityType, org.bukkit.World bukkitWorld){
		// The entity is only created, not added to the world, unlike spawnEntity.
		return getEntityType(entityType.getName()).a(((CraftWorld) bukkitWorld).getHandle());
	}

	@Override
	public void initObjective(Objective bukkitObjective){
		// Reads the NMS objective from the Bukkit objective's "objective" field and sets the blank
		// number format on it.
		final ScoreboardObjective nmsObjective = (ScoreboardObjective) ReflectionUtil.getFieldValue(bukkitObjective.getClass(), "objective", bukkitObjective);

		nmsObjective.b(BlankFormat.a);
	}

	@Override
	public void playCustomSound(Location location, String path, float volume, float pitch, long seed){
		final WorldServer world = ((CraftWorld) location.getWorld()).getHandle();

		// The packet goes to players near the location through the server player list; the value
		// after the coordinates is 16 for a volume up to 1 and 16 times the volume above it: 0.5
		// gives 16, 2.5 gives 40.
		final Packet<?> packet = createNamedSoundPacket(location, path, volume, pitch, seed);
		world.o()
			.ae()
			.a(null, location.getX(), location.getY(), location.getZ(),
					volume > 1.0f ? 16 * volume : 16, world.ae(), packet);
	}

	@Override
	public void playCustomSound(Player player, Location location, String path, float volume, float pitch, long seed){
		// Only this player receives the sound, at the given location, with no distance check.
		sendPacket(player, createNamedSoundPacket(location, path, volume, pitch, seed));
	}

	@Override
	public void playSound(Location location, Sound sound, float volume, float pitch, long seed){
		final WorldServer world = ((CraftWorld) location.getWorld()).getHandle();

		// Same distance value as the custom sound: 16, or 16 times the volume when the volume is
		// above 1.
		final Packet<?> packet = createSoundPacket(location, sound, volume, pitch, seed);
		world.o()
			.ae()
			.a(null, location.getX(), location.getY(), location.getZ(),
					volume > 1.0f ? 16 * volume : 16, world.ae(), packet);
	}

	@Override
	public void playSound(Player player, Location location, Sound sound, float volume, float pitch, long seed){
		sendPacket(player, createSoundPacket(location, sound, volume, pitch, seed));
	}

	private Packet<?> createSoundPacket(Location location, Sound sound, float volume, float pitch, long seed){
		// The Bukkit sound is converted to a server sound holder; both sound builders use category
		// SoundCategory.a.
		return (Packet<?>) new PacketPlayOutNamedSoundEffect(CraftSound.bukkitToMinecraftHolder(sound), SoundCategory.a,
				location.getX(), location.getY(), location.getZ(),
				volume, pitch, seed);
	}

	private Packet<?> createNamedSoundPacket(Location location, String path, float volume, float pitch, long seed){
		// The path is used as a resource key and wrapped in a direct holder, so sounds without a
		// registry entry can be sent.
		return (Packet<?>) new PacketPlayOutNamedSoundEffect(Holder.a(SoundEffect.a(new MinecraftKey(path))),
				SoundCategory.a,
				location.getX(), location.getY(), location.getZ(),
				volume, pitch, seed);
	}

	@Override
	public Set<Object> getModifierTargets(AttributeInstance bukkitInstance){
		// Reads the server attribute from the Craft instance's "handle" field, then its modifier
		// set through the reflected field.
		final Object handle = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", bukkitInstance);

		// Each modifier is mapped through a(), and the results are gathered in a set, so equal
		// values collapse into one entry.
		return ((Set<AttributeModifier>) ReflectionUtil.getField(attributeModifierMap, handle)).stream()
			.map(value -> value.a())
			.collect(Collectors.toSet());
	}

	@Override
	public Object toNbtValue(Tag<?> value){
		return unwrapNbt(value);
	}

	// rethrows the given throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased at run time, so a checked throwable passes through
		// without being declared or wrapped.
		throw (T) thrown;
	}
}
