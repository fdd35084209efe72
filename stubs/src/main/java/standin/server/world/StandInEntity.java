// Stand-in server (no Minecraft server can be had here): an entity: its place, motion, passengers, name and flags.
package standin.server.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R5.entity.EntityHandles;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Pose;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

import standin.server.StandInWorld;

public class StandInEntity extends StandInMetadatable implements CraftEntity {

    /** The server's entity id counter: every entity, Bukkit side or Minecraft side, takes its id from it. */
    public static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int entityId = NEXT_ID.getAndIncrement();
    private final UUID uniqueId;
    private final EntityType type;
    protected Location location;
    private Vector velocity = new Vector();
    private boolean dead;
    private boolean spawned;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private int fireTicks;
    private float fallDistance;
    private EntityDamageEvent lastDamageCause;
    private int ticksLived = 1;
    private String customName;
    private boolean customNameVisible, glowing, invulnerable, silent, gravity = true;
    private final Set<String> tags = new LinkedHashSet<>();
    private final Map<String, Object> persistentData = new LinkedHashMap<>();
    protected final List<String> messages = new ArrayList<>();

    public StandInEntity(EntityType type, Location location) {
        this(type, location, UUID.randomUUID());
    }

    protected StandInEntity(EntityType type, Location location, UUID uniqueId) {
        this.type = type;
        this.location = location;
        this.uniqueId = uniqueId;
    }

    /** Calls the event through the server's plug-in manager (when there is a server). */
    protected static <T extends org.bukkit.event.Event> T callEvent(T event) {
        if (org.bukkit.Bukkit.getServer() != null && org.bukkit.Bukkit.getServer().getPluginManager() != null)
            org.bukkit.Bukkit.getServer().getPluginManager().callEvent(event);
        return event;
    }

    /** Puts the entity into the world (it is then valid). */
    public void spawn(StandInWorld world) {
        location.setWorld(world);
        world.addEntity(this);
        spawned = true;
        dead = false;
    }

    @Override
    protected String metadataKey() {
        return "entity:" + uniqueId;
    }

    @Override
    public String getName() {
        return customName != null ? customName : type.name().charAt(0) + type.name().substring(1).toLowerCase().replace('_', ' ');
    }

