/*
 * Implements the version-specific server operations behind NmsAdapter8 by calling server internals
 * and CraftBukkit classes directly, with several private fields and methods resolved once through
 * reflection and cached as instance fields. Packets are built per call and written to each target
 * player's connection, which getConnection reads from the player handle. A recursive pair of
 * converters, fromNbt and toNbt, translates between the server's tag classes and the plugin's
 * NbtValue types; getEntityNbt, getBlockNbt, the item and abilities converters and the custom item
 * data methods all go through them. The constructor rejects the instance if any cached reflective
 * member came back null, so every other method can rely on those fields.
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
import net.minecraft.server.players.PlayerList;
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
import org.bukkit.craftbukkit.v1_20_R1.CraftServer;
import org.bukkit.craftbukkit.v1_20_R1.CraftSound;
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R1.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_20_R1.util.CraftMagicNumbers;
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
 * Each method casts the Bukkit objects it receives to their CraftBukkit classes, so passing
 * objects from any other server implementation fails with a ClassCastException.
 */
@SuppressWarnings({"deprecation", "Java8ListReplaceAll"})
public class NmsBridge extends NmsAdapter8 {
    // Some final fields we want to get a single time at init, not every time u use them
    private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateTypes = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionHelper.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
    // Static key read from EntityHuman through reflection; setAllEntityFlags writes through it
    // into an entity's watched data.
    private final DataWatcherObject<Byte> flagsWatcher = (DataWatcherObject<Byte>) ReflectionHelper.getFieldValue(EntityHuman.class, "bL", null);
    // Cached accessible handle on PlayerChunkMap taking a long; canSpawnAt invokes it with a
    // packed chunk coordinate to look up a loaded chunk holder.
    private final Method getChunkMethod = ReflectionHelper.getAccessibleMethod(PlayerChunkMap.class, "b", long.class);
    // Cached two-argument lookup on PropertyManager used by getServerProperty, which passes the
    // key and null.
    private final Method getPropertyMethod = ReflectionHelper.getAccessibleMethod(PropertyManager.class, "a", String.class, String.class);
    // Reflective handle on the player info packet's entry list, so sendGameModeUpdate can swap the
    // entries after the packet is built.
    private final Field playerInfoEntries = ReflectionHelper.getAccessibleField(ClientboundPlayerInfoUpdatePacket.class, "b");
    // Reflective handle on the anvil container's access field, replaced by openAnvilGui with a
    // stub that has no real anvil block behind it.
    private final Field anvilContainerAccess = ReflectionHelper.getAccessibleField(ContainerAnvilAbstract.class, "o");

    // The nmsVersion is handed to the parent unchanged; this class adds only the field check
    // below.
    public NmsBridge(int nmsVersion) throws Exception {
        super(nmsVersion);

        // check all the fields if the init worked properly
        for(Field f: getClass().getDeclaredFields()){
            // Only private instance fields are checked, which matches the cached reflective
            // members declared above; public, protected, package or static fields are skipped.
            if(!Modifier.isPrivate(f.getModifiers()) || Modifier.isStatic(f.getModifiers()))
                continue;

            // A null here means a reflective lookup produced nothing, so construction fails at
            // once with the field name and type instead of a later NullPointerException in
            // whichever method uses that field.
            if(f.get(this) == null)
                throw new SecurityException("Failed to initialize field " + f.getName() + " (" + f.getType().getName() + ")");
        }
    }

    // Changes one tag on a live entity by round-tripping its whole compound: the handle writes
    // itself into a fresh tag with d, the key is overwritten, and g loads the result back.
    public void setBooleanTag(Entity entity, String key, boolean value){
        net.minecraft.world.entity.Entity handle = ((CraftEntity) entity).getHandle();
        NBTTagCompound nbt = new NBTTagCompound();

        handle.d(nbt);
        // The ternary yields an int, so the int overload is chosen and the key is stored as an int
        // tag holding 1 or 0 rather than as a byte.
        nbt.a(key, value ? 1 : 0);
        handle.g(nbt);
    }

    // A null target stops the current navigation through n; otherwise a path is requested to the
    // target coordinates with 1d as the last argument.
    @Override
    public void setMobTarget(Entity entity, @Nullable Location target){
        EntityInsentient handle = (EntityInsentient) ((CraftEntity) entity).getHandle();
        // The navigation object is cast to Navigation only for the null branch; the non-null
        // branch calls J() again without the cast.
        Navigation nav = (Navigation) handle.J();

        if(target == null)
            nav.n();
        else
            handle.J().a(target.getX(), target.getY(), target.getZ(), 1d);
    }

