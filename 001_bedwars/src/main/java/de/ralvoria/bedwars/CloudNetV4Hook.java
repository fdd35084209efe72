/*
 * Reports the configured arena's status, extra text and player limit to CloudNet v4 through its
 * bridge service helper. The helper, the service info holder and the server name are resolved once
 * in a static initializer by reflection on the injection layer. applyInfo compares each value with
 * the current one and publishes a service info update only when at least one changed.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

import eu.cloudnetservice.driver.inject.InjectionLayer;
import eu.cloudnetservice.modules.bridge.BridgeServiceHelper;
import eu.cloudnetservice.wrapper.holder.ServiceInfoHolder;

import java.lang.reflect.Method;

public class CloudNetV4Hook extends CloudHookBase {

	private static BridgeServiceHelper bridgeServiceHelper;
	private static ServiceInfoHolder serviceInfoHolder;
	private static String serverName;

    static {
        // If any reflective lookup fails, the stack trace is printed and the static fields not yet
        // assigned stay null.
        try {
            // get injection layer
            Object layer = InjectionLayer.class.getMethod("ext").invoke(null);
            Method layerInstanceFetcher = InjectionLayer.class.getMethod("instance", Class.class);
            Method namedNameFetcher = Class.forName("eu.cloudnetservice.driver.base.Named").getMethod("name");

            // get the service helper and holder
            bridgeServiceHelper = (BridgeServiceHelper) layerInstanceFetcher.invoke(layer, BridgeServiceHelper.class);
            serviceInfoHolder = (ServiceInfoHolder) layerInstanceFetcher.invoke(layer, ServiceInfoHolder.class);
            serverName = (String) namedNameFetcher.invoke(serviceInfoHolder.lastServiceInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public HookType getType() {
		return HookType.Cloud_CloudNetV4;
	}
	
	@Override
    public String getServerName() {
		return serverName;
	}
	
	@Override
	public void applyInfo(ServerInfoDto dto) {

		final String originalState = bridgeServiceHelper.state().get();
		final String state = toStatusName(dto.getStatus());
		final String originalExtra = bridgeServiceHelper.extra().get();
		boolean updated = false;

		// The comparison uses the mapped name, so a move between two statuses that both map to
		// offline, such as END_LOBBY to RESETTING, changes nothing.
		if(!state.equals(originalState)) {
			// RUNNING goes through changeToIngame instead of setting the state string directly.
			if(dto.getStatus() == ArenaStatus.RUNNING)
				bridgeServiceHelper.changeToIngame();
			else
				bridgeServiceHelper.state().set(state);

			updated = true;
		}

		if(dto.getExtra() != null && !dto.getExtra().equals(originalExtra)) {
			bridgeServiceHelper.extra().set(dto.getExtra());
			updated = true;
		}

		if(bridgeServiceHelper.maxPlayers().get() != dto.getMaxPlayers()) {
			bridgeServiceHelper.maxPlayers().set(dto.getMaxPlayers());
			updated = true;
		}

		if(updated)
			serviceInfoHolder.publishServiceInfoUpdate();
	}
	
	private static String toStatusName(ArenaStatus status) {
		switch(status) {
			case RUNNING: return "ingame";
			case LOBBY: return "lobby";
			default: return "offline";
		}
	}
}
