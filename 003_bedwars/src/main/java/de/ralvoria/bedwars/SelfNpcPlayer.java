/*
 * Shows each viewer an NPC wearing that viewer's own skin. For each show it points the uuid at the
 * viewer, requests that skin, shows the entity, then clears the uuid.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.holographic.HologramManager;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class SelfNpcPlayer extends NpcPlayer {

	private boolean showing = false;
	
	public SelfNpcPlayer(HologramManager manager, Location location){
		super(manager, location);
	}

	@Override
	public EntityKind getType() {
		return EntityKind.NPC_SELF;
	}
	
	@Override
	protected void show(final Player p){
		// The flag makes a nested show call return at once while one is already running.
		if(this.showing)
			return;

		this.showing = true;
		this.uuid = p.getUniqueId();
		this.requestSkin();

		super.show(p);
		this.uuid = null;
		this.showing = false;
	}

}
