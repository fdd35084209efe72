package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.DyeColor;

/**
 * Colors written in the legacy form: '&amp;' color codes in texts, and dye colors whose names
 * changed between server versions (LIGHT_GRAY was called SILVER before 1.13).
 */
public class LegacyColor {

	/**
	 * The light gray dye color under the name the running server uses.
	 */
	public static final DyeColor LIGHT_GRAY = dyeColorByName("LIGHT_GRAY", "SILVER");

	/**
	 * Matches "&#" followed by six hex digits, e.g. "&#ff8800"; group 1 holds the six digits.
	 */
	private static final Pattern HEX_PATTERN = Pattern.compile("&#([0-9a-fA-F]{6})");

	private LegacyColor(){ }

	/**
	 * The first given name the server knows wins. Null when none exists, so LIGHT_GRAY is null
	 * only if neither name exists.
	 */
	private static DyeColor dyeColorByName(String... names){
		for(String name : names){
			for(DyeColor color : DyeColor.values()){
				if(color.name().equals(name))
					return color;
			}
		}

		return null;
	}

	/**
	 * Turns the '&amp;' codes of a text into color codes, e.g. "&amp;aHi" into a green "Hi". Where
	 * the server shows RGB colors, "&amp;#RRGGBB" becomes that color.
	 */
	public static String translate(@Nullable String text){
		if(text == null)
			return null;

		if(TextUtil.isHexSupported() && text.contains("&#")){
			final Matcher matcher = HEX_PATTERN.matcher(text);
			final StringBuffer sb = new StringBuffer();

			while(matcher.find()){
				// Builds the RGB form: color char and 'x', then the color char before each
				// lowercased digit, e.g. "&#FF8800" becomes "§x§f§f§8§8§0§0".
				final StringBuilder color = new StringBuilder().append(ChatColor.COLOR_CHAR).append('x');

				for(char c : matcher.group(1).toCharArray())
					color.append(ChatColor.COLOR_CHAR).append(Character.toLowerCase(c));

				// Quoted so that the replacement is taken literally and not read as a group
				// reference.
				matcher.appendReplacement(sb, Matcher.quoteReplacement(color.toString()));
			}

			matcher.appendTail(sb);
			text = sb.toString();
		}

		// Runs after the hex step, so the other '&' codes are turned as well; the hex output holds
		// no '&' any more.
		return ChatColor.translateAlternateColorCodes('&', text);
	}

	/**
	 * The dye color of the name, ignoring case, spaces and '-'; old and new names are both
	 * accepted ("silver" and "light_gray"). Null when the name is unknown.
	 */
	public static @Nullable DyeColor parseDyeColor(@Nullable String name){
		if(name == null)
			return null;

		// e.g. " light-gray " becomes "LIGHT_GRAY".
		final String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');

		switch(key){
			case "SILVER":
			case "LIGHT_GRAY":
			// Also accepted without a separator, which the normalising can't add.
			case "LIGHTGRAY":
				return LIGHT_GRAY;
			default:
				return dyeColorByName(key);
		}
	}

	/**
	 * The Bukkit chat color of a BungeeCord chat color; null for an RGB color, which has none.
	 */
	public static @Nullable ChatColor fromBungee(net.md_5.bungee.api.ChatColor color){
		final String code = color.toString();

		// legacy colors are written as the color char followed by their code, e.g. "§a"
		if(code.length() != 2)
			return null;

		// getByChar gives null for a char that has no Bukkit color.
		return ChatColor.getByChar(code.charAt(1));
	}
}
