package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Locale;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Color;

/**
 * Conversions between texts in configuration files and colors: chat colors by name or code,
 * RGB colors as hex text, and color codes back to their '&amp;' form.
 */
public class TextUtil {

	/**
	 * Stays false until init() has run, so hex colours are refused before then.
	 */
	private static boolean hexSupported = false;

	private TextUtil(){ }

	/**
	 * Checks once at start-up whether the server shows RGB chat colors (1.16 and later, where
	 * BungeeCord's ChatColor.of(String) exists).
	 */
	public static void init(){
		try{
			ChatColor.class.getMethod("of", String.class);
			hexSupported = true;
		}catch(NoSuchMethodException | SecurityException e){
			hexSupported = false;
		}
	}

	public static boolean isHexSupported(){
		return hexSupported;
	}

	/**
	 * Writes the color codes of a text in their '&amp;' form, so that it can be stored in a file;
	 * RGB colors become "&amp;#RRGGBB". The reverse of {@link LegacyColor#translate(String)}.
	 */
	public static String toLegacy(@Nullable String text){
		if(text == null)
			return null;

		final StringBuilder sb = new StringBuilder(text.length());

		for(int i = 0; i < text.length(); i++){
			final char c = text.charAt(i);

			// A colour char at the very end of the text has no code after it and is kept as it is.
			if(c != org.bukkit.ChatColor.COLOR_CHAR || i + 1 >= text.length()){
				sb.append(c);
				continue;
			}

			final char code = text.charAt(i + 1);

			// RGB: §x§r§r§g§g§b§b
			if((code == 'x' || code == 'X') && isHexSequence(text, i + 2)){
				sb.append("&#");

				for(int j = 0; j < 6; j++)
					sb.append(text.charAt(i + 3 + j * 2));

				// The RGB sequence is 14 chars long, and this plus the loop's i++ skips all of it.
				// E.g. "§x§f§f§0§0§0§0" gives "&#ff0000".
				i += 13;
				continue;
			}

			// Any char after the colour char is written as a code, whether or not it is a known
			// one.
			sb.append('&').append(code);
			i++;
		}

		return sb.toString();
	}

	private static boolean isHexSequence(String text, int start){
		for(int j = 0; j < 6; j++){
			final int pos = start + j * 2;

			// Needs six pairs of colour char and hex digit. A cut-off RGB sequence falls through
			// to the plain "&x" form.
			if(pos + 1 >= text.length() || text.charAt(pos) != org.bukkit.ChatColor.COLOR_CHAR
					|| Character.digit(text.charAt(pos + 1), 16) == -1)
				return false;
		}

		return true;
	}

	/**
	 * The chat color of a name ("dark_red", "Dark Red"), of a code ("4", "&amp;4", "§4") or, where
	 * the server shows RGB colors, of a hex value ("#FF0000"). Null when it is none of them.
	 */
	public static @Nullable ChatColor parseChatColor(@Nullable String text){
		if(text == null)
			return null;

		String value = text.trim();

		// "&4" and "§4" become "4". Longer texts keep their first char.
		if(value.length() == 2 && (value.charAt(0) == '&' || value.charAt(0) == org.bukkit.ChatColor.COLOR_CHAR))
			value = value.substring(1);

		// getByChar gives null for a char that is no colour code.
		if(value.length() == 1)
			return ChatColor.getByChar(Character.toLowerCase(value.charAt(0)));

		if(value.startsWith("#")){
			if(!hexSupported || value.length() != 7)
				return null;

			try{
				return ChatColor.of(value);
			}catch(IllegalArgumentException e){
				return null;
			}
		}

		// "Dark Red" and "dark-red" both match "dark_red".
		final String name = value.replace(' ', '_').replace('-', '_');

		for(ChatColor color : ChatColor.values()){
			if(color.getName().equalsIgnoreCase(name))
				return color;
		}

		return null;
	}

	/**
	 * The name under which a chat color is written into a file, e.g. "dark_red" or "#ff0000";
	 * {@link #parseChatColor(String)} reads it back.
	 */
	public static String serializeChatColor(ChatColor color){
		return color.getName();
	}

	/**
	 * An RGB color written as hex ("FF0000", "#FF0000") or as "r,g,b" ("255,0,0"). Null when the
	 * text is neither.
	 */
	public static @Nullable Color parseColor(@Nullable String text){
		if(text == null)
			return null;

		final String value = text.trim();

		try{
			if(value.contains(",")){
				final String[] parts = value.split(",");

				if(parts.length != 3)
					return null;

				return Color.fromRGB(
						Integer.parseInt(parts[0].trim()),
						Integer.parseInt(parts[1].trim()),
						Integer.parseInt(parts[2].trim()));
			}

			final String hex = value.startsWith("#") ? value.substring(1) : value;

			if(hex.length() != 6)
				return null;

			return Color.fromRGB(Integer.parseInt(hex, 16));
		}catch(IllegalArgumentException e){
			return null;
		}
	}

	/**
	 * An RGB value as six hex digits, e.g. "FF0000"; {@link #parseColor(String)} reads it back.
	 */
	public static String formatRgb(int rgb){
		// Only the low 24 bits count: 0xAB gives "0000AB", and -1 gives "FFFFFF".
		return String.format("%06X", rgb & 0xFFFFFF);
	}

	public static Color toBukkitColor(java.awt.Color color){
		return Color.fromRGB(color.getRed(), color.getGreen(), color.getBlue());
	}
}
