/*
 * Reads a player's protocol version from the ProtocolSupport API and maps its numeric id to a
 * VersionAdapter. Enabling and disabling need no setup, so both methods are empty.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import protocolsupport.api.ProtocolSupportAPI;

public class ProtocolSupportHook extends ProtocolHack {

    @Override
    public HookType getHookType(){
        return HookType.ProtocolHack_ProtocolSupport;
    }

    @Override
    public void enable(Plugin plugin){
    }

    @Override
    public void onDisable(){
    }

    @Override
    public VersionAdapter getProtocol(Player player){
        return VersionAdapter.fromProtocol(ProtocolSupportAPI.getProtocolVersion(player).getId());
    }
}
