// Stand-in for the CloudNet 3 API (not served here): this service's bridge properties, kept by the bridge plug-in.
package de.dytanic.cloudnet.ext.bridge.server;

import de.dytanic.cloudnet.ext.bridge.bukkit.BukkitCloudNetBridgePlugin;

public final class BridgeServerHelper {

    private BridgeServerHelper() {
    }

    public static String getState() {
        return BukkitCloudNetBridgePlugin.get().getState();
    }

    public static void setState(String state) {
        BukkitCloudNetBridgePlugin.get().setState(state);
    }

    public static void changeToIngame() {
        setState("ingame");
    }

    public static String getExtra() {
        return BukkitCloudNetBridgePlugin.get().getExtra();
    }

    public static void setExtra(String extra) {
        BukkitCloudNetBridgePlugin.get().setExtra(extra);
    }

    public static int getMaxPlayers() {
        return BukkitCloudNetBridgePlugin.get().getMaxPlayers();
    }

    public static void setMaxPlayers(int maxPlayers) {
        BukkitCloudNetBridgePlugin.get().setMaxPlayers(maxPlayers);
    }
}
