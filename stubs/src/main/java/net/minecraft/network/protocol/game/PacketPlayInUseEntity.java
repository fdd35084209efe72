// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet of a player using (hitting or clicking) an entity (looked up by name).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class PacketPlayInUseEntity implements Packet<Object> {

    /** The kinds of use. */
    public enum ActionType {
        INTERACT, ATTACK, INTERACT_AT
    }

    /** A use of one kind. */
    public static final class Action {

        private final ActionType type;

        public Action(ActionType type) {
            this.type = type;
        }

        /** Its kind. */
        public ActionType a() {
            return type;
        }
    }

    /** The used entity's id. */
    public final int b;
    /** The use. */
    public final Action c;

    /**
     * No sneaking flag is kept, unlike the server's packet.
     */
    public PacketPlayInUseEntity(int entityId, ActionType type) {
        this.b = entityId;
        this.c = new Action(type);
    }
}
