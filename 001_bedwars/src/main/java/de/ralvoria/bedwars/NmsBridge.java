/*
 * Connects the plugin's version-neutral adapter calls to the server's internal classes. It sends
 * raw packets to players, converts between the plugin's tag classes and the server's NBT classes,
 * reads and writes blocks, entities, items and player data, and upgrades stored data through the
 * server's data fixer. The constructor looks up each reflective field, method and constructor once
 * and fails if any private instance field is left null, so later methods use them without further
 * checks. The recursive pair toNbtTag and toNmsNbt carries tag data for most item, metadata, block
 * and ability methods. getBlockNbt and setBlockNbt share the keys "type", "hologram" and "state",
 * and outgoing packets pass through getConnection.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Dynamic;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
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
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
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
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSit;
import net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.inventory.ContainerAccess;
import net.minecraft.world.inventory.ContainerAnvil;
import net.minecraft.world.inventory.ContainerAnvilAbstract;
import net.minecraft.world.inventory.Containers;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.EnchantmentManager;
import net.minecraft.world.level.EnumGamemode;
import net.minecraft.world.level.World;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ITileEntity;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.block.state.properties.IBlockState;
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
import org.bukkit.craftbukkit.v1_21_R1.CraftRegistry;
import org.bukkit.craftbukkit.v1_21_R1.CraftServer;
import org.bukkit.craftbukkit.v1_21_R1.CraftSound;
import org.bukkit.craftbukkit.v1_21_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R1.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_21_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_21_R1.inventory.CraftInventoryView;
import org.bukkit.craftbukkit.v1_21_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R1.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.v1_21_R1.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_21_R1.util.CraftMagicNumbers;
import org.bukkit.craftbukkit.v1_21_R1.util.CraftNamespacedKey;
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

/**
 * The version number goes unchanged to AttributeVersionAdapter2. Every private instance field
 * below is final and is checked for null at the end of construction.
 */
public class NmsBridge extends AttributeVersionAdapter2 {

    /**
     * Builds a team packet directly from a byte buffer, which lets sendTeamRemoval create a packet
     * without a team object.
     */
    private final Constructor<?> teamPacketConstructor;
    /**
     * Read from a static field and keyed by integer status. sendGameStateChange sends nothing for
     * a status that has no entry.
     */
    private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateActions;
    /**
     * The data watcher key that enableSkinLayers writes to.
     */
    private final DataWatcherObject<Byte> skinLayersWatcher;
    /**
     * Invoked by getServerProperty with two string arguments, the second of which is null.
     */
    private final Method propertyGetter;
    /**
     * The entry list inside a player-info packet, which setGameModeForPlayers swaps for edited
     * copies.
     */
    private final Field playerInfoEntries;
    /**
     * A field on the anvil container that openAnvilGui replaces with a ContainerAccess bound to no
     * block.
     */
    private final Field anvilAccess;
    /**
     * The map on an attribute instance whose keys getModifierTargets returns.
     */
    private final Field attributeModifierMap;
    /**
     * Constructor of the nested "$a" class of ItemStackComponentizationFix, taking a type string,
     * a count and a Dynamic. fixItemNbt uses it to build the fixer input.
     */
    private final Constructor<?> dataFixConstructor;
    /**
     * The first is the result getter on that nested class. The second is a static method on the
     * fix class that takes the nested object and a Dynamic, invoked with a null receiver.
     */
    private final Method dataFixResultGetter, dataFixUpdater;

