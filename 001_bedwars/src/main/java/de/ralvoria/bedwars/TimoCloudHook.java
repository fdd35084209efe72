/*
 * Sets this TimoCloud server's state to the lowercased arena status, such as lobby for LOBBY, and
 * its extra text when one is given; each value is written only if it differs.
 */
package de.ralvoria.bedwars;

import cloud.timo.TimoCloud.api.TimoCloudAPI;
import cloud.timo.TimoCloud.api.objects.ServerObject;

public class TimoCloudHook extends CloudHookBase {

	@Override
	public HookType getType() {
		return HookType.Cloud_TimoCloud;
	}
	
	@Override
    public String getServerName() {
		return TimoCloudAPI.getBukkitAPI().getThisServer().getName();
	}
	
	@Override
	public void applyInfo(ServerInfoDto dto) {
		final ServerObject info = TimoCloudAPI.getBukkitAPI().getThisServer();
		final String state = dto.getStatus().name().toLowerCase();
		
		if(!info.getState().equals(state))
			info.setState(state);
		
		if(dto.getExtra() != null && !info.getExtra().equals(dto.getExtra()))
			info.setExtra(dto.getExtra());
	}
}
