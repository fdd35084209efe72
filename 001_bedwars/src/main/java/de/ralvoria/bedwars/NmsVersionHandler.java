/*
 * Adapts the plugin's version-neutral calls to the internals of one CraftBukkit server build. It
 * reaches those internals by casting Bukkit objects to their Craft classes and by reflecting on
 * fields and methods that have no public accessor. The constructor resolves the reflected handles
 * and registry lookups once, and it throws if any private instance field is still null, so later
 * methods use them without checks. Packets are built here and written straight to player
 * connections, so what a client sees can differ from the server's state. The recursive pair
 * fromNbt and toNbt translates between server NBT classes and the plugin's own tag types, and the
 * entity, block, item, ability and item-metadata methods route their data through them.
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
import net.minecraft.server.dedicated.DedicatedServerProperties;
import net.minecraft.server.dedicated.PropertyManager;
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
import net.minecraft.world.entity.ai.attributes.AttributeBase;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.EnchantmentManager;
import net.minecraft.world.level.ChunkCoordIntPair;
import net.minecraft.world.level.EnumGamemode;
import net.minecraft.world.level.World;
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.entity.TileEntitySkull;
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
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_17_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_17_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_17_R1.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.v1_17_R1.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.util.Vector;

/**
 * Each method casts the Bukkit objects it receives to their Craft implementation to reach the
 * server object, and then acts on that object; an object from another implementation fails with a
 * ClassCastException.
 */
public class NmsVersionHandler extends HeightVersionAdapter {

    /**
     * Client command that respawnPlayer hands to the connection; it is the first constant of the
     * enum, chosen by position rather than by name.
     */
    private final PacketPlayInClientCommand.EnumClientCommand respawnCommand;
    /**
     * Static lookup table read by reflection from the static field a of
     * PacketPlayOutGameStateChange.a, keyed by the integer type that sendGameStateChange receives.
     */
    private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateChanges;
    /**
     * Window type looked up by the name anvil in the container registry; openAnvilGui sends it in
     * its open-window packet.
     */
    private final Containers<?> anvilContainer;
    /**
     * Field d of PathfinderGoalSelector; disableSitting reads it as the selector's set of wrapped
     * goals and edits that set in place.
     */
    private final Field goalSet;
    /**
     * Watched-data key read from the static field bP of EntityHuman; enableSkinLayers writes to
     * it.
     */
    private final DataWatcherObject<Byte> skinLayersWatcher;

    /**
     * Public field of EntityInsentient that holds the mob's goal selector; its name depends on the
     * version passed to the constructor.
     */
    private final Field goalSelectorField;
    /**
     * Reflected getSoundHurt and getSoundDeath of EntityLiving, invoked by getHurtSoundName and
     * getDeathSoundName.
     */
    private final Method hurtSoundMethod;
    private final Method deathSoundMethod;
    /**
     * Field d of AttributeModifiable, which getModifierTargets reads as the set of modifiers on an
     * attribute.
     */
    private final Field modifiersField;

    /**
     * Five fields are resolved before the try block and four inside it. Every failure, including
     * the null scan, leaves through sneakyThrow, so the constructor declares no checked exception.
     */
    @SuppressWarnings("unchecked")
    public NmsVersionHandler(int version) {
        super(version);

        this.respawnCommand = PacketPlayInClientCommand.EnumClientCommand.values()[0];
        this.gameStateChanges = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
        this.anvilContainer =  getContainerByName("anvil");
        this.goalSet = ReflectionUtil.findField(PathfinderGoalSelector.class, "d");
        this.skinLayersWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bP", null);

        // The scan covers the declared private non-static fields of the runtime class. Any field
        // still null, whether it was set before or inside this block, makes the constructor throw
        // a SecurityException that names the field and its type.
        try {
            // A version of 1 or higher reads the field bP and anything lower reads bO; getField
            // only finds public fields, so a non-public name fails here.
            this.goalSelectorField = EntityInsentient.class.getField(version >= 1 ? "bP" : "bO");
            this.hurtSoundMethod = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "getSoundHurt", DamageSource.class);
            this.deathSoundMethod = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "getSoundDeath");
            this.modifiersField = ReflectionUtil.findField(AttributeModifiable.class, "d");

