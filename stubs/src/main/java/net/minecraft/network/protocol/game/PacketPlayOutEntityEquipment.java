// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet that shows an entity's equipment.
package net.minecraft.network.protocol.game;

import java.util.List;

import com.mojang.datafixers.util.Pair;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

public class PacketPlayOutEntityEquipment implements Packet<Object> {

    public final int entityId;
    public final List<Pair<EnumItemSlot, ItemStack>> slots;

    public PacketPlayOutEntityEquipment(int entityId, List<Pair<EnumItemSlot, ItemStack>> slots) {
        this.entityId = entityId;
        this.slots = slots;
    }

    @Override
    public String toString() {
        return "PacketPlayOutEntityEquipment[entity=" + entityId + ", slots=" + slots + "]";
    }
}
