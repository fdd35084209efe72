package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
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
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.EnumChatFormat;
import net.minecraft.commands.arguments.item.ArgumentParserItemStack;
import net.minecraft.commands.arguments.item.ArgumentPredicateItemStack;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.Holder;
import net.minecraft.core.IRegistryCustom;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.MojangsonParser;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.numbers.BlankFormat;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutGameStateChange;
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
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTameableAnimal;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSit;
import net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.EnchantmentManager;
import net.minecraft.world.level.EnumGamemode;
import net.minecraft.world.level.World;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.state.BlockStateList;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.block.state.properties.IBlockState;
import net.minecraft.world.level.chunk.ChunkSection;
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
import org.bukkit.craftbukkit.v1_21_R4.CraftRegistry;
import org.bukkit.craftbukkit.v1_21_R4.CraftServer;
import org.bukkit.craftbukkit.v1_21_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R4.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_21_R4.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_21_R4.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R4.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_21_R4.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R4.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.v1_21_R4.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_21_R4.util.CraftMagicNumbers;
import org.bukkit.craftbukkit.v1_21_R4.util.CraftNamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.scoreboard.Objective;

/**
 * Every override casts its Bukkit arguments to CraftBukkit classes such as CraftPlayer,
 * CraftEntity or CraftWorld, so passing objects from any other Bukkit implementation ends in a
 * ClassCastException.
 */
public class Nms121Adapter extends AttributeVersionAdapter2 {