    /**
     * Messages are stored for getMessages; Bukkit's non-player entities drop them.
     */
    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    /** Entities other than players are never op. */
    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean value) {
        if (value)
            throw new UnsupportedOperationException("Cannot change op value for an entity");
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public Location getLocation(Location loc) {
        if (loc != null) {
            loc.setWorld(location.getWorld());
            loc.setX(location.getX());
            loc.setY(location.getY());
            loc.setZ(location.getZ());
            loc.setYaw(location.getYaw());
            loc.setPitch(location.getPitch());
        }
        return loc;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    /**
     * Every entity type gets the same 1.8 by 0.6 size, which getBoundingBox also uses; Bukkit
     * reports each entity's own dimensions.
     */
    @Override
    public double getHeight() {
        return 1.8;
    }

    @Override
    public double getWidth() {
        return 0.6;
    }

    @Override
    public BoundingBox getBoundingBox() {
        final double half = getWidth() / 2;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half, location.getX() + half,
                location.getY() + getHeight(), location.getZ() + half);
    }

    @Override
    public boolean isOnGround() {
        final World world = getWorld();
        return world != null && world.getBlockAt(location.getBlockX(), (int) Math.floor(location.getY() - 0.01), location.getBlockZ())
                .getType().isSolid();
    }

    /** Moves the entity (between worlds too), with its passengers. */
    @Override
    public boolean teleport(Location location) {
        return teleport(location, TeleportCause.PLUGIN);
    }

    /**
     * Passengers are carried along and a riding entity stays mounted, where Spigot returns false
     * for an entity that has passengers and dismounts a riding one before moving it.
     */
    @Override
    public boolean teleport(Location target, TeleportCause cause) {
        if (target == null || dead)
            return false;
        final World oldWorld = getWorld();
        final Location to = target.clone();
        if (to.getWorld() == null)
            to.setWorld(oldWorld);
        if (spawned && oldWorld != to.getWorld()) {
            if (oldWorld instanceof StandInWorld)
                ((StandInWorld) oldWorld).removeEntity(this);
            if (to.getWorld() instanceof StandInWorld)
                ((StandInWorld) to.getWorld()).addEntity(this);
        }
        this.location = to;
        for (Entity passenger : passengers)
            passenger.teleport(to);
        return true;
    }

    @Override
    public boolean teleport(Entity destination) {
        return teleport(destination.getLocation());
    }

    @Override
    public boolean teleport(Entity destination, TeleportCause cause) {
        return teleport(destination.getLocation(), cause);
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        final List<Entity> nearby = new ArrayList<>();
        final World world = getWorld();
        if (world == null)
            return nearby;
        for (Entity entity : world.getNearbyEntities(location, x, y, z))
            if (entity != this)
                nearby.add(entity);
        return nearby;
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public int getMaxFireTicks() {
        return 20;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    /** Takes the entity out of its world for good. */
    @Override
    public void remove() {
        dead = true;
        if (vehicle != null)
            vehicle.removePassenger(this);
        eject();
        if (getWorld() instanceof StandInWorld)
            ((StandInWorld) getWorld()).removeEntity(this);
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    protected void setDead(boolean dead) {
        this.dead = dead;
    }

    @Override
    public boolean isValid() {
        return spawned && !dead && getWorld() instanceof StandInWorld && ((StandInWorld) getWorld()).getEntities().contains(this);
    }

    @Override
    public boolean isEmpty() {
        return passengers.isEmpty();
    }

    @Override
    public Entity getPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    @Override
    public boolean setPassenger(Entity passenger) {
        eject();
        return passenger == null || addPassenger(passenger);
    }

    @Override
    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passengers.contains(passenger))
            return false;
        passenger.leaveVehicle();
        passengers.add(passenger);
        if (passenger instanceof StandInEntity)
            ((StandInEntity) passenger).vehicle = this;
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger))
            return false;
        if (passenger instanceof StandInEntity)
            ((StandInEntity) passenger).vehicle = null;
        return true;
    }

    @Override
    public boolean eject() {
        if (passengers.isEmpty())
            return false;
        for (Entity passenger : new ArrayList<>(passengers))
            removePassenger(passenger);
        return true;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    @Override
    public boolean leaveVehicle() {
        return vehicle != null && vehicle.removePassenger(this);
    }

    @Override
    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    @Override
    public void setLastDamageCause(EntityDamageEvent event) {
        lastDamageCause = event;
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    @Override
    public int getTicksLived() {
        return ticksLived;
    }

    @Override
    public void setTicksLived(int value) {
        ticksLived = value;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        customName = name;
        // the Minecraft entity behind this one (where there is one) carries it to the clients
        final net.minecraft.world.entity.Entity handle = EntityHandles.existingHandleOf(this);
        if (handle != null)
            handle.setCustomName(name);
    }

    @Override
    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        customNameVisible = flag;
        final net.minecraft.world.entity.Entity handle = EntityHandles.existingHandleOf(this);
        if (handle != null)
            handle.setCustomNameVisible(flag);
    }

    @Override
    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGlowing(boolean flag) {
        glowing = flag;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    @Override
    public void setSilent(boolean flag) {
        silent = flag;
    }

    @Override
    public boolean hasGravity() {
        return gravity;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        return tags.add(tag);
    }

    @Override
    public boolean removeScoreboardTag(String tag) {
        return tags.remove(tag);
    }

    @Override
    public BlockFace getFacing() {
        final float yaw = (location.getYaw() % 360 + 360) % 360;
        if (yaw >= 45 && yaw < 135)
            return BlockFace.WEST;
        if (yaw >= 135 && yaw < 225)
            return BlockFace.NORTH;
        if (yaw >= 225 && yaw < 315)
            return BlockFace.EAST;
        return BlockFace.SOUTH;
    }

    /**
     * Only DYING or STANDING are reported; Bukkit gives the entity's actual pose, such as
     * sneaking, swimming or sleeping.
     */
    @Override
    public Pose getPose() {
        return dead ? Pose.DYING : Pose.STANDING;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return new StandInPersistentDataContainer(persistentData);
    }

    /** The messages this entity received, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + entityId + ",type=" + type + ",location=" + location + "}";
    }
}
