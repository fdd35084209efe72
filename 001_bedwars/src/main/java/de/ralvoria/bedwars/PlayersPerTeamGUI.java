/*
 * Setup screen for the number of players per team. A sign between a minus and a plus button shows
 * the value both as text and as its stack size. maxPlayers holds the pending value, seeded from
 * the arena, and reaches the arena only through applyChanges. Each change redraws the sign and
 * refills row 5. Row 5 lists the voting-pool arenas that have this player count, paged with arrows
 * when they don't fit.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayersPerTeamGUI extends ArenaSetupGUI {

    /**
     * The 2 is replaced by the arena's value in the constructor.
     */
    private int maxPlayers = 2;

    public PlayersPerTeamGUI(Player player, Arena2 arena, @Nullable ArenaGUI parent, boolean selfopen) {
        super(player, arena, parent, selfopen);
        this.maxPlayers = arena.getPlayersPerTeam();
    }

    @Override
    protected int getRowCount() {
        return 6;
    }

    @Override
    public void applyChanges() {
        this.arena.setPlayersPerTeam(maxPlayers);
    }

    @Override
    protected void buildItems() {
        setItem(ItemUtils.setDisplayName(SkullType2.GREEN_PLUS.toItemStack(), ChatColor.GREEN + "+1"),
                5, 3, (player, click, shift) -> setMaxPlayers(maxPlayers + 1));
        setItem(ItemUtils.setDisplayName(SkullType2.RED_MINUS.toItemStack(), ChatColor.RED + "-1"),
                3, 3, (player, click, shift) -> setMaxPlayers(Math.max(maxPlayers - 1, 2)));

        final int maxPlayers = this.maxPlayers;
        // setMaxPlayers ignores an unchanged value, so the field is set to -1 first. This forces
        // the sign and arena list to render on every build, which also plays the switch sound.
        this.maxPlayers = -1;
        setMaxPlayers(maxPlayers);

        final ItemStack grayPane = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.GRAY_STAINED_GLASS_PANE), " ");

        for (int i = 0; i < ChestGUI.WIDTH; i++) {
            // Column 4 of row 4 is skipped because the hopper label goes there.
            if (i == 4)
                continue;

            setItem(grayPane, i, 4);
        }

        setItem(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.HOPPER), MessageBuilder.ofConfig(Message.SetupGUI_Configure_ArenasBelowInPool).done(player)),
                4, 4);
    }

    private void setMaxPlayers(final int maxPlayers) {
        // An unchanged value causes no sound and no redraw.
        if (this.maxPlayers == maxPlayers)
            return;

        this.maxPlayers = maxPlayers;

        SoundEffects.SETUPGUI_CLICK_SWITCH.play(player);

        final ItemStack item = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.OAK_SIGN_ITEM), MessageBuilder.ofConfig(Message.SetupGUI_Configure_TotalPlayers).setPlaceholder("amount", maxPlayers).done(player));

        // The maximum stack size is raised so the stack amount can mirror the value.
        ItemUtils.setMaxStackSize(item);
        item.setAmount(maxPlayers);

        setItem(item, 4, 3);

        populateArenaList();
    }

    private void populateArenaList() {
        final List<Arena2> arenas = ArenaVotingHandlerImpl.getArenasByMaxPlayers(maxPlayers).stream()
                .map(arena -> (Arena2) arena.getNative())
                .collect(Collectors.toList());
        // The AtomicReference lets the page lambda call itself from its own arrow handlers.
        final AtomicReference<Consumer<Integer>> showPage = new AtomicReference<>();

        showPage.set(page -> {
            // Page 0 starts at index 0 and shows 8 icons in columns 0–7. Later pages lose column 0
            // to the previous-page arrow and show 7 icons. So page 1 starts at 9 − 1 − 0 = 8, and
            // page 2 starts at 18 − 2 − 1 = 15.
            int index = page * 9 - page - Math.max(page - 1, 0), pos = 0;
            final int maxPos = 8;

            if (page >= 1) {
                setItem(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.ARROW), ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupGUI_PrevPage).done(player)),
                        pos++, 5, (player, click, shift) -> showPage.get().accept(page - 1));
            }

            // Column 8 is cleared first so a stale next arrow disappears; the loop below may place
            // it again.
            setItem((GUIItem) null, 8, 5);

            while (index != arenas.size()) {
                // Once column 8 is reached with arenas left, the next-page arrow goes there and
                // filling stops.
                if (pos == maxPos && arenas.size() > index) {
                    // show next page
                    setItem(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.ARROW), ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupGUI_NextPage).done(player)),
                            pos, 5, (player, click, shift) -> showPage.get().accept(page + 1));
                    break;
                }

                final Arena2 arena = arenas.get(index++);

                setItem(ItemUtils.setDisplayName(arena.getIcon(), ChatColor.WHITE + arena.getName()),
                        pos++, 5);
            }

            // Remaining columns up to 7 are blanked so icons from a longer page don't linger.
            while (pos < maxPos) {
                setItem((GUIItem) null, pos++, 5);
            }
        });

        // An empty pool clears row 5, except column 4, and shows a barrier in column 4.
        if (arenas.isEmpty()) {
            for (int i = 0; i < ChestGUI.WIDTH; i++) {
                if (i == 4)
                    continue;

                setItem((GUIItem) null, i, 5);
            }

            setItem(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.BARRIER), MessageBuilder.ofConfig(Message.SetupGUI_Configure_NoArenasInPool).done(player)),
                    4, 5);
        } else
            showPage.get().accept(0);
    }
}
