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

/**
 * Takes every /bw command while the plugin waits for its initial setup (see
 * {@link SetupWizard#start()}). "web" starts the setup in the browser, "auto" keeps the default
 * configs; anything else shows the welcome text with both choices.
 */
public class SetupListener extends SubCommand2 {

	private final SetupWizard setup;

	public SetupListener(SetupWizard setup){
		this.setup = setup;
	}

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		if(!Permissions.ADMIN.has(sender)){
			MessageBuilder.ofConfig(Message.No_Permissions_Specific)
					.setPlaceholder("perm", Permissions.ADMIN.get())
					.send(sender);
			return;
		}

		switch(this.setup.getState()){
			// the setup has not been chosen yet
			case SetupWizard.STATE_SETUP_DONE:
				if(args != null && args.length == 1){
					switch(args[0].toLowerCase()){
						case "web":
							this.setup.begin(sender);
							return;

						case "auto":
							this.setup.finishSetup(sender);
							return;
					}
				}

				sendWelcome(sender);
				break;

			case SetupWizard.STATE_READY:
				MessageBuilder.ofConfig(Message.InitSetup_Ready)
						.setPlaceholder("url", this.setup.getUrl())
						.send(sender);
				break;

			default:
				MessageBuilder.ofConfig(Message.InitSetup_Connecting).send(sender);
				break;
		}
	}

	private static void sendWelcome(CommandSender sender){
		final String buttonWeb = "" + ChatColor.GREEN + ChatColor.BOLD + "[" + MessageBuilder.ofConfig(Message.InitSetup_Web)
				.setPlaceholder("cmd", "/mbedwars web").done(sender) + "]";
		final String buttonSimple = "" + ChatColor.RED + ChatColor.BOLD + "[" + MessageBuilder.ofConfig(Message.InitSetup_Simple)
				.setPlaceholder("cmd", "/mbedwars auto").done(sender) + "]";

		MessageBuilder.ofConfig(Message.InitSetup_Welcome).send(sender);

		// only players may click; everyone else gets the buttons as plain text
		if(sender instanceof Player){
			final Player player = (Player) sender;

			player.spigot().sendMessage(createButton(sender, buttonWeb, "/mbedwars web"));
			player.spigot().sendMessage(createButton(sender, buttonSimple, "/mbedwars auto"));
		}else{
			sender.sendMessage(buttonWeb);
			sender.sendMessage(buttonSimple);
		}
	}

	private static TextComponent createButton(CommandSender sender, String text, String command){
		final TextComponent button = new TextComponent(TextComponent.fromLegacyText(text));

		button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
		button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(
				MessageBuilder.ofConfig(Message.Click).done(sender))));

		return button;
	}

	@Override
	@Nullable
	public List<String> onAutocomplete(CommandSender sender, String[] args){
		if(this.setup.getState() != SetupWizard.STATE_SETUP_DONE || !Permissions.ADMIN.has(sender))
			return Collections.emptyList();

		if(args.length == 0)
			return Arrays.asList("web", "auto");
		else if(args.length == 1)
			return completeFrom(args[0], "web", "auto");

		return Collections.emptyList();
	}
}
