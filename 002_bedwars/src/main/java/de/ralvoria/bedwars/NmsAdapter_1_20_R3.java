/*
 * Implements the plugin's version-specific operations against the server internals and CraftBukkit
 * classes of the v1_20_R3 build, on top of NmsAdapter8. Hidden members are looked up once by
 * reflection into final fields, and the constructor refuses to finish if any lookup came back
 * null, so later methods use them without null checks. Bukkit arguments are cast to their Craft
 * types and unwrapped to server handles, and results are wrapped back into Bukkit objects. Packets
 * for a single player go out through getConnection. fromNbt and toNbt translate between server NBT
 * tags and the plugin's NbtValue tree, and the item, entity, hologram and player-ability methods
 * route their data through that pair.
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
import net.minecraft.network.chat.numbers.BlankFormat;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutGameStateChange;
import net.minecraft.network.protocol.game.PacketPlayOutNamedSoundEffect;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateTime;
import net.minecraft.network.syncher.DataWatcher;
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
import net.minecraft.world.entity.ai.goal.PathfinderGoal;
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
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.CraftSound;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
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

/**
 * Every override casts its Bukkit arguments to Craft types such as CraftPlayer, CraftEntity or
 * CraftWorld. Objects from any other implementation therefore fail with a ClassCastException
 * before any work is done.
 */
public class NmsAdapter_1_20_R3 extends NmsAdapter8 {

    /**
     * Read from a static field (the target is null) and keyed by integer id. sendGameState looks
     * reasons up here and silently does nothing for an id that has no entry.
     */
    private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateReasons = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
    /**
     * A static data-watcher key read from EntityHuman. enableAllSkinLayers writes its byte value
     * under this key.
     */
    private final DataWatcherObject<Byte> skinPartsWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bM", null);
    /**
     * Takes a long. isLocationLoaded passes it the value from ChunkCoordIntPair.a() and treats a
     * null result as an unloaded chunk.
     */
    private final Method chunkHolderGetter = ReflectionUtil.getAccessibleMethod(PlayerChunkMap.class, "b", long.class);
    /**
     * getServerProperty invokes this with the requested key as the first String and null as the
     * second.
     */
    private final Method getPropertyMethod = ReflectionUtil.getAccessibleMethod(PropertyManager.class, "a", String.class, String.class);
    /**
     * Holds the entries list of a player-info packet. sendPlayerGameMode reads it and then
     * replaces it with rebuilt entries.
     */
    private final Field playerInfoEntries = ReflectionUtil.getAccessibleField(ClientboundPlayerInfoUpdatePacket.class, "b");
    /**
     * openAnvilGui overwrites this field on its anonymous anvil container with a ContainerAccess
     * bound to the player's location.
     */
    private final Field anvilContainerAccess = ReflectionUtil.getAccessibleField(ContainerAnvilAbstract.class, "o");

    /**
     * super(version) returns before the field initializers above run, and those initializers run
     * before the loop below. The loop therefore sees their final values.
     */
    public NmsAdapter_1_20_R3(int version) throws Exception {
        super(version);

        // Fail on startup if any of the fields above is null
        for (final Field field : getClass().getDeclaredFields()) {
            // Only private instance fields declared on the runtime class are checked, and static
            // fields are skipped. The exception names the field and its type, so a failed lookup
            // shows up at load time instead of as a NullPointerException later.
            if (Modifier.isPrivate(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()) && field.get(this) == null)
                throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
        }
    }

    /**
     * The same fresh compound passes through three calls in a fixed order: nmsEntity.d, then tag.a
     * with name and 1 for true or 0 for false, then nmsEntity.g.
     */
    public void setNbtFlag(Entity entity, String name, boolean state) {
        final net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        final NBTTagCompound tag = new NBTTagCompound();

        nmsEntity.d(tag);
        tag.a(name, state ? 1 : 0);
        nmsEntity.g(tag);
    }

    /**
     * Both casts run before the null check, so the entity must be an EntityInsentient whose N()
     * result is a Navigation even when location is null. A null location calls n() on the
     * controller. Otherwise a(...) is called with the coordinates and 1.
     */
    @Override
    public void moveMobTo(Entity entity, Location location) {
        final EntityInsentient handle = (EntityInsentient) ((CraftEntity) entity).getHandle();
        final Navigation controller = (Navigation) handle.N();

        if(location == null)
            controller.n();
        else
            handle.N().a(location.getX(), location.getY(), location.getZ(), 1);
    }

