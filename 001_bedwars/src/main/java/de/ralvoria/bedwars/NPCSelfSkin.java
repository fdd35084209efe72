/*
 * An NPC that shows each viewer wearing that viewer's own skin, fetched by player at the moment it
 * is shown.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.Either;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class NPCSelfSkin extends NPCSkin {

	public NPCSelfSkin(HologramWorld owner, Location location) {
		super(owner, location);
	}

	@Override
	public EntityKind getKind() {
		return EntityKind.NPC_SELF; // overwrite
	}

	@Override
	public void showTo(Player p) {
		ServiceRegistry.skinFetcher.fetchSkin(Either.right(p), (profileContainer) -> runLater(() -> {
			// check if it is also still worth sending
			if (!this.getViewers().contains(p))
				return;
			if (!profileContainer.isPresent())
				return;

			// The skin is set on the shared profile just before the NPC is sent to this viewer.
			this.setSkin(profileContainer.get().getValue(), profileContainer.get().getSignature());

			super.showTo(p);
		}));
	}
}
