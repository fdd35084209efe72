/*
 * Hooks the CloudSystem API by replacing its ping with a callback that reports the most recent
 * arena info. applyInfo only stores the DTO. The ping object reads that stored value each time the
 * callback runs, so the cloud system sees whatever CloudSystemUpdater pushed last.
 */
package de.ralvoria.bedwars;

import de.devcubehd.cloudsystem.api.CloudSystemAPI;
import de.devcubehd.cloudsystem.api.Ping;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import org.bukkit.plugin.Plugin;

public class CloudSystemApiHook extends CloudHookBase {

    private ServerInfoDto serverInfo;
    
    @Override
    public HookType getType() {
        return HookType.Cloud_CloudSystem;
    }

    @Override
    public String getServerName() {
        return CloudSystemAPI.getBasicAPI().getServerName();
    }

    @Override
    public void applyInfo(ServerInfoDto serverInfo) {
        this.serverInfo = serverInfo;
    }

    @Override
    public void enable(final Plugin plugin) {
        // Runs the base registration first so this hook receives updates from CloudSystemUpdater.
        super.enable(plugin);
        
        // overwrite the ping
        CloudSystemAPI.getPingAPI().setPing(new Ping() {
            
            public JsonObject hC() {
                final JsonObject object = new JsonObject();
                
                // default
                object.addProperty("message", "PING");
                
                if(serverInfo != null) {
                    final String extra = serverInfo.getExtra();
                    
                    object.addProperty("players", serverInfo.getActivePlayers());
                    object.addProperty("maxplayers", serverInfo.getMaxPlayers());
                    // The status is sent as the raw enum name, for example LOBBY.
                    object.addProperty("status", serverInfo.getStatus().name());
                    
                    if(extra != null)
                        object.addProperty("extra", extra);
                    
                } else {
                    // Before any applyInfo call, the ping reports -1 counts and a warning status
                    // instead of leaving the fields out.
                    object.addProperty("players", -1);
                    object.addProperty("maxplayers", -1);
                    object.addProperty("status", "MBW: WARNING");
                    object.addProperty("extra", "NO INFO");
                }
                
                return object;
            }
        });
    }
}
