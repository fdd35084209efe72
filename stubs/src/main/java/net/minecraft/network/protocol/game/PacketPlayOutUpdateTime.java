// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet that sets a client's world time.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class PacketPlayOutUpdateTime implements Packet<Object> {

    public final long gameTime;
    public final long dayTime;
    public final boolean tickDayTime;

    public PacketPlayOutUpdateTime(long gameTime, long dayTime, boolean tickDayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
        this.tickDayTime = tickDayTime;
    }

    @Override
    public String toString() {
        return "PacketPlayOutUpdateTime[gameTime=" + gameTime + ", dayTime=" + dayTime + ", tick=" + tickDayTime + "]";
    }
}
