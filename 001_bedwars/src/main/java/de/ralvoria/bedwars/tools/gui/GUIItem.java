package de.ralvoria.bedwars.tools.gui;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.inventory.ItemStack;

/**
 * An item shown in a GUI together with what happens when it is clicked. Any object may be
 * attached to it, e.g. the shop item it stands for.
 */
public class GUIItem implements Cloneable {

	private final ItemStack item;
	private final ClickListener listener;
	private @Nullable Object attachement;

	public GUIItem(ItemStack item, ClickListener listener) {
		this(item, listener, null);
	}

	public GUIItem(ItemStack item, ClickListener listener, @Nullable Object attachement) {
		this.item = item;
		// A null listener becomes the silent one, so getListener never returns null and callers
		// can invoke it without a check.
		this.listener = listener != null ? listener : ClickListener.Silent.INSTANCE;
		this.attachement = attachement;
	}

	public ItemStack getItem() {
		return this.item;
	}

	public ClickListener getListener() {
		return this.listener;
	}

	public @Nullable Object getAttachement() {
		return this.attachement;
	}

	public void setAttachement(@Nullable Object attachement) {
		this.attachement = attachement;
	}

	/**
	 * A copy with a copy of the item stack; the listener and the attachement are shared.
	 */
	@Override
	public GUIItem clone() {
		// A null stack stays null; a present one is cloned, so changing the copy's stack leaves
		// this item's stack as it is.
		return new GUIItem(this.item != null ? this.item.clone() : null, this.listener, this.attachement);
	}
}
