/*
 * Maps the plugin's adapter calls onto the server internals of the v1_19_R3 CraftBukkit build. It
 * sends hand-built packets over each player's connection: time, game state, scoreboard teams,
 * player info, windows, equipment and sounds. It also moves entity, block, item and player data
 * between the server's NBT tag classes and the plugin's NbtValue wrappers through the paired
 * fromNbt and toNbt converters. Members that can't be reached by name are resolved once by
 * reflection in the constructor and kept in final fields that later calls reuse. Most methods cast
 * Bukkit objects to their Craft classes to reach the internal handle, so they expect objects
 * created by this server implementation.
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
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunk;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.players.PlayerList;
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
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.CraftSound;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R3.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;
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

/**
 * Unchecked casts are suppressed class-wide because reflective lookups return plain Object values
 * and generic tag and property types have to be rebound. Each instance holds only the reflective
 * handles below, and they never change after construction.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class NmsAdapter6 extends NmsAdapterBase {

    // Static table read from field "a" of the game-state type class and keyed by integer id;
    // sendGameState looks ids up here, so an id missing from it sends nothing.
    private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateById;
    // Data watcher key read from a static field of EntityHuman; setSkinLayers writes a byte
    // through it.
    private final DataWatcherObject<Byte> skinLayersData;
    // Method "b" of PlayerChunkMap taking a long; canSpawnEntityNear passes it the chunk pair
    // packed by ChunkCoordIntPair.a().
    private final Method chunkPlayersMethod;
    // Two-string method "a" of PropertyManager; getServerProperty passes it the key and null.
    private final Method serverPropertyMethod;
    // Entry list field "b" of the player info update packet; updateGameModeFor reads it and
    // replaces it.
    private final Field playerInfoEntriesField;
    // Field "o" of the anvil container base class; openAnvilGui overwrites it on each new
    // container.
    private final Field anvilContainerAccessField;
    // No-argument method of EntityLiving that getDeathSound invokes reflectively.
    private final Method deathSoundMethod;
    // One-argument method of EntityLiving taking a DamageSource; getHurtSound invokes it.
    private final Method damageSoundMethod;

    // versionId is only handed to the base class. The constructor passes on whatever the
    // reflective lookups throw, and otherwise can still fail at the null check below.
    public NmsAdapter6(final int versionId) throws Exception {
        super(versionId);

        // A null target makes this a read of a static field rather than of an instance.
        this.gameStateById = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
        this.skinLayersData = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bJ", null);
        this.chunkPlayersMethod = ReflectionUtil.getAccessibleMethod(PlayerChunkMap.class, "b", long.class);
        this.serverPropertyMethod = ReflectionUtil.getAccessibleMethod(PropertyManager.class, "a", String.class, String.class);
        this.playerInfoEntriesField = ReflectionUtil.getAccessibleField(ClientboundPlayerInfoUpdatePacket.class, "b");
        this.anvilContainerAccessField = ReflectionUtil.getAccessibleField(ContainerAnvilAbstract.class, "o");
        this.damageSoundMethod = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "d", DamageSource.class);
        this.deathSoundMethod = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "x_");

        // ensure that all fields/methods above are set
        for (Field field : getClass().getDeclaredFields()) {

            // Walks every private instance field of the runtime class and throws SecurityException
            // naming the first one still null. A lookup that yielded nothing therefore stops
            // construction here instead of surfacing as a NullPointerException in a later call.
            // Reading private fields declared in this same class needs no setAccessible.
            if (Modifier.isPrivate(field.getModifiers())
                    && !Modifier.isStatic(field.getModifiers())
                    && field.get(this) == null)
                throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
        }
    }

    // One fresh compound is handed to d of the entity, then receives the key with the int 1 for
    // true or 0 for false, and then goes to g. Whatever d left in the compound is passed to g
    // together with the key.
    public void setNbtBoolean(final Entity entity, final String key, final boolean value) {
        final net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        final NBTTagCompound nbt = new NBTTagCompound();

        nmsEntity.d(nbt);
        nbt.a(key, value ? 1 : 0);
        nmsEntity.g(nbt);
    }

    // A null location never reaches the coordinate call: n is called on the navigation and the
    // method returns. Any other location goes to a of the navigation with its x, y, z and the
    // fixed 1d. The entity must be an EntityInsentient, otherwise the first cast throws
    // ClassCastException.
    @Override
    public void pathfindTo(final Entity entity, final Location location) {
        final EntityInsentient nmsEntity = (EntityInsentient) ((CraftEntity) entity).getHandle();
        final Navigation navigation = (Navigation) nmsEntity.G();

        if (location == null) {
            navigation.n();
            return;
        }

        nmsEntity.G().a(location.getX(), location.getY(), location.getZ(), 1d);
    }

    // Builds one update-time packet from the player's own time as reported by getPlayerTime, the
    // given dayTime and false, and sends it to that player alone.
    @Override
    public void sendWorldTimePacket(final Player player, final long dayTime) {
        final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(
                player.getPlayerTime(),
                dayTime,
                false);

        getConnection(((CraftPlayer) player).getHandle()).a(packet);
    }

    // An id that is not in gameStateById returns silently, so callers get no sign that nothing was
    // sent.
    @Override
    public void sendGameState(final Player player, final int id, final float val) {
        final PacketPlayOutGameStateChange.a gameState = this.gameStateById.get(id);
        if (gameState == null)
            return;

        getConnection(((CraftPlayer) player).getHandle()).a(new PacketPlayOutGameStateChange(gameState, val));
    }

    // The receivers first lose any earlier team for this color, and an empty players collection
    // stops right after that removal, leaving no team for the color. Otherwise a team named by
    // NmsAdapter7.getTeamColorKey(color) is built on a throwaway Scoreboard that is never
    // registered on the server; it exists only to be encoded into a single packet.
    @Override
    public void updateTeamColor(final Collection<Player> players, final Collection<Player> receivers, final ChatColor color) {
        removeColorTeam(receivers, color);

        if (players.isEmpty())
            return;

        final ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), NmsAdapter7.getTeamColorKey(color));
        // The Bungee color is mapped to the Bukkit color, whose char then picks the internal
        // formatting value.
        team.a(EnumChatFormat.a(Helper.get().getBukkitChatColorFromBungee(color).getChar()));

        // Team entries are display names with color codes stripped, so a display name of
        // "§aBuilder" is added as "Builder".
        for (final Player player: players)
            team.g().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(player)));

        // The packet is created once, and the same instance is sent to every receiver.
        final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

        // send packet
        for (final Player player: receivers)
            getConnection(((CraftPlayer) player).getHandle()).a(packet);
    }

    // Follows the same remove-then-rebuild order as updateTeamColor, but under the single key from
    // NmsAdapter7.getPlayerKey, so each call replaces the whole set of listed players for those
    // receivers. The throwaway team gets the visibility constant b.
    @Override
    public void hideNameTags(final Collection<Player> players, final Collection<Player> receivers) {
        // --------------- Hide name tags
        removeNameTagTeam(receivers);

        if (players.isEmpty())
            return;

        final ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), NmsAdapter7.getPlayerKey());
        team.a(ScoreboardTeamBase.EnumNameTagVisibility.b);

        for (final Player player: players)
            team.g().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(player)));

        final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

        // send packet
        for (final Player player: receivers)
            getConnection(((CraftPlayer) player).getHandle()).a(packet);
    }

    // Builds the team packet by encoding raw bytes and letting the packet's buffer constructor
    // read them: the team id string, then the single byte 1, and nothing else.
    @Override
    public void sendScoreboardTeamData(final Collection<Player> receivers, final String id) {
        // The buffer is direct and unpooled. The finally block releases it after all sends, and
        // also when encoding, parsing or sending throws.
        final ByteBuf buffer = Unpooled.directBuffer();

        try {
            final PacketDataSerializer serializer = new PacketDataSerializer(buffer);
            serializer.a(id);
            serializer.writeByte(1);

            final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam(serializer);

            for (final Player player: receivers)
                getConnection(((CraftPlayer) player).getHandle()).a(packet);
        } finally {
            buffer.release();
        }
    }

    // Sends game-state id 3 with the mode as its float value, so nothing is sent when id 3 is
    // absent from gameStateById.
    @Override
    public void setGameMode(final Player player, final int gameMode) {
        sendGameState(player, 3, gameMode);
    }

    // Starts from a player info update packet for this player with action c. Through the
    // reflective entry field it then swaps in copies of the entries that differ only in game mode,
    // with fields a, b, c, d, f and g taken from each original entry. If reflection fails, the
    // stack trace is printed and the unmodified packet is still sent.
    @Override
    public void updateGameModeFor(final Player player, final List<Player> receivers, final int gameMode) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        final ClientboundPlayerInfoUpdatePacket removePacket = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.c, nmsPlayer);

        try {
            // replace the entries with copies carrying the requested game mode
            final List<ClientboundPlayerInfoUpdatePacket.b> list = (List<ClientboundPlayerInfoUpdatePacket.b>) this.playerInfoEntriesField.get(removePacket);

            // An empty entry list leaves the packet exactly as built.
            if (!list.isEmpty()) {
                final List<ClientboundPlayerInfoUpdatePacket.b> newList = new ArrayList<>(list.size());

                for (final ClientboundPlayerInfoUpdatePacket.b entry: list) {
                    newList.add(new ClientboundPlayerInfoUpdatePacket.b(
                            entry.a(),
                            entry.b(),
                            entry.c(),
                            entry.d(),
                            EnumGamemode.a(gameMode),
                            entry.f(),
                            entry.g()));

                    // The same newList object is stored on every pass, so after the loop the
                    // packet holds every copied entry in the original order.
                    this.playerInfoEntriesField.set(removePacket, newList);
                }
            }
        } catch (final Exception e1) {
            e1.printStackTrace();
        }

        // Receivers get the packet even when the list was empty or the rewrite failed.
        for (final Player receiver : receivers)
            getConnection(((CraftPlayer) receiver).getHandle()).a(removePacket);
    }

    // Opens an anvil window tied to no block: the subclass returns true from a for every human and
    // does nothing in b, and its container access is swapped out. The player's location is cloned
    // up front so later movement does not change the world and position that the access reports.
    @Override
    public Inventory openAnvilGui(final AnvilGUI gui, final Player player) {
        final CraftPlayer craftPlayer = (CraftPlayer) player;
        final EntityPlayer nmsPlayer = craftPlayer.getHandle();
        final Location loc = player.getLocation().clone();

        // The id comes from the player's own counter before the container is built. The same id
        // goes into the open-window packet so the client window and the server container match.
        final int containerId = nmsPlayer.nextContainerCounter();
        final PlayerInventory inventory = nmsPlayer.fJ();
        final ContainerAnvil container = new ContainerAnvil(containerId, inventory) {

            @Override
            public boolean a(EntityHuman entityhuman) {
                return true;
            }

            @Override
            public void b(net.minecraft.world.entity.player.EntityHuman entityhuman) {}
        };

        // Replace the container access so that it is not bound to a real anvil block
        try {
            // Any function passed to a gets Optional.empty without being run, while getWorld and
            // getPosition still answer from the cloned location. A reflective failure prints the
            // stack trace and keeps the original access.
            this.anvilContainerAccessField.set(container, new ContainerAccess() {
                @Override
                public <T> Optional<T> a(final BiFunction<World, BlockPosition, T> function) {
                    return Optional.empty();
                }

                @Override
                public World getWorld() {
                    return ((CraftWorld) loc.getWorld()).getHandle();
                }
                @Override
                public BlockPosition getPosition() {
                    return new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
                }
            });
        } catch (IllegalArgumentException | IllegalAccessException | SecurityException e1) {
            e1.printStackTrace();
        }

        // The first slot is filled with a paper item named by gui.getDefaultMessage, so the window
        // opens with that named paper already in place.
        final Inventory bukkitInventory = container.getBukkitView().getTopInventory();
        final ItemStack paper = new ItemStack(Material.PAPER);
        final ItemMeta paperMeta = paper.getItemMeta();

        paperMeta.setDisplayName(gui.getDefaultMessage());
        paper.setItemMeta(paperMeta);

        bukkitInventory.setItem(0, paper);

        // The window type is Containers.h, and the title is parsed by
        // CraftChatMessage.fromStringOrNull. The packet goes out before the container is stored on
        // the player.
        final PacketPlayOutOpenWindow packetOpen = new PacketPlayOutOpenWindow(containerId, Containers.h, CraftChatMessage.fromStringOrNull(gui.getTitle()));

        getConnection(nmsPlayer).a(packetOpen);

        // The container is stored in bP and then passed to a of the player. The returned inventory
        // is the Bukkit top inventory of this same container, so items set on it land in the
        // container itself.
        nmsPlayer.bP = container;
        nmsPlayer.a(nmsPlayer.bP);

        return bukkitInventory;
    }

    // The cast to DedicatedServer sits inside the try, so on any other server, as on any
    // reflective failure, the stack trace is printed and null is returned. The property method
    // receives the key and null as its two arguments.
    @Override
    public String getServerProperty(final String key) {
        try {
            return (String) this.serverPropertyMethod.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), key, null);
        } catch (final Exception e1) {
            e1.printStackTrace();
        }

        return null;
    }

    // Takes one of four paths by entity kind and target world. An entity that is not a player uses
    // teleportTo with a Position when the world differs. Otherwise it calls a with coordinates,
    // yaw and pitch, followed by r with the yaw. A player in the same world goes through the
    // teleport(location) of its connection.
    @Override
    public void teleportWithoutEvent(final org.bukkit.entity.Entity entity, final Location location) {
        final CraftWorld craftWorld = (CraftWorld) location.getWorld();
        final WorldServer nmsWorld = craftWorld.getHandle();

        if (!(entity instanceof CraftPlayer)) {
            final net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();

            if (!location.getWorld().equals(entity.getWorld())) {
                // teleporting in another world

                nmsEntity.teleportTo(nmsWorld, new Position(location.getX(), location.getY(), location.getZ()));
            } else {
                // teleporting in the same world

                nmsEntity.a(
                        location.getX(),
                        location.getY(),
                        location.getZ(),
                        location.getYaw(),
                        location.getPitch());

                nmsEntity.r(location.getYaw());
            }
        } else {
            final EntityPlayer nmsPlayer = ((CraftPlayer) entity).getHandle();

            if (entity.getWorld().equals(location.getWorld())) {
                // teleport in same world

                getConnection(nmsPlayer).teleport(location);
            } else {
                // teleport in another world
                final CraftServer craftServer = (CraftServer) Bukkit.getServer();

                // For a player changing worlds, a public five-argument respawn is looked up on
                // PlayerList and invoked. If that method does not exist or its invocation throws,
                // the exception is dropped and the six-argument respawn is called with
                // RespawnReason.PLUGIN instead.
                try {
                    PlayerList.class
                        .getMethod("respawn", EntityPlayer.class, WorldServer.class, boolean.class, Location.class, boolean.class)
                        .invoke(craftServer.getHandle(), nmsPlayer, nmsWorld, true, location, true);
                } catch (final Exception e) {
                    craftServer.getHandle().respawn(nmsPlayer, nmsWorld, true, location, true, PlayerRespawnEvent.RespawnReason.PLUGIN);
                }
            }
        }
    }

    // packet must be an internal Packet; anything else makes the cast throw ClassCastException.
    @Override
    public void sendPacket(final Player player, final Object packet) {
        getConnection(((CraftPlayer) player).getHandle()).a((Packet) packet);
    }

    // f writes into a fresh compound, and the result is converted. A compound tag always comes out
    // of fromNbt as a CompoundNbtValue, which is what makes the cast hold.
    @Override
    public CompoundNbtValue getEntityNbt(final org.bukkit.entity.Entity entity) {
        final net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        final NBTTagCompound nbt = nmsEntity.f(new NBTTagCompound());

        return (CompoundNbtValue) fromNbt(nbt);
    }

    // Dispatches on the tag's numeric type id from the NBT format: 1 byte, 2 short, 3 int, 4 long,
    // 5 float, 6 double, 7 byte array, 8 string, 9 list, 10 compound, 11 int array, 12 long array.
    // Any other id, such as 0, returns null. Lists and compounds recurse and drop children that
    // convert to null, so a result can hold fewer entries than its tag.
    private NbtValue<?> fromNbt(final NBTBase nbt) {
        switch (nbt.b()) {
        case 1:
            return new ByteNbtValue(((NBTTagByte) nbt).i());
        case 2:
            return new ShortNbtValue(((NBTTagShort) nbt).h());
        case 3:
            return new IntNbtValue(((NBTTagInt) nbt).g());
        case 4:
            return new LongNbtValue(((NBTTagLong) nbt).f());
        case 5:
            return new FloatNbtValue(((NBTTagFloat) nbt).k());
        case 6:
            return new DoubleNbtValue(((NBTTagDouble) nbt).j());
        case 7:
            return new ByteArrayNbtValue(((NBTTagByteArray) nbt).e());
        case 8:
            return new StringNbtValue(nbt.f_());
        case 9: {
            final NBTTagList list = (NBTTagList) nbt;

            // Worked example: a list tag holding the bytes 1 and 2 becomes an NbtList of two
            // ByteNbtValue entries in index order.
            final NbtList result = new NbtList(new ArrayList<>(list.size()));

            for (int i = 0; i < list.size(); ++i) {
                final NbtValue<?> nbtValue = fromNbt(list.k(i));

                if (nbtValue != null)
                    result.getValue().add(nbtValue);
            }

            return result;
        }
        case 10: {
            final NBTTagCompound compound = (NBTTagCompound) nbt;

            // Each compound entry becomes an EnchantTag pairing the key with its converted value,
            // collected in an ArrayDeque presized from f of the compound.
            final CompoundNbtValue result = new CompoundNbtValue(new ArrayDeque<>(compound.f()));

            for (final String nbtKey : compound.e()) {
                final NbtValue<?> nbtValue = fromNbt(compound.c(nbtKey));

                if (nbtValue != null)
                    result.getValue().add(new EnchantTag(nbtKey, nbtValue));
            }

            return result;
        }
        case 11:
            return new IntArrayNbtValue(((NBTTagIntArray) nbt).g());
        case 12:
            return new LongArrayNbtValue(((NBTTagLongArray) nbt).g());
        }

        return null;
    }

    // Inverse of fromNbt, keyed by the wrapper's type enum. Types not listed return null, and null
    // children are left out of lists and compounds.
    @Override
    public NBTBase toNbt(final NbtValue<?> nbt) {
        switch (nbt.getType()) {
        case BYTE:
            return NBTTagByte.a(((ByteNbtValue) nbt).getValue());
        case SHORT:
            return NBTTagShort.a(((ShortNbtValue) nbt).getValue());
        case INTEGER:
            return NBTTagInt.a(((IntNbtValue) nbt).getValue());
        case LONG:
            return NBTTagLong.a(((LongNbtValue) nbt).getValue());
        case FLOAT:
            return NBTTagFloat.a(((FloatNbtValue) nbt).getValue());
        case DOUBLE:
            return NBTTagDouble.a(((DoubleNbtValue) nbt).getValue());
        case ARRAY_BYTE:
            return new NBTTagByteArray(((ByteArrayNbtValue) nbt).getValue());
        case STRING:
            return NBTTagString.a(((StringNbtValue) nbt).getValue());
        // There is no boolean tag, so true and false are stored as the bytes 1 and 0. Reading such
        // a value back through fromNbt yields a ByteNbtValue, not an NbtBoolean.
        case BOOLEAN:
            return NBTTagByte.a((byte) (((NbtBoolean) nbt).getValue() ? 1 : 0));
        case COLLECTION: {
            final NbtList list = (NbtList) nbt;
            final NBTTagList result = new NBTTagList();

            for (final NbtValue<?> entry : list.getValue()) {
                final NBTBase entryValue = toNbt(entry);

                if (entryValue != null)
                    result.add(entryValue);
            }

            return result;
        }
        // COLLECTION_FLAGS is the compound case: each EnchantTag supplies the key, and its tag
        // value is cast to NbtValue before converting.
        case COLLECTION_FLAGS: {
            final CompoundNbtValue compound = (CompoundNbtValue) nbt;
            final NBTTagCompound result = new NBTTagCompound();

            for (final EnchantTag entry : compound.getValue()) {
                final NBTBase entryValue = toNbt((NbtValue<?>) entry.getTagValue());

                if (entryValue != null)
                    result.a(entry.getKey(), entryValue);
            }

            return result;
        }
        case ARRAY_INTEGER:
            return new NBTTagIntArray(((IntArrayNbtValue) nbt).getValue());
        case ARRAY_LONG:
            return new NBTTagLongArray(((LongArrayNbtValue) nbt).getValue());
        }

        return null;
    }

    // Captures a block as up to three entries: "type" holds the block's registry key, "hologram"
    // holds the tile entity's data minus its id and coordinates, and "state" maps each property of
    // the block state to a string. setBlockNbt reads the same three keys back.
    @Nullable
    @Override
    public CompoundNbtValue getBlockNbt(final Location location) {
        final CompoundNbtValue nbt = new CompoundNbtValue();
        final World world = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition blockPos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        // ++++++++++++++ Type

        nbt.addEntry(
            new EnchantTag("type", new StringNbtValue(getBlockKey(world.a_(blockPos).b()).a())));

        // ++++++++++++++ TileEntity

        final TileEntity tileEntity = world.c_(blockPos);

        if (tileEntity != null) {
            final NBTTagCompound tileNbt = tileEntity.m();

            // Tile data holding only id, x, y and z, four keys, is skipped. A single extra key
            // brings the count to five, and the data is kept with just that extra key left after
            // stripping.
            if (tileNbt.f() >= 5) { // min required tile nbt keys: "id", "x", "y", "z", 1
                final CompoundNbtValue tileCompound = (CompoundNbtValue) fromNbt(tileNbt);

                // The id and coordinates are stripped so the data can be applied at another
                // position; setBlockNbt writes the target coordinates back in.
                tileCompound.removeEntry("id");
                tileCompound.removeEntry("x");
                tileCompound.removeEntry("y");
                tileCompound.removeEntry("z");

                nbt.getValue().add(new EnchantTag("hologram", tileCompound));
            }
        }

        // ++++++++++++++ Block State

        final CompoundNbtValue stateCompound = new CompoundNbtValue();

        // Each property becomes a string entry named by f of the property, with its current value
        // turned into text by getPropertyName. A block with no properties gets no "state" entry.
        for (final Map.Entry<IBlockState<?>, Comparable<?>> entry: world.a_(blockPos).y().entrySet())
            stateCompound.addEntry(new EnchantTag(entry.getKey().f(), new StringNbtValue(getPropertyName(entry.getKey(), entry.getValue()))));

        if (stateCompound.getValue().size() >= 1)
            nbt.addEntry(new EnchantTag("state", stateCompound));

        return nbt.getValue().size() >= 1 ? nbt : null;
    }

    // Binds the property's wildcard type to T so the unchecked cast lets a accept the value. The
    // value has to belong to this same property, as it does when both come from one entry of the
    // block state's map.
    private static <T extends Comparable<T>> String getPropertyName(final IBlockState<T> state, final Comparable<?> value) {
        return state.a((T) value);
    }

    // Applies what getBlockNbt produced: first the block type with its listed properties, then the
    // tile data. Absent entries are skipped, so a compound holding only "hologram" changes the
    // tile entity of whatever block is already there.
    @Override
    public void setBlockNbt(final Location location, final Object nbtObj) {
        final NBTTagCompound nbt = (NBTTagCompound) nbtObj;
        final NBTTagCompound hologramNbt = (NBTTagCompound) nbt.c("hologram");
        final NBTTagCompound stateNbt = (NBTTagCompound) nbt.c("state");
        final NBTTagString typeNbt = (NBTTagString) nbt.c("type");

        final World world = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition blockPos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        // ++++++++++++++ Type + State

        if (typeNbt != null) {
            // Starts from o of the block found under the "type" key, then folds in the "state"
            // entries one by one.
            IBlockData blockData = getBlockByKey(typeNbt.f_()).o();

            if (stateNbt != null) {
                final BlockStateList<Block, IBlockData> stateContainer = (BlockStateList<Block, IBlockData>) blockData.b().n();

                for (final String key : stateNbt.e()) {
                    final NBTBase obj = stateNbt.c(key);

                    // Only string tags, type id 8, are read as property values. Other tags, names
                    // the block lacks, and text that b can't turn into a value are all skipped
                    // without error.
                    if (obj.b() != 8)
                        continue;

                    final IBlockState<?> blockState = stateContainer.a(key);

                    if (blockState == null)
                        continue;

                    final Optional<?> optionalValue = blockState.b(obj.f_());

                    if (optionalValue.isPresent())
                        blockData = withProperty(blockData, blockState, optionalValue.get());
                }
            }

            // set block
            final IBlockData oldBlockData = world.d(location.getBlockX() >> 4, location.getBlockZ() >> 4).a_(blockPos);

            // The previous state is read before the change from the chunk at blockX >> 4 and
            // blockZ >> 4. The arithmetic shift floors, so x = -1 gives chunk -1 and x = 17 gives
            // chunk 1. The second a call, with the old and new states and flag 3, runs only when
            // the first a call with flag 1042 returns true.
            if (world.a(blockPos, blockData, 1042))
                world.a(blockPos, oldBlockData, blockData, 3);
        }

        // ++++++++++++++ TileEntity

        if (hologramNbt != null) {
            // The tile entity is looked up after the block change, so it belongs to the new block.
            // With no tile entity at the position, the "hologram" data is ignored.
            final TileEntity tileEntity = world.c_(blockPos);

            if (tileEntity != null) {
                // Target coordinates are written into the passed-in compound itself before it is
                // applied, so this call changes the caller's tag.
                hologramNbt.a("x", location.getBlockX());
                hologramNbt.a("y", location.getBlockY());
                hologramNbt.a("z", location.getBlockZ());

                tileEntity.a(hologramNbt);
            }
        }
    }

    // Uses the same wildcard-binding cast as getPropertyName. state is typed Object so that the
    // wildcard IBlockState from the lookup can be passed, and value must belong to that property.
    private static <T extends Comparable<T>, V extends T> IBlockData withProperty(final IBlockData blockData, final Object state, final Object value) {
        return blockData.a((IBlockState<T>) state, (T) value);
    }

    // The entity type is looked up by the Bukkit type's getName as a registry key. The NBT goes to
    // g before e is called, so the data is already applied when e receives the entity.
    @Override
    public org.bukkit.entity.Entity spawnEntity(final org.bukkit.World world, final EntityType type, final Object nbtObj) {
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        final net.minecraft.world.entity.Entity entity = getEntityTypeByKey(type.getName()).a(nmsWorld);

        entity.g((NBTTagCompound) nbtObj);
        nmsWorld.e(entity);

        return entity.getBukkitEntity();
    }

    // Replaces each sit goal with one whose a always returns false, keeping each wrapper's i
    // value. New wrappers are collected and added after the loop, because adding to a standard set
    // while its iterator is still in use can throw ConcurrentModificationException. One
    // replacement goal instance is shared by all new wrappers, and failures only print a stack
    // trace.
    @Override
    public void disableSitGoal(final org.bukkit.entity.Entity entity) {
        final EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
        final PathfinderGoalSit sitGoal = new PathfinderGoalSit(nmsEntity) {
            @Override
            public boolean a() {
                return false;
            }
        };

        try {
            final Set<PathfinderGoalWrapped> goals = nmsEntity.bN.b();
            final Iterator<PathfinderGoalWrapped> it = goals.iterator();
            final List<PathfinderGoalWrapped> replaced = new ArrayList<>(2);

            while (it.hasNext()) {
                final PathfinderGoalWrapped goal = it.next();

                if (goal.k() instanceof PathfinderGoalSit) {
                    it.remove();
                    // The replacement is itself a PathfinderGoalSit, so calling this again swaps
                    // the replacements for an equivalent one.
                    replaced.add(new PathfinderGoalWrapped(goal.i(), sitGoal));
                }
            }

            goals.addAll(replaced);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // Returns null when the profile has no properties or none under "textures". Otherwise it
    // returns the value and signature of the first textures property as bytes from
    // String.getBytes, which uses the platform default charset.
    @Override
    public SkinData2 getSkinTexture(final Player player) {
        final GameProfile gameProfile = ((CraftPlayer) player).getProfile();

        if (gameProfile.getProperties().isEmpty())
            return null;

        final Collection<Property> properties = gameProfile.getProperties().get("textures");

        if (properties.isEmpty())
            return null;

        final Property property = properties.iterator().next();
        return new SkinData2(property.getValue().getBytes(), property.getSignature().getBytes());
    }

    // A null result means the lookup threw and the stack trace was printed, while an empty list
    // means no viewers. The chunk map's a receives the chunk pair and false, each entity it
    // reports is cast to Player, and null entries are skipped.
    @Nullable
    @Override
    public List<Player> getPlayersSeeingChunk(final org.bukkit.World world, final int chunkX, final int chunkZ) {
        try {
            final PlayerChunkMap chunkMap = ((CraftWorld) world).getHandle().k().a;

            final ArrayList<Player> list = new ArrayList<>();

            chunkMap.a(new ChunkCoordIntPair(chunkX, chunkZ), false).forEach(nmsEntity -> {
                if (nmsEntity == null)
                    return;

                list.add((Player) nmsEntity.getBukkitEntity());
            });

            return list;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public CompoundNbtValue getItemNbt(final ItemStack itemStack) {
        final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(itemStack);
        final NBTTagCompound nbt = new NBTTagCompound();

        // A null internal copy yields null. Otherwise the compound returned by b is converted, and
        // a compound always comes out as a CompoundNbtValue.
        return nmsItem != null ? (CompoundNbtValue) fromNbt(nmsItem.b(nbt)) : null;
    }

    // Inverse of getItemNbt: toNbt turns the compound wrapper into an NBTTagCompound, ItemStack.a
    // builds the internal item from it, and that item is copied into a Bukkit stack.
    @Override
    public ItemStack toItemStack(final CompoundNbtValue nbt) {
        final NBTTagCompound nmsNbt = (NBTTagCompound) toNbt(nbt);
        return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a(nmsNbt));
    }

    // A scratch compound is passed to a of fK(), and only its "abilities" entry is returned, read
    // as a compound wrapper.
    @Override
    public CompoundNbtValue getPlayerAbilities(final Player player) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        final NBTTagCompound save = new NBTTagCompound();

        nmsPlayer.fK().a(save);

        return ((CompoundNbtValue) fromNbt(save)).getEntry("abilities").getAs(CompoundNbtValue.class);
    }

    // Mirrors getPlayerAbilities: the wrapper is nested under "abilities" in a scratch compound,
    // that compound is given to b of fK(), and w of the player is called afterwards.
    @Override
    public void setPlayerAbilities(final Player player, final CompoundNbtValue abilities) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        final NBTTagCompound save = new NBTTagCompound();

        save.a("abilities", toNbt(abilities));

        nmsPlayer.fK().b(save);
        nmsPlayer.w();
    }

    @Override
    public String getPlayerDisplayName3(final Player player) {
        // Returns the plain string of the component obtained from eC().b() of the player's handle.
        return ((CraftPlayer) player).getHandle().eC().b().getString();
    }

    // Hands the player to a of the chunk map twice. First o receives coordinates 1000.0 off the
    // original on both x and z, then it receives the original coordinates, saved from de()
    // beforehand. y is the same in both calls, and the order leaves the player at its original
    // coordinates.
    @Override
    public void refreshPlayerChunks(final Player player) {
        final WorldServer nmsWorld = ((CraftPlayer) player).getHandle().x();
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        final Vec3D oldPos = nmsPlayer.de();

        final double x = oldPos.a();
        final double y = oldPos.b();
        final double z = oldPos.c();

        nmsPlayer.o(x + 1000.0, y, z + 1000.0);
        nmsWorld.k().a.a(nmsPlayer);

        nmsPlayer.o(x, y, z);
        nmsWorld.k().a.a(nmsPlayer);
    }

    @Override
    public Material fromLegacyMaterial(final Material type, final byte data) {
        // Round-trips through the legacy table: type becomes its legacy material, is paired with
        // the data byte in a MaterialData, and is mapped back to a current material.
        return ((CraftMagicNumbers) CraftMagicNumbers.INSTANCE).fromLegacy(new MaterialData(((CraftMagicNumbers) CraftMagicNumbers.INSTANCE).toLegacy(type), data));
    }

    @Override
    public String getBlockDataString(final BlockData blockData) {
        // Only the block's registry key is rendered, so properties carried by the block data do
        // not appear in the string.
        return getBlockKey(((CraftBlockData) blockData).getState().b()).toString();
    }

    // human must be an internal EntityHuman, otherwise the cast throws. The byte 0x7F has the low
    // seven bits set.
    @Override
    public void setSkinLayers(final Object human) {
        ((EntityHuman) human).aj().b(this.skinLayersData, (byte) 0x7F);
    }

    // Each slot is mapped to the internal slot enum through its getInternalIdV17 id, and each item
    // is copied to an internal stack. The result is a one-element array holding a single packet,
    // which carries an empty list when the map is empty.
    @Override
    public Object[] createEquipmentPacket(final int entityId, final Map<HologramEquipment.Slot, ItemStack> equipment) {
        final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = new ArrayList<>(equipment.size());

        for (final Map.Entry<HologramEquipment.Slot, ItemStack> entry: equipment.entrySet())
            list.add(new Pair<>(EnumItemSlot.a(entry.getKey().getInternalIdV17()), CraftItemStack.asNMSCopy(entry.getValue())));

        return new Object[]{new PacketPlayOutEntityEquipment(entityId, list)};
    }

    // The value goes into a compound kept under getCustomDataKey in the meta's unhandled tag map,
    // and computeIfAbsent creates that compound the first time. Any failure only prints a stack
    // trace.
    @Override
    public void setItemNbtValue(final ItemMeta meta, final String key, final NbtValue<?> value) {
        try {
            ((NBTTagCompound) getItemNbtMap(meta)
                .computeIfAbsent(getCustomDataKey(), k -> new NBTTagCompound()))
                .a(key, toNbt(value));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // Returns null when the custom compound is absent, when the key is absent, or when anything
    // throws. The first two cases are silent, and the last prints a stack trace.
    @Override
    public NbtValue<?> getItemNbtValue(final ItemMeta meta, final String key) {
        try {
            final NBTTagCompound nbtCompound = (NBTTagCompound) getItemNbtMap(meta).get(getCustomDataKey());

            if (nbtCompound == null)
                return null;

            final NBTBase nbt = nbtCompound.c(key);
            if (nbt == null)
                return null;

            return fromNbt(nbt);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Reads the map through the shared reflective NmsReflection.unhandledTagsField. Field.get
    // returns the meta's own map object, so writes through it change the meta.
    private Map<String, NBTBase> getItemNbtMap(final ItemMeta meta) throws Exception {
        return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
    }

    // source must be a living entity, and a of the source receives the target's handle and the int
    // damage.
    @Override
    public void attackEntity(
        final org.bukkit.entity.Entity source,
        final org.bukkit.entity.Entity target,
        final int attackDamage
    ) {
        ((EntityLiving) ((CraftEntity) source).getHandle())
            .a(((CraftEntity) target).getHandle(), attackDamage);
    }

    // The section index is shifted left four bits into a block y, so sectionY -2 becomes y -32.
    // That y passes through e of the world before b of the chunk at chunkX, chunkZ. A missing
    // section counts as empty; otherwise c of the section decides.
    @Override
    public boolean isSectionEmpty(final org.bukkit.World world, final int chunkX, final int chunkZ, final int sectionY) {
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();

        final ChunkSection section = nmsWorld.d(chunkX, chunkZ)
            .b(nmsWorld.e(sectionY << 4));

        return section == null || section.c();
    }

    // Text that fails to parse becomes an InvalidParameterException carrying the parser's message.
    // A null parse result becomes an empty compound wrapper.
    @Override
    public NbtValue<?> parseNbt(final String nbt) {
        try {
            final NBTTagCompound tag = MojangsonParser.a(nbt);

            return tag != null ? fromNbt(tag) : new CompoundNbtValue();
        } catch (final CommandSyntaxException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    // The parsed tag goes to a of the existing u() tag when there is one, otherwise to c of the
    // stack. The result is a Craft mirror of the internal stack, not the item passed in. Parse
    // errors become InvalidParameterException, and a null parse result returns the item untouched.
    @Override
    public ItemStack applyItemNbt(final ItemStack item, final String nbt) {
        try {
            final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
            final NBTTagCompound tag = MojangsonParser.a(nbt);

            if (tag == null)
                return item;

            if (nmsStack.u() != null)
                nmsStack.u().a(tag);
            else
                nmsStack.c(tag);

            return CraftItemStack.asCraftMirror(nmsStack);
        } catch (final CommandSyntaxException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    @Override
    public String getItemNbtString(final ItemStack item) {
        final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
        // Returns null when there is no internal stack or it has no u() tag; otherwise it returns
        // that tag's toString text.
        return nmsStack != null && nmsStack.u() != null ? nmsStack.u().toString() : null;
    }

    @Override
    public String nbtToString(final CompoundNbtValue nbt) {
        // Returns null when toNbt has no tag for the wrapper's type.
        final NBTBase nbtBase = toNbt(nbt);

        return nbtBase != null ? nbtBase.toString() : null;
    }

    // The factor 10 cancels when dividing by the length d3, so each field gets the unit direction
    // times speed times 0.1. For direction (0, 0, 2) and speed 1, d2 = 20 and d3 = 20, so d = 20 /
    // 20 * 1 * 0.1 = 0.1 while b and c stay 0. Only fields b, c and d are written.
    @Override
    public void setFireballVelocity(final org.bukkit.entity.Entity ent, final Vector direction, final double speed) {
        final EntityFireball fireball = (EntityFireball) ((CraftEntity) ent).getHandle();

        double d0 = direction.getX() * 10.0D;
        double d1 = direction.getY() * 10.0D;
        double d2 = direction.getZ() * 10.0D;
        final double d3 = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);

        fireball.b = d0 / d3 * speed * 0.1D;
        fireball.c = d1 / d3 * speed * 0.1D;
        fireball.d = d2 / d3 * speed * 0.1D;
    }

    @Override
    public void runConsoleCommand(final String command) {
        // The command string goes straight to d of the running server, with no Bukkit sender
        // involved.
        final MinecraftServer server = MinecraftServer.getServer();
        server.d(command);
    }

    // Packets sent to a single player in this class reach it through the player's b field.
    private static PlayerConnection getConnection(final EntityPlayer player) {
        return player.b;
    }

    // Registries

    private static Block getBlockByKey(final String key) {
        // Blocks are looked up in registry f in both directions: from key to block here, and from
        // block to key in getBlockKey.
        return (Block) BuiltInRegistries.f.a(new MinecraftKey(key));
    }

    private static MinecraftKey getBlockKey(final Block obj) {
        return BuiltInRegistries.f.b(obj);
    }

    private static EntityTypes<?> getEntityTypeByKey(final String key){
        // Entity types come from registry h, and both spawnEntity and createEntity use this
        // lookup.
        return BuiltInRegistries.h.a(new MinecraftKey(key));
    }

    // With m = z(0.5F), the value of attribute f is scaled by 0.2 + m·m·0.8, and the enchantment
    // bonus for eK() is scaled by m. For example, m = 0.5 gives a factor of 0.2 + 0.25·0.8 = 0.4,
    // so a value of 7 becomes 2.8.
    @Override
    public float getAttackDamage(final Player bukkitplayer) {
        final EntityPlayer p = ((CraftPlayer) bukkitplayer).getHandle();
        float magicDamageMultiplier = p.z(0.5F);
        float baseDamage = (float) p.b(GenericAttributes.f);
        float magicDamage = EnchantmentManager.a(p.eK(), EnumMonsterType.a);

        baseDamage *= 0.2F + magicDamageMultiplier * magicDamageMultiplier * 0.8F;
        magicDamage *= magicDamageMultiplier;

        // When both parts are zero or below, 0 is returned before the 1.5 check.
        if (baseDamage <= 0.0F && magicDamage <= 0.0F)
            return 0.0F;

        // crit needs m above 0.9, p.Z above 0, and false results from ax, z_, aT, the effect check
        // for o and bL. The boost also needs bU to be false. For example, m = 1 with a value of 6
        // gives 6, which is raised to 9.
        final boolean crit = magicDamageMultiplier > 0.9F && p.Z > 0.0F && !p.ax() && !p.z_() && !p.aT() && !p.a(MobEffects.o) && !p.bL();

        if (crit && !p.bU())
            baseDamage *= 1.5F;

        return baseDamage + magicDamage;
    }

    @Nullable
    @Override
    public org.bukkit.entity.Entity getEntityById(final org.bukkit.World world, final int entityId) {
        // Returns null when the world holds no entity with that id.
        final net.minecraft.world.entity.Entity entity = ((CraftWorld) world).getHandle().a(entityId);
        return entity != null ? entity.getBukkitEntity() : null;
    }

    // Returns false unless both the c and e components of the vector from d lie within ±i, and the
    // chunk map holds an entry for the chunk whose d is non-null. An unknown type name makes get()
    // on the empty Optional throw, which the catch turns into false.
    @Override
    public boolean canSpawnEntityNear(final Player player, final org.bukkit.World world, final EntityType type, final double x, final double y, final double z) {
        try {
            final int chunkX = ((int) x) >> 4;
            final int chunkZ = ((int) z) >> 4;

            final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
            final PlayerChunkMap chunkDto = nmsWorld.k().a;
            final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

            final EntityTypes<?> nmsType = EntityTypes.a(type.getName()).get();

            final Vec3D vec = new Vec3D(nmsPlayer.dl(), nmsPlayer.dn(), nmsPlayer.dr()).d(new Vec3D(x, y, z));
            // i is the smaller of o() of the type and the view distance minus one, each times 16.
            // For o() = 10 and a view distance of 8, that is min(160, 112) = 112.
            final int i = Math.min(nmsType.o() * 16, (nmsWorld.spigotConfig.viewDistance - 1) * 16);

            // out of range?
            if (!((double) vec.c >= (double) (-i) && (double) vec.c <= (double) i && (double) vec.e >= (double) (-i) && (double) vec.e <= (double) i))
                return false;

            // chunk is not even loaded?
            final ChunkCoordIntPair nmsChunkLoc = new ChunkCoordIntPair(chunkX, chunkZ);
            // The chunk is found by passing its packed long from ChunkCoordIntPair.a() to the
            // reflective method.
            final PlayerChunk playerChunk = (PlayerChunk) this.chunkPlayersMethod.invoke(chunkDto, nmsChunkLoc.a());

            return playerChunk != null && playerChunk.d() != null;
        } catch (final Exception e1) {
            e1.printStackTrace();
        }

        return false;
    }

    // Starts from 1 and applies the item's modifiers for attribute f in three passes, in order.
    // Operation.a adds its amount to the base, Operation.b adds base times amount, and Operation.c
    // multiplies by 1 plus amount. For example, an a of 5 makes the base 6, a b of 0.5 adds 3 to
    // reach 9, and a c of 0.1 gives 9.9, which then passes through a of attribute f.
    @Override
    public double getItemDamage(final ItemStack bukkitItem) {
        final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(bukkitItem);
        double baseDamage = 1;

        // main hand attack damage modifiers of the item
        final Collection<AttributeModifier> itemModifiers = nmsItem.a(EnumItemSlot.a).get(GenericAttributes.f);

        if (!itemModifiers.isEmpty()) {
            double base = baseDamage;

            for (final AttributeModifier attributemodifier : itemModifiers)
                if (attributemodifier.c() == AttributeModifier.Operation.a)
                    base += attributemodifier.d();

            // value starts from the finished base, so each Operation.b term builds on the base
            // after all additions, not on the other b terms.
            double value = base;

            for (final AttributeModifier attributemodifier : itemModifiers)
                if (attributemodifier.c() == AttributeModifier.Operation.b)
                    value += base * attributemodifier.d();

            for (final AttributeModifier attributemodifier : itemModifiers)
                if (attributemodifier.c() == AttributeModifier.Operation.c)
                    value *= 1.0 + attributemodifier.d();

            baseDamage = GenericAttributes.f.a(value);
        }

        // The enchantment bonus is added last, and also when the item has no modifiers, in which
        // case the start value 1 is kept.
        baseDamage += EnchantmentManager.a(nmsItem, EnumMonsterType.a);
        return baseDamage;
    }

    // Writes straight into the command map's knownCommands through reflection, so a command
    // already under that name is overwritten. The name is stored exactly as given, with no
    // namespaced alias added.
    @Override
    public void registerCommand(final String name, final Command command) {
        final SimpleCommandMap commandList = ((CraftServer) Bukkit.getServer()).getCommandMap();
        final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandList);

        knownCommands.put(name, command);
    }

    @Override
    public void sendGameStateFlag(final Player player, final boolean flag) {
        // Uses the game-state constant l, sending 1 for true and 0 for false.
        sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, flag ? 1 : 0));
    }

    // Only initializeGeneralTopics is overridden. It runs the wrapped map's version first, then
    // the task, catching any Throwable so that a failing task is printed and the call still
    // returns. All other calls use the new map's own inherited state, not helpMap0, which must be
    // a SimpleHelpMap.
    @Override
    public HelpMap wrapHelpMap(final HelpMap helpMap0, final Runnable task) {
        final SimpleHelpMap helpMap00 = (SimpleHelpMap) helpMap0;

        return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {
            @Override
            public synchronized void initializeGeneralTopics() {
                helpMap00.initializeGeneralTopics();

                try {
                    task.run();
                } catch (final Throwable t) {
                    t.printStackTrace();
                }
            }
        };
    }

    // The server's helpMap field is replaced through reflection, and failures only print a stack
    // trace.
    @Override
    public void setHelpMap(final HelpMap helpMap) {
        try {
            final Field helpMapField = ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap");
            helpMapField.set(Bukkit.getServer(), helpMap);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createEntity(final EntityType type, final org.bukkit.World world) {
        // Unlike spawnEntity, this applies no NBT and never calls e; the caller receives the raw
        // internal entity as an Object.
        return getEntityTypeByKey(type.getName()).a(((CraftWorld) world).getHandle());
    }

    // The damage source comes from n of dG() on the entity and is passed to the reflective method.
    // The resulting sound is turned into its registry key string, and a null sound or any
    // exception gives null.
    @Nullable
    @Override
    public String getHurtSound(final org.bukkit.entity.Entity bukkitEntity) {
        final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();

        try {
            final DamageSource damageSource = nmsEntity.dG().n();
            final SoundEffect soundEffect = (SoundEffect) this.damageSoundMethod.invoke(nmsEntity, damageSource);

            return soundEffect != null ? BuiltInRegistries.c.b(soundEffect).toString() : null;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Uses the same conversion as getHurtSound with the no-argument method, and a null sound or
    // any exception likewise gives null.
    @Nullable
    @Override
    public String getDeathSound(final org.bukkit.entity.Entity bukkitEntity) {
        final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();

        try {
            final SoundEffect soundEffect = (SoundEffect) this.deathSoundMethod.invoke(nmsEntity);

            return soundEffect != null ? BuiltInRegistries.c.b(soundEffect).toString() : null;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // The id must parse as a namespaced key, otherwise a RuntimeException is thrown. The packet is
    // built before volume changes, so clients get the given volume. The changed value is only the
    // radius passed with the packet: above 1 it is multiplied by 16, otherwise it is set to 16, so
    // 2 becomes 32 and 0.5 becomes 16.
    @Override
    public void playSound(final Location loc, final String id, float volume, final float pitch, final long seed) {
        final NamespacedKey key = NamespacedKey.fromString(id);

        if (key == null)
            throw new RuntimeException("Invalid sound key format: " + id);

        final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
        final Packet<?> packet = createSoundPacket(loc, key, volume, pitch, seed);

        if (volume > 1F)
            volume *= 16F;
        else
            volume = 16F;

        nmsWorld.n().ac().a((net.minecraft.world.entity.player.EntityHuman) null, loc.getX(), loc.getY(), loc.getZ(), volume, nmsWorld.ab(), packet);
    }

    // Sends to the given player only, with no radius computed; the location is just placed in the
    // packet.
    @Override
    public void playSoundTo(final Player player, final Location loc, final String id, final float volume, final float pitch, final long seed) {
        final NamespacedKey key = NamespacedKey.fromString(id);

        if (key == null)
            throw new RuntimeException("Invalid sound key format: " + id);

        sendPacket(player, createSoundPacket(loc, key, volume, pitch, seed));
    }

    // Follows the same flow as playSound, but the key comes from the Bukkit Sound, so there is no
    // format check, and the radius goes into its own variable.
    @Override
    public void playBukkitSound(final Location loc, final Sound sound, final float volume, final float pitch, final long seed) {
        final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
        final Packet<?> packet = createSoundPacket(loc, sound.getKey(), volume, pitch, seed);
        final float soundRadius = volume > 1F ? 16F * volume : 16F;

        nmsWorld.n().ac().a((net.minecraft.world.entity.player.EntityHuman) null, loc.getX(), loc.getY(), loc.getZ(), soundRadius, nmsWorld.ab(), packet);
    }

    @Override
    public void playBukkitSoundTo(final Player player, final Location loc, final Sound sound, final float volume, final float pitch, final long seed) {
        // Bukkit-sound counterpart of playSoundTo, sending the packet to the one player only.
        sendPacket(player, createSoundPacket(loc, sound.getKey(), volume, pitch, seed));
    }

    // Keys in the "minecraft" namespace are resolved through CraftSound to a registered sound and
    // wrapped by d of registry c. Any other namespace gets a direct holder around a sound made
    // from the key itself, so it needs no registry entry. Every packet uses category
    // SoundCategory.a and passes the seed through unchanged.
    private Packet<?> createSoundPacket(final Location location, final NamespacedKey key, final float volume, final float pitch, final long seed) {
        final Holder<SoundEffect> soundHolder;

        if (key.getNamespace().equals("minecraft")) {
            soundHolder = BuiltInRegistries.c.d(CraftSound.getSoundEffect(key.getKey()));
        } else {
            final MinecraftKey minecraftKey = new MinecraftKey(key.getNamespace(), key.getKey());
            soundHolder = Holder.a(SoundEffect.a(minecraftKey));
        }

        return new PacketPlayOutNamedSoundEffect(
            soundHolder,
            SoundCategory.a,
            location.getX(),
            location.getY(),
            location.getZ(),
            volume,
            pitch, seed);
    }
}
