/*
 * Holds one achievement's id, owning plugin and enabled flag, and renders its name and description
 * by passing the requesting sender to the two stored messages. Lombok builds the constructor from
 * the final fields, and enabled starts true.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.message.Message;
import de.ralvoria.bedwars.api.player.PlayerAchievement;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

@RequiredArgsConstructor
public class PlayerAchievementImpl implements PlayerAchievement {

	@Getter private final String id;
	@Getter private final Plugin plugin;

	private final Message nameMessage;
	private final Message descriptionMessage;

	@Getter @Setter private boolean enabled = true;

	@Override
	public String getName(@Nullable CommandSender forPlayer) {
		// forPlayer may be null and is handed straight to the message.
		return nameMessage.done(forPlayer, false);
	}

	@Override
	public String getDescription(@Nullable CommandSender forPlayer) {
		return descriptionMessage.done(forPlayer, false);
	}

}
