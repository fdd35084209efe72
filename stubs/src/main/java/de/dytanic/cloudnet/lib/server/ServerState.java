// Stand-in for the CloudNet 2 API (not served here).
package de.dytanic.cloudnet.lib.server;

public enum ServerState {
    LOBBY,
    INGAME,
    OFFLINE
}
