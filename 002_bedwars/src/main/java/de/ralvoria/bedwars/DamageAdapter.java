/*
 * Damages entities, optionally crediting a player as the source, and toggles entity silence
 * through the plain Bukkit API.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Damageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public abstract class DamageAdapter extends NmsAdapter7{

	public DamageAdapter(int protocolVersion){
		super(protocolVersion);
	}

	/**
	 * The cast is unchecked, so an entity that is not Damageable throws ClassCastException;
	 * damageEntity behaves the same.
	 */
	@Override
	public void damageFromPlayer(Entity entity, Player source, float damage){
		((Damageable) entity).damage(damage, source);
	}

	@Override
	public void damageEntity(Entity entity, float damage){
		((Damageable) entity).damage(damage);
	}

	@Override
	public void setEntitySilent(Entity entity, boolean value){
		entity.setSilent(value);
	}
}
