/*
 * Adapts the plugin's version-neutral operations to one server build by casting Bukkit objects to
 * their CraftBukkit handles and calling server internals directly, with reflection for members
 * that are not public. The constructor resolves every reflective field and method once and refuses
 * to build the adapter if any private instance field is still null, so later methods can use these
 * handles without checks. Player-facing methods send packets through getConnection. NBT passes
 * through the paired converters nbtToValue and toNbt, which entity, block, item, ability, SNBT and
 * item-metadata methods all share.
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
import java.net.URL;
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
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_18_R2.CraftServer;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_18_R2.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R2.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_18_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_18_R2.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.v1_18_R2.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_18_R2.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.util.Vector;

/**
 * Inherits its base behaviour from HeightVersionAdapter, which receives the version number passed
 * to the constructor.
 */
public class NmsVersionAdapter2 extends HeightVersionAdapter {

    /**
     * Taken by position as the first enum constant, so it depends on the declaration order of the
     * client command enum; respawnPlayer reuses this one value for every packet it builds.
     */
    private final PacketPlayInClientCommand.EnumClientCommand respawnCommand = PacketPlayInClientCommand.EnumClientCommand.values()[0];
    /**
     * A static field read with no instance. sendGameStateChange looks up ids in this map and silently
     * ignores ids it does not contain.
     */
    private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateEnums = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
    /**
     * Resolved from the container registry under the key "anvil" while the instance is built;
     * openAnvilGui sends it as the window type. getContainerByName may return null, and the
     * constructor's null scan then rejects the adapter.
     */
    private final Containers<?> anvilContainer = getContainerByName("anvil");
    /**
     * Handle to the selector's goal set, read by disableSitting; being private and non-static, it
     * is covered by the constructor's null scan.
     */
    private final Field goalSet = ReflectionUtil.findField(PathfinderGoalSelector.class, "d");
    /**
     * Read from a static field with no instance, like gameStateEnums; enableSkinLayers writes a
     * byte under this key.
     */
    private final DataWatcherObject<Byte> playerFlags = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bP", null);

    /**
     * These seven handles are assigned in the constructor body; if any lookup throws, construction
     * ends through sneakyThrow and no adapter exists.
     */
    private final Field goalSelectorField;
    private final Method serverPropertyMethod;
    private final Field playerInfoList;
    private final Field containerAccess;
    private final Method hurtSoundMethod;
    private final Method deathSoundMethod;
    private final Field modifiersField;

    /**
     * Calls super first, then resolves the handles. goalSelectorField uses Class.getField, which
     * only finds public fields, while the others go through ReflectionUtil helpers.
     */
    public NmsVersionAdapter2(int version) {
        super(version);

        try {
            this.goalSelectorField = EntityInsentient.class.getField("bQ");
            this.serverPropertyMethod = ReflectionUtil.findDeclaredMethod(PropertyManager.class, "a", String.class, String.class);
            this.playerInfoList = ReflectionUtil.findField(PacketPlayOutPlayerInfo.class, "b");
            this.containerAccess = ReflectionUtil.findField(ContainerAnvilAbstract.class, "q");
            this.hurtSoundMethod = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "c", DamageSource.class);
            this.deathSoundMethod = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "x_");
            this.modifiersField = ReflectionUtil.findField(AttributeModifiable.class, "d");

