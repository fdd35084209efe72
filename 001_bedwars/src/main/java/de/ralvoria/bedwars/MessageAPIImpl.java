/*
 * Holds the active message processor and player locale fetcher, each starting at its default, and
 * lets other plugins replace them or register default message mappings. A non-default replacement
 * is tied to its plugin through a cleanup runnable that restores the default. Replacing it again
 * removes the outgoing plugin's runnable first, so that plugin no longer resets the value later.
 * Mappings follow the same pattern, with a registry of undo runnables.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.message.DefaultMessageMappings;
import de.ralvoria.bedwars.api.message.MessageAPI;
import de.ralvoria.bedwars.api.message.MessageProcessor;
import de.ralvoria.bedwars.api.message.PlayerLocaleFetcher;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;

public class MessageAPIImpl implements MessageAPI {

	@Getter private final MessageProcessor defaultProcessor = new BedwarsMessageProcessor();
	@Getter private MessageProcessor processor = this.defaultProcessor;
	private Runnable processorResetTask;

	@Getter private final PlayerLocaleFetcher defaultLocaleFetcher = new PlayerLocaleFetcherImpl();
	@Getter private PlayerLocaleFetcher localeFetcher = this.defaultLocaleFetcher;
	private Runnable localeFetcherResetTask;

	@Override
	public void setProcessor(final MessageProcessor processor) {
		Validate.notNull(processor, "processor");

		// undo previous processor
		if(!this.processor.isDefault())
			Registries.pluginCleanups.find(this.processor.getPlugin()).get().remove(this.processorResetTask);

		// register for cleanup
		if(!processor.isDefault()) {
			// The reset task calls this method with the default. That removes this same task from
			// the plugin's cleanups and, because the default is not registered, adds no new task.
			this.processorResetTask = () -> setProcessor(getDefaultProcessor());

			ConfigUtil.addPluginRunnable(processor.getPlugin(), this.processorResetTask);
		}

		// Assigned last, so the removal above still sees the outgoing processor and its task.
		this.processor = processor;
	}

	@Override
	public void setLocaleFetcher(final PlayerLocaleFetcher localeFetcher) {
		Validate.notNull(localeFetcher, "fetcher");

		// undo previous fetcher
		if(!this.localeFetcher.isDefault())
			Registries.pluginCleanups.find(this.localeFetcher.getPlugin()).get().remove(this.localeFetcherResetTask);

		// register for cleanup
		if(!localeFetcher.isDefault()) {
			// Resets the same way as the processor: setting the default removes this task and
			// registers nothing new.
			this.localeFetcherResetTask = () -> setLocaleFetcher(getDefaultLocaleFetcher());

			ConfigUtil.addPluginRunnable(localeFetcher.getPlugin(), this.localeFetcherResetTask);
		}

		this.localeFetcher = localeFetcher;
	}

	@Override
	public Set<String> getStoredLocales() {
		// Keys of the message store's locale maps, as a read-only view.
		return Collections.unmodifiableSet(Message.getStore().getLocaleMaps().keySet());
	}

	@Override
	public boolean registerDefaultMappings(final DefaultMessageMappings mappings) {
		Validate.notNull(mappings, "mappings");

		// A duplicate registration returns false without adding a second cleanup task.
		if(Registries.messageMappingRunnables.containsKey(mappings))
			return false;

		final Runnable task = () -> unregisterDefaultMappings(mappings);

		Registries.messageMappingRunnables.store(mappings, task);
		// The mappings are unregistered automatically when their plugin's cleanups run.
		ConfigUtil.addPluginRunnable(mappings.getPlugin(), task);
		return true;
	}

	@Override
	public boolean unregisterDefaultMappings(final DefaultMessageMappings mappings) {
		Validate.notNull(mappings, "mappings");

		final Optional<Runnable> task = Registries.messageMappingRunnables.removeKey(mappings);

		if(!task.isPresent())
			return false;

		// Removes the cleanup task so it does not run again for mappings that are already gone.
		ConfigUtil.removePluginRunnable(mappings.getPlugin(), task.get());
		return true;
	}

	@Override
	public Collection<DefaultMessageMappings> getDefaultMappings() {
		return Collections.unmodifiableCollection(Registries.messageMappingRunnables.getKeys());
	}

}
