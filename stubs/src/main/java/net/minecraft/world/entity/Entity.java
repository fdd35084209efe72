// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): an entity in a world (id, position, metadata).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.IRegistryCustom;
import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.World;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_21_R5.entity.EntityHandles;

public class Entity {

    /** The server's entity id counter (shared with the Bukkit side's entities where it has one). */
    private static final AtomicInteger ENTITY_COUNTER = sharedCounter();

    /** Metadata 0: the shared flags (on fire, crouching, sprinting, swimming, invisible, glowing, flying). */
    protected static final DataWatcherObject<Byte> am = new DataWatcherObject<>(0);
    /** Metadata 2: the custom name. */
    protected static final DataWatcherObject<Optional<Object>> ao = new DataWatcherObject<>(2);
    /** Metadata 3: whether the custom name is shown. */
    protected static final DataWatcherObject<Boolean> ap = new DataWatcherObject<>(3);
    /** Metadata 6: the pose. */
    protected static final DataWatcherObject<EntityPose> aq = new DataWatcherObject<>(6);

    private int id = ENTITY_COUNTER.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private final EntityTypes<?> type;
    private final DataWatcher dataWatcher = new DataWatcher();
    private final List<Entity> passengers = new ArrayList<>();
    protected World level;
    private double x, y, z;
    private float yaw, pitch, headYaw;
    private Vec3D movement = Vec3D.c;
    private boolean onGround;
    private Entity vehicle;
    private org.bukkit.entity.Entity bukkitEntity;
    /** The distance fallen since last on the ground. */
    public double al;

    public Entity(EntityTypes<?> type, World level) {
        this.type = type;
        this.level = level;
        dataWatcher.define(am, (byte) 0);
        dataWatcher.define(new DataWatcherObject<>(1), 300); // air supply
        dataWatcher.define(ao, Optional.empty());
        dataWatcher.define(ap, false);
        dataWatcher.define(new DataWatcherObject<>(4), false); // silent
        dataWatcher.define(new DataWatcherObject<>(5), false); // no gravity
        dataWatcher.define(aq, EntityPose.STANDING);
        dataWatcher.define(new DataWatcherObject<>(7), 0); // frozen ticks
    }

    public int getId() {
        return id;
    }

    /** Sets the id (to that of the Bukkit entity this one stands behind). */
    public void setId(int id) {
        this.id = id;
    }

    private static AtomicInteger sharedCounter() {
        try {
            final java.lang.reflect.Field field = Class.forName("standin.server.world.StandInEntity").getDeclaredField("NEXT_ID");

            field.setAccessible(true);
            return (AtomicInteger) field.get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return new AtomicInteger(1);
        }
    }

    public UUID getUUID() {
        return uuid;
    }

    protected void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityTypes<?> getType() {
        return type;
    }

    public World getLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getHeadYaw() {
        return headYaw;
    }

