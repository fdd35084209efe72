package de.ralvoria.bedwars;

import de.ralvoria.bedwars.util.BedwarsUtil;

/**
 * Has no per-call input. Both overloads return the current date.
 */
public class DailyDatePlaceholder extends PlaceholderBase<Void> {
	
	public static DailyDatePlaceholder INSTANCE = new DailyDatePlaceholder();

	@Override
	public PlaceholderType getType(){
		return PlaceholderType.DATE_DAILY;
	}

	@Override
	public String getValue(Void none){
		// The arena is ignored, so passing null here is fine.
		return getValue((Arena2) null);
	}

	@Override
	public String getValue(final Arena2 arena){
		return BedwarsUtil.getCurrentDate();
	}
}
