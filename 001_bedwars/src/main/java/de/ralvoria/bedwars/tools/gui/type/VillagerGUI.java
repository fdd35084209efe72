package de.ralvoria.bedwars.tools.gui.type;

import de.ralvoria.bedwars.api.event.player.PlayerTradeVillagerGUIEvent;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.VillagerOffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * A villager trade window with a list of offers. When a player takes the result of an offer, the
 * trade event is called and then the trade listeners.
 */
public class VillagerGUI extends GUI {

	/**
	 * Offers keep the order they were added in; getOffer returns the first one whose id matches.
	 */
	private final List<VillagerOffer> offers = new ArrayList<>();
	private final List<Consumer<PlayerTradeVillagerGUIEvent>> tradeListeners = new ArrayList<>();
	/**
	 * Being a linked set, it lists each player once, in the order they opened.
	 */
	private final Set<Player> viewers = new LinkedHashSet<>();

	public VillagerGUI(String title) {
		super(title);

		// trading moves the price and result items
		setItemsMoveable(true);
	}

	public void addOffer(VillagerOffer offer) {
		this.offers.add(offer);
	}

	public List<VillagerOffer> getOffers() {
		// This is a read-only view, so offers added later show through it.
		return Collections.unmodifiableList(this.offers);
	}

	/**
	 * The offer with the id, or null if the GUI has none such.
	 */
	public @Nullable VillagerOffer getOffer(UUID id) {
		for (VillagerOffer offer : this.offers) {
			if (offer.getId().equals(id))
				return offer;
		}

		return null;
	}

	public void registerTradeListener(Consumer<PlayerTradeVillagerGUIEvent> listener) {
		this.tradeListeners.add(listener);
	}

	public List<Consumer<PlayerTradeVillagerGUIEvent>> getTradeListeners() {
		return new ArrayList<>(this.tradeListeners); // a copy: listeners may add listeners
	}

	@Override
	public void open(Player player) {
		BedwarsAPILayer.INSTANCE.open(this, player);
		// The player is listed only after the API layer has opened the window.
		this.viewers.add(player);
	}

	@Override
	public List<Player> getPlayers() {
		// Players who went offline are dropped here, even if onClose never ran for them.
		this.viewers.removeIf(p -> !p.isOnline());

		return new ArrayList<>(this.viewers);
	}

	@Override
	public void onClose(Player player) {
		// Later getPlayers calls no longer list this player.
		this.viewers.remove(player);
	}
}
