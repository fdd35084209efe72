/*
 * Mirrors each internal arena regeneration type with one API constant, so callers can use and
 * convert them without the internal enum; isNormal asks the wrapped constant.
 */
package de.ralvoria.bedwars.api;

public enum RegenerationType {
	Region(de.ralvoria.bedwars.game.arena.RegenerationType.Region),
	World(de.ralvoria.bedwars.game.arena.RegenerationType.World),
	MapVote(de.ralvoria.bedwars.game.arena.RegenerationType.MapVote),
	;
	
	private final de.ralvoria.bedwars.game.arena.RegenerationType nms;
	
	private RegenerationType(final de.ralvoria.bedwars.game.arena.RegenerationType nms){
		this.nms = nms;
	}
	
	public boolean isNormal(){
		return this.nms.isNormal();
	}
	
	/**
	 * Compares by identity over all constants and returns null when none wraps the given type,
	 * such as for null.
	 */
	public static RegenerationType fromNMS(final de.ralvoria.bedwars.game.arena.RegenerationType type){
		for(RegenerationType t:values()){
			if(t.nms == type)
				return t;
		}
		
		return null;
	}
	
	public de.ralvoria.bedwars.game.arena.RegenerationType getNms(){
		return this.nms;
	}
}
