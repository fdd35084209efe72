/*
 * Defines a plugin-supplied special item whose given stack is cloned and tagged with the
 * special-item marker and its id; that tagged copy is the one compared against. isSpecialItem
 * checks the material first, then asks GameAPI which special item a stack belongs to and requires
 * this exact instance. Getters return clones, so callers cannot change the stored stacks. The use
 * handler starts as the dead handler and can be replaced with any non-null one.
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

public class SpecialItemTags implements SpecialItem {

	private final String id;
	private final MessageBuilder messageBuilder;
	private final Plugin plugin;
	private final ItemStack originalItemStack;
	private final ItemStack itemStack;

	private SpecialItemUseHandler handler = DeadSpecialItemUseHandler.INSTANCE;

	public SpecialItemTags(String id, Plugin plugin, String name, ItemStack itemStack){
		this.id = id;
		this.plugin = plugin;
		this.messageBuilder = MessageBuilder.ofString(name);
		this.originalItemStack = itemStack;
		// Cloning first leaves the caller's stack untagged, so it can serve as the original stack.
		this.itemStack = tagItemStack(itemStack.clone(), id);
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
		return this.originalItemStack.clone();
	}

	@Override
	public boolean isSpecialItem(ItemStack itemStack){
		Validate.notNull(itemStack, "itemStack");

		// The material comparison is a cheap pre-check before the lookup, which must return this
		// same object, not just an equal one.
		return itemStack.getType() == this.itemStack.getType()
				&& GameAPI.get().getSpecialItem(itemStack) == this;
	}

	@Override
	public Plugin getPlugin(){
		return this.plugin;
	}

	@Override
	public String getName(@Nullable CommandSender player){
		return this.messageBuilder.done(player, false);
	}

	@Override
	public SpecialItemUseHandler getHandler(){
		return this.handler;
	}

	@Override
	public void setHandler(SpecialItemUseHandler handler){
		Validate.notNull(handler, "handler");

		this.handler = handler;
	}

	public static void tagMeta(ItemMeta meta, String id){
		// The marker is applied first, then the id is stored under the key "id" through the
		// server-version adapter.
		ItemTags.SPECIAL_ITEM.applyToMeta(meta);

		ServerVersion.getNms().setMetaData(meta, "id", new ItemIdTag(id));
	}

	public static ItemStack tagItemStack(ItemStack stack, String id){
		ItemMeta meta = stack.getItemMeta();

		tagMeta(meta, id);

		// Bukkit's getItemMeta returns a copy, so the tags reach the stack only once the meta is
		// written back; the passed stack itself is changed and returned.
		stack.setItemMeta(meta);

		return stack;
	}
}
