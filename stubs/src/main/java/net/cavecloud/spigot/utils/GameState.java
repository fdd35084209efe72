// Stand-in for the CaveCloud API (not served here).
package net.cavecloud.spigot.utils;

public class GameState {

    public final String name;

    public GameState(String name) {
        this.name = name;
    }
}
