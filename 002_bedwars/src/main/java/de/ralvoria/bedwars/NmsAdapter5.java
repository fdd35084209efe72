/*
 * Gives the plugin one set of calls that work directly on server internals and CraftBukkit
 * classes. Most methods cast a Bukkit object to its Craft class, take the server handle, and then
 * build or send packets, change entity, block, item or player state, or reach private fields and
 * methods by reflection. fromNbt and toNbt convert between server NBT tags and the plugin's
 * NbtValue tree, and the entity, item, block, ability and custom-tag methods all pass through
 * them. The class keeps no fields of its own, so its methods can be called in any order.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import net.minecraft.server.v1_16_R3.AttributeModifier;
import net.minecraft.server.v1_16_R3.BlockPosition;
import net.minecraft.server.v1_16_R3.BlockStateList;
import net.minecraft.server.v1_16_R3.ChatComponentText;
import net.minecraft.server.v1_16_R3.ChatMessage;
import net.minecraft.server.v1_16_R3.ChunkCoordIntPair;
import net.minecraft.server.v1_16_R3.ChunkSection;
import net.minecraft.server.v1_16_R3.ContainerAccess;
import net.minecraft.server.v1_16_R3.ContainerAnvil;
import net.minecraft.server.v1_16_R3.ContainerAnvilAbstract;
import net.minecraft.server.v1_16_R3.Containers;
import net.minecraft.server.v1_16_R3.DamageSource;
import net.minecraft.server.v1_16_R3.DataWatcherObject;
import net.minecraft.server.v1_16_R3.DedicatedServer;
import net.minecraft.server.v1_16_R3.EnchantmentManager;
import net.minecraft.server.v1_16_R3.EntityHuman;
import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.EntityLiving;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EntityTameableAnimal;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.EnumGamemode;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.EnumMonsterType;
import net.minecraft.server.v1_16_R3.GenericAttributes;
import net.minecraft.server.v1_16_R3.IBlockData;
import net.minecraft.server.v1_16_R3.IBlockState;
import net.minecraft.server.v1_16_R3.IChunkLoader;
import net.minecraft.server.v1_16_R3.IOWorker;
import net.minecraft.server.v1_16_R3.IRegistry;
import net.minecraft.server.v1_16_R3.MinecraftKey;
import net.minecraft.server.v1_16_R3.MinecraftServer;
import net.minecraft.server.v1_16_R3.MobEffects;
import net.minecraft.server.v1_16_R3.MojangsonParser;
import net.minecraft.server.v1_16_R3.NBTBase;
import net.minecraft.server.v1_16_R3.NBTTagByte;
import net.minecraft.server.v1_16_R3.NBTTagByteArray;
import net.minecraft.server.v1_16_R3.NBTTagCompound;
import net.minecraft.server.v1_16_R3.NBTTagDouble;
import net.minecraft.server.v1_16_R3.NBTTagFloat;
import net.minecraft.server.v1_16_R3.NBTTagInt;
import net.minecraft.server.v1_16_R3.NBTTagIntArray;
import net.minecraft.server.v1_16_R3.NBTTagList;
import net.minecraft.server.v1_16_R3.NBTTagLong;
import net.minecraft.server.v1_16_R3.NBTTagLongArray;
import net.minecraft.server.v1_16_R3.NBTTagShort;
import net.minecraft.server.v1_16_R3.NBTTagString;
import net.minecraft.server.v1_16_R3.Navigation;
import net.minecraft.server.v1_16_R3.NextTickListEntry;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayInClientCommand;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_16_R3.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_16_R3.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_16_R3.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_16_R3.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_16_R3.PathfinderGoalSelector;
import net.minecraft.server.v1_16_R3.PathfinderGoalSit;
import net.minecraft.server.v1_16_R3.PathfinderGoalWrapped;
import net.minecraft.server.v1_16_R3.PlayerChunk;
import net.minecraft.server.v1_16_R3.PlayerChunkMap;
import net.minecraft.server.v1_16_R3.PropertyManager;
import net.minecraft.server.v1_16_R3.RegionFileCache;
import net.minecraft.server.v1_16_R3.ScoreboardTeamBase;
import net.minecraft.server.v1_16_R3.SoundEffect;
import net.minecraft.server.v1_16_R3.TickListServer;
import net.minecraft.server.v1_16_R3.TileEntity;
import net.minecraft.server.v1_16_R3.TileEntitySkull;
import net.minecraft.server.v1_16_R3.Vec3D;
import net.minecraft.server.v1_16_R3.World;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.block.CraftBlock;
import org.bukkit.craftbukkit.v1_16_R3.block.CraftSkull;
import org.bukkit.craftbukkit.v1_16_R3.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_16_R3.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_16_R3.util.CraftMagicNumbers;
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
 * Every override casts its Bukkit arguments to the matching Craft or server class, so an argument
 * that is not one of those classes fails with a ClassCastException rather than being skipped.
 */
@SuppressWarnings({"Convert2MethodRef", "UnnecessaryReturnStatement"})
public class NmsAdapter5 extends ChestAdapter {

    // Only forwards the version to ChestAdapter; this subclass stores nothing of its own.
    public NmsAdapter5(int version){
        super(version);
    }

    // The empty compound goes through a_ before key is written, and load then applies the whole
    // compound. The only value this method picks is key, stored as an int: 1 for true and 0 for
    // false, not a byte. A key that is already in the compound is overwritten.
    public void setEntityNbtFlag(Entity entity, String key, boolean b){
        net.minecraft.server.v1_16_R3.Entity nms = ((CraftEntity) entity).getHandle();
        NBTTagCompound nbt = new NBTTagCompound();
        nms.a_(nbt);
        nbt.setInt(key, b ? 1 : 0);
        nms.load(nbt);
    }

    // Builds the inbound PERFORM_RESPAWN client command and passes it to the player's own
    // connection through a, rather than sending it to the client, so the respawn starts on the
    // server side.
    @Override
    public void performRespawn(Player p){
        ((CraftPlayer) p).getHandle().playerConnection
                .a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
    }

    @Override
    public void navigateTo(Entity entity, Location loc){
        // The cast only works for entities whose handle is an EntityInsentient; other entities
        // throw here before any navigation happens.
        final EntityInsentient k = (EntityInsentient) ((CraftEntity) entity).getHandle();

        // A null loc takes the o() branch, which also needs the navigation object to be a
        // Navigation. Any other loc passes its exact double coordinates, not block coordinates,
        // with 1 as the last argument.
        if(loc == null)
            ((Navigation) k.getNavigation()).o();
        else
            k.getNavigation().a(loc.getX(), loc.getY(), loc.getZ(), 1);
    }

