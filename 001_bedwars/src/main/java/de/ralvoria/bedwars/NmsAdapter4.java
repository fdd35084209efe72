/*
 * Bridges the plugin's version-neutral calls (teams, game-state and sound packets, block and
 * entity NBT, item data, help map, commands, attributes) to the CraftBukkit v1_21_R3 server
 * classes imported above. The constructor looks up private fields, methods and constructors by
 * name through ReflectionUtil once and stores them in final fields that later methods use
 * directly. nbtToValue and valueToNbt form the shared conversion between server NBT objects and
 * the plugin's Tag types, and the entity, block, metadata, item and SNBT methods all route through
 * this pair. Packets reach players through getConnection(...).b(packet), and data-version
 * conversion goes through DataConverterRegistry or the reflected members used by fixItemNbt.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Dynamic;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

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
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTameableAnimal;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSit;
import net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.entity.player.PlayerInventory;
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
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.entity.TileEntityTypes;
import net.minecraft.world.level.block.state.BlockStateList;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.chunk.Chunk;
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
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_21_R3.CraftRegistry;
import org.bukkit.craftbukkit.v1_21_R3.CraftServer;
import org.bukkit.craftbukkit.v1_21_R3.CraftSound;
import org.bukkit.craftbukkit.v1_21_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R3.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_21_R3.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R3.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_21_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R3.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.v1_21_R3.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_21_R3.util.CraftMagicNumbers;
import org.bukkit.craftbukkit.v1_21_R3.util.CraftNamespacedKey;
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
 * Passes the version straight to AttributeVersionAdapter2; the rest of the state is the reflective
 * handles resolved in the constructor, which are not reassigned after it.
 */
public class NmsAdapter4 extends AttributeVersionAdapter2 {

    /**
     * Constructor of PacketPlayOutScoreboardTeam that takes a RegistryFriendlyByteBuf;
     * sendTeamRemoval builds its packet through it from hand-written buffer contents.
     */
    private final Constructor<?> teamPacketConstructor;
    /**
     * Static map read from field "a" of the nested PacketPlayOutGameStateChange.a class, keyed by
     * the integer type that sendGameStateChange receives.
     */
    private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateEvents;
    /**
     * Static DataWatcherObject read from EntityHuman; enableSkinLayers writes a byte through it on
     * a given entity.
     */
    private final DataWatcherObject<Byte> skinLayersWatcher;
    /**
     * PropertyManager method taking two Strings; getServerProperty calls it with the property name
     * and null.
     */
    private final Method propertyGetter;
    /**
     * playerInfoEntries is rewritten by setGameModeForPlayers, anvilAccess is replaced by
     * openAnvilGui, and attributeModifiers is read by getModifierTargets.
     */
    private final Field playerInfoEntries, anvilAccess, attributeModifiers;
    /**
     * Constructor of the nested "$a" class, called by fixItemNbt with an id string, an int and a
     * Dynamic.
     */
    private final Constructor<?> fixerConstructor;
    /**
     * fixerUpdate is invoked with a null receiver and fixerGetter on the object the constructor
     * above created; fixItemNbt calls them in that order.
     */
    private final Method fixerGetter, fixerUpdate;

    public NmsAdapter4(final int version) {
        super(version);

        try{
            // Loaded by name before the other lookups because the fixer constructor, the getter
            // and the update method all use this class as owner or parameter type.
            final Class<?> fixerClass = Class.forName(ItemStackComponentizationFix.class.getName() + "$a");

            /*
             *  PacketPlayOutGameStateChange
             */
            this.gameStateEvents = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(
                    PacketPlayOutGameStateChange.a.class,
                    "a",
                    null);

            /*
             *  EntityHuman
             */
            this.skinLayersWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(
                    EntityHuman.class,
                    "bW",
                    null);
            /*
             *  PropertyManager
             */
            this.propertyGetter = ReflectionUtil.findDeclaredMethod(
                    PropertyManager.class,
                    "a",
                    String.class,
                    String.class);

            /*
             *  ClientboundPlayerInfoUpdatePacket
             */
            this.playerInfoEntries = ReflectionUtil.findField(
                    ClientboundPlayerInfoUpdatePacket.class,
                    "c");
            /*
             *  ContainerAnvilAbstract
             */
            this.anvilAccess = ReflectionUtil.findField(
                    ContainerAnvilAbstract.class,
                    "q");
            /*
             *  PacketPlayOutScoreboardTeam
             */
            this.teamPacketConstructor = ReflectionUtil.findConstructor(
                    PacketPlayOutScoreboardTeam.class,
                    RegistryFriendlyByteBuf.class);
            /*
             *  ItemStackComponentizationFix
             */
            this.fixerConstructor = ReflectionUtil.findConstructor(
                    fixerClass,
                    String.class,
                    int.class,
                    Dynamic.class);
            // No-argument declared method "a" on the nested class, read only after fixerUpdate has
            // run on the same instance.
            this.fixerGetter = ReflectionUtil.findDeclaredMethod(
                    fixerClass,
                    "a");
            // fixItemNbt invokes this with a null receiver, which reflection accepts only for a
            // static method.
            this.fixerUpdate = ReflectionUtil.findDeclaredMethod(
                    ItemStackComponentizationFix.class,
                    "a",
                    fixerClass,
                    Dynamic.class);
            /*
             *  AttributeModifiable
             */
            this.attributeModifiers = ReflectionUtil.findField(
                    AttributeModifiable.class,
                    "g");

            // check
            for(final Field field : getClass().getDeclaredFields()){
                // Only private instance fields are checked; static and non-private fields are
                // skipped, so the check covers the handles declared above.
                if(!Modifier.isPrivate(field.getModifiers()) || Modifier.isStatic(field.getModifiers()))
                    continue;

                // A lookup that returned null instead of throwing is turned into a
                // SecurityException naming the field and its type, which the catch below rethrows
                // unchanged.
                if(field.get(this) == null)
                    throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
            }
        }catch(final Throwable err){
            // throwOriginal throws itself and never returns; the outer throw only tells the
            // compiler this path ends, so the final fields need no assignment on it.
            throw throwOriginal(err);
        }
    }

