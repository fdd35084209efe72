package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Switches the setup tool (the hotbar of setup items) on or off for the sending player. It is
 * switched on for the arena the player stands in.
 */
public class SetupToolCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		// Only players can run this; the tool goes into the player's hotbar.
		final Player player = (Player) sender;

		// The session metadata decides the direction, so running the command twice switches the
		// tool on and then off again.
		if(ServiceRegistry.playerMetadata.has(player, PlayerAction.MetadataKey.SETUP_TOOL_SESSION))
			ServiceRegistry.setupToolManager.deactivate(player);
		else
			ServiceRegistry.setupToolManager.activate(player);
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSender sender, String[] args){
		return Collections.emptyList();
	}
}
