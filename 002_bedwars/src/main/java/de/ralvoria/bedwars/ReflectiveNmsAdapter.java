/*
 * Implements NmsPacketAdapter for servers up to API 16 by looking up CraftBukkit and versioned
 * net.minecraft.server classes through reflection and building packets from them. initReflection
 * fills the public static class, constructor, field, method and enum-constant fields that the
 * other methods read, so it must run first. Above API 16 it returns immediately and leaves them
 * all null. Individual methods branch on the server's minor version to pick constructor signatures
 * and head-rotation members. Build failures mostly become RuntimeException, while metadata and
 * head-yaw errors are printed and swallowed.
 */
package de.ralvoria.bedwars;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class ReflectiveNmsAdapter extends NmsPacketAdapter {

    // craftbukkit classes
    public static Class<?> craftServerClass;
    public static Class<?> craftWorldClass;
    public static Class<?> craftPlayerClass;

    // minecraftserver classes
    public static Class<?> nmsWorldClass;
    public static Class<?> minecraftServerClass;
    public static Class<?> playerInteractManagerClass;
    public static Class<?> nmsEntityClass;
    public static Class<?> entityPlayerClass;
    public static Class<?> entityHumanClass;
    public static Class<?> entityLivingClass;
    public static Class<?> dataWatcherClass;
    public static Class<?> enumPlayerInfoActionClass;
    public static Class<?> packetPlayerInfoClass;
    public static Class<?> namedEntitySpawnPacketClass;
    public static Class<?> entityStatusPacketClass;
    public static Class<?> entityTeleportPacketClass;
    public static Class<?> headRotationPacketClass;
    public static Class<?> worldServerClass;
    public static Class<?> relEntityMoveLookPacketClass;
    public static Class<?> entityDestroyPacketClass;
    public static Class<?> playerConnectionClass;
    public static Class<?> networkManagerClass;
    public static Class<?> entityMetadataPacketClass;

    // constructors
    public static Constructor<?> spawnLivingConstructor;
    public static Constructor<?> animationConstructor;

    public static Field playerConnectionField;

    public static Method setLocationMethod;
    public static Method getEntityMethod;
    public static Method getDataWatcherMethod;

    /**
     * Constants of PacketPlayOutPlayerInfo$EnumPlayerInfoAction obtained through valueOf; they are
     * assigned only on the newer branch of initReflection and otherwise stay null, as does
     * enumPlayerInfoActionClass.
     */
    public static Object addPlayerAction;
    public static Object removePlayerAction;

    public static void initReflection(final int apiVersion,
                                      final int releaseVersion,
                                      final int patchVersion) throws Exception {

        // only set this for versions <= 1.16
        if (apiVersion > 16)
            return;

        final String serverVersion = Bukkit.getServer().getClass().getPackage().getName();
        final String packageRef = serverVersion.substring(serverVersion.lastIndexOf(".") + 1);

        craftServerClass = Class.forName("org.bukkit.craftbukkit." + packageRef + ".CraftServer");
        craftWorldClass = Class.forName("org.bukkit.craftbukkit." + packageRef + ".CraftWorld");
        craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + packageRef + ".entity.CraftPlayer");

        getEntityMethod = ReflectionUtil.findMethodByParamCount(Class.forName("org.bukkit.craftbukkit." + packageRef + ".entity.CraftEntity"), "getEntity", 2);

        nmsWorldClass = Class.forName("net.minecraft.server." + packageRef + ".World");
        minecraftServerClass = Class.forName("net.minecraft.server." + packageRef + ".MinecraftServer");
        playerInteractManagerClass = Class.forName("net.minecraft.server." + packageRef + ".PlayerInteractManager");
        nmsEntityClass = Class.forName("net.minecraft.server." + packageRef + ".Entity");
        entityPlayerClass = Class.forName("net.minecraft.server." + packageRef + ".EntityPlayer");
        entityHumanClass = Class.forName("net.minecraft.server." + packageRef + ".EntityHuman");
        entityLivingClass = Class.forName("net.minecraft.server." + packageRef + ".EntityLiving");
        packetPlayerInfoClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutPlayerInfo");
        namedEntitySpawnPacketClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutNamedEntitySpawn");
        entityStatusPacketClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutEntityStatus");
        // getConstructor with exact parameter types finds only public constructors, and the cached
        // result spares each spawn or animation packet a new lookup.
        spawnLivingConstructor = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutSpawnEntityLiving").getConstructor(entityLivingClass);
        headRotationPacketClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutEntityHeadRotation");
        entityTeleportPacketClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutEntityTeleport");
        dataWatcherClass = Class.forName("net.minecraft.server." + packageRef + ".DataWatcher");
        worldServerClass = Class.forName("net.minecraft.server." + packageRef + ".WorldServer");
        animationConstructor = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutAnimation").getConstructor(nmsEntityClass, int.class);
        entityDestroyPacketClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutEntityDestroy");
        networkManagerClass = Class.forName("net.minecraft.server." + packageRef + ".NetworkManager");
        playerConnectionClass = Class.forName("net.minecraft.server." + packageRef + ".PlayerConnection");
        entityMetadataPacketClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutEntityMetadata");

        // getField only sees public fields, so playerConnection must be a public field of
        // EntityPlayer on every supported version.
        playerConnectionField = entityPlayerClass.getField("playerConnection");

        // The older layout is chosen only when the patch is below 2 and the API is below 9. For
        // example, API 8 patch 0 uses a top-level PacketPlayOutRelEntityMoveLook and no
        // player-info action enum. API 8 patch 3 uses the nested class named with $ plus the
        // ADD_PLAYER and REMOVE_PLAYER constants.
        if (patchVersion < 2 && apiVersion < 9) {
            relEntityMoveLookPacketClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutRelEntityMoveLook");
        } else {
            enumPlayerInfoActionClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutPlayerInfo$EnumPlayerInfoAction");
            addPlayerAction = enumPlayerInfoActionClass.getMethod("valueOf", String.class).invoke(null, "ADD_PLAYER");
            removePlayerAction = enumPlayerInfoActionClass.getMethod("valueOf", String.class).invoke(null, "REMOVE_PLAYER");
            relEntityMoveLookPacketClass = Class.forName("net.minecraft.server." + packageRef + ".PacketPlayOutEntity$PacketPlayOutRelEntityMoveLook");
        }

        getDataWatcherMethod = nmsEntityClass.getMethod("getDataWatcher");
        // From API 15 the position-and-rotation setter is called setPositionRotation, before that
        // setLocation; both take x, y, z, yaw and pitch in that order, which moveEntity follows.
        setLocationMethod = nmsEntityClass.getMethod((apiVersion >= 15 ? "setPositionRotation" : "setLocation"), double.class, double.class, double.class, float.class, float.class);
    }

    @Override
    public Object createFakePlayer(final Object gameProfile, final World world) throws Exception {
        // The minor version decides the PlayerInteractManager constructor: 14 and up takes a
        // WorldServer, older versions take the base World, and the same world handle is passed
        // either way.
        final int protocolVersion = ServerVersion.getCurrentHandler().getMinorVersion();
        final Object craftServer = craftServerClass.cast(Bukkit.getServer());
        final Object minecraftServer = craftServer.getClass().getMethod("getServer").invoke(craftServer);
        final Object craftWorld = craftWorldClass.cast(world);
        final Object minecraftWorld = craftWorld.getClass().getMethod("getHandle").invoke(craftWorld);
        final Object playerInteractManager;

        if (protocolVersion >= 14)
            playerInteractManager = playerInteractManagerClass.getDeclaredConstructor(worldServerClass).newInstance(minecraftWorld);
        else
            playerInteractManager = playerInteractManagerClass.getDeclaredConstructor(nmsWorldClass).newInstance(minecraftWorld);

        // The EntityPlayer constructor is matched on the runtime classes of the profile and
        // interact manager, so the given profile object must be exactly the class that constructor
        // declares.
        return entityPlayerClass.getDeclaredConstructor(minecraftServerClass, worldServerClass, gameProfile.getClass(), playerInteractManager.getClass()).newInstance(minecraftServer, minecraftWorld, gameProfile, playerInteractManager);
    }

    @Override
    public Entity getBukkitEntity2(final Object entity) throws Exception {
        return (Entity) nmsEntityClass.getMethod("getBukkitEntity").invoke(entity);
    }

    @Override
    public Object getNetworkChannel(final Player player) throws Exception {
        // Walks from the Bukkit player to its server-side handle, then to the player connection
        // and its network manager, and finally returns the value of that manager's channel field.
        final Object craftPlayer = craftPlayerClass.cast(player);
        final Object entityPlayer = craftPlayerClass.getMethod("getHandle").invoke(craftPlayer);
        final Object playerConnection = playerConnectionField.get(entityPlayer);

        Object networkManager = null;

        // The field is first looked up by the name networkManager. Only when that name does not
        // exist are the declared fields scanned for one whose type is exactly networkManagerClass,
        // taking the first.
        try {
            networkManager = playerConnectionClass.getDeclaredField("networkManager").get(playerConnection);
        } catch (final NoSuchFieldException ignored) {

            // fall back to searching the field by its type
            for (final Field field: playerConnectionClass.getDeclaredFields()) {
                if (field.getType() == networkManagerClass) {
                    field.setAccessible(true);
                    networkManager = field.get(playerConnection);

                    break;
                }
            }
        }

        // Reached with null when neither lookup found a field or the found field held null.
        if (networkManager == null)
            throw new NoSuchFieldException("Did a deep search, but couldn't find an instance of NetworkManager.");

        final Field channelField = networkManagerClass.getDeclaredField("channel");
        channelField.setAccessible(true);

        return channelField.get(networkManager);
    }

    @Override
    public void moveEntity(final Object entity, final Location loc) throws InvocationTargetException, IllegalAccessException {
        // Sets position and body rotation first, then setHeadYaw copies the yaw to the head; for a
        // minor version outside 8 to 16, that call throws IllegalStateException out of moveEntity.
        setLocationMethod.invoke(entity, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());

        // visually rotate entity
        setHeadYaw(entity, loc.getYaw());
    }

    @Override
    public Object[] buildPlayerInfoPackets(final Object citizensEntityPlayer, @SuppressWarnings("unused") final Object unused) throws Exception {
        // A one-element array typed as EntityPlayer[] is needed because the constructor lookup
        // below uses array.getClass(), which must equal the declared array parameter. Casting it
        // to Object[] to fill it works because Java arrays are covariant.
        final Object array = Array.newInstance(entityPlayerClass, 1);

        ((Object[]) array)[0] = citizensEntityPlayer;

        // Returns three packets in order: add the entity to the player list, spawn it as a named
        // entity, then remove it from the list again. The second argument is not read.
        return new Object[] {
                packetPlayerInfoClass.getDeclaredConstructor(enumPlayerInfoActionClass, array.getClass()).newInstance(addPlayerAction, array),
                namedEntitySpawnPacketClass.getDeclaredConstructor(entityHumanClass).newInstance(citizensEntityPlayer),
                packetPlayerInfoClass.getDeclaredConstructor(enumPlayerInfoActionClass, array.getClass()).newInstance(removePlayerAction, array)
        };
    }

    @Override
    public Object buildRelMoveLookPacket(final int entityId, final Location loc) {
        try {
            // Position deltas are zero, so only rotation changes. Angles are scaled from degrees
            // to 256 steps per turn and cut to a byte: yaw 90 gives 64, and yaw 270 gives 192,
            // which wraps to -64. The delta type follows the minor version: short from 14, long
            // for 9 to 13, byte before.
            if (ServerVersion.getCurrentHandler().getMinorVersion() >= 14)
                return relEntityMoveLookPacketClass.getDeclaredConstructor(int.class, short.class, short.class, short.class, byte.class, byte.class, boolean.class).newInstance(entityId, (short) 0, (short) 0, (short) 0, (byte) ((int) (loc.getYaw() * 256.0f / 360.0f)), (byte) ((int) (loc.getPitch() * 256.0f / 360.0f)), false);
            else if (ServerVersion.getCurrentHandler().getMinorVersion() >= 9)
                return relEntityMoveLookPacketClass.getDeclaredConstructor(int.class, long.class, long.class, long.class, byte.class, byte.class, boolean.class).newInstance(entityId, 0L, 0L, 0L, (byte) ((int) (loc.getYaw() * 256.0f / 360.0f)), (byte) ((int) (loc.getPitch() * 256.0f / 360.0f)), false);
            else
                return relEntityMoveLookPacketClass.getDeclaredConstructor(int.class, byte.class, byte.class, byte.class, byte.class, byte.class, boolean.class).newInstance(entityId, (byte) 0, (byte) 0, (byte) 0, (byte) ((int) (loc.getYaw() * 256.0f / 360.0f)), (byte) ((int) (loc.getPitch() * 256.0f / 360.0f)), false);
        } catch (final Exception e) {
            // The caught exception is not attached, so the underlying reflection error does not
            // appear in this RuntimeException.
            throw new RuntimeException("Failed to build RelEntityMoveLook Packet!");
        }
    }

    @Override
    public Object buildSpawnLivingPacket(final Object cEntityPlayer) throws Exception {
        return spawnLivingConstructor.newInstance(cEntityPlayer);
    }

    @Override
    public Object buildHeadRotationPacket(final Object cEntityPlayer, final float yaw) {
        try {
            // Uses the same degree-to-byte scaling as buildRelMoveLookPacket, e.g. yaw 180 gives
            // 128, stored as -128.
            return headRotationPacketClass.getDeclaredConstructor(nmsEntityClass, byte.class).newInstance(cEntityPlayer, (byte) ((int) (yaw * 256.0f / 360.0f)));
        } catch (final Exception e) {
            throw new RuntimeException("Failed to rotate an entities head!");
        }
    }

    @Override
    public Object buildTeleportPacket(final Object entity) {
        try {
            return entityTeleportPacketClass.getDeclaredConstructor(nmsEntityClass).newInstance(entity);
        } catch (final Exception e) {
            throw new RuntimeException("Failed to rotate an entities head!");
        }
    }

    @Override
    public Object buildAnimationPacket(final Object cEntityPlayer, final int id) {
        try {
            return animationConstructor.newInstance(cEntityPlayer, id);
        } catch (final Exception e) {
            throw new RuntimeException("Failed to build animation packet!");
        }
    }

    @Override
    public Object buildEntityStatusPacket(final Object cEntityPlayer, @SuppressWarnings("unused") final byte id) {
        try {
            // The id argument is not read; the status byte is always 3.
            return entityStatusPacketClass.getDeclaredConstructor(nmsEntityClass, byte.class).newInstance(cEntityPlayer, (byte) 3);
        } catch (final Exception e) {
            throw new RuntimeException("Failed to build entity status packet!");
        }
    }

    @Override
    public Object buildMetadataPacket(final Object cEntityPlayer, final int entityId) {
        try {
            final Object dataWatcher = getDataWatcherMethod.invoke(cEntityPlayer);

            // The packet is built for the given entityId rather than the id of cEntityPlayer, with
            // the entity's DataWatcher and the boolean argument set to true. Any failure prints
            // the stack trace and yields null instead of throwing.
            return entityMetadataPacketClass.getDeclaredConstructor(int.class, dataWatcherClass, boolean.class).newInstance(entityId, dataWatcher, true);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object buildDestroyPacket(final int entityId) {
        try {
            // The int[] is wrapped in an Object[] so that newInstance receives it as the single
            // constructor argument holding one entity id.
            return entityDestroyPacketClass.getDeclaredConstructor(int[].class).newInstance(new Object[] {new int[] {
                    entityId
            }});
        } catch (final Exception e) {
            throw new RuntimeException("Failed to build EntityDestroyPacket");
        }
    }

    private void setHeadYaw(final Object entity, final float yaw) {
        String method = null;
        String field = null;

        // Minor version 8 writes a field, while 9 to 11 and 12 to 16 call a one-float method under
        // different names. Any other version throws before the try below, so that exception
        // reaches the caller.
        switch (ServerVersion.getCurrentHandler().getMinorVersion()) {
            case 8:
                field = "aK";
                break;
            case 9:
            case 10:
            case 11:
                method = "h";
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                method = "setHeadRotation";
                break;
            default:
                throw new IllegalStateException("Missing implementation");
        }

        try {
            // getField and getMethod only find public members on entityLivingClass or its
            // supertypes; errors are printed and the yaw is left unset.
            if (field != null)
                entityLivingClass.getField(field).set(entity, yaw);
            else
                entityLivingClass.getMethod(method, float.class).invoke(entity, yaw);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
