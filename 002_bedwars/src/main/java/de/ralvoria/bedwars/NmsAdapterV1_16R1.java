/*
 * Adapts the plugin's version-neutral server operations to the 1.16 R1 server internals by
 * reaching into server classes, often through reflection on private or short-named members. Most
 * methods unwrap a Bukkit object to its server handle, act on it or build a packet, and send that
 * packet through the player's connection. The private toNbtTag and the public toNmsTag convert
 * between the server's NBT tags and the plugin's NbtValue tree, and the entity, block, item,
 * ability and string methods all route through them. Many reflective calls print and swallow
 * failures, returning null or false; the biome methods and both NBT parsers rethrow instead.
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
import net.minecraft.server.v1_16_R1.AttributeModifier;
import net.minecraft.server.v1_16_R1.BlockPosition;
import net.minecraft.server.v1_16_R1.BlockStateList;
import net.minecraft.server.v1_16_R1.ChatComponentText;
import net.minecraft.server.v1_16_R1.ChatMessage;
import net.minecraft.server.v1_16_R1.ChunkCoordIntPair;
import net.minecraft.server.v1_16_R1.ChunkSection;
import net.minecraft.server.v1_16_R1.ContainerAccess;
import net.minecraft.server.v1_16_R1.ContainerAnvil;
import net.minecraft.server.v1_16_R1.ContainerAnvilAbstract;
import net.minecraft.server.v1_16_R1.Containers;
import net.minecraft.server.v1_16_R1.DamageSource;
import net.minecraft.server.v1_16_R1.DataWatcherObject;
import net.minecraft.server.v1_16_R1.DedicatedServer;
import net.minecraft.server.v1_16_R1.EnchantmentManager;
import net.minecraft.server.v1_16_R1.EntityHuman;
import net.minecraft.server.v1_16_R1.EntityInsentient;
import net.minecraft.server.v1_16_R1.EntityLiving;
import net.minecraft.server.v1_16_R1.EntityPlayer;
import net.minecraft.server.v1_16_R1.EntityTameableAnimal;
import net.minecraft.server.v1_16_R1.EntityTypes;
import net.minecraft.server.v1_16_R1.EnumGamemode;
import net.minecraft.server.v1_16_R1.EnumItemSlot;
import net.minecraft.server.v1_16_R1.EnumMonsterType;
import net.minecraft.server.v1_16_R1.GenericAttributes;
import net.minecraft.server.v1_16_R1.IBlockData;
import net.minecraft.server.v1_16_R1.IBlockState;
import net.minecraft.server.v1_16_R1.IChunkLoader;
import net.minecraft.server.v1_16_R1.IOWorker;
import net.minecraft.server.v1_16_R1.IRegistry;
import net.minecraft.server.v1_16_R1.MinecraftKey;
import net.minecraft.server.v1_16_R1.MinecraftServer;
import net.minecraft.server.v1_16_R1.MobEffects;
import net.minecraft.server.v1_16_R1.MojangsonParser;
import net.minecraft.server.v1_16_R1.NBTBase;
import net.minecraft.server.v1_16_R1.NBTTagByte;
import net.minecraft.server.v1_16_R1.NBTTagByteArray;
import net.minecraft.server.v1_16_R1.NBTTagCompound;
import net.minecraft.server.v1_16_R1.NBTTagDouble;
import net.minecraft.server.v1_16_R1.NBTTagFloat;
import net.minecraft.server.v1_16_R1.NBTTagInt;
import net.minecraft.server.v1_16_R1.NBTTagIntArray;
import net.minecraft.server.v1_16_R1.NBTTagList;
import net.minecraft.server.v1_16_R1.NBTTagLong;
import net.minecraft.server.v1_16_R1.NBTTagLongArray;
import net.minecraft.server.v1_16_R1.NBTTagShort;
import net.minecraft.server.v1_16_R1.NBTTagString;
import net.minecraft.server.v1_16_R1.NavigationAbstract;
import net.minecraft.server.v1_16_R1.NextTickListEntry;
import net.minecraft.server.v1_16_R1.Packet;
import net.minecraft.server.v1_16_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R1.PacketPlayOutGameStateChange;
import net.minecraft.server.v1_16_R1.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_16_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_16_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_16_R1.PacketPlayOutUpdateTime;
import net.minecraft.server.v1_16_R1.PathfinderGoalSelector;
import net.minecraft.server.v1_16_R1.PathfinderGoalSit;
import net.minecraft.server.v1_16_R1.PathfinderGoalWrapped;
import net.minecraft.server.v1_16_R1.PlayerChunk;
import net.minecraft.server.v1_16_R1.PlayerChunkMap;
import net.minecraft.server.v1_16_R1.PropertyManager;
import net.minecraft.server.v1_16_R1.RegionFileCache;
import net.minecraft.server.v1_16_R1.ScoreboardTeamBase;
import net.minecraft.server.v1_16_R1.SoundEffect;
import net.minecraft.server.v1_16_R1.TickListServer;
import net.minecraft.server.v1_16_R1.TileEntity;
import net.minecraft.server.v1_16_R1.TileEntitySkull;
import net.minecraft.server.v1_16_R1.Vec3D;
import net.minecraft.server.v1_16_R1.World;
import net.minecraft.server.v1_16_R1.WorldServer;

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
import org.bukkit.craftbukkit.v1_16_R1.CraftServer;
import org.bukkit.craftbukkit.v1_16_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R1.block.CraftBlock;
import org.bukkit.craftbukkit.v1_16_R1.block.CraftSkull;
import org.bukkit.craftbukkit.v1_16_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_16_R1.block.impl.CraftBed;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftFireball;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_16_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_16_R1.util.CraftMagicNumbers;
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
 * Implementation for one server revision; it holds no fields of its own, so everything is read
 * from or written to live server objects on each call.
 */
public class NmsAdapterV1_16R1 extends ChestAdapter {

    /**
     * The revision number is passed straight up to ChestAdapter.
     */
    public NmsAdapterV1_16R1(int rev){
        super(rev);
    }

    /**
     * Round-trips the entity through NBT: its current data is written into a fresh compound, one
     * integer key is overwritten, and the whole compound is loaded back, so every other value the
     * entity saved is re-applied unchanged.
     */
    public void setEntityFlag(final Entity entity, final String key, final boolean state){
        final net.minecraft.server.v1_16_R1.Entity e = ((CraftEntity) entity).getHandle();
        final NBTTagCompound tag = new NBTTagCompound();
        e.a_(tag);
        tag.setInt(key, state ? 1 : 0); // true is stored as 1, false as 0
        e.load(tag);
    }

