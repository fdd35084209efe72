/*
 * Builds the final text of a MessageBuilder for one recipient. It picks a locale, then fetches the
 * raw text, either literal or a config message. Next it translates %variables% and prepends the
 * prefix. It then substitutes {placeholders} and translates color codes. Because placeholders are
 * filled after translation, their values are never scanned for %variables%; colorizing last also
 * converts codes inside the prefix and placeholder values.
 */
package de.ralvoria.bedwars.message;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.Permission;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.versions.Version;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DefaultMessageRenderer implements MessageRenderer {

	@Override
	public String render(@Nullable CommandSender sender, MessageBuilder builder) {
		// A null sender renders as console, which is not a Player, so its locale stays null and
		// the default message table is used.
		if(sender == null) {
			sender = Bukkit.getConsoleSender();
		}

		// try to get users locale, if enabled
		String locale = null;

		// Any failed condition leaves locale null, which selects the default map in every later
		// lookup.
		if(sender != null
				&& ConfigValue.language_per_user
				&& sender instanceof Player
				&& (!ConfigValue.language_per_user_requires_permission || EntityUtil.hasPermission(sender, Permission.LangPerUser))) {
			final Version ver = Version.getCurrent();
			locale = ver.getLocale((Player) sender);
		}

		String result = null;

		switch(builder.getSource().getType()) {
		case STRING:
			result = builder.getSource().getText();
			break;

		case CONFIG:
			result = Message.getLocalizedMessages().getLocalizedMessage(locale, builder.getSource().getMessages());
			break;
		}

		// Config lookups fall back to "%id%" instead of null, so only a STRING source with null
		// text reaches this.
		if(result == null)
			throw new RuntimeException("Input is null");

		// translate language variables
		if(builder.isLocalized())
			result = Message.getLocalizedMessages().translate(result, locale);

		// add prefix
		if(builder.hasPrefix()) {
			final String prefixText = Message.getLocalizedMessages().getLocalizedMessage(locale, Message.Prefix);

			// An empty prefix is skipped so the message gets no leading space.
			if(!prefixText.isEmpty())
				result = prefixText + " " + result;
		}

		// fill in placeholders
		if(builder.getPlaceholders().size() >= 1) {
			for(Map.Entry<String,String> entry: builder.getPlaceholders().entrySet()) {
				if(entry.getKey() == null || entry.getValue() == null)
					continue;

				// Every occurrence is replaced, e.g. key "team" with value "Red" turns "{team}
				// won, {team}!" into "Red won, Red!".
				result = result.replace("{" + entry.getKey() + "}", entry.getValue());
			}
		}

		// colorize
		if(builder.isColorized())
			result = EntityUtil.translate(result);

		return result;
	}

}
