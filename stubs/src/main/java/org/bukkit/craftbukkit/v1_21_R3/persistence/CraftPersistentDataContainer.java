// Stand-in for CraftBukkit 1.21.4's internals (org.bukkit.craftbukkit.v1_21_R3; compile only): persistent data.
package org.bukkit.craftbukkit.v1_21_R3.persistence;

public abstract class CraftPersistentDataContainer implements org.bukkit.persistence.PersistentDataContainer {
    public abstract java.util.Map<String, net.minecraft.nbt.NBTBase> getRaw();
}
