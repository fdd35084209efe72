// Stand-in for the CaveCloud API (not served here).
package net.cavecloud.spigot.utils;

public interface Server {

    ServerData getServerData();
}
