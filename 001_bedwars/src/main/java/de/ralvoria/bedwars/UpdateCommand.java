/*
 * Starts an update check through the disconnect handler and tells the sender that the search
 * began. If the handler is already running a job, it only reports that work is in progress and
 * starts nothing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

public class UpdateCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		if(ServiceRegistry.disconnectHandler.isRunning()){
			MessageBuilder.ofConfig(Message.InWork_Job).send(sender);
			return;
		}
		
		ServiceRegistry.disconnectHandler.run(DisconnectHandler.Purpose.CHECK_UPDATE, sender);
		MessageBuilder.ofConfig(Message.Search_Update).send(sender);
	}
	
	@Override
	public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args){
		return Collections.emptyList();
	}
}
