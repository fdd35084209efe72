// Stand-in for CraftBukkit 1.20-1.20.1's internals (org.bukkit.craftbukkit.v1_20_R1; compile only): persistent data.
package org.bukkit.craftbukkit.v1_20_R1.persistence;

public abstract class CraftPersistentDataContainer implements org.bukkit.persistence.PersistentDataContainer {
    public abstract java.util.Map<String, net.minecraft.nbt.NBTBase> getRaw();
}
