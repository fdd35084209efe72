/*
 * Setup screen for one team of an arena. It shows a wool icon in the team's colour and three row-2
 * buttons that run arena commands: teleport to the team spawn, obtain a team-coloured bed, and set
 * the spawn at the player's position. The screen is available only while the arena exists and the
 * team is among its enabled teams. The teleport button appears only once a spawn is stored. A
 * TEAM_SPAWN_SET event rebuilds the items so the button shows up after a spawn is set.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.ArenaEvent.ArenaChangeType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.GUIItem;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class TeamSettingsGUI extends ArenaSetupGUI3 {

    private final Arena2 arena;
    private final Team team;

    public TeamSettingsGUI(Player player, Arena2 arena, @Nullable ArenaGUI parent, Team team) {
        super(player, arena.getRemote(), parent, team.getDisplayName(player));
        this.arena = arena;
        this.team = team;
    }

    @Override
    protected int getRowCount() {
        return 3;
    }

    @Override
    public boolean isAvailable() {
        // Disabling the team makes the screen unavailable.
        return super.isAvailable() && this.arena.getTeamData().getEnabledTeams().contains(this.team);
    }

    @Override
    protected void buildItems() {
        // render icon
        setItem(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.woolByIndex(this.team.getDyeColor().getWoolData())), this.team.getBungeeChatColor() + this.team.getDisplayName(this.player)),
                8, 0);

        // render teleport
        if (this.arena.getTeamData().getTeamSpawns().containsKey(this.team)) {
            // Without a stored spawn the slot is cleared instead, so a rebuild also removes an old
            // teleport button.
            setItem(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.ENDER_PEARL), MessageBuilder.ofConfig(Message.SetupGUI_TeamButton_TeleportSpawn)
                            .setPlaceholder("team", this.team.getBungeeChatColor() + this.team.getDisplayName(this.player))
                            .done(this.player)),
                    1, 2, (player, click, shift) -> {
                        SoundEffects.SETUPGUI_CLICK_PRIMARY.play(this.player);
                        runArenaCommand(this.arena.getName(), "team tpspawn", "%s", this.team.name());
                    });
        } else
            setItem((GUIItem) null, 1, 2);

        // render obtain bed
        setItem(ItemUtils.setNameAndLore(
                ItemUtils.applyTeamColor(new ItemStack(MaterialUtil.toItemMaterial(Config2.bed_block.getMaterial())), this.team),
                MessageBuilder.ofConfig(Message.SetupGUI_TeamButton_ObtainBed)
                        .setPlaceholder("team", this.team.getBungeeChatColor() + this.team.getDisplayName(this.player))
                        .done(this.player),
                ChatColor.GRAY), 4, 2, (player, click, shift) -> {
            // The bed is built from the configured bed block's item material and coloured for this
            // team.
            SoundEffects.SETUPGUI_CLICK_PRIMARY.play(this.player);
            runArenaCommand(this.arena.getName(), "team getbed", this.team.name());
        });

        // render set spawn
        setItem(ItemUtils.setNameAndLore(ItemFactory.create(MaterialMapping.SHEEP_SPAWN_EGG), MessageBuilder.ofConfig(Message.SetupGUI_TeamButton_SetSpawn)
                .setPlaceholder("team", this.team.getBungeeChatColor() + this.team.getDisplayName(this.player))
                .done(this.player), ChatColor.GRAY), 7, 2, (player, click, shift) -> {
            // Setting a spawn needs the arena's world; without it the click fails with a sound and
            // a message.
            if (this.arena.getWorld() == null) {
                SoundEffects.SETUPGUI_FAILURE.play(this.player);
                this.arena.sendWorldMissing(this.player);
                return;
            }

            // check if inside arena region
            final List<?> regionArenas = ServiceRegistry.arenaManager.getArenasAt(this.player.getLocation());

            // The player must stand inside this arena's region only, compared by reference, before
            // a spawn can be set.
            if (regionArenas.size() != 1 || regionArenas.get(0) != this.arena) {
                SoundEffects.SETUPGUI_FAILURE.play(this.player);
                MessageBuilder.ofConfig(Message.NotInsideArena)
                        .setPlaceholder("arena", this.arena.getName())
                        .send(this.player);
                return;
            }

            SoundEffects.SETUPGUI_CLICK_PRIMARY.play(this.player);
            runArenaCommand(this.arena.getName(), "team setspawn", this.team.name());
        });
    }

    @Override
    public void onArenaChanged(RemoteArena arena, ArenaChangeType type) {
        // The base class redraws the header icon for any change to this arena.
        super.onArenaChanged(arena, type);

        // Other arenas and other change types leave the buttons as they are.
        if (this.remoteArena != arena || type != ArenaChangeType.TEAM_SPAWN_SET)
            return;

        buildItems();
    }
}
