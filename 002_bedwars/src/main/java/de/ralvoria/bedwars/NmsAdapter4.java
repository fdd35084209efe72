/*
 * Translates the plugin's version-neutral adapter calls into direct work on the CraftBukkit
 * v1_20_R2 server internals. Most methods unwrap a Bukkit object to its internal handle through
 * the Craft* classes. They then either call internal methods or build a protocol packet and push
 * it through getConnection. Reflected fields and methods are resolved once, when the instance is
 * built, and the constructor refuses to finish if any of them came back null. The fromNbt/toNbt
 * pair converts between the internal tag classes and the plugin's own Nbt types, and the entity,
 * block, item and ability methods all go through it. Most failures are printed and turned into
 * null, false or a no-op rather than rethrown.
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
import net.minecraft.sounds.SoundCategory;
import net.minecraft.sounds.SoundEffect;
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
import net.minecraft.world.entity.player.PlayerAbilities;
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
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_20_R2.CraftServer;
import org.bukkit.craftbukkit.v1_20_R2.CraftSound;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R2.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_20_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R2.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_20_R2.util.CraftMagicNumbers;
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

public class NmsAdapter4 extends NmsAdapter8 {

    /**
     * Static int-keyed table read reflectively from field "a" of the game-state type class.
     * sendGameStateChange looks up its state number here, so an int with no entry is simply
     * ignored.
     */
    private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateTypes = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(
            PacketPlayOutGameStateChange.a.class, "a", (Object) null
    );
    /**
     * Data-watcher key read reflectively from the static field "bM" of EntityHuman.
     * setAllSkinParts writes its byte through this key.
     */
    private final DataWatcherObject<Byte> flagsWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(
            EntityHuman.class, "bM", (Object) null
    );

    /**
     * Reflective handles used later: the chunk-holder lookup for isInViewDistance, the property
     * getter for getServerProperty, the entry list of the player-info packet, and the anvil's
     * container-access field. Each one must resolve, or the constructor check below fails.
     */
    private final Method getChunkHolderMethod = ReflectionUtil.getAccessibleMethod(PlayerChunkMap.class, "b", long.class);
    private final Method getPropertyMethod = ReflectionUtil.getAccessibleMethod(PropertyManager.class, "a", String.class, String.class);
    private final Field playerInfoEntries = ReflectionUtil.getAccessibleField(ClientboundPlayerInfoUpdatePacket.class, "b");
    private final Field anvilContainerAccess = ReflectionUtil.getAccessibleField(ContainerAnvilAbstract.class, "o");

    /**
     * After the superclass is built, the constructor scans the declared fields of the runtime
     * class. Any private, non-static field still holding null makes the constructor throw a
     * SecurityException naming that field and its type, so a reflective lookup that failed stops
     * the adapter from being used at all.
     */
    public NmsAdapter4(int id) throws Exception {
        super(id);

        final Field[] declaredFields = this.getClass().getDeclaredFields();

        for (final Field field : declaredFields) {
            if (Modifier.isPrivate(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()) && field.get(this) == null) {
                throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
            }
        }
    }

    /**
     * Read-modify-write on the entity's full tag. A fresh compound is passed to d, the key is set
     * to the int 1 or 0, and the same compound is handed back through g. Every other value in the
     * tag makes the round trip unchanged.
     */
    public void setEntityBooleanTag(Entity entity, String key, boolean value) {
        final net.minecraft.world.entity.Entity entityHandle = ((CraftEntity) entity).getHandle();
        final NBTTagCompound tag = new NBTTagCompound();

        entityHandle.d(tag);
        tag.a(key, value ? 1 : 0);
        entityHandle.g(tag);
    }

    @Override
    public void navigateTo(Entity entity, Location location) {
        final Navigation nav = (Navigation) ((EntityInsentient) ((CraftEntity) entity).getHandle()).L();

        // A null location makes the navigation call n() instead of pathing to coordinates.
        // Otherwise the target is the exact double position with the fixed argument 1.
        if (location == null)
            nav.n();
        else
            ((EntityInsentient) ((CraftEntity) entity).getHandle()).L().a(location.getX(), location.getY(), location.getZ(), 1);
    }

    @Override
    public void sendWorldTimePacket(Player player, long time) {
        // The packet carries the player's own current time next to the requested time, and the
        // flag is always false.
        final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);

        getConnection(((CraftPlayer) player).getHandle()).b(packet);
    }

    @Override
    public void sendGameStateChange(Player player, int state, float value) {
        // Unknown state numbers send nothing and raise no error.
        final PacketPlayOutGameStateChange.a gameState = this.gameStateTypes.get(state);

        if (gameState != null)
            getConnection(((CraftPlayer) player).getHandle()).b(new PacketPlayOutGameStateChange(gameState, value));
    }

    @Override
    public void sendTeamColor(Collection<Player> players, Collection<Player> viewers, ChatColor color) {
        // sent color code to client, so he can see the players colored in the tablist
        this.sendTeamColor(viewers, color);

        // create tab-list team
        if (players.isEmpty()) return;

        // A throwaway scoreboard is used only to assemble the team object for the packet. Nothing
        // is registered on the server's scoreboard.
        final Scoreboard board = new Scoreboard();
        final String colorId = NmsAdapter7.getTeamColorKey(color);
        final ScoreboardTeam team = new ScoreboardTeam(board, colorId);

        // The Bungee color is converted to a Bukkit color, and its format character picks the
        // team's chat formatting.
        team.a(EnumChatFormat.a(Helper.get().getBukkitChatColorFromBungee(color).getChar()));

        // Members are added by display name with color codes stripped. Two players whose stripped
        // names match therefore collapse into one entry of the set returned by g().
        for (Player player : players)
            team.g().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(player)));

        // The packet is built once and the same instance goes to every viewer. When players is
        // empty the method has already returned after the sendTeamColor(viewers, color) call.
        final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

        for (Player player : viewers) {
            getConnection(((CraftPlayer) player).getHandle()).b(packet);
        }
    }

    @Override
    public void sendTeamNameTagHidden(Collection<Player> players, Collection<Player> viewers) {
        // Viewers are reset first, so an empty players collection leaves them with only that
        // reset.
        this.resetTeam(viewers);

        // create tab-list team
        if (players.isEmpty()) return;

        final Scoreboard board = new Scoreboard();
        final String colorId = NmsAdapter7.getPlayerKey();
        final ScoreboardTeam team = new ScoreboardTeam(board, colorId);

        // The team always uses visibility constant b. The key from NmsAdapter7.getPlayerKey gives
        // one fixed team name for this packet.
        team.a(ScoreboardTeamBase.EnumNameTagVisibility.b);

        for (Player player : players)
            team.g().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(player)));

        final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

        for (Player player : viewers) {
            getConnection(((CraftPlayer) player).getHandle()).b(packet);
        }
    }

    @Override
    public void sendTeamName(Collection<Player> players, String name) {
        // The packet is built by writing raw fields into a direct Netty buffer and decoding a
        // packet from it. The name is written first, then the value 1 through k, in the order the
        // packet's reading constructor consumes them.
        final ByteBuf buffer = Unpooled.directBuffer();

        try {
            final PacketDataSerializer packetDataSerializer = new PacketDataSerializer(buffer);

            packetDataSerializer.a(name);
            packetDataSerializer.k(1);

            // The packet has to be fully decoded from the serializer here, before the finally
            // block releases the buffer it reads from.
            final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam(packetDataSerializer);

            for (Player player : players)
                getConnection(((CraftPlayer) player).getHandle()).b(packet);
        } finally {
            // The release runs even if a send throws, so the direct buffer is never leaked.
            buffer.release();
        }
    }

    @Override
    public void setGameMode(Player player, int mode) {
        // Game-mode changes reuse the game-state path with state 3 and the mode as the float
        // value, so mode 2 is sent as 2.0f.
        this.sendGameStateChange(player, 3, mode);
    }

    @Override
    public void updateGameModeInTabList(Player player, List<Player> viewers, int mode) {
        final EntityPlayer entity = ((CraftPlayer) player).getHandle();
        // The info packet is first filled from the player's current data. Its private entry list
        // is then swapped reflectively for copies in which only the game-mode slot is replaced by
        // EnumGamemode.a(mode).
        final ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.c, entity);

        try {
            // If reflection fails, the trace is printed and the packet still goes out with the
            // player's unchanged entries.
            final List<ClientboundPlayerInfoUpdatePacket.b> entries = (List<ClientboundPlayerInfoUpdatePacket.b>) this.playerInfoEntries.get(packet);

            if (!entries.isEmpty()) {
                final List<ClientboundPlayerInfoUpdatePacket.b> newEntries = new ArrayList<>(entries.size());

                for (ClientboundPlayerInfoUpdatePacket.b info : entries) {
                    newEntries.add(
                            new ClientboundPlayerInfoUpdatePacket.b(
                                    info.a(), info.b(), info.c(), info.d(),
                                    EnumGamemode.a(mode),
                                    info.f(), info.g()
                            )
                    );
                    this.playerInfoEntries.set(packet, newEntries);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Only the listed viewers receive the packet, and the player is not added unless they are
        // in viewers.
        for (final Player viewer : viewers)
            getConnection(((CraftPlayer) viewer).getHandle()).b(packet);
    }

    @Override
    public Inventory createAnvilInventory(AnvilGUI gui, Player player) {
        // Builds a server-side anvil container, opens it on the client with a raw packet, and
        // returns the Bukkit view of its top inventory so the caller can read and write its slots.
        final EntityPlayer entityPlayerHandle = ((CraftPlayer) player).getHandle();
        // The location is cloned so that later movement by the player does not shift the world and
        // position reported by the container access below.
        final Location location = player.getLocation().clone();
        // One counter value is shared by the container and the open-window packet. The client
        // matches the two by this id, so both must use the same number.
        final int containerCounter = entityPlayerHandle.nextContainerCounter();
        final PlayerInventory inventory = entityPlayerHandle.fR();
        // Anonymous subclass: a(EntityHuman) always returns true and b(EntityHuman) does nothing.
        ContainerAnvil container = new ContainerAnvil(
                containerCounter,
                inventory
        ) {
            public boolean a(EntityHuman human) {
                return true;
            }

            public void b(EntityHuman human) {
            }

        };

        try {
            // Replaces the anvil's access object through the reflected field. Its a(...) always
            // returns Optional.empty(), and world and position come from the cloned location. A
            // reflection failure is printed and the container keeps the access it was built with.
            this.anvilContainerAccess.set(container, new ContainerAccess() {

                public <T> Optional<T> a(BiFunction<World, BlockPosition, T> function) {
                    return Optional.empty();
                }

                public World getWorld() {
                    return ((CraftWorld) location.getWorld()).getHandle();
                }

                public BlockPosition getPosition() {
                    return new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
                }

            });
        } catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
            e.printStackTrace();
        }

        container.setTitle(IChatBaseComponent.h());

        Inventory topInventory = container.getBukkitView().getTopInventory();

        {
            // Slot 0 is pre-filled with paper named after the GUI's default message.
            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta itemMeta = item.getItemMeta();

            itemMeta.setDisplayName(gui.getDefaultMessage());
            item.setItemMeta(itemMeta);

            topInventory.setItem(0, item);
        }

        // The window title comes from gui.getTitle() through CraftChatMessage. The container's own
        // title was set to IChatBaseComponent.h() just above.
        final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(containerCounter, Containers.h, CraftChatMessage.fromStringOrNull(gui.getTitle()));

        getConnection(entityPlayerHandle).b(packet);

        // The open packet is sent first. Only then is the container stored in bS and passed to
        // a(container) on the player handle.
        entityPlayerHandle.bS = container;
        entityPlayerHandle.a(container);

        return topInventory;
    }

    @Override
    public String getServerProperty(String name) {
        try {
            // Calls the reflected two-string getter with the name and a null default. A missing
            // property or any reflective failure results in null.
            return (String) this.getPropertyMethod.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), name, (String) null);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void teleportWithoutEvent(Entity entity, Location location) {
        // Non-player entities use teleportTo for a world change, or else a(x, y, z, yaw, pitch)
        // followed by n(yaw) in the same world. Players in the same world are moved through their
        // connection's teleport. For a different world the server respawns them at the location
        // with reason PLUGIN.
        final WorldServer worldHandle = ((CraftWorld) location.getWorld()).getHandle();

        if (!(entity instanceof CraftPlayer)) {
            final net.minecraft.world.entity.Entity entityHandle = ((CraftEntity) entity).getHandle();

            if (!location.getWorld().equals(entity.getWorld())) {
                entityHandle.teleportTo(worldHandle, new Vec3D(location.getX(), location.getY(), location.getZ()));
            } else {
                entityHandle.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
                entityHandle.n(location.getYaw());
            }
        } else {
            final EntityPlayer playerHandle = ((CraftPlayer) entity).getHandle();

            if (entity.getWorld().equals(location.getWorld())) {
                getConnection(playerHandle).teleport(location);
            } else {
                ((CraftServer) Bukkit.getServer()).getHandle().respawn(
                        playerHandle, worldHandle, true, location, true, PlayerRespawnEvent.RespawnReason.PLUGIN
                );
            }
        }
    }

    @Override
    public void sendPacket(Player player, Object packet) {
        // The Object must be a Packet; any other type throws ClassCastException at this cast.
        getConnection(((CraftPlayer) player).getHandle()).b((Packet<?>) packet);
    }

    @Override
    public NbtCompound toNbtCompound(Entity entity) {
        // The entity writes into an empty compound through f, and the result is converted with
        // fromNbt. The cast assumes the top-level tag is a compound.
        return (NbtCompound) this.fromNbt(
                ((CraftEntity) entity).getHandle().f(new NBTTagCompound())
        );
    }

    /**
     * Dispatches on the tag's numeric type, as the case labels show. Ids 1 to 12 follow the
     * standard NBT tag type numbering, and any other id, such as 0, yields null. Lists and
     * compounds recurse into their children.
     */
    private NbtBase<?> fromNbt(NBTBase tag) {
        switch (tag.b()) {
            case 1: // Byte
                return new ByteNbtValue(((NBTTagByte) tag).i());
            case 2: // Short
                return new ShortNbtValue(((NBTTagShort) tag).h());
            case 3: // Integer
                return new NbtInt(((NBTTagInt) tag).g());
            case 4: // Long
                return new LongNbtValue(((NBTTagLong) tag).f());
            case 5: // Float
                return new FloatNbtValue(((NBTTagFloat) tag).k()); // j() getAsDouble, k() getAsFloat
            case 6: // Double
                return new DoubleNbtValue(((NBTTagDouble) tag).j());
            case 7: // Byte_Array
                return new ByteArrayNbtValue(((NBTTagByteArray) tag).e());
            case 8: // String
                return new NbtString(tag.r_());
            case 9: // List
                final NBTTagList list = (NBTTagList) tag;
                // Children whose conversion gives null are dropped, so a list can come out shorter
                // than list.size().
                final NbtList nbtList = new NbtList(new ArrayList<>(list.size()));

                for (int i = 0; i < list.size(); i++) {
                    final NbtBase<?> value = this.fromNbt(list.k(i));

                    if (value != null)
                        nbtList.getValue().add(value);
                }

                return nbtList;
            case 10: // Compound
                final NBTTagCompound compoundTag = (NBTTagCompound) tag;
                // Entries are appended in the key order given by e(). As with lists, a child that
                // converts to null is skipped together with its key.
                final NbtCompound nbtCompound = new NbtCompound(new ArrayDeque<>(compoundTag.f()));

                for (String key : compoundTag.e()) {
                    final NbtBase<?> value = this.fromNbt(compoundTag.c(key));

                    if (value != null)
                        nbtCompound.getValue().add(new NbtEntry(key, value));
                }

                return nbtCompound;
            case 11: // Int_Array
                return new IntArrayNbtValue(((NBTTagIntArray) tag).g());
            case 12: // Long_Array
                return new LongArrayNbtValue(((NBTTagLongArray) tag).g());
        }

        return null;
    }

    /**
     * Inverse of fromNbt for the plugin's Nbt types. Unsupported types return null, and list and
     * compound parents leave those children out instead of failing.
     */
    @Override
    public NBTBase toNbt(NbtBase<?> tag) {
        switch (tag.getType()) {
            case BYTE:
                return NBTTagByte.a(((ByteNbtValue) tag).getValue());
            case SHORT:
                return NBTTagShort.a(((ShortNbtValue) tag).getValue());
            case INTEGER:
                return NBTTagInt.a(((NbtInt) tag).getValue());
            case LONG:
                return NBTTagLong.a(((LongNbtValue) tag).getValue());
            case FLOAT:
                return NBTTagFloat.a(((FloatNbtValue) tag).getValue());
            case DOUBLE:
                return NBTTagDouble.a(((DoubleNbtValue) tag).getValue());
            case ARRAY_BYTE:
                return new NBTTagByteArray(((ByteArrayNbtValue) tag).getValue());
            case STRING:
                return NBTTagString.a(((NbtString) tag).getValue());
            // Booleans have no tag of their own and are written as byte 1 or 0. Converting back
            // through fromNbt therefore yields a ByteNbtValue, not an NbtBoolean.
            case BOOLEAN:
                return NBTTagByte.a((byte) (((NbtBoolean) tag).getValue() ? 1 : 0));
            case COLLECTION: {
                final NbtList nbtList = (NbtList) tag;
                final NBTTagList tagList = new NBTTagList();

                for (NbtBase<?> value : nbtList.getValue()) {
                    final NBTBase nbtBase = this.toNbt(value);

                    if (nbtBase != null)
                        tagList.add(nbtBase);
                }

                return tagList;
            }
            // COLLECTION_FLAGS is the compound case, and each entry's value is taken from
            // entry.b(). The COLLECTION case above builds a list.
            case COLLECTION_FLAGS: {
                final NbtCompound nbtCompound = (NbtCompound) tag;
                final NBTTagCompound compoundTag = new NBTTagCompound();

                for (NbtEntry entry : nbtCompound.getValue()) {
                    final NBTBase nbtBase = this.toNbt((NbtBase<?>) entry.b());

                    if (nbtBase != null)
                        compoundTag.a(entry.getKey(), nbtBase);
                }

                return compoundTag;
            }
            case ARRAY_INTEGER:
                return new NBTTagIntArray(((IntArrayNbtValue) tag).getValue());
            case ARRAY_LONG:
                return new NBTTagLongArray(((LongArrayNbtValue) tag).getValue());
        }

        return null;
    }

    /**
     * Captures the block at the location as a compound with up to three keys. "type" holds the
     * registry key string, "hologram" holds the block entity's tag without its position keys, and
     * "state" maps property names to value strings. applyBlockNbt reads these same three keys.
     */
    @Override
    @Nullable
    public NbtCompound serializeBlock(Location location) {
        final NbtCompound compound = new NbtCompound();
        final World worldHandle = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        // add type
        compound.a(new NbtEntry("type", new NbtString(getBlockKey(worldHandle.a_(pos).b()).a())));

        // add hologram
        final TileEntity tileEntity = worldHandle.c_(pos);

        if (tileEntity != null) {
            final NBTTagCompound tag = tileEntity.m();

            if (tag.f() >= 5) { // has besides id, x, y, z
                final NbtCompound subCompound = (NbtCompound) this.fromNbt(tag);

                // Position keys are removed so the data is not tied to the original coordinates.
                // applyBlockNbt writes the target block's x, y and z back in before applying it.
                subCompound.b("id");
                subCompound.b("x");
                subCompound.b("y");
                subCompound.b("z");
                compound.getValue().add(new NbtEntry("hologram", subCompound));
            }
        }

        // add blockstates
        final NbtCompound bsCompound = new NbtCompound();

        // Each property is written as name → string value through getPropertyValueString, so every
        // state value is stored as a string. applyBlockNbt later skips state entries that are not
        // strings.
        for (Map.Entry<IBlockState<?>, Comparable<?>> entry : worldHandle.a_(pos).C().entrySet()) {
            final IBlockState<?> state = entry.getKey();
            final String key = state.f();
            final String value = getPropertyValueString(state, entry.getValue());

            bsCompound.a(new NbtEntry(key, new NbtString(value)));
        }

        if (bsCompound.getValue().size() >= 1)
            compound.a(new NbtEntry("state", bsCompound));

        // check if anything parsed
        if (compound.getValue().size() >= 1)
            return compound;

        return null;
    }

    /**
     * Unchecked cast that bridges the wildcard property type to T, so the property can render its
     * own value as a string.
     */
    private static <T extends Comparable<T>> String getPropertyValueString(IBlockState<T> state, Comparable<?> value) {
        return state.a((T) value);
    }

    /**
     * Expects the internal compound form of serializeBlock's output. "type" is resolved to a
     * block, and each "state" entry whose name is a known property and whose string parses is
     * applied. Entries with a non-string type (8 is the NBT string id), an unknown name or an
     * unparsable value are skipped without error.
     */
    @Override
    public void applyBlockNbt(Location location, Object oNbt) {
        final NBTTagCompound nbt = (NBTTagCompound) oNbt;
        final NBTTagCompound hologramTag = (NBTTagCompound) nbt.c("hologram");
        final NBTTagCompound stateTag = (NBTTagCompound) nbt.c("state");
        final NBTTagString typeTag = (NBTTagString) nbt.c("type");
        final World worldHandle = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        if (typeTag != null) {
            // parse block
            IBlockData iBlockData = getBlockByKey(typeTag.r_()).n();

            // apply states
            if (stateTag != null) {
                final BlockStateList<Block, IBlockData> stateList = iBlockData.b().l();

                for (String key : stateTag.e()) {
                    final NBTBase base = stateTag.c(key);

                    if (base.b() != 8) // string
                        continue;

                    final IBlockState<?> blockState = stateList.a(key);

                    if (blockState == null)
                        continue;

                    // b parses the string against the property. An empty Optional leaves the state
                    // unchanged for that key.
                    final Optional<?> value = blockState.b(base.r_());

                    if (value.isPresent())
                        iBlockData = withProperty(iBlockData, blockState, value.get());
                }
            }

            // place block
            final IBlockData oldData = worldHandle.d(location.getBlockX() >> 4, location.getBlockZ() >> 4).a_(pos);

            // The previous state is read from the chunk at blockX >> 4, blockZ >> 4; for example x
            // = 35 gives chunk 2 and x = -1 gives chunk -1. It is read before placing so the
            // second call gets both old and new states. That second call runs only when the first
            // placement call returns true.
            if (worldHandle.a(pos, iBlockData, 1042))
                worldHandle.a(pos, oldData, iBlockData, 3);
        }

        if (hologramTag != null) {
            final TileEntity tileEntity = worldHandle.c_(pos);

            if (tileEntity != null) {
                // This writes the coordinates into the caller's hologram tag itself. If there is
                // no "type", the block stays as it is and the hologram data goes to whatever block
                // entity already sits there.
                hologramTag.a("x", location.getBlockX());
                hologramTag.a("y", location.getBlockY());
                hologramTag.a("z", location.getBlockZ());

                tileEntity.a(hologramTag);
            }
        }
    }

    /**
     * Unchecked-cast helper that lets an IBlockState<?> found at runtime set a value read as
     * Object.
     */
    private static <T extends Comparable<T>, V extends T> IBlockData withProperty(IBlockData iblockdata, Object s, Object comparable) {
        return iblockdata.a((IBlockState<T>) s, (T) comparable);
    }

    /**
     * The entity type is looked up by EntityType.getName() in the entity registry. The tag is
     * loaded into the new entity before e adds it to the world, so the entity enters the world
     * already configured.
     */
    @Override
    public Entity spawnEntityFromNbt(org.bukkit.World bukkitWorld, EntityType type, Object oNbt) {
        final NBTTagCompound nbt = (NBTTagCompound) oNbt;
        final WorldServer worldHandle = ((CraftWorld) bukkitWorld).getHandle();
        final net.minecraft.world.entity.Entity entity = getEntityTypeByKey(type.getName()).a(worldHandle);

        entity.g(nbt);
        worldHandle.e(entity);

        return entity.getBukkitEntity();
    }

    @Override
    public void replaceSitGoal(Entity entity) {
        final EntityTameableAnimal entityWolfHandle = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
        // Replacement goal whose a() always returns false.
        final PathfinderGoalSit sitGoal = new PathfinderGoalSit(entityWolfHandle) {

            public boolean a() {
                return false;
            }

        };

        // replace sit goal with new goal
        try {
            final Set<PathfinderGoalWrapped> set = (Set<PathfinderGoalWrapped>) entityWolfHandle.bO.b();
            final Iterator<PathfinderGoalWrapped> iterator = set.iterator();
            // Replacements are gathered here and added after the loop. Adding to the set while
            // iterating it would break the iteration, while removal goes safely through the
            // iterator.
            final List<PathfinderGoalWrapped> toAdd = new ArrayList<>(2);

            while (iterator.hasNext()) {
                final PathfinderGoalWrapped pathGoal = iterator.next();

                if (!(pathGoal.k() instanceof PathfinderGoalSit))
                    continue;

                iterator.remove();
                // Each new wrapper keeps the value i() returned for the old wrapper and only swaps
                // in the new sit goal.
                toAdd.add(new PathfinderGoalWrapped(pathGoal.i(), sitGoal));
            }

            set.addAll(toAdd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public PlayerProfile getSkinTexture(Player player) {
        final GameProfile gameProfile = ((CraftPlayer) player).getProfile();

        // Returns null when the profile has no properties at all, or none under "textures".
        if (gameProfile.getProperties().isEmpty())
            return null;

        final Collection<Property> properties = gameProfile.getProperties().get("textures");

        if (properties.isEmpty())
            return null;

        // When several texture properties exist, only the first one returned by the iterator is
        // used. Value and signature are converted with String.getBytes().
        final Property property = properties.iterator().next();

        return new PlayerProfile(
                property.value().getBytes(),
                property.signature().getBytes()
        );
    }

    @Override
    @Nullable
    public List<Player> getChunkViewers(org.bukkit.World bukkitWorld, int xChunk, int zChunk) {
        try {
            final WorldServer worldHandle = ((CraftWorld) bukkitWorld).getHandle();
            final PlayerChunkMap chunkmap = worldHandle.k().a;
            final ArrayList<Player> players = new ArrayList<>();

            // Null handles from the chunk map are skipped. Any exception is printed and makes the
            // method return null rather than an empty list.
            chunkmap.a(new ChunkCoordIntPair(xChunk, zChunk), false).forEach(playerHandle -> {
                if (playerHandle == null)
                    return;

                players.add((Player) playerHandle.getBukkitEntity());
            });
            return players;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public NbtCompound itemToNbt(ItemStack item) {
        final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
        final NBTTagCompound mcNoteTag = new NBTTagCompound();

        // A null result from asNMSCopy gives null. Otherwise the item is written into an empty
        // compound and converted.
        return nmsItem != null ? (NbtCompound) this.fromNbt(nmsItem.b(mcNoteTag)) : null;
    }

    @Override
    public ItemStack nbtToItem(NbtCompound nbt) {
        // Reverse of itemToNbt: the compound is turned into an internal tag and parsed into an
        // item with ItemStack.a.
        return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a((NBTTagCompound) this.toNbt(nbt)));
    }

    @Override
    public NbtCompound getPlayerAbilities(Player player) {
        final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        final NBTTagCompound tagCompound = new NBTTagCompound();
        final PlayerAbilities abilities = entityPlayer.fS();

        abilities.a(tagCompound);
        // The abilities are written into an outer compound, and the method takes that compound's
        // "abilities" entry. The caller receives only the inner compound.
        return ((NbtCompound) this.fromNbt(tagCompound)).a("abilities").a(NbtCompound.class);
    }

    @Override
    public void setPlayerAbilities(Player player, NbtCompound nbt) {
        final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        final NBTTagCompound tagCompound = new NBTTagCompound();
        final PlayerAbilities abilities = entityPlayer.fS();

        // The given compound is wrapped under "abilities" so b reads it back in the same nested
        // shape that getPlayerAbilities unwraps. w() is called after the abilities are loaded.
        tagCompound.a("abilities", this.toNbt(nbt));
        abilities.b(tagCompound);
        entityPlayer.w();
    }

    @Override
    public String getCustomName(Player player) {
        return ((CraftPlayer) player).getHandle().eJ().a().getString();
    }

    @Override
    public void refreshPlayerView(Player player) {
        final WorldServer worldServer = ((CraftPlayer) player).getHandle().x();
        final EntityPlayer ply = ((CraftPlayer) player).getHandle();
        final Vec3D pos = ply.dj();

        // The player is moved 1000 blocks along x and z, and the chunk map's a(ply) runs. Then the
        // exact original position is restored and a(ply) runs again, so the map sees the player
        // far away first and back in place second.
        ply.o(pos.a() + 1000, pos.b(), pos.c() + 1000);

        worldServer.k().a.a(ply);
        ply.o(pos.a(), pos.b(), pos.c());
        worldServer.k().a.a(ply);
    }

    @Override
    public Material getMaterialFromLegacy(Material material, byte data) {
        // The modern material is first turned into its legacy form, the data byte is attached, and
        // the pair is mapped back to a modern Material.
        return CraftMagicNumbers.INSTANCE.fromLegacy(new MaterialData(
                CraftMagicNumbers.INSTANCE.toLegacy(material),
                data
        ));
    }

    @Override
    public String getBlockDataString(BlockData blockData) {
        // Returns the registry key of the block behind the data, in MinecraftKey's string form,
        // without any property values.
        return getBlockKey(((CraftBlockData) blockData).getState().b()).toString();
    }

    @Override
    public void setAllSkinParts(Object entityPlayerObj) {
        ((EntityHuman) entityPlayerObj).al().b(this.flagsWatcher, (byte) 127);
    }

    @Override
    public Object[] createEquipmentPacket(int entityId, Map<HologramEquipment.Slot, ItemStack> items) {
        // Each slot is mapped through its getInternalIdV17 id into EnumItemSlot.a. All the items
        // go into a single equipment packet, returned as a one-element array.
        final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = new ArrayList<>(items.size());

        for (Map.Entry<HologramEquipment.Slot, ItemStack> entry : items.entrySet())
            list.add(new Pair<>(EnumItemSlot.a(entry.getKey().getInternalIdV17()), CraftItemStack.asNMSCopy(entry.getValue())));

        return new Object[]{
                new PacketPlayOutEntityEquipment(entityId, list),
        };
    }

    /**
     * The value is stored in a sub-compound, under the key from getItemNbtKey, inside the meta's
     * unhandled tag map. The sub-compound is created on first use, and an existing value under the
     * same key is replaced.
     */
    @Override
    public void setItemNbtTag(ItemMeta meta, String key, NbtBase<?> nbt) {
        try {
            ((NBTTagCompound) this.getItemNbtTags(meta).computeIfAbsent(getItemNbtKey(), k -> new NBTTagCompound())).a(key, this.toNbt(nbt));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public NbtBase<?> getItemNbtTag(ItemMeta meta, String key) {
        try {
            // Returns null when the sub-compound or the key is absent, or when reflection fails.
            final NBTTagCompound tagCompound = (NBTTagCompound) this.getItemNbtTags(meta).get(getItemNbtKey());

            if (tagCompound == null)
                return null;

            final NBTBase base = tagCompound.c(key);

            return base == null ? null : this.fromNbt(base);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Map<String, NBTBase> getItemNbtTags(final ItemMeta meta) throws Exception {
        // Reads the meta's unhandled-tag map through NmsReflection.unhandledTagsField. Changes
        // made to the returned map are made on that object.
        return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
    }

    @Override
    public void attackTarget(Entity from, Entity to, int damage) {
        ((EntityLiving) ((CraftEntity) from).getHandle()).a(((CraftEntity) to).getHandle(), damage);
    }

    @Override
    public boolean isSectionEmpty(org.bukkit.World bukkitWorld, int chunkX, int chunkZ, int section) {
        final WorldServer worldServer = ((CraftWorld) bukkitWorld).getHandle();
        // The section index is shifted into a block Y by multiplying by 16; for example section 4
        // becomes 64. A null section counts as empty.
        final ChunkSection chunkSection = worldServer.d(chunkX, chunkZ).b(worldServer.e(section << 4));

        return chunkSection == null || chunkSection.c();
    }

    @Override
    public NbtBase<?> parseNbt(String text) {
        try {
            final NBTTagCompound tag = MojangsonParser.a(text);

            // A syntax error is rethrown as InvalidParameterException carrying the parser's
            // message. A null parse result gives an empty NbtCompound.
            return tag != null ? this.fromNbt(tag) : new NbtCompound();
        } catch (CommandSyntaxException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * The parsed tag is merged into the item's existing tag through a(tag), or set as the whole
     * tag when there is none. When the parse returns null, the item passed in is returned as it
     * is.
     */
    @Override
    public ItemStack setItemNbt(ItemStack item, String nbt) {
        try {
            final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
            final NBTTagCompound tag = MojangsonParser.a(nbt);

            if (tag == null)
                return item;

            if (nmsItem.v() != null) {
                nmsItem.v().a(tag);
            } else {
                nmsItem.c(tag);
            }

            return CraftItemStack.asCraftMirror(nmsItem);
        } catch (CommandSyntaxException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    @Override
    public String getItemNbtString(ItemStack itemStack) {
        final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(itemStack);

        // Returns null when the item converts to null or has no tag.
        return nmsItem != null && nmsItem.v() != null ? nmsItem.v().toString() : null;
    }

    @Override
    public String nbtToString(NbtCompound nbt) {
        final NBTBase tag = this.toNbt(nbt);

        return tag != null ? tag.toString() : null;
    }

    @Override
    public void setFireballVelocity(Entity entity, Vector vector, double speed) {
        final EntityFireball fireballHandle = (EntityFireball) ((CraftEntity) entity).getHandle();
        // The vector is scaled by 10, and the scale cancels out once it is divided by its own
        // length, so only the direction and speed matter. Example: (3, 0, 4) with speed 2 gives d3
        // = 50, so b = 30 / 50 × 2 × 0.1 = 0.12, c = 0 and d = 0.16.
        double d0 = vector.getX() * 10;
        double d1 = vector.getY() * 10;
        double d2 = vector.getZ() * 10;
        double d3 = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);

        fireballHandle.b = d0 / d3 * speed * 0.1;
        fireballHandle.c = d1 / d3 * speed * 0.1;
        fireballHandle.d = d2 / d3 * speed * 0.1;
    }

    private static PlayerConnection getConnection(EntityPlayer handle) {
        return handle.c;
    }

    /**
     * Block lookup and reverse lookup use the same registry field f, so a key produced by
     * getBlockKey resolves back in getBlockByKey.
     */
    private static Block getBlockByKey(String key) {
        return (Block) BuiltInRegistries.f.a(new MinecraftKey(key));
    }

    private static MinecraftKey getBlockKey(Block block) {
        return BuiltInRegistries.f.b(block);
    }

    private static EntityTypes<?> getEntityTypeByKey(String key) {
        return (EntityTypes<?>) BuiltInRegistries.h.a(new MinecraftKey(key));
    }

    @Override
    public float getAttackDamage(Player player) {
        final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        // f2 comes from B(0.5f). It scales the attribute value by 0.2 + 0.8·f2² and the
        // enchantment bonus linearly. Example: an attribute value of 6 with f2 = 0.5 gives 6 × 0.4
        // = 2.4, and with f2 = 1 it gives 6.
        final float f2 = entityPlayer.B(0.5f);
        float f = (float) entityPlayer.b(GenericAttributes.f);
        float f1 = EnchantmentManager.a(entityPlayer.eS(), EnumMonsterType.a);

        f *= 0.2F + f2 * f2 * 0.8F;
        f1 *= f2;

        // When neither part is positive the method returns 0 before the condition checks run.
        if (f <= 0.0F && f1 <= 0.0F)
            return 0;

        final boolean flag = f2 > 0.9F && entityPlayer.aa > 0.0F && !entityPlayer.aA() && !entityPlayer.c_() &&
                !entityPlayer.aX() && !entityPlayer.a(MobEffects.o) && !entityPlayer.bN();

        // When f2 is above 0.9 and all the listed checks pass, only the attribute part is
        // multiplied by 1.5, so 6 becomes 9. The enchantment part is not multiplied.
        if (flag &&!entityPlayer.bX())
            f *= 1.5F;

        return f + f1;
    }

    @Nullable
    @Override
    public Entity getEntityById(org.bukkit.World bukkitWorld, int entityId) {
        final WorldServer worldHandle = ((CraftWorld) bukkitWorld).getHandle();
        final net.minecraft.world.entity.Entity entityHandle = worldHandle.a(entityId);

        // Returns null when no entity in the world has that id.
        return entityHandle != null ? entityHandle.getBukkitEntity() : null;
    }

    @Override
    public boolean isInViewDistance(Player player, org.bukkit.World world, EntityType entityType, double x, double y, double z) {
        try {
            // The chunk is the double position cast to int and shifted right by 4; for example x =
            // 35.7 gives 35 and then chunk 2.
            final int xChunk = ((int) x) >> 4;
            final int zChunk = ((int) z) >> 4;
            final WorldServer worldHandle = ((CraftWorld) world).getHandle();
            final PlayerChunkMap chunkmap = worldHandle.k().a;
            final EntityPlayer entityPlayerHandle = ((CraftPlayer) player).getHandle();
            final EntityTypes<?> entityTypes = EntityTypes.a(entityType.getName()).get();
            final Vec3D distOffset = new Vec3D(entityPlayerHandle.dq(), entityPlayerHandle.ds(), entityPlayerHandle.dw()).d(new Vec3D(x, y, z));
            // The range in blocks is the smaller of 16 × o() of the entity type and (view distance
            // − 1) × 16. With a view distance of 10 the second term is 144.
            final int dist = Math.min(16 * entityTypes.o(), (worldHandle.spigotConfig.viewDistance - 1) * 16);

            // The c and e components of the offset between the player and the point must both lie
            // within [-dist, dist]; the remaining component is not checked.
            if (!((distOffset.c >= -dist && distOffset.c <= dist && distOffset.e >= -dist && distOffset.e <= dist)))
                return false;

            final ChunkCoordIntPair chunkPos = new ChunkCoordIntPair(xChunk, zChunk);
            // The reflected lookup is given the chunk's packed long key. The result is true only
            // when a holder exists and its d() is non-null, and any exception counts as false.
            final PlayerChunk playerChunk = (PlayerChunk) this.getChunkHolderMethod.invoke(chunkmap, chunkPos.a());

            return playerChunk != null && playerChunk.d() != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public double getItemDamage(ItemStack item) {
        final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
        // Only modifiers for slot EnumItemSlot.a and attribute GenericAttributes.f are taken into
        // account.
        final Collection<AttributeModifier> modifiers = nmsItem.a(EnumItemSlot.a).get(GenericAttributes.f);
        double base = 1.0;

        // Without modifiers the result starts from 1.0. Otherwise add starts at 1.0 and takes
        // every Operation.a amount. Operation.b amounts are added as multiples of add, and
        // Operation.c amounts multiply the running value by 1 + amount. Example: a +6 and b
        // 0.5 give add = 7 and value = 7 + 3.5 = 10.5 before GenericAttributes.f.a is applied.
        if (!modifiers.isEmpty()) {
            double add = 1.0;

            for (AttributeModifier mod : modifiers)
                if (mod.c() == AttributeModifier.Operation.a) {
                    add += mod.d();
                }

            double value = add;

            for (AttributeModifier mod : modifiers)
                if (mod.c() == AttributeModifier.Operation.b) {
                    value += add * mod.d();
                }

            for (AttributeModifier mod : modifiers)
                if (mod.c() == AttributeModifier.Operation.c) {
                    value *= 1.0 + mod.d();
                }

            base = GenericAttributes.f.a(value);
        }

        // The enchantment bonus is added to base in every case, so an item without modifiers
        // returns 1.0 plus that bonus.
        return base + EnchantmentManager.a(nmsItem, EnumMonsterType.a);
    }

    @Override
    public void registerCommand(String name, Command cmd) {
        final CraftServer server = (CraftServer) Bukkit.getServer();
        final SimpleCommandMap commandMap = server.getCommandMap();
        // The command goes straight into the map's knownCommands field under the bare name. An
        // existing command with that name is overwritten, and no other aliases are created.
        final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);

        knownCommands.put(name, cmd);
    }

    @Override
    public void setDemoScreen(Player player, boolean flag) {
        // Uses game-state constant l, with 1.0f when the flag is true and 0.0f when it is false.
        this.sendPacket(player,
                new PacketPlayOutGameStateChange(
                        PacketPlayOutGameStateChange.l, flag ? 1.0f : 0.0f
                )
        );
    }

    @Override
    public HelpMap wrapHelpMap(HelpMap original, Runnable callback) {
        final SimpleHelpMap originalHelpMap = (SimpleHelpMap) original;
        // The new map runs its own general-topic setup first and then the callback. Any
        // Throwable from the callback is printed and does not escape initializeGeneralTopics.
        final SimpleHelpMap newHelpMap = new SimpleHelpMap((CraftServer) Bukkit.getServer()) {

            @Override
            public synchronized void initializeGeneralTopics() {
                super.initializeGeneralTopics();

                // run callback
                try {
                    callback.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        };

        return newHelpMap;
    }

    @Override
    public void setHelpMap(HelpMap map) {
        try {
            // Replaces CraftServer's private helpMap field. A failure is printed and the old map
            // stays in place.
            ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap").set(Bukkit.getServer(), map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createEntity(EntityType entityType, org.bukkit.World bukkitWorld) {
        // Returns the internal entity handle created by the registry type's a(world). Unlike
        // spawnEntityFromNbt, it loads no tag and calls neither e nor getBukkitEntity.
        return getEntityTypeByKey(entityType.getName()).a(((CraftWorld) bukkitWorld).getHandle());
    }

    @Override
    public void playSoundByKey(Location location, String soundKey, float volume, float pitch, long seed) {
        final NamespacedKey key = NamespacedKey.fromString(soundKey);

        // A key string that NamespacedKey.fromString cannot parse throws a RuntimeException before
        // any packet is built.
        if (key == null)
            throw new RuntimeException("Invalid sound key format: " + soundKey);

        final WorldServer worldServer = ((CraftWorld) location.getWorld()).getHandle();
        final Packet<?> packet = createSoundPacket(location, key, volume, pitch, seed);

        // The packet is broadcast around the location by the server's player list. The radius is
        // 16 blocks, or 16 × volume when volume is above 1; for example a volume of 2 reaches 32
        // blocks. The first argument is null.
        worldServer.n().ac().a(
                null, location.getX(), location.getY(), location.getZ(),
                volume > 1 ? 16 * volume : 16,
                worldServer.ac(), // getDimensionKey
                packet
        );
    }

    @Override
    public void sendSoundByKey(Player player, Location location, String soundKey, float volume, float pitch, long seed) {
        final NamespacedKey key = NamespacedKey.fromString(soundKey);

        if (key == null)
            throw new RuntimeException("Invalid sound key format: " + soundKey);

        // Unlike playSoundByKey, only the given player receives the packet, with no distance
        // check.
        this.sendPacket(player,
                this.createSoundPacket(location, key, volume, pitch, seed)
        );
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch, long seed) {
        final WorldServer worldServer = ((CraftWorld) location.getWorld()).getHandle();
        // Same broadcast as playSoundByKey, but the key comes from the Sound constant, so no
        // format check is needed.
        final Packet<?> packet = createSoundPacket(location, sound.getKey(), volume, pitch, seed);

        worldServer.n().ac().a(
                null, location.getX(), location.getY(), location.getZ(),
                volume > 1 ? 16 * volume : 16,
                worldServer.ac(), // getDimensionKey
                packet
        );
    }

    @Override
    public void sendSound(Player player, Location location, Sound sound, float volume, float pitch, long seed) {
        this.sendPacket(player,
                this.createSoundPacket(location, sound.getKey(), volume, pitch, seed)
        );
    }

    private Packet<?> createSoundPacket(Location location, NamespacedKey key, float volume, float pitch, long seed) {
        final Holder<SoundEffect> holder;

        // Keys in the "minecraft" namespace are resolved through Bukkit's sound registry. Every
        // other namespace is wrapped as a direct holder of a sound event built from the key, so
        // the client is expected to know that sound from its own resources.
        if (key.getNamespace().equals("minecraft")) {
            holder = CraftSound.bukkitToMinecraftHolder((Sound) Registry.SOUNDS.get(key));
        } else {
            holder = Holder.a(
                    SoundEffect.a(new MinecraftKey(key.getNamespace(), key.getKey()))
            );
        }

        // Every sound is sent with category SoundCategory.a at the exact double coordinates, with
        // the caller's volume, pitch and seed.
        return new PacketPlayOutNamedSoundEffect(holder, SoundCategory.a, location.getX(), location.getY(), location.getZ(), volume, pitch, seed);
    }

}