    /**
     * One upgrader instance serves adaptObject, adaptEntityObject, createItemFromNbt, withItemData
     * and applyItemTag.
     */
    private final ItemDataUpgraderV2 nbtUtil = new ItemDataUpgraderV2();
    /**
     * Constructor of the team packet that takes a RegistryFriendlyByteBuf; sendTeamRemoval uses it
     * to build a packet straight from bytes it writes itself.
     */
    private final Constructor<?> teamPacketConstructor;
    /**
     * Read from the static field "a" of the nested type (null target), this map is keyed by the
     * integer type id that callers hand to sendGameStateChange.
     */
    private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateChangeMap = ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
    /**
     * Read from a static field of EntityHuman; enableSkinLayers writes its byte value through this
     * key.
     */
    private final DataWatcherObject<Byte> skinFlagsWatcher = ReflectionUtil.getFieldValue(EntityHuman.class, "bK", null);
    /**
     * Declared PropertyManager method taking two Strings; getServerProperty calls it with the key
     * and null.
     */
    private final Method getPropertyMethod = ReflectionUtil.findDeclaredMethod(PropertyManager.class, "a", String.class, String.class);
    /**
     * Field of the player info packet whose entry list setGameModeForPlayers swaps for modified
     * copies.
     */
    private final Field playerInfoEntriesField = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "c");
    /**
     * Assigned in the constructor; getModifierTargets reads the map stored in this field of an
     * attribute handle.
     */
    private final Field attributeMapField;

    /**
     * Java runs super(version), then every field initializer above, then this body, so the check
     * loop below sees the result of every reflective lookup.
     */
    public Nms121Adapter(int version) {
        super(version);

        try {
            this.teamPacketConstructor = ReflectionUtil.findConstructor(PacketPlayOutScoreboardTeam.class, RegistryFriendlyByteBuf.class);
            this.attributeMapField = ReflectionUtil.findField(AttributeModifiable.class, "g");

            // make sure every reflective lookup succeeded
            for (Field field : getClass().getDeclaredFields()) {
                // Static and non-private fields are not checked; nbtUtil is checked too, but its
                // initializer never yields null.
                if (!Modifier.isPrivate(field.getModifiers()) || Modifier.isStatic(field.getModifiers()))
                    continue;

                // A null value means a lookup found nothing; the SecurityException names the field
                // and its type and is caught just below and rethrown unchanged.
                if (field.get(this) == null)
                    throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
            }
        } catch (Throwable e) {
            // sneakyThrow rethrows the original throwable, checked or not, without wrapping it;
            // the leading throw tells the compiler the block cannot complete normally, which the
            // final fields assigned in the try need.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void navigateTo(Entity bukkitEntity, Location loc) {
        // Only entities whose handle is an EntityInsentient work here; others fail with a
        // ClassCastException.
        final EntityInsentient handle = (EntityInsentient) ((CraftEntity) bukkitEntity).getHandle();
        final Navigation nav = (Navigation) handle.N();

        // A null location takes the nav.m() branch; any other location is passed as x, y, z with
        // 1.0 as the last argument.
        if (loc == null)
            nav.m();
        else
            handle.N().a(loc.getX(), loc.getY(), loc.getZ(), 1.0D);
    }

    @Override
    public void sendWorldTimePacket(Player player, long time)  {
        // The player's own time from getPlayerTime goes first and the given time second, with
        // false as the flag.
        final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);

        NbtValueConverter.getConnection(((CraftPlayer) player).getHandle()).b(packet);
    }

    @Override
    public void sendGameStateChange(Player player, int type, float value) {
        // Type ids absent from the map yield null, and then nothing is sent and no error is
        // raised.
        PacketPlayOutGameStateChange.a stateType = gameStateChangeMap.get(type);

        if (stateType != null)
            NbtValueConverter.getConnection(((CraftPlayer) player).getHandle()).b(new PacketPlayOutGameStateChange(stateType, value));
    }

    @Override
    public void sendTeam(Collection<Player> players, ScoreboardTeam2 data)  {
        // The removal goes out first, so a team of the same name that a client already knows is
        // dropped before the create packet arrives.
        sendTeamRemoval(players, data.getName());

        // The team lives on a fresh Scoreboard that is never registered with the server; it only
        // exists to build the packet.
        final ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), data.getName());

        // copy data
        if (!data.getPrefix().isEmpty())
            team.b(CraftChatMessage.fromStringOrNull(data.getPrefix()));
        // An empty prefix or suffix is skipped, leaving the new team's own value in place rather
        // than setting an empty text.
        if (!data.getSuffix().isEmpty())
            team.c(CraftChatMessage.fromStringOrNull(data.getSuffix()));
        // A null color is skipped; otherwise the color's format char is looked up with
        // EnumChatFormat.a.
        if (data.getColor() != null)
            team.a(EnumChatFormat.a(data.getColor().getChar()));

        // Visibility and collision rule are mapped by ordinal, so the plugin enums must declare
        // their constants in the same order as the internal enums; the third plugin constant
        // becomes the third internal one, and an extra constant would throw
        // ArrayIndexOutOfBoundsException.
        team.a(ScoreboardTeamBase.EnumNameTagVisibility.values()[data.getNameTagVisibility().ordinal()]);
        team.a(ScoreboardTeamBase.EnumTeamPush.values()[data.getCollisionRule().ordinal()]);
        team.h().addAll(data.getEntries());

        // One packet is built with the flag true and the same instance is sent to every player.
        final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

        for (Player p : players)
            NbtValueConverter.getConnection(((CraftPlayer) p).getHandle()).b(packet);
    }

    @Override
    public void sendTeamRemoval(Collection<Player> players, String teamName)  {
        // The direct buffer lives outside the heap and must be released; the finally block does so
        // even when building or sending throws.
        final ByteBuf nettyBuf = Unpooled.directBuffer();

        try {
            // Wraps the Netty buffer with the registry access IRegistryCustom.b, as the reflected
            // constructor expects.
            final RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(nettyBuf, IRegistryCustom.b);

            // The team name and then the value 1 are written in this order, and this byte layout
            // is what the constructor reads back.
            buf.a(teamName);
            buf.l(1);

            try {
                // If the reflective constructor fails, the error is only printed and no player
                // receives anything.
                final PacketPlayOutScoreboardTeam packet = (PacketPlayOutScoreboardTeam) teamPacketConstructor.newInstance(buf);

                for (Player p : players)
                    NbtValueConverter.getConnection(((CraftPlayer) p).getHandle()).b(packet);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            nettyBuf.release();
        }
    }

    @Override
    public void setGameModeValue(Player player, int gameModeID)  {
        // Goes through sendGameStateChange with key 3, so nothing is sent if the map has no entry 3.
        sendGameStateChange(player, 3, gameModeID);
    }

    @Override
    public void setGameModeForPlayers(Player p, List<Player> viewers, int gameMode)  {
        final EntityPlayer player = ((CraftPlayer) p).getHandle();

        // build packet
        final ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.c, player);

        // replace all entries with copies that carry the given game mode
        try {
            // Unchecked cast of the reflected field value to the entry list type.
            List<ClientboundPlayerInfoUpdatePacket.b> entries = (List<ClientboundPlayerInfoUpdatePacket.b>) playerInfoEntriesField.get(packet);

            // With an empty list the packet is sent as built.
            if (!entries.isEmpty()) {
                List<ClientboundPlayerInfoUpdatePacket.b> newList = new ArrayList<>(entries.size());

                for (ClientboundPlayerInfoUpdatePacket.b entry : entries) {
                    // Each entry is rebuilt from its own accessors, except that the game mode slot
                    // takes EnumGamemode.a(gameMode).
                    newList.add(new ClientboundPlayerInfoUpdatePacket.b(
                            entry.a(),
                            entry.b(),
                            entry.c(),
                            entry.d(),
                            EnumGamemode.a(gameMode),
                            entry.f(),
                            entry.g(),
                            entry.h(),
                            entry.i()
                    ));

                    // The field is set to the same newList object on every pass, so once the loop
                    // ends it holds every copied entry.
                    playerInfoEntriesField.set(packet, newList);
                }
            }

        } catch (Exception e) {
            // On a reflection failure the stack trace is printed and the packet is still sent
            // below with its original entries.
            e.printStackTrace();
        }

        // send packet to all viewers
        for (Player viewer : viewers)
            NbtValueConverter.getConnection(((CraftPlayer) viewer).getHandle()).b(packet);
    }

    @Override
    public String getServerProperty(String key)  {
        // reads the value from the dedicated server's property manager
        try {
            // The server must be a DedicatedServer; the lookup passes the key with null as the
            // second argument and casts the result to String.
            return (String) getPropertyMethod.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), key, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when the invocation throws, so callers see null both for an error and for a
        // null property value.
        return null;
    }

    @Override
    public void teleportWithoutEvent(Entity entity, Location loc)  {
        // Non-player entities are moved on their handle directly; players go through their
        // connection or a respawn.
        if (!(entity instanceof CraftPlayer)) {
            final net.minecraft.world.entity.Entity handle = ((CraftEntity) entity).getHandle();

            // In the same world the handle gets a(...) with position, yaw and pitch, then r(yaw);
            // for another world only b(x, y, z) is called on the handle.
            if (loc.getWorld().equals(entity.getWorld())) {
                handle.a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
                handle.r(loc.getYaw());

            } else
                handle.b(loc.getX(), loc.getY(), loc.getZ());

        } else {
            final EntityPlayer handle = ((CraftPlayer) entity).getHandle();

            // A different world goes through the server's player list respawn with PLUGIN as
            // reason and loc as target, so no separate teleport call is made.
            if (entity.getWorld().equals(loc.getWorld())) {
                // Same world: the player's connection teleports to the Location.
                NbtValueConverter.getConnection(handle)
                        .teleport(loc);
            } else {
                ((CraftServer) Bukkit.getServer()).getHandle().respawn(
                    handle,
                    true,
                    net.minecraft.world.entity.Entity.RemovalReason.e,
                    PlayerRespawnEvent.RespawnReason.PLUGIN,
                    loc
                );
            }
        }
    }

    @Override
    public void sendPacket(Player player, Object packet)  {
        // The argument must be a Packet; anything else fails with a ClassCastException.
        NbtValueConverter.getConnection(((CraftPlayer) player).getHandle())
                .b((Packet<?>) packet);
    }

    @Override
    public CompoundTag2 getEntityNbt(Entity bukkitEntity)  {
        // The entity writes itself into a new compound through h(...), and the cast assumes
        // readValue turns a compound into a CompoundTag2.
        return (CompoundTag2) NbtValueConverter.readValue(
                ((CraftEntity) bukkitEntity).getHandle().h(new NBTTagCompound()));
    }

    /**
     * Public helper that toNbtValue also delegates to.
     */
    public NBTBase toNbtTag(Tag<?> value) {
        return NbtValueConverter.toNbt(value);
    }

    @Override
    public Object adaptObject(Object obj, int version) {
        // The argument must be an NBTTagCompound or the cast throws.
        return nbtUtil.updateHologramEntity((NBTTagCompound) obj, version);
    }

    @Override
    public Object adaptEntityObject(EntityType type, Object obj, int version) {
        return nbtUtil.updateEntityData(type, (NBTTagCompound) obj, version);
    }

    @Override
    @Nullable
    public CompoundTag2 getBlockNbt(Location l) {
        // The result holds "type" always, plus "hologram" and "state" when there is data for them.
        final CompoundTag2 islandData = new CompoundTag2();
        final World world = ((CraftWorld) l.getWorld()).getHandle();
        final BlockPosition pos = new BlockPosition(l.getBlockX(), l.getBlockY(), l.getBlockZ());
        final IBlockData blockData = world.a_(pos);

        // add type
        islandData.addEntry(new CompoundEntry("type", new ItemIdTag(
                NbtValueConverter.getBlockKey(blockData.b()).a()
        )));

        // get hologram data
        final TileEntity hologram = world.c_(pos);

        if (hologram != null) {
            // The tile entity saves itself with the registry access IRegistryCustom.b.
            final NBTTagCompound hologramNbt = hologram.b(IRegistryCustom.b);

            // Compounds whose i() value is below 5 are not stored, so such blocks get no
            // "hologram" key.
            if (hologramNbt.i() >= 5) {
                final CompoundTag2 hologramData = (CompoundTag2) NbtValueConverter.readValue(hologramNbt);

                // remove unused keys
                hologramData.removeEntry("id");
                // The id and coordinate keys are dropped; setBlockNbt writes only the coordinates
                // back for the target block.
                hologramData.removeEntry("x");
                hologramData.removeEntry("y");
                hologramData.removeEntry("z");

                // add
                islandData.getValue().add(new CompoundEntry("hologram", hologramData));
            }
        }

        // get state data
        final CompoundTag2 stateData = new CompoundTag2();

        // Each block state property becomes a string entry named by the property's f() and valued
        // by NbtValueConverter.propertyValueName.
        for (Map.Entry<IBlockState<?>, ? extends Comparable<?>> entry : blockData.G().entrySet()) {
            final IBlockState<?> rawProperty = entry.getKey();
            final Comparable<?> rawValue = entry.getValue();

            stateData.addEntry(new CompoundEntry(rawProperty.f(), new ItemIdTag((NbtValueConverter.propertyValueName(rawProperty, rawValue)))));
        }

        // A block with no properties gets no "state" key at all.
        if (!stateData.getValue().isEmpty())
            islandData.addEntry(new CompoundEntry("state", stateData));

        // Returns null when the compound has no entries.
        return !islandData.getValue().isEmpty() ? islandData : null;
    }

    @Override
    public boolean setBlockNbt(Location l, Object blockNbt, Function<String, Collection<String>> fallbackBlockIds) {
        final NBTTagCompound islandData = (NBTTagCompound) blockNbt;
        final NBTTagCompound hologram = (NBTTagCompound) islandData.a("hologram");
        final NBTTagCompound state = (NBTTagCompound) islandData.a("state");
        // "type" must be an NBTTagString if present; a different tag type makes this cast throw.
        final NBTTagString type = (NBTTagString) islandData.a("type");

        final World world = ((CraftWorld) l.getWorld()).getHandle();
        final BlockPosition pos = new BlockPosition(l.getBlockX(), l.getBlockY(), l.getBlockZ());

        // from data ids
        if (type == null)
            return false;

        // The id from k() is looked up in the block registry; an unknown id returns false and
        // leaves the world untouched.
        final Optional<Block> result = BuiltInRegistries.e.b(MinecraftKey.a(type.k()));

        if (!result.isPresent())
            return false;

        // Building starts from m() of the found block, and the stored state values are applied on
        // top of it.
        IBlockData blockData = result.get().m();

        // set block data
        if (state != null) {
            final BlockStateList states = result.get().l();
            final Set<String> stateNames = state.e();

            for (String key : stateNames) {
                final NBTBase tag = state.a(key);

                // Only tags with type id 8 are used, since their value is read below as a String
                // through p_().get().
                if (tag.b() != 8)
                    continue;

                // look up property by name
                final IBlockState<?> property = states.a(key);

                // Names that the block has no property for are skipped.
                if (property == null)
                    continue;

                // parse value for the property
                final Optional<?> rawValue = property.b((String) tag.p_().get());

                // Values the property cannot parse are skipped while the other entries still
                // apply, so a compound with one bad value still places the block with the rest.
                if (rawValue.isPresent())
                    blockData = NbtValueConverter.withStateValue(blockData, property, rawValue.get());
            }
        }

        // place block
        final IBlockData replaced = world.d(l.getBlockX() >> 4, l.getBlockZ() >> 4).a_(pos);

        // The old state is read from the chunk before the block is set, since afterwards the
        // position yields the new state; the shift by 4 turns block to chunk coordinates, so x 37
        // gives chunk 2 and x -1 gives chunk -1. The second call runs only when the first returns
        // true.
        if (world.a(pos, blockData, 1042))
            world.a(pos, replaced, blockData, 3);

        // set hologram data
        if (hologram != null) {
            // Looked up after placement, so this is the tile entity of the newly placed block, if
            // it has one.
            final TileEntity hologramEntity = world.c_(pos);

            if (hologramEntity != null) {
                // Position keys are overwritten with the target block, which mutates the passed-in
                // compound. getBlockNbt strips them, so stored data is position-independent.
                hologram.a("x", l.getBlockX());
                hologram.a("y", l.getBlockY());
                hologram.a("z", l.getBlockZ());

                // Loads the compound into the tile entity with the same registry access that
                // getBlockNbt saves with.
                hologramEntity.d(hologram, IRegistryCustom.b);
            }
        }

        // True once the type resolved, even if state entries were skipped or no tile entity took
        // the hologram data.
        return true;
    }

    @Override
    public Entity spawnEntity(org.bukkit.World world, EntityType type, Object compoundTagObj)  {
        final WorldServer worldServer = ((CraftWorld) world).getHandle();
        // The internal entity type is found by the Bukkit type name and created with
        // EntitySpawnReason.f.
        final net.minecraft.world.entity.Entity entity = NbtValueConverter.getEntityType(type.getName())
                .a(worldServer, EntitySpawnReason.f);

        // set data
        entity.i((NBTTagCompound) compoundTagObj);

        // spawn
        worldServer.e(entity);

        // The entity is loaded from the compound before it is added to the world, so it enters the
        // world with the given data.
        return entity.getBukkitEntity();
    }

    @Override
    public void disableSitting(Entity bukkitEntity)  {
        // Only tameable animals are accepted; the cast throws for other entities.
        final EntityTameableAnimal mcEntity = (EntityTameableAnimal) ((CraftEntity) bukkitEntity).getHandle();

        // sit goal that never activates
        final PathfinderGoalSit goalReplacer = new PathfinderGoalSit(mcEntity) {
            // Returning false from b() is what keeps this replacement goal from starting.
            @Override
            public boolean b() {
                return false;
            }
        };

        try {
            // The set of wrapped goals returned by bF.b() is changed in place.
            final Set<PathfinderGoalWrapped> goals = mcEntity.bF.b();
            final Iterator<PathfinderGoalWrapped> it = goals.iterator();
            // Replacements are collected and added after the loop because adding to the set while
            // iterating it would throw ConcurrentModificationException, whereas removing through
            // it.remove() is allowed.
            final List<PathfinderGoalWrapped> newGoals = new ArrayList<>(2);

            while (it.hasNext()) {
                final PathfinderGoalWrapped wrappedGoal = it.next();

                if (wrappedGoal.k() instanceof PathfinderGoalSit) {
                    it.remove();

                    // The new wrapper keeps the old wrapper's i() value, and every replaced entry
                    // shares the one goalReplacer.
                    newGoals.add(
                            new PathfinderGoalWrapped(
                                    wrappedGoal.i(),
                                    goalReplacer
                            )
                    );
                }
            }

            goals.addAll(newGoals);

        } catch (Exception e) {
            // absorb
            e.printStackTrace();
        }
    }

    @Override
    public PlayerSkin getPlayerSkin(Player player) {
        final GameProfile profile = ((CraftPlayer) player).getProfile();

        // A profile with no properties at all yields null.
        if (profile.getProperties().isEmpty())
            return null;

        final Collection<Property> properties = profile.getProperties().get("textures");

        if (properties.isEmpty())
            return null;

        // Only the first "textures" property is used; its value and signature form the skin.
        final Property property = properties.iterator().next();

        return new PlayerSkin(property.value(), property.signature());
    }

    @Override
    public CompoundTag2 getPlayerAbilities(Player player) {
        // The abilities are written by gk().a into a fresh compound and then read back out of it.
        final EntityPlayer handle = ((CraftPlayer) player).getHandle();
        final NBTTagCompound nbt = new NBTTagCompound();

        // get data
        handle.gk().a(nbt);

        // Reads the "abilities" sub-compound, the same key setPlayerAbilities writes back.
        return (CompoundTag2) NbtValueConverter.readValue(nbt.n("abilities"));
    }

    @Override
    public void setPlayerAbilities(Player player, CompoundTag2 raw) {
        // The abilities are wrapped under "abilities" because gk().b reads them from that key.
        final EntityPlayer handle = ((CraftPlayer) player).getHandle();
        final NBTTagCompound nbt = new NBTTagCompound();

        // copy data
        nbt.a("abilities", NbtValueConverter.toNbt(raw));

        // set data
        handle.gk().b(nbt);
        handle.w();
    }

    @Override
    public String getDeathMessage(Player player) {
        // Reads eS().a() on the handle and returns its plain string form.
        return ((CraftPlayer) player).getHandle().eS().a().getString();
    }

    @Override
    public Material getMaterialByData(Material material, byte data)  {
        // The modern material is turned into its legacy form, paired with the data byte and mapped
        // back, so the byte selects the variant.
        final Material legacy = CraftMagicNumbers.INSTANCE.toLegacy(material);
        final MaterialData dataObj = new MaterialData(legacy, data);

        return CraftMagicNumbers.INSTANCE.fromLegacy(dataObj);
    }

    @Override
    public String getBlockDataName(BlockData bukkitBD)  {
        // Gives the registry key of the block behind the Bukkit data in its toString form.
        return NbtValueConverter.getBlockKey(((CraftBlockData) bukkitBD).getState().b()).toString();
    }

    /**
     * The argument must be an EntityHuman; 127 sets all seven low bits of the byte written through
     * skinFlagsWatcher on the ar() data watcher.
     */
    @Override
    public void enableSkinLayers(Object craftHumanObj)  {
        ((net.minecraft.network.syncher.DataWatcher) ((EntityHuman) craftHumanObj).ar()).a(skinFlagsWatcher, (byte) 127);
    }

    @Override
    public Object[] createEquipmentPackets(int id, Map<HologramEquipment.Slot, ItemStack> args) {
        // All slots go into a single packet, returned as the only element of the array.
        final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = new ArrayList<>(args.size());

        // Each slot is mapped through getInternalIdV17 and EnumItemSlot.a, and each item is
        // converted with asNMSCopy before it goes into the packet.
        for (Map.Entry<HologramEquipment.Slot, ItemStack> entry : args.entrySet())
            list.add(new Pair<>(
                    EnumItemSlot.a(entry.getKey().getInternalIdV17()),
                    CraftItemStack.asNMSCopy(entry.getValue())
            ));

        return new Object[]{new PacketPlayOutEntityEquipment(id, list)};
    }

    @Override
    public void setMetaData(ItemMeta meta, String key, @Nullable Tag<?> data) {
        try {
            // Works on the raw map behind the persistent container, where all of this plugin's
            // keys sit under one compound named by getPluginName.
            final CraftPersistentDataContainer container = (CraftPersistentDataContainer) meta.getPersistentDataContainer();
            final Map<String, NBTBase> rawContainer = container.getRaw();

            if (data == null) {
                // Null data removes the key; with no plugin compound there is nothing to remove.
                final NBTTagCompound pluginTags = (NBTTagCompound) rawContainer.get(getPluginName());

                if (pluginTags == null)
                    return;

                pluginTags.r(key);

                // After the removal the plugin compound itself is dropped from the container when
                // j() is true.
                if (pluginTags.j())
                    rawContainer.remove(getPluginName());
            } else {
                ((NBTTagCompound) rawContainer.computeIfAbsent(getPluginName(), k -> new NBTTagCompound()))
                    .a(key, NbtValueConverter.toNbt(data));
            }
        } catch (Exception e) {
            // Failures are printed and not rethrown, so the meta may be left unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public Tag<?> getMetaData(ItemMeta meta, String key) {
        // Returns null when there is no plugin compound, no such key or any exception.
        try {
            final CraftPersistentDataContainer container = (CraftPersistentDataContainer) meta.getPersistentDataContainer();
            final Map<String, NBTBase> rawContainer = container.getRaw();
            final NBTTagCompound pluginTags = (NBTTagCompound) rawContainer.get(getPluginName());

            if (pluginTags == null)
                return null;

            final NBTBase value = pluginTags.a(key);

            if (value == null)
                return null;

            else
                return NbtValueConverter.wrapNbt(value);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void playPickupAnimation(Entity collector, Entity item, int amount)  {
        ((EntityLiving) ((CraftEntity) collector).getHandle()).a(((CraftEntity) item).getHandle(), amount);
    }

    @Override
    public boolean isSectionEmpty(org.bukkit.World world, int chunkX, int chunkZ, int sectionY) {
        final WorldServer mcWorld = ((CraftWorld) world).getHandle();
        // The section index is turned into a block y by the shift, so section 3 gives y 48, and
        // f(...) maps that to the index b(...) takes.
        final ChunkSection section = mcWorld.d(chunkX, chunkZ).b(mcWorld.f(sectionY << 4));

        // A missing section counts as empty just like one for which c() is true.
        return section == null || section.c();
    }

    @Override
    public ItemStack createItemFromNbt(CompoundTag2 compound) {
        try {
            // The compound is unwrapped, upgraded by nbtUtil and parsed; when parsing yields
            // nothing, ItemStack.l is used.
            final NBTTagCompound tag = (NBTTagCompound) NbtValueConverter.unwrapValue(compound);
            final NBTTagCompound upgraded = nbtUtil.upgradeItemStack(tag);

            return CraftItemStack.asCraftMirror(net.minecraft.world.item.ItemStack.a(CraftRegistry.getMinecraftRegistry(), upgraded)
                    .orElse(net.minecraft.world.item.ItemStack.l)
            );
        } catch (Exception e) {
            // Any failure, checked ones included, leaves as a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public ItemStack withItemData(ItemStack bukkitItem, String dataString) {
        try {
            final net.minecraft.world.item.ItemStack stack = CraftItemStack.asNMSCopy(bukkitItem);
            // dataString is parsed as SNBT; a syntax error is wrapped below as
            // IllegalArgumentException.
            NBTTagCompound tag = MojangsonParser.a(dataString);

            // Null input after parsing returns the given item unchanged.
            if (tag == null || stack == null)
                return bukkitItem;

            // The parsed tag is rebuilt by nbtUtil with the item's registry id string and
            // stack.M().
            tag = nbtUtil.buildItemStack(tag, BuiltInRegistries.g.b(stack.h()).a(), stack.M());

            NbtValueConverter.mergeNbt((NBTTagCompound) stack.a(CraftRegistry.getMinecraftRegistry()), tag);

            // When the merged tag cannot be parsed the plain copy of the item is returned.
            return CraftItemStack.asCraftMirror(net.minecraft.world.item.ItemStack.a(CraftRegistry.getMinecraftRegistry(), tag)
                    .orElse(stack)
            );
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Tag<?> parseSnbt(String snbtData) {
        try {
            final NBTTagCompound nmsParsed = MojangsonParser.a(snbtData);

            // A null parse result gives an empty CompoundTag2, not null.
            return nmsParsed != null ? NbtValueConverter.wrapNbt(nmsParsed) : new CompoundTag2();

        } catch (CommandSyntaxException e) {
            // Syntax errors surface as InvalidParameterException carrying only the message.
            throw new InvalidParameterException(e.getMessage());
        }
    }

    @Override
    public String toSnbt(CompoundTag2 itemTag) {
        final NBTBase nbt = NbtValueConverter.toNbt(itemTag);

        // Null when the conversion yields nothing, otherwise the NBT's own string form.
        return nbt != null ? nbt.toString() : null;
    }

    @Override
    public float getAttackDamage(Player p) {
        final EntityPlayer player = ((CraftPlayer) p).getHandle();
        // f, read from H(0.5F), scales both parts of the damage below.
        final float f = player.H(0.5F);
        final float baseDmg = (float) player.h(GenericAttributes.c);

        final float damageBoost = EnchantmentManager.a(
                player.x(),
                player.dZ(),
                player,
                player.dW().p(),
                baseDmg
        ) - baseDmg;

        // The base scales with 0.2 + f² × 0.8: at f = 0.5 the factor is 0.2 + 0.25 × 0.8 = 0.4, so
        // a base of 4 gives 1.6, while the enchantment part scales linearly with f.
        Float baseDamage = baseDmg * (0.2F + f * f * 0.8F);
        Float _damageBoost = f * damageBoost;

        // When neither part is positive the result is 0 and the later steps are skipped.
        if (baseDamage <= 0F && _damageBoost <= 0F)
            return 0F;

        // post damage
        baseDamage += player.dZ()
                .h()
                .a(player, baseDamage, player.dW().p());

        // The critical check needs f above 0.9 and Y above 0 plus all the negated conditions on
        // the player.
        final boolean isCritical = f > 0.9F
                && player.Y > 0.0F
                && !player.aH()
                && !player.k_()
                && !player.bi()
                && !player.b(MobEffects.o)
                && !player.bY();

        // A critical hit multiplies only the base part: with f = 1 and a base of 4 the base
        // becomes 6 before the boost is added.
        if (isCritical && !player.ci())
            baseDamage *= 1.5F;

        return baseDamage + _damageBoost;
    }

    @Override
    @Nullable
    public Entity getEntityById(org.bukkit.World world, int entityId)  {
        final net.minecraft.world.entity.Entity entity = ((CraftWorld) world).getHandle()
                .a(entityId);

        // Null when no entity with that id exists in the world.
        return entity != null ? entity.getBukkitEntity() : null;
    }

    @Override
    public double getItemDamage(ItemStack bukkitStack) {
        final net.minecraft.world.item.ItemStack stack = CraftItemStack.asNMSCopy(bukkitStack);
        final MinecraftServer nmsServer = ((CraftServer) Bukkit.getServer()).getServer();
        // Falls back to ItemAttributeModifiers.a when the item has no modifiers component.
        final ItemAttributeModifiers attrModifiers = stack.a(DataComponents.o, ItemAttributeModifiers.a);

        // create fake player
        final WorldServer world = (WorldServer) nmsServer.L().iterator().next();
        // The fake player gets a random UUID on every call and is not added to the world here; it
        // only supplies context for the enchantment call.
        final EntityPlayer player = new EntityPlayer(
                nmsServer,
                world,
                new GameProfile(UUID.randomUUID(), "ItemDamageDummy"),
                ClientInformation.a()
        );

        // apply item damage
        {
            // The sum starts at 1 and only modifiers whose attribute key a() equals that of
            // GenericAttributes.c count.
            double damage = 1D;

            for (ItemAttributeModifiers.b entry : attrModifiers.b()) {
                if (entry.a().a() != GenericAttributes.c.a())
                    continue;

                double value = entry.b().b();

                switch (entry.b().c()) {
                    // Cases a and b both add the value; case c adds the value times the running
                    // total, so order matters: adding 5 and then c with 0.5 gives 1 + 5 = 6, then
                    // 6 + 0.5 × 6 = 9.
                    case a:
                        damage += value; break;
                    case b:
                        damage += value * 1D; break;
                    case c:
                        damage += value * damage; break;
                }
            }

            // The summed damage goes through EnchantmentManager.a with the first world of L() and
            // the fake player.
            return EnchantmentManager.a(
                    (WorldServer) MinecraftServer.getServer().L().iterator().next(),
                    stack,
                    player,
                    player.dW().a(player),
                    (float) damage
            );
        }
    }

    @Override
    public void registerCommand(String name, Command command) {
        final SimpleCommandMap cmdMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
        // The command map's private knownCommands is read reflectively, and put replaces any
        // command already registered under the same name.
        final Map<String, Command> knownCommands = ReflectionUtil.getFieldValue(
                SimpleCommandMap.class,
                "knownCommands",
                cmdMap
        );

        knownCommands.put(name, command);
    }

    @Override
    public void setFlightAllowed(Player player, boolean value) {
        // The flag is sent as 1 for true and 0 for false under PacketPlayOutGameStateChange.m.
        sendPacket(
                player,
                new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.m, value ? 1F : 0F)
        );
    }

    @Override
    public HelpMap wrapHelpMap(HelpMap helpMap, Runnable callback) {
        // The given map must be a SimpleHelpMap or the cast throws.
        SimpleHelpMap simpleMap = (SimpleHelpMap) helpMap;

        // The new map first runs its own topic setup, then the callback. Callback exceptions
        // are printed so help setup still completes.
        return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {
            @Override
            public synchronized void initializeGeneralTopics() {
                super.initializeGeneralTopics();

                try {
                    callback.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void setHelpMap(HelpMap helpMap) {
        try {
            // The server's private helpMap field is replaced reflectively; a failure is only
            // printed.
            ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), helpMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createNmsEntity(EntityType type, org.bukkit.World world) {
        // Created the same way as in spawnEntity but neither loaded from a compound nor added to
        // the world.
        return NbtValueConverter.getEntityType(type.getName())
                .a(((CraftWorld) world).getHandle(), EntitySpawnReason.f);
    }

    @Override
    public void initObjective(Objective objective) {
        // The internal objective is read from the Bukkit objective's "objective" field and given
        // BlankFormat.a through b().
        Object _objective = ReflectionUtil.getFieldValue(objective.getClass(), "objective", objective);

        ((ScoreboardObjective) _objective).b(BlankFormat.a);
    }

    @Override
    public void playCustomSound(final Location location, String namedSoundKey, float volume, float pitch, long seed) {
        final WorldServer worldServer = ((CraftWorld) location.getWorld()).getHandle();
        final Packet<?> packet = NbtValueConverter.createNamedSoundPacket(location, namedSoundKey, volume, pitch, seed);

        // The broadcast range is 16, or 16 × volume above volume 1: volume 0.5 gives 16 and volume
        // 2 gives 32. The first argument is null and the world's aj() value is passed along with
        // the packet.
        worldServer.p().ag().a(
                null,
                location.getX(), location.getY(), location.getZ(),
                volume > 1F ? (16F * volume) : 16D,
                worldServer.aj(),
                packet
        );
    }

    @Override
    public void playCustomSound(Player player, Location location, String namedSoundKey, float volume, float pitch, long seed) {
        // Sent to this one player only, with no range check.
        sendPacket(player, NbtValueConverter.createNamedSoundPacket(location, namedSoundKey, volume, pitch, seed));
    }

    @Override
    public void playSound(final Location location, Sound sound, float volume, float pitch, long seed) {
        final WorldServer worldServer = ((CraftWorld) location.getWorld()).getHandle();
        final Packet<?> packet = NbtValueConverter.createSoundPacket(location, sound, volume, pitch, seed);

        // Same range rule as playCustomSound: 16, or 16 × volume above volume 1.
        worldServer.p().ag().a(
                null,
                location.getX(), location.getY(), location.getZ(),
                volume > 1F ? (16F * volume) : 16D,
                worldServer.aj(),
                packet
        );
    }

    @Override
    public void playSound(Player player, Location location, Sound sound, float volume, float pitch, long seed) {
        // Sent to this one player only, with no range check.
        sendPacket(player, NbtValueConverter.createSoundPacket(location, sound, volume, pitch, seed));
    }

    @Override
    public CompoundTag2 itemToCompound(ItemStack bukkitStack) {
        final net.minecraft.world.item.ItemStack stack = CraftItemStack.asNMSCopy(bukkitStack);

        // Null or f() stacks give null instead of an empty compound.
        if (stack == null || stack.f())
            return null;

        return (CompoundTag2) NbtValueConverter.readValue(
                stack.b(CraftRegistry.getMinecraftRegistry(), new NBTTagCompound())
        );
    }

    public ItemStack parseItemStack(CompoundTag2 compound) {
        // Unlike createItemFromNbt, no upgrade step runs; a compound that cannot be parsed gives
        // ItemStack.l.
        return CraftItemStack.asCraftMirror(net.minecraft.world.item.ItemStack.a(
                CraftRegistry.getMinecraftRegistry(),
                NbtValueConverter.toNbt(compound)
        ).orElseGet(() -> net.minecraft.world.item.ItemStack.l));
    }

    @Override
    public org.bukkit.inventory.ItemStack applyItemTag(ItemStack baseStack, String dataSuffix) {
        net.minecraft.world.item.ItemStack stack = CraftItemStack.asNMSCopy(baseStack);

        // For f() stacks the input comes back unchanged.
        if (stack.f())
            return baseStack;

        try {
            final ArgumentParserItemStack parser = new ArgumentParserItemStack(CraftRegistry.getMinecraftRegistry());

            // The command item parser needs an item id in front of the component suffix, so
            // "minecraft:stone" serves as carrier and only the parsed components from b() are
            // applied to the copy.
            stack.b(parser.a(new StringReader("minecraft:stone" + dataSuffix)).b());

            return CraftItemStack.asCraftMirror(stack);
        } catch (Exception ignored) {
        }

        // use old style
        try {
            // parse data
            final NBTTagCompound suffixTag = nbtUtil.parseComponentString(dataSuffix);

            // upgrade
            final NBTTagCompound upgradedTag = nbtUtil.buildItemStack(
                    suffixTag,
                    BuiltInRegistries.g.b(stack.h()).toString(),
                    stack.M()
            );

            // Fallback when the parser fails: the suffix is read by nbtUtil and rebuilt for the
            // item's id; an empty parse result makes get() throw, which is wrapped as
            // IllegalStateException.
            return net.minecraft.world.item.ItemStack.a(
                    CraftRegistry.getMinecraftRegistry(),
                    upgradedTag
            ).map(CraftItemStack::asCraftMirror).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getItemTag(ItemStack bukkitStack) {
        final net.minecraft.world.item.ItemStack stack = CraftItemStack.asNMSCopy(bukkitStack);

        // f() stacks and those whose a() is e() give null.
        if (stack.f() || stack.a().e())
            return null;

        // The predicate string is built from the item holder and its d() components.
        final String result = new ArgumentPredicateItemStack(
                Holder.a(stack.h()),
                stack.d()
        ).a(CraftRegistry.getMinecraftRegistry());
        // The search starts one past the first '[', so the result begins at the second '[': in
        // "x[a[b]]" that is "[b]]", and with fewer than two brackets the result is null.
        final int index = result.indexOf('[', result.indexOf('[') + 1);

        if (index == -1)
            return null;
        else
            return result.substring(index);
    }

    @Override
    public Set<Object> getModifierTargets(AttributeInstance instance) {
        // The attribute's private handle is read first, then the map in attributeMapField of that
        // handle.
        final Object handle = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", instance);
        final Map<MinecraftKey, ?> targets = ReflectionUtil.getField(attributeMapField, handle);

        // Each key is returned as a Bukkit NamespacedKey.
        return targets.keySet().stream()
                .map(CraftNamespacedKey::fromMinecraft)
                .collect(Collectors.toSet());
    }

    @Override
    public Object toNbtValue(Tag value) {
        return toNbtTag(value);
    }

    /**
     * T is inferred as an unchecked exception at the call site, and since the cast is erased at
     * runtime the original throwable is thrown as is.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