    public Vec3D getMovement() {
        return movement;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public List<Entity> getPassengers() {
        return passengers;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    /** The custom name (metadata 2), as the Bukkit side of this entity sets it. */
    public void setCustomName(String name) {
        dataWatcher.a(ao, Optional.ofNullable(name == null ? null : net.minecraft.network.chat.IChatBaseComponent.b(name)));
    }

    /** Whether the custom name is shown (metadata 3), as the Bukkit side of this entity sets it. */
    public void setCustomNameVisible(boolean visible) {
        dataWatcher.a(ap, visible);
    }

    // Accessors by the names the 1.21.5 packet code uses (ao id, cG uuid, dA/dC/dG position, dL yaw,
    // dN pitch, an type, dy/du movement, cA head yaw, dt position, aH on ground, ar metadata).

    public int ao() {
        return id;
    }

    public UUID cG() {
        return uuid;
    }

    public double dA() {
        return x;
    }

    public double dC() {
        return y;
    }

    /** The z position (typed by the caller: older versions used this name otherwise). */
    @SuppressWarnings("unchecked")
    public <T> T dG() {
        return (T) Double.valueOf(z);
    }

    public float dL() {
        return yaw;
    }

    public float dN() {
        return pitch;
    }

    /** The entity type (typed by the caller: older versions used this name otherwise). */
    @SuppressWarnings("unchecked")
    public <T> T an() {
        return (T) type;
    }

    public Vec3D dy() {
        return movement;
    }

    public Vec3D du() {
        return movement;
    }

    /** The position (typed by the caller: older versions used this name otherwise). */
    @SuppressWarnings("unchecked")
    public <T> T dt() {
        return (T) new Vec3D(x, y, z);
    }

    public double cA() {
        return headYaw;
    }

    public boolean aH() {
        return onGround;
    }

    /** The metadata (typed by the caller: older versions used this name otherwise). */
    @SuppressWarnings("unchecked")
    public <T> T ar() {
        return (T) dataWatcher;
    }

    /** The entity's metadata. */
    public DataWatcher au() {
        return dataWatcher;
    }

    /** Sets the position. */
    public void b(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Sets the position and rotation. */
    public void a(double x, double y, double z, float yaw, float pitch) {
        b(x, y, z);
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** Sets the head rotation. */
    public void r(float headYaw) {
        this.headYaw = headYaw;
    }

    /** Whether this entity rides another. */
    public boolean cc() {
        return vehicle != null;
    }

    /** Starts riding the vehicle. */
    public boolean startRiding(Entity vehicle) {
        // Always succeeds, even when an entity mounts itself; the game's startRiding can refuse
        // and return false.
        if (this.vehicle != null)
            this.vehicle.passengers.remove(this);

        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    /** The registries. */
    public IRegistryCustom eb() {
        return IRegistryCustom.b;
    }

    /** The damage sources of this entity's world. */
    public DamageSources ea() {
        // The one shared instance, whatever the world; the game gives each world its own.
        return DamageSources.INSTANCE;
    }

    /** Writes the entity's data. */
    public void d(TagValueOutput output) {
        final NBTTagCompound tag = output.b();
        final NBTTagList pos = new NBTTagList();
        final NBTTagList rotation = new NBTTagList();

        pos.add(NBTTagDouble.a(x));
        pos.add(NBTTagDouble.a(y));
        pos.add(NBTTagDouble.a(z));
        rotation.add(NBTTagFloat.a(yaw));
        rotation.add(NBTTagFloat.a(pitch));
        tag.a("Pos", pos);
        tag.a("Rotation", rotation);
        // The UUID is written as a string, whereas the game writes it as four ints.
        tag.a("UUID", uuid.toString());
        tag.a("OnGround", onGround);
        tag.a("fall_distance", al);
        saveData(tag);
    }

    /** Reads the entity's data. */
    public void e(TagValueInput input) {
        final NBTTagCompound tag = input.tag();

        if (tag.a("Pos") instanceof NBTTagList && ((NBTTagList) tag.a("Pos")).size() == 3) {
            final NBTTagList pos = (NBTTagList) tag.a("Pos");

            b(((NBTTagDouble) pos.c(0)).k(), ((NBTTagDouble) pos.c(1)).k(), ((NBTTagDouble) pos.c(2)).k());
        }

        if (tag.a("Rotation") instanceof NBTTagList && ((NBTTagList) tag.a("Rotation")).size() == 2) {
            final NBTTagList rotation = (NBTTagList) tag.a("Rotation");

            yaw = ((NBTTagFloat) rotation.c(0)).l();
            pitch = ((NBTTagFloat) rotation.c(1)).l();
        }

        // Only the string form is read, so a UUID stored as ints, as the game writes it, leaves
        // the random id in place.
        if (tag.a("UUID") instanceof NBTTagString) {
            try {
                uuid = UUID.fromString(((NBTTagString) tag.a("UUID")).k());
            } catch (IllegalArgumentException ignored) {
                // keeps its own id
            }
        }

        if (tag.a("OnGround") instanceof NBTTagByte)
            onGround = ((NBTTagByte) tag.a("OnGround")).j() != 0;

        loadData(tag);
    }

    protected void saveData(NBTTagCompound tag) {
    }

    protected void loadData(NBTTagCompound tag) {
    }

    /** The Bukkit side of this entity (made on first use). */
    public org.bukkit.entity.Entity getBukkitEntity() {
        return bukkitEntity != null ? bukkitEntity : EntityHandles.bukkitOf(this);
    }

    protected org.bukkit.entity.Entity rawBukkitEntity() {
        return bukkitEntity;
    }

    public void setBukkitEntity(org.bukkit.entity.Entity bukkitEntity) {
        this.bukkitEntity = bukkitEntity;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", type=" + type + ", at=" + x + "," + y + "," + z + "]";
    }

    /** Why an entity is removed from its world. */
    public enum RemovalReason {
        a, // killed
        b, // discarded
        c, // unloaded to chunk
        d, // unloaded with player
        e  // changed dimension
    }

    /**
     * These static members ignore their arguments and return null (or false); the game's
     * setLocation, save, load and teleportTo act on an entity.
     */
    public static <T> T setLocation(Object... args) {
        return null;
    }
    public static <T> T setHeadRotation(Object... args) {
        return null;
    }
    public static <T> T save(Object... args) {
        return null;
    }
    public static <T> T load(Object... args) {
        return null;
    }
    public static net.minecraft.network.syncher.DataWatcher getDataWatcher(Object... args) {
        return null;
    }
    public static <T> T l(Object... args) {
        return null;
    }
    public static net.minecraft.network.syncher.DataWatcher ai(Object... args) {
        return null;
    }
    public static <T> T c(Object... args) {
        return null;
    }
    public static <T> T o(Object... args) {
        return null;
    }
    public static <T> T f(Object... args) {
        return null;
    }
    public static <T> T h(Object... args) {
        return null;
    }
    public static <T> T i(Object... args) {
        return null;
    }
    public static <T> T g(Object... args) {
        return null;
    }
    public static <T> T q(Object... args) {
        return null;
    }
    public static <T> T ar(Object... args) {
        return null;
    }
    public static <T> T cG(Object... args) {
        return null;
    }
    public static <T> T dA(Object... args) {
        return null;
    }
    public static <T> T dC(Object... args) {
        return null;
    }
    public static <T> T dG(Object... args) {
        return null;
    }
    public static <T> T dN(Object... args) {
        return null;
    }
    public static <T> T dL(Object... args) {
        return null;
    }
    public static <T> T aq(Object... args) {
        return null;
    }
    public static <T> T dy(Object... args) {
        return null;
    }
    public static <T> T cA(Object... args) {
        return null;
    }
    public static <T> T dt(Object... args) {
        return null;
    }
    public static <T> T du(Object... args) {
        return null;
    }
    public static boolean aJ(Object... args) {
        return false;
    }
    public static <T> T dB(Object... args) {
        return null;
    }
    public static <T> T dD(Object... args) {
        return null;
    }
    public static <T> T dH(Object... args) {
        return null;
    }
    public static <T> T dO(Object... args) {
        return null;
    }
    public static <T> T dM(Object... args) {
        return null;
    }
    public static <T> T dz(Object... args) {
        return null;
    }
    public static <T> T dv(Object... args) {
        return null;
    }
    public static <T> T ao(Object... args) {
        return null;
    }
    public static <T> T an(Object... args) {
        return null;
    }
    public static boolean aH(Object... args) {
        return false;
    }
    public static net.minecraft.network.syncher.DataWatcher al(Object... args) {
        return null;
    }
    public static <T> T teleportTo(Object... args) {
        return null;
    }
    public static <T> T n(Object... args) {
        return null;
    }
    public static net.minecraft.network.syncher.DataWatcher aj(Object... args) {
        return null;
    }
    public static net.minecraft.network.syncher.DataWatcher ap(Object... args) {
        return null;
    }
    public static <T> T cz(Object... args) {
        return null;
    }
    public static <T> T dE(Object... args) {
        return null;
    }
    public static <T> T am(Object... args) {
        return null;
    }
    public static <T> T dr(Object... args) {
        return null;
    }
    public static <T> T ct(Object... args) {
        return null;
    }

    public static <T> T b(Object... args) {
        return null;
    }

    public static <T> T a(Object... args) {
        return null;
    }
}
