/*
 * Hotbar tool that puts a team selector in slot 3. Right-clicking it opens a chest GUI of enabled
 * teams, with a status skull under each team showing how many of the manager's getTeamStatus
 * checks pass. Clicking a team stores it and rebuilds the items. While no team is selected, slots
 * 4 to 6 hold placeholders; once one is, TeamTool and DealerToolHandler items for that team are
 * created instead.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

class TeamSelectTool extends SetupToolHandler {

    /**
     * Null until the first selection; it then stays set until this tool object is discarded.
     */
    private Team selectedTeam;

    TeamSelectTool(SetupToolSession session) {
        super(session);
    }

    @Override
    void createItem() {
        refreshItems();
    }

    private void refreshItems() {
        // Uses the selected team's wool colour, or white wool that glows while no team is chosen.
        final ItemStack item = ItemFactory.create(MaterialMapping.woolByIndex(
            this.selectedTeam != null
                ? this.selectedTeam.getDyeColor().getWoolData()
                : Team.WHITE.getDyeColor().getWoolData()
        ));

        if (this.selectedTeam == null)
            ItemUtils.setGlow(item, true);

        setSlot(3, new SetupToolSession.HotbarItem.Builder()
            .setItem(item)
            .setName(MessageBuilder.ofConfig(Message.SetupTool_SelectTeam))
            .setUseListener(this::openTeamMenu));

        if (this.selectedTeam == null) {
            for (int i = 4; i <= 6; i++)
                setSlot(i, createPlaceholder());
        } else {
            // Each selection creates new TeamTool and DealerToolHandler objects for the chosen
            // team.
            new TeamTool(this.session, this.selectedTeam).createItem();
            new DealerToolHandler(this.session).createItem();
        }
    }

    private void openTeamMenu(PlayerInteractEvent event) {
        // Only right-clicks, on a block or in the air, open the menu.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR)
            return;

        final Player player = this.session.getPlayer();
        final Arena2 arena = this.session.getArena();
        final List<Team> teams = Arrays.stream(Team.VALUES)
            .filter(team -> arena.getTeamManager().isTeamEnabled(team))
            .collect(Collectors.toList());

        final int rows;
        final int baseRowY;
        final int guiRows;

        // up to 7 teams fit into one row
        if (teams.size() <= 7) {
            // One team row at y 1 with statuses at y 2 in a 4-row GUI; with more than seven teams,
            // blocks start at y 0 and y 3 in a 5-row GUI.
            rows = 1;
            baseRowY = 1;
            guiRows = 4;
        } else {
            rows = 2;
            baseRowY = 0;
            guiRows = 5;
        }

        final ChestGUI gui = new ChestGUI(guiRows, MessageBuilder.ofConfig(Message.SetupTool_SelectTeam).done(player));

        for (int i = 0; i < teams.size(); i++) {
            final Team team = teams.get(i);
            // Example with nine teams: i 8 is in row 2, y = 0 + 3 = 3, x = 8 - 7 + 1 = 2, and its
            // status goes to y 4; i 0 lands at x 1, y 0.
            final int row = (i >= 7 ? 2 : 1);
            final int y = baseRowY + (row == 2 ? 3 : 0);
            final int x = i - ((row - 1) * 7) + 1;

            gui.setItem(new GUIItem(createTeamItem(team), (clicker, leftClick, shift) -> selectTeam(team)), x, y);
            gui.setItem(createStatusItem(team), x, y + 1);
        }

        // A single block is centred across columns 1 to 7, in both the team row and the status
        // row.
        if (rows == 1) {
            gui.formatRow(1, CenterFormat.CENTRALIZED_EVEN, 1, 7);
            gui.formatRow(2, CenterFormat.CENTRALIZED_EVEN, 1, 7);
        }

        // Only exactly fifteen teams centre the second block's rows; other two-row layouts stay
        // left-aligned.
        if (teams.size() == 15) {
            gui.formatRow(3, CenterFormat.CENTRALIZED_EVEN);
            gui.formatRow(4, CenterFormat.CENTRALIZED_EVEN);
        }

        SoundEffects.SETUPGUI_CLICK_PRIMARY.play(player);
        gui.open(player);
    }

    private void selectTeam(Team team) {
        this.selectedTeam = team;
        this.session.getPlayer().closeInventory();
        refreshItems();
        SoundEffects.SETUPGUI_CLICK_SWITCH.play(this.session.getPlayer());
    }

    private ItemStack createTeamItem(Team team) {
        final Player player = this.session.getPlayer();
        ItemStack item = team.newItemInstance();
        String additionalText = "";
        boolean overwrite;

        MaterialMapping mapping = MaterialMapping.findByMaterial(item.getType(), ItemKind.ITEM);
        // Falls back to wool in the team's dye colour when the team item has no mapped variant, or
        // on server minor versions up to 12 when MaterialUtil reports the material as supported.
        overwrite = mapping == null || mapping.getVariant() == null;

        if (ServerVersion.getCurrentHandler().getMinorVersion() <= 12 && MaterialUtil.isSupported(item.getType(), false))
            overwrite = true;

        if (overwrite)
            item = ItemFactory.create(MaterialMapping.woolByIndex(team.getDyeColor().getWoolData()));

        // The selected team is shown with a glow and an underlined name.
        if (this.selectedTeam == team) {
            ItemUtils.setGlow(item, true);
            additionalText = ChatColor.UNDERLINE.toString();
        }

        ItemUtils.setDisplayName(item, team.getBungeeChatColor() + additionalText + team.getDisplayName(player));
        return item;
    }

    private ItemStack createStatusItem(Team team) {
        final Player player = this.session.getPlayer();
        final Arena2 arena = this.session.getArena();
        final Map<Message, Boolean> status = this.session.getManager().getTeamStatus(arena, team);
        // Counts the passing checks. Skull is red when none pass, green when all pass, and yellow
        // otherwise. Example: two of four checks pass, giving a yellow skull named "2 / 4".
        final int completedCount = (int) status.values().stream().filter(e -> e).count();

        final SkullType2 skullType;

        if (completedCount == 0)
            skullType = SkullType2.RED_BALL;
        else
            skullType = completedCount == status.size()
                ? SkullType2.GREEN_BALL
                : SkullType2.YELLOW_BALL;

        final List<String> lore = new ArrayList<>(status.size());

        // One lore line per check, in map order, with a green tick or a red cross before the
        // check's message.
        for (Map.Entry<Message, Boolean> entry : status.entrySet()) {
            StringBuilder builder = new StringBuilder();

            if (entry.getValue())
                builder.append(ChatColor.DARK_GREEN).append("✔ ").append(ChatColor.GREEN);
            else
                builder.append(ChatColor.DARK_RED).append("✘ ").append(ChatColor.RED);

            builder.append(MessageBuilder.ofConfig(entry.getKey()).done(player));
            lore.add(builder.toString());
        }

        final ItemStack item = skullType.toItemStack();
        final ItemMeta itemMeta = item.getItemMeta();

        itemMeta.setDisplayName("" + ChatColor.DARK_GREEN + completedCount + " / " + status.size());
        itemMeta.setLore(lore);
        item.setItemMeta(itemMeta);
        return item;
    }
}
