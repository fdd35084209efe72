/*
 * Adapts the plugin's server-neutral operations to one CraftBukkit build by casting Bukkit objects
 * to their Craft classes and calling the wrapped server objects directly. Time, game state, team,
 * game mode, equipment and sound updates are built as packets and sent through
 * getPlayerConnection. A second group converts between the server's NBT tree and the plugin's tag
 * wrappers through wrapNbt and unwrapNbt, and the block, entity, item, ability and item-meta
 * methods all route through these two. Some server members are reached through ReflectionUtil, and
 * the constructor refuses to finish if any of the private handles it fetched is still null.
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
import net.minecraft.world.level.chunk.Chunk;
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
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_20_R2.CraftServer;
import org.bukkit.craftbukkit.v1_20_R2.CraftSound;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_20_R2.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R2.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_20_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R2.persistence.CraftPersistentDataContainer;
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

/**
 * Every override casts its Bukkit arguments to CraftBukkit classes, so objects from another server
 * implementation fail with ClassCastException at the first cast.
 */
@SuppressWarnings("JavaReflectionInvocation")
public class NmsHandler1_20R2 extends ItemVersionAdapter {

    /**
     * Static table from int id to game state type, read once. sendGameStateChange looks types up by the
     * numeric id it receives.
     */
    private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateTypes = (Map) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
    /**
     * Read through ReflectionUtil from the static field "bM" of EntityHuman, and used only in
     * enableSkinLayers as the key for the byte written there.
     */
    private final DataWatcherObject<Byte> skinPartsWatcher = (DataWatcherObject) ReflectionUtil.getFieldValue(EntityHuman.class, "bM", null);

