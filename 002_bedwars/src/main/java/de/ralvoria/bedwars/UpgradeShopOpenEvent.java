/*
 * Carries what a shop layout handler needs when an upgrade shop opens: the layout, the player and
 * their properties, the levels to show, a default title and an optional extra data object. The
 * class is abstract, so subclasses supply the remaining OpenEvent members. Every shown field is
 * set once in the constructor, and the level list is stored as passed rather than copied.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutHandler;
import de.ralvoria.bedwars.api.player.PlayerProperties;

import java.util.List;

import org.bukkit.entity.Player;

public abstract class UpgradeShopOpenEvent implements UpgradeShopLayoutHandler.OpenEvent {

    private final UpgradeShopLayout layout;
    private final Player player;
    private final PlayerProperties playerProperties;
    private final List<UpgradeLevel> upgradeLevels;
    private final String defaultGuiTitle;
    /**
     * Not final, although no shown method reassigns it.
     */
    private Object data;

    public UpgradeShopOpenEvent(UpgradeShopLayout layout, Player player, PlayerProperties playerProperties, List<UpgradeLevel> upgradeLevels, String defaultGuiTitle, Object data){
        this.layout = layout;
        this.player = player;
        this.playerProperties = playerProperties;
        this.upgradeLevels = upgradeLevels;
        this.defaultGuiTitle = defaultGuiTitle;
        this.data = data;
    }

    @Override
    public UpgradeShopLayout getLayout(){
        return this.layout;
    }

    @Override
    public Player getPlayer(){
        return this.player;
    }

    @Override
    public PlayerProperties getPlayerProperties(){
        return this.playerProperties;
    }

    @Override
    public String getDefaultGUITitle(){
        return this.defaultGuiTitle;
    }

    @Override
    public List<UpgradeLevel> getUpgradeLevels(){
        return this.upgradeLevels;
    }

    @Override
    public Object getData(){
        return this.data;
    }

    @Override
    public <T> T getData(T defaultValue){
        // Returns the default only when data is null. The cast is unchecked, so data of another
        // type fails with a ClassCastException where the caller uses the result, not here.
        return this.data != null ? (T) this.data : defaultValue;
    }
}
