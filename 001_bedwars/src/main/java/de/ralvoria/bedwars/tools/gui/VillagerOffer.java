package de.ralvoria.bedwars.tools.gui;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * A trade of a villager GUI: one or two price stacks for a result stack. Each offer has an id.
 * {@link #getNextId()} tells the id that the next offer created on this thread will get, so that
 * it can be written into the result item before the offer exists.
 */
public class VillagerOffer {

	/**
	 * The id is kept per thread, so an id peeked by getNextId on one thread is never taken by an
	 * offer built on another thread.
	 */
	private static final ThreadLocal<UUID> NEXT_ID = new ThreadLocal<>();

	private final UUID id;
	private final ItemStack result;
	private final ItemStack firstPrice;
	private final @Nullable ItemStack secondPrice;

	public VillagerOffer(ItemStack result, ItemStack firstPrice) {
		this(result, firstPrice, null);
	}

	public VillagerOffer(ItemStack result, ItemStack firstPrice, @Nullable ItemStack secondPrice) {
		if (result == null)
			throw new IllegalArgumentException("result may not be null");
		if (firstPrice == null)
			throw new IllegalArgumentException("firstPrice may not be null");

		// This takes the id that getNextId may already have handed out, so an id written into the
		// result item matches this offer.
		this.id = takeNextId();
		this.result = result;
		this.firstPrice = firstPrice;
		this.secondPrice = secondPrice;
	}

	/**
	 * Takes the first one or two stacks as prices; a villager trade has room for no more.
	 */
	public VillagerOffer(ItemStack result, List<ItemStack> prices) {
		// An empty list throws IndexOutOfBoundsException here; stacks after the second are
		// ignored.
		this(result, prices.get(0), prices.size() >= 2 ? prices.get(1) : null);
	}

	/**
	 * The id that the next offer created on this thread will get.
	 */
	public static UUID getNextId() {
		UUID id = NEXT_ID.get();

		if (id == null) {
			id = UUID.randomUUID();
			NEXT_ID.set(id);
		}

		return id;
	}

	private static UUID takeNextId() {
		final UUID id = getNextId();

		// Removing the id makes the next getNextId draw a fresh random one, so two offers created
		// on the same thread never share an id.
		NEXT_ID.remove();
		return id;
	}

	public UUID getId() {
		return this.id;
	}

	public ItemStack getResult() {
		return this.result;
	}

	public ItemStack getFirstPrice() {
		return this.firstPrice;
	}

	public @Nullable ItemStack getSecondPrice() {
		return this.secondPrice;
	}

	public boolean hasSecondPrice() {
		return this.secondPrice != null;
	}
}
