/*
 * Holds the state of one open shop view: layout, player, arena, player properties, pages, optional
 * extra data and the page shown now, and answers the layout handler from that state. Titles come
 * from ShopLayoutConfig. A page title replaces the shop title only when a page is open and the
 * config turns this on. build(page) hands off to the two-argument build with null.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayout;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayoutHandler;
import de.ralvoria.bedwars.api.player.PlayerProperties;
import de.ralvoria.bedwars.tools.gui.GUIItem;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.entity.Player;

@Getter
@AllArgsConstructor
public abstract class ShopGuiBase implements ShopLayoutHandler.OpenEvent {

    private final ShopLayout layout;
    private final Player player;
    private final Arena arena;
    private final PlayerProperties playerProperties;
    private final List<ShopPage> pages;
    private final Object data;
    private ShopPage openPage;

    /**
     * Builds and opens the shop anew, at the page that is open now.
     */
    public abstract void refresh();

    @Override
    public void setOpenPage(ShopPage page){
        this.openPage = page;
    }

    @Override
    public String getDefaultGUITitle(){
        return ShopLayoutConfig.shopTitle.done(this.player, false);
    }

    @Override
    public GUIItem build(ShopPage page){
        return build(page, null);
    }

    @Override
    public String getSituationalGUITitle(){
        if(this.openPage != null && isGUITitleAsShopPage()){
            // Uses the configured title for the page's original; without one, the page's display
            // name with color codes stripped.
            final MessageBuilder mb = ShopLayoutConfig.pageTitles.get(this.openPage.getOriginal());

            if(mb == null)
                return NumberFormatter.stripColor(
                        this.openPage.getDisplayName(this.player));
            else
                return mb.done(this.player, false);
        }else
            return ShopLayoutConfig.shopTitle.done(this.player, false);
    }

    @Override
    public boolean isGUITitleAsShopPage(){
        return ShopLayoutConfig.guiTitleAsPage;
    }

    @Override
    public List<? extends ShopItem> getPageItems(){
        // With no open page this is an empty list; otherwise only the items visible in this arena
        // to this player.
        return this.openPage != null ? this.openPage.getVisiblePageItems(this.arena, this.player) : new ArrayList<>();
    }

    @Override
    public <T> T getData(T defaultValue){
        // Unchecked cast: stored data of another type than the caller expects fails only where the
        // result is used.
        return this.data != null ? (T) this.data : defaultValue;
    }
}