    @Override
    public void sendWorldTimePacket(Player player, long ticks) {
        // The player's own getPlayerTime() is the first value and ticks is the second.
        final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), ticks, false);
        getConnection(((CraftPlayer) player).getHandle()).b(packet);
    }

    /**
     * An id missing from gameStateReasons returns without sending anything, and the caller gets no
     * error.
     */
    @Override
    public void sendGameState(Player player, int reason, float value) {
        final PacketPlayOutGameStateChange.a nmsReason = gameStateReasons.get(reason);
        if(nmsReason == null)
            return;

        final PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(nmsReason, value);
        getConnection(((CraftPlayer) player).getHandle()).b(packet);
    }

    /**
     * Delegates to the two-argument overload for targets first. If there are players, it then
     * builds a throwaway team on a new Scoreboard, named by NmsAdapter7.getTeamColorKey(color).
     * The bungee colour is converted to a Bukkit ChatColor so that its char can be passed to
     * EnumChatFormat.a. One packet object is built once and sent to every target.
     */
    @Override
    public void sendTeamColor(Collection<Player> players, Collection<Player> targets, ChatColor color) {
        sendTeamColor(targets, color);

        // This check comes after the overload call, so targets are still updated when the players
        // collection is empty.
        if(players.isEmpty())
            return;

        // send team color
        final ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), NmsAdapter7.getTeamColorKey(color));
        team.a(EnumChatFormat.a(Helper.get().getBukkitChatColorFromBungee(color).getChar()));

        for(Player player:players) {
            // Members are added by their display name with colour codes stripped, not by account
            // name.
            final String name = ChatColor.stripColor(Helper.get().getPlayerDisplayName(player));
            team.g().add(name);
        }

        final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

        for(Player player:targets)
            getConnection(((CraftPlayer) player).getHandle()).b(packet);
    }

    /**
     * Follows the same shape as sendTeamColor. resetTeam(targets) runs before the empty check,
     * then one team keyed by NmsAdapter7.getPlayerKey() collects the stripped display names and is
     * given the EnumNameTagVisibility constant b. One packet is built and sent to each target.
     */
    @Override
    public void sendHiddenNameTags(Collection<Player> players, Collection<Player> targets) {
        resetTeam(targets);

        if(players.isEmpty())
            return;

        final ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), NmsAdapter7.getPlayerKey());
        team.a(ScoreboardTeamBase.EnumNameTagVisibility.b);

        for(Player player:players) {
            final String name = ChatColor.stripColor(Helper.get().getPlayerDisplayName(player));
            team.g().add(name);
        }

        final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

        for(Player player:targets)
            getConnection(((CraftPlayer) player).getHandle()).b(packet);
    }

    /**
     * Builds the packet from raw bytes instead of from a team object. The team name is written
     * with a(teamname), followed by k(1), and the packet is constructed from that serializer. The
     * finally block releases the direct buffer after every target has been sent the packet, or
     * after an exception.
     */
    @Override
    public void sendTeamName(Collection<Player> targets, String teamname) {
        final ByteBuf bytebuf = Unpooled.directBuffer();

        try {
            final PacketDataSerializer pdc = new PacketDataSerializer(bytebuf);
            pdc.a(teamname);
            pdc.k(1);
            final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam(pdc);

            for(Player player:targets)
                getConnection(((CraftPlayer) player).getHandle()).b(packet);
        } finally {
            bytebuf.release();
        }
    }

    /**
     * Routes through sendGameState with reason id 3 and the mode number as the float value.
     * Nothing is sent unless id 3 is present in gameStateReasons.
     */
    @Override
    public void setGameMode(Player player, int gamemode) {
        sendGameState(player, 3, gamemode);
    }

    /**
     * Builds a player-info update packet for player and rebuilds each entry. Every value is kept
     * except the gamemode slot, which becomes EnumGamemode.a(gamemode). Only the packet is
     * changed; nothing is set on the player entity itself. If the reflection fails, the trace is
     * printed and the packet is still sent with its unmodified entries.
     */
    @Override
    public void sendPlayerGameMode(Player player, List<Player> targets, int gamemode) {
        final EntityPlayer entity = ((CraftPlayer) player).getHandle();
        final ClientboundPlayerInfoUpdatePacket fakeTablistPacket = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.c, entity);

        try {
            final List<ClientboundPlayerInfoUpdatePacket.b> entries = (List<ClientboundPlayerInfoUpdatePacket.b>) playerInfoEntries.get(fakeTablistPacket);

            if(!entries.isEmpty()) {
                final List<ClientboundPlayerInfoUpdatePacket.b> newEntries = new ArrayList<>(entries.size());

                // The list field is set on every pass with the list built so far. After the last
                // pass it holds all rebuilt entries, in their original order.
                for(ClientboundPlayerInfoUpdatePacket.b nmsEntry:entries) {
                    newEntries.add(new ClientboundPlayerInfoUpdatePacket.b(nmsEntry.a(), nmsEntry.b(), nmsEntry.c(), nmsEntry.d(), EnumGamemode.a(gamemode), nmsEntry.f(), nmsEntry.g()));
                    playerInfoEntries.set(fakeTablistPacket, newEntries);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for(Player otherPlayer:targets)
            getConnection(((CraftPlayer) otherPlayer).getHandle()).b(fakeTablistPacket);
    }

    /**
     * Opens an anvil window that is not tied to a real block. The anonymous container's
     * a(EntityHuman) always returns true, and its b(EntityHuman) is empty. Slot 0 of the top
     * inventory receives a paper named with gui.getDefaultMessage(). The single id from
     * nextContainerCounter is used both for the container and for the open packet.
     */
    @Override
    public Inventory openAnvilGui(AnvilGUI gui, Player player) {
        final EntityPlayer entity = ((CraftPlayer) player).getHandle();
        // The location is cloned at opening, so the access below keeps reporting this position
        // even after the player moves.
        final Location playerLocation = player.getLocation().clone();

        final int id = entity.nextContainerCounter();
        final PlayerInventory sourceInventory = entity.fS();
        final ContainerAnvil container = new ContainerAnvil(id, sourceInventory) {

            @Override
            public boolean a(EntityHuman human) {
                return true;
            }

            @Override
            public void b(EntityHuman human) {
                // closing does nothing
            }
        };

        // set new access
        try {
            // The replacement access returns Optional.empty() from a(...), and reports the
            // player's world and block position. If the reflective set fails, the trace is printed
            // and the container keeps its original access.
            anvilContainerAccess.set(container, new ContainerAccess() {

                @Override
                public <T> Optional<T> a(BiFunction<World, BlockPosition, T> function) {
                    return Optional.empty();
                }

                @Override
                public World getWorld() {
                    return ((CraftWorld) playerLocation.getWorld()).getHandle();
                }

                @Override
                public BlockPosition getPosition() {
                    return new BlockPosition(playerLocation.getBlockX(), playerLocation.getBlockY(), playerLocation.getBlockZ());
                }
            });
        } catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
            e.printStackTrace();
        }

        // change name
        container.setTitle(IChatBaseComponent.i());

        // get top inventory
        final Inventory inv = container.getBukkitView().getTopInventory();

        // set item
        final ItemStack paper = new ItemStack(Material.PAPER);
        // getItemMeta returns a copy, so the meta is edited and then written back with setItemMeta
        // before the item is placed.
        final ItemMeta paperMeta = paper.getItemMeta();

        paperMeta.setDisplayName(gui.getDefaultMessage());
        paper.setItemMeta(paperMeta);
        inv.setItem(0, paper);

        // send open packet && add player to new inventory
        final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(
                id,
                Containers.i, // anvil
                CraftChatMessage.fromStringOrNull(gui.getTitle())
        );
        // The open packet is sent before the container is installed on the player handle. Its
        // title is gui.getTitle() passed through CraftChatMessage.fromStringOrNull.
        getConnection(entity).b(packet);

        // Both lines install the same container on the handle. The returned Inventory is the
        // Bukkit view of that container's top slots, where the paper was placed.
        entity.bS = container;
        entity.a(container);

        return inv;
    }

    /**
     * Invokes the hidden method on the dedicated server's property holder with the key and null.
     * Any failure prints a trace and yields null, including a server that is not a
     * DedicatedServer.
     */
    @Override
    public String getServerProperty(String key) {
        try {
            return (String) this.getPropertyMethod.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), key, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * For a non-player in another world, teleportTo gets only the target world and coordinates, so
     * yaw and pitch are not passed. For a non-player in the same world, a(x, y, z, yaw, pitch) is
     * called and then n(yaw). A player in the same world goes through the connection's
     * teleport(Location). A player in another world goes through the player list's respawn with
     * the target location and RespawnReason.PLUGIN.
     */
    @Override
    public void teleportWithoutEvent(Entity entity, Location loc) {
        final WorldServer nmsTargetWorld = ((CraftWorld) loc.getWorld()).getHandle();

        if(!(entity instanceof CraftPlayer)) {
            final net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();

            if(!loc.getWorld().equals(entity.getWorld()))
                nmsEntity.teleportTo(nmsTargetWorld, new Vec3D(loc.getX(), loc.getY(), loc.getZ()));
            else{
                nmsEntity.a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
                nmsEntity.n(loc.getYaw());
            }
        } else {
            final EntityPlayer player = ((CraftPlayer) entity).getHandle();

            if(entity.getWorld().equals(loc.getWorld()))
                getConnection(player).teleport(loc);
            else{
                ((org.bukkit.craftbukkit.v1_20_R3.CraftServer) Bukkit.getServer()).getHandle().respawn(
                        player,
                        nmsTargetWorld,
                        true,
                        loc,
                        true,
                        PlayerRespawnEvent.RespawnReason.PLUGIN
                );
            }
        }
    }

    /**
     * packet must be a server Packet; any other object fails the cast.
     */
    @Override
    public void sendPacket(Player player, Object packet) {
        getConnection(((CraftPlayer) player).getHandle()).b((Packet<?>) packet);
    }

    /**
     * The entity handle's f fills a new compound, and fromNbt converts the result. The cast
     * assumes the returned tag has type 10, the compound branch of fromNbt.
     */
    @Override
    public CompoundNbtValue saveEntityNbt(Entity entity) {
        return (CompoundNbtValue) fromNbt(((CraftEntity) entity).getHandle().f(new NBTTagCompound()));
    }

    /**
     * Maps a server tag to an NbtValue by the numeric id from b(), as the casts in each case show.
     * Any id outside 1 to 12 returns null. Lists and compounds recurse and drop children that
     * convert to null, so a list with an unsupported element comes back shorter, and later indexes
     * shift down.
     */
    private NbtValue<?> fromNbt(NBTBase tag) {

        switch(tag.b()) {
            case 1:
                return new ByteNbtValue(((NBTTagByte) tag).i());

            case 2:
                return new ShortNbtValue(((NBTTagShort) tag).h());

            case 3:
                return new IntNbtValue(((NBTTagInt) tag).g());

            case 4:
                return new LongNbtValue(((NBTTagLong) tag).f());

            case 5:
                return new FloatNbtValue(((NBTTagFloat) tag).k());

            case 6:
                return new DoubleNbtValue(((NBTTagDouble) tag).j());

            case 7:
                return new ByteArrayNbtValue(((NBTTagByteArray) tag).e());

            case 8:
                return new StringNbtValue(tag.t_());

            case 9:
                final NBTTagList list = (NBTTagList) tag;
                // The raw ArrayList is pre-sized to list.size(). Elements are appended in their
                // index order.
                final NbtList nbtList = new NbtList(new ArrayList(list.size()));

                for(int i = 0; i < list.size(); i++) {
                    final NBTBase value = list.k(i);
                    final NbtValue<?> nbtValue = fromNbt(value);

                    if(nbtValue != null)
                        ((List) nbtList.getValue()).add(nbtValue);
                }

                return nbtList;

            case 10:
                final NBTTagCompound compound = (NBTTagCompound) tag;
                // Each compound entry becomes an EnchantTag key/value pair, added in the iteration
                // order of the key set from e().
                final CompoundNbtValue compoundNbtValue = new CompoundNbtValue(new ArrayDeque(compound.f()));

                for(String key:compound.e()) {
                    final NBTBase value = compound.c(key);
                    final NbtValue<?> nbtValue = fromNbt(value);

                    if(nbtValue != null) {
                        final EnchantTag entry = new EnchantTag(key, nbtValue);
                        ((Collection) compoundNbtValue.getValue()).add(entry);
                    }
                }

                return compoundNbtValue;

            case 11:
                return new IntArrayNbtValue(((NBTTagIntArray) tag).g());

            case 12:
                return new LongArrayNbtValue(((NBTTagLongArray) tag).g());
        }

        return null;
    }

    /**
     * Inverse of fromNbt, switching on getType(). Numeric cases unbox their value, so a null value
     * throws a NullPointerException. BOOLEAN has no reverse branch: true is written as byte 1 and
     * reads back through fromNbt as ByteNbtValue(1), not as an NbtBoolean. Children that convert
     * to null are skipped in both containers, and unlisted types return null.
     */
    @Override
    public NBTBase toNbt(NbtValue<?> tag) {

        switch(tag.getType()) {
            case BYTE:
                final Byte b = ((ByteNbtValue) tag).getValue();
                return NBTTagByte.a(b);

            case SHORT:
                final Short s = ((ShortNbtValue) tag).getValue();
                return NBTTagShort.a(s);

            case INTEGER:
                final Integer i = ((IntNbtValue) tag).getValue();
                return NBTTagInt.a(i);

            case LONG:
                final Long l = ((LongNbtValue) tag).getValue();
                return NBTTagLong.a(l);

            case FLOAT:
                final Float f = ((FloatNbtValue) tag).getValue();
                return NBTTagFloat.a(f);

            case DOUBLE:
                final Double d = ((DoubleNbtValue) tag).getValue();
                return NBTTagDouble.a(d);

            case ARRAY_BYTE:
                final byte[] array = ((ByteArrayNbtValue) tag).getValue();
                return new NBTTagByteArray(array);

            case STRING:
                final String string = ((StringNbtValue) tag).getValue();
                return NBTTagString.a(string);

            case BOOLEAN:
                final Boolean bool = ((NbtBoolean) tag).getValue();
                return NBTTagByte.a(bool ? (byte) 1 : 0);

            case COLLECTION:
                final NbtList nbtList = (NbtList) tag;
                final NBTTagList list = new NBTTagList();

                for(NbtValue<?> nbtValue:(List<NbtValue<?>>) (List) nbtList.getValue()) {
                    final NBTBase nbtBase = toNbt(nbtValue);
                    if(nbtBase != null)
                        list.add(nbtBase);
                }

                return list;


            case COLLECTION_FLAGS:
                final CompoundNbtValue compound = (CompoundNbtValue) tag;
                final NBTTagCompound nmsCompound = new NBTTagCompound();

                for(EnchantTag entry:(Collection<EnchantTag>) (Collection) compound.getValue()) {
                    final NBTBase nbtBase = toNbt((NbtValue<?>) entry.getTag());
                    if(nbtBase != null)
                        nmsCompound.a(entry.getKey(), nbtBase);
                }

                return nmsCompound;

            case ARRAY_INTEGER:
                return new NBTTagIntArray(((IntArrayNbtValue) tag).getValue());

            case ARRAY_LONG:
                return new NBTTagLongArray(((LongArrayNbtValue) tag).getValue());
        }

        return null;
    }

    /**
     * Captures the block at loc as a compound. "type" holds the block's registry key. "hologram"
     * holds the block entity's saved data with id, x, y and z removed. "state" maps each
     * block-state property name to its value text, and is added only when there is at least one
     * property. applyHologramData reads these three keys back from a server compound.
     */
    @Override
    @Nullable
    public CompoundNbtValue getHologramData(Location loc) {
        final CompoundNbtValue root = new CompoundNbtValue();
        final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
        final BlockPosition nmsLoc = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

        // model type
        root.add(new EnchantTag(
                "type",
                new StringNbtValue(getBlockKey(nmsWorld.a_(nmsLoc).b()).a())
        ));

        // modelData
        final TileEntity blockEntity = nmsWorld.c_(nmsLoc);

        if(blockEntity != null) {
            final NBTTagCompound nmsVal = blockEntity.o();

            // Data is converted only when nmsVal.f() is at least 5. Position and id are stripped
            // so the data can be replayed at any location, because applyHologramData writes fresh
            // x, y and z.
            if(nmsVal.f() >= 5) {
                final CompoundNbtValue modelData = (CompoundNbtValue) fromNbt(nmsVal);
                modelData.remove("id");
                modelData.remove("x");
                modelData.remove("y");
                modelData.remove("z");

                ((Collection) root.getValue()).add(new EnchantTag(
                        "hologram",
                        modelData
                ));
            }
        }

        // blockdata
        final CompoundNbtValue blockData = new CompoundNbtValue();

        // Each value goes through getStateValueString, which binds the property's type parameter
        // so that state.a can accept the raw value.
        for(Map.Entry<IBlockState<?>, Comparable<?>> entry:nmsWorld.a_(nmsLoc).C().entrySet()) {
            final IBlockState<?> state = entry.getKey();

            blockData.add(new EnchantTag(state.f(), new StringNbtValue(getStateValueString(state, entry.getValue()))));
        }

        if(blockData.getValue().size() >= 1)
            root.add(new EnchantTag("state", blockData));

        return root.getValue().size() >= 1 ? root : null;
    }

    /**
     * Unchecked cast: the value must come from the same property's map entry, as it does in
     * getHologramData.
     */
    private static <T extends Comparable<T>> String getStateValueString(IBlockState<T> state, Comparable<?> comparable) {
        return state.a((T) comparable);
    }

    /**
     * data must be a server NBTTagCompound, not a CompoundNbtValue. The "type" key selects a block
     * and its o() data. Each "state" entry is applied in turn, but only when its tag id is 8 (the
     * string case in fromNbt), the block knows the property name, and property.b can parse the
     * value. Entries failing any of these are skipped.
     */
    @Override
    public void applyHologramData(Location loc, Object data) {
        final NBTTagCompound equipment = (NBTTagCompound) data;
        final NBTTagCompound modelData = (NBTTagCompound) equipment.c("hologram");
        final NBTTagCompound blockData = (NBTTagCompound) equipment.c("state");
        final NBTTagString type = (NBTTagString) equipment.c("type");
        final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
        final BlockPosition nmsLoc = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

        // set type
        if(type != null) {
            IBlockData blockData2 = getBlockByKey(type.t_()).o();

            // state
            if(blockData != null) {
                final BlockStateList<Block, IBlockData> stateManager = (BlockStateList<Block, IBlockData>) blockData2.b().n();

                for(String key:blockData.e()) {
                    final NBTBase nbt = blockData.c(key);

                    if(nbt.b() != 8)
                        continue;

                    final IBlockState property = stateManager.a(key);

                    if(property == null)
                        continue;

                    final Optional result = property.b(nbt.t_());

                    if(!result.isPresent())
                        continue;

                    blockData2 = withBlockState(blockData2, property, result.get());
                }
            }

            // The current block data at loc is read from the chunk at (blockX >> 4, blockZ >> 4)
            // before the set call changes it. It is then passed, together with the new data, to
            // the second call, which runs only when the first returns true.
            final IBlockData before = nmsWorld.d(loc.getBlockX() >> 4, loc.getBlockZ() >> 4).a_(nmsLoc);

            if(nmsWorld.a(nmsLoc, blockData2, 1042))
                nmsWorld.a(nmsLoc, before, blockData2, 3);
        }

        // modelData
        if(modelData != null) {
            // The lookup happens after the type was set, so the data goes to whatever block entity
            // exists now. With no block entity, the hologram data is ignored.
            final TileEntity blockEntity = nmsWorld.c_(nmsLoc);

            if(blockEntity != null) {
                modelData.a("x", loc.getBlockX());
                modelData.a("y", loc.getBlockY());
                modelData.a("z", loc.getBlockZ());
                blockEntity.a(modelData);
            }
        }
    }

    /**
     * A generic bridge that lets the raw IBlockState and Object values from the NBT loop reach a.
     * The value must be one that the same property parsed.
     */
    private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(IBlockData blockData, Object state, Object val) {
        return blockData.a((IBlockState<T>) state, (V) val);
    }

    /**
     * Creates the entity from the registry entry named by type.getName(), hands the nbt compound
     * to g, then passes it to nmsWorld.e before returning its Bukkit wrapper. nbt must be a server
     * NBTTagCompound.
     */
    @Override
    public Entity spawnEntity(org.bukkit.World world, org.bukkit.entity.EntityType type, Object nbt) {
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();

        final net.minecraft.world.entity.Entity nmsEntity = getEntityTypeByKey(type.getName()).a(nmsWorld);
        nmsEntity.g((NBTTagCompound) nbt);
        nmsWorld.e(nmsEntity);

        return nmsEntity.getBukkitEntity();
    }

    /**
     * Replaces every PathfinderGoalSit in the handle's wrapped goal set with one shared subclass
     * whose a() returns false. Each replacement wrapper keeps the old wrapper's i() value. Removal
     * happens through the iterator and the additions happen after the loop, which avoids a
     * ConcurrentModificationException from changing the set mid-iteration.
     */
    @Override
    public void disableSitGoal(Entity entity) {
        final EntityTameableAnimal handle = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();

        final PathfinderGoalSit sitGoal = new PathfinderGoalSit(handle) {

            @Override
            public boolean a() {
                return false;
            }
        };

        try {
            final Set<PathfinderGoalWrapped> goals = handle.bO.b();

            final Iterator<PathfinderGoalWrapped> goalsIterator = goals.iterator();
            final List<PathfinderGoalWrapped> goalsToReplace = new ArrayList<>(2);

            while (goalsIterator.hasNext()) {
                final PathfinderGoalWrapped wrapper = goalsIterator.next();
                final PathfinderGoal goal = wrapper.k();

                if (!(goal instanceof PathfinderGoalSit))
                    continue;

                goalsIterator.remove();

                final PathfinderGoalWrapped newWrapper = new PathfinderGoalWrapped(wrapper.i(), sitGoal);

                goalsToReplace.add(newWrapper);
            }

            goals.addAll(goalsToReplace);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the profile has no properties at all, or no "textures" entry. Otherwise it
     * returns the first textures property's value and signature as bytes in the platform default
     * charset.
     */
    @Override
    public SkinData2 getSkinTexture(Player player) {
        final GameProfile profile = ((CraftPlayer) player).getProfile();

        if (profile.getProperties().isEmpty())
            return null;

        final Collection<Property> propertyCollection = profile.getProperties().get("textures");

        if (propertyCollection.isEmpty())
            return null;

        final Property property = propertyCollection.iterator().next();
        return new SkinData2(property.value().getBytes(), property.signature().getBytes());
    }

    /**
     * x and z form a ChunkCoordIntPair, so they are chunk coordinates, not block coordinates. Null
     * players are skipped. An exception yields null, which callers can tell apart from an empty
     * list.
     */
    @Override
    public @Nullable List<Player> getNearbyPlayers(org.bukkit.World world, int x, int z) {
        try {
            final PlayerChunkMap chunkMap = ((CraftWorld) world).getHandle().l().a;
            final ArrayList<Player> list = new ArrayList<>();

            chunkMap.a(new ChunkCoordIntPair(x, z), false)
                    .forEach(player -> {
                        if(player == null)
                            return;

                        list.add(player.getBukkitEntity());
                    });

            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * b writes the copied stack into a fresh compound, which is then converted. A null copy gives
     * null instead of an empty compound.
     */
    @Override
    public CompoundNbtValue getItemNbt(ItemStack item) {
        final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
        final NBTTagCompound nmsVal = new NBTTagCompound();
        return nmsStack != null ? (CompoundNbtValue) fromNbt(nmsStack.b(nmsVal)) : null;
    }

    /**
     * The inverse of getItemNbt: tag must convert to an NBTTagCompound, which ItemStack.a turns
     * into a server stack that is then copied to a Bukkit stack.
     */
    @Override
    public ItemStack itemFromNbt(CompoundNbtValue tag) {
        return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a((NBTTagCompound) toNbt(tag)));
    }

    /**
     * The object from fT() writes into a wrapper compound, and only that compound's "abilities"
     * child is returned. setPlayerAbilities wraps data under the same key before handing it to b,
     * then calls y() on the player.
     */
    @Override
    public CompoundNbtValue getPlayerAbilities(Player p) {
        final EntityPlayer entity = ((CraftPlayer) p).getHandle();
        final NBTTagCompound nmsVal = new NBTTagCompound();
        entity.fT().a(nmsVal);
        return ((CompoundNbtValue) fromNbt(nmsVal)).get("abilities").cast(CompoundNbtValue.class);
    }

    @Override
    public void setPlayerAbilities(Player p, CompoundNbtValue data) {
        final EntityPlayer entity = ((CraftPlayer) p).getHandle();
        final NBTTagCompound nmsVal = new NBTTagCompound();
        nmsVal.a("abilities", toNbt(data));
        entity.fT().b(nmsVal);
        entity.y();
    }

    @Override
    public String getPlayerNameString(Player player) {
        // getString flattens the component to plain text, so colours and formatting are dropped.
        return ((CraftPlayer) player).getHandle().eK().a().getString();
    }

    /**
     * Moves the handle 1000 blocks along both x and z, passes it to the chunk map's a, then
     * restores the exact coordinates and passes it again. Example: a player at (10, 64, -5) is
     * placed at (1010, 64, 995) for the first call and at (10, 64, -5) for the second. Rotation is
     * never touched.
     */
    @Override
    public void refreshPlayerView(Player player) {
        final WorldServer nmsWorld = ((CraftPlayer) player).getHandle().z();
        final EntityPlayer nmsPlayer = (EntityPlayer) ((CraftPlayer) player).getHandle();

        final Vec3D pos = nmsPlayer.dk();
        final double x = pos.a();
        final double y = pos.b();
        final double z = pos.c();

        nmsPlayer.o(x + 1000, y, z + 1000);
        nmsWorld.l().a.a(nmsPlayer);

        nmsPlayer.o(x, y, z);
        nmsWorld.l().a.a(nmsPlayer);
    }

    /**
     * type is mapped to its legacy material and paired with data in a MaterialData, and fromLegacy
     * maps that pair back to a current Material.
     */
    @Override
    public Material getMaterialWithData(Material type, byte data) {
        final CraftMagicNumbers magicNumbers = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;
        return magicNumbers.fromLegacy(new MaterialData(magicNumbers.toLegacy(type), data));
    }

    /**
     * Returns only the block's registry key in namespace:path form. The property values held in
     * blockData are not included.
     */
    @Override
    public String getBlockDataString(BlockData blockData) {
        return getBlockKey(((CraftBlockData) blockData).getState().b()).toString();
    }

    /**
     * entityObj must be a server EntityHuman. As a byte, 127 sets the seven low bits.
     */
    @Override
    public void enableAllSkinLayers(Object entityObj) {
        final EntityHuman human = (EntityHuman) entityObj;
        final DataWatcher data = human.an();

        data.b(this.skinPartsWatcher, (byte) 127);
    }

    /**
     * All slots go into one packet. Each slot goes through its getInternalIdV17 value and
     * EnumItemSlot.a, and each item is copied with asNMSCopy. The packet is returned as a
     * one-element array.
     */
    @Override
    public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> equipment) {
        final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> slots = new ArrayList<>(equipment.size());

        for(Map.Entry<HologramEquipment.Slot, ItemStack> entry:equipment.entrySet())
            slots.add(new Pair(EnumItemSlot.a(entry.getKey().getInternalIdV17()), CraftItemStack.asNMSCopy(entry.getValue())));

        final PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(entityId, slots);
        return new Object[] { packet };
    }

    /**
     * Stores the converted tag under name inside a compound kept in the meta's unhandled-tags map
     * under getNbtTagKey(). The compound is created on first use. getNbtData reads the same path.
     * Any error is printed and ignored, including a non-compound value already at that key, which
     * fails the cast.
     */
    @Override
    public void setNbtData(ItemMeta meta, String name, NbtValue<?> tag) {
        try {
            final Map<String, NBTBase> tags = getItemMetaTags(meta);
            final NBTTagCompound nmsParent = (NBTTagCompound) tags.computeIfAbsent(getNbtTagKey(), i -> new NBTTagCompound());

            nmsParent.a(name, toNbt(tag));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the parent compound is missing, when the named entry is missing, or when
     * the lookup threw.
     */
    @Override
    public NbtValue<?> getNbtData(ItemMeta meta, String name) {
        try {
            final Map<String, NBTBase> tags = getItemMetaTags(meta);
            final NBTTagCompound parent = (NBTTagCompound) tags.get(getNbtTagKey());
            if(parent == null)
                return null;

            final NBTBase tag = parent.c(name);
            if(tag == null)
                return null;

            return fromNbt(tag);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Both NBT accessors rely on NmsReflection.unhandledTagsField and let its exceptions reach
     * their catch blocks.
     */
    private Map<String, NBTBase> getItemMetaTags(ItemMeta meta) throws Exception {
        return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
    }

    @Override
    public void attackEntity(Entity damager, Entity victom, int damage) {
        // damager must be a living entity. The victom handle and damage are passed to its a.
        final EntityLiving nmsDamager = (EntityLiving) ((CraftEntity) damager).getHandle();
        final net.minecraft.world.entity.Entity nmsVictom = ((CraftEntity) victom).getHandle();

        nmsDamager.a(nmsVictom, damage);
    }

    /**
     * x and z go to d unchanged, while y is shifted left by 4 before e; for y = 3, e receives 48.
     * A null section counts as empty; otherwise c() decides.
     */
    @Override
    public boolean isSectionEmpty(org.bukkit.World world, int x, int z, int y) {
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        final ChunkSection section = nmsWorld.d(x, z).b(nmsWorld.e(y << 4));

        return section == null || section.c();
    }

    /**
     * A parse error becomes an InvalidParameterException carrying the parser's message. A null
     * parse result gives an empty CompoundNbtValue instead of null.
     */
    @Override
    public NbtValue<?> parseNbt(String nbt) {
        try {
            final NBTTagCompound tag = MojangsonParser.a(nbt);
            return tag != null ? fromNbt(tag) : new CompoundNbtValue();
        } catch(CommandSyntaxException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * The string is parsed before the copy is touched, so a syntax error leaves nothing changed.
     * If the copy already has data from v(), the parsed compound goes to that data's a; otherwise
     * c sets it. The result mirrors the copy, so the item argument itself is not modified.
     */
    @Override
    public ItemStack applyNbtToItem(ItemStack item, String nbt) {
        try {
            final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
            final NBTTagCompound tag = MojangsonParser.a(nbt);

            if(tag == null)
                return item;

            if(nmsStack.v() != null)
                nmsStack.v().a(tag);
            else
                nmsStack.c(tag);

            return CraftItemStack.asCraftMirror(nmsStack);
        } catch(CommandSyntaxException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * Returns null when the copy is null or has no v() data; otherwise returns that data's
     * toString text.
     */
    @Override
    public String getItemNbtString(ItemStack itemStack) {
        final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(itemStack);

        return nmsStack != null && nmsStack.v() != null ? nmsStack.v().toString() : null;
    }

    @Override
    public String nbtToString(CompoundNbtValue tag) {
        // A tag whose type has no toNbt branch gives null here.
        final NBTBase nmsVal = toNbt(tag);
        return nmsVal != null ? nmsVal.toString() : null;
    }

    /**
     * Multiplying by 10 and then dividing by the scaled length cancels the 10, so each axis
     * becomes unit component × velocity × 0.1. Example: dir (0, 0, 2) with velocity 5 gives z = 20
     * and length 20, so d = 1 × 5 × 0.1 = 0.5 while b and c are 0. A zero vector gives 0/0, which
     * makes all three NaN.
     */
    @Override
    public void setFireballVelocity(Entity entity, Vector dir, double velocity) {
        final EntityFireball nmsEntity = (EntityFireball) ((CraftEntity) entity).getHandle();

        final double x = dir.getX() * 10;
        final double y = dir.getY() * 10;
        final double z = dir.getZ() * 10;
        final double sqrt = Math.sqrt(x * x + y * y + z * z);

        // normalized direction scaled by the velocity
        nmsEntity.b = x / sqrt * velocity * 0.1;
        nmsEntity.c = y / sqrt * velocity * 0.1;
        nmsEntity.d = z / sqrt * velocity * 0.1;
    }

    /**
     * Every per-player send in this class goes through this accessor.
     */
    private static PlayerConnection getConnection(EntityPlayer nmsEntity) {
        return nmsEntity.c;
    }

    /**
     * key must be acceptable to the MinecraftKey constructor. getBlockKey below does the reverse
     * lookup in the same registry, BuiltInRegistries.e.
     */
    private static Block getBlockByKey(String key) {
        return BuiltInRegistries.e.a(new MinecraftKey(key));
    }

    private static MinecraftKey getBlockKey(Block block) {
        return BuiltInRegistries.e.b(block);
    }

    /**
     * Used by spawnEntity and createEntity with EntityType.getName() as the key.
     */
    private static EntityTypes<?> getEntityTypeByKey(String key) {
        return BuiltInRegistries.g.a(new MinecraftKey(key));
    }

    /**
     * The base attribute is scaled by 0.2 + f² × 0.8, and the enchantment bonus by f. Example: f =
     * 0.5, base 7 and bonus 0 give 7 × (0.2 + 0.25 × 0.8) = 7 × 0.4 = 2.8. When f > 0.9 and every
     * crit condition holds, only the base part is multiplied by 1.5, before the bonus is added. If
     * neither part is positive, the result is 0.
     */
    @Override
    public float getAttackDamage(Player p) {
        final EntityPlayer entity = ((CraftPlayer) p).getHandle();

        final float f = entity.B(0.5f); // get attack cooldown
        final float baseDamage = (float) entity.b(GenericAttributes.c);
        final float additionalDamage = EnchantmentManager.a(entity.eT(), EnumMonsterType.a);
        float scaledDmg = baseDamage * (0.2f + f * f * 0.8f);
        float scaledAdditionalDmg = additionalDamage * f;

        if (scaledDmg > 0 || scaledAdditionalDmg > 0) {
            boolean crit = f > 0.9f && entity.aa > 0 && !entity.aC() && !entity.e_() && !entity.aZ() && !entity.a(MobEffects.o) && !entity.bO();
            crit = crit && !entity.bY();

            if(crit)
                scaledDmg *= 1.5f;

            scaledDmg += scaledAdditionalDmg;
        } else
            return 0;

        return scaledDmg;
    }

    @Override
    public @Nullable Entity getEntityById(org.bukkit.World world, int id) {
        // An id with no entity in this world gives null.
        final net.minecraft.world.entity.Entity entity = ((CraftWorld) world).getHandle().a(id);

        return entity != null ? entity.getBukkitEntity() : null;
    }

    /**
     * Two checks apply. First, the offset vec.d(loc) from the player must lie within ±limit on its
     * c and e components. limit is the smaller of the type's o() × 16 and (view distance − 1) ×
     * 16; for example, o() = 8 and view distance 10 give min(128, 144) = 128. Second, the chunk
     * holder must exist and have a non-null d(). Any exception, including an unknown type name
     * failing get(), yields false.
     */
    @Override
    public boolean isLocationLoaded(Player player, org.bukkit.World world, org.bukkit.entity.EntityType type, double x, double y, double z) {
        try {
            // The cast applies before the shift, so the fraction is dropped first; x = 100.7
            // becomes 100, and 100 >> 4 = 6.
            final int xChunk = (int) x >> 4;
            final int zChunk = (int) z >> 4;

            final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
            final PlayerChunkMap chunkProviderServer = nmsWorld.l().a;
            final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
            final EntityTypes<?> nmsType = EntityTypes.a(type.getName()).get();
            final Vec3D vec = new Vec3D(nmsPlayer.dr(), nmsPlayer.dt(), nmsPlayer.dx());
            final Vec3D loc = new Vec3D(x, y, z);

            // is in distance?
            final Vec3D result = vec.d(loc);
            final int limit = Math.min(nmsType.o() * 16, (nmsWorld.spigotConfig.viewDistance - 1) * 16);
            final boolean inDistance = result.c >= -limit && result.c <= limit && result.e >= -limit && result.e <= limit;

            if(!inDistance)
                return false;

            final ChunkCoordIntPair coordIntPair = new ChunkCoordIntPair(xChunk, zChunk);
            final PlayerChunk playerChunk = (PlayerChunk) this.chunkHolderGetter.invoke(chunkProviderServer, coordIntPair.a());

            // get entity chunk (null means it isn't loaded)
            return playerChunk != null && playerChunk.d() != null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Starts at 1 when there are no attack-damage modifiers for EnumItemSlot.a. Otherwise the
     * three passes below replace that value. In both cases the enchantment value from
     * EnchantmentManager.a is added at the end.
     */
    @Override
    public double getItemDamage(ItemStack stack) {
        final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);

        double damage = 1; // this seems to be default

        final Collection<AttributeModifier> attributes = nmsStack.a(EnumItemSlot.a).get(GenericAttributes.c);
        if(!attributes.isEmpty()) {
            // The passes must stay in this order: Operation.a sums into rawDamage starting at 1,
            // Operation.b adds rawDamage·amount, and Operation.c multiplies by 1 +
            // amount. For example, +6 (a) and 0.5 (b) give raw 7, then 7 + 3.5 = 10.5.
            double rawDamage = 1d;

            for(AttributeModifier modifier:attributes) {
                if(modifier.b() == AttributeModifier.Operation.a)
                    rawDamage += modifier.c();
            }

            damage = rawDamage;

            for(AttributeModifier modifier:attributes) {
                if(modifier.b() == AttributeModifier.Operation.b)
                    damage += rawDamage * modifier.c();
            }

            for(AttributeModifier modifier:attributes) {
                if(modifier.b() == AttributeModifier.Operation.c)
                    damage *= 1 + modifier.c();
            }

            // Applied once, after all three passes, to the combined value.
            damage = GenericAttributes.c.a(damage);
        }

        return damage + EnchantmentManager.a(nmsStack, EnumMonsterType.a);
    }

    /**
     * Writes into the command map's knownCommands field by reflection. Map.put replaces any
     * existing command under name, and no prefixed or alias keys are added.
     */
    @Override
    public void registerCommand(String name, Command cmd) {
        final SimpleCommandMap commandMap = ((org.bukkit.craftbukkit.v1_20_R3.CraftServer) Bukkit.getServer()).getCommandMap();
        final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);

        knownCommands.put(name, cmd);
    }

    @Override
    public void setRainStrength(Player player, boolean state) {
        // Uses the constant PacketPlayOutGameStateChange.l directly rather than a gameStateReasons
        // lookup, with the value 1 or 0.
        sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, state ? 1.f : 0.f));
    }

    /**
     * initializeGeneralTopics builds the new map's own topics; after it, post runs and any
     * Throwable from post is logged instead of propagating.
     */
    @Override
    public HelpMap wrapHelpMap(HelpMap helpMap, Runnable post) {
        // helpMap must be a SimpleHelpMap, or this cast throws before the wrapper is built.
        final SimpleHelpMap superHelpMap = (SimpleHelpMap) helpMap;

        final SimpleHelpMap wrappedHelpMap = new SimpleHelpMap(((org.bukkit.craftbukkit.v1_20_R3.CraftServer) Bukkit.getServer())) {

            @Override
            public synchronized void initializeGeneralTopics() {
                super.initializeGeneralTopics();

                try {
                    post.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };

        return wrappedHelpMap;
    }

    @Override
    public void setHelpMap(HelpMap helpMap) {

        try {
            // Replaces CraftServer's helpMap field by reflection. If the set fails, the trace is
            // printed and the previous map stays in place.
            ReflectionUtil.getAccessibleField(org.bukkit.craftbukkit.v1_20_R3.CraftServer.class, "helpMap").set(Bukkit.getServer(), helpMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike spawnEntity, returns the raw server entity without the g or nmsWorld.e calls.
     */
    @Override
    public Object createEntity(org.bukkit.entity.EntityType type, org.bukkit.World world) {
        return getEntityTypeByKey(type.getName()).a(((CraftWorld) world).getHandle());
    }

    @Override
    public void hideObjectiveScore(Objective objectiveObj) {
        // Reads the wrapped server objective from the Bukkit object's "objective" field, then
        // hands BlankFormat.a to that objective's b.
        final ScoreboardObjective objective = (ScoreboardObjective) ReflectionUtil.getFieldValue(objectiveObj.getClass(), "objective", objectiveObj);
        objective.b(BlankFormat.a);
    }

    /**
     * A key that NamespacedKey.fromString cannot parse throws a RuntimeException before any packet
     * is built. The range argument is 16 for volumes up to 1 and 16 × volume above 1, so volume
     * 2.5 gives 40.
     */
    @Override
    public void playSoundByKey(Location loc, String soundName, float volume, float pitch, long seed) {
        final NamespacedKey key = NamespacedKey.fromString(soundName);

        if(key == null)
            throw new RuntimeException("Invalid sound key format: " + soundName);

        final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
        final Packet packet = createSoundPacket(loc, key, volume, pitch, seed);

        nmsWorld.o().ae().a(
                null,
                loc.getX(),
                loc.getY(),
                loc.getZ(),
                volume > 1.0F ? (16.0F * volume) : 16.0,
                nmsWorld.ae(),
                packet
        );
    }

    /**
     * Same broadcast as playSoundByKey, except the key comes from sound.getKey(), so there is no
     * parse step.
     */
    @Override
    public void playSound(Location loc, Sound sound, float volume, float pitch, long seed) {
        final WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
        final Packet packet = createSoundPacket(loc, sound.getKey(), volume, pitch, seed);

        nmsWorld.o().ae().a(
                null,
                loc.getX(),
                loc.getY(),
                loc.getZ(),
                volume > 1.0F ? (16.0F * volume) : 16.0,
                nmsWorld.ae(),
                packet
        );
    }

    /**
     * Keys in the minecraft namespace go through the Bukkit sound registry and CraftSound. Any
     * other namespace gets a direct holder for a SoundEffect built from the key, without a
     * registry lookup. Every packet uses SoundCategory.a, plus the given position, volume, pitch
     * and seed.
     */
    private Packet<?> createSoundPacket(Location loc, NamespacedKey soundName, float volume, float pitch, long seed) {
        final Holder<?> soundHolder;

        // vanilla sound or custom sound?
        if(soundName.getNamespace().equals("minecraft"))
            soundHolder = CraftSound.bukkitToMinecraftHolder(Registry.SOUNDS.get(soundName));
        else
            soundHolder = Holder.a(SoundEffect.a(new MinecraftKey(soundName.getNamespace(), soundName.getKey())));

        return new PacketPlayOutNamedSoundEffect(
                (Holder<SoundEffect>) soundHolder,
                SoundCategory.a,
                loc.getX(),
                loc.getY(),
                loc.getZ(),
                volume,
                pitch,
                seed
        );
    }
}
