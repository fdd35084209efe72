/*
 * Holds one plugin's modifier of a spawner's drop duration as an operation and a value. Changing
 * the value makes the spawner recompute its drop duration, and isPresent checks whether the
 * spawner still lists this modifier.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spawner.SpawnerDurationModifier;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.bukkit.plugin.Plugin;

@Data
@AllArgsConstructor
public class SpawnerDurationModifierImpl implements SpawnerDurationModifier {

    private final String id;
    private final Plugin plugin;
    private final ArenaSpawner spawner;
    private final Operation operation;
    private double value;

    @Override
    public void setValue(final double value) {
        // Equal values return early, so the spawner is not recomputed needlessly.
        if (this.value == value)
            return;

        this.value = value;

        // Runs only after the new value is stored, so the recomputation sees it.
        spawner.updateDropDuration();
    }

    @Override
    public ArenaSpawner getSpawner() {
        return this.spawner;
    }

    @Override
    public boolean isPresent() {
        return spawner.getDropDurationModifiers().contains(this);
    }

    @Override
    public String toString() {
        return "ImplSpawnerDurationModifier(id=" + getId() + ", plugin=" + getPlugin() + ", spawner=" + getSpawner()
                + ", operation=" + getOperation() + ", value=" + getValue() + ")";
    }
}
