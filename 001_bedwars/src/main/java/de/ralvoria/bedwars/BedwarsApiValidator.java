package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks right after the API layer has been installed that the API is usable by add-ons: the
 * layer belongs to this plugin and hands out every part of the API. A broken setup stops the
 * start with a description of what is missing, instead of failing later inside an add-on.
 */
public class BedwarsApiValidator {

	public void validateApiSetup(){
		final BedwarsAPILayer layer = BedwarsAPILayer.INSTANCE;

		if(layer == null)
			throw new IllegalStateException("The API layer hasn't been installed");

		if(layer.getPlugin() != MBedwars.instance)
			throw new IllegalStateException("The API layer belongs to another plugin (" + layer.getPlugin() + ")");

		final List<String> missing = new ArrayList<>();

		check(missing, "GameAPI", layer.getGameAPI());
		check(missing, "ArenaPickerAPI", layer.getArenaPickerAPI());
		check(missing, "PlayerDataAPI", layer.getPlayerDataAPI());
		check(missing, "MessageAPI", layer.getMessageAPI());
		check(missing, "ConfigurationAPI", layer.getConfigurationAPI());
		check(missing, "RemoteAPI", layer.getRemoteAPI());
		check(missing, "HookAPI", layer.getHookAPI());
		check(missing, "AddonAPI", layer.getAddonAPI());
		check(missing, "Helper", layer.getHelper());
		check(missing, "NMSHelper", layer.getNMSHelper());

		if(!missing.isEmpty())
			throw new IllegalStateException("The API layer misses: " + String.join(", ", missing));

		// the static facade has to reach the same instances
		if(BedwarsAPI.getGameAPI() != layer.getGameAPI())
			throw new IllegalStateException("BedwarsAPI doesn't hand out the installed GameAPI");
	}

	private static void check(List<String> missing, String name, Object part){
		if(part == null)
			missing.add(name);
	}
}
