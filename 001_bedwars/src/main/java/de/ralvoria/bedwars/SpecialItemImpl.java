/*
 * Defines a plugin-provided special item whose stack is marked with the SPECIAL_ITEM tag and an id
 * tag, so GameAPI can map any stack back to this object. The caller's stack is kept as given for
 * getOriginalItemStack, while a marked clone serves as the item handed out. Both getters return
 * clones, so callers never alter the stored stacks.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.game.specialitem.DeadSpecialItemUseHandler;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemType;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemUseHandler;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class SpecialItemImpl implements SpecialItem{

	private final String id;
	private final MessageBuilder nameText;
	private final Plugin plugin;
	private final ItemStack originalStack;
	private final ItemStack itemStack;
	/**
	 * Starts with the dead handler, so a use before setHandler still has a non-null handler.
	 */
	private SpecialItemUseHandler handler = DeadSpecialItemUseHandler.INSTANCE;

	public SpecialItemImpl(String id, Plugin plugin, String nameText, ItemStack stack){
		this.id = id;
		this.plugin = plugin;
		this.nameText = MessageBuilder.ofString(nameText);
		this.originalStack = stack;
		// Marks a clone, which leaves the caller's stack untagged.
		this.itemStack = SpecialItemImpl.markStack(stack.clone(), id);
	}

	@Override
	public SpecialItemType getType(){
		return SpecialItemType.PLUGIN;
	}

	@Override
	public String getId(){
		return this.id;
	}

	@Override
	public ItemStack getItemStack(){
		return this.itemStack.clone();
	}

	@Override
	public ItemStack getOriginalItemStack(){
		return this.originalStack.clone();
	}

	@Override
	public boolean isSpecialItem(final ItemStack itemStack){
		Validate.notNull(itemStack, "itemStack");

		// The cheap material comparison runs first. The identity check against GameAPI's lookup
		// then decides, so a tagged stack of another special item returns false.
		return itemStack.getType() == this.itemStack.getType()
				&& GameAPI.get().getSpecialItem(itemStack) == this;
	}

	@Override
	public Plugin getPlugin(){
		return this.plugin;
	}

	@Override
	public String getName(@Nullable final CommandSender sender){
		return this.nameText.done(sender, false);
	}

	@Override
	public SpecialItemUseHandler getHandler(){
		return this.handler;
	}

	@Override
	public void setHandler(final SpecialItemUseHandler handler){
		Validate.notNull(handler, "handler");

		this.handler = handler;
	}

	public static void markMeta(final ItemMeta meta, final String itemId){
		ItemTags.SPECIAL_ITEM.applyToMeta(meta);
		ServerVersion.getNms().setMetaData(meta, "id", new ItemIdTag(itemId));
	}

	public static ItemStack markStack(final ItemStack stack, final String itemId){
		// Bukkit's getItemMeta returns a copy, so the marked meta has to be written back with
		// setItemMeta. Without that step the stack would stay untagged.
		final ItemMeta meta = stack.getItemMeta();
		SpecialItemImpl.markMeta(meta, itemId);
		stack.setItemMeta(meta);
		return stack;
	}
}
