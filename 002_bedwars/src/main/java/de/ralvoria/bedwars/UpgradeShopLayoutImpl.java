/*
 * Fixed description of an upgrade shop layout: display name, the enum type it stands for, a beta
 * flag and its handler, all set once in the constructor.
 * UpgradeShopLayoutTypeWrapper2.registerDefaultLayouts creates and registers the built-in
 * instances.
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

    public UpgradeShopLayoutImpl(String name, UpgradeShopLayoutType type, boolean beta, UpgradeShopLayoutHandler handler){
        this.name = name;
        this.type = type;
        this.beta = beta;
        this.handler = handler;
    }

    @Override
    public UpgradeShopLayoutType getType(){
        return this.type;
    }

    @Override
    public String getName(){
        return this.name;
    }

    @Override
    public boolean isBeta(){
        return this.beta;
    }

    @Override
    public Plugin getPlugin(){
        // Ownership is always reported as the plugin's shared instance.
        return MBedwars.instance;
    }

    @Override
    public UpgradeShopLayoutHandler getHandler(){
        return this.handler;
    }
}
