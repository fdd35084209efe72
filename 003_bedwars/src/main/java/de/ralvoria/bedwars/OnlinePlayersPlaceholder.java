/*
 * Shows how many players are online on the whole server, not in one arena. So the arena argument
 * is ignored, and formatValue just passes null.
 */
package de.ralvoria.bedwars;


import org.bukkit.Bukkit;

public class OnlinePlayersPlaceholder extends PlaceholderBase<Void> {
	
	public static OnlinePlayersPlaceholder INSTANCE = new OnlinePlayersPlaceholder();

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
		return "" + Bukkit.getOnlinePlayers().size();
	}
}
