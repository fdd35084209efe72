/*
 * Holds one named, plugin-owned modifier (an Operation and a value) for a DropSpawner's drop
 * duration, and asks the spawner to recalculate whenever the value changes. Lombok generates the
 * getters, equals and hashCode, but the explicit setValue and toString replace its versions.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spawner.Spawner;
import de.ralvoria.bedwars.api.game.spawner.SpawnerDurationModifier;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.bukkit.plugin.Plugin;

@Data
@AllArgsConstructor
public class SpawnerDurationModifierImpl implements SpawnerDurationModifier{

	private final String id;
	private final Plugin plugin;
	private final DropSpawner dropSpawner;
	private final Operation operation;
	private double value;

	@Override
	public void setValue(final double value){
		// Skips the recalculation when the new value equals the current one.
		if(this.value == value)
			return;

		this.value = value;
		this.dropSpawner.recalculateDropDuration();
	}

	@Override
	public boolean isPresent(){
		// Membership is checked with contains on the spawner's list, which compares by equals.
		return this.dropSpawner.getDropDurationModifiers().contains(this);
	}

	@Override
	public Spawner getSpawner(){
		return this.dropSpawner;
	}

	@Override
	public String toString(){
		return "ImplSpawnerDurationModifier(id=" + getId() + ", plugin=" + getPlugin() + ", spawner=" + getDropSpawner()
				+ ", operation=" + getOperation() + ", value=" + getValue() + ")";
	}
}
