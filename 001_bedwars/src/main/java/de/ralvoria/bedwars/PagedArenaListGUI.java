/*
 * Abstract setup page that shows every arena as a clickable icon inside the parent chest GUI.
 * Arenas are sorted by lowercase name and paged 28 at a time (7 columns by 4 rows), starting at
 * column 1, row 2. buildItems reloads the list from the remote API. Show and hide callbacks add or
 * remove a single arena and re-sort. Change events redraw either the whole page (renames, since
 * the order can shift) or only the one affected icon. The page, pageOffset and pageArenaCount
 * fields are shared between renderPage and the arrow handlers. Subclasses decide what clicking an
 * arena does.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.ArenaEvent.ArenaChangeType;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public abstract class PagedArenaListGUI extends SetupMainGUI.SetupPage {

    /**
     * Seven columns leave columns 0 and 8 free for the page arrows. One page holds 7 × 4 = 28
     * icons.
     */
    private final static int COLUMNS = 7,
            ITEMS_PER_PAGE = COLUMNS * 4;

    private final List<RemoteArena> arenas = new ArrayList<>();
    private int page = 0;

    private int pageOffset, pageArenaCount;

    public PagedArenaListGUI(SetupMainGUI parent, Player player) {
        super(parent, player);
    }

    protected abstract void onArenaClicked(RemoteArena arena);

    @Override
    public void buildItems() {
        this.arenas.clear();
        this.arenas.addAll(RemoteAPI.get().getArenas());
        sortArenas();

        renderPage();
    }

    @Override
    public void onArenaShow(RemoteArena arena, boolean refreshGUI) {
        this.arenas.add(arena);
        // The list is re-sorted after every change because both page rendering and single-icon
        // updates locate arenas by their index in it.
        sortArenas();

        if (refreshGUI)
            renderPage();
    }

    @Override
    public void onArenaHide(RemoteArena arena, boolean refreshGUI) {
        this.arenas.remove(arena);
        sortArenas();

        if (refreshGUI)
            renderPage();
    }

    @Override
    public void onArenaEvent(RemoteArena arena, ArenaChangeType type, boolean refreshGUI) {
        // When refreshGUI is false the event is dropped entirely; there is nothing to catch up on
        // later.
        if (!refreshGUI)
            return;

        // Only these change types cause a redraw; any other type is ignored.
        if (type != ArenaChangeType.PLAYER_ADD &&
                type != ArenaChangeType.PLAYER_REMOVE &&
                type != ArenaChangeType.ICON &&
                type != ArenaChangeType.RENAME &&
                type != ArenaChangeType.TEAMS_CHANGE &&
                type != ArenaChangeType.STATUS)
            return;

        if (type == ArenaChangeType.RENAME) {
            // A rename can move the arena to another index or page, so the whole page is redrawn.
            sortArenas();
            renderPage();
            return;
        }

        final int arenaIndex = this.arenas.indexOf(arena);
        // Example: index 30 gives floor(30 / 28) = 1, and indexInPage is 2, so x = 2, y = 0 and
        // the icon lands at column 3, row 2. An arena missing from the list has index -1, which
        // floors to page -1 and never matches, so the method returns.
        final int arenaPage = (int) Math.floor(arenaIndex / (float) ITEMS_PER_PAGE);

        if (arenaPage != this.page)
            return;

        final int indexInPage = arenaIndex - arenaPage * ITEMS_PER_PAGE;

        final int x = indexInPage % COLUMNS;
        final int y = indexInPage / COLUMNS;

        // Keeps the single-icon update inside the four list rows.
        if (y >= 4)
            return;

        // The +1 column and +2 row offsets match those used in renderPage.
        this.parent.setItem(this.parent.createArenaIcon(arena), x + 1, y + 2,
                (player, click, shift) -> onArenaClicked(arena));
    }

    private void renderPage() {
        // With no arenas the page shrinks to 5 rows and shows only a barrier in the centre cell
        // (4, 3).
        if (this.arenas.isEmpty()) {
            this.parent.setHeight(5);
            this.parent.setItem(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.BARRIER), ChatColor.RED + MessageBuilder.ofConfig(Message.SetupGUI_NoArenasCreated).done(player)),
                    4, 3);
            return;
        }

        // Example: 30 arenas on page 1 give offset 28 and count min(2, 28) = 2.
        this.pageOffset = this.page * ITEMS_PER_PAGE;
        this.pageArenaCount = Math.min(this.arenas.size() - this.pageOffset, ITEMS_PER_PAGE);

        // reset page if it is empty
        if (this.pageArenaCount == 0 && this.page >= 1) {
            // The recursion steps back one page at a time until a page with arenas is reached.
            this.page--;
            renderPage();
            return;
        }

        // Example: 2 arenas need 1 row, so the height is 2 header rows + 1 + 1 navigation row = 4.
        // A full page needs 4 rows and 7 in total, which is capped at MAX_HEIGHT.
        final int rows = (int) Math.ceil(this.pageArenaCount / (double) COLUMNS);

        this.parent.setHeight(Math.min(ChestGUI.MAX_HEIGHT, 2 + rows + 1));

        // render items
        int i = 0;

        for (int row = 0; row < rows; row++) {
            for (int x = 0; x < COLUMNS; x++) {
                if (i < this.pageArenaCount) {
                    final RemoteArena arena = this.arenas.get(i + this.pageOffset);

                    this.parent.setItem(this.parent.createArenaIcon(arena), x + 1, row + 2, (player, click, shift) -> onArenaClicked(arena));
                } else
                    this.parent.setItem((GUIItem) null, x + 1, row + 2);

                i++;
            }
        }

        // add empty under row
        if (this.parent.getHeight() != ChestGUI.MAX_HEIGHT) {
            // The bottom row is cleared only when the height wasn't capped. The arrows are drawn
            // into that same last row afterwards.
            for (int x = 0; x < ChestGUI.WIDTH; x++)
                this.parent.setItem((GUIItem) null, x, this.parent.getHeight() - 1);
        }

        // render prev page
        if (this.page >= 1)
            this.parent.setItem(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.ARROW), ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupGUI_PrevPage).done(player)),
                    0,this.parent.getHeight() - 1, (player, click, shift) -> {
                this.page--;
                SoundEffects.SETUPGUI_CLICK_SWITCH.play(this.player);
                renderPage();
            });
        else {
            // Without a previous page, column 0 is cleared from row 2 down, removing any stale
            // arrow.
            for (int y = 2; y < this.parent.getHeight(); y++)
                this.parent.setItem((GUIItem) null, 0, y);
        }

        // render next page
        if (this.arenas.size() > ITEMS_PER_PAGE * (this.page + 1))
            this.parent.setItem(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.ARROW), ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupGUI_NextPage).done(player)),
                    8, this.parent.getHeight() - 1, (player, click, shift) -> {
                        // A next page exists when arenas remain beyond the current one; for
                        // example, 30 > 28 on page 0.
                        this.page++;
                        SoundEffects.SETUPGUI_CLICK_SWITCH.play(this.player);
                        renderPage();
                    });
        else {
            for (int y = 2; y < this.parent.getHeight(); y++)
                this.parent.setItem((GUIItem) null, 8, y);
        }
    }

    private void sortArenas() {
        // Names are compared case-insensitively.
        Collections.sort(this.arenas, Comparator.comparing(a -> a.getName().toLowerCase()));
    }
}
