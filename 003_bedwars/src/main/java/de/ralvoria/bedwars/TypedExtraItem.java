/*
 * An extra item tied to an enum type, with a display name built from the constant: FOO_BAR becomes
 * "foo bar". Uses are sent to the shared dispatcher.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.ExtraItem;

import org.bukkit.inventory.ItemStack;

public class TypedExtraItem extends ExtraItem {

	private final ExtraItemType type;
	
	public TypedExtraItem(ExtraItemType type, ItemStack itemstack){
		super(type.name().toLowerCase().replace("_", " "), itemstack);
		
		this.type = type;
		registerListener(ExtraItemDispatcher.INSTANCE);
    }
	
	public ExtraItemType getType(){
		return this.type;
	}
}
