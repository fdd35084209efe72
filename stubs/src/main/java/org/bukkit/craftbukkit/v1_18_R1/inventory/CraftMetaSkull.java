// Stand-in for CraftBukkit 1.18's internals (org.bukkit.craftbukkit.v1_18_R1; compile only): skull item meta.
package org.bukkit.craftbukkit.v1_18_R1.inventory;

public abstract class CraftMetaSkull implements org.bukkit.inventory.meta.SkullMeta {

    @Override
    public abstract org.bukkit.inventory.meta.SkullMeta clone();
}