    // Sends a time update to one player only; the player's own current time goes first and the
    // given time second, so the world's time is left as it is.
    @Override
    public void sendWorldTimePacket(Player player, long time) {
        PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);
        getConnection(((CraftPlayer) player).getHandle()).a(packet);
    }

    @Override
    public void sendGameStateChange(Player player, int type, float value){
        // The cached map translates the plugin's int id to the packet's type object; an id with no
        // entry sends nothing and raises no error.
        PacketPlayOutGameStateChange.a typeArg = gameStateTypes.get(type);

        if(typeArg != null)
            getConnection(((CraftPlayer) player).getHandle()).a(new PacketPlayOutGameStateChange(typeArg, value));
    }

    // Runs the inherited viewer-only overload first, then sends a scoreboard team whose members
    // are the players' display names with color codes stripped, so each viewer sees those names in
    // the team's color.
    @Override
    @SuppressWarnings("OptionalGetWithoutIsPresent")
    public void sendTeamColor(Collection<Player> players, Collection<Player> viewers, ChatColor color){
        // send the team color to the viewers
        sendTeamColor(viewers, color);

        // additionally colorize the names using a scoreboard team
        if(players.isEmpty())
            return;

        // prepare packet
        ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), TeamKeys.getTeamColorKey(color));

        // The Bungee color is converted to its Bukkit counterpart, and that color's code character
        // selects the team's formatting.
        team.a(EnumChatFormat.a(Helper.get().getBukkitChatColorFromBungee(color).getChar()));

        for(Player player : players)
            team.g().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(player)));

        // One packet instance is built and then written to every viewer's connection.
        PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

        // send
        for(Player viewer: viewers)
            getConnection(((CraftPlayer) viewer).getHandle()).a(packet);
    }

    // Same two-stage approach as sendTeamColor: the inherited overload handles the viewers, then a
    // team under the player key carrying the visibility value b is sent to each viewer.
    @Override
    public void hideNameTags(Collection<Player> players, Collection<Player> viewers){
        // hide the name tags for the viewers
        hideNameTags(viewers);

        // additionally hide them using a scoreboard team
        if(players.isEmpty())
            return;

        // prepare packet
        ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), TeamKeys.getPlayerKey());

        team.a(ScoreboardTeamBase.EnumNameTagVisibility.b);

        for(Player player: players)
            team.g().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(player)));

        PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

        // send
        for(Player player: viewers)
            getConnection(((CraftPlayer) player).getHandle()).a(packet);
    }

    // Builds the team packet from raw bytes through the packet's reading constructor instead of
    // from a team object, so only the key and the mode byte are needed.
    @Override
    public void removeTeam(Collection<Player> players, String teamKey){
        // build the packet from raw data
        ByteBuf buf = Unpooled.directBuffer();

        // The finally block releases the direct buffer after the packet has been built and sent,
        // including when a send throws.
        try{
            PacketDataSerializer dat = new PacketDataSerializer(buf);

            // The key must be written before the mode byte because the reading constructor
            // consumes the fields in that order.
            dat.a(teamKey);
            dat.writeByte(1); // packet type

            PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam(dat);

            // send
            for(Player player: players)
                getConnection(((CraftPlayer) player).getHandle()).a(packet);

        }finally {
            buf.release();
        }
    }

    // Game state type 3 is sent with the gamemode id as its float value, so only this player's
    // client changes mode; the server-side mode is not touched.
    @Override
    public void setGameMode(Player player, int gamemodeId){
        sendGameStateChange(player, 3, gamemodeId);
    }
    
    // Tells the recipients a new gamemode for one player by building an info update packet for
    // that player and rewriting its entries through reflection.
    @Override
    @SuppressWarnings("OptionalGetWithoutIsPresent")
    public void sendGameModeUpdate(Player player, List<Player> recipients, int gamemodeId){
        EntityPlayer handle = ((CraftPlayer) player).getHandle();

        // prepare packet
        ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.c, handle);

        try {
            // The entry list is read from the built packet; entry records cannot be changed in
            // place, so each is rebuilt with only the gamemode argument replaced.
            List<ClientboundPlayerInfoUpdatePacket.b> entries = (List<ClientboundPlayerInfoUpdatePacket.b>) playerInfoEntries.get(packet);

            if (!entries.isEmpty()) {
                List<ClientboundPlayerInfoUpdatePacket.b> dataNew = new ArrayList<>(entries.size());

                for (ClientboundPlayerInfoUpdatePacket.b data : entries) {
                    dataNew.add(new ClientboundPlayerInfoUpdatePacket.b(data.a(), data.b(), data.c(), data.d(), EnumGamemode.a(gamemodeId), data.f(), data.g()));
                    // The field is set to the new list on every pass; after the last pass the
                    // packet holds the fully rebuilt list.
                    playerInfoEntries.set(packet, dataNew);
                }

            }
        }catch(Exception ex){
            // On reflection failure the stack trace is printed and the original packet, still
            // carrying the player's real gamemode, is sent anyway.
            ex.printStackTrace();
        }

        // send packet
        for(Player p: recipients)
            getConnection(((CraftPlayer) p).getHandle()).a(packet);
    }

    // Opens a client-side anvil for text entry: a container bound to no real block is created,
    // slot 0 gets a paper named with the GUI's default message, the open-window packet is sent,
    // and the container is made the player's active one.
    @Override
    public Inventory openAnvilGui(AnvilGUI anvilGUI, Player player){
        EntityPlayer pplayer = ((CraftPlayer) player).getHandle();
        // The location is cloned so the access stub below keeps the position from opening time
        // even if the player moves.
        Location location = player.getLocation().clone();
        // The same id goes into the container and the open-window packet, so the client's clicks
        // on that window match this container.
        int containerId = pplayer.nextContainerCounter();
        PlayerInventory inv = pplayer.fN();

        // anvil container that always stays valid and does nothing when it gets removed
        ContainerAnvil example = new ContainerAnvil(containerId, inv){

            public boolean a(EntityHuman entityhuman){
                return true;
            }

            public void b(EntityHuman entityhuman){}
        };

        try {
            // The stub's a always returns empty, so any anvil logic that needs the world and block
            // position through it gets nothing back.
            anvilContainerAccess.set(example, new ContainerAccess(){

                public <T> Optional<T> a(BiFunction<World, BlockPosition, T> bifunction){
                    return Optional.empty();
                }

                public World getWorld(){
                    return ((CraftWorld) location.getWorld()).getHandle();
                }

                public BlockPosition getPosition(){
                    return new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
                }
            });
        }catch(IllegalArgumentException | IllegalAccessException | SecurityException ex){
            // If the access cannot be replaced the error is only printed and the anvil still opens
            // with its original access.
            ex.printStackTrace();
        }

        // hide the anvil
        example.setTitle(IChatBaseComponent.h());
        Inventory invAnvil = example.getBukkitView().getTopInventory();
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta itemMeta = item.getItemMeta();

        itemMeta.setDisplayName(anvilGUI.getDefaultMessage());
        item.setItemMeta(itemMeta);
        // Slot 0 is the first anvil input, so the default message appears as the text the player
        // starts editing from.
        invAnvil.setItem(0, item);

        // The window type Containers.h and the GUI's title are sent here, while the container's
        // own title was set to the h component above.
        PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(containerId, Containers.h, CraftChatMessage.fromStringOrNull(anvilGUI.getTitle()));

        // send packet to client
        getConnection(pplayer).a(packet);

        // set inventory
        pplayer.bR = example;

        // initialize the container for the player
        pplayer.a(example);

        // The returned inventory is the Bukkit view of this container's top inventory, so callers
        // read and change the anvil slots through it.
        return invAnvil;
    }

    // Returns the raw property string, or null when the lookup throws, including when the server
    // is not a DedicatedServer.
    @Override
    public String getServerProperty(String key){
        try{
            // null is passed as the second argument of the cached lookup.
            return (String) getPropertyMethod.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), key, null);
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    // Moves an entity or player without going through Bukkit's teleport call; players changing
    // worlds are respawned into the target world instead of being moved.
    @Override
    public void teleportWithoutEvent(org.bukkit.entity.Entity entity, Location target){
        // get the world handle
        WorldServer ws = ((CraftWorld) target.getWorld()).getHandle();

        // default handling for entities
        if(!(entity instanceof CraftPlayer)){
            // Non-player entities take this branch: a world change goes through teleportTo, and a
            // same-world move sets the position and both angles directly.
            net.minecraft.world.entity.Entity handle = ((CraftEntity) entity).getHandle();

            // check if the world differs
            if(!target.getWorld().equals(entity.getWorld()))
                // move the entity into the other world
                handle.teleportTo(ws, new Position(target.getX(), target.getY(), target.getZ()));
            else{
                // simply change the location
                handle.a(target.getX(), target.getY(), target.getZ(), target.getYaw(), target.getPitch());

                // Make the object face where it's looking at - Otherwise pitch and yaw will just stay the same
                handle.n(target.getYaw());
            }

            // Returning here keeps entities from reaching the player handling below.
            return;
        }


        // Only CraftPlayer instances get here, so the cast is always valid.
        EntityPlayer handle = ((CraftPlayer) entity).getHandle();
        // Player Teleportation
        if(entity.getWorld().equals(target.getWorld()))
            // same world: teleport using the connection
            getConnection(handle).teleport(target);
        else{
            // different world: respawn the player in the target world
            CraftServer cs = (CraftServer) Bukkit.getServer();

            // try the respawn method without a reason first, fall back to the one with a reason
            try {
                // The respawn method without a reason parameter is looked up by name at call time;
                // any exception, either from the lookup or from inside the call, leads to the
                // six-argument overload with the PLUGIN reason.
                PlayerList.class.getMethod("respawn", EntityPlayer.class, WorldServer.class, boolean.class, Location.class, boolean.class)
                        .invoke (cs.getHandle(), handle, ws, true, target, true);

            } catch (Exception e) {
                cs.getHandle().respawn(handle, ws, true, target, true, PlayerRespawnEvent.RespawnReason.PLUGIN);
            }

        }
    }

    // Accepts the packet as Object so callers outside this class need no server types; anything
    // that is not a Packet fails the cast.
    @Override
    public void sendPacket(Player player, Object packet){
        getConnection(((CraftPlayer) player).getHandle()).a((Packet<?>) packet);
    }

    // The handle writes its data into a fresh tag through f, and the whole tree is converted; the
    // root is always a compound, so the cast holds.
    @Override
    public CompoundNbtValue getEntityNbt(Entity entity){
        NBTTagCompound tag = ((CraftEntity) entity).getHandle().f(new NBTTagCompound());

        return (CompoundNbtValue) fromNbt(tag);
    }

    // Recursively converts a server tag by its numeric type id from b(); an id with no case
    // returns null, and list and compound children that convert to null are left out.
    private NbtValue<?> fromNbt(NBTBase rawTag){
        switch(rawTag.b()){
            case 1:
                return new ByteNbtValue(((NBTTagByte) rawTag).i());

            case 2:
                return new ShortNbtValue(((NBTTagShort) rawTag).h());

            case 3:
                return new IntNbtValue(((NBTTagInt) rawTag).g());

            case 4:
                return new LongNbtValue(((NBTTagLong) rawTag).f());

            case 5:
                return new FloatNbtValue(((NBTTagFloat) rawTag).k());

            case 6:
                return new DoubleNbtValue(((NBTTagDouble) rawTag).j());

            case 7:
                return new ByteArrayNbtValue(((NBTTagByteArray) rawTag).e());

            case 8:
                return new StringNbtValue(rawTag.m_());

            // A list keeps its element order; each element goes through fromNbt again.
            case 9: {
                NBTTagList list = (NBTTagList) rawTag;
                NbtList nbt = new NbtList(new ArrayList<>(list.size()));

                for(int i = 0; i < list.size(); i++){
                    NbtValue<?> obj = fromNbt(list.k(i));

                    if(obj != null)
                        nbt.getValue().add(obj);
                }

                return nbt;
            }

            // Each compound key becomes an EnchantTag pairing the key with its converted value, in
            // the order e() yields the keys; for example {a:1b,b:"x"} becomes two entries, a byte
            // value and a string value.
            case 10: {
                NBTTagCompound data = (NBTTagCompound) rawTag;
                // The deque's initial capacity is taken from data.f().
                CompoundNbtValue nbt = new CompoundNbtValue(new ArrayDeque<>(data.f()));

                for(String key: data.e()){
                    NbtValue<?> obj = fromNbt(data.c(key));

                    if(obj != null)
                        nbt.getValue().add(new EnchantTag(key, obj));
                }

                return nbt;
            }

            case 11:
                return new IntArrayNbtValue(((NBTTagIntArray) rawTag).g());

            case 12:
                return new LongArrayNbtValue(((NBTTagLongArray) rawTag).g());
        }

        // Reached only for ids without a case above.
        return null;
    }

    // Inverse of fromNbt, chosen by the value's declared type; types without a case return null,
    // and list and compound children that convert to null are dropped.
    @Override
    public NBTBase toNbt(NbtValue<?> base){
        switch(base.getType()){
            case BYTE:
                // Narrowing keeps only the low 8 bits, so a stored 200 becomes the byte -56; SHORT
                // likewise keeps the low 16 bits.
                return NBTTagByte.a((byte) ((int) ((ByteNbtValue) base).getValue()));

            case SHORT:
                return NBTTagShort.a((short) ((int) ((ShortNbtValue) base).getValue()));

            case INTEGER:
                return NBTTagInt.a((int) ((IntNbtValue) base).getValue());

            case LONG:
                return NBTTagLong.a((long) ((LongNbtValue) base).getValue());

            case FLOAT:
                return NBTTagFloat.a((float) ((FloatNbtValue) base).getValue());

            case DOUBLE:
                return NBTTagDouble.a((double) ((DoubleNbtValue) base).getValue());

            case ARRAY_BYTE:
                return new NBTTagByteArray(((ByteArrayNbtValue) base).getValue());

            case STRING:
                return NBTTagString.a(((StringNbtValue) base).getValue());

            case BOOLEAN:
                // Booleans have no tag of their own and become a byte of 1 or 0, so converting
                // back with fromNbt yields a ByteNbtValue, not an NbtBoolean.
                return NBTTagByte.a((byte) (((NbtBoolean) base).getValue() ? 1 : 0));

            case COLLECTION: {
                NbtList tmp = (NbtList) base;
                NBTTagList val = new NBTTagList();

                for(NbtValue<?> nbt: tmp.getValue()){
                    NBTBase obj = toNbt(nbt);

                    if(obj != null)
                        val.add(obj);
                }

                return val;
            }

            case COLLECTION_FLAGS: {
                CompoundNbtValue tmp = (CompoundNbtValue) base;
                NBTTagCompound compound = new NBTTagCompound();

                for(EnchantTag tag: tmp.getValue()) {
                    // Each entry's getNbt result is cast back to NbtValue before recursing;
                    // entries whose value converts to null are not written.
                    NBTBase obj = toNbt((NbtValue<?>) tag.getNbt());

                    if(obj != null)
                        compound.a(tag.getKey(), obj);
                }

                return compound;
            }

            case ARRAY_INTEGER:
                return new NBTTagIntArray(((IntArrayNbtValue) base).getValue());

            case ARRAY_LONG:
                return new NBTTagLongArray(((LongArrayNbtValue) base).getValue());
        }

        return null;
    }

    // Captures a block as a compound with "type" holding the block's registry key, "hologram"
    // holding the tile entity's data without id and coordinates, and "state" holding each
    // block-state property as a string.
    @Override
    @Nullable
    public CompoundNbtValue getBlockNbt(Location location) {
        CompoundNbtValue compound = new CompoundNbtValue();

        WorldServer world = ((CraftWorld) location.getWorld()).getHandle();
        BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        { // basic information
            // The block data's block is turned back into its registry key, and the key's a()
            // string is stored.
            IBlockData data = world.a_(pos);

            // Type
            compound.addEntry(new EnchantTag("type", new StringNbtValue(getBlockKey(data.b()).a())));
        }

        { // tile entity
            TileEntity tile = world.c_(pos);

            if(tile != null){
                NBTTagCompound nbt = tile.m();

                // only save if there is more than the basic values
                if(nbt.f() >= 5){
                    // The copy loses id, x, y and z so that setBlockNbt can load it at any
                    // position; the position is written back there before loading.
                    CompoundNbtValue tileNbt = (CompoundNbtValue) fromNbt(nbt);

                    // a few basic values that we don't need
                    tileNbt.removeEntry("id");
                    tileNbt.removeEntry("x");
                    tileNbt.removeEntry("y");
                    tileNbt.removeEntry("z");

                    compound.getValue().add(new EnchantTag("hologram", tileNbt));
                }
            }
        }

        { // block state
            CompoundNbtValue stateData = new CompoundNbtValue();

            // The block data is fetched again here; each property is stored by its name from f()
            // with its value rendered through the property itself.
            for(Map.Entry<IBlockState<?>, Comparable<?>> entry: world.a_(pos).C().entrySet()){
                IBlockState<?> key = entry.getKey();

                stateData.addEntry(new EnchantTag(key.f(), new StringNbtValue(stateToString(key, entry.getValue()))));
            }

            // Blocks without properties get no "state" entry at all rather than an empty compound.
            if(!stateData.getValue().isEmpty())
                compound.addEntry(new EnchantTag("state", stateData));
        }

        return !compound.getValue().isEmpty() ? compound : null;
    }

    // Binds the wildcard property type to a single T so the property can format its own value; the
    // cast is unchecked and assumes the value came from the same property.
    private static <T extends Comparable<T>> String stateToString(IBlockState<T> state, Comparable<?> value){
        return state.a((T) value);
    }

    // Restores a block from a compound of the shape getBlockNbt produces: the block is set first,
    // then the hologram data is loaded into the tile entity now at that position.
    @Override
    public void setBlockNbt(Location location, Object nbtO) {
        NBTTagCompound nbt = ((NBTTagCompound) nbtO);

        // Each key is optional; a missing one gives null and its step is skipped, while a tag of
        // another class under that key fails the cast.
        NBTTagCompound hologramNbt = (NBTTagCompound) nbt.c("hologram");
        NBTTagCompound stateNbt = (NBTTagCompound) nbt.c("state");
        NBTTagString typeNbt = (NBTTagString) nbt.c("type");

        WorldServer world = ((CraftWorld) location.getWorld()).getHandle();
        BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        { // apply block
            if(typeNbt != null) {
                // The type string is looked up as a registry key and n() gives the starting block
                // data, which the saved properties then modify.
                IBlockData data = getBlock(typeNbt.m_()).n();

                // apply additional block states
                if(stateNbt != null){
                    BlockStateList except = data.b().l();

                    for(String k: stateNbt.e()){
                        NBTBase nbtBase = stateNbt.c(k);

                        // only string tags
                        if(nbtBase.b() != 8)
                            continue;

                        IBlockState<?> state = except.a(k);

                        if(state == null)
                            continue;

                        Optional<?> value = state.b(nbtBase.m_());

                        if(value.isPresent())
                            data = withBlockState(data, state, value.get());
                    }
                }

                // The block currently at the position is read before replacing it, since both old
                // and new data are passed to the second world call; >> 4 turns block x and z into
                // chunk coordinates, so block x 37 lies in chunk 2.
                IBlockData currentData = world.d(location.getBlockX() >> 4, location.getBlockZ() >> 4)
                        .a_(pos);

                // The second call with the old and new data runs only if setting the block
                // succeeded.
                if(world.a(pos, data, 1042)){
                    world.a(pos, currentData, data, 3);
                }
            }
        }

        { // apply hologram
            if(hologramNbt != null){
                TileEntity tileEntity = world.c_(pos);

                if(tileEntity != null){
                    // The position is written into the stored tag first, so the tile entity loads
                    // data pointing at its new location; this also changes the caller's compound.
                    hologramNbt.a("x", location.getBlockX());
                    hologramNbt.a("y", location.getBlockY());
                    hologramNbt.a("z", location.getBlockZ());

                    tileEntity.a(hologramNbt);
                }
            }
        }
    }

    // Generic binding helper like stateToString: both arguments are cast unchecked so a property
    // and value found at runtime can be applied together.
    private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(IBlockData data, Object state, Object value){
        return data.a((IBlockState<T>) state, (T) value);
    }

    // Creates the entity from its Bukkit type name, loads the given compound into it with g and
    // only then adds it to the world through e, so the first tick already sees the loaded data.
    @Override
    public Entity createEntity(org.bukkit.World bukkitWorld, EntityType type, Object nbt) {
        WorldServer world = ((CraftWorld) bukkitWorld).getHandle();
        net.minecraft.world.entity.Entity entity = getEntityType(type.getName()).a(world);

        ((net.minecraft.world.entity.Entity) entity).g((NBTTagCompound) nbt);
        world.e(entity);

        return entity.getBukkitEntity();
    }

    // Replaces every sit goal the entity holds with a wrapper around one shared sit goal whose a()
    // always returns false, keeping each original wrapper's i() value.
    @Override
    public void disableSitGoal(Entity entity){
        EntityTameableAnimal handle = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
        PathfinderGoalSit customGoal = new PathfinderGoalSit(handle){
            public boolean a() {
                return false;
            }
        };

        try {
            // Replacements are collected in toAdd and added after the loop, since adding to the
            // set while iterating it would break the iterator.
            Set<PathfinderGoalWrapped> goals = handle.bO.b();
            Iterator<PathfinderGoalWrapped> it = goals.iterator();
            List<PathfinderGoalWrapped> toAdd = new ArrayList<>(2);

            while (it.hasNext()) {
                PathfinderGoalWrapped goal = it.next();

                if (goal.k() instanceof PathfinderGoalSit) {
                    it.remove();
                    toAdd.add(new PathfinderGoalWrapped(goal.i(), customGoal));
                }
            }

            goals.addAll(toAdd);

        }catch (Exception ex){
            // Any reflection or type failure is printed and leaves the goals as they were up to
            // that point.
            ex.printStackTrace();
        }
    }

    // Returns the first "textures" property of the player's profile as value and signature bytes,
    // or null when the profile has no properties or no such property.
    @Override
    public PlayerProfile getSkinTexture(Player player){
        // get the game profile
        GameProfile profile = ((CraftPlayer) player).getProfile();

        if(profile.getProperties().isEmpty())
            return null;

        // get texture data
        Collection<Property> props = profile.getProperties().get("textures");

        if(props.isEmpty())
            return null;

        // get the texture data
        Property prop = props.iterator().next();

        // get data
        return new PlayerProfile(prop.getValue().getBytes(), prop.getSignature().getBytes());
    }

    // Lists the players the chunk map reports for a chunk; nulls in that result are skipped, and
    // any exception gives null rather than an empty list.
    @Override
    @SuppressWarnings("Java8ReplaceLambdaWithMethodRef")
    @Nullable
    public List<Player> getPlayersInChunk(org.bukkit.World w, int chunkX, int chunkZ){
        try {
            // get the chunk map
            PlayerChunkMap chunkMap = ((CraftWorld) w).getHandle().k().a;
            List<Player> players = new ArrayList<>();

            // find players
            chunkMap.a(new ChunkCoordIntPair(chunkX, chunkZ), false).forEach((p) -> {
                if(p == null)
                    return;

                players.add((Player) p.getBukkitEntity());
            });

            return players;

        }catch(Exception ex){
            ex.printStackTrace();
        }

        return null;
    }

    // A null conversion result gives null; otherwise the item writes itself into a fresh compound
    // through b, and that compound is converted.
    @Override
    public CompoundNbtValue getItemNbt(ItemStack stack) {
        net.minecraft.world.item.ItemStack item = CraftItemStack.asNMSCopy(stack);
        NBTTagCompound nbt = new NBTTagCompound();

        return item != null ? (CompoundNbtValue) fromNbt(item.b(nbt)) : null;
    }

    // Expects a compound in the item's own saved layout, as getItemNbt produces; the converted tag
    // is read into a new stack and copied back to Bukkit.
    @Override
    public ItemStack nbtToItemStack(CompoundNbtValue nbt) {
        return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a((NBTTagCompound) toNbt(nbt)));
    }

    // The abilities write into a wrapper compound, and only the inner "abilities" entry is
    // returned, in the same shape setAbilitiesNbt expects.
    @Override
    public CompoundNbtValue getAbilitiesNbt(Player player){
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        NBTTagCompound nbt = new NBTTagCompound();

        handle.fO().a(nbt);

        return ((CompoundNbtValue) fromNbt(nbt)).getEntry("abilities").getNbtAs(CompoundNbtValue.class);
    }

    @Override
    public void setAbilitiesNbt(Player player, CompoundNbtValue nbtVal){
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        NBTTagCompound nbt = new NBTTagCompound();

        // Wrapping the value under "abilities" restores the layout that the reader looks for.
        nbt.a("abilities", toNbt(nbtVal));

        handle.fO().b(nbt);
        // After loading, w() is called on the player handle.
        handle.w();
    }

    @Override
    public String getDisplayName(Player player){
        return ((CraftPlayer) player).getHandle().eG().a().getString();
    }

    // Forces the chunk map to resend the player's chunks by updating it once from a far-away
    // position and once from the real one.
    @Override
    public void refreshPlayerChunks(Player player){
        WorldServer world = (WorldServer) ((CraftPlayer) player).getHandle().x();
        EntityPlayer ep = ((CraftPlayer) player).getHandle();
        Vec3D pos = ep.dg();
        double x = pos.a();
        double y = pos.b();
        double z = pos.c();

        // changing position quickly changes the chunks
        ep.o(x + 1000, y, z + 1000);

        // force update
        world.k().a.a(ep);

        // reset pos
        ep.o(x, y, z);

        // force update again
        world.k().a.a(ep);
    }

    // Maps a modern material to its legacy form, attaches the damage value, and converts the pair
    // back, so a damage value can select a different modern material.
    @Override
    @SuppressWarnings("deprecation")
    public Material getMaterialFromLegacy(Material material, byte damageValue) {
        CraftMagicNumbers numbers = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;

        return numbers.fromLegacy(new MaterialData(numbers.toLegacy(material), damageValue));
    }

    // Only the block's registry key is returned; the block-state properties of the data are not
    // part of the string.
    @Override
    public String getBlockDataString(BlockData blockData){
        return getBlockKey(((CraftBlockData) blockData).getState().b()).toString();
    }

    // 127 sets the seven lowest bits of the flag byte at once; the double cast through Object only
    // satisfies the generic setter.
    @Override
    @SuppressWarnings("unused")
    public void setAllEntityFlags(Object entityHuman){
        ((EntityHuman) entityHuman).aj().b((DataWatcherObject<Object>) (Object) flagsWatcher, (byte) 127);
    }

    // Builds one equipment packet for the given entity id; each plugin slot is mapped through its
    // getInternalIdV17 value, and an item that converts to null is passed on as is.
    @Override
    @SuppressWarnings("unused")
    public Object[] createEquipmentPacket(int id, Map<HologramEquipment.Slot, ItemStack> items){
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = new ArrayList<>(items.size());

        for(Map.Entry<HologramEquipment.Slot, ItemStack> e: items.entrySet())
            list.add(new Pair<>(EnumItemSlot.a(e.getKey().getInternalIdV17()), (CraftItemStack.asNMSCopy(e.getValue()))));

        return new Object[]{ new PacketPlayOutEntityEquipment(id, list) };
    }

    // Reads a value from the compound stored under the plugin's custom key in the meta's unhandled
    // tags; a missing compound or key gives null, and any reflection or cast failure is printed
    // and also gives null.
    @Override
    @SuppressWarnings({"unused", "unchecked"})
    public NbtValue<?> getCustomNbt(ItemMeta meta, String key){
        try {
            NBTTagCompound nbt = (NBTTagCompound) getNbtTags(meta).get(getCustomNbtKey());

            if(nbt == null)
                return null;

            NBTBase nbtBase = nbt.c(key);

            if(nbtBase == null)
                return null;

            return fromNbt(nbtBase);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    // computeIfAbsent creates the plugin's compound the first time a key is written, so later
    // writes add to the same compound.
    @Override
    @SuppressWarnings("unused")
    public void setCustomNbt(ItemMeta meta, String key, NbtValue<?> nbtVal){
        try {
            ((NBTTagCompound) getNbtTags(meta).computeIfAbsent(getCustomNbtKey(), (k) -> new NBTTagCompound())).a(key, toNbt(nbtVal));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Returns the meta's live unhandled-tags map through reflection, so changes made to it by the
    // custom NBT methods land on the meta itself.
    @SuppressWarnings("ConstantConditions")
    private Map<String, NBTBase> getNbtTags(ItemMeta meta) throws Exception {
        return (Map<String, NBTBase>) ItemMetaReflection.unhandledTagsField.get(meta);
    }

    @Override
    public void attackEntity(Entity entity, Entity target, int damage){
        ((EntityLiving) ((CraftEntity) entity).getHandle()).a(((CraftEntity) target).getHandle(), damage);
    }

    // Looks up the section by turning the section index into a block y; chunkY 3 becomes y 48. A
    // missing section counts as empty, as does one whose c() is true.
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean isSectionEmpty(org.bukkit.World world, int chunkX, int chunkZ, int chunkY){
        WorldServer worldServer = ((CraftWorld) world).getHandle();
        ChunkSection chunkSection = worldServer.d(chunkX, chunkZ).b(worldServer.e(chunkY << 4));

        return chunkSection == null || chunkSection.c();
    }

    // Parses text such as {a:1b} and converts it; a null parse result gives an empty compound, and
    // a syntax error becomes an InvalidParameterException carrying the parser's message.
    @Override
    public NbtValue<?> parseNbt(String data){
        try {
            NBTTagCompound nbt = MojangsonParser.a(data);

            return nbt != null ? fromNbt(nbt) : new CompoundNbtValue();

        }catch(CommandSyntaxException ex){
            throw new InvalidParameterException(ex.getMessage());
        }
    }

    // Applies parsed tag text to a server-side version of the item and returns a mirror of that
    // stack; the result must be used, since the stack passed in is not the one changed.
    @Override
    public ItemStack applyNbt(ItemStack item, String nbt){
        try{
            net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

            NBTTagCompound nbtTag = MojangsonParser.a(nbt);

            if(nbtTag == null)
                return item;

            // apply the nbt data
            if(nmsItem.v() != null)
                nmsItem.v().a(nbtTag);
            else
                nmsItem.c(nbtTag);

            return CraftItemStack.asCraftMirror(nmsItem);

        }catch(CommandSyntaxException ex){
            throw new InvalidParameterException(ex.getMessage());
        }
    }

    // Returns the item's tag text, or null when the item converts to null or has no tag.
    @Override
    @SuppressWarnings("ConstantConditions")
    public String getNbtString(ItemStack item){
        net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
        NBTTagCompound nbt = nmsItem != null ? nmsItem.v() : null;

        return nbt != null ? nbt.toString() : null;
    }

    @Override
    public String nbtToString(CompoundNbtValue nbt){
        NBTBase nbtBase = toNbt(nbt);

        return nbtBase != null ? nbtBase.toString() : null;
    }

    // Sets the fireball's b, c and d fields to the normalized direction times speed times 0.1; the
    // factor of 10 cancels out in the normalization, so direction (0,0,2) with speed 5 gives
    // (0,0,0.5).
    @Override
    public void setFireballVelocity(Entity entity, Vector dir, double speed){
        EntityFireball handle = (EntityFireball) ((CraftEntity) entity).getHandle();

        double x = dir.getX() * 10;
        double y = dir.getY() * 10;
        double z = dir.getZ() * 10;

        // A zero direction makes the magnitude 0 and each component NaN.
        double magnitude = Math.sqrt(x * x + y * y + z * z);

        handle.b = x / magnitude * speed * 0.1;
        handle.c = y / magnitude * speed * 0.1;
        handle.d = z / magnitude * speed * 0.1;
    }

    private static PlayerConnection getConnection(EntityPlayer pplayer){
        return pplayer.c;
    }

    // Block lookup by key from registry f; getBlockKey is its reverse, and getEntityType does the
    // same lookup in registry h.
    private static Block getBlock(String key){
        return BuiltInRegistries.f.a(new MinecraftKey(key));
    }

    private static MinecraftKey getBlockKey(Block block){
        return BuiltInRegistries.f.b(block);
    }

    private static EntityTypes<?> getEntityType(String key){
        return BuiltInRegistries.h.a(new MinecraftKey(key));
    }

    // Computes the damage of a melee hit with the current weapon and cooldown: both parts are
    // scaled by f, and the base part is raised by 1.5 when the flag conditions hold.
    @Override
    public float getAttackDamage(Player player){
        EntityPlayer handle = ((CraftPlayer) player).getHandle();

        float f = handle.A(0.5f);
        float f1 = (float) handle.b(GenericAttributes.f);
        float f2 = EnchantmentManager.a(handle.eO(), EnumMonsterType.a);

        // With f = 1 the base is kept in full; with f = 0.5 it shrinks to 0.2 + 0.2 = 0.4 times
        // its value, and the enchantment part is halved.
        f1 *= 0.2f + f * f * 0.8f;
        f2 *= f;

        if(f1 <= 0 && f2 <= 0)
            return 0;

        // The flag requires f above 0.9, Z above 0 and every following check false.
        boolean flag = (f > 0.9f && handle.Z > 0
                && !handle.ay() && !handle.i_() && !handle.aV() && !handle.a(MobEffects.o) && !handle.bM());

        if(flag && !handle.bV())
            f1 *= 1.5f;

        return f1 + f2;
    }

    // Resolves an entity by its numeric id in the given world; null when the world has no entity
    // with that id.
    @Override
    @Nullable
    public Entity getEntityById(org.bukkit.World w, int id){
        net.minecraft.world.entity.Entity entity = ((CraftWorld) w).getHandle().a(id);

        return entity != null ? entity.getBukkitEntity() : null;
    }

    // True only when the position is within range of the player on the c and e components of the
    // difference vector and the chunk holder found for that chunk has a non-null d(); any
    // exception gives false.
    @Override
    public boolean canSpawnAt(Player forPlayer, org.bukkit.World w, EntityType entityType, double x, double y, double z){
        try {
            int chunkX = ((int) x) >> 4;
            int chunkZ = ((int) z) >> 4;
            WorldServer worldServer = ((CraftWorld) w).getHandle();
            PlayerChunkMap playerChunkMap = worldServer.k().a;
            EntityPlayer handle = ((CraftPlayer) forPlayer).getHandle();
            // The type is found by the Bukkit type's name; an unknown name makes get() throw,
            // which the catch turns into false.
            EntityTypes entityTypes = EntityTypes.a(entityType.getName()).get();
            Vec3D vec3D = new Vec3D(handle.dn(), handle.dp(), handle.dt());
            Vec3D vec3D2 = new Vec3D(x, y, z);

            Vec3D dist = vec3D.d(vec3D2);
            // The range is the smaller of the type's o() in chunks and one less than the world's
            // view distance, both times 16; view distance 10 with o() of 8 gives min(128, 144) =
            // 128 blocks.
            int max = Math.min(entityTypes.o() * 16, (worldServer.spigotConfig.viewDistance - 1) * 16);
            boolean inRange = dist.c >= -max && dist.c <= max;
            inRange = inRange && dist.e >= -max && dist.e <= max;

            if(inRange){
                ChunkCoordIntPair chunk = new ChunkCoordIntPair(chunkX, chunkZ);
                // The chunk coordinates packed into a long by a() are passed to the cached
                // reflective lookup.
                PlayerChunk playerChunk = (PlayerChunk) getChunkMethod.invoke(playerChunkMap, chunk.a());

                return playerChunk != null && playerChunk.d() != null;
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return false;
    }

    // Computes the attack damage of an item from its modifiers for slot a, starting from 1, then
    // adds the enchantment bonus.
    @Override
    public double getItemDamage(ItemStack item){
        net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
        Collection<AttributeModifier> collection = nmsItem.a(EnumItemSlot.a).get(GenericAttributes.f);
        double d = 1;

        if(!collection.isEmpty()){
            // The three passes apply operations a, b and c in turn: a modifiers add to the base, b
            // modifiers add base times their amount, and c modifiers multiply the total; a 6, b
            // 0.5 and c 0.2 give 7, then 10.5, then 12.6.
            double base = 1D;

            for (AttributeModifier attributeModifier : collection)
                if(attributeModifier.c() == AttributeModifier.Operation.a)
                    base += attributeModifier.d();

            double combine = base;

            for (AttributeModifier attributeModifier1 : collection)
                if(attributeModifier1.c() == AttributeModifier.Operation.b)
                    combine += base * attributeModifier1.d();

            for (AttributeModifier attributeModifier2 : collection)
                if(attributeModifier2.c() == AttributeModifier.Operation.c)
                    combine *= 1D + attributeModifier2.d();

            // The combined value is passed through the attribute's a before the enchantment bonus
            // is added.
            d = GenericAttributes.f.a(combine);
        }

        return d + EnchantmentManager.a(nmsItem, EnumMonsterType.a);
    }

    // Writes straight into the command map's knownCommands under exactly the given label,
    // replacing any command already under that label; no other labels are added.
    @Override
    @SuppressWarnings("unchecked")
    public void registerCommand(String command, Command bukkitCommand){
        SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
        Map<String, Command> knownCommands = (Map<String, Command>)
                ReflectionHelper.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);

        knownCommands.put(command, bukkitCommand);
    }

    @Override
    public void setDemoScreen(Player player, boolean shown){
        // The demo screen state is sent as type l with value 1 or 0.
        sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, shown ? 1 : 0));
    }

    // Only CraftBukkit's SimpleHelpMap is accepted; any other HelpMap fails the cast.
    @Override
    public HelpMap wrapHelpMap(HelpMap original, Runnable onTopicsLoaded){
        SimpleHelpMap toWrap = (SimpleHelpMap) original;

        // The result is a new SimpleHelpMap that loads its own general topics first, then the callback runs. Anything the callback throws is
        // printed so loading still completes.
        return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {
            @Override
            public synchronized void initializeGeneralTopics(){
                // add general topics
                super.initializeGeneralTopics();

                // add custom topics
                try{
                    onTopicsLoaded.run();

                }catch(Throwable ex){
                    ex.printStackTrace();
                }
            }
        };
    }

    // Swaps the server's help map through reflection; a failed lookup or set is printed and the
    // old help map stays.
    @Override
    public void setHelpMap(HelpMap helpMap){
        try{
            ReflectionHelper.getAccessibleField(CraftServer.class, "helpMap").set(Bukkit.getServer(), helpMap);

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    // Only creates the server-side entity from the type name; it is not added to the world and no
    // data is loaded, so the caller must do both.
    @Override
    public Object createEntity(EntityType type, org.bukkit.World world){
        return getEntityType(type.getName())
                .a(((CraftWorld) world).getHandle());
    }

    // Plays a sound to nearby players from a "namespace:key" string; an unparsable string throws
    // before anything is sent.
    @Override
    public void playSound(Location location, String sound, float volume, float pitch, long seed) {
        // get basics
        NamespacedKey key = NamespacedKey.fromString(sound);

        if(key == null)
            throw new RuntimeException("Invalid sound key format: " + sound);

        WorldServer handle = ((CraftWorld) location.getWorld()).getHandle();
        Packet<?> packet = createSoundPacket(location, key, volume, pitch, seed);
        // The radius is 16 blocks up to volume 1 and 16 times the volume above that, so volume 2
        // reaches 32 blocks and 0.5 still 16.
        float r = volume > 1 ? 16*volume : 16f;

        // The packet goes to the server's player list with this world's ac() and the radius; null
        // is passed in the first position.
        handle.n().ac().a(null, location.getX(), location.getY(), location.getZ(), r, handle.ac(), packet);
    }

    // Sends the sound only to the given player, with no radius applied.
    @Override
    public void playSoundTo(Player player, Location location, String sound, float volume, float pitch, long seed){
        // get basics
        NamespacedKey key = NamespacedKey.fromString(sound);

        if(key == null)
            throw new RuntimeException("Invalid sound key format: " + sound);

        sendPacket(player, createSoundPacket(location, key, volume, pitch, seed));
    }

    // Same as the string overload but takes the Bukkit Sound's key directly, so no parsing can
    // fail.
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch, long seed) {
        WorldServer handle = ((CraftWorld) location.getWorld()).getHandle();
        Packet<?> packet = createSoundPacket(location, sound.getKey(), volume, pitch, seed);
        float r = volume > 1 ? 16*volume : 16f;

        handle.n().ac().a(null, location.getX(), location.getY(), location.getZ(), r, handle.ac(), packet);
    }

    @Override
    public void playSoundTo(Player player, Location location, Sound sound, float volume, float pitch, long seed){
        sendPacket(player, createSoundPacket(location, sound.getKey(), volume, pitch, seed));
    }

    // Vanilla keys resolve to the registered sound through CraftSound; any other namespace gets a
    // direct holder built from the key, so it needs no registry entry. Every sound is sent in
    // category a.
    private Packet<?> createSoundPacket(Location location, NamespacedKey key, float volume, float pitch, long seed){
        Holder<SoundEffect> nmsSound;

        if(key.getNamespace().equals("minecraft"))
            nmsSound = BuiltInRegistries.c.d(CraftSound.getSoundEffect(key.getKey()));
        else
            nmsSound = Holder.a(SoundEffect.a(new MinecraftKey(key.getNamespace(), key.getKey())));

        return new PacketPlayOutNamedSoundEffect(nmsSound, SoundCategory.a,
                location.getX(), location.getY(), location.getZ(), volume, pitch, seed);
    }
}
