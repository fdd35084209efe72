/*
 * Shows the configured display address, Config2.ip_display, as a placeholder value, whatever the
 * arena or player.
 */
package de.ralvoria.bedwars;

public class IpPlaceholder extends PlaceholderBase<Void> {
	
	public static IpPlaceholder INSTANCE = new IpPlaceholder();

	@Override
	public PlaceholderType getType(){
		return PlaceholderType.NONE;
	}

	@Override
	public String formatValue(Void none){
		return format((Arena2) null);
	}

	@Override
	public String format(final Arena2 arena){
		return Config2.ip_display;
	}
}
