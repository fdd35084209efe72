// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): an attribute value as CraftBukkit 1.21.6-1.21.8 keeps it (with its Minecraft attribute instance).
package org.bukkit.craftbukkit.v1_21_R5.attribute;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;

import org.bukkit.attribute.Attribute;

import standin.server.world.StandInAttributeInstance;

public class CraftAttributeInstance extends StandInAttributeInstance {

    /** The Minecraft attribute instance. */
    private final AttributeModifiable handle;

    public CraftAttributeInstance(Attribute attribute, double defaultValue) {
        super(attribute, defaultValue);
        this.handle = new AttributeModifiable(Holder.a(new AttributeBase(attribute.name().toLowerCase(java.util.Locale.ROOT), defaultValue)));
    }
}