    /**
     * Throws any Throwable unwrapped: the cast to the type parameter is erased at runtime, so
     * checked exceptions pass through without a throws clause on the caller or a wrapping
     * RuntimeException.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwOriginal(final Throwable t) throws T{
        throw (T) t;
    }

    @Override
    public void navigateTo(final Entity entity, final Location loc){
        // The casts require a CraftEntity whose handle is an EntityInsentient; any other entity
        // fails with a ClassCastException.
        final EntityInsentient handle = (EntityInsentient) ((CraftEntity) entity).getHandle();
        // The cast to Navigation runs before the null check, so it applies on both branches even
        // though only the null branch uses the variable.
        final Navigation navigation = (Navigation) handle.P();

        // A null location takes the separate branch and returns without a target; otherwise the
        // coordinates go to the same navigation object with a fixed 1.0 as the last argument.
        if(loc == null){
            navigation.m();
            return;
        }

        handle.P().a(loc.getX(), loc.getY(), loc.getZ(), 1.0);
    }

    @Override
    public void sendWorldTimePacket(final Player player, final long dayProgress){
        // The first argument is the player's own current time from Bukkit and only the second
        // comes from the caller, so the two values can differ.
        final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(
                player.getPlayerTime(),
                dayProgress,
                false);
        getConnection(((CraftPlayer) player).getHandle()).b(packet);
    }

    @SuppressWarnings("deprecation")
	@Override
    public void sendGameStateChange(final Player player, final int type, final float amount){
        // Types with no entry in the reflected map send nothing and return silently.
        final PacketPlayOutGameStateChange.a event = this.gameStateEvents.get(type);

        if(event == null)
            return;

        getConnection(((CraftPlayer) player).getHandle()).b(new PacketPlayOutGameStateChange(
                event,
                amount));
    }

    @Override
    public void sendTeam(final Collection<Player> players,
                                final ScoreboardTeam2 teamData){
        // remove the team first, then re-create it
        sendTeamRemoval(players, teamData.getName());

        // create team packet
        final ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), teamData.getName());

        // Empty prefix or suffix strings leave the team's value unset instead of setting an empty
        // component.
        if(!teamData.getPrefix().isEmpty())
            team.b(CraftChatMessage.fromStringOrNull(teamData.getPrefix())); // Set Prefix
        if(!teamData.getSuffix().isEmpty())
            team.c(CraftChatMessage.fromStringOrNull(teamData.getSuffix())); // Set Suffix
        if(teamData.getColor() != null)
        	team.a(EnumChatFormat.a(teamData.getColor().getChar())); // Set Color
        // Mapping by ordinal requires the plugin enum to declare its constants in the same order
        // as the server enum; a different order picks the wrong value and an extra constant throws
        // ArrayIndexOutOfBoundsException.
        team.a(ScoreboardTeamBase.EnumNameTagVisibility.values()[teamData.getNameTagVisibility().ordinal()]); // Set NameTagVisibility
        team.a(ScoreboardTeamBase.EnumTeamPush.values()[teamData.getCollisionRule().ordinal()]); // Set CollisionRule
        // Members must be added before the packet is built, since the packet is created from the
        // team afterwards.
        team.g().addAll(teamData.getEntries()); // Set Entries/Members

        // create packet
        final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

        // send
        for(final Player player: players)
            getConnection(((CraftPlayer) player).getHandle()).b(packet);
    }

    @SuppressWarnings({"deprecation", "removal"})
	@Override
    public void sendTeamRemoval(final Collection<Player> players,
                                 final String teamName){
        // The buffer is released in the finally block whether or not the packet could be built.
        final ByteBuf buf = Unpooled.directBuffer();

        try{
            final RegistryFriendlyByteBuf friendlyBuf = new RegistryFriendlyByteBuf(buf, IRegistryCustom.b);

            // The write order, name then the int, has to match the order in which the reflected
            // constructor reads the buffer.
            friendlyBuf.a(teamName); // name
            friendlyBuf.l(1); // method

            // Any reflective failure is printed and no player receives a packet; the buffer is
            // still released.
            try{
                // create packet
                final PacketPlayOutScoreboardTeam packet = (PacketPlayOutScoreboardTeam) this.teamPacketConstructor.newInstance(friendlyBuf);

                // send
                for(final Player player: players)
                    getConnection(((CraftPlayer) player).getHandle()).b(packet);
            }catch(final Exception e){
                e.printStackTrace();
            }
        }finally{
            // Release happens only after the send loop, so the buffer stays live while the packet
            // is built from it.
            buf.release();
        }
    }

    @Override
    public void setGameModeValue(final Player player,
                                 final int id){
        // Delegates with fixed type 3 and the id as the float amount; if the game-state map has no
        // entry 3, nothing is sent.
        sendGameStateChange(player, 3, id);
    }

    @Override
    public void setGameModeForPlayers(final Player player,
                                      final List<Player> targets,
                                      final int id){
        // The player's own handle is not changed; only the packet entries carry the new game mode,
        // and only the targets receive it.
        final EntityPlayer handle = ((CraftPlayer) player).getHandle();
        final ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(
                ClientboundPlayerInfoUpdatePacket.a.c,
                handle);

        // Swap out the game modes
        try{
            // An empty entry list leaves the packet untouched, so it is sent with its original
            // contents.
            final List<?> list = (List<?>) this.playerInfoEntries.get(packet);

            if(!list.isEmpty()){
                final List<Object> newEntries = new ArrayList<>(list.size());

                // Each entry is rebuilt with all components copied except the fifth, which becomes
                // EnumGamemode.a(id).
                for(final Object _obj: list){
                    final ClientboundPlayerInfoUpdatePacket.b oldEntry = (ClientboundPlayerInfoUpdatePacket.b) _obj;

                    newEntries.add(new ClientboundPlayerInfoUpdatePacket.b(
                        		oldEntry.a(),
                        		oldEntry.b(),
                        		oldEntry.c(),
                        		oldEntry.d(),
                        		EnumGamemode.a(id),
                        		oldEntry.f(),
                        		oldEntry.g(),
                        		oldEntry.h(),
                        		oldEntry.i()));
                    // This stores the same list object each iteration; after the last entry the
                    // field holds every rebuilt entry.
                    this.playerInfoEntries.set(packet, newEntries);
                }
            }
        }catch(final Exception e){
            // On a reflective failure the error is printed and the packet is still sent, with its
            // unmodified entries.
            e.printStackTrace();
        }

        // send packet
        for(final Player target: targets)
            getConnection(((CraftPlayer) target).getHandle()).b(packet);
    }

    @Override
    public Inventory openAnvilGui(final AnvilGUI gui,
                                          final Player player){
        final EntityPlayer handle = ((CraftPlayer) player).getHandle();
        // The cloned location is captured by the ContainerAccess below, so its world and block
        // position stay fixed at the moment of opening.
        final Location location = player.getLocation().clone();
        // The same id goes into the container and into the open-window packet, which ties the
        // client window to this container.
        final int nextId = handle.nextContainerCounter();
        final PlayerInventory inv = handle.gi();
        // The anonymous subclass replaces the anvil's c, which returns true for any human here,
        // and d, which does nothing.
        final ContainerAnvil container = new ContainerAnvil(nextId, inv) {

            @Override
            public boolean c(final EntityHuman human){
                return true;
            }

            @Override
            public void d(final EntityHuman human){}
        };

        try{
            // The replacement access returns an empty Optional from a(...) without calling the
            // function, and answers getWorld and getPosition from the captured location.
            this.anvilAccess.set(container, new ContainerAccess() {

                @Override
                public <T> Optional<T> a(final BiFunction<World, BlockPosition, T> function){
                    return Optional.empty();
                }

                @Override
                public World getWorld(){
                    return ((CraftWorld) location.getWorld()).getHandle();
                }

                @Override
                public BlockPosition getPosition(){
                    return new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
                }
            });
        }catch(IllegalArgumentException | IllegalAccessException | SecurityException e){
            // If setting the field fails, the error is printed and the container keeps the access
            // it was constructed with.
            e.printStackTrace();
        }

        // empty title on the container itself
        container.setTitle(IChatBaseComponent.i());

        // set first items
        final org.bukkit.inventory.Inventory inventory = container.getBukkitView().getTopInventory();
        // Slot 0 of the top inventory is filled before the window packet is sent.
        inventory.setItem(0, createAnvilInputItem(gui));

        // create packet and send
        final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(
                nextId,
                Containers.i,
                CraftChatMessage.fromStringOrNull(gui.getTitle()));

        getConnection(handle).b(packet);

        // The container is stored on the handle and then passed to handle.a(...), both after the
        // open packet has been sent.
        handle.cd = container;
        handle.a(container);

        // The returned inventory is the container's own top inventory, so writes to it act on this
        // anvil.
        return inventory;
    }

    @Override
    public String getServerProperty(final String name){
        try{
            // The cast requires a DedicatedServer; a ClassCastException or a reflective error is
            // caught below and yields null.
            return (String) this.propertyGetter.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), name, null);
        }catch(final Exception e){
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void teleportWithoutEvent(final Entity entity,
                                     final Location loc){
        // Non-player entities are moved through the handle directly; players take the connection
        // or respawn path in the else branch.
        if(!(entity instanceof CraftPlayer)){
            final net.minecraft.world.entity.Entity handle = ((CraftEntity) entity).getHandle();

            // Across worlds only the coordinates go to c(...); within the same world a(...) also
            // gets yaw and pitch, and q(...) the yaw again.
            if(!loc.getWorld().equals(entity.getWorld()))
                handle.c(loc.getX(), loc.getY(), loc.getZ());
            else{
                handle.a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
                handle.q(loc.getYaw());
            }
        }else{
            final EntityPlayer handle = ((CraftPlayer) entity).getHandle();

            // Same world moves the player through the connection; a different world goes through
            // the server's respawn with RespawnReason.PLUGIN and the target location.
            if(entity.getWorld().equals(loc.getWorld()))
                getConnection(handle).teleport(loc);
            else
                ((CraftServer) Bukkit.getServer()).getHandle().respawn(
                        handle,
                        true,
                        net.minecraft.world.entity.Entity.RemovalReason.e,
                        PlayerRespawnEvent.RespawnReason.PLUGIN,
                        loc);
        }
    }

    @Override
    public void sendPacket(final Player player,
                           final Object rawPacket){
        // rawPacket must be a server Packet; any other object fails the cast with a
        // ClassCastException.
        final Packet<?> packet = (Packet<?>) rawPacket;
        getConnection(((CraftPlayer) player).getHandle()).b(packet);
    }

    @Override
    public CompoundTag2 getEntityNbt(final Entity entity){
        // nbtToValue returns a CompoundTag2 only for type id 10, so the cast relies on the handle
        // returning a compound.
        return (CompoundTag2) nbtToValue(((CraftEntity) entity).getHandle().f(new NBTTagCompound()));
    }

    @SuppressWarnings("deprecation")
	private Tag<?> nbtToValue(final NBTBase base){
        // Dispatches on the NBT type id; each case casts to the class paired with that id, and ids
        // without a case, such as 0, return null.
        switch(base.b()){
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
                // Strings become ItemIdTag, read back through u_(); valueToNbt maps ItemIdTag back
                // under STRING.
                return new ItemIdTag(base.u_());

            case 9:
                final NBTTagList list = (NBTTagList) base;
                // Entries that convert to null are skipped, so the plugin list can be shorter than
                // the NBT list.
                final ListTag listTag = new ListTag(new ArrayList<>(list.size()));

                for(int i = 0; i < list.size(); i++){
                    final Tag<?> _entry = nbtToValue(list.k(i));

                    if(_entry == null)
                        continue;
                    listTag.getValue().add(_entry);
                }

                return listTag;

            case 10:
                final NBTTagCompound compound = (NBTTagCompound) base;
                // The capacity comes from compound.f(); keys are walked through e() and values
                // read with c(key).
                final CompoundTag2 compoundTag = new CompoundTag2(new ArrayList<>(compound.f()));

                for(final String key: compound.e()){
                    final Tag<?> _entry = nbtToValue(compound.c(key));

                    if(_entry == null)
                        continue;
                    compoundTag.getValue().add(new CompoundEntry(key, _entry));
                }

                return compoundTag;

            case 11:
                return new IntArrayTag2(((NBTTagIntArray) base).g());

            case 12:
                return new LongArrayTagValue(((NBTTagLongArray) base).g());
        }

        return null;
    }

    @SuppressWarnings("deprecation")
	public NBTBase valueToNbt(final Tag<?> value){
        // Reverse of nbtToValue. BOOLEAN has no counterpart there, so true becomes an NBTTagByte
        // of 1 and reads back as ByteTag2 with value 1, not as BooleanTag.
        switch(value.getType()){
            case BOOLEAN:
                // true maps to 1 and false to 0.
                return NBTTagByte.a((byte) (((BooleanTag) value).getValue().booleanValue() ? 1 : 0));

            case BYTE:
                return NBTTagByte.a(((ByteTag2) value).getValue().byteValue());

            case SHORT:
                return NBTTagShort.a(((NBTShortValue) value).getValue().shortValue());

            case INTEGER:
                return NBTTagInt.a(((IntTag2) value).getValue().intValue());

            case LONG:
                return NBTTagLong.a(((LongTagValue) value).getValue().longValue());

            case FLOAT:
                return NBTTagFloat.a(((FloatTag2) value).getValue().floatValue());

            case DOUBLE:
                return NBTTagDouble.a(((DoubleTag2) value).getValue().doubleValue());

            case ARRAY_BYTE:
                return new NBTTagByteArray(((ByteArrayTag2) value).getValue());

            case ARRAY_INTEGER:
                return new NBTTagIntArray(((IntArrayTag2) value).getValue());

            case ARRAY_LONG:
                return new NBTTagLongArray(((LongArrayTagValue) value).getValue());

            case STRING:
                return NBTTagString.a(((ItemIdTag) value).getValue());

            // Children that convert to null are left out of the list instead of failing the whole
            // conversion.
            case COLLECTION:
                final ListTag listTag = (ListTag) value;
                final NBTTagList list = new NBTTagList();

                for(final Tag<?> _entry: listTag.getValue()){
                    final NBTBase _nbt = valueToNbt(_entry);

                    if(_nbt == null)
                        continue;
                    list.add(_nbt);
                }

                return list;

            // COLLECTION_FLAGS entries become keys of the compound; entries whose value converts
            // to null are dropped.
            case COLLECTION_FLAGS:
                final CompoundTag2 compoundTag = (CompoundTag2) value;
                final NBTTagCompound compound = new NBTTagCompound();

                for(final CompoundEntry _entry: compoundTag.getValue()){
                    final NBTBase _nbt = valueToNbt(_entry.getValue());

                    if(_nbt == null)
                        continue;
                    compound.a(_entry.getKey(), _nbt);
                }

                return compound;
        }

        // Types without a case return null, which toSnbt turns into a null string.
        return null;
    }

    @Override
    public Object adaptObject(final Object rawHologramNbt,
                              final int oldVersion){
        // The compound passed in is changed in place and the same object is returned, converted or
        // not.
        final NBTTagCompound hologramNbt = (NBTTagCompound) rawHologramNbt;

        /*
         *  Fetch type
         */
        final NBTTagString typeNbt = (NBTTagString) hologramNbt.c("type");

