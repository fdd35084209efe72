// Stand-in server (no Minecraft server can be had here): a living entity: health, potion effects, equipment, attributes.
package standin.server.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_21_R5.attribute.CraftAttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

import standin.server.StandInWorld;

public class StandInLivingEntity extends StandInEntity implements LivingEntity {

    private double health;
    private double maxHealth;
    private double absorption;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<Attribute, StandInAttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private EntityEquipment equipment;
    private int remainingAir = 300, maximumNoDamageTicks = 20, noDamageTicks;
    private double lastDamage;
    private Player killer;
    private boolean removeWhenFarAway = true, canPickupItems, ai = true, collidable = true, invisible;

    public StandInLivingEntity(EntityType type, Location location) {
        this(type, location, UUID.randomUUID());
    }

    protected StandInLivingEntity(EntityType type, Location location, UUID uniqueId) {
        super(type, location, uniqueId);
        this.maxHealth = 20;
        this.health = 20;
    }

    @Override
    public void damage(double amount) {
        damage(amount, null);
    }

    /** Damages the entity: EntityDamageEvent (by entity when there is a source); unless cancelled the health drops. */
    @Override
    public void damage(double amount, Entity source) {
        damage(source != null
                ? new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount)
                : new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount));
    }

    /** Deals the damage of the event (its cause and amount) unless a listener cancels it. */
    public void damage(EntityDamageEvent event) {
        // Only invulnerability and death stop the damage here; a server also honours the no-damage
        // ticks after a hit and lets armour and absorption reduce the amount, none of which this
        // stub applies.
        if (isDead() || isInvulnerable())
            return;
        final Entity source = event instanceof EntityDamageByEntityEvent ? ((EntityDamageByEntityEvent) event).getDamager() : null;
        callEvent(event);
        if (event.isCancelled())
            return;
        setLastDamageCause(event);
        lastDamage = event.getFinalDamage();
        if (source instanceof Player)
            killer = (Player) source;
        else if (source instanceof org.bukkit.entity.Projectile && ((org.bukkit.entity.Projectile) source).getShooter() instanceof Player)
            killer = (Player) ((org.bukkit.entity.Projectile) source).getShooter();
        setHealth(Math.max(0, health - lastDamage));
    }

    @Override
    public double getHealth() {
        return health;
    }

    /** Sets the health; at 0 the entity dies. */
    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth())
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + health + ")");
        this.health = health;
        if (health == 0)
            die();
    }

    /** What happens at zero health: EntityDeathEvent, its drops fall, the entity is removed. */
    protected void die() {
        final EntityDeathEvent event = callEvent(new EntityDeathEvent(this, deathDrops(), 0));
        if (getWorld() != null)
            for (org.bukkit.inventory.ItemStack drop : event.getDrops())
                if (drop != null && !drop.getType().isAir())
                    getWorld().dropItemNaturally(getLocation(), drop);
        remove();
    }

    /** What the entity drops when it dies (none unless its kind says). */
    protected List<org.bukkit.inventory.ItemStack> deathDrops() {
        return new ArrayList<>();
    }

    @Override
    public double getAbsorptionAmount() {
        return absorption;
    }

    @Override
    public void setAbsorptionAmount(double amount) {
        absorption = amount;
    }

    @Override
    public double getMaxHealth() {
        final AttributeInstance attribute = attributes.get(Attribute.GENERIC_MAX_HEALTH);
        return attribute != null ? attribute.getValue() : maxHealth;
    }

    @Override
    public void setMaxHealth(double health) {
        maxHealth = health;
        final AttributeInstance attribute = attributes.get(Attribute.GENERIC_MAX_HEALTH);
        if (attribute != null)
            attribute.setBaseValue(health);
        if (this.health > health)
            this.health = health;
    }

    @Override
    public void resetMaxHealth() {
        setMaxHealth(20);
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Any attribute is created on first request, seeded from defaultValue, whereas Bukkit
        // returns null for an attribute the entity type does not have.
        return attributes.computeIfAbsent(attribute, a -> new CraftAttributeInstance(a, defaultValue(a)));
    }

    protected double defaultValue(Attribute attribute) {
        // These defaults, a player's, serve every entity type; on a server each type has its own,
        // a zombie for one moving faster than 0.1.
        switch (attribute) {
        case GENERIC_MAX_HEALTH:
        case MAX_HEALTH:
            return maxHealth;
        case GENERIC_MOVEMENT_SPEED:
        case MOVEMENT_SPEED:
            return 0.1;
        case GENERIC_FOLLOW_RANGE:
        case FOLLOW_RANGE:
            return 32;
        case GENERIC_ATTACK_DAMAGE:
        case ATTACK_DAMAGE:
            return 1;
        case GENERIC_ATTACK_SPEED:
        case ATTACK_SPEED:
            return 4;
        case SCALE:
            return 1;
        default:
            return 0;
        }
    }

    @Override
    public double getEyeHeight() {
        // A fixed 0.85 of the height for every type; a standing player's eyes on a server are at
        // 1.62, not the 1.53 this gives for a height of 1.8.
        return getHeight() * 0.85;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    /** The first block along the line of sight that is not one of the transparent types. */
    @Override
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        final List<Block> line = getLineOfSight(transparent, maxDistance);
        return line.isEmpty() ? null : line.get(line.size() - 1);
    }

    @Override
    public List<Block> getLineOfSight(Set<Material> transparent, int maxDistance) {
        final List<Block> blocks = new ArrayList<>();
        final World world = getWorld();
        if (world == null)
            return blocks;
        final Location eye = getEyeLocation();
        final Vector step = eye.getDirection().multiply(0.25);
        final Location at = eye.clone();
        Block last = null;
        for (int i = 0; i <= Math.min(maxDistance, 120) * 4; i++) {
            final Block block = world.getBlockAt(at);
            if (!block.equals(last)) {
                blocks.add(block);
                last = block;
                final Material type = block.getType();
                if (transparent == null ? !type.isAir() : !transparent.contains(type))
                    break;
            }
            at.add(step);
        }
        return blocks;
    }

    @Override
    public int getRemainingAir() {
        return remainingAir;
    }

    @Override
    public void setRemainingAir(int ticks) {
        remainingAir = ticks;
    }

    @Override
    public int getMaximumAir() {
        // Fixed at 300 here, where Bukkit's value can be changed with setMaximumAir.
        return 300;
    }

    @Override
    public int getMaximumNoDamageTicks() {
        return maximumNoDamageTicks;
    }

    @Override
    public void setMaximumNoDamageTicks(int ticks) {
        maximumNoDamageTicks = ticks;
    }

    @Override
    public int getNoDamageTicks() {
        return noDamageTicks;
    }

    @Override
    public void setNoDamageTicks(int ticks) {
        noDamageTicks = ticks;
    }

    @Override
    public double getLastDamage() {
        return lastDamage;
    }

    @Override
    public void setLastDamage(double damage) {
        lastDamage = damage;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        return addPotionEffect(effect, false);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        final PotionEffect current = effects.get(effect.getType());
        if (current != null && !force && current.getAmplifier() > effect.getAmplifier())
            return false;
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public boolean addPotionEffects(Collection<PotionEffect> effects) {
        boolean all = true;
        for (PotionEffect effect : effects)
            all &= addPotionEffect(effect);
        return all;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    @Override
    public boolean getRemoveWhenFarAway() {
        return removeWhenFarAway;
    }

    @Override
    public void setRemoveWhenFarAway(boolean remove) {
        removeWhenFarAway = remove;
    }

    @Override
    public EntityEquipment getEquipment() {
        if (equipment == null)
            equipment = new StandInEntityEquipment(this);
        return equipment;
    }

    @Override
    public boolean getCanPickupItems() {
        return canPickupItems;
    }

    @Override
    public void setCanPickupItems(boolean pickup) {
        canPickupItems = pickup;
    }

    @Override
    public boolean isLeashed() {
        // Always false in this stub; a leashed entity on a server reports true.
        return false;
    }

    @Override
    public boolean hasAI() {
        return ai;
    }

    @Override
    public void setAI(boolean ai) {
        this.ai = ai;
    }

    @Override
    public boolean isCollidable() {
        return collidable;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    @Override
    public Sound getHurtSound() {
        // Only players, and villagers for death, have sounds here, every other type giving null,
        // whereas a server gives each type its own.
        return getType() == EntityType.PLAYER ? Sound.ENTITY_PLAYER_HURT : null;
    }

    @Override
    public Sound getDeathSound() {
        return getType() == EntityType.PLAYER ? Sound.ENTITY_PLAYER_DEATH : getType() == EntityType.VILLAGER ? Sound.ENTITY_VILLAGER_DEATH : null;
    }

    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectile) {
        return launchProjectile(projectile, getEyeLocation().getDirection().multiply(1.5));
    }

    /** Spawns the projectile at the eyes, moving with the velocity, shot by this entity. */
    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectile, Vector velocity) {
        final StandInEntity entity = StandInEntityFactory.create(projectile, getEyeLocation());
        if (entity == null)
            throw new IllegalArgumentException("Cannot launch " + projectile.getName());
        final T launched = projectile.cast(entity);
        launched.setShooter(this);
        launched.setVelocity(velocity);
        // as on a server, a fireball flies the way it is launched
        if (launched instanceof org.bukkit.entity.Fireball)
            ((org.bukkit.entity.Fireball) launched).setDirection(velocity);
        if (getWorld() instanceof StandInWorld)
            entity.spawn((StandInWorld) getWorld());
        return launched;
    }
}
