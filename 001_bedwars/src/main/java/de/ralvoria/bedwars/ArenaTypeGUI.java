/*
 * Setup page for creating an arena: the player picks a regeneration type on row 3, then enters a
 * name in an anvil prompt. The name must pass Arena2.isNameValid and must not match an existing
 * arena. On failure the prompt reopens with the rejected text. A valid name produces an
 * unregistered Arena2, which is handed to the arena setup flow together with a completion
 * callback. Only when that callback runs is the arena registered, saved and announced.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ArenaTypeGUI extends SetupMainGUI.SetupPage {

    public ArenaTypeGUI(SetupMainGUI parent, Player player) {
        super(parent, player);
    }

    @Override
    public void buildItems() {
        // Height 5 makes row index 3 available for the three type buttons in columns 2, 4 and 6.
        parent.setHeight(5);

        parent.setItem(ItemUtils.setNameAndLore(SkullType2.FRAMED_CUBE.toItemStack(),
                        "" + ChatColor.WHITE + ChatColor.BOLD + MessageBuilder.ofConfig(Message.SetupGUI_Create_Type_Region).done(player),
                        ChatColor.GRAY), 2, 3,
                (player, click, shift) -> promptName(RegenerationType.REGION));

        parent.setItem(ItemUtils.setNameAndLore(SkullType2.GLOBE.toItemStack(),
                "" + ChatColor.WHITE + ChatColor.BOLD + MessageBuilder.ofConfig(Message.SetupGUI_Create_Type_World).done(player),
                ChatColor.GRAY), 4, 3,
                (player, click, shift) -> promptName(RegenerationType.WORLD));

        parent.setItem(ItemUtils.setNameAndLore(ItemFactory.create(MaterialMapping.PAPER),
                "" + ChatColor.WHITE + ChatColor.BOLD + MessageBuilder.ofConfig(Message.SetupGUI_Create_Type_Voting).done(player),
                ChatColor.GRAY), 6, 3,
                (player, click, shift) -> promptName(RegenerationType.VOTING));
    }

    private void promptName(RegenerationType type) {
        // The prompt starts with a configured message text as its default name.
        openNameAnvil(type, MessageBuilder.ofConfig(Message.Lobby_PrintMapInfo_ArenaName).done(player));
    }

    private void openNameAnvil(RegenerationType type, String defaultName) {
        final AnvilGUI anvilGUI = new AnvilGUI(defaultName);

        anvilGUI.setTitle(MessageBuilder.ofConfig(Message.SetupGUI_Create_Title).done(player));
        anvilGUI.addListener((player, name) -> {
            if (!Arena2.isNameValid(name)) {
                MessageBuilder.ofConfig(Message.ArenaName_Contains_IllegalChars)
                        .send(player);
                // Reopening with the rejected name lets the player edit it instead of retyping.
                // Each retry builds a fresh AnvilGUI through this same method.
                openNameAnvil(type, name);
                return;
            }

            // Already exists?
            if (BedwarsAPI.getGameAPI().getArenaByExactName(name) != null) {
                MessageBuilder.ofConfig(Message.Exists_Arena)
                        .setPlaceholder("arena", name)
                        .send(player);
                openNameAnvil(type, name);
                return;
            }

            // create a temp arena with a genuine name
            final Arena2 arena2 = new Arena2();

            // Name and regeneration type are set before the setup flow opens, so the setup screens
            // see both.
            arena2.setName(name);
            arena2.setRegenerationType(type);

            // Open configure GUI
            ServiceRegistry.guiManager.openArenaSetupThen(player, arena2, parent, true,
                () -> {
                    // Already exists?
                    if (BedwarsAPI.getGameAPI().getArenaByExactName(arena2.getName()) != null) {
                        // The name is checked again because an arena with the same name may have
                        // been registered while this one was being configured. In that case
                        // nothing is registered or saved.
                        MessageBuilder.ofConfig(Message.Exists_Arena)
                                .setPlaceholder("arena", arena2.getName())
                                .send(player);
                        return;
                    }

                    // The arena is registered before it is saved, and only after the duplicate
                    // check above.
                    ServiceRegistry.arenaManager.registerArena(arena2, player);
                    arena2.save();

                    SoundEffects.SETUPGUI_CLICK_CREATE.play(player);

                    MessageBuilder.ofConfig(Message.Create_Arena)
                            .setPlaceholder("arena", arena2.getName())
                            .send(player);
                });
        });
        // The sound plays on every opening of the prompt, including each retry after a rejected
        // name.
        SoundEffects.SETUPGUI_CLICK_PRIMARY.play(player);

        anvilGUI.open(player);
    }
}
