// Stand-in for the Bukkit API (no registry here serves it): the entity kinds, with legacy ids and API interfaces.
package org.bukkit.entity;

public enum EntityType implements org.bukkit.Keyed {

    ARMOR_STAND(30, ArmorStand.class),
    ARROW(10, Arrow.class),
    SPECTRAL_ARROW(24, AbstractArrow.class),
    COW(92, Animals.class),
    CHICKEN(93, Animals.class),
    CREEPER(50, Monster.class),
    DROPPED_ITEM(1, Item.class),
    ITEM(1, Item.class),
    EGG(7, Projectile.class),
    ENDER_PEARL(14, Projectile.class),
    EXPERIENCE_ORB(2, Entity.class),
    FALLING_BLOCK(21, Entity.class),
    FIREBALL(12, Fireball.class),
    SMALL_FIREBALL(13, Fireball.class),
    FIREWORK(22, Entity.class),
    FISHING_HOOK(-1, Projectile.class),
    IRON_GOLEM(99, Creature.class),
    ITEM_FRAME(18, Hanging.class),
    OCELOT(98, Tameable.class),
    PAINTING(9, Hanging.class),
    PIG(90, Animals.class),
    PLAYER(-1, Player.class),
    PRIMED_TNT(20, TNTPrimed.class),
    TNT(20, TNTPrimed.class),
    SHEEP(91, Sheep.class),
    SILVERFISH(60, Monster.class),
    SKELETON(51, Monster.class),
    SNOWBALL(11, Snowball.class),
    SPIDER(52, Monster.class),
    VILLAGER(120, Villager.class),
    WOLF(95, Wolf.class),
    ZOMBIE(54, Monster.class),
    BLAZE(61, Monster.class),
    ENDERMAN(58, Monster.class),
    WITHER(64, Monster.class),
    ENDER_DRAGON(63, Mob.class),
    LIGHTNING(-1, Entity.class),
    MINECART(42, Entity.class),
    BOAT(41, Entity.class),
    SLIME(55, Mob.class),
    BAT(65, Mob.class),
    HORSE(100, Animals.class),
    RABBIT(101, Animals.class),
    TEXT_DISPLAY(-1, Entity.class),
    ITEM_DISPLAY(-1, Entity.class),
    BLOCK_DISPLAY(-1, Entity.class),
    INTERACTION(-1, Entity.class),
    UNKNOWN(-1, Entity.class);

    private final short typeId;
    private final Class<? extends Entity> clazz;

    EntityType(int typeId, Class<? extends Entity> clazz) {
        this.typeId = (short) typeId;
        this.clazz = clazz;
    }

    /** The legacy numeric id, -1 when it has none. */
    @Deprecated
    public short getTypeId() {
        return typeId;
    }

    /**
     * Gives the broad interface set per constant, such as Animals for COW, where Bukkit gives the
     * specific one, Cow.
     */
    public Class<? extends Entity> getEntityClass() {
        return clazz;
    }

    @Deprecated
    public static EntityType fromId(int id) {
        if (id < 0)
            return null;
        for (EntityType type : values())
            if (type.typeId == id)
                return type;
        return null;
    }

    /**
     * Lower-cases the constant's name, so DROPPED_ITEM gives dropped_item and PRIMED_TNT gives
     * primed_tnt, unlike Bukkit, which gives the vanilla names item and tnt that match getKey;
     * fromName("tnt") therefore finds TNT here.
     */
    public String getName() {
        return this == UNKNOWN ? null : name().toLowerCase(java.util.Locale.ROOT);
    }

    public boolean isAlive() {
        switch (this) {
        case ARMOR_STAND: case COW: case CHICKEN: case CREEPER: case IRON_GOLEM: case OCELOT: case PIG: case PLAYER: case SHEEP:
        case SILVERFISH: case SKELETON: case SPIDER: case VILLAGER: case WOLF: case ZOMBIE: case BLAZE: case ENDERMAN: case WITHER:
        case ENDER_DRAGON: case SLIME: case BAT: case HORSE: case RABBIT:
            return true;
        default:
            return false;
        }
    }

    public boolean isSpawnable() {
        return this != PLAYER && this != UNKNOWN && this != FISHING_HOOK && this != LIGHTNING;
    }

    @Override
    public org.bukkit.NamespacedKey getKey() {
        switch (this) {
        case DROPPED_ITEM:
            return org.bukkit.NamespacedKey.minecraft("item");
        case PRIMED_TNT:
            return org.bukkit.NamespacedKey.minecraft("tnt");
        case FIREWORK:
            return org.bukkit.NamespacedKey.minecraft("firework_rocket");
        case FISHING_HOOK:
            return org.bukkit.NamespacedKey.minecraft("fishing_bobber");
        case LIGHTNING:
            return org.bukkit.NamespacedKey.minecraft("lightning_bolt");
        default:
            return org.bukkit.NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
        }
    }

    @SuppressWarnings("deprecation")
    public static EntityType fromName(String name) {
        if (name == null)
            return null;
        for (EntityType type : values())
            if (name.equalsIgnoreCase(type.getName()))
                return type;
        return null;
    }
}
