/*
 * Mirrors the arena's state onto this server's CloudNet v2 entry. applyInfo compares the server
 * state, max players and MOTD held by the CloudServer instance with the ServerInfoDto, changes
 * each one that differs, and then calls updateAsync once if anything changed. Active player counts
 * are not written here.
 */
package de.ralvoria.bedwars;

import de.dytanic.cloudnet.bridge.CloudServer;
import de.dytanic.cloudnet.lib.server.ServerState;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.hook.CloudSystemHook;

public class CloudNetV2Hook extends CloudHookBase {

    @Override
    public HookType getType() {
        return HookType.Cloud_CloudNetV2;
    }

    @Override
    public String getServerName() {
        return CloudServer.getInstance().getServerProcessMeta().getServiceId().getServerId();
    }

    @Override
    public void applyInfo(final CloudSystemHook.ServerInfoDto info) {
        final CloudServer wrapper = CloudServer.getInstance();

        final ServerState state = toServerState(info.getStatus());

        boolean update = false;

        // RUNNING maps to INGAME, which is set through changeToIngame(); every other state goes
        // through setServerState.
        if(wrapper.getServerState() != state) {
            if(state == ServerState.INGAME)
                wrapper.changeToIngame();
            else
                wrapper.setServerState(state);

            update = true;
        }

        if(info.getMaxPlayers() != wrapper.getMaxPlayers()) {
            wrapper.setMaxPlayers(info.getMaxPlayers());
            update = true;
        }

        // A null extra keeps the MOTD; otherwise it is replaced only when the text differs.
        if(info.getExtra() != null && !wrapper.getMotd().equals(info.getExtra())) {
            wrapper.setMotd(info.getExtra());
            update = true;
        }

        if(update)
            wrapper.updateAsync();
    }

    /**
     * LOBBY and RUNNING map directly, and every other arena status maps to OFFLINE.
     */
    private static ServerState toServerState(final ArenaStatus status) {
        switch(status) {
            case RUNNING:
                return ServerState.INGAME;
            case LOBBY:
                return ServerState.LOBBY;
            default:
                return ServerState.OFFLINE;
        }
    }
}