    @Override
    public void sendWorldTimePacket(Player p, long worldTime){
        // The player's own time goes in the first slot and worldTime in the second. The packet
        // reaches only p, so the world's time on the server stays as it is.
        final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(p.getPlayerTime(), worldTime, false);

        ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    @Override
    public void sendGameStateChange(Player p, int type, float value){
        // look up the state type by its id through the private registry map
        try{
            // The field is read with a null target, so it must be static. setAccessible lets the
            // reflective read pass Java access checks.
            final Field aField = PacketPlayOutGameStateChange.a.class.getDeclaredField("a");

            aField.setAccessible(true);

            @SuppressWarnings("unchecked")
            final Int2ObjectMap<PacketPlayOutGameStateChange.a> a
                = (Int2ObjectMap<PacketPlayOutGameStateChange.a>) aField.get(null);

            // Example: setGameMode passes type 3, so a packet goes out only if 3 is a key in this
            // map. A null result means the id is unknown, and the method returns without sending
            // anything or printing a message.
            final PacketPlayOutGameStateChange.a stateChange = a.get(type);

            if(stateChange == null)
                return;

            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutGameStateChange(stateChange, value));

        } catch(Exception e){
            // Any reflection failure is only printed, so the caller gets no sign that no packet
            // was sent.
            e.printStackTrace();
        }
    }

    @Override
    public void sendTeamColor(Collection<Player> teamMembers, Collection<Player> recipients, ChatColor teamColor){
        // The old team for this color is always removed first. An empty teamMembers therefore
        // leaves the recipients without that team instead of with an empty one.
        removeColorTeam(recipients, teamColor);

        if(teamMembers.isEmpty())
            return;

        // One packet object is filled and then sent unchanged to every recipient. Fields that are
        // not set below keep the values the no-arg constructor gives them.
        final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

        // team name
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, getColorTeamName(teamColor));