        // Without a "type" entry there is nothing to convert and the input is returned as is.
        if(typeNbt == null)
            return hologramNbt;

        /*
         *  Convert to world version
         */
        final int toVersion = SharedConstants.b().d().c();

        MinecraftKey blockId = MinecraftKey.a(typeNbt.u_());
        Optional<Block> blockGetOp = BuiltInRegistries.e.b(blockId);

        // Only ids the current block registry does not know are run through the converter from
        // oldVersion to toVersion.
        if(blockGetOp.isEmpty()){
            // convert from old to new version
            Dynamic<NBTBase> dh = new Dynamic(
                    DynamicOpsNBT.a,
                    NBTTagString.a(blockId.toString()));

            dh = DataConverterRegistry.a().update(
                    DataConverterTypes.C,
                    dh,
                    oldVersion,
                    toVersion);

            blockId = MinecraftKey.a(((NBTBase) dh.getValue()).u_());
            blockGetOp = BuiltInRegistries.e.b(blockId);

            // If the converted id is still unknown, the compound is returned with its old "type".
            if(blockGetOp.isEmpty())
                return hologramNbt;

            // The converted id is written back only on this path; a type that resolved directly is
            // left untouched.
            hologramNbt.a("type", dh.getValue());
        }

        /*
         *  Convert types in hologram
         */
        final NBTTagCompound hologramItemNbt = (NBTTagCompound) hologramNbt.c("hologram");

