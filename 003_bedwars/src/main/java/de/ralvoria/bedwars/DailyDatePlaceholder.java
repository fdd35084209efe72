/*
 * Supplies the current date from NumberFormatter.formatNow, which needs no arena or player.
 */
package de.ralvoria.bedwars;

public class DailyDatePlaceholder extends PlaceholderBase<Void> {
	
	public static DailyDatePlaceholder INSTANCE = new DailyDatePlaceholder();

	@Override
	public PlaceholderType getType(){
		return PlaceholderType.DATE_DAILY;
	}

	@Override
	public String formatValue(Void none){
		// With no input, this reuses the arena path with a null arena, which format ignores.
		return format((Arena2) null);
	}

	@Override
	public String format(final Arena2 arena){
		return NumberFormatter.formatNow();
	}
}
