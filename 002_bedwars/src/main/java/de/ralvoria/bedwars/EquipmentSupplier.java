/*
 * Adds default health, damage and death handling to a hologram skin backed by a Bukkit entity.
 * attack lowers health through setHealth. A killing hit plays the death status and sound and
 * schedules the owner's tick. Other hits send a hurt animation and sound to the owner's viewers.
 * Health at or below 0.01 counts as dead; getHealth reports it as 0.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramSkin;
import de.ralvoria.bedwars.api.world.hologram.skin.DamageableSkin;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.VarSound;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Damageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface EquipmentSupplier extends HologramSkin, DamageableSkin {

	@Override
	Object getNMSEntity();
	Entity getEntity();

	Location getLocation();
	HologramContext getOwner();

	@Override
	@Nullable
	VarSound getDamageSound();

	@Override
	@Nullable
	VarSound getDeathSound();

	/* UTIL */

	@Override
	default boolean setHealth(float health) {
		try {
			if (getHealth() <= 0)
				return false;

			// Values are clamped to [0.01, max health]; the 0.01 floor keeps the entity alive for
			// the death animation. Example: health 5 hit for 7 asks for -2, which clamps to 0.01
			// and triggers the death branch.
			if (health < 0.01)
				health = 0.01F;

			final Damageable entity = (Damageable) getEntity();
			final float maxHealth = (float) entity.getMaxHealth();

			if (health > maxHealth)
				health = maxHealth;

			entity.setHealth(health);

			if (health <= 0.01F) {
				final Location loc = getLocation();

				// entity status 3: death animation
				this.sendStatus((byte) 3);

				if (getDeathSound() != null)
					getDeathSound().play(loc);

				// let the owner handle the death two seconds later
				Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> getOwner().tick(), 40L);

				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	default float getHealth() {
		try {
			final float health = (float) ((Damageable) getEntity()).getHealth();

			// -1 signals that reading the health failed.
			return health <= 0.01F ? 0: health;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1F;
	}

	@Override
	default void attack(float damage) {
		try {
			// The damage is taken off the current health. A killing hit skips the hurt effects.
			if (setHealth(getHealth() - damage))
				return;

			// send damage animation packet
			final Object packet = ServerVersion.getNmsExt().createOptionalPacket(getEntityId());

			// When no optional packet is available, the hurt effect falls back to animation 1.
			if (packet != null) {
				for (Player player:getOwner().getViewers())
					ServerVersion.getNms().sendPacket(player, packet);

			} else
				this.sendAnimation(1);

			// play damage sound
			if (getDamageSound() != null)
				getDamageSound().play(getLocation());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	default void sendStatus(byte statusId) {
		try {
			final Object packet = ServerVersion.getNmsExt().createStatusPacket(getNMSEntity(), statusId);

			for (Player player:getOwner().getViewers())
				ServerVersion.getNms().sendPacket(player, packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	default void sendAnimation(int animationId) {
		try {
			final Object packet = ServerVersion.getNmsExt().createAnimationPacket(getNMSEntity(), animationId);

			for (Player player:getOwner().getViewers())
				ServerVersion.getNms().sendPacket(player, packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
