// Stand-in server (no Minecraft server can be had here): the kinds of entities the plug-in spawns, each with its own state.
package standin.server.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public final class StandInEntities {

    private StandInEntities() {
    }

    /** A mob with a target. */
    public static class StandInMob extends StandInLivingEntity implements org.bukkit.entity.Ageable, Monster {

        private LivingEntity target;
        private boolean aware = true;
        private int age;
        private boolean breed = true;

        public StandInMob(EntityType type, Location location) {
            super(type, location);
        }

        @Override
        public LivingEntity getTarget() {
            return target;
        }

        @Override
        public void setTarget(LivingEntity target) {
            this.target = target;
        }

        @Override
        public boolean isAware() {
            return aware;
        }

        @Override
        public void setAware(boolean aware) {
            this.aware = aware;
        }

        @Override
        public int getAge() {
            return age;
        }

        @Override
        public void setAge(int age) {
            this.age = age;
        }

        @Override
        public void setBaby() {
            age = -24000;
        }

        @Override
        public void setAdult() {
            age = 0;
        }

        @Override
        public boolean isAdult() {
            return age >= 0;
        }

        @Override
        public boolean canBreed() {
            return breed && isAdult();
        }

        @Override
        public void setBreed(boolean breed) {
            this.breed = breed;
        }
    }

    /** A sheep: colour and wool. */
    public static class StandInSheep extends StandInMob implements Sheep {

        private DyeColor color = DyeColor.WHITE;
        private boolean sheared;

        public StandInSheep(Location location) {
            super(EntityType.SHEEP, location);
            setMaxHealth(8);
        }

        @Override
        public DyeColor getColor() {
            return color;
        }

        @Override
        public void setColor(DyeColor color) {
            this.color = color;
        }

        @Override
        public boolean isSheared() {
            return sheared;
        }

        @Override
        public void setSheared(boolean flag) {
            sheared = flag;
        }

        /** A sheep drops its wool (unless sheared) and its mutton. */
        @Override
        protected List<ItemStack> deathDrops() {
            // Drops exactly one mutton and, unless sheared, one wool; vanilla sheep drop one to
            // two mutton, cooked when the sheep is burning.
            final List<ItemStack> drops = super.deathDrops();
            if (!sheared)
                drops.add(new ItemStack(org.bukkit.Material.valueOf(color.name() + "_WOOL")));
            drops.add(new ItemStack(org.bukkit.Material.MUTTON));
            return drops;
        }
    }

    /** A wolf: owner, sitting, collar. */
    public static class StandInWolf extends StandInMob implements Wolf {

        private AnimalTamer owner;
        private boolean sitting, angry;
        private DyeColor collar = DyeColor.RED;

        public StandInWolf(Location location) {
            super(EntityType.WOLF, location);
            setMaxHealth(8);
        }

        @Override
        public boolean isTamed() {
            return owner != null;
        }

        /**
         * Tamed is read from the owner, so setTamed(true) with no owner leaves isTamed false and
         * only setTamed(false) has an effect, clearing the owner; in Bukkit setTamed(true) alone
         * makes isTamed true.
         */
        @Override
        public void setTamed(boolean tame) {
            if (!tame)
                owner = null;
        }

        @Override
        public AnimalTamer getOwner() {
            return owner;
        }

        @Override
        public void setOwner(AnimalTamer tamer) {
            owner = tamer;
        }

        @Override
        public boolean isSitting() {
            return sitting;
        }

        @Override
        public void setSitting(boolean sitting) {
            this.sitting = sitting;
        }

        @Override
        public boolean isAngry() {
            return angry;
        }

        @Override
        public void setAngry(boolean angry) {
            this.angry = angry;
        }

        @Override
        public DyeColor getCollarColor() {
            return collar;
        }

        @Override
        public void setCollarColor(DyeColor color) {
            collar = color;
        }
    }

    /** A villager: its trades. */
    public static class StandInVillager extends StandInMob implements Villager {

        private Profession profession = Profession.NONE;
        private final List<MerchantRecipe> recipes = new ArrayList<>();
        private HumanEntity trader;

        public StandInVillager(Location location) {
            super(EntityType.VILLAGER, location);
        }

        @Override
        public Profession getProfession() {
            return profession;
        }

        @Override
        public void setProfession(Profession profession) {
            this.profession = profession;
        }

        @Override
        public List<MerchantRecipe> getRecipes() {
            return new ArrayList<>(recipes);
        }

        @Override
        public void setRecipes(List<MerchantRecipe> recipes) {
            this.recipes.clear();
            this.recipes.addAll(recipes);
        }

        @Override
        public MerchantRecipe getRecipe(int i) {
            return recipes.get(i);
        }

        @Override
        public void setRecipe(int i, MerchantRecipe recipe) {
            recipes.set(i, recipe);
        }

        @Override
        public int getRecipeCount() {
            return recipes.size();
        }

        @Override
        public boolean isTrading() {
            return trader != null;
        }

        @Override
        public HumanEntity getTrader() {
            return trader;
        }

        /**
         * Not part of the Bukkit Villager interface; here it is the only way the trader reported
         * by isTrading and getTrader gets set, since no player ever opens a trade.
         */
        public void setTrader(HumanEntity trader) {
            this.trader = trader;
        }
    }

    /** An armor stand: pose, equipment and display flags. */
    public static class StandInArmorStand extends StandInLivingEntity implements ArmorStand {

        private EulerAngle body = EulerAngle.ZERO, leftArm = EulerAngle.ZERO, rightArm = EulerAngle.ZERO, leftLeg = EulerAngle.ZERO,
                rightLeg = EulerAngle.ZERO, head = EulerAngle.ZERO;
        private boolean basePlate = true, visible = true, arms, small, marker;

        public StandInArmorStand(Location location) {
            super(EntityType.ARMOR_STAND, location);
        }

        @Override
        protected void die() {
            remove();
        }

        @Override
        public ItemStack getItemInHand() {
            return getEquipment().getItemInMainHand();
        }

        @Override
        public void setItemInHand(ItemStack item) {
            getEquipment().setItemInMainHand(item);
        }

        @Override
        public ItemStack getBoots() {
            return getEquipment().getBoots();
        }

        @Override
        public void setBoots(ItemStack item) {
            getEquipment().setBoots(item);
        }

        @Override
        public ItemStack getLeggings() {
            return getEquipment().getLeggings();
        }

        @Override
        public void setLeggings(ItemStack item) {
            getEquipment().setLeggings(item);
        }

        @Override
        public ItemStack getChestplate() {
            return getEquipment().getChestplate();
        }

        @Override
        public void setChestplate(ItemStack item) {
            getEquipment().setChestplate(item);
        }

        @Override
        public ItemStack getHelmet() {
            return getEquipment().getHelmet();
        }

        @Override
        public void setHelmet(ItemStack item) {
            getEquipment().setHelmet(item);
        }

        @Override
        public EulerAngle getBodyPose() {
            return body;
        }

        @Override
        public void setBodyPose(EulerAngle pose) {
            body = pose;
        }

        @Override
        public EulerAngle getLeftArmPose() {
            return leftArm;
        }

        @Override
        public void setLeftArmPose(EulerAngle pose) {
            leftArm = pose;
        }

        @Override
        public EulerAngle getRightArmPose() {
            return rightArm;
        }

        @Override
        public void setRightArmPose(EulerAngle pose) {
            rightArm = pose;
        }

        @Override
        public EulerAngle getLeftLegPose() {
            return leftLeg;
        }

        @Override
        public void setLeftLegPose(EulerAngle pose) {
            leftLeg = pose;
        }

        @Override
        public EulerAngle getRightLegPose() {
            return rightLeg;
        }

        @Override
        public void setRightLegPose(EulerAngle pose) {
            rightLeg = pose;
        }

        @Override
        public EulerAngle getHeadPose() {
            return head;
        }

        @Override
        public void setHeadPose(EulerAngle pose) {
            head = pose;
        }

        @Override
        public boolean hasBasePlate() {
            return basePlate;
        }

        @Override
        public void setBasePlate(boolean basePlate) {
            this.basePlate = basePlate;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public boolean hasArms() {
            return arms;
        }

        @Override
        public void setArms(boolean arms) {
            this.arms = arms;
        }

        @Override
        public boolean isSmall() {
            return small;
        }

        @Override
        public void setSmall(boolean small) {
            this.small = small;
        }

        @Override
        public boolean isMarker() {
            return marker;
        }

        @Override
        public void setMarker(boolean marker) {
            this.marker = marker;
        }
    }

    /** Primed TNT: fuse, yield and who lit it. */
    public static class StandInTNTPrimed extends StandInEntity implements TNTPrimed {

        private int fuseTicks = 80;
        private float yield = 4;
        private boolean incendiary;
        private Entity source;

        public StandInTNTPrimed(Location location) {
            super(EntityType.PRIMED_TNT, location);
        }

        @Override
        public void setFuseTicks(int fuseTicks) {
            this.fuseTicks = fuseTicks;
        }

        @Override
        public int getFuseTicks() {
            return fuseTicks;
        }

        @Override
        public Entity getSource() {
            return source;
        }

        @Override
        public void setSource(Entity source) {
            this.source = source;
        }

        @Override
        public void setYield(float yield) {
            this.yield = yield;
        }

        @Override
        public float getYield() {
            return yield;
        }

        @Override
        public void setIsIncendiary(boolean isIncendiary) {
            incendiary = isIncendiary;
        }

        @Override
        public boolean isIncendiary() {
            return incendiary;
        }
    }

    /** A projectile: who shot it. */
    public static class StandInProjectile extends StandInEntity implements Projectile {

        private ProjectileSource shooter;
        private boolean bounce;

        public StandInProjectile(EntityType type, Location location) {
            super(type, location);
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }

        @Override
        public void setShooter(ProjectileSource source) {
            shooter = source;
        }

        @Override
        public boolean doesBounce() {
            return bounce;
        }

        @Override
        public void setBounce(boolean doesBounce) {
            bounce = doesBounce;
        }
    }

    /** A snowball. */
    public static class StandInSnowball extends StandInProjectile implements Snowball {

        public StandInSnowball(Location location) {
            super(EntityType.SNOWBALL, location);
        }
    }

    /** An arrow: damage, knockback, pickup rule. */
    public static class StandInArrow extends StandInProjectile implements Arrow {

        private double damage = 2;
        private int knockback;
        private boolean critical, inBlock;
        private PickupStatus pickupStatus = PickupStatus.ALLOWED;

        public StandInArrow(Location location) {
            super(EntityType.ARROW, location);
        }

        @Override
        public double getDamage() {
            return damage;
        }

        @Override
        public void setDamage(double damage) {
            this.damage = damage;
        }

        @Override
        public int getKnockbackStrength() {
            return knockback;
        }

        @Override
        public void setKnockbackStrength(int knockbackStrength) {
            knockback = knockbackStrength;
        }

        @Override
        public boolean isCritical() {
            return critical;
        }

        @Override
        public void setCritical(boolean critical) {
            this.critical = critical;
        }

        /**
         * Nothing here sets inBlock, so it stays false; Bukkit reports true once the arrow has
         * stuck in a block.
         */
        @Override
        public boolean isInBlock() {
            return inBlock;
        }

        @Override
        public PickupStatus getPickupStatus() {
            return pickupStatus;
        }

        @Override
        public void setPickupStatus(AbstractArrow.PickupStatus status) {
            pickupStatus = status;
        }
    }

    /** A fireball: direction, acceleration and yield. */
    public static class StandInFireball extends StandInProjectile implements Fireball {

        private Vector direction = new Vector();
        private Vector acceleration = new Vector();
        private float yield = 1;
        private boolean incendiary = true;

        public StandInFireball(Location location) {
            super(EntityType.FIREBALL, location);
        }

        @Override
        public void setDirection(Vector direction) {
            this.direction = direction.clone();
            this.acceleration = direction.clone().normalize().multiply(0.1);
        }

        @Override
        public Vector getDirection() {
            return direction.clone();
        }

        @Override
        public void setAcceleration(Vector acceleration) {
            this.acceleration = acceleration.clone();
        }

        @Override
        public Vector getAcceleration() {
            return acceleration.clone();
        }

        @Override
        public void setYield(float yield) {
            this.yield = yield;
        }

        @Override
        public float getYield() {
            return yield;
        }

        @Override
        public void setIsIncendiary(boolean isIncendiary) {
            incendiary = isIncendiary;
        }

        @Override
        public boolean isIncendiary() {
            return incendiary;
        }
    }

    /** An item frame or painting. */
    public static class StandInHanging extends StandInEntity implements Hanging {

        private BlockFace facing = BlockFace.SOUTH;

        public StandInHanging(EntityType type, Location location) {
            super(type, location);
        }

        @Override
        public BlockFace getAttachedFace() {
            return facing.getOppositeFace();
        }

        /**
         * The face is taken and true returned whatever force says; Bukkit returns false when force
         * is false and there is no block to hang on in that direction.
         */
        @Override
        public boolean setFacingDirection(BlockFace face, boolean force) {
            facing = face;
            return true;
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }
    }
}
