// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet that removes entities from a client.
package net.minecraft.network.protocol.game;

import java.util.Arrays;

import net.minecraft.network.protocol.Packet;

public class PacketPlayOutEntityDestroy implements Packet<Object> {

    public final int[] entityIds;

    /**
     * Keeps the caller's array itself, where the server's packet copies the ids.
     */
    public PacketPlayOutEntityDestroy(int... entityIds) {
        this.entityIds = entityIds;
    }

    @Override
    public String toString() {
        return "PacketPlayOutEntityDestroy[entities=" + Arrays.toString(entityIds) + "]";
    }
}