    public NmsBridge(int tempMinorVersion) {
        super(tempMinorVersion);

        try {
        	// The nested class is found by appending "$a" to the fix class's binary name. If no
        	// such class exists, Class.forName throws and the catch below rethrows it.
        	final var dataFixClass = Class.forName(ItemStackComponentizationFix.class.getName() + "$a");
        	
            // Passing null as the target reads a static field. Both this line and the next depend
            // on the exact field names on the running server.
            this.gameStateActions = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
            this.skinLayersWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bX", null);
            this.propertyGetter = ReflectionUtil.findDeclaredMethod(PropertyManager.class, "a", String.class, String.class);
            this.playerInfoEntries = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "c");
            this.anvilAccess = ReflectionUtil.findField(ContainerAnvilAbstract.class, "o");
            this.teamPacketConstructor = ReflectionUtil.findConstructor(PacketPlayOutScoreboardTeam.class, RegistryFriendlyByteBuf.class);
            this.dataFixConstructor = ReflectionUtil.findConstructor(dataFixClass, String.class, int.class, Dynamic.class);
            this.dataFixResultGetter = ReflectionUtil.findDeclaredMethod(dataFixClass, "a");
            this.dataFixUpdater = ReflectionUtil.findDeclaredMethod(ItemStackComponentizationFix.class, "a", dataFixClass, Dynamic.class);
            this.attributeModifierMap = ReflectionUtil.findField(AttributeModifiable.class, "g");

            // verify by reflection that all fields were initialized properly
            for (final var field : this.getClass().getDeclaredFields()) {
                if (!Modifier.isPrivate(field.getModifiers()) || Modifier.isStatic(field.getModifiers()))
                    continue;

                // Any handle that resolved to null stops construction here instead of failing
                // later at first use.
                if (field.get(this) == null)
                    throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
            }
        } catch (final Throwable e) {
            // rethrow passes the original throwable on unchanged. The throw keyword lets the
            // compiler accept that the final fields need no assignment on this path.
            throw rethrow(e);
        }
    }

    @Override
    public void navigateTo(final Entity entity, final Location loc) {
        final var handle = (EntityInsentient) ((CraftEntity) entity).getHandle();
        final Navigation navi = (Navigation) handle.N();

        if (loc == null)
            navi.n(); // stop
        else
            handle.N().a(loc.getX(), loc.getY(), loc.getZ(), 1d);
    }

    @Override
    public void sendWorldTimePacket(final Player p, final long tick) {
        final var packet = new PacketPlayOutUpdateTime(p.getPlayerTime(), tick, false);
        getConnection(((CraftPlayer) p).getHandle()).b(packet);
    }

    @Override
    public void sendGameStateChange(final Player p, final int status, final float value) {
        // A status missing from the reflected map yields null, and the call then quietly does
        // nothing.
        final var action = gameStateActions.get(status);

        if (action != null) {
            final var packet = new PacketPlayOutGameStateChange(action, value);
            getConnection(((CraftPlayer) p).getHandle()).b(packet);
        }
    }

    @Override
    public void sendTeam(final Collection<Player> players, final ScoreboardTeam2 team) {
        sendTeamRemoval(players, team.getName());

        final var handle = new ScoreboardTeam(new Scoreboard(), team.getName());

        // An empty prefix or suffix is left unset on the handle rather than set to an empty
        // component.
        if (!team.getPrefix().isEmpty())
            handle.b(CraftChatMessage.fromStringOrNull(team.getPrefix()));
        if (!team.getSuffix().isEmpty())
            handle.c(CraftChatMessage.fromStringOrNull(team.getSuffix()));
        if (team.getColor() != null)
            handle.a(EnumChatFormat.a(team.getColor().getChar()));

        // Both enums are mapped by ordinal, so the plugin's visibility and collision enums must
        // list their constants in the same order as the server enums, or the wrong option is sent.
        handle.a(ScoreboardTeamBase.EnumNameTagVisibility.values()[team.getNameTagVisibility().ordinal()]);
        handle.a(ScoreboardTeamBase.EnumTeamPush.values()[team.getCollisionRule().ordinal()]);

        // Every entry of the plugin team is copied into the handle's member set, so the packet
        // announces the team together with its members.
        handle.g().addAll(team.getEntries());

        final var packet = PacketPlayOutScoreboardTeam.a(handle, true);

        for (final var p : players)
            getConnection(((CraftPlayer) p).getHandle()).b(packet);
    }

    @Override
    public void sendTeamRemoval(final Collection<Player> collection, final String teamName) {
        final var buf = Unpooled.directBuffer(); // allocate
        try {
            // Wraps the pooled buffer with the registry access the friendly buffer needs for its
            // string and integer writers.
            final var friendlyBuf = new RegistryFriendlyByteBuf(buf, IRegistryCustom.b);
            // write name
            friendlyBuf.a(teamName);
            // write action
            friendlyBuf.k(1);

            try {
                // A construction failure is printed and no player receives anything. The buffer is
                // still released below.
                final var packet = (PacketPlayOutScoreboardTeam) teamPacketConstructor.newInstance(friendlyBuf);

                for (final var p : collection)
                    getConnection(((CraftPlayer) p).getHandle()).b(packet);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        } finally {
            // Runs on both success and failure, so the direct buffer allocated above is freed
            // exactly once per call.
            buf.release(); // deallocate
        }
    }

    @Override
    public void setGameModeValue(final Player p, final int value) {
        // Reuses sendGameStateChange, so the game-state action is looked up under status 3 in the reflected
        // map.
        sendGameStateChange(p, 3, value);
    }

    @Override
    public void setGameModeForPlayers(final Player p, final List<Player> viewers, final int gameMode) {
        final var handle = ((CraftPlayer) p).getHandle();
        final var packet = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.c, handle);

        try {
            final var oldEntries = (List<ClientboundPlayerInfoUpdatePacket.b>) playerInfoEntries.get(packet);

            // An empty entry list leaves the packet as built. If the reflection step throws, the
            // error is printed and the unedited packet is still sent.
            if (!oldEntries.isEmpty()) {
                final var newEntries = new ArrayList<ClientboundPlayerInfoUpdatePacket.b>(oldEntries.size());

                for (final var oldEntry : oldEntries) {
                    // Every other value of the old entry is copied across in its original
                    // position, so only the game mode differs from what the server generated.
                    newEntries.add(new ClientboundPlayerInfoUpdatePacket.b(
                            oldEntry.a(),
                            oldEntry.b(),
                            oldEntry.c(),
                            oldEntry.d(),
                            EnumGamemode.a(gameMode),
                            oldEntry.f(),
                            oldEntry.g()
                    ));

                    playerInfoEntries.set(packet, newEntries);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        for (final var viewer : viewers)
            getConnection(((CraftPlayer) viewer).getHandle()).b(packet);
    }

    @Override
    public Inventory openAnvilGui(final AnvilGUI gui, final Player p) {
        final var handle = ((CraftPlayer) p).getHandle();
        final var loc = p.getLocation().clone();
        // One window id is shared by the container and the open-window packet below. If they did
        // not match, the client would not link its window to this container.
        final var windowId = handle.nextContainerCounter();
        // The player's inventory is what the container needs to build the player slots under the
        // anvil.
        final var playerInventory = handle.fY();

        // c answers true for any player, and d is left empty. The window therefore keeps its
        // contents and does not depend on a real anvil block.
        final var anvil = new ContainerAnvil(windowId, playerInventory) {
            @Override
            public boolean c(final EntityHuman entityhuman) {
                return true;
            }

            @Override
            public void d(final EntityHuman entityhuman) {
                // do not reset while closing
            }
        };

        try {
            // The replacement access returns Optional.empty for every world callback. Block-bound
            // actions do nothing, and world and position come from the player's location copied at
            // open time.
            anvilAccess.set(anvil, new ContainerAccess() {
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
        } catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
            e.printStackTrace();
        }

        // The container title is set empty, and the visible title comes from the open-window
        // packet instead.
        anvil.setTitle(IChatBaseComponent.i());

    	Inventory inv;
        
	    try {
	        // getBukkitView is looked up by name at runtime. If the lookup or the call fails, the
	        // exception is wrapped and the GUI is not opened.
	        inv = ((CraftInventoryView) ContainerAnvil.class.getMethod("getBukkitView").invoke(anvil)).getTopInventory();
	    } catch(final Exception ex) {
	    	throw new RuntimeException(ex);
	    }

        inv.setItem(0, createAnvilInputItem(gui));

        // The GUI title is converted to a component, and Containers.i sets the window type the
        // client displays.
        final var open = new PacketPlayOutOpenWindow(windowId, Containers.i, CraftChatMessage.fromStringOrNull(gui.getTitle()));
        getConnection(handle).b(open);

        // The container is assigned to the player's open-container field only after the open
        // packet goes out, and then passed to the handle's a method so the server side tracks the
        // same window.
        handle.cd = anvil;
        handle.a(anvil);

        return inv;
    }

    @Override
    public String getServerProperty(final String key) {
        try {
            return (String) propertyGetter.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), key, null);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void teleportWithoutEvent(final Entity entity, final Location loc) {
        if (!(entity instanceof CraftPlayer)) {
            final var handle = ((CraftEntity) entity).getHandle();

            if (!loc.getWorld().equals(entity.getWorld())) {
                handle.c(loc.getX(), loc.getY(), loc.getZ());
                return;
            }

            handle.a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
            handle.o(loc.getYaw());

        } else {

            // For players in the same world, the connection's teleport is used. For another world,
            // the player list respawns the handle at loc with a plugin reason, and the true
            // argument is passed through.
            final var handle = ((CraftPlayer) entity).getHandle();

            // not actively checking if world is loaded
            if (entity.getWorld().equals(loc.getWorld())) {
                // use Bukkit API, this will not trigger the event
                getConnection(handle).teleport(loc);

            } else
                ((CraftServer)Bukkit.getServer()).getHandle().respawn(
                        handle,
                        true,
                        net.minecraft.world.entity.Entity.RemovalReason.e,
                        PlayerRespawnEvent.RespawnReason.PLUGIN,
                        loc
                );
        }
    }

    @Override
    public void sendPacket(final Player player, final Object packet) {
        getConnection(((CraftPlayer) player).getHandle()).b((Packet<?>) packet);
    }

    @Override
    public CompoundTag2 getEntityNbt(final Entity entity) {
        final var nms = ((CraftEntity) entity).getHandle();
        final var compound = new NBTTagCompound();

        return (CompoundTag2) toNbtTag(nms.f(compound));
    }

    /**
     * Dispatches on the numeric tag id, and ids 1 through 12 each map to one plugin tag class. Any
     * other id, such as 0, gives null. Lists and compounds recurse and drop children that convert
     * to null. For example, {a:1b, b:"x"} becomes a CompoundTag2 holding a ByteTag2 and an
     * ItemIdTag.
     */
    private Tag<?> toNbtTag(final NBTBase basetag) {
        final Tag<?> nbt;

        switch (basetag.b()) {
        case 1:
            nbt = new ByteTag2(((NBTTagByte) basetag).i());
            break;
        case 2:
            nbt = new NBTShortValue(((NBTTagShort) basetag).h());
            break;
        case 3:
            nbt = new IntTag2(((NBTTagInt) basetag).g());
            break;
        case 4:
            nbt = new LongTagValue(((NBTTagLong) basetag).f());
            break;
        case 5:
            nbt = new FloatTag2(((NBTTagFloat) basetag).k());
            break;
        case 6:
            nbt = new DoubleTag2(((NBTTagDouble) basetag).j());
            break;
        case 7:
            nbt = new ByteArrayTag2(((NBTTagByteArray) basetag).e());
            break;
        case 8:
            // Every string tag becomes an ItemIdTag, the same class toNmsNbt reads back for
            // STRING.
            nbt = new ItemIdTag(basetag.s_());
            break;
        case 9: {
            final var tag = (NBTTagList) basetag;
            // The source size only sets the starting capacity. Entries are added one by one, and
            // null results are left out.
            final var list = new ListTag(new ArrayList<>(tag.size()));

            for (int i = 0; i < tag.size(); i++) {
                final var result = toNbtTag(tag.k(i));

                if (result != null)
                    list.getValue().add(result);
            }

            nbt = list;
            break;
        }
        case 10: {
            final var tag = (NBTTagCompound) basetag;
            // f() gives the number of keys, used here only as starting capacity. Entries keep the
            // compound's key iteration order.
            final var map = new CompoundTag2(new ArrayList<>(tag.f()));

            for (final var key : tag.e()) {
                final var result = toNbtTag(tag.c(key));

                if (result != null)
                    map.getValue().add(new CompoundEntry(key, result));
            }

            nbt = map;
            break;
        }
        case 11:
            nbt = new IntArrayTag2(((NBTTagIntArray) basetag).g());
            break;
        case 12:
            nbt = new LongArrayTagValue(((NBTTagLongArray) basetag).g());
            break;
        default:
            nbt = null;
            break;
        }

        return nbt;
    }

    /**
     * Reverse of toNbtTag, dispatching on the plugin tag type. Unsupported types give null, and
     * callers such as toSnbt check for that.
     */
    public NBTBase toNmsNbt(final Tag<?> nbt) {
        final NBTBase nms;

        switch (nbt.getType()) {
            case BYTE: {
                return NBTTagByte.a(((ByteTag2) nbt).getValue());
            }
            case SHORT: {
                return NBTTagShort.a(((NBTShortValue) nbt).getValue());
            }
            case INTEGER: {
                return NBTTagInt.a(((IntTag2) nbt).getValue());
            }
            case LONG: {
                return NBTTagLong.a(((LongTagValue) nbt).getValue());
            }
            case FLOAT: {
                return NBTTagFloat.a(((FloatTag2) nbt).getValue());
            }
            case DOUBLE: {
                return NBTTagDouble.a(((DoubleTag2) nbt).getValue());
            }
            case ARRAY_BYTE: {
                return new NBTTagByteArray(((ByteArrayTag2) nbt).getValue());
            }
            case STRING: {
                return NBTTagString.a(((ItemIdTag) nbt).getValue());
            }
            // There is no boolean NBT type, so true becomes byte 1 and false byte 0. Reading it
            // back through toNbtTag gives a ByteTag2, not a BooleanTag.
            case BOOLEAN: {
                return NBTTagByte.a(((BooleanTag) nbt).getValue() ? (byte) 1 : 0);
            }
            case COLLECTION: {
                final var tag = (ListTag) nbt;
                final var list = new NBTTagList();

                for (final var nbtEl : tag.getValue()) {
                    final var result = toNmsNbt(nbtEl);

                    if (result != null)
                        list.add(result);
                }

                return list;
            }
            // COLLECTION_FLAGS is the compound case. Each entry is written by key, so if two
            // entries share a key, the later one replaces the earlier one.
            case COLLECTION_FLAGS: {
                final var tag = (CompoundTag2) nbt;
                final var map = new NBTTagCompound();

                for (final var entry : tag.getValue()) {
                    final var result = toNmsNbt(entry.getValue());

                    if (result != null)
                        map.a(entry.getKey(), result);
                }

                return map;
            }
            case ARRAY_INTEGER: {
                return new NBTTagIntArray(((IntArrayTag2) nbt).getValue());
            }
            case ARRAY_LONG: {
                return new NBTTagLongArray(((LongArrayTagValue) nbt).getValue());
            }
            default: {
                nms = null;
                break;
            }
        }

        return nms;
    }

    @Override
    public Object adaptObject(final Object nbtObject, final int currentVersion) {
        final var nbt0 = (NBTTagCompound) nbtObject;
        // adapt type
        final var typeTag = ((NBTTagString) nbt0.c("type"));
        // Data without a "type" string needs no upgrade and is returned untouched.
        if (typeTag == null)
            return nbt0;

        // The running game's data version, the target for every fixer call in this method.
        final int dataVersion = SharedConstants.b().d().c();
        var locTypeKey = MinecraftKey.a(typeTag.s_());
        var type = BuiltInRegistries.e.b(locTypeKey);

        // An unknown block id is run through the fixer for type C. If the fixed id is still
        // unknown, the data is returned without changes. Otherwise the fixed string replaces
        // "type".
        if (!type.isPresent()) {
            final var dynamic = new Dynamic<NBTBase>(DynamicOpsNBT.a, NBTTagString.a(locTypeKey.toString()));
            final var fixedType = DataConverterRegistry.a().update(DataConverterTypes.C, dynamic, currentVersion, dataVersion);
            locTypeKey = MinecraftKey.a(((NBTBase) fixedType.getValue()).s_());
            type = BuiltInRegistries.e.b(locTypeKey);

            if (!type.isPresent())
                return nbt0;

            nbt0.a("type", (NBTBase) fixedType.getValue());
        }

        // adapt holograms
        final var holoNbt = (NBTTagCompound) nbt0.c("hologram");

        // Hologram data is upgraded only when the block is a tile-entity holder. For other blocks
        // it stays as stored.
        if (holoNbt != null && type.get() instanceof ITileEntity) {
            MinecraftKey blockEntityTypeKey = locTypeKey;

            // When the block key is not also a block-entity type key, the first block-entity type
            // whose a test accepts the block's default state is used. If none matches, the method
            // returns early.
            if (!BuiltInRegistries.j.d(blockEntityTypeKey)) { // no data-type
                final var blockData = ((Block) type.get()).o();

                // get new type
                blockEntityTypeKey = BuiltInRegistries.j.t()
                        .filter(types -> types.a(blockData))
                        .findFirst()
                        .map(types -> BuiltInRegistries.j.b(types))
                        .orElse(null);

                if (blockEntityTypeKey == null)
                    return nbt0;
            }

            // The fixer works on a copy with "id" added, so the stored hologram is only replaced
            // after the fixed value exists.
            final NBTTagCompound copy = holoNbt.i();
            copy.a("id", blockEntityTypeKey.toString());

            final var hologramDynamic = new Dynamic<NBTBase>(DynamicOpsNBT.a, copy);
            final var fixedHologram = DataConverterRegistry.a().update(DataConverterTypes.s, hologramDynamic, currentVersion, dataVersion);
            nbt0.a("hologram", (NBTBase) fixedHologram.getValue());
        }

        return nbt0;
    }

    @Override
    public Object adaptEntityObject(final EntityType type, final Object nbtObject, final int currentVersion) {
        final int dataVersion = SharedConstants.b().d().c();

        final var it = ((NBTTagCompound) nbtObject).i();
        it.a("id", type.getKey().toString());

        final var dynamic = new Dynamic<NBTBase>(DynamicOpsNBT.a, it);
        final var dynamic2 = DataConverterRegistry.a().update(DataConverterTypes.B, dynamic, currentVersion, dataVersion);

        return dynamic2.getValue();
    }

    @Override
    @Nullable
    public CompoundTag2 getBlockNbt(final Location loc) {
        // Captures the block at loc as "type", optional "hologram" and optional "state" entries.
        // setBlockNbt reads the same keys back.
        final var compound = new CompoundTag2();
        // Both the block state and the tile entity are read from the same world and block
        // position.
        final var worldAccessor = ((World) ((CraftWorld) loc.getWorld()).getHandle());
        final var bpos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

        // set block type
        compound.addEntry(new CompoundEntry("type",
                new ItemIdTag(getBlockKey(worldAccessor.a_(bpos).b()).a())));

        // set holo data
        final var te = worldAccessor.c_(bpos);

        if (te != null) {
            // The tile entity saves itself with the built-in registry access.
            final var holoCompound = te.b(IRegistryCustom.b);

            // Compounds with fewer than five entries are skipped. When id, x, y and z were all
            // present, at least one other entry is left after they are removed.
            if (holoCompound.f() >= 5) {
                final var islandHoloCompound = (CompoundTag2) toNbtTag(holoCompound);
                // Id and coordinates are stripped so the data is not tied to this position;
                // setBlockNbt writes the target coordinates back.
                islandHoloCompound.removeEntry("id");
                islandHoloCompound.removeEntry("x");
                islandHoloCompound.removeEntry("y");
                islandHoloCompound.removeEntry("z");

                compound.getValue().add(new CompoundEntry("hologram", islandHoloCompound));
            }
        }

        // set block state data
        final var stateCompound = new CompoundTag2();

        // Every property value is stored by name as a string, so setBlockNbt can parse it back
        // per property.
        for (final var entry : worldAccessor.a_(bpos).C().entrySet())
            stateCompound.addEntry(new CompoundEntry(entry.getKey().f(),
                new ItemIdTag(getStateValueName(entry.getKey(), entry.getValue()))));

        if (!stateCompound.getValue().isEmpty())
            compound.addEntry(new CompoundEntry("state", stateCompound));

        // check if compound is empty
        return !compound.getValue().isEmpty() ? compound : null;
    }

    /**
     * Binds the property's type parameter so a wildcard map entry can be turned into the
     * property's own value name. The value comes from that same property, which keeps the
     * unchecked cast consistent.
     */
    private static <T extends Comparable<T>> String getStateValueName(final IBlockState<T> state, final Comparable<?> v) {
        return state.a((T) v);
    }

    @Override
    public boolean setBlockNbt(final Location loc, final Object objNbt, final Function<String, Collection<String>> findBlockStateData) {
        final var nbt = (NBTTagCompound) objNbt;
        final var holoNbt = (NBTTagCompound) nbt.c("hologram");
        final var stateNbt = (NBTTagCompound) nbt.c("state");
        final var typeNbt = (NBTTagString) nbt.c("type");

        final var worldAccessor = ((World) ((CraftWorld) loc.getWorld()).getHandle());
        final var bpos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

        if (typeNbt == null)
            return false;

        final var typeBlock = BuiltInRegistries.e.b(MinecraftKey.a(typeNbt.s_()));
        if (typeBlock.isEmpty())
            return false;

        // Property changes start from the block's default state.
        var data = typeBlock.get().o();

        // set states
        if (stateNbt != null) {
            final var stateList = typeBlock.get().l();

            // Each state entry must be a string (id 8) naming one of the block's properties, with
            // a value that property can parse. Entries that fail any check are skipped without
            // error.
            for (final var name : stateNbt.e()) {
                final var v = stateNbt.c(name);

                // only string values
                if (v.b() != 8)
                    continue;

                final var propertyType = stateList.a(name);
                if (propertyType == null)
                    continue;

                final var value = propertyType.b(v.s_());
                if (value.isPresent())
                    data = applyBlockState(data, propertyType, value.get());
            }
        }

        // set data
        final var chunk = worldAccessor.d(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
        // The previous state is read before the change, so the follow-up call below can get both
        // old and new states.
        final var oldData = chunk.a_(bpos);

        // The follow-up call with old and new data and the value 3 runs only when this set reports
        // success.
        if (worldAccessor.a(
                bpos,
                data,
                // flags
                1042
        ))
            worldAccessor.a(bpos, oldData, data, 3);

        // set tile-entity data
        if (holoNbt != null) {
            // The tile entity is looked up after placement so it belongs to the new block. The
            // target coordinates are written into the caller's compound before loading.
            final var tileEntity = worldAccessor.c_(bpos);

            if (tileEntity != null) {
                holoNbt.a("x", loc.getBlockX());
                holoNbt.a("y", loc.getBlockY());
                holoNbt.a("z", loc.getBlockZ());

                tileEntity.d(holoNbt, IRegistryCustom.b);
            }
        }

        // Returns true once the block is known, even if the world set reported no change.
        return true;
    }

    /**
     * Binds the property's type parameters so a property and value found through untyped lookups
     * can be applied. The value came from that property's parse, which keeps the cast consistent.
     */
    private static <T extends Comparable<T>, V extends T> IBlockData applyBlockState(final IBlockData blockData, final Object blockState, final Object value) {
        return blockData.a((IBlockState<T>) blockState, (T) value);
    }

    @Override
    public Entity spawnEntity(final org.bukkit.World craftWorld, final EntityType type, final Object objNbt) {
        final var worldServer = ((CraftWorld) craftWorld).getHandle();
        final var nms = getEntityTypeByName(type.getName()).a(worldServer);
        nms.g((NBTTagCompound) objNbt);
        worldServer.e(nms);
        return nms.getBukkitEntity();
    }

    @Override
    public void disableSitting(final Entity bukkitEntity) {
        final var s = ((EntityTameableAnimal) ((CraftEntity) bukkitEntity).getHandle());
        // sit goal that never starts
        final var pathFinderSitGoal = new PathfinderGoalSit(s) { 
            public boolean b() {
                return false;
            }
        };

        try {
            // Replacements are collected apart and added after iteration, because adding to the
            // set while iterating it would break the iterator.
            final var goals = s.bW.b();
            final var iterator = goals.iterator();
            final var newGoals = new ArrayList<PathfinderGoalWrapped>(2);

            while (iterator.hasNext()) {
                final var wrapped = iterator.next();

                if (wrapped.k() instanceof PathfinderGoalSit) {
                    iterator.remove();
                    newGoals.add(new PathfinderGoalWrapped(wrapped.i(), pathFinderSitGoal));
                }
            }    

            goals.addAll(newGoals);
        } catch(final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public PlayerSkin getPlayerSkin(final Player p) {
        final var gameProfile = ((CraftPlayer) p).getProfile();

        if (gameProfile.getProperties().isEmpty())
            return null;

        final var propertiesCompound = gameProfile.getProperties().get("textures");

        if (propertiesCompound.isEmpty())
            return null;

        final var property = propertiesCompound.iterator().next();
        return new PlayerSkin(property.value(), property.signature());
    }

    @Override
    public CompoundTag2 getPlayerAbilities(final Player p) {
        final var handle = ((CraftPlayer) p).getHandle();

        final var compound = new NBTTagCompound();
        handle.fZ().a(compound);

        return (CompoundTag2) ((CompoundTag2) toNbtTag(compound)).getEntry("abilities").getValue();
    }

    @Override
    public void setPlayerAbilities(final Player p, final CompoundTag2 compound) {
        final var handle = ((CraftPlayer) p).getHandle();

        final var newcompound = new NBTTagCompound();
        // Wraps the compound under "abilities", the same key getPlayerAbilities reads from.
        newcompound.a("abilities", toNmsNbt(compound));

        // The wrapped compound is loaded first, and z() is called on the handle afterwards.
        handle.fZ().b(newcompound);
        handle.z();
    }

    @Override
    public String getDeathMessage(final Player p) {
        // The component is flattened to plain text with getString.
        return ((CraftPlayer) p).getHandle().eL().a().getString();
    }

    @Override
    public Material getMaterialByData(final Material mat, final byte data) {
        // CraftMagicNumbers is reached through its static INSTANCE field. The material goes to its
        // legacy form, is paired with the data byte, and is converted back.
        final var api = (CraftMagicNumbers) ReflectionUtil.getFieldValue(CraftMagicNumbers.class, "INSTANCE", null);

        return api.fromLegacy(new MaterialData(api.toLegacy(mat), data));
    }

    @Override
    public String getBlockDataName(final BlockData data) {
        final var nms = ((CraftBlockData) data).getState();
        // toString of the block key gives a full namespaced id string.
        return getBlockKey(nms.b()).toString();
    }

    @Override
    public void enableSkinLayers(final Object obj) {
        ((net.minecraft.network.syncher.DataWatcher) ((EntityHuman) obj).ar()).a(skinLayersWatcher, (byte) 127);
    }

    @Override
    public Object[] createEquipmentPackets(final int id, final Map<HologramEquipment.Slot, ItemStack> equipment) {
        final var list = new ArrayList<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>(equipment.size());

        for (final var entry : equipment.entrySet())
            list.add(new Pair<>(EnumItemSlot.a(entry.getKey().getInternalIdV17()), CraftItemStack.asNMSCopy(entry.getValue())));

        return new Object[]{ new PacketPlayOutEntityEquipment(id, list) };
    }

    @Override
    public void setMetaData(final ItemMeta meta, final String name, @Nullable final Tag<?> nbt) {
        try {
            final var pdc = (CraftPersistentDataContainer) meta.getPersistentDataContainer();
            final var map = pdc.getRaw();

            if (nbt == null) {
                final var compound = (NBTTagCompound) map.get(getPluginName());

                if (compound == null)
                    return;

                compound.r(name);
                if (compound.g())
                    map.remove(getPluginName());

            } else {
                // The plugin compound is created on first write, and later writes reuse it.
                final var compound = ((NBTTagCompound) map.computeIfAbsent(getPluginName(), k -> new NBTTagCompound()));
                compound.a(name, toNmsNbt(nbt));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Tag<?> getMetaData(final ItemMeta meta, final String name) {
        try {
            final var pdc = (CraftPersistentDataContainer) meta.getPersistentDataContainer();
            final var compound = (NBTTagCompound) pdc.getRaw().get(getPluginName());

            if (compound == null)
                return null;

            final var tag = compound.c(name);
            if (tag == null)
                return null;

            return toNbtTag(tag);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void playPickupAnimation(final Entity collector, final org.bukkit.entity.Entity item, final int amount) {
        ((EntityLiving) ((CraftEntity) collector).getHandle()).a(((CraftEntity) item).getHandle(), amount);
    }

    @Override
    public boolean isSectionEmpty(final org.bukkit.World world, final int chunkX, final int chunkZ, final int locY) {
        final var worldServer = ((CraftWorld) world).getHandle();
        final var chunk = worldServer.d(chunkX, chunkZ);
        final var section = chunk.b(worldServer.e(locY << 4));

        return (section == null || section.c());
    }

    @Override
    public ItemStack createItemFromNbt(final CompoundTag2 compound) {
        try {
            final var itemNbt = (NBTTagCompound) toNmsNbt(compound);
            // A missing "tag" is replaced by an empty compound, so items without extra data still
            // go through the fixer.
            final var tag = fixItemNbt(itemNbt.e("tag") ? itemNbt.p("tag") : new NBTTagCompound(), itemNbt.l("id"), itemNbt.f("Count"));

            return CraftItemStack.asCraftMirror(net.minecraft.world.item.ItemStack.a((HolderLookup.a) CraftRegistry.getMinecraftRegistry(), (NBTBase) tag).orElse(net.minecraft.world.item.ItemStack.l));
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ItemStack withItemData(final ItemStack item, final String jsonData) {
        try {
            final var nmsItem = CraftItemStack.asNMSCopy(item);
            final var itemNbt = MojangsonParser.a(jsonData);

            // A null parse result or a null copy returns the original item unchanged.
            if (itemNbt == null || nmsItem == null)
                return item;

            final var fixedNbt = fixItemNbt(itemNbt, BuiltInRegistries.g.b(nmsItem.g()).a(), nmsItem.H());
            // Values from jsonData overwrite same-named values already on the item, and nested
            // compounds are merged key by key.
            final var mergedNbt = (NBTTagCompound) nmsItem.a(CraftRegistry.getMinecraftRegistry());
            mergeNbt(fixedNbt, mergedNbt);

            return CraftItemStack.asCraftMirror(net.minecraft.world.item.ItemStack.a((HolderLookup.a) CraftRegistry.getMinecraftRegistry(), (NBTBase) mergedNbt).orElse(nmsItem));
        } catch (final Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * For each key, a non-compound value overwrites the target. A compound value replaces a
     * missing or empty target compound, since p returns an empty compound when the key is absent,
     * and is merged recursively otherwise. For example, {c:{a:1}} merged into {c:{b:2}} gives
     * {c:{a:1,b:2}}.
     */
    private void mergeNbt(final NBTTagCompound givenNbt, final NBTTagCompound mergeToNbt) {
        for (final var key : givenNbt.e()) {
            final var nbt = givenNbt.c(key);

            if (nbt.b() == 10) {
                final var n = (NBTTagCompound) nbt;
                final var old = mergeToNbt.p(key);

                if (old.g())
                    mergeToNbt.a(key, n);
                else
                    mergeNbt(n, old);
            } else
                mergeToNbt.a(key, nbt);
        }
    }

    /**
     * Copies the tag, wraps it as {tag: ...}, and builds the nested fixer object with type and
     * count. It runs the static updater on that object with an empty map, then reads the fixed
     * compound from the result getter. Any throwable is passed on unchanged.
     */
    private NBTTagCompound fixItemNbt(final NBTTagCompound tag, final String type, final int count) {
        try {
            final var dynamic = new Dynamic<NBTBase>(DynamicOpsNBT.a, tag.i());
            final var itemNbt = dataFixConstructor.newInstance(type, count, dynamic.emptyMap().set("tag", dynamic));

            dataFixUpdater.invoke(null, itemNbt, dynamic.emptyMap());

            return (NBTTagCompound) ((Dynamic<?>) dataFixResultGetter.invoke(itemNbt)).getValue();
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public Tag<?> parseSnbt(final String jsonData) {
        try {
            final var nbt = MojangsonParser.a(jsonData);
            return nbt != null ? toNbtTag(nbt) : new CompoundTag2();
        } catch (final CommandSyntaxException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    @Override
    public String toSnbt(final CompoundTag2 compound) {
        final var nbt = toNmsNbt(compound);
        return nbt != null ? nbt.toString() : null;
    }

    /**
     * Every packet send in this class goes through the player's connection field c.
     */
    private static PlayerConnection getConnection(EntityPlayer entityPlayer) {
        return entityPlayer.c;
    }

    /**
     * The name is parsed as a key and looked up in the entity-type registry.
     */
    private static EntityTypes<?> getEntityTypeByName(String name) {
        return BuiltInRegistries.f.a(MinecraftKey.a(name));
    }


    private static MinecraftKey getBlockKey(Block block) { return BuiltInRegistries.e.b(block); }

    @Override
    public float getAttackDamage(Player player) {
        var nmsPlayer = ((CraftPlayer) player).getHandle();

        var f = nmsPlayer.F(0.5F);
        var f2 = (float)nmsPlayer.g(GenericAttributes.c);
        var f1 = EnchantmentManager.a(
                nmsPlayer.A(),
                nmsPlayer.dS(),
                nmsPlayer,
                nmsPlayer.dP().o(),
                f2
        ) - f2;

        f1 *= f;
        // The formula keeps at least 20 percent of the base. For example, f = 0.5 gives 0.2 +
        // 0.25·0.8 = 0.4, so a base of 5 becomes 2.
        f2 *= 0.2F + f * f * 0.8F;

        if (f2 <= 0.0F && f1 <= 0.0F)
            return 0f;

        f2 += nmsPlayer.dS().g().a(
                nmsPlayer,
                f2,
                nmsPlayer.dP().o()
        );

        // The 1.5 multiplier requires f above 0.9, a positive ab and each listed check to fail.
        // Lower f never gets it.
        final boolean flag = f > 0.9F
                && nmsPlayer.ab > 0.0F
                && !nmsPlayer.aF()
                && !nmsPlayer.p_()
                && !nmsPlayer.bf()
                && !nmsPlayer.b(MobEffects.o)
                && !nmsPlayer.bS();

        if (flag && !nmsPlayer.cc())
            f2 *= 1.5F;

        return f2 + f1;
    }

    @Override
    @Nullable
    public org.bukkit.entity.Entity getEntityById(final org.bukkit.World world, final int id) {
        final var nms = ((CraftWorld) world).getHandle().a(id);
        return nms != null ? nms.getBukkitEntity() : null;
    }

    @Override
    public double getItemDamage(final ItemStack item) {
        final var s = CraftItemStack.asNMSCopy(item);
        final var server = ((CraftServer) Bukkit.getServer()).getServer();
        final var modifiers = (ItemAttributeModifiers) s.a(DataComponents.n, ItemAttributeModifiers.a);

        // A throwaway player with a random id gives the enchantment step an entity to work with.
        // It is only constructed here.
        final var profile = new GameProfile(UUID.randomUUID(), "DamageProbe");
        final var worldServer = (WorldServer) server.K().iterator().next();
        final var entityPlayer = new EntityPlayer(server, worldServer, profile, ClientInformation.a());

        final double base = 1;
        double d0 = 1;

        for (final var attribute : modifiers.b()) {
            if (attribute.a().a() != GenericAttributes.c.a()) // not generic.attack_damage
                continue;

            final double d1 = attribute.b().c();

            switch (attribute.b().d()) {
                case a -> d0 += d1;
                case b -> d0 += d1 * base;
                // Because c multiplies the running total, modifier order matters. c before a in
                // the example above would give 1.5 + 5 = 6.5.
                case c -> d0 += d1 * d0;
            }
        }

        return EnchantmentManager.a(
                (WorldServer) MinecraftServer.getServer().K().iterator().next(),
                s,
                entityPlayer,
                entityPlayer.dP().a(entityPlayer),
                (float) d0
        );
    }

    @Override
    public void registerCommand(String cmd, Command command) {
        final var bukkitCommands = ((CraftServer) Bukkit.getServer()).getCommandMap();

        ((Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", bukkitCommands))
                .put(cmd, command);
    }

    @Override
    public void setFlightAllowed(final Player player, final boolean value) {
        final var packet = new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.m, value ? 1f : 0f);
        sendPacket(player, packet);
    }

    @Override
    public HelpMap wrapHelpMap(final HelpMap map, final Runnable callback) {
        final var helpMap = (SimpleHelpMap) map;

        return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {

            @Override
            public synchronized void initializeGeneralTopics() {
                // intercept here
                helpMap.initializeGeneralTopics();

                try {
                    callback.run();
                } catch (final Throwable e) {
                    e.printStackTrace();
                }

            }

        };
    }

    @Override
    public void setHelpMap(final HelpMap map) {
        try {
            ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), map);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createNmsEntity(final EntityType type, final org.bukkit.World world) {
        return getEntityTypeByName(type.getName()).a(((CraftWorld) world).getHandle());
    }

    @Override
    public void initObjective(final Objective objective) {
        final var scoreboardObjective = ((ScoreboardObjective) ReflectionUtil.getFieldValue(objective.getClass(), "objective", objective));
        scoreboardObjective.b(BlankFormat.a);
    }

    @Override
    public void playCustomSound(final Location location, final String sound, final float volume, final float pitch, final long seed) {
        final var worldServer = ((CraftWorld) location.getWorld()).getHandle();
        final var packet = createNamedSoundPacket(location, sound, volume, pitch, seed);

        worldServer.o().ah().a(
                null,
                location.getX(),
                location.getY(),
                location.getZ(),
                volume > 1f ? 16f * volume : 16d,
                worldServer.af(),
                (Packet<?>) packet
        );
    }

    @Override
    public void playCustomSound(final Player player, final Location location, final String sound, final float volume, final float pitch, final long seed) {
        sendPacket(player, createNamedSoundPacket(location, sound, volume, pitch, seed));
    }

    @Override
    public void playSound(final Location location, final Sound sound, final float volume, final float pitch, final long seed) {
        final var worldServer = ((CraftWorld) location.getWorld()).getHandle();
        final var packet = createSoundPacket(location, sound, volume, pitch, seed);

        worldServer.o().ah().a(
                null,
                location.getX(),
                location.getY(),
                location.getZ(),
                volume > 1f ? 16f * volume : 16d,
                worldServer.af(),
                (Packet<?>) packet
        );
    }

    @Override
    public void playSound(final Player player, final Location location, final Sound sound, final float volume, final float pitch, final long seed) {
        sendPacket(player, createSoundPacket(location, sound, volume, pitch, seed));
    }

    /**
     * Both sound helpers use SoundCategory.a and pass position, volume, pitch and seed through
     * unchanged.
     */
    private static Packet<?> createSoundPacket(final Location location, final Sound sound, final float volume, final float pitch, final long seed) {
        return new PacketPlayOutNamedSoundEffect(CraftSound.bukkitToMinecraftHolder(sound), SoundCategory.a, location.getX(), location.getY(), location.getZ(), volume, pitch, seed);
    }

    /**
     * The sound is built directly from the parsed key, so it does not need a registry entry for
     * that id.
     */
    private static Packet<?> createNamedSoundPacket(final Location location, final String sound, final float volume, final float pitch, final long seed) {
        return new PacketPlayOutNamedSoundEffect(Holder.a(SoundEffect.a(MinecraftKey.a(sound))), SoundCategory.a, location.getX(), location.getY(), location.getZ(), volume, pitch, seed);
    }

    @Override
    public CompoundTag2 itemToCompound(final ItemStack item) {
        final var stack = CraftItemStack.asNMSCopy(item);

        if (stack != null && !stack.e()) {
            return (CompoundTag2) toNbtTag(stack.b(CraftRegistry.getMinecraftRegistry(), new NBTTagCompound()));
        } else
            return null;
    }

    /**
     * Parses the compound as current item data with no fixer pass, unlike createItemFromNbt.
     */
    public ItemStack createItemStack(final CompoundTag2 compound) {
        return CraftItemStack.asCraftMirror(net.minecraft.world.item.ItemStack.a(
                CraftRegistry.getMinecraftRegistry(),
                (NBTTagCompound) toNmsNbt(compound)
        ));
    }

    @Override
    public ItemStack applyItemTag(final ItemStack item, final String tag) {
        final var stack = CraftItemStack.asNMSCopy(item);
        // An empty stack has nothing to apply data to, so the original item is returned.
        if (stack.e())
            return item;

        final var parser = new ArgumentParserItemStack(CraftRegistry.getMinecraftRegistry());

        try {
            stack.b(parser.a(new StringReader("minecraft:stone" + tag)).b());
            return CraftItemStack.asCraftMirror(stack);
        } catch (final Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getItemTag(final ItemStack item) {
        final var stack = CraftItemStack.asNMSCopy(item);

        // Returns null for an empty stack, or when the stack's a() value reports empty.
        if (stack.e() || stack.a().e())
            return null;

        // The substring starts at the first '[' in the text. For example "x[a][b]" gives "[a][b]",
        // and text without a bracket gives null.
        final var text = new ArgumentPredicateItemStack(Holder.a(stack.g()), stack.d()).a(CraftRegistry.getMinecraftRegistry());
        final var start = text.indexOf('[');

        if (start == -1)
            return null;

        return text.substring(start);
    }

    @Override
    public Set<Object> getModifierTargets(final AttributeInstance instance) {
        final var handle = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", instance);

        return ((Map<MinecraftKey, net.minecraft.world.entity.ai.attributes.AttributeModifier>) ReflectionUtil.getField(attributeModifierMap, handle)).keySet()
                .stream()
                .map(CraftNamespacedKey::fromMinecraft)
                .collect(Collectors.toSet());
    }

    @Override
    public Object toNbtValue(final Tag value) {
        return toNmsNbt(value);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
}
