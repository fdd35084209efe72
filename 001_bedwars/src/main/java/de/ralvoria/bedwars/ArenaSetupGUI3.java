/*
 * Base for arena setup sub-screens in a chest GUI. Subclasses supply a row count and their own
 * items, and open() then draws a fixed frame around them. The top row holds a back arrow in column
 * 0 and the arena icon in column 4, with gray panes in any cell still empty. Row 1 is filled with
 * dark panes. The icon is redrawn when the tracked arena changes, and the screen navigates back
 * when that arena is removed.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.ArenaEvent.ArenaChangeType;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public abstract class ArenaSetupGUI3 extends ArenaGUI {

    protected final RemoteArena remoteArena;
    private final ArenaGUI parentGUI;

    public ArenaSetupGUI3(Player player, RemoteArena remoteArena, @Nullable ArenaGUI parent, String categoryName) {
        super(player);

        // Colour codes are stripped from the whole title, both the arena name and the category.
        setTitle(ChatColor.stripColor(remoteArena.getName() + " > " + categoryName));

        this.remoteArena = remoteArena;
        this.parentGUI = parent;
    }

    protected abstract int getRowCount();
    protected abstract void buildItems();

    @Override
    public boolean isAvailable() {
        return this.remoteArena.exists();
    }

    @Override
    public void onArenaRemoved(RemoteArena arena) {
        // Arenas are compared by reference, so only removal of this exact RemoteArena instance
        // leaves the screen.
        if (arena == this.remoteArena)
            goBack();
    }

    @Override
    public void onArenaChanged(RemoteArena arena, ArenaChangeType type) {
        if (arena == this.remoteArena)
            refreshHeader();
    }

    @Override
    public void open(Player player) {
        setHeight(getRowCount());

        refreshHeader();
        // buildItems runs before the frame is drawn. A subclass item placed in row 0 survives,
        // because only empty cells there get gray panes. Anything placed in row 1 is overwritten
        // by the dark panes.
        buildItems();

        // render back button
        setItem(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.ARROW), ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupGUI_GoBack).done(this.player)),
                0, 0, (player1, click, shift) -> {
            SoundEffects.SETUPGUI_CLICK_PREVIOUS.play(this.player);
            goBack();
        });

        // render separator
        final ItemStack darkGrayPane = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.BLACK_STAINED_GLASS_PANE), " ");
        final ItemStack grayPane = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.GRAY_STAINED_GLASS_PANE), " ");

        for (int i = 0; i < ChestGUI.WIDTH; i++) {
            if (getItem(i, 0) == null)
                setItem(grayPane, i, 0);
            setItem(darkGrayPane, i, 1);
        }

        super.open(player);
    }

    private void refreshHeader() {
        setItem(createArenaIcon(this.remoteArena), 4, 0);
    }

    private void goBack() {
        if (this.parentGUI != null) {
            // An ArenaSetupGUI2 parent is tied to this arena, so when the arena is gone the main
            // setup menu is shown instead. With no parent at all, the inventory is simply closed.
            if (this.parentGUI instanceof ArenaSetupGUI2 && !this.remoteArena.exists())
                ServiceRegistry.guiManager.showGUI(new SetupMainGUI(this.player));
            else
                ServiceRegistry.guiManager.showGUI(this.parentGUI);
        } else {
            player.closeInventory();
        }
    }
}
