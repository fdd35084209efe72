/*
 * Exposes hook management to other plugins. Hooks come from two sources: the hook manager, and
 * three typed registries for parties, nicknaming and cloud-system hooks that map each externally
 * registered hook to an undo runnable. Registering files that runnable in the registry and in the
 * managing plugin's cleanup list, so the hook is unregistered when that plugin's cleanups run;
 * unregisterHook removes both entries. Queries merge every source into one set.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.CloudSystemHook;
import de.ralvoria.bedwars.api.hook.Hook;
import de.ralvoria.bedwars.api.hook.HookAPI;
import de.ralvoria.bedwars.api.hook.HookCategory;
import de.ralvoria.bedwars.api.hook.NicknamingHook;
import de.ralvoria.bedwars.api.hook.PartiesHook;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.plugin.Plugin;

public class HookAPIImpl implements HookAPI {

	@Override
	public Collection<Hook> getHooks() {
		// A HashSet merges the sources, so a hook present in more than one is listed once. The
		// returned view cannot be modified.
		final Set<Hook> list = new HashSet<>();

		list.addAll(ServiceRegistry.hookManager.getAll());
		list.addAll(Registries.partiesHookRunnables.getKeys());
		list.addAll(Registries.nicknamingHookRunnables.getKeys());
		list.addAll(Registries.cloudHookRunnables.getKeys());

		return Collections.unmodifiableCollection(list);
	}

	@Override
	public Collection<Hook> getHooksByHooked(final Plugin hooked) {
		Validate.notNull(hooked, "plugin");

		// Plugins are compared by identity (==), not equals.
		return getHooks().stream()
				.filter(h -> h.getHookedPlugin() == hooked)
				.collect(Collectors.toList());
	}

	@Override
	public Collection<Hook> getHooksByManaging(final Plugin plugin) {
		Validate.notNull(plugin, "plugin");

		return getHooks().stream()
				.filter(h -> h.getManagingPlugin() == plugin)
				.collect(Collectors.toList());
	}

	@Override
	public String[] getAutoPluginNames() {
		// Returns the plugin names of every hook type not marked manual, in the enum's declaration
		// order.
		return Arrays.stream(HookType.values())
				.filter(type -> !type.isManual())
				.map(HookType::getPluginName)
				.toArray(String[]::new);
	}

	@Override
	public Collection<? extends Hook> tryAutoHook(final Plugin managingPlugin) {
		Validate.notNull(managingPlugin, "plugin");

		// The second argument is true only while arenas are still loading and the config is past
		// its initial state; the other flags are fixed.
		return ServiceRegistry.hookManager.autoHook(
				managingPlugin,
				ArenaStorage2.hasLoadingArenas() && !ConfigManager2.isInitial(),
				false,
				false,
				true);
	}

	@Override
	public boolean unregisterHook(final Hook hook) {
		Validate.notNull(hook, "hook");

		// remove from registries
		Optional<Runnable> opt = Optional.empty();
		boolean isKnownHook = true;

		// Only the first matching type in this chain is handled, checked in the order parties,
		// nicknaming, cloud. A hook implementing several of them is removed from one registry
		// only.
		if(hook instanceof PartiesHook)
			opt = Registries.partiesHookRunnables.removeKey((PartiesHook) hook);
		else if(hook instanceof NicknamingHook)
			opt = Registries.nicknamingHookRunnables.removeKey((NicknamingHook) hook);
		else if(hook instanceof CloudSystemHook)
			opt = Registries.cloudHookRunnables.removeKey((CloudSystemHook) hook);
		else
			isKnownHook = false;

		if(isKnownHook) {
			// make sure it's in a registry
			if(!opt.isPresent())
				return false;

			// remove from assigned plugin cleanups
			ConfigUtil.removePluginRunnable(hook.getManagingPlugin(), opt.get());
		}
		
		// PluginHookBase hooks are also unregistered from the hook manager by type, and success
		// returns true. Otherwise the result is whether the hook was a known registry type; for
		// example, an unknown type whose manager unregister fails returns false.
		if(hook instanceof PluginHookBase)
			if(ServiceRegistry.hookManager.unregister(((PluginHookBase) hook).getType(), true))
				return true;

		return isKnownHook;
	}

	@Override
	public PartiesHook[] getPartiesHooks() {
		// Copies the registry's keys into a new array sized from the registry.
		return Registries.partiesHookRunnables.getKeys().toArray(new PartiesHook[Registries.partiesHookRunnables.size()]);
	}

	@Override
	public boolean registerPartiesHook(final PartiesHook hook) {
		return registerHook(hook, Registries.partiesHookRunnables, HookCategory.PARTIES,
				() -> ServiceRegistry.hookManager.getPartiesFollowListener().register());
	}

	@Override
	public NicknamingHook[] getNicknamingHooks() {
		return Registries.nicknamingHookRunnables.getKeys().toArray(new NicknamingHook[Registries.nicknamingHookRunnables.size()]);
	}

	@Override
	public boolean registerNicknamingHook(final NicknamingHook hook) {
		return registerHook(hook, Registries.nicknamingHookRunnables, HookCategory.NICKNAMING, null);
	}

	@Override
	public CloudSystemHook[] getCloudSystemHooks() {
		return Registries.cloudHookRunnables.getKeys().toArray(new CloudSystemHook[Registries.cloudHookRunnables.size()]);
	}

	@Override
	public boolean registerCloudSystemHook(final CloudSystemHook hook) {
		return registerHook(hook, Registries.cloudHookRunnables, HookCategory.CLOUD_SYSTEM,
				() -> ServiceRegistry.hookManager.getCloudSystemUpdater().register());
	}

	/**
	 * Rejects a duplicate by returning false, and throws if the managing plugin is null or
	 * unstable or if the category does not match. Only then does it store the hook and run the
	 * optional follow-up.
	 */
	private <T extends Hook> boolean registerHook(final T hook, final Registries<T, Runnable> registry, final HookCategory expectedCategory, final @Nullable Runnable afterRegister) {
		Validate.notNull(hook, "hook");

		if(registry.containsKey(hook))
			return false;
		if(hook.getManagingPlugin() == null)
			throw new IllegalStateException("Managing plugin of hook is null");
		// Calls getManagingPlugin twice and requires the same instance both times, because the
		// undo runnable is filed under that plugin and must be found there again.
		if(hook.getManagingPlugin() != hook.getManagingPlugin())
			throw new IllegalStateException("Managing plugin of hook has weird behaviour");
		if(hook.getCategory() != expectedCategory)
			throw new IllegalStateException("Expected category " + expectedCategory);

		// Undo goes through unregisterHook, which also removes this runnable from the plugin's
		// cleanup list.
		final Runnable undo = () -> unregisterHook(hook);

		ConfigUtil.addPluginRunnable(hook.getManagingPlugin(), undo);
		registry.store(hook, undo);

		// The follow-up runs only after the hook is stored, so the listener or updater it
		// registers can already see the hook.
		if(afterRegister != null)
			afterRegister.run();

		return true;
	}
	
}