    /**
     * Invoked in getServerProperty on the dedicated server's property manager with the requested
     * name as the first String and null as the second.
     */
    private final Method serverPropertyGetter = ReflectionUtil.findDeclaredMethod(PropertyManager.class, "a", String.class, String.class);
    /**
     * Read and then overwritten in setGameModeForPlayers, which swaps the packet's entry list for
     * rebuilt entries that carry the requested game mode.
     */
    private final Field playerInfoEntries = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "b");
    /**
     * Set on each anvil built in openAnvilGui, replacing its access object with one bound to the
     * player's location rather than to a placed block.
     */
    private final Field anvilContainerAccess = ReflectionUtil.findField(ContainerAnvilAbstract.class, "o");
    /**
     * Used by getModifierTargets to pull the modifier Set out of the handle behind a Bukkit
     * AttributeInstance.
     */
    private final Field attributeModifiersField = ReflectionUtil.findField(AttributeModifiable.class, "d");

    /**
     * Field initializers run right after super(), so by the time the loop below runs every
     * reflective lookup above has produced its value. A private instance field that is still null
     * aborts construction, so no handler is returned with a missing handle.
     */
    public NmsHandler1_20R2(final int internalIdV17) {
        super(internalIdV17);

        try {
            // Only private, non-static fields are checked. A static field or a non-private field
            // that is null would not stop construction.
            for (final Field field : getClass().getDeclaredFields()) {
                if (Modifier.isPrivate(field.getModifiers())
                    && !Modifier.isStatic(field.getModifiers())
                    && field.get(this) == null
                ) {
                    throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
                }
            }
        }catch (final Throwable t) {
            // sneakyThrow rethrows the SecurityException, or any error raised by field.get,
            // without wrapping it, even when it is checked. Its RuntimeException return type
            // exists only so that this can be written as a throw statement.
            throw sneakyThrow(t);
        }
    }

    @Override
    public void navigateTo(final Entity entity, final Location target) {
        // The entity must be backed by an EntityInsentient, otherwise this cast throws
        // ClassCastException before any navigation happens.
        final EntityInsentient handle = (EntityInsentient) ((CraftEntity) entity).getHandle();
        final Navigation navigation = (Navigation) handle.L();

        // A null target is the only way to reach the n() branch. For any other location its world
        // is ignored, and only x, y, z and a fixed 1.0D are passed to a().
        if (target == null)
            navigation.n();
        else
            handle.L().a(target.getX(), target.getY(), target.getZ(), 1.0D);
    }

    @Override
    public void sendWorldTimePacket(final Player player, final long time) {
        // Sent to this one player only. The player's own time goes first, the requested time
        // second, and false is the third argument, so the world's real clock is left alone.
        final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

        getPlayerConnection(nmsPlayer).b((Packet) packet);
    }

    @Override
    public void sendGameStateChange(final Player player, final int typeV19, final float value) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // An id missing from the reflected table gives null, and then nothing is sent, so an
        // unknown typeV19 is ignored without an error.
        final PacketPlayOutGameStateChange.a type = this.gameStateTypes.get(typeV19);

        // 3 = gamemode
        if (type != null) {
            // The float value is passed through unchanged. setGameModeValue relies on this path,
            // using id 3 and the mode number as the float.
            final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(type, value);

            getPlayerConnection(nmsPlayer).b((Packet) packet);
        }
    }

    @Override
    public void sendTeam(final Collection<Player> players, final ScoreboardTeam2 teamData) {
        // The removal goes out first, so the create packet below replaces a team with the same
        // name instead of colliding with it.
        sendTeamRemoval(players, teamData.getName());

        // A fresh Scoreboard is used only to build the packet, so nothing is registered on any of
        // the server's own scoreboards.
        final ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), teamData.getName());

        // An empty prefix or suffix is skipped, and the team keeps its default value for that
        // part. The color is applied only when the team data has one.
        if (!teamData.getPrefix().isEmpty())
            team.b(CraftChatMessage.fromStringOrNull(teamData.getPrefix()));
        if (!teamData.getSuffix().isEmpty())
            team.c(CraftChatMessage.fromStringOrNull(teamData.getSuffix()));
        if (teamData.getColor() != null)
            team.a(EnumChatFormat.a(teamData.getColor().getChar()));

        // Both enums are mapped by ordinal, so the plugin's visibility and collision enums must
        // list their constants in the same order as the server enums. For example, ordinal 2 picks
        // values()[2], and a plugin constant past the end of the server enum would throw
        // ArrayIndexOutOfBoundsException.
        team.a(ScoreboardTeamBase.EnumNameTagVisibility.values()[teamData.getNameTagVisibility().ordinal()]);
        team.a(ScoreboardTeamBase.EnumTeamPush.values()[teamData.getCollisionRule().ordinal()]);
        // Entries are added before the packet is created from the team, so they are part of what
        // every receiver gets.
        team.g().addAll(teamData.getEntries());

        // One packet instance is built here and sent unchanged to every player in the collection.
        final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

        for (final Player player : players) {
            final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

            getPlayerConnection(nmsPlayer).b((Packet) packet);
        }
    }

    @Override
    public void sendTeamRemoval(final Collection<Player> players, final String teamName) {
        // The removal packet is built from raw bytes: the team name, then mode 1, fed into the
        // packet's constructor that reads from a buffer.
        final ByteBuf bytebuf = Unpooled.directBuffer();

        try {
            final PacketDataSerializer serializer = new PacketDataSerializer(bytebuf);

            serializer.a(teamName);
            serializer.k(1); // 0 = create, 1 = destroy

            // The packet is constructed from the serializer while the buffer is still alive. The
            // buffer is released only in the finally block, after all sends.
            final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam(serializer);

            for (final Player player : players) {
                final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

                getPlayerConnection(nmsPlayer).b((Packet) packet);
            }
        }finally {
            // Runs even when a send throws. A direct buffer from Unpooled is reference-counted,
            // and releasing it here frees it.
            bytebuf.release();
        }
    }

    @Override
    public void setGameModeValue(final Player player, final int gameModeV19) {
        // Reuses the game state path with id 3, which the comment in sendGameStateChange marks as game
        // mode. The mode is sent as a float value.
        sendGameStateChange(player, 3, gameModeV19);
    }

    @Override
    public void setGameModeForPlayers(final Player player, final List<Player> receivers, final int gameModeV19) {
        // Starts from a normal update packet for this one player, then rewrites its entries so
        // that only the receivers see gameModeV19. The player's real mode on the server is not
        // changed.
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        final ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.c, nmsPlayer); // EnumPlayerInfoAction#UPDATE_GAME_MODE

        // we need to modify the non-modifyable packet field "b"
        // our target: pass ClientboundPlayerInfoUpdatePacket, take all .b#PlayerInfoData and replace their game mode

        try {
            // dont care for the final field xD
            final List<ClientboundPlayerInfoUpdatePacket.b> infoDats = (List<ClientboundPlayerInfoUpdatePacket.b>) this.playerInfoEntries.get(packet);

            // An empty entry list leaves the packet exactly as it was built.
            if (!infoDats.isEmpty()) {
                // Each entry is rebuilt rather than edited. Of the seven constructor arguments,
                // six are copied from the old entry, and the fifth is replaced by
                // EnumGamemode.a(gameModeV19).
                final List<ClientboundPlayerInfoUpdatePacket.b> newInfoDats = new ArrayList<>(infoDats.size());

                for (final ClientboundPlayerInfoUpdatePacket.b oldInfoData : infoDats) {
                    newInfoDats.add(new ClientboundPlayerInfoUpdatePacket.b(oldInfoData.a(), oldInfoData.b(), oldInfoData.c(), oldInfoData.d(), EnumGamemode.a(gameModeV19), oldInfoData.f(), oldInfoData.g()));

                    // set field
                    this.playerInfoEntries.set(packet, newInfoDats);
                }
            }
        } catch (final Exception e) {
            // If reading or setting the field fails, the error is only printed. The packet is
            // still sent below with its unmodified entries.
            e.printStackTrace();
        }

        // The same packet goes to every receiver. The player whose mode is shown receives it only
        // if it is also in receivers.
        for (final Player receiver : receivers)
            getPlayerConnection(((CraftPlayer) receiver).getHandle()).b((Packet) packet);
    }

    @Override
    public Inventory openAnvilGui(final AnvilGUI gui, final Player player) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // A cloned copy of the location, captured by the ContainerAccess below for its world and
        // block position.
        final Location location = player.getLocation().clone();
        // The one id from nextContainerCounter is used for both the container and the open-window
        // packet, so the client window and the server container refer to the same id.
        final int nextContainerId = nmsPlayer.nextContainerCounter();
        final PlayerInventory inventory = nmsPlayer.fR();

        final ContainerAnvil anvil = new ContainerAnvil(
                nextContainerId,
                inventory) {

            // Returns true without any check, in place of the base class's own implementation of
            // a(EntityHuman).
            @Override
            public boolean a(final EntityHuman humanEntity_) {
                return true;
            }

            @Override
            public void b(final EntityHuman v) {}
        };

        try {
            // The replacement access is not tied to any block: a(...) always returns an empty
            // Optional. getWorld and getPosition return the world and block coordinates of the
            // location captured when the GUI opened.
            this.anvilContainerAccess.set(anvil, new ContainerAccess() {

                @Override
                public <T> Optional<T> a(BiFunction<World, BlockPosition, T> blockChecker) {
                    return Optional.empty();
                }

                ;

                @Override
                public World getWorld() {
                    return ((CraftWorld) location.getWorld()).getHandle();
                }

                ;

                @Override
                public BlockPosition getPosition() {
                    return new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
                }

                ;
            });
        } catch (final IllegalArgumentException | IllegalAccessException | SecurityException e1) {
            // If the field cannot be set, the anvil keeps the access its constructor gave it, and
            // opening continues anyway.
            e1.printStackTrace();
        }

        anvil.setTitle(IChatBaseComponent.h()); // empty

        final Inventory inv = anvil.getBukkitView().getTopInventory();

        // Slot 0 receives the input item built from the GUI before the window packet goes out, so
        // the item is in place when the window opens.
        inv.setItem(0, createAnvilInputItem(gui)); // top item

        // packet

        final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(
                nextContainerId,
                Containers.h,
                CraftChatMessage.fromStringOrNull(gui.getTitle()));

        // The window packet carries gui.getTitle(), not the empty title set on the container
        // above. It is sent before the anvil is stored on the player in bS and passed to a(...).
        getPlayerConnection(nmsPlayer).b((Packet) packet);

        nmsPlayer.bS = anvil;
        nmsPlayer.a(anvil); // next container

        return inv;
    }

    @Override
    public String getServerProperty(final String name) {
        try {
            // Invoked on the a() result of the server cast to DedicatedServer. A failing cast or
            // invocation is printed, and the method then falls through to return null.
            return (String) this.serverPropertyGetter.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), name, null);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void teleportWithoutEvent(final Entity entity, final Location to) {
        final WorldServer toWorld = ((CraftWorld) to.getWorld()).getHandle();

        // Same world: the connection's teleport moves the player. Different world: the player
        // list's respawn routine moves the player into toWorld at the target, with reason PLUGIN.
        if (entity instanceof CraftPlayer) {
            final EntityPlayer nmsPlayer = ((CraftPlayer) entity).getHandle();

            // teleport
            if (entity.getWorld().equals(to.getWorld()))
                getPlayerConnection(nmsPlayer).teleport(to);
            else {
                // respawn logic

                ((CraftServer) Bukkit.getServer()).getHandle().respawn(nmsPlayer, toWorld, true, to, true, PlayerRespawnEvent.RespawnReason.PLUGIN);
            }
        } else {
            // Entities that are not players take a separate path and never go through the player
            // connection.
            final net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();

            // teleport

            if (!to.getWorld().equals(entity.getWorld())) {
                // A world change uses teleportTo with only the target coordinates, so yaw and
                // pitch from the location are not applied on this branch.
                nmsEntity.teleportTo(toWorld, new Vec3D(to.getX(), to.getY(), to.getZ()));
            } else {
                // Within one world, a(...) receives position, yaw and pitch, and the yaw is also
                // passed to n() on the next line.
                nmsEntity.a(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
                nmsEntity.n(to.getYaw());
            }
        }
    }

    @Override
    public void sendPacket(final Player player, final Object packet) {
        // Accepts any object, but it must be a server Packet, or the cast throws
        // ClassCastException.
        getPlayerConnection(((CraftPlayer) player).getHandle()).b((Packet) packet);
    }

    /*
     * NBT
     */

    @Override
    public CompoundTag2 getEntityNbt(final Entity entity) {
        // The compound returned from f(new NBTTagCompound()) is wrapped and cast, so it must wrap
        // to type id 10, a compound.
        return (CompoundTag2) wrapNbt(((CraftEntity) entity).getHandle().f(new NBTTagCompound()));
    }

    /**
     * Converts one server NBT node to the plugin's Tag wrapper by its numeric type id from b(),
     * recursing for lists (9) and compounds (10). Any id not handled, such as 0, returns null, and
     * the list and compound branches drop null children, so such nodes disappear from the result.
     * String nodes (8) become ItemIdTag holding r_().
     */
    private Tag<?> wrapNbt(final NBTBase base) {
        switch (base.b()) {
            case 1:
                return new ByteTag2(((NBTTagByte) base).i());
            case 2:
                return new NBTShortValue(((NBTTagShort) base).h());
            case 3:
                return new IntTag2(((NBTTagInt) base).g());
            case 4:
                return new LongTagValue(((NBTTagLong) base).f());
            case 5:
                return new FloatTag2(((NBTTagFloat) base).k());
            case 6:
                return new DoubleTag2(((NBTTagDouble) base).j());
            case 7:
                return new ByteArrayTag2(((NBTTagByteArray) base).e());
            case 8:
                return new ItemIdTag(base.r_());
            case 9:
                final NBTTagList baseList = (NBTTagList) base;
                // The source size is used only as the initial capacity. The final list is shorter
                // whenever some children wrap to null.
                final ListTag list = new ListTag(new ArrayList<>(baseList.size()));

                for (int i = 0; i < baseList.size(); i++) {
                    final Tag<?> value = wrapNbt(baseList.k(i));

                    if (value != null)
                        list.getValue().add(value);
                }

                return list;
            case 10: {
                final NBTTagCompound baseCompound = (NBTTagCompound) base;
                // Same capacity rule as lists: the size is a starting capacity, and keys whose
                // values wrap to null are left out.
                final CompoundTag2 compoundTag = new CompoundTag2(new ArrayList<>(baseCompound.f()));

                // Each key's value is fetched with c(key) and wrapped recursively, so nested
                // compounds of any depth become nested CompoundTag2 instances, one call level per
                // nesting level.
                for (final String key : baseCompound.e()) {
                    final Tag<?> value = wrapNbt(baseCompound.c(key));

                    if (value != null)
                        compoundTag.getValue().add(new CompoundEntry(key, value));
                }

                return compoundTag;
            }
            case 11:
                return new IntArrayTag2(((NBTTagIntArray) base).g());
            case 12:
                return new LongArrayTagValue(((NBTTagLongArray) base).g());
        }

        return null;
    }

    /**
     * Reverse of wrapNbt, switched on the wrapper's type instead of a numeric id. BOOLEAN has no
     * NBT type of its own and becomes byte 1 or 0, so a round trip returns it as a ByteTag2 rather
     * than a BooleanTag. Unlisted types return null.
     */
    public NBTBase unwrapNbt(final Tag<?> entry) {
        switch (entry.getType()) {
            case BYTE:
                return NBTTagByte.a(((ByteTag2) entry).getValue().byteValue());
            case SHORT:
                return NBTTagShort.a(((NBTShortValue) entry).getValue().shortValue());
            case INTEGER:
                return NBTTagInt.a(((IntTag2) entry).getValue().intValue());
            case LONG:
                return NBTTagLong.a(((LongTagValue) entry).getValue().longValue());
            case FLOAT:
                return NBTTagFloat.a(((FloatTag2) entry).getValue().floatValue());
            case DOUBLE:
                return NBTTagDouble.a(((DoubleTag2) entry).getValue().doubleValue());
            case ARRAY_BYTE:
                return new NBTTagByteArray(((ByteArrayTag2) entry).getValue());
            case STRING:
                // STRING wrappers are cast to ItemIdTag, the same class wrapNbt creates for id 8,
                // so text survives the round trip in both directions.
                return NBTTagString.a(((ItemIdTag) entry).getValue());
            case BOOLEAN:
                return NBTTagByte.a(((BooleanTag) entry).getValue() ? (byte) 1 : (byte) 0);
            case COLLECTION: {
                final ListTag list = (ListTag) entry;
                final NBTTagList baseList = new NBTTagList();

                // Children that unwrap to null are skipped, so the result can hold fewer elements
                // than the wrapper list.
                for (final Tag<?> value : list.getValue()) {
                    final NBTBase base = unwrapNbt(value);

                    if (base != null)
                        baseList.add(base);
                }

                return baseList;
            }
            // COLLECTION_FLAGS is the compound case and requires a CompoundTag2. Each entry is
            // unwrapped, and the key is added only when the result is not null.
            case COLLECTION_FLAGS: {
                final CompoundTag2 compound = (CompoundTag2) entry;
                final NBTTagCompound baseCompound = new NBTTagCompound();

                for (final CompoundEntry e : compound.getValue()) {
                    final NBTBase base = unwrapNbt(e.getValue());

                    if (base != null)
                        baseCompound.a(e.getKey(), base);
                }

                return baseCompound;
            }
            case ARRAY_INTEGER:
                return new NBTTagIntArray(((IntArrayTag2) entry).getValue());
            case ARRAY_LONG:
                return new NBTTagLongArray(((LongArrayTagValue) entry).getValue());
        }

        return null;
    }

    @Override
    public @Nullable CompoundTag2 getBlockNbt(final Location location) {
        // The result holds up to three entries: "type" with the block's key, "hologram" with tile
        // entity data, and "state" with each property name mapped to its value name.
        final CompoundTag2 tag = new CompoundTag2();
        final World world = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        // block
        tag.addEntry(new CompoundEntry("type", new ItemIdTag(getBlockKey(world.a_(position).b()).a())));

        // tile entity

        final TileEntity tileEntity = world.c_(position);

        // Blocks without a tile entity produce no "hologram" entry, so setBlockNbt then writes no
        // tile data for them.
        if (tileEntity != null) {
            final NBTTagCompound teTagNBT = tileEntity.m();

            if (teTagNBT.f() >= 5) {
                final CompoundTag2 teTag = (CompoundTag2) wrapNbt(teTagNBT);

                // id and coordinates are dropped because setBlockNbt writes this block's own
                // coordinates back on restore.
                teTag.removeEntry("id");
                teTag.removeEntry("x");
                teTag.removeEntry("y");
                teTag.removeEntry("z");

                // Stored under "hologram", the key setBlockNbt reads back. Renaming one side
                // breaks the round trip.
                tag.getValue().add(new CompoundEntry("hologram", teTag));
            }
        }

        // block states

        final CompoundTag2 stateTag = new CompoundTag2();

        // Each property of the current block state becomes one string entry. For example, a
        // property named facing whose value name is north yields the entry facing mapped to
        // "north".
        for (final Map.Entry<IBlockState<?>, Comparable<?>> entry : world.a_(position).C().entrySet()) {
            stateTag.addEntry(new CompoundEntry(
                    entry.getKey().f(),
                    new ItemIdTag(getStateValueName((IBlockState) entry.getKey(), (Comparable<?>) entry.getValue()))));
        }

        // Blocks without properties get no "state" entry, and setBlockNbt then keeps the block's
        // n() default.
        if (stateTag.getValue().size() >= 1)
            tag.addEntry(new CompoundEntry("state", stateTag));

        return tag.getValue().size() >= 1 ? tag : null;
    }

    /**
     * Helper that lets the wildcard-typed property and value meet in a single a(T) call. The
     * unchecked cast holds because every value was read from that same property.
     */
    private static <T extends Comparable<T>> String getStateValueName(final IBlockState<T> state, final Comparable<?> value) {
        return state.a((T) value);
    }

    /**
     * Expects tag to be a server NBTTagCompound, unlike the CompoundTag2 that getBlockNbt returns,
     * so that result must first go through unwrapNbt or toNbtValue.
     */
    @Override
    public boolean setBlockNbt(final Location location, final Object tag, final Function<String, Collection<String>> materialRemap) {
        // A missing "hologram" or "state" key gives null and that part is skipped. A present key
        // of the wrong NBT type fails these casts.
        final NBTTagCompound teTagNBT = (NBTTagCompound) ((NBTTagCompound) tag).c("hologram");
        final NBTTagCompound statesTagNBT = (NBTTagCompound) ((NBTTagCompound) tag).c("state");
        final NBTTagString typeTagNBT = (NBTTagString) ((NBTTagCompound) tag).c("type");
        final World world = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        // type

        if (typeTagNBT == null)
            return false;

        final MinecraftKey blockKey = new MinecraftKey(typeTagNBT.r_());
        // The key is looked up in the block registry f, the same registry getBlockKey reads keys
        // from. On a miss, materialRemap supplies alternative names that are tried in order until
        // one resolves. If none resolve, the method returns false before the world is touched.
        Optional<Block> block = BuiltInRegistries.f.b(blockKey);

        if (!block.isPresent()) {
            // materialRemap receives the key's a() string and must return a collection, even an
            // empty one, because the result is iterated directly.
            for (final String key : materialRemap.apply(blockKey.a())) {
                block = BuiltInRegistries.f.b(new MinecraftKey(key));

                if (block.isPresent())
                    break;
            }
        }

        if (!block.isPresent())
            return false;

        // Starts from the block's n() state, and each stored property value is layered on top of
        // it.
        IBlockData blockData = block.get().n();

        // block states

        if (statesTagNBT != null) {
            final BlockStateList stateContainer = ((Block) block.get()).l();

            // Non-string values, unknown property names and values the property cannot parse are
            // each skipped. A partly stale state tag therefore still restores the properties that
            // still match.
            for (final String key : statesTagNBT.e()) {
                final NBTBase stateValue = statesTagNBT.c(key);

                if (stateValue.b() != 8) // only allowed string
                    continue;

                final IBlockState state = stateContainer.a(key);

                if (state == null)
                    continue;

                final Optional optValue = state.b(stateValue.r_());

                if (optValue.isPresent())
                    blockData = withBlockState(blockData, state, optValue.get());
            }
        }

        // Block coordinates shifted right by 4 give chunk coordinates, which is division by 16
        // rounding down: block x -1 gives chunk -1, and block x 17 gives chunk 1.
        final Chunk chunk = ((CraftWorld) location.getWorld()).getHandle().d(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        // The previous state is read before the block is changed, so both the old and the new
        // state can be passed to the follow-up call.
        final IBlockData oldData = chunk.a_(position);

        // The follow-up call with oldData and blockData runs only when the placement call with
        // 1042 returns true.
        if (world.a(position, blockData, 1042))
            world.a(position, oldData, blockData, 3);

        // tile entity

        if (teTagNBT != null) {
            // Tile data is applied after placement, so it reaches the new block's tile entity. If
            // the new block has none, the stored data is dropped.
            final TileEntity tileEntity = world.c_(position);

            if (tileEntity != null) {
                // The block's own coordinates are written into the stored compound, replacing the
                // x, y and z that getBlockNbt removed, so the data fits wherever it is restored.
                teTagNBT.a("x", location.getBlockX());
                teTagNBT.a("y", location.getBlockY());
                teTagNBT.a("z", location.getBlockZ());

                tileEntity.a(teTagNBT);
            }
        }

        // True whenever a block type resolved, even if the placement call returned false. Only a
        // missing or unknown type gives false.
        return true;
    }

    /**
     * Erasing helper like getStateValueName. The raw IBlockState and the value from its Optional
     * cannot be passed to a(...) with matching generics otherwise.
     */
    private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(final IBlockData data, final Object state, final Object value) {
        return data.a((IBlockState<T>) state, (V) value);
    }

    @Override
    public org.bukkit.entity.Entity spawnEntity(final org.bukkit.World bukkitWorld, final EntityType entityType, final Object tag) {
        final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
        // getEntityType looks up the Bukkit type name in the entity registry and creates the
        // entity for this world.
        final net.minecraft.world.entity.Entity mcEntity = getEntityType(entityType.getName()).a(world);

        // g(tag) receives the server compound before e(mcEntity) adds the entity to the world, so
        // the tag is applied first. tag must already be an NBTTagCompound, not a plugin wrapper.
        mcEntity.g((NBTTagCompound) tag);

        world.e(mcEntity);

        return mcEntity.getBukkitEntity();
    }

    @Override
    public void disableSitting(final org.bukkit.entity.Entity entity) {
        // Only tameable animals are supported. Any other entity fails this cast.
        final EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
        // The replacement sit goal returns false from a(), noted as canStart, so the goal that
        // replaces the old one never starts.
        final PathfinderGoalSit goalSit = new PathfinderGoalSit(nmsEntity) {

            @Override
            public boolean a() { // #canStart
                return false;
            }
        };

        try {
            // Replacements are collected in toAdd and added after the loop. Adding to the set
            // while iterating it would break the iterator, which is also why removal goes through
            // iter.remove().
            final Set<PathfinderGoalWrapped> goalSelector = nmsEntity.bO.b();
            final Iterator<PathfinderGoalWrapped> iter = goalSelector.iterator();
            final List<PathfinderGoalWrapped> toAdd = new ArrayList<>(2);

            while (iter.hasNext()) {
                final PathfinderGoalWrapped goal = iter.next();

                if (goal.k() instanceof PathfinderGoalSit) {
                    iter.remove();

                    // The new wrapper keeps the removed wrapper's i() value and only swaps the
                    // goal inside it.
                    toAdd.add(new PathfinderGoalWrapped(goal.i(), goalSit));
                }
            }

            goalSelector.addAll(toAdd);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public PlayerSkin getPlayerSkin(final Player player) {
        final GameProfile gameProfile = ((CraftPlayer) player).getProfile();

        // No profile properties, or no "textures" entry, gives null rather than an empty skin.
        if (gameProfile.getProperties().isEmpty())
            return null;

        final Collection<Property> props = gameProfile.getProperties().get("textures");

        if (props.isEmpty())
            return null;

        // When several "textures" properties exist, only the first one the iterator returns is
        // used.
        final Property prop = props.iterator().next();

        return new PlayerSkin(prop.value(), prop.signature());
    }

    @Override
    public @Nullable Collection<Player> getPlayersSeeingChunk(final org.bukkit.World world, final int x, final int z) {
        // Both a null chunk map and a chunk with no listed players give null rather than an empty
        // collection, so callers must check for null.
        final PlayerChunkMap chunkMap = ((CraftWorld) world).getHandle().k().a;

        if (chunkMap == null)
            return null;

        final List<EntityPlayer> list = chunkMap.a(new ChunkCoordIntPair(x, z), false);

        if (list.isEmpty())
            return null;

        // Null players are filtered out before conversion, so the result can be shorter than the
        // server list.
        return (Collection) list.stream()
                .filter(Objects::nonNull)
                .map(p -> p.getBukkitEntity())
                .collect(Collectors.toCollection(() -> new ArrayList<>(list.size())));
    }

    @Override
    public CompoundTag2 getItemNbt(final ItemStack item) {
        final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
        final NBTTagCompound rootTag = new NBTTagCompound();

        // A null server stack gives null instead of an empty tag. Otherwise the compound returned
        // by b(rootTag) is wrapped and cast.
        return nmsItem != null ? (CompoundTag2) wrapNbt(nmsItem.b(rootTag)) : null;
    }

    @Override
    public ItemStack createItemFromNbt(final CompoundTag2 root) {
        // Inverse of getItemNbt. root is unwrapped to a server compound, turned into a server item
        // by a(...), and converted back to a Bukkit stack.
        return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a((NBTTagCompound) unwrapNbt(root)));
    }

    @Override
    public CompoundTag2 getPlayerAbilities(final Player player) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        final NBTTagCompound rootTag = new NBTTagCompound();

        // fS().a(...) fills rootTag, and only its "abilities" sub-compound is returned.
        // setPlayerAbilities nests its input under the same key.
        nmsPlayer.fS().a(rootTag);

        return (CompoundTag2) ((CompoundTag2) wrapNbt(rootTag)).getEntry("abilities").getValue();
    }

    @Override
    public void setPlayerAbilities(final Player player, final CompoundTag2 root) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        final NBTTagCompound rootTag = new NBTTagCompound();

        // Nested under "abilities" to mirror the layout getPlayerAbilities reads from.
        rootTag.a("abilities", unwrapNbt(root));

        // b(rootTag) receives the compound nested under "abilities", and then w() is called on the
        // player.
        nmsPlayer.fS().b(rootTag);
        nmsPlayer.w();
    }

    @Override
    public String getDeathMessage(final Player player) {
        // Reads the message text from eJ().a() through getString, so formatting in the message is
        // not part of the result.
        return ((CraftPlayer) player).getHandle().eJ().a().getString();
    }

    /*
     * OTHER: BLOCKS
     */

    @Override
    public Material getMaterialByData(final Material mat, final byte data) {
        // Round trip through the legacy form: mat becomes its legacy material, is paired with the
        // data byte, and is converted back. The byte can therefore select a different modern
        // material than mat.
        return CraftMagicNumbers.INSTANCE.fromLegacy(new MaterialData(CraftMagicNumbers.INSTANCE.toLegacy(mat), data));
    }

    @Override
    public String getBlockDataName(final BlockData data) {
        // Returns the full registry key text of the data's block, while getBlockNbt stores only
        // the key's a() part under "type".
        return getBlockKey(((CraftBlockData) data).getState().b()).toString();
    }

    /*
     * OTHER
     */

    @Override
    public void enableSkinLayers(final Object humanEntity_) {
        final EntityHuman entityHuman = ((EntityHuman) humanEntity_);

        // 127 sets the seven low bits of the byte, written through al().b(...) under the reflected
        // skinPartsWatcher key.
        entityHuman.al().b(this.skinPartsWatcher, (byte) 127);
    }

    @Override
    public Object[] createEquipmentPackets(final int entityId, final Map<HologramEquipment.Slot, ItemStack> origEquipment) {
        final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipment = new ArrayList<>(origEquipment.size());

        // Each slot is mapped through EnumItemSlot.a by its internal id, and each item is
        // converted with asNMSCopy. The map's iteration order decides the order of the pairs in
        // the packet.
        for (final Map.Entry<HologramEquipment.Slot, ItemStack> entry : origEquipment.entrySet())
            equipment.add(new Pair<>(EnumItemSlot.a(entry.getKey().getInternalIdV17()), CraftItemStack.asNMSCopy(entry.getValue())));

        // All slots go into one packet, returned as a one-element array for the caller to send,
        // for example through sendPacket.
        return new Object[]{new PacketPlayOutEntityEquipment(entityId, equipment)};
    }

    @Override
    public void setMetaData(final ItemMeta meta, final String key, final @Nullable Tag<?> value) {
        // Every value lives in one compound per plugin, keyed by getPluginName(), inside the raw
        // map of the meta's persistent data container.
        try {
            final CraftPersistentDataContainer oldDataContainer = (CraftPersistentDataContainer) meta.getPersistentDataContainer();
            final Map<String, NBTBase> data = oldDataContainer.getRaw();

            // A null value means removal. When the plugin compound is missing there is nothing to
            // remove, and the method returns early.
            if (value == null) {
                final NBTTagCompound nbt = (NBTTagCompound) data.get(getPluginName());

                if (nbt == null)
                    return;

                nbt.r(key); // remove

                if (nbt.g()) // is empty now? then remove compound from holder
                    data.remove(getPluginName());
            }else
                ((NBTTagCompound) data.computeIfAbsent(getPluginName(), e -> new NBTTagCompound())).a(key, unwrapNbt(value));
        }catch (final Exception e) {
            // Any failure, including a container that is not a CraftPersistentDataContainer, is
            // printed. Changes made before the failure stay in place.
            e.printStackTrace();
        }
    }

    @Override
    public Tag<?> getMetaData(final ItemMeta meta, final String key) {
        // Reads the same per-plugin compound that setMetaData writes. A missing compound, a
        // missing key and any exception all return null.
        try {
            final CraftPersistentDataContainer oldDataContainer = (CraftPersistentDataContainer) meta.getPersistentDataContainer();
            final Map<String, NBTBase> data = oldDataContainer.getRaw();
            final NBTTagCompound nbt = (NBTTagCompound) data.get(getPluginName());

            if (nbt == null)
                return null;

            final NBTBase value = nbt.c(key);

            if (value == null)
                return null;

            return wrapNbt(value);
        } catch (final Exception e1) {
            e1.printStackTrace();
            return null;
        }
    }

    /**
     * The collector must be a living entity. The item's handle and the amount are passed to a(...)
     * on the collector's handle.
     */
    @Override
    public void playPickupAnimation(final org.bukkit.entity.Entity collector, final org.bukkit.entity.Entity item, final int amount) {
        ((EntityLiving) ((CraftEntity) collector).getHandle()).a(((CraftEntity) item).getHandle(), amount);
    }

    @Override
    public boolean isSectionEmpty(final org.bukkit.World bukkitWorld, final int chunkX, final int chunkZ, final int sectionY) {
        final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
        // chunkX and chunkZ are used as chunk coordinates directly, unlike setBlockNbt, which
        // shifts block coordinates by 4 to get them.
        final Chunk chunk = world.d(chunkX, chunkZ);
        // sectionY is shifted left by 4 before the section lookup, so 3 becomes 48. A missing
        // section counts the same as an empty one.
        final ChunkSection section = chunk.b(world.e(sectionY << 4));

        return section == null || section.c(); // missing or empty section
    }

    @Override
    public Tag<?> parseSnbt(final String nbtString) {
        try {
            // Syntax errors become an InvalidParameterException carrying the parser's message.
            final NBTTagCompound nbt = MojangsonParser.a(nbtString);

            if (nbt != null)
                return wrapNbt(nbt);
        }catch (final CommandSyntaxException e1) {
            throw new InvalidParameterException(e1.getMessage());
        }

        // Reached only when the parser returns null, and then an empty CompoundTag2 is returned
        // rather than null.
        return new CompoundTag2();
    }

    @Override
    public ItemStack withItemData(final ItemStack base, final String nbtString) {
        try {
            final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(base);
            final NBTTagCompound nbt = MojangsonParser.a(nbtString);

            // base itself is returned only when the text parsed to null or the stack could not be
            // converted. In every other case a new mirror stack is returned.
            if (nbt == null || nmsStack == null)
                return base;

            // merge into the existing tag, otherwise set it directly
            if (nmsStack.v() != null)
                nmsStack.v().a(nbt);
            else
                nmsStack.c(nbt);

            return CraftItemStack.asCraftMirror(nmsStack);
        }catch (final CommandSyntaxException e1) {
            throw new InvalidParameterException(e1.getMessage());
        }
    }

    @Override
    public String getItemData(final ItemStack base) {
        final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(base);

        // Null when the stack or its v() compound is missing. Otherwise returns the compound's
        // text form, the same notation withItemData parses.
        return nmsStack == null || nmsStack.v() == null
                ? null
                : nmsStack.v().toString();
    }

    @Override
    public String toSnbt(final CompoundTag2 tag) {
        // A tag that unwraps to null gives null, so toSnbt never returns the text "null".
        final NBTBase nbt = unwrapNbt(tag);

        return nbt == null ? null : nbt.toString();
    }

    @Override
    public void setFireballDirection(final org.bukkit.entity.Entity fireball, final Vector direction, final double force) {
        final EntityFireball nmsFireball = (EntityFireball) ((CraftEntity) fireball).getHandle();

        // setDirection runs first. The fireball's b, c and d fields read afterwards are each
        // multiplied by force and passed to o(...), so force 2 doubles all three.
        nmsFireball.setDirection(direction.getX(), direction.getY(), direction.getZ());
        nmsFireball.o(nmsFireball.b * force, nmsFireball.c * force, nmsFireball.d * force);

        nmsFireball.T = true;
    }

    /*
     * Utils
     */

    private static PlayerConnection getPlayerConnection(final EntityPlayer player) {
        // Field c of the player is the connection through which every send in this class goes.
        return player.c;
    }

    private static MinecraftKey getBlockKey(final Block block) {
        // Reverse lookup in registry f, the same registry setBlockNbt resolves keys in.
        return BuiltInRegistries.f.b(block);
    }

    private static EntityTypes<?> getEntityType(final String name) {
        // Looked up by name in registry h. The result is cast and returned without a null check.
        return (EntityTypes<?>) BuiltInRegistries.h.a(new MinecraftKey(name));
    }

    @Override
    public float getAttackDamage(final Player player) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

        // B(0.5F) gives the charge value that scales both damage parts below.
        final float strengthBar = nmsPlayer.B(0.5F);
        final float baseDamage = (float) nmsPlayer.b(GenericAttributes.f);
        final float enchantDamage = EnchantmentManager.a(nmsPlayer.eS(), EnumMonsterType.a);

        // Base damage is scaled by 0.2 + 0.8 × charge², and enchantment damage is scaled by charge
        // alone. With charge 0.5, base 7 becomes 7 × 0.4 = 2.8, and enchantment 1.25 becomes
        // 0.625.
        float effectiveDamage = baseDamage * (0.2F + strengthBar * strengthBar * 0.8F);
        float effectiveEnchant = enchantDamage * strengthBar;

        // When both parts are zero or negative, the result is 0 before any critical-hit check.
        if (effectiveDamage <= 0.0F && effectiveEnchant <= 0.0F)
            return 0.0F;

        // A critical hit needs charge above 0.9 and aa above 0, and all five following checks must
        // be false. didCrit then also requires bX() to be false.
        final boolean isCrit = strengthBar > 0.9F
                && nmsPlayer.aa > 0.0F
                && !nmsPlayer.aA()
                && !nmsPlayer.c_()
                && !nmsPlayer.aX()
                && !nmsPlayer.a(MobEffects.o)
                && !nmsPlayer.bN();
        final boolean didCrit = isCrit && !nmsPlayer.bX();

        // Only the base part is multiplied. At full charge with base 7 and enchantment 1.25, a
        // critical hit gives 7 × 1.5 + 1.25 = 11.75.
        if (didCrit)
            effectiveDamage *= 1.5F;

        return effectiveDamage + effectiveEnchant;
    }

    @Override
    public @Nullable org.bukkit.entity.Entity getEntityById(final org.bukkit.World world, final int entityId) {
        // An id not present in this world gives null rather than throwing.
        final net.minecraft.world.entity.Entity nmsEntity = ((CraftWorld) world).getHandle().a(entityId);

        return nmsEntity == null ? null : nmsEntity.getBukkitEntity();
    }

    @Override
    public double getItemDamage(final ItemStack item) {
        final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
        // Only modifiers for slot EnumItemSlot.a and attribute GenericAttributes.f are read, the
        // same attribute that getAttackDamage uses as base damage.
        final Collection<AttributeModifier> modifiers = nmsItem.a(EnumItemSlot.a).get(GenericAttributes.f);
        // With no modifiers, the result is 1.0 plus the enchantment bonus, and
        // GenericAttributes.f.a(...) is not applied.
        double f = 1.0D; // base

        // Three passes over the same modifiers: sums of the first operation, then the second
        // operation scaled by that sum, then factors of the third operation. For +5, +0.5 and +0.1
        // respectively: d0 = 6, d1 = 6 + 3 = 9, then 9 × 1.1 = 9.9.
        if (!modifiers.isEmpty()) {
            double d0 = 1.0D;

            for (final AttributeModifier atributemodifier : modifiers) {
                if (atributemodifier.c() == AttributeModifier.Operation.a) {
                    d0 += atributemodifier.d();
                }
            }

            // d1 starts from the full additive sum d0, and each second-operation modifier adds d0
            // times its amount, not the running d1.
            double d1 = d0;

            for (final AttributeModifier atributemodifier1 : modifiers) {
                if (atributemodifier1.c() == AttributeModifier.Operation.b) {
                    d1 += d0 * atributemodifier1.d();
                }
            }

            for (final AttributeModifier atributemodifier2 : modifiers) {
                if (atributemodifier2.c() == AttributeModifier.Operation.c) {
                    d1 *= 1.0D + atributemodifier2.d();
                }
            }

            f = GenericAttributes.f.a(d1);
        }

        // The enchantment bonus is added after GenericAttributes.f.a(...), so it is not affected
        // by that call.
        return f + EnchantmentManager.a(nmsItem, EnumMonsterType.a);
    }

    /*
     * Commands
     */

    @Override
    public void registerCommand(final String name, final Command command) {
        final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
        // Writes straight into the command map's knownCommands under the exact name given.
        // Whatever was stored under that name before is replaced.
        final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);

        knownCommands.put(name, command);
    }

    /*
     * Fly
     */

    @Override
    public void setFlightAllowed(final Player player, final boolean state) {
        // Sends a game state change of type l, with value 1 or 0, to this player only. Nothing on
        // the server side is changed here.
        this.sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, state ? 1 : 0));
    }

    /*
     * Help Map
     */

    @Override
    public HelpMap wrapHelpMap(final HelpMap currentHelpMap, final Runnable runnable) {
        final SimpleHelpMap helpMap = (SimpleHelpMap) currentHelpMap;

        // The returned map's initializeGeneralTopics calls the old map's version, not its own
        // superclass version, and then runs runnable.
        return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {

            @Override
            public synchronized void initializeGeneralTopics() {
                helpMap.initializeGeneralTopics();

                try {
                    // Errors from runnable are printed, so the old map's topics are still
                    // initialized when runnable fails.
                    runnable.run();
                }catch (final Throwable t) {
                    t.printStackTrace();
                }
            }
        };
    }

    @Override
    public void setHelpMap(final HelpMap newMap) {
        try {
            // The field is looked up by name on every call. Any failure is printed, and the server
            // keeps its previous help map.
            ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), newMap);
        }catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Object createNmsEntity(final EntityType entityType, final org.bukkit.World world) {
        // Creates the entity object only. Unlike spawnEntity, it applies no tag and does not call
        // e(...) on the world.
        return getEntityType(entityType.getName()).a(((CraftWorld) world).getHandle());
    }

    /*
     * Sound
     */

    @Override
    public void playCustomSound(final Location location, final String soundName, final float volume, final float pitch, final long seed) {
        final WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
        final Packet<?> packet = createNamedSoundPacket(location, soundName, volume, pitch, seed);

        // The range is 16 for volume up to 1, and 16 × volume above that, so volume 2.5 gives 40.
        nmsWorld.n().ac().a(null, location.getX(), location.getY(), location.getZ(), volume > 1.0 ? 16f * volume : 16f, nmsWorld.ac(), packet);
    }

    @Override
    public void playCustomSound(final Player p, final Location location, final String soundName, final float volume, final float pitch, final long seed) {
        // Sent to p alone, with no range check, even when location is far from that player.
        this.sendPacket(p, createNamedSoundPacket(location, soundName, volume, pitch, seed));
    }

    @Override
    public void playSound(final Location location, final Sound sound, final float volume, final float pitch, final long seed) {
        final WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
        final Packet<?> packet = createBukkitSoundPacket(location, sound, volume, pitch, seed);

        // Same range rule as playCustomSound: 16, or 16 × volume above 1.
        nmsWorld.n().ac().a(null, location.getX(), location.getY(), location.getZ(), volume > 1.0 ? 16f * volume : 16f, nmsWorld.ac(), packet);
    }

    @Override
    public void playSound(final Player p, final Location location, final Sound sound, final float volume, final float pitch, final long seed) {
        this.sendPacket(p, createBukkitSoundPacket(location, sound, volume, pitch, seed));
    }

    private Packet<?> createBukkitSoundPacket(final Location location, final Sound sound, final float volume, final float pitch, final long seed) {
        // Builds the sound from a Bukkit Sound enum through CraftSound.bukkitToMinecraftHolder, on
        // category SoundCategory.a.
        return new PacketPlayOutNamedSoundEffect(
                CraftSound.bukkitToMinecraftHolder(sound),
                SoundCategory.a, // #master
                location.getX(),
                location.getY(),
                location.getZ(),
                volume,
                pitch,
                seed);
    }

    private Packet<?> createNamedSoundPacket(final Location location, final String soundName, final float volume, final float pitch, final long seed) {
        // Builds the sound from a free key string wrapped in a direct Holder, so the name comes
        // straight from soundName rather than from a Bukkit enum.
        return new PacketPlayOutNamedSoundEffect(
                Holder.a(SoundEffect.a(new MinecraftKey(soundName))),
                SoundCategory.a, // #master
                location.getX(),
                location.getY(),
                location.getZ(),
                volume,
                pitch,
                seed);
    }

    /*
     * Entity Attribute
     */

    @Override
    public Set<Object> getModifierTargets(final AttributeInstance attribute) {
        // Reads the handle from the Bukkit wrapper, then the modifier set through
        // attributeModifiersField. Each modifier is mapped through a(), and equal results collapse
        // into one element of the set.
        final Object nmsAttributeModifiable = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", attribute);
        final Set<AttributeModifier> set = (Set<AttributeModifier>) ReflectionUtil.getField(this.attributeModifiersField, nmsAttributeModifiable);

        return (Set) set.stream()
                .map(modifier -> modifier.a())
                .collect(Collectors.toSet());
    }

    @Override
    public Object toNbtValue(final Tag<?> value) {
        // Public route to unwrapNbt, for example to turn a CompoundTag2 into the server compound
        // that setBlockNbt and spawnEntity expect.
        return unwrapNbt(value);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        // The cast to T is erased at run time, so t is thrown unchanged, checked or not. Callers
        // write throw sneakyThrow(t) only to satisfy flow analysis.
        throw (T) t;
    }
}
