package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.Hook;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Manages the hooks into other plug-ins: one hook per {@link HookType}, made when the plug-in of
 * that name is enabled on the server (at start, or later through PluginEnableEvent) and dropped
 * when it gets disabled. Besides these, it keeps the hook into OldCombatMechanics, which has no
 * HookType, and the two listeners that the cloud and the parties hooks share.
 */
public class TimeoutService {

	/**
	 * EnumMap keeps hooks in HookType declaration order, and that order decides which hook getHook
	 * returns first. Every access to this map and to oldCombatMechanics holds the lock on this.
	 */
	private final Map<HookType, PluginHookBase> hooks = new EnumMap<>(HookType.class);
	private OldCombatMechanicsHook oldCombatMechanics;

	@Getter private final CloudSystemUpdater cloudSystemUpdater = new CloudSystemUpdater();
	@Getter private final PartiesFollowListener partiesFollowListener = new PartiesFollowListener();

	/**
	 * Hooks into every non-manual plug-in that is enabled already.
	 */
	public void start() {
		// Manual hook types are left out here. They are only made through autoHook with
		// includeManual.
		autoHook(MBedwars.instance, false, false, true, true);
	}

	/**
	 * Drops every hook; with callDisable each hook gets to clean up (onDisable) first.
	 */
	public void stop(boolean callDisable) {
		final List<HookType> types;

		synchronized (this) {
			// Copied under the lock so that each hook's onDisable runs in unregister without the
			// lock held.
			types = new ArrayList<>(this.hooks.keySet());
		}

		for (HookType type : types)
			unregister(type, callDisable);

		synchronized (this) {
			this.oldCombatMechanics = null;
		}
	}

	/**
	 * Hooks into every plug-in of a hook type that is enabled on the server and not hooked yet.
	 *
	 * @param managingPlugin the plug-in on whose behalf this happens, named in the log
	 * @param arenasLoading whether arenas are still being loaded; arenas loaded before a hook came
	 *                      up (e.g. slime worlds) only make use of it after a reload, which gets
	 *                      logged
	 * @param includeManual whether also the hook types are made that are only made on request
	 * @param logHooked whether each new hook gets logged
	 * @param logErrors whether failing hooks get logged
	 * @return the hooks that were made
	 */
	public Collection<PluginHookBase> autoHook(Plugin managingPlugin, boolean arenasLoading, boolean includeManual, boolean logHooked, boolean logErrors) {
		final List<PluginHookBase> made = new ArrayList<>();

		for (HookType type : HookType.values()) {
			if (type.isManual() && !includeManual)
				continue;

			final Plugin plugin = Bukkit.getPluginManager().getPlugin(type.getPluginName());

			// A plug-in that is installed but not enabled gets hooked later through
			// handlePluginState.
			if (plugin == null || !plugin.isEnabled())
				continue;

			final PluginHookBase hook = hook(type, plugin, managingPlugin, arenasLoading, logHooked, logErrors);

			if (hook != null)
				made.add(hook);
		}

		// OldCombatMechanics is tried on every call, whatever includeManual says.
		hookOldCombatMechanics(Bukkit.getPluginManager().getPlugin(OldCombatMechanicsHook.PLUGIN_NAME), logErrors);

		return made;
	}

	/**
	 * A plug-in got disabled: every hook into it is dropped.
	 */
	public void handlePluginState(Plugin plugin, boolean disabled) {
		if (!disabled) {
			// Enabling never includes manual types and always logs.
			handlePluginState(plugin, false, false, true, true);
			return;
		}

		final List<HookType> types = new ArrayList<>();

		synchronized (this) {
			for (Map.Entry<HookType, PluginHookBase> e : this.hooks.entrySet()) {
				if (e.getValue().getHookedPlugin() == plugin)
					types.add(e.getKey());
			}

			if (this.oldCombatMechanics != null && this.oldCombatMechanics.getHookedPlugin() == plugin)
				this.oldCombatMechanics = null;
		}

		for (HookType type : types)
			unregister(type, true);
	}

	/**
	 * A plug-in got enabled: the non-manual hook types of its name are hooked.
	 */
	public void handlePluginState(Plugin plugin, boolean arenasLoading, boolean includeManual, boolean logHooked, boolean logErrors) {
		for (HookType type : HookType.values()) {
			if (type.isManual() && !includeManual)
				continue;
			if (!type.getPluginName().equals(plugin.getName()))
				continue;

			hook(type, plugin, MBedwars.instance, arenasLoading, logHooked, logErrors);
		}

		if (OldCombatMechanicsHook.PLUGIN_NAME.equals(plugin.getName()))
			hookOldCombatMechanics(plugin, logErrors);
	}