            // Ensure every variable is initialized, aka not null
            for (Field field : getClass().getDeclaredFields())
                if (Modifier.isPrivate(field.getModifiers()) && ! Modifier.isStatic(field.getModifiers()) && field.get(this) == null)
                    throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
        } catch (final Throwable error) {
            // Rethrows the original throwable unchanged, whether checked or not, instead of
            // wrapping it.
            throw sneakyThrow(error);
        }
    }

    /**
     * Passes an inbound client-command packet to the connection's a method rather than sending it
     * out with sendPacket, so the server handles the command itself.
     */
    @Override
    public void respawnPlayer(Player player) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

        getConnection(nmsPlayer).a(new PacketPlayInClientCommand(respawnCommand));
    }

    /**
     * The entity must be a mob backed by EntityInsentient whose navigation is a Navigation. A null
     * location calls o on the navigation; any other location asks it to path to the exact x, y and
     * z with a factor of 1.0.
     */
    @Override
    public void navigateTo(Entity entity, Location location) {
        final EntityInsentient nmsMob = (EntityInsentient) ((CraftEntity) entity).getHandle();
        final Navigation nav = (Navigation) nmsMob.getNavigation();

        if (location == null)
            nav.o();
        else
            nmsMob.getNavigation()
                    .a(location.getX(), location.getY(), location.getZ(), 1.0);
    }

    /**
     * The player's own time goes in as the first argument and value as the second. Only this
     * player receives the packet, so the world's time does not change.
     */
    @Override
    public void sendWorldTimePacket(Player player, long value) {
        final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), value, false);

        getConnection(((CraftPlayer) player).getHandle()).sendPacket(packet);
    }

    /**
     * A type with no entry in gameStateChanges is dropped without a packet or an error.
     */
    @Override
    public void sendGameStateChange(Player player, int type, float value){
        final PacketPlayOutGameStateChange.a nmsType = gameStateChanges.get(type);

        if(nmsType != null)
            getConnection(((CraftPlayer) player).getHandle())
                .sendPacket(new PacketPlayOutGameStateChange(nmsType, value));
    }

    /**
     * Builds the team on a throwaway Scoreboard, so nothing is registered on the server, and sends
     * one create packet built from it to every listed player.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void sendTeam(Collection<Player> players, ScoreboardTeam2 data) {
        // The removal goes out first, so the create packet that follows never meets a team of the
        // same name already known to the client.
        sendTeamRemoval(players, data.getName());

        final ScoreboardTeam nmsTeam = new ScoreboardTeam(new Scoreboard(), data.getName());

        // An empty prefix or suffix is left unset, and the team keeps its default.
        if(! data.getPrefix().isEmpty()) nmsTeam.setPrefix(new ChatMessage(data.getPrefix()));
        if(! data.getSuffix().isEmpty()) nmsTeam.setSuffix(new ChatMessage(data.getSuffix()));

        if(data.getColor() != null)
            nmsTeam.setColor(EnumChatFormat.a(data.getColor().getChar()));

        // Visibility and collision rules are mapped by ordinal. This holds only while the plugin's
        // enums list their constants in the same order as the server's enums.
        nmsTeam.setNameTagVisibility(ScoreboardTeamBase.EnumNameTagVisibility.values()[data.getNameTagVisibility().ordinal()]);
        nmsTeam.setCollisionRule(ScoreboardTeamBase.EnumTeamPush.values()[data.getCollisionRule().ordinal()]);
        nmsTeam.getPlayerNameSet().addAll(data.getEntries());

        // One packet instance is reused for every recipient.
        final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(nmsTeam, true);

        for(Player player : players)
            getConnection(((CraftPlayer) player).getHandle()).sendPacket(packet);
    }

    /**
     * Builds the packet by writing the team name and then the byte 1 into a buffer, and then
     * letting the packet's reading constructor parse that buffer.
     */
    @Override
    public void sendTeamRemoval(Collection<Player> players, String teamName) {
        final ByteBuf buffer = Unpooled.directBuffer();

        try {
            final PacketDataSerializer serializer = new PacketDataSerializer(buffer);

            serializer.a(teamName);
            serializer.writeByte(1);

            final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam(serializer);

            for(Player player : players)
                getConnection(((CraftPlayer) player).getHandle()).sendPacket(packet);
        } finally {
            // Runs even when sending throws; by this point the packet has already been built from
            // the buffer.
            buffer.release();
        }
    }

    /**
     * Goes through gameStateChanges with type 3, so it does nothing when that map has no entry for
     * 3.
     */
    @Override
    public void setGameModeValue(Player player, int value) {
        this.sendGameStateChange(player, 3, value);
    }

    /**
     * Only the packet changes: the changed player's real game mode on the server stays as it is,
     * while each listed player is told that player has the mode whose id is value.
     */
    @Override
    public void setGameModeForPlayers(Player changedPlayer, List<Player> players, int value) {
        final EntityPlayer nms = ((CraftPlayer) changedPlayer).getHandle();
        // Uses the action constant b with one entry, for the changed player.
        final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(
                PacketPlayOutPlayerInfo.EnumPlayerInfoAction.b, nms);

        // [Change gamemodes]
        try {
            Field field = null;

            // The list of entries is held in the packet's private field b.
            field = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
            field.setAccessible(true);

            final List<?> list = (List<?>) field.get(packet);

            // In each entry, the first field of type EnumGamemode is overwritten; the break ends
            // the inner loop after that field.
            for(Object infoData : list)
                for(Field f : infoData.getClass().getDeclaredFields()){
                    if(f.getType() == EnumGamemode.class){
                        f.setAccessible(true);
                        f.set(infoData, EnumGamemode.getById(value));
                        break;
                    }
                }
        } catch (Exception e) {
            // On any reflection failure the stack trace is printed, and the packet is still sent
            // below with the unchanged mode.
            e.printStackTrace();
        }

        for(Player player : players)
            getConnection(((CraftPlayer) player).getHandle()).sendPacket(packet);
    }

    /**
     * Opens an anvil window that needs no real anvil block, fills its first slot from the GUI, and
     * returns the top inventory so the caller can read and change it.
     */
    @Override
    public Inventory openAnvilGui(AnvilGUI gui, Player player) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        final Location loc = player.getLocation().clone();

        // The id must match in the container, in the open-window packet and in the player's active
        // container, so one counter value is taken and used for all three.
        final int containerId = nmsPlayer.nextContainerCounter();
        // canUse is overridden to return true for every player, and b is overridden with an empty
        // body.
        final ContainerAnvil container = new ContainerAnvil(containerId, nmsPlayer.getInventory()){
            @Override
            public boolean canUse(EntityHuman entityhuman){
                return true;
            }
            @Override
            public void b(EntityHuman entityhuman){}
        };

        // replace the container access with one bound to the player's location
        try {
            // Field q of ContainerAnvilAbstract holds the container access. The replacement's a
            // returns empty for every function, so callbacks run through a never execute, while
            // getWorld and getPosition report the player's world and location.
            final Field f = ContainerAnvilAbstract.class.getDeclaredField("q");
            f.setAccessible(true);
            f.set(container, new ContainerAccess() {
                @Override
                public <T> Optional<T> a(BiFunction<World, BlockPosition, T> arg0) {
                    return Optional.empty();
                }
                @Override
                public World getWorld() {
                    return ((CraftWorld) loc.getWorld()).getHandle();
                }

                @Override
                public BlockPosition getPosition() {
                    return new BlockPosition(loc.getX(), loc.getY(), loc.getZ());
                }
            });
        }catch(IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e){
            // If the swap fails, the container keeps its original access and the window still
            // opens.
            e.printStackTrace();
        }

        final Inventory inventory = container.getBukkitView().getTopInventory();
        // Slot 0 gets the item that createAnvilInputItem builds from the GUI.
        inventory.setItem(0, createAnvilInputItem(gui));

        // The window is opened on the client before the player's container field bV is set and
        // initMenu runs.
        getConnection(nmsPlayer)
            .sendPacket(new PacketPlayOutOpenWindow(containerId, anvilContainer, new ChatMessage(gui.getTitle())));

        nmsPlayer.bV = container;
        nmsPlayer.initMenu(container);

        return inventory;
    }

    /**
     * Calls PropertyManager's getString by reflection with null as the second argument. The cast
     * to DedicatedServer limits this to a dedicated server, and any exception prints and yields
     * null.
     */
    @Override
    public String getServerProperty(String name) {
        try {
            final Method method = PropertyManager.class.getDeclaredMethod("getString", String.class, String.class);
            method.setAccessible(true);

            final DedicatedServerProperties props = ((DedicatedServer) MinecraftServer.getServer()).getDedicatedServerProperties();
            return (String) method.invoke(props, name, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Moves an entity without going through Bukkit's teleport, taking one of four paths depending
     * on whether the entity is a player and whether the worlds differ.
     */
    @Override
    public void teleportWithoutEvent(Entity bukkitEntity, Location destination) {
        final WorldServer worldserver = ((CraftWorld) destination.getWorld()).getHandle();

        // other entity
        if(! (bukkitEntity instanceof CraftPlayer)){
            final net.minecraft.world.entity.Entity entity = ((CraftEntity) bukkitEntity).getHandle();

            // A non-player that crosses worlds is placed by block position only, so fractional
            // coordinates, yaw and pitch are dropped: x 10.7 gives block 10, and x -0.5 gives
            // block -1.
            if (! destination.getWorld().equals(bukkitEntity.getWorld())) {
                entity.teleportTo(worldserver, new BlockPosition(destination.getX(), destination.getY(), destination.getZ()));
                return;
            }

            // Within one world, the position, yaw and pitch are set directly and the head is
            // turned to the yaw.
            entity.setLocation(destination.getX(), destination.getY(), destination.getZ(),
                    destination.getYaw(), destination.getPitch());
            entity.setHeadRotation(destination.getYaw());

            return;
        }

        // A player in the same world is moved through the connection's teleport; a player changing
        // worlds goes through the player list's moveToWorld with the target world and the
        // destination.
        final EntityPlayer entity = ((CraftPlayer) bukkitEntity).getHandle();

        // same world
        if(bukkitEntity.getWorld().equals(destination.getWorld())) {
            getConnection(entity).teleport(destination);
            return;
        }

        // is leaving the world
        ((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(entity, worldserver, true, destination, true);
    }

    /**
     * The object must be a server Packet; anything else fails the cast.
     */
    @Override
    public void sendPacket(Player player, Object packet) {
        getConnection(((CraftPlayer) player).getHandle()).sendPacket((Packet<?>) packet);
    }

    /**
     * Builds a profile with the given id and no name, holding one textures property with no
     * signature, and writes it into the CraftSkull's private profile field; only the passed skull
     * state object is changed.
     */
    @Override
    public void setSkullTexture(Skull skull, String texture, UUID profileId) {
        final CraftSkull nmsSkull = (CraftSkull) skull;
        final GameProfile profile = new GameProfile(profileId, null);
        profile.getProperties().put("textures", new Property("textures", texture, null));

        final Field field = ReflectionUtil.findField(CraftSkull.class, "profile");
        ReflectionUtil.setField(field, nmsSkull, profile);
    }

    /**
     * Reads the profile from the tile entity now at the skull's block, not from the passed state.
     * The cast assumes that tile entity is a TileEntitySkull.
     */
    @Override
    @Nullable
    public String getSkullTexture(Skull skull) {
        final Block block = skull.getBlock();
        final World world = ((CraftWorld) block.getWorld()).getHandle();
        final BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
        final TileEntitySkull tileSkull = (TileEntitySkull) world.getTileEntity(pos);
        final GameProfile profile = tileSkull.d();

        if(profile == null)
            return null;

        final Collection<Property> properties = profile.getProperties().get("textures");
        // Only the first textures value is returned; an empty collection gives null.
        return properties.size() >= 1 ? properties.iterator().next().getValue() : null;
    }

    /**
     * Looks up setProfile of CraftMetaSkull by class name and calls it on the meta by reflection;
     * a failure is printed.
     */
    @Override
    public void setSkullMetaTexture(SkullMeta meta, String texture, UUID profileId) {
        final GameProfile profile = new GameProfile(profileId, null);
        profile.getProperties().put("textures", new Property("textures", texture));

        try {
            ReflectionUtil.findDeclaredMethod(Class.forName("org.bukkit.craftbukkit.v1_17_R1.inventory.CraftMetaSkull"), "setProfile", GameProfile.class)
                    .invoke(meta, profile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the private profile field declared on the meta's runtime class. A meta of another
     * class throws NoSuchFieldException, which is printed and yields null.
     */
    @Override
    @Nullable
    public String getSkullMetaTexture(SkullMeta meta) {
        try {
            final Field field = meta.getClass().getDeclaredField("profile");
            field.setAccessible(true);

            final GameProfile profile = (GameProfile) field.get(meta);

            if(profile == null)
                return null;

            final Collection<Property> properties = profile.getProperties().get("textures");

            return properties.size() >= 1 ? properties.iterator().next().getValue() : null;
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves the entity into a fresh compound and converts it; the cast relies on fromNbt returning
     * a CompoundTag2 for type 10.
     */
    @Override
    public CompoundTag2 getEntityNbt(Entity entity) {
        final net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        final NBTTagCompound nbt = new NBTTagCompound();
        nmsEntity.save(nbt);

        return (CompoundTag2) fromNbt(nbt);
    }

    /**
     * Converts by numeric tag type: 1 to 6 are the numeric scalars, 7, 11 and 12 the arrays, 8
     * strings, 9 lists and 10 compounds, each mapped to the matching plugin tag. Any other id
     * returns null.
     */
    private Tag<?> fromNbt(NBTBase nbt) {
        switch (nbt.getTypeId()) {
        case 1: return new ByteTag2(((NBTTagByte) nbt).asByte());
        case 2: return new NBTShortValue(((NBTTagShort) nbt).asShort());
        case 3: return new IntTag2(((NBTTagInt) nbt).asInt());
        case 4: return new LongTagValue(((NBTTagLong) nbt).asLong());
        case 5: return new FloatTag2(((NBTTagFloat) nbt).asFloat());
        case 6: return new DoubleTag2(((NBTTagDouble) nbt).asDouble());
        case 7: return new ByteArrayTag2(((NBTTagByteArray) nbt).getBytes());
        // Every string becomes an ItemIdTag, whatever it holds.
        case 8: return new ItemIdTag(nbt.asString());
        case 9: {
            final NBTTagList nbtList = (NBTTagList) nbt;
            final ListTag list = new ListTag(new ArrayList<>(nbtList.size()));

            // Lists and compounds recurse into each element and drop elements that convert to
            // null, so the result can be shorter than the source.
            for (int i = 0; i < nbtList.size(); i++) {
                final Tag<?> entry = fromNbt(nbtList.get(i));

                if (entry != null)
                    list.getValue().add(entry);
            }

            return list;
        }
        case 10: {
            final NBTTagCompound nbtCompound = (NBTTagCompound) nbt;
            final CompoundTag2 compound = new CompoundTag2(new ArrayList<>(nbtCompound.e()));

            for (String key : nbtCompound.getKeys()) {
                final Tag<?> entry = fromNbt(nbtCompound.get(key));

                if (entry != null)
                    compound.getValue().add(new CompoundEntry(key, entry));
            }

            return compound;
        }
        case 11: return new IntArrayTag2(((NBTTagIntArray) nbt).getInts());
        case 12: return new LongArrayTagValue(((NBTTagLongArray) nbt).getLongs());
        }

        return null;
    }

    /**
     * Inverse of fromNbt, switching on the plugin tag's type. Each case casts to one plugin class,
     * so a tag whose type and class disagree throws ClassCastException.
     */
    public NBTBase toNbt(Tag<?> nbt) {
        switch (nbt.getType()) {
        case BYTE: return NBTTagByte.a(((ByteTag2) nbt).getValue());
        case SHORT: return NBTTagShort.a(((NBTShortValue) nbt).getValue());
        case INTEGER: return NBTTagInt.a(((IntTag2) nbt).getValue());
        case LONG: return NBTTagLong.a(((LongTagValue) nbt).getValue());
        case FLOAT: return NBTTagFloat.a(((FloatTag2) nbt).getValue());
        case DOUBLE: return NBTTagDouble.a(((DoubleTag2) nbt).getValue());
        case ARRAY_BYTE: return new NBTTagByteArray(((ByteArrayTag2) nbt).getValue());
        case STRING: return NBTTagString.a(((ItemIdTag) nbt).getValue());
        // BOOLEAN has no NBT form and becomes a byte 1 or 0; converting it back through fromNbt
        // yields a ByteTag2, not a BooleanTag.
        case BOOLEAN: return NBTTagByte.a((byte) (((BooleanTag) nbt).getValue() ? 1 : 0));
        // COLLECTION becomes a list and COLLECTION_FLAGS a compound; null elements are skipped in
        // both.
        case COLLECTION: {
            final ListTag listTag = (ListTag) nbt;
            final NBTTagList nbtList = new NBTTagList();

            for (Tag<?> entry : listTag.getValue()) {
                NBTBase element = toNbt(entry);

                if (element != null)
                    nbtList.add(element);
            }

            return nbtList;
        }
        case COLLECTION_FLAGS: {
            final CompoundTag2 compoundTag = (CompoundTag2) nbt;
            final NBTTagCompound compound = new NBTTagCompound();

            for (CompoundEntry entry : compoundTag.getValue()) {
                NBTBase element = toNbt(entry.getValue());

                if (element != null)
                    compound.set(entry.getKey(), element);
            }

            return compound;
        }
        case ARRAY_INTEGER: return new NBTTagIntArray(((IntArrayTag2) nbt).getValue());
        case ARRAY_LONG: return new NBTTagLongArray(((LongArrayTagValue) nbt).getValue());
        }

        // Types without a case return null here, and toSnbt passes that null on.
        return null;
    }

    /**
     * Describes the block at pos as a compound: the registry key under type, tile entity data
     * under hologram, and each block state property under state as a name mapped to a string
     * value.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public CompoundTag2 getBlockNbt(Location pos) {
        CompoundTag2 compound = new CompoundTag2();

        final World world = ((CraftWorld) pos.getWorld()).getHandle();
        // Block coordinates are the floored ints of pos, so x 3.9 and x 3.1 address the same
        // block.
        final BlockPosition nmsPos = new BlockPosition(
                pos.getBlockX(), pos.getBlockY(), pos.getBlockZ());

        // type
        compound.addEntry(new CompoundEntry("type", new ItemIdTag(
                getBlockKeyOf(world.getType(nmsPos).getBlock()).getKey())));

        // tile hologram
        {
            final TileEntity tile = world.getTileEntity(nmsPos);

            if(tile != null) {
                final NBTTagCompound nbt = tile.save(new NBTTagCompound());

                if(nbt.e() >= 5){ // ignore unuseful blocks
                    final CompoundTag2 nbtj = (CompoundTag2) fromNbt(nbt);
                    // The id and coordinates are removed so the data can be placed at another
                    // position. setBlockNbt writes fresh x, y and z before loading.
                    nbtj.removeEntry("id");
                    nbtj.removeEntry("x");
                    nbtj.removeEntry("y");
                    nbtj.removeEntry("z");

                    compound.getValue().add(new CompoundEntry("hologram", nbtj));
                }
            }
        }

        // properties
        {
            final CompoundTag2 states = new CompoundTag2();

            // Each property value is turned into its string form through getPropertyValueName;
            // setBlockNbt parses that string back with the property's b method.
            for(java.util.Map.Entry<IBlockState<?>, Comparable<?>> entry : world.getType(nmsPos).getStateMap().entrySet()) {
                final IBlockState state = entry.getKey();

                states.addEntry(new CompoundEntry(state.getName(),
                        new ItemIdTag(getPropertyValueName(state, entry.getValue()))));
            }

            if(states.getValue().size() >= 1)
                compound.addEntry(new CompoundEntry("state", states));
        }

        return compound.getValue().size() >= 1 ? compound : null;
    }

    /**
     * Binds the property's type parameter so that a can be called with the value; at its call site
     * the value comes from the same property's entry in the state map.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String getPropertyValueName(IBlockState<T> blockState, Comparable<?> comparable){
        return blockState.a((T) comparable);
    }

    /**
     * Expects a server NBTTagCompound in the shape of getBlockNbt's output after toNbt, with a
     * string under type and optional state and hologram compounds; a missing type throws.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public boolean setBlockNbt(Location pos, Object tag, Function<String, Collection<String>> getVariables) {
        final NBTTagCompound compound = (NBTTagCompound) tag;
        final NBTTagCompound nbtJHologram = (NBTTagCompound) compound.get("hologram");
        final NBTTagCompound nbtJState = (NBTTagCompound) compound.get("state");
        final NBTTagString nbtJType = (NBTTagString) compound.get("type");

        // find block
        final World world = ((CraftWorld) pos.getWorld()).getHandle();
        // The same block coordinates are later shifted right by 4 to pick the chunk: x 37 gives
        // chunk 2, and x -1 gives chunk -1.
        final BlockPosition nmsPos = new BlockPosition(pos.getBlockX(), pos.getBlockY(), pos.getBlockZ());
        final MinecraftKey key = new MinecraftKey(nbtJType.asString());
        Optional<net.minecraft.world.level.block.Block> blockOp;

        // If the type key is not registered, getVariables is asked for alternatives by the key's
        // getKey() value, and the first one found in the block registry is used. If none matches,
        // false is returned before anything in the world changes.
        if(!(blockOp = getBlockOptional(key)).isPresent()){
            boolean found = false;

            for(String newType : getVariables.apply(key.getKey())) {
                if((blockOp = NmsVersionHandler.getBlockOptional(new MinecraftKey(newType))).isPresent()) {
                    found = true;
                    break;
                }
            }

            if(!found) return false;
        }

        // set new state
        IBlockData state = blockOp.get().getBlockData();

        if(nbtJState != null){
            final BlockStateList blockStateList= blockOp.get().getStates();

            for(String propertyName : nbtJState.getKeys()){
                final NBTBase stateValue = nbtJState.get(propertyName);

                // Only string values (type id 8) are read. Unknown property names and values the
                // property cannot parse are skipped, and that property keeps the block's default.
                if(stateValue.getTypeId() != 8)
                    continue;

                final IBlockState property = blockStateList.a(propertyName);

                if(property == null)
                    continue;

                final Optional<Comparable> value = property.b(((NBTTagString) stateValue).asString());

                // Each accepted value is applied on top of the previous state, so properties
                // accumulate.
                if(value.isPresent())
                    state = withProperty(state, property, value.get());
            }
        }

        // set new data
        world.getChunkAt(pos.getBlockX() >> 4, pos.getBlockZ() >> 4).setType(nmsPos, state, false);

        // set new hologram
        if(nbtJHologram != null){
            // The tile entity is fetched after the new state is written, so it belongs to the new
            // block; a block without one ignores the hologram data.
            final TileEntity tile = world.getTileEntity(nmsPos);

            if(tile != null){
                // The target coordinates are written into the passed compound itself, replacing
                // those that getBlockNbt removed, so this call changes the caller's tag.
                nbtJHologram.setInt("x", pos.getBlockX());
                nbtJHologram.setInt("y", pos.getBlockY());
                nbtJHologram.setInt("z", pos.getBlockZ());

                tile.load(nbtJHologram);
            }
        }

        return true;
    }

    /**
     * Unchecked casts that let an untyped property and value pass the generic bounds of
     * IBlockData.set.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>, V extends T> IBlockData withProperty(IBlockData blockData, Object blockState, Object comparable){
        return blockData.set((IBlockState<T>) blockState, (V) comparable);
    }

    /**
     * Creates the entity from its Bukkit type name through the entity type registry and loads the
     * given NBTTagCompound into it. Loading happens before addEntity, so the data is in place when
     * the entity joins the world; the entity's Bukkit view is returned.
     */
    @Override
    public Entity spawnEntity(org.bukkit.World world, EntityType type, Object entityTag) {
        WorldServer worldServer = ((CraftWorld) world).getHandle();
        EntityTypes<?> nmsType = NmsVersionHandler.getEntityTypeByName(type.getName());
        net.minecraft.world.entity.Entity entity = nmsType.a(worldServer);

        entity.load((NBTTagCompound) entityTag);

        worldServer.addEntity(entity);
        return entity.getBukkitEntity();
    }

    /**
     * Swaps every sit goal in the mob's goal selector for a sit goal whose a() always returns
     * false. Each replacement is wrapped with the original's h() value.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void disableSitting(Entity entity){
        final EntityTameableAnimal nmsParrot = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();

        // create a new sit goal that can never start
        final PathfinderGoalSit pgSit = new PathfinderGoalSit(nmsParrot){
            @Override
            public boolean a(){
                return false;
            }
        };

        // replace every sit goal with the one above
        try {
            final PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) goalSelectorField.get(nmsParrot);
            final Set<PathfinderGoalWrapped> goals = (Set<PathfinderGoalWrapped>) goalSet.get(goalSelector);
            final Iterator<PathfinderGoalWrapped> it = goals.iterator();
            final List<PathfinderGoalWrapped> itemsToAdd = new ArrayList<>();

            // Matches are removed through the iterator and collected, then added after the loop,
            // because adding to the set while iterating it would fail.
            while(it.hasNext()){
                final PathfinderGoalWrapped wrapped = it.next();

                if(wrapped.j() instanceof PathfinderGoalSit) {
                    it.remove();
                    // All replacements share the single pgSit instance created above.
                    itemsToAdd.add(new PathfinderGoalWrapped(wrapped.h(), pgSit));
                }
            }

            goals.addAll(itemsToAdd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value and signature of the first textures property in the player's profile, or
     * null when the profile has no properties or no textures entry.
     */
    @Override
    public PlayerSkin getPlayerSkin(Player player) {
        // [get properties]
        final GameProfile gp = ((CraftPlayer) player).getHandle().getProfile();
        if (gp.getProperties().isEmpty())
            return null;

        // [get skin and signature values]
        final Collection<Property> col = gp.getProperties().get("textures");
        if (col.isEmpty())
            return null;

        final Property prop = col.iterator().next();
        return new PlayerSkin(prop.getValue(), prop.getSignature());
    }

    /**
     * Asks the world's PlayerChunkMap for the players of the chunk at chunkX, chunkZ, passing
     * false as the second argument, and converts each non-null one to its Bukkit player. Any
     * exception yields null rather than an empty list.
     */
    @Override
    @Nullable
    public Collection<Player> getPlayersSeeingChunk(org.bukkit.World world, int chunkX, int chunkZ){
        try {
            final PlayerChunkMap chunkRequests = ((CraftWorld) world).getHandle().getChunkProvider().a;

            if (chunkRequests == null)
                return null;

            final List<Player> players = new ArrayList<>();

            chunkRequests.a(new ChunkCoordIntPair(chunkX, chunkZ), false).forEach(v -> {
                if(v == null)
                    return;

                players.add((Player) v.getBukkitEntity());
            });
            return players;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Works on the copy made by asNMSCopy; a null copy gives null.
     */
    @Override
    public CompoundTag2 getItemNbt(org.bukkit.inventory.ItemStack item) {
        net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
        NBTTagCompound nbt = new NBTTagCompound();

        return nmsStack != null ? (CompoundTag2) fromNbt(nmsStack.save(nbt)) : null;
    }

    /**
     * The compound is converted with toNbt and parsed by the item stack's a, and the result is
     * returned as a Bukkit copy.
     */
    @Override
    public org.bukkit.inventory.ItemStack createItemFromNbt(CompoundTag2 compound) {
        net.minecraft.world.item.ItemStack nmsStack = net.minecraft.world.item.ItemStack.a((NBTTagCompound) toNbt(compound));
        return CraftItemStack.asBukkitCopy(nmsStack);
    }

    @Override
    public CompoundTag2 getPlayerAbilities(Player player) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        final NBTTagCompound nbt = new NBTTagCompound();

        // The abilities are written under an "abilities" key. Only that inner compound is
        // returned, which is the form setPlayerAbilities expects.
        nmsPlayer.getAbilities().a(nbt);
        return (CompoundTag2) ((CompoundTag2) fromNbt(nbt)).getEntry("abilities").getValue();
    }

    @Override
    public void setPlayerAbilities(Player player, CompoundTag2 value) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        final NBTTagCompound nbt = new NBTTagCompound();

        // The value is wrapped back under "abilities" so it matches the layout that getPlayerAbilities
        // unwraps. updateAbilities is called after loading.
        nbt.set("abilities", toNbt(value));

        nmsPlayer.getAbilities().b(nbt);
        nmsPlayer.updateAbilities();
    }

    @Override
    public String getDeathMessage(Player player) {
        return ((CraftPlayer) player).getHandle().getCombatTracker().getDeathMessage().getString();
    }

    /**
     * Goes through the legacy material system: the type becomes its legacy material, is paired
     * with the data byte, and is converted back to a modern material.
     */
    @Override
    public Material getMaterialByData(Material type, byte data){
        final CraftMagicNumbers cmn = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;
        return cmn.fromLegacy(new MaterialData(cmn.toLegacy(type), data));
    }

    /**
     * Returns the block's registry key as a string, namespace included.
     */
    @Override
    public String getBlockDataName(BlockData blockData){
        return getBlockKeyOf(((CraftBlockData) blockData).getState().getBlock()).toString();
    }

    /**
     * Takes a server EntityHuman, not a Bukkit entity, and sets the watched byte to 127.
     */
    @Override
    public void enableSkinLayers(Object entity){
        ((EntityHuman) entity).getDataWatcher().set(skinLayersWatcher, (byte) 127);
    }

    /**
     * Builds one equipment packet for entity id that holds every slot in items. Each slot constant
     * is found by EnumItemSlot.valueOf on the slot's internal name, which throws
     * IllegalArgumentException if no constant has that name.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Object[] createEquipmentPackets(int id, java.util.Map<HologramEquipment.Slot, org.bukkit.inventory.ItemStack> items) {
        final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = new ArrayList<>(items.size());

        for(java.util.Map.Entry<HologramEquipment.Slot, ItemStack> entry : items.entrySet())
            list.add(new Pair<>(EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(entry.getValue())));

        return new Object[] { new PacketPlayOutEntityEquipment(id, list) };
    }

    /**
     * Stores plugin values in the raw persistent data map, inside one compound keyed by
     * getPluginName(), with name as the key within it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setMetaData(ItemMeta meta, String name, @Nullable Tag<?> value) {
        try {
            final java.util.Map<String, NBTBase> container = ((CraftPersistentDataContainer) meta.getPersistentDataContainer()).getRaw();

            // A null value removes name and, once no entries are left, removes the whole plugin
            // compound, so an empty compound is not left on the item.
            if (value == null) {
                final NBTTagCompound compound = (NBTTagCompound) container.get(getPluginName());

                if (compound == null)
                    return;

                compound.remove(name);

                if (compound.isEmpty())
                    container.remove(getPluginName());
            } else
                ((NBTTagCompound) container.computeIfAbsent(getPluginName(), s -> new NBTTagCompound())).set(name, toNbt(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads back what setMetaData stored; returns null when the plugin compound or the name is
     * missing, or when any exception occurs.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Tag<?> getMetaData(ItemMeta meta, String name) {
        try {
            final java.util.Map<String, NBTBase> container = ((CraftPersistentDataContainer) meta.getPersistentDataContainer()).getRaw();
            final NBTTagCompound compound = (NBTTagCompound) container.get(getPluginName());

            if (compound == null)
                return null;

            final NBTBase nmsVal = compound.get(name);
            if (nmsVal == null)
                return null;

            return fromNbt(nmsVal);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Calls receive on the collector with the collected entity and amount; the collector must be
     * backed by an EntityLiving.
     */
    @Override
    public void playPickupAnimation(Entity collector, Entity collected, int amount){
        ((EntityLiving) ((CraftEntity) collector).getHandle())
                .receive(((CraftEntity) collected).getHandle(), amount);
    }

    /**
     * The index selects a section within chunk cx, cz. A null section, or one for which c() is
     * true, counts as empty, and an index outside the array throws.
     */
    @Override
    public boolean isSectionEmpty(org.bukkit.World world, int cx, int cz, int index) {
        ChunkSection section = ((CraftWorld) world).getHandle().getChunkAt(cx, cz).getSections()[index];
        return section == null || section.c();
    }

    /**
     * A syntax error becomes an InvalidParameterException carrying the parser's message, and a
     * null parse result yields an empty CompoundTag2.
     */
    @Override
    public Tag<?> parseSnbt(String rawJson) {
        try {
            final NBTTagCompound nbt = MojangsonParser.parse(rawJson);
            return nbt != null ? fromNbt(nbt) : new CompoundTag2();
        } catch (CommandSyntaxException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * Applies SNBT text to a copy of the item: the parsed compound is merged into an existing tag
     * through a, or becomes the tag when there is none. The passed item is returned unchanged when
     * parsing gives null or the copy is null.
     */
    @Override
    public org.bukkit.inventory.ItemStack withItemData(org.bukkit.inventory.ItemStack item, String rawJson) {
        try {
            final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
            final NBTTagCompound nbt = MojangsonParser.parse(rawJson);
            if (nbt == null || nmsStack == null)
                return item;

            if (nmsStack.getTag() != null)
                nmsStack.getTag().a(nbt);
            else
                nmsStack.setTag(nbt);

            // The result is a mirror of the modified copy, not the passed item.
            return CraftItemStack.asCraftMirror(nmsStack);
        } catch (CommandSyntaxException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * Returns the item's tag as text, or null when there is no copy or no tag.
     */
    @Override
    public String getItemData(org.bukkit.inventory.ItemStack item) {
        net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
        return nmsStack != null && nmsStack.getTag() != null ? nmsStack.getTag().toString() : null;
    }

    @Override
    public String toSnbt(CompoundTag2 tag) {
        final NBTBase nbt = toNbt(tag);
        return nbt != null ? nbt.toString() : null;
    }

    /**
     * setDirection runs first. The motion is then the fields b, c and d as they stand after that
     * call, each multiplied by speed: 0.1, 0 and 0 with speed 2 give 0.2, 0 and 0. Finally the
     * field C is set to true.
     */
    @Override
    public void setFireballDirection(Entity bukkit, Vector direction, double speed) {
        final EntityFireball nms = ((CraftFireball) bukkit).getHandle();

        nms.setDirection(direction.getX(), direction.getY(), direction.getZ());
        nms.setMot(nms.b * speed, nms.c * speed, nms.d * speed);
        nms.C = true;
    }

    @Override
    public void setMotd(String motd) {
        MinecraftServer.getServer().setMotd(motd);
    }

    // --------------------- [Util] ---------------------

    private static PlayerConnection getConnection(EntityPlayer player) {
        // The field b of the server player is its connection; every packet send, the respawn
        // command and same-world player teleports go through here.
        return player.b;
    }

    /**
     * Scans the attribute registry al for any entry whose getName equals name; null when none
     * matches.
     */
    @Nullable
    private static AttributeBase getAttributeBaseByName(String name){
        return (AttributeBase) IRegistry.al.g()
                .filter(attr -> ((AttributeBase) attr).getName().equals(name))
                .findAny()
                .orElse(null);
    }

    /**
     * Walks the public static fields of DamageSource and returns the first whose u() equals name,
     * or null. Any reflection or cast failure is rethrown wrapped in a RuntimeException.
     */
    @Nullable
    private static DamageSource getDamageSourceByName(String name) {
        try {
            for (Field f : DamageSource.class.getFields())
                if (Modifier.isStatic(f.getModifiers())) {
                    DamageSource source = (DamageSource) f.get(null);

                    if (source.u().equals(name))
                        return source;
                }

            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The registry helpers use Z for items, W for blocks, Y for entity types and ai for container
     * types, each keyed by MinecraftKey.
     */
    private static Item getItemByKey(String key){
        return IRegistry.Z.get(new MinecraftKey(key));
    }

    private static MinecraftKey getItemKey(Item item){
        return IRegistry.Z.getKey(item);
    }

    /**
     * Returns empty for an unknown key, which setBlockNbt uses to decide whether to try
     * alternatives.
     */
    private static Optional<net.minecraft.world.level.block.Block> getBlockOptional(MinecraftKey key){
        return IRegistry.W.getOptional(key);
    }

    private static MinecraftKey getBlockKeyOf(net.minecraft.world.level.block.Block block){
        return IRegistry.W.getKey(block);
    }

    private static EntityTypes<?> getEntityTypeByName(String name){
        return IRegistry.Y.get(new MinecraftKey(name));
    }

    @Nullable
    private static Containers<?> getContainerByName(String name){
        return IRegistry.ai.get(new MinecraftKey(name));
    }

    // melee damage of the held item, scaled by the attack cooldown, including critical hits
    @Override
    public float getAttackDamage(Player player) {
        EntityPlayer entity = ((CraftPlayer) player).getHandle();
        // The cooldown is read with 0.5 passed to getAttackCooldown.
        float cooldown = entity.getAttackCooldown(0.5F);
        float baseDamage = (float) entity.b(GenericAttributes.f);
        float enchantDamage = EnchantmentManager.a(entity.getItemInMainHand(), EnumMonsterType.a);
        boolean charged = cooldown > 0.9F;
        // Base damage scales from 20 % to 100 % with the square of the cooldown: a cooldown of 0.5
        // gives 0.2 + 0.25 × 0.8 = 0.4, so a base of 7 yields 2.8, while a full cooldown of 1
        // keeps all 7.
        float damage = baseDamage * (0.2F + cooldown * cooldown * 0.8F);

        // Enchantment damage scales linearly with the cooldown, so a cooldown of 0.5 halves it.
        enchantDamage *= cooldown;
        // When both parts are zero or less, 0 is returned before the critical check.
        if (damage <= 0.0F && enchantDamage <= 0.0F)
            return 0.0F;

        // A critical needs a cooldown above 0.9 and a positive K, with the player off the ground,
        // not climbing, not in water, without the effect o_2 and not riding.
        boolean critical = charged && entity.K > 0.0F && !entity.isOnGround() && !entity.isClimbing() && !entity.isInWater() && !entity.hasEffect(MobEffects.o_2) && !entity.isPassenger();

        // A critical while not sprinting multiplies only the base part by 1.5, and enchantment
        // damage is added outside it: full cooldown, base 7 and enchantment 1.25 give 7 × 1.5 +
        // 1.25 = 11.75.
        if (critical && !entity.isSprinting()) {
            damage *= 1.5F;
        }

        return damage + enchantDamage;
    }

    @Nullable
    @Override
    public Entity getEntityById(org.bukkit.World world, int id){
        net.minecraft.world.entity.Entity nmsEntity = ((CraftWorld) world).getHandle().getEntity(id);
        return nmsEntity != null ? nmsEntity.getBukkitEntity() : null;
    }

    /**
     * Computes attack damage from the item's modifiers for slot a alone, without any player,
     * starting from 1 and applying the three modifier operations in order.
     */
    @Override
    public double getItemDamage(ItemStack item) {
        final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
        final Collection<AttributeModifier> modifiers = nmsStack.a(EnumItemSlot.a).get(GenericAttributes.f);
        double attackDamage = 1;

        if (!modifiers.isEmpty()) {
            double base = attackDamage;

            // Operation a adds to the base; b then adds base × amount per modifier; c multiplies
            // the running result by 1 + amount. A single +6 modifier gives base 7 and result 7,
            // and an added c modifier of 0.5 would make it 10.5.
            for (AttributeModifier mod : modifiers) {
                if (mod.getOperation() == AttributeModifier.Operation.a) {
                    base += mod.getAmount();
                }
            }

            double result = base;
            for (AttributeModifier mod : modifiers) {
                if (mod.getOperation() == AttributeModifier.Operation.b) {
                    result += base * mod.getAmount();
                }
            }

            for (AttributeModifier mod : modifiers) {
                if (mod.getOperation() == AttributeModifier.Operation.c) {
                    result *= 1.0 + mod.getAmount();
                }
            }

            // The result passes through the attribute's a before use; with no modifiers this step
            // is skipped and the value stays 1.
            attackDamage = GenericAttributes.f.a(result);
        }

        // Enchantment damage for EnumMonsterType.a is added last, so 7 plus 1.25 gives 8.25.
        attackDamage += EnchantmentManager.a(nmsStack, EnumMonsterType.a);
        return attackDamage;
    }

    /**
     * Puts the command straight into the command map's knownCommands under key, replacing any
     * command already there and bypassing the map's register path.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void registerCommand(String key, Command cmd) {
        SimpleCommandMap cmdMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
        java.util.Map<String, Command> knownCommands = (java.util.Map<String, Command>) ReflectionUtil
                .getFieldValue(SimpleCommandMap.class, "knownCommands", cmdMap);

        knownCommands.put(key, cmd);
    }

    /**
     * Sends this player alone a game state change with the constant l and the value 1 or 0.
     */
    @Override
    public void setFlightAllowed(Player player, boolean flag) {
        this.sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, flag ? 1f : 0f));
    }

    @Override
    public HelpMap wrapHelpMap(HelpMap helpMap, Runnable callback) {
        final SimpleHelpMap originalHelpMap = (SimpleHelpMap) helpMap;

        // The returned map is not installed here; setHelpMap puts it on the server. Its
        // general-topic setup runs the standard setup on this map first and then the callback.
        final SimpleHelpMap newHelpMap = new SimpleHelpMap((CraftServer) Bukkit.getServer()) {
            @Override
            public synchronized void initializeGeneralTopics() {
                super.initializeGeneralTopics();

                // The callback runs inside the synchronized override, and a throwable from it is
                // printed, so general-topic setup still completes.
                try {
                    callback.run();
                } catch (final Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        return newHelpMap;
    }

    /**
     * Writes the server's private helpMap field directly; a failure is printed.
     */
    @Override
    public void setHelpMap(HelpMap helpMap) {
        try {
            final Field fieldHelpMap = ReflectionUtil.findField(CraftServer.class, "helpMap");
            fieldHelpMap.set(Bukkit.getServer(), helpMap);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The created entity is not added to any world; the caller gets the raw server object.
     */
    @Override
    public Object createNmsEntity(EntityType type, org.bukkit.World world){
        return getEntityTypeByName(type.getName()).a(((CraftWorld) world).getHandle());
    }

    // hurt sound
    @SuppressWarnings("unused")
    @Nullable
    @Override
    public String getHurtSoundName(Entity bukkitEntity) {
        final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();

        try {
            // The hurt sound is requested with DamageSource.n as the cause.
            final SoundEffect sound = (SoundEffect) hurtSoundMethod.invoke(nmsEntity, DamageSource.n);
            if (sound == null)
                return null;

            // Returns the sound's key in the sound registry T as a namespaced string; a null sound
            // gives null, and any failure is printed and gives null.
            return IRegistry.T.getKey(sound).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // death sound
    @SuppressWarnings("unused")
    @Nullable
    @Override
    public String getDeathSoundName(Entity bukkitEntity) {
        final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) bukkitEntity).getHandle();

        try {
            // Same lookup as the hurt sound, with no argument.
            final SoundEffect sound = (SoundEffect) deathSoundMethod.invoke(nmsEntity);
            if (sound == null)
                return null;

            return IRegistry.T.getKey(sound).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the server attribute behind the Bukkit instance through its handle field and returns
     * the unique ids of the modifiers held in the set read through modifiersField.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Set<Object> getModifierTargets(final AttributeInstance attribute) {
        Object handle = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", attribute);

        return ((Set<AttributeModifier>) ReflectionUtil.getField(this.modifiersField, handle))
                .stream()
                .map(mod -> mod.getUniqueId())
                .collect(Collectors.toSet());
    }

    /**
     * Untyped entry point to toNbt for callers that hold a raw Tag.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Object toNbtValue(final Tag value) {
        return this.toNbt(value);
    }

    /**
     * The cast to T is unchecked and erased, so the throwable leaves unchanged. Callers write
     * throw sneakyThrow(...) so the compiler sees the path end, although the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
