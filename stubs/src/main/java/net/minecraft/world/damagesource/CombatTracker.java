// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): what happened to an entity in combat (for its death message).
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.player.EntityHuman;

public class CombatTracker {

    private final EntityLiving entity;

    public CombatTracker(EntityLiving entity) {
        this.entity = entity;
    }

    /** The death message. */
    public IChatBaseComponent a() {
        // Gives only "<name> died", unlike the game's cause-specific death messages.
        final String name = entity instanceof EntityHuman ? ((EntityHuman) entity).getProfile().getName() : String.valueOf(entity.getType());

        return IChatBaseComponent.b(name + " died");
    }

    public static net.minecraft.network.chat.IChatBaseComponent b(Object... args) {
        return null;
    }

    public static net.minecraft.network.chat.IChatBaseComponent getDeathMessage(Object... args) {
        return null;
    }
}
