// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit;

public enum GameMode {

    SURVIVAL(0), CREATIVE(1), ADVENTURE(2), SPECTATOR(3);

    private final int value;

    GameMode(int value) {
        this.value = value;
    }

    /** The legacy numeric id. */
    @Deprecated
    public int getValue() {
        return value;
    }

    @Deprecated
    public static GameMode getByValue(int value) {
        for (GameMode mode : values())
            if (mode.value == value)
                return mode;
        return null;
    }
}
