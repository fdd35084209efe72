/*
 * Handles the arena creation subcommand. It checks the arguments in this order: count, type, name
 * chars, then an existing name. It then builds an Arena2 with the name and regeneration type and
 * adds a world or region according to the type. Only after the arena manager accepts the arena
 * does it save it and confirm to the player.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Creates a new arena through the arena manager: "region" takes the sender's WorldEdit selection
 * as its region, "world" takes the sender's world as its game world, "voting" needs neither.
 */
public class ArenaCreateCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		// The sender must be a player, because the selection, the world and the registration all
		// use it.
		final Player player = (Player) sender;

		if(args == null || args.length < 2){
			MessageBuilder.ofConfig(Message.Usage)
					.setPlaceholder("usage", label)
					.send(sender);
			return;
		}

		final String name = args[0];
		// Case does not matter: "Region" and "REGION" both give REGION. The type is checked before
		// the name.
		final RegenerationType type = parseType(args[1]);

		if(type == null){
			MessageBuilder.ofConfig(Message.Unknown_Argument)
					.setPlaceholder("arg", args[1])
					.send(sender);
			return;
		}

		if(!Arena2.isValidName(name)){
			MessageBuilder.ofConfig(Message.ArenaName_Contains_IllegalChars).send(sender);
			return;
		}

		if(ServiceRegistry.arenaManager.getArenaByName(name) != null){
			MessageBuilder.ofConfig(Message.Exists_Arena)
					.setPlaceholder("arena", name)
					.send(sender);
			return;
		}

		final Arena2 arena = new Arena2();

		arena.setName(name);
		arena.setRegenerationType(type);

		switch(type){
			case REGION:{
				final RegionSelection selection = ServiceRegistry.hookManager.getHook(WorldEditSelectionTool.class).getSelection(player);

				// Without both WorldEdit points nothing is registered and the command stops here.
				if(!selection.hasSelection()){
					MessageBuilder.ofConfig(Message.Missing_WorldeditPoints).send(sender);
					return;
				}

				arena.setWorld(selection.getMinCorner().getWorld());
				arena.applyCorners(new XYZ(selection.getMinCorner()), new XYZ(selection.getMaxCorner()));
			}
			break;

			case WORLD:
				arena.setWorld(player.getWorld());
				break;

			default:
				break;
		}

		// Registration can still refuse the arena after the earlier name check; that refusal is
		// reported as an existing arena.
		if(!ServiceRegistry.arenaManager.registerArena(arena, player)){
			MessageBuilder.ofConfig(Message.Exists_Arena)
					.setPlaceholder("arena", name)
					.send(sender);
			return;
		}

		// Saved only once registered, so a refused arena leaves nothing saved.
		arena.save();

		SoundEffects.SETUPGUI_CLICK_CREATE.play(player);
		MessageBuilder.ofConfig(Message.Create_Arena)
				.setPlaceholder("arena", arena.getName())
				.send(sender);
	}

	@Nullable
	private static RegenerationType parseType(String name){
		for(RegenerationType type:RegenerationType.values()){
			if(type.name().equals(name.toUpperCase(Locale.ROOT)))
				return type;
		}

		return null;
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSender sender, String[] args){
		// Only the second argument, the type, is completed; the name is free text.
		if(args.length == 2)
			return completeFrom(args[1], "region", "world", "voting");

		return Collections.emptyList();
	}
}