        // no item data
        if(hologramItemNbt == null)
            return hologramNbt;

        // not a tile entity, cant convert
        if(!(blockGetOp.get() instanceof ITileEntity))
            return hologramNbt;

        // fetch entity type
        MinecraftKey entityId = blockId;

        // Registry j holds TileEntityTypes, as the stream below shows; when the block key is not
        // one of its keys, the first type whose a(state) accepts the block's state supplies the
        // id.
        if(!BuiltInRegistries.j.d(entityId)){
            // try convert
            final IBlockData state = blockGetOp.get().m();
            final Optional<TileEntityTypes<?>> _entityTypeOp = BuiltInRegistries.j.s()
                    .filter(type -> type.a(state))
                    .findFirst();
            final MinecraftKey _entityId = _entityTypeOp.isPresent() ? BuiltInRegistries.j.b(_entityTypeOp.get()) : null;

            // With no matching type the hologram data is returned unconverted.
            if(_entityId == null)
                return hologramNbt;

            entityId = _entityId;
        }

        // convert
        final NBTTagCompound hologramUpdateNbt = hologramItemNbt.i();
        // The "id" entry is set before conversion and stays in the stored result.
        hologramUpdateNbt.a("id", entityId.toString());

        final Dynamic<NBTBase> dh = new Dynamic(
                DynamicOpsNBT.a,
                hologramUpdateNbt);
        hologramNbt.a("hologram", (NBTBase) DataConverterRegistry.a().update(
                DataConverterTypes.s,
                dh,
                oldVersion,
                toVersion)
            .getValue());

