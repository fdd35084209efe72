/*
 * Syncs the arena's state to this service through the CloudNet v3 bridge. applyInfo reads the
 * bridge's current state string and extra first. It then updates the state, extra and max players
 * wherever they differ from the ServerInfoDto, and publishes one service info update only if
 * something changed. Active player counts are not pushed by this hook.
 */
package de.ralvoria.bedwars;

import de.dytanic.cloudnet.ext.bridge.server.BridgeServerHelper;
import de.dytanic.cloudnet.wrapper.Wrapper;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.hook.CloudSystemHook;

public class CloudNetV3Hook extends CloudHookBase {

    @Override
    public HookType getType() {
        return HookType.Cloud_CloudNetV3;
    }

    @Override
    public String getServerName() {
        return Wrapper.getInstance().getServiceId().getName();
    }

    @Override
    public void applyInfo(final CloudSystemHook.ServerInfoDto info) {
        // The current values are read before any setter runs, so the comparisons below see the old
        // values.
        final String curStatus = BridgeServerHelper.getState();

        final String status = toStatusName(info.getStatus());
        final String extra = BridgeServerHelper.getExtra();

        boolean update = false;

        // The mapped name is compared with the bridge state. For example, a LOBBY arena whose
        // bridge state is "ingame" gets "lobby" set.
        if(!status.equals(curStatus)) {
            // A running arena switches through changeToIngame() instead of a plain
            // setState("ingame").
            if(info.getStatus() == ArenaStatus.RUNNING)
                BridgeServerHelper.changeToIngame();
            else
                BridgeServerHelper.setState(status);

            update = true;
        }

        // A null extra leaves the bridge extra untouched.
        if(info.getExtra() != null && !info.getExtra().equals(extra)) {
            BridgeServerHelper.setExtra(info.getExtra());
            update = true;
        }

        if(BridgeServerHelper.getMaxPlayers() != info.getMaxPlayers()) {
            BridgeServerHelper.setMaxPlayers(info.getMaxPlayers());
            update = true;
        }

        // changes will only be pushed to proxy if changes have been made
        if(update)
            Wrapper.getInstance().publishServiceInfoUpdate();
    }

    /**
     * Statuses other than RUNNING and LOBBY all report "offline".
     */
    private static String toStatusName(final ArenaStatus status) {
        switch(status) {
            case RUNNING:
                return "ingame";
            case LOBBY:
                return "lobby";
            default:
                return "offline";
        }
    }
}
