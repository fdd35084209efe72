// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): the Minecraft entities behind Bukkit entities, both ways.
package org.bukkit.craftbukkit.v1_21_R5.entity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R5.CraftWorld;

import standin.server.world.StandInEntityFactory;

public final class EntityHandles {

    private static final Map<org.bukkit.entity.Entity, Entity> HANDLES = new WeakHashMap<>();

    private EntityHandles() {
    }

    /** The Minecraft entity of the Bukkit one, made on first use at the entity's position. */
    public static synchronized Entity handleOf(org.bukkit.entity.Entity entity) {
        Entity handle = HANDLES.get(entity);

        // A Minecraft entity is made on demand here; in CraftBukkit every Bukkit entity is built
        // around an existing one.
        if (handle == null) {
            final Location loc = entity.getLocation();
            final EntityTypes<?> type = BuiltInRegistries.f.<EntityTypes<?>>b(MinecraftKey.a(entity.getType().getKey().toString())).orElse(null);

            handle = type != null && loc.getWorld() instanceof CraftWorld ? type.a(((CraftWorld) loc.getWorld()).getHandle(), EntitySpawnReason.f) : null;

            if (handle == null)
                throw new IllegalStateException("No Minecraft entity for " + entity);

            handle.a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
            handle.setId(entity.getEntityId());
            handle.setBukkitEntity(entity);
            HANDLES.put(entity, handle);
            ((CraftWorld) loc.getWorld()).getHandle().track(handle);
        }

        return handle;
    }

    /** The Minecraft entity of the Bukkit one if it has one already, else null. */
    public static synchronized Entity existingHandleOf(org.bukkit.entity.Entity entity) {
        return HANDLES.get(entity);
    }

    /** The Bukkit entity of a Minecraft one made without one (Entity.getBukkitEntity asks once it has none): a new entity of its type at its position. */
    public static synchronized org.bukkit.entity.Entity bukkitOf(Entity handle) {
        final org.bukkit.entity.EntityType type = org.bukkit.entity.EntityType.fromName(handle.getType().toString().replace("minecraft:", ""));
        final org.bukkit.World world = handle.getLevel() != null ? handle.getLevel().getWorld() : null;
        final org.bukkit.entity.Entity entity = type != null ? StandInEntityFactory.create(type, new Location(world, handle.getX(), handle.getY(), handle.getZ(), handle.getYaw(), handle.getPitch())) : null;

        if (entity != null) {
            handle.setId(entity.getEntityId());
            handle.setBukkitEntity(entity);
            HANDLES.put(entity, handle);
        }

        return entity;
    }
}
