// Stand-in for the ProtocolLib plug-in's API (not served here).
package com.comphenix.protocol;

public class PacketType {

    private final String name;

    protected PacketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Play {

        public static class Server {

            public static final PacketType PLAYER_INFO = new PacketType("PLAYER_INFO");
            public static final PacketType NAMED_SOUND_EFFECT = new PacketType("NAMED_SOUND_EFFECT");
        }
    }
}
