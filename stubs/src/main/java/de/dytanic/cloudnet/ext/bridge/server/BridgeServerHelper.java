// Stand-in for the CloudNet 3 API (not served here).
package de.dytanic.cloudnet.ext.bridge.server;

public final class BridgeServerHelper {

    private static String state = "lobby";
    private static String extra = "";
    private static int maxPlayers;

    private BridgeServerHelper() {
    }

    public static String getState() {
        return state;
    }

    public static void setState(String state) {
        BridgeServerHelper.state = state;
    }

    public static void changeToIngame() {
        state = "ingame";
    }

    public static String getExtra() {
        return extra;
    }

    public static void setExtra(String extra) {
        BridgeServerHelper.extra = extra;
    }

    public static int getMaxPlayers() {
        return maxPlayers;
    }

    public static void setMaxPlayers(int maxPlayers) {
        BridgeServerHelper.maxPlayers = maxPlayers;
    }
}