            // make sure all fields are assigned
            for (Field field : getClass().getDeclaredFields()) {
                // Field initializers run after super() and before this body, so the inline fields
                // above are checked here as well. getClass() scans the runtime class, so a
                // subclass would have its own private fields checked. A null means a lookup
                // yielded nothing, and the adapter fails now instead of at first use.
                if (Modifier.isPrivate(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()) && field.get(this) == null) {
                    throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
                }
            }
        } catch (Throwable e) {
            // sneakyThrow always throws, passing checked exceptions through unwrapped; writing it
            // as a throw statement lets the constructor end abruptly without the compiler
            // requiring the final fields to be assigned on this path.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void respawnPlayer(final Player p) {
        // Builds a client command packet from the cached respawnCommand and passes it to the
        // player's connection through its a method.
        getConnection(((CraftPlayer) p).getHandle()).a(new PacketPlayInClientCommand(this.respawnCommand));
    }

    /**
     * The entity must be a mob handle of type EntityInsentient, otherwise the cast throws
     * ClassCastException before anything happens.
     */
    @Override
    public void navigateTo(final Entity e, final Location to) { // to is allowed to be null
        // stop or redirect navigation
        final EntityInsentient nmsEntity = (EntityInsentient) ((CraftEntity) e).getHandle();
        // The cast result is only used in the null branch; the other branch calls D() again and
        // passes the target coordinates with a fixed fourth argument of 1.0.
        final Navigation nav = (Navigation) nmsEntity.D();

        if (to == null) {
            nav.n();
        } else {
            nmsEntity.D().a(to.getX(), to.getY(), to.getZ(), 1.0);
        }
    }

    @Override
    public void sendWorldTimePacket(final Player player, final long worldTime) {
        // The player's own player time goes in as the first value and the given worldTime as the
        // second, so only the second value is replaced by the caller's choice.
        final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), worldTime, false);

        getConnection(((CraftPlayer) player).getHandle()).a(packet);
    }

    @Override
    public void sendGameStateChange(final Player player, final int effect, final float data) {
        // The int is boxed for the map lookup; an id the map does not contain yields null and
        // nothing is sent.
        final PacketPlayOutGameStateChange.a stateType = this.gameStateEnums.get(effect);

        if (stateType != null)
            getConnection(((CraftPlayer) player).getHandle()).a(new PacketPlayOutGameStateChange(stateType, data));
    }

    @Override
    public void sendTeam(final Collection<Player> players, final ScoreboardTeam2 team) {
        // The old team is removed first on every receiver, so the creation packet below never
        // collides with an existing team of the same name.
        sendTeamRemoval(players, team.getName());

        // -- load team info
        final ScoreboardTeam nmsTeam = new ScoreboardTeam(new Scoreboard(), team.getName());

        // An empty prefix or suffix and a null colour are skipped, leaving the new team's own
        // values in place.
        if (!team.getPrefix().isEmpty())
            nmsTeam.b(new ChatMessage(team.getPrefix()));
        if (!team.getSuffix().isEmpty())
            nmsTeam.c(new ChatMessage(team.getSuffix()));
        if (team.getColor() != null)
            nmsTeam.a(EnumChatFormat.a(team.getColor().getChar()));
        // Both enums are mapped by ordinal, so the plugin's visibility and collision enums must
        // declare their constants in the same order as the server's; a higher ordinal would throw
        // ArrayIndexOutOfBoundsException.
        nmsTeam.a(ScoreboardTeamBase.EnumNameTagVisibility.values()[team.getNameTagVisibility().ordinal()]);
        nmsTeam.a(ScoreboardTeamBase.EnumTeamPush.values()[team.getCollisionRule().ordinal()]);
        // Entries are added before the packet is built so that the creation packet includes them.
        nmsTeam.g().addAll(team.getEntries());

        // -- send to players
        final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(nmsTeam, true);

        for (final Player player : players)
            getConnection(((CraftPlayer) player).getHandle()).a(packet);
    }

    @Override
    public void sendTeamRemoval(final Collection<Player> players, final String teamName) {
        // The removal packet is written by hand into a direct buffer, the team name first and then
        // the mode byte, and then constructed by reading that serializer back. The finally block
        // releases the buffer after every send has been issued, including when one throws.
        final ByteBuf buffer = Unpooled.directBuffer();

        try {
            final PacketDataSerializer serializer = new PacketDataSerializer(buffer);
            serializer.a(teamName); // name
            serializer.writeByte(1); // method (dispose team)

            final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam(serializer);

            for (final Player player : players)
                getConnection(((CraftPlayer) player).getHandle()).a(packet);
        } finally {
            buffer.release();
        }
    }

    @Override
    public void setGameModeValue(final Player player, final int gameModeVal) {
        // Goes through the same id lookup as sendGameStateChange with id 3. The game mode is sent as a
        // float payload.
        sendGameStateChange(player, 3, gameModeVal);
    }

    @Override
    public void setGameModeForPlayers(final Player observee, final List<Player> observers, final int gameModeVal) {
        // Builds a player-info packet for the observee, then rewrites the game mode inside each of
        // its entries so only the observers see the changed value; the observee's real game mode
        // is not touched.
        EntityPlayer nmsPlayer = ((CraftPlayer) observee).getHandle();

        // creating player info packet

        PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.b, nmsPlayer);
        try {
            // The entry list is read through the reflective playerInfoList field because the
            // packet offers no public setter for it.
            List<Object> playerInfoList = (List<Object>) this.playerInfoList.get(packet);
            for (Object playerInfo : playerInfoList) {
                // insert our gamemode
                for (Field field : playerInfo.getClass().getDeclaredFields()) {
                    // The first declared field of type EnumGamemode in each entry is overwritten
                    // and the break stops the search, so an entry class with two such fields would
                    // only have the first changed.
                    if (field.getType() == EnumGamemode.class) {
                        field.setAccessible(true);
                        field.set(playerInfo, EnumGamemode.a(gameModeVal));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // On any reflection failure the stack trace is printed and the packet is still sent
            // below, possibly with some entries unchanged.
            e.printStackTrace();
        }

        // send packet
        for (Player player : observers)
            getConnection(((CraftPlayer) player).getHandle()).a(packet);
    }

    @Override
    public Inventory openAnvilGui(final AnvilGUI gui, final Player player) {
        // The location is cloned so later movement of the player does not shift the position
        // reported by the container access below.
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        final Location playerLoc = player.getLocation().clone();
        // The id comes from the player's own counter so the open-window packet and the container
        // refer to the same window.
        final int containerID = nmsPlayer.nextContainerCounter();

        // The anonymous subclass makes its a(EntityHuman) always return true and empties
        // b(EntityHuman), replacing the anvil's own behaviour for those two calls.
        ContainerAnvil container = new ContainerAnvil(containerID, nmsPlayer.fr()) {

            @Override
            public boolean a(EntityHuman entityhuman) {
                return true;
            }
            @Override
            public void b(EntityHuman entityhuman) {
            }
        };

        // -- set box location
        try {
            // The container access field is replaced by reflection with one pinned to the cloned
            // location. Its a method returns an empty Optional without calling the given function,
            // so code going through it never gets a result from a world and position.
            this.containerAccess.set(container, new ContainerAccess() {

                @Override
                public <T> Optional<T> a(BiFunction<World, BlockPosition, T> function) {
                    return Optional.<T>empty();
                }

                @Override
                public World getWorld() {
                    return ((CraftWorld) playerLoc.getWorld()).getHandle();
                }

                @Override
                public BlockPosition getPosition() {
                    // The double coordinates are turned into a block position, so fractional parts
                    // of the player's location are not kept.
                    return new BlockPosition(playerLoc.getX(), playerLoc.getY(), playerLoc.getZ());
                }
            });
        } catch (IllegalArgumentException|IllegalAccessException|SecurityException e) {
            // If the reflective set fails, the trace is printed and the container keeps the access
            // it was created with.
            e.printStackTrace();
        }

        // -- modify
        final Inventory bukkitHandle = container.getBukkitView().getTopInventory();

        // Slot 0 receives the item that createAnvilInputItem builds from the gui, before the
        // window is opened.
        bukkitHandle.setItem(0, createAnvilInputItem(gui));

        // -- open
        CraftChatMessage.fromString("");

        // Uses the same container id as the container, the anvil type resolved at construction and
        // the gui title as a chat component.
        final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(containerID, this.anvilContainer, new ChatMessage(gui.getTitle()));

        getConnection(nmsPlayer).a(packet);

        // The window packet is already sent before the container is assigned to the player and
        // passed to its a method.
        nmsPlayer.bV = container;
        nmsPlayer.a(container);

        // The Bukkit top inventory is returned so callers can read and change the anvil slots
        // through the Bukkit API.
        return bukkitHandle;
    }

    @Override
    public String getServerProperty(final String key) {
        try {
            // The server must be a DedicatedServer; otherwise the cast throws, which the catch
            // turns into a printed trace and a null result. The reflective method is called with
            // the key and null as its second String argument.
            return (String) this.serverPropertyMethod.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), key, null);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void teleportWithoutEvent(final Entity p, final Location location) {
        // The target world handle is needed by both paths that change world.
        final WorldServer world = ((CraftWorld) location.getWorld()).getHandle();

        // Non-player entities and players take separate paths, and each path tells a same-world
        // move from a world change.
        if (!(p instanceof CraftPlayer)) {
            final net.minecraft.world.entity.Entity entity = ((CraftEntity) p).getHandle();

            // A cross-world move passes a block position, so the target is reduced to whole block
            // coordinates and yaw and pitch are not passed on this path.
            if (!location.getWorld().equals(p.getWorld()))
                entity.teleportTo(world, new BlockPosition(location.getX(), location.getY(), location.getZ()));
            else {
                // In the same world the exact coordinates, yaw and pitch are set, followed by l
                // with the yaw again.
                entity.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
                entity.l(location.getYaw());
            }
        } else {
            final EntityPlayer player = ((CraftPlayer) p).getHandle();

            // Players in the same world go through the connection's teleport; a world change goes
            // through the server handle's respawn with the target world and location.
            if (p.getWorld().equals(location.getWorld()))
                getConnection(player).teleport(location);
            else {
                ((CraftServer) Bukkit.getServer()).getHandle().respawn(player, world, true, location, true);
            }
        }

    }

    @Override
    public void sendPacket(final Player p, final Object packet) {
        // The object must be a server Packet; anything else throws ClassCastException.
        getConnection(((CraftPlayer) p).getHandle()).a((Packet<?>) packet);
    }

    @Override
    public void setSkullTexture(final Skull skull, final String session, final UUID uuid) {
        final URL skinUrl = PlayerSkin.decodeSkinUrl(session);

        if (skinUrl != null) {
            // Skulls get the placeholder name "UNDEFINED", while setSkullMetaTexture creates its
            // profile without a name. A null skin URL clears the owner.
            final PlayerProfile profile = Bukkit.getServer().createPlayerProfile(uuid, "UNDEFINED");
            profile.getTextures().setSkin(skinUrl);

            skull.setOwnerProfile(profile);
        } else
            skull.setOwnerProfile(null);
    }

    @Override
    @Nullable
    public String getSkullTexture(final Skull skull) {
        // Null when there is no profile or no skin. Otherwise the result is the encoded form that
        // setSkullTexture accepts.
        final PlayerProfile profile = skull.getOwnerProfile();

        if (profile != null) {
            if (profile.getTextures().getSkin() != null)
                return PlayerSkin.encodeSkinTexture(profile.getTextures().getSkin());
        }

        return null;
    }

    @Override
    public void setSkullMetaTexture(final SkullMeta meta, final String session, final UUID uuid) {
        // Same decoding as setSkullTexture, but the profile is created from the UUID alone.
        final URL skinUrl = PlayerSkin.decodeSkinUrl(session);

        if (skinUrl != null) {
            final PlayerProfile profile = Bukkit.getServer().createPlayerProfile(uuid);
            profile.getTextures().setSkin(skinUrl);

            meta.setOwnerProfile(profile);
        } else
            meta.setOwnerProfile(null);
    }

    @Override
    @Nullable
    public String getSkullMetaTexture(final SkullMeta meta) {
        final PlayerProfile profile = meta.getOwnerProfile();

        if (profile != null) {
            if (profile.getTextures().getSkin() != null)
                return PlayerSkin.encodeSkinTexture(profile.getTextures().getSkin());
        }

        return null;
    }

    @Override
    public CompoundTag2 getEntityNbt(final Entity bukkitEntity) {
        // The entity is written into a fresh compound through f, and the result is converted with
        // nbtToValue; the cast assumes that conversion yields a compound.
        return (CompoundTag2) nbtToValue(((CraftEntity) bukkitEntity).getHandle().f(new NBTTagCompound()));
    }

    /**
     * Converts a server tag into the plugin's Tag model by switching on the numeric type id, one
     * plugin class per id, recursing into lists and compounds. Ids outside the listed cases return
     * null, and children that convert to null are dropped instead of stored. Example: a compound
     * with a byte 1 under "a" and a list of ints 1 and 2 under "b" becomes a CompoundTag2 holding
     * a ByteTag2 and a ListTag of two IntTag2 values.
     */
    private Tag<?> nbtToValue(final NBTBase nbt) {
        switch (nbt.a()) {
        case 1: return new ByteTag2(((NBTTagByte) nbt).h());
        case 2: return new NBTShortValue(((NBTTagShort) nbt).g());
        case 3: return new IntTag2(((NBTTagInt) nbt).f());
        case 4: return new LongTagValue(((NBTTagLong) nbt).e());
        case 5: return new FloatTag2(((NBTTagFloat) nbt).j());
        case 6: return new DoubleTag2(((NBTTagDouble) nbt).i());
        case 7: return new ByteArrayTag2(((NBTTagByteArray) nbt).d());
        // Type id 8 is mapped to ItemIdTag; toNbt maps the STRING type back through the same
        // class.
        case 8: return new ItemIdTag(nbt.e_());
        case 9: {
            final NBTTagList nbtList = (NBTTagList) nbt;
            // The list is pre-sized to the server list's length; dropped null children only leave
            // it shorter.
            final ListTag list = new ListTag(new ArrayList<>(nbtList.size()));

            for (int n = 0; n < nbtList.size(); n++) {
                final Tag<?> value = nbtToValue(nbtList.get(n));

                if (value != null)
                    list.getValue().add(value);
            }

            return list;
        }

        case 10: {
            final NBTTagCompound nbtCompound = (NBTTagCompound) nbt;
            // Each key is converted separately and stored as a CompoundEntry, so the result keeps
            // the key names while recursing into nested compounds.
            final CompoundTag2 compound = new CompoundTag2(new ArrayList<>(nbtCompound.e()));

            // add entries
            for (final String key : nbtCompound.d()) {
                final Tag<?> value = nbtToValue(nbtCompound.c(key));

                if (value != null)
                    compound.getValue().add(new CompoundEntry(key, value));
            }

            return compound;
        }

        case 11: return new IntArrayTag2(((NBTTagIntArray) nbt).f());
        case 12: return new LongArrayTagValue(((NBTTagLongArray) nbt).f());
        default:
        }

        return null;
    }

    /**
     * Converts a plugin Tag back into a server tag by switching on getType(); each case casts to
     * one concrete class, so a tag whose type and class disagree throws ClassCastException. Types
     * not listed return null, and null children of lists and compounds are skipped. BOOLEAN has no
     * tag of its own: true becomes a byte 1, so a round trip through nbtToValue yields a ByteTag2
     * with value 1, not a BooleanTag.
     */
    public NBTBase toNbt(final Tag<?> tag) {
        switch (tag.getType()) {
        case BYTE: return NBTTagByte.a(((ByteTag2) tag).getValue().byteValue());
        case SHORT: return NBTTagShort.a(((NBTShortValue) tag).getValue().shortValue());
        case INTEGER: return NBTTagInt.a(((IntTag2) tag).getValue());
        case LONG: return NBTTagLong.a(((LongTagValue) tag).getValue());
        case FLOAT: return NBTTagFloat.a(((FloatTag2) tag).getValue());
        case DOUBLE: return NBTTagDouble.a(((DoubleTag2) tag).getValue());
        case ARRAY_BYTE: return new NBTTagByteArray(((ByteArrayTag2) tag).getValue());
        case STRING: return NBTTagString.a(((ItemIdTag) tag).getValue());
        case BOOLEAN: return NBTTagByte.a(((BooleanTag) tag).getValue() ? (byte) 1 : (byte) 0);

        // COLLECTION becomes a server list and COLLECTION_FLAGS a server compound, each built by
        // recursing over its children.
        case COLLECTION: {
            final ListTag list = (ListTag) tag;
            final NBTTagList nbtList = new NBTTagList();

            for (final Tag<?> value : list.getValue()) {
                final NBTBase element = toNbt(value);

                if (element != null)
                    nbtList.add(element);
            }
            return nbtList;
        }

        case COLLECTION_FLAGS: {
            final CompoundTag2 compoundTag = (CompoundTag2) tag;
            final NBTTagCompound nbtCompound = new NBTTagCompound();

            for (final CompoundEntry entry : compoundTag.getValue()) {
                final NBTBase element = toNbt(entry.getValue());

                if (element != null)
                    nbtCompound.a(entry.getKey(), element);
            }
            return nbtCompound;
        }

        case ARRAY_INTEGER: return new NBTTagIntArray(((IntArrayTag2) tag).getValue());
        case ARRAY_LONG: return new NBTTagLongArray(((LongArrayTagValue) tag).getValue());
        }

        return null;
    }

    @Override
    @Nullable
    public CompoundTag2 getBlockNbt(final Location location) {
        // The result always gets a "type" entry first, then an optional "hologram" compound and an
        // optional "state" compound; setBlockNbt reads the same three keys.
        final CompoundTag2 result = new CompoundTag2();
        final World world = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition blockPos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        {
            // add block type
            result.addEntry(new CompoundEntry("type", new ItemIdTag(getKeyByBlock(world.a_(blockPos).b()).a())));

            // added tile entity hologram data
            final TileEntity nmsTile = world.c_(blockPos);

            if (nmsTile != null) {
                final NBTTagCompound nmsData = nmsTile.m();

                // The four keys are stripped so the stored hologram data does not depend on
                // position. setBlockNbt writes x, y and z back from the target location before
                // applying it.
                if (nmsData.e() >= 5) { // "id" + "x" + "y" + "z" is default, aka 4 data entries
                    // The tile data is converted as a whole before the four keys are removed from
                    // the converted copy.
                    final CompoundTag2 compound = (CompoundTag2) nbtToValue(nmsData);

                    compound.removeEntry("id");
                    compound.removeEntry("x");
                    compound.removeEntry("y");
                    compound.removeEntry("z");

                    result.getValue().add(new CompoundEntry("hologram", compound));
                }
            }

            // add block state
            final CompoundTag2 stateTag = new CompoundTag2();

            // Each property of the block state becomes a string entry named by the property, with
            // its value turned into text by stateValueName.
            for (final Map.Entry<IBlockState<?>, Comparable<?>> userProperty :
                world.a_(blockPos).u().entrySet())
                stateTag.addEntry(new CompoundEntry(userProperty.getKey().f(), new ItemIdTag(stateValueName(userProperty.getKey(), userProperty.getValue()))));

            // A block with no properties gets no "state" entry at all, and setBlockNbt then keeps
            // the default state.
            if (stateTag.getValue().size() >= 1)
                result.addEntry(new CompoundEntry("state", stateTag));
        }

        return result.getValue().size() >= 1 ? result : null;
    }

    @SuppressWarnings("unchecked")
    private static <ComparableT extends Comparable<ComparableT>> String stateValueName(final IBlockState<ComparableT> state, final Comparable<?> value) {
        return state.a((ComparableT) value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean setBlockNbt(final Location location, final Object jBlock, final Function<String, Collection<String>> blockNamesFinder) {
        final NBTTagCompound compound = (NBTTagCompound) jBlock;
        final NBTTagCompound nbtTeHologram = (NBTTagCompound) compound.c("hologram");
        final NBTTagCompound nbtTeState = (NBTTagCompound) compound.c("state");
        final NBTTagString nbtTeType = (NBTTagString) compound.c("type");
        final WorldServer world = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition blockPos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        // -- get material

        Optional<Block> block = null;

        {
            // The exact key is tried first; only if it does not resolve are the candidate names
            // from blockNamesFinder tried, in order, and the first that resolves is used.
            final MinecraftKey defaultKey = new MinecraftKey(nbtTeType.e_());

            if (!(block = getBlockByKey(defaultKey)).isPresent()) {

                // find a material-variant
                for (final String blockName : blockNamesFinder.apply(defaultKey.a())) {
                    block = getBlockByKey(new MinecraftKey(blockName));

                    if (block.isPresent())
                        break;
                }

            }
        }

        if (!block.isPresent())
            return false;

        // -- set material and data
        IBlockData newIBlockData = block.get().n();

        if (nbtTeState != null) {
            IBlockState iBlockState;
            final BlockStateList blockStateList = block.get().m();

            for (final String key : nbtTeState.d()) {
                final NBTBase stateBase = nbtTeState.c(key);
                // Only string tags (type 8) are used; other tag types, property names the block
                // does not have and values that fail to parse are skipped. This lets a variant
                // block found through blockNamesFinder be placed even when some saved properties
                // do not exist on it.
                if (stateBase.a() != 8) continue;

                iBlockState = blockStateList.a(key);

                if(iBlockState == null) continue;

                // apply
                final Optional<Comparable<?>> value = iBlockState.b(stateBase.e_());

                if (value.isPresent())
                    newIBlockData = withBlockState(newIBlockData, iBlockState, value.get());
            }
        }

        // The old state is read from the chunk before the write, so both old and new states can be
        // passed to the second call. The shift gives chunk coordinates: block x 17 gives chunk 1,
        // and x -1 gives chunk -1 because >> keeps the sign.
        final IBlockData oldIBlockData = world.d(location.getBlockX() >> 4, location.getBlockZ() >> 4).a_(blockPos);

        // The second call only runs when the first one returns true.
        if (world.a(blockPos, newIBlockData, 1042))
            world.a(blockPos, oldIBlockData, newIBlockData, 3);

        // -- set hologram

        if (nbtTeHologram != null) {
            final TileEntity nmsTile = world.c_(blockPos);

            if (nmsTile != null) {
                nbtTeHologram.a("x", location.getBlockX());
                nbtTeHologram.a("y", location.getBlockY());
                nbtTeHologram.a("z", location.getBlockZ());
                nmsTile.a(nbtTeHologram);
            }
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    private static <ComparableT extends Comparable<ComparableT>, StateType extends ComparableT> IBlockData withBlockState(final IBlockData iBlockData, final Object state, final Object stateValue) {
        return iBlockData.a((IBlockState<ComparableT>) state, (ComparableT) stateValue);
    }

    /**
     * Used by getPlayersSeeingChunk to reach the chunk provider of a Bukkit world through its
     * CraftWorld handle.
     */
    private static ChunkProviderServer getChunkProvider(final org.bukkit.World world) {
        return chunkProviderOf(((CraftWorld) world).getHandle());
    }

    private static ChunkProviderServer chunkProviderOf(final WorldServer world) {
        return world.k();
    }

    @Override
    public Entity spawnEntity(final org.bukkit.World world, final EntityType type, final Object entityData) {
        // create it
        final WorldServer worldHandle = ((CraftWorld) world).getHandle();
        // The entity type is looked up by the Bukkit type name; entityData must be a server
        // compound, which g loads into the new entity before e is called with it.
        @SuppressWarnings("deprecation")
        final net.minecraft.world.entity.Entity entity = getEntityTypeByName(type.getName()).a(worldHandle);

        entity.g((NBTTagCompound) entityData);
        worldHandle.e(entity);

        // The Bukkit wrapper of the created server entity is returned.
        return entity.getBukkitEntity();
    }

    @Override
    public void disableSitting(final Entity entity) {
        // The entity must be a tameable animal; this cast sits outside the try, so a wrong type
        // throws ClassCastException to the caller.
        final EntityTameableAnimal nmsEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
        // One replacement goal is shared by every entry it replaces; its overridden a() always
        // returns false.
        final PathfinderGoalSit goal = new PathfinderGoalSit(nmsEntity) {

            @Override
            public boolean a() {
                return false;
            }
        };

        try {
            final PathfinderGoalSelector selector = (PathfinderGoalSelector) this.goalSelectorField.get(nmsEntity);
            final Set<PathfinderGoalWrapped> goalSet = (Set<PathfinderGoalWrapped>) this.goalSet.get(selector);

            // Matches are removed through the iterator and their replacements collected
            // separately, because adding to the set while iterating it would throw
            // ConcurrentModificationException.
            final Iterator<PathfinderGoalWrapped> iterator = goalSet.iterator();
            final List<PathfinderGoalWrapped> bufferedGoals = new ArrayList<>(2);

            // replace the sit goals with our own one
            while (iterator.hasNext()) {
                final PathfinderGoalWrapped wrapped = iterator.next();

                if (wrapped.k() instanceof PathfinderGoalSit) {
                    iterator.remove();
                    // Each replacement wrapper reuses the value from the old wrapper's i()
                    // together with the shared goal.
                    bufferedGoals.add(new PathfinderGoalWrapped(wrapped.i(), goal));
                }
            }

            goalSet.addAll(bufferedGoals);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public PlayerSkin getPlayerSkin(final Player player) {
        final GameProfile profile = ((CraftPlayer) player).getProfile();

        // Returns null when the profile has no properties or none under "textures"; otherwise only
        // the first textures property is used, with its value and signature.
        if (profile.getProperties().isEmpty())
            return null;

        final Collection<Property> textures = profile.getProperties().get("textures");

        if (textures.isEmpty())
            return null;

        final Property property = textures.iterator().next();

        return new PlayerSkin(property.getValue(), property.getSignature());
    }

    @Override
    @Nullable
    public Collection<Player> getPlayersSeeingChunk(final org.bukkit.World world, final int chunkX, final int chunkZ) {
        try {
            // A null chunk map gives null, while a map with no viewers gives an empty list; any
            // exception is printed and also gives null.
            final PlayerChunkMap chunkMap = getChunkProvider(world).a;

            if (chunkMap == null)
                return null;

            final List<Player> players = new ArrayList<>();

            // Null players from the lookup are skipped; each remaining one is added through its
            // Bukkit entity wrapper.
            chunkMap.a(new ChunkCoordIntPair(chunkX, chunkZ), false).forEach(p -> {
                if (p == null)
                    return;

                players.add((Player) p.getBukkitEntity());
            });
            return players;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public CompoundTag2 getItemNbt(final ItemStack item) {
        final net.minecraft.world.item.ItemStack stack = CraftItemStack.asNMSCopy(item);
        final NBTTagCompound compound = new NBTTagCompound();

        // A null copy gives null; otherwise the stack is written into the fresh compound through b
        // and converted.
        return stack != null ? (CompoundTag2) nbtToValue(stack.b(compound)) : null;
    }

    @Override
    public ItemStack createItemFromNbt(final CompoundTag2 nbt) {
        // The tag must convert to a server compound, as toNbt does for COLLECTION_FLAGS, or the
        // cast fails.
        return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a((NBTTagCompound) toNbt(nbt)));
    }

    @Override
    public CompoundTag2 getPlayerAbilities(final Player player) {
        final EntityPlayer nms = ((CraftPlayer) player).getHandle();
        final NBTTagCompound nmsComp = new NBTTagCompound();

        // The player's data is written through fs().a into an empty compound that exists only for
        // this conversion.
        nms.fs().a(nmsComp);
        // Only the "abilities" entry is returned. setPlayerAbilities wraps its input under the same
        // key, so the two calls are symmetric.
        return (CompoundTag2) ((CompoundTag2) nbtToValue(nmsComp)).getEntry("abilities").getValue();
    }

    @Override
    public void setPlayerAbilities(final Player player, final CompoundTag2 abilities) {
        final EntityPlayer nms = ((CraftPlayer) player).getHandle();
        final NBTTagCompound nmsComp = new NBTTagCompound();

        nmsComp.a("abilities", toNbt(abilities));
        // The caller's compound is placed under "abilities" so that fs().b reads it in the same
        // shape getPlayerAbilities extracts, then w is called on the player.
        nms.fs().b(nmsComp);

        nms.w();
    }

    @Override
    public String getDeathMessage(final Player player) {
        return ((CraftPlayer) player).getHandle().ek().b().getString();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Material getMaterialByData(final Material material, final byte data) {
        // Converts the material to its legacy form, pairs it with the data byte and converts back,
        // so the result depends on the legacy mapping for that combination.
        return CraftMagicNumbers.INSTANCE.fromLegacy(new MaterialData(CraftMagicNumbers.INSTANCE.toLegacy(material), data));
    }

    @Override
    public String getBlockDataName(final BlockData blockData) {
        // The block of the data's state is looked up in the block registry, and the key's text
        // form is returned.
        return getKeyByBlock((((CraftBlockData) blockData).getState()).b()).toString();
    }

    @Override
    public void enableSkinLayers(final Object player) {
        ((EntityHuman) player).ai().b(this.playerFlags, (byte) 0x7F);
    }

    @Override
    public Object[] createEquipmentPackets(final int entityId, final Map<HologramEquipment.Slot, ItemStack> equipment) {
        // All slots go into one packet, returned as a single-element array. Each slot's
        // getInternalIdV9 must match an EnumItemSlot constant name exactly, or valueOf throws
        // IllegalArgumentException.
        final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = new ArrayList<>(equipment.size());

        for (final Map.Entry<HologramEquipment.Slot, ItemStack> entry : equipment.entrySet())
            list.add(new Pair<>(EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(entry.getValue())));

        return new Object[] {
                new PacketPlayOutEntityEquipment(entityId, list)
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setMetaData(final ItemMeta meta, final String key, final @Nullable Tag<?> value) {
        try {
            // All keys for this plugin live in one compound under getPluginName(). That compound
            // is created on the first write and removed from the container when f() is true after
            // a key is removed. Errors are printed and the call returns without a change being
            // guaranteed.
            final Map<String, NBTBase> container = ((CraftPersistentDataContainer) meta.getPersistentDataContainer()).getRaw();

            // A null value means removal; a missing plugin compound makes it a no-op.
            if (value == null) { // remove
                NBTTagCompound compound = (NBTTagCompound) container.get(getPluginName());

                if (compound == null)
                    return;

                compound.r(key);

                if (compound.f())
                    container.remove(getPluginName());
            } else { // add
                ((NBTTagCompound) container.computeIfAbsent(getPluginName(), nsk -> new NBTTagCompound()))
                        .a(key, toNbt(value));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Tag<?> getMetaData(final ItemMeta meta, final String key) {
        try {
            final Map<String, NBTBase> container = ((CraftPersistentDataContainer) meta.getPersistentDataContainer()).getRaw();
            final NBTTagCompound compound = (NBTTagCompound) container.get(getPluginName());

            if (compound == null)
                return null;

            final NBTBase nbtValue = compound.c(key);

            return nbtValue == null ? null : nbtToValue(nbtValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void playPickupAnimation(final Entity collector, final Entity collected, final int amount) {
        ((EntityLiving) ((CraftEntity) collector).getHandle()).a(((CraftEntity) collected).getHandle(), amount);
    }

    @Override
    public boolean isSectionEmpty(final org.bukkit.World world, final int chunkX, final int chunkZ, final int sectionY) {
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        // The section is found from block y sectionY << 4 passed through e, so sectionY 3 gives y
        // 48. A missing section counts as empty.
        final ChunkSection section = nmsWorld.d(chunkX, chunkZ).b(nmsWorld.e(sectionY << 4));

        return section == null || (section != null && section.c()); // is empty?
    }

    /**
     * Parse errors are rethrown as InvalidParameterException carrying the parser's message; a null
     * parse result gives an empty CompoundTag2.
     */
    @Override
    public Tag<?> parseSnbt(final String snbt) {
        try {
            final NBTTagCompound compound = MojangsonParser.a(snbt);

            return compound != null ? nbtToValue(compound) : new CompoundTag2();
        } catch (CommandSyntaxException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * Returns the original stack when the parse yields null or the server copy is null. Otherwise
     * the parsed compound is passed to the existing tag's a, or set with c when t() is null, and a
     * Craft mirror of the changed server stack is returned. Parse errors become
     * InvalidParameterException.
     */
    @Override
    public ItemStack withItemData(final ItemStack itemStack, final String snbt) {
        try {
            final net.minecraft.world.item.ItemStack stack = CraftItemStack.asNMSCopy(itemStack);
            final NBTTagCompound compound = MojangsonParser.a(snbt);

            if (compound == null || stack == null)
                return itemStack;

            if (stack.t() != null)
                stack.t().a(compound);
            else
                stack.c(compound);

            return CraftItemStack.asCraftMirror(stack);
        } catch (CommandSyntaxException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    @Override
    public String getItemData(final ItemStack itemStack) {
        final net.minecraft.world.item.ItemStack stack = CraftItemStack.asNMSCopy(itemStack);

        // Null when the stack or its tag is missing; otherwise the tag's toString text.
        return stack != null && stack.t() != null ? stack.t().toString() : null;
    }

    @Override
    public String toSnbt(final CompoundTag2 tag) {
        // Null when toNbt returns null for the tag's type.
        final NBTBase nbt = toNbt(tag);

        return nbt != null ? nbt.toString() : null;
    }

    @Override
    public void setFireballDirection(final org.bukkit.entity.Entity bukkitEntity, final Vector direction, final double speed) {
        final EntityFireball fireball = ((CraftFireball) bukkitEntity).getHandle();
        fireball.setDirection(direction.getX(), direction.getY(), direction.getZ());
        // The three values read after setDirection are each multiplied by speed before being
        // passed to n, so speed 2 doubles every component and speed 0 gives zeros.
        fireball.n(fireball.b * speed, fireball.c * speed, fireball.d * speed);
        fireball.D = true;
    }

    @Override
    public void setMotd(final String motd) {
        final MinecraftServer nmsServer = MinecraftServer.getServer();
        // The text is passed unchanged to the server's e method.
        nmsServer.e(motd);
    }

    // VERSION NMS METHODS

    private static PlayerConnection getConnection(final EntityPlayer player) {
        // Every packet send in this class goes through this single field access.
        return player.b;
    }

    /**
     * Scans the public static fields of DamageSource and returns the first source whose u() equals
     * name, or null when none matches; reflective errors are rethrown wrapped in RuntimeException.
     */
    @SuppressWarnings("unused")
    @Nullable
    private static DamageSource getDamageSourceByName(final String name) {
        try {
            for (Field field : DamageSource.class.getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    DamageSource src = (DamageSource) field.get(null);

                    if (src.u().equals(name))
                        return src;
                }
            }

            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The block registry lookups read static registry fields; the Optional is empty when the key
     * is not registered.
     */
    private static Optional<Block> getBlockByKey(final MinecraftKey key) {
        return IRegistry.U_2.b(key);
    }

    private static MinecraftKey getKeyByBlock(final Block block) {
        return IRegistry.U_2.b(block);
    }

    /**
     * The entity type is looked up by key and cast; spawnEntity and createNmsEntity both use it.
     */
    private static EntityTypes<?> getEntityTypeByName(final String name) {
        return (EntityTypes<?>) IRegistry.W.a(new MinecraftKey(name));
    }

    @Nullable
    private static Containers<?> getContainerByName(final String name) {
        return (Containers<?>) IRegistry.ag.a(new MinecraftKey(name));
    }

    // END VERSION NMS METHODS

    @Override
    public float getAttackDamage(final Player player) {

        final EntityPlayer entityhuman = ((CraftPlayer) player).getHandle();
        final float f = entityhuman.v(0.5F);
        float f1 = (float) entityhuman.b(GenericAttributes.f);
        float f2 = EnchantmentManager.a(entityhuman.es(), EnumMonsterType.a);
        float f3 = entityhuman.K;

        f1 *= 0.2F + f * f * 0.8F;
        f2 *= f;

        // When both parts are zero or negative the result is 0 and no multiplier is considered.
        if (f1 > 0.0F || f2 > 0.0F) {
            boolean flag = f > 0.9F;

            // The 1.5 multiplier needs f above 0.9, f3 above 0 and all six listed player checks to
            // come out false.
            if (flag && f3 > 0.0F && !entityhuman.aw() && !entityhuman.b_() && !entityhuman.aQ() && !entityhuman.a(MobEffects.o_2) && !entityhuman.bF() && !entityhuman.bO()) {
                f1 *= 1.5F;
            }

            return f1 + f2;
        }

        return 0.0F;
    }

    @Override
    @Nullable
    public Entity getEntityById(final org.bukkit.World world, final int id) {
        // Looks the id up in the world handle and returns null when no entity has it.
        final net.minecraft.world.entity.Entity nmsEntity = ((CraftWorld) world).getHandle().a(id);
        return nmsEntity != null ? nmsEntity.getBukkitEntity() : null;
    }

    @Override
    public double getItemDamage(final ItemStack item) {
        // Only modifiers for slot EnumItemSlot.a and attribute GenericAttributes.f count. With
        // none, the result is 1.0 plus the enchantment bonus.
        final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
        final Collection<AttributeModifier> attributes = nmsStack.a(EnumItemSlot.a).get(GenericAttributes.f);

        double damage = 1.0;

        if (!attributes.isEmpty()) {
            double sum = 1.0;

            for (final AttributeModifier attrmod : attributes) {
                if (attrmod.c() == AttributeModifier.Operation.a)
                    sum += attrmod.d();
            }

            damage = sum;

            // Worked example: base 1 plus an a-modifier of 6 gives sum 7. A b-modifier of 0.5 then
            // gives 7 + 3.5 = 10.5. A c-modifier of 0.1 then gives 10.5·(1 + 0.1) = 11.55.
            for (final AttributeModifier attrmod : attributes) {
                // b-modifiers scale the sum from the first pass, not the running total: two of 0.5
                // on sum 7 give 7 + 3.5 + 3.5 = 14.
                if (attrmod.c() == AttributeModifier.Operation.b)
                    damage += sum * attrmod.d();
            }

            for (final AttributeModifier attrmod : attributes) {
                // c-modifiers compound one after another: two of 0.1 multiply by 1.1·1.1 = 1.21.
                if (attrmod.c() == AttributeModifier.Operation.c)
                    damage *= 1.0 + attrmod.d();
            }

            // The combined value goes through the attribute's a before the enchantment bonus is
            // added, which the return adds outside this block.
            damage = GenericAttributes.f.a(damage);
        }

        return damage + EnchantmentManager.a(nmsStack, EnumMonsterType.a);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void registerCommand(final String commandKey, final Command command) {
        // The command is put straight into the knownCommands map read by reflection, so an
        // existing command under the same key is replaced.
        final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();

        ((Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap)).put(commandKey, command);
    }

    @Override
    public void setFlightAllowed(final Player player, final boolean state) {
        // Sends a game-state packet of the static type l with 1 for true and 0 for false.
        sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, state ? 1f : 0f));
    }

    @Override
    public HelpMap wrapHelpMap(final HelpMap helpMap, final Runnable callback) {
        final SimpleHelpMap map = (SimpleHelpMap) helpMap;

        // The returned map is not installed here, so setHelpMap must be called with it. It
        // delegates to the old map first, and callback errors are printed so initialization still
        // completes.
        return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {

            @Override
            public synchronized void initializeGeneralTopics() {
                // The new map overrides a synchronized method, delegates to the wrapped map and
                // only then runs the callback.
                map.initializeGeneralTopics();

                try {
                    callback.run();
                } catch (final Throwable t) {
                    t.printStackTrace();
                }
            }
        };
    }

    @Override
    public void setHelpMap(final HelpMap helpMap) {
        try {
            // Writes the given map into CraftServer's helpMap field by reflection; any failure is
            // printed and the old map stays in place.
            final Field helpResetField = ReflectionUtil.findField(CraftServer.class, "helpMap");
            helpResetField.set(Bukkit.getServer(), helpMap);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createNmsEntity(final EntityType entityType, final org.bukkit.World world) {
        // Unlike spawnEntity, no NBT is loaded and worldHandle.e is not called; the raw server
        // entity is returned to the caller.
        return getEntityTypeByName(entityType.getName()).a(((CraftWorld) world).getHandle());
    }

    @Override
    @Nullable
    public String getHurtSoundName(final Entity bukkitEntity) {
        final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();

        try {
            // The hurt sound is requested with the fixed source DamageSource.n; a null sound or
            // any failure gives null, otherwise the sound's registry key in text form.
            final SoundEffect soundeffect = (SoundEffect) this.hurtSoundMethod.invoke(nmsEntity, DamageSource.n);

            if (soundeffect != null)
                return IRegistry.R.b(soundeffect).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    @Nullable
    public String getDeathSoundName(final Entity bukkitEntity) {
        final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();

        try {
            // Same lookup as getHurtSoundName but through the method that takes no argument.
            final SoundEffect soundeffect = (SoundEffect) this.deathSoundMethod.invoke(nmsEntity);
            if (soundeffect != null)
                return IRegistry.R.b(soundeffect).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<Object> getModifierTargets(final AttributeInstance attribute) {
        // Reads the server attribute behind the Craft wrapper, then its modifier set through
        // modifiersField.
        final Object nmsAttribute = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", attribute);
        final Set<AttributeModifier> modifiers = (Set<AttributeModifier>) ReflectionUtil.getField(this.modifiersField, nmsAttribute);

        // Each modifier is mapped through a() into a set, so modifiers with equal a() values
        // collapse into one element.
        return modifiers.stream().map((m) -> (Object) m.a()).collect(Collectors.toSet());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Object toNbtValue(Tag value) {
        // Raw-typed bridge so callers holding an unparameterized Tag can reach toNbt.
        return toNbt(value);
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked throwables need no
        // declaration; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e), and nothing is ever returned.
        throw (T) thrown;
    }
}