	/**
	 * Makes and registers one hook. Returns null if the type is hooked already, has no class, or
	 * fails to load or enable. The lock is not held while the hook is created and enabled, so the
	 * type is checked again before it is stored.
	 */
	private @Nullable PluginHookBase hook(HookType type, Plugin plugin, Plugin managingPlugin, boolean arenasLoading, boolean logHooked, boolean logErrors) {
		synchronized (this) {
			if (this.hooks.containsKey(type))
				return null;
		}

		final PluginHookBase hook;

		// Throwable also catches linkage errors from a hook class whose plug-in API is missing. It
		// also catches errors from the static setup that Class.forName runs.
		try {
			hook = create(type);

			if (hook == null)
				return null;

			// Set before enable so the hook knows its plug-in while enabling.
			hook.hookedPlugin = plugin;
			hook.enable(plugin);
		} catch (Throwable e) {
			// most often the plug-in's API is of another version than the hook expects
			if (logErrors)
				Logger.error("Failed to hook into " + plugin.getName() + " (" + type.name() + "): " + e.getClass().getSimpleName() + ": " + e.getMessage(), "Hooks");

			return null;
		}

		synchronized (this) {
			if (this.hooks.containsKey(type)) {
				// hooked by another caller meanwhile
				disable(hook);
				return null;
			}

			this.hooks.put(type, hook);
		}

		if (logHooked) {
			Logger.info("Hooked into " + plugin.getName() + " v" + plugin.getDescription().getVersion()
					+ (managingPlugin != MBedwars.instance ? " (requested by " + managingPlugin.getName() + ")" : ""), "Hooks");
		}

		if (arenasLoading)
			Logger.warn("Hooked into " + plugin.getName() + " while arenas were being loaded. Arenas that were loaded before only make use of it after /bw reload", "Hooks");

		return hook;
	}

	private void hookOldCombatMechanics(@Nullable Plugin plugin, boolean logErrors) {
		if (plugin == null || !plugin.isEnabled())
			return;

		synchronized (this) {
			if (this.oldCombatMechanics != null)
				return;
		}

		// Only one instance is kept. If a concurrent caller stored one first, this one is dropped
		// without clean-up.
		try {
			final OldCombatMechanicsHook hook = new OldCombatMechanicsHook(plugin);

			synchronized (this) {
				if (this.oldCombatMechanics == null)
					this.oldCombatMechanics = hook;
			}
		} catch (Throwable e) {
			if (logErrors)
				Logger.error("Failed to hook into " + plugin.getName() + ": " + e.getClass().getSimpleName() + ": " + e.getMessage(), "Hooks");
		}
	}

	/**
	 * Drops the hook of the type; with callDisable it gets to clean up first. Returns false if there
	 * was none.
	 */
	public boolean unregister(HookType type, boolean callDisable) {
		final PluginHookBase hook;

		synchronized (this) {
			hook = this.hooks.remove(type);
		}

		if (hook == null)
			return false;

		if (callDisable)
			disable(hook);

		return true;
	}

