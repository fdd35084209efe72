/*
 * Maps the plugin's server-independent operations onto the server's internal classes. These
 * operations are packet sending, NBT conversion, block snapshots, skull textures, entity control,
 * and command and help-map registration. Internal fields and methods are resolved by reflection
 * when the adapter is constructed, and construction fails if any private instance field is still
 * null. Packet-sending methods hand their packets to the player's connection from
 * getPlayerConnection. Most NBT-related methods build on two converters: wrapNbtTag turns server
 * tags into the plugin's NbtValue tree, and toNbtBase turns that tree back into server tags.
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
import java.util.UUID;
import java.util.function.BiFunction;

import net.md_5.bungee.api.ChatColor;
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
import net.minecraft.server.level.PlayerChunk;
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
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSelector;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSit;
import net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.ai.navigation.NavigationAbstract;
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
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.entity.TileEntitySkull;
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
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_18_R1.CraftServer;
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_18_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_18_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_18_R1.util.CraftMagicNumbers;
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
 * Every override casts the Bukkit objects it receives to their CraftBukkit classes, so objects
 * from another server implementation fail with a ClassCastException.
 */
public class NmsVersionAdapter2 extends NMSAdapter2{
	
    /**
     * Takes the first constant of the client command enum; performRespawn reuses this one instance
     * for every packet it builds.
     */
    private final PacketPlayInClientCommand.EnumClientCommand respawnCommand = PacketPlayInClientCommand.EnumClientCommand.values()[0];
    /**
     * Reads the static field "a" (the null receiver means static) holding reason objects keyed by
     * integer id; sendGameStateChange looks ids up here, and the map cast is unchecked.
     */
    private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateReasons = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
    /**
     * Resolved from the container registry by the key "anvil"; openAnvilGui sends it as the window
     * type so the packet and the container agree.
     */
    private final Containers<?> anvilContainerType = getContainerType("anvil");
    /**
     * Field "d" of the goal selector, holding the set that replaceSitGoal edits in place.
     */
    private final Field goalSet = ReflectionUtil.getField(PathfinderGoalSelector.class, "d");
    /**
     * A static watcher key read from EntityHuman; enableSkinLayers writes a byte under this key.
     */
    private final DataWatcherObject<Byte> skinLayersWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bQ", null);
    /**
     * Plain getField only finds public fields and throws NoSuchFieldException when absent; an
     * initializer may throw that because the constructor declares throws Exception.
     */
    private final Field goalSelectorField = EntityInsentient.class.getField("bR");
    /**
     * Method "b" taking a long, invoked by isEntityVisibleTo with a packed chunk coordinate.
     */
    private final Method getVisibleChunkMethod = ReflectionUtil.getMethod(PlayerChunkMap.class, "b", long.class);
    /**
     * Method "a" taking two strings, invoked by getServerProperty with the key and null as second
     * argument.
     */
    private final Method getPropertyMethod = ReflectionUtil.getMethod(PropertyManager.class, "a", String.class, String.class);
    /**
     * The entry list of a player-info packet, which sendGameModeInfo rewrites after construction.
     */
    private final Field playerInfoEntriesField = ReflectionUtil.getField(PacketPlayOutPlayerInfo.class, "b");
    /**
     * Field "q" of the anvil container, replaced by openAnvilGui with an access object bound to
     * the player's location.
     */
    private final Field containerAccessField = ReflectionUtil.getField(ContainerAnvilAbstract.class, "q");
    /**
     * These three are assigned in the constructor instead of inline; the navigation method's name
     * depends on the build number.
     */
    private final Method stopNavigationMethod;
    private final Method getHurtSoundMethod;
    private final Method getDeathSoundMethod;
	
    /**
     * The parent constructor runs first with the same build value; the lookups below happen after
     * it.
     */
    public NmsVersionAdapter2(int build) throws Exception{
        super(build);
        
        // Build 0 resolves the method named "o", build 1 or higher resolves "n".
        stopNavigationMethod = ReflectionUtil.getMethod(NavigationAbstract.class, build >= 1 ? "n" : "o");
        getHurtSoundMethod = ReflectionUtil.getMethod(EntityLiving.class, "c", DamageSource.class);
        getDeathSoundMethod = ReflectionUtil.getMethod(EntityLiving.class, "x_");
    	
        // Checks every private non-static field declared on the runtime class and throws
        // SecurityException naming the first one still null. A failed reflective lookup therefore
        // stops construction here instead of surfacing later as a NullPointerException deep inside
        // a packet call.
        for(Field field : getClass().getDeclaredFields()) {
            if(Modifier.isPrivate(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()) && field.get(this) == null)
                throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
        }
    }
    
    /**
     * Round-trips through one fresh compound: it is passed to d, the key is set, then the same
     * compound is passed to g. The ternary yields an int, so the value is stored through the int
     * overload as 1 or 0, not as a boolean or byte.
     */
    public void setEntityBooleanTag(Entity entity, String key, boolean value) {
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        NBTTagCompound tag = new NBTTagCompound();
            
        nmsEntity.d(tag);
        tag.a(key, value ? 1 : 0);
        nmsEntity.g(tag);
    }
    
    @Override
    public void performRespawn(Player player){
        // The packet is built with the cached first command constant and handed to the player's
        // own connection.
        getPlayerConnection(((CraftPlayer) player).getHandle()).a(new PacketPlayInClientCommand(this.respawnCommand));
    }
    
    @Override
    public void navigateEntityTo(Entity entity, Location loc){
        // Both casts assume an insentient entity; the navigation cast runs before the null check,
        // so even a stop request needs a Navigation instance.
        EntityInsentient entityInsentient = (EntityInsentient) ((CraftEntity) entity).getHandle();
        Navigation navigation = (Navigation) entityInsentient.D();
        
        // A null location means stop: the reflectively resolved method is invoked, any failure is
        // printed and swallowed, and the method returns without moving.
        if(loc == null){
            try{
                stopNavigationMethod.invoke(navigation);
            }catch(Exception e){
                e.printStackTrace();
            }
            
            return;
        }
        
        // Target coordinates are passed unchanged with 1.0 as the last argument.
        entityInsentient.D().a(loc.getX(), loc.getY(), loc.getZ(), 1.d);
    }
    
