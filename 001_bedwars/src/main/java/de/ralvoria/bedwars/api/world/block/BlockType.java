package de.ralvoria.bedwars.api.world.block;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

/**
 * The kinds of {@link SpecialBlock}s.
 */
public enum BlockType {
	/**
	 * The ids are what stored blocks refer to; renaming one makes older saves unreadable by
	 * fromId.
	 */
	RANKING_SIGN("ranking_sign"),
	RANKING_SKULL("ranking_skull"),
	JOIN_ARENA_SIGN("join_arena_sign"),
	CUSTOM("custom");
	
	private final String id;
	
	BlockType(String id){
		this.id = id;
	}
	
	/**
	 * The id under which blocks of this type are stored.
	 */
	public String getId(){
		return this.id;
	}
	
	/**
	 * Case-insensitive; returns null for an unknown id and also for null, since
	 * equalsIgnoreCase(null) is false.
	 */
	public static @Nullable BlockType fromId(String id){
		for(BlockType type:values()){
			if(type.id.equalsIgnoreCase(id))
				return type;
		}
		
		return null;
	}
}
