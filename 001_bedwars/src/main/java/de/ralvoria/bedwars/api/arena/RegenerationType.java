package de.ralvoria.bedwars.api.arena;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Locale;

public enum RegenerationType {
	REGION,
	WORLD,
	VOTING;

	public String getId(){
		// Locale.ENGLISH keeps ids like "region" the same whatever the server's default locale is.
		return name().toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Whether arenas of this type are played themselves (region or world); a voting arena only
	 * picks one of its pool.
	 */
	public boolean isNormal(){
		return this != VOTING;
	}

	/**
	 * Case-insensitive; null when no type has that id.
	 */
	@Nullable
	public static RegenerationType fromId(String id){
		for(RegenerationType type : values()){
			// Only the argument is trimmed; id must not be null.
			if(type.getId().equalsIgnoreCase(id.trim()))
				return type;
		}

		return null;
	}
}
