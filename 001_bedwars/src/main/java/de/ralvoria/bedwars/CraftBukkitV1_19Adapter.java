/*
 * Adapts the plugin's server-side operations to one server build by working on its internal
 * classes, either through the imported types or through fields and methods looked up by name with
 * reflection. The constructor resolves those lookups once, choosing names by the version number it
 * is given, and throws if any private instance field is still null. Packets are built here and
 * passed to each target's connection, which getConnection reads from the player handle. NBT data
 * crosses the boundary through wrapNbtTag and unwrapNbtTag, which convert between the server's tag
 * classes and the plugin's Tag types; the block, item, entity, ability and metadata methods all go
 * through that pair.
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
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import net.minecraft.EnumChatFormat;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.IRegistry;
import net.minecraft.core.Position;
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
import net.minecraft.network.protocol.game.PacketPlayOutCustomSoundEffect;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutGameStateChange;
import net.minecraft.network.protocol.game.PacketPlayOutNamedSoundEffect;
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
import net.minecraft.sounds.SoundCategory;
import net.minecraft.sounds.SoundEffect;
import net.minecraft.world.damagesource.CombatTracker;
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
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.entity.player.PlayerAbilities;
import net.minecraft.world.entity.player.PlayerInventory;
import net.minecraft.world.entity.projectile.EntityFireball;
import net.minecraft.world.inventory.ContainerAccess;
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
import org.bukkit.Sound;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_19_R1.CraftServer;
import org.bukkit.craftbukkit.v1_19_R1.CraftSound;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_19_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_19_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_19_R1.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.v1_19_R1.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_19_R1.util.CraftMagicNumbers;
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
 * Each method takes Bukkit objects, casts them to their Craft implementations and works on the
 * handle returned by getHandle(), so an object from another implementation fails with
 * ClassCastException.
 */
public class CraftBukkitV1_19Adapter extends NmsHandler {

    /**
     * Integer-keyed table read from the static field "a" of the nested effect class;
     * sendGameStateChange looks effect ids up here, so an id with no entry is never sent.
     */
    private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateEffects = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
    /**
     * Resolved through getContainerType while the object is built; it is the window type in
     * openAnvilGui's open packet.
     */
    private final Containers<?> anvilContainerType = getContainerType("anvil");
    /**
     * Field "d" of PathfinderGoalSelector; disableSitting reads it as the selector's set of
     * wrapped goals and edits that set in place.
     */
    private final Field goalSetField = ReflectionUtil.findField(PathfinderGoalSelector.class, "d");
    /**
     * Static watcher key read from EntityHuman field "bO"; enableSkinLayers writes a byte under
     * it.
     */
    private final DataWatcherObject<Byte> skinFlagsWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bO", null);
    private final Field goalSelectorField;
    private final Method propertyGetter;
    /**
     * Field "b" of the player-info packet, read as its list of entries in setGameModeForPlayers.
     */
    private final Field playerInfoEntriesField;
    /**
     * Field "q" of the anvil container base, replaced in openAnvilGui with a local access object.
     */
    private final Field anvilAccessField;
    /**
     * Looked up by name in the constructor, where the name used for most of them depends on the
     * version argument.
     */
    private final Method getInventoryMethod, getAbilitiesMethod, getCombatTrackerMethod, getMainHandItemMethod, isSprintingMethod, isCriticalMethod, getHurtSoundMethod, getDeathSoundMethod;
    /**
     * Field "d" of AttributeModifiable, read as a set of modifiers in getModifierTargets.
     */
    private final Field modifiersField;

