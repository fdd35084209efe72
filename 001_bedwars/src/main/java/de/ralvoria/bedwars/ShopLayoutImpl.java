/*
 * Fixed description of one shop layout: its name, type, beta flag and handler, all set in the
 * constructor and never changed. The plugin it reports is the main plugin instance.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.shop.layout.ShopLayout;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayoutHandler;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayoutType;

import org.bukkit.plugin.Plugin;

public class ShopLayoutImpl implements ShopLayout {

    private final String name;
    private final ShopLayoutType type;
    private final boolean beta;
    private final ShopLayoutHandler handler;

    public ShopLayoutImpl(String name, ShopLayoutType type, boolean beta, ShopLayoutHandler handler){
        this.name = name;
        this.type = type;
        this.beta = beta;
        this.handler = handler;
    }

    @Override
    public ShopLayoutType getType(){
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
        // Every layout built this way reports the same plugin, whatever handler it wraps.
        return MBedwars.instance;
    }

    @Override
    public ShopLayoutHandler getHandler(){
        return this.handler;
    }
}