        // display name
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "c"), packet, new ChatComponentText(teamColor.toString()));

        // players
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"), packet, StringUtil.stripColorsAll(ParseUtil.getDisplayNames(teamMembers)));

        // mode
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

        // Only the recipients get the packet; the team members themselves are told nothing unless
        // they are also in recipients.
        for(Player p: recipients)
            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    @Override
    public void hideNameTags(Collection<Player> players, Collection<Player> recipients){
        // Clears the recipients' previous hidden-name-tag team, so calling this again with a new
        // player set replaces the old set rather than adding to it.
        removeHiddenNameTagTeam(recipients);

        if(players.isEmpty())
            return;

        // Entries in the player list are display names with every color code removed, so they must
        // match the names the clients use for those players.
        final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

        // team name
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, getHiddenNameTagTeamName());

        // name tag visibility
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "e"), packet, ScoreboardTeamBase.EnumNameTagVisibility.NEVER.e);

        // players
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"), packet, StringUtil.stripColorsAll(ParseUtil.getDisplayNames(players)));

        // mode
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

        for(Player p: recipients)
            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    // Only the team name and mode 1 are set. That is enough for a removal, and the same packet is
    // sent to each recipient.
    @Override
    public void removeTeam(Collection<Player> recipients, String teamName){
        final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

        // name
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, teamName);

        // mode (remove)
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

        for(Player p: recipients)
            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    // Type 3 with the mode as a float value changes only what p's client shows. The server-side
    // game mode of p is not touched here.
    @Override
    public void setGameMode(Player p, int gamemode){
        sendGameStateChange(p, 3, gamemode);
    }

    @Override
    public void updateGameModeFor(Player p, List<Player> recipients, int mode){
        // The packet is first built from p's real state. The reflective block below then changes
        // the game mode inside it before it is sent.
        final EntityPlayer nms = ((CraftPlayer) p).getHandle();
        final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(
                PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, nms);

        try{
            // b is the packet's list of player-info entries. Its element type is not public here,
            // so each entry is handled as a plain Object.
            final Field listField = PacketPlayOutPlayerInfo.class.getDeclaredField("b");

            listField.setAccessible(true);

            @SuppressWarnings("unchecked")
            final List<Object/*PlayerInfoData*/> b = (List<Object>) listField.get(packet);

            // In each entry, the first declared field of type EnumGamemode is overwritten with the
            // mode for id mode, and break stops after that one field.
            for(Object data: b){
                for(Field field: data.getClass().getDeclaredFields()){
                    if(field.getType() == EnumGamemode.class){
                        field.setAccessible(true);
                        field.set(data, EnumGamemode.getById(mode));
                        break;
                    }
                }
            }

        } catch(Exception e){
            // If any reflection fails, the packet is still sent below, carrying p's real game mode
            // instead of mode.
            e.printStackTrace();
        }

        for(Player p2: recipients)
            ((CraftPlayer) p2).getHandle().playerConnection.sendPacket(packet);
    }

    @Override
    public Inventory openAnvilGui(AnvilGUI gui, Player p){
        final EntityPlayer handle = ((CraftPlayer) p).getHandle();
        final Location playerLoc = p.getLocation().clone();
        // The same counter value is used as the window id in the open packet and as the
        // container's id. The client and server must agree on it for clicks to match.
        final int containerId = handle.nextContainerCounter();

        // canUse always returns true, so the server's usability check passes even though no anvil
        // block exists. b is overridden with an empty body.
        final ContainerAnvil container = new ContainerAnvil(containerId, handle.inventory){

            @Override
            public boolean canUse(EntityHuman entityhuman){
                return true;
            }

            @Override
            public void b(EntityHuman entityhuman){}
        };

        // bind the container access to the player's location instead of a real anvil block
        try{
            final Field containerAccessField = ContainerAnvilAbstract.class.getDeclaredField("containerAccess");

            containerAccessField.setAccessible(true);
            containerAccessField.set(container, new ContainerAccess(){

                // The function is never called, so any code that goes through this access to reach
                // the world and position gets an empty Optional back.
                @Override
                public <T> Optional<T> a(BiFunction<World, BlockPosition, T> function){
                    return Optional.empty();
                }

                @Override
                public World getWorld(){
                    // playerLoc was cloned when the GUI opened, so the world and position reported
                    // here stay fixed even if the player moves afterwards.
                    return ((CraftWorld) playerLoc.getWorld()).getHandle();
                }

                @Override
                public BlockPosition getPosition(){
                    return new BlockPosition(playerLoc.getX(), playerLoc.getY(), playerLoc.getZ());
                }
            });
        } catch(IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e){
            e.printStackTrace();
        }

        // The top inventory is the anvil's own slots. Slot 0 gets a paper item named after
        // gui.getDefaultMessage(), and the returned inventory is that same view.
        final Inventory bukkitInventory = container.getBukkitView().getTopInventory();

        bukkitInventory.setItem(0, ItemParser.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));

        final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(
                containerId, Containers.ANVIL, new ChatMessage(gui.getTitle()));

        // The open packet goes out first, and only then does the container become active with the
        // player as its slot listener. This way slot updates refer to a window the client already
        // has.
        handle.playerConnection.sendPacket(packet);
        handle.activeContainer = container;
        handle.activeContainer.addSlotListener(handle);

        return bukkitInventory;
    }

    @Override
    public String getServerProperty(String property){
        try{
            // getString is looked up as a declared method of PropertyManager, and the Properties
            // object from the dedicated server's property manager is passed as its receiver. The
            // default argument is null.
            final Method m = PropertyManager.class.getDeclaredMethod("getString", String.class, String.class);

            m.setAccessible(true);

            return (String) m.invoke(((DedicatedServer) MinecraftServer.getServer()).propertyManager.getProperties(), property, null);
        } catch(Exception e){
            e.printStackTrace();
            // A failed lookup or invoke is printed and turned into null, the same result as a
            // property that has no value.
            return null;
        }
    }

    @Override
    public void teleportWithoutEvent(Entity entity, Location l){
        // The target server world is resolved up front because both branches for a move to another
        // world need it.
        final WorldServer to = ((CraftWorld) l.getWorld()).getHandle();

        if(!(entity instanceof CraftPlayer)){
            final net.minecraft.server.v1_16_R3.Entity nms = ((CraftEntity) entity).getHandle();

            // Non-player entities take two paths. A move to another world goes through teleportTo,
            // and a move within the same world sets position and rotation directly, then runs
            // chunkCheck so the entity's chunk bookkeeping follows the new position.
            if(!l.getWorld().equals(entity.getWorld())){
                // Only the integer block coordinates go to teleportTo; the fractional part of l
                // and its yaw and pitch are not passed on this path.
                final BlockPosition loc = new BlockPosition(l.getX(), l.getY(), l.getZ());

                nms.teleportTo(to, loc);
                return;

            } else{
                nms.setLocation(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
                // The head yaw is set apart from the body, so a living entity's head faces the
                // same way as the new body yaw.
                nms.setHeadRotation(l.getYaw());
                ((WorldServer) nms.world).chunkCheck(nms);
            }

        } else{
            final EntityPlayer nms = ((CraftPlayer) entity).getHandle();

            // Within the same world a player moves through the connection's teleport. Across
            // worlds the server's player list moves the player to the target world with the given
            // location.
            if(entity.getWorld().equals(l.getWorld()))
                nms.playerConnection.teleport(l);
            else
                ((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(nms, to, true, l, true);
        }
    }

    @Override
    public void sendPacket(Player p, Object packet){
        ((CraftPlayer) p).getHandle().playerConnection.sendPacket((Packet<?>) packet);
    }

    @Override
    public void setSkullTexture(Skull skull, String texture){
        final CraftSkull s = (CraftSkull) skull;
        // A random UUID with a null name makes a profile that carries only the texture. The
        // textures property is stored without a signature.
        final GameProfile profile = new GameProfile(UUID.randomUUID(), null);

        profile.getProperties().put("textures", new Property("textures", texture, null));

        // Only the CraftSkull object's profile field is replaced. Nothing in this method writes
        // that snapshot back to the block in the world.
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(CraftSkull.class, "profile"), s, profile);
    }

    @Nullable
    @Override
    public String getSkullTexture(Skull skull){
        final Block block = skull.getBlock();
        final CraftWorld world = (CraftWorld) block.getWorld();
        // The texture is read from the live tile entity at the block's position, not from the
        // Skull snapshot, so a value set by setSkullTexture but not yet applied is not seen here.
        final TileEntitySkull entity = (TileEntitySkull) world.getHandle().getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
        if(entity.gameProfile == null)
            return null;

        // When several textures properties exist, only the value of the first one the iterator
        // returns is used. No profile or no property both give null.
        final Collection<Property> props = entity.gameProfile.getProperties().get("textures");

        if(props.size() < 1)
            return null;

        return props.iterator().next().getValue();
    }

    @Override
    public void setSkullMetaTexture(SkullMeta headMeta, String texture){
        final GameProfile profile = new GameProfile(UUID.randomUUID(), null);

        profile.getProperties().put("textures", new Property("textures", texture));

        try{
            // The CraftMetaSkull class is looked up by name, and its setProfile is called
            // reflectively. headMeta must be an instance of that class for invoke to succeed.
            final Class<?> craftMetaSkullClass = Class.forName("org.bukkit.craftbukkit.v1_16_R3.inventory.CraftMetaSkull");

            final Method method = ReflectionUtil.getAccessibleMethod(craftMetaSkullClass, "setProfile", GameProfile.class);

            method.invoke(headMeta, profile);

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public String getSkullMetaTexture(SkullMeta headMeta){
        try{
            // getDeclaredField only searches the exact runtime class of headMeta, so the profile
            // field must be declared on that class itself, not on a superclass.
            final Field gameProfile = headMeta.getClass().getDeclaredField("profile");

            gameProfile.setAccessible(true);

            final GameProfile profile = (GameProfile) gameProfile.get(headMeta);

            if(profile == null)
                return null;

            final Collection<Property> props = profile.getProperties().get("textures");

            // A profile with no textures entry gives null. Otherwise the first property's raw
            // value is returned, the same value setSkullMetaTexture stores.
            if(props.size() < 1)
                return null;

            return props.iterator().next().getValue();

        } catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public CompoundNbtValue saveEntityNbt(Entity entity){
        // save fills a fresh compound, and a compound always converts through case 10, so the
        // result can be cast to CompoundNbtValue.
        return (CompoundNbtValue) fromNbt(
                ((CraftEntity) entity).getHandle().save(new NBTTagCompound()));
    }

    // Maps NBT type ids 1 to 12 to the matching plugin value classes. Lists and compounds are
    // converted recursively, and any other id returns null. Example: {a:1b, b:[1, 2]} becomes a
    // CompoundNbtValue holding EnchantTag a with ByteNbtValue 1, and EnchantTag b with an NbtList
    // of two IntNbtValue entries.
    private NbtValue<?> fromNbt(NBTBase tag){
        final byte type = tag.getTypeId();

        switch(type){
            case 1:
                // There is no boolean id in NBT, so a value written from a BOOLEAN in toNbt comes
                // back here as a ByteNbtValue, not as an NbtBoolean.
                return new ByteNbtValue(((NBTTagByte) tag).asByte());

            case 2:
                return new ShortNbtValue(((NBTTagShort) tag).asShort());

            case 3:
                return new IntNbtValue(((NBTTagInt) tag).asInt());

            case 4:
                return new LongNbtValue(((NBTTagLong) tag).asLong());

            case 5:
                return new FloatNbtValue(((NBTTagFloat) tag).asFloat());

            case 6:
                return new DoubleNbtValue(((NBTTagDouble) tag).asDouble());

            case 7:
                return new ByteArrayNbtValue(((NBTTagByteArray) tag).getBytes());

            case 8:
                return new StringNbtValue(tag.asString());

            case 9:{
                final NBTTagList tagList = (NBTTagList) tag;
                final NbtList nbtList = new NbtList(new ArrayList<>(tagList.size()));

                for(int i=0; i<tagList.size(); i++){
                    // Children that convert to null are dropped. The resulting list can then be
                    // shorter than the tag list, and later indexes shift down.
                    final NbtValue<?> value = fromNbt(tagList.get(i));

                    if(value != null)
                        nbtList.getValue().add(value);
                }

                return nbtList;
            }

            case 10:{
                final NBTTagCompound cmp = (NBTTagCompound) tag;
                final CompoundNbtValue compound = new CompoundNbtValue(new ArrayDeque<>(cmp.e()));

                // Each key becomes an EnchantTag pairing the key with its converted value, and
                // keys whose value converts to null are left out.
                for(String key: cmp.getKeys()){
                    final NbtValue<?> value = fromNbt(cmp.get(key));

                    if(value != null)
                        compound.getValue().add(new EnchantTag(key, value));
                }

                return compound;
            }

            case 11:
                return new IntArrayNbtValue(((NBTTagIntArray) tag).getInts());

            case 12:
                return new LongArrayNbtValue(((NBTTagLongArray) tag).getLongs());
        }

        return null;
    }

    // Reverses fromNbt by the value's declared type. COLLECTION becomes a tag list and
    // COLLECTION_FLAGS a compound, and null children are skipped. A type with no case returns
    // null.
    @Override
    public NBTBase toNbt(NbtValue<?> value){
        switch(value.getType()){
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
                // BOOLEAN is written as a byte tag, 1 for true and 0 for false, so reading it back
                // gives a ByteNbtValue.
                return NBTTagByte.a(((NbtBoolean) value).getValue().booleanValue() ? (byte) 1 : (byte) 0);

            case COLLECTION:{
                final NbtList nbtList = (NbtList) value;
                final NBTTagList list = new NBTTagList();

                for(NbtValue<?> val: nbtList.getValue()){
                    final NBTBase tag = toNbt(val);

                    if(tag != null)
                        list.add(tag);
                }

                return list;
            }

            case COLLECTION_FLAGS:{
                final CompoundNbtValue nbtCompound = (CompoundNbtValue) value;
                final NBTTagCompound compound = new NBTTagCompound();

                for(EnchantTag enchant: nbtCompound.getValue()){
                    final NBTBase tag = toNbt(enchant.getNbtValue());

                    if(tag != null)
                        compound.set(enchant.getKey(), tag);
                }

                return compound;
            }

            case ARRAY_INTEGER:
                return new NBTTagIntArray(((IntArrayNbtValue) value).getValue());

            case ARRAY_LONG:
                return new NBTTagLongArray(((LongArrayNbtValue) value).getValue());
        }

        return null;
    }

    @Nullable
    @Override
    public CompoundNbtValue getBlockNbt(Location loc){
        // The result has up to three keys. "type" holds the block's registry path, "hologram"
        // holds the tile entity data without id and coordinates, and "state" maps each property
        // name to its value as a string. setBlockNbt reads these same three keys.
        final CompoundNbtValue nbt = new CompoundNbtValue();
        final World nmsW = ((CraftWorld) loc.getWorld()).getHandle();
        final BlockPosition nmsPos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

        // type
        nbt.add(new EnchantTag("type", new StringNbtValue(
                IRegistry.BLOCK.getKey(nmsW.getType(nmsPos).getBlock()).getKey())));

        // tile entity
        {
            final TileEntity tileEntity = nmsW.getTileEntity(nmsPos);

            if(tileEntity != null){
                final NBTTagCompound tileEntityNbt = tileEntity.save(new NBTTagCompound());

                // If id, x, y and z are all present they make four entries, so >= 5 keeps only
                // tile entities that carry at least one more value.
                if(tileEntityNbt.e() >= 5){ // at least 5 tags are set
                    final CompoundNbtValue holoNbt = (CompoundNbtValue) fromNbt(tileEntityNbt);

                    // remove unnecessary fields
                    holoNbt.remove("id");
                    // The coordinates are removed so the data is not tied to this position;
                    // setBlockNbt writes the target location's coordinates back in before loading.
                    holoNbt.remove("x");
                    holoNbt.remove("y");
                    holoNbt.remove("z");

                    nbt.getValue().add(new EnchantTag("hologram", holoNbt));
                }
            }
        }

        // block state
        {
            final CompoundNbtValue stateNbt = new CompoundNbtValue();

            // Each property of the block state is stored as name to value text. A bed, for
            // example, would give entries such as facing and part with their string values.
            for(Map.Entry<IBlockState<?>, Comparable<?>> en: nmsW.getType(nmsPos).getStateMap().entrySet()){
                final IBlockState<?> state = en.getKey();

                stateNbt.add(new EnchantTag(state.getName(), new StringNbtValue(
                        getPropertyName(state, en.getValue()))));
            }

            // save the state nbt if something saved in
            if(stateNbt.getValue().size() >= 1)
                nbt.add(new EnchantTag("state", stateNbt));
        }

        return !nbt.getValue().isEmpty() ? nbt : null;
    }

    // Casts the wildcard value to the property's own type so the property can format it as a
    // string. val must belong to state, or the call fails.
    private static <T extends Comparable<T>> String getPropertyName(IBlockState<T> state, Comparable<?> val){
        return state.a((T) val);
    }

    @Override
    public void setBlockNbt(Location loc, Object nbtObj){
        // nbtObj must be a server compound, such as the toNbt output of a getBlockNbt result. Each
        // of the three keys is optional and is handled on its own.
        final NBTTagCompound nbt = (NBTTagCompound) nbtObj;
        final NBTTagCompound hologramNbt = (NBTTagCompound) nbt.get("hologram");
        final NBTTagCompound stateNbt = (NBTTagCompound) nbt.get("state");
        final NBTTagString typeNbt = (NBTTagString) nbt.get("type");
        final net.minecraft.server.v1_16_R3.World nmsW = ((CraftWorld) loc.getWorld()).getHandle();
        final BlockPosition nmsPos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

        // type
        if(typeNbt != null){
            final net.minecraft.server.v1_16_R3.Block block = IRegistry.BLOCK.get(new MinecraftKey(typeNbt.asString()));
            // Starts from the block's default state, so any property not named in stateNbt keeps
            // its default value instead of the value the old block had.
            IBlockData stateData = block.getBlockData();

            // reset the block state
            if(stateNbt != null){
                final BlockStateList<net.minecraft.server.v1_16_R3.Block, IBlockData> stateList = stateData.getBlock().getStates();

                for(String stateName: stateNbt.getKeys()){
                    final NBTBase stateVal = stateNbt.get(stateName);

                    // Type 8 is the NBT string id. Non-string entries, names the block doesn't
                    // have, and values the property cannot parse are each skipped without error.
                    if(stateVal.getTypeId() != 8) // is not a string?
                        continue;

                    final IBlockState<?> state = stateList.a(stateName);

                    if(state == null)
                        continue;

                    final Optional<?> val = state.b(stateVal.asString());

                    if(!val.isPresent())
                        continue;

                    stateData = withProperty(stateData, state, val.get());
                }
            }

            // The shift by 4 turns block coordinates into chunk coordinates and rounds negative
            // values down. For example, 35 gives chunk 2 and -1 gives chunk -1. The block is then
            // set through that chunk with false as the last argument.
            nmsW.getChunkAt((int) loc.getBlockX() >> 4, (int) loc.getBlockZ() >> 4).setType(nmsPos, stateData, false);
        }

        // tile entity
        if(hologramNbt != null){
            // The tile entity is fetched after the type change, so the saved data is loaded into
            // whichever tile entity the new block has. If there is none, the data is dropped.
            final TileEntity tileEntity = nmsW.getTileEntity(nmsPos);

            if(tileEntity != null){
                // The given hologram compound is changed in place: x, y and z are added to it
                // before it is loaded.
                hologramNbt.setInt("x", loc.getBlockX());
                hologramNbt.setInt("y", loc.getBlockY());
                hologramNbt.setInt("z", loc.getBlockZ());

                tileEntity.load(tileEntity.getBlock(), hologramNbt);
            }
        }
    }

    // Unchecked generic bridge so a property and value typed as Object can be passed to set. The
    // value must be a valid value of that property, or set fails.
    private static <T extends Comparable<T>, V extends T> IBlockData withProperty(IBlockData data, Object prop, Object val){
        return data.set((IBlockState<T>) prop, (V) val);
    }

    @Override
    public Entity spawnEntityFromNbt(org.bukkit.World bukkitW, EntityType bukkitType, Object nbtObj){
        final WorldServer nmsW = ((CraftWorld) bukkitW).getHandle();
        // The entity type is looked up by bukkitType.getName() as a registry key. The created
        // entity is loaded from the compound before addEntity, so its stored values, including
        // position, come from the NBT.
        final EntityTypes type = IRegistry.ENTITY_TYPE.get(new MinecraftKey(bukkitType.getName()));
        final net.minecraft.server.v1_16_R3.Entity nmsEntity = type.a(nmsW);

        nmsEntity.load((NBTTagCompound) nbtObj);
        nmsW.addEntity(nmsEntity);

        return nmsEntity.getBukkitEntity();
    }

    @Override
    public void setBedFacing(Block block, BlockFace face, boolean head){
        final CraftBlock craftBlock = (CraftBlock) block;
        // The cast assumes the block is already a bed. Only this one half is changed, and the
        // other half of the bed is left as it is.
        final CraftBed craftData = (CraftBed) craftBlock.getBlockData();

        craftData.setFacing(face);
        craftData.setPart(head ? Bed.Part.HEAD : Bed.Part.FOOT);

        // false skips physics updates when the new facing and part are written.
        craftBlock.setBlockData(craftData, false);
    }

    @Override
    public void preventSitting(Entity entity){
        final EntityTameableAnimal entityHandle = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();
        // A single goal instance whose a() always returns false is shared by every replacement
        // made below.
        final PathfinderGoalSit goal = new PathfinderGoalSit(entityHandle){

            @Override
            public boolean a(){
                return false;
            }
        };

        try{
            final PathfinderGoalSelector goalSelector = entityHandle.goalSelector;
            // Field d of the selector holds the wrapped goals, and the set is changed in place.
            final Field myPackagesField = ReflectionUtil.getAccessibleField(PathfinderGoalSelector.class, "d");

            // replace every sit goal with one that never starts
            @SuppressWarnings("unchecked")
            final Set<PathfinderGoalWrapped> packages = (Set<PathfinderGoalWrapped>) myPackagesField.get(goalSelector);
            final Iterator<PathfinderGoalWrapped> it = packages.iterator();

            final List<PathfinderGoalWrapped> newGoals = new ArrayList<>();

            // Matching entries are removed through the iterator and their replacements are
            // collected in newGoals. Adding to the set during the loop would throw
            // ConcurrentModificationException, so the addAll comes after the loop.
            while(it.hasNext()){
                final PathfinderGoalWrapped goalPackage = it.next();

                if(goalPackage.j() instanceof PathfinderGoalSit){
                    it.remove();
                    // Each replacement keeps the h() value of the goal it replaces, so the goals
                    // keep their place among the entity's other goals.
                    newGoals.add(new PathfinderGoalWrapped(goalPackage.h(), goal));
                }
            }

            packages.addAll(newGoals);

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public SkinData2 getTextureData(Player p){
        final GameProfile profile = ((CraftPlayer) p).getHandle().getProfile();

        // Returns null when the profile has no properties or no textures entry. Otherwise the
        // first textures property gives both parts, each turned into bytes with the platform's
        // default charset.
        if(profile.getProperties().isEmpty())
            return null;

        final Collection<Property> textures = profile.getProperties().get("textures");

        if(textures.isEmpty())
            return null;

        final Property prop = textures.iterator().next();

        return new SkinData2(prop.getValue().getBytes(), prop.getSignature().getBytes());
    }

    @Nullable
    @Override
    public List<Player> getPlayersInChunk(org.bukkit.World w, int x, int z){
        try{
            final WorldServer worldServer = ((CraftWorld) w).getHandle();
            final PlayerChunkMap playerChunkMap = worldServer.getChunkProvider().playerChunkMap;

            final List<Player> players = new ArrayList<>();

            // a is called with the chunk coordinates and false, and every player handle it returns
            // is wrapped as its Bukkit player.
            playerChunkMap.a(new ChunkCoordIntPair(x, z), false).forEach(handle -> {
                players.add(handle.getBukkitEntity());
            });

            return players;

        } catch(Exception e){
            e.printStackTrace();
        }

        // null comes back only when an exception was caught; a chunk with no players gives an
        // empty list instead.
        return null;
    }

    @Override
    public CompoundNbtValue itemToNbt(ItemStack item){
        final net.minecraft.server.v1_16_R3.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
        final NBTTagCompound tag = new NBTTagCompound();

        // A null copy gives null. Otherwise the saved compound holds the whole stack, not just its
        // custom tag.
        return nmsItem != null ? (CompoundNbtValue) fromNbt(nmsItem.save(tag)) : null;
    }

    @Override
    public ItemStack nbtToItem(CompoundNbtValue nbt){
        // The inverse of itemToNbt: the plugin compound is turned back into a server compound and
        // then into a Bukkit copy of the stack.
        return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_16_R3.ItemStack.a((NBTTagCompound) toNbt(nbt)));
    }

    @Override
    public CompoundNbtValue getAbilitiesNbt(Player p){
        final EntityPlayer nms = ((CraftPlayer) p).getHandle();
        final NBTTagCompound nbt = new NBTTagCompound();

        // a writes into the empty compound. The code then reads the "abilities" entry of that
        // compound, so it depends on a putting its values under that key.
        nms.abilities.a(nbt);

        return ((CompoundNbtValue)
                fromNbt(nbt)).get("abilities").getValueAs(CompoundNbtValue.class);
    }

    @Override
    public void setAbilitiesNbt(Player p, CompoundNbtValue nbt){
        final EntityPlayer nms = ((CraftPlayer) p).getHandle();
        final NBTTagCompound nmsNbt = new NBTTagCompound();

        // The values are nested under "abilities", matching the layout getAbilitiesNbt reads,
        // before b applies them. updateAbilities then pushes the result out.
        nmsNbt.set("abilities", toNbt(nbt));

        nms.abilities.b(nmsNbt);
        nms.updateAbilities();
    }

    @Override
    public String getDeathMessage(Player p){
        // getString gives the death message as plain text, with no formatting kept.
        return ((CraftPlayer) p).getHandle().combatTracker.getDeathMessage().getString();
    }

    @Override
    public void refreshPlayerView(Player p){
        final WorldServer world = ((CraftPlayer) p).getHandle().getWorldServer();
        final EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();
        final double x = entityPlayer.locX();
        final double y = entityPlayer.locY();
        final double z = entityPlayer.locZ();

        // The raw position is moved 100000 blocks on x and z and movePlayer runs, then the real
        // position is restored and movePlayer runs again. For example, a player at (10, 64, 20) is
        // briefly treated as being at (100010, 64, 100020), far outside any view distance, so the
        // chunks around the real position are dropped and then sent again.
        entityPlayer.setPositionRaw(x + 100000, y, z + 100000);
        world.getChunkProvider().playerChunkMap.movePlayer(entityPlayer);
        entityPlayer.setPositionRaw(x, y, z);
        world.getChunkProvider().playerChunkMap.movePlayer(entityPlayer);
    }

    @Override
    public BlockData getBlockData3(Block block){
        return ((CraftBlock) block).getBlockData();
    }

    @SuppressWarnings("unused")
    private RegionFileCache getRegionFileCache(WorldServer worldServer){
        try{
            // The player chunk map is read as an IChunkLoader to get its field a, and field e of
            // that IOWorker is returned as the region file cache. null is returned on any error.
            final Object chunkLoader = ReflectionUtil.getAccessibleField(IChunkLoader.class, "a")
                    .get(worldServer.getChunkProvider().playerChunkMap);

            return (RegionFileCache) ReflectionUtil.getAccessibleField(IOWorker.class, "e").get(chunkLoader);

        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Material getLegacyMaterial(Material mat, byte data){
        final CraftMagicNumbers craftMagicNumbers = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;
        // mat goes through its legacy form, is paired with data, and is mapped back. A data value
        // can therefore pick a variant that mat alone does not name.
        final MaterialData modMaterialData = new MaterialData(craftMagicNumbers.toLegacy(mat), data);

        return craftMagicNumbers.fromLegacy(modMaterialData);
    }


    @Override
    public void setBlockData3(Block b, BlockData data, boolean doPhysics){
        ((CraftBlock) b).setBlockData(data, doPhysics);
    }

    @Override
    public BlockData createBlockDataFromString(String raw){
        try{
            // An unparseable string gives null instead of an exception. The two methods below do
            // not catch, so they still throw on bad input.
            return ((CraftServer) Bukkit.getServer()).createBlockData(raw);
        } catch(IllegalArgumentException ex){
            return null;
        }
    }

    @Override
    public BlockData createBlockDataFromMaterial(Material mat){
        return ((CraftServer) Bukkit.getServer()).createBlockData(mat);
    }

    @Override
    public BlockData createBlockDataWithState(Material mat, String state){
        return ((CraftServer) Bukkit.getServer()).createBlockData(mat, state);
    }

    @Override
    public String getBlockDataString(BlockData data){
        // Only the block's registry key is returned, such as minecraft:oak_stairs, without any of
        // the state properties that data holds.
        return IRegistry.BLOCK.getKey(((CraftBlockData) data).getState().getBlock()).toString();
    }

    @Override
    public void setAllFlags(Object player){
        try{
            // Field bi of EntityHuman is read statically as a data watcher key. player must be a
            // server EntityHuman, not a Bukkit Player.
            final Field dataWatcherIndex = ReflectionUtil.getAccessibleField(EntityHuman.class, "bi");
            final DataWatcherObject<?> dataWatcherObj = (DataWatcherObject<?>) dataWatcherIndex.get(null);

            ((EntityHuman) player).getDataWatcher().set((DataWatcherObject<Byte>) dataWatcherObj, (byte) 0x7f);

        } catch(IllegalArgumentException | IllegalAccessException e){
            e.printStackTrace();
        }
    }

    @Override
    public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> items){
        final List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack>> equipment = new ArrayList<>(items.size());

        for(Map.Entry<HologramEquipment.Slot, ItemStack> en: items.entrySet()){
            // Each plugin slot is mapped by its getInternalIdV9 name to the enum constant of the
            // same name; a name that matches no constant makes valueOf throw. All slots go into
            // one packet.
            equipment.add(new Pair<>(EnumItemSlot.valueOf(en.getKey().getInternalIdV9()), CraftItemStack.asNMSCopy(en.getValue())));
        }

        return new Object[]{new PacketPlayOutEntityEquipment(entityId, equipment)};
    }

    @Override
    public void setNbtTag(ItemMeta meta, String key, NbtValue<?> value){
        try{
            ((NBTTagCompound) getNbtTagMap(meta)
                .computeIfAbsent(getCustomNbtKey(), k -> new NBTTagCompound()))
                .set(key, toNbt(value));

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public NbtValue<?> getNbtTag(ItemMeta meta, String key){
        try{
            // null is returned when the custom compound is missing, when key is not in it, or when
            // reflection fails.
            final NBTTagCompound cmp = (NBTTagCompound) getNbtTagMap(meta).get(getCustomNbtKey());

            if(cmp == null)
                return null;

            final NBTBase tag = cmp.get(key);

            if(tag == null)
                return null;

            return fromNbt(tag);

        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    // Reads the meta's unhandled tags map through a field held in NmsReflection. Entries put into
    // this map change the meta directly.
    private Map<String, NBTBase> getNbtTagMap(ItemMeta meta) throws Exception{
        return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
    }

    @Override
    public void receiveHit(Entity receiver, Entity entity, int amount){
        final net.minecraft.server.v1_16_R3.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        // receiver must be a living entity for the cast. entity and amount are passed straight on
        // to receive.
        final EntityLiving nmsLiving = (EntityLiving) ((CraftEntity) receiver).getHandle();

        nmsLiving.receive(nmsEntity, amount);
    }

    @Override
    public boolean isSectionEmpty(org.bukkit.World w, int chunkX, int chunkZ, int sectionY){
        // sectionY indexes the chunk's section array directly, so it is a section index, not a
        // block height. A null section counts as empty.
        final ChunkSection section = ((CraftWorld) w).getHandle().getChunkAt(chunkX, chunkZ).getSections()[sectionY];

        return section == null || section.c();
    }

    @Override
    public NbtValue<?> parseNbt(String nbt){
        try{
            // Parses text in the usual command NBT syntax. For example, {a:1b} becomes a
            // CompoundNbtValue with one ByteNbtValue.
            final NBTTagCompound tag = MojangsonParser.parse(nbt);

            return tag != null ? fromNbt(tag) : new CompoundNbtValue();

        } catch(CommandSyntaxException e){
            // Syntax errors are turned into InvalidParameterException with the parser's message,
            // so callers do not need to handle the checked exception.
            throw new InvalidParameterException(e.getMessage());
        }
    }

    @Override
    public ItemStack applyNbt(ItemStack item, String nbt){
        try{
            // The copy is changed, not item. When the copy already has a tag, the parsed tag is
            // passed to its a; otherwise the parsed tag becomes the tag. The result is a
            // CraftItemStack that wraps the changed copy.
            final net.minecraft.server.v1_16_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
            final NBTTagCompound tag = MojangsonParser.parse(nbt);

            if(tag == null)
                return item;

            if(nmsStack.getTag() != null)
                nmsStack.getTag().a(tag);
            else
                nmsStack.setTag(tag);

            return CraftItemStack.asCraftMirror(nmsStack);

        } catch(CommandSyntaxException e){
            throw new InvalidParameterException(e.getMessage());
        }
    }

    @Override
    public String getItemNbtString(ItemStack item){
        final net.minecraft.server.v1_16_R3.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);

        // Only the item's custom tag is written out as text, not its id or count. An item with no
        // tag gives null.
        return nmsStack != null && nmsStack.getTag() != null ? nmsStack.getTag().toString() : null;
    }

    @Override
    public String nbtToString(CompoundNbtValue nbt){
        // Converts through toNbt and formats the result in the same text syntax parseNbt reads. A
        // value toNbt cannot convert gives null.
        final NBTBase tag = toNbt(nbt);

        return tag != null ? tag.toString() : null;
    }

    @Override
    public void setFireballDirection(Entity fireball, Vector direction, double speed){
        ((CraftFireball) fireball).getHandle().setDirection(
                direction.getX() * (speed * 10),
                direction.getY() * (speed * 10),
                direction.getZ() * (speed * 10));
    }

    @Override
    public void setMotd12(String motd){
        MinecraftServer.getServer().setMotd(motd);
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    public float getAttackDamage(Player p){
        final EntityPlayer nms = ((CraftPlayer) p).getHandle();
        // Scales the damage by the current attack cooldown. For example, with base damage 7 and
        // cooldown 1 the result is 7 × (0.2 + 0.8) = 7, and with cooldown 0.5 it is 7 × (0.2 +
        // 0.25 × 0.8) = 2.8. The enchantment part is scaled by the cooldown in a straight line.
        final float cooldownLevel = nms.getAttackCooldown(0.5F);
        final float baseDamage = (float) nms.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
        final float enchantLevel = EnchantmentManager.a(nms.getItemInMainHand(), EnumMonsterType.UNDEFINED);
        float damage = baseDamage * (0.2F + cooldownLevel * cooldownLevel * 0.8F);
        float enchantDamage = enchantLevel * cooldownLevel;

        if(damage > 0.0F || enchantDamage > 0.0F){
            // A critical hit needs a cooldown above 0.9 and a falling player who is off the
            // ground, not climbing, not in water, not blinded and not riding. Sprinting then
            // blocks the 1.5 multiplier, so 7 becomes 10.5 only when not sprinting.
            boolean crit = cooldownLevel > 0.9F && (nms.fallDistance > 0.0F && !nms.isOnGround() /* onGround */
                    && !nms.isClimbing() && !nms.isInWater() && !nms.hasEffect(MobEffects.BLINDNESS)
                    && !nms.isPassenger());

            if(crit && !nms.isSprinting())
                damage *= 1.5F;

            return damage + enchantDamage;
        }

        // When neither part is above zero the result is 0, even if one of them is negative.
        return 0.0F;
    }

    @Nullable
    @Override
    public Entity getEntityById(org.bukkit.World w, int id){
        // The id is looked up only in the given world, so an entity in another world gives null.
        final net.minecraft.server.v1_16_R3.Entity entity = ((CraftWorld) w).getHandle().getEntity(id);

        return entity != null ? entity.getBukkitEntity() : null;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public boolean isChunkVisibleTo(Player p, org.bukkit.World bukkitWorld,
                                    EntityType bukkitType, double x, double y, double z){
        try{
            // The double is cast to int before the shift, then turned into a chunk coordinate. For
            // example, x = 35.7 gives 35 and then chunk 2.
            final int floorX = (int) x >> 4;
            final int floorZ = (int) z >> 4;
            final WorldServer nmsWorld = ((CraftWorld) bukkitWorld).getHandle();
            final PlayerChunkMap map = nmsWorld.getChunkProvider().playerChunkMap;
            final EntityPlayer nmsP = ((CraftPlayer) p).getHandle();

            final EntityTypes<?> nmsType = EntityTypes.a(bukkitType.getKey().toString()).get();
            final Vec3D distance = new Vec3D(nmsP.locX(), nmsP.locY(), nmsP.locZ()).d(new Vec3D(x, y, z));
            final int chunkRange = nmsType.getChunkRange() * 16;
            final int viewDistance = nmsWorld.spigotConfig.viewDistance;
            // The range is the smaller of the entity type's tracking range in blocks and the view
            // distance less one chunk. For example, a chunk range of 5 gives 80 blocks, and view
            // distance 10 gives 144, so distr is 80. Height is ignored.
            final int distr = Math.min(chunkRange, (viewDistance - 1) * 16);

            // first check if the entity would be in range
            if(distance.x >= -distr && distance.x <= distr && distance.z >= -distr && distance.z <= distr){
                final long pos = new ChunkCoordIntPair(floorX, floorZ).pair();
                // getVisibleChunk is called reflectively with the packed chunk key; a missing
                // holder or a holder with no chunk means the chunk is not loaded.
                final PlayerChunk ourChunk = (PlayerChunk) ReflectionUtil.getAccessibleMethod(PlayerChunkMap.class, "getVisibleChunk", long.class).invoke(map, pos);

                // chunk is not loaded
                if(ourChunk == null || ourChunk.getChunk() == null)
                    return false;

                final java.lang.Class<?>[] argClasses = new java.lang.Class<?>[]{ChunkCoordIntPair.class, EntityPlayer.class, boolean.class};
                final Object[] argValues = new Object[]{new ChunkCoordIntPair(floorX, floorZ), nmsP, false};
                // The reflective b call gets an int for this chunk and player, and the chunk
                // counts as visible when that int is at most the view distance.
                final boolean flag = ((Integer)ReflectionUtil.getAccessibleMethod(PlayerChunkMap.class, "b", argClasses).invoke(map, argValues)).intValue() <= viewDistance;

                return flag;
            }

        } catch(Exception e){
            e.printStackTrace();
        }

        // false covers three cases: out of range, chunk not loaded, or a reflection error.
        return false;
    }

    @Override
    public double getItemDamage(ItemStack item){
        final net.minecraft.server.v1_16_R3.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
        // Starts from a base of 1, adds the item's main-hand attack modifiers, and passes the sum
        // through ATTACK_DAMAGE.a. For example, one ADDITION of 6 gives 7. With that, a
        // MULTIPLY_BASE of 0.5 gives 7 + 3.5 = 10.5, and a MULTIPLY_TOTAL of 0.2 then gives 12.6.
        final double baseVal = 1;
        final Collection<AttributeModifier> attackDamage = nmsItem.a(EnumItemSlot.MAINHAND)
                .get(GenericAttributes.ATTACK_DAMAGE);

        double base = 1;

        if(attackDamage.isEmpty()){
            base = baseVal;

        } else{
            double b1 = baseVal;

            for(AttributeModifier attr: attackDamage){
                if(attr.getOperation() == AttributeModifier.Operation.ADDITION)
                    b1 += attr.getAmount();
            }

            double itemAttribVal = b1;

            // MULTIPLY_BASE and MULTIPLY_TOTAL are applied after all additions, and MULTIPLY_BASE
            // uses the summed b1, so the order of the three loops matters.
            for(AttributeModifier attr: attackDamage){
                if(attr.getOperation() == AttributeModifier.Operation.MULTIPLY_BASE)
                    itemAttribVal += b1 * attr.getAmount();
            }

            for(AttributeModifier attr: attackDamage){
                if(attr.getOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL)
                    itemAttribVal *= 1.0 + attr.getAmount();
            }

            base = GenericAttributes.ATTACK_DAMAGE.a(itemAttribVal);
        }

        // The enchantment value from EnchantmentManager.a for UNDEFINED is added after the
        // attribute value and is not scaled by any modifier.
        return base + EnchantmentManager.a(nmsItem, EnumMonsterType.UNDEFINED);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void registerCommand(String cmdName, Command cmd){
        final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();

        // The command is put straight into knownCommands under cmdName, replacing any command
        // already stored under that exact name. It skips SimpleCommandMap.register, so no prefixed
        // name or aliases are added.
        final Map<String, Command> map = (Map<String, Command>)
                ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap);

        map.put(cmdName, cmd);
    }

    @Override
    public void setFlyMode(Player p, boolean flymode){
        // Sends game state l with 1 or 0 to p only; p's server-side abilities are not changed
        // here.
        sendPacket(p, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, flymode ? 1 : 0));
    }

    @Override
    public String getBiomeKey(org.bukkit.World w, int x, int y, int z){
        try{
            // Called reflectively through the three-int getBiome, and the result must be Keyed.
            // Unlike most methods here, failures are rethrown as RuntimeException rather than
            // printed.
            return ((Keyed) org.bukkit.World.class.getMethod("getBiome", int.class, int.class, int.class).invoke(w, x, y, z)).getKey().toString();

        } catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBiomeByKey(org.bukkit.World w, int x, int y, int z, String raw){
        // raw must split into exactly two parts on ":", as in minecraft:plains. Both "plains" and
        // "a:b:c" are ignored, and so is a key with no matching biome.
        final String[] split = raw.split(":");

        if(split.length != 2)
            return;

        final Biome biome = Registry.BIOME.get(new NamespacedKey(split[0], split[1]));

        if(biome == null)
            return;

        try{
            org.bukkit.World.class.getMethod("setBiome", int.class, int.class, int.class, Biome.class).invoke(w, x, y, z, biome);

        } catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    // The returned map runs its own general-topic setup first and then postInitTopics.
    // Errors from the callback are printed so they don't abort initialization.
    @Override
    public HelpMap wrapHelpMap(HelpMap helpMap, Runnable postInitTopics){
        final SimpleHelpMap originalOrder = (SimpleHelpMap) helpMap;

        // A new SimpleHelpMap is built for the current server, and the given helpMap is only cast.
        // It therefore has to be a SimpleHelpMap, and none of its topics are copied into the
        // returned map.
        return new SimpleHelpMap((CraftServer) Bukkit.getServer()){

            @Override
            public synchronized void initializeGeneralTopics(){
                // The synchronized override keeps the same locking as the method it replaces, and
                // postInitTopics runs inside that lock after the general topics exist.
                super.initializeGeneralTopics();

                try{
                    postInitTopics.run();

                } catch(Throwable t){
                    t.printStackTrace();
                }
            }
        };
    }

    @Override
    public void setHelpMap(HelpMap helpMap){
        try{
            // Writes the server's helpMap field directly, for example with the map wrapHelpMap
            // returns. Failures are only printed, and the old map stays in place.
            final Field helpMapField = ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap");

            helpMapField.set(Bukkit.getServer(), helpMap);

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public Object createEntity(EntityType bukkitType, org.bukkit.World bukkitW){
        final net.minecraft.server.v1_16_R3.World nmsW = ((CraftWorld) bukkitW).getHandle();
        // Creates the entity from the type looked up by bukkitType.getName(), like
        // spawnEntityFromNbt, but the entity is neither loaded from NBT nor added to the world. It
        // comes back as a server object typed as Object.
        final EntityTypes type = IRegistry.ENTITY_TYPE.get(new MinecraftKey(bukkitType.getName()));

        return type.a(nmsW);
    }

    @Nullable
    @Override
    public String getHurtSound(Entity entity){
        final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();

        try{
            final Method m = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "getSoundHurt", DamageSource.class);
            // GENERIC is used as the damage source, so the key returned is the sound for that
            // source. A null sound or a reflection error gives null.
            final SoundEffect sound = (SoundEffect) m.invoke(nmsEntity, DamageSource.GENERIC);

            return sound != null
                    ? IRegistry.SOUND_EVENT.getKey(sound).toString()
                    : null;

        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    @Override
    public String getDeathSound(Entity entity){
        final EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();

        try{
            // getSoundDeath takes no arguments. The sound's registry key is returned as
            // namespace:path text, or null if there is no sound.
            final Method m = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "getSoundDeath");

            final SoundEffect sound = (SoundEffect) m.invoke(nmsEntity);

            return sound != null
                    ? IRegistry.SOUND_EVENT.getKey(sound).toString()
                    : null;

        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean removeScheduledTick(org.bukkit.World w, int blockX, int blockY, int blockZ){
        final WorldServer nmsW = ((CraftWorld) w).getHandle();

        try{
            // Only the block tick list is searched; fluid ticks at the same position stay.
            final Field nextTickListField = ReflectionUtil.getAccessibleField(TickListServer.class, "nextTickList");
            final Iterator<NextTickListEntry<?>> it = ((Iterable<NextTickListEntry<?>>) nextTickListField.get(nmsW.getBlockTickList())).iterator();

            while(it.hasNext()){
                final NextTickListEntry<?> entry = it.next();

                // Only the first entry whose a has matching x, y and z is removed, and the method
                // returns right after. Later entries for the same block stay scheduled.
                if(entry.a.getX() == blockX && entry.a.getY() == blockY && entry.a.getZ() == blockZ){
                    it.remove();
                    ((Collection<?>) ReflectionUtil.getAccessibleField(TickListServer.class, "nextTickListHash").get(nmsW.getBlockTickList())).remove(entry);
                    return true;
                }
            }

        } catch(Exception e){
            e.printStackTrace();
        }

        return false;
    }
}
