package de.ralvoria.bedwars;

import de.ralvoria.bedwars.config.ConfigValue;

/**
 * Returns the configured display address and ignores any context.
 */
public class IpPlaceholder extends PlaceholderBase<Void> {
	
	public static IpPlaceholder INSTANCE = new IpPlaceholder();

	@Override
	public PlaceholderType getType(){
		return PlaceholderType.NONE;
	}

	@Override
	public String getValue(Void none){
		// Passes null because the arena is not used.
		return getValue((Arena2) null);
	}

	@Override
	public String getValue(final Arena2 arena){
		return ConfigValue.ip_display;
	}
}
