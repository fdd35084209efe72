// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public interface LivingEntity extends Attributable, Damageable, ProjectileSource {

    double getEyeHeight();

    Location getEyeLocation();

    Block getTargetBlock(Set<Material> transparent, int maxDistance);

    List<Block> getLineOfSight(Set<Material> transparent, int maxDistance);

    int getRemainingAir();

    void setRemainingAir(int ticks);

    int getMaximumAir();

    int getMaximumNoDamageTicks();

    void setMaximumNoDamageTicks(int ticks);

    int getNoDamageTicks();

    void setNoDamageTicks(int ticks);

    double getLastDamage();

    void setLastDamage(double damage);

    Player getKiller();

    boolean addPotionEffect(PotionEffect effect);

    @Deprecated
    boolean addPotionEffect(PotionEffect effect, boolean force);

    boolean addPotionEffects(Collection<PotionEffect> effects);

    boolean hasPotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    void removePotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    boolean getRemoveWhenFarAway();

    void setRemoveWhenFarAway(boolean remove);

    EntityEquipment getEquipment();

    boolean getCanPickupItems();

    void setCanPickupItems(boolean pickup);

    boolean isLeashed();

    boolean hasAI();

    void setAI(boolean ai);

    boolean isCollidable();

    void setCollidable(boolean collidable);

    boolean isInvisible();

    void setInvisible(boolean invisible);

    Sound getHurtSound();

    Sound getDeathSound();

    <T extends Projectile> T launchProjectile(Class<? extends T> projectile);

    <T extends Projectile> T launchProjectile(Class<? extends T> projectile, Vector velocity);
}
