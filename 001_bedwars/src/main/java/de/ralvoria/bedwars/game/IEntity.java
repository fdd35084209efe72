package de.ralvoria.bedwars.game;

import de.ralvoria.bedwars.game.location.XYZYPW;

import java.io.Serializable;

/**
 * An entity that older versions placed (dealers, team selectors, hub villagers) as it was stored
 * in their entity file: its kind, where it stands and the parameters of its kind (a team
 * selector's team; a hub villager's mode and its arena filter). It is only read to convert it.
 */
@Deprecated
public class IEntity implements Serializable {

	/**
	 * Must stay 1: Java serialization rejects stored objects whose class declares a different
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	public IEntityType type;
	public XYZYPW loc;
	public Object[] param;

	public IEntityType getType(){
		return this.type;
	}

	public XYZYPW getLocation(){
		return this.loc;
	}

	public enum IEntityType {
		Dealer,
		UpgradeDealer,
		TeamSelect,
		Hub
	}
}
