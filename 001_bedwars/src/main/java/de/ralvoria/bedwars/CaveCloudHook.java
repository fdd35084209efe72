/*
 * Pushes the arena's state to the CaveCloud server entry of this server. applyInfo compares the
 * game state, max players, active players and MOTD in the server's ServerData with the given
 * ServerInfoDto and overwrites each one that differs. It sends a single update only when at least
 * one field changed.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.hook.CloudSystemHook;

import net.cavecloud.spigot.SpigotApi;
import net.cavecloud.spigot.utils.ServerData;

public class CaveCloudHook extends CloudHookBase {

    @Override
    public HookType getType() {
        return HookType.Cloud_CaveCloud;
    }

    @Override
    public String getServerName() {
        return SpigotApi.getSelfGroupName();
    }

    @Override
    public void applyInfo(final CloudSystemHook.ServerInfoDto info) {
        final ServerData serverData = SpigotApi.getSelfServer().getServerData();
        // Maps the arena status to the state name used by CaveCloud. For example, RUNNING gives
        // "ingame", and this is compared with the current game state's name.
        final String status = toStatusName(info.getStatus());

        // Turns true when any field is overwritten, so unchanged info causes no update call.
        boolean update = false;

        if(!serverData.getGameState().name.equals(status)) {
            serverData.setGameState(SpigotApi.getGamestate(status));
            update = true;
        }

        if(serverData.getMaxplayers() != info.getMaxPlayers()) {
            serverData.setMaxplayers(info.getMaxPlayers());
            update = true;
        }

        if(serverData.getPlayers() != info.getActivePlayers()) {
            serverData.setPlayers(info.getActivePlayers());
            update = true;
        }

        // A null extra leaves the current MOTD as it is.
        if(info.getExtra() != null && !info.getExtra().equals(serverData.getMotd())) {
            serverData.setMotd(info.getExtra());
            update = true;
        }

        if(update)
            SpigotApi.updateSelfServerData();
    }

    /**
     * Only RUNNING and LOBBY have their own names; every other status maps to "end".
     */
    private static String toStatusName(final ArenaStatus status) {
        switch(status) {
            case RUNNING:
                return "ingame";
            case LOBBY:
                return "lobby";
            default:
                return "end";
        }
    }
}