    @SneakyThrows
    public CraftBukkitV1_19Adapter(final int version) {
        super(version);

        // getField finds only public fields, inherited ones included.
        this.goalSelectorField = EntityInsentient.class.getField("bS");

        this.propertyGetter = ReflectionUtil.findDeclaredMethod(PropertyManager.class, "a", String.class, String.class);
        this.playerInfoEntriesField = ReflectionUtil.findField(PacketPlayOutPlayerInfo.class, "b");
        this.anvilAccessField = ReflectionUtil.findField(ContainerAnvilAbstract.class, "q");
        // Each name pair is chosen by the version argument: 1 or higher takes the first name,
        // anything lower the second, e.g. version 0 looks up "fB" here and version 1 "fA".
        this.getInventoryMethod = EntityPlayer.class.getMethod(version >= 1 ? "fA" : "fB");
        this.getAbilitiesMethod = EntityPlayer.class.getMethod(version >= 1 ? "fB" : "fC");
        this.getCombatTrackerMethod = EntityPlayer.class.getMethod(version >= 1 ? "er" : "es");
        this.getMainHandItemMethod = EntityPlayer.class.getMethod(version >= 1 ? "ez" : "eA");
        this.isSprintingMethod = EntityPlayer.class.getMethod(version >= 1 ? "aR" : "aS");
        this.isCriticalMethod = EntityPlayer.class.getMethod(version >= 1 ? "bI" : "bJ");
        // Declared-method lookups also find non-public methods of EntityLiving; the hurt-sound
        // getter takes a DamageSource argument, the death-sound getter none.
        this.getHurtSoundMethod = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "c", DamageSource.class);
        this.getDeathSoundMethod = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "x_");
        this.modifiersField = ReflectionUtil.findField(AttributeModifiable.class, "d");

        // check all internally saved NMS objects to be non-null
        for (final Field field : getClass().getDeclaredFields()) {
            // Only private, non-static fields are checked; a null here means a lookup or a static
            // read produced nothing, and the exception keeps a half-initialized adapter from being
            // returned.
            if (Modifier.isPrivate(field.getModifiers())
                    && !Modifier.isStatic(field.getModifiers())
                    && field.get(this) == null) {
                throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
            }
        }
    }

    @Override
    public void navigateTo(final Entity entity, final Location location) {
        // The handle cast fails for entities whose handle is not an EntityInsentient, and the
        // Navigation cast on the next step runs before the null check, so it applies to both
        // branches.
        final EntityInsentient handle = (EntityInsentient) ((CraftEntity) entity).getHandle();

        final Navigation navi = (Navigation) handle.D();

        // A null location calls n() on the navigation and returns; otherwise D() is fetched again
        // and given the target coordinates with 1.0D as the last argument.
        if (location == null) {
            navi.n();
            return;
        }

        (handle.D()).a(location.getX(), location.getY(), location.getZ(), 1.0D);
    }

    @Override
    public void sendWorldTimePacket(final Player player, final long time) {
        // The player's own getPlayerTime() goes in as the first value and the given time as the
        // second, with false as the flag.
        final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);

        // The packet is passed to a() of the connection that getConnection reads from the handle,
        // the same path every send in this class takes.
        getConnection(((CraftPlayer) player).getHandle()).a(packet);
    }

    @Override
    public void sendGameStateChange(final Player player, final int effectId, final float value) {
        // An id missing from the table yields null and the method returns without sending;
        // setGameModeValue depends on id 3 being present.
        final PacketPlayOutGameStateChange.a effect = this.gameStateEffects.get(effectId);
        if (effect == null)
            return;

        getConnection(((CraftPlayer) player).getHandle())
                .a(new PacketPlayOutGameStateChange(effect, value));
    }

    /**
     * Sends a fresh definition of a team: a removal by name goes out first, then a creation packet
     * built from a team on a throwaway Scoreboard, so each viewer receives the removal before the
     * new creation.
     */
    @Override
    public void sendTeam(final Collection<Player> players, final ScoreboardTeam2 sTeam) {
        // clear old team
        sendTeamRemoval(players, sTeam.getName());

        // create new team
        final ScoreboardTeam nmsTeam = new ScoreboardTeam(new Scoreboard(), sTeam.getName());

        // An empty prefix or suffix leaves the team's own value in place instead of setting an
        // empty component.
        if (!sTeam.getPrefix().isEmpty())
            nmsTeam.b(CraftChatMessage.fromStringOrNull(sTeam.getPrefix()));

        if (!sTeam.getSuffix().isEmpty())
            nmsTeam.c(CraftChatMessage.fromStringOrNull(sTeam.getSuffix()));

        // The color is optional; a null color skips the step, otherwise its char is looked up with
        // EnumChatFormat.a.
        if (sTeam.getColor() != null)
            nmsTeam.a(EnumChatFormat.a(sTeam.getColor().getChar()));

        // Both enums are mapped by ordinal, so the plugin's visibility and collision enums must
        // list their constants in the same order as the server's; an ordinal past the server's
        // last constant throws ArrayIndexOutOfBoundsException.
        nmsTeam.a(ScoreboardTeamBase.EnumNameTagVisibility.values()[sTeam.getNameTagVisibility().ordinal()]);
        nmsTeam.a(ScoreboardTeamBase.EnumTeamPush.values()[sTeam.getCollisionRule().ordinal()]);

        // Entries are added to the collection from g() before the packet is built, since the
        // packet is built from the team below.
        nmsTeam.g().addAll(sTeam.getEntries());

        // send packet
        final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(nmsTeam, true);

        // One packet object is built and passed to every player's connection.
        for (final Player player : players)
            getConnection(((CraftPlayer) player).getHandle()).a(packet);
    }

    @Override
    public void sendTeamRemoval(final Collection<Player> players, final String name) {
        // The packet is hand-built from a direct buffer holding the team name and the byte 1,
        // which the packet's constructor reads through the serializer instead of taking a team
        // object.
        final ByteBuf buf = Unpooled.directBuffer();

        try {
            final PacketDataSerializer fbuf = new PacketDataSerializer(buf);
            fbuf.a(name);
            fbuf.writeByte(1);

            final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam(fbuf);

            for (final Player player : players)
                getConnection(((CraftPlayer) player).getHandle()).a(packet);
        } finally {
            // The finally block releases the buffer whether sending succeeds or throws, so it is
            // not leaked.
            buf.release();
        }
    }

    /**
     * Shortcut that sends game-state effect 3 with the integer mode as its float value, e.g. mode
     * 2 goes out as 2.0F.
     */
    @Override
    public void setGameModeValue(final Player player, final int gameMode) {
        sendGameStateChange(player, 3, gameMode);
    }

    /**
     * Changes what the viewers see by editing a player-info packet, not the player: each entry of
     * a packet built with action b for the handle gets its game-mode field overwritten before it
     * goes out.
     */
    @Override
    public void setGameModeForPlayers(final Player player, final List<Player> viewers, final int gameMode) {
        final EntityPlayer handle = ((CraftPlayer) player).getHandle();
        final PacketPlayOutPlayerInfo modifyPacket = new PacketPlayOutPlayerInfo(
                PacketPlayOutPlayerInfo.EnumPlayerInfoAction.b, handle);

        try {
            final List<Object> infoEntries = (List<Object>) this.playerInfoEntriesField.get(modifyPacket);

            for (final Object infoEntry : infoEntries) {
                // Each entry's class is searched for the first declared field of type
                // EnumGamemode; break stops after that one, and EnumGamemode.a maps the integer
                // mode to the enum value.
                for (final Field field : infoEntry.getClass().getDeclaredFields()) {
                    if (field.getType() == EnumGamemode.class) {
                        field.setAccessible(true);

                        field.set(infoEntry, EnumGamemode.a(gameMode));
                        break;
                    }
                }
            }
        } catch (final Exception e) {
            // On failure the trace is printed and the packet, possibly unedited, is still sent
            // below.
            e.printStackTrace();
        }

        // Only the listed viewers receive it; the player is included only if listed among them.
        for (final Player viewer : viewers)
            getConnection(((CraftPlayer) viewer).getHandle()).a(modifyPacket);
    }

    /**
     * Opens an anvil window tied to no real anvil block: the container gets a fresh window id, an
     * access object with no block, the plugin's input item in slot 0, and is made the player's
     * active container after the open packet goes out.
     */
    @Override
    public Inventory openAnvilGui(final AnvilGUI anvil, final Player player) {
        final EntityPlayer handle = ((CraftPlayer) player).getHandle();
        // The clone is captured by the access object below, which reports its world and block
        // position for as long as the window exists.
        final Location location = player.getLocation().clone();

        // The same id goes into the container and into the open-window packet, so both refer to
        // one window.
        final int id = handle.nextContainerCounter();

        PlayerInventory inv = null;

        try {
            // If the reflective call fails, inv stays null and the container is built with a null
            // inventory.
            inv = (PlayerInventory) this.getInventoryMethod.invoke(handle);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Overrides a(EntityHuman) to always return true and b(EntityHuman) to do nothing.
        final net.minecraft.world.inventory.ContainerAnvil container = new net.minecraft.world.inventory.ContainerAnvil(id, inv) {
            @Override
            public boolean a(final EntityHuman entityhuman) {
                return true;
            }

            @Override
            public void b(final EntityHuman human) {
            }
        };

        try {
            // Replaces the container's stored access in field "q". Its a(BiFunction) never runs
            // the function and returns an empty Optional, while getWorld and getPosition answer
            // from the captured location.
            this.anvilAccessField.set(container, new ContainerAccess() {
                @Override
                public <T> Optional<T> a(final BiFunction<World, BlockPosition, T> biFunction) {
                    return Optional.empty();
                }

                @Override
                public World getWorld() {
                    return ((CraftWorld) location.getWorld()).getHandle();
                }

                @Override
                public BlockPosition getPosition() {
                    return new BlockPosition(
                            location.getX(),
                            location.getY(),
                            location.getZ());
                }
            });
        } catch (final IllegalArgumentException | IllegalAccessException | SecurityException e) {
            e.printStackTrace();
        }

        // The top inventory of the container's Bukkit view is both filled here and returned to the
        // caller.
        final Inventory bukkitInv = container.getBukkitView().getTopInventory();

        bukkitInv.setItem(0, createAnvilInputItem(anvil));

        // The title string is converted with CraftChatMessage.fromStringOrNull.
        final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(
                id, this.anvilContainerType, CraftChatMessage.fromStringOrNull(anvil.getTitle()));
        getConnection(handle).a(packet);

        // The container is stored in field bU and passed to a(container); both steps follow the
        // open packet.
        handle.bU = container;
        handle.a(container);

        return bukkitInv;
    }

    /**
     * Reads a property through the reflected a(String, String) of the dedicated server's property
     * manager, with null as the second argument; any failure, including a non-dedicated server
     * failing the cast, prints the trace and returns null.
     */
    @Override
    public String getServerProperty(final String key) {
        try {
            return (String) this.propertyGetter.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), key, null);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Moves an entity by writing its position directly or, for players, through the connection or
     * a respawn. Non-players in another world go through teleportTo with a BlockPosition, so only
     * whole-block coordinates reach it; if that throws, the teleportTo(WorldServer, Position)
     * overload is looked up and invoked by reflection.
     */
    @Override
    public void teleportWithoutEvent(final Entity entity, final Location to) {
        final WorldServer toNMSWorld = ((CraftWorld) to.getWorld()).getHandle();

        if (!(entity instanceof CraftPlayer)) {
            final net.minecraft.world.entity.Entity handle = ((CraftEntity) entity).getHandle();

            if (!to.getWorld().equals(entity.getWorld())) {
                // Both attempts sit inside the outer try, so a failed cross-world move only prints
                // a trace.
                try {
                    try {
                        handle.teleportTo(toNMSWorld, new BlockPosition(
                                to.getX(),
                                to.getY(),
                                to.getZ()));
                    } catch (final Exception e) {
                        net.minecraft.world.entity.Entity.class
                                .getMethod("teleportTo", WorldServer.class, Position.class)
                                .invoke(
                                        handle,
                                        toNMSWorld,
                                        new Position(
                                                to.getX(),
                                                to.getY(),
                                                to.getZ()));
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Within one world, position, yaw and pitch go through a(...), then l() is given
                // the yaw again.
                handle.a(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
                handle.l(to.getYaw());
            }

            return;
        }

        final EntityPlayer playerHandle = ((CraftPlayer) entity).getHandle();

        // Players in the same world are moved by the connection's teleport(to); across worlds the
        // server handle's respawn puts them into the target world at to.
        if (entity.getWorld().equals(to.getWorld()))
            getConnection(playerHandle)
                    .teleport(to);

        else
            ((CraftServer) Bukkit.getServer())
                    .getHandle()
                    .respawn(playerHandle, toNMSWorld, true, to, true);
    }

    /**
     * The object must be an NMS Packet; anything else fails with ClassCastException.
     */
    @Override
    public void sendPacket(final Player player, final Object packet) {
        getConnection(((CraftPlayer) player).getHandle()).a((Packet<?>) packet);
    }

    @Override
    public CompoundTag2 getEntityNbt(final Entity entity) {
        // f() fills the passed empty compound with the entity's data; the cast on the result
        // relies on wrapNbtTag returning a compound for id 10.
        final NBTTagCompound nbt = ((CraftEntity) entity).getHandle().f(new NBTTagCompound());

        return (CompoundTag2) wrapNbtTag(nbt);
    }

    /**
     * Converts a server NBT tag into the plugin's Tag by its type id from a(), recursing into
     * lists (9) and compounds (10). Ids outside 1 to 12 return null, and list items or compound
     * values that wrap to null are dropped rather than failing the whole conversion. For example,
     * a list of three ints becomes a ListTag holding three IntTag2.
     */
    private Tag<?> wrapNbtTag(final NBTBase nbt) {
        final byte tagId = nbt.a();

        switch (tagId) {
            case 1:
                return new ByteTag2(((NBTTagByte) nbt).h());

            case 2:
                return new NBTShortValue(((NBTTagShort) nbt).g());

            case 3:
                return new IntTag2(((NBTTagInt) nbt).f());

            case 4:
                return new LongTagValue(((NBTTagLong) nbt).e());

            case 5:
                return new FloatTag2(((NBTTagFloat) nbt).j());

            case 6:
                return new DoubleTag2(((NBTTagDouble) nbt).i());

            case 7:
                return new ByteArrayTag2(((NBTTagByteArray) nbt).d());

            case 8:
                // Strings are read through e_() and carried as ItemIdTag.
                return new ItemIdTag(nbt.e_());

            case 9: {
                final NBTTagList rawList = (NBTTagList) nbt;
                // The ArrayList is only presized to the list's size as capacity; it starts empty
                // and may end shorter if items are dropped.
                final ListTag list = new ListTag(new ArrayList<>(rawList.size()));

                for (int i = 0; i < rawList.size(); i++) {
                    final Tag<?> item = wrapNbtTag(rawList.get(i));
                    if (item != null)
                        list.getValue().add(item);
                }

                return list;
            }

            case 10: {
                final NBTTagCompound rawList = (NBTTagCompound) nbt;
                // e() sizes the list; keys come from d() and each value from c(key), in that key
                // set's iteration order.
                final CompoundTag2 compound = new CompoundTag2(new ArrayList<>(rawList.e()));

                for (final String key : rawList.d()) {
                    final Tag<?> value = wrapNbtTag(rawList.c(key));

                    if (value != null)
                        compound.getValue().add(new CompoundEntry(key, value));
                }

                return compound;
            }

            case 11:
                return new IntArrayTag2(((NBTTagIntArray) nbt).f());

            case 12:
                return new LongArrayTagValue(((NBTTagLongArray) nbt).f());

            default:
                return null;
        }
    }

    /**
     * Inverse of wrapNbtTag, dispatched on the plugin's tag type. BOOLEAN has no server
     * counterpart and becomes a byte, 1 for true and 0 for false, so unwrapping and wrapping again
     * turns a BooleanTag into a ByteTag2. Types with no case fall through to null, and null
     * results inside lists and compounds are skipped.
     */
    public NBTBase unwrapNbtTag(final Tag<?> nbt) {
        switch (nbt.getType()) {
            case BYTE:
                return NBTTagByte.a(((ByteTag2) nbt).getValue());

            case SHORT:
                return NBTTagShort.a(((NBTShortValue) nbt).getValue());

            case INTEGER:
                return NBTTagInt.a(((IntTag2) nbt).getValue());

            case LONG:
                return NBTTagLong.a(((LongTagValue) nbt).getValue());

            case FLOAT:
                return NBTTagFloat.a(((FloatTag2) nbt).getValue());

            case DOUBLE:
                return NBTTagDouble.a(((DoubleTag2) nbt).getValue());

            case ARRAY_BYTE:
                return new NBTTagByteArray(((ByteArrayTag2) nbt).getValue());

            case STRING:
                return NBTTagString.a(((ItemIdTag) nbt).getValue());

            case BOOLEAN:
                return NBTTagByte.a((byte) (((BooleanTag) nbt).getValue() ? 1 : 0));

            case COLLECTION: {
                final ListTag rawList = (ListTag) nbt;
                final NBTTagList list = new NBTTagList();

                for (final Tag<?> item : rawList.getValue()) {
                    final NBTBase nbtItem = unwrapNbtTag(item);
                    if (nbtItem != null)
                        list.add(nbtItem);
                }

                return list;
            }

            case COLLECTION_FLAGS: {
                final CompoundTag2 rawCompound = (CompoundTag2) nbt;
                final NBTTagCompound compound = new NBTTagCompound();

                for (final CompoundEntry entry : rawCompound.getValue()) {
                    final NBTBase nbtValue = unwrapNbtTag(entry.getValue());

                    if (nbtValue != null)
                        compound.a(entry.getKey(), nbtValue);
                }

                return compound;
            }

            case ARRAY_INTEGER:
                return new NBTTagIntArray(((IntArrayTag2) nbt).getValue());

            case ARRAY_LONG:
                return new NBTTagLongArray(((LongArrayTagValue) nbt).getValue());
        }

        return null;
    }

    /**
     * Captures a block as a compound with up to three entries: "type" with the block's key string,
     * "hologram" with the block entity's data minus its id and coordinates, and "state" with each
     * property name mapped to its value name. setBlockNbt reads the same three keys back.
     */
    @Override
    @Nullable
    public CompoundTag2 getBlockNbt(final Location blockPos) {
        final CompoundTag2 dataTag = new CompoundTag2();

        // find type
        final World level = ((CraftWorld) blockPos.getWorld()).getHandle();
        final BlockPosition nmsBlockPos = new BlockPosition(
                blockPos.getBlockX(),
                blockPos.getBlockY(),
                blockPos.getBlockZ());

        // a_(pos) gives the block data, b() its block, and getBlockKey turns that into a key whose
        // a() string is stored.
        dataTag.addEntry(new CompoundEntry("type", new ItemIdTag(
                getBlockKey(
                    level.a_(nmsBlockPos)
                    .b()
                ).a()
        )));

        // get hologram tag
        final TileEntity blockEntity = level.c_(nmsBlockPos);

        if (blockEntity != null) {
            final NBTTagCompound entityTag = blockEntity.m();

            // Only compounds with at least five entries are kept; the four removals below take off
            // "id", "x", "y" and "z", so when all four are present at least one other entry
            // remains. The coordinates can go because setBlockNbt writes the target position back
            // in.
            if (entityTag.e() >= 5) {
                final CompoundTag2 holoTag = (CompoundTag2) wrapNbtTag(entityTag);

                holoTag.removeEntry("id");    // remove type
                holoTag.removeEntry("x");     // remove x pos
                holoTag.removeEntry("y");     // remove y pos
                holoTag.removeEntry("z");     // remove z pos

                dataTag.getValue().add(new CompoundEntry("hologram", holoTag));
            }
        }

        // get state tag
        final CompoundTag2 stateTag = new CompoundTag2();

        // w() lists the state's properties with their values; getStateValueName turns each value
        // into the property's name for it.
        for (final Map.Entry<IBlockState<?>, Comparable<?>> entry : level.a_(nmsBlockPos).w().entrySet()) {
            final IBlockState<?> key = entry.getKey();

            stateTag.addEntry(new CompoundEntry(
                    key.f(),
                    new ItemIdTag(getStateValueName(key, entry.getValue()))));
        }

        // An empty state compound is left out rather than stored.
        if (stateTag.getValue().size() >= 1)
            dataTag.addEntry(new CompoundEntry("state", stateTag));

        return dataTag.getValue().size() >= 1
                ? dataTag
                : null;
    }

    /**
     * Binds the wildcard property type to T so that the unchecked cast lets a((T) value) compile;
     * the caller passes the value paired with this property in the block's state map.
     */
    private static <T extends Comparable<T>> String getStateValueName(final IBlockState<T> property, final Comparable<?> value) {
        return property.a((T) value);
    }

    /**
     * Places a block from a compound shaped like getBlockNbt's output, returning false only when
     * "type" is missing or neither it nor any alternative resolves. The casts require nbt2 to be
     * an NBTTagCompound whose "hologram" and "state" entries, when present, are compounds and
     * whose "type" is a string tag.
     */
    @Override
    public boolean setBlockNbt(final Location blockPos,
                                      final Object nbt2,
                                      final Function<String, Collection<String>> mapper) {
        final NBTTagCompound data = (NBTTagCompound) nbt2;
        final NBTTagCompound nbtEntity = (NBTTagCompound) data.c("hologram");
        final NBTTagCompound nbtState = (NBTTagCompound) data.c("state");
        final NBTTagString nbtType = (NBTTagString) data.c("type");

        final World level = ((CraftWorld) blockPos.getWorld()).getHandle();
        final BlockPosition nmsBlockPos = new BlockPosition(
                blockPos.getBlockX(),
                blockPos.getBlockY(),
                blockPos.getBlockZ());

        if (nbtType == null)
            return false;

        final MinecraftKey blockId = new MinecraftKey(nbtType.e_());
        Optional<Block> block = getBlockByKey(blockId);

        // find block (and variations of it)
        if (!block.isPresent()) {
            // The mapper receives the stored key string and supplies fallback ids tried in order;
            // e.g. if the first alternative does not resolve and the second does, the loop stops
            // on the second.
            for (final String altTypeRaw : mapper.apply(blockId.a())) {
                final MinecraftKey altLoc = new MinecraftKey(altTypeRaw);

                block = getBlockByKey(altLoc);

                if (block.isPresent())
                    break;
            }
        }

        if (!block.isPresent())
            return false;

        // create block state
        IBlockData state = block.get().m();

        // m() gives the block's starting state, and each usable entry of the "state" compound
        // replaces one property value on it.
        if (nbtState != null) {
            final BlockStateList stateDefinition = block.get().k();

            for (final String stateId : nbtState.d()) {
                final NBTBase stateValueNbt = nbtState.c(stateId);
                // Only string tags (id 8) are applied; other types, unknown property names, and
                // values the property's b() cannot parse are skipped without error.
                if (stateValueNbt.a() != 8)
                    continue;

                final IBlockState<?> property = stateDefinition.a(stateId);
                if (property == null)
                    continue;

                final Optional<? extends Comparable<?>> stateValue = property.b(stateValueNbt.e_());

                if (stateValue.isPresent())
                    state = withBlockState(state, property, stateValue.get());
            }
        }

        // place new block state
        final IBlockData prevState = level.d(blockPos.getBlockX() >> 4, blockPos.getBlockZ() >> 4).a_(nmsBlockPos);

        // The previous state is read first from the chunk at block coordinates shifted right by 4,
        // e.g. x = 35 gives chunk 2 and x = -1 gives chunk -1. The second a(...) with the old and
        // new state runs only when the first call returns true.
        if (level.a(nmsBlockPos, state, 1042)) {
            level.a(nmsBlockPos, prevState, state, 3);
        }

        // entity data
        if (nbtEntity != null) {
            // The block entity is fetched after placement, so it belongs to the new block; x, y
            // and z are overwritten with the target position before a(nbtEntity) loads the data,
            // which also changes the caller's compound.
            final TileEntity blockEntity = level.c_(nmsBlockPos);

            if (blockEntity != null) {
                nbtEntity.a("x", blockPos.getBlockX());
                nbtEntity.a("y", blockPos.getBlockY());
                nbtEntity.a("z", blockPos.getBlockZ());

                blockEntity.a(nbtEntity);
            }
        }

        return true;
    }

    /**
     * Same wildcard binding as getStateValueName, used to set a parsed value on the state with
     * a(property, value).
     */
    private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(final IBlockData state, final Object stateObject, final Object valueObject) {
        final IBlockState<T> blockStateProperty = (IBlockState<T>) stateObject;

        return state.a(blockStateProperty, (V) valueObject);
    }

    /**
     * Reads the chunk provider from a Bukkit world through its handle's k(); getPlayersSeeingChunk
     * takes its chunk map from here.
     */
    private static ChunkProviderServer getChunkProvider(final org.bukkit.World world) {
        return chunkProviderOf(((CraftWorld) world).getHandle());
    }

    private static ChunkProviderServer chunkProviderOf(final WorldServer nmsWorld) {
        return nmsWorld.k();
    }

    /**
     * Looks the entity type up by type.getName() as a key, creates the entity with a(nmsWorld),
     * loads the tag with g() and only then adds it with e(), so it enters the world with its
     * loaded data. tag must be an NBTTagCompound.
     */
    @Override
    public Entity spawnEntity(final org.bukkit.World world, final EntityType type, final Object tag) {
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();

        final net.minecraft.world.entity.Entity entity = getEntityType(type.getName())
                .a(nmsWorld);

        entity.g((NBTTagCompound) tag);

        nmsWorld.e(entity);

        return entity.getBukkitEntity();
    }

    /**
     * Swaps every sit goal in the entity's goal set for one whose a() always returns false,
     * keeping each old wrapper's priority from i(). The handle must be an EntityTameableAnimal.
     */
    @Override
    public void disableSitting(final Entity entity) {
        final EntityTameableAnimal handle = (EntityTameableAnimal)((CraftEntity) entity).getHandle();

        // create new sit goal
        final PathfinderGoalSit pathfinderGoal = new PathfinderGoalSit(handle) {
            public boolean a() {
                return false;
            }
        };

        try {
            // get goal selector
            final PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) this.goalSelectorField.get(handle);

            // get goals
            final Set<PathfinderGoalWrapped> availableGoals = (Set<PathfinderGoalWrapped>) this.goalSetField.get(goalSelector);

            // unregister old goal
            final Iterator<PathfinderGoalWrapped> iter = availableGoals.iterator();
            // Replacements are collected and added after the loop because adding to the set while
            // iterating can break the iterator; removal goes through iter.remove() for the same
            // reason.
            final List<PathfinderGoalWrapped> wrappedGoalsToRemove = new ArrayList<>(2);

            while (iter.hasNext()) {
                final PathfinderGoalWrapped pathfinderGoal2 = iter.next();

                if (pathfinderGoal2.k() instanceof PathfinderGoalSit) {
                    iter.remove();
                    // All replacements share the single pathfinderGoal instance built above.
                    wrappedGoalsToRemove.add(
                            new PathfinderGoalWrapped(pathfinderGoal2.i(), pathfinderGoal));
                }
            }

            // place our custom goals in
            availableGoals.addAll(wrappedGoalsToRemove);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first "textures" property's value and signature, or null when the profile has no
     * properties or no textures entry.
     */
    @Override
    public PlayerSkin getPlayerSkin(final Player player) {
        final GameProfile gameProfile = ((CraftPlayer) player).getProfile();

        if (!gameProfile.getProperties().isEmpty()) {
            final Collection<Property> textures = gameProfile.getProperties().get("textures");

            if (!textures.isEmpty()) {
                final Property property = textures.iterator().next();

                return new PlayerSkin(
                        property.getValue(),
                        property.getSignature());
            }
        }

        return null;
    }

    /**
     * Collects the Bukkit players that the chunk map's a(coords, false) returns for the chunk at
     * x, z, skipping null handles. Returns null when the map is missing or anything throws, and an
     * empty list when no one is returned.
     */
    @Override
    @Nullable
    public Collection<Player> getPlayersSeeingChunk(final org.bukkit.World world, final int x, final int z) {
        try {
            final PlayerChunkMap map = getChunkProvider(world).a;

            if (map == null)
                return null;

            final ArrayList<Player> viewers = new ArrayList<>();

            map.a(new ChunkCoordIntPair(x, z), false)
                    .forEach(handle -> {
                        if (handle == null)
                            return;

                        viewers.add((Player) handle.getBukkitEntity());
                    });

            return viewers;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public CompoundTag2 getItemNbt(final ItemStack item) {
        final net.minecraft.world.item.ItemStack nms = CraftItemStack.asNMSCopy(item);
        final NBTTagCompound mcCompound = new NBTTagCompound();

        // b() writes the item into the empty compound; a null NMS copy yields null instead of a
        // tag.
        return nms != null
                ? (CompoundTag2) wrapNbtTag(nms.b(mcCompound))
                : null;
    }

    /**
     * Reverse of getItemNbt: the compound is unwrapped, read by ItemStack.a, and turned into a
     * Bukkit stack.
     */
    @Override
    public ItemStack createItemFromNbt(final CompoundTag2 nbt) {
        return CraftItemStack.asBukkitCopy(
                net.minecraft.world.item.ItemStack.a(
                        (NBTTagCompound) unwrapNbtTag(nbt)));
    }

    /**
     * a(compound) writes the abilities into a wrapper compound, and only the compound stored under
     * "abilities" is returned, so the result carries no outer key.
     */
    @Override
    public CompoundTag2 getPlayerAbilities(final Player player) {
        final EntityPlayer ePlayer = ((CraftPlayer) player).getHandle();
        final NBTTagCompound mcCompound = new NBTTagCompound();

        try {
            ((PlayerAbilities) this.getAbilitiesMethod.invoke(ePlayer)).a(mcCompound);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return (CompoundTag2) ((CompoundTag2) wrapNbtTag(mcCompound)).getEntry("abilities").getValue();
    }

    @Override
    public void setPlayerAbilities(final Player player, final CompoundTag2 tag) {
        final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        final NBTTagCompound compound = new NBTTagCompound();

        // The tag is placed under "abilities" so that b(compound) finds it there, the same layout
        // getPlayerAbilities unwraps.
        compound.a("abilities", unwrapNbtTag(tag));

        try {
            ((PlayerAbilities) this.getAbilitiesMethod.invoke(entityPlayer)).b(compound);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        entityPlayer.w(); // onUpdateAbilities -> broadcastAbilities
    }

    /**
     * Takes the text of the combat tracker's b() component through getString(); any reflection
     * failure gives null.
     */
    @Override
    public String getDeathMessage(final Player player) {
        try {
            return ((CombatTracker) this.getCombatTrackerMethod.invoke(((CraftPlayer) player).getHandle())).b().getString();
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts through the legacy material system: the material becomes its legacy form, is paired
     * with the data byte, and the pair is mapped back to a modern material.
     */
    @Override
    public Material getMaterialByData(final Material type, final byte data) {
        final CraftMagicNumbers numbers = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;
        return numbers.fromLegacy(
                new MaterialData(
                        numbers.toLegacy(type),
                        data));
    }

    /**
     * Returns the key string of the block behind the Bukkit block data, the same form getBlockNbt
     * stores as "type".
     */
    @Override
    public String getBlockDataName(final BlockData blockData) {
        return getBlockKey(((CraftBlockData) blockData).getState().b())
                .toString();
    }

    /**
     * Writes byte 127, all seven low bits set, under the skin-flags key through the data watcher
     * from ai(). The argument must be an EntityHuman.
     */
    @Override
    public void enableSkinLayers(final Object entityHuman) {
        ((EntityHuman) entityHuman).ai()  // getEntityData
                .b(this.skinFlagsWatcher, (byte) 127);            // setData
    }

    /**
     * All slots go into one equipment packet, returned in a one-element array. Each slot is
     * converted with Enum.valueOf on the name from getInternalIdV9, so that name must match an
     * EnumItemSlot constant exactly or valueOf throws IllegalArgumentException.
     */
    @Override
    public Object[] createEquipmentPackets(final int entityId, final Map<HologramEquipment.Slot, ItemStack> equipment) {
        final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = new ArrayList<>(equipment.size());

        for (final Map.Entry<HologramEquipment.Slot, ItemStack> entry : equipment.entrySet())
            list.add(new Pair<>(
                    EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()),
                    CraftItemStack.asNMSCopy(entry.getValue())));

        return new Object[]{new PacketPlayOutEntityEquipment(entityId, list)};
    }

    /**
     * Edits the raw map behind the meta's persistent data container directly, so values are stored
     * as server NBT under getPluginName(). Any exception is printed and whatever was changed
     * before it stays.
     */
    @Override
    public void setMetaData(final ItemMeta itemMeta, final String key, @Nullable final Tag<?> data) {
        try {
            // All keys share one compound under getPluginName(). Removing the last key
            // removes the compound too, so no empty tag is left behind.
            final Map<String, NBTBase> registry = ((CraftPersistentDataContainer) itemMeta.getPersistentDataContainer()).getRaw();

            // Deleting a key or compound that does not exist returns without change; in the other
            // branch computeIfAbsent creates the plugin compound on the first write.
            if (data == null) {
                final NBTTagCompound tag = (NBTTagCompound) registry.get(getPluginName());

                if (tag == null)
                    return;

                tag.r(key);

                if (tag.f())
                    registry.remove(getPluginName());

            } else {
                ((NBTTagCompound) registry.computeIfAbsent(getPluginName(), s -> new NBTTagCompound()))
                        .a(key, unwrapNbtTag(data));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of setMetaData: null when the plugin compound is absent, the key is absent, or
     * reading fails.
     */
    @Override
    public Tag<?> getMetaData(final ItemMeta itemMeta, final String key) {
        try {
            final Map<String, NBTBase> registry = ((CraftPersistentDataContainer) itemMeta.getPersistentDataContainer()).getRaw();
            final NBTTagCompound tag = (NBTTagCompound) registry.get(getPluginName());

            if (tag == null)
                return null;

            final NBTBase nbt = tag.c(key);
            if (nbt == null)
                return null;

            return wrapNbtTag(nbt);

        } catch (final Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Calls a(collectedHandle, amount) on the collector's handle, which must be an EntityLiving or
     * the cast fails.
     */
    @Override
    public void playPickupAnimation(final Entity collector, final Entity collected, final int amount) {
        ((EntityLiving)((CraftEntity) collector).getHandle())
                .a(((CraftEntity) collected).getHandle(), amount);
    }

    /**
     * sectionLoc is shifted left by 4 to a block y, e.g. section 4 gives y = 64, and e(y) turns
     * that into the value b() takes on the chunk at chunkX, chunkZ. A null section counts as
     * empty, as does one whose c() is true.
     */
    @Override
    public boolean isSectionEmpty(final org.bukkit.World world, final int chunkX, final int chunkZ, final int sectionLoc) {
        final WorldServer level = ((CraftWorld) world).getHandle();
        final ChunkSection section = (level.d(chunkX, chunkZ))
                .b(level.e(sectionLoc << 4));

        return section == null || section.c();
    }

    /**
     * Parses SNBT text and wraps it; a null parse result becomes an empty CompoundTag2, and syntax
     * errors are rethrown as InvalidParameterException carrying the parser's message.
     */
    @Override
    public Tag<?> parseSnbt(final String nbt) {
        try {
            final NBTTagCompound tag = MojangsonParser.a(nbt);

            return tag != null
                    ? wrapNbtTag(tag)
                    : new CompoundTag2();

        } catch (final CommandSyntaxException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * Merges parsed data into the item's existing tag u() with a(tag), or sets it with c(tag) when
     * there is none, and returns a Craft mirror of the NMS stack. A null parse returns the input
     * item as it was; syntax errors become InvalidParameterException.
     */
    @Override
    public ItemStack withItemData(final ItemStack item, final String nbtRaw) {
        try {
            final net.minecraft.world.item.ItemStack nms = CraftItemStack.asNMSCopy(item);
            final NBTTagCompound tag = MojangsonParser.a(nbtRaw);

            if (tag == null)
                return item;

            if (nms.u() != null)
                nms.u().a(tag);
            else
                nms.c(tag);

            return CraftItemStack.asCraftMirror(nms);

        } catch (final CommandSyntaxException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * Returns the string form of the item's tag, or null for a null NMS stack or one without a
     * tag.
     */
    @Override
    public String getItemData(final ItemStack item) {
        final net.minecraft.world.item.ItemStack nms = CraftItemStack.asNMSCopy(item);
        if (nms == null || nms.u() == null)
            return null;

        return nms.u().toString();
    }

    /**
     * Unwraps the plugin tag and returns its toString(); a tag type unwrapNbtTag cannot convert
     * gives null.
     */
    @Override
    public String toSnbt(final CompoundTag2 nbt) {
        final NBTBase tag = unwrapNbtTag(nbt);

        return tag != null
                ? tag.toString()
                : null;
    }

    @Override
    public void setFireballDirection(final Entity entity, final Vector dir, final double speed) {
        // The direction is set first, then fields b, c and d are scaled by speed and passed to
        // n(), e.g. speed 2 doubles each component; D is set to true last.
        final EntityFireball fireball = ((CraftFireball)entity).getHandle();

        fireball.setDirection(
                dir.getX(),
                dir.getY(),
                dir.getZ());

        fireball.n( // lerpMotion
                fireball.b * speed,
                fireball.c * speed,
                fireball.d * speed);

        fireball.D = true;
    }

    /**
     * Passes the message to the server's d(message).
     */
    @Override
    public void setMotd(final String message) {
        MinecraftServer.getServer()
                .d(message);
    }


    /**
     * Every packet in this class goes out through the connection held in the handle's b field.
     */
    private static PlayerConnection getConnection(final EntityPlayer handle) {
        return handle.b;
    }

    /**
     * Scans DamageSource's public static fields for one whose w() string equals id and returns
     * null if none matches; reflection errors are wrapped in RuntimeException.
     */
    @Nullable
    private static DamageSource findDamageSource(final String id) {
        try {
            for (final Field field : DamageSource.class.getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    final DamageSource source = (DamageSource) field.get(null);

                    if (source.w().equals(id)) // msgId
                        return source;
                }
            }

            return null;

        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    
    /**
     * Empty when nothing is registered under the key, which sends setBlockNbt on to the mapper's
     * alternatives.
     */
    private static Optional<Block> getBlockByKey(final MinecraftKey loc) {
        return IRegistry.V.b(loc);
    }

    /**
     * Reverse lookup that names a block for getBlockNbt and getBlockDataName.
     */
    private static MinecraftKey getBlockKey(final Block block) {
        return IRegistry.V.b(block);
    }

    /**
     * Builds a key from the name and casts the lookup result to EntityTypes; spawnEntity and
     * createNmsEntity both use it.
     */
    private static EntityTypes<?> getEntityType(final String id) {
        return (EntityTypes<?>) IRegistry.X.a(new MinecraftKey(id));
    }
    
    /**
     * Called once to fill anvilContainerType; a null result is caught by the constructor's field
     * check.
     */
    @Nullable
    private static Containers<?> getContainerType(final String name) {
        return (Containers<?>) IRegistry.ah.a(new MinecraftKey(name));
    }

    /**
     * Calculates the damage of a melee hit, including the enchantment bonus and the critical hit multiplier.
     */
    @Override
    public float getAttackDamage(final Player player) {
        final EntityPlayer handle = ((CraftPlayer) player).getHandle();

        final float attackStrength = handle.v(0.5F);          ////// getAttackStrengthScale(0.5F)
        final float attackModifier = (float) handle.b(GenericAttributes.f); // getAttributeValue

        // If a reflective call below throws, the values not yet set keep these defaults, so the
        // result then ignores the enchantment bonus, sprinting or the critical flag.
        float enchantDamage = 0.0F;
        boolean sprint = false;
        boolean crit = false;

        try {
            enchantDamage = EnchantmentManager.a(           ////// getDamageBonus(target.getMobType())
                    (net.minecraft.world.item.ItemStack) this.getMainHandItemMethod.invoke(handle),
                    EnumMonsterType.a);
            sprint = (boolean) this.isSprintingMethod.invoke(handle);
            crit = (boolean) this.isCriticalMethod.invoke(handle);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Base damage scales with strength squared: modifier 7 at strength 1 gives 7 * (0.2 + 0.8)
        // = 7, and at strength 0.5 gives 7 * (0.2 + 0.25 * 0.8) = 2.8. The enchantment bonus
        // scales linearly, e.g. 1.25 at strength 0.5 gives 0.625.
        float damage = attackModifier * (0.2F + attackStrength * attackStrength * 0.8F);
        final float bonusDamage = enchantDamage * attackStrength;

        // When both parts are zero or below the result is exactly 0, before any multiplier.
        if (damage <= 0.0F && bonusDamage <= 0.0F)
            return 0.0F;

        // A critical needs strength above 0.9, K above 0, aw() and b_() false, no sprinting, no
        // o_2 effect, the reflected critical flag false and bO() false. Example: modifier 7,
        // strength 1, bonus 1.25 and a critical give 7 * 1.5 + 1.25 = 11.75; the bonus is added
        // after the multiplier, so it is never multiplied.
        final boolean critPossible = attackStrength > 0.9F
                && handle.K > 0.0F
                && !handle.aw()
                && !handle.b_()
                && !sprint
                && !handle.a(MobEffects.o_2)
                && !crit
                && !handle.bO();

        if (critPossible) //////// Do Critical
            damage *= 1.5F;

        return damage + bonusDamage;
    }

    @Override
    @Nullable
    public Entity getEntityById(final org.bukkit.World world, final int id) {
        final net.minecraft.world.level.World nmsWorld = ((CraftWorld) world).getHandle();
        final net.minecraft.world.entity.Entity entity = nmsWorld.a(id);

        // Returns null when the world has no entity with that id.
        return entity != null
                ? entity.getBukkitEntity()
                : null;
    }

    /**
     * Combines the item's modifiers for attribute f in slot a on a base of 1.0, then adds the
     * enchantment bonus for EnumMonsterType.a; with no modifiers the result is 1.0 plus that
     * bonus.
     */
    @Override
    public double getItemDamage(final ItemStack item) {
        final net.minecraft.world.item.ItemStack nms = CraftItemStack.asNMSCopy(item);

        final Collection<AttributeModifier> modifiers
                = nms.a(EnumItemSlot.a) // getAttributeModifiers
                .get(GenericAttributes.f);

        double d0 = 1.0D;

        if (!modifiers.isEmpty()) {
            // Modifiers are applied in three passes: first all additions, then percentages of the
            // added sum, then multipliers. For example, modifiers +5 and ×0.5 (operation c) give
            // d1 = 6 and d2 = 6 * (1 + 0.5) = 9.
            double d1 = 1.0D;

            for (AttributeModifier modifier :  modifiers) {
                if (modifier.c() == AttributeModifier.Operation.a)
                    d1 += modifier.d();
            }

            // Percent-of-base modifiers each add a share of d1, so they do not compound: two of
            // 0.5 on d1 = 6 give 6 + 3 + 3 = 12, while two multipliers of 0.5 in the next loop
            // give 6 * 1.5 * 1.5 = 13.5.
            double d2 = d1;

            for (final AttributeModifier modifier : modifiers) {
                if (modifier.c() == AttributeModifier.Operation.b)
                    d2 += d1 * modifier.d();
            }

            for (final AttributeModifier modifier : modifiers) {
                if (modifier.c() == AttributeModifier.Operation.c)
                    d2 *= (1.0D + modifier.d());
            }

            // The combined value goes through the attribute's a(d2) before the enchantment bonus
            // is added.
            d0 = GenericAttributes.f.a(d2);
        }

        d0 += EnchantmentManager.a(nms, EnumMonsterType.a);

        return d0;
    }

    /**
     * Writes straight into the command map's knownCommands under the bare name; an existing
     * command of that name is replaced, and only that one name is added.
     */
    @Override
    public void registerCommand(final String name, final org.bukkit.command.Command bukkitCommand) {
        final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();

        //noinspection UnstableApiUsage
        ((Map<String, org.bukkit.command.Command>) ReflectionUtil.getFieldValue(
                SimpleCommandMap.class, "knownCommands", commandMap
        )).put(name, bukkitCommand);
    }

    /**
     * Sends game-state effect l with 1.0F for true and 0.0F for false, to that player only.
     */
    @Override
    public void setFlightAllowed(final Player player, final boolean state) {
        sendPacket(
                player,
                new PacketPlayOutGameStateChange(
                        PacketPlayOutGameStateChange.l,
                        state ? 1.0F : 0.0F)
        );
    }

    /**
     * Returns a new help map whose initializeGeneralTopics first runs the wrapped map's version
     * and then run; anything run throws is printed, not propagated. Only that method is
     * overridden, so every other call works on the new map's own inherited state, not the
     * delegate's.
     */
    @Override
    public HelpMap wrapHelpMap(final HelpMap map, final Runnable run) {
        final SimpleHelpMap delegate = (SimpleHelpMap) map;

        return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {
            @Override
            public synchronized void initializeGeneralTopics() {
                delegate.initializeGeneralTopics();

                try {
                    run.run();
                } catch (final Throwable e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Replaces CraftServer's helpMap field on the running server by reflection; on failure the
     * trace is printed and the old map stays.
     */
    @Override
    public void setHelpMap(final HelpMap map) {
        try {
            final Field field = ReflectionUtil.findField(CraftServer.class, "helpMap");

            field.set(Bukkit.getServer(), map);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the NMS entity for the type without loading NBT or adding it to the world, unlike
     * spawnEntity.
     */
    @Override
    public Object createNmsEntity(final EntityType type, final org.bukkit.World world) {
        return getEntityType(type.getName()).a(((CraftWorld) world).getHandle());
    }

    /**
     * Invokes the reflected c(DamageSource) with DamageSource.n and returns the sound's key from
     * IRegistry.S.b as a string; a null sound or a failed call gives null. The cast to
     * EntityLiving sits outside the try, so a non-living entity throws.
     */
    @Override
    @Nullable
    public String getHurtSoundName(final Entity entity) {
        final net.minecraft.world.entity.EntityLiving entityLiving
                = (net.minecraft.world.entity.EntityLiving) ((CraftEntity) entity).getHandle();

        try {
            final SoundEffect sound = (SoundEffect) this.getHurtSoundMethod.invoke(entityLiving, DamageSource.n);
            if (sound == null)
                return null;

            return IRegistry.S.b(sound).toString();

        } catch (final Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Works like getHurtSoundName but with the argument-less x_() getter.
     */
    @Override
    @Nullable
    public String getDeathSoundName(final Entity entity) {
        final net.minecraft.world.entity.EntityLiving entityLiving
                = (net.minecraft.world.entity.EntityLiving) ((CraftEntity) entity).getHandle();

        try {
            final SoundEffect sound = (SoundEffect) this.getDeathSoundMethod.invoke(entityLiving);
            if (sound == null)
                return null;

            return IRegistry.S.b(sound).toString();

        } catch (final Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Builds one packet and passes it to nmsWorld.n().ac().a with null first, then the location, a
     * distance value and the world's ab(). The distance is 16 for volume up to 1 and volume * 16
     * above it: volume 0.5 gives 16, volume 2 gives 32.
     */
    @Override
    public void playCustomSound(final Location loc, final String name, final float volume, final float pitch, final long seed) {
        final PacketPlayOutCustomSoundEffect packet = new PacketPlayOutCustomSoundEffect(
                new MinecraftKey(name), SoundCategory.a,
                new Vec3D(loc.getX(), loc.getY(), loc.getZ()),
                volume, pitch, seed);

        final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();

        nmsWorld.n().ac().a(null, loc.getX(), loc.getY(), loc.getZ(), volume > 1.0F ? volume * 16.0F : 16.0D, nmsWorld.ab(),
                packet);
    }

    /**
     * Sends the packet only to this player, wherever they stand; the sound is placed at loc.
     */
    @Override
    public void playCustomSound(final Player player, final Location loc, final String name, final float volume, final float pitch, final long seed) {
        sendPacket(
                player,
                new PacketPlayOutCustomSoundEffect(
                        new MinecraftKey(name), SoundCategory.a,
                        new Vec3D(loc.getX(), loc.getY(), loc.getZ()),
                        volume, pitch, seed
                )
        );
    }

    /**
     * Same distribution as the location-based custom-sound method, with the Bukkit sound converted
     * by CraftSound.getSoundEffect.
     */
    @Override
    public void playSound(final Location loc, final Sound sound, final float volume, final float pitch, final long seed) {
        final PacketPlayOutNamedSoundEffect packet = new PacketPlayOutNamedSoundEffect(
                CraftSound.getSoundEffect(sound),
                SoundCategory.a,
                loc.getX(), loc.getY(), loc.getZ(),
                volume, pitch,
                seed);

        final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();

        nmsWorld.n().ac().a(null, loc.getX(), loc.getY(), loc.getZ(), volume > 1.0F ? volume * 16.0F : 16.0D, nmsWorld.ab(),
                packet);
    }

    /**
     * Sends to this one player only, like the player-targeted custom-sound method.
     */
    @Override
    public void playSound(final Player player, final Location loc, final Sound sound, final float volume, final float pitch, final long seed) {
        sendPacket(
                player,
                new PacketPlayOutNamedSoundEffect(
                        CraftSound.getSoundEffect(sound),
                        SoundCategory.a,
                        loc.getX(), loc.getY(), loc.getZ(),
                        volume, pitch,
                        seed)
        );
    }

    /**
     * Reads the NMS instance behind the Bukkit attribute, takes its modifier set from field "d",
     * and returns each modifier's a() value; equal values collapse into one entry of the returned
     * set.
     */
    @Override
    public Set<Object> getModifierTargets(final AttributeInstance instance) {
        final Object nmsAttributeInstance = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", instance);

        final Set<AttributeModifier> nmsModifiers = (Set<AttributeModifier>) ReflectionUtil.getField(this.modifiersField, nmsAttributeInstance);

        return nmsModifiers.stream()
                .map(modifier -> modifier.a())
                .collect(Collectors.toSet());
    }

    /**
     * Public entry point for unwrapNbtTag; returns null for tag types it cannot convert.
     */
    @Override
    public Object toNbtValue(final Tag<?> value) {
        return unwrapNbtTag(value);
    }
}
