/*
 * Lists every backup with its name, file size and creation time, framed by blank lines. File
 * attributes are read for each backup separately, and a backup whose attributes cannot be read is
 * skipped with a stack trace while the rest still print.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class ListBackupsCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args) {
		final Backup[] backups = Backup.listBackups();
		
		// print all
		sender.sendMessage("");
		MessageBuilder.ofConfig(Message.Backup_List).send(sender);
		
		for(final Backup backup: backups){
			try{
				// The creation time comes from the file system attributes and is shown in the
				// system's default time zone.
				final BasicFileAttributes attributes = Files.readAttributes(backup.getFile().toPath(), BasicFileAttributes.class);
				
				sender.sendMessage(" " + ChatColor.AQUA + backup.getName() + " " + ChatColor.DARK_AQUA + " " + NumberFormatter.formatBytes(backup.getFile().length()) + " " + ChatColor.GRAY + NumberFormatter.formatTime(attributes.creationTime().toInstant().atZone(ZoneOffset.systemDefault())));
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		
		sender.sendMessage("");
	}

	@Override
	@Nullable
	public List<String> onAutocomplete(CommandSender sender, String[] args) {
		return Collections.emptyList();
	}

	@Override
	public Integer getContentAmount(CommandSender sender){
		// Backups are listed again on each call, so the count reflects the files present at that
		// moment.
		return Backup.listBackups().length;
	}
}
