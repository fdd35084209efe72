/*
 * Builds the same entities and packets entirely through reflection for server versions up to 16,
 * whose class names carry the CraftBukkit package suffix. initialize must run first: it stores the
 * version and resolves classes, two constructors, a field and two methods into static fields
 * shared by every instance, and it returns at once for versions above 16. The other methods look
 * up most constructors per call against those classes and pick signatures by the stored version.
 * Failures surface unchanged through rethrow, as a RuntimeException with a fixed message, or, for
 * metadata, as a printed trace and null.
 */
package de.ralvoria.bedwars;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class ReflectiveNmsPacketFactory extends NmsPacketFactory {
    /**
     * Major version set by initialize; it selects constructor signatures and the head rotation
     * path, and it stays 0 if initialize returned early or never ran.
     */
    private static int serverVersion;

    private static Class craftServerClass, craftWorldClass, craftPlayerClass;
    private static Class worldClass, minecraftServerClass, playerInteractManagerClass, entityClass, entityPlayerClass, entityHumanClass, entityLivingClass, dataWatcherClass;
    private static Class playerInfoActionClass, playerInfoPacketClass, namedEntitySpawnPacketClass, entityStatusPacketClass, teleportPacketClass,
            headRotationPacketClass;
    private static Class worldServerClass, relMoveLookPacketClass, destroyPacketClass;
    private static Class playerConnectionClass, networkManagerClass, metadataPacketClass;

    /**
     * Resolved once in initialize, while most other constructors are looked up again on every
     * call.
     */
    private static Constructor spawnLivingConstructor, animationConstructor;
    private static Field playerConnectionField;
    private static Method setLocationMethod, getDataWatcherMethod;

    /**
     * Enum constants obtained through valueOf; they remain null when neither loading branch in
     * initialize assigns them.
     */
    private static Object addPlayerAction, removePlayerAction;

    public static void initialize(int version, int patch, int revision) {
        try {
            // Above 16 nothing is loaded and the static fields stay null, so calls such as
            // createSpawnLivingPacket then fail on the null constructor.
            if (version > 16)
                return;

            serverVersion = version;

            final String rawPackageName = Bukkit.getServer().getClass().getPackage().getName();
            // Keeps the segment after the last dot of the server's package, e.g. a package named
            // a.b.vX gives vX, which is spliced into every class name below.
            final String packageName = rawPackageName.substring(rawPackageName.lastIndexOf(".") + 1);

            craftServerClass = Class.forName("org.bukkit.craftbukkit." + packageName + ".CraftServer");
            craftWorldClass = Class.forName("org.bukkit.craftbukkit." + packageName + ".CraftWorld");
            craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + packageName + ".entity.CraftPlayer");

            worldClass = Class.forName("net.minecraft.server." + packageName + ".World");
            minecraftServerClass = Class.forName("net.minecraft.server." + packageName + ".MinecraftServer");
            playerInteractManagerClass = Class.forName("net.minecraft.server." + packageName + ".PlayerInteractManager");
            entityClass = Class.forName("net.minecraft.server." + packageName + ".Entity");
            entityPlayerClass = Class.forName("net.minecraft.server." + packageName + ".EntityPlayer");
            entityHumanClass = Class.forName("net.minecraft.server." + packageName + ".EntityHuman");
            entityLivingClass = Class.forName("net.minecraft.server." + packageName + ".EntityLiving");
            playerInfoPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutPlayerInfo");
            namedEntitySpawnPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutNamedEntitySpawn");
            entityStatusPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutEntityStatus");
            // Cached constructor taking EntityLiving; an argument that is not an EntityLiving
            // makes newInstance throw IllegalArgumentException.
            spawnLivingConstructor = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutSpawnEntityLiving").getConstructor(entityLivingClass);
            headRotationPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutEntityHeadRotation");
            teleportPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutEntityTeleport");
            dataWatcherClass = Class.forName("net.minecraft.server." + packageName + ".DataWatcher");
            worldServerClass = Class.forName("net.minecraft.server." + packageName + ".WorldServer");
            // Cached constructor taking an Entity and a primitive int, matching
            // createAnimationPacket's arguments.
            animationConstructor = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutAnimation").getConstructor(entityClass, Integer.TYPE);
            destroyPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutEntityDestroy");
            networkManagerClass = Class.forName("net.minecraft.server." + packageName + ".NetworkManager");
            playerConnectionClass = Class.forName("net.minecraft.server." + packageName + ".PlayerConnection");
            metadataPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutEntityMetadata");
            // getField only finds public fields, so playerConnection has to be public on
            // EntityPlayer or one of its supertypes.
            playerConnectionField = entityPlayerClass.getField("playerConnection");

            // In this branch the player info action enum is a top-level class and is only loaded
            // for version 8; below that addPlayerAction and removePlayerAction stay null and
            // createPlayerInfoPackets cannot work.
            if((revision < 2 && version < 9)) {
                // This branch is reached only when revision is below 2 and version is below 9,
                // e.g. version 8 revision 1; version 8 revision 3, or any version from 9 on, uses
                // the nested classes in the else branch.
                relMoveLookPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutRelEntityMoveLook");
                if (version == 8) {
                    playerInfoActionClass = Class.forName("net.minecraft.server." + packageName + ".EnumPlayerInfoAction");
                    addPlayerAction = playerInfoActionClass.getMethod("valueOf", String.class).invoke(null, "ADD_PLAYER");
                    removePlayerAction = playerInfoActionClass.getMethod("valueOf", String.class).invoke(null, "REMOVE_PLAYER");
                }
            } else{
                // The $ binary name addresses the enum nested inside PacketPlayOutPlayerInfo.
                playerInfoActionClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutPlayerInfo$EnumPlayerInfoAction");

                addPlayerAction = playerInfoActionClass.getMethod("valueOf", String.class).invoke(null, "ADD_PLAYER");
                removePlayerAction = playerInfoActionClass.getMethod("valueOf", String.class).invoke(null, "REMOVE_PLAYER");
                relMoveLookPacketClass = Class.forName("net.minecraft.server." + packageName + ".PacketPlayOutEntity$PacketPlayOutRelEntityMoveLook");
            }

            getDataWatcherMethod = entityClass.getMethod("getDataWatcher");
            // From 15 on the setter is looked up as setPositionRotation and below that as
            // setLocation, both with three doubles and two floats.
            setLocationMethod = entityClass.getMethod(version >= 15 ? "setPositionRotation" : "setLocation", double.class, double.class, double.class, float.class, float.class);
        } catch (Throwable error){
            throw rethrow(error);
        }
    }

    @Override
    public Object createPlayerEntity(Object gameProfile, World world) {
        try{
            Object craftServer = craftServerClass.cast(Bukkit.getServer());
            // getServer and getHandle are looked up on the runtime class after Class.cast has
            // checked that the objects are CraftBukkit's implementations.
            Object minecraftServer = craftServer.getClass().getMethod("getServer").invoke(craftServer);
            Object craftWorld = craftWorldClass.cast(world);
            Object worldServer = craftWorld.getClass().getMethod("getHandle").invoke(craftWorld);
            Object playerInteractManager;

            // 14 and above look up the constructor taking WorldServer, and older versions the one
            // taking World, with the same handle passed to both.
            if(serverVersion >= 14)
                playerInteractManager = playerInteractManagerClass.getDeclaredConstructor(worldServerClass).newInstance(worldServer);
            else
                playerInteractManager = playerInteractManagerClass.getDeclaredConstructor(worldClass).newInstance(worldServer);

            // getDeclaredConstructor matches parameter types exactly, so the runtime classes of
            // gameProfile and of the new manager must be the declared parameter types.
            return entityPlayerClass.getDeclaredConstructor(minecraftServerClass, worldServerClass, gameProfile.getClass(), playerInteractManager.getClass())
                    .newInstance(minecraftServer, worldServer, gameProfile, playerInteractManager);
        } catch (Throwable error){
            throw rethrow(error);
        }
    }

    @Override
    public Entity toBukkitEntity(Object nmsEntity) {
        try{
            // getBukkitEntity is resolved on every call; a non-entity argument makes invoke throw,
            // and the error is rethrown unchanged.
            return (Entity) entityClass.getMethod("getBukkitEntity").invoke(nmsEntity);
        } catch (Throwable error){
            throw rethrow(error);
        }
    }

    @Override
    public Object getConnectionChannel(Player player) {
        try{
            Object craftPlayer = craftPlayerClass.cast(player);
            Object entityPlayer = craftPlayerClass.getMethod("getHandle").invoke(craftPlayer);
            Object playerConnection = playerConnectionField.get(entityPlayer);
            Object networkManager = null;

            try{
                // Tries the field by name first; only NoSuchFieldException triggers the scan,
                // while an access failure here goes straight to the outer catch.
                networkManager = playerConnectionClass.getDeclaredField("networkManager").get(playerConnection);
            } catch (NoSuchFieldException error){
                for(Field field:playerConnectionClass.getDeclaredFields()){
                    // Takes the first declared field whose type is exactly NetworkManager;
                    // subtypes and supertypes do not pass this comparison.
                    if(field.getType() == networkManagerClass){
                        field.setAccessible(true);

                        networkManager = field.get(playerConnection);
                        break;
                    }
                }
            }

            // Neither lookup produced a value, which also covers a field that exists but holds
            // null.
            if(networkManager == null)
                throw new NoSuchFieldException("Did a deep search, but couldn't find an instance of NetworkManager.");

            // The channel field is made accessible before it is read, unlike the networkManager
            // field read by name above.
            Field channelField = networkManagerClass.getDeclaredField("channel");
            channelField.setAccessible(true);

            return channelField.get(networkManager);
        } catch (Throwable error){
            throw rethrow(error);
        }
    }

    @Override
    public void moveEntity(Object entity, Location location) {
        try{
            // Arguments are boxed for invoke; the yaw is then applied to the head as well.
            setLocationMethod.invoke(entity, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());

            applyHeadRotation(entity, location.getYaw());
        } catch (Throwable error){
            throw rethrow(error);
        }
    }

    @Override
    public Object[] createPlayerInfoPackets(Object playerEntity, Object gameProfile) {
        try{
            // Array.newInstance gives a real EntityPlayer[], so array.getClass() names the exact
            // array type that the info packet constructor declares.
            final Object array = Array.newInstance(entityPlayerClass, 1);

            ((Object[]) array)[0] = playerEntity;

            return new Object[] {
                    playerInfoPacketClass.getDeclaredConstructor(playerInfoActionClass, array.getClass()).newInstance(addPlayerAction, ((Object[]) array)),
                    namedEntitySpawnPacketClass.getDeclaredConstructor(entityHumanClass).newInstance(playerEntity),
                    playerInfoPacketClass.getDeclaredConstructor(playerInfoActionClass, array.getClass()).newInstance(removePlayerAction, ((Object[]) array))
            };
        } catch (Throwable error){
            throw rethrow(error);
        }
    }

    @Override
    public Object createRelMoveLookPacket(int entityId, Location location) {
        try{
            // Delta types depend on the version: short from 14, long from 9 to 13, and byte below
            // 9; e.g. serverVersion 12 takes the long branch. All deltas are zero, and the angles
            // use the 256/360 scaling.
            if(serverVersion >= 14)
                return relMoveLookPacketClass.getDeclaredConstructor(int.class, short.class, short.class, short.class, byte.class, byte.class, boolean.class).newInstance(entityId, (short) 0, (short) 0, (short) 0, (byte) (int) (location.getYaw() * 256.0f / 360.0f), (byte) (int) (location.getPitch() * 256.0f / 360.0f), false);
            else if(serverVersion >= 9)
                return relMoveLookPacketClass.getDeclaredConstructor(int.class, long.class, long.class, long.class, byte.class, byte.class, boolean.class).newInstance(entityId, 0l, 0l, 0l, (byte) (int) (location.getYaw() * 256.0f / 360.0f), (byte) (int) (location.getPitch() * 256.0f / 360.0f), false);
            else
                return relMoveLookPacketClass.getDeclaredConstructor(int.class, byte.class, byte.class, byte.class, byte.class, byte.class, boolean.class).newInstance(entityId, (byte) 0, (byte) 0, (byte) 0, (byte) (int) (location.getYaw() * 256.0f / 360.0f), (byte) (int) (location.getPitch() * 256.0f / 360.0f), false);
        } catch (Exception error){
            throw new RuntimeException("Failed to build RelEntityMoveLook Packet!");
        }
    }

    @Override
    public Object createSpawnLivingPacket(Object nmsEntity) {
        try{
            // Uses the constructor cached by initialize; if that cache is null, the
            // NullPointerException is rethrown as is.
            return spawnLivingConstructor.newInstance(nmsEntity);
        } catch (Throwable error){
            throw rethrow(error);
        }
    }

    @Override
    public Object createHeadRotationPacket(Object nmsEntity, float rotation) {
        try{
            // Rotation 45 becomes 32 after scaling by 256/360 and the byte cast.
            return headRotationPacketClass.getDeclaredConstructor(entityClass, byte.class).newInstance(nmsEntity, (byte) (int) (rotation * 256.0f / 360.0f));
        } catch (Exception error){
            throw new RuntimeException("Failed to rotate an entities head!");
        }
    }

    @Override
    public Object createTeleportPacket(Object nmsEntity) {
        try{
            return teleportPacketClass.getDeclaredConstructor(entityClass).newInstance(nmsEntity);
        } catch (Exception error){
            throw new RuntimeException("Failed to rotate an entities head!");
        }
    }

    @Override
    public Object createAnimationPacket(Object nmsEntity, int animation) {
        try{
            // newInstance boxes and unboxes the int to fit the cached (Entity, int) constructor.
            return animationConstructor.newInstance(nmsEntity, animation);
        } catch (Exception error){
            throw new RuntimeException("Failed to build animation packet!");
        }
    }

    @Override
    public Object createStatusPacket(Object nmsEntity, byte status) {
        try{
            return entityStatusPacketClass.getDeclaredConstructor(entityClass, Byte.TYPE).newInstance(nmsEntity, (byte) 3);
        } catch(Exception error){
            throw new RuntimeException("Failed to build entity status packet!");
        }
    }

    @Override
    public Object createMetadataPacket(Object nmsEntity, int entityId) {
        try{
            // getDataWatcher is the public no-argument method cached in initialize.
            Object activeDataWatcher = getDataWatcherMethod.invoke(nmsEntity);

            return metadataPacketClass.getDeclaredConstructor(int.class, dataWatcherClass, boolean.class).newInstance(entityId, activeDataWatcher, true);
        } catch (Exception error){
            // Failures are printed, and the method falls through to return null.
            error.printStackTrace();
        }
        return null;
    }

    @Override
    public Object createDestroyPacket(int entityId) {
        try{
            // The int[] is wrapped in an Object[] so newInstance receives it as one argument
            // instead of spreading it into varargs.
            return destroyPacketClass.getDeclaredConstructor(int[].class).newInstance(new Object[] { new int[] { entityId } });
        } catch (Exception error){
            throw new RuntimeException("Failed to build EntityDestroyPacket");
        }
    }

    /**
     * Chooses a field or method name from serverVersion: 8 writes field aK, 9 to 11 call h, and 12
     * to 16 call setHeadRotation, e.g. serverVersion 10 invokes h(float). Any other value,
     * including 0, throws IllegalStateException before any reflection. Errors during the lookup or
     * the call itself are only printed, so moveEntity carries on.
     */
    private void applyHeadRotation(Object entity, float rotation){
        String methodName = null, fieldName = null;

        switch(serverVersion){
            case 8:{
                fieldName = "aK";
                break;
            }
            case 9:
            case 10:
            case 11: {
                methodName = "h";
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                methodName = "setHeadRotation";
                break;
            }
            default:{
                throw new IllegalStateException("Missing implementation");
            }
        }

        try{
            if(fieldName != null){
                // getField and getMethod see only public members of EntityLiving and its
                // supertypes; an entity that is not an EntityLiving makes set or invoke throw,
                // which the catch below prints.
                entityLivingClass.getField(fieldName).set(entity, rotation);
            } else{
                entityLivingClass.getMethod(methodName, float.class).invoke(entity, rotation);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // rethrows any throwable without having to declare checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and checks nothing, so the original throwable is thrown as is;
        // the RuntimeException return type only lets callers write throw rethrow(error), so the
        // compiler treats that path as ending.
        throw (T) thrown;
    }
}
