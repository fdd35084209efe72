package de.ralvoria.bedwars.api.world.block;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

/**
 * A special block of another plug-in, identified by a namespaced id; its {@link Handler} stores its
 * data.
 */
public interface CustomBlock extends SpecialBlock {
	
	/**
	 * The namespaced id of the block's kind.
	 */
	String getId();
	
	void setId(String id);
	
	@Nullable Handler getHandler();
	
	void setHandler(@Nullable Handler handler);
	
	
	/**
	 * save and load work on the same JsonObject, so whatever save writes is what load gets back.
	 */
	interface Handler {
		
		void load(CustomBlock block, JsonObject data);
		
		void save(CustomBlock block, JsonObject data);
	}
}
