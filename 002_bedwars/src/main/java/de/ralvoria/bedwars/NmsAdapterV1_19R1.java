/*
 * Adapts the plugin's shared NmsAdapterBase operations to one server internals release by calling
 * server classes directly or through reflection handles. The constructor resolves those handles
 * once and stores them in final fields, and the adapter methods reuse them. The private fromNbt
 * and the public toNbt convert between the server's tag classes and the plugin's NbtValue tree.
 * Entity, item, block, ability and custom-tag methods all build on that conversion. Packet-based
 * methods build a server packet and hand it to each receiver's connection through getConnection.
 * If any handle cannot be resolved, construction fails, so a half-initialised adapter is never
 * returned.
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
import net.minecraft.server.level.PlayerChunk;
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
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_19_R1.CraftServer;
import org.bukkit.craftbukkit.v1_19_R1.CraftSound;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_19_R1.inventory.CraftItemStack;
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

public class NmsAdapterV1_19R1 extends NmsAdapterBase {

    /**
     * Read once from the static field "a" of the reason class and keyed by integer, so
     * sendGameState can turn a plain int into a reason object; unknown ints are simply absent.
     */
    private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateReasons;
    /**
     * Container type looked up under the registry key "anvil"; openAnvilGui passes it in the
     * open-window packet.
     */
    private final Containers<?> anvilContainer;
    /**
     * Accessible handle to field "d" of the goal selector; disableSitGoal reads it as the set of
     * wrapped goals.
     */
    private final Field goalSetField;
    /**
     * Static watcher key from field "bO" of EntityHuman; setAllFlags writes a byte through it.
     */
    private final DataWatcherObject<Byte> playerFlagsWatcher;
    private final Field goalSelectorField;
    /**
     * Invoked by isInViewDistance with a packed chunk position to fetch a chunk holder from the
     * player chunk map.
     */
    private final Method getVisibleChunkMethod;
    private final Method getPropertyMethod;
    /**
     * Lets sendGameModeUpdate reach the entry list inside an info packet and rewrite each entry's
     * game mode.
     */
    private final Field playerInfoEntriesField;
    /**
     * Handle to field "q" of the anvil container base; openAnvilGui overwrites it with a custom
     * access object.
     */
    private final Field anvilAccessField;
    /**
     * Instance methods resolved by name in the constructor, where the name depends on the version
     * argument; they are invoked reflectively and their failures are caught at each call site.
     */
    private final Method getInventoryMethod, getAbilitiesMethod, getCombatTrackerMethod, getMainHandItemMethod, isKnockbackFlagMethod, isCriticalFlagMethod,
                         getHurtSoundMethod, getAmbientSoundMethod, getPosXMethod, getPosYMethod, getPosZMethod;

    /**
     * Throws whatever the reflective lookups throw, or SecurityException from the null check
     * below, so callers get either a fully resolved adapter or an exception.
     */
    public NmsAdapterV1_19R1(final int version) throws Exception {
        super(version);

        // The unchecked casts only hold if the named fields really have these types; a mismatch
        // surfaces later as a ClassCastException at the point of use.
        gameStateReasons = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
        anvilContainer = getContainer("anvil");
        goalSetField = ReflectionUtil.getAccessibleField(PathfinderGoalSelector.class, "d");
        playerFlagsWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bO", null);
        goalSelectorField = EntityInsentient.class.getField("bS");
        getVisibleChunkMethod = ReflectionUtil.getAccessibleMethod(PlayerChunkMap.class, "b", long.class);
        getPropertyMethod = ReflectionUtil.getAccessibleMethod(PropertyManager.class, "a", String.class, String.class);
        playerInfoEntriesField = ReflectionUtil.getAccessibleField(PacketPlayOutPlayerInfo.class, "b");
        anvilAccessField = ReflectionUtil.getAccessibleField(ContainerAnvilAbstract.class, "q");
        // With a version of 1 or higher each of these lookups uses the first name, otherwise the
        // second; a name that does not exist makes getMethod throw NoSuchMethodException and
        // construction stops.
        getInventoryMethod = EntityPlayer.class.getMethod((version >= 1) ? "fA" : "fB");
        getAbilitiesMethod = EntityPlayer.class.getMethod((version >= 1) ? "fB" : "fC");
        getCombatTrackerMethod = EntityPlayer.class.getMethod((version >= 1) ? "er" : "es");
        getMainHandItemMethod = EntityPlayer.class.getMethod((version >= 1) ? "ez" : "eA");
        isKnockbackFlagMethod = EntityPlayer.class.getMethod((version >= 1) ? "aR" : "aS");
        isCriticalFlagMethod = EntityPlayer.class.getMethod((version >= 1) ? "bI" : "bJ");
        getHurtSoundMethod = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "c", DamageSource.class);
        getAmbientSoundMethod = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "x_");
        getPosXMethod = EntityPlayer.class.getMethod((version >= 1) ? "df" : "dg");
        getPosYMethod = EntityPlayer.class.getMethod((version >= 1) ? "dh" : "di");
        getPosZMethod = EntityPlayer.class.getMethod((version >= 1) ? "dl" : "dm");

        // check all fields if they are fully loaded
        for (final Field field : getClass().getDeclaredFields()) {
            // Only private instance fields are checked. Static fields, and any non-private ones,
            // are skipped.
            if (!(Modifier.isPrivate(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())))
                continue;

            // A null value means a lookup found nothing, for example getContainer returning null
            // for "anvil". The exception message names the field and its type to show which one.
            if (field.get(this) == null)
                throw new SecurityException("Failed to initialize field " +field.getName()+ " (" +field.getType().getName()+ ")");
        }
    }

    /**
     * Passes a fresh compound to d, sets the key to int 1 or 0, then passes the same compound to
     * g, so every other entry d wrote is handed back unchanged and only this key differs.
     */
    public void setEntityNbtBoolean(final Entity bukkitEntity, final String key, final boolean value) {
        final net.minecraft.world.entity.Entity entity = ((CraftEntity) bukkitEntity).getHandle();
        final NBTTagCompound tag = new NBTTagCompound();

        entity.d(tag);
        tag.a(key, value ? 1 : 0);
        entity.g(tag);
    }

    @Override
    public void navigateEntityTo(final Entity bukkitEntity, final Location to) {
        final EntityInsentient entity = (EntityInsentient) ((CraftEntity) bukkitEntity).getHandle();
        final Navigation navigation = (Navigation) entity.D();

        if (to == null)
            navigation.n();
        else
            entity.D().a(to.getX(), to.getY(), to.getZ(), 1.0D);
    }

    @Override
    public void sendWorldTimePacket(final Player bukkitPlayer, final long time) {
        // Uses the player's own current time as the first value and the requested time as the
        // second; the trailing false is passed through unchanged.
        final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(bukkitPlayer.getPlayerTime(), time, false);
        final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();

        getConnection(player).a(packet);
    }

    @Override
    public void sendGameState(final Player bukkitPlayer, final int reason, final float value) {
        // Reasons missing from the map are silently ignored, so an unsupported int sends nothing
        // rather than failing.
        final PacketPlayOutGameStateChange.a reasonObj = gameStateReasons.get(reason);

        if (reasonObj == null)
            return;

        final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
        final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(reasonObj, value);

        getConnection(player).a(packet);
    }

    @Override
    public void sendTeamColor(final Collection<Player> players, final Collection<Player> receivers, final ChatColor color) {
        // disable
        removeTeamColor(receivers, color);

        // enable
        if (players.isEmpty())
            return;

        // The team lives on a throwaway Scoreboard that only exists to build the packet; its name
        // comes from TeamNameUtil for the given colour.
        final ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), TeamNameUtil.getColorTeamName(color));
        // The Bungee colour is converted to the Bukkit colour, and its char is used to look up the
        // server's chat format.
        final EnumChatFormat chatFormat = EnumChatFormat.a( Helper.get().getBukkitChatColorFromBungee(color).getChar());

        team.a(chatFormat);

        // Entries are the players' display names with colour codes stripped, so the packet matches
        // them by plain name.
        for (final Player p : players)
            team.g().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(p)));

        // send
        final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

        // One packet instance is built and sent to every receiver.
        for (final Player pp : receivers) {
            final EntityPlayer ep = ((CraftPlayer) pp).getHandle();

            getConnection(ep).a(packet);
        }
    }

    @Override
    public void hideNameTags(final Collection<Player> players, final Collection<Player> receivers) {
        // disable
        removeHiddenNameTags(receivers);

        // enable
        if (players.isEmpty())
            return;

        final ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), TeamNameUtil.getHiddenNameTagTeamName());

        team.a(ScoreboardTeamBase.EnumNameTagVisibility.b);

        for (final Player p : players)
            team.g().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(p)));

        // send
        final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

        for (final Player pp : receivers) {
            final EntityPlayer ep = ((CraftPlayer) pp).getHandle();

            getConnection(ep).a(packet);
        }
    }

    @Override
    public void sendTeamName(final Collection<Player> players, final String newName) {
        // The packet is decoded from a hand-written buffer: the team name string followed by the
        // byte 1.
        final ByteBuf buf = Unpooled.directBuffer();

        try {
            final PacketDataSerializer serializer = new PacketDataSerializer(buf);

            serializer.a(newName);
            serializer.writeByte(1);

            @SuppressWarnings("deprecation")
            final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam(serializer);

            for (final Player p : players) {
                final EntityPlayer ep = ((CraftPlayer) p).getHandle();

                getConnection(ep).a(packet);
            }
        } finally {
            // Runs in finally, so the direct buffer is released once every player has been sent
            // the packet, and also when a send throws.
            buf.release();
        }
    }

    @Override
    public void setGameMode(final Player bukkitPlayer, final int id) {
        // Routes through sendGameState with reason 3 and the id as the float value; if reason 3 is
        // not in the map, nothing is sent.
        sendGameState(bukkitPlayer, 3, id);
    }

    @Override
    public void sendGameModeUpdate(final Player bukkitPlayer, final List<Player> receivers, final int id) {
        final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
        // Built from the player itself, so each entry starts with the player's current values; the
        // loop below replaces only the game mode.
        final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.b, player);

        // access nms PlayerInfo's list entries
        {
            try {
                // Entries are reached reflectively because their class is not used directly here;
                // the first declared field of type EnumGamemode in each entry is taken as the one
                // to overwrite.
                final List<?> bundles = (List<?>) playerInfoEntriesField.get(packet);

                for (final Object bundle : bundles) {
                    Field field = null;

                    // find the gamemode field
                    for (final Field f : bundle.getClass().getDeclaredFields()) {
                        if (f.getType() == EnumGamemode.class) {
                            field = f;
                            break;
                        }
                    }

                    // got it!
                    if (field != null) {
                        field.setAccessible(true);
                        field.set(bundle, EnumGamemode.a(id));
                    }
                }
            } catch (final Exception e) {
                // A reflective failure is printed and the loop stops, but the packet is still sent
                // below, carrying whatever game mode values it already had.
                e.printStackTrace();
            }
        }

        // send packet
        for (final Player p : receivers) {
            final EntityPlayer ep = ((CraftPlayer) p).getHandle();

            getConnection(ep).a(packet);
        }
    }

    @Override
    public Inventory openAnvilGui(final AnvilGUI gui, final Player bukkitPlayer) {
        // A reference to the player's location is kept so the container access below reports a
        // fixed world and position.
        final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
        final Location location = bukkitPlayer.getLocation().clone();
        // The id is taken once and used both for the container and for the open-window packet, so
        // the client window and the server container share it.
        final int nextContainerCounter = player.nextContainerCounter();

        PlayerInventory playerInventory = null;
        try {
            // If the lookup fails the inventory stays null and is still passed to the container
            // constructor.
            playerInventory = (PlayerInventory) getInventoryMethod.invoke(player);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // a(EntityHuman) is overridden to return true and b(EntityHuman) does nothing; the rest of
        // the anvil behaviour is inherited.
        final ContainerAnvil container = new ContainerAnvil(nextContainerCounter, playerInventory) {

            @Override
            public boolean a(final EntityHuman entityhuman) {
                return true;
            }

            @Override
            public void b(final EntityHuman entityhuman) {

            }
        };

        try {
            // The access object returns an empty Optional from a(...), so any callback passed to
            // it is never run, while getWorld and getPosition report the location captured above.
            anvilAccessField.set(container, new ContainerAccess() {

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
                    // Example: a location at x 10.7, y 64.0, z -3.2 is passed as those three
                    // doubles to the BlockPosition constructor.
                    return new BlockPosition(location.getX(), location.getY(), location.getZ());
                }
            });
        } catch (final IllegalArgumentException | IllegalAccessException | SecurityException e) {
            e.printStackTrace();
        }

        final Inventory inventory = container.getBukkitView().getTopInventory();

        // set default message
        {
            // Slot 0 gets a paper item named with the GUI's default message so the anvil opens
            // with that text filled in.
            final ItemStack itemStack = new ItemStack(Material.PAPER);
            final ItemMeta itemMeta = itemStack.getItemMeta();

            itemMeta.setDisplayName(gui.getDefaultMessage());
            itemStack.setItemMeta(itemMeta);

            inventory.setItem(0, itemStack);
        }

        // open inventory
        final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(nextContainerCounter, anvilContainer, CraftChatMessage.fromStringOrNull(gui.getTitle()));

        // The open-window packet is sent first, then the container is stored in the player's bU
        // field, then the player's a(container) is called.
        getConnection(player).a(packet);
        player.bU = container;
        player.a(container);

        return inventory;
    }

    @Override
    public String getServerProperty(final String key) {
        try {
            // Passes null as the second argument of the property lookup. Any reflective failure is
            // printed and the method falls back to returning null.
            return (String) getPropertyMethod.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), key, null);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void teleportWithoutEvent(final org.bukkit.entity.Entity bukkitEntity, final Location location) {
        final WorldServer world = ((CraftWorld) location.getWorld()).getHandle();

        // Non-players and players take different routes: entities are moved through their own
        // handle, players through the connection or the player list.
        if (!(bukkitEntity instanceof CraftPlayer)) {
            final net.minecraft.world.entity.Entity entity = ((CraftEntity) bukkitEntity).getHandle();

            if (!location.getWorld().equals(bukkitEntity.getWorld())) {
                try {
                    try {
                        // A cross-world move first tries teleportTo with a BlockPosition; if that
                        // throws, the same name is looked up reflectively with a Position
                        // parameter. Errors from both attempts end up in the outer catch.
                        entity.teleportTo(world, new BlockPosition(location.getX(), location.getY(), location.getZ()));
                    } catch (final Exception ex) {
                        net.minecraft.world.entity.Entity.class
                            .getMethod("teleportTo", WorldServer.class, Position.class)
                            .invoke(entity, world, new Position(location.getX(), location.getY(), location.getZ()));
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Within the same world the coordinates, yaw and pitch go to a(...), then yaw is
                // passed again to l.
                entity.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
                entity.l(location.getYaw());
            }
        }

        else {
            final EntityPlayer player = ((CraftPlayer) bukkitEntity).getHandle();

            if (bukkitEntity.getWorld().equals(location.getWorld())) {
                // A player staying in the same world is moved through the connection's teleport;
                // changing worlds goes through the player list's respawn with the target world and
                // location.
                getConnection(player).teleport(location);
            } else {
                ((CraftServer) Bukkit.getServer()).getHandle().respawn(player, world, true, location, true);
            }
        }
    }

    @Override
    public void sendPacket(final Player player, final Object packet) {
        // The packet argument must really be a server Packet, otherwise the cast throws
        // ClassCastException.
        getConnection(((CraftPlayer) player).getHandle()).a((Packet<?>) packet);
    }

    @Override
    public CompoundNbtValue getEntityNbt(final Entity bukkitEntity) {
        final net.minecraft.world.entity.Entity entity = ((CraftEntity) bukkitEntity).getHandle();
        // f fills the fresh compound and returns it, and the result is converted as a whole; the
        // cast assumes that result is a compound tag.
        final NBTTagCompound tag = entity.f(new NBTTagCompound());

        return (CompoundNbtValue) fromNbt(tag);
    }

    /**
     * Dispatches on the tag's numeric kind from a(). Each known kind is cast to its concrete tag
     * class and wrapped in the matching NbtValue, and unknown kinds give null. There is no boolean
     * case, so a boolean written by toNbt reads back as ByteNbtValue.
     */
    private NbtValue<?> fromNbt(final NBTBase tag) {
        switch (tag.a()) {
            case 1:
                return new ByteNbtValue(((NBTTagByte) tag).h());
            case 2:
                return new ShortNbtValue(((NBTTagShort) tag).g());
            case 3:
                return new IntNbtValue(((NBTTagInt) tag).f());
            case 4:
                return new LongNbtValue(((NBTTagLong) tag).e());
            case 5:
                return new FloatNbtValue(((NBTTagFloat) tag).j());
            case 6:
                return new DoubleNbtValue(((NBTTagDouble) tag).i());
            case 7:
                return new ByteArrayNbtValue(((NBTTagByteArray) tag).d());
            case 8:
                return new StringNbtValue(tag.e_());
            // Recurses into each element; elements whose kind is not handled are dropped, so the
            // result can be shorter than the source list.
            case 9: {
                final NBTTagList list = (NBTTagList) tag;
                final NbtList tagList = new NbtList(new ArrayList<>(list.size()));

                for (int i = 0; i < list.size(); i++) {
                    final NbtValue<?> entry = fromNbt(list.get(i));

                    if (entry == null)
                        continue;

                    ((List<NbtValue<?>>) tagList.getValue()).add(entry);
                }

                return tagList;
            }
            // Each key becomes an EnchantTag holding the converted child, in the order d() yields
            // the keys; children that convert to null are left out.
            case 10: {
                final NBTTagCompound compound = (NBTTagCompound) tag;
                final CompoundNbtValue subTag = new CompoundNbtValue(new ArrayDeque<>(compound.e()));

                for (final String key : compound.d()) {
                    final NbtValue<?> entry = fromNbt(compound.c(key));

                    if (entry != null)
                        ((Collection<EnchantTag>) subTag.getValue()).add(new EnchantTag(key, entry));
                }

                return subTag;
            }
            case 11:
                return new IntArrayNbtValue(((NBTTagIntArray) tag).f());
            case 12:
                return new LongArrayNbtValue(((NBTTagLongArray) tag).f());
            default:
                return null;
        }
    }

    @Override
    public NBTBase toNbt(final NbtValue<?> value) {
        switch (value.getKind()) {
            case BYTE:
                return NBTTagByte.a(((ByteNbtValue) value).getValue());
            case SHORT:
                return NBTTagShort.a(((ShortNbtValue) value).getValue());
            case INTEGER:
                return NBTTagInt.a(((IntNbtValue) value).getValue());
            case LONG:
                return NBTTagLong.a(((LongNbtValue) value).getValue());
            case FLOAT:
                return NBTTagFloat.a(((FloatNbtValue) value).getValue());
            case DOUBLE:
                return NBTTagDouble.a(((DoubleNbtValue) value).getValue());
            case ARRAY_BYTE:
                return new NBTTagByteArray(((ByteArrayNbtValue) value).getValue());
            case STRING:
                return NBTTagString.a(((StringNbtValue) value).getValue());
            case BOOLEAN:
                return NBTTagByte.a(((NbtBoolean) value).getValue() ? (byte) 1 : (byte) 0);
            case COLLECTION: {
                final NbtList tagList = (NbtList) value;
                final NBTTagList list = new NBTTagList();

                // Entries whose conversion returns null are dropped rather than added as null, so
                // the list keeps only convertible values.
                for (final NbtValue<?> entry : tagList.getValue()) {
                    final NBTBase entryValue = toNbt(entry);

                    if (entryValue != null)
                        list.add(entryValue);
                }

                return list;
            }
            case COLLECTION_FLAGS: {
                final CompoundNbtValue subTag = (CompoundNbtValue) value;
                final NBTTagCompound compound = new NBTTagCompound();

                // Each EnchantTag supplies the compound key, and its value is converted
                // recursively; null conversions are left out.
                for (final EnchantTag e : subTag.getValue()) {
                    final NBTBase entryValue = toNbt((NbtValue<?>) e.getNbtValue());

                    if (entryValue != null)
                        compound.a(e.getKey(), entryValue);
                }

                return compound;
            }
            case ARRAY_INTEGER:
                return new NBTTagIntArray(((IntArrayNbtValue) value).getValue());
            case ARRAY_LONG:
                return new NBTTagLongArray(((LongArrayNbtValue) value).getValue());
            default:
                return null;
        }
    }

    @Override
    @Nullable
    public CompoundNbtValue getBlockNbt(final Location location) {
        final CompoundNbtValue tags = new CompoundNbtValue();
        final World world = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        // type
        tags.add(new EnchantTag("type", new StringNbtValue(getBlockKey(world.a_(pos).b()).a())));

        // holograms
        {
            // Only positions that have a tile entity get a "hologram" entry.
            final TileEntity entity = world.c_(pos);

            if (entity != null) {
                final NBTTagCompound entityTag = entity.m();

                // The tile entity data is only copied when e() on its tag reports at least 5.
                if (entityTag.e() >= 5) {
                    final CompoundNbtValue entityNbt = (CompoundNbtValue) fromNbt(entityTag);

                    // remove id, x, y & z
                    entityNbt.remove("id");
                    // Position keys are removed so the data is not tied to this spot;
                    // applyBlockNbt writes the target coordinates back in before applying.
                    entityNbt.remove("x");
                    entityNbt.remove("y");
                    entityNbt.remove("z");

                    tags.getValue().add(new EnchantTag("hologram", entityNbt));
                }
            }
        }

        // block state
        {
            final CompoundNbtValue stateTags = new CompoundNbtValue();

            // Each property is stored under its name from f(), with the value's name text from the
            // property, so the state can be parsed back by name.
            for (final Map.Entry<IBlockState<?>, Comparable<?>> stateEntry : world.a_(pos).w().entrySet())
                stateTags.add(new EnchantTag(stateEntry.getKey().f(), new StringNbtValue(getStateValueName((IBlockState) stateEntry.getKey(), (Comparable<?>) stateEntry.getValue()))));

            if (stateTags.getValue().size() >= 1)
                tags.add(new EnchantTag("state", stateTags));
        }

        return (tags.getValue().size() >= 1) ? tags : null;
    }

    /**
     * Binds the property's value type T so the unchecked cast of the raw value can be passed to
     * a(T).
     */
    private static <T extends Comparable<T>> String getStateValueName(final IBlockState<T> state, final Comparable<?> value) {
        return state.a((T) value);
    }

    @Override
    public void applyBlockNbt(final Location location, final Object tags2) {
        final NBTTagCompound tags = (NBTTagCompound) tags2;
        final NBTTagCompound hologram = (NBTTagCompound) tags.c("hologram");
        final NBTTagCompound state = (NBTTagCompound) tags.c("state");
        final NBTTagString requestedType = (NBTTagString) tags.c("type");
        final World world = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        // type
        if (requestedType != null) {
            // Starts from the state returned by m() for the named block, then layers each stored
            // property on top of it.
            final IBlockData targetState = getBlock(requestedType.e_()).m();
            IBlockData currentState = targetState;

            // apply state
            if (state != null) {
                final BlockStateList<?, ?> blockStateContainer = currentState.b().k();

                for (final String stateKey : state.d()) {
                    final NBTBase nbtBase = state.c(stateKey);

                    // Only string tags (kind 8) are considered, matching what getBlockNbt writes;
                    // other kinds are skipped.
                    if (nbtBase.a() != 8)
                        continue;

                    // Property names the block does not have are skipped, and values the property
                    // cannot parse give an empty Optional and are skipped too.
                    final IBlockState<?> stateObj = blockStateContainer.a(stateKey);

                    if (stateObj == null)
                        continue;

                    final Optional<?> stateValueOpt = stateObj.b(nbtBase.e_());

                    if (stateValueOpt.isPresent())
                        currentState = withBlockProperty(currentState, stateObj, stateValueOpt.get());
                }
            }

            // override current blockData
            final IBlockData dummy = world.d(location.getBlockX() >> 4, location.getBlockZ() >> 4).a_(pos);

            // The second call, with the old and new state and the flag 3, only runs when the first
            // write returns true.
            if (world.a(pos, currentState, 1042))
                world.a(pos, dummy, currentState, 3);
        }

        // holograms
        if (hologram != null) {
            final TileEntity entity = world.c_(pos);

            if (entity != null) {
                // Writes the target coordinates into the caller's compound itself, then hands it
                // to the tile entity; nothing is applied if the position has no tile entity.
                hologram.a("x", location.getBlockX());
                hologram.a("y", location.getBlockY());
                hologram.a("z", location.getBlockZ());

                entity.a(hologram);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>, V extends T> IBlockData withBlockProperty(final IBlockData blockData, final Object stateObj, final Object value) {
        return blockData.a((IBlockState<T>) stateObj, (V) value);
    }

    private static ChunkProviderServer getChunkProvider(final org.bukkit.World w) {
        return getChunkProviderOf(((CraftWorld) w).getHandle());
    }

    private static ChunkProviderServer getChunkProviderOf(final WorldServer world) {
        return world.k();
    }

    /**
     * The entity is built from the type's name, the NBT is passed to g before world.e is called
     * with the entity, and the Bukkit wrapper of that new entity is returned.
     */
    @Override
    public Entity spawnEntity(final org.bukkit.World bukkitWorld, final EntityType type, final Object nbtTag2) {
        final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
        final EntityTypes<?> entityType = getEntityType(type.getName());
        final net.minecraft.world.entity.Entity entity = entityType.a(world);
        final NBTTagCompound nbtTag = (NBTTagCompound) nbtTag2;

        // apply nbt data
        {
            entity.g(nbtTag);
        }

        world.e(entity);

        return entity.getBukkitEntity();
    }

    @Override
    public void disableSitGoal(final Entity bukkitEntity) {
        final EntityTameableAnimal entity = (EntityTameableAnimal) ((CraftEntity) bukkitEntity).getHandle();
        final PathfinderGoalSit newGoalSit = new PathfinderGoalSit(entity) {

            @Override
            public boolean a() {
                return false;
            }
        };

        try {
            final PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) goalSelectorField.get(entity);
            final Set<Object> goalSet = (Set<Object>) goalSetField.get(goalSelector);
            // Removal goes through the iterator and the new wrappers are collected first and added
            // only after the loop, so the set is never changed directly while it is being
            // iterated.
            final Iterator<?> it = goalSet.iterator();
            final List<Object> nonSitGoalSet = new ArrayList<>(2);

            while (it.hasNext()) {
                final PathfinderGoalWrapped goal = (PathfinderGoalWrapped) it.next();

                if (goal.k() instanceof PathfinderGoalSit) {
                    it.remove();
                    // All replaced goals share the single newGoalSit instance created above.
                    nonSitGoalSet.add(new PathfinderGoalWrapped(goal.i(), newGoalSit));
                }
            }

            goalSet.addAll(nonSitGoalSet);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public SkinData2 getSkinTextures(final Player bukkitPlayer) {
        final GameProfile profile = ((CraftPlayer) bukkitPlayer).getProfile();

        if (profile.getProperties().isEmpty())
            return null;

        final Collection<Property> collection = profile.getProperties().get("textures");

        if (collection.isEmpty())
            return null;

        final Property property = collection.iterator().next();

        return new SkinData2(property.getValue().getBytes(), property.getSignature().getBytes());
    }

    @Nullable
    @Override
    public List<Player> getPlayersSeeingChunk(final org.bukkit.World bukkitWorld, final int chunkX, final int chunkZ) {
        // A failure anywhere is printed and null is returned, so null means the lookup failed
        // while an empty list means no players were found.
        try {
            final PlayerChunkMap playerChunkMap = getChunkProvider(bukkitWorld).a;
            final ArrayList<Player> list = new ArrayList<>();

            // The chunk map's a(...) is called with the chunk pair and false; null players in its
            // result are skipped and the rest are converted to Bukkit players.
            playerChunkMap.a(new ChunkCoordIntPair(chunkX, chunkZ), false).forEach((playerCow) -> {
                if (playerCow == null)
                    return;

                list.add(playerCow.getBukkitEntity());
            });

            return list;
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public CompoundNbtValue getItemNbt(final ItemStack bukkitItem) {
        // Works on a copy of the item; a null copy gives null, otherwise b writes into the fresh
        // compound and the result is converted.
        final net.minecraft.world.item.ItemStack item = CraftItemStack.asNMSCopy(bukkitItem);
        final NBTTagCompound tags = new NBTTagCompound();

        return (item != null) ? (CompoundNbtValue) fromNbt(item.b(tags)) : null;
    }

    @Override
    public ItemStack fromItemNbt(final CompoundNbtValue value) {
        // The value is converted back with toNbt and read with ItemStack.a, so it should have the
        // shape produced by getItemNbt.
        return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a((NBTTagCompound) toNbt(value)));
    }

    @Override
    public CompoundNbtValue getPlayerAbilities(final Player bukkitPlayer) {
        final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
        final NBTTagCompound tags = new NBTTagCompound();

        try {
            ((PlayerAbilities) getAbilitiesMethod.invoke(player)).a(tags);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return ((CompoundNbtValue) fromNbt(tags)).get("abilities").as(CompoundNbtValue.class);
    }

    @Override
    public void setPlayerAbilities(final Player bukkitPlayer, final CompoundNbtValue abilitiesTag) {
        final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
        final NBTTagCompound abilities = new NBTTagCompound();

        // convert abilities
        abilities.a("abilities", toNbt(abilitiesTag));

        // load abilities
        try {
            ((PlayerAbilities) getAbilitiesMethod.invoke(player)).b(abilities);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // refresh abilities
        player.w();
    }

    @Override
    public String getLastDamageMessage(final Player player) {
        try {
            // Any reflective failure is printed and the method returns null.
            return ((CombatTracker) getCombatTrackerMethod.invoke(((CraftPlayer) player).getHandle())).b().getString();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void refreshPlayerTracking(final Player bukkitPlayer) {
        final WorldServer world = ((CraftPlayer) bukkitPlayer).getHandle().x();
        final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
        final Vec3D pos = player.cZ();
        final double newX = pos.a();
        final double newY = pos.b();
        final double newZ = pos.c();

        // change player position
        player.o(newX + 1000, newY, newZ + 1000);
        getChunkProviderOf(world).a.a(player);
        player.o(newX, newY, newZ);
        getChunkProviderOf(world).a.a(player);
    }

    @Override
    public Material fromLegacyMaterial(final Material legacyType, final byte legacyData) {
        // The material is mapped to its legacy form, combined with the data byte, and mapped back
        // to a current material.
        final CraftMagicNumbers numbers = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;

        return numbers.fromLegacy(new MaterialData(numbers.toLegacy(legacyType), legacyData));
    }

    @Override
    public String getBlockDataString(final BlockData blockData) {
        final CraftBlockData data = (CraftBlockData) blockData;
        // Only the block's registry key is returned, so property values of the block data are not
        // part of the string.
        final MinecraftKey key = getBlockKey(data.getState().b());

        return key.toString();
    }

    /**
     * The argument must already be a server EntityHuman, not a Bukkit player, or the cast throws.
     * The value 127 has all seven low bits set.
     */
    @Override
    public void setAllFlags(final Object bukkitPlayer) {
        ((EntityHuman) bukkitPlayer).ai().b(playerFlagsWatcher, (byte) 127);
    }

    @Override
    public Object[] createEquipmentPackets(final int entityId, final Map<HologramEquipment.Slot, ItemStack> equipment) {
        final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = new ArrayList<>(equipment.size());

        for (final Map.Entry<HologramEquipment.Slot, ItemStack> entry : equipment.entrySet())
            list.add(new Pair<>(EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(entry.getValue())));

        return new Object[] { new PacketPlayOutEntityEquipment(entityId, list) };
    }

    @Override
    public void setNbtTag(final ItemMeta meta, final String key, final NbtValue<?> nbt) {
        final Map<String, NBTBase> map;

        try {
            map = this.getNbtMap(meta);
            NBTTagCompound compound = (NBTTagCompound) map.computeIfAbsent(getCustomTagsKey(), k -> new NBTTagCompound());

            compound.a(key, this.toNbt(nbt));
        } catch (final Exception ex) {
            ex.printStackTrace();

            return;
        }
    }

    @Override
    public NbtValue<?> getNbtTag(final ItemMeta meta, final String key) {
        final Map<String, NBTBase> map;
        final NBTTagCompound compound;

        try {
            map = this.getNbtMap(meta);
            compound = (NBTTagCompound) map.get(getCustomTagsKey());

            if (compound == null) {
                return null;
            }

            final NBTBase nbtBase = compound.c(key);

            if (nbtBase == null) {
                return null;
            }

            return this.fromNbt(nbtBase);
        } catch (final Exception ex) {
            ex.printStackTrace();

            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, NBTBase> getNbtMap(final ItemMeta meta) throws Exception {
        // Reads the meta's unhandled tag map through a field handle from NmsReflection; the
        // returned map is modified in place by setNbtTag.
        return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
    }

    @Override
    public void attackEntity(final Entity victim, final Entity attacker, final int payload) {
        final EntityLiving victimEntity = (EntityLiving) ((CraftEntity) victim).getHandle();
        // Calls the victim's a(...) with the attacker's handle and the int payload.
        victimEntity.a(((CraftEntity) attacker).getHandle(), payload);
    }

    @Override
    public boolean isSectionEmpty(final org.bukkit.World world, final int x, final int y, final int z) {
        final WorldServer handle = ((CraftWorld) world).getHandle();
        // The second lookup uses z shifted left by 4, so z 3 becomes 48. The section counts as
        // empty when it is null or its c() is true.
        final ChunkSection chunkSection = handle.d(x, y).b(handle.e(z << 4));

        return chunkSection == null || chunkSection.c();
    }

    @Override
    public NbtValue<?> parseNbt(final String nbt) {
        try {
            // A null parse result gives an empty compound; a syntax error is rethrown as
            // InvalidParameterException carrying the parser's message.
            NBTTagCompound output = MojangsonParser.a(nbt);

            if (output == null)
                return new CompoundNbtValue();

            return this.fromNbt(output);
        } catch (final CommandSyntaxException ex) {
            throw new InvalidParameterException(ex.getMessage());
        }
    }

    @Override
    public ItemStack setItemNbt(final ItemStack bukkitItem, final String nbt) {
        try {
            final net.minecraft.world.item.ItemStack item = CraftItemStack.asNMSCopy(bukkitItem);
            final NBTTagCompound nbtCompound = MojangsonParser.a(nbt);

            if (nbtCompound == null)
                return bukkitItem;

            if (item.u() != null) {
                final NBTTagCompound tag = item.u();
                tag.a(nbtCompound);
            } else {
                item.c(nbtCompound);
            }

            return CraftItemStack.asCraftMirror(item);
        } catch (final CommandSyntaxException ex) {
            throw new InvalidParameterException(ex.getMessage());
        }
    }

    @Override
    public String getItemNbtString(final ItemStack bukkitItem) {
        final net.minecraft.world.item.ItemStack item = CraftItemStack.asNMSCopy(bukkitItem);
        // Null is returned when the copy is null or has no tag compound from u().
        final NBTTagCompound tag = (item != null && item.u() != null) ? item.u() : null;

        return (tag != null) ? tag.toString() : null;
    }

    @Override
    public String nbtToString(CompoundNbtValue nbt) {
        final NBTBase nmsNbt = this.toNbt(nbt);

        return (nmsNbt != null) ? nmsNbt.toString() : null;
    }

    @Override
    public void setFireballVelocity(final Entity bukkitEntity, final Vector vector, final double power) {
        final EntityFireball entity = (EntityFireball) ((CraftEntity) bukkitEntity).getHandle();
        final double d1 = vector.getX() * 10;
        final double d2 = vector.getY() * 10;
        final double d3 = vector.getZ() * 10;
        final double distance = Math.sqrt(d1 * d1 + d2 * d2 + d3 * d3);

        entity.b = (d1 / distance * power * 0.1D);
        entity.c = (d2 / distance * power * 0.1D);
        entity.d = (d3 / distance * power * 0.1D);
    }

    @Override
    public void runServerCommand(final String command) {
        // Passes the command text to the server's d(...).
        MinecraftServer.getServer().d(command);
    }

    private static PlayerConnection getConnection(final EntityPlayer player) {
        return player.b;
    }

    @Nullable
    private static DamageSource getDamageSource(final String key) {
        try {
            for (final Field field : DamageSource.class.getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    final DamageSource source = (DamageSource) field.get(null);

                    if (source.w().equals(key))
                        return source;
                }
            }

            return null;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks the name up in registry V as a MinecraftKey; getBlockKey does the reverse lookup in
     * the same registry.
     */
    private static Block getBlock(final String name) {
        return (Block) IRegistry.V.a(new MinecraftKey(name));
    }

    private static MinecraftKey getBlockKey(final Block block) {
        return IRegistry.V.b(block);
    }

    private static EntityTypes<?> getEntityType(final String key) {
        return (EntityTypes<?>) IRegistry.X.a(new MinecraftKey(key));
    }

    /**
     * Can return null for an unknown key; the constructor check turns a null anvilContainer into a
     * SecurityException.
     */
    @Nullable
    private static Containers<?> getContainer(final String key) {
        return (Containers<?>) IRegistry.ah.a(new MinecraftKey(key));
    }

    @Override
    public float getAttackDamage(final Player bukkitPlayer) {
        final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
        final float f = player.v(0.5f);
        float baseDamage = (float) player.b(GenericAttributes.f);
        float finalDamage = 0f;
        boolean moving = false;
        boolean sprintAttack = false;

        // If any reflective call fails, the bonus stays 0 and both flags stay false, so the result
        // falls back to the base damage alone.
        try {
            finalDamage = EnchantmentManager.a((net.minecraft.world.item.ItemStack) getMainHandItemMethod.invoke(player), EnumMonsterType.a);
            moving = (boolean) isKnockbackFlagMethod.invoke(player);
            sprintAttack = (boolean) isCriticalFlagMethod.invoke(player);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        baseDamage *= 0.2f + f * f * 0.8f;
        finalDamage *= f;

        // With neither part positive the method returns 0 without checking for a critical.
        if (baseDamage > 0f || finalDamage > 0f) {
            final boolean full = (f > 0.9f);
            boolean critical = false;

            // A critical needs f above 0.9 plus all the listed conditions, including both
            // reflected flags being false and bO() being false.
            critical = (full && player.K > 0f && !player.aw() && !player.b_() && !moving && !player.a(MobEffects.o) && !sprintAttack);
            critical = critical && !player.bO();

            if (critical)
                baseDamage *= 1.5f;

            baseDamage += finalDamage;

            return baseDamage;
        }

        return 0f;
    }

    @Nullable
    @Override
    public Entity getEntityById(final org.bukkit.World world, final int entityId) {
        // Returns null when the world's a(entityId) finds no entity.
        final net.minecraft.world.entity.Entity entity = ((CraftWorld) world).getHandle().a(entityId);

        return (entity != null) ? entity.getBukkitEntity() : null;
    }

    @Override
    public boolean isInViewDistance(final Player bukkitPlayer, final org.bukkit.World bukkitWorld, final EntityType type, final double entityX, final double entityY,
                                    final double entityZ) {
        try {
            // Floor before shifting keeps negatives in the right chunk: x -0.5 floors to -1 and -1
            // >> 4 is -1, while x 17.9 gives chunk 1.
            final int entityChunkX = (int) Math.floor(entityX) >> 4;
            final int entityChunkZ = (int) Math.floor(entityZ) >> 4;
            final WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
            final PlayerChunkMap playerChunkMap = getChunkProviderOf(world).a;
            final EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
            final EntityTypes<?> entityType = EntityTypes.a(type.getName()).get();
            Vec3D offset;
            int maxDistance;

            // calculate real distance
            {
                try {
                    // The player's position is read through the three reflected getters; a failure
                    // here is printed and returns false at once.
                    offset = new Vec3D((double) getPosXMethod.invoke(player), (double) getPosYMethod.invoke(player), (double) getPosZMethod.invoke(player))
                        .d(new Vec3D(entityX, entityY, entityZ));
                } catch (final Exception e) {
                    e.printStackTrace();

                    return false;
                }
            }

            // check real distance
            maxDistance = Math.min(entityType.n() * 16, (world.spigotConfig.viewDistance - 1) * 16);

            if ((offset.c < -maxDistance || offset.c > maxDistance || offset.e < -maxDistance || offset.e > maxDistance)) {
                return false;
            }

            // check intersect
            {
                final ChunkCoordIntPair entityChunkPos = new ChunkCoordIntPair(entityChunkX, entityChunkZ);
                final PlayerChunk entityChunk = (PlayerChunk) getVisibleChunkMethod.invoke(
                    playerChunkMap,
                    entityChunkPos.a()
                );

                return (entityChunk != null && entityChunk.d() != null);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public double getItemDamage(final ItemStack bukkitItem) {
        // Without attack modifiers for slot a the base stays 1; otherwise it is computed from the
        // modifiers and passed through attribute f's a(...). The enchantment bonus against monster
        // type a is then added.
        final net.minecraft.world.item.ItemStack item = CraftItemStack.asNMSCopy(bukkitItem);
        double a = 1;
        final Collection<AttributeModifier> collection = item.a(EnumItemSlot.a).get(GenericAttributes.f);

        if (!collection.isEmpty()) {
            // The modifiers are applied in three passes, one per operation, always in the order a,
            // b, c, starting from 1.0. Example: an a-modifier of 3 gives b = 4. A b-modifier of
            // 0.5 then gives c = 4 + 4 * 0.5 = 6. A c-modifier of 0.1 multiplies by 1 + 0.1 =
            // 1.1, giving 6.6.
            double b = 1.0d;

            for (final AttributeModifier modifier : collection) {
                if (modifier.c() == AttributeModifier.Operation.a) {
                    b += modifier.d();
                }
            }

            double c = b;

            for (final AttributeModifier modifier : collection) {
                if (modifier.c() == AttributeModifier.Operation.b) {
                    c += b * modifier.d();
                }
            }

            for (final AttributeModifier modifier : collection) {
                if (modifier.c() == AttributeModifier.Operation.c) {
                    c *= 1.0D + modifier.d();
                }
            }

            a = GenericAttributes.f.a(c);
        }

        return a + EnchantmentManager.a(item, EnumMonsterType.a);
    }

    @Override
    public void registerCommand(final String label, final Command command) {
        // really ugly
        final CraftServer server = (CraftServer) Bukkit.getServer();
        final SimpleCommandMap commandMap = server.getCommandMap();

        @SuppressWarnings("unchecked")
        final Map<String, Command> map = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);

        map.put(label, command);
    }

    @Override
    public void setRainStrength(final Player bukkitPlayer, final boolean raining) {
        // Sends game state l with 1 for rain and 0 for none, to this player only.
        sendPacket(bukkitPlayer, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, raining ? 1f : 0f));
    }

    @Override
    public HelpMap wrapHelpMap(final HelpMap map, final Runnable task) {
        final SimpleHelpMap original = (SimpleHelpMap) map;
        final SimpleHelpMap wrapped = new SimpleHelpMap((CraftServer) Bukkit.getServer()) {

            @Override
            public synchronized void initializeGeneralTopics() {
                // The general topics are initialised before the task. Errors from the task are
                // printed so they do not escape initialisation.
                super.initializeGeneralTopics();

                try {
                    task.run();
                } catch (final Throwable t) {
                    t.printStackTrace();
                }
            }
        };

        return wrapped;
    }

    @Override
    public void setHelpMap(final HelpMap map) {
        try {
            // Replaces CraftServer's private helpMap field by reflection; failures are printed and
            // the old map stays in place.
            ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap").set(Bukkit.getServer(), map);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createEntity(final EntityType type, final org.bukkit.World bukkitWorld) {
        // Unlike spawnEntity, no NBT is applied and world.e is not called; the raw server entity
        // is returned as an Object.
        return getEntityType(type.getName()).a(((CraftWorld) bukkitWorld).getHandle());
    }

    @Nullable
    @Override
    public String getHurtSound(final Entity bukkitEntity) {
        // The hurt sound is read with DamageSource.n as the argument and turned into its registry
        // S key string; a missing sound or a failure gives null.
        final EntityLiving entity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();
        SoundEffect sound;

        try {
            sound = (SoundEffect) getHurtSoundMethod.invoke(entity, DamageSource.n);

            return (sound != null) ? IRegistry.S.b(sound).toString() : null;
        } catch (final Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    @Nullable
    @Override
    public String getAmbientSound(final Entity bukkitEntity) {
        // Same lookup as getHurtSound, but through the method x_ with no argument.
        final EntityLiving entity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();
        SoundEffect sound;

        try {
            sound = (SoundEffect) getAmbientSoundMethod.invoke(entity);

            return (sound != null) ? IRegistry.S.b(sound).toString() : null;
        } catch (final Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public void playCustomSound(final Location loc, final String sound, final float volume, final float pitch, final long seed) {
        // Sound category a is used; the packet goes out with a radius of 16 for a volume up to 1,
        // and 16 times the volume above that, so a volume of 2 reaches 32.
        final PacketPlayOutCustomSoundEffect packet = new PacketPlayOutCustomSoundEffect(new MinecraftKey(sound), SoundCategory.a,
                new Vec3D(loc.getX(), loc.getY(), loc.getZ()), volume, pitch, seed);
        final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();

        nmsWorld.n().ac().a(null, loc.getX(), loc.getY(), loc.getZ(), volume > 1.0F ? 16.0F * volume : 16.0D, nmsWorld.ab(), packet);
    }

    @Override
    public void playCustomSoundFor(final Player player, final Location loc, final String sound, final float volume, final float pitch, final long seed) {
        this.sendPacket(player,
            new PacketPlayOutCustomSoundEffect(new MinecraftKey(sound), SoundCategory.a, new Vec3D(loc.getX(), loc.getY(), loc.getZ()), volume, pitch, seed));
    }

    @Override
    public void playSound(final Location loc, final Sound bukkitSound, final float volume, final float pitch, final long seed) {
        final PacketPlayOutNamedSoundEffect packet = new PacketPlayOutNamedSoundEffect(CraftSound.getSoundEffect(bukkitSound), SoundCategory.a, loc.getX(), loc.getY(), loc.getZ(), volume, pitch, seed);
        final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();

        nmsWorld.n().ac().a(null, loc.getX(), loc.getY(), loc.getZ(), volume > 1.0F ? 16.0F * volume : 16.0D, nmsWorld.ab(), packet);
    }

    @Override
    public void playSoundFor(final Player player, final Location loc, final Sound bukkitSound, final float volume, final float pitch, final long seed) {
        this.sendPacket(player,
            new PacketPlayOutNamedSoundEffect(CraftSound.getSoundEffect(bukkitSound), SoundCategory.a, loc.getX(), loc.getY(), loc.getZ(), volume, pitch, seed));
    }
}