    @Override
    public void sendWorldTimePacket(Player player, long worldTime){
        // The player's own time goes first and the requested world time second.
        PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), worldTime, false);
        
        getPlayerConnection(((CraftPlayer) player).getHandle()).a(packet);
    }
    
    @Override
    public void sendGameStateChange(Player player, int id, float value){
        // Ids with no entry in the reason map send nothing instead of failing.
        PacketPlayOutGameStateChange.a reason = this.gameStateReasons.get(id);
        
        if(reason != null)
            getPlayerConnection(((CraftPlayer) player).getHandle()).a(new PacketPlayOutGameStateChange(reason, value));
    }
    
    @Override
    public void sendColoredTeam(Collection<Player> enabled, Collection<Player> disabled, ChatColor color){
        // The disabled players are always handled first, even when enabled is empty and the method
        // returns right after.
        sendTeamColor(disabled, color);
        
        if(enabled.isEmpty())
            return;
        
        // The team lives on a throwaway Scoreboard and exists only to build the packet; its name
        // comes from the color, so each color yields one team name.
        ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), LegacyHotbarMigrator.getColorTeamName(color));
        
        // The Bungee color is converted to the Bukkit color, and its character is used to pick the
        // server chat format.
        team.a(EnumChatFormat.a(Helper.get().getBukkitChatColorFromBungee(color).getChar()));
        
        // Entries are display names with color codes stripped, so a name with color codes still
        // matches plain text.
        for(Player apl : enabled)
            team.g().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(apl)));
        
        // One packet is built once and sent to every disabled player; enabled players receive
        // nothing from this method.
        PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);
        
        for(Player apl : disabled)
            getPlayerConnection(((CraftPlayer) apl).getHandle()).a(packet);
    }
    
    @Override
    public void sendHiddenNameTeam(Collection<Player> enabled, Collection<Player> disabled){
        // The flow mirrors sendColoredTeam, but the disabled players are reset first and the team
        // carries a name-tag visibility setting instead of a color.
        resetTeam(disabled);
        
        if(enabled.isEmpty())
            return;
        
        ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), LegacyHotbarMigrator.getHiddenNameTeamName());
        
        team.a(ScoreboardTeamBase.EnumNameTagVisibility.b);
        
        for(Player apl : enabled)
            team.g().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(apl)));
        
        PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);
        
        for(Player apl : disabled)
            getPlayerConnection(((CraftPlayer) apl).getHandle()).a(packet);
    }
    
    @Override
    public void sendTeamRemoval(Collection<Player> receiving, String name){
        // The removal packet is assembled from raw bytes: the team name is written, then a single
        // byte 1, and the packet is constructed from that buffer. The direct buffer is released in
        // finally, so it is freed even if a send throws.
        ByteBuf byteBuf = Unpooled.directBuffer();
        
        try{
            PacketDataSerializer serializer = new PacketDataSerializer(byteBuf);
            
            serializer.a(name);
            serializer.writeByte(1);
            
            PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam(serializer);
            
            for(Player apl : receiving)
                getPlayerConnection(((CraftPlayer) apl).getHandle()).a(packet);
            
        }finally{
            byteBuf.release();
        }
    }
    
    @Override
    public void setGameMode(Player player, int mode){
        // Delegates to sendGameStateChange with id 3 and the mode widened to float; if the reason
        // map has no entry for 3, nothing is sent.
        this.sendGameStateChange(player, 3, mode);
    }
    
    @Override
    public void sendGameModeInfo(Player player, List<Player> receiving, int gameMode){
        // Builds one info packet for the subject player, then rewrites its entries by reflection.
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        
        PacketPlayOutPlayerInfo info = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.b, nmsPlayer);
        
        try{
            // For each entry, the first declared field of type EnumGamemode is set to the
            // requested mode, and the loop breaks after that field. A reflection failure is only
            // printed, and the packet is still sent unmodified.
            for(Object entity : (List<?>) this.playerInfoEntriesField.get(info)){
                for(Field field : entity.getClass().getDeclaredFields()){
                    if(field.getType() == EnumGamemode.class){
                        field.setAccessible(true);
                        field.set(entity, EnumGamemode.a(gameMode));
                        break;
                    }
                }
            }
            
        }catch(Exception e){
            e.printStackTrace();
        }
        
        // The subject player receives the packet only if they are in the receiving list.
        for(Player apl : receiving)
            getPlayerConnection(((CraftPlayer) apl).getHandle()).a(info);
    }
    
    /* ANVIL */
	
    @Override
    public Inventory openAnvilGui(AnvilGUI gui, Player player){
        // One container id from nextContainerCounter is used both for the container and for the
        // open-window packet, so the two refer to the same window.
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // The location is cloned now, so later movement of the player does not change the position
        // seen by the access object below.
        Location loc = player.getLocation().clone();
        int cont = nmsPlayer.nextContainerCounter();
        // The anonymous subclass overrides a to return true for any player and gives b an empty
        // body.
        ContainerAnvil container = new ContainerAnvil(cont, nmsPlayer.fq()){
            
            public boolean a(EntityHuman entityhuman){
                return true;
            }

            public void b(EntityHuman entityhuman){
            }
        };
        
        // give the anvil a container access bound to the player's location
        try{
            // The replacement access returns an empty Optional for any function passed to a, and
            // reports the captured world and block position. If reflection fails, the error is
            // printed and the container keeps its original access.
            this.containerAccessField.set(container, new ContainerAccess(){
                
                public <T> Optional<T> a(BiFunction<World, BlockPosition, T> func){
                    return Optional.empty();
                }

                public World getWorld(){
                    return ((CraftWorld) loc.getWorld()).getHandle();
                }

                public BlockPosition getPosition(){
                    return new BlockPosition(loc.getX(), loc.getY(), loc.getZ());
                }
            });
            
        }catch(IllegalArgumentException | IllegalAccessException | SecurityException e){
            e.printStackTrace();
        }
        
        // The top inventory is taken from the container's Bukkit view, and slot 0 is filled before
        // the window is announced to the client.
        Inventory inv = container.getBukkitView().getTopInventory();
        
        {
            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            
            // The paper's display name carries the GUI's default message into the first slot.
            meta.setDisplayName(gui.getDefaultMessage());
            item.setItemMeta(meta);
            
            inv.setItem(0, item);
        }
        
		// The title is wrapped in a chat message; the window type is the anvil container type
		// resolved at construction.
		PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(cont, this.anvilContainerType, new ChatMessage(gui.getTitle()));
        
        getPlayerConnection(nmsPlayer).a(packet);
        
		// The container is assigned and passed to a only after the open packet has been sent.
		nmsPlayer.bW = container;
		nmsPlayer.a(container);
        
        return inv;
    }
    
    /* OTHERS */
    
    @Override
    public String getServerProperty(String key){
        // The server is cast to DedicatedServer inside the try, so a cast failure, a reflection
        // failure or any other exception is printed and yields null.
        try{
            return (String) this.getPropertyMethod.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), key, null);
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return null;
    }
    
    @Override
    public void teleportWithoutEvent(Entity entity, Location to){
        // Four cases: for non-players, a move across worlds uses teleportTo with a block position
        // and ignores yaw and pitch. Within one world, non-players get coordinates with rotation
        // through a and the yaw again through l. Players use the connection's teleport within a
        // world and the player list's respawn across worlds.
        WorldServer toNMSWorld = ((CraftWorld) to.getWorld()).getHandle();
        
        if(!(entity instanceof CraftPlayer)){
            net.minecraft.world.entity.Entity handle = ((CraftEntity) entity).getHandle();
            
            if(!to.getWorld().equals(entity.getWorld())){
                handle.teleportTo(toNMSWorld, new BlockPosition(to.getX(), to.getY(), to.getZ()));
            }else{
                handle.a(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
                handle.l(to.getYaw());
            }
            
        }else{
            EntityPlayer handle = ((CraftPlayer) entity).getHandle();
            
            if(entity.getWorld().equals(to.getWorld()))
                getPlayerConnection(handle).teleport(to);
            else
            	((CraftServer) Bukkit.getServer()).getHandle().respawn(handle, toNMSWorld, true, to, true);
        }
    }
    
    @Override
    public void sendPacket(Player player, Object packet){
        // The object is cast to Packet without a check, so passing anything else throws
        // ClassCastException.
        getPlayerConnection(((CraftPlayer) player).getHandle()).a((Packet<?>) packet);
    }
    
    @Override
    public void setSkullTexture(Skull skull, String value){
        // Each call creates a profile with a random UUID and a null name, carrying a single
        // textures property with a null signature.
        CraftSkull cs = (CraftSkull) skull;
        GameProfile profile = new GameProfile(UUID.randomUUID(), null);
        
        profile.getProperties().put("textures", new Property("textures", value, null));
        
        // set profile
        ReflectionUtil.setFieldValue(ReflectionUtil.getField(CraftSkull.class, "profile"), cs, profile);
    }
    
    @Override
    @Nullable
    public String getSkullTexture(Skull skull){
        // Reads the block entity straight from the world at the skull's block position, not from
        // the skull object. The cast fails if that block entity is not a skull.
        Block block = skull.getBlock();
        CraftWorld world = (CraftWorld) block.getWorld();
        WorldServer worldServer = world.getHandle();
        TileEntitySkull nmsSkull = (TileEntitySkull) worldServer.c_(new BlockPosition(block.getX(), block.getY(), block.getZ()));
        GameProfile profile = nmsSkull.d();
        
        if(profile == null)
            return null;
        
        // Only the first textures property is returned; an empty collection yields null, as does a
        // missing profile.
        Collection<Property> propList = profile.getProperties().get("textures");
        String value = !propList.isEmpty() ? propList.iterator().next().getValue() : null;
        
        return value;
    }
    
    @Override
    public void setSkullMetaTexture(SkullMeta meta, String value){
        // Same profile shape as setSkullTexture, but the property is built without a signature
        // argument.
        GameProfile profile = new GameProfile(UUID.randomUUID(), null);
        
        profile.getProperties().put("textures", new Property("textures", value));
        
        try{
            // The meta class is loaded by name and its setProfile method is looked up on every
            // call; any failure is printed and the meta stays unchanged.
            Method method = ReflectionUtil.getMethod(Class.forName("org.bukkit.craftbukkit.v1_18_R1.inventory.CraftMetaSkull"), "setProfile", GameProfile.class);
            
            method.invoke(meta, profile);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    @Override
    @Nullable
    public String getSkullMetaTexture(SkullMeta meta){
        try{
            // Looks up "profile" as a declared field of the meta's runtime class; a lookup or
            // access failure is printed and returns null.
            Field profileField = meta.getClass().getDeclaredField("profile");
            profileField.setAccessible(true);
            
            GameProfile profile = (GameProfile) profileField.get(meta);
            
            if(profile == null)
                return null;
            
            Collection<Property> props = profile.getProperties().get("textures");
            String value = props.size() >= 1 ? props.iterator().next().getValue() : null;
            
            return value;
        }catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
            e.printStackTrace();
            
            return null;
        }
    }
    
    @Override
    public NbtCompound getEntityNbt(Entity entity){
        // An empty compound is passed to f, and its result is wrapped; the cast relies on that
        // result being a compound, which wrapNbtTag maps to NbtCompound.
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        NBTTagCompound tag = new NBTTagCompound();
        
        return (NbtCompound) wrapNbtTag(nmsEntity.f(tag));
    }
    
    /**
     * Returns null for any type id outside 1 to 12. List and compound branches recurse and skip
     * null children, so unsupported tags vanish silently instead of failing the whole tree. For
     * example, a compound holding a byte and an int array becomes an NbtCompound with a
     * ByteNbtValue pair and an IntArrayNbtValue pair, in the key order given by d.
     */
    private NbtValue<?> wrapNbtTag(NBTBase tag){
        // refer to NBTBase.a()
        switch(tag.a()){
        case 1: // BYTE
            return new ByteNbtValue(((NBTTagByte) tag).h());
            
        case 2: // SHORT
            return new ShortNbtValue(((NBTTagShort) tag).g());
            
        case 3: // INT
            return new IntNbtValue(((NBTTagInt) tag).f());
            
        case 4: // LONG
            return new LongNbtValue(((NBTTagLong) tag).e());
            
        case 5: // FLOAT
            return new FloatNbtValue(((NBTTagFloat) tag).j());
            
        case 6: // DOUBLE
            return new DoubleNbtValue(((NBTTagDouble) tag).i());
            
        case 7: // BYTE_ARRAY
            return new ByteArrayNbtValue(((NBTTagByteArray) tag).d());
            
        case 8: // STRING
            return new StringNbtValue(tag.e_());
            
        case 9: { // LIST
            final NBTTagList list = (NBTTagList) tag;
            // The backing list is pre-sized to the source list's size; skipped children make it
            // shorter than that.
            final NbtList tagList = new NbtList(new ArrayList<NbtValue<?>>(list.size()));
            
            for(int i=0; i<list.size(); i++){
                final NbtValue<?> val = wrapNbtTag(list.get(i));
                
                if(val == null)
                    continue;
                
                tagList.getValue().add(val);
            }
            
            return tagList;
        }
            
        case 10: { // COMPOUND
            final NBTTagCompound compound = (NBTTagCompound) tag;
            // The deque is pre-sized from e, and pairs are appended in the iteration order of d.
            final NbtCompound nbtCompound = new NbtCompound(new ArrayDeque<>(compound.e()));
            
            for(String key : compound.d()){
                final NbtValue<?> val = wrapNbtTag(compound.c(key));
                
                if(val == null)
                    continue;
                
                nbtCompound.getValue().add(new NbtElementPair(key, val));
            }
            
            return nbtCompound;
        }
            
        case 11: // INT_ARRAY
            return new IntArrayNbtValue(((NBTTagIntArray) tag).f());
            
        case 12: // LONG_ARRAY
            return new LongArrayNbtValue(((NBTTagLongArray) tag).f());
            
        default:
            return null;
        }
    }
    
    @Override
    public NBTBase toNbtBase(NbtValue<?> tag){
        switch(tag.getType()){
        case BYTE:
            return NBTTagByte.a(((ByteNbtValue) tag).getValue());
            
        case SHORT:
            return NBTTagShort.a(((ShortNbtValue) tag).getValue());
            
        case INTEGER:
            return NBTTagInt.a(((IntNbtValue) tag).getValue());
            
        case LONG:
            return NBTTagLong.a(((LongNbtValue) tag).getValue());
            
        case FLOAT:
            return NBTTagFloat.a(((FloatNbtValue) tag).getValue());
            
        case DOUBLE:
            return NBTTagDouble.a(((DoubleNbtValue) tag).getValue());
            
        case ARRAY_BYTE:
            return new NBTTagByteArray(((ByteArrayNbtValue) tag).getValue());
            
        case STRING:
            return NBTTagString.a(((StringNbtValue) tag).getValue());
            
        case BOOLEAN:
            return NBTTagByte.a((byte) (((NbtBoolean) tag).getValue() ? 1 : 0));
            
        case COLLECTION:{
            final NbtList tmp = (NbtList) tag;
            final NBTTagList tagList = new NBTTagList();
            
            for(int i=0; i<tmp.getValue().size(); i++){
                // Each child is converted recursively; the cast is needed because the list's
                // element type is not statically an NbtValue.
                final NbtValue<?> subTag = (NbtValue<?>) tmp.getValue().get(i);
                final NBTBase val = toNbtBase(subTag);
                
                if(val == null)
                    continue;
                
                tagList.add(val);
            }
            
            return tagList;
        }
            
        case COLLECTION_FLAGS:{
            final NbtCompound tmp = (NbtCompound) tag;
            final NBTTagCompound compound = new NBTTagCompound();
            
            for(NbtElementPair pair : tmp.getValue()){
                final NBTBase val = toNbtBase((NbtValue<?>) pair.getNbtValue());
                
                if(val == null)
                    continue;
                
                // Pairs are written with compound.a in list order; a repeated key in the pair list
                // is written again for each occurrence.
                compound.a(pair.getKey(), val);
            }
            
            return compound;
        }
            
        case ARRAY_INTEGER:
            return new NBTTagIntArray(((IntArrayNbtValue) tag).getValue());
            
        case ARRAY_LONG:
            return new NBTTagLongArray(((LongArrayNbtValue) tag).getValue());
        }
        
        return null;
    }
    
    @Override
    @Nullable
    public NbtCompound serializeBlockState(Location loc){
        // Builds a snapshot with up to three entries: "type" holds the block's registry key,
        // "hologram" holds the block entity's data, and "state" holds each block-state property as
        // name and string. Block coordinates use getBlockX and related methods, so fractional
        // locations resolve to the containing block.
        NbtCompound compound = new NbtCompound();
        
        // add type
        WorldServer world = ((CraftWorld) loc.getWorld()).getHandle();
        BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        
        compound.add(new NbtElementPair("type", new StringNbtValue(getBlockKey(world.a_(pos).b()).a())));
        
        { // add hologram
            final TileEntity entity = world.c_(pos);
            
            if(entity != null){
                final NBTTagCompound tag = entity.m();
                
                if(tag.e() >= 5){ // has data
                    final NbtCompound nbtTag = (NbtCompound) wrapNbtTag(tag);
                    
                    // The id and coordinates are removed so the snapshot is position-free;
                    // restoreBlockState writes the target coordinates back before loading.
                    nbtTag.remove("id");
                    nbtTag.remove("x");
                    nbtTag.remove("y");
                    nbtTag.remove("z");
                    compound.getValue().add(new NbtElementPair("hologram", nbtTag));
                }
            }
        }
        
        { // add state property data
            final NbtCompound stateCompound = new NbtCompound();
            
            // Each property value goes through stateValueToString so it is stored in the
            // property's own string form, which restoreBlockState parses back with b.
            for(Map.Entry<IBlockState<?>, Comparable<?>> stateEntry : world.a_(pos).t().entrySet()){
                stateCompound.add(new NbtElementPair(stateEntry.getKey().f(), new StringNbtValue(stateValueToString(stateEntry.getKey(), stateEntry.getValue()))));
            }
            
            // The "state" entry is added only when the block has at least one property.
            if(stateCompound.getValue().size() >= 1)
                compound.add(new NbtElementPair("state", stateCompound));
        }
        
        return compound.getValue().size() >= 1 ? compound : null;
    }
    
    /**
     * The type parameter lets the wildcard value be passed to prop.a through an unchecked cast; a
     * value of the wrong class would fail inside a.
     */
    private static <T extends Comparable<T>> String stateValueToString(IBlockState<T> prop, Comparable<?> value){
        return prop.a((T) value);
    }
    
    @Override
    public void restoreBlockState(Location loc, Object data){
        // Expects the server's own compound type, not the plugin's NbtCompound; callers must
        // convert first, for example with toNbtBase. Each of the three keys is optional and is
        // checked for null before use.
        NBTTagCompound tag = (NBTTagCompound) data;
        NBTTagCompound hologram = (NBTTagCompound) tag.c("hologram");
        NBTTagCompound state = (NBTTagCompound) tag.c("state");
        NBTTagString type = (NBTTagString) tag.c("type");
        WorldServer world = ((CraftWorld) loc.getWorld()).getHandle();
        BlockPosition pos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        
        { // update block
            if(type != null){
                // The block comes from the registry by the stored key, and n supplies the starting
                // block data that stored properties are layered onto.
                IBlockData bd = getBlockByKey(type.e_()).n();
                
                // apply state
                if(state != null){
                    final BlockStateList<?> stateManager = bd.b().m();
                    
                    // Only string tags (id 8) are applied; unknown property names and values that
                    // b cannot parse are skipped. For example, with two stored properties where
                    // the block lacks one, only the other is applied.
                    for(String key : state.d()){
                        final NBTBase v = state.c(key);
                        
                        if(v.a() != 8) // String
                            continue;
                        
                        final IBlockState prop = stateManager.a(key);
                        
                        if(prop == null)
                            continue;
                        
                        final Optional valueOpt = prop.b(v.e_());
                        
                        if(!valueOpt.isPresent())
                            continue;
                        
                        bd = withBlockStateProperty(bd, prop, valueOpt.get());
                    }
                }
                
                // update block
                final IBlockData oldbd = world.d(loc.getBlockX() >> 4, loc.getBlockZ() >> 4).a_(pos);
                
                // The follow-up call with the old and new data runs only if the first call returns
                // true.
                if(world.a(pos, bd, 1026 + 16))
                    world.a(pos, oldbd, bd, 3);
            }
        }
        
        { // load hologram
            // This runs after the block update, so any block entity created by placing the block
            // is present. The coordinates are written into the stored compound itself, mutating
            // the caller's data, before it is passed to the entity.
            if(hologram != null){
                final TileEntity entity = world.c_(pos);
                
                if(entity != null){
                    hologram.a("x", loc.getBlockX());
                    hologram.a("y", loc.getBlockY());
                    hologram.a("z", loc.getBlockZ());
                    entity.a(hologram);
                }
            }
        }
    }
    
    /**
     * Unchecked casts let stored property objects of unknown type be applied to the block data.
     */
    private static <T extends Comparable<T>, V extends T> IBlockData withBlockStateProperty(IBlockData bs, Object key, Object value){
        return bs.a((IBlockState<T>) key, (V) value);
    }
    
    /**
     * Both overloads read the chunk provider through k; the Bukkit one unwraps the world first.
     */
    private static ChunkProviderServer getChunkProvider(org.bukkit.World world){
        return getChunkProvider(((CraftWorld) world).getHandle());
    }
    
    private static ChunkProviderServer getChunkProvider(WorldServer worldServer){
        return worldServer.k();
    }
    
    @Override
    public Entity spawnEntity(org.bukkit.World world, EntityType type, Object nbtTagCompound){
        WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        // The entity type is looked up by the Bukkit type's name; the NBT is applied through g
        // before the entity is passed to e.
        EntityTypes<?> nmsType = getEntityType(type.getName());
        net.minecraft.world.entity.Entity entity = nmsType.a(nmsWorld);
        
        entity.g((NBTTagCompound) nbtTagCompound);
        nmsWorld.e(entity);
        
        return entity.getBukkitEntity();
    }
    
    @Override
    public void replaceSitGoal(Entity sitEntity){
        // A single replacement goal whose a always returns false is shared by every matched
        // wrapper.
        CraftEntity craftEntity = (CraftEntity) sitEntity;
        EntityTameableAnimal entity = (EntityTameableAnimal) craftEntity.getHandle();
        PathfinderGoalSit newGoal = new PathfinderGoalSit(entity){
            
            @Override
            public boolean a(){
                return false; // never start sitting
            }
        };
        
        try{
            PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) this.goalSelectorField.get(entity);
            Set<PathfinderGoalWrapped> goals = (Set<PathfinderGoalWrapped>) goalSet.get(goalSelector);
            Iterator<PathfinderGoalWrapped> iterator = goals.iterator();
            List<PathfinderGoalWrapped> newGoals = new ArrayList<>(2);
            
            // Matching wrappers are removed through the iterator and their replacements are
            // collected separately, then added after the loop; adding during iteration would throw
            // ConcurrentModificationException. Each replacement keeps the old wrapper's i value.
            while(iterator.hasNext()){
                PathfinderGoalWrapped goalWrapper = iterator.next();
                
                if(goalWrapper.k() instanceof PathfinderGoalSit){
                    iterator.remove();
                    newGoals.add(new PathfinderGoalWrapped(goalWrapper.i(), newGoal));
                }
            }
            
            goals.addAll(newGoals);
            
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    @Override
    public SkinData2 getSkinTextures(Player player){
        // Returns null when the profile has no properties or no textures property. Otherwise the
        // first property's value and signature are returned as bytes in the platform default
        // charset.
        GameProfile profile = ((CraftPlayer) player).getProfile();
        
        if(profile.getProperties().isEmpty())
            return null;
        
        Collection<Property> props = profile.getProperties().get("textures");
        
        if(props.isEmpty())
            return null;
        
        Property prop = props.iterator().next();
        
        return new SkinData2(prop.getValue().getBytes(), prop.getSignature().getBytes());
    }
    
    @Override
    @Nullable
    public List<Player> getPlayersViewingChunk(org.bukkit.World world, int chunkX, int chunkZ){
        try{
            ChunkProviderServer provider = getChunkProvider(world);
            // The chunk map is read from the provider's public field "a".
            PlayerChunkMap playerChunkMap = provider.a;
            ArrayList<Player> viewingPlayers = new ArrayList<>();
            
            // Null entries in the returned list are skipped; any exception yields null, which
            // callers can tell apart from an empty list.
            playerChunkMap.a(new ChunkCoordIntPair(chunkX, chunkZ), false).forEach(eh -> {
                if(eh == null)
                    return;
                
                viewingPlayers.add((Player) eh.getBukkitEntity());
            });
            
            return viewingPlayers;
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return null;
    }
    
	@Override
	public NbtCompound getItemNbt(ItemStack item){
		// A null result from the conversion yields null; otherwise b writes into an empty compound
		// and the result is wrapped.
		final net.minecraft.world.item.ItemStack ns = CraftItemStack.asNMSCopy(item);
        final NBTTagCompound tag = new NBTTagCompound();
        
        return ns != null ? (NbtCompound) wrapNbtTag(ns.b(tag)) : null;
	}
	
	@Override
	public ItemStack createItemFromNbt(NbtCompound compound){
		// The plugin compound is converted with toNbtBase, then parsed into a server item stack
		// and turned back into a Bukkit item.
		final NBTTagCompound tag = (NBTTagCompound) toNbtBase(compound);
        
		return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a(tag));
	}
	
	@Override
	public NbtCompound getPlayerAbilities(Player player){
        final EntityPlayer ep = ((CraftPlayer) player).getHandle();
        final NBTTagCompound tag = new NBTTagCompound();
        
		// After fr().a fills the compound, only its "abilities" child is returned.
		ep.fr().a(tag);
        
        return ((NbtCompound) wrapNbtTag(tag)).get("abilities").cast(NbtCompound.class);
	}
	
	@Override
	public void setPlayerAbilities(Player player, NbtCompound nbt){
        final EntityPlayer ep = ((CraftPlayer) player).getHandle();
        final NBTTagCompound tag = new NBTTagCompound();
        
        // Mirrors getPlayerAbilities: the data is nested under "abilities" before being passed to
        // fr().b, and w is called afterwards.
        tag.a("abilities", toNbtBase(nbt));
        ep.fr().b(tag);
        ep.w();
	}
	
	@Override
	public String getPlayerDisplayName2(Player player){
		// The display name is read through a chain of internal getters and flattened to plain text
		// with getString.
		return ((CraftPlayer) player).getHandle().ej().b().getString();
	}
	
	@Override
	public void performRespawn2(Player player){
        // Moves the player by +1000 on x and z, passes the player to the chunk map's a, moves them
        // back and passes them again. For example, (10, 64, -5) goes to (1010, 64, 995) and then
        // back.
        final WorldServer world = ((CraftPlayer) player).getHandle().x();
        final EntityPlayer ep = ((CraftPlayer) player).getHandle();
        
        // reset
        double oldX = ep.dc();
        double oldY = ep.de();
        double oldZ = ep.di();
        
        ep.o(oldX + 1000d, oldY, oldZ + 1000d);
        getChunkProvider(world).a.a(ep);
        
        ep.o(oldX, oldY, oldZ);
        getChunkProvider(world).a.a(ep);
	}
	
	@Override
	public Material convertLegacyMaterial(Material type, byte data){
		// Round-trips the modern material to its legacy form, attaches the data byte, and converts
		// back, so the byte can select a different modern material.
		return CraftMagicNumbers.INSTANCE.fromLegacy(new MaterialData(CraftMagicNumbers.INSTANCE.toLegacy(type), data));
	}
	
	@Override
	public String getBlockDataString(BlockData blockData){
		// Only the block's registry key is returned; the block data's properties are not part of
		// the string.
		return getBlockKey(((CraftBlockData) blockData).getState().b()).toString();
	}
	
	@Override
	public void enableSkinLayers(Object entity){
		((EntityHuman) entity).ai().b(this.skinLayersWatcher, (byte) 0x7F);
	}
	
	@Override
	public Object[] createEquipmentPackets(int holoId, Map<HologramEquipment.Slot, ItemStack> equipment){
		// Each slot's getInternalIdV9 name must match an EnumItemSlot constant, or valueOf throws.
		// All slots go into one packet, returned as a one-element array.
		final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> slots = new ArrayList<>(equipment.size());
		
        for(final Map.Entry<HologramEquipment.Slot, ItemStack> entry : equipment.entrySet())
			slots.add(new Pair<>(EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(entry.getValue())));
		
		return new Object[]{
			new PacketPlayOutEntityEquipment(holoId, slots)
		};
	}
	
	@Override
	public void setCustomNbtValue(ItemMeta meta, String key, NbtValue<?> value){
		// Creates the custom compound in the meta's unhandled-tag map when absent. If a
		// non-compound already sits under that key, the ClassCastException is printed and nothing
		// is stored.
		try{
			((NBTTagCompound) getNbtTagMap(meta).computeIfAbsent(getCustomNbtKey(), s -> new NBTTagCompound())).a(key, toNbtBase(value));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public NbtValue<?> getCustomNbtValue(ItemMeta meta, String key){
		// Returns null when the custom compound or the key is missing, or when any exception
		// occurs.
		try{
			final NBTTagCompound compound = (NBTTagCompound) getNbtTagMap(meta).get(getCustomNbtKey());
			
			if(compound == null)
				return null;
			
			final NBTBase base = compound.c(key);
			
			if(base == null)
				return null;
			
			return wrapNbtTag(base);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	private Map<String, NBTBase> getNbtTagMap(ItemMeta meta) throws Exception{
		// Reads the unhandled-tag map through the shared reflection field; the map's generic type
		// is cast without a check.
		return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
	}
	
	@Override
	public void makeEntityAttack(Entity attacker, Entity victim, int damage){
		((EntityLiving) ((CraftEntity) attacker).getHandle()).a(((CraftEntity) victim).getHandle(), damage);
	}
	
	@Override
	public boolean isChunkSectionEmpty(org.bukkit.World world, int x, int z, int yBlock){
		// x and z are passed to d as given. yBlock is multiplied by 16 (2 becomes 32) before e
		// converts it. A null section or one for which c returns true counts as empty.
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        final Chunk nmsChunk = nmsWorld.d(x, z);
        final ChunkSection section = nmsChunk.b(nmsWorld.e(yBlock << 4));
		
        return section == null || section.c();
	}
	
	@Override
	public NbtValue<?> parseNbtString(String content){
		// Parser syntax errors become InvalidParameterException with the parser's message, and a
		// null parse result yields an empty NbtCompound.
		try{
			final NBTTagCompound tag = MojangsonParser.a(content);
			
			return tag != null ? wrapNbtTag(tag) : new NbtCompound();
		}catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}
	
	@Override
	public ItemStack mergeItemNbt(ItemStack item, String content){
		try{
			// If parsing yields null, the original item is returned as is. Otherwise the tag is
			// merged through a when s is non-null, or set through c, and a CraftBukkit mirror of
			// the converted stack is returned.
			final net.minecraft.world.item.ItemStack ns = CraftItemStack.asNMSCopy(item);
			final NBTTagCompound tag = MojangsonParser.a(content);
			
			if(tag == null)
				return item;
			
			if(ns.s() != null)
                ns.s().a(tag);
			else
                ns.c(tag);
            
            return CraftItemStack.asCraftMirror(ns);
		}catch(CommandSyntaxException e){
			throw new InvalidParameterException(e.getMessage());
		}
	}
	
	@Override
	@Nullable
	public String getItemNbtString(ItemStack item){
		// Returns null when the conversion or s yields null; otherwise s's toString gives the
		// text.
		final net.minecraft.world.item.ItemStack ns = CraftItemStack.asNMSCopy(item);
		
		return ns != null && ns.s() != null ? ns.s().toString() : null;
	}
	
	@Override
	public String nbtToString(NbtCompound nbt){
		// Returns null when toNbtBase cannot convert the tree, for example for an unsupported
		// type.
		final NBTBase tag = toNbtBase(nbt);
		
		return tag != null ? tag.toString() : null;
	}
	
	@Override
	public void setFireballVelocity(Entity entity, Vector direction, double multiplier){
		// The tenfold scaling cancels out in the division, so each field gets the unit direction
		// times multiplier times 0.1. Example: direction (3, 0, 4) with multiplier 2 gives (30, 0,
		// 40) and s = 50, so b = 0.12, c = 0 and d = 0.16.
		final EntityFireball fireball = ((EntityFireball) ((CraftEntity) entity).getHandle());
			final double vX = direction.getX() * 10;
			final double vY = direction.getY() * 10;
			final double vZ = direction.getZ() * 10;
			final double s = Math.sqrt(vX * vX + vY * vY + vZ * vZ);
			
			fireball.b = vX / s * multiplier * 0.1;
			fireball.c = vY / s * multiplier * 0.1;
			fireball.d = vZ / s * multiplier * 0.1;
	}
	
	@Override
	public void runServerCommand(String command){
		// The command string is passed unchanged to the server's e.
		MinecraftServer.getServer().e(command);
	}
    
    /**
     * Utils
     */
    
    private static PlayerConnection getPlayerConnection(EntityPlayer player){
        // performRespawn and the send methods reach the connection through this helper, which
        // reads the player's b field.
        return player.b;
    }
    
    @Nullable
    private static DamageSource getDamageSourceByName(String name){
        // Scans public static fields of DamageSource in reflection order and returns the first
        // whose u equals the name, or null when none match. Reflection or cast failures are
        // rethrown as RuntimeException.
        try{
            for(Field field : DamageSource.class.getFields()){
                if(Modifier.isStatic(field.getModifiers())){
                    DamageSource source = (DamageSource) field.get(null);
                    
                    if(source.u().equals(name))
                        return source;
                }
            }
            
            return null;
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }
    
    private static net.minecraft.world.level.block.Block getBlockByKey(String key){
        // Looks the key up in IRegistry.X; getBlockKey performs the reverse lookup in the same
        // registry.
        return (net.minecraft.world.level.block.Block) IRegistry.X.a(new MinecraftKey(key));
    }
    
    private static MinecraftKey getBlockKey(net.minecraft.world.level.block.Block block){
        return IRegistry.X.b(block);
    }
    
    private static EntityTypes<?> getEntityType(String key){
        // Looked up in IRegistry.Z; spawnEntity, createEntity and isEntityVisibleTo resolve entity
        // types through it.
        return (EntityTypes<?>) IRegistry.Z.a(new MinecraftKey(key));
    }
    
    @Nullable
    private static Containers<?> getContainerType(String key){
        // Looked up in IRegistry.aj; marked nullable, and the constructor rejects a null result
        // for the anvil field.
        return (Containers<?>) IRegistry.aj.a(new MinecraftKey(key));
    }
    
    @Override
    public float getAttackDamage(Player entity) {
    	// The attribute value f is scaled by 0.2 + 0.8·f2², and the enchantment bonus g by f2. A
    	// qualifying hit multiplies f by 1.5 before the bonus is added. Example: f2 = 0.5, base 7,
    	// g = 0 gives 7 × 0.4 = 2.8, with no 1.5 since f2 ≤ 0.9. At f2 = 1 with base 7 and g =
    	// 1.25, a qualifying hit gives 10.5 + 1.25 = 11.75.
    	final EntityPlayer nmsPlayer = ((CraftPlayer) entity).getHandle();
        final float f2 = nmsPlayer.v(0.5f);
        float f = (float) nmsPlayer.b(GenericAttributes.f);
        final float g = EnchantmentManager.a(nmsPlayer.er(), EnumMonsterType.a);
        
        f *= 0.2f + f2 * f2 * 0.8f;
        final float g2 = g * f2;
        
        // Returns 0 when neither part is positive.
        if(f <= 0.f && g2 <= 0.f)
            return 0;
        
        // The 1.5 factor requires f2 above 0.9, K above 0, and every other listed check false,
        // including bO.
        boolean mcCriticalhit = f2 > 0.9f && nmsPlayer.K > 0 && !nmsPlayer.aw() && !nmsPlayer.b_() &&
                !nmsPlayer.aQ() && !nmsPlayer.a(MobEffects.o) && !nmsPlayer.bF();
        
        mcCriticalhit = mcCriticalhit && !nmsPlayer.bO();
        
        if(mcCriticalhit)
            f *= 1.5f;
        
        f += g2;
        
        return f;
    }
    
    @Override
    @Nullable
    public Entity getEntityById(org.bukkit.World world, int id){
        // Looks the entity up by id in the server world; an unknown id yields null.
        net.minecraft.world.entity.Entity e = ((CraftWorld) world).getHandle().a(id);
        
        return e != null ? e.getBukkitEntity() : null;
    }
    
    @Override
    public boolean isEntityVisibleTo(Player viewer, org.bukkit.World world, EntityType type, double x, double y, double z){
        try{
            // Coordinates are cast to int and shifted: x = 37.9 becomes 37 and chunk 2.
            int chunkX = ((int) x) >> 4;
            int chunkY = ((int) z) >> 4;
            WorldServer worldServer = (WorldServer) ((CraftWorld) world).getHandle();
            PlayerChunkMap chunkMap = (PlayerChunkMap) getChunkProvider(worldServer).a;
            EntityPlayer handle = (EntityPlayer) ((CraftPlayer) viewer).getHandle();
            EntityTypes<?> nmsType = getEntityType(type.getName());
            Vec3D delta = new Vec3D(handle.dc(), handle.de(), handle.di())
                    .d(new Vec3D(x, y, z));
            // The range is the smaller of n()·16 and (viewDistance − 1)·16: n() = 10 with view
            // distance 8 gives min(160, 112) = 112.
            int i = Math.min(nmsType.n() * 16, (worldServer.spigotConfig.viewDistance - 1) * 16);
            
            // Only the b and d components of delta are checked against ±i; outside that box the
            // result is false without any chunk lookup.
            if(!(delta.b >= (double) (-i) && delta.b <= (double) i && delta.d >= (double) (-i) && delta.d <= (double) i))
                return false;
            
            ChunkCoordIntPair chunkCoord = new ChunkCoordIntPair(chunkX, chunkY);
            // The chunk is fetched with the packed coordinate; it counts as visible only when it
            // exists and its d is non-null. Any exception yields false.
            PlayerChunk chunk = (PlayerChunk) getVisibleChunkMethod.invoke(chunkMap, chunkCoord.a());
            
            return chunk != null && chunk.d() != null;
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return false;
    }
    
    @Override
    public double getItemDamage(ItemStack item) {
    	// Collects the item's damage modifiers for EnumItemSlot.a; the total starts at 1 so an
    	// item without modifiers still counts as one point.
    	final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
    	final Collection<AttributeModifier> collection = nmsStack.a(EnumItemSlot.a).get(GenericAttributes.f);
        double damage = 1d;

        // Modifiers are applied in three passes by operation, a then b then c, and the order
        // changes the result. For example, starting from 1 with +5 (a), 0.5 (b) and 0.1 (c): d4 =
        // 6, d5 = 6 + 3 = 9, then 9 × (1 + 0.1) = 9.9 before GenericAttributes.f.a. With no
        // modifiers, damage stays 1 and only the enchantment bonus is added.
        if(!collection.isEmpty()) {
            double d4 = 1.0D;

            for(final AttributeModifier attributemodifier : collection) {
                if(attributemodifier.c() == AttributeModifier.Operation.a)
                    d4 += attributemodifier.d();
            }

            double d5 = d4;

            for(final AttributeModifier attributemodifier : collection) {
                if (attributemodifier.c() == AttributeModifier.Operation.b)
                    d5 += d4 * attributemodifier.d();
            }

            for(final AttributeModifier attributemodifier : collection) {
                if(attributemodifier.c() == AttributeModifier.Operation.c)
                    d5 *= 1 + attributemodifier.d();
            }

            damage = (GenericAttributes.f.a(d5));
        }
        
        // The enchantment bonus is added after GenericAttributes.f.a, so it is never passed
        // through that call.
        damage += EnchantmentManager.a(nmsStack, EnumMonsterType.a);
        
        return damage;
    }
    
    @Override
    public void registerCommand(String name, Command cmd){
    	// Writes straight into the command map's knownCommands by reflection; Map.put replaces any
    	// command already stored under the same name.
    	final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
    	final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);
    	
    	knownCommands.put(name, cmd);
    }
    
    @Override
    public void showDemoScreen(Player p, boolean firstTime) {
    	// Sends reason l with value 1 on the first showing and 0 otherwise.
    	sendPacket(p, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, firstTime ? 1 : 0));
	}
	
    @Override
    public HelpMap wrapHelpMap(HelpMap map, Runnable onInit) {
		// The cast throws ClassCastException before the wrapper is built if the map is not a
		// SimpleHelpMap.
		final SimpleHelpMap original = (SimpleHelpMap) map;
		
		// The wrapper runs its own general topics first, then onInit. Anything thrown by
		// onInit is logged, so initialization still returns normally.
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()){
			@Override
            public synchronized void initializeGeneralTopics() {
				super.initializeGeneralTopics();
				
				try {
					onInit.run();
				}catch(Throwable t) {
					t.printStackTrace();
				}
			}
		};
	}
	
    @Override
    public void setHelpMap(HelpMap map) {
		try {
			// Replaces CraftServer's "helpMap" field by reflection; any failure is printed and the
			// old map stays.
			ReflectionUtil.getField(CraftServer.class, "helpMap").set(Bukkit.getServer(), map);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Object createEntity(org.bukkit.entity.EntityType type, org.bukkit.World world) {
		// Only creates the server entity; unlike spawnEntity, no NBT is applied and e is not
		// called.
		return getEntityType(type.getName()).a(((CraftWorld) world).getHandle());
	}
    
    @Override
    @Nullable
    public String getHurtSound(Entity e){
    	final EntityLiving entity = (EntityLiving) ((CraftEntity) e).getHandle();
    	
        try{
            // Invokes the resolved hurt-sound method with DamageSource.n; a null sound yields
            // null, otherwise its key from IRegistry.U is returned.
            final SoundEffect sound = (SoundEffect) this.getHurtSoundMethod.invoke(entity, DamageSource.n);
            
            if(sound == null)
                return null;
            
            final MinecraftKey key = IRegistry.U.b(sound);
            
            return key.toString();
        }catch(Exception er){
            er.printStackTrace();
        }
        
        return null;
    }
    
    @Override
    @Nullable
    public String getDeathSound(Entity e){
    	final EntityLiving entity = (EntityLiving) ((CraftEntity) e).getHandle();
        
        try{
            // Same lookup as getHurtSound but through the no-argument method; any exception is
            // printed and yields null.
            final SoundEffect sound = (SoundEffect) this.getDeathSoundMethod.invoke(entity);
            
            if(sound == null)
                return null;
            
            final MinecraftKey key = IRegistry.U.b(sound);
            
            return key.toString();
        }catch(Exception er){
            er.printStackTrace();
        }
        
        return null;
    }
}
