/*
 * Value holder that pairs a shop layout's display name, enum type, beta flag and handler; the
 * wrapper class creates one for each built-in type.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutHandler;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutType;

import org.bukkit.plugin.Plugin;

public class UpgradeShopLayoutImpl implements UpgradeShopLayout {

	private final String name;
	private final UpgradeShopLayoutType type;
	private final boolean beta;

	private final UpgradeShopLayoutHandler handler;

	public UpgradeShopLayoutImpl(String name, UpgradeShopLayoutType type, boolean beta, UpgradeShopLayoutHandler handler) {
		this.name = name;
		this.type = type;
		this.beta = beta;
		this.handler = handler;
	}

	@Override
	public UpgradeShopLayoutType getType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isBeta() {
		return beta;
	}

	@Override
	public Plugin getPlugin() {
		// Not stored per instance: every layout reports the main plugin instance as its owner.
		return MBedwars.instance;
	}

	@Override
	public UpgradeShopLayoutHandler getHandler() {
		return handler;
	}
}
