package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.Hook;
import de.ralvoria.bedwars.api.hook.HookCategory;

import lombok.Getter;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Hook into OldCombatMechanics. Its "old-fishing-knockback" module gives fishing rods their knockback
 * itself; then the plug-in skips its own handling, and the server setup check reports settings of
 * the module that interfere with arenas. The settings are read from the plug-in's config.yml each
 * time, so that a reload of it is seen.
 */
public class OldCombatMechanicsHook implements Hook, ProjectileDamageGuard {

	public static final String PLUGIN_NAME = "OldCombatMechanics";

	@Getter private final Plugin hookedPlugin;

	public OldCombatMechanicsHook(Plugin plugin) {
		this.hookedPlugin = plugin;
	}

	@Override
	public Plugin getManagingPlugin() {
		// This plug-in manages the hook, not the hooked OldCombatMechanics.
		return MBedwars.instance;
	}

	@Override
	public HookCategory getCategory() {
		return HookCategory.MISCELLANEOUS;
	}

	private ConfigurationSection getFishingKnockbackSection() {
		// Null when OldCombatMechanics has no such section, so every getter below then reads
		// false.
		return this.hookedPlugin.getConfig().getConfigurationSection("old-fishing-knockback");
	}

	public boolean isOldFishingKnockbackEnabled() {
		final ConfigurationSection section = getFishingKnockbackSection();

		return section != null && section.getBoolean("enabled", false);
	}

	/**
	 * Whether the module leaves hits alone that another plug-in cancelled.
	 */
	public boolean isCheckCancelled() {
		final ConfigurationSection section = getFishingKnockbackSection();

		return section != null && section.getBoolean("checkCancelled", false);
	}

	/**
	 * Whether the module damages through an EntityDamageEvent of its own.
	 */
	public boolean isUseEntityDamageEvent() {
		final ConfigurationSection section = getFishingKnockbackSection();

		return section != null && section.getBoolean("useEntityDamageEvent", false);
	}

	@Override
	public boolean shouldIgnoreHits() {
		// While the module is enabled, every hit this guard is asked about is left to the module.
		return isOldFishingKnockbackEnabled();
	}
}
