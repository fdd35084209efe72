/*
 * Deletes a named backup file after checking that it exists, then confirms the deletion to the
 * sender. Completion offers backup names for the first argument and nothing after it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

public class DeleteBackupCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args) {
		// check
		if(args.length < 1){
			MessageBuilder.ofConfig(Message.Usage)
				.setPlaceholder("usage", label)
				.send(sender);
			return;
		}
		
		// find backup
		final Backup backup = new Backup(args[0]);
		
		// The Backup is built from the name alone, so its file has to be checked for existence
		// before deleting.
		if(!backup.getFile().exists()){
			MessageBuilder.ofConfig(Message.Backup_Unknown)
				.setPlaceholder("name", backup.getName())
				.send(sender);
			return;
		}
		
		// delete
		backup.getFile().delete();
		
		MessageBuilder.ofConfig(Message.Backup_Delete_Success)
			.setPlaceholder("name", backup.getName())
			.send(sender);
	}

	@Override
	@Nullable
	public List<String> onAutocomplete(CommandSender sender, String[] args) {
		// With no argument typed yet, all backups are offered; with one, the partial name is
		// passed on for matching.
		if(args.length == 0)
			return completeBackups();
		else if(args.length == 1)
			return completeBackups(args[0]);
		else
			return Collections.emptyList();
	}
}
