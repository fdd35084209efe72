/*
 * Shows the NPC with each viewer's own skin. Instead of sending packets at once, showTo fetches
 * that viewer's skin and shows the entity only once the fetch finds one.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.Either;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class SelfNpcSkin extends NpcSkin {

	public SelfNpcSkin(HologramContext ctx, Location loc) {
		super(ctx, loc);
	}

	@Override
	public SkinVariant getVariant() {
		return SkinVariant.NPC_SELF;
	}

	@Override
	protected void showTo(Player player){
		BedwarsGlobals.skinFetcher.fetchSkin(Either.right(player), (skin) -> runSync(() -> {
            // The viewer may have left while the fetch ran, and then nothing is sent.
            if(!getViewers().contains(player))
                return;

            // When no skin is found, the NPC is never shown to that viewer.
            if(skin.isPresent()){
                setSkin(skin.get().getValue(), skin.get().getSignature());
                super.showTo(player);

            }else
                return;
        }));
	}

}
