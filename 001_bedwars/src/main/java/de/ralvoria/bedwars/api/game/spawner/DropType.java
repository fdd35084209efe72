/*
 * Holds the settings of a drop type, each with a getter and a setter: names, dropping materials,
 * icon, drop duration, hologram material, spawn sound and effect, spawn radius, merging, tranquil
 * and maximum nearby items. A CustomDropTypeHandler can be set directly or named by its id. Such a
 * handler then takes over dropping, holding, taking and giving, for example for another plug-in's
 * currency.
 */
package de.ralvoria.bedwars.api.game.spawner;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.VarParticle;
import de.ralvoria.bedwars.tools.VarSound;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A kind of item that spawners drop (e.g. iron, gold), as configured in the spawners config.
 */
public interface DropType {

	String getId();

	String getConfigName();

	void setConfigName(String name);

	String getConfigPluralName();

	void setConfigPluralName(String name);

	/**
	 * Passes a null sender, so the name is given for no particular viewer.
	 */
	default String getName(){
		return getName(null);
	}

	String getName(@Nullable CommandSender sender);

	String getName(@Nullable CommandSender sender, int amount);

	String getPluralName(@Nullable CommandSender sender);

	ItemStack[] getDroppingMaterials();

	/**
	 * The config values, kept apart from what getDroppingMaterials returns.
	 */
	ItemStack[] getConfigDroppingMaterials();

	void setConfigDroppingMaterials(ItemStack[] items);

	ItemStack getIcon();

	void setIcon(ItemStack item);

	/**
	 * Takes a nullable arena. A string expression can be stored beside the plain duration value.
	 */
	double getDropDuration(@Nullable Arena arena);

	void setDropDuration(double duration);

	@Nullable String getDropDurationExpression();

	void setDropDurationExpression(String expression);

	@Nullable ItemStack getHologramMaterial();

	void setHologramMaterial(@Nullable ItemStack item);

	@Nullable VarSound getSpawnSound();

	void setSpawnSound(@Nullable VarSound sound);

	@Nullable VarParticle getSpawnEffect();

	void setSpawnEffect(@Nullable VarParticle effect);

	int getSpawnRadius();

	void setSpawnRadius(int radius);

	boolean isTranquil();

	void setTranquil(boolean tranquil);

	boolean isMerging();

	void setMerging(boolean merging);

	int getMaxNearbyItems();

	void setMaxNearbyItems(int maxNearbyItems);

	@Nullable CustomDropTypeHandler getCustomHandler();

	void setCustomHandler(@Nullable CustomDropTypeHandler handler);

	@Nullable String getCustomHandlerId();

	void setCustomHandlerId(@Nullable String id);

	/**
	 * Has no setter here and can be null.
	 */
	@Nullable ConfigurationSection getCustomHandlerConfig();

	/**
	 * The amount of this drop type the player holds. CustomDropTypeHandler has its own
	 * getHoldingAmount.
	 */
	int getHoldingAmount(Player player);

	boolean isRegistered();
}
