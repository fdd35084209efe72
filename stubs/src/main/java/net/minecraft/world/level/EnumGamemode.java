// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a game mode (survival, creative, adventure, spectator).
package net.minecraft.world.level;

public enum EnumGamemode {
    a(0, "survival"),
    b(1, "creative"),
    c(2, "adventure"),
    d(3, "spectator");

    private final int id;
    private final String name;

    EnumGamemode(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The game mode of that id (survival for unknown ids). */
    public static EnumGamemode a(int id) {
        return getById(id);
    }

    public static EnumGamemode getById(int id) {
        for (EnumGamemode mode : values()) {
            if (mode.id == id)
                return mode;
        }

        return a;
    }

    public int a() {
        return id;
    }

    public String b() {
        return name;
    }
}
