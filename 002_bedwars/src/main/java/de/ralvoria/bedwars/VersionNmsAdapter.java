/*
 * Adapts the plugin's version-independent NMSAdapter2 operations to server internals, reaching
 * them through CraftBukkit handles, registry lookups and reflection. The constructor resolves
 * every reflective field and method once and refuses to build an adapter if any of them stays
 * null; later methods only reuse those handles. Outgoing packets reach each player through the
 * connection returned by getPlayerConnection. Entity, block, item, ability and item-meta data pass
 * through the paired converters toBedwarsTag and fromBedwarsTag, which map server NBT tags to the
 * plugin's NbtValue tree and back. Most reflective calls print failures and return null or false
 * rather than throwing.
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
import java.net.URL;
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
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_18_R2.CraftServer;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R2.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_18_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_18_R2.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_18_R2.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.util.Vector;

/**
 * Every reflective handle is a final instance field filled in the constructor, so a usable
 * instance exists only when all of them resolved; the unchecked suppression covers the many
 * generic casts of reflected values and registry results.
 */
@SuppressWarnings("unchecked")
public class VersionNmsAdapter extends NMSAdapter2 {

    private final PacketPlayInClientCommand.EnumClientCommand respawnCommand;
    /**
     * Keyed by the integer codes that sendGameStateChange and setGameMode receive; filled from the
     * static field a of the nested type.
     */
    private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateByCode;
    private final Containers<?> anvilType;
    /**
     * Used together with goalSelectorField in disableSitGoal: the selector is read off the mob
     * first, then this field reads the goal set inside it.
     */
    private final Field goalSetField;
    private final DataWatcherObject<Byte> sharedFlagsWatcher;
    private final Field goalSelectorField;
    /**
     * Invoked in isEntityInRange with the long key packed from a chunk coordinate pair.
     */
    private final Method getChunkHolderMethod;
    private final Method getServerPropertyMethod;
    /**
     * Gives sendGameModeInfo the private entries list of a player-info packet.
     */
    private final Field playerListEntriesField;
    /**
     * Overwritten on each anvil container in openAnvilGui.
     */
    private final Field anvilAccessField;
    /**
     * Invoked by getHurtSound with a damage source; getDeathSoundMethod below takes no argument.
     */
    private final Method getHurtSoundMethod;
    private final Method getDeathSoundMethod;

    /**
     * getField throws when the name is missing, and the closing loop rejects any handle left null,
     * so construction fails instead of producing an adapter with unusable handles.
     */
    public VersionNmsAdapter(int version) throws Exception {
        super(version);

        // Takes the first EnumClientCommand constant by position, so requestRespawn depends on
        // that enum's declaration order.
        this.respawnCommand = PacketPlayInClientCommand.EnumClientCommand.values()[0];
        this.gameStateByCode = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
        this.anvilType = getContainerTypeByKey("anvil");
        this.goalSetField = ReflectionUtil.getAccessibleField(PathfinderGoalSelector.class, "d");
        this.sharedFlagsWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bP", null);
        // Unlike the ReflectionUtil helpers, getField only finds public fields, inherited ones
        // included.
        this.goalSelectorField = EntityInsentient.class.getField("bQ");
        this.getChunkHolderMethod = ReflectionUtil.getAccessibleMethod(PlayerChunkMap.class, "b", long.class);
        this.getServerPropertyMethod = ReflectionUtil.getAccessibleMethod(PropertyManager.class, "a", String.class, String.class);
        this.playerListEntriesField = ReflectionUtil.getAccessibleField(PacketPlayOutPlayerInfo.class, "b");
        this.anvilAccessField = ReflectionUtil.getAccessibleField(ContainerAnvilAbstract.class, "q");
        this.getHurtSoundMethod = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "c", DamageSource.class);
        this.getDeathSoundMethod = ReflectionUtil.getAccessibleMethod(EntityLiving.class, "x_");

        // Scans the private instance fields declared on the runtime class; for a plain
        // VersionNmsAdapter these are exactly the twelve handles above.
        for (final Field field : getClass().getDeclaredFields()) {
            if (Modifier.isPrivate(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
                // The SecurityException names the field and its type, so the failing lookup can be
                // traced to one line of the constructor.
                if (field.get(this) == null)
                    throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
            }
        }
    }

    // only SET
    public void setEntityBooleanTag(final Entity entity, final String key, final boolean value){
        final net.minecraft.world.entity.Entity handle = ((CraftEntity) entity).getHandle();

        // The compound goes to d first and then, after the key is set, to g; the conditional
        // yields an int, so the value is stored as the number 1 or 0 rather than as a boolean.
        final NBTTagCompound nbt = new NBTTagCompound();
        handle.d(nbt);
        nbt.a(key, value ? 1 : 0);
        handle.g(nbt);
    }

    @Override
    public void requestRespawn(Player p){
        // Hands a PacketPlayInClientCommand built from the cached constant to the a method of the
        // player's own connection.
        getPlayerConnection(((CraftPlayer) p).getHandle())
                .a(new PacketPlayInClientCommand(this.respawnCommand));
    }

    @Override
    public void moveMobTo(Entity ent, Location loc){
        // The entity must be an EntityInsentient and D() must return a Navigation; the Navigation
        // cast runs before the null check, so it applies to both branches.
        final EntityInsentient handle = (EntityInsentient) ((CraftEntity) ent).getHandle();
        final Navigation naviga = (Navigation) handle.D();

        // A null location calls n on the navigation; otherwise the target coordinates and 1.0 are
        // passed to a.
        if(loc == null)
            naviga.n();
        else
            handle.D().a(loc.getX(), loc.getY(), loc.getZ(), 1.0);
    }

    @Override
    public void sendWorldTimePacket(Player p, long ticks){
        // Carries the player's own getPlayerTime value alongside the requested ticks and false;
        // only this one player receives it.
        PacketPlayOutUpdateTime pack = new PacketPlayOutUpdateTime(p.getPlayerTime(), ticks, false);

        getPlayerConnection(((CraftPlayer) p).getHandle()).a(pack);
    }

