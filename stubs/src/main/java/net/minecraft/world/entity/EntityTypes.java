// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a kind of entity.
package net.minecraft.world.entity;

import net.minecraft.resources.MinecraftKey;
import net.minecraft.world.level.World;

public class EntityTypes<T extends Entity> {

    public static final EntityTypes<net.minecraft.world.entity.player.EntityHuman> PLAYER = new EntityTypes<>(MinecraftKey.a("player"), true);

    private final MinecraftKey key;
    private final boolean living;

    public EntityTypes(MinecraftKey key, boolean living) {
        this.key = key;
        this.living = living;
    }

    /** Creates an entity of this kind in the world (null for players, which only join). */
    @SuppressWarnings("unchecked")
    public T a(World level, EntitySpawnReason reason) {
        if (this == PLAYER)
            return null;

        // Builds a plain Entity or EntityInsentient, unlike the server, which builds the class
        // registered for this kind.
        return (T) (living ? new EntityInsentient(this, level) : new Entity(this, level));
    }

    @Override
    public String toString() {
        return key.toString();
    }

    public static EntityTypes<?> by;

    public static <T> T a(Object... args) {
        return null;
    }

    /** Creates an entity of this kind in the world (older versions). */
    public T a(World level) {
        return a(level, EntitySpawnReason.f);
    }
}