	private static void disable(PluginHookBase hook) {
		// Errors in onDisable are only printed, so stop() and handlePluginState go on with the
		// other hooks.
		try {
			hook.onDisable();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public synchronized boolean isHooked(HookType type) {
		return this.hooks.containsKey(type);
	}

	public boolean isActive(HookType type) {
		return isHooked(type);
	}

	/**
	 * All hooks, including the one into OldCombatMechanics.
	 */
	public synchronized Collection<Hook> getAll() {
		// A copy, so the returned list doesn't follow later hooks or unhooks.
		final List<Hook> list = new ArrayList<>(this.hooks.values());

		if (this.oldCombatMechanics != null)
			list.add(this.oldCombatMechanics);

		return Collections.unmodifiableList(list);
	}

	/**
	 * The hooks that are of (or implement) the given class.
	 */
	public synchronized <T> List<T> getHooks(Class<T> clazz) {
		// A new list on each call. OldCombatMechanics always comes after the HookType hooks.
		final List<T> list = new ArrayList<>();

		for (PluginHookBase hook : this.hooks.values()) {
			if (clazz.isInstance(hook))
				list.add(clazz.cast(hook));
		}

		if (this.oldCombatMechanics != null && clazz.isInstance(this.oldCombatMechanics))
			list.add(clazz.cast(this.oldCombatMechanics));

		return list;
	}

	public <T> List<T> getHooksOfType(Class<T> clazz) {
		return getHooks(clazz);
	}

	public <T> List<T> getProviders(Class<T> clazz) {
		return getHooks(clazz);
	}

	/**
	 * The first hook that is of (or implements) the given class, or null if there is none.
	 */
	public @Nullable <T> T getHook(Class<T> clazz) {
		final List<T> list = getHooks(clazz);

		// The first in HookType declaration order, so when two hooks match, the earlier type wins.
		return list.isEmpty() ? null : list.get(0);
	}

	public @Nullable <T> T getService(Class<T> clazz) {
		return getHook(clazz);
	}

	public @Nullable <T> T get(Class<T> clazz) {
		return getHook(clazz);
	}

	/**
	 * The class of the hook implementation of each type. The classes are loaded by name when a
	 * hook is made: they link against the API of the plug-in they hook into, which may be missing
	 * (or of another version) on the server.
	 */
	private static final Map<HookType, String> HOOK_CLASSES = new EnumMap<>(HookType.class);

	static {
		HOOK_CLASSES.put(HookType.AdvancedReplay, "ReplayRecordingHook");
		HOOK_CLASSES.put(HookType.XReplay, "XReplayHook");
		HOOK_CLASSES.put(HookType.Cloud_CaveCloud, "CaveCloudHook");
		HOOK_CLASSES.put(HookType.Cloud_CloudNetV2, "CloudNetV2Hook");
		HOOK_CLASSES.put(HookType.Cloud_CloudNetV3, "CloudNetV3Hook");
		HOOK_CLASSES.put(HookType.Cloud_CloudNetV4, "CloudNetV4Hook");
		HOOK_CLASSES.put(HookType.Cloud_CloudSystem, "CloudSystemApiHook");
		HOOK_CLASSES.put(HookType.Cloud_ReformCloud, "ReformCloudHook");
		HOOK_CLASSES.put(HookType.Cloud_TimoCloud, "TimoCloudHook");
		HOOK_CLASSES.put(HookType.Coins_DKCoins, "CoinsDKCoinsProvider");
		HOOK_CLASSES.put(HookType.Coins_NickAPI, "NickAPICoinsProvider");
		HOOK_CLASSES.put(HookType.Coins_PvPLevels, "PvPLevelsCoinsProvider");
		HOOK_CLASSES.put(HookType.Vault, "VaultHook");
		HOOK_CLASSES.put(HookType.EssentialsGroupManager, "GroupManagerHook");
		HOOK_CLASSES.put(HookType.EssentialsX, "EssentialsHook");
		HOOK_CLASSES.put(HookType.Nick_AutoNicker, "AutoNickerNickProvider");
		HOOK_CLASSES.put(HookType.Nick_BetterNick, "BetterNickHook");
		HOOK_CLASSES.put(HookType.Nick_CMI, "CmiNickHook");
		HOOK_CLASSES.put(HookType.Nick_EazyNick, "EazyNickHook");
		HOOK_CLASSES.put(HookType.Nick_NametagEdit, "NametagEditHook");
		HOOK_CLASSES.put(HookType.Nick_NickAPI, "EvapedNickHook");
		HOOK_CLASSES.put(HookType.Nick_NickNamer, "NickNamerHook");
		HOOK_CLASSES.put(HookType.Nick_VipHide, "VipHideHook");
		HOOK_CLASSES.put(HookType.HaoNick_NickAPI, "HaoNickHook");
		HOOK_CLASSES.put(HookType.Parties, "PartiesHookImpl");
		HOOK_CLASSES.put(HookType.PartyAndFriends_BungeeExtended, "PartyAndFriendsBungeeExtendedHook");
		HOOK_CLASSES.put(HookType.PartyAndFriends_SpigotApi, "PartyAndFriendsSpigotApiHook");
		HOOK_CLASSES.put(HookType.PartyAndFriends_SpigotExtended, "PartyAndFriendsSpigotExtendedHook");
		HOOK_CLASSES.put(HookType.Placeholder_PlaceholderAPI, "PlaceholderApiHook");
		HOOK_CLASSES.put(HookType.FeatherBoard, "FeatherBoardHook");
		HOOK_CLASSES.put(HookType.TAB, "TabScoreboardHook");
		HOOK_CLASSES.put(HookType.Plan, "PlanHook");
		HOOK_CLASSES.put(HookType.ProtocolHack_ProtocolSupport, "ProtocolSupportVersionProvider");
		HOOK_CLASSES.put(HookType.ProtocolHack_ViaVersion, "ViaVersionProvider");
		HOOK_CLASSES.put(HookType.ProtocolLib, "ProtocolLibHook");
		HOOK_CLASSES.put(HookType.Floodgate, "FloodgateHook");
		HOOK_CLASSES.put(HookType.Geyser, "GeyserHook");
		HOOK_CLASSES.put(HookType.RegionEdit, "WorldEditSelectionTool");
		HOOK_CLASSES.put(HookType.SlimeWorldManager, "SlimeBackendSelector");
	}

	private static @Nullable PluginHookBase create(HookType type) throws ReflectiveOperationException {
		final String className = HOOK_CLASSES.get(type);

		// Types without an entry are never hooked, and nothing is logged.
		if (className == null)
			return null;

		// Names resolve in this class's package and class loader. initialize=true runs the class's
		// static setup here, inside hook's try.
		final Class<?> clazz = Class.forName(TimeoutService.class.getPackage().getName() + "." + className, true, TimeoutService.class.getClassLoader());

		// Needs a no-arg constructor this class can reach. Otherwise the reflective exception is
		// caught and logged in hook.
		return (PluginHookBase) clazz.getDeclaredConstructor().newInstance();
	}
}