    /**
     * Feeds a respawn client command into the player's own connection handler, as though the
     * client had sent it, instead of sending anything to the client.
     */
    @Override
    public void performRespawn(final Player player){
        ((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
    }

    /**
     * The entity must be an EntityInsentient, otherwise the cast throws ClassCastException.
     */
    @Override
    public void moveEntityTo(final Entity entity, final Location loc){
        final net.minecraft.server.v1_16_R1.Entity entityHandler = ((CraftEntity) entity).getHandle();
        final NavigationAbstract ai = ((EntityInsentient) entityHandler).getNavigation();

        // A null location calls o() on the navigation instead of requesting a path; any other
        // location asks the navigation for a path to its exact coordinates, with 1.0 as the final
        // argument.
        if(loc == null)
            ai.o();
        else
            ai.a(loc.getX(), loc.getY(), loc.getZ(), 1.0D);
    }

    @Override
    public void sendWorldTimePacket(final Player player, final long worldAge){
        // The current player time goes into the packet next to the caller's world age, and the
        // final false is passed unchanged to the packet constructor.
        final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), worldAge, false);

        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
    }

    /**
     * Maps an integer state id to the packet's state object through a static Int2ObjectMap held in
     * field "a" of the nested class; unknown ids return null and nothing is sent.
     */
    @Override
    public void sendGameState(Player player, int state, float data) {
        try {
            Field fieldById = PacketPlayOutGameStateChange.a.class.getDeclaredField("a");
            fieldById.setAccessible(true);
            // The field is static, so it is read with a null receiver.
            PacketPlayOutGameStateChange.a gameState = ((Int2ObjectMap<PacketPlayOutGameStateChange.a>) fieldById.get(null)).get(state);
            if (gameState != null) {
                PacketPlayOutGameStateChange packet = new PacketPlayOutGameStateChange(gameState, data);
                ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTeamColor(Collection<Player> members, Collection<Player> players, ChatColor color){
        // The inherited applyTeamColor runs before the empty check, so it still happens when there
        // are no members to list.
        applyTeamColor(players, color);

        if(members.isEmpty())
            return;

        // The team packet is filled reflectively: "a" receives the team name built from the color,
        // "c" the color text, "h" the members' display names with colors stripped, and "i" the
        // mode value 0, unlike the 1 written by setTeamName.
        final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, getColorTeamName(color));
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "c"), packet, new ChatComponentText(color.toString()));
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"), packet, StringUtil.stripColorsAll(ParseUtil.getDisplayNames(members)));
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

        // The same packet instance is sent to every viewer in players, not to the members.
        for(final Player p:players)
            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    @Override
    public void setTeamNameTagsHidden(Collection<Player> members, Collection<Player> players){
        // resetNameTags runs first, even when members is empty and no packet follows.
        resetNameTags(players);

        if(members.isEmpty())
            return;

        final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

        // Same field layout as setTeamColor, except "e" receives the NEVER visibility value in
        // place of a color.
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, getTeamName());
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "e"), packet, ScoreboardTeamBase.EnumNameTagVisibility.NEVER.e);
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "h"), packet, StringUtil.stripColorsAll(ParseUtil.getDisplayNames(members)));
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 0);

        for(final Player p:players)
            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    @Override
    public void setTeamName(Collection<Player> players, String teamName){
        // Only the name and the mode value 1 are set; every other field keeps the packet's
        // defaults.
        final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "a"), packet, teamName);
        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(PacketPlayOutScoreboardTeam.class, "i"), packet, 1);

        for(final Player p:players)
            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    @Override
    public void setGameMode(Player player, int mode) {
        // Reuses the game state path with id 3, passing the mode as a float, e.g. mode 2 is sent
        // as 2.0F.
        sendGameState(player, 3, (float) mode);
    }

    @Override
    public void sendGameModeUpdate(final Player player, final List<Player> players, final int gameModeIndex) {
        // The info packet describes the given player's game mode change, and the code below
        // overwrites the mode it carries before the packet goes to other players.
        final EntityPlayer eplayer = ((CraftPlayer) player).getHandle();
        PacketPlayOutPlayerInfo info = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.UPDATE_GAME_MODE, eplayer);

        // update gamemode inside the packet
        try {
            Object data = null; // PlayerInfoData
            // Field "b" holds the packet's list of player entries; each entry's first field whose
            // type is EnumGamemode receives the requested mode.
            Field infoList = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
            infoList.setAccessible(true);

            for(Object o:(List<Object>) infoList.get(info)){
                for(Field f:o.getClass().getDeclaredFields()){
                    if(f.getType() == EnumGamemode.class){
                        f.setAccessible(true);
                        f.set(o, EnumGamemode.getById(gameModeIndex));
                        // Stops after the first EnumGamemode field so that only one mode field per
                        // entry is rewritten.
                        break;
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }

        // send to given players
        for(Player p:players)
            ((CraftPlayer) p).getHandle().playerConnection.sendPacket(info);
    }

    @Override
    public Inventory openAnvilGui(AnvilGUI gui, Player player){
        // The location is cloned so the container access below keeps the position from the moment
        // of opening, even if the player moves afterwards.
        final EntityPlayer ep = ((CraftPlayer) player).getHandle();
        final Location loc = player.getLocation().clone();
        final int containerId = ep.nextContainerCounter();

        // canUse returning true keeps the anvil open regardless of distance, and b(EntityHuman) is
        // overridden to do nothing.
        ContainerAnvil container = new ContainerAnvil(containerId, ep.inventory){
            @Override
            public boolean canUse(EntityHuman humanentity) {
                return true;
            }

            @Override
            public void b(EntityHuman humanentity) {}
        };

        try {
            // The container's access object is swapped for one whose a(...) always returns an
            // empty Optional, while world and position come from the cloned player location.
            Field access = ContainerAnvilAbstract.class.getDeclaredField("containerAccess");
            access.setAccessible(true);
            access.set(container, new ContainerAccess() {

                @Override
                public <T> Optional<T> a(BiFunction<World, BlockPosition, T> bifunction) {
                    return Optional.empty();
                }

                @Override
                public World getWorld() {
                    return ((CraftWorld) loc.getWorld()).getHandle();
                }

                @Override
                public BlockPosition getPosition() {
                    // BlockPosition receives the raw double coordinates of the cloned location.
                    return new BlockPosition(loc.getX(), loc.getY(), loc.getZ());
                }
            });
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
            e.printStackTrace();
        }

        // Slot 0 of the top inventory gets a paper item named with the GUI's default message.
        final Inventory topInventory = container.getBukkitView().getTopInventory();
        topInventory.setItem(0, ItemParser.withDisplayName(new ItemStack(Material.PAPER), gui.getDefaultMessage()));

        // create and send the open window packet
        final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(containerId, Containers.ANVIL, new ChatMessage(gui.getTitle()));

        // The window packet goes out before the container is made active, so the client has the
        // window when slot updates from the listener start to flow.
        ep.playerConnection.sendPacket(packet);
        ep.activeContainer = container;
        ep.activeContainer.addSlotListener(ep);

        return topInventory;
    }

    @Override
    public String getServerProperty(String key){
        try {
            // Calls the private getString(key, default) with a null default, so an absent key
            // yields null, as does any reflection failure.
            Method method = PropertyManager.class.getDeclaredMethod("getString", new Class<?>[]{String.class, String.class});
            method.setAccessible(true);

            return (String) method.invoke(((DedicatedServer) MinecraftServer.getServer()).propertyManager.getProperties(), key, null);
        } catch(Exception ex){
            ex.printStackTrace();

            return null;
        }
    }

    @Override
    public void teleportWithoutEvent(final Entity entity, final Location location){
        // The target world is resolved first because both branches need its handle.
        final WorldServer world = ((CraftWorld) location.getWorld()).getHandle();

        if(!(entity instanceof CraftPlayer)){
            // move it manually for all entities that are not players

            final net.minecraft.server.v1_16_R1.Entity mcEntity = ((CraftEntity) entity).getHandle();

            // move it into the other world
            if(!location.getWorld().equals(entity.getWorld())){
                // Cross-world moves of non-players go through teleportTo with only a block
                // position, so yaw and pitch of the target are not applied in this branch.
                mcEntity.teleportTo(world, new BlockPosition(location.getX(), location.getY(), location.getZ()));
                return;
            }

            // Same-world moves set position and rotation directly, copy the yaw into the head
            // rotation, and then have the world recheck which chunk the entity belongs to.
            mcEntity.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
            mcEntity.setHeadRotation(location.getYaw());
            ((WorldServer) mcEntity.world).chunkCheck(mcEntity);
        } else {
            // move player without causing a teleport event
            // on bukkit

            final EntityPlayer player = ((CraftPlayer) entity).getHandle();

            // Players in the same world are moved through their connection; otherwise the server's
            // player list moves them into the target world at the location.
            if(entity.getWorld().equals(location.getWorld()))
                player.playerConnection.teleport(location); // just teleport
            else
                // change world and teleport
                ((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(player, world, true, location, true);
        }
    }

    /**
     * The argument must be a server Packet, otherwise the cast throws ClassCastException.
     */
    @Override
    public void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
    }

    @Override
    public void setSkullTexture(Skull skull, String texture) {
        // Only the CraftSkull state object's private profile field is written here.
        final CraftSkull skullMeta = (CraftSkull) skull;
        // A random UUID and a null name give a profile that carries nothing but the texture
        // property, which has a null signature.
        final GameProfile profile = new GameProfile(UUID.randomUUID(), null);

        profile.getProperties().put("textures", new com.mojang.authlib.properties.Property("textures", texture, null));

        ReflectionUtil.setFieldValue(ReflectionUtil.getAccessibleField(CraftSkull.class, "profile"), skullMeta, profile);
    }

    @Override
    @Nullable
    public String getSkullTexture(Skull skull) {
        final Block block = skull.getBlock();
        final World world = ((CraftWorld) block.getWorld()).getHandle();
        // Reads the tile entity straight from the world at the block's position rather than from
        // the Skull state passed in.
        final TileEntitySkull skullTileEntity = (TileEntitySkull) world.getTileEntity(new BlockPosition(block.getX(), block.getY(), block.getZ()));
        if(skullTileEntity.gameProfile == null)
            return null;
        final Collection<Property> list = skullTileEntity.gameProfile.getProperties().get("textures");

        // When several texture properties exist, only the first one returned by the iterator is
        // used.
        return (list.size() >= 1 ? list.iterator().next().getValue() : null);
    }

    @Override
    public void setSkullMetaTexture(SkullMeta meta, String texture) {
        // Built like setSkullTexture, but applied to item meta through the setProfile method of
        // the meta class, which is looked up by name.
        final GameProfile profile = new GameProfile(UUID.randomUUID(), null);

        profile.getProperties().put("textures", new com.mojang.authlib.properties.Property("textures", texture, null));

        try {
            Class<?> clazz = Class.forName("org.bukkit.craftbukkit.v1_16_R1.inventory.CraftMetaSkull");
            Method m = ReflectionUtil.getAccessibleMethod(clazz, "setProfile", GameProfile.class);
            m.invoke(meta, profile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @Nullable
    public String getSkullMetaTexture(SkullMeta meta) {
        try {
            // The field is looked up on the meta's runtime class with getDeclaredField, so it must
            // be declared on that exact class; failures print and fall through to null.
            Field profileField = meta.getClass().getDeclaredField("profile");
            profileField.setAccessible(true);
            GameProfile profile = (GameProfile) profileField.get(meta);
            if(profile == null)
                return null;

            Collection<Property> list = profile.getProperties().get("textures");
            return (list.size() >= 1 ? list.iterator().next().getValue() : null);
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public CompoundNbtValue getEntityNbt(Entity entity) {
        // The entity saves its full data into the empty compound, whose root is then converted
        // into a CompoundNbtValue.
        NBTTagCompound customData = new NBTTagCompound();
        net.minecraft.server.v1_16_R1.Entity entityNMS = ((CraftEntity) entity).getHandle();
        entityNMS.save(customData);

        return (CompoundNbtValue) toNbtTag(customData);
    }

    /**
     * Dispatches on the tag's type id, 1 to 12; any other id, including 0, gives null.
     */
    private NbtValue<?> toNbtTag(NBTBase mcValue){
        switch(mcValue.getTypeId()){
            case 1: return new ByteNbtValue(((NBTTagByte) mcValue).asByte());
            case 2: return new ShortNbtValue(((NBTTagShort) mcValue).asShort());
            case 3: return new IntNbtValue(((NBTTagInt) mcValue).asInt());
            case 4: return new LongNbtValue(((NBTTagLong) mcValue).asLong());
            case 5: return new FloatNbtValue(((NBTTagFloat) mcValue).asFloat());
            case 6: return new DoubleNbtValue(((NBTTagDouble) mcValue).asDouble());
            case 7: return new ByteArrayNbtValue(((NBTTagByteArray) mcValue).getBytes());
            case 8: return new StringNbtValue(mcValue.asString());
            // Lists convert element by element, and any element that converts to null is dropped,
            // so the result may be shorter than the source.
            case 9:
                final NBTTagList nbtList = (NBTTagList) mcValue;
                final List<NbtValue<?>> list = new ArrayList<>(nbtList.size());

                for(int i=0; i<nbtList.size(); i++) {
                    NBTBase mcItem = nbtList.get(i);
                    NbtValue<?> value = toNbtTag(mcItem);

                    if(value != null)
                        list.add(value);
                }

                return new NbtList(list);
            // Compound entries become EnchantTag key/value pairs in a deque whose initial capacity
            // comes from e(); null conversions are dropped here as well.
            case 10:
                final NBTTagCompound nbtCompound = (NBTTagCompound) mcValue;
                final Collection<EnchantTag> nbtList2 = new ArrayDeque<>(nbtCompound.e());

                for(final String key:nbtCompound.getKeys()) {
                    NBTBase mcItem = nbtCompound.get(key);
                    NbtValue<?> value = toNbtTag(mcItem);

                    if(value != null)
                        nbtList2.add(new EnchantTag(key, value));
                }

                return new CompoundNbtValue(nbtList2);
            // Int and long arrays are passed to the plugin wrappers as returned by the tag,
            // without converting each element.
            case 11: return new IntArrayNbtValue(((NBTTagIntArray) mcValue).getInts());
            case 12: return new LongArrayNbtValue(((NBTTagLongArray) mcValue).getLongs());
        }

        return null;
    }

    /**
     * The reverse of toNbtTag, dispatching on the plugin's kind enum; kinds without a case return
     * null.
     */
    @Override
    public NBTBase toNmsTag(NbtValue<?> tag){
        switch(tag.getKind()){
            case BYTE: return NBTTagByte.a(((ByteNbtValue) tag).getValue());
            case SHORT: return NBTTagShort.a(((ShortNbtValue) tag).getValue());
            case INTEGER: return NBTTagInt.a(((IntNbtValue) tag).getValue());
            case LONG: return NBTTagLong.a(((LongNbtValue) tag).getValue());
            case FLOAT: return NBTTagFloat.a(((FloatNbtValue) tag).getValue());
            case DOUBLE: return NBTTagDouble.a(((DoubleNbtValue) tag).getValue());
            case ARRAY_BYTE: return new NBTTagByteArray(((ByteArrayNbtValue) tag).getValue());
            case STRING: return NBTTagString.a(((StringNbtValue) tag).getValue());
            // Booleans have no tag type of their own and are stored as a byte 1 or 0, so
            // converting back with toNbtTag yields a BYTE value rather than a BOOLEAN.
            case BOOLEAN: return NBTTagByte.a((byte) (((NbtBoolean) tag).getValue() ? 1 : 0));
            // Child values that convert to null are skipped, so they do not end up in the list.
            case COLLECTION: {
                final NbtList list = (NbtList) tag;
                final NBTTagList mcList = new NBTTagList();

                for(NbtValue<?> value: list.getValue()) {
                    NBTBase mcValue = toNmsTag(value);

                    if(mcValue != null)
                        mcList.add(mcValue);
                }

                return mcList;
            }
            // COLLECTION_FLAGS values become a compound keyed by each EnchantTag's key; a later
            // duplicate key overwrites an earlier one in the compound.
            case COLLECTION_FLAGS: {
                final CompoundNbtValue list = (CompoundNbtValue) tag;
                final NBTTagCompound mcList = new NBTTagCompound();

                for(EnchantTag value: list.getValue()) {
                    NBTBase mcValue = toNmsTag((NbtValue<?>) value.getTagValue());

                    if(mcValue != null)
                        mcList.set(value.getKey(), mcValue);
                }

                return mcList;
            }
            case ARRAY_INTEGER: return new NBTTagIntArray(((IntArrayNbtValue) tag).getValue());
            case ARRAY_LONG: return new NBTTagLongArray(((LongArrayNbtValue) tag).getValue());
        }

        return null;
    }

    @Override
    @Nullable
    public CompoundNbtValue getBlockNbt(Location block){
        // The result holds up to three entries: "type", then "hologram" when a large enough tile
        // entity exists, then "state" when the block has properties.
        final CompoundNbtValue g = new CompoundNbtValue();
        final World world = ((CraftWorld) block.getWorld()).getHandle();
        final BlockPosition loc = new BlockPosition(block.getBlockX(), block.getBlockY(), block.getBlockZ());

        //  type
        g.add(new EnchantTag("type", new StringNbtValue(
                IRegistry.BLOCK.getKey(world.getType(loc).getBlock()).getKey()
        )));

        // hologram
        final TileEntity tileEntity = world.getTileEntity(loc);

        // Tile entity data is exported only when the saved compound has at least five entries, and
        // its id and x, y, z are removed so the data can be applied at another position.
        if (tileEntity != null) {
            final NBTTagCompound hologram = tileEntity.save(new NBTTagCompound());

            if (hologram.e() >= 5) {
                CompoundNbtValue raw = (CompoundNbtValue) toNbtTag(hologram);

                raw.remove("id");
                raw.remove("x");
                raw.remove("y");
                raw.remove("z");

                g.getValue().add(new EnchantTag("hologram", raw));
            }
        }

        // state
        final CompoundNbtValue state = new CompoundNbtValue();

        // Each block property is stored under its name as a string, such as "facing" with "north",
        // using the property's own value-to-name conversion.
        for(Map.Entry<IBlockState<?>, Comparable<?>> entry: world.getType(loc).getStateMap().entrySet()) {
            IBlockState<?> key = entry.getKey();

            state.add(new EnchantTag(key.getName(), new StringNbtValue(serializeState(key, entry.getValue()))));
        }

        if(state.getValue().size() >= 1)
            g.add(new EnchantTag("state", state));

        return (g.getValue().size() >= 1 ? g : null);
    }

    /**
     * Generic helper that ties the property's type to its value so the unchecked cast lets the
     * property name the value.
     */
    private static <T extends Comparable<T>> String serializeState(IBlockState<T> iblockstate, Comparable<?> comparable){
        return iblockstate.a((T) comparable);
    }

    @Override
    public void setBlockNbt(Location block, Object tagObj){
        // Expects a server NBTTagCompound, not a CompoundNbtValue; each of the three keys is
        // optional and its part is skipped when missing.
        final NBTTagCompound tag = (NBTTagCompound) tagObj;
        final NBTTagCompound hologram = (NBTTagCompound) tag.get("hologram");
        final NBTTagCompound state = (NBTTagCompound) tag.get("state");
        final NBTTagString type = (NBTTagString) tag.get("type");
        final World world = ((CraftWorld) block.getWorld()).getHandle();
        final BlockPosition loc = new BlockPosition(block.getBlockX(), block.getBlockY(), block.getBlockZ());

        if(type != null){
            // A type without a namespace resolves under the default one, matching the path-only
            // string that getBlockNbt writes.
            net.minecraft.server.v1_16_R1.Block fromRegistry = IRegistry.BLOCK.get(new MinecraftKey(type.asString()));
            IBlockData data = fromRegistry.getBlockData();

            // apply state
            if(state != null){
                // Starts from the block's default data and applies each stored property in turn;
                // entries that are not strings, names the block does not have, and values that do
                // not parse are skipped.
                final BlockStateList blockStates = data.getBlock().getStates();

                for(final String stateKey:state.getKeys()){
                    NBTBase nValue = state.get(stateKey);

                    // Type id 8 marks a string tag.
                    if(nValue.getTypeId() != 8) // String Tag
                        continue;

                    IBlockState<?> iblockstate = blockStates.a(stateKey);

                    if(iblockstate == null)
                        continue;

                    // apply
                    Optional<?> optional = iblockstate.b(nValue.asString());

                    if(optional.isPresent())
                        data = withBlockState(data, iblockstate, optional.get());
                }
            }

            // set block
            final IBlockData oldData = world.getType(loc);

            // The old tile entity is removed before the type is changed, so data from the previous
            // block is not carried over.
            world.removeTileEntity(loc);
            // Neighbours are notified only when the set call reports a change, passing both the
            // old and the new data.
            if(world.setTypeAndData(loc, data, 1042))
                world.getMinecraftWorld().notify(loc, oldData, data, 3);
        }

        // hologram
        if(hologram != null){
            // The tile entity is looked up after the block has been set, so it belongs to the new
            // block when a type was given.
            TileEntity tileEntity = world.getTileEntity(loc);

            if(tileEntity != null){
                // Writes the target coordinates into the caller's compound, so the object passed
                // in is modified.
                hologram.setInt("x", block.getBlockX());
                hologram.setInt("y", block.getBlockY());
                hologram.setInt("z", block.getBlockZ());
                tileEntity.load(tileEntity.getBlock(), hologram);
            }
        }
    }

    /**
     * Unchecked cast helper that lets a property and value of unknown generic type be passed to
     * set.
     */
    private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(IBlockData state, Object iState, Object val){
        return state.set((IBlockState<T>) iState, (T) val);
    }

    @Override
    public Entity spawnEntityFromNbt(org.bukkit.World world, EntityType type, Object nbtCompound){
        final WorldServer w = ((CraftWorld) world).getHandle();
        // The registry lookup uses the Bukkit type name as the key's path.
        final EntityTypes<?> entityTypes = IRegistry.ENTITY_TYPE.get(new MinecraftKey(type.getName())); // entity_type
        final net.minecraft.server.v1_16_R1.Entity entity = entityTypes.a(w); // create entity

        // The NBT is loaded before the entity is added to the world, so it enters the world with
        // the loaded data.
        entity.load((NBTTagCompound) nbtCompound);
        w.addEntity(entity);

        return entity.getBukkitEntity();
    }

    @Override
    public void setBedFacing(Block block, BlockFace face, boolean head) {
        // The block must already be a bed, otherwise the cast of its data throws
        // ClassCastException.
        CraftBlock cBlock = (CraftBlock) block;
        CraftBed bed = (CraftBed) cBlock.getBlockData();

        bed.setFacing(face);
        bed.setPart(head ? Bed.Part.HEAD : Bed.Part.FOOT);
        // Applied with physics off, so neighbouring blocks are not updated by this change.
        cBlock.setBlockData(bed, false);
    }

    @Override
    public void sitTamedAnimal(Entity entity) {
        EntityTameableAnimal searchEntity = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();

        // A sit goal whose a() returns false stands in for every existing sit goal of the animal.
        PathfinderGoalSit aiSit = new PathfinderGoalSit(searchEntity) {

            @Override
            public boolean a(){
                return false;
            }
        };

        try {
            // replace the sit goals
            PathfinderGoalSelector goalSelector = searchEntity.goalSelector;
            // Field "d" holds the selector's set of wrapped goals; matching wrappers are removed
            // through the iterator and their replacements collected in a separate list, because
            // adding to the set during iteration would break the iterator.
            Set<PathfinderGoalWrapped> list = (Set<PathfinderGoalWrapped>) ReflectionUtil.getAccessibleField(PathfinderGoalSelector.class, "d").get(goalSelector);
            Iterator<PathfinderGoalWrapped> itr = list.iterator();
            List<PathfinderGoalWrapped> clone = new ArrayList<>();

            while(itr.hasNext()){
                PathfinderGoalWrapped next = itr.next();

                if(next.j() instanceof PathfinderGoalSit){
                    itr.remove();
                    // h() of the old wrapper is passed as the first constructor argument, so that
                    // value is kept for the replacement goal.
                    clone.add(new PathfinderGoalWrapped(next.h(), aiSit));
                }
            }

            list.addAll(clone);
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public PlayerProfile getPlayerSkin(Player player){
        final GameProfile profile = ((CraftPlayer) player).getHandle().getProfile();
        final Property property;

        // Returns null when the profile has no properties or no "textures" entry; otherwise only
        // the first texture is used.
        if(profile.getProperties().isEmpty())
            return null;

        final Collection<Property> textures = profile.getProperties().get("textures");

        if(textures.isEmpty())
            return null;

        property = textures.iterator().next();

        // create instance
        return new PlayerProfile(property.getValue().getBytes(), property.getSignature().getBytes());
    }

    @Override
    @Nullable
    public List<Player> getNearbyPlayers(final org.bukkit.World world, final int chunkX, final int chunkZ){
        try {
            // The world's player chunk map answers which players are tracking the chunk; the false
            // argument goes straight into a(...).
            final PlayerChunkMap chunkViewers = ((CraftWorld) world).getHandle().getChunkProvider().playerChunkMap;
            final List<Player> list = new ArrayList<>();

            // Each server player in the returned stream is added as its Bukkit entity.
            chunkViewers.a(new ChunkCoordIntPair(chunkX, chunkZ), false).forEach((ep) -> {
                list.add(ep.getBukkitEntity());
            });

            return list;
        } catch(Exception ex){
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public CompoundNbtValue getItemNbt(ItemStack item){
        net.minecraft.server.v1_16_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
        NBTTagCompound customData = new NBTTagCompound();

        // The NMS copy is saved into an empty compound and converted; a null copy gives null.
        return (nmsItem != null ? (CompoundNbtValue) toNbtTag(nmsItem.save(customData)) : null);
    }

    @Override
    public ItemStack getItemFromNbt(CompoundNbtValue customData){
        // Expects a compound in item format, as written by getItemNbt; a(...) builds the item from
        // it.
        final NBTTagCompound nbtMc = (NBTTagCompound) toNmsTag(customData);

        return CraftItemStack.asBukkitCopy(net.minecraft.server.v1_16_R1.ItemStack.a(nbtMc));
    }

    @Override
    public CompoundNbtValue getPlayerAbilitiesNbt(Player player){
        final EntityPlayer ep = ((CraftPlayer) player).getHandle();
        final NBTTagCompound data = new NBTTagCompound();

        // a(...) writes the abilities under an "abilities" key inside data, so that nested
        // compound is what gets returned.
        ep.abilities.a(data);

        return ((CompoundNbtValue) toNbtTag(data)).get("abilities").castTo(CompoundNbtValue.class);
    }

    @Override
    public void setPlayerAbilitiesNbt(Player player, CompoundNbtValue val){
        final EntityPlayer ep = ((CraftPlayer) player).getHandle();
        final NBTTagCompound nmsTag = new NBTTagCompound();

        // Wrapped under the same "abilities" key that b(...) reads from, mirroring
        // getPlayerAbilitiesNbt.
        nmsTag.set("abilities", toNmsTag(val));

        ep.abilities.b(nmsTag);
        // Pushes the new abilities to the client after they are applied on the server.
        ep.updateAbilities();
    }

    @Override
    public String getDeathMessage(final Player player){
        // Reads the combat tracker's death message and flattens it to plain text.
        return ((CraftPlayer) player).getHandle().combatTracker.getDeathMessage().getString();
    }

    @Override
    public void refreshPlayerChunks(final Player player){
        final WorldServer world = ((CraftPlayer) player).getHandle().getWorldServer();
        final EntityPlayer eplayer = ((CraftPlayer) player).getHandle();
        // The real position is kept so the player can be put back exactly where they were.
        final double prevX = eplayer.locX(), prevY = eplayer.locY(), prevZ = eplayer.locZ();

        // send packets removing chunks
        eplayer.setPositionRaw(prevX + 1000D, prevY, prevZ + 1000D);
        world.getChunkProvider().playerChunkMap.movePlayer(eplayer);

        // send the chunks back
        eplayer.setPositionRaw(prevX, prevY, prevZ);
        world.getChunkProvider().playerChunkMap.movePlayer(eplayer);
    }

    @Override
    public BlockData getBlockData3(final Block block){
        return ((CraftBlock) block).getBlockData();
    }

    /**
     * Reads field "a" declared on IChunkLoader from the chunk map and then field "e" of IOWorker
     * from that value; any reflection failure prints and returns null.
     */
    private RegionFileCache getRegionFileCache(WorldServer world) {
        Object playerChunkMap = null;
        try {
            Field chunkLoaderField = ReflectionUtil.getAccessibleField(IChunkLoader.class, "a");
            playerChunkMap = chunkLoaderField.get(world.getChunkProvider().playerChunkMap);
            Field mcaFileCacheField = ReflectionUtil.getAccessibleField(IOWorker.class, "e");
            return (RegionFileCache) mcaFileCacheField.get(playerChunkMap);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void setBlockData3(final Block block, final BlockData blockData, final boolean update){
        ((CraftBlock) block).setBlockData(blockData, update);
    }

    @Override
    public Material getLegacyMaterial(Material material, byte data) {
        // Converts the material to its legacy form, attaches the data byte, and lets the server
        // map that pair back to a current material.
        final CraftMagicNumbers i = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;
        final MaterialData m = new MaterialData(i.toLegacy(material), data);

        return i.fromLegacy(m);
    }

    @Override
    public BlockData createBlockDataFromString(final String str){
        try {
            // Strings that the server rejects give null instead of an exception.
            return ((CraftServer) Bukkit.getServer()).createBlockData(str);
        } catch(IllegalArgumentException e){
            return null;
        }
    }

    @Override
    public BlockData createBlockDataFromMaterial(final Material material){
        return ((CraftServer) Bukkit.getServer()).createBlockData(material);
    }

    @Override
    public BlockData createBlockDataWithState(final Material material, String state){
        return ((CraftServer) Bukkit.getServer()).createBlockData(material, state);
    }

    @Override
    public String getBlockDataString(final BlockData data){
        // Only the block's registry key is returned, e.g. "minecraft:oak_stairs"; property values
        // in the data are not part of the string.
        return IRegistry.BLOCK.getKey(((CraftBlockData) data).getState().getBlock()).toString();
    }

    @Override
    public void setPlayerSneaking(Object obj) {
        try {
            // Field "bp" of EntityHuman is static, so it is read with a null receiver; obj must be
            // an EntityHuman.
            DataWatcherObject<Byte> watcher = (DataWatcherObject<Byte>) ReflectionUtil.getAccessibleField(EntityHuman.class, "bp").get(null);
            ((EntityHuman) obj).getDataWatcher().set(watcher, (byte) 127);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object[] createEquipmentPacket(int entityId, Map<HologramEquipment.Slot, ItemStack> items){
        // One slot/item pair per map entry; the slot comes from EnumItemSlot.valueOf, which throws
        // IllegalArgumentException when the internal id names no constant.
        final List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R1.ItemStack>> list = new ArrayList<>(items.size());

        for(Map.Entry<HologramEquipment.Slot, ItemStack> entry:items.entrySet())
            list.add(new Pair<>(
                    EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()),
                    CraftItemStack.asNMSCopy(entry.getValue())
            ));

        // Returned as a one-element array holding the equipment packet.
        return new Object[]{ new PacketPlayOutEntityEquipment(entityId, list) };
    }

    @Override
    public void setItemNbtTag(final ItemMeta meta, final String key, final NbtValue<?> value){
        // The plugin's entries live in a compound stored under getNbtKey() in the meta's map of
        // unhandled tags, which is created on first write; an existing key is overwritten.
        try {
            ((NBTTagCompound) getItemNbtMap(meta)
            .computeIfAbsent(getNbtKey(), (s) -> new NBTTagCompound()))
            .set(key, toNmsTag(value));
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public NbtValue<?> getItemNbtTag(final ItemMeta meta, final String key){
        try {
            // Returns null when either the plugin compound or the key inside it is missing, and
            // also when reflection fails.
            final NBTTagCompound compound = (NBTTagCompound) getItemNbtMap(meta).get(getNbtKey());

            if(compound == null)
                return null;

            final NBTBase mcTag = compound.get(key);

            if(mcTag == null)
                return null;

            return toNbtTag(mcTag);
        } catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    private Map<String, NBTBase> getItemNbtMap(final ItemMeta meta) throws Exception {
        // Reads the meta's unhandled tag map through a field that NmsReflection provides.
        return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
    }

    @Override
    public void hurtEntity(final Entity entity, final Entity source, final int amount){
        ((EntityLiving) ((CraftEntity) entity).getHandle()).receive(((CraftEntity) source).getHandle(), amount);
    }

    @Override
    public boolean isEmptySection(final org.bukkit.World world, final int chunkX, final int chunkZ, final int y){
        // y indexes the chunk's section array directly, so it is a section index and not a block
        // height; an index outside the array throws.
        final ChunkSection section = ((CraftWorld) world).getHandle().getChunkAt(chunkX, chunkZ).getSections()[y];

        // A missing section counts as empty just like one for which c() returns true.
        return section == null || section.c();
    }

    @Override
    public NbtValue<?> parseNbt(final String tag){
        try {
            final NBTTagCompound nmsTag = MojangsonParser.parse(tag);

            // A null parse result becomes an empty compound; syntax errors are rethrown as
            // InvalidParameterException with the parser's message.
            return (nmsTag != null ? toNbtTag(nmsTag) : new CompoundNbtValue());
        } catch(CommandSyntaxException e){
            throw new InvalidParameterException(e.getMessage());
        }
    }

    @Override
    public ItemStack mergeItemNbt(final ItemStack stack, final String customData){
        try {
            net.minecraft.server.v1_16_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
            NBTTagCompound nbt = MojangsonParser.parse(customData);

            if(nbt == null)
                return stack;

            // Parsed keys are merged into an existing tag through a(...) or become the whole tag
            // when the item has none.
            if(nmsStack.getTag() != null)
                nmsStack.getTag().a(nbt);
            else
                nmsStack.setTag(nbt);

            // Returns a Bukkit mirror of the modified NMS copy.
            return CraftItemStack.asCraftMirror(nmsStack);
        } catch(CommandSyntaxException e){
            throw new InvalidParameterException(e.getMessage());
        }
    }

    @Override
    public String getItemNbtString(final ItemStack stack){
        net.minecraft.server.v1_16_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);

        // Null for a null copy or for an item without a tag.
        return (nmsStack != null && nmsStack.getTag() != null ? nmsStack.getTag().toString() : null);
    }

    @Override
    public String nbtToString(final CompoundNbtValue nbt){
        // Converts to a server tag so that its toString produces the string form.
        final NBTBase mcValue = toNmsTag(nbt);

        return (mcValue != null ? mcValue.toString() : null);
    }

    @Override
    public void setFireballDirection(final Entity entity, final Vector vector, final double speed){
        ((CraftFireball) entity).getHandle().setDirection(
                speed * 10D * vector.getX(),
                speed * 10D * vector.getY(),
                speed * 10D * vector.getZ()
        );
    }

    @Override
    public void setMotd9(final String motd) {
        MinecraftServer.getServer().setMotd(motd);
    }

    @Override
    public float getAttackDamage(final Player player){
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        // The cooldown is sampled with 0.5 as its argument, and the enchantment bonus is taken for
        // the UNDEFINED monster type.
        final float attackCooldown = handle.getAttackCooldown(0.5F);
        final float baseDamage = (float) handle.getAttributeInstance(GenericAttributes.ATTACK_DAMAGE).getValue();
        final float magicEnchant = EnchantmentManager.a(handle.getItemInMainHand(), EnumMonsterType.UNDEFINED);
        // The cooldown scales base damage quadratically and the enchantment bonus linearly: base 7
        // at cooldown 1.0 gives 7*(0.2+0.8)=7, while at 0.5 it gives 7*(0.2+0.2)=2.8.
        float l = baseDamage * (0.2f + attackCooldown * attackCooldown * 0.8f);
        float m = magicEnchant * attackCooldown;

        if(l > 0.0F || m > 0.0F) {
            // A critical needs a nearly full cooldown, a positive fall distance, and no ground,
            // climbing, water, blindness or vehicle.
            boolean critical = attackCooldown > 0.9f && handle.fallDistance > 0.0F &&
                    !handle.isOnGround() && !handle.isClimbing() && !handle.isInWater() &&
                    !handle.hasEffect(MobEffects.BLINDNESS) && !handle.isPassenger();

            // Sprinting cancels the critical; otherwise 7 becomes 10.5, and the enchantment part m
            // is added without the 1.5 factor.
            if(critical && !handle.isSprinting())
                l *= 1.5f;

            return l + m;
        }

        return 0F;
    }

    @Override
    @Nullable
    public Entity getEntityById(final org.bukkit.World world, final int id){
        // Looks up the id in the world's own entity index; unknown ids give null.
        final net.minecraft.server.v1_16_R1.Entity entity = ((CraftWorld) world).getHandle().getEntity(id);

        return (entity != null ? entity.getBukkitEntity() : null);
    }

    @Override
    public boolean isEntityVisibleTo(final Player bperson, final org.bukkit.World bworld, final EntityType btype, final double x, final double y, final double z){
        try {
            // Block coordinates are turned into chunk coordinates by truncating to int and
            // shifting right by 4, e.g. x 37.5 becomes 37 and then chunk 2.
            int x_ = ((int) x) >> 4;
            int z_ = ((int) z) >> 4;

            final WorldServer worldSrv = ((CraftWorld) bworld).getHandle();
            final PlayerChunkMap worldChunkProvider = worldSrv.getChunkProvider().playerChunkMap;
            final EntityPlayer person = ((CraftPlayer) bperson).getHandle();
            // Resolves the server entity type from the Bukkit key; an unknown key makes get()
            // throw, which is caught and yields false.
            final EntityTypes<?> type = (EntityTypes<?>) EntityTypes.a(btype.getKey().toString()).get();

            // first do a simple trim
            final Vec3D locationDiff = new Vec3D(person.locX(), person.locY(), person.locZ()).d(new Vec3D(x, y, z));
            // The tracking range is the smaller of the type's chunk range and one less than the
            // view distance, in blocks: chunk range 10 and view distance 8 give min(160, 112) =
            // 112.
            final int trackingRange = Math.min(type.getChunkRange() * 16, (worldSrv.spigotConfig.viewDistance - 1) * 16);

            // Only x and z of the difference are checked against the square of that range; y is
            // ignored.
            if(!(locationDiff.x >= -trackingRange && locationDiff.x <= trackingRange && locationDiff.z >= -trackingRange && locationDiff.z <= trackingRange))
                return false;

            // check the actual position
            final ChunkCoordIntPair chunkCoords = new ChunkCoordIntPair(x_, z_);
            // getVisibleChunk is private and called with the packed chunk key; a missing holder or
            // an unloaded chunk means not visible.
            final PlayerChunk chunk = (PlayerChunk) ReflectionUtil.getAccessibleMethod(PlayerChunkMap.class, "getVisibleChunk", long.class)
                    .invoke(worldChunkProvider, chunkCoords.pair());

            if(chunk == null || chunk.getChunk() == null)
                return false;

            // The chunk map's b(...) gives an int for this chunk and player, and the entity counts
            // as visible when it is no larger than the view distance.
            int j = (int) ReflectionUtil.getAccessibleMethod(PlayerChunkMap.class, "b", ChunkCoordIntPair.class, EntityPlayer.class, boolean.class)
                    .invoke(worldChunkProvider, chunkCoords, person, false);

            return j <= worldSrv.spigotConfig.viewDistance;
        } catch(Exception ex){
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public double getItemDamage(final ItemStack bitem){
        final net.minecraft.server.v1_16_R1.ItemStack item = CraftItemStack.asNMSCopy(bitem);
        // Only attack damage modifiers for the main hand slot are used.
        final Collection<AttributeModifier> modifierItems = item.a(EnumItemSlot.MAINHAND).get(GenericAttributes.ATTACK_DAMAGE);
        // An item without such modifiers counts as 1 damage before enchantments.
        double value = 1D;

        if(!modifierItems.isEmpty()){
            // Additions stack on a base of 1, MULTIPLY_BASE adds k times its amount, and
            // MULTIPLY_TOTAL multiplies: one +6 addition and one 0.5 MULTIPLY_BASE give k=7, then
            // l=7+3.5=10.5.
            double k = 1D;

            for(final AttributeModifier modifier:modifierItems){
                if(modifier.getOperation() == AttributeModifier.Operation.ADDITION)
                    k += modifier.getAmount();
            }

            double l = k;

            for(final AttributeModifier modifier:modifierItems){
                if(modifier.getOperation() == AttributeModifier.Operation.MULTIPLY_BASE)
                    l += k * modifier.getAmount();
            }

            for(final AttributeModifier modifier:modifierItems){
                if(modifier.getOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL)
                    l *= 1D + modifier.getAmount();
            }

            // The total is passed through the attribute's own a(...) before the enchantment bonus
            // is added.
            value = GenericAttributes.ATTACK_DAMAGE.a(l);
        }

        return value + EnchantmentManager.a(item, EnumMonsterType.UNDEFINED);
    }

    @Override
    public void registerCommand(final String key, final Command command){
        // Writes into the command map's knownCommands directly, without the map's own register
        // logic; an existing entry under the same key is replaced.
        final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();

        ((Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap)).put(key, command);
    }

    @Override
    public void setFlyMode(Player player, boolean active){
        // Sends state l with 1 for on and 0 for off.
        sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, active ? 1F : 0F));
    }

    @Override
    public String getBiomeKey(final org.bukkit.World world, final int x, final int y, final int z){
        try {
            // The biome's namespaced key is returned as a string. Reflection errors are rethrown
            // unchecked.
            final Keyed b = (Keyed) org.bukkit.World.class.getMethod("getBiome", int.class, int.class, int.class).invoke(world, x, y ,z);

            return b.getKey().toString();
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void setBiomeByKey(final org.bukkit.World world, final int x, final int y, final int z, final String key){
        // The key must contain exactly one colon, e.g. "minecraft:plains"; anything else, or a key
        // the registry does not know, returns without a change.
        final String[] sp = key.split(":");

        if(sp.length != 2)
            return;

        final Biome biome = Registry.BIOME.get(new NamespacedKey(sp[0], sp[1]));

        if(biome == null)
            return;

        try {
            // Called reflectively by signature; reflection failures are rethrown as
            // RuntimeException.
            org.bukkit.World.class.getMethod("setBiome", int.class, int.class, int.class, Biome.class).invoke(world, x, y ,z, biome);
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

    @Override
    public HelpMap wrapHelpMap(final HelpMap oldMap, final Runnable r){
        // The old map is only cast; the returned map is a new instance built from the current
        // server.
        final SimpleHelpMap old = (SimpleHelpMap) oldMap;

        return new SimpleHelpMap((CraftServer) Bukkit.getServer()){

            // Runs the callback right after the base topics are set up, and catches any Throwable
            // so that a failing callback does not interrupt topic setup.
            @Override
            public synchronized void initializeGeneralTopics(){
                super.initializeGeneralTopics();

                try {
                    r.run();
                } catch(Throwable t){
                    t.printStackTrace();
                }
            }
        };
    }

    @Override
    public void setHelpMap(final HelpMap map){
        try {
            // Replaces the server's private help map field, so later help lookups use the given
            // map.
            ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap").set(Bukkit.getServer(), map);
        } catch(Exception t){
            t.printStackTrace();
        }
    }

    @Override
    public Object createEntity(EntityType entityType, org.bukkit.World world) {
        // Creates the server entity for the world without adding it, and returns it as a plain
        // Object.
        return ((EntityTypes<?>) IRegistry.ENTITY_TYPE.get(new MinecraftKey(entityType.getName())))
                .a(
                ((CraftWorld) world).getHandle()
        );
    }

    @Override
    @Nullable
    public String getHurtSound(Entity entity) {
        EntityLiving handle = (EntityLiving) ((CraftEntity) entity).getHandle();

        try {
            // Invokes the protected hurt sound getter with the GENERIC damage source and returns
            // the sound's registry key, such as "minecraft:entity.zombie.hurt"; a null sound or
            // any failure gives null.
            SoundEffect effect = (SoundEffect) ReflectionUtil.getAccessibleMethod(EntityLiving.class, "getSoundHurt", DamageSource.class)
                    .invoke(handle, DamageSource.GENERIC);

            if(effect == null)
                return null;

            return IRegistry.SOUND_EVENT.getKey(effect).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    @Nullable
    public String getDeathSound(Entity entity) {
        EntityLiving handle = (EntityLiving) ((CraftEntity) entity).getHandle();

        try {
            // Same pattern as getHurtSound, using the death sound getter, which takes no argument.
            SoundEffect effect = (SoundEffect) ReflectionUtil.getAccessibleMethod(EntityLiving.class, "getSoundDeath")
                    .invoke(handle);

            if(effect == null)
                return null;

            return IRegistry.SOUND_EVENT.getKey(effect).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean removeScheduledTick(org.bukkit.World world, final int x, final int y, final int z){
        final WorldServer handle = ((CraftWorld) world).getHandle();

        try {
            // Reads the block tick list's private queue and walks it looking for an entry at
            // exactly these block coordinates.
            final Field f = ReflectionUtil.getAccessibleField(TickListServer.class, "nextTickList");
            final Iterable<NextTickListEntry> nextTickList = (Iterable<NextTickListEntry>) f.get(handle.getBlockTickList());
            final Iterator<NextTickListEntry> it = nextTickList.iterator();

            while(it.hasNext()){
                final NextTickListEntry next = it.next();

                if(next.a.getX() == x && next.a.getY() == y && next.a.getZ() == z){
                    // A matching entry is removed from the queue and from the separate
                    // nextTickListHash collection, so the two stay consistent.
                    it.remove();
                    ((Collection<?>) ReflectionUtil.getAccessibleField(TickListServer.class, "nextTickListHash").get(handle.getBlockTickList())).remove(next);

                    // Returns on the first match, so only one scheduled tick at the position is
                    // removed per call.
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // False when no entry matched or when reflection failed.
        return false;
    }
}
