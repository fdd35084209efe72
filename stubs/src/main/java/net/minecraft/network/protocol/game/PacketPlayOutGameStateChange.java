// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet of a game event (game mode change, rain, ...).
package net.minecraft.network.protocol.game;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.protocol.Packet;

public class PacketPlayOutGameStateChange implements Packet<Object> {

    /** Game event 11: immediate respawn. */
    public static final a l = a.a.get(11);
    /** Game event 12: limited crafting. */
    public static final a m = a.a.get(12);

    public final a event;
    public final float param;

    public PacketPlayOutGameStateChange(a event, float param) {
        this.event = event;
        this.param = param;
    }

    @Override
    public String toString() {
        return "PacketPlayOutGameStateChange[event=" + event.id + ", param=" + param + "]";
    }

    /** A game event type, by its protocol id. */
    public static class a {

        /** All game event types by id. */
        private static final Map<Integer, a> a = new HashMap<>();

        static {
            for (int id = 0; id <= 13; id++)
                a.put(id, new a(id));
        }

        public final int id;

        public a(int id) {
            this.id = id;
        }
    }
}
