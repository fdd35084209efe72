/*
 * Base for arena placeholders that take no extra value: formatValue returns null and subclasses
 * supply format.
 */
package de.ralvoria.bedwars;


public abstract class Placeholder extends PlaceholderBase<Void> {
	
	@Deprecated
	@Override
	public String formatValue(Void v){
		return null;
	}
	@Override
	public abstract String format(Arena2 arena);
}
