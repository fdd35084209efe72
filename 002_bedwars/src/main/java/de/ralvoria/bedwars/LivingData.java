/*
 * Living-entity skin data: a name and an entity type, which defaults to pig.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.EntityType;

public class LivingData extends SkinData implements HologramSpec {

	public String name = "";
	public EntityType entityType = EntityType.PIG;

	@Override
	public LivingData setName(String name) {
		this.name = name;
		return this;
	}

	public LivingData setEntityType(EntityType entityType) {
		this.entityType = entityType;
		return this;
	}
}
