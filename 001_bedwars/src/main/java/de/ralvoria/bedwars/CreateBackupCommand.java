/*
 * Handles a sub-command that creates a named backup. It requires one argument and refuses a name
 * whose file already exists, then runs the backup and reports either an error or the elapsed time.
 * Tab completion offers nothing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

public class CreateBackupCommand extends SubCommand2 {
	
	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		// check
		if(args.length < 1){
			MessageBuilder.ofConfig(Message.Usage)
				.setPlaceholder("usage", label)
				.send(sender);
			return;
		}
		
		// start backup
		final Backup backup = new Backup(args[0]);
		
		// Only the first argument is used as the backup name, and an existing file stops the
		// command before anything is written.
		if(backup.getFile().exists()){
			MessageBuilder.ofConfig(Message.Backup_Create_Exists)
				.setPlaceholder("name", backup.getName())
				.send(sender);
			return;
		}
		
		// A null result means the backup did not complete, and the check below relies on that null
		// to report an error instead of a time.
		final Long time = backup.createBackup();
		
		// the zip failed and was deleted
		if(time == null){
			MessageBuilder.ofConfig(Message.Error_Occurred)
				.send(sender);
			return;
		}
		
		// done
		final double seconds = time / 1000D;
		
		// The elapsed time is divided by 1000 for the time placeholder, so 2350 gives 2.35.
		MessageBuilder.ofConfig(Message.Backup_Create_Success)
			.setPlaceholder("name", backup.getName())
			.setPlaceholder("time", seconds + "")
			.send(sender);
	}

	@Override
	@Nullable
	public List<String> onAutocomplete(CommandSender sender, String[] args) {
		return Collections.emptyList();
	}
}
