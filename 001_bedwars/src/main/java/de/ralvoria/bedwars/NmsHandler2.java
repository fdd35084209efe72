/*
 * Bridges the plugin's own NBT tags, teams, GUIs, sounds and entity tweaks to the server internals
 * that sit behind the Bukkit objects it receives. Most methods cast a Bukkit object to its Craft
 * wrapper, take the internal handle, and either call it or send a packet through getConnection.
 * NBT passes both ways through the wrapNbt/unwrapNbt pair: the get methods wrap internal tags into
 * CompoundTag2 trees, and the set, create and SNBT methods unwrap them again. Private members
 * reached by reflection are resolved once, as instance fields, and the constructor refuses to
 * finish if any of them came back null.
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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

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
import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.sounds.SoundCategory;
import net.minecraft.sounds.SoundEffect;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTameableAnimal;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMonsterType;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSit;
import net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped;
import net.minecraft.world.entity.ai.navigation.NavigationAbstract;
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
import net.minecraft.world.scores.Scoreboard;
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
import org.bukkit.craftbukkit.v1_19_R2.CraftServer;
import org.bukkit.craftbukkit.v1_19_R2.CraftSound;
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R2.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_19_R2.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R2.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_19_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_19_R2.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.v1_19_R2.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_19_R2.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.util.Vector;

public class NmsHandler2 extends NmsHandler {
    /**
     * Reflective lookups made once per handler. A null receiver reads a static field.
     * gameStateEffects feeds sendGameStateChange, flagsWatcher feeds enableSkinLayers, and the
     * remaining fields serve getServerProperty, setGameModeForPlayers, openAnvilGui, the two
     * sound-name getters and getModifierTargets.
     */
    private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateEffects = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(PacketPlayOutGameStateChange.a.class, "a", null);
    /**
     * Static data-watcher key on EntityHuman. enableSkinLayers writes a byte into it.
     */
    private final DataWatcherObject<Byte> flagsWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bO", null);
    private final Method getPropertyMethod = ReflectionUtil.findDeclaredMethod(PropertyManager.class, "a", String.class, String.class);
    /**
     * Entry list inside a player-info packet. setGameModeForPlayers swaps it for rewritten copies.
     */
    private final Field playerInfoEntries = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "b");
    /**
     * Anvil menu field that openAnvilGui replaces with a position-only ContainerAccess.
     */
    private final Field anvilAccess = ReflectionUtil.findField(ContainerAnvilAbstract.class, "q");
    private final Method hurtSoundMethod = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "c", DamageSource.class);
    private final Method ambientSoundMethod = ReflectionUtil.findDeclaredMethod(EntityLiving.class, "c_");
    /**
     * Modifier set inside an internal attribute instance. getModifierTargets reads it.
     */
    private final Field modifiersField = ReflectionUtil.findField(AttributeModifiable.class, "d");

    /**
     * Field initializers run right after super(gameVersion) returns, so the check below already
     * sees every resolved value.
     */
    @SneakyThrows
    public NmsHandler2(int gameVersion) {
        super(gameVersion);

        // make sure every reflective lookup above succeeded
        for (Field field : getClass().getDeclaredFields()) {
            // Only private, non-static fields are checked, so the check covers the reflective
            // fields declared above. A null value names the field and its type in a
            // SecurityException and aborts construction.
            if (Modifier.isPrivate(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()) && field.get(this) == null)
                throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
        }
    }

    @Override
    public void navigateTo(Entity bukkitEntity, Location loc) {
		// The entity must be a mob handle (EntityInsentient), or the cast throws
		// ClassCastException.
		EntityInsentient entity = ((EntityInsentient) ((CraftEntity) bukkitEntity).getHandle());
		final NavigationAbstract navi = entity.E();

		// A null location calls n() on the navigation object instead of requesting a path.
		// Otherwise a path is requested to the exact coordinates with speed argument 1.0.
		if (loc == null)
			navi.n();
		else
			entity.E().a(loc.getX(), loc.getY(), loc.getZ(), 1.0D);
	}

    @Override
    public void sendWorldTimePacket(Player p, long time) {
        // The player's own time is kept as the first value and the requested time goes in as the
        // second, so only the second value changes what this player sees.
        final PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(p.getPlayerTime(), time, false);

        getConnection(((CraftPlayer) p).getHandle()).a(packet);
    }

    @Override
    public void sendGameStateChange(Player p, int type, float value) {
        // Unknown type ids find no entry in the reflected map, and the method then sends nothing
        // without error.
        final PacketPlayOutGameStateChange.a nmsType = gameStateEffects.get(type);

        if (nmsType == null)
            return;

        getConnection(((CraftPlayer) p).getHandle()).a(new PacketPlayOutGameStateChange(nmsType, value));
    }

    @Override
    public void sendTeam(Collection<Player> players, ScoreboardTeam2 teamData) {
        // Any previous team of that name is removed first, so the creation packet below never
        // meets a team with the same name that the client already has.
        sendTeamRemoval(players, teamData.getName());

        // The team lives on a throwaway Scoreboard. It exists only to build the packet, and the
        // server's real scoreboard is never touched.
        final ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), teamData.getName());

        // An empty prefix or suffix is skipped entirely rather than set to an empty component.
        if (!teamData.getPrefix().isEmpty())
            team.b(CraftChatMessage.fromStringOrNull(teamData.getPrefix()));

        if (!teamData.getSuffix().isEmpty())
            team.c(CraftChatMessage.fromStringOrNull(teamData.getSuffix()));

        if (teamData.getColor() != null)
            team.a(EnumChatFormat.a(teamData.getColor().getChar()));

        // Mapping by ordinal requires the plugin's visibility and collision enums to declare their
        // constants in the same order as the internal ones. An extra trailing constant would throw
        // ArrayIndexOutOfBoundsException.
        team.a(ScoreboardTeamBase.EnumNameTagVisibility.values()[teamData.getNameTagVisibility().ordinal()]);
        team.a(ScoreboardTeamBase.EnumTeamPush.values()[teamData.getCollisionRule().ordinal()]);

        team.g().addAll(teamData.getEntries());

        // One packet object is built and shared by every receiver.
        final PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

        for (Player p : players)
            getConnection(((CraftPlayer) p).getHandle()).a(packet);
    }

    @Override
    public void sendTeamRemoval(Collection<Player> players, String teamname) {
        // The removal packet is decoded from hand-written bytes instead of built from a team
        // object. The direct buffer is released in finally, even when a send throws.
        final ByteBuf buf = Unpooled.directBuffer();

        try {
            final PacketDataSerializer serializer = new PacketDataSerializer(buf);

            // The name is written before the byte because the packet constructor reads them in
            // that order.
            serializer.a(teamname);
            serializer.writeByte(1);

            final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam(serializer);

            for (Player p : players)
                getConnection(((CraftPlayer) p).getHandle()).a(packet);

        } finally {
            buf.release();
        }
    }

    @Override
    public void setGameModeValue(Player p, int value) {
        // The value is passed on as the float argument of sendGameStateChange.
        sendGameStateChange(p, 3, value);
    }

    @Override
    public void setGameModeForPlayers(Player player, List<Player> players, int gamemode) {
        final EntityPlayer ep = ((CraftPlayer) player).getHandle();
        // Builds a player-info packet for the target player alone. Only the players in the list
        // receive it, so the target sees the change only if it is in that list.
        final ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.c, ep);

        try {
            // Each entry is immutable, so it is rebuilt field by field with only the gamemode
            // replaced by EnumGamemode.a(gamemode). An empty entry list leaves the packet as
            // built.
            final List<ClientboundPlayerInfoUpdatePacket.b> previousEntries = ((List<ClientboundPlayerInfoUpdatePacket.b>) playerInfoEntries.get(packet));
            if (!previousEntries.isEmpty()) {
                final List<ClientboundPlayerInfoUpdatePacket.b> newEntries = new ArrayList<>(previousEntries.size());

                for (ClientboundPlayerInfoUpdatePacket.b entry : previousEntries) {
                    newEntries.add(new ClientboundPlayerInfoUpdatePacket.b(entry.a(), entry.b(), entry.c(),
                            entry.d(), EnumGamemode.a(gamemode), entry.f(), entry.g()));
                    playerInfoEntries.set(packet, newEntries);
                }
            }

        } catch (Exception e) {
            // On a reflection failure the unchanged packet is still sent below.
            e.printStackTrace();
        }

        for (Player p : players)
            getConnection(((CraftPlayer) p).getHandle()).a(packet);
    }

    @Override
    public Inventory openAnvilGui(AnvilGUI gui, Player p) {
        final EntityPlayer ep = ((CraftPlayer) p).getHandle();
        // The location is cloned at open time. The access object below reports this fixed world
        // and position even after the player moves.
        final Location loc = p.getLocation().clone();

        // The window id comes from the player's container counter. The same id is used for the
        // open-window packet and the menu, and the client needs them to match.
        final int id = ep.nextContainerCounter();
        final PlayerInventory pinv = ep.fE();
        // a(EntityHuman) is overridden to return true for any human, and b(EntityHuman) is
        // overridden to do nothing.
        final ContainerAnvil a = new ContainerAnvil(id, pinv) {
            @Override
			public boolean a(EntityHuman entityhuman) {
				return true;
			}

            @Override
			public void b(EntityHuman entityhuman) {
			}
        };

        try {
            // Replaces the menu's access with one that has a world and position but runs no
            // callback. a(BiFunction) always yields an empty Optional. If the reflective set
            // fails, the trace is printed and the anvil keeps its original access.
            anvilAccess.set(a, new ContainerAccess() {
                @Override
                public <T> Optional<T> a(BiFunction<World, BlockPosition, T> biFunction) {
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
        } catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
            e.printStackTrace();
        }

        final Inventory inv = a.getBukkitView().getTopInventory();
        // Slot 0 is filled before the window packet is sent.
        inv.setItem(0, createAnvilInputItem(gui));

        final PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(id, Containers.h, CraftChatMessage.fromStringOrNull(gui.getTitle()));
        getConnection(ep).a(packet);

        // The window packet goes out first. The menu is then stored in bU and passed to a(a) on
        // the player handle.
        ep.bU = a;
        ep.a(a);

        return inv;
    }

    @Override
    public String getServerProperty(String key) {
        try {
            // Calls the reflected PropertyManager method with the key and a null second argument.
            // Any exception is printed and the method returns null.
            return (String) getPropertyMethod.invoke(((DedicatedServer) MinecraftServer.getServer()).a(), key, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void teleportWithoutEvent(Entity entity, Location loc) {
        final WorldServer worldServer = ((CraftWorld) loc.getWorld()).getHandle();

        // Players and other entities take separate paths because only players have a connection
        // that can receive a teleport.
        if (!(entity instanceof CraftPlayer)) {
            final net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();

            if (!loc.getWorld().equals(entity.getWorld())) {
                // A cross-world move of a non-player uses teleportTo and returns at once, so the
                // yaw and pitch of loc are not applied on that path.
                nmsEntity.teleportTo(worldServer, new Position(loc.getX(), loc.getY(), loc.getZ()));
                return;
            }

            nmsEntity.a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
            // Called with the yaw after the position and rotation are set.
            nmsEntity.l(loc.getYaw());
        } else {
            final EntityPlayer ep = ((CraftPlayer)entity).getHandle();

            // A same-world player move goes through the connection's teleport. A world change
            // respawns the player into the target world at loc through the server's player list.
            if (entity.getWorld().equals(loc.getWorld()))
                getConnection(ep).teleport(loc);
            else
                ((CraftServer) Bukkit.getServer()).getHandle().respawn(ep, worldServer, true, loc, true);
        }
    }

    @Override
    public void sendPacket(Player p, Object packet) {
        // packet must be an internal Packet, or the cast throws ClassCastException.
        getConnection(((CraftPlayer) p).getHandle()).a((Packet<?>) packet);
    }

    @Override
    public CompoundTag2 getEntityNbt(Entity entity) {
        // The entity's data is saved into a fresh compound and wrapped. The cast relies on case 10
        // of wrapNbt returning a CompoundTag2.
        return (CompoundTag2) wrapNbt(((CraftEntity) entity).getHandle().f(new NBTTagCompound()));
    }

    /**
     * Converts an internal tag by its numeric type id. Each id is handled by casting to the tag
     * class its case names. Any other id returns null, and the list and compound cases drop null
     * children, so unsupported members vanish silently.
     */
    private Tag<?> wrapNbt(NBTBase tag) {
        switch (tag.b()) {
            case 1:
                return new ByteTag2(((NBTTagByte) tag).i());
            case 2:
                return new NBTShortValue(((NBTTagShort) tag).h());
            case 3:
                return new IntTag2(((NBTTagInt) tag).g());
            case 4:
                return new LongTagValue(((NBTTagLong) tag).f());
            case 5:
                return new FloatTag2(((NBTTagFloat) tag).k());
            case 6:
                return new DoubleTag2(((NBTTagDouble) tag).j());
            case 7:
                return new ByteArrayTag2(((NBTTagByteArray) tag).e());
            case 8:
                // Strings (id 8) are wrapped as ItemIdTag holding f_(). unwrapNbt maps the STRING
                // type back through the same class.
                return new ItemIdTag(tag.f_());
	        case 9: {
		        final NBTTagList list = (NBTTagList) tag;
		        // The list is presized to the source size. Nested lists and compounds recurse, so
		        // the whole tree is converted depth-first.
		        final ListTag taglist = new ListTag(new ArrayList<>(list.size()));

		        for (int i = 0; i < list.size(); i++) {
			        final Tag val = wrapNbt(list.k(i));
			        if (val != null)
				        taglist.getValue().add(val);
		        }

		        return taglist;
	        }
	        case 10: {
		        final NBTTagCompound compound = (NBTTagCompound) tag;
		        // Keys keep the iteration order of e(), and each becomes one CompoundEntry. For
		        // example, a compound {a:1b, b:"x"} yields entries a→ByteTag2(1) and
		        // b→ItemIdTag("x").
		        final CompoundTag2 list = new CompoundTag2(new ArrayList<>(compound.f()));

		        for (String key : compound.e()) {
			        final Tag val = wrapNbt(compound.c(key));
			        if (val != null)
				        list.getValue().add(new CompoundEntry(key, val));
		        }

		        return list;
	        }
            case 11:
                return new IntArrayTag2(((NBTTagIntArray) tag).g());
            case 12:
                return new LongArrayTagValue(((NBTTagLongArray) tag).g());
        }

        return null;
    }

    /**
     * Inverse of wrapNbt, keyed on the plugin tag's getType(). A null tag throws
     * NullPointerException at the switch. Types with no case return null, and list and compound
     * members that return null are left out.
     */
    public NBTBase unwrapNbt(Tag<?> val) {
	    switch (val.getType()) {
		    case BYTE:
			    return NBTTagByte.a(((ByteTag2) val).getValue());
		    case BOOLEAN:
			    // Booleans are stored as byte 1 or 0, so a round trip through wrapNbt gives back a
			    // ByteTag2 and not a BooleanTag.
			    return NBTTagByte.a((byte) (((BooleanTag) val).getValue() ? 1 : 0));
		    case SHORT:
			    return NBTTagShort.a(((NBTShortValue) val).getValue());
		    case INTEGER:
			    return NBTTagInt.a(((IntTag2) val).getValue());
		    case LONG:
			    return NBTTagLong.a(((LongTagValue) val).getValue());
		    case FLOAT:
			    return NBTTagFloat.a(((FloatTag2) val).getValue());
		    case DOUBLE:
			    return NBTTagDouble.a(((DoubleTag2) val).getValue());
		    case STRING:
			    return NBTTagString.a(((ItemIdTag) val).getValue());
		    case ARRAY_BYTE:
			    return new NBTTagByteArray(((ByteArrayTag2) val).getValue());
		    case ARRAY_INTEGER:
			    return new NBTTagIntArray(((IntArrayTag2) val).getValue());
		    case ARRAY_LONG:
			    return new NBTTagLongArray(((LongArrayTagValue) val).getValue());
		    case COLLECTION: {
			    final ListTag listTag = (ListTag) val;
			    final NBTTagList list = new NBTTagList();

			    for (Tag v : listTag.getValue()) {
				    final NBTBase converted = unwrapNbt(v);
				    if (converted != null)
					    list.add(converted);
			    }

			    return list;
		    }
		    case COLLECTION_FLAGS: {
			    final CompoundTag2 compound = (CompoundTag2) val;
			    final NBTTagCompound newCompound = new NBTTagCompound();

			    for (CompoundEntry e : compound.getValue()) {
				    final NBTBase converted = unwrapNbt(e.getValue());
				    if (converted != null)
					    newCompound.a(e.getKey(), converted);
			    }

			    return newCompound;
		    }
	    }

	    return null;
    }

    @Nullable
    @Override
    public CompoundTag2 getBlockNbt(Location loc) {
        // Builds an entry "type" from the block's registry key, an optional "hologram" entry from
        // tile data, and an optional "state" entry from block properties. setBlockNbt reads these
        // same three keys.
        final CompoundTag2 compound = new CompoundTag2();
        final World world = ((CraftWorld) loc.getWorld()).getHandle();
        final BlockPosition blockPos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

        // type
        compound.addEntry(new CompoundEntry("type", new ItemIdTag(getBlockKey(world.a_(blockPos).b()).a())));

        // tile entity data (holograms)
        {
            final TileEntity tileEntity = world.c_(blockPos);

            if (tileEntity != null) {
                final NBTTagCompound tiledata = tileEntity.m();

                // Tile data is kept only when the saved compound has at least 5 entries. Smaller
                // compounds produce no "hologram" entry.
                if (tiledata.f() >= 5) {
                    final CompoundTag2 hologramTag = (CompoundTag2) wrapNbt(tiledata);

                    // The position keys are stripped so the stored data does not pin a location.
                    // setBlockNbt re-adds x, y and z from the target location before applying
                    // it.
                    hologramTag.removeEntry("id");
                    hologramTag.removeEntry("x");
                    hologramTag.removeEntry("y");
                    hologramTag.removeEntry("z");

                    compound.getValue().add(new CompoundEntry("hologram", hologramTag));
                }
            }
        }

        // block state
        {
            final CompoundTag2 blockStateTag = new CompoundTag2();

            // Each property is stored as name → value name. Both are plain strings, which
            // setBlockNbt parses back through the block's property list.
            for (Map.Entry<IBlockState<?>, Comparable<?>> entry : world.a_(blockPos).y().entrySet())
                blockStateTag.addEntry(new CompoundEntry(entry.getKey().f(), new ItemIdTag(getPropertyValueName(entry.getKey(), entry.getValue()))));

            if (blockStateTag.getValue().size() >= 1)
                compound.addEntry(new CompoundEntry("state", blockStateTag));
        }

        if (compound.getValue().size() >= 1)
            return compound;
        else
            return null;
    }

    /**
     * Generic helper that lets the unchecked cast bind T, so the wildcard property can name its
     * own value.
     */
    private static <T extends Comparable<T>> String getPropertyValueName(IBlockState<T> state, Comparable<?> value) {
        // noinspection unchecked
		return state.a((T) value);
    }

    @Override
    public boolean setBlockNbt(Location loc, Object tag, Function<String, Collection<String>> material2names) {
		final NBTTagCompound compound = (NBTTagCompound) tag;

        final NBTTagCompound hologram = (NBTTagCompound) compound.c("hologram");
        final NBTTagCompound state = (NBTTagCompound) compound.c("state");
        final NBTTagString type = (NBTTagString) compound.c("type");

		final World world = ((CraftWorld) loc.getWorld()).getHandle();
		final BlockPosition blockPos = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

		// type
		if (type == null)
			return false;

		Optional<Block> blockOptional;

        // find material
        { // plan A
			// Plan A looks up the stored key directly. Plan B tries each alternative name that
			// material2names returns for key.a(), in order, and keeps the first that resolves.
			final MinecraftKey key = new MinecraftKey(type.f_());

			if (!(blockOptional = BuiltInRegistries.f.b(key)).isPresent()) {
	            // plan B
	            for (String otherName : material2names.apply(key.a())) {
		            blockOptional = BuiltInRegistries.f.b(new MinecraftKey(otherName));

		            if (blockOptional.isPresent())
			            break;
	            }
            }
        }
		if (!blockOptional.isPresent())
			return false;

		// Starts from the block's n() data, so properties not stored, or stored in a bad form,
		// keep that data's values.
		IBlockData blockData = blockOptional.get().n();

		// block state
		if (state != null) {
            final BlockStateList<Block, IBlockData> blockStateList = blockOptional.get().k();

            mainLoop:
            for (String propertyName : state.e()) {
                final NBTBase nbtState = state.c(propertyName);

                // Only string tags (id 8) are taken as property values. Other tag types, unknown
                // property names and values the property cannot parse are each skipped without
                // failing the whole call.
                if (nbtState.b() != 8)
                    continue mainLoop;

	            final IBlockState property = blockStateList.a(propertyName);

                if (property == null)
                    continue mainLoop;

	            final Optional propertyValue = property.b(nbtState.f_());

                if (propertyValue.isPresent())
                    blockData = withBlockState(blockData, property, propertyValue.get());
            }
        }

        { // set the block, then send the change to the clients
			// The previous data is read from the chunk before the block is set, because after
			// a(...) the position would already return the new data. The second world.a call runs
			// only when the first returns true.
			final IBlockData prevData = world.d(loc.getBlockX() >> 4, loc.getBlockZ() >> 4).a_(blockPos);

	        if (world.a(blockPos, blockData, 2 | 16 | 1024))
		        world.a(blockPos, prevData, blockData, 3);
        }

		// tile entity data (holograms)
		if (hologram != null) {
			final TileEntity tileEntity = world.c_(blockPos);

			if (tileEntity != null) {
				// add the position to the tag (it is not stored inside there)
				hologram.a("x", loc.getBlockX());
				hologram.a("y", loc.getBlockY());
				hologram.a("z", loc.getBlockZ());

				tileEntity.a(hologram);
			}
		}

        // The result is true even when the hologram data was present but the position has no tile
        // entity to take it.
        return true;
    }

	/**
	 * Raw-typed bridge that lets property and value, parsed through wildcards, go into the generic
	 * a(property, value).
	 */
	private static <T extends Comparable<T>, V extends T> IBlockData withBlockState(IBlockData blockData, Object property, Object value) {
		return blockData.a((IBlockState<T>) property, (V) value);
    }

	/**
	 * Both overloads end in k() on the WorldServer. The Bukkit overload unwraps the world first.
	 */
	private static ChunkProviderServer getChunkProvider(org.bukkit.World world) {
		return getChunkProvider(((CraftWorld) world).getHandle());
	}

	private static ChunkProviderServer getChunkProvider(WorldServer worldServer) {
		return worldServer.k();
	}

    @Override
    public Entity spawnEntity(org.bukkit.World world, EntityType type, Object nbt) {
        final WorldServer worldServer = ((CraftWorld) world).getHandle();
        final EntityTypes<?> entityType = getEntityType(type.getName());
        final net.minecraft.world.entity.Entity entity = entityType.a(worldServer);

        entity.g((NBTTagCompound) nbt);
        worldServer.e(entity);

        return entity.getBukkitEntity();
    }

    @Override
    public void disableSitting(Entity e) {
        final EntityTameableAnimal entityTame = ((EntityTameableAnimal) ((CraftEntity) e).getHandle());
        final PathfinderGoalSit pathfinderSit = new PathfinderGoalSit(entityTame) {
            @Override
            public boolean a() {
                return false;
            }
        };

        // replace the sitting pathfinder with one that never starts
        try {
            final Set<PathfinderGoalWrapped> goals = entityTame.bS.b();
            final Iterator<PathfinderGoalWrapped> iterator = goals.iterator();
            final List<PathfinderGoalWrapped> toAdd = new ArrayList<>(2);

            while (iterator.hasNext()) {
                final PathfinderGoalWrapped goal = iterator.next();
                if (goal.k() instanceof PathfinderGoalSit) {
                    // Matches are removed through the iterator and re-added after the loop, so the
                    // goal set is never changed while it is iterated. Each new wrapper keeps the
                    // old wrapper's i() value.
                    iterator.remove();
                    toAdd.add(new PathfinderGoalWrapped(goal.i(), pathfinderSit));
                }
            }

            goals.addAll(toAdd);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public PlayerSkin getPlayerSkin(Player p) {
        final GameProfile profile = ((CraftPlayer) p).getProfile();

        // Returns null when the profile has no properties or no "textures" property. When there
        // are several, only the first one the iterator returns is used.
        if (profile.getProperties().isEmpty())
            return null;

        final Collection<Property> textures = profile.getProperties().get("textures");

        if (textures.isEmpty())
            return null;

        final Property property = textures.iterator().next();

        return new PlayerSkin(property.getValue(), property.getSignature());
    }

    @Nullable
    @Override
    public Collection<Player> getPlayersSeeingChunk(org.bukkit.World world, int chunkX, int chunkZ) {
        // Null is returned when the chunk map is missing and also when no player sees the chunk.
        // Callers must handle null rather than an empty collection.
        final PlayerChunkMap chunkMap = getChunkProvider(world).a;

        if (chunkMap == null)
            return null;

        final List<EntityPlayer> players = chunkMap.a(new ChunkCoordIntPair(chunkX, chunkZ), false);

        if (players.isEmpty())
            return null;

        return players.stream()
                .filter(Objects::nonNull)
                .map(entityPlayer -> entityPlayer.getBukkitEntity())
                .collect(Collectors.toCollection(() -> new ArrayList<>(players.size())));
    }

    @Override
    public CompoundTag2 getItemNbt(ItemStack item) {
        final net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

        //noinspection ConstantConditions
        return nmsItem != null ? (CompoundTag2) wrapNbt(nmsItem.b(new NBTTagCompound())) : null;
    }

    @Override
    public ItemStack createItemFromNbt(CompoundTag2 tag) {
        // The tag must unwrap to a compound, or the cast fails. The built internal stack is copied
        // into a new Bukkit item.
        return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a((NBTTagCompound) unwrapNbt(tag)));
    }

	@Override
	public CompoundTag2 getPlayerAbilities(Player player) {
		final EntityPlayer ep = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		// fF().a fills a fresh compound. The result is expected to hold an "abilities" entry,
		// since getEntry below assumes it.
		ep.fF().a(compound);

		// Only the abilities sub-tag is returned; setPlayerAbilities wraps the tag under the same key
		// before loading it.
		return (CompoundTag2) ((CompoundTag2) wrapNbt(compound))
				.getEntry("abilities")
				.getValue();
	}

	@Override
	public void setPlayerAbilities(Player player, CompoundTag2 tag) {
		final EntityPlayer ep = ((CraftPlayer) player).getHandle();
		final NBTTagCompound compound = new NBTTagCompound();

		// The incoming tag goes back under "abilities" because fF().b reads the wrapped form.
		// ep.x() is called after loading.
		compound.a("abilities", unwrapNbt(tag));
		ep.fF().b(compound);
		ep.x();
	}

	@Override
	public String getDeathMessage(Player player) {
		// Resolved on each call from the player handle's ex().b(), as a plain string.
		return ((CraftPlayer) player).getHandle().ex().b().getString();
	}

    @Override
    public Material getMaterialByData(Material mat, byte data) {
        // Converts to the legacy material, attaches the data byte, and converts back, so the
        // result depends on the legacy tables in CraftMagicNumbers.
        final CraftMagicNumbers magic = (CraftMagicNumbers) CraftMagicNumbers.INSTANCE;

        return magic.fromLegacy(new MaterialData(magic.toLegacy(mat), data));
    }

    @Override
    public String getBlockDataName(BlockData data) {
        // Returns the registry key of the block behind the data, as a string.
        return getBlockKey(((CraftBlockData) data).getState().b())
                .toString();
    }

    @Override
    public void enableSkinLayers(Object nmsEntity) {
        ((EntityHuman) nmsEntity).al()
                .b(flagsWatcher, (byte) 0x7F);
    }

    @Override
    public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> equipment) {
        // All slots go into one equipment packet, and the result is always an array of that single
        // packet. An empty map yields a packet with an empty list.
        final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> nmsEquipment = new ArrayList<>(equipment.size());

        // Slots are converted through each slot's getInternalIdV17(), and items are copied to
        // internal stacks.
        for (Map.Entry<HologramEquipment.Slot, ItemStack> entry : equipment.entrySet())
            nmsEquipment.add(new Pair<>(
                    EnumItemSlot.a(entry.getKey().getInternalIdV17()),
                    CraftItemStack.asNMSCopy(entry.getValue())
            ));

        return new Object[] {
                new PacketPlayOutEntityEquipment(entityId, nmsEquipment)
        };
    }

    @Override
    public void setMetaData(ItemMeta meta, String key, @Nullable Tag<?> value) {
        try {
            // Values live in one compound per plugin, keyed by getPluginName() in the raw
            // persistent data map. Changes write straight into that map.
            final Map<String, NBTBase> raw = ((CraftPersistentDataContainer) meta.getPersistentDataContainer())
                    .getRaw();

            // A null value removes the key. The plugin compound is dropped when its g() returns
            // true afterwards, and a missing compound makes this a no-op.
            if (value == null) {
                final NBTTagCompound compound = (NBTTagCompound) raw.get(getPluginName());

                if (compound == null)
                    return;

                compound.r(key);

                if (compound.g())
                    raw.remove(getPluginName());

                return;
            }

            ((NBTTagCompound) raw.computeIfAbsent(getPluginName(), (name) -> new NBTTagCompound()))
                    .a(key, unwrapNbt(value));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Tag<?> getMetaData(ItemMeta meta, String key) {
        try {
            // Returns null when the plugin compound or the key is absent, and also when any
            // exception was printed.
            final NBTTagCompound compound =
                    (NBTTagCompound)
                            ((CraftPersistentDataContainer) meta.getPersistentDataContainer())
                                    .getRaw()
                                    .get(getPluginName());

            if (compound == null)
                return null;

            final NBTBase val = compound.c(key);
            if (val == null)
                return null;

            return wrapNbt(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void playPickupAnimation(Entity collector, Entity item, int amount) {
        ((EntityLiving) ((CraftEntity) collector).getHandle())
                .a(((CraftEntity) item).getHandle(), amount);
    }

    @Override
    public boolean isSectionEmpty(org.bukkit.World world, int chunkX, int chunkZ, int sectionY) {
        final WorldServer worldServer = ((CraftWorld) world).getHandle();
        // sectionY << 4 turns a section index into a block Y. For example, section 3 gives 48,
        // which e() maps back to a section index. A null section counts as empty.
        final ChunkSection s = worldServer.d(chunkX, chunkZ)
                .b(worldServer.e(sectionY << 4));

        return s == null || s.c();
    }

    @Override
    public Tag<?> parseSnbt(String nbtString) {
	    try {
		    // A syntax error becomes an InvalidParameterException with the parser's message. A
		    // null parse result gives an empty CompoundTag2.
		    final NBTTagCompound compound = MojangsonParser.a(nbtString);

		    return compound != null ? wrapNbt(compound) : new CompoundTag2();
	    } catch (CommandSyntaxException e) {
		    throw new InvalidParameterException(e.getMessage());
	    }
    }

    @Override
    public ItemStack withItemData(ItemStack item, String nbtString) {
	    try {
		    // Works on a copy. The input item is returned unchanged when parsing yields null or
		    // the copy is null, and otherwise a mirror of the changed copy is returned.
		    final net.minecraft.world.item.ItemStack nmsCopy = CraftItemStack.asNMSCopy(item);
		    final NBTTagCompound compound = MojangsonParser.a(nbtString);

		    if (compound == null || nmsCopy == null)
			    return item;

		    // An existing tag from u() is merged with a(compound). Without one, c(compound) is
		    // used.
		    if (nmsCopy.u() != null)
			    nmsCopy.u().a(compound);
		    else
			    nmsCopy.c(compound);

		    return CraftItemStack.asCraftMirror(nmsCopy);
	    } catch (CommandSyntaxException e) {
		    throw new InvalidParameterException(e.getMessage());
	    }
    }

    @Override
    public String getItemData(ItemStack item) {
        // Null when the copy or its u() tag is null. Otherwise it is the tag's string form.
        final net.minecraft.world.item.ItemStack nmsCopy = CraftItemStack.asNMSCopy(item);

	    return nmsCopy != null && nmsCopy.u() != null ? nmsCopy.u().toString() : null;
    }

	@Override
	public String toSnbt(CompoundTag2 compound) {
		// Null when the root type has no mapping in unwrapNbt.
		final NBTBase tag = unwrapNbt(compound);

		return tag != null ? tag.toString() : null;
	}

	@Override
	public void setFireballDirection(Entity bukkitEntity, Vector dir, double speedForce) {
		final EntityFireball entity = (EntityFireball) ((CraftEntity) bukkitEntity).getHandle();

		// After the direction is set, its b, c and d components are scaled by speedForce and
		// passed to o(...). For example, speedForce 2 doubles each of them. D is then set to true.
		entity.setDirection(dir.getX(), dir.getY(), dir.getZ());
		entity.o(
				entity.b * speedForce,
				entity.c * speedForce,
				entity.d * speedForce);

		entity.D = true;
	}

	@Override
    public void setMotd(String motd) {
        // Passes motd to the server's d(...) unchanged.
        MinecraftServer.getServer().d(motd);
    }

    /**
     * Every packet send in this class goes through this field of the player handle.
     */
    private static PlayerConnection getConnection(EntityPlayer ep) {
        return ep.b;
    }

    @Nullable
    private static DamageSource getDamageSource(String id) {
        try {
            // Scans public static fields of DamageSource and returns the first whose v() equals
            // id, or null. A reflective or cast failure is rethrown unchecked.
            for (Field field : DamageSource.class.getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    final DamageSource source = (DamageSource) field.get(null);

                    if (source.v()
                            .equals(id))
                        return source;
                }
            }

            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static MinecraftKey getBlockKey(Block block) {
        return BuiltInRegistries.f.b(block);
    }

    private static EntityTypes<?> getEntityType(String typeName) {
        // The registry result is cast to EntityTypes. The key is built from the Bukkit type name.
        return (EntityTypes<?>) BuiltInRegistries.h.a(new MinecraftKey(typeName));
    }

    @Override
    public float getAttackDamage(Player p) {
        final EntityPlayer ep = ((CraftPlayer) p).getHandle();
        // damage = base × (0.2 + f²×0.8) and enchant bonus = enchant × f, where f comes from
        // w(0.5F). For example, with base 7 and f 1 the damage is 7, or 10.5 on a critical. With f
        // 0.5 it is 7 × 0.4 = 2.8.
        final float f = ep.w(0.5F);
        final float baseDamage = (float) ep.b(GenericAttributes.f);
        final float enchanceDamage = EnchantmentManager.a(ep.eF(), EnumMonsterType.a);
        // A critical requires f above 0.9, K above zero, and each of the listed checks on the
        // player to fail, and bU() must also be false.
        boolean criticalHit = f > 0.9F &&
                (ep.K > 0.0F && !ep.az() && !ep.y_() &&
                        !ep.aV() && !ep.a(MobEffects.o_2) &&
                        !ep.bL());
        criticalHit = criticalHit && !ep.bU();
        float damage = baseDamage * (0.2F + f * f * 0.8F);
        float enchantDamage = enchanceDamage * f;

        // Both parts at or below zero return exactly 0, skipping the critical multiplier.
        if (damage <= 0.0F && enchantDamage <= 0.0F)
            return 0.0F;

        if (criticalHit)
            damage *= 1.5F;

        return damage + enchantDamage;
    }

	@Override
	@Nullable
	public Entity getEntityById(org.bukkit.World world, int id) {
		final net.minecraft.world.entity.Entity nmsEntity = ((CraftWorld) world).getHandle().a(id);

		return nmsEntity != null ? nmsEntity.getBukkitEntity() : null;
	}

	@Override
	public double getItemDamage(ItemStack item) {
		// Combines the main-hand damage modifiers on top of a start value of 1. For example, a sum
		// of 6 from Operation.a gives 7. Operation.b 0.5 adds 7×0.5 to make 10.5. Operation.c 0.1
		// then gives 11.55 before GenericAttributes.f.a.
		final net.minecraft.world.item.ItemStack nms = CraftItemStack.asNMSCopy(item);
		final Collection<AttributeModifier> collection = nms.a(EnumItemSlot.a).get(GenericAttributes.f);
		double weaponSpeed = 1.0;

		// With no modifiers the value stays 1.0. The enchantment bonus is added in both cases.
		if (!collection.isEmpty()) {
			double first = 1.0D;

			for (AttributeModifier attributemodifier : collection) {
				if (attributemodifier.c() == AttributeModifier.Operation.a)
					first += attributemodifier.d();
			}

			double d2 = first;

			for (AttributeModifier attributemodifier1 : collection) {
				if (attributemodifier1.c() == AttributeModifier.Operation.b)
					d2 += first * attributemodifier1.d();
			}

			// Third, each value multiplies the running total by 1 + value.
			for (AttributeModifier attributemodifier2 : collection) {
				if (attributemodifier2.c() == AttributeModifier.Operation.c)
					d2 *= 1.0D + attributemodifier2.d();
			}

			weaponSpeed = GenericAttributes.f.a(d2);
		}

		return weaponSpeed + EnchantmentManager.a(nms, EnumMonsterType.a);
	}

	@Override
    public void registerCommand(String name, Command command) {
		@SuppressWarnings("deprecation")
		final SimpleCommandMap cmdMap = ((CraftServer) Bukkit.getServer()).getCommandMap();
        final Map<String, Command> knownMap;

        // Writes into the command map's knownCommands directly. An existing command under the same
        // name is replaced without any prefix or conflict handling.
        knownMap = (Map<String, Command>) ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", cmdMap);
        knownMap.put(name, command);
    }

	@Override
	public void setFlightAllowed(Player p, boolean allow) {
		// allow becomes 1 or 0 as the packet's float value.
		sendPacket(p, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, allow ? 1 : 0));
	}

	@Override
	public HelpMap wrapHelpMap(HelpMap helpmap, Runnable task) {
		final SimpleHelpMap oldMap = (SimpleHelpMap) helpmap;

		// The new map first runs the old map's general-topic setup and then the task. A task
		// failure is printed so help setup still completes.
		return new SimpleHelpMap((CraftServer) Bukkit.getServer()) {

			@Override
			public synchronized void initializeGeneralTopics() {
				oldMap.initializeGeneralTopics();

				try {
					task.run();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

		};
	}

	@Override
	public void setHelpMap(HelpMap helpmap) {
		try {
			// Swaps the server's private helpMap field. A failure is printed and the old map
			// stays.
			ReflectionUtil.findField(CraftServer.class, "helpMap")
					.set(Bukkit.getServer(), helpmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object createNmsEntity(EntityType type, org.bukkit.World w) {
		// Creates the entity handle without adding it to any world.
		return getEntityType(type.getName()).a(((CraftWorld) w).getHandle());
	}

	@Override
	@Nullable
	public String getHurtSoundName(Entity en) {
		final EntityLiving entityHandle = ((EntityLiving) ((CraftEntity) en).getHandle());

		try {
			// The hurt sound is queried with DamageSource.n. A null effect gives null, and
			// otherwise the result is the effect's registry key as a string.
			final SoundEffect effect =
					(SoundEffect) hurtSoundMethod.invoke(entityHandle, DamageSource.n);

			if (effect == null)
				return null;

			return BuiltInRegistries.c
					.b(effect)
					.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	@Nullable
	public String getDeathSoundName(Entity en) {
		final EntityLiving entityHandle = ((EntityLiving) ((CraftEntity) en).getHandle());

		try {
			// Invokes the reflected c_ method with no argument and returns the registry key string
			// of its effect, or null.
			final SoundEffect effect = (SoundEffect) ambientSoundMethod.invoke(entityHandle);

			if (effect == null)
				return null;

			return BuiltInRegistries.c
					.b(effect)
					.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void playCustomSound(Location loc, String name, float volume, float pitch, long seed) {
		final WorldServer worldServer = ((CraftWorld) loc.getWorld()).getHandle();
		final Packet<?> packet = createSoundPacket(loc, name, volume, pitch, seed);

		// Broadcasts around loc with a range of 16, or 16×volume when volume exceeds 1. For
		// example, volume 0.5 gives 16 and volume 3 gives 48. The first argument is null.
		worldServer.n()
				.ab()
				.a(
						null,
						loc.getX(), loc.getY(), loc.getZ(),
						volume > 1.0F ? 16.0F * volume : 16.0D,
						worldServer.ac(),
						packet);
	}

	@Override
	public void playCustomSound(Player p, Location loc, String name, float volume, float pitch, long seed) {
		// Sends only to p. The sound still plays at loc, not at the player's position.
		sendPacket(p, createSoundPacket(loc, name, volume, pitch, seed));
	}

	@Override
	public void playSound(Location loc, Sound sound, float volume, float pitch, long seed) {
		final WorldServer worldServer = ((CraftWorld) loc.getWorld()).getHandle();
		final Packet<?> packet = createSoundPacket(loc, sound, volume, pitch, seed);

		// Uses the same range rule as the named-sound overload: 16, or 16×volume above volume 1.
		worldServer.n()
				.ab()
				.a(
						null,
						loc.getX(), loc.getY(), loc.getZ(),
						volume > 1.0F ? 16.0F * volume : 16.0D,
						worldServer.ac(),
						packet);
	}

	@Override
	public void playSound(Player p, Location loc, Sound sound, float volume, float pitch, long seed) {
		sendPacket(p, createSoundPacket(loc, sound, volume, pitch, seed));
	}

	private Packet<?> createSoundPacket(Location loc, Sound sound, float volume, float pitch, long seed) {
		// The Bukkit sound goes through CraftSound to an internal effect and then to its registry
		// holder. The category is always SoundCategory.a.
		return new PacketPlayOutNamedSoundEffect(
				BuiltInRegistries.c.d(
						CraftSound.getSoundEffect(sound)),
				SoundCategory.a,
				loc.getX(), loc.getY(), loc.getZ(),
				volume, pitch, seed);
	}

	private Packet<?> createSoundPacket(Location loc, String name, float volume, float pitch, long seed) {
		// The effect is built from the key and wrapped in a holder without going through the
		// registry lookup.
		return new PacketPlayOutNamedSoundEffect(
				Holder.a(SoundEffect.a(new MinecraftKey(name))),
				SoundCategory.a,
				loc.getX(), loc.getY(), loc.getZ(),
				volume, pitch, seed);
	}

	@Override
	public Set<Object> getModifierTargets(AttributeInstance instance) {
		// Reads the private handle of the Craft attribute instance and then its modifier set.
		// Modifiers are mapped through a() into a set, so equal results collapse into one.
		final Object nmsInstance = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", instance);

		return ((Set<AttributeModifier>) ReflectionUtil.getField(modifiersField, nmsInstance))
				.stream()
				.map(modifier -> modifier.a())
				.collect(Collectors.toSet());
	}

	@Override
	public Object toNbtValue(Tag<?> val) {
		// Public alias of unwrapNbt, returning the internal tag as Object.
		return unwrapNbt(val);
	}
}
