// Stand-in for CraftBukkit 1.18's internals (org.bukkit.craftbukkit.v1_18_R1; compile only): persistent data.
package org.bukkit.craftbukkit.v1_18_R1.persistence;

public abstract class CraftPersistentDataContainer implements org.bukkit.persistence.PersistentDataContainer {
    public abstract java.util.Map<String, net.minecraft.nbt.NBTBase> getRaw();
}
