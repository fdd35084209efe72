/*
 * Removes drop spawners from a named arena, either all of them or only those of one spawner type,
 * then saves the arena once and reports the count. The arena must exist, use the normal
 * regeneration type and have a world. A missing world prints a hint with the setup command that
 * matches the regeneration type.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

public class RemoveSpawnersCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args) {
		// check
		if(args.length == 0){
			MessageBuilder.ofConfig(Message.Usage)
				.setPlaceholder("usage", label)
				.send(sender);
			return;
		}
		
		// find arena
		final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(args[0]);
		
		if(arena == null){
			Message.sendArenaNotFound(sender, args[0]);
			return;
		}

		if(!arena.getRegenerationType().isNormal()){
			MessageBuilder.ofConfig(Message.ArenaType_NotSupported)
				.setPlaceholder("type", arena.getRegenerationType().name())
				.setPlaceholder("name", arena.getName())
				.send(sender);
			return;
		}

		if(arena.getWorld() == null){
			// REGION arenas are pointed to setcorners, all others to setworld.
			final String fixCommand = arena.getRegenerationType() == RegenerationType.REGION ? "setcorners": "setworld";

			MessageBuilder.ofConfig(Message.Problem_Arena_World)
				.setPlaceholder("arena", arena.getName())
				.send(sender);
			// The hint is built as "/<label> arena <command> <arena>", for example "/<label> arena
			// setworld castle".
			sender.sendMessage(MessageBuilder.ofConfig(Message.FixProblemWith).done(sender) + "/" + getBukkitLabel(label) + " arena " + fixCommand + " " + arena.getName());
			return;
		}
		
		// delete
		int amount = 0;

		if(args.length >= 2){ // with spawner
			final Spawner2 spawner = Spawner2.findByName(args[1], sender);
			
			if(spawner == null){
				MessageBuilder.ofConfig(Message.Unknown_Spawner)
					.setPlaceholder("spawner", args[1])
					.send(sender);
				return;
			}
			
			// A copy is iterated so the loop does not run over the arena's own list while spawners
			// are being removed.
			for(final DropSpawner spwn: new ArrayList<>(arena.getDropSpawners())){
				// Types are compared by identity, and only matching spawners are counted.
				if(spwn.getDropType() != spawner) continue;
				
				spwn.remove();
				amount++;
			}

		}else{ // without spawner
			// The count is taken from the list before any spawner is removed.
			amount = arena.getDropSpawners().size();
			
			for(final DropSpawner spwn: new ArrayList<>(arena.getDropSpawners()))
				spwn.remove();
		}

		// One save follows all removals, in both branches.
		arena.save();
		
		// msg
		MessageBuilder.ofConfig(Message.Removed_Spawners)
			.setPlaceholder("number", NumberFormatter.formatNumber(amount))
			.setPlaceholder("arena", arena.getName())
			.send(sender);
	}

	@Override
	@Nullable
	public List<String> onAutocomplete(CommandSender sender, String[] args) {
		if(args.length == 0)
			return completeArenas();
		else if(args.length == 1)
			return completeArenas(args[0]);
		else
			return Collections.emptyList();
	}
}
