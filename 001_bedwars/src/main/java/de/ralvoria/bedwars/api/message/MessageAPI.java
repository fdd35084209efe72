package de.ralvoria.bedwars.api.message;

import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;

import java.util.Collection;
import java.util.Set;

/**
 * Access to how messages are put together and in which language.
 */
public interface MessageAPI {
	
	MessageProcessor getProcessor();
	
	MessageProcessor getDefaultProcessor();
	
	/**
	 * Sets the processor; when the plug-in of a processor other than the default one is disabled,
	 * the default one is restored.
	 */
	void setProcessor(MessageProcessor processor);
	
	PlayerLocaleFetcher getLocaleFetcher();
	
	PlayerLocaleFetcher getDefaultLocaleFetcher();
	
	/**
	 * Like the processor, there is a current fetcher and a default one that stays available.
	 */
	void setLocaleFetcher(PlayerLocaleFetcher localeFetcher);
	
	/**
	 * The languages for which language files are loaded.
	 */
	Set<String> getStoredLocales();
	
	/**
	 * Both return a boolean telling whether the collection of mappings changed.
	 */
	boolean registerDefaultMappings(DefaultMessageMappings mappings);
	
	boolean unregisterDefaultMappings(DefaultMessageMappings mappings);
	
	Collection<DefaultMessageMappings> getDefaultMappings();
	
	static MessageAPI get(){
		// The API layer provides the instance; this only delegates to it.
		return BedwarsAPILayer.INSTANCE.getMessageAPI();
	}
}
