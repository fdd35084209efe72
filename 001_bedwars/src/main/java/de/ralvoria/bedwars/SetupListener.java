/*
 * Handles the command that drives the first-time setup, and only for senders with the admin
 * permission. The reply depends on the state of the shared SetupWizard. While setup is needed, the
 * argument "web" starts the web setup and "auto" finishes setup directly; anything else prints a
 * welcome with two choice buttons. Once the wizard is ready it shows the wizard's URL, and in any
 * other state it reports that a connection is being made. Autocomplete offers the two choices only
 * while setup is needed.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetupListener extends SubCommand2 {
	
	/**
	 * The wizard whose state selects the reply and which performs the chosen action. It is passed
	 * in by whoever creates this handler.
	 */
	private final SetupWizard setup;
	
	public SetupListener(SetupWizard setup){
		this.setup = setup;
	}
	
	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		// The permission is checked on every call, so the commands the buttons run are checked
		// again as well.
		if(!Permissions.ADMIN.has(sender)){
			MessageBuilder
					.ofConfig(Message.No_Permissions_Specific)
					.placeholder("perm", Permissions.ADMIN.get())
					.send(sender);
			return;
		}
		
		switch(setup.getState()){
			case SetupWizard.STATE_SETUP_NEEDED:
				// check for args
				if(args.length == 1){
					// The match ignores case, so "WEB" also starts the web setup.
					switch(args[0].toLowerCase()){
						case "web":
							setup.begin(sender);
							return;
							
						case "auto":
							setup.finishSetup(sender);
							return;
					}
				}
				
				// Each button is the configured label with its command filled in, wrapped in
				// brackets, in bold green (web) or bold red (auto). Both are resolved for this
				// sender before the branch below picks how to send them.
				final String buttonWeb = "" + ChatColor.GREEN + ChatColor.BOLD + "[" + MessageBuilder.ofConfig(Message.InitSetup_Web).placeholder("cmd", "/mbedwars web").done(sender) + "]";
				final String buttonSimple = "" + ChatColor.RED + ChatColor.BOLD + "[" + MessageBuilder.ofConfig(Message.InitSetup_Simple).placeholder("cmd", "/mbedwars auto").done(sender) + "]";
				
				MessageBuilder.ofConfig(Message.InitSetup_Welcome).send(sender);
				// Players get clickable components that run the command on click and show the
				// configured hint on hover. Other senders, such as the console, receive the same
				// text as plain lines.
				if(sender instanceof Player){
					final Player player = (Player) sender;
					
					final TextComponent web = new TextComponent(TextComponent.fromLegacyText(buttonWeb));
					web.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/mbedwars web"));
					web.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(MessageBuilder.ofConfig(Message.Click).done(sender))));
					player.spigot().sendMessage(web);
					
					final TextComponent simple = new TextComponent(TextComponent.fromLegacyText(buttonSimple));
					simple.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/mbedwars auto"));
					simple.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(MessageBuilder.ofConfig(Message.Click).done(sender))));
					player.spigot().sendMessage(simple);
				}else{
					sender.sendMessage(buttonWeb);
					sender.sendMessage(buttonSimple);
				}
				break;
				
			case SetupWizard.STATE_READY:
				// The URL is filled in from the wizard, which holds it once this state is reached.
				MessageBuilder
						.ofConfig(Message.InitSetup_Ready)
						.placeholder("url", setup.getUrl())
						.send(sender);
				break;
				
			default:
				// Every state other than the two above is reported as still connecting.
				MessageBuilder.ofConfig(Message.InitSetup_Connecting).send(sender);
				break;
		}
	}
	
	@Override
	@Nullable
	public List<String> onAutocomplete(CommandSender sender, String[] args){
		// Outside the setup-needed state nothing is suggested, matching the fact that onFire then
		// ignores arguments.
		if(setup.getState() == SetupWizard.STATE_SETUP_NEEDED){
			if(args.length == 0)
				return Arrays.asList("web", "auto");
			else if(args.length == 1)
				return completeFrom(args[0], new String[]{ "web", "auto" });
		}
		
		return Collections.emptyList();
	}
}