        return hologramNbt;
    }

    @Override
    public Object adaptEntityObject(final EntityType type,
            						final Object o,
									final int oldVersion){
        // Like adaptObject, the target is the current version; oldVersion is whatever the caller
        // stored with the data.
        final int toVersion = SharedConstants.b().d().c();
        final NBTTagCompound nbt = ((NBTTagCompound) o).i();

        // The "id" entry is overwritten with the Bukkit type's key before conversion, whatever id
        // the input held.
        nbt.a("id", type.getKey().toString());
        final Dynamic<NBTBase> dh = new Dynamic(DynamicOpsNBT.a, nbt);
        
        return DataConverterRegistry.a().update(
                DataConverterTypes.B,
                dh,
                oldVersion,
                toVersion)
            .getValue();
    }

    @SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
	@Override
    @Nullable
    public CompoundTag2 getBlockNbt(final Location location){
        // Collects up to three entries, "type", "hologram" and "state", which adaptObject and
        // setBlockNbt read back by the same names.
        final CompoundTag2 tag = new CompoundTag2();
        final World world = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        // block type
        tag.addEntry(new CompoundEntry("type", new ItemIdTag(getBlockKey(world.a_(pos).b()).a())));

        // extra data like for banners
        final TileEntity blockEntity = world.c_(pos);

        if(blockEntity != null){
            // The block entity's data is read with IRegistryCustom.b as registry access.
            final NBTTagCompound blockDataCompound = blockEntity.b(IRegistryCustom.b);

            // more than just the id and position entries (id, x, y, z)
            if(blockDataCompound.f() >= 5){
                final CompoundTag2 _nbt = (CompoundTag2) nbtToValue(blockDataCompound);

                // These entries are stripped because setBlockNbt writes x, y and z from the target
                // location before loading the data, so stored coordinates would be replaced
                // anyway.
                _nbt.removeEntry("id");
                _nbt.removeEntry("x");
                _nbt.removeEntry("y");
                _nbt.removeEntry("z");

                tag.getValue().add(new CompoundEntry("hologram", _nbt));
            }
        }

        // block states
        final CompoundTag2 statesTag = new CompoundTag2();

        // Each state value is stored as a string through its property, which lets setBlockNbt
        // parse it back with the same property.
        for(final Map.Entry<net.minecraft.world.level.block.state.properties.IBlockState<?>, Comparable<?>> entry: world.a_(pos).G().entrySet())
            statesTag.addEntry(new CompoundEntry(
                    entry.getKey().f(),
                    new ItemIdTag(stateToString(entry.getKey(), entry.getValue()))));

        // Blocks without state properties get no "state" entry at all.
        if(!statesTag.getValue().isEmpty())
            tag.addEntry(new CompoundEntry("state", statesTag));

        return !tag.getValue().isEmpty() ? tag : null;
    }

    /**
     * The unchecked cast binds the wildcard property to its own T so b(...) accepts the value; the
     * value comes from the same property's entry, so the types agree.
     */
    private static <T extends Comparable<T>> String stateToString(final net.minecraft.world.level.block.state.properties.IBlockState<T> property,
                                                                  final Comparable<?> value){
        return property.b((T) value);
    }

    @SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
	@Override
    public boolean setBlockNbt(final Location location,
                                   final Object rawNbt,
                                   final Function<String, Collection<String>> tagsProvider){
        final NBTTagCompound nbt = (NBTTagCompound) rawNbt;
        final NBTTagCompound hologramNbt = (NBTTagCompound) nbt.c("hologram");
        final NBTTagCompound blockStatesNbt = (NBTTagCompound) nbt.c("state");
        final NBTTagString typeNbt = (NBTTagString) nbt.c("type");
        final World world = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        if(typeNbt == null)
            return false;

        final MinecraftKey key = MinecraftKey.a(typeNbt.u_());
        final Optional<Block> blockOptional = BuiltInRegistries.e.b(key);

        if(!blockOptional.isPresent())
            return false;

        // figure block data
        IBlockData blockData = blockOptional.get().m();

        if(blockStatesNbt != null){
            final BlockStateList<Block, IBlockData> stateDefinition = blockOptional.get().l();

            for(final String name: blockStatesNbt.e()){
                final NBTBase entryTag = blockStatesNbt.c(name);

                // Only string entries are parsed as states, matching how getBlockNbt stores them.
                // Non-string entries, unknown property names and unparsable values are skipped one
                // by one, so a partly valid state still places the block.
                if(entryTag.b() != 8)
                    continue;

                // An unknown property name returns null here and is skipped.
                final net.minecraft.world.level.block.state.properties.IBlockState<?> property = stateDefinition.a(name);

                if(property == null)
                    continue;

                final Optional<?> value = property.b(entryTag.u_());

                if(!value.isPresent())
                    continue;

                blockData = withBlockState(blockData, property, value.get());
            }
        }

        // place
        final Chunk spigotChunk = world.d(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        // The previous state is read before the world is changed; the second call below receives
        // it along with the new data.
        final IBlockData originalBlockData = spigotChunk.a_(pos);

        // The second call runs only when the first reports success.
        if(world.a(pos, blockData, 1042))
                world.a(pos, originalBlockData, blockData, 3);

        // tile entity custom data
        if(hologramNbt != null){
            final TileEntity blockEntity = world.c_(pos);

            if(blockEntity != null){
                // Coordinates are written into the stored compound itself, so the caller's NBT
                // object keeps the target position afterwards.
                hologramNbt.a("x", location.getBlockX());
                hologramNbt.a("y", location.getBlockY());
                hologramNbt.a("z", location.getBlockZ());
                // Data is loaded only if a block entity exists at the position after placement;
                // otherwise the hologram entry is ignored.
                blockEntity.d(hologramNbt, IRegistryCustom.b);
            }
        }

        return true;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(final IBlockData blockData,
                                                                                    final Object property,
                                                                                    final Object value){
        return blockData.b((net.minecraft.world.level.block.state.properties.IBlockState) property, (Comparable) value);
    }

    @Override
    public org.bukkit.entity.Entity spawnEntity(final org.bukkit.World world,
                                                final EntityType type,
                                                final Object nbt){
        final WorldServer handle = ((CraftWorld) world).getHandle();

        // create nms entity
        final net.minecraft.world.entity.Entity entity = getEntityType(type.getName()).a(handle, EntitySpawnReason.f);

        // The compound is applied through g before the entity goes to the world's e, so the data
        // is in place when the world receives it.
        entity.g((NBTTagCompound) nbt);
        handle.e(entity);

        // create bukkit entity
        return entity.getBukkitEntity();
    }

    @SuppressWarnings("unused")
	@Override
    public void disableSitting(final org.bukkit.entity.Entity bukkitEntity){
        // swap the sit goal for one that never activates
        final EntityTameableAnimal handle = (EntityTameableAnimal) ((CraftEntity) bukkitEntity).getHandle();

        // One instance whose b() returns false is shared by every replaced entry.
        final PathfinderGoalSit sitGoal = new PathfinderGoalSit(handle) {

            @Override
            public boolean b(){
                return false;
            }
        };

        try{
            final Set<PathfinderGoalWrapped> set = handle.bS.b();
            final Iterator<PathfinderGoalWrapped> ite = set.iterator();
            final List<PathfinderGoalWrapped> newEntries = new ArrayList<>(2);

            // Matching entries are removed through the iterator and their replacements collected
            // separately; adding to the set while iterating would break the iterator.
            while(ite.hasNext()){
                final PathfinderGoalWrapped entry = ite.next();

                if(!(entry.k() instanceof PathfinderGoalSit))
                    continue;

                ite.remove();
                // Each replacement keeps the old entry's i() value as its first constructor
                // argument, so only the goal object changes.
                newEntries.add(new PathfinderGoalWrapped(
                        entry.i(),
                        sitGoal));
            }

            // Replacements are added after the loop; any failure is printed and may leave the set
            // with entries removed but not re-added.
            set.addAll(newEntries);
        }catch(final Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public PlayerSkin getPlayerSkin(final Player player){
        final GameProfile gameProfile = ((CraftPlayer) player).getProfile();

        // Returns null when the profile has no properties or no "textures" entry; with several,
        // the first one returned by the iterator is used.
        if(gameProfile.getProperties().isEmpty())
            return null;

        final Collection<Property> properties = gameProfile.getProperties().get("textures"); // "textures" is constant

        if(properties.isEmpty())
            return null;

        final Property property = properties.iterator().next();
        final String value = property.value();
        final String signature = property.signature();

        return new PlayerSkin(value, signature);
    }

    @Override
    public CompoundTag2 getPlayerAbilities(Player player) {
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        NBTTagCompound compound = new NBTTagCompound();
        // The abilities are written into a fresh compound and read back as the "abilities" entry,
        // which setPlayerAbilities wraps the same way.
        handle.gj().a(compound);

        return (CompoundTag2) ((CompoundTag2) nbtToValue(compound)).getEntry("abilities").getValue();
    }

    @Override
    public void setPlayerAbilities(Player player, CompoundTag2 tag) {
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        NBTTagCompound nbt = new NBTTagCompound();
        // The tag is wrapped under "abilities" to mirror getPlayerAbilities, so a tag from the
        // getter can be passed back unchanged; x() runs after the values are loaded.
        nbt.a("abilities", valueToNbt(tag));
        handle.gj().b(nbt);
        handle.x();
    }

    @Override
    public String getDeathMessage(Player player) {
        return ((CraftPlayer) player).getHandle().eQ().a().getString();
    }

    @SuppressWarnings("deprecation")
	@Override
    public Material getMaterialByData(Material material, byte data) {
        // The material is first turned into its legacy form, then the legacy material plus the
        // data byte is mapped back to a current material.
        material = CraftMagicNumbers.INSTANCE.toLegacy(material);
        return CraftMagicNumbers.INSTANCE.fromLegacy(new MaterialData(material, data));
    }

    @Override
    public String getBlockDataName(BlockData data) {
        // Returns the block's registry key as a string, looked up through getBlockKey.
        return getBlockKey(((CraftBlockData) data).getState().b()).toString();
    }

    @Override
    public void enableSkinLayers(Object rawEntity){
        EntityHuman entity = (EntityHuman) rawEntity;
        // rawEntity must be an EntityHuman; the fixed byte goes into the watcher read in the
        // constructor.
        entity.au().a(this.skinLayersWatcher, (byte) 127);
    }

    @Override
    public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> items){
        // All slots go into a single equipment packet; the array holds exactly one element, and
        // pairs follow the map's iteration order.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> pairItems = new ArrayList<>(items.size());

        for(Map.Entry<HologramEquipment.Slot, ItemStack> entry: items.entrySet()){
            // Slots are mapped by the plugin slot's getInternalIdV17 value, and each item is
            // converted with asNMSCopy.
            EnumItemSlot slot = EnumItemSlot.a(entry.getKey().getInternalIdV17());
            net.minecraft.world.item.ItemStack item = CraftItemStack.asNMSCopy(entry.getValue());
            pairItems.add(new Pair<>(slot, item));
        }

        return new Object[]{new PacketPlayOutEntityEquipment(
                entityId,
                pairItems)};
    }

    @Override
    public void setMetaData(final ItemMeta meta,
                            final String key,
                            @Nullable Tag<?> value) {
        try {
            // All keys live inside one wrapper compound stored under getPluginName() in the
            // container's raw map.
            final Map<String, NBTBase> raw = ((CraftPersistentDataContainer) meta.getPersistentDataContainer()).getRaw();

            // remove
            if(value == null){
                NBTTagCompound compound = (NBTTagCompound) raw.get(getPluginName());
                if(compound == null)
                    return;

                // A null value removes the key. The wrapper compound under getPluginName() holds
                // all keys and is dropped as a whole once g() holds.
                compound.r(key);

                // remove wrapper
                if(compound.g())
                    raw.remove(getPluginName());

                return;
            }

            ((NBTTagCompound) raw.computeIfAbsent(getPluginName(), (s) -> new NBTTagCompound()))
                    .a(key, valueToNbt(value));
        }catch(Exception e){
            // Failures, such as a container that is not a CraftPersistentDataContainer, are
            // printed and leave the meta unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public Tag<?> getMetaData(final ItemMeta meta,
                                   final String key){
        try{
            final Map<String, NBTBase> raw = ((CraftPersistentDataContainer) meta.getPersistentDataContainer()).getRaw();
            // Returns null when the wrapper or the key is missing, and also when any exception
            // occurs.
            final NBTTagCompound compound = (NBTTagCompound) raw.get(getPluginName());

            if(compound == null)
                return null;

            NBTBase nbt = compound.c(key);
            if(nbt == null)
                return null;

            return nbtToValue(nbt);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void playPickupAnimation(final org.bukkit.entity.Entity collector,
                             final org.bukkit.entity.Entity item,
                             final int amount){
        ((EntityLiving) ((CraftEntity) collector).getHandle()).a(((CraftEntity) item).getHandle(), amount);
    }

    /*
     *  GENERAL UTIL
     */
    @Override
    public boolean isSectionEmpty(final org.bukkit.World world,
                              final int x,
                              final int y,
                              final int z){
        // x and y select the chunk, and z is shifted left by 4 before going through f, whose
        // result picks the section: z 3 becomes 48.
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        final ChunkSection chunkSection = nmsWorld.d(x, y).b(nmsWorld.f(z << 4));

        // True when no section is returned or when the section's c() holds.
        return chunkSection == null || chunkSection.c();
    }

    @Override
    public ItemStack createItemFromNbt(final CompoundTag2 tag) {
        try {
            // The flat item compound is split into its "tag" compound, or an empty one when
            // absent, its "id" string and its "Count" int.
            final NBTTagCompound nbt = (NBTTagCompound) valueToNbt(tag);
            final NBTTagCompound nbtCompound = fixItemNbt(
                    nbt.e("tag") ? nbt.p("tag") : new NBTTagCompound(),
                    nbt.l("id"),
                    nbt.f("Count")
            );

            // If the converted compound does not parse, the constant ItemStack.j is mirrored
            // instead; any exception is wrapped in a RuntimeException.
            return CraftItemStack.asCraftMirror(
                    net.minecraft.world.item.ItemStack.a(
                            (HolderLookup.a) CraftRegistry.getMinecraftRegistry(),
                            nbtCompound
                    ).orElse(net.minecraft.world.item.ItemStack.j)
            );
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ItemStack withItemData(final ItemStack itemStack,
                                  final String data){
        try{
            // asNMSCopy works on a copy, so the caller's ItemStack is not modified; a new mirror
            // is returned.
            final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(itemStack);
            NBTTagCompound nms = MojangsonParser.a(data);

            // A null parse result or null item returns the input unchanged.
            if(nms == null || nmsItem == null)
                return itemStack;

            // apply used data version
            nms = fixItemNbt(
                    nms,
                    BuiltInRegistries.g.b(
                            nmsItem.h()
                    ).a(),
                    nmsItem.M()
            );

            // merge both nbt
            mergeNbt((NBTTagCompound) nmsItem.a(CraftRegistry.getMinecraftRegistry()), nms);

            // If the merged compound does not parse, the plain copy of the item is returned;
            // exceptions become IllegalArgumentException.
            return CraftItemStack.asCraftMirror(
                    net.minecraft.world.item.ItemStack.a(
                        (HolderLookup.a) CraftRegistry.getMinecraftRegistry(),
                        nms
                    ).orElse(nmsItem)
            );
        } catch(Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Merges compound1 into compound2, changing compound2 only: with {a:1, b:{c:2}} and {a:5,
     * b:{d:3}}, compound2 ends as {a:1, b:{c:2, d:3}}.
     */
    private void mergeNbt(NBTTagCompound compound1, NBTTagCompound compound2){
        for(String name: compound1.e()){
            NBTBase entry1 = compound1.c(name);

            // Type id 10 marks a nested compound; it is merged recursively unless compound2's
            // p(name) reports g(), in which case compound1's sub-compound is put in whole.
            if(entry1.b() == 10){
                NBTTagCompound subCompound1 = (NBTTagCompound) entry1;
                NBTTagCompound subCompound2 = compound2.p(name);

                if(subCompound2.g())
                    compound2.a(name, subCompound1);
                else
                    mergeNbt(subCompound1, subCompound2);
            }else
                compound2.a(name, entry1);
        }
    }

    /**
     * createItemFromNbt passes the "Count" entry as the int argument. The input NBT is wrapped under
     * "tag" in a map before it goes to the fixer's data object.
     */
    private NBTTagCompound fixItemNbt(final NBTTagCompound nbt,
                                      final String id,
                                      final int version){
        try{
            final Dynamic<NBTBase> dh = new Dynamic(
                    DynamicOpsNBT.a,
                    nbt.i());
            // The fixer object is built from the id, the int, and a map holding the data under
            // "tag".
            final Object old = this.fixerConstructor.newInstance(
                    id,
                    version,
                    dh.emptyMap().set("tag", dh));

            //  perform transform
            this.fixerUpdate.invoke(null, old, dh.emptyMap());

            return (NBTTagCompound) ((Dynamic<NBTBase>) this.fixerGetter.invoke(old)).getValue();
        }catch(final Throwable err){
            // Reflective errors are rethrown unwrapped, so an exception inside the invoked code
            // arrives as an InvocationTargetException; createItemFromNbt wraps it in
            // RuntimeException and withItemData in IllegalArgumentException.
            throw throwOriginal(err);
        }
    }

    @Override
    public Tag<?> parseSnbt(String rawKey){
        try{
            final NBTTagCompound nbt = MojangsonParser.a(rawKey);

            // A null parse result gives an empty CompoundTag2 rather than null.
            return nbt != null ? nbtToValue(nbt) : new CompoundTag2();
        }catch(final CommandSyntaxException e){
            // Only the syntax error's message is kept; the original exception is not chained.
            throw new InvalidParameterException(e.getMessage());
        }
    }

    @Override
    public String toSnbt(CompoundTag2 tag) {
        net.minecraft.nbt.NBTBase nbt = valueToNbt(tag);
        // Returns null when valueToNbt has no conversion for the tag.
        return nbt != null ? nbt.toString() : null;
    }



    /*
     *  MC INTERNAL UTIL
     */
    private static PlayerConnection getConnection(final EntityPlayer player){
        // Every packet this adapter sends goes through this connection field.
        return player.f;
    }

    private static MinecraftKey getBlockKey(final Block block){
        return BuiltInRegistries.e.b(block);
    }

    private static EntityTypes<?> getEntityType(final String name){
        // Optional.get() throws NoSuchElementException when the name is not a registered entity
        // type.
        return BuiltInRegistries.f.c(MinecraftKey.a(name)).get().a();
    }

    @Override
    public float getAttackDamage(final Player player) {
        EntityPlayer $this = ((CraftPlayer) player).getHandle();

        // With cooldown c, base damage is scaled by 0.2 + 0.8c²: base 7 gives 7 at c 1 and 2.8 at
        // c 0.5.
        float cooldown = $this.H(0.5F);
        float attackDamageF = (float) $this.h(GenericAttributes.c);
        // magicDamage is only the difference between what EnchantmentManager.a returns for the
        // base damage and the base itself.
        float magicDamage = EnchantmentManager.a($this.y(), $this.dZ(), $this, $this.dW().p(), attackDamageF) - attackDamageF;

        float j = attackDamageF * (0.2F + cooldown * cooldown * 0.8F);
        float k = magicDamage * cooldown;

        // If neither part is positive, 0 is returned before any critical check.
        if(j <= 0.0F && k <= 0.0F)
            return 0.0F;

        // The extra term joins j before the critical multiplier, while k is added after it, so the
        // 1.5 factor never applies to k.
        float preCritDamage = j + $this.dZ().h().a($this, j, $this.dW().p());

        // A critical hit needs cooldown above 0.9 plus the listed handle conditions; with
        // preCritDamage 7 and k 1, the result is 7 × 1.5 + 1 = 11.5.
        boolean critical = cooldown > 0.9F
                && $this.Y > 0.0F
                && !$this.aJ()
                && !$this.q_()
                && !$this.bj()
                && !$this.b(MobEffects.o)
                && !$this.bZ();

        critical = critical && !$this.cj();

        if(critical)
            preCritDamage *= 1.5F;

        return preCritDamage + k;
    }

    @Override
    @Nullable
    public org.bukkit.entity.Entity getEntityById(final org.bukkit.World world,
                                                  final int id){
        final net.minecraft.world.entity.Entity entity = ((CraftWorld) world).getHandle().a(id);
        // Returns null when the world has no entity with that id.
        return entity != null ? entity.getBukkitEntity() : null;
    }

    @Override
    public double getItemDamage(final ItemStack itemStack) {
        // Reads the item's attribute modifiers, with ItemAttributeModifiers.a as the value when
        // the component is absent.
        net.minecraft.world.item.ItemStack itemStack1 = CraftItemStack.asNMSCopy(itemStack);
        MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();

        ItemAttributeModifiers modifiers = itemStack1
                .a(
                        DataComponents.o,
                        ItemAttributeModifiers.a
                );

        // fake a player
        WorldServer worldServer = server.L().iterator().next();
        EntityPlayer player = new EntityPlayer(
                server,
                worldServer,
                new GameProfile(UUID.randomUUID(), "FakePlayer"),
                ClientInformation.a()
        );

        // fetch base damage
        double base = 1.0;

        // Only modifiers for attribute GenericAttributes.c count, applied in list order to a
        // running base that starts at 1.0.
        for(ItemAttributeModifiers.b modifiersEntry: modifiers.b()) {
            if(modifiersEntry.a().a() != GenericAttributes.c.a())
                continue;

            double amount = modifiersEntry.b().c();

            // a and b both add the amount, while c adds amount times the running base: base 1,
            // then a 6 gives 7, then c 0.5 gives 10.5, so order changes the result.
            switch(modifiersEntry.b().d()) {
                case a -> base += amount;
                case b -> base += amount * 1.0;
                case c -> base += amount * base;
            }
        }

        // The final damage comes from EnchantmentManager.a with the item, the temporary player, a
        // damage source built from it, and the computed base.
        return EnchantmentManager.a(
                MinecraftServer
                        .getServer()
                        .L()
                        .iterator()
                        .next(),
                itemStack1,
                player,
                player.dW().a(player),
                (float) base
        );
    }

    @Override
    public void registerCommand(final String name, final org.bukkit.command.Command command) {
        SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
        // Writing into the command map's knownCommands directly means an existing command under
        // the same name is replaced, since Map.put overwrites.
        Map knownCommands = (Map) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);
        knownCommands.put(name, command);
    }

    @Override
    public void setFlightAllowed(final Player player,
                                 final boolean allowed){
        // Sends 1.0 for true and 0.0 for false under the constant PacketPlayOutGameStateChange.m.
        this.sendPacket(player, new PacketPlayOutGameStateChange(
                PacketPlayOutGameStateChange.m,
                allowed ? 1.0f : 0.0f));
    }

    @Override
    public HelpMap wrapHelpMap(final HelpMap helpMap,
                                        final Runnable callback){
        final SimpleHelpMap simpleHelpMap = (SimpleHelpMap) helpMap;

        // The returned map is not installed by this method; setHelpMap sets whichever map is
        // passed into the server's helpMap field.
        return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {

            @Override
            public synchronized void initializeGeneralTopics(){
                // general topics + callback
                super.initializeGeneralTopics();

                try{
                    // A failing callback is printed and not rethrown, so the general topics set up
                    // by super stay in place.
                    callback.run();
                }catch(final Throwable t){
                    t.printStackTrace();
                }
            }
        };
    }

    @Override
    public void setHelpMap(final HelpMap oldHelpMap){
        try{
            // Replaces the server's helpMap field with the given map; failures are printed and
            // leave the field as it was.
            ReflectionUtil.findField(CraftServer.class, "helpMap").set(
                    Bukkit.getServer(),
                    oldHelpMap);
        }catch(final Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public Object createNmsEntity(final EntityType type,
                                 final org.bukkit.World world){
        // Same creation as spawnEntity, but no NBT is applied and the entity is not handed to the
        // world.
        return getEntityType(type.getName()).a(
                ((CraftWorld) world).getHandle(),
                EntitySpawnReason.f);
    }

    @Override
    public void initObjective(final Objective objective){
        // use a blank number format
        final ScoreboardObjective objectiveNms = (ScoreboardObjective) ReflectionUtil.getFieldValue(
                objective.getClass(),
                "objective",
                objective);
        objectiveNms.b(BlankFormat.a);
    }

    @Override
    public void playCustomSound(final Location location,
                           final String namespacedKey,
                           final float volume,
                           final float pitch,
                           final long seed){
        // The packet is built once and handed to the server's a(...) together with the location, a
        // radius and world.ai().
        final WorldServer world = ((CraftWorld) location.getWorld()).getHandle();
        final Packet<?> packet = createNamedSoundPacket(
                location,
                namespacedKey,
                volume,
                pitch,
                seed);

        world.p().ag().a(null,
                    location.getX(), location.getY(), location.getZ(),
                    volume > 1.0f ? 16.0f * volume : 16.0f,
                    world.ai(),
                    packet);
    }

    @Override
    public void playCustomSound(final Player player,
                           final Location location,
                           final String namespacedKey,
                           final float volume,
                           final float pitch,
                           final long seed){
        // Sent to this player only; the location sets where the sound plays in the packet, not who
        // hears it.
        final Packet<?> packet = createNamedSoundPacket(
                location,
                namespacedKey,
                volume,
                pitch,
                seed);
        sendPacket(player, packet);
    }

    @SuppressWarnings({"removal"})
	@Override
    public void playSound(final Location location,
                           final Sound sound,
                           final float volume,
                           final float pitch,
                           final long seed){
        // Same broadcast as the named-sound version, with the packet built from a Bukkit Sound.
        final WorldServer world = ((CraftWorld) location.getWorld()).getHandle();
        final Packet<?> packet = createSoundPacket(
                location,
                sound,
                volume,
                pitch,
                seed);

        world.p().ag().a(null,
                    location.getX(), location.getY(), location.getZ(),
                    volume > 1.0f ? 16.0f * volume : 16.0f,
                    world.ai(),
                    packet);
    }

    @Override
    public void playSound(final Player player,
                           final Location location,
                           final Sound sound,
                           final float volume,
                           final float pitch,
                           final long seed){
        // Only this player receives the packet, regardless of distance to the location.
        final Packet<?> packet = createSoundPacket(
                location,
                sound,
                volume,
                pitch,
                seed);
        sendPacket(player, packet);
    }

    private static Packet<?> createSoundPacket(final Location location,
                                               final Sound sound,
                                               final float volume,
                                               final float pitch,
                                               final long seed){
        // Every sound goes out under SoundCategory.a; the seed is passed through unchanged.
        return new PacketPlayOutNamedSoundEffect(
                CraftSound.bukkitToMinecraftHolder(sound),
                SoundCategory.a,
                location.getX(),
                location.getY(),
                location.getZ(),
                volume,
                pitch,
                seed);
    }

    private static Packet<?> createNamedSoundPacket(final Location location,
                                                    final String namespacedKey,
                                                    final float volume,
                                                    final float pitch,
                                                    final long seed){
        // The key string is parsed by MinecraftKey.a and wrapped through SoundEffect.a and
        // Holder.a, so it does not need to be a Bukkit Sound constant.
        return new PacketPlayOutNamedSoundEffect(
                Holder.a(SoundEffect.a(MinecraftKey.a(namespacedKey))),
                SoundCategory.a,
                location.getX(),
                location.getY(),
                location.getZ(),
                volume,
                pitch,
                seed);
    }

    @Override
    public CompoundTag2 itemToCompound(ItemStack itemStack) {
        net.minecraft.world.item.ItemStack item = CraftItemStack.asNMSCopy(itemStack);
        // Returns null for a null copy or when the item's f() holds.
        return (item != null && !item.f()) ? (CompoundTag2) nbtToValue(item.b(CraftRegistry.getMinecraftRegistry(), new NBTTagCompound())) : null;
    }

    public ItemStack nbtToItem(CompoundTag2 tag) {
        // The compound goes to the item parser as is, without the version conversion
        // createItemFromNbt performs.
        return CraftItemStack.asCraftMirror(net.minecraft.world.item.ItemStack.a(
                CraftRegistry.getMinecraftRegistry(),
                (NBTTagCompound) valueToNbt(tag)
        ));
    }

    @Override
    public ItemStack applyItemTag(ItemStack itemStack, String tag) {
        net.minecraft.world.item.ItemStack item = CraftItemStack.asNMSCopy(itemStack);

        // An item whose f() holds is returned as given, without parsing the tag.
        if(item.f())
            return itemStack;

        ArgumentParserItemStack argument = new ArgumentParserItemStack(CraftRegistry.getMinecraftRegistry());

        try {
            // The tag is appended to a fixed item id so the item argument parser accepts it, and
            // only the parsed b() part is applied to the copy; for a tag "[a=b]" the parser reads
            // "minecraft:stone[a=b]".
            item.b(argument.a(new StringReader("minecraft:stone" + tag)).b());
            return CraftItemStack.asCraftMirror(item);
        } catch(Exception e) {
            // Parse errors become IllegalArgumentException; the input stack is unchanged because
            // only its copy was modified.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getItemTag(ItemStack itemStack) {
        net.minecraft.world.item.ItemStack item = CraftItemStack.asNMSCopy(itemStack);

        // Returns null for an item whose f() holds or when item.a().e() holds.
        if(item.f() || item.a().e())
            return null;

        // the component list starts at the second '['
        String str = new ArgumentPredicateItemStack(Holder.a(item.h()), item.d()).a(CraftRegistry.getMinecraftRegistry());
        // Searching from one past the first '[' finds the second one: for "x[y][z]" the second '['
        // is at index 4 and "[z]" is returned.
        int i = str.indexOf('[', str.indexOf('[') + 1);

        // Fewer than two '[' characters means no tag and gives null.
        if(i == -1)
            return null;

        return str.substring(i);
    }

    @Override
    public Object toNbtValue(final Tag o) {
        // Exposes valueToNbt to callers that only hold a raw Tag; the result is a server NBT
        // object or null.
        return this.valueToNbt(o);
    }

    @Override
    public Set<Object> getModifierTargets(final AttributeInstance attribute) {
        // Reads the server instance behind the Bukkit attribute from its "handle" field.
        final Object handle = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", attribute);

        // Only the modifier map's keys are used, each turned from a MinecraftKey into a Bukkit
        // NamespacedKey; the result is a set, so equal keys appear once.
        return ((Map<?, ?>) ReflectionUtil.getField(this.attributeModifiers, handle))
                .keySet()
                .stream()
                .map((key) -> (Object) CraftNamespacedKey.fromMinecraft((MinecraftKey) key))
                .collect(Collectors.toSet());
    }
}
