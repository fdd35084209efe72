// Stand-in for CraftBukkit 1.21.2-1.21.3's internals (org.bukkit.craftbukkit.v1_21_R2; compile only): persistent data.
package org.bukkit.craftbukkit.v1_21_R2.persistence;

public abstract class CraftPersistentDataContainer implements org.bukkit.persistence.PersistentDataContainer {
    public abstract java.util.Map<String, net.minecraft.nbt.NBTBase> getRaw();
}