    @Override
    public void sendGameStateChange(Player p, int state, float value){
        // Codes missing from the map are dropped without a packet or any error.
        final PacketPlayOutGameStateChange.a gameStateType = this.gameStateByCode.get(state);

        if(gameStateType != null)
            getPlayerConnection(((CraftPlayer) p).getHandle()).a(new PacketPlayOutGameStateChange(gameStateType, value));
    }

    /**
     * Removal for the surrounding players runs before the empty check, so an empty team list still
     * clears the previous color tags; otherwise one packet is built and the same instance goes to
     * every receiver.
     */
    @Override
    public void sendNameTagTeamColor(Collection<Player> teamPlayers, Collection<Player> aroundPlayers, ChatColor chatColor){
        // remove the other team tags
        removeNameTagTeamColor(aroundPlayers, chatColor);

        if(teamPlayers.isEmpty())
            return;

        // A new Scoreboard instance is created just for this team; the team name comes from
        // NmsAdapter7.getTeamColorKey for the color.
        final ScoreboardTeam nmsTeam = new ScoreboardTeam(new Scoreboard(), NmsAdapter7.getTeamColorKey(chatColor));
        // The Bungee color is converted to the Bukkit one only to obtain its format character,
        // which EnumChatFormat.a receives.
        final EnumChatFormat format = EnumChatFormat.a(Helper.get().getBukkitChatColorFromBungee(chatColor).getChar());
        nmsTeam.a(format); // set color

        // register players into new team
        for(Player p: teamPlayers)
            nmsTeam.g().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(p)));

        // Built after all entries are in the team, with display names stripped of color codes
        // rather than account names.
        final PacketPlayOutScoreboardTeam pack = PacketPlayOutScoreboardTeam.a(nmsTeam, true);

        // send packet
        for(Player p: aroundPlayers)
            getPlayerConnection(((CraftPlayer) p).getHandle()).a(pack);
    }

    /**
     * Same flow as sendNameTagTeamColor, but the team key comes from NmsAdapter7.getPlayerKey and
     * the team is given EnumNameTagVisibility.b instead of a color.
     */
    @Override
    public void hideNameTags(Collection<Player> teamPlayers, Collection<Player> aroundPlayers){
        // remove the other team tags
        removeHiddenNameTags(aroundPlayers);

        // Old hidden tags are cleared before this check, as in the color variant.
        if(teamPlayers.isEmpty())
            return;

        final ScoreboardTeam nmsTeam = new ScoreboardTeam(new Scoreboard(), NmsAdapter7.getPlayerKey());
        nmsTeam.a(ScoreboardTeamBase.EnumNameTagVisibility.b); // hide name tags

        // register players into new team
        for(Player p: teamPlayers)
            nmsTeam.g().add(ChatColor.stripColor(Helper.get().getPlayerDisplayName(p)));

        final PacketPlayOutScoreboardTeam pack = PacketPlayOutScoreboardTeam.a(nmsTeam, true);

        // send packet
        for(Player p: aroundPlayers)
            getPlayerConnection(((CraftPlayer) p).getHandle()).a(pack);
    }

    /**
     * Builds the team packet by writing raw fields into a direct Netty buffer and handing the
     * serializer to the packet constructor; only the team name string and the mode byte are
     * written.
     */
    @Override
    public void sendTeamDisplayName(Collection<Player> players, String text){
        ByteBuf buf = Unpooled.directBuffer();

        try {
            final PacketDataSerializer serializer = new PacketDataSerializer(buf);

            serializer.a(text);
            serializer.writeByte(1); // packet mode 1: remove the team

            // The packet is created from the buffer that is released only after the send loop, so
            // the bytes are still present while it is built and sent.
            final PacketPlayOutScoreboardTeam pack = new PacketPlayOutScoreboardTeam(serializer);

            for(Player p: players)
                getPlayerConnection(((CraftPlayer) p).getHandle()).a(pack);
        } finally {
            // Runs after every send, and also when a send throws, so the direct buffer's reference
            // count is always dropped.
            buf.release();
        }
    }

    @Override
    public void setGameMode(Player p, int gm){
        // Uses state code 3 with the mode as the float value, e.g. gm 2 sends 2.0f; if code 3 is
        // absent from the map nothing is sent.
        sendGameStateChange(p, 3, gm);
    }

    @Override
    public void sendGameModeInfo(Player checkP, List<Player> to, int gm){
        final EntityPlayer handle = ((CraftPlayer) checkP).getHandle();
        // The packet is built for checkP with action b, then edited so receivers get gm instead of
        // the value it was created with; the player handle itself is not changed.
        final PacketPlayOutPlayerInfo pack = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.b, handle);

        // change gamemode in packet
        try {
            // For each entry the first declared field of type EnumGamemode is overwritten, and the
            // break stops after that one field.
            for(final Object entry: (List<?>) this.playerListEntriesField.get(pack)){
                for(final Field f: entry.getClass().getDeclaredFields()){
                    if(f.getType() == EnumGamemode.class){
                        f.setAccessible(true);
                        f.set(entry, EnumGamemode.a(gm));
                        break;
                    }
                }
            }
        } catch(Exception e){
            // A reflection failure is only printed; the packet is still sent with whatever entries
            // were already edited.
            e.printStackTrace();
        }

        // Send packet
        for(Player p: to)
            getPlayerConnection(((CraftPlayer) p).getHandle()).a(pack);
    }

    @Override
    @SuppressWarnings("deprecation")
    public Inventory openAnvilGui(final AnvilGUI gui, final Player p){
        final EntityPlayer handle = ((CraftPlayer) p).getHandle();
        // Cloned so the access object below keeps the position from the moment of opening even if
        // the player moves.
        final Location location = p.getLocation().clone();

        // The same counter value is used for the container and for the open-window packet.
        final int nextContainerId = handle.nextContainerCounter();

        // The anonymous subclass makes a(EntityHuman) always return true and b(EntityHuman) do
        // nothing, replacing the behavior of ContainerAnvil for these two methods.
        final ContainerAnvil container = new ContainerAnvil(nextContainerId, handle.fr()){

            public boolean a(EntityHuman entityhuman){
                return true;
            }

            public void b(EntityHuman entityhuman){
            }
        };

        try {
            // The access field is private in ContainerAnvilAbstract, so it is replaced
            // reflectively; the replacement's a returns an empty Optional for any callback, and
            // world and position come from the cloned location. If this fails the error is printed
            // and the container keeps its original access.
            this.anvilAccessField.set(container, new ContainerAccess(){

                public <T> Optional<T> a(BiFunction<World, BlockPosition, T> arg0){
                    return Optional.<T>empty();
                }

                public World getWorld(){
                    return ((CraftWorld) location.getWorld()).getHandle();
                }

                public BlockPosition getPosition(){
                    return new BlockPosition(location.getX(), location.getY(), location.getZ());
                }
            });
        } catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
            e.printStackTrace();
        }

        // The paper is placed through the Bukkit view of the same container, so slot 0 is filled
        // before the window packet is sent; its name is the GUI's default message.
        final Inventory bukkitInv = container.getBukkitView().getTopInventory();
        final ItemStack paper = new ItemStack(Material.PAPER);
        final ItemMeta meta = paper.getItemMeta();
        meta.setDisplayName(gui.getDefaultMessage());
        paper.setItemMeta(meta);

        bukkitInv.setItem(0, paper);

        CraftChatMessage.fromString("");
        // anvilType is the container type resolved from the registry key anvil in the constructor;
        // the title is the GUI title wrapped in a ChatMessage.
        final PacketPlayOutOpenWindow pack = new PacketPlayOutOpenWindow(nextContainerId, this.anvilType, new ChatMessage(gui.getTitle()));

        getPlayerConnection(handle).a(pack);

        // The container is stored in bV and passed to a only after the open-window packet has been
        // sent; the returned top inventory belongs to that same container.
        handle.bV = container;
        handle.a(container);

        return bukkitInv;
    }

    @Override
    public String getServerProperty(String propName){
        try {
            // The cached method gets the property name and a null second argument on the object
            // from a() of the dedicated server; any failure, including a server that is not a
            // DedicatedServer, prints the trace and yields null.
            return (String) this.getServerPropertyMethod.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), propName, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void teleportWithoutEvent(Entity ent, Location to){
        final WorldServer nmsTo = ((CraftWorld) to.getWorld()).getHandle();

        // For non-players a world change goes through teleportTo with a BlockPosition, so yaw and
        // pitch are not passed; within one world the exact coordinates and rotation go to a and
        // the yaw again to l.
        if(!(ent instanceof CraftPlayer)){
            final net.minecraft.world.entity.Entity handle = ((CraftEntity) ent).getHandle();

            // Non-player
            if(!to.getWorld().equals(ent.getWorld()))
                handle.teleportTo(nmsTo, new BlockPosition(to.getX(), to.getY(), to.getZ()));
            else {
                handle.a(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
                handle.l(to.getYaw());
            }
        } else {
            // Player
            final EntityPlayer handle = ((CraftPlayer) ent).getHandle();

            // Players in the same world move through their connection's teleport; a world change
            // respawns the handle into the target world through the server's player list with both
            // flags true.
            if(ent.getWorld().equals(to.getWorld()))
                getPlayerConnection(handle).teleport(to);
            else {
                // Change world
                final CraftServer server = ((CraftServer) Bukkit.getServer());

                server.getHandle().respawn(handle, nmsTo, true, to, true);
            }
        }
    }

    @Override
    public void sendPacket(Player p, Object packetObj){
        // packetObj must be a server Packet; any other object throws ClassCastException at this
        // cast.
        getPlayerConnection(((CraftPlayer) p).getHandle()).a((Packet<?>) packetObj);
    }

    @Override
    public void setSkullOwnerSkin(final Skull skull, final String url){
        // A URL the parser rejects (null) clears the skull's profile instead of failing; each call
        // creates a profile with a new random UUID and the name UNDEFINED, so two skulls with one
        // skin get different profile ids.
        final URL skinUrl = SkinData2.parseTextureUrl(url);

        if(skinUrl != null){
            final PlayerProfile profile = Bukkit.getServer().createPlayerProfile(UUID.randomUUID(), "UNDEFINED");
            profile.getTextures().setSkin(skinUrl);
            skull.setOwnerProfile(profile);
        } else
            skull.setOwnerProfile(null);
    }

    @Override
    public @Nullable String getSkullOwnerSkin(final Skull skull){
        final PlayerProfile profile = skull.getOwnerProfile();

        // Null when there is no profile or it has no skin; otherwise the skin URL is turned into a
        // string by SkinData2.encodeTextures.
        if(profile == null)
            return null;
        else if(profile.getTextures().getSkin() == null)
            return null;
        else
            return SkinData2.encodeTextures(profile.getTextures().getSkin());
    }

    @Override
    public void setSkullMetaSkin(final SkullMeta meta, final String url){
        // Same as the skull variant, except the profile is created with a random UUID and no name.
        final URL skinUrl = SkinData2.parseTextureUrl(url);

        if(skinUrl != null){
            final PlayerProfile profile = Bukkit.getServer().createPlayerProfile(UUID.randomUUID());
            profile.getTextures().setSkin(skinUrl);
            meta.setOwnerProfile(profile);
        } else
            meta.setOwnerProfile(null);
    }

    @Override
    public @Nullable String getSkullMetaSkin(final SkullMeta meta){
        final PlayerProfile profile = meta.getOwnerProfile();

        if(profile == null)
            return null;
        else if(profile.getTextures().getSkin() == null)
            return null;
        else
            return SkinData2.encodeTextures(profile.getTextures().getSkin());
    }

    @Override
    public CompoundNbtValue getEntityNbt(final Entity ent){
        // f receives a fresh compound and its result is converted; the cast holds because a
        // compound tag takes case 10 in toBedwarsTag.
        final NBTTagCompound nbt = ((CraftEntity) ent).getHandle().f(new NBTTagCompound());
        return (CompoundNbtValue) toBedwarsTag(nbt);
    }

    /**
     * Recursively converts a server tag into the plugin's NbtValue tree by switching on the id
     * from a(); ids 1 to 12 match the casts, from 1 byte to 12 long array. Any other id gives
     * null, and null children are skipped inside lists and compounds, so an unsupported child is
     * left out instead of failing the whole conversion.
     */
    private NbtValue<?> toBedwarsTag(NBTBase tag){
        switch(tag.a()){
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
            case 9: {
                final NBTTagList list = (NBTTagList) tag;
                // The plugin list is presized to the server list and keeps its order.
                final NbtList out = new NbtList(new ArrayList<>(list.size()));

                for(int i=0; i<list.size(); i++){
                    final NbtValue<?> value = toBedwarsTag(list.get(i));

                    if(value != null)
                        out.getValue().add(value);
                }

                return out;
            }
            case 10: {
                final NBTTagCompound compound = (NBTTagCompound) tag;
                // Each key becomes an EnchantTag in an ArrayDeque in the order d() yields the
                // keys; compound.e() only sets the deque's starting capacity.
                final CompoundNbtValue out = new CompoundNbtValue(new ArrayDeque<>(compound.e()));

                for(final String key: compound.d()){
                    final NbtValue<?> v = toBedwarsTag(compound.c(key));

                    if(v != null)
                        out.getValue().add(new EnchantTag(key, v));
                }

                return out;
            }
            case 11:
                return new IntArrayNbtValue(((NBTTagIntArray) tag).f());
            case 12:
                return new LongArrayNbtValue(((NBTTagLongArray) tag).f());
        }

        return null;
    }

    @Override
    public NBTBase fromBedwarsTag(NbtValue<?> tag){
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
                return NBTTagByte.a(((NbtBoolean) tag).getValue() ? (byte) 1 : 0);
            case COLLECTION: {
                final NBTTagList out = new NBTTagList();

                for(final NbtValue<?> value: ((NbtList) tag).getValue()){
                    final NBTBase v = fromBedwarsTag(value);

                    if(v != null)
                        out.add(v);
                }

                return out;
            }
            case COLLECTION_FLAGS: {
                final NBTTagCompound compound = new NBTTagCompound();

                for(final EnchantTag tag2: ((CompoundNbtValue) tag).getValue()){
                    final NBTBase v = fromBedwarsTag((NbtValue<?>) tag2.getValue());

                    if(v != null)
                        compound.a(tag2.getKey(), v);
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

    @Nullable
    @Override
    public CompoundNbtValue getBlockNbt(Location location){
        // Produces a compound with a type entry holding the block's registry key, an optional
        // hologram entry with the tile entity's data and an optional state entry mapping each
        // block-state property, named through f(), to its value text.
        final CompoundNbtValue out = new CompoundNbtValue();
        final net.minecraft.world.level.World handle = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        // type
        out.add(new EnchantTag("type", new StringNbtValue(getBlockKey(handle.a_(pos).b()).a())));

        // hologram
        final TileEntity tile = handle.c_(pos);

        if(tile != null){
            final NBTTagCompound nbt = tile.m();

            // The tile data is kept only when e() on it is at least 5; id, x, y and z are removed
            // so setBlockNbt can write the coordinates of whatever location it targets.
            if(nbt.e() >= 5){
                final CompoundNbtValue holocompound = (CompoundNbtValue) toBedwarsTag(nbt);
                holocompound.remove("id");
                holocompound.remove("x");
                holocompound.remove("y");
                holocompound.remove("z");
                out.getValue().add(new EnchantTag("hologram", holocompound));
            }
        }

        // state
        final CompoundNbtValue state = new CompoundNbtValue();

        for(final Map.Entry<IBlockState<?>, Comparable<?>> entry: handle.a_(pos).u().entrySet())
            state.add(new EnchantTag(entry.getKey().f(), new StringNbtValue(stateValueName(entry.getKey(), entry.getValue()))));

        // The state entry is added only when at least one property was found, so a block without
        // properties stores just its type and possibly its hologram.
        if(state.getValue().size() >= 1)
            out.add(new EnchantTag("state", state));

        return out.getValue().size() >= 1 ? out : null;
    }

    /**
     * Bridges the wildcard types of the state map to one typed IBlockState so its a method can
     * format the value; the unchecked cast relies on the value coming from the same state's own
     * entry.
     */
    private static <T extends Comparable<T>> String stateValueName(final IBlockState<T> state, final Comparable<?> comparable){
        return state.a((T) comparable);
    }

    @Override
    public void setBlockNbt(Location location, Object tag){
        final NBTTagCompound compound = (NBTTagCompound) tag;
        final NBTTagCompound holoCompound = (NBTTagCompound) compound.c("hologram"),
                stateCompound = (NBTTagCompound) compound.c("state");
        final NBTTagString typeStr = (NBTTagString) compound.c("type");
        final WorldServer worldServer = ((CraftWorld) location.getWorld()).getHandle();
        final BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        if(typeStr != null){
            // Starts from n() of the registered block and layers each usable state entry on top of
            // it.
            IBlockData block = getBlockByKey(typeStr.e_()).n();

            if(stateCompound != null){
                final BlockStateList<Block, IBlockData> blockStates = block.b().m();

                for(final String key: stateCompound.d()){
                    final NBTBase nbtValue = stateCompound.c(key);

                    // Only string tags (id 8) are used, matching how getBlockNbt stores state
                    // values; other tags, property names the block lacks and values that b cannot
                    // parse are skipped one by one without stopping the loop.
                    if(nbtValue.a() != 8)
                        continue;

                    final IBlockState<?> state = blockStates.a(key);

                    if(state == null)
                        continue;

                    final Optional<?> value = state.b(nbtValue.e_());

                    if(value.isPresent())
                        block = withStateValue(block, state, value.get());
                }
            }

            // The old state is read before the change; shifting x and z right by 4 gives chunk
            // coordinates, e.g. x 37 gives chunk 2 and x -1 gives chunk -1 because the shift
            // rounds down.
            final IBlockData oldBlock = worldServer.d(location.getBlockX() >> 4, location.getBlockZ() >> 4).a_(pos);

            // The second call, with old and new state and 3, runs only when the first call returns
            // true.
            if(worldServer.a(pos, block, 1042))
                worldServer.a(pos, oldBlock, block, 3);
        }

        // put new holo into tile entity
        if(holoCompound != null){
            final TileEntity tile = worldServer.c_(pos);

            if(tile != null){
                // These are the target location's coordinates, and they are written into the
                // caller's compound itself, so the passed tag is changed by this call.
                holoCompound.a("x", location.getBlockX());
                holoCompound.a("y", location.getBlockY());
                holoCompound.a("z", location.getBlockZ());

                tile.a(holoCompound);
            }
        }
    }

    /**
     * Same wildcard bridge as stateValueName, used for setting a value; both casts are unchecked
     * and rely on value having come from state's own b.
     */
    private static <T extends Comparable<T>, V extends T> IBlockData withStateValue(final IBlockData block, final Object state, final Object value){
        return block.a((IBlockState<T>) state, (T) value);
    }

    private static ChunkProviderServer getChunkProvider(final org.bukkit.World world){
        return getChunkProviderOf(((CraftWorld) world).getHandle());
    }

    /**
     * Both helpers reach the server chunk provider through k() on the world handle.
     */
    private static ChunkProviderServer getChunkProviderOf(final WorldServer world){
        return world.k();
    }

    @Override
    public Entity spawnEntity(final org.bukkit.World world, final EntityType entityType, Object nbtTag0){
        final NBTTagCompound nbtTag = (NBTTagCompound) nbtTag0;
        final WorldServer worldServer = ((CraftWorld) world).getHandle();
        // The entity type is found by the registry key from the Bukkit type's getName; the
        // compound is applied through g before e is called on the world.
        final net.minecraft.world.entity.Entity entity = getEntityTypeByKey(entityType.getName()).a((net.minecraft.world.level.World) worldServer);
        entity.g(nbtTag);
        worldServer.e(entity);
        return entity.getBukkitEntity();
    }

    @Override
    public void disableSitGoal(final Entity entity){
        // The entity must be an EntityTameableAnimal. Every sit goal in its goal set is replaced
        // by one whose a() returns false, and each replacement keeps the i() value of the wrapper
        // it replaces.
        final EntityTameableAnimal tameable = (EntityTameableAnimal) ((CraftEntity) entity).getHandle();

        // One shared instance backs every replacement wrapper created in the loop.
        final PathfinderGoalSit sitGoal = new PathfinderGoalSit(tameable){
            @Override
            public boolean a(){
                return false;
            }
        };

        try {
            final PathfinderGoalSelector goalSelector =  (PathfinderGoalSelector) this.goalSelectorField.get(tameable);
            final Set<PathfinderGoalWrapped> goals0 = (Set<PathfinderGoalWrapped>) this.goalSetField.get(goalSelector);
            final Iterator<PathfinderGoalWrapped> iter = goals0.iterator();

            // Replacements are collected and added only after the loop, because adding to the set
            // while its iterator is open would break iteration; removal goes through the iterator
            // for the same reason.
            final List<PathfinderGoalWrapped> newGoals = new ArrayList<>(2);

            // remove PathfinderGoalSit from the list and create a new PathfinderGoalWrapped out of it
            while(iter.hasNext()){
                final PathfinderGoalWrapped wrappedGoal = iter.next();

                if(wrappedGoal.k() instanceof PathfinderGoalSit){
                    iter.remove();
                    newGoals.add(new PathfinderGoalWrapped(wrappedGoal.i(), sitGoal));
                }
            }

            goals0.addAll(newGoals);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public SkinData2 getSkinData(final Player p){
        final GameProfile profile = ((CraftPlayer) p).getProfile();

        // Null when the profile has no properties or no textures entry; with several textures
        // values only the first in iteration order is used, and value and signature are stored as
        // bytes of their strings in the platform default charset.
        if(profile.getProperties().isEmpty())
            return null;

        final Collection<Property> propCol = profile.getProperties().get("textures");

        if(propCol.isEmpty())
            return null;

        final Property prop = propCol.iterator().next();

        return new SkinData2(
                prop.getValue().getBytes(),
                prop.getSignature().getBytes());
    }

    @Override
    public @Nullable List<Player> getTrackingPlayers(final org.bukkit.World world, final int chunkX, final int chunkZ){
        try {
            final ChunkProviderServer chunkProviderServer = getChunkProvider(world);
            final PlayerChunkMap cm = chunkProviderServer.a;
            final ArrayList<Player> out = new ArrayList<>();

            // Passes the chunk coordinate pair and false to the chunk map's a and collects the
            // Bukkit entity of each non-null result; any exception is printed and null is
            // returned, which callers must tell apart from an empty list.
            cm.a(new ChunkCoordIntPair(chunkX, chunkZ), false)
                    .forEach((entity) -> {
                        if(entity == null)
                            return;

                        out.add(entity.getBukkitEntity());
                    });

            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public CompoundNbtValue itemToNbt(final org.bukkit.inventory.ItemStack stack){
        final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
        final NBTTagCompound nbt = new NBTTagCompound();

        // Null only when asNMSCopy returns null; otherwise b writes the stack into a fresh
        // compound, which is then converted.
        return nmsStack != null ? (CompoundNbtValue) toBedwarsTag(nmsStack.b(nbt)) : null;
    }

    @Override
    public org.bukkit.inventory.ItemStack nbtToItemStack(final CompoundNbtValue nbt){
        // The plugin compound is converted back, cast and read by the server ItemStack's a; a root
        // without a mapping in fromBedwarsTag gives null here.
        return CraftItemStack.asBukkitCopy(
                net.minecraft.world.item.ItemStack.a((NBTTagCompound) fromBedwarsTag(nbt)));
    }

    @Override
    public CompoundNbtValue getPlayerAbilities(Player p){
        final EntityPlayer handle = ((CraftPlayer) p).getHandle();
        final NBTTagCompound nbt = new NBTTagCompound();
        handle.fs().a(nbt);
        // fs().a writes into a fresh compound and only its abilities child is returned, so the
        // result has the shape setPlayerAbilities expects.
        return ((CompoundNbtValue) toBedwarsTag(nbt)).get("abilities").cast(CompoundNbtValue.class);
    }

    @Override
    public void setPlayerAbilities(Player p, CompoundNbtValue compound){
        final EntityPlayer handle = ((CraftPlayer) p).getHandle();
        final NBTTagCompound nbt = new NBTTagCompound();
        // Wraps the compound under the same abilities key the getter reads from, so a value from
        // getPlayerAbilities can be passed back unchanged; w() runs after b.
        nbt.a("abilities", fromBedwarsTag(compound));
        handle.fs().b(nbt);
        handle.w();
    }

    @Override
    public String getPlayerName(final Player p){
        // Plain string text of b() on the player's ek().
        return ((CraftPlayer) p).getHandle().ek().b().getString();
    }

    @Override
    public void refreshChunks(final Player p){
        final WorldServer worldServer = ((CraftPlayer) p).getHandle().x();
        final EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();
        // The player's position is saved, shifted by 1000 on the first and third coordinate,
        // processed by the chunk map's a, restored and processed again. Example: a player at 10,
        // 64, 20 is set to 1010, 64, 1020 for the first pass and back to 10, 64, 20 for the
        // second; the middle coordinate never changes.
        final double dc1 = entityPlayer.dc();
        final double de1 = entityPlayer.de();
        final double di1 = entityPlayer.di();

        entityPlayer.o(dc1 + 1000, de1, di1 + 1000);
        getChunkProviderOf(worldServer).a.a(entityPlayer);

        entityPlayer.o(dc1, de1, di1);
        getChunkProviderOf(worldServer).a.a(entityPlayer);
    }

    @Override
    public Material materialFromLegacy(Material type, byte data){
        final CraftMagicNumbers s = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;

        // The modern type is turned into its legacy form, joined with the data byte and mapped
        // back through CraftMagicNumbers, so the same type can yield different results for
        // different data values.
        return s.fromLegacy(new MaterialData(s.toLegacy(type), data));
    }

    @Override
    public String getBlockDataString(final BlockData blockData){
        // String form of the registry key for the block behind the Bukkit block data.
        return getBlockKey(((CraftBlockData) blockData).getState().b()).toString();
    }

    @Override
    public void setAllSkinLayers(final Object e){
        ((EntityHuman) e).ai().b(this.sharedFlagsWatcher, (byte) 127);
    }

    @Override
    public Object[] createEquipmentPackets(final int entity, final Map<HologramEquipment.Slot, ItemStack> equipment){
        // Slots are resolved by enum constant name from getInternalIdV9, so a name missing from
        // EnumItemSlot throws IllegalArgumentException; all pairs go into a single packet,
        // returned as a one-element array.
        final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = new ArrayList<>(equipment.size());

        for(final Map.Entry<HologramEquipment.Slot, ItemStack> entry: equipment.entrySet())
            list.add(new com.mojang.datafixers.util.Pair<>(
                            EnumItemSlot.valueOf(entry.getKey().getInternalIdV9()),
                            CraftItemStack.asNMSCopy(entry.getValue())));

        return new Object[]{ new PacketPlayOutEntityEquipment(entity, list) };
    }

    @Override
    public void setItemMetaTag(final ItemMeta meta, final String key, final NbtValue<?> tag){
        // Writes into the meta's unhandled tag map under the key from getNbtKey, creating the
        // compound on first use, so every key set this way shares one compound; failures are
        // printed and the tag is not stored.
        try {
            ((NBTTagCompound) getItemMetaNbt(meta)
                    .computeIfAbsent(getNbtKey(), (_key) -> new NBTTagCompound()))
                    .a(key, fromBedwarsTag(tag));
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public NbtValue<?> getItemMetaTag(final ItemMeta meta, final String key){
        // Null when the plugin compound or the key is missing, or after printing any failure.
        try {
            final NBTTagCompound compound = (NBTTagCompound) getItemMetaNbt(meta).get(getNbtKey());

            if(compound == null)
                return null;

            final NBTBase nbt = compound.c(key);

            if(nbt == null)
                return null;

            return toBedwarsTag(nbt);
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    // UNSAFE / SHOULD BE USED WITH COMPLETE CAUTION
    private Map<String, NBTBase> getItemMetaNbt(final ItemMeta meta) throws Exception {
        // Field.get returns the map object itself, so any change made through it lands directly in
        // the meta.
        return (Map<String, NBTBase>) NmsReflection.unhandledTagsField.get(meta);
    }

    @Override
    public void entityAttack(final Entity ent1, final Entity ent2, final int damage){
        ((EntityLiving) ((CraftEntity) ent1).getHandle()).a(((CraftEntity) ent2).getHandle(), damage);
    }

    @Override
    public boolean isSectionEmpty(final org.bukkit.World world, final int chunkX, final int chunkZ, final int chunkY){
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        // chunkY is a section index; shifting left by 4 gives its lowest block y, e.g. section 3
        // becomes y 48 and section -4 becomes y -64, which goes through e on the world before b
        // picks the section. A missing section counts as empty.
        final ChunkSection section = nmsWorld.d(chunkX, chunkZ).b(nmsWorld.e(chunkY << 4));

        return section == null ? true : section.c();
    }

    @Override
    public NbtValue<?> parseNbtToTag(String str) {
        try {
            // A null parse result becomes an empty plugin compound; syntax errors are rethrown as
            // InvalidParameterException carrying the parser message.
            final NBTTagCompound nbt = MojangsonParser.a(str);
            return nbt != null ? toBedwarsTag(nbt) : new CompoundNbtValue();
        } catch(CommandSyntaxException e){
            // most likely invalid nbt format
            throw new InvalidParameterException(e.getMessage());
        }
    }

    @Override
    public org.bukkit.inventory.ItemStack setItemNbt(final org.bukkit.inventory.ItemStack item, final String nbt){
        try {
            final net.minecraft.world.item.ItemStack stack = CraftItemStack.asNMSCopy(item);
            // The parsed compound goes to a of t() when t() is non-null and to c otherwise; a null
            // parse returns the passed item unchanged, and a syntax error becomes
            // InvalidParameterException.
            final NBTTagCompound itemNbt = MojangsonParser.a(nbt);

            if(itemNbt == null)
                return item;

            if(stack.t() != null)
                stack.t().a(itemNbt);
            else
                stack.c(itemNbt);

            // The returned item mirrors the server stack edited above, not the item that was
            // passed in.
            return CraftItemStack.asCraftMirror(stack);
        } catch(CommandSyntaxException e){
            // most likely invalid nbt format
            throw new InvalidParameterException(e.getMessage());
        }
    }

    @Override
    public String getItemNbtString(final org.bukkit.inventory.ItemStack item){
        final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);

        // Null when there is no server stack or it has no tag from t().
        return nmsStack != null && nmsStack.t() != null ? nmsStack.t().toString() : null;
    }

    @Override
    public String nbtToString(final CompoundNbtValue nbt){
        final NBTBase nmsNbt = fromBedwarsTag(nbt);
        // Null when fromBedwarsTag has no mapping for the root type.
        return nmsNbt != null ? nmsNbt.toString() : null;
    }

    @Override
    public void setFireballVelocity(final Entity entity, final Vector vel, final double random){
        final EntityFireball fireball = (EntityFireball) ((CraftEntity) entity).getHandle();
        final double x0 = vel.getX() * 10.0D;
        final double y0 = vel.getY() * 10.0D;
        final double z0 = vel.getZ() * 10.0D;
        // Scaling by 10 cancels out in the division, so each component is the unit direction part
        // times random times 0.1. Example: vel 3, 0, 4 with random 1 gives x0 30, z0 40 and div
        // 50, so b 0.06, c 0 and d 0.08. A zero vector makes div 0 and every component NaN.
        final double div = Math.sqrt(x0 * x0 + y0 * y0 + z0 * z0);

        fireball.b = x0 / div * random * 0.1D;
        fireball.c = y0 / div * random * 0.1D;
        fireball.d = z0 / div * random * 0.1D;
    }

    @Override
    public void runServerCommand(final String cmd){
        // Hands the raw command line to the server's e; nothing is returned to the caller.
        MinecraftServer.getServer().e(cmd);
    }

    private static PlayerConnection getPlayerConnection(final EntityPlayer entityPlayer){
        // The connection is read straight from field b of the player.
        return entityPlayer.b;
    }

    @Nullable
    private static DamageSource getDamageSourceByName(final String name){
        try {
            for(final Field field: DamageSource.class.getFields()){
                if(!Modifier.isStatic(field.getModifiers()))
                    continue;

                final DamageSource value = (DamageSource) field.get(null);

                if(value.u().equals(name))
                    return value;
            }

            return null;
        } catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Registry helpers: each builds a MinecraftKey from the caller's string as given and looks it
     * up in U_2, W or ag; getBlockKey goes the other way, from block to key.
     */
    private static Block getBlockByKey(final String key){
        return IRegistry.U_2.a(new MinecraftKey(key));
    }

    private static MinecraftKey getBlockKey(final Block block){
        return IRegistry.U_2.b(block);
    }

    private static EntityTypes<?> getEntityTypeByKey(final String key){
        return IRegistry.W.a(new MinecraftKey(key));
    }

    @Nullable
    private static Containers<?> getContainerTypeByKey(final String key){
        return IRegistry.ag.a(new MinecraftKey(key));
    }

    @Override
    public float getAttackDamage(final Player p){
        final EntityPlayer e = ((CraftPlayer) p).getHandle();
        // f is v(0.5f), f2 the value of attribute f and f3 the enchantment bonus. f4 = f2 * (0.2 +
        // f*f*0.8): with f 1 and f2 7 it is 7, with f 0.5 it is 7 * 0.4 = 2.8; f5 = f3 * f scales
        // the enchantment part linearly.
        float f = e.v(0.5f);
        float f2 = (float) e.b(GenericAttributes.f);
        float f3 = EnchantmentManager.a(e.es(), EnumMonsterType.a);
        float f4 = f2 * (0.2f + f * f * 0.8f);
        float f5 = f3 * f;

        // The result is 0 only when both parts are zero or negative; if just one is positive the
        // two are still summed.
        if(f4 > 0F || f5 > 0F){
            boolean flag = f > 0.9F;

            // f4 grows by half only when f exceeds 0.9, K is positive and every listed check is
            // false, e.g. 7 becomes 10.5; the enchantment part f5 is never multiplied.
            if(flag && e.K > 0F && !e.aw() && !e.b_() && !e.aQ() && !e.a(MobEffects.o)
                    && !e.bF() && !e.bO())
                f4 *= 1.5F;

            return f4 + f5;
        } else
            return 0;
    }

    @Nullable
    @Override
    public Entity getEntityById(final org.bukkit.World world, final int id){
        // Null when the world has no entity with that id.
        final net.minecraft.world.entity.Entity entity = ((CraftWorld) world).getHandle().a(id);

        return entity != null ? entity.getBukkitEntity() : null;
    }

    @Override
    public boolean isEntityInRange(final Player p, final org.bukkit.World bukkitWorld, final org.bukkit.entity.EntityType entityType, final double ex, final double ey, final double ez){
        // True only when the position lies within the range checked below and the chunk holding it
        // has a holder whose d() is non-null; any exception is printed and gives false.
        try {
            // The double is truncated to int before the shift, e.g. ex 37.9 becomes 37 and then
            // chunk 2.
            final int eChunkX = (int) ex >> 4;
            final int eChunkZ = (int) ez >> 4;

            final WorldServer nmsWorld = ((CraftWorld) bukkitWorld).getHandle();
            final PlayerChunkMap cm = getChunkProviderOf(nmsWorld).a;

            final EntityPlayer nmsPlayer = ((CraftPlayer) p).getHandle();
            // Looked up by the Bukkit type name; get() throws NoSuchElementException for an
            // unknown name, which the catch turns into false.
            final EntityTypes<?> nmsEntityType =
                    EntityTypes.a(entityType.getName())
                    .get();

            // check if in correct view dist
            final Vec3D subVec = new Vec3D(
                    nmsPlayer.dc(),
                    nmsPlayer.de(),
                    nmsPlayer.di()
            ).d(new Vec3D(ex, ey, ez));
            // The smaller of n() chunks for the type and one less than the world's view distance,
            // both counted in blocks. Example: n() 10 and view distance 8 give min(160, 112) =
            // 112.
            final int maxDistance = Math.min(
                    nmsEntityType.n() * 16,
                    (nmsWorld.spigotConfig.viewDistance - 1)*16
                    );

            // Only the b and d parts of the difference are tested and the c part is not, so the
            // check is a square over two axes, not a sphere.
            if(subVec.b < -maxDistance || subVec.b > maxDistance
                    || subVec.d < -maxDistance || subVec.d > maxDistance)
                return false; // Not in correct view dist

            // Check if chunk was already sent to player
            final ChunkCoordIntPair pair = new ChunkCoordIntPair(eChunkX, eChunkZ);
            // a() of the pair gives the long key that the cached holder method takes.
            final long key = pair.a();
            final PlayerChunk holder = (PlayerChunk) this.getChunkHolderMethod.invoke(cm, key);

            return holder != null && holder.d() != null;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Modifiers are applied in three passes. First every Operation.a amount is added to a base of
     * 1. Then every Operation.b amount is added as base * amount. Then the sum is multiplied by (1
     * + amount) for each Operation.c. For example, +6 (a) and 0.5 (b) give base 7, sum 7 +
     * 3.5 = 10.5, which is then passed through GenericAttributes.f.a. With no modifiers the damage
     * stays 1, and the enchantment bonus is always added last.
     */
    @Override
    public double getItemDamage(final org.bukkit.inventory.ItemStack item){
        final net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
        // Only modifiers of GenericAttributes.f listed for slot EnumItemSlot.a are read; modifiers
        // for other slots do not count.
        final Collection<AttributeModifier> attrs = nmsStack.a(EnumItemSlot.a).get(GenericAttributes.f);
        double baseDmg = 1;

        if(!attrs.isEmpty()){
            double base = 1;

            for(final AttributeModifier m: attrs){
                if(m.c() == AttributeModifier.Operation.a)
                    base += m.d();
            }

            double sum = base;

            for(final AttributeModifier m: attrs){
                if(m.c() == AttributeModifier.Operation.b)
                    sum += base * m.d();
            }

            for(final AttributeModifier m: attrs){
                if(m.c() == AttributeModifier.Operation.c)
                    sum *= 1 + m.d();
            }

            baseDmg = GenericAttributes.f.a(sum);
        }

        return baseDmg + EnchantmentManager.a(nmsStack, EnumMonsterType.a);
    }

    @Override
    public void registerCommand(final String name, final Command command){
        // Puts the command straight into the private knownCommands map under name, replacing any
        // command already stored under that exact key.
        final SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
        ((Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", commandMap))
                .put(name, command);
    }

    @Override
    public void setEndCreditsShown(final Player p, final boolean shown){
        // State l with 1 or 0, sent through sendPacket.
        sendPacket(p, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, shown ? 1f : 0f));
    }

    @Override
    public HelpMap wrapHelpMap(final HelpMap map, final Runnable afterInit){
        // afterInit runs after each general-topics initialization of the returned map; its
        // exceptions are printed so that initialization still completes.
        final SimpleHelpMap original = (SimpleHelpMap) map;

        // Every call works on this new instance's own state.
        return new SimpleHelpMap((CraftServer) Bukkit.getServer()){

            @Override
            public synchronized void initializeGeneralTopics(){
                super.initializeGeneralTopics();

                try {
                    afterInit.run();
                } catch(Throwable e){
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void setHelpMap(final HelpMap map){
        try {
            // Writes the private helpMap field of the running CraftServer; on failure the error is
            // printed and the old map stays in place.
            ReflectionUtil.getAccessibleField(CraftServer.class, "helpMap")
                    .set(Bukkit.getServer(), map);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public String getHurtSound(final Entity ents0){
        // The cached method is called with DamageSource.n; the sound comes back as its key string
        // from registry R, or null when the entity has none or the call fails.
        final EntityLiving ent = (EntityLiving) ((CraftEntity) ents0).getHandle();

        try {
            final SoundEffect effect =
                    (SoundEffect) this.getHurtSoundMethod.invoke(ent, DamageSource.n);

            if(effect == null)
                return null;
            else
                return IRegistry.R.b(effect).toString();
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    @Override
    public String getDeathSound(final Entity ents0){
        // Same as getHurtSound, except the cached method takes no damage source.
        final EntityLiving ent = (EntityLiving) ((CraftEntity) ents0).getHandle();

        try {
            final SoundEffect effect =
                    (SoundEffect) this.getDeathSoundMethod.invoke(ent);

            if(effect == null)
                return null;
            else
                return IRegistry.R.b(effect).toString();
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object createEntity(final org.bukkit.entity.EntityType entityType, final org.bukkit.World world){
        // Unlike spawnEntity, no NBT is applied and e is not called on the world; the raw server
        // entity is returned as Object.
        return getEntityTypeByKey(entityType.getName()).a(((CraftWorld) world).getHandle());
    }
}
