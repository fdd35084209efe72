package de.ralvoria.bedwars.api.message;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * Texts for message ids that the language files don't know, supplied by another plug-in and
 * registered with {@link MessageAPI#registerDefaultMappings(DefaultMessageMappings)}. Ids are not
 * case-sensitive.
 */
public class DefaultMessageMappings {
	
	private final Plugin plugin;
	private final Map<String, String> messages = new HashMap<>();
	
	public DefaultMessageMappings(Plugin plugin, Map<String, String> messages){
		this.plugin = plugin;
		
		// Keys are lowercased with Locale.ROOT once here, so that get can match them. Keys that
		// differ only by case overwrite each other, and which one is kept depends on the map's
		// iteration order.
		for(Map.Entry<String, String> e:messages.entrySet())
			this.messages.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
	}
	
	public Plugin getPlugin(){
		return this.plugin;
	}
	
	public @Nullable String get(String messageId){
		// messageId must not be null, since it is lowercased first.
		return this.messages.get(messageId.toLowerCase(Locale.ROOT));
	}
}
