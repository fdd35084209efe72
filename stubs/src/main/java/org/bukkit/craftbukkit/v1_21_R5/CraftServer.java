// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): the server as CraftBukkit 1.21.6-1.21.8 presents it (the stand-in server).
package org.bukkit.craftbukkit.v1_21_R5;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.players.PlayerList;

import org.bukkit.Location;
import org.bukkit.WorldCreator;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R5.persistence.CraftPersistentDataContainer;
import org.bukkit.help.HelpMap;

import standin.server.StandInPlayer;
import standin.server.StandInServer;
import standin.server.StandInWorld;
import standin.server.world.StandInItemMeta;

public class CraftServer extends StandInServer {

    static {
        // the plug-in casts an item meta's container to this version's kind
        StandInItemMeta.containerFactory = CraftPersistentDataContainer::new;
    }

    private DedicatedServer console;
    /** The help map, when one was set in place of the server's own. */
    private HelpMap helpMap;

    public CraftServer() {
        super();
    }

    /** The Minecraft server behind this one. */
    public DedicatedServer getServer() {
        // Built on first call here, unlike CraftBukkit, whose server is given its Minecraft server
        // when it is made.
        if (console == null)
            console = new DedicatedServer();

        return console;
    }

    /** The player list. */
    public PlayerList getHandle() {
        return getServer().ag();
    }

    @Override
    public HelpMap getHelpMap() {
        return helpMap != null ? helpMap : super.getHelpMap();
    }

    /** Worlds of this server are CraftWorlds. */
    @Override
    protected StandInWorld newWorld(WorldCreator creator) {
        return new CraftWorld(creator);
    }

    /** Players who join this server are CraftPlayers (with a Minecraft player and connection). */
    @Override
    protected StandInPlayer newPlayer(String name, Location location) {
        if (location.getWorld() instanceof CraftWorld)
            return new CraftPlayer(name, location);

        return super.newPlayer(name, location);
    }
}
