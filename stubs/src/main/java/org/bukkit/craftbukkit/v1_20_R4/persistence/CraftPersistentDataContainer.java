// Stand-in for CraftBukkit 1.20.5-1.20.6's internals (org.bukkit.craftbukkit.v1_20_R4; compile only): persistent data.
package org.bukkit.craftbukkit.v1_20_R4.persistence;

public abstract class CraftPersistentDataContainer implements org.bukkit.persistence.PersistentDataContainer {
    public abstract java.util.Map<String, net.minecraft.nbt.NBTBase> getRaw();
}
