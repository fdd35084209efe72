/*
 * Runs a command whose first argument names an arena. With no arguments it sends the usage text;
 * otherwise runOnLocalArena hands over the arena named at index 0, and its consumer refuses
 * clones, arenas whose regeneration type is not normal, and arenas that are not stopped. Only
 * after all three checks pass does it start the regeneration, whose outcome comes back later
 * through a callback.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.ChatColor;

/**
 * Puts the blocks of a stopped arena back to their saved state (the state of the last
 * "saveblocks").
 */
public class RegenerateCommand extends RemoteArenaCommandHandler {

	@Override
	public void onFire(CommandSenderWrapper sender, String label, String[] args){
		if(args == null || args.length == 0){
			MessageBuilder.ofConfig(Message.Usage)
					.setPlaceholder("usage", label)
					.send(sender);
			return;
		}

		runOnLocalArena(sender, args, 0, arena -> {
			if(arena.getCloneParent() != null){
				MessageBuilder.ofConfig(Message.ErrorAction_ArenaCloned).send(sender);
				return;
			}

			if(!arena.getRegenerationType().isNormal()){
				MessageBuilder.ofConfig(Message.ArenaType_NotSupported)
						.setPlaceholder("type", arena.getRegenerationType().name())
						.setPlaceholder("name", arena.getName())
						.send(sender);
				return;
			}

			// The checks run in order and each returns after its message, so the sender hears only
			// about the first one that fails.
			if(arena.getStatus() != ArenaStatus.STOPPED){
				MessageBuilder.ofConfig(Message.Arena_HasToBeStopped)
						.setPlaceholder("arena", arena.getName())
						.setPlaceholder("command", "/bw arena setenabled " + arena.getName() + " false")
						.send(sender);
				return;
			}

			// Sent before regenerate because the result arrives later, in the callback.
			MessageBuilder.ofConfig(Message.InWork_Job).send(sender);

			arena.regenerate(
					(Consumer<RegenerationResult>) result -> {
						if(result.isSuccess()){
							sender.sendMessage(ChatColor.GREEN + "Regenerated " + arena.getName()
									+ (result.getDuration() != null ? " (" + result.getDuration().toMillis() + " ms)" : ""));
						}else{
							sender.sendMessage(MessageBuilder.ofConfig(Message.Error_Occurred).done(sender)
									+ ChatColor.GRAY + " (" + arena.getName() + ": " + result.getFailReason() + ")");
						}
					},
					null
			);
		});
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSenderWrapper sender, String[] args){
		// Only the first argument, the arena, is completed.
		if(args.length == 0)
			return completeArenas();
		else if(args.length == 1)
			return completeArenas(args[0]);

		return Collections.emptyList();
	}
}
